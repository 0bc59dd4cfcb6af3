/*
 * Shows one email message as HTML inside a WebView and drives a reader script loaded from the
 * app's reader assets. Java calls reach the page through runScript, which holds scripts in a queue
 * until the page reports through the "mail" bridge that its content is ready, then sends them in
 * order. Bridge callbacks arrive off the main thread and are posted back to it before they touch
 * the view or the container. The container supplies the message and receives height, quote and
 * image-visibility updates, so setContainer must be called before a message is loaded. A
 * ZoomController takes all touch and scroll handling.
 */
package com.eldaren.email.ui.reader.multiple;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.new_reader.conversation.ImageContextMenuHandler;
import com.eldaren.email.ui.reader.zoom.ReaderWebView;
import com.eldaren.email.ui.reader.zoom.ZoomController;
import com.eldaren.email.attachment.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MessageWebView extends ReaderWebView implements ImageContextMenuHandler.ImageUrlResolver {
    protected final float density;
    protected Container container;
    private int lastOrientation;
    private Delegate delegate;

    /**
     * -1 means no message has been loaded yet; loadMessage compares against it to skip reloading
     * the same message.
     */
    private long loadedMessageId = -1L;
    private boolean pageLoading = false;
    /**
     * Maps an attachment content URI string to its attachment so resolveAttachment can answer the
     * image context menu; only URI-backed inline images are recorded here.
     */
    private Map<String, EmailSummary> attachmentsByUri = new HashMap<>();

    /**
     * Becomes true only when the page reports ready content; until then runScript queues instead
     * of executing.
     */
    private boolean pageLoaded = false;
    /**
     * Set by the page's startRun bridge call and checked by the 5-second watchdog in loadMessage.
     */
    private boolean jsStarted = false;
    // Scripts queued until the reader page reports that its content is ready.
    private Vector<String> pendingScripts = new Vector<>();
    /**
     * Run once, either immediately for an already loaded message or when the page first reports
     * ready, then cleared.
     */
    private Runnable pendingCallback = null;

    private Handler mainHandler;
    private ZoomController helper;

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mainHandler = new Handler(context.getMainLooper());
        density = context.getResources().getDisplayMetrics().density;
        helper = new ZoomController(this);
        // The minimum zoom scale is the screen density, so a density of 3.0 means content cannot
        // be zoomed out below 3.0.
        helper.setMinScale(context.getResources().getDisplayMetrics().density);

        if (!isInEditMode()) {
            WebSettings webSettings = getSettings();
            webSettings.setAppCacheEnabled(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            webSettings.setEnableSmoothTransition(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            setWebViewClient(new PageClient());
            // Exposes JsBridge to page script as the global "mail", which is how the reader script
            // reports start, height, quote and image events.
            addJavascriptInterface(new JsBridge(), "mail");

            setHorizontalFadingEdgeEnabled(false);
            setVerticalFadingEdgeEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);

            enableDebugging();
            setOverScrollMode(View.OVER_SCROLL_NEVER);

            // Swallow long clicks when long press is not supported.
            if (!FeatureRegistry.getCapabilities().allowsLongPress()) {
                View.OnLongClickListener listener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                };
                // Returning true consumes the long click, so no default long-press behaviour runs.
                this.setOnLongClickListener(listener);
            }
        }
    }

    public MessageWebView(Context context) {
        this(context, null);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    private int getWebViewWidth() {
        // Converts pixels to density-independent units: a measured width of 1080 px at density 3.0
        // gives 360.
        return (int) (getMeasuredWidth() / getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newOrientation = getContext().getResources().getConfiguration().orientation;
        boolean orientationChanged = newOrientation != lastOrientation;
        // lastOrientation is set in loadMessage, so this only fires on a rotation after the
        // message was loaded and asks the script to re-lay out for the new width.
        if (orientationChanged) {
            runScript("reader.redoNormalize("
                    + getWebViewWidth() + ")");
            lastOrientation = newOrientation;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Logger2.RELEASE) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    public void setContainer(Container container) {
        this.container = container;
        helper.setZoomListener(container);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public int getAbsoluteTop() {
        // Needs setContainer first, since container is dereferenced without a check.
        return container.getContainerTop() + getTop();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        helper.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events go only to the zoom controller, not to WebView's own handling.
        return helper.onTouchEvent(event);
    }

    private void loadInlineAttachments() {
        MessageItem msg = container.getMessage();
        // Encrypted messages take their inline parts from the summaries list rather than the
        // attachment list; only parts marked inline with content available are sent.
        for (EmailSummary attach : msg.isEncrypted()
                ? msg.getSummaries() : msg.getAttachments()) {
            if (attach.isInline() && attach.isContentAvailable()) {
                loadInlineImage(attach);
            }
        }
    }

    public void unblockImages() {
        runScript("reader.unblockImages()");
    }

    public void loadInlineImage(EmailSummary att) {
        Uri uri = AttachmentUris.getAttachmentUri(att);
        // A content URI is preferred; the image is swapped by its cid reference, so content id
        // "a1" targets "cid:a1" in the page.
        if (uri != null) {
            runScript("reader.updateInlineImageSrc('%s', '%s')",
                    escapeForJs("cid:" + att.getContentId()), escapeForJs(uri.toString()));
            attachmentsByUri.put(uri.toString(), att);

        } else if (att.getContentBytes() != null && att.getContentBytes().length > 0) {
            // Without a URI the raw bytes become a data URI, for example
            // "data:image/png;base64,...", and NO_WRAP keeps the base64 on one line so the
            // JavaScript string stays unbroken.
            String data = "data:" + att.getMimeType() + ";base64,"
                    + Base64.encodeToString(att.getContentBytes(), Base64.NO_WRAP);
            runScript("reader.updateInlineImageSrc('%s', '%s')",
                    escapeForJs("cid:" + att.getContentId()), escapeForJs(data));

        } else {
            Logger2
                    .error("MessageWebView", "attachment has neither contentUri not contentByte");
        }
    }

    // Makes a value safe to place inside a single-quoted JavaScript string.
    private static String escapeForJs(String value) {
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again; "it's" becomes "it\'s".
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void runScript(String format, Object... args) {
        // Every script passes through String.format, so a literal percent sign in a script with no
        // arguments would be read as a format directive.
        final String script = String.format(format, args);
        if (!pageLoaded) {
            // Queued scripts keep their call order and are run by onContentHeightChange once the
            // page is ready.
            pendingScripts.add("javascript:" + script);
        } else {
            // Posting to the main looper lets this be called from the bridge thread, as
            // onToggleQuoted does, since loadUrl has to run on the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:" + script);
                    if (Logger2.DEBUG || Logger2.TRACE) {
                        Logger2.debug(Logger2.LogCategory.READER,
                                "executing js command: " + script);
                    }
                }
            });
        }
    }

    public boolean isScrollable() {
        // Reports the zoom controller's scaling state.
        return helper.isScaling();
    }

    /**
     * Drops queued scripts and the ready and started flags; the pending callback and loaded
     * message id are left unchanged.
     */
    public void reset() {
        pendingScripts.clear();
        pageLoaded = false;
        jsStarted = false;
    }

    public void loadMessage(String html, long msgId, boolean noCache) {
        loadMessage(html, msgId, noCache, null);
    }

    public void loadMessage(String html, long msgId, boolean noCache, Runnable callback) {
        pendingCallback = callback;
        lastOrientation = getContext().getResources().getConfiguration().orientation;
        // When the same message is requested without noCache, the page is not reloaded and the
        // callback runs at once on the caller's thread.
        if (msgId == loadedMessageId && !noCache) {
            if (pendingCallback != null) {
                pendingCallback.run();
                pendingCallback = null;
            }
            return;
        }

        loadedMessageId = msgId;
        reset();
        // The reader asset folder is the base URL, so relative references in the HTML resolve
        // against the bundled reader files.
        loadDataWithBaseURL("file:///android_asset/reader/", html, "text/html", "utf-8",
                null);
        // Watchdog: if the page has not reported ready content after 30 seconds, the event is
        // reported and the script is told to time out.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!pageLoaded) {
                    Logger2.reportEvent(Logger2.LogEvent.JAVASCRIPT_TOO_LONG_TIME.name(),
                            "Javascript code costs too long time!!");
                    loadUrl("javascript:reader.onTimeout()");
                }
            }
        }, 30000);
        // Watchdog: after 5 seconds, reports when the page script never called startRun.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!jsStarted) {
                    Logger2.reportEvent(Logger2.LogEvent.JAVASCRIPT_DOES_NOT_RUN.name(),
                            "Javascript code does not run!!");
                }
            }
        }, 5000);
    }

    public long getLoadedMessageId() {
        return loadedMessageId;
    }

    public void interruptScript() {
        runScript("reader.interrupt()");
    }

    public void setOnCreateContextMenuListener(
            ImageContextMenuHandler imageContextMenuHandler) {
        // Gives the handler this view as its resolver so a long-pressed image URL can be mapped
        // back to its attachment.
        imageContextMenuHandler.setResolver(this);
        super.setOnCreateContextMenuListener(imageContextMenuHandler);
    }

    @Override
    public EmailSummary resolveAttachment(String imgUrl) {
        return attachmentsByUri.get(imgUrl);
    }

    public interface Container extends ZoomController.ZoomListener {
        void setToggleQuoted(boolean b);

        int getContainerTop();

        void setContentHeight(int height);

        void setImagesHidden(boolean b);

        MessageItem getMessage();
    }

    public interface Delegate {
        void onContentReady();
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file:///android_asset/reader/")) {
                url = "http://" +
                        url.substring("file:///android_asset/reader/".length());
            }
            return ViewUtils.openUrl(view, url,
                    container.getMessage().getFolder().getId2());
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Scale changes are forwarded to the zoom controller so it can follow the WebView's
            // own zoom.
            helper.onPageFinished(view, oldScale, newScale);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
        }
    }

    private class JsBridge {

        @JavascriptInterface
        public void startRun() {
            jsStarted = true;
        }

        @JavascriptInterface
        public void log(String msg) {
            if (Logger2.DEBUG || Logger2.TRACE) {
                Logger2.debugWithTag("JSLog", msg);
            }
        }

        @JavascriptInterface
        public void logWTF(String msg) {
            Logger2.error("JavaScript", msg);
        }

        @JavascriptInterface
        public void onToggleQuoted(boolean opened) {
            // Runs on the bridge thread; the container is updated directly and the script is then
            // told the quote state was applied.
            container.setToggleQuoted(opened);
            runScript("reader.quoteOpened()");
        }

        @JavascriptInterface
        public void onContentHeightChange(final int width, final int height,
                                          final boolean ready) {
            // The zoom limits come from the reported content width and height before the UI update
            // is posted.
            helper.setMaxScale(width);
            helper.setContentHeight(height);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The container receives the controller's current scale, cast to int.
                    container.setContentHeight((int) helper.getScale());
                    if (ready) {
                        // Flushing the queue before setting pageLoaded keeps earlier queued
                        // scripts ahead of any script sent directly afterwards.
                        for (String str : pendingScripts) {
                            loadUrl(str);
                        }
                        pendingScripts.clear();
                        pageLoaded = true;
                        if (pendingCallback != null) {
                            pendingCallback.run();
                            pendingCallback = null;
                        }
                        // Inline images are sent only after the flag is set, so their scripts run
                        // at once instead of being queued; the delegate must already be set here.
                        loadInlineAttachments();
                        delegate.onContentReady();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onHideImages(final boolean value) {
            // Posted because bridge calls arrive off the main thread and the container updates the
            // UI.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    container.setImagesHidden(value);
                }
            });
        }

        @JavascriptInterface
        public int getViewWidth() {
            // Lets the page script ask for the view width in density-independent units.
            return getWebViewWidth();
        }
    }
}
