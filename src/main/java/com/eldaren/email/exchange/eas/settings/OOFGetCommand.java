/*
 * Builds the WBXML body of a Settings request that fetches the out-of-office settings. It nests
 * Settings, Oof and Get, and names the wanted reply body type inside Get. The overrides give the
 * base command its name, its WBXML flag and its body.
 */
package com.eldaren.email.exchange.eas.settings;

import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand.ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class OOFGetCommand extends EasCommand {
    /**
     * Picks the body type asked for: true sends "HTML" and false sends "Text".
     */
    private final boolean htmlFormat;
    public OOFGetCommand(ValidateParams params, boolean htmlFormat) {
        super(params);
        this.htmlFormat = htmlFormat;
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
        // Settings > Oof > Get, asking for the reply body in the given type
        s.start(1157)
            .start(1161)
            .start(1159);
        s.data(1171, htmlFormat ? "HTML" : "Text");
        // Each of the three start calls above needs one end here before done() finishes the
        // document.
        s.end()
            .end()
            .end()
            .done();
        return s.toByteArray();
    }

}
