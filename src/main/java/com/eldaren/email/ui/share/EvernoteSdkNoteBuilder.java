package com.eldaren.email.ui.share;

import android.content.pm.PackageManager;
import android.webkit.URLUtil;

import com.evernote.b.c.g;
import com.evernote.b.c.q;
import com.evernote.b.c.r;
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

import org.jsoup.nodes.f;
import org.jsoup.nodes.h;
import org.jsoup.nodes.k;

/**
 * Builds note content for the Evernote SDK. Every resource referenced by an en-media tag is handed
 * to the collector.
 */
class EvernoteSdkNoteBuilder {

    static boolean isEvernoteInstalled() {
        boolean result = true;

        PackageManager pm = AppRuntime.getContext().getPackageManager();
        try {
            // NameNotFoundException means the com.evernote package is not installed.
            pm.getPackageInfo("com.evernote", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }

        return result;
    }

    static String buildNoteContent(MessageItem message, String html, g resourceCollector) {

        List<? extends EmailSummary> parts = message.getAttachments();
        f document = org.c.a_2.a(html);
        EnexWriter.inlineStyleSheets(document);

        // Drops leading children until the first one is an h.
        while (!(document.b(0) instanceof h)) {
            document.b(0).I();
        }

        processChildNodes(document, parts, resourceCollector);

        // xml output syntax, no pretty printing
        document.e().a(f.a_2.a_3.xml).a(0).a(false);

        EnexWriter.removeHead(document);

        h root = document.a(0);
        EnexWriter.clearChildNodes(root);
        root.b("div");

        EnexWriter.addHeaderBlock(root, message);

        EnexWriter.styleBody(document);

        return document.toString();
    }

    private static void processChildNodes(k element, List<? extends EmailSummary> summaries, g collector) {
        // Size is read on every pass because removals shrink the list.
        for(int index = 0; index < element.D().size(); index++) {
            k child = element.b(index);
            // Only removed nodes skip attribute cleanup and recursion. An img, o:p, table or tr
            // still has its children processed.
            if(!processNode(child, summaries, collector)) {
                cleanAttributes(child);
                processChildNodes(child, summaries, collector);
            } else {
                // the node was removed, so the next one moved to this index
                index--;
            }
        }
    }

    private static void cleanAttributes(k element) {
        // An href is kept only if URLUtil.isValidUrl accepts it, so a relative link such as "#top"
        // loses it.
        if(element.i("href") && !URLUtil.isValidUrl(element.h("href"))) {
            element.j("href");
        }
        element.j("class");
        element.j("id");
    }

    private static boolean processNode(k element, List<? extends EmailSummary> summaries, g collector) {
        boolean skipChildren = false;
        if(element.a().equals("#comment")) {
            // remove comment nodes
            element.I();
            skipChildren = true;
        } else if(element.a().equals("img")) {
            h imgElement = (h) element;
            replaceImageTag(imgElement, summaries, collector);
        } else if(element.a().equals("o:p")) {
            // transform <o:p> tags to generic <span>
            ((h) element).b("span");
        } else if(element.a().equals("table")) {
            if(element.i("height")) {
                element.j("height");
            }
            if(element.i("background")) {
                element.j("background");
            }
        } else if(element.a().equals("tr")) {
            if(element.i("height")) {
                element.j("height");
            }
        }

        return skipChildren;
    }

    static void appendResourceTags(MessageItem message, StringBuilder builder, g collector) {
        for(EmailSummary summary : message.getAttachments()) {
            if(summary instanceof Attachment && !summary.isInline()) {
                Attachment attachment = (Attachment) summary;

                builder.append("<en-media hash=\"");
                // Failed hashing leaves an empty hash here and adds no resource.
                builder.append(addResource(attachment, collector, true));
                // The type matches the mime type forced for these resources in addResource.
                builder.append("\" type=\"application/octet-stream\"/>");
            }
        }
    }

    private static void replaceImageTag(h imageElement, List<? extends EmailSummary> summaries, g collector) {
        imageElement.j("id");
        // skip the src prefix to get the content id
        String contentUri = imageElement.h("src").substring(4);

        for(EmailSummary summary: summaries) {
            if (!contentUri.equals(summary.getContentId())) {
                continue;
            }
            Attachment attachment = (Attachment) summary;
            imageElement.a("hash", addResource(attachment, collector, false));
            imageElement.a("type", attachment.getMimeType());
            imageElement.j("src");
            imageElement.b("en-media");

            break;
        }
    }


    private static String addResource(Attachment attachment, g resourceCollector, boolean forceMimeType) {
        InputStream inputStream =  null;
        byte [] digestData;
        String md5 = "";
        File file;

        try {
            // Opened twice because hashing consumes the first stream and the copy needs a fresh
            // one.
            inputStream = EnexWriter.openAttachmentStream(attachment);

            // compute the MD5 hash of the attachment inputStream
            digestData = EnexWriter.md5Digest(inputStream);
            md5 = toHex(digestData);
            inputStream.close();

            // copy the attachment into a temp file
            inputStream = EnexWriter.openAttachmentStream(attachment);
            file = writeToTempFile(inputStream);

        } catch (IOException e) {
            Logger2.e(Logger2.LogCategory.SHARE, "Hash or file exception" + e);
            // Returns an empty string if hashing failed, or the hash if only the copy failed. In
            // both cases no resource is added.
            return md5;

        } finally {
            org.apache.commons.a.e.a(inputStream);
        }

        com.evernote.client.a.a.c_2 data = new com.evernote.client.a.a.c_2(digestData, file);

        r resourceAttributes = new r();
        resourceAttributes.a(attachment.getFileName());

        q resource = new q();
        resource.a(data);
        resource.a(forceMimeType ? "application/octet-stream" : attachment.getMimeType());
        resource.a(resourceAttributes);

        resourceCollector.a(resource);

        return md5;
    }

    private static File writeToTempFile(InputStream inputStream) throws IOException {
        // Creates a new file on every call; nothing here deletes it. Both streams are closed
        // before returning.
        File file = File.createTempFile("enex", "tmp", new File(PathProvider.getInstance().getTempDirectory()));

        FileOutputStream fileOutputStream = new FileOutputStream(file);
        OutputStream out = new BufferedOutputStream(fileOutputStream, 1024);

        org.apache.commons.a.e.a(inputStream, out);

        inputStream.close();
        out.close();

        return file;
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // Same encoding as EnexWriter, e.g. byte 10 gives "0a". Null gives "".
            int x = b & 0xff;
            if (x < 0x10) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(x));
        }
        return builder.toString();
    }
}
