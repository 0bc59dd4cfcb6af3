/*
 * Builds a long-polling Ping request that names a set of folders and a heartbeat interval in
 * seconds. PingParams turns message options into a map from folder server id to type code, and the
 * constructor refuses an empty map. encodeRequest writes the map and the interval as WBXML, and
 * getTimeout sets the timeout five seconds beyond the heartbeat.
 */
package com.eldaren.email.eas.ping;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.foldersync.model.FolderType;
import com.eldaren.email.send.dto.MessageOptions;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PingCommand extends Command {
    /**
     * Each key is a server id written as a Folder's Id; its value is the type code that
     * getMailboxClass turns into the Folder's Class.
     */
    private final Map<String, Integer> mailboxes;
    private final long heartbeatInterval;
    
    public PingCommand(CommandParams params, PingParams pingParams) {
        super(params);
        this.mailboxes = pingParams.mailboxes;
        // A null or empty map is refused here, so encodeRequest always writes at least one Folder.
        if(mailboxes == null || mailboxes.isEmpty()) {
            throw new InvalidParameterException("no mailbox to ping");
        }
        
        this.heartbeatInterval = pingParams.heartbeatInterval;
    }
    
    public String getPrefix() {
        return "";
    }
    
    @Override
    public int getTimeout() {
        // A 480 second heartbeat gives 480000 + 5000 = 485000 ms, and the sum is narrowed to int.
        return (int)(TimeUnit.SECONDS.toMillis(heartbeatInterval) + 5000);
    }

    public boolean isLongPoll() {
        return true;
    }
    
    @Override
    protected String getCommandName() {
        return "Ping";
    }
    
    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        WbxmlWriter writer = new WbxmlWriter();
        // Ping stays open here, while HeartbeatInterval is written and closed inside it as decimal
        // text.
        writer.startTag(EasTag.Ping_Ping).writeTextTag(EasTag.Ping_HeartbeatInterval, Long.toString(heartbeatInterval));
        if(!mailboxes.isEmpty()) {
            writer.startTag(EasTag.Ping_Folders);
            // This follows HashMap iteration order, so the Folder elements come out in no fixed
            // order.
            for(String serverId : mailboxes.keySet()) {
                String mailBoxType = getMailboxClass(mailboxes.get(serverId));
                writer.startTag(EasTag.Ping_Folder);
                writer.writeTextTag(EasTag.Ping_Id, serverId).writeTextTag(EasTag.Ping_Class, mailBoxType);
                writer.endTag();
            }
            // This closes Folders; the next endTag closes Ping, and then the writer is flushed
            // before its bytes are taken.
            writer.endTag();
        }
        
        writer.endTag().flush();
        return writer.toByteArray();
    }
    
    /**
     * The Class text of a folder type: task, calendar and contact folders (default or user
     * created) by their kind, every other folder as Email.
     */
    private static String getMailboxClass(Integer type) {
        // A null type code is looked up as 0.
        FolderType folderType = FolderType.fromCode(type == null ? 0 : type);
        switch (folderType) {
            case TASKS_TYPE:
            case USER_TASKS_TYPE:
                return "Tasks";
            case CALENDAR_TYPE:
            case USER_CALENDAR_TYPE:
                return "Calendar";
            case CONTACTS_TYPE:
            case USER_CONTACT_TYPE:
                return "Contacts";
            default:
                return "Email";
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The output is one heartbeat line, then one CRLF-terminated line per folder with its raw
        // type code.
        builder.append("PingCommand: ").append("heartBeat:").append(heartbeatInterval).append("\r\n");
        for(Map.Entry<String, Integer> entry : mailboxes.entrySet()) {
            builder.append("mailboxServerId:").append(entry.getKey());
            builder.append(", mailboxType:").append(entry.getValue());
            builder.append("\r\n");
        }
        return builder.toString();
    }
    
    public static class PingParams {
        public final long heartbeatInterval;
        public final Map<String, Integer> mailboxes;
        
        /**
         * Only options with a non-empty subject prefix become entries, keyed by that prefix with
         * the importance as value. A repeated prefix keeps the last importance, and an empty
         * result makes PingCommand's constructor throw.
         */
        public PingParams(Collection<MessageOptions> messageOptions, long heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
            this.mailboxes = new HashMap<String, Integer>();
            for(MessageOptions option : messageOptions) {
                if(!TextUtils2.isEmpty(option.getSubjectPrefix())) {
                    this.mailboxes.put(option.getSubjectPrefix(), option.getImportance());
                }
            }
        }
    }
}
