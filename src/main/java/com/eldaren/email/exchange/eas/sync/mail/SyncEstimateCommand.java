/*
 * Turns the operations given through setFolders into the WBXML body of one Sync request, so
 * setFolders must be called before encodeRequest. encodeRequest writes each folder's sync key and
 * collection id, then hands each operation to writeOperation, which picks a Delete or a Change
 * from the operation's code. Every Change is framed by startChange and endChange. The follow-up
 * case goes on to writeFlag and writeDate for the flag status and its dates.
 */
package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.model.OperationType;
import com.eldaren.email.send.dto.MailboxInfo2;
import com.eldaren.email.send.dto.TaskFlag;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Uploads the pending message operations of several email folders in one Sync: read state, star,
 * follow-up flag and deletion, one Collection per folder. Each operation is a MailboxInfo2 as
 * MetaConverter.toOperationModel builds it (message server id in displayName, mark value in
 * count, follow-up flag in parentFolder). Moves go through MoveItems and are not written here.
 */
public class SyncEstimateCommand extends Command {
    /**
     * Flag type written for a star, and for a follow-up flag that has no type of its own.
     */
    private static final String FLAG_TYPE = "Flag for follow up";
    /**
     * Email Flag status codes. A cleared status writes no Status element at all, so the Flag
     * element stays empty.
     */
    private static final int FLAG_STATUS_CLEARED = 0;
    private static final int FLAG_STATUS_COMPLETE = 1;
    private static final int FLAG_STATUS_ACTIVE = 2;

    /**
     * Maps each folder to its pending operations. The map is stored as given, and collections are
     * written in its iteration order. With the empty default, encodeRequest writes a Sync whose
     * Collections element is empty.
     */
    private Map<MailboxParams, List<MailboxInfo2>> folders = Collections.emptyMap();

    public SyncEstimateCommand(CommandParams params) {
        super(params);
    }

    public void setFolders(Map<MailboxParams, List<MailboxInfo2>> folders) {
        this.folders = folders;
    }

    @Override
    protected String getCommandName() {
        return "Sync";
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        writer.startTag(EasTag.AirSync_Sync);
        writer.startTag(EasTag.AirSync_Collections);
        for (Map.Entry<MailboxParams, List<MailboxInfo2>> entry : folders.entrySet()) {
            MailboxParams folder = entry.getKey();
            writer.startTag(EasTag.AirSync_Collection);
            // The Class element is written only for protocol versions below 120.
            if (getProtocolVersion() < 120) {
                writer.writeTextTag(EasTag.AirSync_Class, "Email");
            }
            writer.writeTextTag(EasTag.AirSync_SyncKey, folder.getSyncKey());
            writer.writeTextTag(EasTag.AirSync_CollectionId, folder.getCollectionId());
            writer.startTag(EasTag.AirSync_DeletesAsMoves).endTag();
            // GetChanges 0 asks the server not to send its own changes back, so the answer to this
            // Sync carries only the results of these commands.
            writer.writeTextTag(EasTag.AirSync_GetChanges, "0");
            writer.startTag(EasTag.AirSync_Commands);
            // A folder with an empty operation list still gets an empty Commands element.
            for (MailboxInfo2 operation : entry.getValue()) {
                writeOperation(writer, operation);
            }
            writer.endTag();
            writer.endTag();
        }
        // Closes Collections and Sync; each Collection was already closed inside the loop.
        writer.endTag().endTag().flush();
        return writer.toByteArray();
    }

