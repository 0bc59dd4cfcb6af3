/*
 * Builds the WBXML body of a ResolveRecipients request from
 * ResolveRecipientCommand$ResolveRecipientParams. The base EasCommand takes the validation
 * parameters, and this subclass supplies the command name, marks the body as WBXML and serializes
 * the To value plus whichever options are set.
 */
package com.eldaren.email.exchange.eas.resolverecipient;

import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;

public class ResolveRecipientCommand extends EasCommand{
    private final ResolveRecipientCommand$ResolveRecipientParams resolveParams;

    public ResolveRecipientCommand(EasCommand$ValidateParams params, ResolveRecipientCommand$ResolveRecipientParams resolveParams) {
        super(params);
        this.resolveParams = resolveParams;
    }

    @Override
    protected String getCommandName() {
        return "ResolveRecipients";
    }

    @Override
    protected boolean isWbxmlRequest() {
        return true;
    }

    @Override
    protected byte[] getRequestBody() throws IOException {
        // Writes root tag 645 with the To value. When hasOptions is true it then writes an options
        // block 655 holding each option not equal to -1, and for protocol 14.1 or later a nested
        // picture block 666. Each start is closed by a matching end in reverse order before done,
        // so the picture block closes inside the options block, which closes inside the root.
        Serializer s = new Serializer();
        s.start(645);
        s.data(656, this.resolveParams.getTo());
        if(this.resolveParams.hasOptions()) {
            s.start(655);
            if(this.resolveParams.getCertificateRetrieval() != -1) {
                s.data(657, Integer.toString(this.resolveParams.getCertificateRetrieval()));
            }

            if(this.resolveParams.getMaxCertificates() != -1) {
                s.data(659, Integer.toString(this.resolveParams.getMaxCertificates()));
            }

            if(this.resolveParams.getMaxAmbiguous() != -1) {
                s.data(660, Integer.toString(this.resolveParams.getMaxAmbiguous()));
            }

            // Picture options are only sent to servers speaking protocol 14.1 or later
            if(this.resolveParams.hasPictureOptions() && Eas.parseProtocolVersion(this.getProtocolVersion()) >= 14.1D) {
                s.start(666);
                if(this.resolveParams.getPictureMaxSize() != -1) {
                    s.data(667, Integer.toString(this.resolveParams.getPictureMaxSize()));
                }

                if(this.resolveParams.getPictureMaxCount() != -1) {
                    s.data(669, Integer.toString(this.resolveParams.getPictureMaxCount()));
                }

                s.end();
            }

            s.end();
        }

        s.end();
        s.done();
        return s.toByteArray();
    }
}
