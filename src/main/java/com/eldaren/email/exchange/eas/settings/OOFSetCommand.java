/*
 * Builds the WBXML body of a Settings request that stores out-of-office settings from an OOFInfo.
 * It nests Settings, Oof and Set, writes the state, writes the times for a timed state, and writes
 * one OofMessage element per audience entry in the info's map.
 */
package com.eldaren.email.exchange.eas.settings;

import android.text.TextUtils;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.utils.common.DateTimeUtils;

import java.io.IOException;
import java.util.Map;

public class OOFSetCommand extends EasCommand {
    private final OOFInfo info;
    public OOFSetCommand(ValidateParams params, OOFInfo info) {
        super(params);
        this.info = info;
    }

    @Override
    protected String getCommandName() {
        return "Settings";
    }

    @Override
    protected boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        Serializer s = new Serializer();
        // Settings > Oof > Set
        s.start(1157)
            .start(1161)
            .start(1160);
        // With a null info the request still carries an empty Set element.
        if (info != null) {
            s.data(1162, String.valueOf(info.getStatus()));
            // Start and end times are only sent for a timed OOF state
            if (info.getStatus() == 2) {
                s.data(1163, DateTimeUtils.formatDateTime(info.getStartTime()));
                s.data(1164, DateTimeUtils.formatDateTime(info.getEndTime()));
            }

            // The map is a HashMap, so the order in which audiences are written is not fixed.
            for (Map.Entry<OOFInfo.OOFAudience, OOFInfo.OOFMessage> entry : info.getMessages().entrySet()) {
                s.start(1165);
                OOFInfo.OOFAudience audience = entry.getKey();
                OOFInfo.OOFMessage message = entry.getValue();
                switch (audience) {
                    case INTERNAL:
                        s.tag(1166);
                        break;
                    case KNOWN_EXTERNAL:
                        s.tag(1167);
                        break;
                    case UNKNOWN_EXTERNAL:
                        s.tag(1168);
                        break;
                }
                // Enabled is sent for every message, as "1" or "0".
                s.data(1169, message.getEnabled() ? "1" : "0");
                // A null or empty body leaves out both the body type and the body; when a body is
                // present, its type is written first.
                if (!TextUtils.isEmpty(message.getBody())) {
                    s.data(1171, message.getHtml() ? "HTML" : "Text");
                    s.data(1170, message.getBody());
                }

                // Closes this OofMessage, so the three ends below line up with Settings, Oof and
                // Set.
                s.end();
            }
        }

        s.end()
            .end()
            .end()
            .done();
        return s.toByteArray();
    }



}
