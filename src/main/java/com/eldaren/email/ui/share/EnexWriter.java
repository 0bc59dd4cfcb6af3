/*
 * Turns a mail message and its HTML body into an ENEX export file for a note. buildEnexFile first
 * converts the HTML into note markup through buildNoteContent. That step inlines style sheets,
 * replaces inline images that match an attachment by en-media tags keyed by the MD5 of the
 * attachment data, and prepends a header block. The title, tag, base64 resources and markup are
 * then streamed into a temp file. Text goes through a Writer, but resource bytes go straight to
 * the buffered stream beneath it, so the Writer is flushed before each raw write. A single static
 * temp file is shared between calls, and each build deletes the previous one.
 */
package com.eldaren.email.ui.share;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.codec.Base64OutputStream;
import com.eldaren.email.contact.HtmlUtils;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.ui.writer.ComposeUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class EnexWriter {
    /**
     * Most recent file built by buildEnexFile; it stays on disk until the next build deletes it
     * and replaces this reference.
     */
    private static File tempFile = null;

    /**
     * The content is built first because it reads and hashes every attachment that an image
     * matches. The parts are then written in a fixed order: XML prologue, title, tag, resources,
     * then the CDATA note body with optional media references. With addMimeTag false, non-inline
     * attachments are left out entirely. The returned file is the one now held in tempFile.
     */
    static File buildEnexFile(MessageItem message, String html, boolean addMimeTag) throws IOException {
        final String content = buildNoteContent(message, html);

        File tempDir = new File(PathProvider.getInstance().getTempDirectory());
        // A failed delete is only logged, and the build goes on with a new file.
        if (tempFile != null && tempFile.exists()) {
            if (!tempFile.delete()) {
                Logger2.e(Logger2.LogCategory.SHARE, "Delete file " + tempFile.getName() + " failed.");
            }
        }

        tempFile = File.createTempFile("enex", "tmp", tempDir);

        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        BufferedOutputStream out = new BufferedOutputStream(fileOutputStream, 1024);
        // Text goes through this Writer, but resource data is written to out directly, so the
        // Writer must be flushed before any raw write to keep both in order.
        Writer writer = new OutputStreamWriter(out);

        // Collects the MD5 hex hashes of non-inline attachments; since it is a set, attachments
        // with identical bytes yield a single entry.
        HashSet<String> hashSet = new HashSet<String>();
        String enex = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<!DOCTYPE en-export SYSTEM \"http://xml.evernote.com/pub/evernote-export2.dtd\">\n" + "<en-export>\n" + "\t<note>";
        writer.append(enex);

        writeTitle(writer, message.getSubject());
        writeTag(writer, AppRuntime.getContext().getString(R.string.share_evernote_tag));
        writeAttachments(writer, out, message, hashSet, addMimeTag);

        writer.append("<content>\n" + "\t\t\t<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");

        writer.append(content);

        // References for non-inline attachments come after the note body; inline images were
        // already turned into en-media tags inside it.
        if (addMimeTag) {
            writeMediaRefs(writer, hashSet);
        }

        writer.append("]]>\n" + "\t\t</content>");
        writer.append("</note>\n" + "</en-export>");

        // Flushing the Writer also flushes out, so every byte written so far reaches the file
        // before it is returned.
        writer.flush();
        fileOutputStream.flush();

        return tempFile;
    }

    private static void writeTag(Writer writer, String tagName) throws IOException {
        writer.append("<tag>");
        writer.append(tagName);
        writer.append("</tag>");
    }

    /**
     * Each hash becomes an en-media tag with a generic binary type; the set has no defined order,
     * so tag order can differ between runs.
     */
    private static void writeMediaRefs(Writer writer, HashSet<String> mediaRefs) throws IOException {
        for (String ref : mediaRefs) {
            writer.append("<en-media hash=\"");
            writer.append(ref);
            writer.append("\" type=\"application/octet-stream\"/>\n");
        }
    }

    /**
     * Only Attachment instances are written. Inline ones are always written as resources.
     * Non-inline ones are written, and their hash collected, only when addMimeTag is true;
     * otherwise they are skipped. Hashing reads the attachment once, and writeResource reads it a
     * second time.
     */
    private static void writeAttachments(Writer writer, OutputStream out, MessageItem message, HashSet<String> updateHashSet, boolean addMimeTag) throws IOException {
        for (EmailSummary summary : message.getAttachments()) {
            if(summary instanceof Attachment) {
                if (!summary.isInline()) {
                    if (addMimeTag) {
                        String hash = computeHash((Attachment) summary);
                        updateHashSet.add(hash);
                    } else {
                        continue;
                    }
                }

                // The inline flag is passed as the mime switch, so only inline resources get a
                // mime element.
                writeResource(writer, out, (Attachment) summary, summary.isInline());
            }
        }
    }

    private static void writeResource(Writer writer, OutputStream out, Attachment summary, boolean addMimeTag) throws IOException {
        if (summary != null) {
            writer.append("<resource>");
            writer.append("<data encoding=\"base64\">");
            // This flush puts the opening tags into out ahead of the base64 bytes that
            // writeResourceData writes to out directly.
            writer.flush();

            writeResourceData(summary, out);

            writer.append("</data>\n");
            if (addMimeTag) {
                writer.append("<mime>");
                writer.append(summary.getMimeType());
                writer.append("</mime>");
            }

            writer.append("<resource-attributes><file-name>");
            final String fileName = summary.getFileName();
            // File names are HTML-escaped so they stay valid inside the XML.
            writer.append(fileName != null ? TextUtils.htmlEncode(fileName) : null);
            writer.append("</file-name></resource-attributes>\n");

            writer.append("</resource>\n");
        }
    }

    /**
     * Streams the attachment as base64 into out. Any exception during the copy is printed and
     * swallowed, leaving the data element with whatever was already written. Once the stream is
     * open, the input is closed and the pooled buffer returned in every case. An attachment that
     * cannot be opened throws before the buffer is taken.
     */
    private static void writeResourceData(Attachment summary, OutputStream out) throws IOException {
        InputStream inputStream = openAttachmentStream(summary);

        byte[] buffer = SharedBufferPool.getDefaultBuffer();
        try {
            final Base64OutputStream base64OutputStream = new Base64OutputStream(out, 20);
            org.apache.commons.io.IOUtils.copyLarge(inputStream, base64OutputStream, buffer);
            base64OutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            SharedBufferPool.returnBuffer(buffer);
        }
    }

    private static void writeTitle(Writer writer, String title) throws IOException {
        // A null subject writes no title element; the Writer is flushed either way.
        if (title != null) {
            writer.append("<title>");
            writer.append(TextUtils.htmlEncode(title));
            writer.append("</title>\n");
        }

        writer.flush();
    }

    /**
     * Parses the HTML, inlines the CSS rules, swaps images whose src matches an attachment content
     * id for en-media tags, and strips class from every element. The head is then removed, the
     * root html element loses all attributes and becomes en-note, and the header block goes at its
     * top. Finally body turns into a plain div. Hashing the images reads attachment data, hence
     * the IOException.
     */
    private static String buildNoteContent(MessageItem message, String html) throws IOException {

        List<? extends EmailSummary> parts = message.getAttachments();
        Document document = org.jsoup.Jsoup.parse(html);
        inlineStyleSheets(document);
        for(Element element : document.getAllElements()) {
            if(element.tagName().equals("img")) {
                replaceImageTags(element, parts);
            }

            element.removeAttr("class");
        }

        // turn off pretty printing
        document.outputSettings().indentAmount(0).prettyPrint(false);

        removeHead(document);

        // child counts only elements, so a doctype node does not shift this; index zero is the
        // html element that jsoup always creates.
        Element root = document.child(0);
        clearChildNodes(root);
        root.tagName("en-note").attr("style", "word-wrap: break-word; -webkit-nbsp-mode: space; -webkit-line-break: after-white-space;");

        addHeaderBlock(root, message);

        styleBody(document);


        return document.toString();
    }

    /**
     * Builds a div holding an open-in-app link, one paragraph per header line and a closing hr,
     * then puts it first in root. When buildReplyHeader returns null nothing is inserted, not even
     * the link.
     */
    static void addHeaderBlock(Element root, MessageItem message) {
        Element divTag = new Element("div");

        final Element openInApp = new Element("a").attr("href", buildAppLink(message)).text(AppRuntime.getContext().getString(R.string.share_evernote_open_eldaren));
        divTag.appendChild(openInApp);

        String header = ComposeUtils.buildReplyHeader(message);
        if(header != null) {
            final String[] split = header.split("\\n");
            for(String item : split) {
                StringTokenizer tokenizer = new StringTokenizer(item, "<>");
                Element pTag = new Element("p");
                while(tokenizer.hasMoreElements()) {
                    // A line without brackets has a single token, so the whole line goes to
                    // appendTextWithEmails, which links any plain address it finds. An empty line
                    // yields an empty paragraph.
                    if(tokenizer.countTokens() == 1) {
                        appendTextWithEmails(item, pTag);
                        break;
                    }

                    pTag.appendText(tokenizer.nextToken());
                    if(tokenizer.hasMoreElements()) {
                        pTag.appendText("<");
                        String email = tokenizer.nextToken();
                        final Element link = new Element("a").attr("href", "mailto:" + email).text(email);
                        pTag.appendChild(link);
                        pTag.appendText(">");
                    }
                }

                divTag.appendChild(pTag);
            }

            final Element breakTag = new Element("hr");
            divTag.appendChild(breakTag);

            root.insertChildren(0, divTag);
        }
    }

    /**
     * Without a message id the link only opens the app. Otherwise it carries the account address
     * and the message id as query parameters, which Uri.Builder encodes.
     */
    private static String buildAppLink(MessageItem message) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("9mail");

        final String messageId = message.getMessageId();
        if(messageId == null) {
            builder.authority("open_eldaren");
        } else {
            final String emailAddress = message.getAccount().getEmailAddress();
            builder.authority("open_message").appendQueryParameter("email_address", emailAddress)
                    .appendQueryParameter("messageId", messageId);
        }

        return builder.toString();
    }

    private static void appendTextWithEmails(String item, Element pTag) {
        final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(item);
        int appendedIndex = 0;
        while(matcher.find()) {
            String email = matcher.group();
            int curIndex = matcher.start();
            pTag.appendText(item.substring(appendedIndex, curIndex));
            final Element link = new Element("a").attr("href", "mailto:" + email).text(email);
            pTag.appendChild(link);

            // Moves past the match so the next gap of plain text is copied from the right
            // position.
            appendedIndex = curIndex + email.length();
        }

        pTag.appendText(item.substring(appendedIndex));
    }

    /**
     * Each body element keeps its children but loses all attributes and becomes a div; tagName
     * returns the same element, so newBody is element itself.
     */
    static void styleBody(Document document) {
        for(Element element : document.select("body")) {
            clearChildNodes(element);
            Element newBody = element.tagName("div");
            newBody.attr("style", "text-justify-trim:punctuation;");
        }
    }

    static void removeHead(Document document) {
        for(Element element : document.select("head")) {
            element.remove();
        }
    }

    /**
     * Only the first summary whose content id equals the src tail is used, and that summary is
     * cast to Attachment. Without a match the image keeps its src and only loses its id.
     */
    private static void replaceImageTags(Element imageElement, List<? extends EmailSummary> summaries) throws IOException {
        imageElement.removeAttr("id");
        // skip the src prefix to get the content id
        String contentUri = imageElement.attr("src").substring(4);

        for(EmailSummary summary: summaries) {
            if (!contentUri.equals(summary.getContentId())) {
                continue;
            }

            // The hash is computed the same way as the hashes collected in writeAttachments:
            // lowercase MD5 hex of the attachment bytes.
            imageElement.attr("hash", computeHash((Attachment) summary));
            imageElement.attr("type", summary.getMimeType());
            imageElement.removeAttr("src");
            imageElement.tagName("en-media");

            break;
        }
    }

    /**
     * Opens the attachment and returns its MD5 as hex; md5Digest reads the stream to its end.
     */
    private static String computeHash(Attachment summary) throws IOException {
        InputStream inputStream = openAttachmentStream(summary);

        return toHex(inputStream);
    }

    /**
     * Prefers in-memory bytes. Otherwise it resolves the content URI to a local file, read through
     * SecurityFacade.wrapInput, or asks PathProvider to open the URI. An empty URI, or a null
     * stream from PathProvider, ends in FileNotFoundException. The caller owns the returned
     * stream.
     */
    static InputStream openAttachmentStream(Attachment summary) throws FileNotFoundException {
        InputStream inputStream;
        if (summary.getContentBytes() != null) {
            inputStream = new ByteArrayInputStream(summary.getContentBytes());
        } else {
            if (TextUtils.isEmpty(summary.getContentUri())) {
                throw new FileNotFoundException();
            }

            final File file = AttachmentFiles.getFileForUri(summary.getContentUri());
            if (file != null) {
                inputStream = new FileInputStream(file);
                inputStream = SecurityFacade.getInstance().wrapInput(inputStream);
            } else {
                inputStream = PathProvider.getInstance().openInputStream(summary.getContentUri());
            }

            if (inputStream == null) {
                throw new FileNotFoundException();
            }
        }

        return inputStream;
    }

    /**
     * Each byte becomes two lowercase hex digits, so an MD5 gives 32 characters. Byte -1 masks to
     * 255 and gives "ff"; byte 10 gets a leading zero and gives "0a". An empty string stands for
     * an unavailable digest.
     */
    private static String toHex(InputStream inputStream) throws IOException {
        byte[] bytes = md5Digest(inputStream);
        if (bytes == null) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();

            for (byte b : bytes) {
                int value = b & 255;
                if (value < 16) {
                    builder.append('0');
                }

                builder.append(Integer.toHexString(value));
            }

            return builder.toString();
        }
    }

    /**
     * Returns null when the runtime lacks MD5. Otherwise it reads in 1024-byte chunks until the
     * end of the stream and leaves the stream open.
     */
    static byte[] md5Digest(InputStream inputStream) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsa) {
            Logger2.e(Logger2.LogCategory.SHARE, "MD5 algorithm not found.");
            return null;
        }

        byte[] buffer = new byte[1024];

        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }

        return digest.digest();
    }

    /**
     * Removes every attribute of element through the attribute iterator; child nodes are left as
     * they are.
     */
    static void clearChildNodes(Element element) {
        for (Iterator<org.jsoup.nodes.Attribute> iterator = element.attributes().iterator(); iterator.hasNext(); ) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Copies each CSS rule in a style element into the style attribute of the elements its
     * selector matches, then removes the style element. Tokens keep the braces, so "p{color:red}"
     * gives "p", "{", "color:red" and "}". A rule therefore spans four tokens, or three when it is
     * empty.
     */
    static void inlineStyleSheets(Document document) {
        for(Element element : document.select("style")) {
            // Element zero of getAllElements is the style element itself; its data is the raw CSS,
            // and newlines are dropped before tokenising.
            String styles = element.getAllElements().get(0).data().replaceAll("\n", "").trim();
            StringTokenizer tokenizer = new StringTokenizer(styles, "{}", true);
            // The loop stops when at most one token is left, so a trailing selector with no braces
            // is ignored.
            while(tokenizer.countTokens() > 1) {
                String key = tokenizer.nextToken();
                // A stray opening brace is skipped together with the token after it.
                if(key.equals("{")) {
                    tokenizer.nextToken();
                    continue;
                }
                if(key.contains("/*")) {
                    key = stripCssComments(key);
                }
                tokenizer.nextToken();
                String values = tokenizer.nextToken();
                // For "p{}" the token after the brace is the closing brace, so the rule has no
                // declarations and there is no further brace to consume.
                if(values.equals("}")) {
                    values = "";
                } else {
                    tokenizer.nextToken();
                }

                try{
                    // An invalid selector makes select throw; the catch below skips only that
                    // rule.
                    for(Element elementWithStyle : document.select(key)) {
                        String oldStyles = elementWithStyle.attr("style");
                        String newStyles = oldStyles.length() > 0 ? mergeStyle(oldStyles, values) : values;

                        elementWithStyle.attr("style", newStyles);
                    }
                } catch(Exception e) {
                    // skip this rule on failure
                }
            }

            element.remove();
        }
    }

    /**
     * Puts the rule's declarations before the existing inline ones, so inline declarations come
     * last and win. For example, old "color:blue" and rule "color:red" give
     * "color:red;color:blue".
     */
    private static String mergeStyle(String oldStyles, String values) {
        oldStyles = oldStyles.trim();
        if(!values.endsWith(";")) {
            values += ";";
        }

        return values + oldStyles;
    }

    private static String stripCssComments(final String key) {
        StringBuilder sb = new StringBuilder(key);
        int start = key.indexOf("/*");
        int end = key.indexOf("*/");
        sb.delete(start, end + 2);
        return sb.toString();
    }

    /**
     * Takes the body from the message's recipient object and uses its nickname as the HTML. When
     * the nickname is null, empty or the text "null", the escaped display name is wrapped in a
     * minimal html and body instead. A missing recipient gives an empty string.
     */
    static String getBodyHtml(MessageItem message) {
        final Recipient body = message.getRecipient();
        if (body == null) {
            Logger2.e(Logger2.LogCategory.SHARE, "body not found");
            return "";
        } else {
            String bodyHtml = body.getNickname();
            if (bodyHtml == null || bodyHtml.equals("null") || bodyHtml.length() == 0) {
                bodyHtml = "<html><body>" + HtmlUtils.escapeHtml(body.getDisplayName()) + "</body></html>";
            }

            return bodyHtml;
        }
    }
}
