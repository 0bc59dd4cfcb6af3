/*
 * Renders one message into a MessageWebView in three stages: load the body, build the html and
 * load the html. render runs all of them on the RenderThread worker, and each stage is reported
 * through RenderListener on the UI thread. The worker blocks on latches while the body loads and
 * while the web view loads the html. cancel is checked before each stage and stops the work early
 * with a CANCEL stage. The image flags and the listener are set through chained setters before the
 * renderer is queued.
 */
package com.eldaren.email.ui.new_reader.render;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.ui.reader.multiple.MessageWebView;
import com.eldaren.email.accountsetup.AppRuntime;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessageRenderer2 {
    public final MessageItem message;
    public final MessageWebView webView;

    /**
     * Passed to the html builder for remote and inline images. Both start false.
     */
    private boolean remoteImages;
    private boolean inlineImages;
    /**
     * Set by loadBody, and readable through getBody once LOAD_BODY_FINISHED has been reported.
     */
    private Recipient body;

    private RenderListener listener;

    private Context context;

    /**
     * Volatile because cancel and the getters can run on threads other than the render worker.
     */
    private volatile boolean finished = false;
    private volatile boolean cancelled = false;
    private volatile boolean bodyFailed = false;

    public enum RenderError {
        LOAD_BODY_FAILED,
        BUILD_TEMPLATE_FAILED,
        RENDER_FAILED
    }

    public enum RenderStage {
        LOAD_BODY_FINISHED,
        BUILD_TEMPLATE_FINISHED,
        FINISHED,
        CANCEL
    }

    public MessageRenderer2(Context context, MessageItem message, MessageWebView webView) {
        this.remoteImages = false;
        this.inlineImages = false;

        this.context = Preconditions.checkNotNull(context);
        this.message = Preconditions.checkNotNull(message);
        this.webView = Preconditions.checkNotNull(webView);
    }

    /**
     * Package-private because RenderThread's worker calls it. A RenderException from any stage
     * reports its error and skips the rest, so FINISHED and an error are never both sent.
     */
    void render() {
        if (checkCancelled()) {
            return;
        }

        try {
            body = loadBody();
            notifyStage(RenderStage.LOAD_BODY_FINISHED);

            if (checkCancelled()) {
                return;
            }

            String html = buildTemplate(this.body);
            notifyStage(RenderStage.BUILD_TEMPLATE_FINISHED);

            if (checkCancelled()) {
                return;
            }

            loadHtml(html);
            // finished is set before FINISHED is posted, so a listener reacting to that stage sees
            // isFinished return true.
            finished = true;
            notifyStage(RenderStage.FINISHED);
        } catch (RenderException e) {
            notifyError(e.error);
        }
    }

    /**
     * Reports CANCEL whenever it finds the flag set. render returns right after, so a single
     * render sends CANCEL at most once.
     */
    private boolean checkCancelled() {
        if (cancelled) {
            this.notifyStage(RenderStage.CANCEL);
            return true;
        }
        return false;
    }

    // Blocks the render thread until the message body has been loaded or has failed to load.
    private Recipient loadBody() throws RenderException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Recipient[] result = new Recipient[]{null};
        // The body arrives by callback, so the latch turns it into a blocking call on the render
        // thread. Whichever callback fires first releases it.
        this.message.loadBody(new MessageItem.MessageItemCallback() {
            @Override
            public void onComplete() {
                // onComplete marks the load as failed. A body delivered through onRecipientChanged
                // is the success path.
                bodyFailed = true;
                latch.countDown();
            }

            @Override
            public void onRecipientChanged(Recipient body) {
                result[0] = body;
                latch.countDown();
            }
        });

        try {
            // Waits with no timeout. An interrupt marks the renderer cancelled and, if no body has
            // arrived, ends in LOAD_BODY_FAILED.
            latch.await();
        } catch (InterruptedException e) {
            cancelled = true;
        }

        // A delivered body counts only if onComplete has not also fired. For example,
        // onRecipientChanged followed by onComplete still fails.
        if (!bodyFailed && result[0] != null) {
            return result[0];
        } else {
            throw new RenderException(RenderError.LOAD_BODY_FAILED);
        }
    }

    private String buildTemplate(Recipient body) {
        // Builds the page through the shared MessageRenderer, using this renderer's context, image
        // flags and message subject.
        return MessageRenderer.getInstance(AppRuntime.getContext())
                .buildMessageHtml(context, body, this.remoteImages, this.inlineImages, this.message.getSubject2());
    }

    // Loads the html on the UI thread and waits at most 30 seconds for the web view to finish.
    private void loadHtml(final String html) {
        final CountDownLatch latch = new CountDownLatch(1);
        AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadMessage runs on the UI thread as WebView requires. Its completion Runnable
                // counts the latch down so the worker can continue.
                webView.loadMessage(html, message.getId2(), true, new Runnable() {
                    @Override
                    public void run() {
                        latch.countDown();
                    }
                });
            }
        });

        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            cancelled = true;
        }
    }

    public Recipient getBody() {
        return this.body;
    }

    public MessageRenderer2 setRemoteImages(boolean remoteImages) {
        this.remoteImages = remoteImages;
        return this;
    }

    public MessageRenderer2 setInlineImages(boolean inlineImages) {
        this.inlineImages = inlineImages;
        return this;
    }

    public MessageRenderer2 setListener(final RenderListener listener) {
        this.listener = listener;
        return this;
    }

    private void notifyError(final RenderError error) {
        AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                // The listener is read only when the posted runnable runs, so a listener replaced
                // in between is the one notified.
                if (listener != null) {
                    listener.onRenderError(error);
                }
            }
        });
    }

    private void notifyStage(final RenderStage stage) {
        AndroidPlatform.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onRenderStage(MessageRenderer2.this, stage);
                }
            }
        });
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // Only sets the flag. A render already past its last check still completes, and one
        // waiting in loadBody keeps waiting until a body callback fires.
        this.cancelled = true;
    }

    @Override
    public String toString() {
        return "message subject : " + message.getSubject2() + "message id: " + message.getId2();
    }

    public interface RenderListener {
        void onRenderStage(MessageRenderer2 renderer, RenderStage stage);

        void onRenderError(RenderError error);
    }

    /**
     * Carries the failing stage's error from loadBody up to render's single catch.
     */
    private static class RenderException extends Exception {
        private final RenderError error;

        private RenderException(RenderError error) {
            this.error = error;
        }
    }
}
