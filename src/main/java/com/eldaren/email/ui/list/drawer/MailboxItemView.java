/*
 * Renders one mailbox row in a drawer tree. The constructor inflates the layout and records the
 * description text size. bind() then indents, labels and badges the row from a MailboxListItem
 * each time the list reuses it.
 */
package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.FolderIconResolver;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.ui.list2.MailboxListItem;

public class MailboxItemView extends FrameLayout {

    private int textSize;
    protected ImageView icon;
    protected TextView description;
    protected TextView unread;

    public MailboxItemView(Context context) {
        this(context, null);
    }

    public MailboxItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.slidingmenu_mailbox_item, this, true);
        icon = (ImageView) ViewUtils.findChildView(this, R.id.slidingmenu_item_icon);
        description = (TextView) ViewUtils.findChildView(this, R.id.slidingmenu_item_description);
        unread = (TextView) ViewUtils.findChildView(this, R.id.slidingmenu_item_unread);
        // Captured once, in pixels, and reused as the indent step for every nesting level.
        textSize = (int) description.getTextSize();
    }

    public void bind(MailboxListItem item, boolean activated, boolean showUpdateNotification) {
        final Message2 mailbox = item.getMailbox();
        final int hierarchy = item.getDepth();

        // Indent nested mailboxes by one text size per level
        final int leftMargin = textSize * (hierarchy - 1);

        // Example: with a 42 px text size, depth 1 gives no indent and depth 3 gives 84 px.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        icon.setLayoutParams(layoutParams);

        description.setText(item.getDisplayName());

        setMailboxIcon(mailbox);

        // The badge appears only when notifications are requested and the count is above zero. In
        // every other case it is hidden, so a recycled row never keeps an old number.
        if (showUpdateNotification) {
            final int count = getUnreadCount(mailbox);
            if (count > 0) {
                unread.setText(ViewUtils.formatBadgeCount(getContext(), count, true));
                unread.setVisibility(VISIBLE);
            } else {
                unread.setVisibility(GONE);
            }
        } else {
            unread.setVisibility(GONE);
        }
        // The disabled state follows the same expanded flag that DrawerItemAdapter uses for
        // isEnabled().
        setActivated(activated);
        setEnabled(item.isExpanded());
    }

    private int getUnreadCount(Message2 mailbox) {
        // Drafts and the outbox are badged with their total count instead of their unread count.
        return !mailbox.isDrafts() && !mailbox.isOutbox() ? mailbox.getUnreadCount() : mailbox.getTotalCount();
    }

    private void setMailboxIcon(Message2 mailbox) {
        int res = FolderIconResolver.getFolderIcon(mailbox);
        icon.setImageResource(res);
    }
}
