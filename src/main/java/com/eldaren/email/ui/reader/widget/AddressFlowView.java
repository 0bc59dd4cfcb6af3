/*
 * Lays out a row of tappable recipient addresses inside a wrapping layout, one inflated TextView
 * per address. showAddresses rebuilds all children from a copy of the given array. Each view's
 * click handler reports its own address to the listener from setOnClickAddressListener. That
 * listener is read at click time, so it may be set before or after the views are built.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.d.protocol.ServerConfig;

import java.util.Arrays;

public class AddressFlowView extends WrappingLinearLayout {
    private OnAddressClickListener listener;
    /**
     * Holds the array last passed to showAddresses, copied so later changes to the caller's array
     * do not alter what is shown.
     */
    private ServerConfig[] addresses = new ServerConfig[0];

    public AddressFlowView(Context context) {
        super(context);
    }

    public AddressFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickAddressListener(OnAddressClickListener listener) {
        this.listener = listener;
    }

    /**
     * The array must not be null, since its length is read before copying. Every name but the last
     * gets a trailing separator, so three addresses show as "A, ", "B, ", "C". With no addresses,
     * a secondary-colored placeholder appears only when noAddressText is non-null; otherwise the
     * view stays empty.
     */
    public void showAddresses(final ServerConfig[] addresses, String noAddressText, int textSize) {
        removeAllViews();
        this.addresses = Arrays.copyOf(addresses, addresses.length);
        if (this.addresses.length == 0) {
            if (noAddressText != null) {
                TextView addressView = createStyledView();
                addressView.setText(noAddressText);
                addressView.setTextSize(textSize);
            }
        } else {
            for (int i = 0; i < this.addresses.length; i++) {
                final ServerConfig address = this.addresses[i];
                TextView addressView = createAddressView();
                String addressText = MeetingTextFormatter.getAddressDisplayName(address);
                if (i != this.addresses.length - 1) {
                    addressText += ", ";
                }
                addressView.setText(addressText);
                addressView.setTextSize(textSize);
                addressView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddressClick(address);
                        }
                    }
                });
            }
        }
    }

    private TextView createAddressView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as root attaches the new child and returns the parent rather
        // than the child, so the new view is taken as the last child.
        inflater.inflate(R.layout.message_view_address_view, this);
        View addressView = getChildAt(getChildCount() - 1);
        return (TextView) addressView;
    }

    private TextView createStyledView() {
        TextView addressView = createAddressView();
        addressView.setTextColor(ThemeColors.getSecondaryTextColor());
        return addressView;
    }

    public interface OnAddressClickListener {
        void onAddressClick(ServerConfig address);
    }
}
