/*
 * Shows a help-style error dialog whose message starts folded to two lines, with a toggle that
 * unfolds it to its full height and back. newInstance fills a ParamsBuilder and passes the built
 * params plus the message to the constructor. initView then wires the help mark, which opens
 * UserHelpActivity with the page, email and extra data fields inherited from HelpDialog. The
 * message's line count is only known after layout, so folding is decided in a posted runnable, and
 * the toggle handler reuses the counts stored there.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.ui.TrackingHelper;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.help.UserHelpActivity;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;
import cn.eldaren.himail.R;

public class DetailErrorDialog extends HelpDialog {
    TextView titleView;
    TextView toggleView;
    int fullLineCount;
    int currentMaxLines;

    public static DetailErrorDialog newInstance(Context context,
                                                String title,
                                                CharSequence message,
                                                boolean cancelable,
                                                boolean outsideTouchable,
                                                String confirmTitle,
                                                String negativeTitle,
                                                DialogCallback callback) {

        DialogBase.ParamsBuilder builder = new DialogBase.ParamsBuilder(context);
        builder.setHelpStyle(true)
                .setCanceledOnTouchOutside(outsideTouchable)
                .setCancelable(cancelable)
                .setTitle(title)
                .setCallback(callback)
                .setLayoutId(R.layout.detail_error_dialog_layout_065);
        // Button texts are set only when non-empty; otherwise the builder's own texts stay in
        // place.
        if(!TextUtils.isEmpty(confirmTitle)){
            builder.setPositiveButtonText(confirmTitle);
        }
        if(!TextUtils.isEmpty(negativeTitle)){
            builder.setNegativeButtonText(negativeTitle);
        }
        return new DetailErrorDialog(builder.build(), message);
    }

    /**
     * Uses HelpDialog's protected constructor, which leaves the custom view off, and then sets the
     * inherited message field directly.
     */
    private DetailErrorDialog(DialogParams paramsBuilder, CharSequence message) {
        super(paramsBuilder);
        this.message = message;
    }

    @Override
    protected void initView(final Context context, View rootView){
        super.initView(context, rootView);
        ImageView markView = UiUtilities.findView(rootView, R.id.detail_error_dialog_mark_view);
        // Replaces the mark listener that HelpDialog.initView has just installed with one doing
        // the same tracking and launch.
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

        titleView = (TextView) UiUtilities.findView(rootView, R.id.detail_error_dialog_title_view);
        toggleView = (TextView) UiUtilities.findView(rootView, R.id.detail_error_dialog_toggle_view);
        if(!TextUtils.isEmpty(message)){
            titleView.setText(message);
            titleView.setVisibility(View.VISIBLE);
            // Posting defers the measurement until the text has been laid out; read at once,
            // getLineCount would report zero lines.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    fullLineCount = titleView.getLineCount();
                    // A five-line message is cut to two lines with the toggle shown; a two-line
                    // message shows whole and the toggle is hidden.
                    if(fullLineCount > 2){
                        titleView.setMaxLines(2);
                        currentMaxLines = 2;
                        toggleView.setVisibility(View.VISIBLE);
                    } else {
                        toggleView.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            titleView.setVisibility(View.GONE);
            toggleView.setVisibility(View.GONE);
        }

        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentMaxLines starts at 0 and becomes 2 when folded, so the first tap unfolds
                // to fullLineCount, for example 5, and the next tap folds back to 2, each time
                // swapping the toggle's label.
                if(currentMaxLines > 2){
                    titleView.setMaxLines(2);
                    currentMaxLines = 2;
                    toggleView.setText(UIEnvironmentUtils.getContext().getText(R.string.detail_error_dialog_text_073));
                } else {
                    titleView.setMaxLines(fullLineCount);
                    currentMaxLines = fullLineCount;
                    toggleView.setText(UIEnvironmentUtils.getContext().getText(R.string.detail_error_dialog_text_072));
                }
            }
        });
    }
}
