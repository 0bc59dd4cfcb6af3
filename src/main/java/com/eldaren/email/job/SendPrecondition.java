/*
 * Gates a send job on a message: isSatisfied reports the message's sent flag.
 * prepareAttachmentsAndBody hides each attachment that is not read-only and watches it, and may
 * mark the original message sent while waiting for its request to finish. Each watched result
 * either puts the job on the message's worker or finishes or cancels the job, takes it off the
 * worker and drops every remaining watcher. The map and body observer are only touched while
 * holding this object's monitor.
 */
package com.eldaren.email.job;

import android.text.TextUtils;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.job.RequestObserver;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.protocol.data.AttachmentData;

import java.util.HashMap;
import java.util.Map;

public class SendPrecondition implements JobPrecondition {
    private final Message message;
    /**
     * One observer per attachment still awaited; an entry leaves on success, and the map is
     * cleared on any failure or cancel.
     */
    private final Map<Attachment, AttachmentLoadObserver> attachmentObservers = new HashMap<Attachment, AttachmentLoadObserver>();

    private Job job;
    /**
     * Non-null while the original message is being watched, which also prevents a second
     * registration.
     */
    private FetchBodyObserver fetchBodyObserver = null;


    public SendPrecondition(Message message, Job job) {
        this.message = message;
        this.job = job;
    }

    @Override
    public boolean isSatisfied() {
        return message.isSent();
    }

    public synchronized void prepareAttachmentsAndBody() {
        SendMailParams params = message.createSendParams(true);
        for (AttachmentData ad : params.getAttachments()) {
            Attachment attachment = message.getAttachmentById(ad.getAttachmentId());
            // Skips missing and read-only attachments and ones already watched, so repeated calls
            // add no duplicate observers.
            if ((attachment == null) || (attachment.isReadOnly()) || (attachmentObservers.containsKey(attachment))) {
                continue;
            }

            AttachmentLoadObserver observer = new AttachmentLoadObserver(this, attachment);
            attachmentObservers.put(attachment, observer);

            attachment.addJobObserver(observer);
            attachment.setHidden(true);
        }

        if (message.getOriginal() != null) {
            // The original is only watched for a non-smart send whose original is not deleted and
            // has a subject.
            if ((!params.isSmartSend()) &&
                    (!message.getOriginal().isDeleted2()) &&
                    (!TextUtils.isEmpty(message.getOriginal().getSubject2()))) {
                if (fetchBodyObserver == null) {
                    fetchBodyObserver = new FetchBodyObserver(this, (Message) message.getOriginal());
                    message.getOriginal().addRequestObserver(fetchBodyObserver);
                    message.getOriginal().setSent(true);
                }
            }
        }
    }

    /**
     * Called by an AttachmentLoadObserver when its attachment's job finishes.
     */
    synchronized void onAttachmentLoadResult(Job.FinishResult result, Attachment attachment) {
        switch (result.getResult()) {
            case SUCCESS:
                attachmentObservers.remove(attachment);
                attachJob();
                break;
            case FAIL:
                // FAIL finishes the job with the failing result, then falls through to the cleanup
                // shared with CANCEL.
                job.finish(result);
            case CANCEL:
                // Only a real cancel reschedules the send; the job must then be an AbsSendJob or
                // the cast throws.
                if (result.getResult() == Job.FinishResult.Result.CANCEL) {
                    ((AbsSendJob)job).scheduleSendIfActive();
                }

                // The job leaves the worker, and every other attachment observer and the body
                // observer are removed.
                detachJob();
                cancelPending();
                break;
        }
    }

    synchronized void onSendResult(Job.FinishResult result) {
        switch (result.getResult()) {
            case SUCCESS:
                if (message.getOriginal() != null) {
                    // The original's HTML and text bodies are copied into this message before the
                    // job is queued.
                    message.resolveBody().setHtmlContent(message.getOriginal().getBody().getHtmlContent());
                    message.resolveBody().setTextContent(message.getOriginal().getBody().getTextContent());
                }

                attachJob();
                break;
            case FAIL:
                // As with attachments, FAIL finishes the job and falls through; only CANCEL also
                // cancels it.
                job.finish(result);
            case CANCEL:
                if (result.getResult() == Job.FinishResult.Result.CANCEL) {
                    job.cancel();
                }
                detachJob();
                cancelPending();
                break;
        }
    }

    private void attachJob() {
        message.getWorker().addJob(job);
    }

    private void detachJob() {
        message.getWorker().removeJob(job);
    }

    private void cancelPending() {
        // Each observer unregisters from its attachment before the map is emptied.
        for (AttachmentLoadObserver jobObserver : attachmentObservers.values()) {
            jobObserver.detach();
        }
        attachmentObservers.clear();

        if (fetchBodyObserver != null) {
            // The observer keeps the original it was registered on, so it can be removed from
            // there.
            fetchBodyObserver.message.removeRequestObserver(fetchBodyObserver);
            fetchBodyObserver = null;
        }
    }

    /**
     * Watches one attachment and reports only its finish result; the other events are ignored.
     */
    class AttachmentLoadObserver implements JobObserver {
        private SendPrecondition precondition;
        private Attachment attachment;

        AttachmentLoadObserver(SendPrecondition precondition, Attachment attachment) {
            this.precondition = precondition;
            this.attachment = attachment;
        }

        @Override
        public void onJobPausedChanged(Job job, boolean isPaused) {

        }

        @Override
        public void onJobStart(Job job) {

        }

        @Override
        public void onJobProgress(Job job, long done, long total) {

        }

        @Override
        public void onJobEnd(Job job) {

        }

        @Override
        public void onJobFinish(Job job, Job.FinishResult finishResult) {
            // Forwards the result first, then stops listening to this attachment.
            precondition.onAttachmentLoadResult(finishResult, attachment);
            detach();
        }

        @Override
        public void onJobPause(Job job) {

        }

        @Override
        public void onJobResume(Job job) {

        }

        void detach() {
            attachment.removeJobObserver(this);
        }
    }

    /**
     * Waits for the original message's request to finish and passes the result to onSendResult;
     * the other events are ignored.
     */
    class FetchBodyObserver extends RequestObserver {
        private SendPrecondition precondition;
        private Message message;

        FetchBodyObserver(SendPrecondition precondition, Message message) {
            this.precondition = precondition;
            this.message = message;
        }

        @Override
        public void onPausedChanged(boolean isPaused) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(long details, long total) {

        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onFinish(Job.FinishResult finishResult) {
            precondition.onSendResult(finishResult);
            message.removeRequestObserver(this);
        }
    }
}
