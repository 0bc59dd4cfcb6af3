/*
 * Attaches listeners to text fields so that binding again replaces the previous listener instead
 * of adding another. ListenerUtil.trackListener keeps the current listener in a view tag under a
 * resource id and returns the one it replaces.
 */
package com.eldaren.email.ui.textbinding;

import android.databinding.adapters.ListenerUtil;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.eldaren.email.widget.SelectionEditText;

import cn.eldaren.himail.R;

public class WidgetBinder {

    public static void bindSelectionListener(SelectionEditText target, SelectionEditText.OnSelectionChangedListener onSelectionChangedListener) {
        // trackListener returns the listener from the previous bind, which is removed before the
        // new one is added.
        target.removeSelectionListener(ListenerUtil.trackListener(target, onSelectionChangedListener, R.id.selectionChangeListener));
        target.addSelectionListener(onSelectionChangedListener);
    }

    public interface AfterTextChangedListener {
        void onAfterTextChanged(Editable editable);
    }
    public static void bindTextChangedListener(EditText target, AfterTextChangedListener textChangedListener) {
        // A new wrapper is made on each bind, so the tracked watcher, not the listener passed in,
        // is what the next bind removes. Only afterTextChanged forwards anything.
        TextWatcher newWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With a null listener the watcher still replaces the old one but does nothing.
                if (textChangedListener != null) {
                    textChangedListener.onAfterTextChanged(s);
                }
            }
        };
        TextWatcher old = ListenerUtil.trackListener(target, newWatcher, R.id.textChangedListener);
        if (old != null) {
            target.removeTextChangedListener(old);
        }

        target.addTextChangedListener(newWatcher);
    }
}
