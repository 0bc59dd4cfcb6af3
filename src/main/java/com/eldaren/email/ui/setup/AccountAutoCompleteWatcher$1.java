/*
 * Moves focus to the password field when a suggestion is picked from the address dropdown, but
 * only if the watcher has a password view whose visibility is 0, which is View.VISIBLE.
 */
package com.eldaren.email.ui.setup;

import android.view.View;
import android.widget.AdapterView;

class AccountAutoCompleteWatcher$1 implements AdapterView.OnItemClickListener {
    final AccountAutoCompleteWatcher watcher;
    AccountAutoCompleteWatcher$1(AccountAutoCompleteWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(this.watcher.passwordView != null && this.watcher.passwordView.getVisibility() == 0) {
            this.watcher.passwordView.getEditText().requestFocus();
        }
    }
}
