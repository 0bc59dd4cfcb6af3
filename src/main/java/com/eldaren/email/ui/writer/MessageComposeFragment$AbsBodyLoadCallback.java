package com.eldaren.email.ui.writer;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.utils.common.ToastManager;

/**
 * Base callback for body loads. Its completion handler only acts while the activity is alive.
 */
abstract class MessageComposeFragment$AbsBodyLoadCallback implements IMessage.BodyLoadCallback {
    final MessageComposeFragment fragment;

    MessageComposeFragment$AbsBodyLoadCallback(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadComplete() {
        if(this.fragment.activity != null && !this.fragment.activity.isFinishing()) {
            ToastManager.showIconToastResource(2130837925, 2131296669);
            // Setting this flag stops the retry runnable from loading the body again.
            this.fragment.bodyLoadFailed = true;
            ((MessageComposeFragment$ComposeDelegate) this.fragment.host).onBodyLoadFailed();
        }
    }
}
