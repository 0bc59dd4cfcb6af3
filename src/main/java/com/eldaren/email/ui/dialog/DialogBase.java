/*
 * Builds app dialogs as support DialogFragments from a DialogParams bundle. The static setup and
 * createDialog helpers fill the params through ParamsBuilder, and applyParams copies them into
 * fields. onCreateDialog wraps the dialog_base frame in an AppCompatDialog, binds the title and
 * buttons from those fields, then calls the subclass hooks initView and setupView. Clicks, cancels
 * and dismissals report to the DialogCallback, and a hosting BaseActivity is told when the dialog
 * is shown, dismissed or detached.
 */
package com.eldaren.email.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.KeyHandler;

/**
 * Base of the parameter-built dialogs. A ParamsBuilder collects title, message, button texts,
 * content layout, callback and the cancel flags into DialogParams; showDialog then shows the
 * dialog in the FragmentActivity the params were built with. The frame is the dialog_base layout:
 * the content layout goes into its content container, and the two buttons report to the callback.
 */
public class DialogBase extends DialogFragment implements KeyHandler {
    /**
     * Set by list dialogs when the user changed a selection; read by their hosts when the dialog
     * closes.
     */
    private static boolean dataChanged = false;

    /**
     * Set by applyParams; the text fields below are copies of the matching params values taken at
     * that time.
     */
    protected DialogParams params;
    protected Context dialogContext;
    protected DialogCallback callback;
    protected CharSequence titleText;
    protected CharSequence messageText;
    protected String positiveText;
    protected String negativeText;
    protected View rootView;

    /**
     * Used when the fragment is re-created by the system. The params are then the defaults with a
     * null context, so onCreateDialog falls back to the activity.
     */
    public DialogBase() {
        this(new DialogParams());
    }

    protected DialogBase(DialogParams p) {
        applyParams(p);
    }

    /**
     * Fills a new dialog's params: the target fragment, the callback, the title, the content
     * layout and the two button texts (null keeps the frame's own text).
     */
    protected static <T extends DialogBase> T setup(Context context, T dialog, Fragment target, DialogCallback callback,
                                                   CharSequence title, int layoutId, String positiveText, String negativeText) {
        // Message and cancel flags keep their defaults: cancelable, closed by an outside touch,
        // dismissed after any button.
        ParamsBuilder builder = new ParamsBuilder(context).setTargetFragment(target).setCallback(callback)
                .setTitle(title).setLayout(layoutId).setPositiveText(positiveText).setNegativeText(negativeText);
        dialog.applyParams(builder.build());
        return dialog;
    }

    /**
     * As the other setup, with the cancel flags instead of button texts.
     */
    protected static <T extends DialogBase> T setup(Context context, T dialog, Fragment target, DialogCallback callback,
                                                   CharSequence title, int layoutId, boolean cancelable, boolean cancelOnTouchOutside) {
        // The button texts stay null here, so both buttons keep the texts of the frame layout.
        ParamsBuilder builder = new ParamsBuilder(context).setTargetFragment(target).setCallback(callback)
                .setTitle(title).setLayout(layoutId).setCancelable(cancelable).setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.applyParams(builder.build());
        return dialog;
    }

    /**
     * A confirm dialog: title, content layout, message and the positive button text.
     */
    protected static <T extends DialogBase> T createDialog(Context context, T dialog, Fragment target, DialogCallback callback,
                                                          CharSequence title, int layoutId, CharSequence message, String positiveText) {
        // The negative text stays null, so the negative button still shows with the frame's own
        // text.
        ParamsBuilder builder = new ParamsBuilder(context).setTargetFragment(target).setCallback(callback)
                .setTitle(title).setLayout(layoutId).setMessage(message).setPositiveText(positiveText);
        dialog.applyParams(builder.build());
        return dialog;
    }

    /**
     * Replaces every field with the new params. A null target fragment keeps any target set
     * before, and the target is always set with request code 0.
     */
    protected void applyParams(DialogParams p) {
        params = p;
        dialogContext = p.context;
        callback = p.callback;
        titleText = p.title;
        messageText = p.message;
        positiveText = p.positiveText;
        negativeText = p.negativeText;
        setCancelable(p.cancelable);
        if (p.targetFragment != null) {
            setTargetFragment(p.targetFragment, 0);
        }
    }

    /**
     * Updates params too, so params and the field name the same callback.
     */
    public void setCallback(DialogCallback callback) {
        this.callback = callback;
        params.callback = callback;
    }

