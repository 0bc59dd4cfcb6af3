/*
 * Holds the body of a message being composed as an Editable, together with signature state and a
 * cursor, and calls notifyChanged with a numeric code whenever the text, signature or cursor
 * changes. Setting the text scans its ImageSpans and starts at most one background load per
 * distinct source. Sources starting with "cid:" are resolved to attachments through the
 * ImageResolver and read from a content URI; other sources are fetched over HTTP into a temp file.
 * Both loaders decode bounds first, then a possibly downscaled bitmap, and pass the result to
 * applyImage, which puts a new ImageSpan over the same range. The imageTasks map, keyed by source,
 * blocks duplicate loads and is emptied when a view attaches.
 */
package com.eldaren.email.ui.writer.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.form.FormHttpRequest;
import com.eldaren.email.form.HttpResponseException;
import com.eldaren.email.platform.html.HtmlUtils;
import com.eldaren.email.platform.html.SpannedHtmlConverter;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.ui.base.AttachListeners;
import com.eldaren.email.ui.writer.ComposeDraft;
import com.eldaren.email.ui.writer.attachment.LocationProvider;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.attachment.ThemeColors;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComposeBodyEditor extends AttachListeners implements Parcelable {
    /**
     * May be null until setText, setHtml, append, setEditable or insertLocation fills it, which is
     * why most methods check it first.
     */
    private Editable text;
    private boolean signatureEnabled = true;
    private CharSequence signature = null;
    /**
     * Maps an image source string to its running load; applyImage removes the entry, so a finished
     * or failed source can be loaded again by a later reload.
     */
    private Map<String, BackgroundTask> imageTasks = new HashMap<>();
    private ImageResolver listener;
    /**
     * Insertion index into text; insertLocation treats -1 as the start, and both insert methods
     * clamp values past the end.
     */
    private int cursor;
    private boolean signatureSelected = false;
    /**
     * Width limit in units of 160 dpi, which decodeScaled compares against decoded pixel widths.
     */
    private int maxImageWidth;

    /**
     * Order matters only for notifications: body codes fire first, then the signature codes, then
     * the enabled code.
     */
    public void loadDraft(final ComposeDraft draft) {
        setHtml(draft.getBodyHtml());
        setSignatureHtml(draft.getSignature());
        setEnabled(draft.isAutoSignature());
    }

    public interface ImageResolver extends BodyEditText.EditorCallback {
        EmailSummary resolve(String cid);
    }

    /**
     * Reads the three flags in the same order writeToParcel writes them; text, signature and
     * listener stay null, so cid images cannot load until setListener is called.
     */
    protected ComposeBodyEditor(Parcel in) {
        signatureEnabled = in.readByte() != 0;
        cursor = in.readInt();
        signatureSelected = in.readByte() != 0;
        maxImageWidth = computeMaxImageWidth();
    }

    public ComposeBodyEditor(final ImageResolver listener) {
        this.listener = listener;
        this.maxImageWidth = computeMaxImageWidth();
    }

    private int computeMaxImageWidth() {
        Context appContext = AppRuntime.getContext();
        float buffer = appContext.getResources().getDimension(
                R.dimen.message_compose_horizontal_padding) * 2;
        float screenHeight = AppRuntime.getScreenHeight();
        // getDimension returns pixels, so the result converts pixels to 160 dpi units; e.g. 1920
        // minus 2×16 = 1888, at densityDpi 480 gives 1888/480×160 ≈ 629.3, floored to 629.
        return (int)Math.floor((screenHeight - buffer) / AppRuntime.getResources()
                .getDisplayMetrics().densityDpi * 160);
    }

    public void setListener(final ImageResolver listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: signatureEnabled, cursor,
        // signatureSelected. Text, signature and listener are not parcelled.
        dest.writeByte((byte) (signatureEnabled ? 1 : 0));
        dest.writeInt(cursor);
        dest.writeByte((byte) (signatureSelected ? 1 : 0));
    }

    @Override
    public void onViewAttached(View view) {
        // Cancel pending image loads
        for(BackgroundTask task : imageTasks.values()) {
            task.cancel(true);
        }

        imageTasks.clear();
    }

    public CharSequence getText() {
        return text;
    }

    public void setHtml(String html) {
        // Goes through setText, so images referenced in the parsed HTML start loading right away.
        setText(SpannedHtmlConverter.parseHtml(html));
    }

    public void setText(final CharSequence text) {
        // Other inputs are copied into a new SpannableStringBuilder, keeping their spans, so later
        // edits here do not change the caller's object.
        if(text instanceof ComposeBodyEditor) {
            this.text = (Editable)text;
        } else {
            this.text = new SpannableStringBuilder(text);
        }

        // Code 1 is the one used throughout this class for any change to the body text.
        notifyChanged(1);
        // Runs after the new text is stored so its spans are the ones scanned; sources already in
        // imageTasks are skipped.
        reloadImages();
    }

    public String getHtml() {
        // Null or empty text yields "" without calling the converter.
        return TextUtils.isEmpty(text) ? "" : SpannedHtmlConverter.spannedToHtml(text);
    }

    public String getPlainText() {
        return text == null ? "" : text.toString();
    }

    public boolean hasSignature() {
        return !TextUtils.isEmpty(signature);
    }

    public boolean isEnabled() {
        return signatureEnabled;
    }

    public void setEnabled(final boolean enabled) {
        this.signatureEnabled = enabled;
        notifyChanged(2);
    }

    public CharSequence getSignature() {
        return signature;
    }

    public void setSignature(final CharSequence signature) {
        this.signature = signature;
        // A signature change fires codes 9, 10 and 4, in that order.
        notifyChanged(9);
        notifyChanged(10);
        notifyChanged(4);
    }

    public int getSignatureTextColor() {
        // The colour depends only on whether the signature has any text, not on whether it is
        // enabled.
        return hasSignature() ? ThemeColors.getPrimaryTextColor()
                : ThemeColors.getTertiaryTextColor();

    }

    public boolean isSignatureSelected() {
        return signatureSelected;
    }

    public void setSignatureSelected(boolean selected) {
        this.signatureSelected = selected;
        notifyChanged(11);
    }

    public static final Creator<ComposeBodyEditor> CREATOR = new Creator<ComposeBodyEditor>() {
        @Override
        public ComposeBodyEditor createFromParcel(Parcel in) {
            return new ComposeBodyEditor(in);
        }

        @Override
        public ComposeBodyEditor[] newArray(int size) {
            return new ComposeBodyEditor[size];
        }
    };

    public String getSignatureHtml() {
        // A signature that is not Spanned gives "" even when it has text.
        return !TextUtils.isEmpty(signature) && signature instanceof Spanned ?
                SpannedHtmlConverter.spannedToHtml((Spanned)signature) : "";
    }

    public void setSignatureHtml(final String bodyHtml) {
        // An empty or null body clears the signature, so hasSignature becomes false.
        if (!TextUtils.isEmpty(bodyHtml)) {
            setSignature(HtmlUtils.fromHtml(bodyHtml));
        } else {
            setSignature(null);
        }
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
        notifyChanged(8);
    }

    public ImageResolver getListener() {
        return listener;
    }

    public void append(final CharSequence text) {
        if(this.text != null) {
            this.text.append(text);
        } else {
            this.text = new SpannableStringBuilder(text);
        }

        notifyChanged(1);
    }

    public void insertAddress(final ServerConfig address, final boolean delContact) {
        // A null address throws NullPointerException with this message before the text is touched.
        Preconditions.checkNotNull(address, "can not add an null address");

        // With no body text yet, the call does nothing and the cursor is left as it was.
        if(text != null) {
            // Builds a mailto link whose text is the HTML-encoded local part, "@" and domain, with
            // the part after "@" wrapped in a jade-del-contact tag when delContact is set; a
            // trailing space is part of the result.
            Spanned urlString = SpannedHtmlConverter.parseHtml(
                    String.format("<a href=\"mailto:%s\">%s@%s%s</a> ",
                            TextUtils.htmlEncode(EmailAddress.splitAtSign(address.getAddress())[0]),
                            delContact ? "<jade-del-contact>" : "",
                            TextUtils.htmlEncode(EmailAddress.getDomain(address.getAddress())),
                            delContact ? "</jade-del-contact>" : ""));

            int insertPoint;
            // When the character just before the cursor is "@", the insert starts on it so it gets
            // replaced; e.g. "hi @" with cursor 4 gives insertPoint 3. Otherwise the cursor is
            // clamped, so cursor 10 in a 6-character text gives 6.
            if(cursor >= 1 && cursor - 1 < text.length() && text.charAt(cursor - 1) == '@') {
                insertPoint = cursor - 1;
            } else {
                insertPoint = Math.max(0, Math.min(text.length(), cursor));
            }

            // The end is the clamped cursor and never below insertPoint, so the replaced range is
            // either the single "@" or empty.
            text.replace(insertPoint, Math.max(insertPoint, Math.min(text.length(), cursor)), urlString);
            notifyChanged(1);
            // Puts the cursor just after the inserted link, including its trailing space.
            setCursor(insertPoint + urlString.length());
        }
    }

    public void insertLocation(final LocationProvider.LocationResult location) {
        final String url = location.getAddress();
        // Both map URLs use zoom 15; the static map is requested at 300 by 300.
        final String addressMarker = location.getMarkerUrl(15);
        final String marker = location.getStaticMapUrl(300, 300, 15);

        Context appContext = AppRuntime.getContext();
        String addressText = TextUtils.isEmpty(url) ? appContext.getString(R.string.location_my_location) : url;

        // Setup image span for the map
        Drawable defaultDrawable = ContextCompat.getDrawable(appContext, R.drawable.edit_image_loading);
        // If the loading placeholder cannot be obtained, nothing is inserted at all.
        if(defaultDrawable != null) {
            if(text == null) {
                text = new SpannableStringBuilder();
            }

            // Cursor -1 means the start; a cursor past the end is clamped to the length.
            int insertPoint = cursor == -1 ? 0 : Math.min(cursor, text.length());
            // Ensures the address starts on its own line; e.g. "abc" with cursor 3 ends in "c", so
            // a newline goes in at 3 and insertPoint becomes 4.
            if(insertPoint >= 1 && text.charAt(insertPoint - 1) != '\n') {
                text.insert(insertPoint, "\n");
                insertPoint= insertPoint + 1;
            }

            text.insert(insertPoint, addressText);
            insertPoint += addressText.length();

            // The three letters between the newlines carry the ImageSpan placed below, at
            // insertPoint+1 to insertPoint+4.
            String imageTag = "\nimg\n";
            text.insert(insertPoint, imageTag);

            // insertPoint now sits at the end of the address, so this range covers exactly the
            // address text just inserted.
            text.setSpan(new URLSpan(addressMarker), insertPoint - addressText.length(), insertPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            defaultDrawable.setBounds(0, 0, defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight());
            text.setSpan(new ImageSpan(defaultDrawable, marker), insertPoint + 1, insertPoint + 1 + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            notifyChanged(1);
            // Moves the cursor past the trailing newline; e.g. a 4-character address inserted at 4
            // gives insertPoint 8, an image span over 9–12 and a cursor of 13.
            setCursor(insertPoint + 1 + 3 + 1);
            // The map URL does not start with "cid:", so it takes the network path and also serves
            // as the key that applyImage matches.
            loadImage(marker);
        }
    }

    /**
     * Strips the "cid:" prefix, so "cid:abc" yields "abc"; a content id used by two spans appears
     * twice.
     */
    public List<String> getInlineImageIds() {
        List<String> ids = new ArrayList<>();
        if(text != null) {
            ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
            if(spans != null) {
                for(ImageSpan span : spans) {
                    String source = span.getSource();
                    if(source != null && source.startsWith("cid:")) {
                        ids.add(source.substring("cid:".length()));
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Only the selection end is stored; unlike setCursor, no change notification is sent.
     */
    public void setCursorRange(int selectionStart, int selectionEnd) {
        this.cursor = selectionEnd;
    }

    /**
     * Replaces the text without notifying or loading its images.
     */
    public void setEditable(Editable editable) {
        this.text = editable;
    }

    private void reloadImages() {
        if(text != null) {
            ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
            if(spans != null) {
                for(ImageSpan span : spans) {
                    loadImage(span.getSource());
                }
            }
        }
    }

    private void loadImage(String imageSource) {
        // Spans that share a source share one load, since applyImage updates every span that
        // matches it.
        if(imageTasks.get(imageSource) != null) {
            return;
        }

        if(imageSource != null && imageSource.startsWith("cid:")) {
            // Load embedded image
            String contentId = imageSource.substring("cid:".length());
            // If there is no listener, no attachment, or its content is unavailable, no task is
            // recorded and the span keeps its current drawable, so a later reload retries.
            if(listener != null) {
                EmailSummary attachment = listener.resolve(contentId);
                if(attachment != null && attachment.isContentAvailable()) {
                    UriImageTask task = new UriImageTask();
                    imageTasks.put(imageSource, task);
                    task.start(imageSource, AttachmentUris.getAttachmentUri(attachment));
                }
            }
        } else {
            // Load image from url
            NetworkImageTask task = new NetworkImageTask();
            imageTasks.put(imageSource, task);
            task.load(imageSource);
        }
    }

    // API levels that need the text after a replaced image span touched to refresh the layout
    private boolean needsImageSpacingFix() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * Decodes only the header; BitmapFactory reports -1 sizes when the data cannot be read. The
     * stream is consumed, so callers must reopen it before decodeScaled.
     */
    private boolean probeBounds(final InputStream stream, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        return options.outWidth >= 0 && options.outHeight >= 0;
    }

    private Bitmap decodeScaled(final InputStream stream, BitmapFactory.Options options) {
        Bitmap newBitmap = null;
        options.inJustDecodeBounds = false;
        int natural = options.outWidth;
        // Scales through the density ratio: for a 2000-pixel-wide image and a limit of 629,
        // inDensity 2000 and inTargetDensity 628 give a width near 628. Images at or below the
        // limit decode at full size.
        if(natural > maxImageWidth) {
            options.inScaled = true;
            options.inDensity = natural;
            options.inTargetDensity = maxImageWidth - 1;
        }

        try {
            newBitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch(OutOfMemoryError e) {
            newBitmap = null;
        }
        return newBitmap;
    }

    private void applyImage(final String source, Bitmap resolvedImage) {
        // Removed before the null check, so the source can be loaded again even if the text has
        // gone.
        imageTasks.remove(source);
        if(text != null) {
            Context appContext = AppRuntime.getContext();
            ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
            boolean hasChange = false;
            if(spans != null) {
                for(ImageSpan span : spans) {
                    if(TextUtils.equals(span.getSource(), source)) {
                        Drawable drawable = null;
                        if(resolvedImage != null) {
                            // Marking the bitmap as 160 dpi makes BitmapDrawable scale it by the
                            // display density, turning the 160 dpi width limit back into screen
                            // pixels.
                            resolvedImage.setDensity(160);
                            drawable = new BitmapDrawable(AppRuntime.getResources(),
                                    resolvedImage);
                        } else {
                            // Set drawable for load fail case
                            drawable = ContextCompat.getDrawable(appContext, R.drawable.edit_image_load_fail);
                        }

                        if(drawable != null) {
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                            // ImageSpan fixes its drawable when built, so a new span is created
                            // over the old span's start and end.
                            int start = text.getSpanStart(span);
                            int end = text.getSpanEnd(span);
                            text.removeSpan(span);
                            text.setSpan(new ImageSpan(drawable, source), start, end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            hasChange = true;
                            if(needsImageSpacingFix()) {
                                // Insert and remove a space before the next visible character to force a relayout
                                for(int i = end; i < text.length(); ++i) {
                                    char character = text.charAt(i);
                                    if(character > ' ') {
                                        text.insert(i, " ");
                                        text.replace(i, i + 1, "");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // One notification covers every span updated for this source.
                if(hasChange) {
                    notifyChanged(1);
                }
            }
        }
    }

    private class UriImageTask extends BackgroundTask<Void, Float, Bitmap> {
        private Uri uri;
        private String cacheKey;

        /**
         * The key is the full source, "cid:" prefix included, because applyImage matches it
         * against span sources.
         */
        void start(final String source, final Uri localUri) {
            this.cacheKey = source;
            this.uri = localUri;
            executeWith(false);
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            Bitmap newBitmap = null;
            if(!isCancelled() && uri != null) {
                InputStream stream = null;
                try {
                    Context appContext = AppRuntime.getContext();
                    stream = appContext.getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The probe consumes the stream, so the URI is opened a second time for the
                    // real decode; an unreadable header leaves the bitmap null.
                    if(probeBounds(stream, options)) {
                        IOUtils.closeQuietly(stream);
                        stream = appContext.getContentResolver().openInputStream(uri);
                        newBitmap = decodeScaled(stream, options);
                    }
                } catch(FileNotFoundException e) {
                    // Image is not available, leave the bitmap empty
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }

            return newBitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // Result is dropped after cancellation, so a view attach that cleared the map does not
            // get stale images.
            if(!isCancelled()) {
                applyImage(cacheKey, bitmap);
            }
        }
    }

    private class NetworkImageTask extends BackgroundTask<Void, Float, Bitmap> {
        private Bitmap bitmap;
        private String url;
        private HttpURLConnection connection;

        void load(String url) {
            this.url = url;
            executeWith(true);
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            if(isCancelled()) {
                return null;
            }

            FormHttpRequest imageRequest = new FormHttpRequest();
            imageRequest.setUrl(url);
            imageRequest.setMethod(FormHttpRequest.HttpMethod.GET);
            imageRequest.setRequestListener(new FormHttpRequest.RequestListener() {
                @Override
                public void onProgress(final long total, final long done) {
                }

                @Override
                public boolean handleResponse(final HttpURLConnection connection) {
                    File temp = null;
                    // Kept so cancel can disconnect a request that is still in progress.
                    NetworkImageTask.this.connection = connection;
                    FileOutputStream output = null;
                    InputStream input = null;
                    try {
                        input = connection.getInputStream();
                        if(isCancelled()) {
                            return false;
                        }

                        Context context = AppRuntime.getContext();
                        // The download is written to a temp file in the cache dir so it can be
                        // read twice, for bounds and for the decode; finally deletes it on every
                        // path.
                        temp = File.createTempFile("network_img", null,
                                context.getCacheDir());
                        output = new FileOutputStream(temp);
                        IOUtils.copy(input, output);

                        input.close();
                        input = new FileInputStream(temp);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        if(!probeBounds(input, options)) {
                            // An undecodable header leaves the bitmap field null, so onPostExecute
                            // passes null and applyImage shows the failure drawable.
                            return false;
                        }
                        input.close();
                        input = new FileInputStream(temp);
                        bitmap = decodeScaled(input, options);
                    } catch(IOException e) {
                    } finally {
                        IOUtils.closeQuietly(input);
                        IOUtils.closeQuietly(output);

                        if(temp != null) {
                            temp.delete();
                        }
                    }

                    return true;
                }

                @Override
                public void onError(final HttpResponseException e) {
                }
            });

            // Sends the app's locale as Accept-Language with the image request.
            imageRequest.addHeader("Accept-Language", AppRuntime.getLocale().toString());
            imageRequest.execute();
            // Returns the field that handleResponse fills; it stays null if no response was
            // handled or decoding failed.
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if(!isCancelled()) {
                applyImage(url, bitmap);
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            if(connection != null) {
                // The disconnect is posted to TaskExecutor's serial queue at EMERGENCY priority
                // instead of running in the calling thread.
                TaskExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }, TaskPriority.EMERGENCY);
            }
        }
    }
}
