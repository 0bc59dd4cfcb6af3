/*
 * Builds a grid dialog of ways to share the app and carries out the share the user picks.
 * newInstance sets the title and runs initShare, which prepares a plain-text ACTION_SEND intent
 * and asks which installed activities accept it. initShare records the package and activity of the
 * apps it recognises and adds one grid action per available channel, in an order that depends on
 * the locale. Each action's id is its ShareChannel ordinal, so onButtonClick maps a click back to
 * its channel, logs an analytics event and shares through the WeChat helper, a targeted intent, a
 * drafted mail or the generic intent. The WeChat helper is released when the dialog is dismissed.
 */
package com.eldaren.email.ui.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import cn.eldaren.himail.R;

import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MessageFactory;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.wechat.ShareContent;
import com.eldaren.email.wechat.WeChatShare;

import java.util.List;
import java.util.Locale;

public class ShareDialog extends ListDialog implements BaseDialog.DialogClickListener {
    private WeChatShare wechatApi;
    private String shareText;
    private String shortShareText;
    private String weiboPackage;
    private String weiboActivity;
    private String twitterPackage;
    private String twitterActivity;
    private String facebookPackage;
    private String facebookActivity;
    private String mitalkPackage;
    private String mitalkActivity;
    private Intent shareIntent;

    /**
     * Items are added only here, during construction, so the list reflects the apps installed at
     * that moment.
     */
    public static synchronized ShareDialog newInstance(Context context) {
        ShareDialog dialog = new ShareDialog();
        dialog.setTitleRes(R.string.share_title);
        dialog.initShare(context);
        return dialog;
    }

    public ShareDialog() {
        super(ListStyle.GRID);
    }


    private void initShare(Context context) {
        // The generic intent is built first because it also serves as the query for installed
        // share targets below.
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // shareText is the full description plus the site link, and shortShareText uses a shorter
        // description with the same link. The short text goes to the TWITTER and MITALK channels.
        shareText = context.getString(R.string.share_message_description) + " "
                + ServerUrlSelector.getInstance().getBaseUrl() + context.getString(R.string.const_official_website);
        shortShareText = context.getString(R.string.short_share_message_description) + " "
                + ServerUrlSelector.getInstance().getBaseUrl() + context.getString(R.string.const_official_website);

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        wechatApi = new WeChatShare(context);

        List<ResolveInfo> resolves = ViewUtils.queryActivities(context, shareIntent);
        // When several matching activities belong to one package, a later one overwrites an
        // earlier one, so each channel keeps the last match. TWITTER also requires its composer
        // activity by exact name.
        for (ResolveInfo resolveInfo : resolves) {
            String packageName = resolveInfo.activityInfo.packageName;
            String activityName = resolveInfo.activityInfo.name;
            // contains matches any package whose name includes this text, while MITALK below needs
            // an exact package name.
            if (packageName.contains("com.sina.weibo")) {
                weiboPackage = packageName;
                weiboActivity = activityName;
            }
            if (packageName.contains("com.facebook.katana")) {
                facebookPackage = packageName;
                facebookActivity = activityName;
            }
            if (packageName.contains("com.twitter.android")  && activityName.equals("com.twitter.android.composer.ComposerActivity")) {
                twitterPackage = packageName;
                twitterActivity = activityName;
            }
            if (packageName.equals("com.xiaomi.channel")) {
                mitalkPackage = packageName;
                mitalkActivity = activityName;
            }
        }

        // Only the exact simplified-Chinese locale puts the WECHAT and WEIBO channels first. Every
        // other locale, including other Chinese variants, lists FACEBOOK and TWITTER first.
        if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
            addWechatItems();
            addWeiboItem();
            addFacebookItem();
            addTwitterItem();
        } else {
            addFacebookItem();
            addTwitterItem();
            addWechatItems();
            addWeiboItem();
        }
        // MITALK, when found, and then MAIL always come after the locale-ordered channels, and
        // MAIL is added without any check.
        addMitalkItem();

        addMailItem();
        // OTHER appears only when at least one activity accepts the plain-text intent.
        if (resolves.size() != 0) {
            addItem(ShareChannel.OTHER);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases the WeChat helper created in initShare, so the dialog must come from
        // newInstance for this field to be set.
        wechatApi.release();
    }

    private void addItem(ShareChannel channel) {
        // The action id is the channel's ordinal, and onButtonClick turns it back into the channel
        // through values()[which]. Both sides therefore depend on the order of the ShareChannel
        // constants.
        addAction(channel.ordinal(), channel.labelRes, channel.iconRes, this);
    }

    private void addMailItem() {
        addItem(ShareChannel.MAIL);
    }

    private void addMitalkItem() {
        if (mitalkPackage != null && mitalkActivity != null) {
            addItem(ShareChannel.MITALK);
        }
    }

    private void addTwitterItem() {
        if (twitterPackage != null && twitterActivity != null) {
            addItem(ShareChannel.TWITTER);
        }
    }

