/*
 * Serves two entry paths for sharing to Evernote. When launched with ACTION_VIEW, it reads the
 * link's authority and either shows the welcome screen with a not-found notice or opens the
 * referenced message in HomeActivity, then finishes. Any other launch stores the message id and
 * attachment flag from its extras and starts Evernote SDK authentication. onLoginFinished then
 * passes both values to ShareEvernoteIntentService or reports the failed login, and the activity
 * finishes in either case.
 */
package com.eldaren.email.ui.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.eldaren.himail.R;

import com.eldaren.email.app.Email;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.Welcome;
import com.eldaren.email.ui.home.HomeActivity;
import com.eldaren.email.helper.ToastManager;

public class ShareEvernoteActivity extends android.support.v7.app.AppCompatActivity
        implements com.evernote.client.android.login.EvernoteLoginFragment.ResultCallback {
    /**
     * Kept from the launch extras until login completes, and passed on to the service unchanged.
     */
    private boolean shareAttachment;
    /**
     * -1 when the launch intent carried no message_id extra.
     */
    private long messageId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            try {
                AnalyticsTracker.trackEvent(this, "share_message", "share_message_uri_open");
                handleIntent(intent);
            } catch (EntityException e) {
                ToastManager.show(R.string.share_evernote_entity_not_found);
                Logger2.logException(Logger2.LogCategory.SHARE, e, "URI = " + intent.getData());
            }catch (InterruptedException e) {
                Logger2.logException(Logger2.LogCategory.SHARE, e, "URI = " + intent.getData());
            }
            // Finishes whether the link was handled or failed, since this path has no screen of
            // its own.
            finish();

        } else {
            messageId = intent.getLongExtra("message_id", -1L);
            shareAttachment = intent.getBooleanExtra("share_attachment", false);
            com.evernote.client.android.EvernoteSession.getInstance().authenticate(this);
        }
    }

    private void handleIntent(Intent intent) throws EntityException, InterruptedException{
        Uri uri = intent.getData();
        String authority = uri != null ? uri.getAuthority() : null;

        // A missing URI or authority becomes an empty string, so the switch falls to the default
        // case and only logs.
        switch (authority != null ? authority : "") {
            case "open_eldaren":
                showNotFound();
                break;
            case "open_message":
                openMessage(uri);
                break;
            default:
                Logger2.logError(Logger2.LogCategory.SHARE ,"Uri authority not fount : authority = " + authority);
                break;
        }
    }

    private void showNotFound() {
        Welcome.startWithTrack(this, "{U}");
        ToastManager.show(R.string.share_evernote_message_not_found);
    }

    private void openMessage(Uri uri) throws EntityException, InterruptedException {
        // The account is looked up by the address and the message by the key, both read from the
        // link's query.
        String messageKey = uri.getQueryParameter("messageId");
        String emailAddress = uri.getQueryParameter("email_address");
        // Started from another app's link the launcher screen never ran: the accounts load here.
        Email.loadAccounts();
        // Waits for the model factory before looking anything up, which is why this method can
        // throw InterruptedException.
        ModelFactory.getInstance().waitUntilReady();
        MessageItem message = MailStore.getInstance().getAccountByEmail(emailAddress).getMessageByKey(messageKey);

        if (message != null) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            // SINGLE_TOP lets a HomeActivity already on top receive this intent instead of a new
            // instance being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("MESSAGE_ID", message.getId2());
            intent.putExtra("activityTrack", "{U}");
            startActivity(intent);
        } else {
            ToastManager.show(R.string.share_evernote_message_not_found);
            Logger2.logError(Logger2.LogCategory.SHARE,
                    "2131297275. URI = " + uri + ", Email Address = " + emailAddress + ", id = " + messageKey);
        }
    }

    @Override
    public void onLoginFinished(boolean success) {
        if (success) {
            AnalyticsTracker.trackEvent(this, "share_message", "share_message_evernote_sdk_auth_success");
            // On success the share runs in the service, and the activity finishes right after
            // starting it.
            startShareService();
        } else {
            AnalyticsTracker.trackEvent(this, "share_message", "share_message_evernote_sdk_auth_failed");
            ToastManager.show(R.string.share_evernote_login_failed);
            finish();
        }
    }

    private void startShareService() {
        Intent intent = new Intent(this, ShareEvernoteIntentService.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("share_attachment", shareAttachment);
        startService(intent);
        finish();
    }
}
