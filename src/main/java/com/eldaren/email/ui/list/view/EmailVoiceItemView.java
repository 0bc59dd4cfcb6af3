/*
 * Shows an audio player for a list item's first attachment in the row's right layout. bindVoice
 * creates the player once per view through attachAudioPlayView and reuses it on later binds. It
 * hides the count text while a player is shown, and hides the right layout when there is no
 * attachment.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eldaren.email.R;
import com.eldaren.email.ui.list.item.DisplayItem;

class EmailVoiceItemView extends EmailItemView implements IVoiceEmbedView {

    private ListAudioPlayView audioPlayView;

    EmailVoiceItemView(Context context) {
        super(context);
    }

    @Override
    public View getVoiceContainer() {
        return rightLayout;
    }


    @Override
    public void bindVoice() {
        if(displayItem.getFirstAttachment() != null){
            countText.setVisibility(View.GONE);
            audioPlayView = attachAudioPlayView(getContext(), displayItem, audioPlayView, rightLayout);
            rightLayout.setVisibility(View.VISIBLE);
        } else {
            rightLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates and adds a player only when none is passed in, placing it right-aligned, right of
     * indicateLayout and below infoBuoy. Callers must keep the returned view and pass it back, or
     * each call adds another player to the container.
     */
    public static ListAudioPlayView attachAudioPlayView(Context context, DisplayItem displayItem, ListAudioPlayView audioPlayView, ViewGroup container ){
        if(audioPlayView == null ){
            audioPlayView = new ListAudioPlayView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.indicateLayout);
            params.addRule(RelativeLayout.BELOW, R.id.infoBuoy);
            container.addView(audioPlayView, params);
        }
        audioPlayView.setAttachmentAndRefresh(displayItem.getFirstAttachment());
        return audioPlayView;
    }
}
