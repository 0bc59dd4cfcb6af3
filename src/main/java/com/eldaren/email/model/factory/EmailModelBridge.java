/*
 * Adapts the abstract ModelFactory used by the sync layer to this package's concrete model
 * classes. Each override forwards to a static factory or singleton such as Account2, HostAuth,
 * TokenAccount, MailMessage or Contact, and returns the result under the sync-model type. Several
 * overrides cast their arguments to concrete classes, so callers must pass HostAuth or MailMessage
 * instances where those are cast. Readiness is delegated to Entity2, so callers can either block
 * in waitUntilReady or poll isInitialized. Messages come from raw MIME in parseEml, or from a
 * SendContext in buildMessage, which builds on buildMessageFromSummary.
 */
package com.eldaren.email.model.factory;

import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.AccountManager2;
import com.eldaren.email.model.Contact;
import com.eldaren.email.model.Conversation;
import com.eldaren.email.model.Entity2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Task;
import com.eldaren.email.model.TokenAccount;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.sync.model.Attachment;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.sync.session.ServerConfig;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.d.protocol.Protocol;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class EmailModelBridge extends ModelFactory {
    @Override
    public void waitUntilReady() throws InterruptedException {
        // Blocks the calling thread until Entity2 reports ready; an interrupt surfaces as
        // InterruptedException.
        Entity2.awaitReady();
    }

    @Override
    public boolean isInitialized() {
        // Non-blocking counterpart of waitUntilReady, answered by Entity2 at the moment of the
        // call.
        return Entity2.isReadyNow();
    }

    @Override
    public MailStore getMailStore() {
        return AccountManager2.getSingleton();
    }

    @Override
    public Folder createAccount(String emailAddress, Rule hostAuth) {
        // hostAuth must really be a HostAuth, such as one returned by createMailbox; any other
        // Rule fails the cast with ClassCastException.
        return Account2.createAccount(emailAddress, (HostAuth)hostAuth);
    }

    @Override
    public Rule createMessage(String username, String protocol, String hostname, String password, int port, OAuthAuthenticator oAuthAuthenticator, boolean useSsl) {
        // Builds the Rule as a TokenAccount from basic server settings; createRemoteMessage is the
        // variant that also takes TLS, certificate, domain and device flags.
        return TokenAccount.createFromConfig(username, protocol, hostname, password, port, oAuthAuthenticator, useSsl);
    }

    @Override
    public Rule createRemoteMessage(String userName, Protocol protocolType, String serverAddress, int serverPort, String password, int port, boolean useSsl, boolean useTls, boolean verifyCertificate, boolean verifyDomain, String deviceType, String deviceId, String backendType, int mobile, OAuthAuthenticator oAuthAuthenticator) {
        return TokenAccount.createWithFlags(userName, protocolType, serverAddress, serverPort, password, port, useSsl, useTls, verifyCertificate, verifyDomain, deviceType, deviceId, backendType, mobile, oAuthAuthenticator);
    }

    @Override
    public Rule createMailbox(String recvAddress, String recvUserName, String recvPassword, String sendAddress, int port, int thresholdlimit,
                              String sendUserName, Protocol protocol, int type, String flags, String serverGuid, boolean sslRequired, boolean isBindingEnabled,
                              boolean preventDeliveryToSelf, boolean ignoreSsl) {
        // Every parameter is passed on unchanged and in the same order, so the result is a
        // HostAuth that createAccount can accept.
        return HostAuth.createFromParams(recvAddress, recvUserName, recvPassword, sendAddress, port, thresholdlimit, sendUserName, protocol, type,
                flags, serverGuid, sslRequired, isBindingEnabled, preventDeliveryToSelf, ignoreSsl);
    }

    @Override
    public MessageItem parseEml(InputStream in, Message2 listener) {
        MailMessage emailMessage = null;
        // Declared before try so the finally block can close the stream whatever step fails.
        InputStream inStream = null;
        try {
            // Closing this buffered wrapper in finally also closes the caller's stream, so the
            // caller must not reuse it.
            inStream = new BufferedInputStream(in);
            SendContext sendCxt = SendContext.createDefault();
            MessageBuilder builder = new MessageBuilder(sendCxt, false);
            builder.parseMessage(inStream);
            // The message is built by whichever factory ModelFactory.getInstance returns, not
            // necessarily this object, and the cast needs that factory to produce MailMessage
            // objects.
            ModelFactory factory = ModelFactory.getInstance();
            emailMessage = (MailMessage) factory.buildMessage(sendCxt);
            // Set before addMessage so the listener receives the message with loaded flag 3
            // already applied.
            emailMessage.setFlagLoaded(3);
            listener.addMessage(emailMessage);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in parsing, building or the listener call is logged under the ATTACHMENT
            // category and becomes a null result, so callers must check for null.
            Logger2.e(Logger2.LogCategory.ATTACHMENT, "Fail to parse eml message %s", e.getLocalizedMessage());
            return null;
        } finally {
            if (inStream != null) {
                IOUtils.closeQuietly(inStream);
            }
        }

        return emailMessage;
    }

    @Override
    public MessageItem buildMessage(SendContext sendContext) {
        // The summary and the body are converted first. Attachments are then added in the order
        // the context lists them.
        MailMessage metaEmail = (MailMessage) buildMessageFromSummary(sendContext.getMessage());
        // The body comes from the context's mailbox, converted by MetaConverter.
        metaEmail.setBodyMeta(MetaConverter.toBodyMeta(sendContext.getMailbox()));
        for (MessageDetail attachment : sendContext.getAttachments()) {
            // The model Attachment is written out in full because the imported name Attachment
            // refers to the sync-model type.
            EmailSummary summary = (EmailSummary) com.eldaren.email.model.Attachment.create(MetaConverter.toAttachmentMeta(attachment));
            metaEmail.addAttachment(summary);
        }
        return (MessageItem)metaEmail;
    }

    @Override
    public MessageItem buildMessageFromSummary(com.eldaren.email.send.dto.MailMessage emailSummary) {
        // Converts the send-side DTO to message meta, then wraps it as a model MailMessage, which
        // buildMessage casts to MailMessage.
        return MailMessage.fromMeta(MetaConverter.toMessageMeta(emailSummary));
    }

    @Override
    public MessageItem createEmptyMessage() {
        return MailMessage.createDraft();
    }

    @Override
    public EmailSummary createAttachment(String filename,
                                         String content,
                                         long length,
                                         String mimeType,
                                         String contentId,
                                         boolean inline) {
        // The meta object comes from the MetaManager factory, is filled field by field and then
        // wrapped as a model Attachment.
        IAttachmentMeta attachment = MetaManager.getFactory().createAttachmentMeta();
        attachment.setFileName(filename);
        attachment.setContentUri(content);
        attachment.setSize(length);
        // Progress starts at the full length, the same value as size.
        attachment.setProgress(length);
        attachment.setMimeType(mimeType);
        attachment.setContentId(contentId);
        // inline is stored as a short code: 3 when true, 2 when false.
        attachment.setInline(inline ? (short) 3 : (short) 2);
        return com.eldaren.email.model.Attachment.create(attachment);
    }

    @Override
    public Tag createTag(String name) {
        // Builds a Contact from the given string, treated as an email address.
        return Contact.createFromEmail(name);
    }

    @Override
    public Tag createTag(ServerConfig summaryInfo) {
        // Builds the Contact from card information in the ServerConfig rather than from a bare
        // address.
        return Contact.createFromCardInfo(summaryInfo);
    }

    @Override
    public void reset() {
        // Delegates to AccountManager2; this object holds no state of its own to reset.
        AccountManager2.resetMessages();
    }

    @Override
    public long getConversationId(MessageItem m) {
        // m must be a MailMessage.
        return Conversation.computeConversationId((MailMessage) m);
    }

    @Override
    public Attachment getServiceLocator() {
        return Task.createDefault();
    }
}
