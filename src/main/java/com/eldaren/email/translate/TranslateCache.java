/*
 * Translates a message body into the app language and caches each result as a file in a ".trans"
 * folder under the external cache directory. Each file is keyed by a SHA-1 of the source text plus
 * the language code. The public entry points start a TranslateTask, which picks the body text on a
 * background thread. The TRANSLATE type sends the text to Translator and confirms that a cached
 * file exists; the GET type reads a cached translation back, re-joins any untranslated tail and
 * locates a quote offset. AsyncTask delivers results to Callback on the main thread, and
 * clearExpired wipes the folder on its own thread.
 */
package com.eldaren.email.translate;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.cloud.Translator;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.quote.QuoteDecorator;
import com.eldaren.email.quote.QuoteDecorator.DecoratedResult;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.new_reader.render.MessageRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

public class TranslateCache {
    /**
     * Empties the cache folder when enough time has passed since the last clear. The work runs on
     * a plain thread so the caller never waits on file deletion.
     */
    public static void clearExpired(final Context context) {
        final long lastClearCacheTime = AppSettings.getInstance().getTranslateClearCacheTime();
        long currentTime = System.currentTimeMillis();
        // Clear the cache at most once every 30 days.
        if (currentTime - lastClearCacheTime < 2592000L * 1000L) {
            return;
        }
        // The timestamp is saved before deletion starts. A clear that is only partly done is
        // therefore not retried until the next period.
        AppSettings.getInstance().setTranslateClearCacheTime(currentTime);

        final File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            new Thread() {
                @Override
                public void run() {
                    File[] files = cacheDir.listFiles();
                    // Only one level of nesting is handled: a subdirectory's files are deleted and
                    // then the subdirectory. A directory inside a subdirectory is not emptied, so
                    // its delete can fail.
                    for (File file : files) {
                        if (file.isDirectory()) {
                            File[] subFiles = file.listFiles();
                            for (File subFile : subFiles) {
                                subFile.delete();
                            }
                            file.delete();
                        } else {
                            file.delete();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Looks up a cached translation for the current app language without contacting the service.
     * The answer arrives through Callback.onFullResult.
     */
    public static void fetchTranslation(final MessageItem account, final Recipient message,
            final Callback callback) {
        String language = AppRuntime.getLanguageCode();
        new TranslateTask(account, message, TranslateTask.TaskType.GET)
                .setCallback(callback)
                .setLanguage(language)
                .execute();
    }

    /**
     * Requests a translation into the current app language and reports the outcome through
     * Callback.onTextResult and a toast. With noSplit set, the whole HTML body is sent even when
     * the message gives a split offset.
     */
    public static void translateMessage(final MessageItem account, final Recipient message,
            boolean noSplit,
            final Callback callback) {
        String language = AppRuntime.getLanguageCode();
        new TranslateTask(account, message, TranslateTask.TaskType.TRANSLATE)
                .setNoSplit(noSplit)
                .setCallback(callback)
                .setLanguage(language)
                .execute();
    }

    /**
     * Resolves ".trans" on every call. A plain file with that name is deleted so the directory can
     * be created. Null is returned when there is no external cache or the directory still cannot
     * be made, and callers treat null as failure.
     */
    private static File getCacheDir(Context context) {
        final File externalCacheFile = AppRuntime.getExternalCacheDir(context);
        if (externalCacheFile == null) {
            return null;
        }
        File cacheDir = new File(externalCacheFile.getAbsolutePath(), ".trans");
        if (cacheDir.exists() && !cacheDir.isDirectory()) {
            cacheDir.delete();
        }
        cacheDir.mkdirs();
        if (cacheDir.isDirectory()) {
            return cacheDir;
        }
        return null;
    }

    /**
     * Cache name is the hash, an underscore and the language, for example "abc_en". The same text
     * therefore has one file per target language.
     */
    private static File getTranslatedFile(String sha1, String language) {
        File cacheDir = getCacheDir(AppRuntime.getContext());
        if (cacheDir == null || TextUtils2.isEmpty(sha1)) {
            return null;
        }
        StringBuilder fileName = new StringBuilder();
        fileName.append(sha1).append("_").append(language);
        return new File(cacheDir.getAbsolutePath(), fileName.toString());
    }

    /**
     * Holds the source text that is handed to Translator. Its name carries no language, so one
     * temp file serves every target language for the same text.
     */
    private static File getTempFile(String sha1) {
        File cacheDir = getCacheDir(AppRuntime.getContext());
        if (cacheDir == null || TextUtils2.isEmpty(sha1)) {
            return null;
        }
        StringBuilder fileName = new StringBuilder();
        fileName.append("tmp_").append(sha1);
        return new File(cacheDir.getAbsolutePath(), fileName.toString());
    }

    /**
     * Each instance runs once. The setters must be called before execute, because doInBackground
     * reads language and noSplit.
     */
    private static class TranslateTask extends AsyncTask<Void, Void, TranslateResult> {
        /**
         * Only its mailbox is read: to gate the task and to decide reader mode.
         */
        private final MessageItem account;
        /**
         * Supplies the body texts (getNickname as HTML, getDisplayName as plain) and, through
         * getCount, the offset where the HTML may be split.
         */
        private final Recipient message;

        private Callback callback;
        private boolean noSplit;
        private String language;

        private enum TaskType {
            CHECK,
            GET,
            TRANSLATE
        }

        private TaskType type;

        private TranslateTask(MessageItem account, Recipient message, TaskType type) {
            this.account = account;
            this.message = message;
            this.type = type;
        }

        private TranslateTask setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        private TranslateTask setNoSplit(boolean noSplit) {
            this.noSplit = noSplit;
            return this;
        }

        private TranslateTask setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * Analytics events are sent only for TRANSLATE tasks. For the other types, reportStart and
         * reportFinish do nothing.
         */
        private void reportStart() {
            if (TaskType.TRANSLATE.equals(type)) {
                AnalyticsTracker.trackEvent(AppRuntime.getContext(),
                        "message_translate", "message_translate_task_start_" + type);
            }
        }

        private void reportFinish(String descriptor) {
            if (TaskType.TRANSLATE.equals(type)) {
                // The enum name is embedded in the label, for example
                // "message_translate_task_finish_TRANSLATE_success_local".
                String label = "message_translate_task_finish_" + type + descriptor;
                AnalyticsTracker.trackEvent(AppRuntime.getContext(),
                        "message_translate", label);
            }
        }

        @Override
        protected void onPreExecute() {
            reportStart();
        }

        @Override
        protected TranslateResult doInBackground(Void... params) {
            if (TextUtils.isEmpty(language)) {
                Logger2.e(LogCategory.TRANSLATE, "No language parameter to translate.");
                reportFinish("_fail_no_language_param");
                return null;
            }
            // The task stops with a null result when the mailbox is missing or
            // MailHelper.isContentReady returns true.
            if (account.getMailbox() == null || MailHelper.isContentReady(account)) {
                Logger2.e(LogCategory.TRANSLATE, "Can not translate because the message decrypt fail.");
                reportFinish("_fail_decrypt_fail");
                return null;
            }

            TranslateResult result = null;
            switch (type) {
                case CHECK:
                    result = checkTranslated();
                    break;
                case GET:
                    result = getTranslated();
                    break;
                case TRANSLATE:
                    result = translate();
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(TranslateResult result) {
            deliverResult(result);
        }

        /**
         * TRANSLATE and CHECK report through onTextResult, and GET reports through onFullResult. A
         * null result becomes (false, null) or (false, null, false, -1) respectively. The toast
         * appears for TRANSLATE even when there is no callback.
         */
        protected void deliverResult(TranslateResult result) {
            if (TaskType.TRANSLATE.equals(type)) {
                boolean success = result != null && result.success;
                showResultToast(success, language);
            }
            if (callback == null) {
                return;
            }
            if (TaskType.CHECK.equals(type) || TaskType.TRANSLATE.equals(type)) {
                if (result != null) {
                    callback.onTextResult(result.success, language);
                } else {
                    callback.onTextResult(false, null);
                }
            } else {
                if (result != null) {
                    callback.onFullResult(result.success, result.translatedText, result.isHtml, result.insertPos);
                } else {
                    callback.onFullResult(false, null, false, -1);
                }
            }
        }

        /**
         * Maps a segment to its cache file, or returns null when the text is empty or cannot be
         * hashed. The file may not exist yet.
         */
        private File getSegmentFile(TextSegment segment) {
            if (segment == null || TextUtils.isEmpty(segment.text)) {
                Logger2.e(LogCategory.TRANSLATE, "Translate text is empty.");
                return null;
            }

            String textSha1 = sha1Encode(segment.text);
            if (TextUtils.isEmpty(textSha1)) {
                Logger2.e(LogCategory.TRANSLATE, "SHA1 of translate text is empty.");
                return null;
            }

            return getTranslatedFile(textSha1, language);
        }

        /**
         * Success means at least one candidate segment, full body or split prefix, already has a
         * cached translation. The loop stops at the first hit.
         */
        private TranslateResult checkTranslated() {
            TextSegment[] segments = getSegments();
            if (segments != null) {
                boolean success = false;
                for (TextSegment segment : segments) {
                    File file = getSegmentFile(segment);
                    success = file != null && file.exists();
                    if (success) {
                        break;
                    }
                }
                TranslateResult result = new TranslateResult();
                result.success = success;
                return result;
            } else {
                Logger2.e(LogCategory.TRANSLATE, "checkTranslate - Message has neither html nor text body.");
                return null;
            }
        }

        /**
         * Segments are tried in getSegments order, so a cached full-body translation wins over a
         * cached prefix translation. A miss on every segment still returns a result, with success
         * false; only a message without any body returns null.
         */
        private TranslateResult getTranslated() {
            TranslateResult result = null;
            TextSegment[] segments = getSegments();
            if (segments != null) {
                for (TextSegment segment : segments) {
                    File file = getSegmentFile(segment);
                    if (file == null || !file.exists()) {
                        continue;
                    }
                    result = new TranslateResult();
                    result.success = true;
                    result.translatedText = readFile(file);
                    // A prefix translation gets the original, untranslated remainder appended. For
                    // the full-body segment the tail is null, so nothing changes.
                    result.translatedText =
                            appendQuote(result.translatedText, segment.isHtml, segment.tail);
                    result.insertPos = findOffset(result.translatedText, segment.isHtml);
                    result.isHtml = segment.isHtml;
                    return result;
                }
                result = new TranslateResult();
                result.success = false;
            } else {
                Logger2.e(LogCategory.TRANSLATE, "getTranslated - Message has neither html nor text body.");
            }
            return result;
        }

        /**
         * Only the segment chosen by getFirstSegment is translated. With a split offset, that is
         * the prefix alone, cached under the prefix's hash; getTranslated later finds it through
         * the second segment.
         */
        private TranslateResult translate() {
            TextSegment segment = getFirstSegment();
            if (segment == null || TextUtils.isEmpty(segment.text)) {
                Logger2.e(LogCategory.TRANSLATE, "translate - Translate text is empty.");
                reportFinish("_fail_text_empty");
                return null;
            }

            String textSha1 = sha1Encode(segment.text);
            if (TextUtils.isEmpty(textSha1)) {
                Logger2.e(LogCategory.TRANSLATE, "translate - SHA1 of translate text is empty.");
                reportFinish("_fail_text_sha1_empty");
                return null;
            }

            File file = getTranslatedFile(textSha1, language);
            boolean exist = file != null && file.exists();

            boolean requested = false;
            if (!exist) {
                File tempFile = getTempFile(textSha1);
                // An existing temp file is reused as is. Its name comes from the hash of the same
                // text, so its content should match.
                if (tempFile == null || (!tempFile.exists() && !writeFile(tempFile, segment.text))) {
                    Logger2.e(LogCategory.TRANSLATE, "translate - Save translate text to file fail.");
                    reportFinish("_fail_save_text");
                    return null;
                }

                // The callback writes the translated file under the sha1 and language it is given.
                // A write failure there is only logged and reported.
                boolean success = Translator.translate(tempFile, textSha1, language, new Translator.TranslateCallback() {
                    @Override
                    public void onTranslated(String sha1, String language, String translated) {
                        File file = getTranslatedFile(sha1, language);
                        if (file == null || !writeFile(file, translated)) {
                            Logger2.e(LogCategory.TRANSLATE, "translate - can not save translated content.");
                            reportFinish("_fail_request_api");
                        }
                    }
                });

                if (!success) {
                    Logger2.e(LogCategory.TRANSLATE, "translate - Request api to translate fail.");
                    reportFinish("_fail_request_api");
                    return null;
                }

                requested = true;
                // Existence is checked right after the request returns. If the callback has not
                // written the file by then, the task ends with "_fail_translated_file_not_found".
                exist = file != null && file.exists();
            }

            if (exist) {
                reportFinish(requested ? "_success_remote" : "_success_local");
                TranslateResult result = new TranslateResult();
                result.success = true;
                return result;
            } else {
                Logger2.e(LogCategory.TRANSLATE, "translate - Translated file not found.");
                reportFinish("_fail_translated_file_not_found");
                return null;
            }
        }

        /**
         * True for draft, outbox and sent mailboxes. In that case the rendered quote is added to
         * the body before hashing, so the cache key covers the quote too.
         */
        private boolean isReaderMode() {
            return account.getMailbox() != null
                   && (account.getMailbox().isDraft() || account.getMailbox().isOutbox()
                           || account.getMailbox().isSent());
        }

        /**
         * Returns one HTML segment, two HTML segments or one plain segment, or null when neither
         * body has text. Example: HTML of length 100 with count 40 gives the full 100 chars first,
         * then the first 40 chars as text with the last 60 as tail.
         */
        private TextSegment[] getSegments() {
            if (message == null) {
                return null;
            }

            String htmlText = message.getNickname();
            String plainText = message.getDisplayName();
            if (isReaderMode()) {
                if (!TextUtils.isEmpty(htmlText)) {
                    htmlText += MessageRenderer.buildQuoteHtml(message, true);
                }
                plainText += MessageRenderer.buildQuoteHtml(message, false);
            }
            if (!TextUtils.isEmpty(htmlText)) {
                // A negative count or one at or past the end means no split. A count of 0 yields
                // an empty prefix, which getSegmentFile rejects.
                if (message.getCount() < 0 || message.getCount() >= htmlText.length()) {
                    TextSegment[] segments = new TextSegment[] { new TextSegment() };
                    segments[0].text = htmlText;
                    segments[0].isHtml = true;
                    return segments;
                } else {
                    TextSegment[] segments = new TextSegment[2];
                    segments[0] = new TextSegment();
                    segments[0].text = htmlText;
                    segments[0].isHtml = true;

                    segments[1] = new TextSegment();
                    segments[1].text = htmlText.substring(0, message.getCount());
                    segments[1].tail = htmlText.substring(message.getCount());
                    segments[1].isHtml = true;
                    return segments;
                }
            } else if (!TextUtils.isEmpty(plainText)) {
                TextSegment[] segments = new TextSegment[] { new TextSegment() };
                segments[0].text = plainText;
                segments[0].isHtml = false;
                return segments;
            }

            return null;
        }

        /**
         * Follows the same text choice as getSegments, but returns a single segment: the whole
         * HTML when noSplit is set or the count is out of range, otherwise only the prefix. When
         * both bodies are empty, a segment with null text is returned and translate rejects it.
         */
        private TextSegment getFirstSegment() {
            if (message == null) {
                return null;
            }

            String htmlText = message.getNickname();
            String plainText = message.getDisplayName();
            if (isReaderMode()) {
                if (!TextUtils.isEmpty(htmlText)) {
                    htmlText += MessageRenderer.buildQuoteHtml(message, true);
                }
                plainText += MessageRenderer.buildQuoteHtml(message, false);
            }
            TextSegment segment = new TextSegment();
            if (!TextUtils.isEmpty(htmlText)) {
                if (noSplit || message.getCount() < 0 || message.getCount() >= htmlText.length()) {
                    segment.text = htmlText;
                } else {
                    segment.text = htmlText.substring(0, message.getCount());
                    segment.tail = htmlText.substring(message.getCount());
                }
                segment.isHtml = true;
            } else if (!TextUtils.isEmpty(plainText)) {
                segment.text = plainText;
            }
            return segment;
        }

        /**
         * Returns the quoteStart reported by QuoteDecorator, or -1 when no quote is found. HTML
         * and plain text pass opposite flags to decorate.
         */
        private int findOffset(String translated, boolean isHtml) {
            DecoratedResult result;
            if (isHtml) {
                result = QuoteDecorator.decorate(translated, false);
            } else {
                result = QuoteDecorator.decorate(translated, true);
            }

            if (result != null && result.found) {
                return result.quoteStart;
            }

            return -1;
        }

        /**
         * The tail is joined back only for HTML. Trailing "</body></html>" is stripped first so
         * the tail lands inside the body; if an empty eldaren_new_quote div is then last, its
         * "</div>" is dropped so the tail goes inside that div.
         */
        private String appendQuote(String translated, boolean isHtml, String tail) {
            String result = translated;
            if (isHtml && !TextUtils.isEmpty(tail)) {
                // The match is case-insensitive, but a fixed number of characters is removed. This
                // works because the suffix has the same length in any case.
                if (result.toLowerCase().endsWith("</body></html>")) {
                    result = result.substring(0, result.length() - "</body></html>".length());
                }
                if (result.toLowerCase().endsWith("<div class=\"eldaren_new_quote\"></div>")) {
                    result = result.substring(0, result.length() - "</div>".length());
                }

                result = result + tail;
            }
            return result;
        }

        /**
         * Only "zh" and "en" get a language name. Any other code inserts an empty string into the
         * success message, while an empty code uses the default success text.
         */
        private void showResultToast(boolean success, String language) {
            if (success) {
                if (TextUtils2.isEmpty(language)) {
                    ToastManager.show(R.string.message_translate_success_default);
                } else {
                    String languageText = "";
                    if ("zh".equalsIgnoreCase(language)) {
                        languageText = AppRuntime.getContext().getResources()
                                .getString(R.string.message_translate_zh);
                    } else if ("en".equalsIgnoreCase(language)) {
                        languageText = AppRuntime.getContext().getResources()
                                .getString(R.string.message_translate_en);
                    }
                    ToastManager.show(AppRuntime.getContext().getResources()
                            .getString(R.string.message_translate_success, languageText));
                }
            } else {
                ToastManager.show(R.string.message_translate_fail);
            }
        }
    }

    /**
     * insertPos is -1 when no quote start was found. translatedText and isHtml are filled only by
     * GET.
     */
    private static class TranslateResult {
        boolean success;
        String translatedText;
        boolean isHtml;
        int insertPos;
    }

    /**
     * tail is set only on a split HTML prefix. It holds the untranslated rest of the body, which
     * is appended back after translation.
     */
    private static class TextSegment {
        String text;
        String tail;
        boolean isHtml;
    }

    /**
     * Returns an empty string for empty input or when SHA1 is unavailable, and callers treat that
     * as failure. getBytes uses the platform default charset, so the hash depends on it.
     */
    private static String sha1Encode(String plain) {
        String result = "";
        if (!TextUtils2.isEmpty(plain)) {
            try {
                MessageDigest digest = java.security.MessageDigest
                        .getInstance("SHA1");
                digest.update(plain.getBytes());
                result = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                // The Base64 characters '+', '=' and '/' are swapped for '-', '_' and '(', so the
                // hash can be used as a file name without creating a path separator.
                result = result.replace('+', '-').replace('=', '_').replace('/', '(');
            } catch (NoSuchAlgorithmException e) {
            }
        }
        return result;
    }

    /**
     * Returns null for a missing file or a directory, and also when reading throws.
     * IOUtils.toString decodes with the platform default charset.
     */
    private static String readFile(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }

        FileInputStream in = null;
        String content = null;
        try {
            in = new FileInputStream(file);
            content = IOUtils.toString(in);
        } catch (IOException ex) {
        } finally {
            IOUtils.closeQuietly(in);
        }
        return content;
    }

    /**
     * Any existing file is deleted and recreated, so the content is replaced rather than appended.
     * The method returns false when createNewFile fails or an IOException occurs.
     */
    private static boolean writeFile(File file, String content) {
        boolean success = false;

        FileOutputStream out = null;
        try {
            if (file.exists()) {
                file.delete();
            }

            if (file.createNewFile()) {
                out = new FileOutputStream(file);
                IOUtils.write(content, out);
                success = true;
            }
        } catch (IOException ignored) {
        } finally {
            IOUtils.closeQuietly(out);
        }
        return success;
    }

    /**
     * Only one method is called per task. onFullResult answers fetchTranslation, and onTextResult
     * answers translateMessage.
     */
    public interface Callback {
        void onFullResult(boolean success, String translatedText, boolean isHtml,
                int insertPos);

        void onTextResult(boolean success, String language);
    }
}
