/*
 * A rich-text mail editor that converts between its spans and HTML, loads inline images in the
 * background, and reports @ typing and removed mailto contacts to a delegate. Text enters through
 * setContent, setContentFromHtml, appendQuotedMessage, insertLocation and replaceSignature. Images
 * arrive as ImageSpans holding a loading placeholder, and loadImage starts one loader per source
 * that later swaps in the decoded bitmap or a failure picture. getHtml goes the other way,
 * wrapping DelContactSpan ranges in jade-del-contact tags and renaming p and a elements.
 * pendingImages and lastPlainText are shared across these calls, and setDelegate must run before
 * cid images load or an @ is typed, because the delegate is called without a null check.
 */
package com.eldaren.email.ui.writer.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.eldaren.email.domain.entity.Account;
import com.eldaren.email.domain.entity.InlineAttachment;
import com.eldaren.email.domain.entity.Message;
import com.eldaren.email.domain.entity.MessageBody;
import com.eldaren.email.domain.task.TaskQueue;
import com.eldaren.email.network.ConnectionException;
import com.eldaren.email.network.HttpRequest;
import com.eldaren.email.ui.textbinding.SimpleTextWatcher;
import com.eldaren.email.ui.writer.ComposeHelper;
import com.eldaren.email.ui.writer.location.LocationInfo;
import com.eldaren.email.util.concurrent.BackgroundTask;
import com.eldaren.email.util.concurrent.ThreadPoolHelper;
import com.eldaren.email.util.device.DeviceInfo;
import com.eldaren.email.util.html.HtmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.XMLReader;

public class MessageEditText extends EditText {
    /**
     * Usable editor width in dp, computed once in the constructor. decodeSampledBitmap uses it as
     * the largest pixel width a decoded image keeps, and because the bitmap is then tagged as 160
     * dpi it shows at no more than the editor width on screen.
     */
    private int maxImageDensity;

    /**
     * Running loaders keyed by image source, so each source is fetched at most once at a time.
     * applyLoadedBitmap removes an entry when its result arrives, and onDetachedFromWindow cancels
     * and drops the rest. A null source is a usable key here.
     */
    private Map<String, BackgroundTask> pendingImages = new HashMap<>();
    /**
     * Trimmed plain text of the current signature, set by setContent and setContentFromHtml and
     * searched for by replaceSignature.
     */
    private String lastPlainText;
    /**
     * Receives @ and mailto callbacks and resolves cid images; it is used without a null check, so
     * setDelegate must come first.
     */
    EditorDelegate delegate;
    public MessageEditText(Context context) {
        this(context, null);
    }

