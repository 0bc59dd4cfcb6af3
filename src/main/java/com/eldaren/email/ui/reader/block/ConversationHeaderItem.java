/*
 * Header row whose subject text is worked out once, in the constructor, and never changes
 * afterwards. getThread returns null, so ItemList removal finds no thread mapping to clear for
 * this row.
 */
package com.eldaren.email.ui.reader.block;

import android.text.SpannableString;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.MeetingTextFormatter;

public class ConversationHeaderItem extends BaseItem {
    private final CharSequence subject;

    public ConversationHeaderItem(MessageDetails message) {
        subject = createSubject(message);
    }

    private CharSequence createSubject(MessageDetails message) {
        String subjectText;
        // Messages matched by isUnsubscribeMessage show the sender name in place of the subject.
        if(MeetingTextFormatter.isUnsubscribeMessage(message)){
            subjectText = MeetingTextFormatter.getSenderName(message);
        }else {
            subjectText = message.getSubject2().trim();
        }

        // An empty result, such as a subject of only spaces that trims to "", falls back to the
        // string resource for an empty subject.
        return TextUtils.isEmpty(subjectText)
                ? AppRuntime.getResources().getString(R.string.conversation_empty_subject)
                : new SpannableString(subjectText);
    }


    @Override
    public ItemType getType() {
        return ItemType.CONVERSATION_HEADER;
    }

    @Override
    public MessageItem getThread() {
        return null;
    }

    public CharSequence getSubject() {
        return subject;
    }
}
