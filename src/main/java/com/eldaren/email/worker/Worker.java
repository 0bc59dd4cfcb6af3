/*
 * Runs one email account's background jobs on two worker threads: a sync thread fed by syncQueue
 * and a message thread fed by messageQueue, where message and search jobs are routed by
 * enqueueJob. Public requests (refresh, fetch, download, send, search) first look up a tracker for
 * an existing job, then either raise that job's priority or create, register and enqueue a new
 * one. The sync loop stops the push thread around sync jobs and restarts it afterwards. Repeating
 * alarms keep the push thread alive and drive polling. A shared observer tree, attached to every
 * enqueued job, tracks server availability.
 */
package com.eldaren.email.worker;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.FinishResult;
import com.eldaren.email.api.job.Job.FinishResult.Result;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.job.Job.Status;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.job.JobObserver.SimpleJobObserver;
import com.eldaren.email.api.model.IBaseAccount.SearchCallback;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.job.AbsEmailSyncJob;
import com.eldaren.email.job.AbsEmailUpSyncJob;
import com.eldaren.email.job.AbsSearchJob;
import com.eldaren.email.job.AbsSendJob;
import com.eldaren.email.job.JobFactory;
import com.eldaren.email.job.JobObserverTree;
import com.eldaren.email.job.MailboxJob;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.job.eas.EasCalendarSyncJob;
import com.eldaren.email.job.eas.EasContactSyncJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.EventCategory;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.EntityBase;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.model.RefreshHandler;
import com.eldaren.email.model.SendMessageHandler;
import com.eldaren.email.model.ServerStatus;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.platform.environment.IRunnableAlarm.IScheduledRunnable;
import com.eldaren.email.protocol.StaleFolderListException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Worker {
    /**
     * Owned account; its value from getUnreadCount selects push, polling or neither in startPush
     * and startPolling.
     */
    final Account account;
    final Thread workerThread;
    final Thread uiWorkerThread;
    /**
     * Read only by workerThread; holds every job that is not a MessageJob or AbsSearchJob.
     */
    final JobQueue syncQueue = new JobQueue();
    /**
     * Read only by uiWorkerThread; holds MessageJob and AbsSearchJob instances, so message work
     * does not wait behind long syncs.
     */
    final JobQueue messageQueue = new JobQueue();
    /**
     * Attached to each job by enqueueJob and to the push job by PushThread, so observers added
     * through addObserver see every job this worker runs.
     */
    final JobObserverTree observerTree = new JobObserverTree();
    final JobFactory jobFactory;
    final EmailSyncTracker syncTracker = new EmailSyncTracker();
    final ServerStatus serverStatus;
    /**
     * One tracker per kind of work lets a second request for the same message, attachment or send
     * find the queued job instead of creating a duplicate.
     */
    private final MessageJobTracker messageTracker = new MessageJobTracker();
    private final MessageJobTracker messageDownloadTracker = new MessageJobTracker();
    private final MessageJobTracker sendTracker = new MessageJobTracker();
    private final AttachmentTracker attachmentTracker = new AttachmentTracker();
    /**
     * Set once by stop and never cleared; startPush and startPolling do nothing afterwards.
     */
    private boolean stopped = false;
    /**
     * Minutes of the current polling alarm; -1 until the first alarm is scheduled, and used to
     * skip rescheduling when neither the interval nor the mailboxes changed.
     */
    private int pollingMinutes = -1;
    /**
     * Pending delayed-send alarms keyed by message local id, at most one per message because every
     * new schedule cancels the old one first.
     */
    Map<Long, IScheduledRunnable> delayedSends = new ConcurrentHashMap<Long, IScheduledRunnable>();
    PushThread pushThread;
    IScheduledRunnable retryAlarm;
    private IScheduledRunnable pushAlarm;
    private List<Mailbox> pollingMailboxes;
    private IScheduledRunnable pollingAlarm;
    Job accountSyncJob;
    Job accountRefreshJob;
    /**
     * Up-sync requests go through this throttle, built with a 5000 ms interval, rather than
     * starting the account up-sync job directly.
     */
    private Throttle upSyncThrottle = new Throttle("WorkerUpSyncThrottle", 5000L, true);
    /**
     * True while the sync thread runs a job that needed push stopped, so the push alarm does not
     * restart push in the middle of that job.
     */
    boolean pushSuspended = false;
    /**
     * Set the first time either loop takes a job while the account has a positive id, and never
     * reset here.
     */
    boolean syncStarted;

    Job searchJob;
    /**
     * Job running on the sync thread, or null; cancelAllJobs and isJobPending read it.
     */
    Job currentJob;
    /**
     * Job running on the message thread, or null; despite its name it holds whatever messageQueue
     * yielded.
     */
    Job currentUpSyncJob;
    private Runnable upSyncRunnable = new Runnable() {

        @Override
        public void run() {
            startAccountSyncJob(false);
        }
    };
    
    /**
     * Both threads start here, but each blocks in EntityBase.awaitReady before taking its first
     * job, so construction returns at once.
     */
    public Worker(Account account, JobFactory jobFactory) {
        this.account = account;
        this.jobFactory = jobFactory;
        serverStatus = account.getHostAuthInfo().getServerStatus();

        // Server-status observer: an UnknownHostException counts as a failure; a successful job
        // resets the status.
        addObserver(new SimpleJobObserver() {
            @Override
            public void onJobFinish(Job job, FinishResult result) {
                if (Result.FAIL == result.getResult()) {
                    Throwable e = result.getException();
                    if (e != null && e instanceof StaleFolderListException) {
                        getAccount().removeJobObserver(null);
                    }
                }
                // Only the first failure that flips the status, when recordFailure returns true,
                // requeues both queues; later failures just return.
                if (isUnknownHost(result)) {
                    // network is not available
                    if (serverStatus.recordFailure()) {
                        LogUtils.logCategory(LogCategory.JOB, "Server down detected. %s", getAccount().getHostAuthInfo().getAddress());
                        syncQueue.requeueAll();
                        messageQueue.requeueAll();
                    }
                    return;
                } else {
                    // When reset returns true, meaning the server was marked down, the account
                    // cache is cleared so stale data is reloaded.
                    if (result.isSuccess()) { // currently we only reset ServerStatus by
                                      // successful job
                        if (serverStatus.reset()) {
                            LogUtils.logCategory(LogCategory.JOB, "Server available detected. %s", getAccount().getHostAuthInfo().getAddress());
                            getAccount().clearCache();
                        }
                    }
                }
            }

            private boolean isUnknownHost(FinishResult result) {
                Throwable e = result.getException();
                return e != null && e instanceof UnknownHostException;
            }
        });

        {
            Runnable r = newWorkerRunnable();
            workerThread = new Thread(r, "eldaren-worker-thread");
            workerThread.start();
        }

        {
            Runnable r = newUiRunnable();
            uiWorkerThread = new Thread(r, "eldaren-worker-thread-ui");
            uiWorkerThread.start();
        }
    }

    private Runnable newWorkerRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                try {
                    EntityBase.awaitReady();
                    // The loop ends when the thread is interrupted, normally from a blocked take,
                    // which throws and reaches the catch below.
                    while (!workerThread.isInterrupted()) {
                        runPushLoopOnce();
                    }
                } catch (InterruptedException e) {
                    if (LogUtils.DEBUG)
                        LogUtils.warn("Worker", "Push Thread is interrupted ! " + account.getSyncState());
                    // keep stopped
                }
            }

            private void runPushLoopOnce() throws InterruptedException {
                // Blocks until a job is ready, so the thread idles without spinning on an empty
                // queue.
                Job job = syncQueue.take();

                if (syncStarted == false) {
                    if (account.getAccountId() > 0) {
                        syncStarted = true;
                    }
                }

                // Push is stopped before jobs that sync the same data, and pushSuspended tells the
                // push alarm to leave it stopped.
                if (shouldStopPush(job)) {
                    if (LogUtils.DEBUG)
                        LogUtils.debug("Worker", "try to stop push " + job);
                    stopPushThread();
                    pushSuspended = true;
                }

                try {
                    currentJob = job;
                    if (LogUtils.DEBUG)
                        LogUtils.debug("Worker", "start to running job " + job);
                    job.run();
                } finally {
                    currentJob = null;
                    pushSuspended = false;
                    job = syncQueue.peekReady();
                    // Push is restarted when the next ready job does not need it stopped, or when
                    // nothing is ready; it stays off when the next ready job would stop it again,
                    // so back-to-back sync jobs do not bounce push on and off.
                    if (job == null || shouldStopPush(job)) {
                        if (!syncQueue.hasReady()) {
                            account.startPush();
                        }
                    } else {
                        account.startPush();
                    }
                }
            }
        };
    }

    /**
     * With sync enabled, email sync, email up-sync, contact and calendar sync jobs all stop push.
     * With only notifications enabled, only an email sync job whose mailbox has type 0 does.
     * Otherwise push is never stopped.
     */
    private boolean shouldStopPush(Job job) {
        boolean result = false;
        if (account.isSyncEnabled()) {
            if (job instanceof AbsEmailSyncJob || job instanceof AbsEmailUpSyncJob
                    || job instanceof EasContactSyncJob || job instanceof EasCalendarSyncJob) {
                result = true;
            }
        } else if (account.isNotificationEnabled()) {
            if (job instanceof AbsEmailSyncJob) {
                if (((AbsEmailSyncJob) job).getMailbox().getType() == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    private Runnable newUiRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    EntityBase.awaitReady();
                    while (!uiWorkerThread.isInterrupted()) {
                        runUiLoopOnce();
                    }
                } catch (InterruptedException e) {
                    // keep stopped
                }
            }

            // Same loop shape as the sync thread but without push handling; currentUpSyncJob marks
            // the running job so it can be cancelled.
            private void runUiLoopOnce() throws InterruptedException {
                Job job = messageQueue.take();
                if (syncStarted == false) {
                    if (account.getAccountId() > 0) {
                        syncStarted = true;
                    }
                }
                try {
                    currentUpSyncJob = job;
                    job.run();
                } finally {
                    currentUpSyncJob = null;
                }
            }
        };
    }

    final Account getAccount() {
        return account;
    }

    public void addObserver(JobObserver observer) {
        observerTree.addJobObserver(observer);
    }

    /**
     * Applies requeueAll to both queues; the server-down observer and the 503 handler do the same.
     */
    public void clearQueues() {
        syncQueue.requeueAll();
        messageQueue.requeueAll();
    }

    /**
     * Interrupting both threads ends their loops. Clearing observers before cancelling means the
     * cancellations are not reported through the worker's observer tree.
     */
    public synchronized void stop() {
        if (LogUtils.DEBUG) {
            LogUtils.warn("Worker",
                    "stop worker : "
                            + LogUtils.formatStackTrace(Thread.currentThread().getStackTrace()));
            LogUtils.info("Worker", "stop worker for account : "
                    + account.getSyncState());
        }
        stopped = true;
        workerThread.interrupt();
        uiWorkerThread.interrupt();
        observerTree.clearObservers();
        cancelAllJobs();
    }

    /**
     * Queued jobs are cancelled through the queues, and the two running jobs directly, since they
     * have already left the queues; push and polling are then stopped so nothing new is scheduled.
     */
    public void cancelAllJobs() {
        syncQueue.cancelAll();
        messageQueue.cancelAll();
        if (currentJob != null) {
            currentJob.cancel();
        }
        if (currentUpSyncJob != null) {
            currentUpSyncJob.cancel();
        }
        stopPushAndPolling();
    }

    /**
     * Counts ready jobs only; the jobs now running on either thread are not included.
     */
    public int getPendingJobCount() {
        return syncQueue.readySize() + messageQueue.readySize();
    }

    public synchronized void stopPushAndPolling() {
        stopPushThread();
        stopPolling();
    }

    /**
     * Also cancels the push alarm, so a stopped push is not revived by the next alarm check.
     */
    final synchronized void stopPushThread() {
        if (pushThread != null) {
            if (LogUtils.DEBUG)
                LogUtils.info("Worker", "stop push thread for account : "
                        + account.getSyncState());
            pushThread.stop();
            pushThread = null;
        }
        if (pushAlarm != null) {
            pushAlarm.cancel();
            pushAlarm = null;
        }
    }

    private void stopPolling() {
        if (pollingAlarm != null) {
            if (LogUtils.DEBUG)
                LogUtils.info("Worker", "stop polling runnable for account : "
                        + account.getSyncState());
            pollingAlarm.cancel();
            pollingAlarm = null;
        }
    }

    /**
     * The observer tree is attached before queueing, so the job cannot start without it.
     */
    private void enqueueJob(Job job) {
        job.addObserver(observerTree);
        if (job instanceof MessageJob || job instanceof AbsSearchJob) {
            messageQueue.enqueue(job);
        } else {
            syncQueue.enqueue(job);
        }
    }

    private void reorderJobForUi(Job job, boolean ui) {
        reorderJobWithPriority(job, ui ? Priority.UI : Priority.LOW);
    }

    /**
     * Priority is only raised, never lowered: a UI job asked to reorder as LOW keeps UI. Both
     * queues are reprioritized because the caller does not track which queue holds the job.
     */
    private void reorderJobWithPriority(Job job, Priority priority) {
        if (job != null) {
            if (LogUtils.DEBUG)
                LogUtils.info("Worker", "reorder job : " + job);
            if (priority.getValue() > job.getPriority().getValue()) {
                job.setPriority(priority);
            }
            syncQueue.reprioritize(job);
            messageQueue.reprioritize(job);
        }
    }

    /**
     * Re-sorts the job in both queues at its current priority without changing it.
     */
    public void reorderJob(Job job) {
        if (LogUtils.DEBUG)
            LogUtils.info("Worker", "reorder job : " + job);
        if (job != null) {
            syncQueue.reprioritize(job);
            messageQueue.reprioritize(job);
        }
    }

    public void removeJob(Job job) {
        if (LogUtils.DEBUG)
            LogUtils.info("Worker", "remove job : " + job);
        if (job != null) {
            syncQueue.remove(job);
            messageQueue.remove(job);
        }
    }

    public void logServiceUnavailable() {
        // Logs messageQueue.size() rather than readySize, so the count may differ from
        // getPendingJobCount.
        LogUtils.verbose("Worker", "503 error, worker still got %d pending job waiting to run.", messageQueue.size());
    }

    /**
     * Keeps one account refresh job at a time; while it exists, later callers only add their
     * observer to it, and it clears itself on finish so the next call creates a new one.
     */
    public synchronized void runAccountJob(JobObserver observer) {
        if (accountRefreshJob == null) {
            accountRefreshJob = jobFactory.createAccountJob(getAccount());
            // The factory may return null, in which case nothing is queued and the field stays
            // null.
            if (accountRefreshJob != null) {
                accountRefreshJob.setPriority(Priority.UI);
                accountRefreshJob.addObserver(observer);
                accountRefreshJob.addObserver(new SimpleJobObserver() {
                    @Override
                    public void onJobFinish(Job job, FinishResult result) {
                        accountRefreshJob = null;
                    }
                });

                enqueueJob(accountRefreshJob);
            }
        } else {
            accountRefreshJob.addObserver(observer);
        }
    }

    /**
     * If the mailbox already has a tracked job, the handler watches that job and both it and the
     * pending account up-sync job are raised to UI priority; otherwise a new mailbox job is
     * started.
     */
    public synchronized void refreshMailbox(Mailbox mailbox, boolean ui,
            RefreshHandler handler) {
        mailbox.clearFlags(256);
        MailboxJob job = syncTracker.findJob(mailbox);
        if (job == null) {
            startMailboxJob(mailbox, ui, handler);
        } else {
            if (handler != null) {
                handler.watchJob(job);
            }
            reorderJobForUi(accountSyncJob, true);
            reorderJobForUi(job, true);
        }
    }

    public synchronized void refreshMailboxSync(Mailbox mailbox,
            RefreshHandler handler) {
        MailboxJob job = syncTracker.findJob(mailbox);
        if (job == null) {
            startMailboxJob(mailbox, true, handler);
        } else {
            // When the tracked job is not an AbsEmailSyncJob, or the mailbox is loading more,
            // nothing is done and the running job is left as is.
            if (job instanceof AbsEmailSyncJob && mailbox.isLoadingMore() == false) {
                // Same sync window: the existing job already fetches what is asked, so it is only
                // watched and raised to UI priority.
                if (((AbsEmailSyncJob) job).getSyncWindow() == mailbox.getSyncWindow()) {
                    if (handler != null) {
                        handler.watchJob(job);
                    }
                    reorderJobForUi(accountSyncJob, true);
                    reorderJobForUi(job, true);
                } else {
                    // Different sync window: the old job is cancelled, and when it finishes this
                    // observer detaches itself and the sync tracker, clears the mailbox observer,
                    // and calls refreshMailboxSync again to start a job with the current window.
                    SimpleJobObserver observer = new SimpleJobObserver() {
                        @Override
                        public void onJobFinish(Job job, FinishResult result) {
                            job.removeObserver(syncTracker);
                            job.removeObserver(this);
                            mailbox.setJobObserver(null);
                            refreshMailboxSync(mailbox, handler);
                        }
                    };
                    mailbox.setJobObserver(observer);

                    job.addObserver(observer);
                    job.cancel();
                }
            }
        }
    }

    /**
     * Makes sure an account up-sync job is queued before the mailbox job; non-default accounts
     * that need a refresh also get an account job when the request comes from the UI.
     */
    private void startMailboxJob(Mailbox mailbox, boolean ui,
            RefreshHandler handler) {
        startAccountSyncJob(ui);
        if (!account.isDefault() && ui && account.needsRefresh()) {
            runAccountJob(null);
        }

        MailboxJob job = jobFactory.createMailboxJob(mailbox);
        if (ui) {
            job.setPriority(Priority.UI);
        }
        // Registering the sync tracker lets later refresh calls find this job through
        // syncTracker.findJob.
        job.addObserver(syncTracker);

        if (handler != null) {
            handler.watchJob(job);
        }

        enqueueJob(job);
    }

    /**
     * New fetch jobs start at BACKGROUND priority; an existing job gets the new observer and is
     * raised to LOW only if LOW ranks above its current priority.
     */
    public synchronized void fetchMessage(Message message, JobObserver observer) {
        Job job = messageTracker.findJob(message);
        if (job == null) {
            job = jobFactory.createMessageJob(message);
            if (job != null) {
                job.setPriority(Priority.BACKGROUND);
                job.addObserver(observer);
                job.addObserver(messageTracker);
                enqueueJob(job);
            }
        } else {
            job.addObserver(observer);
            reorderJobForUi(job, false);
        }
    }

    /**
     * An existing job with UI priority requested is raised to UI explicitly, then reorderJobForUi
     * re-sorts it; for a non-UI request the second step can only raise it to LOW.
     */
    public synchronized void loadMessage(Message message, boolean ui,
            JobObserver observer) {
        Job job = messageDownloadTracker.findJob(message);
        if (job == null) {
            job = jobFactory.createFetchMessageJob(message);
            if (job != null) {
                job.setPriority(ui ? Priority.UI : Priority.BACKGROUND);
                job.addObserver(observer);
                job.addObserver(messageDownloadTracker);
                enqueueJob(job);
            }
        } else {
            job.addObserver(observer);
            if (ui && job.getPriority().getValue() < Priority.UI.getValue()) {
                job.setPriority(Priority.UI);
            }
            reorderJobForUi(job, ui);
        }
    }

    public boolean isMessageDownloading(Message message) {
        return messageDownloadTracker.findJob(message) != null;
    }

    /**
     * Foreground means the message's download job exists and has exactly UI priority.
     */
    public boolean isMessageForeground(Message message) {
        Job job = messageDownloadTracker.findJob(message);
        return job != null && job.getPriority() == Priority.UI;
    }

    /**
     * For the default account, attachment state comes from the download job of the attachment's
     * message rather than the attachment tracker.
     */
    public boolean isAttachmentDownloading(Attachment attachment) {
        Job job;
        if (account.isDefault()) {
            Message m = attachment.getMessage();
            job = messageDownloadTracker.findJob(m);
        } else {
            job = attachmentTracker.findJob(attachment);
        }

        return job != null;
    }

    public boolean isAttachmentForeground(Attachment attachment) {
        Job job;
        if (account.isDefault()) {
            Message m = attachment.getMessage();
            job = messageDownloadTracker.findJob(m);
        } else {
            job = attachmentTracker.findJob(attachment);
        }

        return job != null && job.getPriority() == Priority.UI;
    }

    /**
     * Priority is UI for UI requests, otherwise NORMAL when attachment flag 4 or 2 is set, and LOW
     * in all other cases.
     */
    public synchronized void downloadAttachment(Attachment attachment,
            boolean ui, JobObserver observer) {
        // An attachment without a message cannot be downloaded; the call logs the stack and
        // returns without creating a job.
        if (attachment.getMessage() == null) {
            LogUtils.error("Worker", "attachment doesn't has message. Can't download it. "
                    + LogUtils.formatStackTrace(Thread.currentThread().getStackTrace()));
            return;
        }
        Priority priority = Priority.LOW;
        if (ui) {
            priority = Priority.UI;
        } else {
            if (attachment.hasFlag(4)
                    || attachment.hasFlag(2)) {
                priority = Priority.NORMAL;
            }
        }
        Job job = attachmentTracker.findJob(attachment);
        if (job == null) {
            // The result of createAttachmentJob is used without a null check.
            job = jobFactory.createAttachmentJob(attachment);
            job.addObserver(attachmentTracker);
            job.setPriority(priority);
            job.addObserver(observer);
            enqueueJob(job);
        } else {
            job.addObserver(observer);
            Status status = job.getStatus();
            if (ui) {
                // UI requests raise an existing job to UI even when it is already running.
                if (job.getPriority().getValue() < Priority.UI.getValue()) {
                    job.setPriority(Priority.UI);
                }
            }
            // A running job is not reprioritized in the queues; its status is set to the value it
            // already has, and only a job that is not running is reordered.
            if (status == Status.RUNNING) {
                job.setStatus(status);
            } else {
                reorderJobWithPriority(job, priority);
            }
        }
    }

    public synchronized void cancelAttachmentDownload(Attachment attachment) {
        Job job = attachmentTracker.findJob(attachment);
        if (job != null) {
            job.cancel();
        }
    }

    public synchronized void requestUpSync() {
        upSyncThrottle.submit(upSyncRunnable);
    }

    /**
     * Keeps at most one queued up-sync job. The field is cleared when the job starts, not only
     * when it finishes, so a request arriving during the run queues a new up-sync job instead of
     * being merged into the running one.
     */
    synchronized private void startAccountSyncJob(boolean ui) {
        if (accountSyncJob == null) {
            Job job = jobFactory.createEmailUpSyncJob(getAccount());
            if (job != null) {
                if (ui) {
                    job.setPriority(Priority.UI);
                }

                job.addObserver(new SimpleJobObserver() {
                    @Override
                    public void onJobStart(Job job) {
                        if (job == accountSyncJob) {
                            accountSyncJob = null;
                        }
                    }

                    @Override
                    public void onJobFinish(Job job, FinishResult result) {
                        if (job == accountSyncJob) {
                            accountSyncJob = null;
                        }
                    }
                });
                accountSyncJob = job;
                enqueueJob(job);
            }
        }
    }

    /**
     * Compares by mailbox id with equal sizes, ignoring order; for example ids [3, 7] and [7, 3]
     * match, but [3, 7] and [3] do not.
     */
    private boolean isSameMailboxes(List<Mailbox> l1, List<Mailbox> l2) {
        if (l1.size() != l2.size()) {
            return false;
        } else {
            Set<Long> idSet = new HashSet<Long>();
            for (Mailbox m : l2) {
                idSet.add(m.getId());
            }
            for (Mailbox m : l1) {
                if (idSet.contains(m.getId())) {
                    continue;
                } else {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * The value from getUnreadCount is read as a sync mode: a positive value or any value other
     * than -2 stops push; only -2 goes on to start it.
     */
    public synchronized void startPush(final List<Mailbox> mailboxes) {
        if (stopped) {
            return;
        }

        int syncMode = account.getUnreadCount();
        if (syncMode > 0) {
            stopPushThread();
            return;
        }

        // only push mode (-2) keeps a push thread
        if (syncMode != -2) {
            stopPushThread();
            return;
        }

        // A live push thread already on the same mailboxes is kept. In every other case the old
        // thread is stopped before the empty check, so an empty list ends push entirely.
        if (pushThread != null) {
            if (pushThread.isAlive()) {
                if (mailboxes != null && isSameMailboxes(mailboxes, pushThread.getMailboxes())) {
                    return;
                }
            }

            stopPushThread();
        }
        
        if(mailboxes == null || mailboxes.isEmpty()){
            return ;
        }
        

        // Any earlier alarm is cancelled so only one active check repeats per account.
        if (pushAlarm != null) {
            pushAlarm.cancel();
            pushAlarm = null;
        }
        
        // push alarm runnable is responsible for making sure there's a push thread
        // running.
        final long period = TimeUnit.MINUTES.toMillis(15);
        // The cast applies to period before the division: 900000 ms / 60000 gives 15 minutes.
        int minutes = (int) period / (1000 * 60);

        // compute alarm first delay so that it aligns with a multiple of the
        // period in minutes
        long firstDelay = computeFirstDelay(System.currentTimeMillis(), minutes);

        pushAlarm = Configurations.getInstance()
                .scheduleRepeating(new Runnable() {

                    @Override
                    public void run() {
                        if (LogUtils.DEBUG)
                            LogUtils.debug("Worker",
                                    "start push active check at : "
                                            + System.currentTimeMillis()
                                            + " , for account : "
                                            + account.getSyncState());
                        // The check restarts push only when a push thread was created, has died,
                        // and no sync job on the worker thread is holding push off.
                        if (pushThread != null && !pushThread.isAlive() && !pushSuspended) {
                            LogUtils.logCategory(LogCategory.AUTOSYNC, "Push thread is inactive, try to start");
                            // With notifications enabled, stale mailboxes are synced first instead
                            // of restarting push; a later alarm run restarts push once no mailbox
                            // is stale.
                            if (account.isNotificationEnabled()) {
                                List<Mailbox> staledMailboxes = new ArrayList<Mailbox>();
                                for (Mailbox m : mailboxes) {
                                    if (m.isStale()) {
                                        staledMailboxes.add(m);
                                    }
                                }
                                if (staledMailboxes.size() > 0) {
                                    if (LogUtils.DEBUG)
                                        LogUtils.verbose("Worker","Idle stopped, before restart push, sync staled mailboxes.");
                                    for(Mailbox mailbox : staledMailboxes){
                                        mailbox.sync(false);
                                    }
                                }else{
                                    startPush(mailboxes);
                                }
                            }else{
                                startPush(mailboxes);
                            }
                        }
                    }
                }, firstDelay, period);
        if (LogUtils.DEBUG)
            LogUtils.info("Worker", "starting new push thread for account : "
                    + account.getSyncState());
        // The new PushThread runs the mailbox-list job on its own thread, outside both worker
        // queues.
        pushThread = new PushThread(this, mailboxes);
        pushThread.start();
    }

    /**
     * The value from getUnreadCount is the polling interval in minutes: -1 stops polling, -2 stops
     * it when sync is enabled and otherwise polls every 5 minutes, any other value at or below
     * zero also gives 5, and a positive value is used as is.
     */
    public synchronized void startPolling(final List<Mailbox> mailboxes) {
        int minutes = account.getUnreadCount();
        if (minutes <= 0) {
            if (minutes == -1) {
                stopPolling();
                return;
            } else if (minutes == -2) {
                if (account.isSyncEnabled()) {
                    stopPolling();
                    return;
                }
                // use 5 minutes as default in this case
                minutes = 5;
            } else {
                minutes = 5;
            }
        }

        // An existing alarm with the same interval and the same mailboxes is kept; any change
        // cancels it before a new one is scheduled.
        if (pollingAlarm != null) {
            if (minutes == pollingMinutes) {
                if (mailboxes != null && isSameMailboxes(this.pollingMailboxes, mailboxes)) {
                    return;
                }
            }
            stopPolling();
        }
        // A stopped worker or an empty or null list leaves polling off, having already cancelled
        // any old alarm.
        if (!stopped && (mailboxes != null && !mailboxes.isEmpty())) {
            long period = TimeUnit.MINUTES.toMillis(minutes);
            if (LogUtils.DEBUG)
                LogUtils.info("Worker",
                        "Create new polling runnable task for account : "
                                + account.getSyncState());
            this.pollingMailboxes = mailboxes;
            // For a 5 minute interval the first run aligns to the next multiple of five minutes
            // past the hour.
            long firstDelay = computeFirstDelay(System.currentTimeMillis(),
                    (int) period / (1000 * 60));
            pollingAlarm = Configurations.getInstance().scheduleRepeating(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (LogUtils.DEBUG)
                                LogUtils.info("Worker",
                                        "polling runnable started for account : "
                                                + account.getSyncState());
                            // Each tick syncs every polled mailbox with sync(false).
                            for (Mailbox mailbox : mailboxes) {
                                mailbox.sync(false);
                            }
                        }
                    }, firstDelay, period);
            pollingMinutes = minutes;
        }
    }

    /**
     * Returns milliseconds until the next minute mark that is a multiple of minutes. Example at
     * 10:37:20 with minutes 15: 37 / 15 = 2, plus one gives 3, 3 * 15 = 45, so 8 minutes are added
     * to 10:37:00, and the delay is about 7 min 40 s. At exactly 10:45 the next mark, 11:00, is
     * chosen.
     */
    private long computeFirstDelay(long current, int minutes) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(current);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        // Rebuilding from the fields drops seconds and milliseconds, so the target lands exactly
        // on a minute boundary.
        c = new GregorianCalendar(year, month, day, hour, min);
        min = ( min / minutes) + 1 ;
        int appendMinutes = min * minutes - c.get(Calendar.MINUTE);
        if (LogUtils.DEBUG)
            LogUtils.debug("Worker",
                    "Scheduled runnable will start first time after about %s minute.",
                    appendMinutes);
        // Calendar.add carries into the next hour or day, so 10:59 with 15 gives 60 - 59 = 1
        // minute, reaching 11:00.
        c.add(Calendar.MINUTE, appendMinutes);
        // Measured against a fresh currentTimeMillis, not the current argument, so time spent here
        // is subtracted.
        return c.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * A pending delayed send is cancelled first so the message is not sent twice. An existing send
     * job gets the handler and a priority raise instead of a second job.
     */
    protected synchronized void sendMessage(final Message message,
            final boolean ui, SendMessageHandler handler) {
        cancelDelayedSend(message);

        Job job = sendTracker.findJob(message);
        if (job == null) {
            job = jobFactory.createSendMessageJob(message);
            if (job != null) {
                job.setPriority(ui ? Priority.UI : Priority.BACKGROUND);
                if (handler != null) {
                    handler.bindJob(job);
                }
                job.addObserver(sendTracker);
                enqueueJob(job);
            }
        } else {
            if (handler != null) {
                handler.bindJob(job);
            }

            if (ui && job.getPriority().getValue() < Priority.UI.getValue()) {
                job.setPriority(Priority.UI);
            }
            reorderJobForUi(job, ui);
        }
    }

    /**
     * Schedules a single send per message. If a send job is already running, no new send is
     * scheduled: the handler binds to that job, it is raised to UI priority, and the scheduled
     * time is set to -1.
     */
    public synchronized void sendMessageDelayed(final Message message,
            long delay, final boolean ui, final SendMessageHandler handler) {
        cancelDelayedSend(message);

        MessageJob job = sendTracker.findJob(message);
        if (job == null || isJobPending(job)) {
            // A zero or negative delay sends at once instead of scheduling an alarm.
            if (delay <= 0) {
                sendMessage(message, ui, handler);
            } else {
                IScheduledRunnable scheduledRunnable = Configurations
                        .getInstance().scheduleAlarm(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(message, ui, handler);
                                // The entry is removed after sending so cancelSend no longer sees
                                // a delayed send to undo.
                                delayedSends.remove(message.getLocalId());
                            }
                        }, delay);
                delayedSends.put(message.getLocalId(), scheduledRunnable);
            }
        } else {
            if (handler != null) {
                handler.bindJob(job);
            }
            reorderJobForUi(job, true);
            message.setScheduledTime(-1);
        }
    }

    /**
     * A job counts as pending when neither worker thread is running it, or when it has already
     * finished.
     */
    boolean isJobPending(Job job) {
        return (job != currentUpSyncJob && job != currentJob)
                || job.getStatus() == Status.FINISHED;
    }

    private void cancelDelayedSend(Message message) {
        cancelDelayedSendAndRun(message, null);
    }

    /**
     * The runnable runs only when a delayed send was actually pending and has just been cancelled.
     */
    private void cancelDelayedSendAndRun(Message message, Runnable run) {
        IScheduledRunnable scheduledRunnable = delayedSends.remove(message
                .getLocalId());
        if (scheduledRunnable != null) {
            scheduledRunnable.cancel();
            if (run != null) {
                run.run();
            }
        }
    }

    /**
     * Unlike the other requests, no tracker is consulted, so every call queues a new UI-priority
     * job.
     */
    public void loadMessageBody(Message message, int position) {
        Job job = jobFactory.createMessageJobWithFlag(message, position);

        if (job != null) {
            job.setPriority(Priority.UI);
            enqueueJob(job);
        }
    }

    /**
     * Only one search runs at a time. A new request cancels the current one and starts itself from
     * that job's finish observer, and only if the job ended as CANCEL; a search that finishes
     * another way drops the new request.
     */
    public synchronized void search(final SearchParams params,
            final SearchCallback callback, final Mailbox mailbox) {
        if (searchJob == null) {
            startSearch(params, callback, mailbox);
        } else {
            searchJob.addObserver(new SimpleJobObserver() {
                @Override
                public void onJobFinish(Job job, FinishResult result) {
                    searchJob = null;
                    if(Result.CANCEL == result.getResult()){
                        startSearch(params, callback, mailbox);
                    }
                }
            });
            searchJob.cancel();
        }
    }

    /**
     * The reference is cleared at once, so the next search call starts directly instead of waiting
     * on the cancelled job.
     */
    public synchronized void cancelSearch() {
        if (searchJob != null) {
            searchJob.cancel();
        }
        searchJob = null;
    }

    private void startSearch(final SearchParams params,
            final SearchCallback callback, final Mailbox mailbox) {
        searchJob = jobFactory.createSearchJob(getAccount(), params, callback, mailbox);
        if (searchJob != null) {
            searchJob.setPriority(Priority.UI);
            // On SUCCESS the finished job's runSearch is called to produce the success flag; the
            // callback then always receives the result and that flag.
            searchJob.addObserver(new SimpleJobObserver() {
                @Override
                public void onJobFinish(Job job, FinishResult result) {
                    boolean success = false;

                    if (Result.SUCCESS == result.getResult()) {
                        if (job instanceof AbsSearchJob) {
                            success = ((AbsSearchJob) job).runSearch();
                        }
                    }

                    searchJob = null;

                    callback.onSearchFinished(result, success);
                }
            });
            enqueueJob(searchJob);
        }
    }

    /**
     * Cancels send, download and attachment jobs and any delayed send for the message; the fetch
     * jobs kept in messageTracker are left alone.
     */
    public synchronized void removeMessageJobs(Message message) {
        sendTracker.cancelForMessage(message);
        messageDownloadTracker.cancelForMessage(message);
        attachmentTracker.cancelJobsForMessage(message);
        cancelDelayedSend(message);
    }

    /**
     * Message jobs are cancelled before the mailbox's own sync job.
     */
    public synchronized void cancelMailboxJobs(Mailbox mailbox) {
        for (Message message : mailbox.getMessages()) {
            removeMessageJobs(message);
        }

        MailboxJob mailboxJob = syncTracker.findJob(mailbox);
        if (mailboxJob != null) {
            mailboxJob.cancel();
        }
    }

    /**
     * If a delayed send was pending, it is dropped and the message is moved to the account's
     * mailbox of type 3 on a UnitedAccount task.
     */
    public synchronized void cancelSend(final Message message) {
        cancelDelayedSendAndRun(message, new Runnable() {

            @Override
            public void run() {
                UnitedAccount.getInstance().postTask(new Runnable() {

                    @Override
                    public void run() {
                        Mailbox mailbox = getAccount().findMailboxByType(3);
                        message.moveToMailboxAsync(mailbox);
                    }
                });
            }
        });
        // A queued or running send job is cast to AbsSendJob and handed scheduleSendIfActive; with
        // no job, an unfinished handler is told the send was cancelled.
        MessageJob job = sendTracker.findJob(message);
        if (job != null) {
            ((AbsSendJob) job).scheduleSendIfActive();
        } else {
            SendMessageHandler handler = message.getSendHandler();
            if (handler != null && !handler.isFinished()) {
                handler.onJobFinish(null, FinishResult.CANCELED);
            }
        }
    }

    /**
     * A separate lock from the worker monitor, so 503 handling does not wait for synchronized
     * request methods.
     */
    private final Object alarmLock = new Object();

    /**
     * Keeps at most one retry alarm: an earlier one is cancelled, both queues are requeued, and
     * the account cache is cleared after 30,000 plus delay, in the unit scheduleAlarm takes.
     */
    public void handleServiceUnavailable(long delay) {
        synchronized (alarmLock) {
            if (retryAlarm != null) {
                retryAlarm.cancel();
            }
            clearQueues();
            LogUtils
                    .event(EventCategory.EAS_503.name(), "503 error, delay time: " + delay
                            + ", account: "
                            + getAccount().getSyncState());
            retryAlarm = Configurations.getInstance().scheduleAlarm(
                    new Runnable() {
                        @Override
                        public void run() {
                            account.clearCache();
                        }
                    }, 30 * 1000 + delay);
        }
    }

    /**
     * Runs one mailbox-list job for the given mailboxes on a dedicated thread; Worker.startPush
     * creates it and stopPushThread discards it.
     */
    static class PushThread {
        final Worker worker;
        final Job job;
        private Thread thread;
        private List<Mailbox> mailboxes;

        public PushThread(Worker worker, List<Mailbox> mailboxes) {
            this.worker = worker;
            // The job is created once per PushThread; stop cancels it, so a stopped instance is
            // replaced rather than reused.
            this.job = worker.jobFactory.createMailboxListJob(worker.account,
                    mailboxes);
            this.mailboxes = mailboxes;
        }

        public List<Mailbox> getMailboxes() {
            return mailboxes;
        }

        /**
         * False before start, after stop, when the job could not run, and once the job's run
         * returns.
         */
        synchronized public boolean isAlive() {
            return thread != null && thread.isAlive();
        }

        /**
         * Starting twice throws. When canRun is false no thread is created and isAlive stays
         * false, so the push alarm sees a dead push and tries again.
         */
        synchronized public void start() {
            if (thread != null) {
                throw new IllegalStateException("Already start");
            }

            if (job.canRun()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        job.addObserver(worker.observerTree);
                        try {
                            EntityBase.awaitReady();
                            // canRun is checked again because EntityBase.awaitReady may block long
                            // enough for conditions to change.
                            if (job.canRun()) {
                                job.run();
                            }
                        } catch (InterruptedException e) {
                            // keep stopped
                        }
                    }
                });
                thread.start();
            }
        }

        /**
         * Cancelling the job and interrupting the thread together ends both a running job and one
         * still waiting in awaitReady.
         */
        synchronized public void stop() {
            if (job != null) {
                job.cancel();
            }
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }
}
