/*
 * Builds the WBXML body of a MeetingResponse request. The constructor takes the response code,
 * calendar id and request id from a MeetingResponseParams holder, and getRequestBody writes them
 * into one nested element. The overrides here only name the command, flag the body as WBXML and
 * produce its bytes.
 */
package com.eldaren.email.exchange.eas.meetingresponse;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class MeetingResponseCommand extends EasCommand {
    private final int userResponse;

    private final MeetingResponseParams responseParams;

    public MeetingResponseCommand(ValidateParams validateParams, MeetingResponseParams params){
        super(validateParams);
        this.responseParams = params;
        // The response code is copied into its own field once, while the two id strings are still
        // read from the params object when the body is built.
        this.userResponse = responseParams.userResponse;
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
    protected byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        // Opens 519 and, inside it, 521; the three data elements below all sit in 521, and the two
        // end() calls close them innermost first before done() finishes the document.
        s.start(519).start(521);
        // The code is written as its decimal text, so 3 becomes "3".
        s.data(524, Integer.toString(userResponse));
        s.data(518, responseParams.calendarId);
        s.data(520, responseParams.requestId);
        s.end().end().done();
        return s.toByteArray();
    }

    /**
     * Holder whose public fields are final, so one request's values cannot change after
     * construction.
     */
    public static class MeetingResponseParams{
        public final String requestId;
        public final String calendarId;
        public final int userResponse;


        public MeetingResponseParams(String requestId, String calendarId, int userResponse) {
            this.requestId = requestId;
            this.calendarId = calendarId;
            this.userResponse = userResponse;
        }
    }
}