    @SuppressLint("SetTextI18n")
    public MessageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout preview the editor shows fixed sample text and installs no watchers, so no
        // delegate is needed there.
        if(isInEditMode()){
            setText("I can eat glass, but it does not hurt me.");
        }else{
            addTextChangedListener(new EditorTextWatcher(this));
            addTextChangedListener(new MailtoWatcher());
        }
        // Example: a 1080 px screen with 48 px padding per side at 480 dpi gives (1080 - 96) / 480
        // * 160 = 328.
        Resources resources = context.getResources();
        // usable editor width in dp
        maxImageDensity = (int)Math.floor((DeviceInfo.getScreenWidth() - 2 * resources.getDimension(R.dimen.message_compose_horizontal_padding)) /
                DeviceInfo.getResources().getDisplayMetrics().densityDpi * 160);
    }

    /** A noncharacter, which no text carries; Html.toHtml writes it as a character reference. */
    private static final String SPAN_MARK = "\uFDD0";

    // wraps the text covered by DelContactSpan in <jade-del-contact> tags
    public static String spannedToHtml(Spanned spanned){
        // Html.toHtml does the whole conversion; the rest of the method only finds where each
        // DelContactSpan lands in this string.
        String html = Html.toHtml(spanned);
        DelContactSpan[] delMarks = spanned.getSpans(0, spanned.length(), DelContactSpan.class);
        List<Integer> delContactIndexes = new ArrayList<>(delMarks.length * 2);
        int searchFen = 0;
        for(DelContactSpan mark : delMarks){
            int delMarkStart = spanned.getSpanStart(mark);
            int delMarkEnd = spanned.getSpanEnd(mark);
            Spanned subText = new SpannableString(spanned.subSequence(delMarkStart, delMarkEnd));
            // Plain text of the span as it appears in HTML: tags are stripped but entities stay.
            // For a span over "@A&B" this yields "@A&amp;B", whose 8 characters match the span's
            // length inside the HTML.
            String delText = Html.toHtml(subText).replaceAll("<[^>]*>", "").trim();
            // The span's place is where a mark put in a copy of the text, in place of the span's
            // first character and so inside the same tags, shows in that copy's HTML, which matches
            // the HTML up to there; the span's text alone may also show earlier, or in tag markup.
            // Searching from searchFen keeps the recorded ranges in order and never overlapping. A
            // span whose mark is not found in the HTML is left unwrapped.
            int indexInHtml = Html.toHtml(new SpannableStringBuilder(spanned).replace(delMarkStart, Math.min(delMarkStart + 1, delMarkEnd), SPAN_MARK))
                    .indexOf(Html.escapeHtml(SPAN_MARK), searchFen);
            // indexInHtml and indexInHtml + delText.length() are stored as a start/end pair, so
            // the list always has an even size.
            if(indexInHtml != -1){
                delContactIndexes.add(indexInHtml);
                delContactIndexes.add(delText.length() + indexInHtml);
                searchFen = indexInHtml + delText.length();
            }
        }
        // Each wrapped span adds 37 characters, the 18 of the opening jade-del-contact tag plus
        // the 19 of its closing tag; reserving 37 per stored index leaves room for all of them.
        StringBuilder stringBuilder = new StringBuilder(html.length() + delContactIndexes.size() * 37);
        int tailIndex = 0;
        // Copies the HTML between ranges unchanged and puts each recorded range between an opening
        // and a closing jade-del-contact tag. For example, a range 40..44 over "@Ann" becomes
        // "@Ann" wrapped in those two tags.
        for(int i = 0; i < delContactIndexes.size(); i += 2){
            int delStart = delContactIndexes.get(i);
            int delEnd = delContactIndexes.get(i + 1);
            stringBuilder.append(html.substring(tailIndex, delStart));
            stringBuilder.append('<').append(DelContactTagHandler.contactTags.get(0)).append('>');
            stringBuilder.append(html.substring(delStart, delEnd));
            tailIndex = delEnd;
            stringBuilder.append("</").append(DelContactTagHandler.contactTags.get(0)).append('>');

        }
        stringBuilder.append(html.substring(tailIndex));
        // The renaming runs after the wrapping, on the fully built string, so links inside a
        // contact range also become jade-a.
        return addJadeMarkers(stringBuilder.toString());
    }

    /**
     * Starts a load for every ImageSpan currently in the text; loadImage skips sources already in
     * pendingImages.
     */
    private void loadAllImages(){
        Editable content = getText();
        ImageSpan[] imgSpans = content.getSpans(0, content.length(), ImageSpan.class);
        if(imgSpans != null){
            for(ImageSpan span : imgSpans){
                loadImage(span.getSource());
            }
        }
    }
    /**
     * Receives a loader's decoded bitmap, or null when loading or decoding failed, in which case
     * the span gets the failure drawable.
     */
    private void applyLoadedBitmap(String source, Bitmap bitmap){
        pendingImages.remove(source);
        Editable content = getText();
        ImageSpan[] imgSpans = content.getSpans(0, content.length(), ImageSpan.class);
        if(imgSpans == null){
            return;
        }
        for(ImageSpan span : imgSpans){
            // Every span with this source is replaced, so an image used twice in the text is
            // updated from one load; TextUtils.equals also matches a null source with null.
            if(TextUtils.equals(span.getSource(), source)){
                Drawable drawable;
                if(bitmap != null){
                    // Marking the bitmap as 160 dpi makes BitmapDrawable scale it up by the screen
                    // density, so a width decoded in dp units shows at the intended physical
                    // width.
                    bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                } else {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.edit_image_load_fail);
                }
                if(drawable != null) {
                    // The replacement span keeps the old span's start and end, so the characters
                    // themselves are not changed.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    int start = content.getSpanStart(span);
                    int end = content.getSpanEnd(span);
                    content.removeSpan(span);
                    content.setSpan(new ImageSpan(drawable, source), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ||
                            android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                            android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        // touch the text after the image so the new span gets laid out again
                        for (int i = end; i < content.length(); i++) {
                            // Only the first character above space after the image is touched; if
                            // only whitespace follows the image, no edit is made.
                            if (content.charAt(i) > ' ') {
                                content.insert(i, " ");
                                content.replace(i, i + 1, "");
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects options already filled by readImageBounds on an earlier read of the same data, since
     * outWidth comes from that pass; is must be a fresh stream positioned at the start.
     */
    private Bitmap decodeSampledBitmap(InputStream is, BitmapFactory.Options options){
        Bitmap decoded = null;
        options.inJustDecodeBounds = false;

        int originDensity = options.outWidth;
        // Example: with maxImageDensity 328, an image 1000 px wide decodes with inDensity 1000 and
        // inTargetDensity 327. BitmapFactory scales it to about 327 px wide and the height by the
        // same ratio; narrower images decode at full size.
        if(originDensity > maxImageDensity){
            options.inScaled = true;
            options.inDensity = originDensity;
            options.inTargetDensity = maxImageDensity - 1;
        }
        try{
            // An OutOfMemoryError while decoding is swallowed and null is returned, which
            // applyLoadedBitmap shows as the failure image.
            decoded = BitmapFactory.decodeStream(is, null, options);
        } catch (OutOfMemoryError ignore) {
        }
        return decoded;
    }

    /**
     * Reads only the image header into options and consumes the stream, so callers reopen the
     * source before decoding. BitmapFactory sets outWidth and outHeight to -1 when the data can't
     * be decoded, which makes this return false.
     */
    private boolean readImageBounds(InputStream is, BitmapFactory.Options options){
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        return options.outWidth >= 0 && options.outHeight >= 0;
    }

    /**
     * Downloads an image from a URL source and stages it in a temporary cache file so it can be
     * read twice, once for bounds and once to decode. It hands the result to applyLoadedBitmap.
     */
    private class NetworkImageLoader extends BackgroundTask<Void, Float, Bitmap>{
        private HttpURLConnection connection;
        private String url;
        private Bitmap decodedBitmap;
        @Override
        protected Bitmap doInBackground(Void... params) {
            // A task cancelled before it starts makes no request and returns null.
            if(isCancelled()){
                return null;
            }
            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod(HttpRequest.Method.GET);
            request.setCallback(new HttpRequest.Callback() {
                @Override
                public boolean onConnected(HttpURLConnection connection) {
                    // Kept so onCancel can disconnect a download still in progress.
                    NetworkImageLoader.this.connection = connection;
                    boolean handled = true;
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    File cacheFile = null;
                    try{
                        inputStream = connection.getInputStream();
                        if(!isCancelled()){
                            // The response is copied to a file because the network stream can be
                            // read only once, while bounds and pixels each need a fresh stream.
                            cacheFile = File.createTempFile("network_img", null, getContext().getCacheDir());
                            outputStream = new FileOutputStream(cacheFile);
                            IOUtils.copy(inputStream, outputStream);
                            inputStream.close();
                            inputStream = new FileInputStream(cacheFile);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A response that is not a decodable image leaves decodedBitmap null
                            // and reports handled as false.
                            if(readImageBounds(inputStream, options)){
                                inputStream.close();
                                inputStream = new FileInputStream(cacheFile);
                                decodedBitmap = decodeSampledBitmap(inputStream, options);
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    }catch (IOException ignore){
                    } finally {
                        // Runs on success, cancellation and I/O failure alike, and the temporary
                        // file is deleted whenever it was created, so nothing piles up in the
                        // cache directory.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(outputStream);
                        if(cacheFile != null){
                            cacheFile.delete();
                        }
                    }
                    return handled;
                }

                @Override
                public void onProgress(long progress, long total) {

                }

                @Override
                public void onError(ConnectionException e) {

                }
            });
            request.addHeader("Accept-Language", DeviceInfo.getLocale().toString());
            request.execute();
            // Returns whatever the callback stored; it stays null when the request was cancelled,
            // failed, or did not yield an image.
            return decodedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled task never touches the text, so a detached editor is not updated.
            if(!isCancelled()){
                applyLoadedBitmap(url, result);
            }
        }

        void load(String url){
            this.url = url;
            execute(true, new Void[0]);
        }

        @Override
        public void onCancel() {
            super.onCancel();
            // Disconnecting is handed to the thread pool at emergency priority rather than run
            // inline, so the cancelling thread does not wait on it.
            if(connection != null){
                ThreadPoolHelper.submit(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }, TaskQueue.Priority.EMERGENCY);
            }
        }
    }
    /**
     * Reads an inline attachment through the ContentResolver, opening the URI twice because
     * readImageBounds consumes the first stream.
     */
    private class ContentUriImageLoader extends  BackgroundTask<Void, Float, Bitmap> {
        private String source;
        private String uri;
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap decoded = null;
            // A null uri or a missing file yields null, which applyLoadedBitmap turns into the
            // failure image.
            if(!isCancelled() && uri != null){
                InputStream is = null;
                try{
                    // This local Uri shadows the uri field for the rest of the block.
                    Uri uri = Uri.parse(ContentUriImageLoader.this.uri);
                    is = getContext().getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if(readImageBounds(is, options)){
                        IOUtils.closeQuietly(is);
                        is = getContext().getContentResolver().openInputStream(uri);
                        decoded = decodeSampledBitmap(is, options);
                    }
                } catch (FileNotFoundException e) {
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
            return decoded;
        }

        /**
         * source is the cid: string used as the span key, and uri is where the content is read
         * from; both are kept because the result is matched back to spans by source.
         */
        void load(String source, String uri){
            this.source = source;
            this.uri = uri;
            execute(false, new Void[0]);
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            if(!isCancelled()){
                applyLoadedBitmap(source, result);
            }
        }
    }

    /**
     * Chooses a loader by scheme. Any source not starting with cid:, null included, is fetched
     * over the network, while cid: sources are resolved through delegate.findInlineImage. A source
     * already in pendingImages is skipped, so the same image is not fetched twice at once.
     */
    private void loadImage(String source) {
        if(pendingImages.get(source) == null){
            if(source == null || !source.startsWith("cid:")){
                NetworkImageLoader imgLoader = new NetworkImageLoader();
                pendingImages.put(source, imgLoader);
                imgLoader.load(source);
            } else {
                // For example, "cid:img01@x" gives the content id "img01@x".
                String contentId = source.substring("cid:".length());
                InlineAttachment inlineImage = delegate.findInlineImage(contentId);
                // When no attachment matches or its content isn't available, nothing is started
                // and the span keeps its loading placeholder.
                if(inlineImage != null && inlineImage.isContentAvailable()){
                    ContentUriImageLoader imgLoader = new ContentUriImageLoader();
                    pendingImages.put(source, imgLoader);
                    imgLoader.load(source, inlineImage.getContentUri());
                }
            }
        }
    }

    /**
     * Jsoup.parse wraps the fragment in html, head and body elements, and doc.html() returns that
     * whole document. The result is a complete page with every p renamed jade-p and every a
     * renamed jade-a, attributes kept.
     */
    private static String addJadeMarkers(String html){
        Document doc = Jsoup.parse(html);
        for(Element e : doc.select("p")){
            e.tagName("jade-p");
        }
        for(Element e : doc.select("a")){
            e.tagName("jade-a");
        }
        return doc.html();
    }

    public void appendQuotedMessage(Message quote, String prefix){
        // Both arguments are required; a null throws NullPointerException before anything is
        // appended.
        Preconditions.checkNotNull(quote);
        Preconditions.checkNotNull(prefix);
        MessageBody body = quote.getBody();
        if(body != null){
            String html = body.getHtmlContent();
            String text = body.getTextContent();
            // HTML wins over the text part when both exist, and the quote is flattened to plain
            // text, so its formatting and links are not kept.
            if(!TextUtils.isEmpty(html)){
                Spanned spanned = Html.fromHtml(quote.getBody().getHtmlContent());
                String content = spanned.toString();
                //remove html comment
                content = content.replaceAll("<!--.*?-->","");
                text = content;
            } else if(TextUtils.isEmpty(text)){
                text = "";
            }
            // Appended at the end whatever the caret position: a blank line, the prefix on its own
            // line, then the quote. A null body appends nothing at all.
            append("\n\n");
            append(prefix);
            append("\n");
            append(text);
        }
    }

    /**
     * Inserts the place title as a link to its website, followed by a map image on its own line.
     * It works on a copy of the text and sets it back in one step.
     */
    public void insertLocation(LocationInfo location){
        String title = location.getTitle();
        String website = location.getWebsiteUrl(15);
        String mapUrl = location.getMapImageUrl(300, 300, 15);
        if(TextUtils.isEmpty(title)){
            title = getContext().getString(R.string.location_my_location);
        }
        Drawable placeHolder = ContextCompat.getDrawable(getContext(), R.drawable.edit_image_loading);
        // If the placeholder drawable can't be obtained, nothing is inserted.
        if(placeHolder != null){
            Editable content = new SpannableStringBuilder(getText());
            int caretOffset = getSelectionEnd();
            // Without a caret or focus the block goes at the very start; otherwise a newline is
            // added first when the caret is not already at a line start.
            if(caretOffset == -1 || !isFocused()){
                caretOffset = 0;
            } else {
                if(caretOffset >= 1 && content.charAt(caretOffset - 1) != '\n'){
                    content.insert(caretOffset, "\n");
                    caretOffset++;
                }
            }
            // Example: caret 11 and title "Cafe" put the title at 11..15 and "\nimg\n" at 15..20.
            // The link covers 11..15, the image span covers "img" at 16..19, and the caret lands
            // at 20, after the final newline.
            content.insert(caretOffset, title);
            content.insert(caretOffset + title.length(), "\nimg\n");
            content.setSpan(new URLSpan(website), caretOffset, caretOffset + title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            placeHolder.setBounds(0, 0, placeHolder.getIntrinsicWidth(), placeHolder.getIntrinsicHeight());
            content.setSpan(new ImageSpan(placeHolder, mapUrl), caretOffset + title.length() + 1, caretOffset + title.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // setText replaces the whole content with the copy, including the spans the copy
            // carried over.
            setText(content);
            setSelection(caretOffset + title.length() + 5);
            // The map starts as the loading placeholder and is fetched by URL like any network
            // image.
            loadImage(mapUrl);
        }
    }

    /**
     * Shows sequence if one is given. Only when it is empty is the HTML converted and shown after
     * two newlines, with the caret placed before it.
     */
    public void setContentFromHtml(CharSequence sequence, String htmlContent){
        setText("");
        if(sequence != null){
            append(sequence);
        }
        if(TextUtils.isEmpty(sequence) && !TextUtils.isEmpty(htmlContent)){
            Spanned spanned = HtmlUtils.normalize(htmlToSpanned(htmlContent));
            if(spanned.length() > 0){
                append("\n\n");
                append(spanned);
                setSelection(0);
            }
        }
        // Whichever branch ran, htmlContent's trimmed plain text becomes the signature that
        // replaceSignature looks for.
        lastPlainText = Html.fromHtml(htmlContent).toString().trim();
        loadAllImages();
    }

    /**
     * Replaces the last occurrence of lastPlainText with the new signature. If the user changed
     * the old signature so it is no longer found, the old text stays and the new one is appended
     * on a new line. This depends on setContent or setContentFromHtml having set lastPlainText.
     */
    public void replaceSignature(String newSignature){
        Editable content = getText();
        String text = content.toString();
        int signatureStart = text.lastIndexOf(lastPlainText);
        Spanned sigSpan = Html.fromHtml(newSignature);
        if(signatureStart != -1){
            // Only this path runs the spans through HtmlUtils.normalize; the appended path adds
            // them as Html.fromHtml returns them.
            content.replace(signatureStart, signatureStart + lastPlainText.length(), HtmlUtils.normalize(sigSpan));
        }else{
            append("\n");
            append(Html.fromHtml(newSignature));
        }
        // Tracking the new signature lets a later call replace it again.
        lastPlainText = sigSpan.toString().trim();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first Backspace after an image selects it and the second deletes it. With an image
        // span over 5..8 and the caret at 8, one press selects 5..8 and the next removes those
        // three characters.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            boolean sendBackToSuper = true;
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                int start = getSelectionStart();
                if(getSelectionEnd() == start){
                    Editable content = getText();
                    // getSpans(0, start) also returns spans that end after start, so the loop
                    // keeps the span with the largest end and acts only if that end equals the
                    // caret exactly.
                    ImageSpan[] spans = content.getSpans(0, start, ImageSpan.class);
                    if(spans != null && spans.length > 0){
                        ImageSpan lastSpan = spans[0];
                        int lastIndex = content.getSpanEnd(lastSpan);
                        for(int i = 1; i < spans.length; i++){
                            int index = content.getSpanEnd(spans[i]);
                            if(index > lastIndex){
                                lastSpan = spans[i];
                                lastIndex = index;
                            }
                        }
                        if(lastIndex == start){
                            start = content.getSpanStart(lastSpan);
                            setCursorVisible(false);
                            setSelection(start, lastIndex);
                            setCursorVisible(true);
                            sendBackToSuper = false;
                        }
                    }
                }
            }
            // Key-up events, ranged selections and Backspaces not right after an image go through
            // the normal handling.
            if(sendBackToSuper){
                return super.dispatchKeyEvent(event);
            }
            // Returning true consumes the press, so only the selection changes.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public String getHtml(){
        // Converts the live text, including DelContactSpan marks and images, through
        // spannedToHtml.
        return spannedToHtml(getText());
    }

    public String getPlainText(){
        Editable editable = getText();
        return editable.toString();
    }

    /**
     * Lists the content ids of cid: images still in the text, without the cid: prefix. An image
     * present twice appears twice, and network images are left out.
     */
    public List<String> getUsedContentIds(){
        List<String> inlineImageIds = new ArrayList<>();
        Editable editable = getText();
        ImageSpan[] usedImageSpans = editable.getSpans(0, length(), ImageSpan.class);
        if(usedImageSpans != null){
            for(ImageSpan span : usedImageSpans){
                String source = span.getSource();
                if(source != null && source.startsWith("cid:")){
                    inlineImageIds.add(source.substring("cid:".length()));
                }
            }
        }
        return inlineImageIds;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling each loader keeps finished loads from writing into a detached view, and a
        // network loader also drops its connection.
        for(BackgroundTask imgLoader : pendingImages.values()){
            imgLoader.cancel(true);
        }
        pendingImages.clear();
    }

    /**
     * Plain text is set when there is no HTML part; otherwise the HTML is converted with
     * placeholders and every image starts loading.
     */
    public void setContent(final MessageBody messageBody) {
        if(TextUtils.isEmpty(messageBody.getHtmlContent())) {
            setText(messageBody.getTextContent());
        }else{
            setText(HtmlUtils.normalize(htmlToSpanned(messageBody.getHtmlContent())));
            loadAllImages();
        }
        // The account's signature, flattened to trimmed plain text, becomes lastPlainText; without
        // an account the previous value stays. messageBody.getMessage() is dereferenced here, so
        // it must not be null.
        Account account = messageBody.getMessage().getAccount();
        if(account != null){
            lastPlainText = ComposeHelper.getSignature(getContext(), account, true);
            lastPlainText = Html.fromHtml(lastPlainText).toString().trim();
        }
    }

    public static Spanned htmlToSpanned(String htmlContent){
        // Each img element becomes an ImageSpan with the loading placeholder and its src as
        // source, and each jade-del-contact element becomes a DelContactSpan. A new tag handler
        // per call keeps its stack of open tags from carrying over between documents.
        Spanned spanned = Html.fromHtml(htmlContent, new PlaceholderImageGetter(), new DelContactTagHandler());
        return spanned;
    }

    /**
     * Being static, it takes the application context from DeviceInfo, and it returns a fresh
     * placeholder sized to its intrinsic bounds for every source.
     */
    static class PlaceholderImageGetter implements Html.ImageGetter{
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = ContextCompat.getDrawable(DeviceInfo.getAppContext(), R.drawable.edit_image_loading);
            if(drawable != null){
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    }

    /**
     * Turns the jade-del-contact tags that spannedToHtml writes back into DelContactSpans. Starts
     * are pushed and popped at index 0, so a closing tag pairs with the most recent opening tag,
     * and a closing tag with no open one is ignored.
     */
    static class DelContactTagHandler implements Html.TagHandler {
        private static final List<String> contactTags = Lists.newArrayList("jade-del-contact");
        private List<Integer> tagStarts = new LinkedList<>();
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if(tag.equals(contactTags.get(0)) && !opening){
                if (!tagStarts.isEmpty()) {
                    // The span runs from the recorded start to the current end of output, which is
                    // where the closing tag was met.
                    output.setSpan(new DelContactSpan(), tagStarts.remove(0), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if(contactTags.contains(tag) && opening){
                tagStarts.add(0, output.length());
            }
        }
    }


    /**
     * Makes a mailto link that starts with @ behave as one unit: deleting the space just after it
     * removes the whole link, and the delegate is told when the link was marked as a contact. It
     * also reports an @ typed at the start of a word.
     */
    class MailtoWatcher extends SimpleTextWatcher{
        /**
         * rangeStart, rangeEnd and pendingDelete carry the range to remove from beforeTextChanged
         * to afterTextChanged.
         */
        int rangeStart;
        int rangeEnd;
        boolean pendingDelete = false;

        @Override
        public void afterTextChanged(Editable s) {
            if (pendingDelete) {
                // Cleared before replacing, because the replace fires this watcher again and must
                // not delete a second time.
                pendingDelete = false;
                s.replace(rangeStart, rangeEnd, "");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // first check whether a single mailto span is deleted
            if (start > 0 && after == 0 && count == 1) {
                // Example: in "@Ann " with a mailto span over 0..4, Backspace on the space at 4
                // gives start 4. The span touches 3..4 and its text starts with @, so 0..4 is
                // marked, and after the space goes, "@Ann" is removed too.
                if (s.charAt(start) == ' ') {
                    Editable editable = (Editable) s;
                    URLSpan[] emailSpans = editable.getSpans(start - 1, start, URLSpan.class);
                    // With no span or more than one span there, the deletion stays a plain
                    // single-character delete.
                    if (emailSpans.length == 1) {
                        String url = emailSpans[0].getURL();
                        if(url.startsWith("mailto:")){
                            rangeStart = editable.getSpanStart(emailSpans[0]);
                            rangeEnd = editable.getSpanEnd(emailSpans[0]);
                            if (editable.charAt(rangeStart) == '@') {
                                pendingDelete = true;
                                DelContactSpan[] markedContact = editable.getSpans(rangeStart, rangeEnd, DelContactSpan.class);
                                // Only a span also carrying exactly one DelContactSpan reports its
                                // address; the link is removed either way.
                                if (markedContact.length == 1) {
                                    // replace strips every "mailto:" in the URL, leaving the
                                    // address.
                                    String mailto = emailSpans[0].getURL().replace("mailto:", "");
                                    delegate.onMailtoRemoved(mailto);
                                }
                            }
                        }

                    }
                }
            }
        }

        private boolean isAsciiLetter(char ch) {
            return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Reacts only to one character inserted with nothing removed, so multi-character
            // pastes and replacements never trigger it.
            if (count == 1 && before == 0) {
                if (s.charAt(start) == '@') {
                    char preChar = ' ';
                    if (start >= 1) {
                        preChar = s.charAt(start - 1);
                    }
                    // preChar could be space
                    if (!Character.isDigit(preChar) && !isAsciiLetter(preChar)) {
                        delegate.onAtSignTyped();
                    }
                }
            }
        }
    }


    /**
     * The editor's only link to its host: two notifications from MailtoWatcher, plus the lookup
     * loadImage uses to turn a cid: id into an inline attachment, which may return null.
     */
    public interface EditorDelegate{
        void onAtSignTyped();
        void onMailtoRemoved(String mailto);
        InlineAttachment findInlineImage(String contentId);
    }

    public void setDelegate(EditorDelegate editorDelegate){
        delegate = editorDelegate;
    }
}
