/*
 * Supplies an EditItemBase row with a plain EditText inside a container layout and an optional
 * selectable error text. Beyond the views the base class uses, it exposes setters for the
 * container background and the editor's line settings.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

public class KeyTextEditor extends EditItemBase {
    private EditText editor;
    private LinearLayout editorContainer;
    private TextView errorIndicator;

    public KeyTextEditor(Context context) {
        this(context, null);
    }

    public KeyTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.key_text_editor;
    }

    @Override
    public EditText getEditor() {
        return editor;
    }

    @Override
    public TextView getErrorIndicator() {
        return errorIndicator;
    }

    @Override
    protected void initViews() {
        // All three views come from key_text_editor; the setters below need this to have run
        // first.
        editor = (EditText) findViewById(R.id.editor);
        editorContainer = (LinearLayout) findViewById(R.id.editor_container);
        errorIndicator = (TextView) findViewById(R.id.errorIndicator);
        if(null != errorIndicator){
            errorIndicator.setTextIsSelectable(true);
            // A press on the error text takes focus and is consumed; other touch events fall
            // through to its default handling.
            errorIndicator.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        errorIndicator.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void setEditorBackground(int resId) {
        editorContainer.setBackgroundResource(resId);
    }

    public void setSingleLine(boolean single) {
        editor.setSingleLine(single);
    }

    /**
     * Makes the editor exactly this many lines tall, fixing its height in lines.
     */
    public void setLines(int lines) {
        editor.setLines(lines);
    }
}
