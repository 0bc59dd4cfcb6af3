/*
 * Defines the abstract factory the rest of the code uses to build its email model objects:
 * accounts, contacts, host authentication settings, attachments, messages and drafts. getInstance
 * creates the concrete subclass by reflection on first use and keeps that one object for later
 * calls. Callers work only against the abstract methods and the api.model interfaces. The factory
 * also exposes the united account and the policy, plus waitUntilReady and reset.
 */
package com.eldaren.email.model.factory;

import android.net.Uri;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.IPolicy;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;

public abstract class ModelFactory {
    private static final String logTag = ModelFactory.class.getSimpleName();
    /**
     * Stays null until a reflective load succeeds, so a failed load is tried again on the next
     * getInstance call.
     */
    private static ModelFactory instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance. Returns null if the
     * class cannot be loaded or instantiated, so callers receive null rather than an exception.
     */
    public static synchronized ModelFactory getInstance() {
        if (instance == null) {
            try {
                // The subclass is named only by this string, so renaming or moving it breaks
                // loading at run time, not at compile time. newInstance also needs an accessible
                // no-argument constructor.
                Class<?> factoryClass = Class.forName("com.eldaren.email.model.factory.ModelFactoryImpl");
                instance = (ModelFactory) factoryClass.newInstance();
            } catch (ClassNotFoundException e) {
                // All three failures are logged and swallowed; none is rethrown.
                LogUtils.logError(logTag, e, "can't load factory class for account. %s", e.getMessage());
            } catch (InstantiationException e) {
                LogUtils.logError(logTag, e, "can't load factory class for account. %s", e.getMessage());
            } catch (IllegalAccessException e) {
                LogUtils.logError(logTag, e, "can't load factory class for account. %s", e.getMessage());
            }
        }

        return instance;
    }

    public abstract IAccount createAccount(String emailAddress, IHostAuth hostAuth);

    public abstract IContact createContact(String name);

    public abstract IHostAuth createHostAuth(String hostName, ProtocolType protocolType, String host, int port, String login,
            int flags, boolean sslEnabled, boolean tlsEnabled, boolean tlsAccepted, boolean oauthEnabled,
            String imapPrefix, String password, String path, int authType, IOAuthAuthenticator authenticator);

    public abstract IHostAuth createProtocolHostAuth(String iPref, String host, String password, String login, int type, int port, String folderPrefix, ProtocolType protocolType, int flags);

    public abstract IHostAuth createOAuthHostAuth(String key, String userName, String code, String hostAuth, int flags, IOAuthAuthenticator iOAuthAuthenticator, boolean oAuthEnabled);

    public abstract IAttachment createAttachment(String fileName, String mimeType, long size, String location);

    public abstract IMessage createMessageFromUri(Uri messageUnread, IMailbox mailbox);

    public abstract IMessage createMessageFromBean(EmailBean bean);

    public abstract long getMessageId(IMessage message);

    public abstract UnitedAccount getUnitedAccount();

    public abstract void waitUntilReady() throws InterruptedException;
    
    public abstract IMessage createDraftMessage();
    
    public abstract IPolicy getPolicy();

    public abstract IMessage createMessageFromData(MessageData data);

    public abstract void reset();
}