    /**
     * A dialog that is not dismissible closes only through its buttons: back and touches outside
     * are ignored.
     */
    public void setDismissible(boolean dismissible) {
        // The flag is also stored in params, because onCreateDialog reads it from there when the
        // dialog window has not been created yet.
        setCancelable(dismissible);
        params.cancelable = dismissible;
        params.canceledOnTouchOutside = dismissible;
        // A dialog that already exists gets the outside-touch flag directly.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(dismissible);
        }
    }

    public void dismissDialog() {
        dismiss();
    }

    /**
     * Runs after the dialog is dismissed, for subclasses to drop their listeners.
     */
    protected void onDialogDismissed() {
    }

    /**
     * Static, so the flag is shared by all dialogs and stays set until a caller resets it.
     */
    public static void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public static boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * Shows the dialog in the activity its params were built with. A context that is no
     * FragmentActivity, or one that is finishing, shows nothing.
     */
    public void showDialog() {
        // Params built without an activity context, for example after re-creation, make this
        // return without showing.
        if (!(dialogContext instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) dialogContext;
        if (activity.isFinishing()) {
            return;
        }
        // The fragment tag is the subclass's simple name; the activity starts tracking the dialog
        // only after show has been called.
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).trackDialog(this, true);
        }
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Cancels like a back press: the callback's onCancel runs through onCancel.
     */
    public void cancel() {
        // Dialog.cancel runs onCancel and then onDismiss. Before the dialog exists there is
        // nothing to cancel, so only dismiss runs and callback.onCancel is skipped.
        if (getDialog() != null) {
            getDialog().cancel();
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // A dialog that was never added has no fragment manager and is left alone. Allowing state
        // loss lets dismissal happen even after the activity saved its state.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Prefers the attached activity over the stored context, and keeps it in dialogContext
        // when none was stored.
        Context context = getActivity() != null ? getActivity() : dialogContext;
        if (dialogContext == null) {
            dialogContext = context;
        }
        AppCompatDialog dialog = new AppCompatDialog(context, R.style.ThemeV2_Dialog);
        // The native title bar is removed; the title is drawn by the frame layout.
        dialog.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        rootView = createContentView(context);
        dialog.setContentView(rootView);
        // Read from params rather than from the live dialog, so setDismissible calls made before
        // creation still apply.
        dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
        // Runs after setContentView, so the hooks can find every view of the frame.
        onContentViewCreated(context, rootView);
        return dialog;
    }

    /**
     * Builds the frame and puts the params' content layout into it.
     */
    protected View createContentView(Context context) {
        // Inflated without a parent; setContentView attaches the frame to the dialog window.
        View frame = LayoutInflater.from(context).inflate(R.layout.dialog_base, null);
        ViewGroup container = (ViewGroup) frame.findViewById(R.id.content_container);
        View content = inflateView(context);
        if (content != null && container != null) {
            container.addView(content);
        }
        return frame;
    }

    protected View inflateView(Context context) {
        // A layout id of 0 means no content, and the frame's container stays empty.
        if (params.layoutId == 0) {
            return null;
        }
        return LayoutInflater.from(context).inflate(params.layoutId, null);
    }

    protected void onContentViewCreated(Context context, View rootView) {
        // The frame's title and buttons are bound first, so initView and setupView can still
        // change them.
        onCreateContentView(context, rootView);
        initView(context, rootView);
        setupView(context, rootView);
    }

    protected void onCreateContentView(Context context, View rootView) {
        TextView title = (TextView) rootView.findViewById(R.id.title);
        View titleContainer = rootView.findViewById(R.id.title_container);
        if (title != null) {
            // An empty or null title hides the whole title container, or the title alone when the
            // frame has no container.
            if (TextUtils.isEmpty(titleText)) {
                (titleContainer != null ? titleContainer : title).setVisibility(View.GONE);
            } else {
                title.setText(titleText);
            }
        }
        View help = rootView.findViewById(R.id.help_icon);
        // The help icon stays visible only when helpStyle is set.
        if (help != null && !params.helpStyle) {
            help.setVisibility(View.GONE);
        }
        Button positive = (Button) rootView.findViewById(R.id.positiveButton);
        Button negative = (Button) rootView.findViewById(R.id.negativeButton);
        bindButton(positive, positiveText, params.showPositive, true);
        bindButton(negative, negativeText, params.showNegative, false);
        // The enabled flags are applied even to a hidden button.
        if (positive != null) {
            positive.setEnabled(params.positiveEnabled);
        }
        if (negative != null) {
            negative.setEnabled(params.negativeEnabled);
        }
        View buttons = rootView.findViewById(R.id.dialog_button_container);
        // With both buttons hidden, the whole button row is removed from the layout.
        if (buttons != null && !params.showPositive && !params.showNegative) {
            buttons.setVisibility(View.GONE);
        }
    }

    private void bindButton(Button button, String text, boolean show, final boolean positive) {
        if (button == null) {
            return;
        }
        // A hidden button gets no click listener.
        if (!show) {
            button.setVisibility(View.GONE);
            return;
        }
        // A null text keeps the text from the layout.
        if (text != null) {
            button.setText(text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positive) {
                    onPositiveClicked();
                } else {
                    onNegativeClicked();
                }
            }
        });
    }

    /**
     * Hook for subclasses that bind their own views once the frame exists.
     */
    protected void initView(Context context, View view) {
    }

    protected void setupView(Context context, View rootView) {
    }

    protected boolean isTextInputEnabled() {
        return false;
    }

    /**
     * A positive click calls both onPositive and onConfirm, in that order, before the optional
     * auto-dismiss.
     */
    protected void onPositiveClicked() {
        if (callback != null) {
            callback.onPositive();
            callback.onConfirm();
        }
        if (params.autoDismiss) {
            dismiss();
        }
    }

    /**
     * A negative click does not call onCancel; that is kept for back presses, outside touches and
     * cancel().
     */
    protected void onNegativeClicked() {
        if (callback != null) {
            callback.onNegative();
        }
        if (params.autoDismiss) {
            dismiss();
        }
    }

    /**
     * The dialog is dismissed after a cancel, so a cancelled dialog reports onCancel and then
     * onDismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * The callback hears of the dismissal before the subclass hook runs and before the activity
     * stops tracking the dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss();
        }
        onDialogDismissed();
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).trackDialog(this, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only subclasses that enable text input clear the flag, which lets their fields work with
        // the soft keyboard.
        if (isTextInputEnabled() && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Receives the dialog's outcome. Each method is a hook: a callback overrides the ones it cares
     * about, the rest do nothing.
     */
    public static class DialogCallback {
        /**
         * onPositive and onConfirm both run for the same positive click; a callback normally
         * overrides only one of them.
         */
        public void onPositive() {
        }

        public void onConfirm() {
        }

        public void onNegative() {
        }

        public void onCancel() {
        }

        public void onDismiss() {
        }
    }

    /**
     * The defaults give a cancelable dialog with no content layout, both buttons shown and
     * enabled, no help icon, and closing after any button click.
     */
    public static class DialogParams {
        Context context;
        Fragment targetFragment;
        DialogCallback callback;
        CharSequence title;
        CharSequence message;
        String positiveText;
        String negativeText;
        int layoutId;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        boolean autoDismiss = true;
        boolean helpStyle = false;
        boolean showPositive = true;
        boolean showNegative = true;
        boolean positiveEnabled = true;
        boolean negativeEnabled = true;
    }

    public static class ParamsBuilder {
        /**
         * One params object per builder. build returns that same object, so setters called after
         * build still change params that are already built.
         */
        private final DialogParams p = new DialogParams();

        public ParamsBuilder(Context context) {
            p.context = context;
        }

        public ParamsBuilder setTitle(CharSequence title) {
            p.title = title;
            return this;
        }

        public ParamsBuilder setMessage(CharSequence message) {
            p.message = message;
            return this;
        }

        public ParamsBuilder setCallback(DialogCallback callback) {
            p.callback = callback;
            return this;
        }

        public ParamsBuilder setTargetFragment(Fragment fragment) {
            p.targetFragment = fragment;
            return this;
        }

        public ParamsBuilder setCancelable(boolean cancelable) {
            p.cancelable = cancelable;
            return this;
        }

        public ParamsBuilder setCanceledOnTouchOutside(boolean cancel) {
            p.canceledOnTouchOutside = cancel;
            return this;
        }

        public ParamsBuilder setAutoDismiss(boolean autoDismiss) {
            p.autoDismiss = autoDismiss;
            return this;
        }

        public ParamsBuilder setLayout(int layoutId) {
            p.layoutId = layoutId;
            return this;
        }

        /**
         * Same as setLayout; setLayoutId is another name for it too.
         */
        public ParamsBuilder setContentLayout(int layoutId) {
            return setLayout(layoutId);
        }

        public ParamsBuilder setLayoutId(int layoutId) {
            return setLayout(layoutId);
        }

        public ParamsBuilder setPositiveText(String text) {
            p.positiveText = text;
            return this;
        }

        public ParamsBuilder setNegativeText(String text) {
            p.negativeText = text;
            return this;
        }

        /**
         * Same as setPositiveText; setNegativeButtonText likewise forwards to setNegativeText.
         */
        public ParamsBuilder setPositiveButtonText(String text) {
            return setPositiveText(text);
        }

        public ParamsBuilder setNegativeButtonText(String text) {
            return setNegativeText(text);
        }

        public ParamsBuilder setShowPositiveButton(boolean show) {
            p.showPositive = show;
            return this;
        }

        public ParamsBuilder setShowNegativeButton(boolean show) {
            p.showNegative = show;
            return this;
        }

        public ParamsBuilder setNegativeButtonEnabled(boolean enabled) {
            p.negativeEnabled = enabled;
            return this;
        }

        public ParamsBuilder setPositiveButtonEnabled(boolean enabled) {
            p.positiveEnabled = enabled;
            return this;
        }

        public ParamsBuilder setHelpStyle(boolean helpStyle) {
            p.helpStyle = helpStyle;
            return this;
        }

        public DialogParams build() {
            return p;
        }
    }

    /**
     * BaseActivity keeps attached dialogs with its fragments to offer them key events; this one
     * consumes none.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Returning false leaves every key to the next handler or the activity.
        return false;
    }

    @Override
    public void onDetach() {
        // Removes this dialog from the fragments that a BaseActivity offers key events to.
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).detachFragment(this);
        }
    }
}
