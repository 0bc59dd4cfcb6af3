/*
 * Defines the fixed share targets, each owning one dialog list entry that is built once from an
 * icon resource id and a name resource id.
 */
package com.eldaren.email.ui.share;

import com.eldaren.email.ui.dialog.AbsChannelsDialog;

enum ShareMethod {
    WECHAT_MOMENTS(2130838091, 2131297058),
    WECHAT(2130838090, 2131297060),
    WEIBO(2130838092, 2131297061),
    MITALK(2130838087, 2131297057),
    FACEBOOK(2130838085, 2131297056),
    TWITTER(2130838089, 2131297059),
    MAIL(2130838086, 2131297046),
    OTHER(2130838088, 2131297047);

    private AbsChannelsDialog.DialogAdapter.Item item;

    ShareMethod(int iconRes, int nameRes) {
        // The Item constructor takes the name id first, so the two ids are passed in the reverse
        // of this constructor's order.
        item = new AbsChannelsDialog.DialogAdapter.Item(nameRes, iconRes);
    }


    public AbsChannelsDialog.DialogAdapter.Item getItem() {
        return item;
    }
}
