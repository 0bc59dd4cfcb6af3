/*
 * Encodes out-of-office settings held in a SyncState into the WBXML body of a Settings Set
 * request. It uses the same field mapping as the OOF reply parser: sync status is the OOF state,
 * last-sync time and last-modified are the start and end times, and each ItemState keyed by
 * audience becomes one OofMessage. toString renders the same values as text.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.sync.session.SyncState;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.Command.CommandParams;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.helper.DateUtils2;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class OofSetCommand extends Command{
    /**
     * May be null, in which case the request carries an empty Set element.
     */
    private final SyncState oofSettings;

    public OofSetCommand(CommandParams params, SyncState oofSettings) {
        super(params);
        this.oofSettings = oofSettings;
    }

    @Override
    protected String getCommandName() {
        return "Settings";
    }

    @Override
    public boolean isWbxmlRequest() {
        return true;
    }

    @Override
    public byte[] encodeRequest() throws UnsupportedEncodingException {
        final WbxmlWriter writer = new WbxmlWriter().startTag(EasTag.Settings_Settings).startTag(EasTag.Settings_Oof)
                .startTag(EasTag.Settings_Set);
        // A null settings object skips every child, but the three closing tags below still run, so
        // the output stays balanced.
        if (null != oofSettings) {
            writer.writeTextTag(EasTag.Settings_OofState, String.valueOf(oofSettings.getSyncStatus()));
            // OOF state 2 carries a start and an end time
            if(oofSettings.getSyncStatus() == 2){
                // DateUtils2 formats the times as ISO 8601 strings. For any other state no times
                // are sent, even if the SyncState holds them.
                writer.writeTextTag(EasTag.Settings_StartTime, DateUtils2.formatIso8601(oofSettings.getLastSyncTime()));
                writer.writeTextTag(EasTag.Settings_EndTime, DateUtils2.formatIso8601(oofSettings.getLastModified()));
            }

            // One OofMessage is written per map entry, in the map's iteration order. An empty map
            // writes no messages.
            for (Map.Entry<SyncState.SourceType, SyncState.ItemState> entry : oofSettings.getStatuses().entrySet()) {
                writer.startTag(EasTag.Settings_OofMessage);
                SyncState.SourceType source = entry.getKey();
                SyncState.ItemState value = entry.getValue();
                // A single AppliesTo element is opened and closed at once to mark the audience,
                // matching the parser's rule of exactly one per message.
                switch (source) {
                    case INTERNAL:
                        writer.startTag(EasTag.Settings_AppliesToInternal).endTag();
                        break;
                    case KNOWN_EXTERNAL:
                        writer.startTag(EasTag.Settings_AppliesToExternalKnown).endTag();
                        break;
                    case UNKNOWN_EXTERNAL:
                        writer.startTag(EasTag.Settings_AppliesToExternalUnknown).endTag();
                        break;
                }

                // Flags are written back using the reverse of the parser's mapping: complete
                // becomes Enabled 1 or 0, and cancelled becomes BodyType HTML or Text. For
                // example, complete true and cancelled false writes Enabled 1 and BodyType Text.
                writer.writeTextTag(EasTag.Settings_Enabled, value.isComplete() ? "1" : "0");
                writer.writeTextTag(EasTag.Settings_BodyType, value.isCancelled() ? "HTML" : "Text");
                writer.writeTextTag(EasTag.Settings_ReplyMessage, value.getMessage());
                // Closes this OofMessage before the next entry opens its own.
                writer.endTag();
            }
        }
        writer.endTag().endTag().endTag().flush();

        return writer.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("OOFSetCommand: ");
        if(null != oofSettings){
            builder.append("oofState:").append(oofSettings.getSyncStatus());
            builder.append(", startTime:").append(oofSettings.getLastSyncTime());
            builder.append(", endTime:").append(oofSettings.getLastModified());
            builder.append("\r\n");
            for (Map.Entry<SyncState.SourceType, SyncState.ItemState> entry : oofSettings.getStatuses().entrySet()) {
                builder.append("applies:").append(entry.getKey().name());
                SyncState.ItemState itemState = entry.getValue();
                builder.append(", enabled:").append(itemState.isComplete());
                builder.append(", isHtml:").append(itemState.isCancelled());
                builder.append(", replyMessage:").append(itemState.getMessage());
                builder.append("\r\n");
            }
        }

        return builder.toString();
    }
}
