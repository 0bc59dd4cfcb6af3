/*
 * POP3 operations layered on NonExchangeClient: message count and sizes, per-message and bulk UID
 * lookup, full or header-only retrieval by message number, retrieval by UID, and a TOP support
 * flag.
 */
package com.eldaren.email.pop;

import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.NonExchangeClient;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.util.Map;

public interface PopClient extends NonExchangeClient {

	/**
	 * lines is the count of body lines requested from TOP; JadePopClient passes it through
	 * unchanged.
	 */
	EmailBean fetchPartialMessage(int location, int lines) throws PopCmdFailException, IOException;
	
	EmailBean fetchMessage(int location, ProgressCallback callback) throws PopCmdFailException, IOException ;
	
	/**
	 * position is tried as the likely message number before a full UID listing is fetched.
	 */
	EmailBean fetchMessageByUid(String uid, int position, ProgressCallback callback) throws PopException, IOException;
	
	boolean containsUid(String uid) throws PopCmdFailException, PopParseException, IOException;
	
	int getMessageCount() throws PopCmdFailException, PopParseException, IOException ;
    
	int getMessageSize(int index) throws PopCmdFailException, PopParseException, IOException ;
    
    String getUid(int index) throws PopCmdFailException, PopParseException, IOException;
    
    Map<Integer, String> fetchUidMap() throws PopCmdFailException, PopParseException, IOException;
    
    boolean supportsTop();
}
