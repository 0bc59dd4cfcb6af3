/*
 * Turns parsed IMAP data into the app's models. addParts walks a MIME body-part tree depth-first
 * and numbers each leaf with its IMAP section path. It hands each leaf to addBodyPart, where
 * AttachmentDecoder sorts it into an HTML body, a text body or an attachment on the shared
 * SendContext. applyFlags and parseFlagSet map the system flags \Deleted, \Answered, \Seen and
 * \Flagged, matched case-insensitively, onto a MailMessage or a new MessageInfo, and drop any
 * other flag. parseCapabilities folds a CAPABILITY list into a bit mask, and every method is
 * static, sharing only the compiled regex.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.imap.response.BodyPart;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.encoding.AttachmentDecoder.BodyKind;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mime.BodyPartData;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.sync.model.Defaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Capabilities {
    /**
     * Greedy match of everything between the first and last double quote, used to unwrap a quoted
     * file name: "report.pdf" with its quotes becomes report.pdf, while a name without quotes
     * passes through unchanged.
     */
    private static final Pattern QUOTED_PATTERN = Pattern.compile("\"(.*)\"");

    /**
     * Recursive walk where id is null only for the root call. Children are numbered from 1, so the
     * root's second child gets "2" and that child's first child gets "2.1". Multipart containers
     * produce nothing themselves; only leaves reach addBodyPart.
     */
    public static void addParts(SendContext sendContext, BodyPart bodyPart, String id) {
        if (bodyPart.isMultipart()) {
            for (int i = 0; i < bodyPart.getParts().size(); ++i) {
                BodyPart part = bodyPart.getParts().get(i);
                if (id == null) {
                    addParts(sendContext, part, Integer.toString(i + 1));
                }
                else {
                    addParts(sendContext, part, id + "." + (i + 1));
                }
            }
        }
        else {
            String type = null;
            // type stays null when both halves are empty; otherwise it is lowercased with
            // Locale.US, so TEXT/HTML becomes text/html whatever the device locale.
            if (TextUtils2.isEmpty(bodyPart.getType()) && TextUtils2.isEmpty(bodyPart.getSubtype())) {
            }
            else {
                type = String.format("%s/%s", bodyPart.getType(), bodyPart.getSubtype()).toLowerCase(
                        Locale.US);
            }
            String name = null;
            String charset = null;
            String smimeType = null;

            Map<String, String> contentTypeParams = bodyPart.getParams();
            if (contentTypeParams != null) {
                // Keys are compared case-insensitively and the first match for each parameter
                // wins, so a repeated charset keeps its earlier value.
                for (Map.Entry<String, String> entry : contentTypeParams.entrySet()) {
                    String key = entry.getKey();
                    if (name == null && "name".equalsIgnoreCase(key)) {
                        name = entry.getValue();
                    }
                    else
                        if (charset == null && "charset".equalsIgnoreCase(key)) {
                            charset = entry.getValue();
                        }
                        else
                            if (smimeType == null && "smime-type".equalsIgnoreCase(key)) {
                                smimeType = entry.getValue();
                            }
                }
            }

            String contentId = bodyPart.getId();
            String description = bodyPart.getDescription();
            String encoding = bodyPart.getEncoding();
            int estimateSize = (int) bodyPart.getSize();
            String location = bodyPart.getLocation();
            // The disposition "filename" takes precedence over the content type "name"
            String fileName = name;
            Map<String, String> dispositionParams = bodyPart.getExtensionParams();
            // Unlike the content-type loop, this stops at the first filename key; when no filename
            // parameter exists, the content-type name is kept.
            if (dispositionParams != null) {
                for (Map.Entry<String, String> entry : dispositionParams.entrySet()) {
                    String key = entry.getKey();
                    if ("filename".equalsIgnoreCase(key)) {
                        fileName = entry.getValue();
                        break;
                    }
                }
            }

            // A non-multipart root has no path, so it is addressed as section "1", and newId
            // becomes the detect argument of detectBodyKind.
            String newSection = id == null ? "1" : id;
            boolean newId = id == null;

            if (fileName != null) {
                fileName = QUOTED_PATTERN.matcher(fileName).replaceAll("$1");
            }

            addBodyPart(sendContext, new BodyPartData(type, location, smimeType, fileName, description,
                    estimateSize, -1L, newSection, contentId, encoding, charset), newId);
        }
    }

    /**
     * HTML and text bodies are decoded into the context, and every other kind becomes an
     * attachment, marked inline only when detectBodyKind returned Inline.
     */
    private static void addBodyPart(SendContext sendContext, BodyPartData bodyPartData, boolean detect) {
        BodyKind bodyKind = AttachmentDecoder.detectBodyKind(sendContext, bodyPartData, detect);
        switch (bodyKind) {
            case HtmlBody:
                AttachmentDecoder.decodeHtmlBody(sendContext, bodyPartData);
                break;
            case TextBody:
                AttachmentDecoder.decodeTextBody(sendContext, bodyPartData);
                break;
            default:
                sendContext.addAttachment(AttachmentDecoder.createAttachment(bodyPartData, BodyKind.Inline == bodyKind
                        ? true : false));
        }
    }

    /**
     * FLAGGED drives setDeliveryReceipt and SEEN drives setReadReceipt; each is set to false when
     * its flag is absent, so stale values are overwritten.
     */
    public static void applyFlags(MailMessage mailMessage, List<String> flags) {
        List<MessageFlag> messageFlags = parseFlags(flags);
        mailMessage.setDeliveryReceipt(containsFlag(messageFlags, MessageFlag.FLAGGED));
        mailMessage.setReadReceipt(containsFlag(messageFlags, MessageFlag.SEEN));

        // Bit 0x8000 of the attachment count carries the ANSWERED state while the lower bits are
        // kept. With a stored 3, answered gives 0x8003 (32771) and not answered gives 3 again. A
        // null count goes through firstNonNull with 0 as the fallback.
        int extra = Defaults.firstNonNull(mailMessage.getAttachmentCount(), 0);
        boolean answered = containsFlag(messageFlags, MessageFlag.ANSWERED);
        if (answered) {
            mailMessage.setAttachmentCount(extra | 0x8000);
        }
        else {
            mailMessage.setAttachmentCount(extra & ~0x8000);
        }
    }

    private static List<MessageFlag> parseFlags(List<String> flags) {
        List<MessageFlag> messageFlags = new ArrayList<MessageFlag>();
        // Unknown flags, keywords included, are ignored; a flag listed twice is added twice, which
        // containsFlag handles since it only asks for presence.
        for (String s : flags) {
            if (s.equalsIgnoreCase("\\DELETED")) {
                messageFlags.add(MessageFlag.DELETED);
            }
            else
                if (s.equalsIgnoreCase("\\ANSWERED")) {
                    messageFlags.add(MessageFlag.ANSWERED);
                }
                else
                    if (s.equalsIgnoreCase("\\SEEN")) {
                        messageFlags.add(MessageFlag.SEEN);
                    }
                    else
                        if (s.equalsIgnoreCase("\\FLAGGED")) {
                            messageFlags.add(MessageFlag.FLAGGED);
                        }

        }
        return messageFlags;
    }

    /**
     * Enum constants are singletons, so == is an exact match.
     */
    private static boolean containsFlag(List<MessageFlag> flags, MessageFlag flag) {
        for (MessageFlag responseFlag : flags) {
            if (responseFlag == flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names are uppercased before matching, so "idle" counts. Unknown names add nothing, and
     * repeats are harmless because OR is idempotent: ["IDLE", "move", "XYZ"] gives 0x10 | 0x40 =
     * 0x50. AUTH=LOGIN and AUTH-LOGIN both set 0x80.
     */
    public static int parseCapabilities(List<String> capabilities) {
        int flag = 0;
        for (String capability : capabilities) {
            switch (capability.toUpperCase()) {
                case "ID":
                    flag = flag | 0x1;
                    break;
                case "NAMESPACE":
                    flag = flag | 0x2;
                    break;
                case "UIDPLUS":
                    flag = flag | 0x8;
                    break;
                case "STARTTLS":
                    flag = flag | 0x4;
                    break;
                case "IDLE":
                    flag = flag | 0x10;
                    break;
                case "X-GM-EXT-1":
                    flag = flag | 0x20;
                    break;
                case "MOVE":
                    flag = flag | 0x40;
                    break;
                case "AUTH=LOGIN":
                case "AUTH-LOGIN":
                    flag = flag | 0x80;
                    break;
                case "AUTH=PLAIN":
                    flag = flag | 0x100;
                    break;
                case "AUTH=XOAUTH2":
                    flag = flag | 0x200;
                    break;
                case "CONDSTORE":
                    flag = flag | 0x400;
                    break;
            }
        }

        return flag;
    }

    public static MessageInfo parseFlagSet(String uid, List<String> flags) {
        // Returns null rather than an empty MessageInfo when the uid is empty or the flag list is
        // null; an empty list yields a MessageInfo with no flags.
        if (TextUtils2.isEmpty(uid) || flags == null) {
            return null;
        }
        MessageInfo messageInfo = new MessageInfo(uid);

        int len = flags.size();
        for (int i = 0; i < len; i++) {
            String flag = flags.get(i);
            if ("\\DELETED".equalsIgnoreCase(flag)) {
                messageInfo.addFlag(MessageFlag.DELETED);
            }
            else if ("\\ANSWERED".equalsIgnoreCase(flag)) {
                messageInfo.addFlag(MessageFlag.ANSWERED);
            }
            else if ("\\SEEN".equalsIgnoreCase(flag)) {
                messageInfo.addFlag(MessageFlag.SEEN);
            }
            else if ("\\FLAGGED".equalsIgnoreCase(flag)) {
                messageInfo.addFlag(MessageFlag.FLAGGED);
            }
        }

        return messageInfo;
    }
}
