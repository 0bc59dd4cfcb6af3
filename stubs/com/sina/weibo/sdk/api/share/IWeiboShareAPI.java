// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which no Maven registry serves.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
    /**
     * True when the Weibo app is there to register with.
     */
    boolean registerApp();

    boolean isWeiboAppInstalled();

    /**
     * Hands the request to the Weibo app; false when it cannot be started.
     */
    boolean sendRequest(Activity activity, BaseRequest request);
}