    private void writeOperation(WbxmlWriter writer, MailboxInfo2 operation) throws UnsupportedEncodingException {
        String serverId = operation.getDisplayName();
        // The operation code held in count picks the element. Delete needs only the server id, and
        // every other written case is a Change.
        switch (OperationType.fromCode(operation.getCount())) {
            case DELETE:
                writer.startTag(EasTag.AirSync_Delete);
                writer.writeTextTag(EasTag.AirSync_ServerId, serverId);
                writer.endTag();
                break;
            case MARK_READ:
                startChange(writer, serverId);
                // Boolean.TRUE.equals treats a null syncable value as false, so null writes Read
                // 0, the same as false.
                writer.writeTextTag(EasTag.Email_Read, Boolean.TRUE.equals(operation.isSyncable()) ? "1" : "0");
                endChange(writer);
                break;
            case MARK_STAR:
                startChange(writer, serverId);
                writer.startTag(EasTag.Email_Flag);
                // A true value writes an active status with the default type. False or null leaves
                // the Flag element empty, which clears the star.
                if (Boolean.TRUE.equals(operation.isSyncable())) {
                    writer.writeTextTag(EasTag.Email_Status, String.valueOf(FLAG_STATUS_ACTIVE));
                    writer.writeTextTag(EasTag.Email_FlagType, FLAG_TYPE);
                }
                writer.endTag();
                endChange(writer);
                break;
            case FOLLOWUP:
                startChange(writer, serverId);
                writeFlag(writer, operation.getParentFolder());
                endChange(writer);
                break;
            default:
                // MOVE has its own command; reply, forward and append state is not synced
                break;
        }
    }

    /**
     * Leaves Change and ApplicationData open. Each call must be followed by endChange, which
     * closes both; otherwise the later closing tags land one level off.
     */
    private void startChange(WbxmlWriter writer, String serverId) throws UnsupportedEncodingException {
        writer.startTag(EasTag.AirSync_Change);
        writer.writeTextTag(EasTag.AirSync_ServerId, serverId);
        writer.startTag(EasTag.AirSync_ApplicationData);
    }

    private void endChange(WbxmlWriter writer) {
        writer.endTag().endTag();
    }

    /**
     * An empty Flag element clears the flag; otherwise its status with the dates that belong to
     * it (start and due for an active flag, completion for a complete one).
     */
    private void writeFlag(WbxmlWriter writer, TaskFlag flag) throws UnsupportedEncodingException {
        writer.startTag(EasTag.Email_Flag);
        // A null flag or a null status counts as cleared. Example: status 1 writes Status 1, the
        // type and both completion dates. Status 2 writes the start and due pairs. Any other
        // non-zero status writes only Status and FlagType.
        int status = flag == null || flag.getStatus() == null ? FLAG_STATUS_CLEARED : flag.getStatus();
        if (status != FLAG_STATUS_CLEARED) {
            writer.writeTextTag(EasTag.Email_Status, String.valueOf(status));
            writer.writeTextTag(EasTag.Email_FlagType, flag.getFlagType() != null ? flag.getFlagType() : FLAG_TYPE);
            if (status == FLAG_STATUS_COMPLETE) {
                writeDate(writer, EasTag.Email_CompleteTime, flag.getCompleteTime());
                writeDate(writer, EasTag.Tasks_DateCompleted, flag.getDateCompleted());
            } else if (status == FLAG_STATUS_ACTIVE) {
                writeDate(writer, EasTag.Tasks_StartDate, flag.getStartDate());
                // The same start time goes to both StartDate and UtcStartDate, each formatted in
                // UTC; the due pair below works the same way.
                writeDate(writer, EasTag.Tasks_UtcStartDate, flag.getStartDate());
                writeDate(writer, EasTag.Tasks_DueDate, flag.getDueDate());
                writeDate(writer, EasTag.Tasks_UtcDueDate, flag.getDueDate());
            }
        }
        writer.endTag();
    }

    /**
     * A null time writes no element, so a missing date is left out rather than sent empty.
     * Example: time 0, in milliseconds since the epoch, writes 1970-01-01T00:00:00.000Z.
     */
    private void writeDate(WbxmlWriter writer, EasTag tag, Long time) throws UnsupportedEncodingException {
        if (time != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            writer.writeTextTag(tag, format.format(new Date(time)));
        }
    }

    private static String valueOf(Integer value) {
        return value == null ? "0" : String.valueOf(value);
    }

    @Override
    public String toString() {
        // Lists only the folder keys, not their operations.
        return String.format("SyncEstimateCommand: folders:%s", folders.keySet());
    }
}
