/*
 * Builds a GetAttachment request that carries the attachment location in the command name rather
 * than in a request body. The location is copied from an AttachmentRange through AttachmentArgs.
 * getCommandName() appends it as the AttachmentName parameter, percent-encoding it first when the
 * protocol version is 121 or lower. The request is not WBXML, and encodeRequest() and
 * getPostData() both return null.
 */
package com.eldaren.email.eas.attachment;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.PercentEncoder;
import com.eldaren.email.eas.itemoperations.FetchAttachmentCommand.AttachmentRange;

public class GetAttachmentCommand extends Command {
    private final String attachmentLocation;

    /**
     * Only the location is kept from args; this command never uses the range numbers.
     */
    public GetAttachmentCommand(Command.CommandParams commandParams, AttachmentArgs args) {
        super(commandParams);
        attachmentLocation = args.location;
    }

    @Override
    protected String getCommandName() {
        String tmp = attachmentLocation;
        // Protocol versions up to 12.1 get the attachment name percent-encoded
        if (getProtocolVersion() <= 121) {
            tmp = encodeAttachmentName(tmp);
        }
        return "GetAttachment&AttachmentName=" + tmp;
    }

    protected String getPostData() {
        return null;
    }

    @Override
    public boolean isWbxmlRequest() {
        return false;
    }

    @Override
    public byte[] encodeRequest() {
        return null;
    }

    static String encodeAttachmentName(String attachmentLocation) {
        AttachmentNameEncoder encoder = new AttachmentNameEncoder();
        // A capacity of length plus 16 leaves room for a few escapes before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(attachmentLocation.length() + 16);
        encoder.encode(sb, attachmentLocation);
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("GetAttachmentCommand: attachmentLocation:%s",
                attachmentLocation);
    }

    public static class AttachmentArgs {
        public final String location;
        public AttachmentArgs(AttachmentRange attachmentRange) {
            this.location = attachmentRange.getLocation();
        }
    }

    private static class AttachmentNameEncoder extends PercentEncoder {
        @Override
        protected boolean isSafeChar(char ch) {
            // This override reports only these four characters as safe; PercentEncoder decides how
            // every other character is written.
            return ch == '_' || ch == ':' || ch == '/' || ch == '.';
        }
    }
}
