/*
 * Lists the folders a message can be moved to within one account, as a flat adapter with each row
 * indented by the item's depth. updateItems picks the source folder, asks ListDataWrapper for the
 * targets and refreshes the list; until then the list is empty. A selectable row gets a click
 * listener that passes its mailbox to the delegate, which ignores clicks until setDelegate
 * replaces the default. Only the first row shows the account avatar.
 */
package com.eldaren.email.ui.list.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseMailbox;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.ui.list.ListDataWrapper;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.webimage.WebImageSyncController;
import com.eldaren.email.widget.webimage.WebImageView;

import java.util.Collections;
import java.util.List;

public class MoveMenuAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 until updateItems runs.
     */
    private List<TransferMenuItem> items = Collections.emptyList();
    private Context context;

    private int baseMargin;

    public static final String TAG = MoveMenuAdapter.class.getSimpleName();
    private LayoutInflater inflater;

    /**
     * No-op default, so clicks before setDelegate do nothing.
     */
    TransferMenuTreeFragment.TransferMenuTreeFragmentDelegate delegate = new TransferMenuTreeFragment.TransferMenuTreeFragmentDelegate() {
        @Override
        public void onMailboxSelected(IMailbox mailbox) {
        }
    };

    public MoveMenuAdapter(Activity activity) {
        context = activity;
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // 54dp in pixels, added to each row's indent to give the divider's left margin.
        baseMargin = UiUtilities.dpToPx(context, 54);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public TransferMenuItem getItemAt(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int i) {
        return items.get(i).getItemId();
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is, so bindView sets every part of it again.
        if(view == null){
            view = inflater.inflate(R.layout.item_transfer, viewGroup, false);
        }

        bindView(view, position);
        return view;
    }

    public void bindView(View view, final int position){
        WebImageView avatarView = (WebImageView) UiUtilities.findView(view, R.id.avatar);
        TextView titleView = (TextView) UiUtilities.findView(view, R.id.title);
        View indentView = UiUtilities.findView(view, R.id.top_indent);
        View marginView = UiUtilities.findView(view, R.id.item_host);
        // Every item is cast to IMailbox, so the target list must hold only mailbox items.
        final IMailbox mailbox = (IMailbox) getItemAt(position).getModel();

        bindAvatar(avatarView, (IAccount) mailbox.getAccount(), position == 0);

        int depth = getItemAt(position).getDepth();;
        view.setEnabled(getItemAt(position).isSelectable());
        titleView.setEnabled(getItemAt(position).isSelectable());
        // The listener is cleared explicitly because a recycled row may still carry one from a
        // selectable item.
        if(!getItemAt(position).isSelectable()) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.onMailboxSelected(mailbox);
                }
            });
        }

        int indent = getIndentWidth(depth);
        ViewGroup.LayoutParams indentParams = indentView.getLayoutParams();
        indentParams.width = indent;
        indentView.setLayoutParams(indentParams);

        ViewGroup.MarginLayoutParams dividerParams = (ViewGroup.MarginLayoutParams) marginView.getLayoutParams();
        // The divider's offset is the indent plus the 54dp base, so dividers start past the avatar
        // column at every depth.
        dividerParams.leftMargin = indent + baseMargin;
        marginView.setLayoutParams(dividerParams);

        titleView.setText(getItemAt(position).getTitle());
    }

    private void bindAvatar(WebImageView avatarView, IAccount account, boolean show) {
        if(show){
            avatarView.setVisibility(View.VISIBLE);
            if(account != null){
                // The sync state is split with Address.splitLocalAndDomain and its second part is
                // handed to the avatar; a null account leaves the old image in place.
                String accountName = Address.splitLocalAndDomain(account.getSyncState())[1];
                avatarView.a(WebImageSyncController.d(accountName));
            }
        } else {
            avatarView.setVisibility(View.INVISIBLE);
        }
    }

    protected int getIndentWidth(int depth) {
        // The 7.5sp step is rounded to whole pixels before multiplying, e.g. a 15px step at depth
        // 3 gives 45px.
        return UiUtilities.spToPx(context, 7.5f) * depth;
    }

    public void setDelegate(TransferMenuTreeFragment.TransferMenuTreeFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    public void updateItems(IAccount account, IBaseMailbox currentFolder) {
        final IMailbox inMailbox;
        // A folder with id -2 falls back to the account's default mailbox
        if (currentFolder != null && currentFolder.getMailboxId().longValue() != -2L) {
            inMailbox = (IMailbox) currentFolder;
        } else {
            inMailbox = (IMailbox) account.getDefaultMailbox();
        }

        items = ListDataWrapper.getMoveTargets(account, inMailbox);
        notifyDataSetChanged();
    }
}
