/*
 * Defines the contract for reading a POP3 mailbox by sequence number or by UID, and PopFolder
 * implements it. Full and partial retrieval return a parsed SendContext. The UID methods translate
 * between the server's per-session numbering and message UIDs.
 */
package com.eldaren.email.pop;

import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.pop.error.PopException;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.Openable;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;
import java.util.Map;

public interface PopMailbox extends Openable {
    
    SendContext openPartialMessage(int idx, int linesToSave) throws PopServerException, IOException;
    
    SendContext openMessage(int idx, ProgressListener listener) throws PopServerException, IOException;
    
    /**
     * seq is a hint; the implementation resolves the UID to the number it actually uses.
     */
    SendContext openMessageByUid(String uid, int seq, ProgressListener listener) throws PopException, IOException;
    
    boolean deleteMessage(String uid) throws PopServerException, PopParseException, IOException;

    Map<Integer, String> loadUidMap() throws PopServerException, PopParseException, IOException;
    
    int getMessageSize(int idx) throws PopServerException, PopParseException, IOException;

    boolean supportsTop();

    int getMessageCount() throws PopServerException, PopParseException, IOException;

    String getUid(int idx) throws PopServerException, PopParseException, IOException;
}
