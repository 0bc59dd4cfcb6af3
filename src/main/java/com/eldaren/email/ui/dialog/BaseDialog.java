/*
 * Builds bottom-anchored dialogs from a fluent setup: callers set the title, buttons, listeners,
 * theme and help info on a new instance, then call showInActivity. When the fragment creates its
 * view, onCreateView inflates a shared frame, binds the title and buttons from the stored values,
 * and asks createCustomView for an optional body that subclasses supply. Button clicks and
 * cancellation report back through DialogClickListener. Subclasses reshape the window through
 * layoutWindow and size it through getMaxWidth, getMaxHeight and getTopMargin. The setup lives
 * only in plain fields, so a recreated instance dismisses itself.
 */
package com.eldaren.email.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.KeyHandler;
import com.eldaren.email.ui.help.UserHelpActivity;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.MaxSizeLinearLayout;

public class BaseDialog extends DialogFragment implements KeyHandler {
    /**
     * which is a DialogInterface button constant for the base buttons and for cancel, or an action
     * id when a ListDialog reports an item tap.
     */
    public interface DialogClickListener {
        void onButtonClick(BaseDialog dialog, int which);
    }

    /**
     * Consulted only on the positive path, including EditDialog's keyboard Done action, which also
     * calls onPositiveClick.
     */
    public interface ClickInterceptor {
        boolean canProceed(BaseDialog dialog);
    }

    /**
     * Assigned in bindTitle, so it is null until the view is created. onCreateView reads its
     * visibility afterwards to choose the body's top margin.
     */
    protected View titleContainer;
    protected Button positiveButton;
    protected Button negativeButton;
    /**
     * DateTimePickerDialog reads these again to restore the caller's labels when it switches
     * pages. A text resource resolved in bindButtons overwrites the text given here.
     */
    protected CharSequence positiveText;
    protected CharSequence negativeText;

    private CharSequence title;

    /**
     * A value of -1 marks "no resource" for titleRes and both button text resources. Any other
     * value is resolved with getString when the view is bound and wins over the matching
     * CharSequence, whichever setter ran last.
     */
    private int titleRes = -1;
    private int themeRes = R.style.ThemeV2_Dialog;
    private int positiveTextRes = -1;
    private int negativeTextRes = -1;
    private DialogClickListener positiveListener;
    private boolean positiveHighlighted;
    private DialogClickListener negativeListener;
    private boolean negativeHighlighted;
    private DialogClickListener cancelListener;
    private ClickInterceptor clickInterceptor;
    private HelpInfo helpInfo;

    private boolean cancelOnTouchOutside = true;

    public BaseDialog() {
    }

    public BaseDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public BaseDialog setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public BaseDialog setThemeRes(int themeRes) {
        this.themeRes = themeRes;
        return this;
    }

    public BaseDialog setPositiveButton(CharSequence text, DialogClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public BaseDialog setPositiveButton(int textRes, DialogClickListener listener) {
        this.positiveTextRes = textRes;
        this.positiveListener = listener;
        return this;
    }

    public BaseDialog setPositiveHighlighted(boolean isHighlighted) {
        this.positiveHighlighted = isHighlighted;
        return this;
    }

    public BaseDialog setNegativeButton(CharSequence text, DialogClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public BaseDialog setNegativeButton(int textRes, DialogClickListener listener) {
        this.negativeTextRes = textRes;
        this.negativeListener = listener;
        return this;
    }

    public BaseDialog setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        return this;
    }

    public BaseDialog setCancelListener(DialogClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public BaseDialog setClickInterceptor(ClickInterceptor clickInterceptor) {
        this.clickInterceptor = clickInterceptor;
        return this;
    }

    /**
     * The help icon appears only when this info and a non-empty title are both present. This
     * setter always leaves extraData null.
     */
    public BaseDialog setHelpInfo(String fromPageName, String account) {
        this.helpInfo = new HelpInfo();
        this.helpInfo.fromPage = fromPageName;
        this.helpInfo.currentEmail = account;
        this.helpInfo.extraData = null;
        return this;
    }

    /**
     * Every dialog uses the same fixed tag "BaseDialog", so the tag does not tell instances apart
     * in the fragment manager.
     */
    public void showInActivity(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "BaseDialog");
    }

    /**
     * Adds the fragment through its own transaction. The commit is asynchronous, so the view and
     * the dialog do not exist yet when this returns. Committing after the activity has saved its
     * state throws IllegalStateException.
     */
    @Override public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // themeRes is read here, so setThemeRes only takes effect if it is called before the
        // fragment creates its dialog.
        return new Dialog(getContext(), themeRes);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_base, container, false);

