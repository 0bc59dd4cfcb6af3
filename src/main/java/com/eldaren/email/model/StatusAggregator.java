/*
 * Combines per-mailbox task states into one status for a group of mailboxes and notifies
 * RangeListeners when that status changes. Reports are collected until every mailbox in the array
 * has one; the overall outcome is then computed once, and the collected state and listeners are
 * dropped. Listener registration and snapshotting share a lock on the listener set, while
 * reporting is synchronized on the aggregator.
 */
package com.eldaren.email.model;

import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.RangeListener;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusAggregator implements TaskHolder
{
    private final Set<RangeListener> listeners = new HashSet<>();
    private Mailbox[] mailboxes;
    private Map<Mailbox, TaskState2> statuses;
    private TaskState2 status;

    public StatusAggregator(Mailbox[] mailboxes)
    {
        this.mailboxes = mailboxes;
        statuses = new HashMap<>();
        status = TaskState2.RUNNING;
    }

    public synchronized void onMailboxStatus(Mailbox mailbox, TaskState2 status)
    {
        // Reports are keyed by mailbox, so a second report for the same mailbox replaces the first
        // instead of counting twice.
        statuses.put(mailbox, status);
        // Aggregation runs only when the number of reporting mailboxes equals the array length.
        if (statuses.size() == mailboxes.length)
        {
            int successCount = 0;
            int failCount = 0;
            int cancelCount = 0;

            for (Map.Entry<Mailbox, TaskState2> entry : statuses.entrySet())
            {
                TaskState2 value = entry.getValue();
                switch (value)
                {
                    case SUCCESS:
                        successCount++;
                        break;
                    case FAIL:
                        failCount++;
                        break;
                    case CANCEL:
                        cancelCount++;
                        break;
                    default:
                        break;
                }
            }

            // The map then holds exactly one entry per mailbox, so FAIL needs every mailbox to
            // fail and CANCEL needs every mailbox to cancel; any mix, such as two FAIL and one
            // CANCEL out of three, ends as SUCCESS.
            if (failCount >= mailboxes.length)
            {
                setStatus(TaskState2.FAIL);
            }
            else if (cancelCount >= mailboxes.length)
            {
                setStatus(TaskState2.CANCEL);
            }
            else
            {
                setStatus(TaskState2.SUCCESS);
            }

            // Everything is cleared after the final status is set, so listeners are notified
            // before being dropped and the aggregation happens once.
            statuses.clear();
            mailboxes = null;
            listeners.clear();
        }
    }

    public void onMailboxProgress(Mailbox mailbox, Range range)
    {
        //do nothing
    }

    @Override
    public TaskState2 getStatus()
    {
        return status;
    }

    private void setStatus(TaskState2 status)
    {
        // Listeners hear only real changes; setting the same status again sends nothing.
        if(this.status != status)
        {
            this.status = status;
            notifyListeners(status);
        }
    }

    private void notifyListeners(TaskState2 status)
    {
        // Iterates over a snapshot, so listeners can be added during notification; an exception
        // from one listener is logged and the remaining ones are still called.
        for(RangeListener listener : copyListeners())
        {
            try
            {
                listener.onStatusChanged(status);
            }
            catch (Throwable e)
            {
                Logger2.error(LogCategory.ENTITY, e, "got error when notifying refresh handler status change");
            }
        }
    }

    public void addListener(RangeListener listener)
    {
        if(listener != null)
        {
            synchronized (listeners)
            {
                listeners.add(listener);
            }

            // A new listener gets the current status right away, which is RUNNING until the
            // aggregate is set.
            if(status != null)
            {
                listener.onStatusChanged(status);
            }
        }
    }

    private List<RangeListener> copyListeners()
    {
        synchronized (listeners)
        {
            return new ArrayList<>(listeners);
        }
    }

    public boolean isFinished()
    {
        if(status != null)
        {
            // True for SUCCESS, FAIL and CANCEL, and false for RUNNING or any other state.
            switch (status)
            {
                case SUCCESS:
                case FAIL:
                case CANCEL:
                    return true;
            }
        }
        return false;
    }
}
