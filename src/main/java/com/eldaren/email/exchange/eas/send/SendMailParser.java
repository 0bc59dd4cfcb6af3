/*
 * Checks the server's reply to a send. An empty body counts as success. From protocol 14.0 on, the
 * reply must start with the caller-supplied root tag, and any 1362 status goes to
 * checkCommandStatus. Before 14.0 nothing is read, and the input is closed in every case.
 */
package com.eldaren.email.exchange.eas.send;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.EasParser$EasParserException;
import com.eldaren.email.exchange.eas.EasParser$EmptyStreamException;

import java.io.InputStream;

public class SendMailParser extends EasParser {
    private final double protocolVersion;
    private int rootTag;
    private boolean emptyStream;

    public SendMailParser(InputStream in, double protocolVersion, int rootTag) {
        super(in);
        this.protocolVersion = protocolVersion;
        this.rootTag = rootTag;
    }

    @Override
    public void setInput(InputStream input, boolean closeable) {
        try {
            // Lets the compiler accept the catch below; the exception is thrown undeclared.
            if (false) {
                throw (EasParser$EmptyStreamException) null;
            }
            super.setInput(input, closeable);
            // Reset here so that a parser given new input after an empty stream reads that input
            // normally.
            this.emptyStream = false;
        } catch (EasParser$EmptyStreamException e) {
            // parse then returns true without reading anything.
            this.emptyStream = true;
        }

    }

    public boolean parse() throws EasParser$EasParserException {
        boolean result = false;

        try {
            if(this.emptyStream) {
                return true;
            } else {
                if(this.protocolVersion >= 14.0D) {
                    // A different root tag throws EasParserException, and the finally block still
                    // closes the input.
                    if(this.seekTag(0) != this.rootTag) {
                        throw new EasParser$EasParserException();
                    }

                    while(this.seekTag(0) != 3) {
                        if(this.tagCode == 1362) {
                            this.checkCommandStatus(this.readInt());
                        } else {
                            this.skipElement();
                        }
                    }
                }

                // Reached for any non-empty stream that passes the checks, and it returns false;
                // only the empty case returns true.
                return result;
            }
        } finally {
            this.closeInput();
        }
    }
}
