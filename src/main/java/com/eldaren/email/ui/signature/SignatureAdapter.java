/*
 * Backs the signature list with exactly two items: a first entry with no text, then the account's
 * signature, and the enable flag picks which one starts selected. The selection is held both here
 * and in each item's own flag, and SignatureFragment updates both. Every row uses the same layout
 * and the same listener, which is returned as the row's delegate for binding.
 */
package com.eldaren.email.ui.signature;

import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewCompat;

import cn.eldaren.himail.R;

import app.ui.databinding.SignatureItemBinding;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.base.BaseListAdapter;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.AccountHelper;

import java.util.ArrayList;
import java.util.List;

class SignatureAdapter extends BaseListAdapter {
    private List<SignatureItem> items = new ArrayList<>();
    private SignatureItem selectedItem;
    private SignatureListener listener;

    SignatureAdapter(Folder account, boolean enable) {
        // Exactly one of the two items starts selected: the empty entry when signatures are
        // disabled, the signature when enabled.
        SignatureItem none = new SignatureItem(!enable);
        items.add(none);
        SignatureItem item = new SignatureItem(enable);
        // setText turns the returned HTML into styled text; the empty entry's text is never set
        // and stays null.
        item.setText(AccountHelper.getSignature(account, true));
        items.add(item);
        if (enable) {
            selectedItem = item;
        } else {
            selectedItem = none;
        }
    }

    @Override
    public int getItemType(int position) {
        return R.layout.signature_item;
    }

    @Override
    public void onBindingInflated(ViewDataBinding dataBinding, int itemType) {
        if (itemType == R.layout.signature_item) {
            SignatureItemBinding binding = (SignatureItemBinding) dataBinding;
            // The elevation is applied once per inflated view, not on every bind.
            int elevation = AppRuntime.getContext().getResources().getDimensionPixelSize(R.dimen.selected_flag_elevation);
            ViewCompat.setElevation(binding.container, elevation);
        }
    }

    @Override
    public Object getItem(int position) {
        return getSignatureItem(position);
    }

    @Override
    public Object getDelegate(int position) {
        return getListener(position);
    }

    public SignatureItem getSignatureItem(int position) {
        return items.get(position);
    }

    /**
     * The position is ignored, so every row reports to the single listener set by the fragment.
     */
    public SignatureListener getListener(int position) {
        return listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(SignatureListener listener) {
        this.listener = listener;
    }

    public SignatureItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(SignatureItem selectedItem) {
        this.selectedItem = selectedItem;
    }
}
