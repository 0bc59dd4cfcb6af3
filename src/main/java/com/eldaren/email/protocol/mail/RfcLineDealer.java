/*
 * Reads a message line by line with one line of lookahead and skips forward to marker lines.
 * readLine returns the line fetched on the previous call and then reads the next one, so the first
 * call returns the empty starting line. readLineMatching builds on readLine to search for an exact
 * match or a prefix match.
 */
package com.eldaren.email.protocol.mail;

import java.io.IOException;

public class RfcLineDealer {

    private static final String LOG_TAG = RfcLineDealer.class.getSimpleName();

    protected BufferedReaderWithLF reader;

    protected String currentLine = "";

    protected static String stripLineEnding(String line) {
        // Strips every trailing CR and LF, so "abc\r\n" and "abc\n\r" both become "abc".
        while (line.endsWith("\n") || line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }

        return line;
    }

    protected String readLineMatching(String mailStart, int mode) throws RfcLineDealer.NullLineException, IOException {
        String strippedLowerCaseLine = "";
        // Mode 1 needs a case-insensitive exact match and mode 2 a case-insensitive prefix; any
        // other mode throws IllegalStateException. Running out of input ends the search with
        // NullLineException.
        switch (mode) {
            case 1:
                do {
                    strippedLowerCaseLine = stripLineEnding(readLine());
                } while (!strippedLowerCaseLine.equalsIgnoreCase(mailStart));
                break;
            case 2:
                do {
                    strippedLowerCaseLine = stripLineEnding(readLine());
                } while (!strippedLowerCaseLine.toLowerCase().startsWith(mailStart.toLowerCase()));
                break;
            default:
                throw new IllegalStateException();
        }

        return strippedLowerCaseLine;
    }

    protected String readLine() throws RfcLineDealer.NullLineException, IOException {
        String strippedNewLine = this.currentLine;

        this.currentLine = this.reader.readLine();
        // End of input is raised as soon as no next line exists, so the final line of the stream
        // is never returned.
        if (this.currentLine == null) {
            throw new RfcLineDealer.NullLineException(this);
        }
        // A line ending in CR that is followed by a lone LF line is joined into one
        // CRLF-terminated line.
        if (strippedNewLine.endsWith("\r") && currentLine.equals("\n")) {
            strippedNewLine += currentLine;

            currentLine = reader.readLine();
            if (currentLine == null) {
                throw new RfcLineDealer.NullLineException(this);
            }
        }
        return strippedNewLine;
    }

    public static class NullLineException extends Exception {
        final RfcLineDealer dealer;

        public NullLineException(RfcLineDealer dealer) {
            super();
            this.dealer = dealer;
        }
    }

    public static class NoBoundaryException extends Exception {
        final RfcLineDealer dealer;

        public NoBoundaryException(RfcLineDealer dealer) {
            super();
            this.dealer = dealer;
        }
    }
}
