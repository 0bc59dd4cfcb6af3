/*
 * Shares a webpage message to WeChat, either to a chat or to the timeline. The constructor
 * registers with the WeChat SDK and clears api if registration fails, after which every share call
 * silently does nothing. Both public share methods pick a scene and go through send, which builds
 * the message from ShareContent and a fixed page URL and tags it with a timestamp transaction id.
 */
package com.eldaren.email.wechat;

import android.content.Context;
import android.graphics.BitmapFactory;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.helper.CommonUtils;
import com.eldaren.email.helper.ServerUrlSelector;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class WeChatShare {
    /**
     * Null means sharing is unavailable; send, release and isAvailable all check it.
     */
    private IWXAPI api;
    private Context context;

    public WeChatShare(Context context) {
        this.context = Preconditions.checkNotNull(context);
        api = WXAPIFactory.createWXAPI(context, null);
        // Sharing is unavailable if registration fails or WeChat reports no supported API
        if(!api.registerApp("YOUR_WECHAT_APP_ID") || api.getWXAppSupportAPI() == 0) {
            api = null;
        }
    }

    public boolean isAvailable() {
        return api != null;
    }

    /**
     * Call this when the instance is no longer needed; it does nothing if the constructor's
     * registration failed.
     */
    public void release() {
        if (api != null) {
            api.unregisterApp();
        }
    }

    public void shareToTimeline(ShareContent shareContent) {
        Preconditions.checkNotNull(shareContent);
        send(SendMessageToWX.Req.WXSceneTimeline, shareContent);
    }

    public void shareToSession(ShareContent shareContent) {
        Preconditions.checkNotNull(shareContent);
        send(SendMessageToWX.Req.WXSceneSession, shareContent);
    }

    /**
     * Drops the request without error when api is null, so callers that need feedback should check
     * isAvailable first.
     */
    private void send(int scene, ShareContent shareContent) {
        if (api != null) {
            SendMessageToWX.Req req = buildRequest(shareContent);
            req.transaction = buildTransaction("wechat");
            req.scene = scene;
            api.sendReq(req);
        }
    }

    private SendMessageToWX.Req buildRequest(ShareContent shareContent) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        // The shared page is the server base URL followed by the official-website string resource,
        // the same for every share.
        webpageObject.webpageUrl = ServerUrlSelector.getInstance().getBaseUrl()+context.getString(R.string.const_official_website);
        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
        mediaMessage.title = shareContent.getTitle();
        mediaMessage.description = shareContent.getDescription();
        // The thumbnail resource is decoded to a bitmap and encoded as PNG bytes for the message.
        mediaMessage.thumbData = CommonUtils.bitmapToPngBytes(BitmapFactory.decodeResource(context.getResources(), shareContent.getThumbResId()), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = mediaMessage;
        return req;
    }

    private String buildTransaction(String type) {
        // Gives ids such as "wechat" followed by the current milliseconds, or the milliseconds
        // alone for a null type.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
