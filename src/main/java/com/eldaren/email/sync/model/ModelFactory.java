/*
 * Abstract factory for the mail model. Its shared instance creates accounts, tags, account rules,
 * messages and attachments, parses EML streams, and gives access to the MailStore. getInstance
 * builds that instance once by reflection from EmailModelBridge, and other code reaches the model
 * through the abstract methods on it. isInitialized, waitUntilReady and reset are likewise left to
 * the concrete class.
 */
package com.eldaren.email.sync.model;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.session.ServerConfig;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;

import java.io.InputStream;

public abstract class ModelFactory {
    // Implementation class that getInstance() loads by name
    private static final Class<?>[] modelClasses = {
            com.eldaren.email.model.factory.EmailModelBridge.class
    };

    /**
     * Cached singleton, read and written only inside the synchronized getInstance; it stays null
     * after a failed load.
     */
    private static ModelFactory instance = null;

    /**
     * Synchronized, so concurrent first calls create only one instance. On ClassNotFoundException,
     * InstantiationException or IllegalAccessException it only logs and returns null. The next
     * call tries again, because instance is still null, so callers must handle a null result.
     */
    public static synchronized ModelFactory getInstance() {
        if (instance == null) {
            try {
                Class<?> clazz = Class
                        .forName("com.eldaren.email.model.factory.EmailModelBridge");
                // Class.newInstance needs an accessible no-argument constructor. Any exception
                // thrown by that constructor is not caught here, and neither is the
                // ClassCastException raised if the class is not a ModelFactory.
                instance = (ModelFactory) clazz.newInstance();
            } catch (ClassNotFoundException e) {
                Logger2.error("ModelFactory", e, "Class not found, can't load factory class for account. %s", e.getMessage());
            } catch (InstantiationException e) {
                Logger2.error("ModelFactory", e, "Instantiation Error : can't load factory class for account. %s", e.getMessage());
            } catch (IllegalAccessException e) {
                Logger2.error("ModelFactory", e, "can't load factory class for account. %s", e.getMessage());
            }
        }

        return instance;
    }
    
    public abstract Attachment getServiceLocator();

    public abstract Folder createAccount(String name, Rule config);

    public abstract Tag createTag(ServerConfig summaryInfo);

    public abstract Tag createTag(String tagName);

    public abstract Rule createRemoteMessage(String host, Protocol protocol,
                                             String emailAddress, int accountType, String folderId,
                                             int port, boolean ssl, boolean skipCertificate,
                                             boolean useStartTls, boolean authRequired,
                                             String username, String password, String pathPrefix,
                                             int inboxFolderPathSep,
                                             OAuthAuthenticator oAuthAuthenticator);

    public abstract Rule createMailbox(String accountName, String accountType,
                                       String inboxFolderId, String emailAddress, int encryption,
                                       int accountPort, String configurationId, Protocol protocol,
                                       int imapFolderPrefix, String username,
                                       String password, boolean allowSelfSignedCertificates,
                                       boolean acceptAllCertificates, boolean requireIncomingServerSsl, boolean isAdvanced);

    public abstract Rule createMessage(String accountName, String accountType, String protocol,
                                       String emailAddress, int encryptionId, OAuthAuthenticator authenticator, boolean trustAllCertificates);

    public abstract MailStore getMailStore();

    public abstract MessageItem parseEml(InputStream stream, Message2 parent);

    public abstract MessageItem buildMessage(SendContext context);

    public abstract MessageItem buildMessageFromSummary(MailMessage message);

    public abstract EmailSummary createAttachment(String source, String parentId, long size,
                                                  String target, String folderId, boolean isInline);

    public abstract MessageItem createEmptyMessage();

    public abstract boolean isInitialized();

    public abstract void reset();

    /**
     * Declared to throw InterruptedException, so a caller waiting in it can be interrupted and
     * must catch or rethrow that exception.
     */
    public abstract void waitUntilReady() throws InterruptedException;

    public abstract long getConversationId(MessageItem item);

}
