/*
 * Builds the WBXML body of an out-of-office Get request, asking for OOF settings in the body type
 * chosen at construction.
 */
package com.eldaren.email.eas.settings;

import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.Command.CommandParams;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlWriter;

import java.io.UnsupportedEncodingException;

public class OofGetCommand extends Command {
    /**
     * Fixed at construction: true asks for HTML, false for Text.
     */
    private final boolean html;

    public OofGetCommand(CommandParams params, boolean html) {
        super(params);
        this.html = html;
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
        WbxmlWriter writer = new WbxmlWriter()
                .startTag(EasTag.Settings_Settings).startTag(EasTag.Settings_Oof).startTag(EasTag.Settings_Get);
        // BodyType is the only child of Get and is always written, with either "HTML" or "Text" as
        // its value.
        writer.writeTextTag(EasTag.Settings_BodyType, html ? "HTML" : "Text");
        writer.endTag().endTag().endTag().flush();
        return writer.toByteArray();
    }

    @Override
    public String toString() {
        // For example, a command built with html true prints "OOFGetCommand: isHtml:true".
        String oofString = String.format("OOFGetCommand: isHtml:%b", html);
        return oofString;
    }
}
