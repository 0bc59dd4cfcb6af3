/*
 * Reads the reply to an out-of-office Get request into a SyncState, reusing its fields for OOF
 * data. The OOF state goes into the sync status, the start and end times into last-sync time and
 * last-modified, and each OOF message into an ItemState keyed by audience. parse walks Settings,
 * parseOof walks Oof, parseOofGet walks Get, and parseOofMessage reads one message. Each level
 * builds a fresh SyncState that replaces the one held above it. Non-success statuses at the
 * Settings or Oof level throw, and the response is closed in a finally block.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.eas.status.CommonStatus;
import com.eldaren.email.eas.status.EasStatusException;

import java.io.UnsupportedEncodingException;

public class GetOofParser extends WbxmlReaderWrapper{
    public GetOofParser(HttpConnection connection) {
        super(connection);
    }

    /**
     * Starts from an empty SyncState, so a reply without an Oof element still returns a non-null
     * value. If several Oof elements appear, only the last one's result is kept, because each
     * assignment replaces the previous object.
     */
    public SyncState parse() throws EasStatusException, EasParseException, UnsupportedEncodingException{
        SyncState settings = new SyncState();
        try {
            expectTag(EasTag.Settings_Settings);
            while (WbxmlDecoder.END != nextEvent()) {
                EasTag tag = readTag();
                if(tag == null){
                    throw new EasParseException("the eas tag is null when parse Settings for GetOOF.");
                }
                switch (tag){
                    case Settings_Status:
                        checkStatus(readInt());
                        break;
                    case Settings_Oof:
                        settings = parseOof();
                        break;
                    default:
                        skip();
                        break;
                }
            }
        } catch (EasParseException e){
            logParseFailure();
            throw e;
        } finally {
            closeResponse();
        }
        return settings;
    }

    /**
     * Returns an empty SyncState when no Get element is present. A later Get replaces the result
     * of an earlier one.
     */
    private SyncState parseOof() throws EasStatusException, EasParseException, UnsupportedEncodingException{
        SyncState settings = new SyncState();
        while(WbxmlDecoder.END != nextEvent()){
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings OOF for GetOOF.");
            }
            switch (tag){
                case Settings_Status:
                    checkStatus(readInt());
                    break;
                case Settings_Get:
                    settings = parseOofGet();
                    break;
                default:
                    skip();
                    break;
            }
        }

        return settings;
    }

    /**
     * Reads the fields of one Get element. Tags not listed are skipped, so unknown elements do not
     * break parsing.
     */
    private SyncState parseOofGet() throws EasParseException, UnsupportedEncodingException{
        SyncState settings = new SyncState();
        while(WbxmlDecoder.END != nextEvent()){
            EasTag tag = readTag();
            if(tag == null){
                throw new EasParseException("the eas tag is null when parse Settings Get for GetOOF.");
            }
            switch (tag){
                case Settings_OofState:
                    settings.setSyncStatus(readInt());
                    break;
                case Settings_StartTime:
                    // A value of -1 is not stored, so the SyncState keeps the time it was created
                    // with.
                    long mills = readLong();
                    if(-1 != mills){
                        settings.setLastSyncTime(mills);
                    }
                    break;
                case Settings_EndTime:
                    // This reuses mills from the StartTime case. Its declaration is in scope here
                    // because all cases share one switch block.
                    mills = readLong();
                    if(-1 != mills){
                        settings.setLastModified(mills);
                    }
                    break;
                case Settings_OofMessage:
                    parseOofMessage(settings);
                    break;
                default:
                    skip();
                    break;
            }
        }

        return settings;
    }

    /**
     * Each OofMessage must name exactly one audience. A second AppliesTo tag throws, and a message
     * with none throws after the loop. Enabled is true only when the text is exactly "1". BodyType
     * sets the cancelled flag when it equals HTML ignoring case, so "html" counts as HTML and
     * "Text" does not. The ItemState is stored under its audience only after all children have
     * been read.
     */
    private void parseOofMessage(final SyncState syncState) throws EasParseException, UnsupportedEncodingException{
        SyncState.SourceType sourceType = null;
        SyncState.ItemState state = new SyncState.ItemState();
        while(WbxmlDecoder.END != nextEvent()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Settings OOFMessage for GetOOF.");
            }
            switch (tag){
                case Settings_AppliesToInternal:
                    if(null != sourceType){
                        throw new EasParseException("More than one 'APPLIES TO' tags in OOF MESSAGE");
                    }
                    sourceType = SyncState.SourceType.INTERNAL;
                    // skip consumes the rest of the AppliesTo element. Its content is never read;
                    // only its presence sets the audience.
                    skip();
                    break;
                case Settings_AppliesToExternalKnown:
                    if(null != sourceType){
                        throw new EasParseException("More than one 'APPLIES TO' tags in OOF MESSAGE");
                    }
                    sourceType = SyncState.SourceType.KNOWN_EXTERNAL;
                    skip();
                    break;
                case Settings_AppliesToExternalUnknown:
                    if(null != sourceType){
                        throw new EasParseException("More than one 'APPLIES TO' tags in OOF MESSAGE");
                    }
                    sourceType = SyncState.SourceType.UNKNOWN_EXTERNAL;
                    skip();
                    break;
                case Settings_Enabled:
                    state.setComplete(TextUtils2.contentEquals("1", readString()));
                    break;
                case Settings_ReplyMessage:
                    state.setMessage(readString());
                    break;
                case Settings_BodyType:
                    state.setCancelled("HTML".equalsIgnoreCase(readString()));
                    break;
                default:
                    skip();
                    break;
            }
        }
        if(null == sourceType){
            throw new EasParseException("Can not find any 'APPLIES TO' tags in OOF MESSAGE");
        }
        syncState.putStatus(sourceType, state);
    }

    /**
     * Checks in two steps: codes that CommonStatus flags throw its exception, and any other code
     * that is not SUCCESS throws with the SettingsStatus name as its message. A code not listed in
     * SettingsStatus is reported as INVALID_STATUS.
     */
    private void checkStatus(int code) throws EasStatusException{
        if(CommonStatus.isErrorCode(code)){
            throw CommonStatus.fromCode(code);
        } else {
            SettingsStatus status = SettingsStatus.fromCode(code);
            if(SettingsStatus.SUCCESS != status){
                throw new EasStatusException(code, status.name());
            }
        }
    }
}