        MaxSizeLinearLayout contentLayout = (MaxSizeLinearLayout) ViewUtils.findChildView(view, R.id.content_container);
        contentLayout.setMaxWidth(getMaxWidth());
        contentLayout.setMaxHeight(getMaxHeight());

        // bindTitle must run before the margin check below, because it is what assigns
        // titleContainer.
        bindTitle(view);
        bindButtons(view);
        ViewGroup customContainer = (ViewGroup) ViewUtils.findChildView(view, R.id.custom_container);
        // This is the subclass hook. The base version returns null, which leaves the container
        // hidden. It runs after bindButtons, so overrides can use the button fields.
        View customView = createCustomView(inflater, customContainer);
        if (customView != null) {
            customContainer.addView(customView);
            customContainer.setVisibility(View.VISIBLE);

            // With no visible title, the body gets getTopMargin as its top margin; with a title it
            // keeps the layout's own margin.
            if (titleContainer.getVisibility() != View.VISIBLE) {
                int space = getTopMargin();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customContainer.getLayoutParams();
                params.topMargin = space;
                customContainer.setLayoutParams(params);
            }
        } else {
            customContainer.setVisibility(View.GONE);
        }

        return view;
    }

    protected void bindTitle(View view) {
        titleContainer = ViewUtils.findChildView(view, R.id.title_container);
        final TextView titleView = (TextView) ViewUtils.findChildView(view, R.id.title);
        if (titleRes != -1) {
            title = getString(titleRes);
        }
        // An empty or null title hides the whole title row, help icon included, even when help
        // info is set.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleContainer.setVisibility(View.VISIBLE);
            final ImageView helpIcon = (ImageView) ViewUtils.findChildView(view, R.id.help_icon);
            if (this.helpInfo != null) {
                helpIcon.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        openHelp();
                    }
                });
                helpIcon.setVisibility(View.VISIBLE);
                // Recomputed on each layout pass, once the widths are known. The title shifts by
                // at most half the icon width, capped by half the free space. Example: container
                // 300, title 200, icon 40 gives empty = (300 - 200 - 40) / 2 = 30 and a shift of
                // min(20, 30) = 20. With a 250-wide title, empty = 5 and the shift is 5.
                titleContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int iconWidth = helpIcon.getWidth();
                        int empty = (titleContainer.getWidth() - titleView.getWidth() - iconWidth) / 2;
                        titleView.setTranslationX(Math.min(iconWidth / 2, empty));
                    }
                });
            } else {
                helpIcon.setVisibility(View.GONE);
            }
        } else {
            titleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A button is shown only when its text is non-empty after resolving its resource. The
     * highlight flag swaps in a filled background and white text. When neither button is shown,
     * the whole button row is hidden.
     */
    protected void bindButtons(View view) {
        this.positiveButton = (Button) ViewUtils.findChildView(view, R.id.positiveButton);
        if (positiveTextRes != -1) {
            positiveText = getString(positiveTextRes);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onPositiveClick();
                }
            });
            if (positiveHighlighted) {
                positiveButton.setBackgroundResource(R.drawable.dialog_highlight_button_background);
                positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        this.negativeButton = (Button) ViewUtils.findChildView(view, R.id.negativeButton);
        if (negativeTextRes != -1) {
            negativeText = getString(negativeTextRes);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onNegativeClick();
                }
            });
            if (negativeHighlighted) {
                negativeButton.setBackgroundResource(R.drawable.dialog_highlight_button_background);
                negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        if (positiveButton.getVisibility() != View.VISIBLE
                && negativeButton.getVisibility() != View.VISIBLE) {
            ViewUtils.findChildView(view, R.id.dialog_button_container).setVisibility(View.GONE);
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // A press that reaches the root view unconsumed cancels the dialog on ACTION_DOWN. The
        // cancel runs onCancel and so the cancel listener. Later events of the same gesture are
        // not consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = false;
                if (cancelOnTouchOutside && getDialog() != null) {
                    int eventMasked = event.getActionMasked();
                    if (eventMasked == MotionEvent.ACTION_DOWN) {
                        getDialog().cancel();
                        consumed = true;
                    }
                }
                return consumed;
            }
        });
    }

    protected View createCustomView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    /**
     * Caps for the content container. Subclasses override them, as EditDialog does for the height.
     */
    protected int getMaxWidth() {
        return getResources().getDimensionPixelSize(R.dimen.dialog_max_width);
    }

    protected int getMaxHeight() {
        return getResources().getDimensionPixelSize(R.dimen.dialog_max_height);
    }

    protected int getTopMargin() {
        return getResources().getDimensionPixelSize(R.dimen.dialog_frame_margin);
    }

    protected void onPositiveClick() {
        // The interceptor can veto. The listener is then not called and dismiss() is skipped, so the
        // dialog stays open. The negative path has no such check.
        if (clickInterceptor == null || clickInterceptor.canProceed(this)) {
            if (positiveListener != null) {
                positiveListener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            dismiss();
        }
    }

    /**
     * Always calls the negative listener and then dismisses, with no interceptor check.
     * DateTimePickerDialog overrides this to step back a page.
     */
    protected void onNegativeClick() {
        if (negativeListener != null) {
            negativeListener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
        dismiss();
    }

    /**
     * Reached only from the help icon, which is wired only when helpInfo is set, so helpInfo is
     * not null here. It logs an analytics event, then opens the help screen with the page, the
     * account and the result of Breadcrumb.forContext.
     */
    protected void openHelp() {
        AnalyticsTracker.trackEvent(getContext(), "account_problem_feedback", "click_dialog_mark");
        Intent intent = new Intent(getContext(), UserHelpActivity.class);
        intent.putExtra("fromPage", helpInfo.fromPage);
        intent.putExtra("currentEmail", helpInfo.currentEmail);
        intent.putExtra("extraData", helpInfo.extraData);
        intent.putExtra("activityTrack", Breadcrumb.forContext(getContext()));
        startActivity(intent);
    }

    /**
     * Window setup runs here, after the dialog exists, and only on a first creation. Listeners and
     * the rest of the setup are plain fields that nothing here writes to the bundle, so a
     * recreated instance could not rebuild its callbacks.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {//don't setup dialog if we are recreated
            final Dialog dialog = getDialog();
            if (dialog != null) {
                // Keeps the platform's outside-touch setting in line with the root touch listener
                // in onViewCreated.
                dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
                final Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    layoutWindow(dialogWindow);
                }
            }
        } else {
            //we are recreated, so dismiss this dialog
            dismiss();
        }
    }

    /**
     * Default placement is full width, height fitted to the content, and pinned to the bottom.
     * DateTimePickerDialog replaces this with applyWindowFlags.
     */
    protected void layoutWindow(Window dialogWindow) {
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    /**
     * Fills the screen and handles the system bars by API level. Lollipop and later draw the bar
     * backgrounds with a transparent status bar. KitKat alone gets a translucent status bar. Both
     * get a translucent navigation bar.
     */
    protected void applyWindowFlags(Window dialogWindow) {
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        if (AppRuntime.isLollipopOrLater()) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialogWindow.setStatusBarColor(Color.TRANSPARENT);
        } else if (AppRuntime.isKitKatOrLater()) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (AppRuntime.isKitKatOrLater()) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            // Fires only on cancel, which is a separate path from the negative button. The
            // listener set through setCancelListener receives it.
            cancelListener.onButtonClick(this, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /**
     * Removes itself from a hosting BaseActivity by passing itself as a KeyHandler. Other hosts
     * are left alone.
     */
    @Override public void onDetach() {
        super.onDetach();
        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).detachFragment((KeyHandler) this);
        }
    }

    /**
     * Returns false before the dialog is created, after it is destroyed, and while it is hidden.
     */
    public boolean isShowingDialog() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Reports every key as not handled.
     */
    @Override public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }


    /**
     * Filled only by setHelpInfo and read by openHelp as intent extras.
     */
    private static class HelpInfo {
        String fromPage;        // 当前页面名称
        String currentEmail;    // 当前邮箱地址
        String extraData;
    }
}
