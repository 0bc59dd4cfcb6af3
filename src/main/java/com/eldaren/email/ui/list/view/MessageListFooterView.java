/*
 * Selection-mode footer with read/unread, delete, move and restore buttons that sends taps to a
 * FooterActionListener. updateButtons takes the account's folder rules from MessageStates and the
 * selection from the adapter, and uses them to decide which buttons show and whether they are
 * enabled. It must run after onFinishInflate has found the buttons. The read/unread button's label
 * and icon follow the selection, and the isUnread flag set at that point is what onUnreadToggle
 * later receives.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Account3;
import com.eldaren.email.sync.model.SimpleItemListener;
import com.eldaren.email.d.sort.MessageStates;
import com.eldaren.email.ui.list.adapter.MessageListAdapter;

public class MessageListFooterView extends RelativeLayout implements View.OnClickListener{
    private FooterActionListener delegate;
    /**
     * Value passed to onUnreadToggle. It is set only while the button is visible and something is
     * selected; otherwise it keeps its last value.
     */
    private boolean isUnread;
    private Button unreadButton;
    private Button deleteButton;
    private Button moveButton;
    private Button restoreButton;

    public MessageListFooterView(Context context) {
        this(context, null);
    }

    public MessageListFooterView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageListFooterView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        unreadButton = (Button)findViewById(R.id.unread_button);
        unreadButton.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        moveButton = (Button) findViewById(R.id.move_button);
        moveButton.setOnClickListener(this);

        restoreButton = (Button) findViewById(R.id.restore_button);
        restoreButton.setOnClickListener(this);
    }

    public void setDelegate(FooterActionListener delegate) {
        this.delegate = delegate;
    }

    public void updateButtons(final Account3 account, final MessageListAdapter adapter) {
        final boolean hasSelection = adapter.hasSelection();

        // The adapter's isAllExcluded result decides which way the read/unread button points.
        updateUnreadButton(MessageStates.isDeletable(account), adapter.isAllExcluded(), hasSelection);

        // Move shows when a sync is pending or the account is a SimpleItemListener. Like restore
        // and delete, it stays visible but disabled when nothing is selected.
        final boolean canMove = MessageStates.isSyncPending(account) || account instanceof SimpleItemListener;
        moveButton.setVisibility(canMove ? View.VISIBLE : View.GONE);
        moveButton.setEnabled(hasSelection);

        final boolean canRestore = MessageStates.isAwaitingReply(account);
        restoreButton.setVisibility(canRestore ? View.VISIBLE : View.GONE);
        restoreButton.setEnabled(hasSelection);

        deleteButton.setEnabled(hasSelection);
    }

    private void updateUnreadButton(boolean deletable, boolean allUnread, boolean hasSelection) {
        unreadButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
        unreadButton.setEnabled(hasSelection);
        // For example, a deletable folder with a selection and allUnread true shows the read icon
        // with the unread_action label and sets isUnread to false, so the next tap sends false.
        if (deletable && hasSelection) {
            if (allUnread) {
                setButtonIcon(unreadButton, R.drawable.ic_bottom_read);
                unreadButton.setText(R.string.unread_action);
                isUnread = false;
            } else {
                setButtonIcon(unreadButton, R.drawable.ic_bottom_unread);
                unreadButton.setText(R.string.read_action);
                isUnread = true;
            }
        } else {
            // With no selection, or with the button hidden, only the icon is refreshed from the
            // remembered flag; the label keeps its last text.
            if (isUnread) {
                setButtonIcon(unreadButton, R.drawable.ic_bottom_unread);
            } else {
                setButtonIcon(unreadButton, R.drawable.ic_bottom_read);
            }
        }
    }

    private void setButtonIcon(TextView button, int icon) {
        // Keeps the left, right and bottom compound drawables and replaces only the top one, at
        // its intrinsic bounds.
        final Drawable[] drawables = button.getCompoundDrawables();
        final Drawable iconDrawable = getContext().getResources().getDrawable(icon);
        button.setCompoundDrawablesWithIntrinsicBounds(drawables[0], iconDrawable, drawables[2], drawables[3]);
    }

    @Override
    public void onClick(final View v) {
        // The enabled state is checked again here, so a click delivered to a disabled button does
        // nothing.
        if (delegate != null && v.isEnabled()) {
            final int id = v.getId();
            if (id == R.id.unread_button) {
                delegate.onUnreadToggle(isUnread);
            } else if (id == R.id.delete_button) {
                delegate.onDeleteClick();
            } else if (id == R.id.move_button) {
                delegate.onMoveClick();
            } else if (id == R.id.restore_button) {
                delegate.onRestoreClick();
            }
        }
    }

    public interface FooterActionListener {
        public void onUnreadToggle(final boolean isUnread);
        public void onDeleteClick();
        public void onMoveClick();
        public void onRestoreClick();
    }
}
