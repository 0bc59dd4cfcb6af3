/*
 * Follows the Task that sends one MailMessage, mirroring its state and progress onto the message
 * and posting send events through EventManager. attachTask swaps in a task, registers as its
 * listener and syncs the status; the task's callbacks then drive the status until onFinished
 * releases it. On failure the error is sorted: recipient, size, quota, attachment, availability
 * and server errors end as FAIL, while any other error counts toward a retry limit and, below it,
 * hands a delay to message.retrySend. A final FAIL moves the message to a drafts or outbox
 * mailbox, or deletes it softly.
 */
package com.eldaren.email.model;

import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.MessageSendCancelEvent;
import com.eldaren.email.event.MessageSendEvent;
import com.eldaren.email.event.MessageSendFailEvent;
import com.eldaren.email.event.MessageSendNotReadyEvent;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Range;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.send.AttachmentNotLoadedException;
import com.eldaren.email.send.SendMailError;
import com.eldaren.email.eas.status.AvailabilityStatus;
import com.eldaren.email.eas.status.ServerStatus;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.service.PlatformServices;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SendMessageHandler implements TaskListener, TaskHolder {
    private Task task;
    private Range progress;
    private Throwable error;
    private TaskState2 status = TaskState2.NONE;
    /**
     * Kept across attached tasks, so repeated failures of one message accumulate; resetRetryCount
     * starts over.
     */
    private int retryCount = 0;
    private MailMessage message;
    /**
     * Read once at construction; selects a limit of three retries and the fixed delays in
     * retryDelay.
     */
    private boolean fastRetry;

    public SendMessageHandler(MailMessage message) {
        this.message = message;
        // The field starts at NONE, so this change always reaches message.setStatus; message must
        // be assigned first for that call.
        setStatus(TaskState2.NOT_READY);
        this.retryCount = 0;
        this.fastRetry = PlatformServices.getInstance().isFastRetry();
    }

    public SendMessageHandler(MailMessage message, TaskState2 status) {
        this.message = message;
        // Passing NONE sends nothing to the message, since it equals the starting value.
        setStatus(status);
        this.retryCount = 0;
        this.fastRetry = PlatformServices.getInstance().isFastRetry();
    }

    public void attachTask(Task newTask) {
        detachTask();
        if (newTask != null) {
            this.task = newTask;
            newTask.addListener(this);
            syncStatus();
        }
    }

    public void detachTask() {
        if (task != null) {
            task.removeListener(this);
            task = null;
        }
    }

    public void resetRetryCount() {
        this.retryCount = 0;
    }

    private void syncStatus() {
        if (task == null) {
            setStatus(TaskState2.NONE);
        } else {
            switch (task.getState()) {
                case VIRGIN:
                case PENDING:
                    setStatus(TaskState2.NOT_READY);
                    break;
                case READY:
                    setStatus(TaskState2.PENDING);
                    break;
                case RUNNING:
                    setStatus(TaskState2.RUNNING);
                    break;
                case CANCELLING:
                    setStatus(TaskState2.CANCELLING);
                    break;
                case FINISHED:
                    switch (task.getResult().getType()) {
                        case SUCCESS:
                            setStatus(TaskState2.SUCCESS);
                            break;
                        case CANCEL:
                            setStatus(TaskState2.CANCEL);
                            break;
                        case FAIL:
                            // Here status is set before the error is stored, so message.setStatus
                            // runs while getError still holds the earlier value.
                            setStatus(TaskState2.FAIL);
                            error = task.getResult().getError();
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public TaskState2 getStatus() {
        return status;
    }

    private void setStatus(TaskState2 newStatus) {
        // Unchanged states are dropped; a change is logged when verbose and pushed to the message.
        if (this.status != newStatus) {
            if (Logger2.VERBOSE) {
                Logger2.info("SendMessageHandler", "Send message status changed : %s", newStatus);
            }
            this.status = newStatus;
            notifyStatus(newStatus);
        }
    }

    private void setProgress(Range newProgress) {
        this.progress = newProgress;
        notifyProgress(newProgress);
    }

    @Override
    public void onRetryChanged(Task source, boolean retry) {
        if (retry) {
            setStatus(TaskState2.PENDING);
            // A rearmed retry posts a send event with 0 of 100.
            MessageSendEvent event = new MessageSendEvent(message, 100L, 0L);
            EventManager.getInstance().postEvent(event);
        } else {
            setStatus(TaskState2.NOT_READY);
            MessageSendNotReadyEvent notReadyEvent = new MessageSendNotReadyEvent(message);
            EventManager.getInstance().postEvent(notReadyEvent);
        }
    }

    @Override
    public void onAdded(Task source) {
        setStatus(TaskState2.RUNNING);
        MessageSendEvent event = new MessageSendEvent(message, 100L, 0L);
        EventManager.getInstance().postEvent(event);
        if (Logger2.VERBOSE) {
            Logger2.debug(Logger2.LogCategory.ENTITY, "send message onStarted notification message: %s", String.valueOf(message.getId()));
        }
    }

    @Override
    public void onProgress(Task source, long total, long current) {
        // Only partial progress is published; a callback with current equal to total, such as 100
        // of 100, is dropped, and completion is posted by onFinished as 100 of 100 instead.
        if (current < total) {
            Range progress = new Range(total, current);
            setProgress(progress);
            MessageSendEvent event = new MessageSendEvent(message, total, current);
            EventManager.getInstance().postEvent(event);
            if (Logger2.VERBOSE) {
                Logger2.debug(Logger2.LogCategory.ENTITY, "send message onProgress notification message: %s", String.valueOf(message.getId()));
            }
        }
    }

    @Override
    public void onStarted(Task source) {
        setStatus(TaskState2.RUNNING);
    }

    @Override
    public void onFinished(Task source, Task.TaskResult result) {
        if (Logger2.VERBOSE) {
            Logger2.debug(Logger2.LogCategory.ENTITY, "send message onFinished notification message: %s", String.valueOf(message.getId()));
        }
        switch (result.getType()) {
            case SUCCESS:
                MessageSendEvent successEvent = new MessageSendEvent(message, 100L, 100L);
                EventManager.getInstance().postEvent(successEvent);
                setStatus(TaskState2.SUCCESS);
                break;
            case CANCEL:
                // Counts as user cancellation when there is no source task or the task reports it
                // was cancelled.
                boolean byUser = source == null || source.isCancelled();
                MessageSendCancelEvent cancelEvent = new MessageSendCancelEvent(message, byUser);
                EventManager.getInstance().postEvent(cancelEvent);
                setStatus(TaskState2.CANCEL);
                break;
            case FAIL:
                error = result.getError();
                MessageSendFailEvent failEvent = new MessageSendFailEvent(message);
                // The fail event is marked retry when the task ran below UI priority; this is
                // independent of the timer retry below.
                if (task != null && task.getPriorityValue() < Task.TaskPriority.UI.getValue()) {
                    failEvent.retry = true;
                }
                // Errors are checked in order, and each branch up to ServerStatus ends in FAIL
                // without a retry; only the final else can retry.
                if (isRcptFailure(error)) {
                    setStatus(TaskState2.FAIL);
                    failEvent.reason = MessageSendFailEvent.SendFailReason.RCPT_FAIL;
                    failEvent.detail = error.getMessage();
                } else if (isSizeLimitFailure(error)) {
                    setStatus(TaskState2.FAIL);
                    failEvent.reason = MessageSendFailEvent.SendFailReason.EXCEED_SIZE_LIMIT;
                } else if (isQuotaFailure(error)) {
                    setStatus(TaskState2.FAIL);
                    failEvent.reason = MessageSendFailEvent.SendFailReason.SEND_QUOTA_EXCEEDED;
                } else if (error instanceof AttachmentNotLoadedException) {
                    failEvent.reason = MessageSendFailEvent.SendFailReason.ATTACHMENT_LOAD_FAIL;
                    // Each listed id found among the message's attachments adds that attachment's
                    // name to the detail, comma separated, and sets flag 1024 on it.
                    Long[] ids = ((AttachmentNotLoadedException) error).getIds();
                    if (ids != null) {
                        List<? extends EmailSummary> attachments = message.getAttachmentList();
                        for (EmailSummary attachment : attachments) {
                            for (Long id:ids) {
                                if (id != null && id.equals(attachment.getId2())) {
                                    if (!TextUtils2.isEmpty(failEvent.detail)) {
                                        failEvent.detail += ", ";
                                    }
                                    failEvent.detail += attachment.getName();
                                    attachment.setFlag(1024);
                                }
                            }
                        }
                    }
                    setStatus(TaskState2.FAIL);
                } else if (error instanceof AvailabilityStatus) {
                    setStatus(TaskState2.FAIL);
                    failEvent.reason = MessageSendFailEvent.SendFailReason.ATTACHMENT_DELETED;
                } else if (error instanceof ServerStatus) {
                    setStatus(TaskState2.FAIL);
                    failEvent.reason = MessageSendFailEvent.SendFailReason.FAIL_NOT_RETRY;
                } else {
                    // When the platform declines to count the failure, retryCount stays put and
                    // this branch retries again on the next failure.
                    if (PlatformServices.getInstance().shouldCountFailure()) {
                        retryCount++;
                    }
                    // For example, without fast or aggressive retry the limit is 2: the first
                    // generic failure makes the count 1 and schedules a retry, the second makes it
                    // 2 and ends as FAIL_NOT_RETRY.
                    int maxRetry = fastRetry ? 3 : (PlatformServices.getInstance().isAggressiveRetry() ? 5 : 2);
                    if (retryCount < maxRetry) {
                        final long delay = retryDelay(retryCount);
                        setStatus(TaskState2.FAIL_WAIT_RETRY);
                        // The timer fires once after 100 ms and passes the computed delay to
                        // message.retrySend.
                        final Timer retryTimer = new Timer();
                        retryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    message.retrySend(delay);
                                } finally {
                                    // Cancelling in finally ends the timer's thread even if
                                    // retrySend throws.
                                    retryTimer.cancel();
                                }
                            }
                        }, 100L);
                    } else {
                        failEvent.reason = MessageSendFailEvent.SendFailReason.FAIL_NOT_RETRY;
                        setStatus(TaskState2.FAIL);
                    }
                }
                // Only a final failure relocates the message; FAIL_WAIT_RETRY leaves it where it
                // is.
                if (status == TaskState2.FAIL) {
                    // Type 3 is tried first, then type 6; with neither found the message is
                    // deleted softly.
                    Mailbox drafts = message.getAccount().findMailboxByType(3);
                    Mailbox outbox = message.getAccount().findMailboxByType(6);
                    try {
                        if (drafts != null) {
                            message.moveToMailbox(drafts);
                            // After moving to the type 3 mailbox, a message without a server id is
                            // passed to sendNow.
                            if (TextUtils2.isEmpty(message.getServerId())) {
                                message.sendNow();
                            }
                        } else if (outbox != null) {
                            message.moveToMailbox(outbox);
                        } else {
                            message.deleteSoftly();
                        }
                    } catch (RuntimeException e) {
                        // Relocation errors are only logged, so the fail event below is still
                        // posted.
                        Logger2.warn("SendMessageHandler", e.toString());
                    }
                }
                // Posted for every FAIL result, including the retry-wait case, where no reason is
                // set.
                EventManager.getInstance().postEvent(failEvent);
                break;
        }

        // After any result the handler stops listening and releases the task, so later callbacks
        // from it are not received.
        if (task != null) {
            task.removeListener(this);
        }
        task = null;
    }

    /**
     * Fast retry waits 1 minute for counts up to 1 and 327 seconds after that; otherwise it waits
     * the account's sync frequency in minutes, with 5 used when that is zero or less, so 15 gives
     * 900000 ms.
     */
    private long retryDelay(int count) {
        long delay;
        if (fastRetry) {
            if (count <= 1) {
                delay = TimeUnit.MINUTES.toMillis(1);
            } else {
                delay = TimeUnit.SECONDS.toMillis(327);
            }
        } else {
            int minute = message.getAccount().getSyncFrequency();
            if (minute <= 0) {
                minute = 5;
            }
            delay = TimeUnit.MINUTES.toMillis(minute);
        }
        return delay;
    }

    /**
     * True only for a SendMailError of type ERROR_RESPONSE or CONTENT_ERROR_RESPONSE; null or any
     * other error gives false.
     */
    private boolean isRcptFailure(Throwable error) {
        return error instanceof SendMailError
                && (((SendMailError) error).getErrorType() == SendMailError.ErrorType.ERROR_RESPONSE
                || ((SendMailError) error).getErrorType() == SendMailError.ErrorType.CONTENT_ERROR_RESPONSE);
    }

    private boolean isSizeLimitFailure(Throwable error) {
        return error instanceof SendMailError && ((SendMailError) error).getErrorType() == SendMailError.ErrorType.EXCEED_SIZE_LIMIT;
    }

    private boolean isQuotaFailure(Throwable error) {
        return error instanceof SendMailError && ((SendMailError) error).getErrorType() == SendMailError.ErrorType.SEND_QUOTA_EXCEEDED;
    }

    @Override
    public void onReady(Task source) {

    }

    @Override
    public void onRemoved(Task source) {

    }

    /**
     * Sets SCHEDULED, which isFinished treats as unfinished.
     */
    public void markScheduled() {
        setStatus(TaskState2.SCHEDULED);
    }

    /**
     * Progress and status go only to the message; this class keeps no handler list.
     */
    private void notifyProgress(Range range) {
        message.setProgress(range);
    }

    private void notifyStatus(TaskState2 newStatus) {
        message.setStatus(newStatus);
    }

    /**
     * SUCCESS, FAIL and CANCEL count as finished; null and every other state, including
     * FAIL_WAIT_RETRY, do not.
     */
    public boolean isFinished() {
        if (status != null) {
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
