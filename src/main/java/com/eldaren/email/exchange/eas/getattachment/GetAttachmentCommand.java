/*
 * Builds a GetAttachment request whose attachment name travels in the URL query rather than in a
 * body, so it supplies no request body, no extra query and reports a non-WBXML request. The name
 * comes from FetchAttachmentParams through GetAttachmentParams. For protocol versions 12.1 and
 * below it is escaped through a UriCodec subclass whose own safe characters are underscore, colon,
 * slash and dot.
 */
package com.eldaren.email.exchange.eas.getattachment;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.UriCodec;
import com.eldaren.email.exchange.eas.itemoperations.FetchAttachmentCommand.FetchAttachmentParams;

public class GetAttachmentCommand extends EasCommand {
    private final String attachmentName;

    public GetAttachmentCommand(EasCommand.ValidateParams validateParams, GetAttachmentParams param) {
        super(validateParams);
        attachmentName = param.attachmentName;
    }

    @Override
    protected String getCommandName() {
        String output = attachmentName;
        // Up to protocol version 12.1 the attachment name is encoded here
        if (getNumericVersion() <= 12.1) {
            output = encodeAttachmentName(output);
        }
        return "GetAttachment&AttachmentName=" + output;
    }

    @Override
    protected String getExtraQuery() {
        return null;
    }

    @Override
    public boolean isWbxmlRequest() {
        return false;
    }

    @Override
    protected byte[] getRequestBody() {
        return null;
    }

    static String encodeAttachmentName(String name) {
        AttachmentNameEncoder encoder = new AttachmentNameEncoder();
        // A capacity of the name length plus 16 leaves room for a few escape sequences before the
        // builder has to grow.
        StringBuilder builder = new StringBuilder(name.length() + 16);
        encoder.appendEncoded(builder, name);
        return builder.toString();
    }

    static class AttachmentNameEncoder extends UriCodec {
        @Override
        protected boolean isSafeChar(char c) {
            // Only these four marks are added as safe by this subclass; how all other characters
            // are treated is decided by UriCodec.appendEncoded.
            return c == '_' || c == ':' || c == '/' || c == '.';
        }
    }

    public static class GetAttachmentParams {
        public final String attachmentName;

        public GetAttachmentParams(FetchAttachmentParams params) {
            this.attachmentName = params.getAttachmentName();
        }
    }
}
