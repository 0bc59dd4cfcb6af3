/*
 * Base screen for editing a mail account's server settings inside a host that implements
 * ServerSetupHost. It puts a done/cancel view in the action bar, and subclasses supply
 * validateInput, isDataChanged and buildAccount. Text and focus watchers re-run validateInput,
 * which turns the done button on or off through setDoneEnabled. Pressing done validates again,
 * rejects unchanged settings for a new account and checks the network. It then builds the account
 * on an AsyncTask behind a progress dialog and hands it to host.saveAccount, while the lifecycle
 * methods set window colors, hide the keyboard and report page start and stop to analytics.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.account.Account2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.setting.EditItemBase;

public abstract class BaseServerSetupFragment extends BaseFragment<BaseServerSetupFragment.ServerSetupHost>
        implements View.OnClickListener {

    /**
     * Contract the enclosing activity meets; host is typed to it through BaseFragment's type
     * parameter, so every host call in this class goes through these methods.
     */
    public interface ServerSetupHost {
        /**
         * @return the account providing the current server settings
         */
        public Account2 getCurrentConfig();

        /**
         * @return the email address shown in the email field
         */
        public String getEmailAddress();

        /**
         * @return the password used when no account settings are loaded
         */
        public String getLoginPassword();

        /**
         * Saves the account built from the entered settings.
         * 
         * @param accountEntry
         */
        public void saveAccount(Account2 accountEntry);

        /**
         * Decides the text of the done button, whether unchanged settings are
         * rejected and whether the username is read-only.
         */
        public boolean isNewAccount();
    }

    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the action bar view exists,
     * which is why setDoneEnabled checks it.
     */
    protected View doneButton;
    private View cancelButton;
    private View actionBarView;
    private TextView doneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Validates once the saved field text is back, so error marks and the done button match
        // the restored input; doneButton may still be null here, which setDoneEnabled tolerates.
        validateInput();
    }

    /**
     * Shows a custom done/cancel view in the action bar.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionBar actionBar = activity.getSupportActionBar();
        ViewUtils.resetActionBar(actionBar, menu);
        if (actionBar != null) {
            // Passing only DISPLAY_SHOW_CUSTOM replaces all display options, so the title and home
            // views give way to the custom view.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBarView = activity.getLayoutInflater().inflate(R.layout.actionbar_custom_view_done_cancel, null);
            actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));

            doneButton = actionBarView.findViewById(R.id.actionbar_done);
            doneText = (TextView) actionBarView.findViewById(R.id.actionbar_done_text);
            cancelButton = actionBarView.findViewById(R.id.actionbar_cancel);
            doneButton.setOnClickListener(this);
            // The starting enabled state comes from a full validation, which also sets each
            // field's error mark.
            doneButton.setEnabled(validateInput());
            cancelButton.setOnClickListener(this);
            if (host.isNewAccount()) {
                doneText.setText(R.string.save);
            } else {
                doneText.setText(R.string.done);
            }
        }
    }

    protected void focusAndShowKeyboard(EditText editor) {
        editor.requestFocus();
        // Puts the caret after the existing text rather than at the start.
        editor.setSelection(editor.length());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard to open even though focus was set from code and not by
        // a touch.
        imm.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Shared by every field passed to attachWatchers; only the after-change callback does work,
     * re-validating on each edit.
     */
    private TextWatcher changeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput();
        }
    };

    /**
     * Subclasses call this for each editable row so that both typing and leaving a field refresh
     * errors and the done button.
     */
    protected void attachWatchers(EditItemBase item) {
        item.addTextWatcher(changeWatcher);
        item.setOnFocusChangeListener(focusListener);
    }

    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Validates only when a field loses focus, so errors show as the user moves on.
            if (!hasFocus) {
                validateInput();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // White decor background for this screen; onStop sets it back to 0.
        ViewUtils.setDecorBackground(activity, Color.WHITE);
        StatusBarHelper.setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.primary_dark));
        // requestApplyInsets exists only on newer API levels, so the version check keeps older
        // devices from calling it.
        if (getView() != null && Build.VERSION.SDK_INT >= 21) {
            getView().requestApplyInsets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getContext(), "SettingsServer");
    }

    @Override
    public void onPause() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Closes any open keyboard before the screen leaves the foreground.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onPause();
        AnalyticsTracker.onPageStop(getContext(), "SettingsServer");
    }

    @Override
    public void onStop() {
        ViewUtils.setDecorBackground(activity, 0);
        super.onStop();
    }

    /**
     * @param enabled determine done button will be enabled or not
     */
    protected void setDoneEnabled(boolean enabled) {
        // Does nothing before onCreateOptionsMenu has run; the label is toggled too so its enabled
        // look follows the button.
        if (null != doneButton) {
            doneButton.setEnabled(enabled);
            doneText.setEnabled(enabled);
        }
    }

    protected void setReadOnlyWithError(final EditItemBase item, final String errorMsg) {
        // Locks the field only for a new account; for an existing one the call does nothing. The
        // field can neither be typed in nor focused, and the listeners below turn the error
        // message into an explanation.
        if (host.isNewAccount()) {
            item.setKeyListener(null);
            item.setFocusable(false);
            item.setEnabled(false);

            item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // If focus still reaches the field, the keyboard is hidden and the message
                    // shown; losing focus clears it.
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        item.setError(errorMsg);
                    } else {
                        item.setError(null);
                    }
                }
            });
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click toggles the message: shown, then cleared, then shown again.
                    if (item.getError() == null) {
                        item.setError(errorMsg);
                    } else {
                        item.setError(null);
                    }
                }
            });
        }
    }

    final protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only action id 6 is consumed, hiding the keyboard if one is active and returning
            // true; any other action returns false so default handling goes on.
            if (actionId == 6) {
                Context context = getContext();
                // A detached fragment has no context, so the action is left to default handling.
                if (context == null) {
                    return false;
                }
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                return true;
            }

            return false;
        }
    };

    /**
     * Subclass hooks: validateInput is called from the watchers, lifecycle methods and onClick,
     * and its result gates saving; buildAccount runs on the AsyncTask's background thread.
     */
    abstract protected String getEmailText();
    abstract protected boolean validateInput();
    abstract protected boolean isDataChanged();
    abstract protected Account2 buildAccount();

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.actionbar_done) {
            AnalyticsTracker.trackServerConfig(getContext(), "server_config_save");
            // Validates again rather than trusting the button state; the checks stop at the first
            // failure, in order: invalid input, unchanged settings for a new account, then no
            // network.
            if (!validateInput()) {
                return;
            } else if (host.isNewAccount() && !isDataChanged()) {
                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.account_settings_nodatachanged);
                return;
            } else {
                // refresh runs before isConnected so the check reads a current status.
                NetworkStatusMonitor.getInstance().refresh();
                if (!NetworkStatusMonitor.getInstance().isConnected()) {
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.available_network_not_found_message);
                    return;
                }
            }

            // The dialog stays up from here until onPostExecute dismisses it, whatever the result.
            final ProgressDialog progressDialog = new ProgressDialog();
            progressDialog.showInActivity(activity);
            new AsyncTask<Void, Void, Account2>() {

                @Override
                protected Account2 doInBackground(Void... params) {
                    return buildInBackground(params);
                }

                @Override
                protected void onPostExecute(Account2 result) {
                    saveAccountResult(result);
                }

                protected Account2 buildInBackground(Void... params) {
                    // activityCreated is checked before building and again after; a null result
                    // from either side skips saving, but the dialog is still dismissed first.
                    if (!activityCreated) {
                        return null;
                    }
                    return buildAccount();
                }

                protected void saveAccountResult(Account2 accountEntry) {
                    progressDialog.dismiss();
                    if (!activityCreated || accountEntry == null) {
                        return;
                    }
                    host.saveAccount(accountEntry);
                }
            }.execute();
        } else if (viewId == R.id.actionbar_cancel) {
            AnalyticsTracker.trackServerConfig(getContext(), "server_config_cancel");
            // Cancel acts like the back key, with nothing saved.
            activity.onBackPressed();
        }
    }

    /**
     * New children fade in over duration after delay, removed children fade out over duration at
     * once, and siblings sliding to open or close space move over itemchangeduration with no
     * stagger. ExchangeSetupFragment passes the long animation time, 0 and 0, so sibling moves are
     * instant and only the fades are seen.
     */
    protected LayoutTransition createLayoutTransition(int duration, int delay, int itemchangeduration) {
        LayoutTransition l = new LayoutTransition();
        l.setStartDelay(LayoutTransition.APPEARING, delay);
        l.setDuration(LayoutTransition.APPEARING, duration);
        l.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        l.setDuration(LayoutTransition.DISAPPEARING, duration);
        l.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
        l.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        l.setDuration(LayoutTransition.CHANGE_APPEARING, itemchangeduration);
        l.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
        l.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        l.setDuration(LayoutTransition.CHANGE_DISAPPEARING, itemchangeduration);

        LinearInterpolator appearAndDisAppear = new LinearInterpolator();
        // The null target is allowed because LayoutTransition sets each animating child as the
        // target when it runs.
        ObjectAnimator objectAnimatorAppear = ObjectAnimator.ofFloat(
                null, "alpha", 0f, 1f);
        objectAnimatorAppear.setInterpolator(appearAndDisAppear);
        l.setAnimator(LayoutTransition.APPEARING, objectAnimatorAppear);
        ObjectAnimator objectAnimatorDisappear = ObjectAnimator.ofFloat(
                null, "alpha", 1f, 0f);
        objectAnimatorDisappear.setInterpolator(appearAndDisAppear);
        l.setAnimator(LayoutTransition.DISAPPEARING, objectAnimatorDisappear);

        // Sliding siblings ease in and out, unlike the linear fades.
        AccelerateDecelerateInterpolator changeAnim = new AccelerateDecelerateInterpolator();
        l.setInterpolator(LayoutTransition.CHANGE_APPEARING, changeAnim);
        l.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, changeAnim);
        return l;
    }
}
