/*
 * Supplies the e-mail field of a KeyValueEditor. The layout's edit box is an AutoCompleteTextView,
 * which is returned as the editor and set up through pass-through setters for the suggestion
 * threshold and the adapter.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.eldaren.email.utils.email.UiUtilities;

/**
 * 邮箱输入框,集成了邮箱的自动补全
 */

public class KeyEmailEditor extends KeyValueEditor {
    private AutoCompleteTextView autoCompleteEditor;

    public KeyEmailEditor(Context context) {
        this(context, null);
    }

    public KeyEmailEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_email_edit;
    }

    @Override
    public EditText getEditor() {
        return autoCompleteEditor;
    }

    @Override
    protected void initViews() {
        // The view with this id in layout_email_edit must be an AutoCompleteTextView, or this cast
        // fails.
        autoCompleteEditor = (AutoCompleteTextView) UiUtilities.findView(this, R.id.email_content_edittext);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteEditor;
    }

    /**
     * The number of typed characters needed before suggestions drop down, passed straight to the
     * AutoCompleteTextView.
     */
    public void setThreshold(int threshold) {
        autoCompleteEditor.setThreshold(threshold);
    }


    public void setAdapter(final ArrayAdapter<String> adapter) {
        autoCompleteEditor.setAdapter(adapter);
    }
}
