/*
 * Sends share messages to WeChat and Weibo through their SDKs. The constructor creates and
 * registers one client per platform and keeps a field null when registration fails, or for WeChat
 * when the reported supported API level is 0. Every share method checks that field and silently
 * does nothing when it is null. WeChat shares become a webpage card with title, description and
 * icon thumbnail, Weibo shares plain description text, and each request carries a transaction id
 * built from a type prefix and the current time.
 */
package com.eldaren.email.utils.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.common.WebsiteAdviser;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class ShareHelper {
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WECHAT_APP_KEY = "YOUR_WECHAT_APP_ID";

    @Nullable
    private IWXAPI wxApi;
    @Nullable
    private IWeiboShareAPI weiboApi;
    private @NonNull Context context;

    public ShareHelper(@NonNull Context context) {
        this.context = Preconditions.checkNotNull(context);
        wxApi = WXAPIFactory.createWXAPI(context, null);
        // registerApp is evaluated first, so getWXAppSupportAPI is only queried after a successful
        // registration.
        if (!wxApi.registerApp(WECHAT_APP_KEY) || wxApi.getWXAppSupportAPI() == 0) {
            wxApi = null;
        }

        weiboApi = WeiboShareSDK.createWeiboAPI(context, WEIBO_APP_KEY, false);
        if (!weiboApi.registerApp()) {
            weiboApi = null;
        }
    }

    public boolean isWeChatAvailable() {
        return wxApi != null;
    }

    public boolean isWeiboAvailable() {
        // Unlike the WeChat check, this also asks whether the Weibo app is installed; shareToWeibo
        // itself only checks for null.
        return weiboApi != null && weiboApi.isWeiboAppInstalled();
    }

    public void releaseWeChat() {
        if (wxApi != null) {
            wxApi.unregisterApp();
        }
    }

    public void shareToWeChatFriend(@NonNull ShareMessage message) {
        Preconditions.checkNotNull(message);
        sendToWeChat(1, message);
    }

    public void shareToWeChatTimeline(@NonNull ShareMessage message) {
        Preconditions.checkNotNull(message);
        sendToWeChat(0, message);
    }

    /**
     * The scene value is copied onto the request unchanged; the two public WeChat methods differ
     * only in it.
     */
    private void sendToWeChat(int scene, @NonNull ShareMessage message) {
        if (wxApi != null) {
            final SendMessageToWX.Req req = buildWeChatRequest(message);
            req.transaction = buildTransactionId("wechat");
            req.scene = scene;
            wxApi.sendReq(req);
        }
    }

    @NonNull
    private SendMessageToWX.Req buildWeChatRequest(@NonNull ShareMessage message) {
        final WXWebpageObject webpage = new WXWebpageObject();
        // The link is the configured base URL followed by a string resource, so it is the same for
        // every message.
        webpage.webpageUrl = WebsiteAdviser.getInstance().getBaseUrl() + context.getString(2131296575);
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = message.getTitle();
        msg.description = message.getDescription();

        // The icon resource is decoded and passed through Utility.compressBitmap to produce the
        // thumbnail bytes carried by the request.
        final Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), message.getIconResId());
        msg.thumbData = Utility.compressBitmap(thumb, true);

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        return req;
    }

    public void shareToWeibo(@NonNull ShareMessage message, @NonNull Activity activity) {
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(activity);

        if (weiboApi != null) {
            final TextObject textObject = new TextObject();
            // Only the description is sent; the title and icon are not part of the Weibo message.
            textObject.text = message.getDescription();

            final WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.textObject = textObject;

            final SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = buildTransactionId("weibo");
            request.multiMessage = weiboMessage;

            weiboApi.sendRequest(activity, request);
        }
    }

    @NonNull
    private String buildTransactionId(@Nullable String type) {
        // With "wechat" the id is "wechat" followed by the current milliseconds, so two requests
        // of the same type in the same millisecond get the same id.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }
}
