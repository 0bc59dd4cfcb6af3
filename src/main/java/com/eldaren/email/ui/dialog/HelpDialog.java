/*
 * Builds help-style information dialogs with an optional message, an optional caller-supplied
 * custom view, and a help mark that opens UserHelpActivity. Every public newInstance overload
 * other than the eleven-argument one delegates to it, filling omitted values with defaults, and
 * that one passes the built params to the private constructor. The page, email and extra data set
 * through the setters are read when the mark is tapped and sent as intent extras along with the
 * context's tracking tag. Subclasses use the protected constructor and set message themselves.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.ui.TrackingHelper;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.help.UserHelpActivity;
import com.eldaren.email.utils.email.UiUtilities;
import cn.eldaren.himail.R;

public class HelpDialog extends InformationDialog {
    /**
     * Read only when the mark is tapped, so setFromPage, setCurrentEmail and setExtraData take
     * effect whenever they are called before that tap.
     */
    protected String fromPage;
    protected String currentEmail;
    protected String extraData;

    protected CharSequence message;

    /**
     * Both flags default to false, which the protected constructor leaves in place, so subclasses
     * built through it never attach a custom view.
     */
    private boolean showCustomView;
    private boolean customViewVisible;
    private View customView;

    public static HelpDialog newInstance(Context context,
                                   String title,
                                   boolean cancelable,
                                   boolean outsideTouchable,
                                   DialogCallback callback){
        // Title-only form: no message, no custom view and the builder's default button texts.
        return newInstance(context, title, null, false, false, null, cancelable, outsideTouchable,
                null, null, callback);
    }

    public static HelpDialog newInstance(Context context,
                                   String title,
                                   String confirmTitle,
                                   String negativeTitle,
                                   DialogCallback callback) {
        // Always cancelable and cancelable on outside touch; only the button texts are chosen by
        // the caller.
        return newInstance(context, title, null, false, false, null, true, true, confirmTitle,
                negativeTitle, callback);
    }

    public static HelpDialog newInstance(Context context,
                                         String title,
                                         CharSequence message,
                                         boolean cancelable,
                                         boolean outsideTouchable,
                                         DialogCallback callback) {
        return newInstance(context, title, message, false, false, null, cancelable, outsideTouchable,
                null, null, callback);
    }

    public static HelpDialog newInstance(Context context,
                                   String title,
                                   CharSequence message,
                                   String confirmTitle,
                                   String negativeTitle,
                                   DialogCallback callback) {
        return newInstance(context, title, message, false, false, null, true, true, confirmTitle, negativeTitle,
                callback);
    }

    public static HelpDialog newInstance(Context context,
                                         String title,
                                         boolean showCustomView,
                                         boolean customViewVisible,
                                         View customView,
                                         boolean cancelable,
                                         boolean outsideTouchable,
                                         DialogCallback callback) {
        // Custom-view form with no message and the builder's default button texts.
        return newInstance(context, title, null, showCustomView, customViewVisible, customView, cancelable,
                outsideTouchable, null, null, callback);
    }

    public static HelpDialog newInstance(Context context,
                                         String title,
                                         boolean showCustomView,
                                         boolean customViewVisible,
                                         View customView,
                                         String confirmTitle,
                                         String negativeTitle,
                                         DialogCallback callback) {
        return newInstance(context, title, null, showCustomView, customViewVisible, customView, true,
                true, confirmTitle, negativeTitle, callback);
    }

    /**
     * cancelable and outsideTouchable go straight to the builder, while button texts are applied
     * only when given.
     */
    public static HelpDialog newInstance(Context context,
                                         String title,
                                         CharSequence message,
                                         boolean showCustomView,
                                         boolean customViewVisible,
                                         View customView,
                                         boolean cancelable,
                                         boolean outsideTouchable,
                                         String confirmTitle,
                                         String negativeTitle,
                                         DialogCallback callback){

        ParamsBuilder builder = new ParamsBuilder(context);
        builder.setHelpStyle(true)
                .setTitle(title)
                .setCancelable(cancelable)
                .setCanceledOnTouchOutside(outsideTouchable)
                .setCallback(callback)
                .setLayoutId(R.layout.help_dialog_layout_069);
        // Empty or null texts are skipped, leaving the builder's own button texts in place.
        if(!TextUtils.isEmpty(confirmTitle)){
            builder.setPositiveButtonText(confirmTitle);
        }
        if(!TextUtils.isEmpty(negativeTitle)){
            builder.setNegativeButtonText(negativeTitle);
        }
        return new HelpDialog(builder.build(), message, showCustomView, customViewVisible, customView);
    }

    private HelpDialog(DialogParams paramsBuilder, CharSequence message, boolean showCustomView,
                       boolean customViewVisible, View customView) {
        super(paramsBuilder);
        this.message = message;
        this.showCustomView = showCustomView;
        this.customViewVisible = customViewVisible;
        this.customView = customView;
    }

    /**
     * For subclasses: message stays null and no custom view is shown unless the subclass sets
     * them.
     */
    protected HelpDialog(DialogParams paramsBuilder) {
        super(paramsBuilder);
    }

    public void setFromPage(String fromPage){
        this.fromPage = fromPage;
    }

    public void setCurrentEmail(String email){
        this.currentEmail = email;
    }

    public void setExtraData(String extraData){
        this.extraData = extraData;
    }

    @Override
    protected void initView(final Context context, View rootView){
        super.initView(context, rootView);
        ImageView markView = UiUtilities.findView(rootView, R.id.detail_error_dialog_mark_view);
        // The tap is tracked through UmengStatistics before the help activity is started with the
        // current page, email and extra data.
        markView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengStatistics.trackEvent(context, "account_problem_feedback", "click_dialog_mark");
                Intent intent = new Intent(context, UserHelpActivity.class);
                intent.putExtra("fromPage", fromPage);
                intent.putExtra("currentEmail", currentEmail);
                intent.putExtra("extraData", extraData);
                intent.putExtra("activityTrack", TrackingHelper.getContextTag(context));
                context.startActivity(intent);
            }
        });

        // The message reuses the title view id of the detail error layout; with no message the
        // view keeps the visibility the layout gives it.
        if(!TextUtils.isEmpty(message)){
            TextView messageView = UiUtilities.findView(rootView, R.id.detail_error_dialog_title_view);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        // customView must have no parent yet, since ViewGroup.addView throws for a child that
        // already has one; it is added at full width with its own height.
        if(showCustomView && customView != null){
            ViewGroup customContainer = UiUtilities.findView(rootView, R.id.help_dialog_custom_container);
            customContainer.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // With customViewVisible false the view is still added, but the container keeps the
            // visibility the layout gives it, for example hidden if the layout hides it.
            if(customViewVisible){
                customContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
