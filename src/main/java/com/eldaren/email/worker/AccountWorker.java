/*
 * Runs the background work of one mail account. Jobs built by a JobFactory are routed by
 * enqueueJob into one of two TaskManager queues, and each queue is drained by its own worker
 * thread. Separate scheduled tasks keep a long-running push job alive or fire one-shot polling
 * wakeups. Most public entry points first look for an existing job in a per-kind index and only
 * raise its priority, so repeated requests share one job. In most of them, job lookup and creation
 * run under jobLock, while push and polling state is guarded by pushLock. The sync frequency is
 * loaded lazily and changed by a time-based switcher, and it decides whether startPush or
 * startPolling schedules anything at all.
 */
package com.eldaren.email.worker;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.sync.model.Container.ContainerCallback;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder.FolderError;
import com.eldaren.email.sync.model.Result;
import com.eldaren.email.sync.model.Loadable;
import com.eldaren.email.sync.model.SyncConfig;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.task.FolderTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.task.Task.TaskResult;
import com.eldaren.email.task.Task.TaskResult.JobResultCode;
import com.eldaren.email.task.Task.TaskState;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.task.TaskListener.EmptyTaskListener;
import com.eldaren.email.task.TaskStatusChecker;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.AccountManager2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.BackoffCounter;
import com.eldaren.email.model.Entity2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.RefreshTracker;
import com.eldaren.email.model.SendMessageHandler;
import com.eldaren.email.model.TaskMailbox;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.platform.service.schedule.Cancellable;
import com.eldaren.email.send.SendWrappedException;
import com.eldaren.email.sync.AccountJob;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AccountSyncJob;
import com.eldaren.email.sync.CompositeJobObserver;
import com.eldaren.email.sync.JobFactory;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.MessageGroupSyncJob;
import com.eldaren.email.sync.PreparedJob;
import com.eldaren.email.sync.SendJob;
import com.eldaren.email.sync.eas.Eas25FetchMessageJob;
import com.eldaren.email.sync.eas.EasCalendarSyncAdapter;
import com.eldaren.email.sync.eas.EasPingJob;
import com.eldaren.email.sync.eas.EasTasksSyncJob;
import com.eldaren.email.sync.eas.EasTasksUpSyncJob;
import com.eldaren.email.sync.eas.MailboxSyncJob;
import com.eldaren.email.sync.imap.IdleJob;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Constructing a worker immediately starts both queue threads and, for EAS accounts, the
 * command-rate monitor thread.
 */
