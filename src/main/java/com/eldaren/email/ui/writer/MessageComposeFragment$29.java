/*
 * Dismiss listener for the location popup: it unregisters the fragment's location listener and
 * clears the popup reference.
 */
package com.eldaren.email.ui.writer;

import android.widget.PopupWindow;

class MessageComposeFragment$29 implements PopupWindow.OnDismissListener {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$29(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onDismiss() {
        // Once the reference is null, a later dismiss does nothing.
        if(this.fragment.locationPopup != null) {
            JadeLocationManager.getInstance().removeListener(this.fragment.locationListener);
            this.fragment.locationPopup = null;
        }
        
    }
}
