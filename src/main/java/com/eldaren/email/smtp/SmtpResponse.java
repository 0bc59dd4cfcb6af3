/*
 * Collects one SMTP reply from its lines, keeping their shared three-digit code and the text after
 * each code and separator character.
 */
package com.eldaren.email.smtp;

import java.util.ArrayList;
import java.util.List;

import com.eldaren.email.smtp.error.LoginSecurityException;

public class SmtpResponse {
    private final List<String> lines = new ArrayList<>();
    private int code = -1;

    /**
     * A line needs at least five characters, and its first three must parse as the code. Every
     * later line must repeat the first line's code, or the reply is rejected. For 250-PIPELINING
     * the text PIPELINING is stored and false is returned, because a hyphen in the fourth position
     * means more lines follow.
     */
    public boolean parseLine(String line) throws LoginSecurityException {
        if (line.length() <= 4) {
            throw new LoginSecurityException("Reponse line too short:" + line);
        }
        int responseCode;
        try {
            responseCode = Integer.parseInt(line.substring(0, 3));
        } catch (NumberFormatException nfe) {
            throw new LoginSecurityException("Can't parse reply code: " + -1);
        }

        if (code == -1) {
            code = responseCode;
        } else if (responseCode != code) {
            throw new LoginSecurityException("SMTP response code changed");
        }

        lines.add(line.substring(4));
        return line.charAt(3) != '-';
    }

    /**
     * Codes below 400 count as success, and codes from 400 to 499 are treated as transient errors.
     */
    public boolean isSuccess() {
        return code < 400;
    }

    public boolean isTransientError() {
        return code >= 400 && code < 500;
    }

    public int getCode() {
        return code;
    }

    public List<String> getLines() {
        return lines;
    }

    public String getFirstLine() {
        return lines.get(0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Code : ").append(code).append("\n");
        builder.append("Info[");
        if (lines.size() > 1) {
            for (String line : lines) {
                builder.append('\n');
                builder.append(line);
            }
        } else {
            builder.append(lines.get(0));
        }
        builder.append("]\n");
        return builder.toString();
    }

}