public class AccountWorker {
    /**
     * Taken by pushWorkerThread; enqueueJob sends Eas25FetchMessageJob, and any job that is
     * neither AccountJob2 nor PreparedJob, to this queue.
     */
    private final TaskManager uiQueue = new TaskManager();
    /**
     * Drained by uiWorkerThread; enqueueJob puts AccountJob2 and PreparedJob instances here unless
     * they are Eas25FetchMessageJob.
     */
    private final TaskManager backgroundQueue = new TaskManager();
    /**
     * Fan-out observer attached to every job passed through enqueueJob and to the push job, so
     * listeners added with addJobListener see all of them.
     */
    private final CompositeJobObserver jobListener = new CompositeJobObserver();
    /**
     * Per-mailbox index, attached as a listener to each job made in loadMailbox and queried by
     * refreshMailbox, refreshMailboxIfNeeded and removeMailbox.
     */
    private final StateObserver mailboxJobIndex = new StateObserver();
    /**
     * Per-message index for jobs from queueMessageJob, consulted with getUi before a new job is
     * made.
     */
    private final ItemListenerCache messageJobIndex = new ItemListenerCache();
    /**
     * Per-message index for jobs from queueMessageUpdate, also read by isMessageUiPriority and
     * hasAttachmentJob.
     */
    private final ItemListenerCache messageUpdateJobIndex = new ItemListenerCache();
    /**
     * Per-message index of jobs from createSendJob; scheduleMessageFetch and discardDraft read it
     * to find a job already in flight.
     */
    private final ItemListenerCache deleteJobIndex = new ItemListenerCache();
    /**
     * Per-attachment index of download jobs; removeMessage cancels its entries per message.
     */
    private final TaskTracker attachmentJobIndex = new TaskTracker();
    /**
     * Looked up by enqueueMailboxJob so an existing mailbox command job is reused.
     */
    private final ObservableItemCache syncJobIndex = new ObservableItemCache();
    /**
     * Set by stop(); startPush and startPolling check it, so nothing is rescheduled after
     * shutdown.
     */
    private boolean stopped = false;
    private final Account2 account;
    private final JobFactory jobFactory;
    /**
     * Comes from the account's host auth; the constructor's listener records unknown-host failures
     * in it and resets it on success.
     */
    private final BackoffCounter serverStatus;
    private final Thread pushWorkerThread;
    private final Thread uiWorkerThread;
    /**
     * Job currently executing on pushWorkerThread, or null; cancelActiveJobs cancels it and
     * isPreemptable compares against it.
     */
    private Task runningPushJob;
    /**
     * Job currently executing on uiWorkerThread, or null, used in the same way as runningPushJob.
     */
    private Task runningPollJob;
    /**
     * At most one pending job from sendWithListener; its own finish listener sets this back to
     * null.
     */
    private Task pendingSendJob;
    /**
     * Current search job from runSearch; startSearch cancels it before starting another search.
     */
    private Task downloadJob;
    /**
     * The single pending account sync job that scheduleAccountSync reuses instead of creating a
     * second one.
     */
    private Task accountSyncJob;
    /**
     * Live push holder, replaced by startPush and torn down by stopPush, all under pushLock.
     */
    private PushThread pushThread;
    /**
     * Repeating 15-minute check that restarts an inactive push thread.
     */
    private Cancellable pushCheckTask;
    /**
     * One-shot polling task, which sets this field to null when it fires.
     */
    private Cancellable pollingTask;
    /**
     * Mailbox list of the current polling task; startPolling compares it to skip rescheduling the
     * same work.
     */
    private List<Mailbox> pollingMailboxes;
    /**
     * Interval of the current polling task, -1 until the first one is scheduled.
     */
    private int pollingMinutes = -1;
    private Cancellable scheduledWakeup;
    /**
     * Delayed send-time tasks keyed by message id. An entry is removed when it fires or when
     * cancelScheduledMessage cancels it, and releaseAll cancels all remaining entries.
     */
    private Map<Long, Cancellable> delayedTasks = new ConcurrentHashMap<Long, Cancellable>();
    /**
     * requestSync passes syncTask through this throttler instead of running it directly.
     */
    private Throttler syncThrottle = new Throttler("WorkerUpSyncThrottle", 5000, true);
    /**
     * True while a push-type job runs on pushWorkerThread; while it is set, startPush returns
     * early and the push check does not restart anything.
     */
    private boolean pushJobRunning = false;
    private boolean pushActivated;
    /**
     * Non-UI account sync, reached through requestSync and the throttler.
     */
    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            scheduleAccountSync(false);
        }
    };

    public AccountWorker(Account2 account, JobFactory jobFactory) {
        this.account = account;
        this.jobFactory = jobFactory;

        this.serverStatus = account.getHostAuth().getHolder();
        // Registered in the constructor, so every job routed through enqueueJob reports its result
        // here.
        addJobListener(new EmptyTaskListener() {
            @Override
            public void onFinished(Task job, TaskResult result) {
                // A stale folder list (bad folder sync key) clears the account's folder sync key.
                if (JobResultCode.FAIL == result.getType()) {
                    Throwable cause = result.getError();
                    if (cause != null && cause instanceof SendWrappedException) {
                        getAccount().setSyncKey(null);
                    }
                }

                // Unknown-host errors count toward the server-down state, and both queues get
                // promoteReady when recordFailure returns true. A successful job for which reset()
                // returns true triggers a throttled account sync instead.
                if (isUnknownHostError(result)) {
                    if (serverStatus.recordFailure()) {
                        Logger2.error(LogCategory.JOB, "Server down detected. %s",
                                getAccount().getHostAuth().describe());
                        uiQueue.promoteReady();
                        backgroundQueue.promoteReady();
                    }
                } else if (result.isSuccess() && serverStatus.reset()) {
                    Logger2.error(LogCategory.JOB, "Server available detected. %s",
                            getAccount().getHostAuth().describe());
                    requestSync();
                }
            }

            private boolean isUnknownHostError(TaskResult result) {
                Throwable throwable = result.getError();
                return throwable != null && throwable instanceof UnknownHostException;
            }
        });

        // Both worker threads start inside the constructor, but each loop waits on
        // Entity2.awaitReady before it takes any job.
        Runnable pushWorkerRunnable = createPushRunnable();
        pushWorkerThread = new Thread(pushWorkerRunnable, "example-worker-thread");
        pushWorkerThread.start();

        Runnable uiWorkerRunnable = createUiRunnable();
        uiWorkerThread = new Thread(uiWorkerRunnable, "example-worker-thread-ui");
        uiWorkerThread.start();

        // Only EAS accounts get the command-rate monitor; for other accounts sendAllowed stays
        // true.
        if (account.isEas()) {
            // Throttles sending by the number of commands sent within the last minute
            commandTimeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Entries older than one minute are dropped from the head first;
                        // recordSendTime appends the current time, so the oldest entries sit at
                        // the head.
                        long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
                        while (!commandTimes.isEmpty() && commandTimes.peek() < cutoff) {
                            commandTimes.poll();
                        }
                        int recentCommandCount = commandTimes.size();
                        // Hysteresis: sending stops once the last minute holds 40 commands and
                        // resumes only when the count drops below 20. Example: 45 recent sends
                        // block sending, 25 keep it blocked, and 19 reopen it. Each switch calls
                        // promoteReady on backgroundQueue.
                        if (sendAllowed) {
                            if (recentCommandCount >= 40) {
                                sendAllowed = false;
                                backgroundQueue.promoteReady();
                            }
                        } else {
                            if (recentCommandCount < 20) {
                                sendAllowed = true;
                                backgroundQueue.promoteReady();
                            }
                        }
                        // The window is re-evaluated every five seconds, so a switch can lag
                        // behind the real count by up to that long.
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Logger2.warn("Worker", "commandSendTimeQueue runnable sleep fail");
                            // Sending is allowed again once this thread is interrupted
                            sendAllowed = true;
                            break;
                        }
                    }
                }
            });
            commandTimeThread.start();
        }
    }

    /**
     * Command-rate monitor thread, null for non-EAS accounts, which is why stop() checks it before
     * interrupting.
     */
    private Thread commandTimeThread;

    private Runnable createPushRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during this wait or in take() ends the loop through the catch
                    // below.
                    Entity2.awaitReady();
                    while (!pushWorkerThread.isInterrupted()) {
                        processNextPushJob();
                    }
                } catch (InterruptedException e) {
                    if (Logger2.DEBUG) {
                        Logger2.verbose("Worker", "Push Thread is interrupted ! " + account.getEmailAddress());
                    }
                }
            }

            private void processNextPushJob() throws InterruptedException {
                // Blocks until uiQueue has a ready job.
                final Task job = uiQueue.take();
                if (!pushActivated && account.getId2() > 0) {
                    pushActivated = true;
                }
                // A push-type job first stops the push thread and its check task, and
                // pushJobRunning keeps startPush from starting a new push until this job ends.
                if (isPushJob(job)) {
                    if (Logger2.DEBUG) {
                        Logger2.debug("Worker", "try to stop push " + job);
                    }
                    stopPush();
                    pushJobRunning = true;
                }
                try {
                    runningPushJob = job;
                    if (Logger2.DEBUG) {
                        Logger2.debug("Worker", "start to running job " + job);
                    }
                    job.run();
                } finally {
                    runningPushJob = null;
                    pushJobRunning = false;
                    // Runs whatever the job's outcome. account.onStartSync is called unless the
                    // next ready job is itself push-type, because that job would stop push again
                    // as soon as it runs.
                    Task nextJob = uiQueue.peekReady();
                    if (nextJob == null || isPushJob(nextJob)) {
                        if (!uiQueue.hasReady()) {
                            account.onStartSync();
                        }
                    } else {
                        account.onStartSync();
                    }
                }
            }
        };
    }

    /**
     * EAS accounts treat the listed sync and fetch job types as push-type. IMAP accounts always
     * treat MessageGroupSyncJob as push-type, and AccountSyncJob only when the account has email
     * auto-sync on. Every other account returns false.
     */
    private boolean isPushJob(Task job) {
        boolean pushJob = false;
        if (account.isEas()) {
            if (job instanceof AccountSyncJob
                    || job instanceof MessageGroupSyncJob
                    || job instanceof MailboxSyncJob
                    || job instanceof EasCalendarSyncAdapter
                    || job instanceof EasTasksSyncJob
                    || job instanceof EasTasksUpSyncJob
                    || job instanceof Eas25FetchMessageJob) {
                pushJob = true;
            }
        } else if (account.isImap()) {
            if (job instanceof AccountSyncJob) {
                pushJob = ((AccountSyncJob) job).getAccount().isEmailAutoSync();
            }else if (job instanceof MessageGroupSyncJob){
                pushJob = true;
            }
        }
        return pushJob;
    }

    private Runnable createUiRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Entity2.awaitReady();
                    while (!uiWorkerThread.isInterrupted()) {
                        processNextUiJob();
                    }
                } catch (InterruptedException e) {
                }
            }

            private void processNextUiJob() throws InterruptedException {
                // Unlike the push loop, this loop never stops push and never calls onStartSync.
                final Task job = backgroundQueue.take();
                if (!pushActivated && account.getId2() > 0) {
                    pushActivated = true;
                }
                try {
                    runningPollJob = job;
                    job.run();
                } finally {
                    runningPollJob = null;
                }
            }
        };
    }

    private Account2 getAccount() {
        return account;
    }

    public void addJobListener(TaskListener listener) {
        jobListener.registerObserver(listener);
    }

    public void removeJobListener(TaskListener listener) {
        jobListener.unregisterObserver(listener);
    }

    /**
     * Calls promoteReady on both queues rather than clear(); emptying the queues is left to
     * releaseAll and cancelActiveJobs.
     */
    public void clearQueues() {
        uiQueue.promoteReady();
        backgroundQueue.promoteReady();
    }

    /**
     * Full teardown. stop() runs first so the threads and listeners are gone, then the queues,
     * indexes, job fields, the pending wakeup and all delayed send tasks are dropped.
     */
    public void releaseAll() {
        stop();
        uiQueue.clear();
        backgroundQueue.clear();
        mailboxJobIndex.clear();
        messageUpdateJobIndex.clear();
        deleteJobIndex.clear();
        attachmentJobIndex.clear();
        messageJobIndex.clear();
        syncJobIndex.clear();
        runningPushJob = null;
        runningPollJob = null;
        pendingSendJob = null;
        downloadJob = null;
        accountSyncJob = null;
        pollingMailboxes = null;
        if (scheduledWakeup != null) {
            scheduledWakeup.cancel();
        }
        for (Cancellable cancellable : delayedTasks.values()) {
            if (cancellable != null) {
                cancellable.cancel();
            }
        }
        delayedTasks.clear();
    }

    /**
     * Sets stopped before interrupting the two worker threads. It then drops all job listeners,
     * cancels queued and running jobs along with push, polling and the frequency switcher, and
     * interrupts the rate monitor, which re-enables sending if the interrupt lands during its
     * sleep.
     */
    public synchronized void stop() {
        if (Logger2.DEBUG) {
            Logger2.verbose("Worker", "stop worker : " + Logger2.formatStack(Thread.currentThread().getStackTrace()));
            Logger2.info("Worker", "stop worker for account : " + account.getEmailAddress());
        }
        stopped = true;
        pushWorkerThread.interrupt();
        uiWorkerThread.interrupt();
        jobListener.clearObservers();
        cancelActiveJobs();
        if (commandTimeThread != null) {
            commandTimeThread.interrupt();
        }
    }

    /**
     * Empties both queues and cancels the job each thread is running. Push, polling and frequency
     * switching stop too, so nothing reschedules sync until refreshSyncFrequency, startPush or
     * startPolling runs again.
     */
    public void cancelActiveJobs() {
        uiQueue.clear();
        backgroundQueue.clear();
        if (runningPushJob != null) {
            runningPushJob.cancel();
        }
        if (runningPollJob != null) {
            runningPollJob.cancel();
        }
        stopAllSync();
    }

    /**
     * Counts ready jobs in both queues, not the jobs currently running.
     */
    public int pendingJobCount() {
        return uiQueue.readySize() + backgroundQueue.readySize();
    }

    public void refreshSyncFrequency() {
        try {
            // If the account is no longer in the store, the current schedule is kept.
            AccountManager2.getSingleton().getFolderById(getAccount().getId2());
        } catch (EntityException ee) {
            return;
        }
        // Only syncable accounts are updated. A work schedule starts the switcher, the current
        // interval is cached and written to the platform alarms, and then push and polling are
        // torn down.
        if (getAccount().isSyncable()) {
            final SyncConfig syncConfig = account.getSyncFrequencyConfig();
            if (syncConfig.hasWorkSchedule()) {
                startFrequencySwitch();
                Logger2.warn("Worker", "start sync frequency switch, account: " + account.getEmailAddress());
            }
            int frequency = syncConfig.getCurrentSyncInterval();
            this.syncFrequency = frequency;
            applySyncFrequency(frequency);
            restartTasks();
        }
    }

    /**
     * Used by cancelActiveJobs; unlike restartTasks, it also stops the frequency switcher.
     */
    public void stopAllSync() {
        stopFrequencySwitch();
        stopPush();
        stopPolling();
    }

    /**
     * Stops push and polling without rescheduling either here; the account's onStartSync and
     * onStopSync calls follow.
     */
    private void restartTasks() {
        stopPush();
        stopPolling();

        account.onStartSync();
        account.onStopSync();
    }

    /**
     * pushLock is reentrant, so startPush and the push check can call this while already holding
     * it. Both the push thread and its repeating check are torn down.
     */
    private void stopPush() {
        pushLock.lock();
        try {
            if (pushThread != null) {
                if (Logger2.DEBUG) {
                    Logger2.info("Worker", "stop push thread for account : " + account.getEmailAddress());
                }
                pushThread.stop();
                pushThread = null;
            }
            if (pushCheckTask != null) {
                pushCheckTask.cancel();
                pushCheckTask = null;
            }
        } finally {
            pushLock.unlock();
        }
    }

    /**
     * Cancels only the one-shot polling task; pollingMailboxes and pollingMinutes keep their last
     * values.
     */
    private void stopPolling() {
        pushLock.lock();
        try {
            if (pollingTask != null) {
                if (Logger2.DEBUG) {
                    Logger2.info("Worker", "stop polling runnable for account : " + account.getEmailAddress());
                }
                pollingTask.cancel();
                pollingTask = null;
            }
        } finally {
            pushLock.unlock();
        }
    }

    /**
     * jobListener is added before queueing. Eas25FetchMessageJob is tested first, so it lands in
     * uiQueue even if it is also an AccountJob2 or PreparedJob.
     */
    private void enqueueJob(Task job) {
        job.addListener(jobListener);
        if (job instanceof Eas25FetchMessageJob) {
            uiQueue.enqueue(job);
        } else if ((job instanceof AccountJob2) || (job instanceof PreparedJob)) {
            backgroundQueue.enqueue(job);
        } else {
            uiQueue.enqueue(job);
        }
    }

    /**
     * A UI request maps to TaskPriority.UI and any other request to LOW. Because reprioritizeJob
     * never lowers a priority, a non-UI request usually just re-marks the job.
     */
    private void reorderJob(Task job, boolean isUIRequest) {
        reprioritizeJob(job, isUIRequest ? TaskPriority.UI : TaskPriority.LOW);
    }

    /**
     * Priority only rises: a NORMAL job asked for LOW keeps NORMAL. markReady goes to both queues
     * because callers do not track which queue holds the job, and a null job is ignored.
     */
    private void reprioritizeJob(Task job, TaskPriority priority) {
        if (job != null) {
            if (Logger2.DEBUG) {
                Logger2.info("Worker", "reorder job : " + job);
            }
            if (priority.getValue() > job.getPriority().getValue()) {
                job.setPriority(priority);
            }
            uiQueue.markReady(job);
            backgroundQueue.markReady(job);
        }
    }

    /**
     * Same as reprioritizeJob except that the priority is left unchanged.
     */
    public void refreshJob(Task job) {
        if (Logger2.DEBUG) {
            Logger2.info("Worker", "reorder job : " + job);
        }
        if (job != null) {
            uiQueue.markReady(job);
            backgroundQueue.markReady(job);
        }
    }

    /**
     * Removes the job from both queues; a job that a thread has already taken is not cancelled
     * here.
     */
    public void removeJob(Task job) {
        if (Logger2.DEBUG) {
            Logger2.info("Worker", "remove job : " + job);
        }
        if (job != null) {
            uiQueue.remove(job);
            backgroundQueue.remove(job);
        }
    }

    /**
     * Only logs the backlog of backgroundQueue; no job is changed.
     */
    public void onServiceUnavailable() {
        Logger2.warn("Worker", "503 error, worker still got %d pending job waiting to run.", backgroundQueue.size());
    }

    /**
     * Callers share one pending job: while pendingSendJob exists, a new caller only adds its
     * listener. The job comes from createAccountSyncJob at UI priority. A finish listener sets the
     * field back to null, so the next call builds a new job. When the factory returns null,
     * nothing is queued and the listener is not registered.
     */
    public void sendWithListener(TaskListener listener) {
        jobLock.lock();
        try {
            Task job = pendingSendJob;
            if (job == null) {
                pendingSendJob = jobFactory.createAccountSyncJob(getAccount());
                if (pendingSendJob == null) {
                    return;
                }
                pendingSendJob.setPriority(TaskPriority.UI);
                pendingSendJob.addListener(listener);
                pendingSendJob.addListener(new EmptyTaskListener() {
                    @Override
                    public void onFinished(Task task, TaskResult result) {
                        pendingSendJob = null;
                    }
                });
                enqueueJob(pendingSendJob);
            } else {
                job.addListener(listener);
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * When the factory returns null, the callback gets FAIL with ILLEGAL_OPERATION and null is
     * returned. Otherwise the job is queued at UI priority, its outcome reaches the callback
     * through a FolderTaskListener, and the returned checker wraps the job.
     */
    public TaskStatusChecker startRemoteOperation(String parentRemoteId, String childRemoteId,
                                                  int operatorType, final Loadable<FolderError> callback) {
        jobLock.lock();
        try {
            AccountJob job = jobFactory.createRemoteJob(getAccount(), parentRemoteId, childRemoteId, operatorType);
            if (job == null) {
                if (callback != null) {
                    callback.onResult(new Result<FolderError>(Result.Status.FAIL, FolderError.ILLEGAL_OPERATION));
                }
                return null;
            }
            job.setPriority(TaskPriority.UI);
            enqueueJob(job);
            job.addListener(new FolderTaskListener(getAccount(), callback));
            return new TaskStatusChecker(job);
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Same pattern as startRemoteOperation, with a job built from the parent mailbox, name and new
     * name.
     */
    public TaskStatusChecker startMailboxOperation(Mailbox parent, String name, String newName, Loadable<FolderError> remoteCreationCallback) {
        jobLock.lock();
        try {
            MailboxJob2 job = jobFactory.createMailboxTaskJob(parent, name, newName);
            if (job == null) {
                if (remoteCreationCallback != null) {
                    remoteCreationCallback.onResult(new Result<FolderError>(Result.Status.FAIL, FolderError.ILLEGAL_OPERATION));
                }
                return null;
            }
            job.setPriority(TaskPriority.UI);
            enqueueJob(job);
            job.addListener(new FolderTaskListener(getAccount(), remoteCreationCallback));
            return new TaskStatusChecker(job);
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Same pattern again, with a job that involves only the given mailbox.
     */
    public TaskStatusChecker startMailboxAction(Mailbox mailbox, final Loadable<FolderError> mailboxOperationFinishCallback) {
        jobLock.lock();
        try {
            MailboxJob2 job = jobFactory.createMailboxOnlyJob(mailbox);
            if (job == null) {
                if (mailboxOperationFinishCallback != null) {
                    mailboxOperationFinishCallback.onResult(new Result<FolderError>(Result.Status.FAIL, FolderError.ILLEGAL_OPERATION));
                }
                return null;
            }
            job.setPriority(TaskPriority.UI);
            enqueueJob(job);
            job.addListener(new FolderTaskListener(getAccount(), mailboxOperationFinishCallback));
            return new TaskStatusChecker(job);
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * An existing mailbox job is reused: the tracker is attached, and both that job and any
     * pending account sync are raised to UI priority. Otherwise a new mailbox job is loaded and an
     * account sync is scheduled at UI priority.
     */
    public void refreshMailbox(Mailbox mailbox, boolean uiRequest, RefreshTracker refreshTracker) {
        jobLock.lock();
        try {
            MailboxJob2 job = mailboxJobIndex.getItem(mailbox);
            if (job == null) {
                loadMailbox(mailbox, uiRequest, refreshTracker);
                scheduleAccountSync(true);
            } else {
                if (refreshTracker != null) {
                    refreshTracker.attachTask(job);
                }
                reorderJob(accountSyncJob, true);
                reorderJob(job, true);
            }
        } finally {
            jobLock.unlock();
        }
    }

    public void refreshMailboxIfNeeded(final Mailbox mailbox, final RefreshTracker refreshTracker) {
        jobLock.lock();
        try {
            MailboxJob2 job = mailboxJobIndex.getItem(mailbox);
            if (job == null) {
                loadMailbox(mailbox, true, refreshTracker);
            } else if (job instanceof AccountSyncJob && !mailbox.isSyncCancelled()) {
                // The job is reused only when its cached state matches the mailbox's current sync
                // window.
                if (((AccountSyncJob) job).getCachedState() == mailbox.getSyncWindow()) {
                    if (refreshTracker != null) {
                        refreshTracker.attachTask(job);
                    }
                    reorderJob(accountSyncJob, true);
                    reorderJob(job, true);
                } else {
                    // Otherwise the job is cancelled, and this one-time listener calls the method
                    // again after the job finishes. Before that, it detaches the index listener
                    // and itself and clears the mailbox's reference.
                    EmptyTaskListener listener = new EmptyTaskListener() {
                        @Override
                        public void onFinished(Task task, TaskResult result) {
                            task.removeListener(mailboxJobIndex);
                            task.removeListener(this);
                            mailbox.setTaskListener(null);
                            refreshMailboxIfNeeded(mailbox, refreshTracker);
                        }
                    };
                    mailbox.setTaskListener(listener);
                    job.addListener(listener);
                    job.cancel();
                }
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Callers already hold jobLock; the reentrant lock lets it be taken again. A TaskMailbox also
     * gets its command job. Accounts without push sync that need folder sync also get the shared
     * pending job from sendWithListener on a UI request.
     */
    private void loadMailbox(Mailbox mailbox, boolean uiRequest, RefreshTracker refreshTracker) {
        jobLock.lock();
        try {
            if (mailbox instanceof TaskMailbox) {
                enqueueMailboxJob(mailbox, uiRequest);
            }
            if (!account.supportsPushSync() && uiRequest && account.shouldSyncFolders()) {
                sendWithListener(null);
            }
            MailboxJob2 job = jobFactory.createMailboxJob(mailbox);
            if (uiRequest) {
                job.setPriority(TaskPriority.UI);
            }
            // Registering the index lets later refresh calls find this job for the same mailbox.
            job.addListener(mailboxJobIndex);

            if (refreshTracker != null) {
                refreshTracker.attachTask(job);
            }
            enqueueJob(job);
        } finally {
            jobLock.unlock();
        }
    }

    public void syncMailbox(Mailbox mailbox, boolean isUiCommand) {
        jobLock.lock();
        try {
            enqueueMailboxJob(mailbox, isUiCommand);
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * The caller must hold jobLock. An existing command job is only raised and re-marked, and a
     * null factory result queues nothing.
     */
    private void enqueueMailboxJob(Mailbox targetMailbox, boolean uiRequest) {
        Task job = syncJobIndex.getItem(targetMailbox);
        if (job == null) {
            job = jobFactory.createMailboxCommand(targetMailbox);
            if (job != null) {
                if (uiRequest) {
                    job.setPriority(TaskPriority.UI);
                }
                enqueueJob(job);
            }
        } else {
            if (uiRequest) {
                // For a non-UI request the priority is left as it is, because reorderJob then asks
                // only for LOW.
                if (job.getPriority().getValue() < TaskPriority.UI.getValue()) {
                    job.setPriority(TaskPriority.UI);
                }
            }
            reorderJob(job, uiRequest);
        }
    }

    /**
     * New jobs start at BACKGROUND. An existing job gets the extra listener and is re-marked
     * ready, but its priority does not change, because LOW never lowers it.
     */
    public void queueMessageJob(MailMessage message, TaskListener messageJobListener) {
        jobLock.lock();
        try {
            Task job = messageJobIndex.getUi(message);
            if (job == null) {
                job = jobFactory.createUserJob(message);
                if (job == null) {
                    return;
                }
                job.setPriority(TaskPriority.BACKGROUND);
                job.addListener(messageJobListener);
                job.addListener(messageJobIndex);
                enqueueJob(job);
            } else {
                job.addListener(messageJobListener);
                reorderJob(job, false);
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * fromUI chooses UI or BACKGROUND for a new job; an existing job is raised to UI only on a UI
     * call.
     */
    public void queueMessageUpdate(MailMessage message, boolean fromUI, TaskListener listener) {
        jobLock.lock();
        try {
            Task job = messageUpdateJobIndex.getUi(message);
            if (job == null) {
                job = jobFactory.createJobForAccount(message);
                if (job == null) {
                    return;
                }
                job.setPriority(fromUI ? TaskPriority.UI : TaskPriority.BACKGROUND);
                job.addListener(listener);
                job.addListener(messageUpdateJobIndex);
                enqueueJob(job);
            } else {
                job.addListener(listener);
                if (fromUI) {
                    if (job.getPriority().getValue() < TaskPriority.UI.getValue()) {
                        job.setPriority(TaskPriority.UI);
                    }
                }
                reorderJob(job, fromUI);
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * False when no update job exists for the message.
     */
    public boolean isMessageUiPriority(MailMessage message) {
        Task job = messageUpdateJobIndex.getUi(message);
        return job != null && job.getPriority() == TaskPriority.UI;
    }

    /**
     * For push-sync accounts the check goes to the update index, keyed by the attachment's
     * message; for other accounts it goes to the attachment index.
     */
    public boolean hasAttachmentJob(Attachment attachment) {
        return (account.supportsPushSync() ? messageUpdateJobIndex.getUi(attachment.getMessage()) : attachmentJobIndex.getTask(attachment)) != null;
    }

    public void downloadAttachment(Attachment attachment, boolean uiRequest, TaskListener messageJobListener) {
        // An attachment without a message is logged with a stack trace and ignored.
        if (attachment.getMessage() == null) {
            Logger2.error("Worker", "attachment doesn't has message. Can't download it. " + Logger2.formatStack(Thread.currentThread().getStackTrace()));
            return;
        }
        // On protocol version 2.5 the whole message is fetched instead of the attachment
        if (TextUtils2.contentEquals("2.5", getAccount().getProtocolVersion())) {
            queueMessageUpdate(attachment.getMessage(), uiRequest, messageJobListener);
            return;
        }
        jobLock.lock();
        try {
            // Example: a UI request gives UI; otherwise flag 4 or flag 2 gives NORMAL; otherwise
            // the priority is LOW.
            TaskPriority priority = TaskPriority.LOW;
            if (uiRequest) {
                priority = TaskPriority.UI;
            } else if (attachment.hasFlag(4) ||
                    attachment.hasFlag(2) ) {
                priority = TaskPriority.NORMAL;
            }

            Task job = attachmentJobIndex.getTask(attachment);
            if (job == null) {
                job = jobFactory.createAttachmentDownloadJob(attachment);
                job.addListener(attachmentJobIndex);
                job.setPriority(priority);
                job.addListener(messageJobListener);
                enqueueJob(job);
            } else {
                job.addListener(messageJobListener);
                TaskState state = job.getState();
                if (uiRequest) {
                    if (job.getPriority().getValue() < TaskPriority.UI.getValue()) {
                        job.setPriority(TaskPriority.UI);
                    }
                }
                // A running job is not re-queued; its state is set to RUNNING again. In any other
                // state the job is re-marked with the computed priority, which can raise it but
                // never lower it.
                if (state == TaskState.RUNNING) {
                    job.setState(state);
                } else {
                    reprioritizeJob(job, priority);
                }
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Only cancels the job; the attachment index is left to react through its own listener.
     */
    public void cancelAttachmentDownload(Attachment attachment) {
        jobLock.lock();
        try {
            Task job = attachmentJobIndex.getTask(attachment);
            if (job != null) {
                job.cancel();
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Sync requests from outside, and from the server-available path, go through syncThrottle
     * instead of calling scheduleAccountSync directly.
     */
    public void requestSync() {
        syncThrottle.throttle(syncTask);
    }

    private void scheduleAccountSync(boolean uiRequest) {
        jobLock.lock();
        try {
            // An existing account sync job is reused. A UI request raises its priority and
            // re-marks it when it is not running. Example: a queued LOW job hit by a UI refresh
            // becomes UI and is re-marked.
            if (accountSyncJob != null) {
                if (uiRequest) {
                    if (accountSyncJob.getPriority().getValue() < TaskPriority.UI.getValue()) {
                        accountSyncJob.setPriority(TaskPriority.UI);
                        if (accountSyncJob.getState() != TaskState.RUNNING) {
                            reorderJob(accountSyncJob, true);
                        }
                    }
                }
                return;
            }
            Task job = jobFactory.createAccountJobInstance(getAccount());
            if (job == null) {
                return;
            }
            if (uiRequest) {
                job.setPriority(TaskPriority.UI);
            }
            // Both callbacks set accountSyncJob to null only while it still refers to this job, so
            // a newer job stored in the field is not lost.
            job.addListener(new EmptyTaskListener() {
                @Override
                public void onAdded(Task job) {
                    jobLock.lock();
                    try {
                        if (job == accountSyncJob) {
                            accountSyncJob = null;
                        }
                    } finally {
                        jobLock.unlock();
                    }
                }

                @Override
                public void onFinished(Task job, TaskResult result) {
                    jobLock.lock();
                    try {
                        if (job == accountSyncJob) {
                            accountSyncJob = null;
                        }
                    } finally {
                        jobLock.unlock();
                    }
                }
            });
            accountSyncJob = job;
            enqueueJob(job);
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Compares by getSubject, ignoring order. Example: [A,B] against [B,A] is true, and [A,B]
     * against [A,A] is false because B is not in {A}. [A,A] against [A,B] is true, since every A
     * appears in {A,B}.
     */
    private boolean sameMailboxes(List<Mailbox> firstMailboxes, List<Mailbox> secondMailboxes) {
        if (firstMailboxes.size() != secondMailboxes.size()) {
            return false;
        }
        Set<String> secondMailbox = new HashSet<String>();
        for (Mailbox mailbox : secondMailboxes) {
            secondMailbox.add(mailbox.getSubject());
        }
        for (Mailbox mailbox : firstMailboxes) {
            if (!secondMailbox.contains(mailbox.getSubject())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cached interval in minutes, null until getSyncFrequency loads it.
     */
    private Integer syncFrequency = null;
    /**
     * Send timestamps appended by recordSendTime and trimmed by the rate monitor thread, so the
     * two run on different threads against one concurrent queue.
     */
    private Queue<Long> commandTimes = new LinkedBlockingQueue<Long>();
    /**
     * Volatile because the monitor thread writes it while other threads read it through
     * isSendAllowed.
     */
    private volatile boolean sendAllowed = true;
    /**
     * Guards the job fields and the per-kind indexes during lookup and creation.
     */
    private Lock jobLock = new ReentrantLock();
    /**
     * Guards pushThread, pushCheckTask and pollingTask.
     */
    private Lock pushLock = new ReentrantLock();

    /**
     * These guards return without change when the worker is stopped, a push-type job is running,
     * sync is in progress, or the attempt count is 1 or 2. Any frequency other than -2 stops push
     * instead.
     */
    public void startPush(List<Mailbox> mailboxes) {
        pushLock.lock();
        try {
            if (stopped) {
                return;
            }
            if (pushJobRunning) {
                return;
            }
            if (account.isSyncInProgress() || account.getAttempts() == 1
                    || account.getAttempts() == 2) {
                return;
            }
            int syncInterval = getSyncFrequency();
            if (syncInterval > 0) {
                stopPush();
                return;
            }
            if (syncInterval != -2) {
                stopPush();
                return;
            }
            // An active push on the same mailboxes is kept, and any other existing push is
            // stopped. Null or empty mailboxes then leave push stopped.
            if (pushThread != null) {
                if (pushThread.isActive()) {
                    if (mailboxes != null && sameMailboxes(mailboxes, pushThread.getMailboxes())) {
                        // Skip same push task
                        return;
                    }
                    stopPush();
                } else {
                    stopPush();
                }
            }
            if (mailboxes == null || mailboxes.isEmpty()) {
                return;
            }
            if (pushCheckTask != null) {
                pushCheckTask.cancel();
                pushCheckTask = null;
            }

            // The check repeats every 15 minutes, first at a time aligned to 5 minutes. Example:
            // at 10:17, computeDelayMinutes(now, 15) yields 18, so the first check runs near
            // 10:35.
            final long pushCheckInterval = TimeUnit.MINUTES.toMillis(15);
            long pushCheckDelay = computeDelayMinutes(System.currentTimeMillis(),
                    (int) pushCheckInterval / (60 * 1000));
            pushCheckTask = PlatformServices.getInstance().scheduleRepeating(new Runnable() {
                @Override
                public void run() {
                    // Guard access to the push thread
                    pushLock.lock();
                    try {
                        if (Logger2.DEBUG) {
                            Logger2.debug("Worker", "start push active check at : " + System.currentTimeMillis() + " , for account : " + account.getEmailAddress());
                        }
                        if (pushThread != null && !pushThread.isActive()
                                && !pushJobRunning) {
                            // Restart the inactive push thread
                            Logger2.verbose(LogCategory.AUTOSYNC, "Push thread is inactive, try to start");
                            // pushLock is reentrant, so re-entering startPush from here is
                            // allowed, and all the guards run again.
                            startPush(mailboxes);
                        }
                    } finally {
                        pushLock.unlock();
                    }
                }
            }, pushCheckDelay, pushCheckInterval);

            if (Logger2.DEBUG) {
                Logger2.info("Worker", "starting new push thread for account : "
                        + account.getEmailAddress());
            }
            // PushThread gets its job from the factory. If that job cannot execute, start() leaves
            // no thread, isActive stays false, and the next check tries again.
            pushThread = new PushThread(mailboxes);
            pushThread.start();
        } finally {
            pushLock.unlock();
        }
    }

    /**
     * A frequency of zero or less becomes 15 minutes, except -1, which stops polling. Example: -2
     * polls after 15 minutes, and 30 polls after 30 minutes.
     */
    public void startPolling(final List<Mailbox> mailboxes) {
        pushLock.lock();
        try {
            int syncInterval = getSyncFrequency();
            if (syncInterval <= 0) {
                if (syncInterval != -1) {
                    syncInterval = 15;
                } else {
                    stopPolling();
                    return;
                }
            }
            // An existing task with the same interval and an equal mailbox list (the same
            // reference, or the same subjects) is kept; otherwise it is cancelled.
            if (pollingTask != null) {
                if (syncInterval == pollingMinutes && (pollingMailboxes == mailboxes
                        || (pollingMailboxes != null && mailboxes != null
                        && sameMailboxes(pollingMailboxes, mailboxes)))) {
                    return;
                }
                stopPolling();

            }
            // This check comes after the cancellation above, so a stopped worker still loses its
            // old task.
            if (stopped) {
                return;
            }
            if (account.isSyncInProgress() || account.getAttempts() == 1
                    || account.getAttempts() == 2) {
                return;
            }
            long intervalInMs = TimeUnit.MINUTES.toMillis(syncInterval);

            if (Logger2.DEBUG) {
                Logger2.info("Worker", "Create new polling runnable task for account : " + account.getEmailAddress());
            }
            pollingMailboxes = mailboxes;
            // Only one run is scheduled, after a delay aligned to a 5-minute mark; later runs need
            // another startPolling call.
            long pushCheckDelay = computeDelayMinutes(System.currentTimeMillis(),
                    (int) intervalInMs / (60 * 1000));
            pollingTask = PlatformServices.getInstance().schedule(new Runnable() {
                @Override
                public void run() {
                    if (Logger2.DEBUG) {
                        Logger2.info("Worker", "polling runnable started for account : "
                                + account.getEmailAddress());
                    }
                    // When it fires, it clears pollingTask and calls onStopSync. Unless the
                    // account is EAS with frequency -2, each given mailbox has its sync-running
                    // flag cleared, or a sync is requested when the list is null or empty. An EAS
                    // account with -2 always requests a sync.
                    pollingTask = null;
                    account.onStopSync();
                    if (-2 != getSyncFrequency()
                            || !account.isEas()) {
                        if (mailboxes != null && !mailboxes.isEmpty()) {
                            for (Mailbox mailbox : mailboxes) {
                                mailbox.setSyncRunning(false);
                            }
                        } else {
                            requestSync();
                        }
                    } else {
                        requestSync();
                    }
                }
            }, pushCheckDelay);
            // Recorded with the interval actually used, so a later call with the same setting
            // matches it.
            pollingMinutes = syncInterval;
        } finally {
            pushLock.unlock();
        }
    }

    // Rounds the start up to the next 5-minute boundary before adding the delay
    private long computeDelayMinutes(long current, int delayMinutes) {
        // Seconds and milliseconds are dropped. Example: at 10:17:40 with a delay of 15,
        // delayMinutes becomes 20+15-17 = 18 and the target is 10:35:00, so about 17 minutes 20
        // seconds is returned in milliseconds. At 10:20 the delay stays 15, again giving 10:35.
        final GregorianCalendar calendarVector = new GregorianCalendar();
        calendarVector.setTimeInMillis(current);
        int year = calendarVector.get(GregorianCalendar.YEAR);
        int month = calendarVector.get(GregorianCalendar.MONTH);
        int day = calendarVector.get(Calendar.DAY_OF_MONTH);
        int hour = calendarVector.get(GregorianCalendar.HOUR_OF_DAY);
        int minute = calendarVector.get(GregorianCalendar.MINUTE);

        GregorianCalendar initializeVector = new GregorianCalendar(year, month, day, hour, minute);
        if (minute % 5 != 0) {
            delayMinutes = ((minute / 5) + 1) * 5 + delayMinutes - minute;
        }
        if (Logger2.DEBUG) {
            Logger2.debug("Worker", "Scheduled runnable will start first time after about %s minute.", delayMinutes);
        }
        initializeVector.add(Calendar.MINUTE, delayMinutes);
        // Reads the clock again instead of using current, so time spent here is subtracted as
        // well.
        return initializeVector.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Reached directly or from a delayed task of scheduleMessageFetch. It first cancels any
     * delayed entry for the message, so the message is not queued twice, then looks for a job in
     * the send index.
     */
    protected void queueMessageFetch(MailMessage message, boolean userInitiatedFetch, SendMessageHandler sendMessageHandler) {
        jobLock.lock();
        try {
            cancelPendingMessage(message);

            Task job = deleteJobIndex.getUi(message);
            if (job == null) {
                job = jobFactory.createSendJob(message);
                if (job == null) {
                    return;
                }
                job.setPriority(userInitiatedFetch ? TaskPriority.UI : TaskPriority.BACKGROUND);
                if (sendMessageHandler != null) {
                    sendMessageHandler.attachTask(job);
                }
                job.addListener(deleteJobIndex);
                enqueueJob(job);
            } else {
                if (sendMessageHandler != null) {
                    sendMessageHandler.attachTask(job);
                }
                if (userInitiatedFetch) {
                    if (job.getPriority().getValue() < TaskPriority.UI.getValue()) {
                        job.setPriority(TaskPriority.UI);
                    }
                }
                reorderJob(job, userInitiatedFetch);
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Delayed entries are keyed by message id, so a new schedule replaces the old one. With no
     * job, or a preemptable one, the fetch is queued at once when sendTimeInMS is zero or less,
     * and otherwise after that many milliseconds. A non-preemptable job gets the handler and UI
     * priority, and the message's send time is set to -1.
     */
    public void scheduleMessageFetch(final MailMessage message, long sendTimeInMS, boolean userInitiatedFetch, final SendMessageHandler sendMessageHandler) {
        jobLock.lock();
        try {
            cancelPendingMessage(message);
            final AccountJob2 job = deleteJobIndex.getUi(message);
            if (job == null || isPreemptable(job)) {
                if (sendTimeInMS <= 0) {
                    queueMessageFetch(message, userInitiatedFetch, sendMessageHandler);
                } else {
                    Cancellable pendingTask = PlatformServices.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            queueMessageFetch(message, userInitiatedFetch, sendMessageHandler);
                            delayedTasks.remove(message.getId());
                        }
                    }, sendTimeInMS);
                    delayedTasks.put(message.getId(), pendingTask);
                }
            } else {
                if (sendMessageHandler != null) {
                    sendMessageHandler.attachTask(job);
                }
                reorderJob(job, true);
                message.setSendTime(-1);
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Evaluates as (running on neither thread) or finished. Example: an unfinished job running on
     * pushWorkerThread is not preemptable.
     */
    private boolean isPreemptable(Task task) {
        return  task != runningPollJob &&
                task != runningPushJob ||
                task.getState() == TaskState.FINISHED;
    }

    private void cancelPendingMessage(MailMessage message) {
        cancelScheduledMessage(message, null);
    }

    /**
     * The callback runs only when a delayed task was actually found and cancelled.
     */
    private void cancelScheduledMessage(MailMessage message, Runnable cancelCallback) {
        Cancellable task = delayedTasks.remove(message.getId());
        if (task != null) {
            task.cancel();
            if (cancelCallback != null) {
                cancelCallback.run();
            }
        }
    }

    /**
     * Not guarded by jobLock and not deduplicated: each call queues a new UI job whenever the
     * factory returns one.
     */
    public void queueMessage(MailMessage message, int flags) {
        Task job = jobFactory.createUserJobWithFlags(message, flags);
        if (job != null) {
            job.setPriority(TaskPriority.UI);
            enqueueJob(job);
        }
    }

    /**
     * Only one search runs at a time. An existing download job is cancelled, and the new search
     * starts from its finish listener only when that result is CANCEL; any other result drops the
     * new search.
     */
    public void startSearch(final SearchFilter filter, final ContainerCallback callback, final Mailbox mailbox) {
        jobLock.lock();
        try {
            Task job = downloadJob;
            if (job == null) {
                runSearch(filter, callback, mailbox);
            } else {
                job.addListener(new EmptyTaskListener() {
                    @Override
                    public void onFinished(Task job, TaskResult result) {
                        downloadJob = null;
                        if (JobResultCode.CANCEL == result.getType()) {
                            runSearch(filter, callback, mailbox);
                        }
                    }
                });
                job.cancel();
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Sets downloadJob to null even before the cancelled job reports back.
     */
    public void cancelDownload() {
        Task task = downloadJob;
        if (task != null) {
            task.cancel();
        }
        downloadJob = null;
    }

    /**
     * On SUCCESS, a PreparedJob is asked to runPrepared and that outcome goes to the callback. The
     * callback is called for every result, with false unless that step succeeded.
     */
    private void runSearch(final SearchFilter filter, final ContainerCallback callback, final Mailbox mailbox) {
        downloadJob = jobFactory.createMailboxSyncJob(getAccount(), filter, callback, mailbox);
        if (downloadJob != null) {
            downloadJob.setPriority(TaskPriority.UI);
            downloadJob.addListener(new EmptyTaskListener() {
                @Override
                public void onFinished(Task job, TaskResult result) {
                    boolean runPrepareSuccess = false;
                    if (JobResultCode.SUCCESS == result.getType()) {
                        if (job instanceof PreparedJob) {
                            runPrepareSuccess = ((PreparedJob) job).runPrepared();
                        }
                    }
                    downloadJob = null;
                    callback.onFinished(result, runPrepareSuccess);
                }
            });
            enqueueJob(downloadJob);
        }
    }

    /**
     * Cancels every kind of per-message job along with any delayed send for the message.
     */
    public void removeMessage(MailMessage message) {
        jobLock.lock();
        try {
            deleteJobIndex.cancelFor(message);
            messageUpdateJobIndex.cancelFor(message);
            attachmentJobIndex.cancelTasksFor(message);
            messageJobIndex.cancelFor(message);
            cancelPendingMessage(message);
        } finally {
            jobLock.unlock();
        }
    }

    public void removeMailbox(Mailbox mailbox) {
        jobLock.lock();
        try {
            // The jobs of the mailbox's messages are cancelled before the mailbox job itself.
            List<MailMessage> messages = mailbox.getMessages();
            for (MailMessage message : messages) {
                removeMessage(message);
            }
            Task job = mailboxJobIndex.getItem(mailbox);
            if (job != null) {
                job.cancel();
            }
        } finally {
            jobLock.unlock();
        }
    }

    public void discardDraft(final MailMessage message) {
        jobLock.lock();
        try {
            // The discard task runs at most once: either as the cancel callback of a delayed send,
            // or below when no send job exists. It moves the message to the account's mailbox of
            // type 3 and calls sendNow, or soft-deletes the message when no such mailbox exists.
            final boolean[] discarded = {false};
            Runnable discardDraftTask = new Runnable() {
                @Override
                public void run() {
                    discarded[0] = true;
                    Mailbox draftFolder = getAccount().findMailboxByType(3);
                    if (draftFolder != null) {
                        message.moveToMailbox(draftFolder);
                        message.sendNow();
                    } else {
                        message.deleteSoftly();
                        Logger2.error("Worker", "Draft mailbox is not found");
                    }
                }
            };
            cancelScheduledMessage(message, discardDraftTask);

            // An existing send job is told to cancel its pending send. Otherwise an unfinished
            // scheduled-send handler is finished with CANCEL before the discard runs.
            AccountJob2 job = deleteJobIndex.getUi(message);
            if (job != null) {
                ((SendJob) job).cancelPendingSend();
            } else {
                SendMessageHandler scheduledSend = message.getScheduledSend();
                if (scheduledSend != null && !scheduledSend.isFinished()) {
                    scheduledSend.onFinished(null, TaskResult.CANCEL);
                }
                if (!discarded[0]) {
                    discardDraftTask.run();
                }
            }
        } finally {
            jobLock.unlock();
        }
    }

    /**
     * Any earlier wakeup is cancelled, so only the latest call fires, 30 seconds plus delay later.
     * Example: a delay of 60000 fires after 90 seconds. The wakeup takes a wake lock tagged with
     * the account address and requests a throttled sync.
     */
    public void scheduleWakeup(long delay) {
        synchronized (frequencyLock){
            if (scheduledWakeup != null) {
                scheduledWakeup.cancel();
            }
            clearQueues();
            scheduledWakeup = PlatformServices.getInstance().schedule(new Runnable() {
                @Override
                public void run() {
                    PlatformServices.getInstance().getWakeLock().acquire(account.getEmailAddress(), 0);
                    requestSync();
                }
            }, 30 * 1000 + delay);
        }
    }

    /**
     * Used only by scheduleWakeup.
     */
    private final Object frequencyLock = new Object();
    private SyncFrequencySwitcher frequencySwitcher = null;
    private Lock frequencySwitcherLock = new ReentrantLock();

    /**
     * The switcher is created once through double-checked locking, and start() then schedules from
     * the config's next switch time.
     */
    private void startFrequencySwitch() {
        if (frequencySwitcher == null){
            frequencySwitcherLock.lock();
            try {
                if (frequencySwitcher == null){
                    frequencySwitcher = new SyncFrequencySwitcher();
                }
            } finally {
                frequencySwitcherLock.unlock();
            }
        }
        frequencySwitcher.start();
    }

    private void stopFrequencySwitch() {
        if (frequencySwitcher != null){
            frequencySwitcher.stop();
        }
    }
    private class SyncFrequencySwitcher {
        Cancellable task = null;

        /**
         * Each run cancels the previous task and waits until the next 5-minute mark after the
         * switch, or a full 5 minutes when the switch is already on one. Example: a switch at
         * 08:17 fires around 08:20, and one at 08:20 fires around 08:25. When it fires, it applies
         * the current interval and calls start() again for the next switch; a switch time of -1
         * leaves nothing scheduled.
         */
        synchronized void start(){
            if (task != null) {
                task.cancel();
            }
            final SyncConfig syncConfig = account.getSyncFrequencyConfig();
            long switchTime = syncConfig.getNextSwitchTime();
            if (switchTime != -1) {
                Calendar switchCal = Calendar.getInstance();
                switchCal.setTimeInMillis(switchTime);
                int minutes = switchCal.get(Calendar.MINUTE);
                int waitMinutes5 = (minutes % 5 == 0) ? 5 : ((minutes / 5 + 1) * 5 - minutes);
                long interval = switchTime - System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(waitMinutes5);
                task = PlatformServices.getInstance().schedule(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.warn("Worker", "Switch sync frequency, account: " + account.getEmailAddress());
                        setSyncFrequency(syncConfig.getCurrentSyncInterval());
                        start();
                    }
                }, interval);
            } else {
                task = null;
            }
        }

        synchronized void stop() {
            if (task != null) {
                Logger2.warn("Worker", "Stop sync frequency switch, account: " + account.getEmailAddress());
                task.cancel();
                task = null;
            }
        }
    }

    /**
     * Loads the account's current interval on first use; after that, only refreshSyncFrequency and
     * setSyncFrequency change the cached value.
     */
    public int getSyncFrequency() {
        if (syncFrequency == null) {
            syncFrequency = account.getSyncFrequencyConfig().getCurrentSyncInterval();
        }
        return syncFrequency;
    }

    /**
     * @param newFrequency in minutes
     */
    private void setSyncFrequency(int newFrequency) {
        // Example: 30 to 15 only requests a sync; -1 to 30 clears the queues and requests a sync;
        // 30 to -1 only clears the queues; -2 to 30 does neither. In every case the new value is
        // cached, the alarms are updated, and push and polling are torn down.
        int oldFrequency = getSyncFrequency();
        if (oldFrequency != newFrequency) {
            if (oldFrequency == -1 || newFrequency == -1) {
                clearQueues();
            }
            if (oldFrequency == -1 || (oldFrequency > 0 && newFrequency > 0)) {
                requestSync();
            }
            syncFrequency = newFrequency;
            applySyncFrequency(newFrequency);
            restartTasks();
        }
    }

    /**
     * -2 sets all alarms to 0 seconds and a positive value sets them to that many minutes; any
     * other value leaves the alarms unchanged.
     */
    private void applySyncFrequency(int frequency) {
        if (frequency == -2) {
            setSyncIntervals(0);
        } else if (frequency > 0) {
            setSyncIntervals(frequency);
       }
    }

    private void setSyncIntervals(int frequencyInMinutes) {
        // Example: 15 minutes becomes 900 seconds, and the same value is passed to all four
        // alarms.
        Long alarmInternalSeconds = TimeUnit.MINUTES.toSeconds(frequencyInMinutes);
        PlatformServices.getInstance().setSyncAlarm(account, alarmInternalSeconds);
        PlatformServices.getInstance().setPushAlarm(account, alarmInternalSeconds);
        PlatformServices.getInstance().setPollAlarm(account, alarmInternalSeconds);
        PlatformServices.getInstance().setIdleAlarm(account, alarmInternalSeconds);
    }

    /**
     * The timestamps are read only by the EAS rate monitor thread.
     */
    public void recordSendTime() {
        commandTimes.offer(System.currentTimeMillis());
    }

    public boolean isSendAllowed() {
        return sendAllowed;
    }

    /**
     * Pairs one batch job from the factory with the thread that runs it; startPush creates these
     * objects and stopPush stops them.
     */
    private class PushThread {
        private Thread thread;
        private final Task job;
        private List<Mailbox> mailboxes;

        PushThread(List<Mailbox> mailboxes) {
            job = jobFactory.createBatchJob(account, mailboxes);
            this.mailboxes = mailboxes;
        }

        public List<Mailbox> getMailboxes() {
            return mailboxes;
        }

        /**
         * Active only while the thread is alive and, for an EasPingJob, the heartbeat has not
         * elapsed, or for an IdleJob, idle has not timed out. Any other job type counts as
         * inactive.
         */
        synchronized boolean isActive() {
            if (thread != null && thread.isAlive()) {
                if (job instanceof EasPingJob) {
                    return !((EasPingJob) job).isHeartbeatElapsed();
                } else if (job instanceof IdleJob) {
                    return !((IdleJob) job).isIdleTimedOut();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Throws on a second start, and returns without a thread when the job cannot execute. The
         * thread waits for Entity2 readiness and checks canExecute again before running; an
         * interrupt during the wait ends it quietly.
         */
        public synchronized void start() {
            if (thread != null) {
                throw new IllegalStateException("Already start");
            }
            if (!job.canExecute()) {
                return;
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    job.addListener(jobListener);
                    try {
                        Entity2.awaitReady();
                        if (!job.canExecute()) {
                            return;
                        }
                        job.run();
                    } catch (InterruptedException e) {
                    }
                }
            });
            thread.start();
        }

        /**
         * Cancels the job and interrupts the thread; setting the thread to null makes isActive
         * report false.
         */
        public synchronized void stop() {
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
