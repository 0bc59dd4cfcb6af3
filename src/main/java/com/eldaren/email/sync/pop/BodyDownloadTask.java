/*
 * Fetches the body of one POP message whose loaded flag is not yet 3 and writes it into the stored
 * message. doAccountWork decides whether to fetch from the account's download policy, the device
 * type, the task priority and the network. requestBody then opens the session, fetches the message
 * by server uid and leaves the session in SessionCache. Transfer progress reaches updateProgress
 * as a percentage through the listener from createProgressListener.
 */
package com.eldaren.email.sync.pop;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.mailutil.PercentProgressListener;
import com.eldaren.email.model.AbstractSmimeMessage;
import com.eldaren.email.model.Account2.Pop3Account;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.pop.PopMailbox;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.task.Task;
import com.eldaren.email.model.MailMessage;

import java.io.IOException;

public class BodyDownloadTask extends AccountJob2 {
    public BodyDownloadTask(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean doAccountWork() throws BaseMailException, IOException {
        boolean hasBodyReady = getAccount().isSmimeEnabled();
        // A loaded flag of 3 is the value this task sets after its own download, so on this branch
        // only the S/MIME signature is checked and no network work is done.
        if (getMessage().getFlagLoaded() == 3) {
            if (hasBodyReady && getMessage().isSmime() && getAccount().isSmimeEnabled()) {
                final AbstractSmimeMessage abstractSmimeMessage = (AbstractSmimeMessage) getMessage();
                // When isSignatureReady returns false, the signature is reset.
                if (!abstractSmimeMessage.isSignatureReady()) {
                    abstractSmimeMessage.resetSignature();
                }
            }
        } else {
            DownloadSizeLimit bodyPolicy = getAccount().getSyncPolicy();
            // && binds tighter than ||, so the fetch runs when the policy is NOT_SET, when it is
            // ALL on a tablet, or under any policy when the task priority is at least UI;
            // otherwise nothing is fetched and true is still returned.
            if ((DownloadSizeLimit.NOT_SET.equals(bodyPolicy) ||
                    DownloadSizeLimit.ALL.equals(bodyPolicy) && PlatformServices.getInstance().isTablet() ||
                    (getPriority().getValue() >= Task.TaskPriority.UI.getValue()))) {
                // With S/MIME on for the account, the network check is skipped.
                if (hasBodyReady || isNetworkUsable()) {
                    UnitOfWork.begin();
                    try {
                        SendContext sendContext = requestBody();
                        getMessage().applyMime(sendContext);
                        updateProgress(100L, 100L);
                        // Flag 1048576 is cleared and the loaded flag is set to 3 only after
                        // applyMime succeeds, so a failed fetch leaves the message on the download
                        // branch for a later run.
                        getMessage().clearFlag(1048576);
                        getMessage().setFlagLoaded(3);
                    } finally {
                        // The commit sits in finally, so the unit of work begun above is closed
                        // even when requestBody or applyMime throws; the exception then
                        // propagates.
                        UnitOfWork.current().commit();
                    }
                    if (getAccount().isSmimeEnabled() && getMessage().isSmime() && getAccount().isSmimeEnabled()) {
                        final AbstractSmimeMessage abstractSmimeMessage = (AbstractSmimeMessage) getMessage();
                        if (!abstractSmimeMessage.isSignatureReady()) {
                            abstractSmimeMessage.resetSignature();
                        }
                    }
                }
            }
        }
        return true;
    }

    protected SendContext requestBody() throws BaseMailException, IOException {
        Pop3Account pop3Account = (Pop3Account) getAccount();
        PopMailbox session = (PopMailbox) getTransport();
        session.open();

        int index = -1;
        try {
            // A non-numeric client id leaves index at -1 instead of failing, while an empty server
            // id aborts with BaseMailException before any fetch.
            index = Integer.parseInt(getMessage().getClientId());
        } catch (NumberFormatException ignored) {
        }
        if (TextUtils2.isEmpty(getMessage().getServerId())) {
            throw new BaseMailException("MessageMeta SyncServerId is empty.");
        }
        final SendContext sendContext = session.openMessageByUid(getMessage().getServerId(), index
                , createProgressListener());

        // The session stays open and is cached per account; SessionCache closes any different
        // session it held for that account.
        SessionCache.register(pop3Account, session);
        return sendContext;
    }

    protected ProgressListener createProgressListener() {
        return new ProgressListener() {
            private PercentProgressListener percentListener = new PercentProgressListener() {
                @Override
                public void onPercentChanged(int percent) {
                    // Percentages are reported against a total of 100, the same scale as the final
                    // updateProgress(100, 100).
                    BodyDownloadTask.this.updateProgress(100L, percent);
                }
            };

            @Override
            public void onProgress(long finished, long total) {
                percentListener.onProgress(finished, total);
            }
        };
    }

    private boolean isNetworkUsable() {
        // True on a non-tablet connected over Wi-Fi or on a tablet connected over a mobile
        // network; any other combination gives false.
        return (!PlatformServices.getInstance().isTablet() && PlatformServices.getInstance().getNetworkState().isWifi()) ||
                (PlatformServices.getInstance().isTablet() && PlatformServices.getInstance().getNetworkState().isMobile());
    }

}
