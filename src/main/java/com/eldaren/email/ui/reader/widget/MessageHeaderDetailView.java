/*
 * Shows the expanded header of a message: one row per address list, each an AddressFlowView whose
 * taps open that contact's history, plus the time and a sender block. onBind either rebuilds every
 * row or only refreshes state, depending on what bindMessage returns. onMeasure rebuilds the rows
 * again whenever the screen orientation differs from the one they were built for. onStateChanged
 * hides the sender block for states 2 and 5. Every row goes through showAddressRow, which installs
 * a fresh click listener each time.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.contact.ContactHistoryActivity;

public class MessageHeaderDetailView extends MessageHeaderView3 {

    /**
     * Opens the contact history for a tapped address, then ignores further taps for 500 ms, so a
     * quick double tap starts the activity once. The flag belongs to each listener instance, and
     * showAddressRow creates a new one on every rebuild.
     */
    private class AddressClickListener implements AddressFlowView.OnAddressClickListener {

        boolean suppressClick = false;

        @Override
        public void onAddressClick(ServerConfig address) {
            if (suppressClick) {
                return;
            }
            final String email = address.getAddress();
            AnalyticsTracker.trackEvent(MessageHeaderDetailView.this.getContext(), "reader_ops", "open_contact_history");
            // When the delegate has no context account, -1 is passed in place of an account id.
            final Container container = MessageHeaderDetailView.this.delegate.getContextAccount();
            Breadcrumb.forContext(MessageHeaderDetailView.this.getContext());
            if (container == null) {
                ContactHistoryActivity.launch(MessageHeaderDetailView.this.getContext(), email, -1);
            } else {
                ContactHistoryActivity.launch(MessageHeaderDetailView.this.getContext(), email, container.getId());
            }
            suppressClick = true;
            // The reset is posted on this view, so it runs on the UI thread 500 ms later; until
            // then onAddressClick returns at once.
            MessageHeaderDetailView.this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddressClickListener.this.suppressClick = false;
                }
            }, 500L);
        }
    }

    public MessageHeaderDetailView(Context context) {
        this(context, null);
    }

    public MessageHeaderDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Field initializers run after the superclass constructor returns, so this lookup sees
     * whatever views that constructor added; onStateChanged hides it in states 2 and 5.
     */
    protected View fromContainer = ViewUtils.findChildView(this, R.id.from_container);
    /**
     * Label size read from ReaderTextSizer in the constructor and passed as the third argument of
     * showAddresses on every row.
     */
    private int addressColumnWidth;

    public MessageHeaderDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Gives the sender label, the time and the cc, bcc and date labels one label size from the
        // shared ReaderTextSizer instance.
        ReaderTextSizer sizer = ReaderTextSizer.getInstance();

        sizer.applyLabelSize(senderLabelView);
        sizer.applyLabelSize(timeView);
        sizer.applyLabelSize((TextView) ViewUtils.findChildView(this, R.id.cc_label));
        sizer.applyLabelSize((TextView) ViewUtils.findChildView(this, R.id.bcc_label));
        sizer.applyLabelSize((TextView) ViewUtils.findChildView(this, R.id.date_label));

        addressColumnWidth = sizer.getLabelSize();
    }

    @Override
    protected int getViewId() {
        return R.layout.message_header_detail_view;
    }

    @Override
    public void onBind(MessageItem message) {
        // A true result from bindMessage rebuilds every address row and the time; false only calls
        // refreshState and leaves the rows as they were.
        if (bindMessage(message)) {
            refreshAddresses();
        } else {
            refreshState();
        }
    }

    private void refreshAddresses() {
        // forceRefreshState and updateImportance run before the rows are filled, on rotation as
        // well as on bind.
        forceRefreshState();
        updateImportance();

        // Only this row gets a fallback string, so it stays visible with the unknown-sender text
        // even when the message has no from addresses; the other three rows disappear when their
        // arrays are empty.
        showAddressRow(message.getFromConfigs(), R.id.from_row, R.id.from_address_view, getResources().getString(R.string.unknown_sender));
        showAddressRow(message.getBccConfigs(), R.id.to_row, R.id.to_address_view);
        showAddressRow(message.getCcConfigs(), R.id.cc_row, R.id.cc_address_view);
        showAddressRow(message.getServerConfigs(), R.id.bcc_row, R.id.bcc_address_view);

        timeView.setText(ViewUtils.formatDate(getContext(), message.getTimestamp(), true));
    }

    /**
     * Orientation the rows were last built for; it starts as portrait, so a first measure in
     * landscape triggers a rebuild.
     */
    private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebuilding before super.onMeasure lets this same measure pass work on the new rows; the
        // stored orientation is updated only after the rebuild.
        final int newOrientation = getContext().getResources().getConfiguration().orientation;
        if (newOrientation != currentOrientation) {
            refreshAddresses();
            currentOrientation = newOrientation;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onStateChanged() {
        updateButtonVisibility(messageState);
        // States 2 and 5 hide the from block and any other state shows it; button visibility is
        // set first by the shared rule in MessageHeaderView3.
        switch (messageState) {
            case 2:
            case 5:
                fromContainer.setVisibility(GONE);
                break;
            default:
                fromContainer.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Form with no fallback text, so an empty array hides the row.
     */
    private void showAddressRow(ServerConfig[] addresses, int labelViewId, int addressViewId) {
        showAddressRow(addresses, labelViewId, addressViewId, null);
    }

    private void showAddressRow(ServerConfig[] addresses, int labelViewId,
                                int addressViewId, final String unknownSender) {
        LinearLayout addressRow = (LinearLayout) ViewUtils.findChildView(this, labelViewId);
        // A row is hidden only when there are no addresses and no fallback; e.g. an empty cc array
        // with a null fallback sets cc_row to GONE and returns before its AddressFlowView is
        // touched.
        if (addresses.length == 0 && unknownSender == null) {
            addressRow.setVisibility(GONE);
            return;
        }

        addressRow.setVisibility(VISIBLE);
        final AddressFlowView addressView = (AddressFlowView) ViewUtils.findChildView(this, addressViewId);
        addressView.showAddresses(addresses, unknownSender, addressColumnWidth);
        // The new listener starts with suppression off, whatever state the previous one was in.
        addressView.setOnClickAddressListener(new AddressClickListener());
    }

}
