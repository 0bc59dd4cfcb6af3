/*
 * The plainest KeyValueEditor: it inflates layout_text_edit and exposes its EditText, found by id
 * in initViews, as the editor.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.eldaren.himail.R;

import com.eldaren.email.utils.email.UiUtilities;

/**
 * 通用EditTextView,提供获取一个EditText
 */

public class KeyTextEditor extends KeyValueEditor {
    private EditText editText;
    public KeyTextEditor(Context context) {
        this(context, null);
    }

    public KeyTextEditor(Context context, AttributeSet attrs) {
        super( context, attrs);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_text_edit;
    }

    @Override
    public EditText getEditor() {
        return editText;
    }

    @Override
    protected void initViews() {
        // getEditor returns null until this lookup has run, and the id must name an EditText.
        editText = (EditText) UiUtilities.findView(this, R.id.normal_content_edittext);
    }
}
