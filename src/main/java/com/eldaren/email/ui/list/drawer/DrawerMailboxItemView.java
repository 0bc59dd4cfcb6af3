/*
 * Renders one mailbox row of the drawer tree, indenting it by tree level and picking an icon and
 * count badge from the mailbox. bind reads the node's level for the indent, the wrapped
 * IBaseMailbox for label, icon and count, and tags the row with its TransferMenuItem. The row and
 * its title are enabled only while the mailbox has sync enabled. The pixel sizes of one indent
 * step and of the base offset are computed once in the constructor.
 */
package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.treeview.TreeNodeInfo;

public class DrawerMailboxItemView extends LinearLayout{

    protected TextView unreadCountView;
    protected TextView titleView;
    protected ImageView iconView;
    private View indentView;
    private int indentWidth;
    private Context context;
    private int baseIndent;

    public DrawerMailboxItemView(Context context) {
        this(context, null);
    }

    public DrawerMailboxItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.drawer_mailbox_item, this, true);
        iconView = (ImageView) UiUtilities.findView(this,R.id.type_flag);
        titleView = (TextView) UiUtilities.findView(this,R.id.folder_name);
        unreadCountView = (TextView) UiUtilities.findView(this, R.id.unread_count);
        indentView = UiUtilities.findView(this, R.id.indent_view);
        // One indent step is 8sp in pixels; the base indent is the account indicator size plus
        // 5dp, so the indent view starts right of the indicator column.
        indentWidth = UiUtilities.spToPx(context, 8);
        baseIndent = context.getResources().getDimensionPixelSize(R.dimen.account_item_indicator_size) + UiUtilities.dpToPx(context, 5);
    }

    public void bind(TreeNodeInfo<TransferMenuItem> node, boolean activated) {
        if(null == node || null == node.getId()) {
            return;
        }

        IBaseMailbox mailbox = (IBaseMailbox) node.getId().getModel();
        int indent = computeIndent(node);
        // The cast is to LinearLayout.LayoutParams, so the title has to sit in a LinearLayout; the
        // indent view below has to sit in a FrameLayout for its cast.
        LayoutParams params = (LayoutParams) titleView.getLayoutParams();
        params.setMargins(indent, 0, 0, 0);
        titleView.setLayoutParams(params);

        FrameLayout.LayoutParams indentParams = (FrameLayout.LayoutParams) indentView.getLayoutParams();
        // The indent view is offset by the tree indent plus the base, e.g. a 16px indent and a
        // 40px base give a 56px left margin.
        indentParams.setMargins(indent + baseIndent, 0, 0, 0);
        indentView.setLayoutParams(indentParams);

        titleView.setText(getLabel(node.getId()));
        setMailboxIcon(node.getId());
        setUnreadCount(getUnreadCount(mailbox));
        setTag(node.getId());
        setActivated(activated);

        titleView.setEnabled(mailbox.isSyncEnabled());
        setEnabled(mailbox.isSyncEnabled());
    }

    public void setUnreadCount(int count) {
        unreadCountView.setText(UiUtilities.formatCount(context, count, true));
        final int visibility;
        // Zero or a negative count hides the badge with GONE, though its text is still set.
        visibility = count > 0?View.VISIBLE:View.GONE;
        unreadCountView.setVisibility(visibility);
    }

    private int computeIndent(TreeNodeInfo<TransferMenuItem> item){
        // Level 1 gets no indent; level 3 with a 16px step gives 16 × 2 = 32px. A level below 1
        // would give a negative margin.
        return indentWidth * (item.getLevel() - 1);
    }

    private String getLabel(TransferMenuItem item) {
        String label;
        // Mailbox items show their folder path; any other item is cast to IAccount for its
        // description.
        label = item.isMailbox() ? ((IBaseMailbox) item.getModel()).getFolderPath() : ((IAccount)item.getModel()).getDescription();
        return label;
    }

    private int getUnreadCount(IBaseMailbox mailbox) {
        // The getTotalCount value is used here as a type code, the same values setMailboxIcon
        // switches on.
        int ofType = mailbox.getTotalCount();
        // Drafts (3) and outbox (4) show the message count instead of the unread count
        int count = ((4 == ofType) || (3 == ofType))?
                mailbox.getMessageCount() : mailbox.getUnreadCount();

        return count;
    }

    private void setMailboxIcon(TransferMenuItem item){
        IBaseMailbox mailbox = item.getMailbox();
        // Only a mailbox whose parent is a non-mailbox item gets an icon; nested folders and
        // parentless items keep an INVISIBLE icon, so their text stays aligned.
        if(null == mailbox || null == item.getParent() || item.getParent().isMailbox()){
            iconView.setVisibility(View.INVISIBLE);
            return;
        }
        int resId;
        switch (mailbox.getTotalCount()) {
            case 0:
                resId = R.drawable.ic_status_folders_inbox;
                break;
            case 3:
                resId = R.drawable.ic_status_folders_drafts;
                break;
            case 4:
                resId = R.drawable.ic_status_folders_outbox;
                break;
            case 5:
                resId = R.drawable.ic_status_folders_sent;
                break;
            case 6:
                resId = R.drawable.ic_status_folders_trash;
                break;
            case 7:
                resId = R.drawable.ic_status_folders_spams;
                break;
            // Any code not listed, such as 1 or 2, gets the regular folder icon.
            default:
                resId = R.drawable.ic_status_folders_regular;
        }

        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
    }
}
