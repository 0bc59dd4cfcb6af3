/*
 * Parses AirSyncBase elements of an EAS WBXML stream (attachment lists, a message body and a
 * location) into a SendContext, its MailboxInfo or a Location2. Each method reads child tags until
 * the END event, treats a null tag as a parse error and skips children it does not handle.
 * parseBody passes the Data element to parseBodyData. For a type "4" body that is not truncated,
 * parseBodyData replaces the context's attachments with those MessageBuilder finds in the MIME
 * stream, then copies file references back from the earlier list. The optional progress listener
 * is used only on that path.
 */
package com.eldaren.email.eas.response;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.calendar.Location2;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.mime.PartListener;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.mime2.MimeTypes;
import com.eldaren.email.contact.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AirSyncBaseParser extends WbxmlReaderWrapper {
    private final ProgressListener progressListener;

    public AirSyncBaseParser(WbxmlReaderWrapper parser){
        this(parser, null);
    }

    public AirSyncBaseParser(WbxmlReaderWrapper parser, ProgressListener progressListener){
        super(parser);
        this.progressListener = progressListener;
    }

    /**
     * Adds one MessageDetail for each Attachment child that has every required field. An
     * attachment missing a field comes back as null and is dropped instead of being added.
     */
    public void parseAttachments(SendContext context) throws EasParseException, UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse AirSyncBase Attachments");
            }
            switch (eTag) {
                case AirSyncBase_Attachment:
                    MessageDetail attachment = parseAttachment();
                    if(attachment != null) {
                        context.addAttachment(attachment);
                    }
                    break;
                default:
                    skip();
            }
        }
    }

    private MessageDetail parseAttachment() throws EasParseException, UnsupportedEncodingException {
        MessageDetail attachment = null;
        String displayName = null, fileReference = null, estimatedDataSize = null, contentId = null;
        boolean isInline = false;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse AirSyncBase Attachment");
            }
            switch (eTag){
                case AirSyncBase_DisplayName:
                    displayName = readString();
                    break;
                case AirSyncBase_FileReference:
                    fileReference = readString();
                    break;
                case AirSyncBase_EstimatedDataSize:
                    estimatedDataSize = readString();
                    break;
                case AirSyncBase_IsInline:
                    isInline = TextUtils2.contentEquals("1", readString());
                    break;
                case AirSyncBase_ContentId:
                    contentId = readString();
                    break;
                default:
                    skip();
            }
        }
        // An attachment is built only when it has a display name, a size and a file reference;
        // otherwise null is returned. The display name goes to itemKey, the file reference to
        // mimeType, and the MIME type resolved from the display name to parentKey. IsInline "1"
        // gives importance 1, and any other value gives 0.
        if(displayName != null && estimatedDataSize != null && fileReference != null) {
            attachment = new MessageDetail();
            attachment.setBodyPreview("base64");
            // A non-numeric size string makes Long.parseLong throw NumberFormatException here.
            attachment.setContentLength(Long.parseLong(estimatedDataSize));
            attachment.setItemKey(displayName);
            attachment.setMimeType(fileReference);
            attachment.setParentKey(MimeTypes.resolveMimeType(displayName, ""));
            attachment.setImportance(Short.valueOf(isInline ? (short) 1 : (short) 0));
            // An empty or missing ContentId leaves bodyType unset.
            if (!TextUtils2.isEmpty(contentId)) {
                attachment.setBodyType(contentId);
            }
        }
        return attachment;
    }

    /**
     * Tag order matters: Type must come before EstimatedDataSize and Data for them to see it,
     * otherwise bodyType stays "1". EstimatedDataSize stays 0 if absent. For example, Type "4",
     * EstimatedDataSize 5000, Truncated "0" and then Data parse the MIME stream capped at 5000
     * bytes when a listener is set.
     */
    public void parseBody(SendContext context) throws IOException {
        boolean truncated = false;
        MailboxInfo mailbox = context.getMailbox();
        String bodyType = "1";
        int estimatedDataSize = 0;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse AirSyncBase Body");
            }
            switch (eTag){
                case AirSyncBase_Type:
                    bodyType = readString();
                    break;
                case AirSyncBase_EstimatedDataSize:
                    estimatedDataSize = readInt();
                    // The size is stored in trackingStatus for type "2" and in recipientType for
                    // type "1". For other types it is only passed on to parseBodyData.
                    if(bodyType.equals("2")){
                        mailbox.setTrackingStatus(Integer.valueOf(estimatedDataSize));
                    }else if( bodyType.equals("1")){
                        mailbox.setRecipientType(Integer.valueOf(estimatedDataSize));
                    }
                    break;
                case AirSyncBase_Truncated:
                    truncated = TextUtils2.contentEquals("1", readString());
                    // The truncated flag is copied into the mailbox's resolved field as soon as it
                    // is read, before any Data element is handled.
                    mailbox.setResolved(truncated);
                    break;
                case AirSyncBase_Data:
                    parseBodyData(context, bodyType, estimatedDataSize, truncated);
                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Type "2" text goes to smtpAddress and type "4" is read as a stream. The text of any other
     * type goes to legacyDn.
     */
    private void parseBodyData(SendContext context, String bodyType, final int estimatedDataSize, boolean truncated) throws IOException {
        if(bodyType.equals("2")){
            context.getMailbox().setSmtpAddress(readString());
        }else if(bodyType.equalsIgnoreCase("4")){//mime
            InputStream contentStream = readStream();
            if(!truncated){
                // Takes a copy of the attachments parsed earlier from Attachments before the
                // context list is cleared, so their file references can later be copied onto the
                // entries MessageBuilder adds.
                List<MessageDetail> originAttachments = new ArrayList<>(context.getAttachments());
                context.clearAttachments();
                MessageBuilder builder = new MessageBuilder(context, false);
                builder.setSaveAttachments(true);
                if(progressListener != null) {
                    // progressListener is used as a part listener only if it also implements
                    // PartListener.
                    if(progressListener instanceof PartListener){
                        builder.setListener((PartListener) progressListener);
                    }
                    // Without a positive size estimate, the raw stream is parsed without the
                    // LimitedInputStream wrapper.
                    if(estimatedDataSize > 0) {
                        contentStream = new LimitedInputStream(contentStream, 0L,
                                estimatedDataSize, progressListener);
                    }
                }
                builder.parseMessage(contentStream);
                copyFileReferences(context.getAttachments(), originAttachments);
            }
            //notice: dont close stream
            //noinspection StatementWithEmptyBody
            while (contentStream.read() != -1);
            switchPage(2);
        }else{
            context.getMailbox().setLegacyDn(readString());
        }
    }

    /**
     * For each attachment now in the context, looks for earlier entries with the same itemKey and
     * parentKey and copies mimeType only when exactly one matches. Two earlier "a.png" entries
     * with the same parentKey give a count of 2, so nothing is copied.
     */
    private void copyFileReferences(List<MessageDetail> lessRefAttachments,
                                            List<MessageDetail> attachmentWithRef){
        for(MessageDetail attachment : lessRefAttachments){
            MessageDetail same = null;
            int count = 0;
            for(MessageDetail other : attachmentWithRef){
                if(TextUtils2.contentEquals(other.getItemKey(), attachment.getItemKey()) &&
                        TextUtils2.contentEquals(other.getParentKey(), attachment.getParentKey())){
                    same = other;
                    count++;
                }
            }
            if(1 == count){
                attachment.setMimeType(same.getMimeType());
            }
        }
    }

    /**
     * Returns a Location2 even when the element is empty. Numeric fields are read with readDouble,
     * and unexpected children are logged as errors and then skipped.
     */
    public Location2 parseLocation() throws EasParseException, UnsupportedEncodingException {
        Location2 location = new Location2();
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse AirSyncBase Location");
            }
            switch (eTag){
                case AirSyncBase_DisplayName:
                    location.setDisplayName(readString());
                    break;
                case AirSyncBase_Accuracy:
                    location.setAccuracy(readDouble());
                    break;
                case AirSyncBase_Altitude:
                    location.setAltitude(readDouble());
                    break;
                case AirSyncBase_AltitudeAccuracy:
                    location.setAltitudeAccuracy(readDouble());
                    break;
                case AirSyncBase_Annotation:
                    location.setAnnotation(readString());
                    break;
                case AirSyncBase_City:
                    location.setCity(readString());
                    break;
                case AirSyncBase_Country:
                    location.setCountry(readString());
                    break;
                case AirSyncBase_Latitude:
                    location.setLatitude(readDouble());
                    break;
                case AirSyncBase_LocationUri:
                    location.setLocationUri(readString());
                    break;
                case AirSyncBase_Longitude:
                    location.setLongitude(readDouble());
                    break;
                case AirSyncBase_PostalCode:
                    location.setPostalCode(readString());
                    break;
                case AirSyncBase_State:
                    location.setState(readString());
                    break;
                case AirSyncBase_Street:
                    location.setStreet(readString());
                    break;
                default:
                    Logger2.e(Logger2.Category.EAS, "This tag(%s) should not the child element of AirSyncBase_Location",
                            eTag.toString());
                    skip();
            }
        }
        return location;
    }
}
