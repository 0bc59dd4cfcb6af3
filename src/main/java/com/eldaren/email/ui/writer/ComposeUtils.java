/*
 * Static helpers for the compose screen: parsing and showing addresses, scroll offsets for the
 * recipient field, a one-off layout transition when a view leaves the window, contact-picker
 * results, quoted reply text, cleanup of temp attachment files and rewriting cid: image sources in
 * HTML. Every address helper goes through EmailAddress.parseLenient, so all of them handle odd
 * input the same way. buildQuotedText relies on buildReplyHeader, which needs
 * AppRuntime.getContext() to return a usable Context for string resources. removeViewFromWindow
 * calls suppressLayoutTransition before removeView so that the removal runs under the temporary
 * transition.
 */
package com.eldaren.email.ui.writer;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.ui.select.ContactItem;
import com.eldaren.email.mime.EmailAddress;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeUtils {

    /**
     * Trims first so surrounding whitespace never reaches the lenient parser; a null string throws
     * NullPointerException from trim.
     */
    static String formatAddresses(String addresses) {
        return EmailAddress.formatAddresses(EmailAddress.parseLenient(addresses.trim(), true));
    }

    /**
     * Same trim-then-parse path as formatAddresses, but returns the parsed array instead of a
     * formatted string.
     */
    static EmailAddress[] parseAddresses(String addresses) {
        return EmailAddress.parseLenient(addresses.trim(), true);
    }

    /**
     * Moves y up by half the focused view's height and clamps at 0: y 300 with height 100 gives
     * 250, while y 30 gives max(-20, 0) = 0.
     */
    static int centerOffset(View currentRcptFocusView, int y) {
        return Math.max(y - currentRcptFocusView.getHeight() / 2, 0);
    }

    /**
     * Puts a fresh LayoutTransition on parent and, when the first transition it runs ends,
     * restores whatever transition parent had before, which may be null. It must be called before
     * the layout change it is meant for; a null parent does nothing.
     */
    public static void suppressLayoutTransition(final ViewGroup parent) {
        if (parent == null) {
            return;
        }

        final LayoutTransition previous = parent.getLayoutTransition();
        final LayoutTransition transition = new LayoutTransition();
        transition.addTransitionListener(new LayoutTransition.TransitionListener()
        {
            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
            {
                // Removing the listener first stops later transitions on this object from
                // restoring previous a second time.
                transition.removeTransitionListener(this);
                parent.setLayoutTransition(previous);
            }
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
            {
            }
        });
        parent.setLayoutTransition(transition);
    }

    static void removeViewFromWindow(Activity activity, View view) {
        if (view == null) {
            return;
        }
        // The decor view is the window's root, so only views added directly to it are removed; a
        // null activity leaves the view where it is.
        ViewGroup contentView = activity == null ? null : (ViewGroup)activity.getWindow().getDecorView();
        if (contentView != null) {
           suppressLayoutTransition(contentView);
            contentView.removeView(view);
        }
    }


    /**
     * Flattens the members of every ContactItem in the picker result into one array; returns null
     * when the extra is absent and an empty array when the list is empty.
     */
    static EmailAddress[] getContactAddresses(Intent data) {
        List<ContactItem> contacts = data.getParcelableArrayListExtra("com.eldaren.email.ui.select.ContactData");
        if (contacts == null) {
            return null;
        }

        List<EmailAddress> result = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            result.addAll(contacts.get(i).getMembers());
        }
        return result.toArray(new EmailAddress[0]);
    }

    /**
     * Returns null for a null item and an empty string when the item has no Recipient. Otherwise
     * it builds two newlines, the reply header and then one body line. The recipient's nickname is
     * read as HTML and takes priority; the display name is used as plain text only when the
     * nickname is empty.
     */
    static String buildQuotedText(MessageItem item) {
        if (item == null) {
            return null;
        }
        Recipient r = item.getRecipient();
        if (r == null) {
            return "";
        }
        // checkNotNull cannot fail here, because item was already checked for null, which is the
        // only case where buildReplyHeader returns null.
        String header = Preconditions.checkNotNull(buildReplyHeader(item));
        StringBuilder quoted = new StringBuilder();
        quoted.append("\n\n").append(header);
        String bodyHtml = r.getNickname();
        String bodyBriefText = r.getDisplayName();
        if (!TextUtils.isEmpty(bodyHtml)) {
            // Html.fromHtml turns the markup into text; the lazy regex then removes any remaining
            // <!-- ... --> runs one pair at a time, so the text between two comments is kept.
            String body = Html.fromHtml(r.getNickname()).toString();
            quoted.append("\n").append(body.replaceAll("<!--.*?-->", ""));
        } else if (!TextUtils.isEmpty(bodyBriefText)) {
            quoted.append("\n").append(bodyBriefText);
        }
        return quoted.toString();
    }

    /**
     * The basic-fields template takes from, the formatted date and the joined Bcc configs (empty
     * string if null). A cc line is added only when cc is non-empty, and the subject line always
     * comes last.
     */
    public static String buildReplyHeader(MessageItem item) {
        if (item == null) {
            return null;
        }
        String from = EmailAddress.join(item.getFromConfigs());
        String to = EmailAddress.join(item.getBccConfigs());
        String cc = EmailAddress.join(item.getCcConfigs());
        Context context = AppRuntime.getContext();
        // The date pattern comes from a string resource, so its layout follows the localized
        // resources; the timestamp is read as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.message_compose_intro_date));
        Date sentDate = new Date(item.getTimestamp());
        String date = sdf.format(sentDate);
        String subject = item.getSubject();

        String header = context.getString(R.string.message_compose_reply_fwd_header_basic_fields, from, date,
            to == null ? "" : to);
        StringBuilder sb = new StringBuilder(header);
        if (!TextUtils.isEmpty(cc)) {
            sb.append(context.getString(R.string.message_compose_reply_fwd_header_cc, cc));
        }
        sb.append(context.getString(R.string.message_compose_reply_fwd_header_subject, subject));
        return sb.toString();
    }

    static void deleteCachedFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            Uri targetUri = Uri.parse(filePath);
            if ("file".equalsIgnoreCase(targetUri.getScheme())) {
                String path = targetUri.getPath();
                File tempAttachmentDir = AttachmentUtils.getTempAttachmentDir();
                if (tempAttachmentDir != null) {
                    try {
                        // Deletes only a file: URI path for which FileUtils.directoryContains
                        // returns true, given the temp attachment directory. An IOException leaves
                        // the file in place.
                        if (org.apache.commons.io.FileUtils.directoryContains(tempAttachmentDir, new File(path))) {
                            new File(path).delete();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Lists each parsed address by its personal name when it has one and by its bare address
     * otherwise, separated by ", ". A personal name Ann followed by a bare b@y gives "Ann, b@y",
     * and input that yields no addresses gives "". Unlike formatAddresses, this method does not
     * trim the input.
     */
    static CharSequence joinAddresses(String addresses) {
        EmailAddress[] addrs = EmailAddress.parseLenient(addresses, true);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (EmailAddress address : addrs) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            if (address.getPersonal() == null) {
                sb.append(address.getAddress());
            } else {
                sb.append(address.getPersonal());
            }
        }
        return sb.toString();
    }

    /**
     * Rewrites the src of each img tag whose value is cid:<id> when an inline attachment has that
     * content id. It uses the attachment's content URI first and falls back to a base64 data: URI
     * of the part's bytes. With no inline attachments the HTML is returned unchanged.
     */
    static String inlineCidImages(String htmlBlock, List<Draft.Attachment> embeddedAttachments) {
        // Map of content ids to inline attachments
        Map<String, EmailSummary> cidBlocks = new HashMap<>(10);
        if (embeddedAttachments != null) {
            for (Draft.Attachment a : embeddedAttachments) {
                EmailSummary embeddedAttachment = a.getPart();
                if (embeddedAttachment.isInline()) {
                    // A later inline part with the same content id replaces the earlier one in the
                    // map.
                    cidBlocks.put(embeddedAttachment.getContentId(), embeddedAttachment);
                }
            }
        }
        if (cidBlocks.size() == 0) {
            return htmlBlock;
        }

        // Find cid references in img tags and replace them with a content URI or inline data
        // Group 1: the img tag up to and including the equals sign of the src attribute
        // Group 2: the value in the src property, including cid, but without the quotes
        // Group 3: the body of the cid
        Pattern pattern = Pattern.compile("(<\\s*img(?:[^>]*)?\\s+src\\s*=)\\s*\"(cid:([^\"]*))\"",
            Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(htmlBlock);
        StringBuffer sb = new StringBuffer();
        // A match whose cid is unknown, or whose part has neither a URI nor bytes, gets no
        // appendReplacement call. Its original text is then copied through unchanged by the next
        // appendReplacement or by appendTail.
        while (m.find()) {
            String cidReference = m.group(3);
            EmailSummary embeddedSummary = cidBlocks.get(cidReference);
            if (embeddedSummary != null) {
                Uri contentUri = AttachmentUris.getAttachmentUriWithFallback(embeddedSummary);
                byte[] bytes = embeddedSummary.getContentBytes();
                if (contentUri != null) {
                    // Opening quote, Content URI and ending quote
                    m.appendReplacement(sb, "$1" + '"' + contentUri + '"');
                } else if (bytes != null && bytes.length > 0) {
                    // A part of type image/png becomes src="data:image/png;base64,..."; NO_WRAP
                    // keeps the base64 on one line, so the attribute has no line breaks.
                    String data = "data:" + embeddedSummary.getMimeType()
                        + ";base64," + Base64.encodeToString(embeddedSummary.getContentBytes(), Base64.NO_WRAP);
                    m.appendReplacement(sb, "$1" + '"' + data + '"');
                }
            }
        }
        // Copies everything after the last replaced match; without it the HTML would be cut off
        // there.
        m.appendTail(sb);
        return sb.toString();
    }
}
