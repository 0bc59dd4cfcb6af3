package com.eldaren.email.widget;

import android.view.View;

class ButtonItem$2 implements View.OnClickListener {
    ButtonItem button;

    @Override
    public void onClick(View v) {
        // Without a registered listener the click is ignored.
        if (this.button.listener != null) {
            button.listener.onSettingChanged(false);
        }
    }
}
