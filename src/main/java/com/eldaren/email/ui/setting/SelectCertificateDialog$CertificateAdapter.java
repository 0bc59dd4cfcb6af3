/*
 * List adapter for the certificate dialog. It shows one row per certificate, plus a trailing
 * "none" row when the dialog allows none. Each row is tagged with its position and marked by
 * comparing that position with the dialog's selectedIndex. getResult turns selectedIndex into a
 * result object, so it depends on the index being a row position or -1.
 */
package com.eldaren.email.ui.setting;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.utils.email.UiUtilities;

import java.util.List;

class SelectCertificateDialog$CertificateAdapter extends BaseAdapter {
    final SelectCertificateDialog dialog;
    @NonNull
    private List<String> certificates;
    private LayoutInflater inflater;

    SelectCertificateDialog$CertificateAdapter(SelectCertificateDialog dialog, @NonNull List certificates) {
        super();
        this.dialog = dialog;
        this.certificates = certificates;
        this.inflater = LayoutInflater.from(dialog.context);
    }

    // The extra row after the certificates stands for "no certificate".
    private boolean isNoneItem(int position) {
        return position == this.certificates.size();
    }

    @Override
    public int getCount() {
        int count = this.certificates.size();
        // With allowNone, one extra row at index certificates.size() is counted; for example, 3
        // certificates give 4 rows, the last being the none row.
        if(this.dialog.allowNone) {
            ++count;
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        // The none row returns a string resource; any other position outside the list returns an
        // empty string instead of throwing.
        return this.isNoneItem(i)?this.dialog.context.getString(2131296929):(i < 0 || i >= this.certificates.size()?"":this.certificates.get(i));
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null) {
            view = this.inflater.inflate(2130968626, viewGroup, false);
        }

        // The position tag is what the click listener reads to find out which row was tapped.
        view.setTag(Integer.valueOf(i));
        TextView textView = (TextView) UiUtilities.findView(view, 2131755288);
        textView.setText((String)this.getItem(i));
        ImageView imageView = (ImageView)UiUtilities.findView(view, 2131755289);
        // Only the row at selectedIndex gets its image activated, so at most one row shows as
        // chosen.
        imageView.setActivated(i == this.dialog.selectedIndex);
        return view;
    }

    public SelectCertificateDialog.CertificateResult getResult() {
        SelectCertificateDialog.CertificateResult result;
        // -1 gives null. The none row gives isNone true with no certificate, and any other row
        // gives its certificate string from getItem.
        if(this.dialog.selectedIndex != -1) {
            result = new SelectCertificateDialog.CertificateResult();
            if(this.isNoneItem(this.dialog.selectedIndex)) {
                result.isNone = true;
            } else {
                result.isNone = false;
                result.certificate = this.getItem(this.dialog.selectedIndex).toString();
            }
        } else {
            result = null;
        }

        return result;
    }
}
