/*
 * Renders one account row of the drawer tree. bind takes a tree node whose TransferMenuItem wraps
 * an account, then sets the row's icon, title, unread marker, expand state and highlight. It tags
 * the row with the item, so handlers can read it back through getTag or getItem. The indicator
 * listener has to be given through setIndicateOnClickListener before bind, because bind copies the
 * current listener onto the indicator only at bind time. Divider and indicator visibility are set
 * by the caller through their own setters.
 */
package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.treeview.TreeNodeInfo;
import com.eldaren.email.widget.webimage.WebImageView;

public class DrawerAccountItemView extends LinearLayout {

    protected Context context;
    protected WebImageView accountIcon;
    protected TextView titleView;
    private View highlightView;
    private View expandView;
    private ImageView unreadIcon;

    private TransferMenuItem item;
    private View bottomDivider;
    private View topDivider;

    private OnClickListener indicateOnClickListener;

    public DrawerAccountItemView(Context context) {
        this(context, null);
    }

    public DrawerAccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so the findView lookups below depend on those ids being in drawer_account_item.
        LayoutInflater.from(context).inflate(R.layout.drawer_account_item, this, true);
        accountIcon = (WebImageView) UiUtilities.findView(this, R.id.account_icon);
        titleView = (TextView) UiUtilities.findView(this,R.id.title);
        highlightView = UiUtilities.findView(this, R.id.select_highlight);
        expandView = UiUtilities.findView(this,R.id.indicator);
        unreadIcon = (ImageView) UiUtilities.findView(this, R.id.unread_icon);
        bottomDivider = UiUtilities.findView(this, R.id.bottom_divider);
        topDivider = UiUtilities.findView(this, R.id.top_divider);
    }

    public void bind(TreeNodeInfo<TransferMenuItem> node, boolean activated, boolean hideIndicator) {
        // A null node or a node without an item leaves the row showing whatever it was last bound
        // to.
        if(null == node || null == node.getId()) {
            return;
        }
        item = node.getId();
        IBaseAccount account = (IBaseAccount) node.getId().getModel();
        // The united account is recognised by identity with its singleton and gets a fixed
        // drawable; any other model is cast to IAccount here.
        if(UnitedAccount.getInstance() == account) {
            accountIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.unitedemail));
        } else {
            // An empty sync state leaves the icon untouched, so a recycled row can keep the
            // previous account's image.
            if (!TextUtils.isEmpty(((IAccount) account).getSyncState()))
                accountIcon.setImageNameWrapper(((IAccount) account).getSyncState());
        }
        // Only expandable nodes get the listener and the item as the indicator's tag; leaf nodes
        // have the listener cleared so a recycled row does not keep an old one.
        if(node.isWithChildren()) {
            expandView.setOnClickListener(indicateOnClickListener);
            expandView.setTag(node.getId());
        } else {
            expandView.setOnClickListener(null);
        }
        titleView.setText(account.getDescription());
        // Any account type above zero shows the unread icon; zero or below hides it with GONE.
        setShowUnreadIcon(account.getAccountType() > 0);
        setActivated(activated);
        setExpanded(node.isExpanded());
        setHighLight(activated);
        setTag(item);
    }

    public void setShowBottomDivider(boolean show) {
        this.bottomDivider.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public void setShowTopDivider(boolean show) {
        this.topDivider.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public void setIndicateOnClickListener(OnClickListener listener){
        indicateOnClickListener = listener;
    }

    public void setShowIndicator(boolean show){
        // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned across
        // rows.
        int visible = show?View.VISIBLE:View.INVISIBLE;
        expandView.setVisibility(visible);
    }

    private void setShowUnreadIcon(boolean show) {
        int visible = show?View.VISIBLE:View.GONE;
        unreadIcon.setVisibility(visible);
    }

    private void setHighLight(boolean highlight) {
        highlightView.setVisibility(highlight?View.VISIBLE:View.INVISIBLE);
    }

    private void setExpanded(boolean expanded){
        // The activated flag plus refreshDrawableState lets a state-list drawable on the indicator
        // switch between expanded and collapsed looks.
        expandView.setActivated(expanded);
        refreshDrawableState();
    }

    public TransferMenuItem getItem() {
        return item;
    }
}
