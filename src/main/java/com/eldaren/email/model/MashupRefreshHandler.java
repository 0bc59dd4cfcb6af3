/*
 * Tracks the final statuses reported for a fixed array of mailboxes and turns them into one
 * HandlerStatus that observers can follow. Each report to onMailboxStatus is stored per mailbox.
 * Once every mailbox has a final status, the overall result is chosen, observers are told through
 * setStatus, and the handler drops its per-mailbox state. Observers sit in a set guarded by its
 * own lock, and notifications go out over a copy of it. An observer added at any time is told the
 * current status at once.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.HandlerStatus;
import com.eldaren.email.model.JobHandler;
import com.eldaren.email.model.Progress;
import com.eldaren.email.model.RefreshObserver;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Folds the refreshes of several mailboxes into one status. It starts RUNNING and settles once
 * every mailbox has reported a final status.
 */
public class MashupRefreshHandler implements JobHandler {
    /**
     * Guarded by its own monitor, separate from the handler lock held in onMailboxStatus.
     */
    private final Set<RefreshObserver> observers = new HashSet<RefreshObserver>();
    /**
     * Set to null once the result is settled, and onMailboxStatus uses that as its done flag.
     */
    private Mailbox[] mailboxes;
    /**
     * Holds one entry per distinct mailbox, so a repeated report for the same mailbox replaces the
     * earlier one rather than counting twice.
     */
    private Map<Mailbox, HandlerStatus> statuses;
    private HandlerStatus status;

    public MashupRefreshHandler(Mailbox[] mailboxes) {
        this.mailboxes = mailboxes;
        this.statuses = new HashMap<Mailbox, HandlerStatus>();
        this.status = HandlerStatus.RUNNING;
    }

    public synchronized void onMailboxStatus(Mailbox mailbox, HandlerStatus status) {
        if (mailboxes == null) {
            return;
        }
        statuses.put(mailbox, status);
        // Settles only when the number of distinct reporting mailboxes equals the array length.
        if (statuses.size() == mailboxes.length) {
            int s = 0, f = 0, c = 0;
            Iterator<Map.Entry<Mailbox, HandlerStatus>> iter = statuses.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Mailbox, HandlerStatus> entry = iter.next();
                switch (entry.getValue()) {
                    case SUCCESS:
                        s++;
                        break;
                    case FAIL:
                        f++;
                        break;
                    case CANCEL:
                        c++;
                        break;
                }
            }
            // Any status other than SUCCESS, FAIL or CANCEL, such as RUNNING, leaves the counts
            // short, so the handler keeps the map and waits for a later report.
            if (s + f + c < statuses.size()) {
                return;
            }
            // FAIL and CANCEL need every mailbox to agree, and any mix gives SUCCESS; with three
            // mailboxes, both FAIL, FAIL, SUCCESS and FAIL, CANCEL, CANCEL settle as SUCCESS.
            if (f >= mailboxes.length) {
                setStatus(HandlerStatus.FAIL);
            } else if (c >= mailboxes.length) {
                setStatus(HandlerStatus.CANCEL);
            } else {
                setStatus(HandlerStatus.SUCCESS);
            }
            // Once settled, only the final status is kept. mailboxes becomes null, and later
            // reports are ignored.
            statuses.clear();
            mailboxes = null;
            // Observers are cleared only after setStatus has notified them, so they still receive
            // the final status before being dropped.
            synchronized (observers) {
                observers.clear();
            }
        }
    }

    public void onMailboxProgress(Mailbox mailbox, Progress progress) {
    }

    @Override
    public HandlerStatus getStatus() {
        return status;
    }

    private void setStatus(HandlerStatus status) {
        // Observers hear only real changes, and setting the same status again is silent.
        if (this.status != status) {
            this.status = status;
            notifyObservers(status);
        }
    }

    private void notifyObservers(HandlerStatus status) {
        // Iterating a copy keeps the lock from being held during callbacks; an observer that
        // throws is logged, and the rest are still notified.
        for (RefreshObserver observer : copyObservers()) {
            try {
                observer.onStatusChanged(status);
            } catch (Throwable e) {
                LogUtils.logException(LogUtils.LogCategory.ENTITY, e, "got error when notifying refresh handler status change");
            }
        }
    }

    public void addObserver(RefreshObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observers.add(observer);
            }
            if(status != null) {
                // The new observer gets the current status right away, outside the observers lock
                // and without the exception guard used in notifyObservers.
                observer.onStatusChanged(status);
            }
        }
    }

    private List<RefreshObserver> copyObservers() {
        synchronized (observers) {
            return new ArrayList<RefreshObserver>(observers);
        }
    }

    /**
     * True for the three final statuses; RUNNING or a null status gives false.
     */
    public boolean isFinished() {
        if(status != null) {
            switch (status) {
                case SUCCESS:
                case FAIL:
                case CANCEL:
                    return true;
            }
        }

        return false;
    }
}
