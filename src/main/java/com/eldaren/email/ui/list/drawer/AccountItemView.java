/*
 * Renders one account row in a drawer list. The constructor inflates a fixed layout and keeps
 * references to its child views, and bind() fills them from an AccountListItem each time the list
 * reuses the row. A small arrow indicator reports taps through IndicatorClickListener. The two
 * divider setters let the owning adapter adjust separators after binding. Taps on the arrow are
 * ignored until bind() has stored an item.
 */
package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.list2.AccountListItem;
import com.eldaren.email.widget.webimage.WebImageView;

public class AccountItemView extends FrameLayout {
    private AccountListItem item;
    protected WebImageView icon;
    protected TextView title;
    private View edge;
    private ImageView indicator;
    private ImageView unreadIcon;
    private IndicatorClickListener indicatorListener;
    private View bottomDivider;
    private View topDivider;

    public AccountItemView(final Context context) {
        this(context, null);
    }

    public AccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // AbsListView.LayoutParams lets the row be handed straight to a ListView, filling its
        // width and taking the height of the inflated content.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.slidingmenu_account_item, this, true);
        icon = (WebImageView) ViewUtils.findChildView(this, R.id.slidingmenu_item_icon);
        title = (TextView) ViewUtils.findChildView(this, R.id.slidingmenu_item_title);
        edge = ViewUtils.findChildView(this, R.id.slidingmenu_item_edge);
        indicator = (ImageView) ViewUtils.findChildView(this, R.id.slidingmenu_item_indicator);
        unreadIcon = (ImageView) ViewUtils.findChildView(this, R.id.slidingmenu_item_unread_icon);
        bottomDivider = ViewUtils.findChildView(this, R.id.slidingmenu_item_bottom_divider);
        topDivider = ViewUtils.findChildView(this, R.id.slidingmenu_item_top_divider);
        indicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first bind(), or with no listener set, are dropped without
                // changing the arrow.
                if (AccountItemView.this.item == null || indicatorListener == null) {
                    return;
                }
                // The new state is the opposite of the item's checked flag. This view only reads
                // that flag and never sets it, so a checked item keeps producing expanded=false
                // here until other code updates the item.
                final boolean expanded = !AccountItemView.this.item.isChecked();
                indicatorListener.onIndicatorClick(item, expanded);
                setIndicatorExpanded(expanded);
            }
        });
    }

    public void setOnIndicatorClickListener(IndicatorClickListener l) {
        indicatorListener = l;
    }

    /**
     * activated shows the side edge marker. showExpandIndicator shows the arrow in the item's
     * current checked state. showUpdateNotification allows the unread dot, but only when the
     * account holds at least one message.
     */
    public void bind(AccountListItem item, boolean activated, boolean showExpandIndicator, final boolean showUpdateNotification) {
        this.item = item;
        final Container account = item.getAccount();
        if (item.isDefault()) {
            icon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_account_combined));
        } else {
            // Any item that is not the default one must carry a Folder as its account, because the
            // image name comes from that cast's remote id.
            icon.setImageNameWrapper(((Folder) account).getRemoteId());
        }
        title.setText(item.getDisplayName());

        edge.setVisibility(activated ? VISIBLE : INVISIBLE);

        if (showExpandIndicator) {
            setIndicatorExpanded(item.isChecked());
            indicator.setVisibility(VISIBLE);
        } else {
            indicator.setVisibility(GONE);
        }

        // Both conditions must hold: with notifications on but a message count of 0, the dot stays
        // hidden.
        if (showUpdateNotification && item.getAccount().getMessageCount() > 0) {
            unreadIcon.setVisibility(VISIBLE);
        } else {
            unreadIcon.setVisibility(GONE);
        }
    }

    private void setIndicatorExpanded(boolean expand) {
        indicator.setImageResource(expand ? R.drawable.ic_fold_arrow_expanded : R.drawable.ic_fold_arrow_collapsed);
    }

    public void setBottomDividerVisible(boolean visible, boolean margin) {
        bottomDivider.setVisibility(visible ? VISIBLE : GONE);
        // The cast requires the divider's parent in the layout to be a LinearLayout. margin=true
        // indents the divider by 58dp, converted to pixels for the screen density.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomDivider.getLayoutParams();
        params.leftMargin = margin ? ViewUtils.dpToPx(getContext(), 58f) : 0;
        bottomDivider.setLayoutParams(params);
    }

    public void setShowTopDivider(boolean show) {
        topDivider.setVisibility(show ? VISIBLE : GONE);
    }

    interface IndicatorClickListener {
        void onIndicatorClick(AccountListItem item, boolean expanded);
    }
}
