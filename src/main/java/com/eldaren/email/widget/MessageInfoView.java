/*
 * Vertical LinearLayout that inflates its own message info layout in the constructor and exposes
 * one setter for the text shown in it.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

public class MessageInfoView extends LinearLayout {
    private TextView infoText;

    public MessageInfoView(Context c) {
        this(c, null);
    }

    public MessageInfoView(Context c, AttributeSet attributeSet) {
        this(c, attributeSet, 0);
    }

    public MessageInfoView(Context c, AttributeSet attributeSet, int defaultStyle) {
        super(c, attributeSet, defaultStyle);
        LayoutInflater.from(c).inflate(R.layout.message_info_view, this, true);
        // Looked up once, right after inflating into this view; setInfoText writes to it directly.
        infoText = (TextView) findViewById(R.id.message_info_text);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setInfoText(String infoText) {
        this.infoText.setText(infoText);
    }
}
