/*
 * View shown in place of an empty message list, with two panels: a list panel holding a
 * ListFooterView and an empty panel with an icon and a message. setListVisible shows exactly one
 * of them, and showMessageFor picks the text and an icon drawable level from the list category and
 * mailbox type. The constructor inflates the layout and applies the optional message and icon
 * attributes.
 */
package com.eldaren.email.ui.list.effect.empty;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.list.ListCategory;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.ListFooterView;

public class MessageListEmptyView extends FrameLayout  {
    private ImageView iconView;
    private TextView messageView;
    private View listPanel;
    private View emptyPanel;
    private ListFooterView listFooter;
    
    /**
     * Levels passed to the icon drawable's setLevel; public static and not final, so a change
     * affects every instance.
     */
    public static int levelEmpty = 0;
    public static int levelUnread = 1;
    public static int levelStarred = 2;
    public static int levelDefault = 4;
    public static int levelSpare = 5;
    
    public MessageListEmptyView(Context context) {
        this(context, null);
    }

    public MessageListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.MessageListEmptyView);
        // attachToRoot true places the layout inside this FrameLayout so the getView lookups below
        // find its views.
        LayoutInflater.from(context).inflate(R.layout.empty_view, this, true);
        listPanel = UiUtilities.getView(this, R.id.list_panel);
        emptyPanel = UiUtilities.getView(this, R.id.empty_panel);
        listFooter = (ListFooterView)UiUtilities.getView(this, R.id.list_footer);
        iconView = (ImageView)UiUtilities.getView(this, R.id.icon);
        messageView = (TextView)UiUtilities.getView(this, R.id.message);
        CharSequence message = typedArray.getText(R.styleable.MessageListEmptyView_message);
        Drawable icon = typedArray.getDrawable(R.styleable.MessageListEmptyView_icon);
        // Both attributes are read into locals first, since a recycled TypedArray must not be used
        // again.
        typedArray.recycle();
        if(message != null) {
            messageView.setText(message);
        }
        if(icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            // Without an icon attribute, the inflated ImageView must already have a drawable, or
            // getDrawable returns null here.
            iconView.getDrawable().setLevel(levelEmpty);
        }
    }
    
    public ListFooterView getListFooter() {
        return listFooter;
    }
    
    /**
     * Generic empty text used by EmptyViewEffect while syncing, with levelEmpty on the icon.
     */
    public void showEmptyMessage() {
        messageView.setText(R.string.message_list_list_empty);
        iconView.getDrawable().setLevel(levelEmpty);
    }

    public void setListVisible(boolean visible) {
        // The hidden panel is GONE, so it takes no layout space.
        if(visible) {
            listPanel.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        } else {
            listPanel.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.VISIBLE);
        }
    }

    public void showMessageFor(int thisMailboxType, ListCategory listCategory) {
        // Category is checked before mailbox type, so starred or unread lists of any mailbox get
        // their own text; e.g. type 5 with UNREAD_LIST shows the unread text at levelUnread.
        if (listCategory == ListCategory.STAR_LIST) {
            messageView.setText(R.string.message_list_star_empty);
            iconView.getDrawable().setLevel(levelStarred);
        } else if (listCategory == ListCategory.UNREAD_LIST) {
            messageView.setText(R.string.message_list_unread_empty);
            iconView.getDrawable().setLevel(levelUnread);
        } else if (thisMailboxType == 0) {
            messageView.setText(R.string.message_list_inbox_empty);
            iconView.getDrawable().setLevel(levelDefault);
        } else if (thisMailboxType == 5) {
            messageView.setText(R.string.message_list_sent_empty);
            iconView.getDrawable().setLevel(levelDefault);
        } else if (thisMailboxType == 3) {
            messageView.setText(R.string.message_list_drafts_empty);
            iconView.getDrawable().setLevel(levelDefault);
        } else if (thisMailboxType == 7) {
            messageView.setText(R.string.message_list_outbox_empty);
            iconView.getDrawable().setLevel(levelDefault);
        } else if (thisMailboxType == 6) {
            messageView.setText(R.string.message_list_trash_empty);
            iconView.getDrawable().setLevel(levelDefault);
        } else if (thisMailboxType == 8) {
            messageView.setText(R.string.message_list_spam_empty);
            iconView.getDrawable().setLevel(levelDefault);
        } else {
            messageView.setText(R.string.message_list_other_empty);
            iconView.getDrawable().setLevel(levelDefault);
        }
    }
}
