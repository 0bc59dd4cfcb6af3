/*
 * Parses the reply to a single-item upload into one SendItemResult held in a field. Every nested
 * parse method writes into that result as it walks root, Collections, Collection, Responses and
 * Add. Because the same object receives all values, a Status read for the Collection and one read
 * for the Add both go through setStatus in document order, and later Collections or Adds write to
 * the same fields. Only the root Status throws; parse errors are logged and rethrown, and the
 * response is closed on every exit. Each call of parse returns that same result object.
 */
package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.command.ItemStatus;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.platform.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the answer to SendItemCommand. A failed collection or Add is reported through the
 * result's status; only a failed request as a whole throws.
 */
public class SendItemParser extends WbxmlReaderWrapper {
    /**
     * Compared with nextEvent() to end each loop at the close of its own element.
     */
    private static final int END = 2;
    private final SendItemResult result = new SendItemResult();

    public SendItemParser(HttpConnection connection) {
        super(connection);
    }

    public SendItemResult parse() throws EasStatusException, EasParseException, UnsupportedEncodingException {
        try {
            expectTag(EasTag.AirSync_Sync);
            while (END != nextEvent()) {
                EasTag tag = readTag();
                if (tag == null) {
                    throw new EasParseException("the eas tag is null when parse Sync for SendItem");
                }
                switch (tag) {
                    case AirSync_Status:
                        int status = readInt();
                        if (CommonStatus.isErrorCode(status)) {
                            throw CommonStatus.fromCode(status);
                        }
                        // Any non-common code other than SUCCESS aborts the whole parse. A failing
                        // collection or item instead arrives as a nested Status.
                        if (status != ItemStatus.SUCCESS.getCode()) {
                            throw new EasStatusException(status, "send item fail");
                        }
                        break;
                    case AirSync_Collections:
                        parseCollections();
                        break;
                    default:
                        skip();
                        break;
                }
            }
            return result;
        } catch (EasParseException e) {
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
    }

    private void parseCollections() throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Collections for SendItem");
            }
            if (tag == EasTag.AirSync_Collection) {
                parseCollection();
            } else {
                skip();
            }
        }
    }

    private void parseCollection() throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Collection for SendItem");
            }
            switch (tag) {
                case AirSync_SyncKey:
                    result.setSyncKey(readString());
                    break;
                case AirSync_Status:
                    // This is the collection-level Status. An Add Status read later in the same
                    // Collection is passed to the same setter after it.
                    result.setStatus(ItemStatus.fromCode(readInt()));
                    break;
                case AirSync_Responses:
                    parseResponses();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseResponses() throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Responses for SendItem");
            }
            // Only Add results are read; Change or Delete entries in the reply are skipped.
            if (tag == EasTag.AirSync_Add) {
                parseAdd();
            } else {
                skip();
            }
        }
    }

    private void parseAdd() throws EasParseException, UnsupportedEncodingException {
        while (END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Sync Add for SendItem");
            }
            switch (tag) {
                case AirSync_ServerId:
                    // ServerId is the only id read for the Add; ClientId is skipped along with the
                    // other unknown elements.
                    result.setServerId(readString());
                    break;
                case AirSync_Status:
                    result.setStatus(ItemStatus.fromCode(readInt()));
                    break;
                case Email2_ConversationId:
                    // binary, kept as base64 text as in SyncResultParser
                    result.setConversationId(Base64Codec.encodeToString(readOpaque(), Base64Codec.NO_WRAP));
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private byte[] readOpaque() throws EasParseException {
        // Copies the element's raw bytes one read at a time until the stream reports -1, so the
        // whole value is held in memory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = readStream();
            int b;
            while ((b = in.read()) >= 0) {
                bytes.write(b);
            }
        } catch (EasParseException e) {
            // Lets EasParseException pass through unchanged; any other IOException is wrapped,
            // with its toString as the message.
            throw e;
        } catch (IOException e) {
            throw new EasParseException(e.toString());
        }
        return bytes.toByteArray();
    }
}
