/*
 * Runs one POP3 session for an account and exposes it as a PopMailbox, mapping between server
 * message numbers and UIDs. createConnection opens the socket and consumes the greeting.
 * loadCapabilities then negotiates TLS, logs in, runs STAT and probes UIDL and TOP, and the other
 * operations expect that sequence to have run. Message lookups prefer the two UID caches and fall
 * back to a single UIDL call or a full listing. releaseResources sends QUIT and clears the caches
 * so the next session starts fresh.
 */
package com.eldaren.email.pop;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.pop.error.PopException;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.AbstractConnection;
import com.eldaren.email.send.AbstractSession;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * POP3 session over one server mailbox. Capability bits are kept in capabilityFlags: 1 STLS, 2 TOP, 8 UIDL.
 * The two maps cache server message number to UID and back, filled by single UIDL calls or by a
 * full UIDL listing.
 */
public class PopFolder extends AbstractSession implements PopMailbox {
    private PopConnection connection;
    private PopCommands commands;

    /**
     * True until a full UIDL listing has been loaded in this session. deleteMessage uses it to
     * fetch the listing at most once.
     */
    private boolean uidlNeeded = true;
    
    private Map<String, Integer> uidToIndex = new HashMap<String, Integer>();
    private Map<Integer, String> indexToUid = new HashMap<Integer, String>();

    /**
     * -1 means STAT has not run yet. loadCapabilities sets it right after login, and
     * getMessageCount reuses it.
     */
    private int messageCount = -1;
    
    public PopFolder(AccountConfig account) {
        super(account);
    }
    
    public PopFolder(String folderId, AccountConfig account) {
        super(folderId, account); 
    }
    
    public boolean isUidlNeeded() {
        return uidlNeeded;
    }

    /**
     * True when no UID is cached for this sequence number, whether it was never fetched or the
     * server gave an empty one.
     */
    public boolean isUidMissing(int sequence) {
        String uid = indexToUid.get(sequence);
        return uid == null;
    }

