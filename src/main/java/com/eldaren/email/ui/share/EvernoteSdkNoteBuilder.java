/*
 * Builds note markup and Resource objects for sharing a message through the Evernote SDK.
 * buildNoteContent parses the HTML and inlines CSS through EnexWriter. It then walks every node
 * depth-first to drop comments, strip attributes and turn images with a matching content id into
 * en-media tags. Each such image, and each non-inline attachment passed to appendResourceTags, is
 * read twice by addResource: once for its MD5, which becomes the en-media hash, and once into a
 * temp file. That file is added as a Resource to the Note passed in, so the Note collects the
 * resources the markup refers to.
 */
package com.eldaren.email.ui.share;

import android.content.pm.PackageManager;
import android.webkit.URLUtil;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

class EvernoteSdkNoteBuilder {

    /**
     * Looks the package up by name; only NameNotFoundException marks the app as absent.
     */
    static boolean isEvernoteInstalled() {
        boolean result = true;

        PackageManager pm = AppRuntime.getContext().getPackageManager();
        try {
            pm.getPackageInfo("com.evernote", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * Follows the same steps as EnexWriter.buildNoteContent, but uses XML output syntax and a div
     * root instead of en-note. Resources for matched images are added to resourceCollector while
     * the nodes are walked.
     */
    static String buildNoteContent(MessageItem message, String html, Note resourceCollector) {

        List<? extends EmailSummary> parts = message.getAttachments();
        Document document = org.jsoup.Jsoup.parse(html);
        EnexWriter.inlineStyleSheets(document);

        // Drops leading children until the first one is an Element.
        while (!(document.childNode(0) instanceof Element)) {
            document.childNode(0).remove();
        }

        processChildNodes(document, parts, resourceCollector);

        // xml output syntax, no pretty printing
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml).indentAmount(0).prettyPrint(false);

        EnexWriter.removeHead(document);

        Element root = document.child(0);
        EnexWriter.clearChildNodes(root);
        root.tagName("div");

        EnexWriter.addHeaderBlock(root, message);

        EnexWriter.styleBody(document);

        return document.toString();
    }

    /**
     * Children that processNode keeps lose their class, id and invalid href attributes, and are
     * then walked in turn; removed comments are not descended into.
     */
    private static void processChildNodes(Node element, List<? extends EmailSummary> summaries, Note collector) {
        for(int index = 0; index < element.childNodes().size(); index++) {
            Node child = element.childNode(index);
            if(!processNode(child, summaries, collector)) {
                cleanAttributes(child);
                processChildNodes(child, summaries, collector);
            } else {
                // the node was removed, so the next one moved to this index
                index--;
            }
        }
    }

    private static void cleanAttributes(Node element) {
        // An href that URLUtil.isValidUrl rejects is dropped; apart from class and id, all other
        // attributes stay.
        if(element.hasAttr("href") && !URLUtil.isValidUrl(element.attr("href"))) {
            element.removeAttr("href");
        }
        element.removeAttr("class");
        element.removeAttr("id");
    }

    /**
     * Returns true only for comment nodes, which it removes. Images, o:p, table and tr nodes are
     * changed in place and are still walked.
     */
    private static boolean processNode(Node element, List<? extends EmailSummary> summaries, Note collector) {
        boolean skipChildren = false;
        if(element.nodeName().equals("#comment")) {
            // remove comment nodes
            element.remove();
            skipChildren = true;
        } else if(element.nodeName().equals("img")) {
            Element imgElement = (Element) element;
            replaceImageTag(imgElement, summaries, collector);
        } else if(element.nodeName().equals("o:p")) {
            // transform <o:p> tags to generic <span>
            ((Element) element).tagName("span");
        } else if(element.nodeName().equals("table")) {
            if(element.hasAttr("height")) {
                element.removeAttr("height");
            }
            if(element.hasAttr("background")) {
                element.removeAttr("background");
            }
        } else if(element.nodeName().equals("tr")) {
            if(element.hasAttr("height")) {
                element.removeAttr("height");
            }
        }

        return skipChildren;
    }

    /**
     * Appends one en-media tag per non-inline Attachment and adds its resource with a generic
     * binary mime type. When reading fails, the tag still gets whatever hash addResource returned,
     * but no resource is added.
     */
    static void appendResourceTags(MessageItem message, StringBuilder builder, Note collector) {
        for(EmailSummary summary : message.getAttachments()) {
            if(summary instanceof Attachment && !summary.isInline()) {
                Attachment attachment = (Attachment) summary;

                builder.append("<en-media hash=\"");
                builder.append(addResource(attachment, collector, true));
                builder.append("\" type=\"application/octet-stream\"/>");
            }
        }
    }

    private static void replaceImageTag(Element imageElement, List<? extends EmailSummary> summaries, Note collector) {
        imageElement.removeAttr("id");
        // skip the src prefix to get the content id
        String src = imageElement.attr("src");
        // A src shorter than the prefix can hold no content id, so the image is left as it is.
        if (src.length() < 4) {
            return;
        }
        String contentUri = src.substring(4);

        // Only the first summary with the same content id is used; unmatched images keep their
        // src.
        for(EmailSummary summary: summaries) {
            if (!contentUri.equals(summary.getContentId())) {
                continue;
            }
            Attachment attachment = (Attachment) summary;
            imageElement.attr("hash", addResource(attachment, collector, false));
            imageElement.attr("type", attachment.getMimeType());
            imageElement.removeAttr("src");
            imageElement.tagName("en-media");

            break;
        }
    }


    /**
     * Opens the attachment twice: first to hash it, then to copy it into a temp file that backs
     * the Resource. On IOException nothing is added; the returned hash is empty if hashing failed,
     * or complete if only the copy failed. With forceMimeType the resource is typed
     * application/octet-stream, matching the tag that appendResourceTags writes.
     */
    private static String addResource(Attachment attachment, Note resourceCollector, boolean forceMimeType) {
        InputStream inputStream =  null;
        byte [] digestData;
        String md5 = "";
        File file;

        try {
            inputStream = EnexWriter.openAttachmentStream(attachment);

            // compute the MD5 hash of the attachment inputStream
            digestData = EnexWriter.md5Digest(inputStream);
            md5 = toHex(digestData);
            // The hashing pass used up the stream, so a fresh one is opened for the copy.
            inputStream.close();

            // copy the attachment into a temp file
            inputStream = EnexWriter.openAttachmentStream(attachment);
            file = writeToTempFile(inputStream);

        } catch (IOException e) {
            Logger2.e(Logger2.LogCategory.SHARE, "Hash or file exception" + e);
            return md5;

        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
        }

        // FileData pairs the digest bytes with the temp file holding the attachment data.
        com.evernote.client.conn.mobile.FileData data = new com.evernote.client.conn.mobile.FileData(digestData, file);

        ResourceAttributes resourceAttributes = new ResourceAttributes();
        resourceAttributes.setFileName(attachment.getFileName());

        Resource resource = new Resource();
        resource.setData(data);
        resource.setMime(forceMimeType ? "application/octet-stream" : attachment.getMimeType());
        resource.setAttributes(resourceAttributes);

        resourceCollector.addToResources(resource);

        return md5;
    }

    private static File writeToTempFile(InputStream inputStream) throws IOException {
        // Creates a new file on every call; only a failed copy deletes it. Both streams are closed
        // before a normal return.
        File file = File.createTempFile("enex", "tmp", new File(PathProvider.getInstance().getTempDirectory()));

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        OutputStream out = new BufferedOutputStream(fileOutputStream, 1024);

        try {
            org.apache.commons.io.IOUtils.copy(inputStream, out);

            inputStream.close();
            out.close();
        } catch (IOException e) {
            org.apache.commons.io.IOUtils.closeQuietly(out);
            file.delete();
            throw e;
        }

        return file;
    }

    /**
     * Uses the same encoding as EnexWriter.toHex: two lowercase hex digits per byte, and an empty
     * string for a null digest.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            int x = b & 0xff;
            if (x < 0x10) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(x));
        }
        return builder.toString();
    }
}
