/*
 * Supplies an EditItemBase row whose editor is an AutoCompleteTextView from the key_email_editor
 * layout, plus a selectable error text. getEditor and getErrorIndicator hand these views to the
 * base class, and the popup methods combine the suggestion drop-down with whatever popup the base
 * class tracks. setThreshold and setAdapter configure suggestions directly on the auto-complete
 * view.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import cn.eldaren.himail.R;

public class KeyEmailEditor extends EditItemBase {
    private AutoCompleteTextView autoCompleteView;
    private TextView errorIndicator;

    public KeyEmailEditor(Context context) {
        this(context, null);
    }

    public KeyEmailEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.key_email_editor;
    }

    @Override
    public EditText getEditor() {
        return autoCompleteView;
    }

    @Override
    public TextView getErrorIndicator() {
        return errorIndicator;
    }

    @Override
    protected void initViews() {
        // Fills the fields that getEditor and getErrorIndicator return; both return null until
        // this has run.
        autoCompleteView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        errorIndicator = (TextView) findViewById(R.id.errorIndicator);
        // The error view may be absent from the layout, in which case no touch handling is set.
        if(null != errorIndicator){
            errorIndicator.setTextIsSelectable(true);
            errorIndicator.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming the press makes a tap focus the error text; later events of the
                    // gesture return false and reach the view's own handling, such as text
                    // selection.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        errorIndicator.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteView;
    }

    public void setThreshold(int threshold) {
        autoCompleteView.setThreshold(threshold);
    }

    public void setAdapter(ArrayAdapter<String> adapter) {
        autoCompleteView.setAdapter(adapter);
    }

    @Override
    public boolean isPopupShowing() {
        // Reports a popup if either the suggestion drop-down or the base class's popup is showing.
        return autoCompleteView.isPopupShowing() || super.isPopupShowing();
    }

    @Override
    public void dismissPopup() {
        // Both popups are dismissed, the drop-down first.
        autoCompleteView.dismissDropDown();
        super.dismissPopup();
    }


}
