/*
 * Shows an information dialog with an optional tappable check-mark row and reports the check state
 * to a delegate. Builder collects a body message and a visibility flag, fixes the layout and
 * cancel options on a ParamsBuilder, and build() hands the built params to the constructor.
 * initView binds the views and installs a DialogBase callback that forwards positive, negative and
 * dismiss events to the delegate, passing whether the check mark is activated at that moment.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

public class InformationCheckBoxDialog extends DialogBase{
    private String message;
    /**
     * Holds the check-mark image; its activated state is what a tap toggles and what the delegate
     * receives as the checked flag.
     */
    ImageView checkBoxView;
    private boolean checkBoxVisible;
    DialogDelegate delegate;

    InformationCheckBoxDialog(DialogParams p, String message, boolean checkBoxVisible){
        super(p);
        this.message = message;
        this.checkBoxVisible = checkBoxVisible;
    }

    @Override
    protected void initView(Context context, View view) {
        super.initView(context, view);
        TextView title = UiUtilities.findView(view, R.id.message);
        // The view with id message shows the inherited messageText, which the Builder fills
        // through setTitle, while this class's own message field goes to the checkbox row below.
        title.setText(messageText);

        checkBoxView = (ImageView) UiUtilities.findView(view, R.id.check_box);
        checkBoxView.setEnabled(true);

        TextView messageView = UiUtilities.findView(view, R.id.checkbox_dialog_message);
        messageView.setText(message);

        View messageContainer = UiUtilities.findView(view, R.id.message_container);
        // A GONE container takes no touches, so when the row is hidden the click listener below
        // cannot toggle the check mark.
        if(!checkBoxVisible){
            messageContainer.setVisibility(View.GONE);
        }
        // Tapping the row toggles the check mark
        messageContainer.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxView.setActivated(!checkBoxView.isActivated());
            }
        });

        setCallback(new DialogBase.DialogCallback() {
            @Override
            public void onPositive() {
                // Button events are dropped silently while no delegate has been set.
                if(delegate != null && checkBoxView != null){
                    delegate.onPositiveClick(checkBoxView.isActivated());
                }
            }

            @Override
            public void onNegative() {
                if(delegate != null && checkBoxView != null){
                    delegate.onNegativeClick(checkBoxView.isActivated());
                }
            }

            @Override
            public void onDismiss() {
                if(delegate != null){
                    delegate.onDismiss();
                }
            }
        });
    }

    /**
     * The callback reads this field when each event fires, so the delegate may be set before or
     * after the dialog is shown.
     */
    public void setDelegate(DialogDelegate delegate){
        this.delegate = delegate;
    }

    public interface DialogDelegate{
        public void onPositiveClick(boolean checked);
        public void onNegativeClick(boolean checked);
        public void onDismiss();
    }

    public static class Builder{
        private ParamsBuilder paramsBuilder;
        private String message;
        private boolean checkBoxVisible;

        public Builder(Context context){
            paramsBuilder = new ParamsBuilder(context);
            // Every dialog from this builder uses the checkbox layout and sets auto-dismiss,
            // cancelable and cancel-on-outside-touch to true.
            paramsBuilder.setLayout(R.layout.info_checkbox_dialog).setAutoDismiss(true).setCancelable(true).setCanceledOnTouchOutside(true);
        }

        public Builder setMessage(String message){
            this.message = message;
            return this;
        }

        public Builder setTitle(String title){
            // The title goes into the params message, which initView later shows in the message
            // view, not into the checkbox row text.
            paramsBuilder.setMessage(title);
            return this;
        }

        public Builder setCheckBoxVisible(boolean visible){
            this.checkBoxVisible = visible;
            return this;
        }

        public InformationCheckBoxDialog build(){
            return new InformationCheckBoxDialog(paramsBuilder.build(), message, checkBoxVisible);
        }
    }
}
