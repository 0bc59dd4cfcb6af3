package com.eldaren.email.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row with a text label; its touch and click behavior is in ButtonItem$1 and
 * ButtonItem$2.
 */
public class ButtonItem extends LinearLayout {
    protected View view;
    OnSettingItemChangedListener listener;
    private TextView textView;

    public View getView() {
        return view;
    }

    public void setOnSettingItemChangeListener(OnSettingItemChangedListener listener) {
        this.listener = listener;
    }

    protected OnSettingItemChangedListener getOnSettingItemChangedListener() {
        return listener;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    protected ButtonItem() {
        super(null);
    }
}
