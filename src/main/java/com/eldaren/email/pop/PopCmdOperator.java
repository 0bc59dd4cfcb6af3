/*
 * Turns POP3 commands into calls on one PopConnection and parses the replies as PopResponse
 * tokens, with the status at index 0. Multi-line replies (CAPA, UIDL) are read line by line until
 * a terminator, and RETR and TOP bodies are streamed through PopRETRInputStream into a
 * MessageBuilder. All replies share one stream, so each reply must be read to its end before the
 * next command.
 */
package com.eldaren.email.pop;

import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopException;
import com.eldaren.email.pop.exception.PopLoginExceptionFactory;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.mail.MessageBuilder;
import com.eldaren.email.protocol.mail.NewEmailBeanCallBack;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PopCmdOperator {
	public static final String TAG = PopCmdOperator.class.getSimpleName();
	private PopConnection connection;
	
	public PopCmdOperator(PopConnection connection2)  {
		connection = connection2;	
	}
	
	

    public void quit() throws PopCmdFailException, IOException {
        connection.sendCheckedCommand("QUIT");
    }
	
	/**
	 * A failed USER or PASS reply becomes the exception that PopLoginExceptionFactory builds from
	 * the configured username and the reply text.
	 */
	public void login() throws AuthenticationException, IOException {
		try {
            sendUser(connection.getAccount());
            sendPass(connection.getHost());
        } catch (PopCmdFailException pe) {
            throw PopLoginExceptionFactory.fromResponse(connection.getConnectionInfo().getUsername(), pe.getMessage());
        }
	}
	
	
    public void sendUser(String user) throws PopCmdFailException, IOException {
        connection.sendCheckedCommand(String.format("%s %s", "USER", user));
    }

    public void sendPass(String pass) throws PopCmdFailException, IOException {
    	connection.sendCheckedCommand(String.format("%s %s", "PASS", pass));
    }
	
    /**
     * ORs one bit per known CAPA keyword, ignores any other line, and stops at the terminator or a
     * null line. On a PopException the STLS, PIPELINING and USER bits are cleared but TOP and UIDL
     * are kept. For example, UIDL, TOP and STLS followed by a failure give 11, which becomes 10.
     */
    public int getCapabilities() throws IOException {
        int caps = 0;
        try {
            connection.sendCheckedCommand("CAPA");
            for (PopResponse response; (response = connection.readResponse()) != null;) {
            	if (response.isTerminator()) {
            		break;
            	} else if (response.isKeyword("STLS")) {
            		caps |= 1;
            	} else if (response.isKeyword("UIDL")) {
            		caps |= 8;
            	} else if (response.isKeyword("PIPELINING")) {
            		caps |= 0x10;
            	} else if (response.isKeyword("USER")) {
            		caps |= 4;
            	} else if (response.isKeyword("TOP")) {
                    caps |= 2;
                }
            }			
		} catch (PopException pe) {
			caps &= ~1;
        	caps &= ~0x10;
            caps &= ~4;
		}
        return caps;
    }
	
    /**
     * STLS is sent unchecked, so a reply for which isContinuation is false becomes
     * StartTlsUnsupportedException before any handshake starts.
     */
    public void startTls() throws CertificateNotTrustException, StartTlsUnsupportedException, IOException {
        PopResponse response = connection.sendCommand("STLS");
        if (!response.isContinuation()) {
            throw new StartTlsUnsupportedException("StartTLS not supported." + response.toString());
        }
        connection.startTls();
    }
    
    /**
     * STAT replies with +OK count size, so token 1 is the count: +OK 5 12000 gives 5.
     */
    public int getMessageCount() throws PopCmdFailException, PopParseException, IOException {
    	return connection.sendCheckedCommand("STAT").getInt(2 - 1);
    }
    
    /**
     * DELE is sent unchecked; a negative reply yields false instead of throwing.
     */
    public boolean deleteMessage(int index) throws IOException {
    	return connection.sendCommand("DELE " + index).isContinuation();
    }

    /**
     * LIST n replies with +OK n size, so token 2 is the size: +OK 3 2048 gives 2048.
     */
    public int getMessageSize(int location) throws PopCmdFailException, PopParseException, IOException {
    	return connection.sendCheckedCommand("LIST " + location).getInt(3 - 1);
    }
    
    /**
     * The checked command consumes the status line, and the body is then read through
     * PopRETRInputStream into a bean that is tagged with the message number.
     */
    private EmailBean retrieve(int location, String cmd, boolean top, ProgressCallback callback) throws PopCmdFailException, IOException {
        PopResponse response = connection.sendCheckedCommand(cmd);
        int length = 0;
        PopRETRInputStream responseStream = new PopRETRInputStream(connection.getInputStream());
        EmailBean bean = EmailBean.createEmpty();
        bean.getMessage().setMessageNumber(Integer.toString(location));
        MessageBuilder messageBuilder = new MessageBuilder(bean, callback);
        // For TOP, attachments are not stored and length stays 0, so the body is parsed to its
        // end. For RETR, token 1 of the status line fixes the length when getIntOrZero gives more
        // than 0, as with +OK 2048 octets.
        if (top) {
        	messageBuilder.setStoreAttachments(false);
        } else {
        	messageBuilder.setClearSigned(true);
        	length = response.getIntOrZero(2 - 1);
        }

        if (length > 0) {
        	messageBuilder.buildFixedLengthEmailBean(responseStream, length);
        } else {
        	messageBuilder.buildEmailBean(responseStream);
        }
        // Draining whatever the builder left unread keeps the next command's reply aligned.
        responseStream.drain();
        // Only NewEmailBeanCallBack callbacks hear about the finished bean; the null callback from
        // retrieveTop fails the instanceof test.
        if (callback instanceof NewEmailBeanCallBack) {
            ((NewEmailBeanCallBack)callback).onNewEmailBean(bean);
        }

		return bean;
    }
    
    public EmailBean retrieveMessage(int location, ProgressCallback callback) throws PopCmdFailException, IOException {
      	return retrieve(location, String.format("%s %d", "RETR", location), false, callback); 
    }
    
    public EmailBean retrieveTop(int location, int lines) throws PopCmdFailException, IOException {
    	return retrieve(location, String.format("%s %d %d" , "TOP", location, lines), true, null);
    }
    
    /**
     * Sends UIDL 1; only a command failure gives false, while parse and I/O errors propagate.
     */
    public boolean isReachable() throws PopParseException, IOException {
        boolean supported = true;
        try {
            getUid(1);
        } catch (PopCmdFailException pe) {
            supported = false;
        }
        return supported;
    }    
    
    
    /**
     * Sends TOP 1 0 for headers only; only a command failure gives false.
     */
    public boolean probeTop() throws IOException {
        boolean supported = true;
        try {
            retrieveTop(1, 0);
        } catch (PopCmdFailException pe) {
            supported = false;
        }
        return supported;
    }
    
    /**
     * UIDL n replies with +OK n uid, so token 2 is the UID.
     */
    public String getUid(int location) throws PopCmdFailException, PopParseException, IOException {
        return connection.sendCheckedCommand("UIDL " + location).getToken(3 -1);
    }
    
    /**
     * Each listing line is n uid; a repeated n keeps the last UID.
     */
    public Map<Integer, String> getUidMap() throws PopCmdFailException, PopParseException, IOException {
    	Map<Integer, String> uidMap = new HashMap<Integer, String>();
       	connection.sendCheckedCommand("UIDL");
    	for (PopResponse response; (response = connection.readResponse()) != null;) {
    		if (response.isTerminator()) {
    			break;
    		} else {
    			int i = response.getInt(0);
    			String uid = response.getToken(1);
    			uidMap.put(i, uid);
    		}
    	}
       	return uidMap;
    }
}
