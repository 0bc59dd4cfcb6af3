package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.widget.attachment.AttachmentReaderView.AttachmentReaderDelegate;

import java.util.Collections;
import java.util.List;

/**
 * Common base for list items that show attachments: it allows swiping only for items with a
 * positive message state, exposes bottomContainer as the part that can be reduced, and puts a
 * voice player in rightLayout when the item has a first attachment. It also gives an attachment
 * reader the item's full attachment list.
 */
abstract class AbsAttachmentView extends EmailItemView implements IReducibleView, IVoiceEmbedView, AttachmentReaderDelegate {
    private ListAudioPlayView audioPlayView;

    public AbsAttachmentView(Context context) {
        super(context);
    }

    @Override
    public boolean isSwipeable() {
        return displayItem.getMessageState() > 0;
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        return Collections.singletonList(bottomContainer);
    }

    @Override
    public View getVoiceContainer() {
        return rightLayout;
    }

    @Override
    public void bindVoice() {
        // With a voice attachment the count text is hidden; the player view from the last bind is
        // handed back in so attachAudioPlayView can reuse it, and its result is kept for the next
        // bind.
        if(displayItem.getFirstAttachment() != null) {
            countText.setVisibility(GONE);
            audioPlayView = EmailVoiceItemView.attachAudioPlayView(getContext(), displayItem, audioPlayView, rightLayout);
            rightLayout.setVisibility(VISIBLE);
        } else {
            rightLayout.setVisibility(GONE);
        }
    }

    @Override
    public List<? extends IAttachment> getAllAttachments() {
        return displayItem.getAttachments();
    }
}
