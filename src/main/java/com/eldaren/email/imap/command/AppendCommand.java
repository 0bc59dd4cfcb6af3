/*
 * Reads the server's replies to an APPEND until the tagged completion arrives and turns that
 * completion into a result. On OK it returns the appended message's uid when the reply carries an
 * APPENDUID code with at least two data items, and null otherwise. On NO or BAD it logs the raw
 * text and throws the matching exception.
 */
package com.eldaren.email.imap.command;

import com.eldaren.email.imap.ImapConnection;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.response.ConditionResponse;
import com.eldaren.email.imap.response.ConditionResponse.ResponseCode;
import com.eldaren.email.imap.response.ImapResponse;
import com.eldaren.email.imap.response.ResponseStatus;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;

import java.util.List;

public class AppendCommand extends ImapCommand {
    public AppendCommand(ImapConnection connection) {
        super(connection);
    }

    public String readTypedResponse(String tag) throws BadResponseException, NoResponseException {
        ImapResponse response;
        // Untagged replies are read and dropped, and only the reply whose tag equals the one sent
        // ends the loop.
        while (true) {
            response = readResponse();
            if (response.hasTag() && tag.equals(response.getTag())) {
                break;
            }
        }
        String uid = null;
        // The tagged reply is taken to be a ConditionResponse; any other type would throw
        // ClassCastException here.
        ConditionResponse conditionResponse = (ConditionResponse) response;
        ResponseStatus status = conditionResponse.getStatus();
        switch (status) {
            case OK:
                if (conditionResponse.getResponseCode() == ResponseCode.APPENDUID) {
                    // APPENDUID data: uid validity, then the uid of the appended message
                    List<String> data = conditionResponse.getDataList();
                    // With fewer than two items uid stays null, so the caller gets null just as
                    // when no APPENDUID code is present.
                    if (data != null && data.size() >= 2) {
                        String uidValidity = data.get(0);
                        uid = data.get(1);
                    }
                }
                break;

            case NO: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "Append failed : " + text);
                throw new NoResponseException(text);
            }

            case BAD: {
                String text = rawText();
                Logger2.e(LogCategory.IMAP, "Append failed : " + text);
                throw new BadResponseException(text);
            }
        }
        return uid;
    }
}