    @Override
    protected void releaseResources() {
        // QUIT failures are only printed, so the socket is still closed and the caches are still
        // cleared.
        try {
            commands.quit();
        } catch (PopException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.close();
        commands = null;
        uidToIndex.clear();
        indexToUid.clear();
        // The next session must reload UIDs, because POP3 message numbers are valid only within
        // one session.
        uidlNeeded = true;
    }

    @Override
    protected AbstractConnection createConnection() throws LoginException,
            CertificateVerifyException, ConfigException, PopServerException,
            PopParseException, IOException {
        connection = new PopConnection(account);
        commands = new PopCommands(connection);
        connection.ensureConnected();
        // Reads and discards the server greeting so the CAPA reply that follows is not taken for
        // it.
        connection.readResponse();
        loadCapabilities();
        return connection;
    }
    
    public boolean hasFlag(int flag) {
        // True if any bit of flag is set in capabilityFlags. The calls in this class pass single
        // bits such as 1, 2 or 8.
        return (capabilityFlags & flag) != 0;
    }
    
    public void setFlag(int flag, boolean set) {
        if (set) {
            capabilityFlags |= flag;
        } else {
            capabilityFlags &= ~flag;
        }
    }

    @Override
    public int getMessageCount() throws PopServerException, PopParseException,
            IOException {
        checkOpen();
        if (messageCount == -1) {
            messageCount = commands.stat();
        }
        return messageCount;
    }

    @Override
    public boolean deleteMessage(String messageUid) throws PopServerException,
            PopParseException, IOException {
        checkOpen();

        if (isUidlNeeded()) {
            loadUidMap();
        }

        // An unknown UID gives false, and the short-circuit && means no DELE is sent.
        Integer msgIndex = uidToIndex.get(messageUid);
        return msgIndex != null
                && commands.deleteMessage(msgIndex.intValue());
    }

    private void loadCapabilities() throws LoginException,
            CertificateVerifyException, ConfigException, PopServerException,
            PopParseException, IOException {
        int capabilities = commands.getCapabilities();
        // A non-empty name is parsed as an integer mask and ANDed with the server's bits. For
        // example, name "8" with capabilities 0x0B keeps only 8 (UIDL). A name that is not a
        // number makes parseInt throw NumberFormatException.
        capabilityFlags = (!TextUtils2.isEmpty(name)) ? (capabilities & Integer.valueOf(
                Integer.parseInt(name)).intValue()) : capabilities;
        boolean isSsl = account.isSsl();
        boolean isTls = account.isTls();
        // flag 1: STLS
        boolean hasTls = hasFlag(1);
        // SSL is mandatory: unless the connection is already secure, STLS must be advertised, or
        // the session fails with ConfigException before any credentials are sent. TLS is
        // opportunistic and used only when advertised.
        if (isSsl && !connection.isTransportSecure()) {
            if (hasTls) {
                commands.startTls();
            } else {
                throw new ConfigException(
                        "server do not support starttls(ssl) while user require tls(ssl)");
            }
        } else if (isTls && hasTls && !connection.isTransportSecure()) {
            commands.startTls();
        }
        // Login runs only after any STARTTLS, so the credentials travel over the upgraded socket
        // when TLS was negotiated.
        commands.login();
        messageCount = commands.stat();
        // Both probes address message 1, so they run only when the mailbox holds at least one
        // message. On an empty mailbox, the UIDL and TOP bits stay as the CAPA result and the name
        // mask left them.
        if (messageCount > 0) {
            // flag 8: UIDL, flag 2: TOP
            setFlag(8, commands.supportsUidl());
            setFlag(2, commands.supportsTop());
        }
    }

    @Override
    public Map<Integer, String> loadUidMap() throws PopServerException,
            PopParseException, IOException {
        // Merges the listing into both caches instead of replacing them, and returns the server's
        // map as read. Entries with empty UIDs are left out of the caches but stay in the returned
        // map.
        Map<Integer, String> idMap = commands.loadUidList();
        for(Integer idx : idMap.keySet()) {
            cacheUid(idx, idMap.get(idx));
        }
        uidlNeeded = false;
        return idMap;
    }

    @Override
    public int getMessageSize(int idx) throws PopServerException, PopParseException, IOException {
        checkOpen();
        return commands.getMessageSize(idx);
    }

    @Override
    public SendContext openPartialMessage(int idx, int linesToSave)
            throws PopServerException, IOException {
        return commands.retrieveHeaders(idx, linesToSave);
    }

    @Override
    public SendContext openMessageByUid(String messageUid, int idx,
            ProgressListener listener) throws PopException, IOException {
        checkOpen();
        
        // A -1 from indexOfUid becomes a PopException naming the UID. On success, the UID replaces
        // the sequence-number id that RETR set.
        int i = indexOfUid(messageUid, idx);
        if (i == -1) {
            throw new PopException("Message not found on Server:" + messageUid);
        }

        SendContext sendData = commands.retrieveMessage(i, listener);
        sendData.setMessageId(messageUid);
        return sendData;
    }

    @Override
    public SendContext openMessage(int idx, ProgressListener listener)
            throws PopServerException, IOException {
        return commands.retrieveMessage(idx, listener);
    }

    @Override
    public boolean supportsTop() {
        return hasFlag(2);
    }
    
    @Override
    public String getUid(int idx) throws PopServerException, PopParseException,
            IOException {
        checkOpen();

        // Checks the cache first. On a miss, one UIDL n call fetches and caches the UID, and a
        // PopServerException for an unknown number propagates.
        String uid = indexToUid.get(idx);

        if (uid == null) {
            uid = commands.getUid(idx);
            cacheUid(idx, uid);
        }
        return uid;
    }

    private void cacheUid(int idx, String uid) {
        // Empty UIDs are not cached, so a later getUid asks the server again. Both maps are
        // updated together so lookups in each direction agree.
        if (!TextUtils2.isEmpty(uid)) {
            indexToUid.put(idx, uid);
            uidToIndex.put(uid, idx);
        }
    }
    
    /**
     * Resolves a UID to its current message number, using idx as a hint. If idx already has a
     * cached UID, the answer comes straight from uidToIndex. Otherwise a positive idx is checked
     * with one UIDL call: uid "abc" with idx 5 returns 5 when the server's UID for 5 is "abc". On
     * a mismatch, or when idx is 0 or below, the full listing is loaded. -1 means the UID is not
     * on the server.
     */
    public int indexOfUid(String uid, int idx) throws PopServerException, PopParseException, IOException {
        if (isUidMissing(idx)) {
            if (idx > 0 && getUid(idx).equals(uid)) {
                return idx;
            }
            loadUidMap();
        }
        Integer i = uidToIndex.get(uid);
        return (i != null) ? i.intValue() : -1;
    }
}
