/*
 * POP3 session client that drives a PopConnection through a PopCmdOperator and caches how message
 * numbers map to UIDs. createConnection secures the link, reads the greeting and negotiates
 * capabilities, TLS and login. The UID maps fill one entry at a time through getUid or all at once
 * through fetchUidMap. releaseConnection sends QUIT, closes the link, drops the operator and
 * empties both maps.
 */
package com.eldaren.email.pop;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.AbsNonExchangeClient;
import com.eldaren.email.protocol.BaseConnection;
import com.eldaren.email.protocol.ConnectionInfo;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JadePopClient extends AbsNonExchangeClient implements PopClient {
	private PopConnection connection2;
	private PopCmdOperator operator;
	/**
	 * Stays set until the full UIDL listing is loaded; containsUid loads the listing on demand,
	 * and releaseConnection sets this flag again.
	 */
	private boolean uidlPending = true;
	/**
	 * uidToIndex and indexToUid mirror each other and are written only through cacheUid, so both
	 * hold the same non-empty pairs.
	 */
	private Map<String, Integer> uidToIndex = new HashMap<>();
	private Map<Integer, String> indexToUid = new HashMap<>();
	/**
	 * A value of -1 means STAT has not been read; once set, getMessageCount returns it without
	 * asking the server.
	 */
	private int messageCount = -1;
	
	public boolean getUidlPending() {
		return uidlPending;
	}
	
	public boolean isMissingUid(int index) {
		String uid = indexToUid.get(index);
		return uid == null;
	}
	
	public JadePopClient(ConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	public JadePopClient(String account, ConnectionInfo connectionInfo) {
		super(account, connectionInfo);
	}

	@Override
	protected void releaseConnection() {
		// QUIT errors are only printed, so the connection is still closed and the caches still
		// cleared when the server fails to answer.
		try {
			
			operator.quit();
		} catch (PopException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		connection2.close();
		operator = null;
		uidToIndex.clear();
        indexToUid.clear();
		uidlPending = true;
	}

	@Override
	protected BaseConnection createConnection() throws AuthenticationException, CertificateNotTrustException, StartTlsUnsupportedException, PopCmdFailException, PopParseException, IOException {
		connection2 = new PopConnection(info);
		operator = new PopCmdOperator(connection2);
		// The greeting is consumed before negotiateCapabilities sends CAPA, so the CAPA reply is
		// not mistaken for it.
		connection2.ensureSecure();
        connection2.readResponse();
		negotiateCapabilities();
		return connection2;
	}

    /**
     * The bits follow getCapabilities in PopCmdOperator: STLS 1, TOP 2, USER 4, UIDL 8, PIPELINING
     * 0x10.
     */
    public boolean hasCapability(int capability) {
        return (sessionId & capability) != 0;
    }

    /**
     * With sessionId 11 (UIDL, TOP, STLS), setCapability(8, false) leaves 3, while
     * setCapability(2, true) leaves 11 unchanged.
     */
    public void setCapability(int capability, boolean val) {
        if (val) {
        	sessionId |= capability;
        } else {
        	sessionId &= ~capability;
        }
    }

	@Override
	public int getMessageCount() throws PopCmdFailException, PopParseException, IOException {
		ensureOpen();
		if (messageCount == -1) {
			messageCount = operator.getMessageCount();
		}	
		return messageCount;
	}
	
	@Override
	public boolean containsUid(String uid) throws PopCmdFailException, PopParseException, IOException {
		ensureOpen();
		// For a known UID the result is that of a DELE on its message number; an unknown UID
		// returns false and no command is sent.
		if (getUidlPending()) {
			fetchUidMap();
		}
		Integer index = uidToIndex.get(uid);
		if (index != null)
			return operator.deleteMessage(index);
		else
			return false;
	}
	
	private void negotiateCapabilities() throws AuthenticationException, CertificateNotTrustException, StartTlsUnsupportedException, PopCmdFailException, PopParseException, IOException  {
		int caps = operator.getCapabilities();
		sessionId = caps;
		
		if (!TextUtils.isEmpty(username)) {
			int userCaps = Integer.parseInt(this.username);
			sessionId &= Integer.valueOf(userCaps);
		}	
		
		boolean ssl = info.isSecure();
		boolean startTls = info.isStartTlsEnabled();
		// STLS
		boolean capsTls = hasCapability(1);
		if (ssl && !connection2.isTransportSecure()) {
			if (capsTls) {
				operator.startTls();
			} else {
				throw new StartTlsUnsupportedException("server do not support starttls(ssl) while user require tls(ssl)");
			}
		} else if (startTls && capsTls && !connection2.isTransportSecure()) {
			operator.startTls();
		}

		operator.login();
		messageCount = operator.getMessageCount();
		// With an empty mailbox there is nothing to probe, so the UIDL and TOP bits keep whatever
		// CAPA reported.
		if (messageCount > 0) {
			// UIDL and TOP support are probed on the first message
			setCapability(8, operator.isReachable());
			setCapability(2, operator.probeTop());
		}
	}

	@Override
	public Map<Integer, String> fetchUidMap() throws PopCmdFailException, PopParseException, IOException {
		Map<Integer, String> uidMap = operator.getUidMap();
		for (Integer i : uidMap.keySet()) {
			int index = i.intValue();
			cacheUid(index, uidMap.get(i));
		}
		uidlPending = false;	
		return uidMap;
	}
	
	@Override
	public int getMessageSize(int index) throws PopCmdFailException, PopParseException, IOException {
		ensureOpen();
		return operator.getMessageSize(index);
	}

	@Override
	public EmailBean fetchPartialMessage(int index, int lines) throws PopCmdFailException, IOException {
		return operator.retrieveTop(index, lines);
	}
	
	@Override
	public EmailBean fetchMessageByUid(String uid, int position, ProgressCallback callback) throws PopException, IOException {
    	ensureOpen();
        int index = findMessageIndex(uid, position);
        if (index == -1) {
            throw new PopException("Message not found on Server:" + uid);
        }
        EmailBean newEmailBean = operator.retrieveMessage(index, callback);
        newEmailBean.setSubject(uid);
        return newEmailBean;
    }
	
	@Override
	public  EmailBean fetchMessage(int index, ProgressCallback callback) throws PopCmdFailException, IOException {
		return operator.retrieveMessage(index, callback);
	}
	
	@Override
	public boolean supportsTop() {
		// TOP
		return hasCapability(2);
	}
	
	@Override
	public String getUid(int index) throws PopCmdFailException, PopParseException, IOException {
        ensureOpen();
        String uid = null;
        uid = indexToUid.get(index);
        // On a cache miss, a single UIDL n is sent. An empty answer is returned but not cached, so
        // the server is asked again on the next call.
        if (uid == null) {
           uid = operator.getUid(index);
           cacheUid(index, uid);
        }
        return uid;
    }
	
	private void cacheUid(int index, String uid) {
		if (!TextUtils.isEmpty(uid)) {
			indexToUid.put(index, uid);
			uidToIndex.put(uid, index);
		}
	}

	/**
	 * If location has no cached UID and is positive, one UIDL decides: for uid abc at location 3,
	 * an answer of abc returns 3 at once. Otherwise the full listing is loaded and uidToIndex
	 * answers, giving -1 when the UID is absent.
	 */
	public int findMessageIndex(final String uid, final int location) throws PopCmdFailException, PopParseException, IOException {
        int index = -1;
        int finalIndex = -1;
        if (isMissingUid(location)) {
        	if (location > 0 && getUid(location).equals(uid)) {
        		index = location;
        		return index;
        	}
        	fetchUidMap();
        }

        Integer value = uidToIndex.get(uid);
        index = (value != null) ? value : -1;
        finalIndex = index;
        return finalIndex;
    }
}
