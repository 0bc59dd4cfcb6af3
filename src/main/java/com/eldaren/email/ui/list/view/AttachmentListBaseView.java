/*
 * Abstract message-list row that hands its parts to shared helpers. The inherited
 * attachmentDetails view is its only reducible container, and rightDetails holds the voice
 * indicator. The attachment menu is given the item's audio items. The row settles open only when
 * the item has at least one attachment, so a count of 0 gives false.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.view.View;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.widget.attachment.AttachmentMenuView;

import java.util.Collections;
import java.util.List;

abstract class AttachmentListBaseView extends MessageListItemView implements ReducibleItem,
		VoiceContainerHolder, AttachmentMenuView.AttachmentListProvider {
	private AttachmentItemView voiceIndicator;

	public AttachmentListBaseView(Context context) {
		super(context);
	}

	@Override
	public boolean settleOpen() {
		return item.getAttachmentCount() > 0;
	}

	@Override
	public List<? extends View> getReducibleContainer() {
		return Collections.singletonList(attachmentDetails);
	}

	@Override
	public View getVoiceContainer() {
		return rightDetails;
	}

	@Override
	public void updateVoiceState() {
		if (item.getAudioMessage() != null) {
			countView.setVisibility(GONE);
			// The previous indicator is passed in and the returned one is stored, so each call
			// gives the helper the result of the last call.
			voiceIndicator = VoiceItemView.attachVoiceIndicator(getContext(),
					item, voiceIndicator, rightDetails);
			rightDetails.setVisibility(VISIBLE);
		} else {
			rightDetails.setVisibility(View.GONE);
		}
	}

	@Override
	public List<? extends EmailSummary> getAllAttachments() {
		return item.getAudioItems();
	}
}
