/*
 * An EditText that forwards each selection change, after the platform's own handling, to any
 * number of registered listeners in the order they were added.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class SelectionEditText extends AppCompatEditText {

    public interface OnSelectionChangedListener {
        public void onSelectionChanged(int selStart, int selEnd);
    }

    private List<OnSelectionChangedListener> selectionListeners;

    public SelectionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectionListeners = new ArrayList<SelectionEditText.OnSelectionChangedListener>();
    }

    public SelectionEditText(Context context) {
        this(context, null);
    }

    public SelectionEditText(Context context, AttributeSet attrs) {
        // Defaults to the editTextStyle theme attribute.
        this(context, attrs, R.attr.editTextStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // The list is assigned only after the super constructor returns, so selection callbacks
        // made during construction find it null and are skipped.
        if (selectionListeners != null) {
            for (OnSelectionChangedListener listener : selectionListeners) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
    }

    public void addSelectionListener(OnSelectionChangedListener listener) {
        // Null listeners are rejected with a NullPointerException. The same listener may be added
        // twice and is then notified twice.
        Preconditions.checkNotNull(listener);
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(OnSelectionChangedListener listener) {
        // Removes one occurrence; unknown listeners are ignored.
        selectionListeners.remove(listener);
    }
}
