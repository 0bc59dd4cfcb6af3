/*
 * Reads a ValidateCert response and reports whether any certificate was accepted. Top-level Status
 * values other than 1 go to checkCommandStatus. A Status of 1 inside a Certificate element sets
 * the result. The input is closed on every exit path.
 */
package com.eldaren.email.exchange.eas.validatecert;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.EasParser$EasParserException;

import java.io.InputStream;

public class ValidateCertParser extends EasParser {

    public ValidateCertParser(InputStream is) {
        super(is);
    }

    public boolean parse() throws EasParser$EasParserException {
        boolean ret = false;

        try {
            // ValidateCert
            expectDocumentTag(709);
            // Walks the children of ValidateCert until seekTag returns 3; unknown children are
            // skipped whole.
            while(seekTag(0) != 3) {
                // Status
                if(tagCode == 714) {
                    int status = readInt();
                    if(status != 1) {
                        checkCommandStatus(status);
                    }
                 // Certificate
                 } else if(tagCode == 711) {
                    // Scans one Certificate element. Any single Status of 1 makes parse return
                    // true, even when other certificates carry a different status.
                    while(seekTag(711) != 3) {
                        if(tagCode == 714) {
                            if(readInt() == 1) {
                                ret = true;
                            }
                        } else {
                            skipElement();
                        }
                    }
                 } else {
                    skipElement();
                 }
            }
        } finally {
            // Runs even when parsing throws, so the stream is never left open.
            closeInput();
        }

        return ret;
    }
}
