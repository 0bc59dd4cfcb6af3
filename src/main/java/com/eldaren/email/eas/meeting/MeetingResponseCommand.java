/*
 * Builds the WBXML body of a MeetingResponse request that answers one meeting invitation, using
 * the item id, folder id and response code carried in MeetingResponseParams. The params object is
 * fixed at construction and read only when encodeRequest runs, and the command's protocol version
 * at that moment decides whether SendResponse is added.
 */
package com.eldaren.email.eas.meeting;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

/**
 * MeetingResponse request:
 <MeetingResponse>
     <Request>
         <UserResponse/>
         <CollectionId/>
         <RequestId/>
         <SendResponse/>  (protocol version 160 and later)
     </Request>
 </MeetingResponse>
 */
public class MeetingResponseCommand extends Command {

    private final MeetingResponseParams params;

    public MeetingResponseCommand(CommandParams commandParams,
                                  MeetingResponseParams params) {
        super(commandParams);
        this.params = params;
    }

    @Override
    protected String getCommandName() {
        return "MeetingResponse";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        final WbxmlWriter writer = new WbxmlWriter();

        writer.startTag(EasTag.MeetingResponse_MeetingResponse);
        writer.startTag(EasTag.MeetingResponse_Request);

        // The response code goes out as its decimal text, so 3 is written as "3"; the code itself
        // is not range-checked here.
        writer.writeTextTag(EasTag.MeetingResponse_UserResponse, Integer.toString(params.meetingResponse));
        // The mailbox server id becomes CollectionId and the item serverId becomes RequestId.
        writer.writeTextTag(EasTag.MeetingResponse_CollectionId, params.mailboxServerId);
        writer.writeTextTag(EasTag.MeetingResponse_RequestId, params.serverId);

        // SendResponse is an empty element written only for version 160 and up; at 141 the request
        // holds just the three text tags.
        if (getProtocolVersion() >= 160) {
            writer.startTag(EasTag.MeetingResponse_SendResponse).endTag();
        }

        // The two closes end Request and then MeetingResponse, in reverse order of opening.
        writer.endTag();
        writer.endTag();

        writer.flush();
        return writer.toByteArray();
    }

    public static class MeetingResponseParams {
        public final String serverId;
        public final String mailboxServerId;
        public final int meetingResponse;

        public MeetingResponseParams(String serverId, String mailboxServerId, int meetingResponse) {
            this.serverId = serverId;
            this.mailboxServerId = mailboxServerId;
            this.meetingResponse = meetingResponse;
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MeetingResponseCommand: ");
        builder.append(", mailboxServerId:").append(params.mailboxServerId);
        builder.append(", serverId:").append(params.serverId);
        builder.append(", meetingResponse:").append(params.meetingResponse);

        return builder.toString();
    }
}
