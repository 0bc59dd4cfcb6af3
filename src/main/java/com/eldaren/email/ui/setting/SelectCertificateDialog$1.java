/*
 * Row click listener for the certificate dialog; it toggles the dialog's selected index and
 * redraws the list.
 */
package com.eldaren.email.ui.setting;

import android.view.View;
import android.widget.AdapterView;

class SelectCertificateDialog$1 implements AdapterView.OnItemClickListener {
    final SelectCertificateDialog dialog;

    SelectCertificateDialog$1(SelectCertificateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tag is the row position set in the adapter's getView; a row with no tag is ignored.
        Integer index = (Integer)view.getTag();
        if (index != null) {
            // Tapping the selected row again clears the selection to -1, which makes getResult
            // return null.
            if (index.intValue() == this.dialog.selectedIndex) {
                this.dialog.selectedIndex = -1;
            } else {
                this.dialog.selectedIndex = index.intValue();
            }

            this.dialog.adapter.notifyDataSetChanged();
        }
    }
}
