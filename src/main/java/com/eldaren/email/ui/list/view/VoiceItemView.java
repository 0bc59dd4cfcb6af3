/*
 * Shows a voice indicator in rightDetails for items that carry an audio message and reuses one
 * indicator across updates; the static helper builds and places it.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.list.info.EmailListItem;

class VoiceItemView extends MessageListItemView implements VoiceContainerHolder {
    /**
     * Stays null until the first item with an audio message, then is reused.
     */
    private AttachmentItemView voiceIndicator;

    VoiceItemView(Context context) {
        super(context);
    }

    @Override
    public View getVoiceContainer() {
        return rightDetails;
    }

    @Override
    public void updateVoiceState() {
        if (null != item.getAudioMessage()) {
            // The count view is hidden while the voice indicator takes the right side.
            countView.setVisibility(GONE);
            voiceIndicator = attachVoiceIndicator(getContext(), item, voiceIndicator, rightDetails);
            rightDetails.setVisibility(VISIBLE);
        } else {
            rightDetails.setVisibility(GONE);
        }
    }

    public static AttachmentItemView attachVoiceIndicator(Context context, EmailListItem item,
                                                          AttachmentItemView indicator, ViewGroup container) {
        // A new indicator is made and added only when none is passed in, and later calls just
        // rebind the returned one, so callers must keep it and pass it back. Its RelativeLayout
        // rules pin it to the right edge, right of item_count and below first_line_text.
        if (null == indicator) {
            indicator = new AttachmentItemView(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.item_count);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.first_line_text);
            container.addView(indicator, layoutParams);
        }
        indicator.bindAttachment(item.getAudioMessage());
        return indicator;
    }
}
