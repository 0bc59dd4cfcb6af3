/*
 * Reads a SmartReply reply. The root must be SmartReply, and at most its first child is examined.
 * A Status child is turned into an exception by CommonStatus.fromCode and thrown; any other child
 * is logged and skipped. The response is always closed, and parsing without a status returns
 * false.
 */
package com.eldaren.email.eas.compose;

import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.UnsupportedEncodingException;

public class SmartReplyResponse extends WbxmlReaderWrapper {
    public SmartReplyResponse(HttpConnection connection){
        super(connection);
    }
    public boolean parseResponse() throws EasStatusException, EasException2.EasParseException, UnsupportedEncodingException {
        try {
            expectTag(EasTag.ComposeMail_SmartReply);
            // When SmartReply has no children, parsing ends quietly.
            if (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    // An unmapped child tag counts as a parse failure, which the catch logs before
                    // rethrowing.
                    throw new EasException2.EasParseException("the eas tag is null when parse SmartReply");
                }

                switch (tag) {
                    case ComposeMail_Status:
                        // No status value returns from here; the converted exception is thrown,
                        // skipping logParseFailure but not closeResponse.
                        throw CommonStatus.fromCode(readInt());
                    default:
                        Logger2.e(Logger2.LogCategory.EAS, "This tag(%s) should not the child element of ComposeMail_SmartReply", tag.toString());
                        skip();
                        break;
                }
            }
        }catch(EasException2.EasParseException e){
            // The finally block still runs after this, so closeResponse() follows logParseFailure() before the
            // rethrow propagates.
            logParseFailure();
            throw e;
        }finally{
            closeResponse();
        }
        return false;
    }
}
