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
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Each share target is optional: a null handle means unavailable, and every share call then does
 * nothing.
 */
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
        wxApi = WXAPIFactory.a(context, null);
        // The WeChat handle is kept only when both checks pass. Otherwise it is nulled here and
        // never re-acquired for this instance.
        if (!wxApi.a(WECHAT_APP_KEY) || wxApi.b() == 0) {
            wxApi = null;
        }

        weiboApi = WeiboShareSDK.a(context, WEIBO_APP_KEY, false);
        if (!weiboApi.b()) {
            weiboApi = null;
        }
    }

    public boolean isWeChatAvailable() {
        return wxApi != null;
    }

    public boolean isWeiboAvailable() {
        // Unlike WeChat, availability also needs a check that runs on every call, not only the one
        // done at construction.
        return weiboApi != null && weiboApi.a();
    }

    /**
     * The handle is not cleared, so isWeChatAvailable still reports true afterwards.
     */
    public void releaseWeChat() {
        if (wxApi != null) {
            wxApi.a();
        }
    }

    /**
     * Friend and timeline shares differ only in the scene value passed on.
     */
    public void shareToWeChatFriend(@NonNull ShareMessage message) {
        Preconditions.checkNotNull(message);
        sendToWeChat(1, message);
    }

    public void shareToWeChatTimeline(@NonNull ShareMessage message) {
        Preconditions.checkNotNull(message);
        sendToWeChat(0, message);
    }

    private void sendToWeChat(int scene, @NonNull ShareMessage message) {
        if (wxApi != null) {
            final SendMessageToWX.Req req = buildWeChatRequest(message);
            req.a = buildTransactionId("wechat");
            req.c = scene;
            wxApi.a(req);
        }
    }

    @NonNull
    private SendMessageToWX.Req buildWeChatRequest(@NonNull ShareMessage message) {
        final WXWebpageObject webpage = new WXWebpageObject();
        // The shared link is the website base URL followed by a string resource, not the message's
        // own fields.
        webpage.a = WebsiteAdviser.getInstance().getBaseUrl() + context.getString(2131296575);
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.b = message.getTitle();
        msg.c = message.getDescription();

        final Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), message.getIconResId());
        msg.d = Utility.encodeBitmap(thumb, true);

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.b = msg;
        return req;
    }

    public void shareToWeibo(@NonNull ShareMessage message, @NonNull Activity activity) {
        // The activity is required even when Weibo is unavailable, since it is checked before the
        // handle.
        Preconditions.checkNotNull(message);
        Preconditions.checkNotNull(activity);

        if (weiboApi != null) {
            // Only the description is sent to Weibo; the title and icon are not used.
            final TextObject textObject = new TextObject();
            textObject.g = message.getDescription();

            final WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.a = textObject;

            final SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.a = buildTransactionId("weibo");
            request.b = weiboMessage;

            weiboApi.a(activity, request);
        }
    }

    @NonNull
    private String buildTransactionId(@Nullable String type) {
        // The ternary binds before the concatenation, so "wechat" at 1234 ms gives "wechat1234"
        // and null gives "1234". Two calls in the same millisecond with the same type get equal
        // ids.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }
}
