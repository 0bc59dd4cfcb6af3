/*
 * Issues single POP3 commands over one PopConnection and turns the replies into Java values:
 * counts, sizes, UIDs, capability bits and parsed messages. Commands that must succeed go through
 * executeCommand, which throws PopServerException on an error reply. DELE and STLS use sendCommand
 * so the caller can inspect the reply. Multi-line replies for CAPA and the UIDL listing are read
 * line by line with readResponse. RETR and TOP bodies are read through a PopRetrInputStream and
 * then drained, so leftover message bytes are not read as the next command's reply.
 */
package com.eldaren.email.pop;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.convert.stream.LimitedInputStream;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.mime.PartListener;
import com.eldaren.email.pop.error.PopException;
import com.eldaren.email.pop.error.PopLoginErrors;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PopCommands {
    private PopConnection connection;

    public PopCommands(PopConnection connection) {
        this.connection = connection;
    }

    public void quit() throws PopServerException, IOException {
        connection.executeCommand("QUIT");
    }

    /**
     * Sends USER and then PASS, the order the POP3 USER/PASS exchange needs. A server error on
     * either is turned into a LoginException built from the account's host and the server's
     * message, so callers see one login failure type.
     */
    public void login() throws LoginException, IOException {
        try {
            sendUser(connection.getUsername());
            sendPassword(connection.getPassword());
        } catch (PopServerException e) {
            throw PopLoginErrors.toLoginException(connection.getAccount().getHost(), e.getMessage());
        }
    }

    public void sendUser(String user) throws PopServerException, IOException {
        connection.executeCommand(String.format("%s %s",
                "USER", user));
    }

    public void sendPassword(String password) throws PopServerException, IOException {
        connection.executeCommand(String.format("%s %s",
                "PASS", password));
    }

    // bits: 1 STLS, 2 TOP, 4 USER, 8 UIDL, 0x10 PIPELINING
    public int getCapabilities() throws IOException {
        int caps = 0;
        try {
            connection.executeCommand("CAPA");
            // Reads capability lines until readResponse gives null or a response whose
            // isMultiline() is true, which ends the listing. Each other line sets at most one bit,
            // and names it does not know are skipped.
            while (true) {
                PopResponse response = connection.readResponse();
                if (response == null || response.isMultiline()) {
                    break;
                } else if (response.matches("STLS")) {
                    caps |= 1;
                } else if (response.matches("UIDL")) {
                    caps |= 8;
                } else if (response.matches("PIPELINING")) {
                    caps |= 0x10;
                } else if (response.matches("USER")) {
                    caps |= 4;
                } else if (response.matches("TOP")) {
                    caps |= 2;
                }
            }
        } catch (PopException e) {
            // When a PopException is caught, the STLS, USER and PIPELINING bits are cleared and
            // only the TOP (2) and UIDL (8) bits found so far are kept. For example, 0x1B becomes
            // 0x0A.
            caps = caps & (~1) & (~0x10) & (~4);
        }
        return caps;
    }

    public void startTls() throws CertificateVerifyException, ConfigException, IOException {
        // sendCommand is used here instead of executeCommand, so an error reply becomes a
        // ConfigException. The socket is switched to TLS only after an OK reply.
        PopResponse response = connection.sendCommand("STLS");
        if (!response.isOk()) {
            throw new ConfigException("StartTLS not supported." + response.toString());
        }
        connection.startTls();
    }

    public int stat() throws PopServerException, PopParseException,
            IOException {
        // Token 1 of a reply such as "+OK 3 1200" is the message count, here 3.
        PopResponse response = connection.executeCommand("STAT");
        return response.getInt(1);
    }

    public boolean deleteMessage(int msgNumber) throws IOException {
        // DELE goes through sendCommand, so a refusal is reported as false instead of as an
        // exception.
        PopResponse response = connection.sendCommand("DELE " + msgNumber);
        return response.isOk();
    }

    public int getMessageSize(int msgNumber) throws PopServerException,
            PopParseException, IOException {
        // LIST with a number answers "+OK n size", so token 2 is the size in octets, for example
        // 1200 for "+OK 3 1200".
        PopResponse response = connection.executeCommand("LIST " + msgNumber);
        return response.getInt(2);
    }

    public SendContext retrieveMessage(int msgNumber, ProgressListener listener)
            throws PopServerException, IOException {
        String command = String.format("%s %d",
                "RETR", msgNumber);
        PopResponse response = connection.executeCommand(command);
        PopRetrInputStream pris = new PopRetrInputStream(connection.getMessageStream());

        SendContext sendData = SendContext.createDefault();
        // The message id starts as the sequence number in text form. openMessageByUid in PopFolder
        // later replaces it with the UID.
        sendData.getMessage().setMessageId(Integer.toString(msgNumber));
        MessageBuilder builder = new MessageBuilder(sendData, false);
        builder.setClearSigned(true);

        if (listener == null) {
            builder.parseMessage(pris);
        } else {
            // A listener that is also a PartListener also receives part events from the builder.
            if (listener instanceof PartListener) {
                builder.setListener((PartListener) listener);
            }
            // With a listener, token 1 of the RETR reply (for example 1200 in "+OK 1200 octets")
            // bounds the parse through LimitedInputStream, which also reports progress to the
            // listener. When the value is 0 or less, the stream is parsed without that bound.
            int rfc822Size = response.getIntOrDefault(1);
            if (rfc822Size > 0) {
                builder.parseMessage(new LimitedInputStream(pris, 0, rfc822Size, listener));
            } else {
                builder.parseMessage(pris);
            }
        }
        
        // Consumes the rest of the body up to the terminating line even if the parser stopped
        // early, so the next reply read on this connection belongs to the next command.
        pris.drain();

        return sendData;
    }

    public SendContext retrieveHeaders(final int msgNumber, final int linesToSave)
            throws PopServerException, IOException {
        String command = String.format("%s %d %d",
                "TOP", msgNumber, linesToSave);
        connection.executeCommand(command);

        PopRetrInputStream pris = new PopRetrInputStream(
                connection.getMessageStream());
        SendContext sendData = SendContext.createDefault();
        sendData.getMessage().setMessageId(Integer.toString(msgNumber));
        MessageBuilder builder = new MessageBuilder(sendData, false);
        // Attachment saving is turned off for this partial parse, which covers only the headers
        // and linesToSave body lines.
        builder.setSaveAttachments(false);
        builder.parseMessage(pris);
        pris.drain();

        return sendData;
    }

    /**
     * Probes UIDL by asking for the UID of message 1. Only a server error reply counts as no
     * support; parse and I/O errors propagate to the caller.
     */
    public boolean supportsUidl() throws PopParseException, IOException {
        boolean isSupport = true;
        try {
            getUid(1);
        } catch (PopServerException e) {
            isSupport = false;
        }
        return isSupport;
    }

    public boolean supportsTop() throws IOException {
        boolean isSupport = true;
        try {
            // TOP 1 0 asks for message 1's headers with no body lines. The parsed result is thrown
            // away; only whether the server refused matters.
            retrieveHeaders(1, 0);
        } catch (PopServerException e) {
            isSupport = false;
        }
        return isSupport;
    }

    public String getUid(int msgNumber) throws PopServerException,
            PopParseException, IOException {
        PopResponse response = connection.executeCommand("UIDL " + msgNumber);
        // A single UIDL reply reads "+OK n uid", so token 2 is the UID.
        return response.getToken(2);
    }

    public Map<Integer, String> loadUidList() throws PopServerException, PopParseException,
            IOException {
        Map<Integer , String> indexToUid = new HashMap<Integer , String>();
        connection.executeCommand("UIDL");
        // Each listing line is "n uid". The loop ends at a null line or when isMultiline() reports
        // the end, and a repeated number keeps the last UID seen.
        while (true) {
            PopResponse response = connection.readResponse();
            if (response == null || response.isMultiline()) {
                break;
            }
            int idx = response.getInt(0);
            String uid = response.getToken(1);
            indexToUid.put(idx , uid);
        }
        return indexToUid;
    }
}
