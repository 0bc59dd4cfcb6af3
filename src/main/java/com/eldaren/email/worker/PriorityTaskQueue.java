/*
 * A PriorityBlockingQueue of tasks whose order is chosen when it is built. DESCENT puts the
 * highest getPriority().getValue() at the head and ASCENT the lowest. Ties go to compareTasks, and
 * ASCENT passes the pair swapped so the tie order is reversed as well. Any exception while
 * comparing makes the pair compare equal.
 */
package com.eldaren.email.worker;

import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AccountSyncJob;
import com.eldaren.email.sync.AttachmentDownloadJob;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.task.Task;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

class PriorityTaskQueue extends PriorityBlockingQueue<Task> {
    private static final Comparator<Task> descentComparator = new Comparator<Task>() {
        @Override
        public int compare(Task t1, Task t2) {
            int compareResult = 0;
            try{
                // Example: t1 priority 5, t2 priority 3 gives 3 - 5 = -2, so t1 comes first.
                compareResult = t2.getPriority().getValue() - t1.getPriority().getValue();
                if(compareResult == 0){
                    return compareTasks(t1, t2);
                }else{
                    return compareResult;
                }
            }catch (Exception e){
                return compareResult;
            }
        }
    };

    private static final Comparator<Task> ascentComparator = new Comparator<Task>() {
        @Override
        public int compare(Task t1, Task t2) {
            int compareResult = 0;
            try{
                compareResult = t1.getPriority().getValue() - t2.getPriority().getValue();
                if(compareResult == 0){
                    // Swapping the arguments reverses the tie order too, so inbox sync jobs, for
                    // example, move toward the tail.
                    return compareTasks(t2, t1);
                }else{
                    return compareResult;
                }
            }catch (Exception e){
                return compareResult;
            }
        }
    };


    public static enum Order{
        DESCENT,
        ASCENT
    };
    public PriorityTaskQueue(Order order, int capacity) {
        // PriorityBlockingQueue is unbounded, so capacity is only the initial array size.
        super(capacity, (Order.ASCENT == order) ? ascentComparator : descentComparator);
    }

    /**
     * A negative result puts task1 first. Sync jobs lead other AccountJob2 tasks, and among sync
     * jobs the inbox leads.
     */
    private static int compareTasks(Task task1, Task task2) {
        int compareResult = -1;//task1 is the first priority
        // Two non-inbox sync jobs compare equal, and two inbox sync jobs give -1.
        if(task1 instanceof AccountSyncJob && task2 instanceof AccountSyncJob){
            Message2 msg1 = ((AccountSyncJob) task1).getMailbox();
            Message2 msg2 = ((AccountSyncJob)task2).getMailbox();
            // When msg1 is the inbox the result stays -1 whatever msg2 is.
            if (!msg1.isInbox()) {
                if (msg2.isInbox()) {
                    compareResult = 1;
                } else {
                    compareResult = 0;
                }
            }
        }else if(task1 instanceof AccountSyncJob && task2 instanceof AccountJob2){
            // A sync job before any other AccountJob2, and the mirrored case below puts it after.
            compareResult = -1;
        }else if(task2 instanceof AccountSyncJob && task1 instanceof AccountJob2){
            compareResult = 1;
        }else if(task1 instanceof AccountJob2 && task2 instanceof AccountJob2){
            if (task1.getPriority().getValue() >= Task.TaskPriority.UI.getValue()) {
                // We don't prioritize by timestamp for UI tasks so leave them be
                compareResult = 0;
            } else if ((task1 instanceof AttachmentDownloadJob) && !(task2 instanceof AttachmentDownloadJob)) {
                // An attachment download goes after any other non-sync AccountJob2, and before it
                // in the mirrored case.
                compareResult = 1;
            } else if (!(task1 instanceof AttachmentDownloadJob) && (task2 instanceof AttachmentDownloadJob)) {
                compareResult = -1;
            } else {
                // Same kind of job on both sides: the newer server timestamp goes first. Example:
                // mm1 at 200 and mm2 at 100 gives -100, so the result stays -1 and task1 leads.
                // With mm1 at 100 and mm2 at 200 it gives 100 and a result of 1. Equal stamps give
                // 0.
                MailMessage mm1 = ((AccountJob2) task1).getMessage();
                MailMessage mm2 = ((AccountJob2)task2).getMessage();
                if(mm1.getServerTimeStamp() == null || mm2.getServerTimeStamp() == null){
                    // A missing timestamp on either message makes the pair compare equal.
                    compareResult = 0;
                }else{
                    long timestamp = mm2.getServerTimeStamp() - mm1.getServerTimeStamp();
                    if (timestamp > 0) {
                        compareResult = 1;
                    } else if (timestamp >= 0) {
                        compareResult = 0;
                    }
                }
            }
        }else{
            // Tasks that are not AccountJob2 on both sides compare equal, leaving order to
            // priority alone.
            compareResult = 0;
        }

        return compareResult;
    }
}
