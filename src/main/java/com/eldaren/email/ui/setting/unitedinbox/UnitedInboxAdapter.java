/*
 * List adapter with one row per account, taken from MailStore when the adapter is built. Each row
 * shows the account name, an icon loaded from the address, and a switch tied to isMovable and
 * setLoading. Turning a switch off is refused, with a toast, when no other account would stay on.
 */
package com.eldaren.email.ui.setting.unitedinbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.imagecache.ImageCache;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.Switch;
import com.eldaren.email.widget.webimage.WebImageView;

class UnitedInboxAdapter extends BaseAdapter {

    private Folder[] accounts;

    UnitedInboxAdapter() {
        final MailStore mailStore = MailStore.getInstance();
        // The array is only a size hint for toArray; the returned array is kept either way. The
        // list is a snapshot, so accounts added later do not appear.
        accounts = new Folder[mailStore.getAccountCount()];
        accounts = mailStore.getAccounts().toArray(accounts);
    }

    @Override
    public int getCount() {
        return accounts.length;
    }

    @Override
    public Object getItem(int position) {
        return accounts[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycles rows: the first time a row is inflated its child views are looked up once and
        // kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.united_inbox_setting_item, parent, false);
            holder = new ViewHolder(
                    (Switch) ViewUtils.findChildView(convertView, R.id.switch_button),
                    (TextView) ViewUtils.findChildView(convertView, R.id.account_name),
                    (WebImageView) ViewUtils.findChildView(convertView, R.id.account_icon));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Folder account = accounts[position];
        holder.nameView.setText(account.getName());
        final String[] splits = EmailAddress.splitAtSign(account.getRemoteId());
        // The icon is loaded only when splitting the address at "@" gives at least two parts, and
        // it uses the second part.
        if (splits.length > 1) {
            final String imageName = ImageCache.mailImageName(splits[1]);
            holder.iconView.loadImage(imageName);
        }
        // The listener is cleared before setChecked so that binding a recycled row does not fire
        // the previous account's listener.
        holder.switchButton.setOnCheckedChangeListener(null);
        holder.switchButton.setChecked(account.isMovable());
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // At least one account has to stay in the united inbox
                    boolean isAllUnMovable = true;
                    // Scans the live MailStore accounts, not the snapshot, and compares by
                    // identity to skip the row's own account.
                    for (Folder account1 : MailStore.getInstance().getAccounts()) {
                        if (account != account1 && account1.isMovable()) {
                            isAllUnMovable = false;
                            break;
                        }
                    }
                    if (isAllUnMovable) {
                        // Re-checking fires this same listener with isChecked true, which skips
                        // the check above and calls setLoading(true).
                        buttonView.setChecked(true);
                        ToastManager.show(R.string.united_inbox_empty_warning);
                        return;
                    }
                }
                // Applies the switch state to the account.
                account.setLoading(isChecked);
            }
        });
        return convertView;
    }

    private static class ViewHolder {

        public ViewHolder(Switch switchButton, TextView nameView, WebImageView iconView) {
            this.switchButton = switchButton;
            this.nameView = nameView;
            this.iconView = iconView;
        }

        final Switch switchButton;
        final TextView nameView;
        final WebImageView iconView;
    }

}
