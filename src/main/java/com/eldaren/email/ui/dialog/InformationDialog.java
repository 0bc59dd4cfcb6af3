/*
 * Plain message dialog built on DialogBase with the info_dialog layout. The two static factories
 * fill a ParamsBuilder, one with cancel options and one with custom button labels, and wrap the
 * built params in a new instance without showing it. initView either fills the message view or
 * hides it, depending on whether any message text is set.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

public class InformationDialog extends DialogBase {
    public static InformationDialog show(Context context, 
                                          Fragment targetFragment,
                                          DialogCallback callback, 
                                          CharSequence message,
                                          boolean cancelable,
                                          boolean cancelOutside){
        ParamsBuilder builder = new ParamsBuilder(context);
        builder.setMessage(message).setCallback(callback).setTargetFragment(targetFragment)
        .setCancelable(cancelable).setCanceledOnTouchOutside(cancelOutside).setAutoDismiss(true).setLayout(R.layout.info_dialog);
        return new InformationDialog(builder.build());
    }

    public static InformationDialog showWithTexts(Context context,
                                                   Fragment targetFragment,
                                                   DialogCallback callback,
                                                   CharSequence message,
                                                   String posButtonText,
                                                   String negButtonText){
        ParamsBuilder builder = new ParamsBuilder(context);
        // No cancel flags are set in this variant, so it keeps whatever ParamsBuilder applies when
        // they are not given.
        builder.setMessage(message).setCallback(callback).setTargetFragment(targetFragment)
        .setPositiveText(posButtonText).setNegativeText(negButtonText).setAutoDismiss(true).setLayout(R.layout.info_dialog);
        return new InformationDialog(builder.build());
    }
    
    public InformationDialog() {
        super();
    }

    protected InformationDialog(DialogParams p) {
        super(p);
    }

    @Override
    protected void initView(Context context, View view) {
        super.initView(dialogContext, view);
        TextView tv = UiUtilities.findView(view, R.id.message);
        // A layout without a message view is tolerated, and a null message hides the view instead
        // of leaving an empty text area.
        if (tv != null) {
            if (messageText != null) {
                tv.setText(messageText);
            }
            else {
                tv.setVisibility(View.GONE);
            }
            
        }
    }

}