    private void addFacebookItem() {
        if (facebookPackage != null && facebookActivity != null) {
            addItem(ShareChannel.FACEBOOK);
        }
    }

    private void addWeiboItem() {
        if (weiboPackage != null && weiboActivity != null) {
            addItem(ShareChannel.WEIBO);
        }
    }

    private void addWechatItems() {
        // Both WeChat entries depend on the helper reporting that it is available, not on the
        // intent query. Moments is added before the friend chat.
        if (wechatApi.isAvailable()) {
            addItem(ShareChannel.WECHAT_MOMENTS);
            addItem(ShareChannel.WECHAT);
        }
    }

    @Override
    public void onButtonClick(BaseDialog dialog, int which) {
        // which is the ordinal passed in addItem, so it indexes ShareChannel.values() directly.
        ShareChannel type = ShareChannel.values()[which];
        switch (type) {
            case WECHAT_MOMENTS:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_wechat_moment");
                shareToWechatMoments();
                break;
            case WECHAT:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_wechat_friend");
                shareToWechatFriend();
                break;
            case WEIBO:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_weibo");
                sendToApp(weiboPackage, weiboActivity, shareText);
                break;
            case FACEBOOK:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_facebook");
                sendToApp(facebookPackage, facebookActivity, shareText);
                break;
            case TWITTER:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_twitter");
                // TWITTER and MITALK receive the short text, while WEIBO and FACEBOOK above
                // receive the full text.
                sendToApp(twitterPackage, twitterActivity, shortShareText);
                break;
            case MITALK:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_mitalk");
                sendToApp(mitalkPackage, mitalkActivity, shortShareText);
                break;
            case MAIL:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_mail");
                composeMail();
                break;
            case OTHER:
                AnalyticsTracker.trackEvent(getContext(), "setting_share_to_others", "share_others");
                shareWithOthers();
                break;
        }
    }

    private void shareToWechatFriend() {
        ShareContent message = buildWechatMessage();
        wechatApi.shareToSession(message);
    }

    private void shareToWechatMoments() {
        ShareContent msg = buildWechatMessage();
        wechatApi.shareToTimeline(msg);
    }

    private ShareContent buildWechatMessage() {
        ShareContent shareContent = new ShareContent();
        // The WeChat card links to the site path string on its own, without the base URL that the
        // text shares put in front of it.
        shareContent.setLink(getString(R.string.const_official_website));
        shareContent.setTitle(getString(R.string.share_message_title));
        shareContent.setDescription(getString(R.string.share_message_description));
        shareContent.setThumbResId(R.mipmap.ic_launcher_email);

        return shareContent;
    }

    private void sendToApp(String packageName, String activityName, String content) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Targets the exact package and activity recorded in initShare. The matching add method
        // lists the channel only when both were found.
        intent.setComponent(new ComponentName(packageName, activityName));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        launchIntent(intent);
    }

    private void composeMail() {
        // Builds a draft in the default account and opens the composer on it by id. A null result
        // means saving failed and was logged, so nothing opens.
        MessageItem messageItem = buildMailMessage(MailStore.getInstance().getDefaultAccount());
        if (messageItem == null) {
            return;
        }
        messageItem.setFlags(8388608);
        ComposeLauncher.startComposeForNotification(getActivity(), messageItem.getId2().longValue());
    }

    private MessageItem buildMailMessage(Folder beneathFolder) {

        // The HTML body links the download text to the base URL, and the plain-text body puts the
        // same URL on its own line. Both bodies go into one multi-part message.
        String mailBody = "<p>Hi</p><p>" + getString(R.string.share_message_description) + "</p><a href=\""
                + ServerUrlSelector.getInstance().getBaseUrl() + "\">" + getString(R.string.share_message_download) + "</a><br>";
        String plainText = "Hi \n" + getString(R.string.share_message_description) + " \n"
                + ServerUrlSelector.getInstance().getBaseUrl() + "\n";

        final MessageItem savedMessage = ModelFactory.getInstance().buildMessage(
                MessageFactory.createMessageWithParts(beneathFolder.getRemoteId(), "", getString(R.string.share_message_title), plainText, mailBody));
        savedMessage.setSubject(savedMessage.getSubject());
        savedMessage.setState(3);
        if (savedMessage.getRecipient() != null) {
            // The recipient, when present, is saved before the message itself.
            savedMessage.getRecipient().save();
        }
        beneathFolder.getMessageAt(3).addMessage(savedMessage);
        // If saving fails the error is logged under SHARE and null is returned, which composeMail
        // treats as a signal to stop.
        try {
            savedMessage.save();
        } catch (SimpleException e) {
            Logger2.error(Logger2.LogCategory.SHARE, e);
            return null;
        }
        return savedMessage;
    }

    private void shareWithOthers() {
        // Sends the generic intent from initShare, which carries the full share text and lets the
        // system offer every matching app.
        launchIntent(shareIntent);
    }

    private void launchIntent(Intent intent) {
        // Every channel except WeChat opens its target through this one call to the dialog's
        // startActivity.
        startActivity(intent);
    }
}
