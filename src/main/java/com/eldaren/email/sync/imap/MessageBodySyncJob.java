/*
 * Loads the body of one IMAP message into local storage by one of four routes: a whole body part,
 * a size-limited part, a full MIME download, or a copy from a duplicate Gmail message.
 * doAccountWork dispatches on the message's flag-loaded value to fetchBody. fetchBody picks the
 * route from the account's download-size policy, the task priority, the network type and the
 * S/MIME settings. Each fetch opens the transport store, writes through a UnitOfWork that is
 * committed in finally, and sets the message state to 3 for a complete body or 2 for a truncated
 * one. MIME downloads report back through MimeDownloadListener, whose handle applies the MIME
 * through saveMessageDetails.
 */
package com.eldaren.email.sync.imap;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.task.Task;
import com.eldaren.email.imap.BodyPart;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.exception.ImapCommandException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.AbstractSmimeMessage;
import com.eldaren.email.model.BodyEntity;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mime.MimeCallback;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.AccountJob2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageBodySyncJob extends AccountJob2 {
    /**
     * Forwards part-download progress to updateProgress. Only fetchFullBody passes this listener;
     * the limited fetches pass null.
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(long loaded, long total) {
            updateProgress(loaded, total);
        }
    };

    public MessageBodySyncJob(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean doAccountWork() throws LoginException, MailException,
            StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        // Values 0, 1 and 2 all lead to fetchBody; 0 is logged first and falls through. Value 3
        // only refreshes an S/MIME signature, and any other value returns true without work.
        switch (getMessage().getFlagLoaded()) {
            case 0: {
                Logger2.warn("JadeMail", "%s: Message's flagLoad is FLAG_LOADED_UNLOADED. ",
                        MessageBodySyncJob.class.getSimpleName());
            }
            // falls through
            case 1:
            case 2: {
                return fetchBody();
            }
            case 3: {
                // For a local-only S/MIME message, the signature is reset only when
                // isSignatureReady returns false.
                if (getMessage().isSmime() && getAccount().isSmimeEnabled()) {
                    AbstractSmimeMessage mailMessage = (AbstractSmimeMessage) getMessage();
                    if (!mailMessage.isSignatureReady()) {
                        mailMessage.resetSignature();
                    }
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }

    public boolean fetchBody() throws LoginException, MailException,
            StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        Mailbox mailbox = getMailbox();
        MailMessage mailMessage = getMessage();
        // For a search mailbox the folder name comes from the message's protocol search info
        // instead of the mailbox subject.
        String folder = mailbox.isSearchMailbox() ? mailMessage.getProtocolSearchInfo() : mailbox.getSubject();

        // The first branch handles unsynced messages whose body lists an HTML or text location.
        // Otherwise the MIME branch runs only on S/MIME-enabled accounts or restricted networks,
        // and any remaining case returns true with no download.
        if(!getMessage().isSynced() && needsBodyFetch()) {
            if(getAccount().isGmail()) {
                // On Gmail, a duplicate found by findDuplicateWithFlag can supply the body through
                // setSourceAndReference. When it does, flag 1048576 is cleared, the state becomes
                // 3, and no network fetch happens.
                MailMessage cachedMessage = getAccount().getStateIfGmail().findDuplicateWithFlag(mailMessage);
                if(null != cachedMessage && mailMessage.setSourceAndReference(cachedMessage)) { // if cached find body
                    mailMessage.clearFlag(1048576);
                    mailMessage.setState(3);

                    if (Logger2.debugEnabled) {
                        Logger2.debug(Logger2.LogCategory.IMAP, "%s in %s copy body from %s in %s.", mailMessage.getSubject2(), folder, cachedMessage.getSubject2(), cachedMessage.getMailbox().getSubject());
                    }
                    return true;
                }
            }

            //fetch body
            DownloadSizeLimit sizeLimit = getAccount().getSyncPolicy();
            // When a size policy is set, UI-priority tasks get the full body and all others go
            // through fetchBodyWithLimit. Without a policy an already loaded message is left
            // alone. Otherwise UI priority or a context that is neither cellular-only nor a search
            // mailbox gets the full body, while the remaining cases fetch a limited preview only
            // when flag-loaded is 1.
            boolean isLimit = !DownloadSizeLimit.NOT_SET.equals(sizeLimit);
            if (isLimit) {
                boolean isOnWifi = PlatformServices.getInstance().isOnWifi();
                if (getPriority().getValue() >= Task.TaskPriority.UI.getValue()) {
                    fetchFullBody(folder, mailMessage);
                } else {
                    fetchBodyWithLimit(folder, mailMessage, isOnWifi);
                }
            } else if (!mailMessage.isLoaded()) {
                if (getPriority().getValue() >= Task.TaskPriority.UI.getValue()) {
                    fetchFullBody(folder, mailMessage);
                } else if (isCellularOnly() || mailbox.isSearchMailbox()) {
                    if (getMessage().getFlagLoaded() == 1) {
                        fetchBodyByLimit(folder, mailMessage);
                    }
                } else {
                    fetchFullBody(folder, mailMessage);
                }
            }
        } else if (getAccount().isSmimeEnabled() || isBodyRestricted()){
            if(getAccount().isGmail()) {
                // In this branch the duplicate must itself be synced, and only its signature data
                // is copied through copySignatureFrom before the message is marked complete.
                MailMessage cachedMessage = getAccount().getStateIfGmail().findDuplicateFromSet(mailMessage);
                if(null != cachedMessage && cachedMessage.isSynced()) {
                    if(mailMessage.copySignatureFrom(cachedMessage)) {
                        mailMessage.clearFlag(1048576);
                        mailMessage.setState(3);
                        if (Logger2.debugEnabled) {
                            Logger2.debug(Logger2.LogCategory.IMAP, "%s in %s copy mime from %s in %s.", mailMessage.getSubject2(), folder, cachedMessage.getSubject2(), cachedMessage.getMailbox().getSubject());
                        }
                    }
                }
            }

            // Runs whenever the message is still not loaded after the copy attempt. Afterwards the
            // signature is reset for S/MIME messages on S/MIME-enabled accounts.
            if(!mailMessage.isLoaded()) {
                downloadMime(folder, mailMessage);
            }

            if(getMessage().isSmime() && getAccount().isSmimeEnabled()) {
                AbstractSmimeMessage smimeMessage = (AbstractSmimeMessage)mailMessage;
                smimeMessage.resetSignature();
            }
        }

        return true;
    }

    private boolean needsBodyFetch() {
        // Gives true when the body record has a non-empty HTML or text location. A missing body
        // record gives false, which keeps fetchBody out of its fetch branch.
        BodyEntity bodyEntity = getMessage().getBodyOrNull();
        if(null != bodyEntity) {
            String html = bodyEntity.getHtmlLocation();
            String text = bodyEntity.getTextLocation();
            return !TextUtils2.isEmpty(html) || !TextUtils2.isEmpty(text);
        } else {
            return false;
        }
    }

    private void fetchFullBody(String folder, MailMessage mailMessage) throws LoginException,
            MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        ImapMailStore store = (ImapMailStore) getTransport();

        store.open();
        String text;
        UnitOfWork.begin();
        try {
            BodyEntity body = mailMessage.getBodyOrNull();
            // The HTML part is preferred over plain text and is fetched with limit 0, which is why
            // state 3 follows. If the server rejects the part fetch with ImapCommandException, the
            // whole MIME is downloaded instead.
            if (body != null && !TextUtils2.isEmpty(body.getHtmlLocation())) {
                text = store.fetchPart(folder, BodyPart.htmlPart(mailMessage.getServerId(), body.getHtmlLocation(), body.getHtmlTransferEncoding(), body.getHtmlCharset(), 0), progressListener);
                body.setHtmlContent(text);
            } else if (body != null && !TextUtils2.isEmpty(body.getTextLocation())) {
                text = store.fetchPart(folder, BodyPart.plainTextPart(mailMessage.getServerId(), body.getTextLocation(), body.getTextTransferEncoding(), body.getTextCharset(), 0), progressListener);
                body.setTextContent(text);
            }
            // These lines also run when the body has neither location, so such a message is marked
            // complete with no content fetched.
            mailMessage.clearFlag(1048576);
            mailMessage.setState(3);
        } catch (ImapCommandException e) {
            downloadMime(folder, mailMessage);
        } finally {
            // The store is closed and the unit of work committed on every exit, including when the
            // fallback MIME download throws.
            store.close();
            UnitOfWork.current().commit();
        }
    }

    private void fetchBodyByLimit(String folder, MailMessage mailMessage) throws LoginException,
            MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        BodyEntity body = mailMessage.getBodyOrNull();
        if (body != null) {
            boolean hasHtml = !TextUtils2.isEmpty(body.getHtmlLocation());
            boolean hasText = !TextUtils2.isEmpty(body.getTextLocation());
            Boolean isTextPart = null;
            int limit = 0;

            // On Wi-Fi, HTML up to 30720 (30 × 1024) is fetched whole. Larger HTML falls back to a
            // 1024 preview of the text part if one exists, or else HTML cut at 30720, and
            // text-only bodies are cut at 1024 only when over 30720. Off Wi-Fi, text is always cut
            // at 1024, and HTML-only bodies are cut at 30720 when larger. For example, Wi-Fi with
            // 40000 of HTML plus a text part fetches text with limit 1024.
            if (PlatformServices.getInstance().isOnWifi()) { //Wi-Fi
                if(hasHtml) {
                    int htmlSize = body.getHtmlSize();
                    boolean exceedsHtmlLimit = htmlSize > 30720;
                    if(exceedsHtmlLimit) {
                        if(hasText) { // large html: take a preview of the text part
                            isTextPart = true;
                            limit = 1024;
                        } else {
                            isTextPart = false;
                            limit = 30720;
                        }
                    } else {
                        isTextPart = false;
                    }
                } else if(hasText) {
                    isTextPart = true;
                    int textSize = body.getTextSize();
                    boolean exceedsTextLimit = textSize > 30720;
                    if(exceedsTextLimit) {
                        limit = 1024;
                    }
                }
            } else {//Non-Wi-Fi
                if(hasText) { // text part is preferred, as a preview
                    isTextPart = true;
                    limit = 1024;
                } else if(hasHtml) {
                    isTextPart = false;
                    int htmlSize = body.getHtmlSize();
                    boolean exceedsHtmlLimit = htmlSize > 30720;

                    if(exceedsHtmlLimit) {
                        limit = 30720;
                    }
                }
            }

            ImapMailStore store;
            // isTextPart stays null when the body has neither location; nothing is then fetched
            // and the state stays as it was.
            if(null != isTextPart) {
                store = (ImapMailStore) getTransport();
                store.open();
                String text;
                UnitOfWork.begin();
                try {
                    if (isTextPart) {
                        text = store.fetchPart(folder, BodyPart.plainTextPart(mailMessage.getServerId(), mailMessage.getBodyOrNull().getTextLocation(), mailMessage.getBodyOrNull().getTextTransferEncoding(), mailMessage.getBodyOrNull().getTextCharset(), limit), (ProgressListener) null);
                        mailMessage.getBodyOrNull().setTextContent(text);
                    } else {
                        text = store.fetchPart(folder, BodyPart.htmlPart(mailMessage.getServerId(), mailMessage.getBodyOrNull().getHtmlLocation(), mailMessage.getBodyOrNull().getHtmlTransferEncoding(), mailMessage.getBodyOrNull().getHtmlCharset(), limit), (ProgressListener) null);
                        mailMessage.getBodyOrNull().setHtmlContent(text);
                    }
                    // A limit of 0 means the part was fetched whole, giving state 3; any
                    // truncating limit gives state 2.
                    mailMessage.setState(limit == 0 ? 3 : 2);
                } finally {
                    store.close();
                    UnitOfWork.current().commit();
                }
            }
        }

    }

    private void fetchBodyWithLimit(String folder, MailMessage mailMessage, boolean isOnWifi) throws LoginException,
            MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        BodyEntity body = mailMessage.getBodyOrNull();
        if (body != null) {
            boolean hasHtml = !TextUtils2.isEmpty(body.getHtmlLocation());
            boolean hasPlainText = !TextUtils2.isEmpty(body.getTextLocation());
            Boolean isTextPart = null;
            DownloadSizeLimit sizeLimit = getAccount().getSyncPolicy();
            // HTML is chosen whenever it exists; a body with neither part returns without a fetch.
            if (!hasHtml) {
                if(hasPlainText) {
                    isTextPart = true;
                } else {
                    return;
                }
            }else {
                isTextPart = false;
            }


            // Under the HEAD_ONLY policy no body content is downloaded.
            if(DownloadSizeLimit.HEAD_ONLY.equals(sizeLimit)) {
                return;
            }

            int limit = 0;
            //WIFI:    AllAttachment ==> 0
            //WIFI:    加载上限        ==> 上限
            //Non-WIFI:AllAttachment ==> isPlainText(true) ? 1024 : 30*1024
            //Non-WIFI:上限          ==> isPlainText(true) ? min(上限, 1024): Min(上限， 30*1024)
            if(DownloadSizeLimit.ALL.equals(sizeLimit)) {
                if(isOnWifi) {
                    limit = 0;
                } else if(isTextPart) {
                    limit = 1024;
                } else {
                    limit = 30720;
                }
            } else {
                // For example, a policy size of 500 off Wi-Fi on an HTML part gives min(500,
                // 30720) = 500; on Wi-Fi the policy size is used as it is.
                int baseLimit = sizeLimit.getSize();
                if(isOnWifi) {
                    limit = baseLimit;
                } else {
                    limit = (isTextPart ? 1024 : 30720);
                    limit = baseLimit > limit ? limit : baseLimit;
                }
            }

            int truncationSize = mailMessage.getLastTruncationSize();
            // A negative stored truncation size stops a refetch, and so does an earlier fetch at
            // least as large as a non-zero new limit. For example, a stored 30720 with a new limit
            // of 1024 returns early, while limit 0 refetches unless the stored size is negative.
            if(truncationSize < 0 || (truncationSize >= limit && limit != 0)){ // no need to fetch again.
                return;
            }

            int contentSize = isTextPart ? body.getTextSize() : body.getHtmlSize();
            // If the whole part fits within the limit, the limit is zeroed so the part is fetched
            // untruncated and recorded as complete. For example, a text part of 900 with limit
            // 1024 becomes limit 0.
            if(limit >= contentSize) {
                limit = 0;
            }

            ImapMailStore store;
            String text;
            store = (ImapMailStore) getTransport();
            store.open();
            UnitOfWork.begin();
            try {
                if (isTextPart) {
                    text = store.fetchPart(folder, BodyPart.plainTextPart(mailMessage.getServerId(), mailMessage.getBodyOrNull().getTextLocation(), mailMessage.getBodyOrNull().getTextTransferEncoding(), mailMessage.getBodyOrNull().getTextCharset(), limit), (ProgressListener) null);
                    mailMessage.getBodyOrNull().setTextContent(text);
                } else {
                    text = store.fetchPart(folder, BodyPart.htmlPart(mailMessage.getServerId(), mailMessage.getBodyOrNull().getHtmlLocation(), mailMessage.getBodyOrNull().getHtmlTransferEncoding(), mailMessage.getBodyOrNull().getHtmlCharset(), limit), (ProgressListener) null);
                    mailMessage.getBodyOrNull().setHtmlContent(text);
                }
                mailMessage.setState(limit == 0 ? 3 : 2);
                // The stored size is DownloadSizeLimit.ALL's size after a complete fetch, or
                // otherwise the limit used; the early-return check above reads it on the next run.
                mailMessage.setLastTruncationSize(limit == 0 ? DownloadSizeLimit.ALL.getSize() : limit);
            } finally {
                store.close();
                UnitOfWork.current().commit();
            }
        }
    }

    private void downloadMime(String folder, MailMessage mailMessage) throws LoginException,
            MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException,
            PopParseException, StoreException, LoginSecurityException,
            IOException {
        // A null message does nothing. The store is closed before the listener is checked, and an
        // ImapException follows if handle never ran for the requested UID.
        if (mailMessage != null) {
            List<String> uidList = new ArrayList<>();
            uidList.add(mailMessage.getServerId());
            MimeDownloadListener listener = new MimeDownloadListener(mailMessage);
            ImapMailStore store = (ImapMailStore) getTransport();
            store.open();
            try {
                store.fetchMime(folder, uidList, listener);
            } finally {
                store.close();
            }

            if(!listener.isDownloaded()) {
                throw new ImapException("Download mime for message failed! id = " + mailMessage.getServerId());
            }
        }
    }

    /**
     * Applies the downloaded MIME and marks the message complete (flag 1048576 cleared, state 3)
     * inside its own UnitOfWork, committed in finally.
     */
    private void saveMessageDetails(MailMessage message, SendContext context) {
        UnitOfWork.begin();
        try {
            message.applyMime(context);
            message.clearFlag(1048576);
            message.setState(3);
        } finally {
            UnitOfWork.current().commit();
        }
    }

    /**
     * True only when cellular is reported without Wi-Fi.
     */
    private boolean isCellularOnly() {
        return !PlatformServices.getInstance().isOnWifi() && PlatformServices.getInstance().getPlatformInfo().isCellular();
    }

    private boolean isBodyRestricted() {
        // True on cellular without Wi-Fi, or on Wi-Fi while the platform reports roaming;
        // fetchBody uses it to decide whether its MIME branch runs.
        return (!PlatformServices.getInstance().isOnWifi() && PlatformServices.getInstance().getPlatformInfo().isCellular())
                || (PlatformServices.getInstance().isOnWifi() && PlatformServices.getInstance().getPlatformInfo().isRoaming());
    }

    /**
     * Connects fetchMime's callback to saveMessageDetails. downloaded records whether handle ran
     * at least once, and downloadMime reads it after the store closes.
     */
    private class MimeDownloadListener implements MimeCallback {
        private boolean downloaded = false;
        private MailMessage message;

        MimeDownloadListener(MailMessage mailMessage) {
            message = mailMessage;
        }

        @Override
        public void handle(SendContext sendContext) {
            saveMessageDetails(message, sendContext);
            downloaded = true;
        }

        @Override
        public void onProgress(long loaded, long total) {
            // progress is not reported for mime downloads
        }

        public boolean isDownloaded() {
            return downloaded;
        }
    }
}
