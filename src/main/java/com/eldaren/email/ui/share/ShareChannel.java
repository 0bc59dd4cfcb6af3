/*
 * Pairs each share destination with an icon drawable and a label string resource, both kept in
 * final fields set by the one constructor; the order of the constants fixes each value's ordinal.
 */
package com.eldaren.email.ui.share;

import cn.eldaren.himail.R;

enum ShareChannel {
    WECHAT_MOMENTS(R.drawable.share_wechatmoment, R.string.share_to_moments),
    WECHAT(R.drawable.share_wechat, R.string.share_to_wechat),
    WEIBO(R.drawable.share_weibo, R.string.share_to_weibo),
    MITALK(R.drawable.share_mitalk, R.string.share_to_mitalk),
    FACEBOOK(R.drawable.share_facebook, R.string.share_to_facebook),
    TWITTER(R.drawable.share_twitter, R.string.share_to_twitter),
    MAIL(R.drawable.share_mail, R.string.share_by_mail),
    OTHER(R.drawable.share_other, R.string.share_by_other_app);

    /**
     * Android resource ids, read directly as package-private fields by code in the same package.
     */
    final int iconRes;
    final int labelRes;

    ShareChannel(int iconRes, int labelRes) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }
}
