/*
 * Runs the login step of account setup: it collects an email address and password, checks them as
 * the user types, and picks one of five login modes from the address. Both text watchers call
 * refreshValidation, which refreshes the email and password fields and the validity flags. The
 * email watcher then calls autoSelectLoginMode, which may switch mode, and every switch redraws
 * through updateLoginModeViews. The next button, the enter key and the IME done action all end in
 * startLogin or submitLogin, which call the host's LoginCallback methods. When the first account
 * is set up, a keyboard-aware layout transition slides the logo away while the keyboard is open.
 * onPause hands the current values to host.saveDraft, and onResume refills the fields from the
 * host.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.core.oauth.OAuthProviderRegistry;
import com.eldaren.email.flags.FeatureRegistry;
import com.eldaren.email.flags.FeatureSet;
import com.eldaren.email.imagecache.ImageCache;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.registry.AccountLookup;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.setup.oauth.OAuthLoginActivity;
import com.eldaren.email.helper.CommonUtils;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.async.ActivityTask;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.KeyboardStateAwarenessView;
import com.eldaren.email.widget.LoadingView;
import com.eldaren.email.widget.PasswordEditView;
import com.eldaren.email.widget.webimage.WebImageView;

import java.util.regex.Matcher;

/**
 * Fragment whose host is reached through the LoginCallback methods below. Clicks on back,
 * statement, next and the QQ and OAuth switch links all arrive at onClick in this class.
 */
public class SetupLoginFragment extends BaseFragment<SetupLoginFragment.LoginCallback> implements View.OnClickListener {
    private InputMethodManager inputMethodManager;
    private LinearLayout addAccountContainer;
    private TextView accountFormatError;
    private WebImageView emailIconView;
    private LinearLayout commonContainer;
    private LoadingView loadingView;

    /**
     * formValid is always emailValid && passwordValid. refreshValidation recomputes all three
     * after every text change in either field, and canStartLogin reads only formValid.
     */
    private boolean formValid = false;
    private boolean emailValid = false;
    private boolean passwordValid = false;

    private AutoCompleteTextView emailField;
    private TextView titleView;
    private View statementView;
    private ImageView logoView;
    private LayoutTransition keyboardTransition;

    private Button nextButton;

    private View passwordSeparator;
    private TextView authenticationTermView;
    private TextView oauthSwitchView;
    private TextView qqSwitchView;
    private TextView qqHelpView;
    private PasswordEditView passwordEditor;

    private View fakeActionBar;
    private View backView;

    /**
     * Trimmed email text as of the last checkEmailFormat call. It and password are the values
     * passed to the host, so they change only when a watcher fires, not when a view is read
     * directly.
     */
    private String email = "";
    private String password = "";

    /**
     * Installed on commonContainer in onResume, and only if that container has no transition yet.
     */
    private LayoutTransition defaultTransition = new LayoutTransition();

    /**
     * Set by handleBackPressed before it hides the keyboard. From then on, losing focus on the
     * email field takes the same branch as gaining it, so the format error is hidden rather than
     * shown.
     */
    private boolean ignoreFocusChange = false;
    /**
     * One-shot flag. startLogin sets it just before it moves focus, and the next email focus
     * change clears it instead of clearing or overwriting the error that startLogin has just
     * shown.
     */
    private boolean suppressFocusError = false;
    /**
     * Kept as a field so that onCreateView can replay the mode when the view is built again.
     * NORMAL needs no replay because the inflated layout is used as it is.
     */
    private LoginMode loginMode = LoginMode.NORMAL;

    /**
     * Actions and facts the hosting screen supplies. This fragment only gathers input and decides
     * which of these to call.
     */
    public interface LoginCallback {
        String getEmail();
        String getPassword();
        boolean isFirstAccount();

        boolean isOauthAccount();
        boolean isOAuthIncScope();

        void saveDraft(String email, String password);
        void startQQLogin(String email, String password);

        void loginWithToken(String email, OAuthAuthenticator authenticator);

        void login(String email, String password, boolean checkNetwork);

        void loginManually(String email, String password);

        void verifyThenRun(String email, Runnable next);
    }

    public SetupLoginFragment() {
        super();
        className = "LOG";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No options menu is used, so onCreateOptionsMenu only passes the call through.
        this.setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Used by showKeyboard and hideKeyboard, so it must be set before any listener below can
        // run.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View root = inflater.inflate(R.layout.setup_login_fragment, container,
                /*attachToRoot*/ false);

        fakeActionBar = ViewUtils.findChildView(root, R.id.fake_actionbar);
        backView = ViewUtils.findChildView(root, R.id.home_as_back);
        backView.setOnClickListener(this);
        logoView = (ImageView) ViewUtils.findChildView(root, R.id.setup_logo);
        commonContainer = (LinearLayout) ViewUtils.findChildView(root, R.id.common);
        emailField = (AutoCompleteTextView) ViewUtils.findChildView(root, R.id.account_email);
        titleView = (TextView) ViewUtils.findChildView(root, R.id.account_setup_title);
        emailIconView = (WebImageView) ViewUtils.findChildView(root, R.id.account_email_icon);
        // A null drawable hides the icon. A new icon is applied only while the view is not yet
        // visible, so repeated loads do not restart the animation. The fade-in runs only after
        // activityCreated is true.
        emailIconView.setCallBack(new WebImageView.ImageLoadCallback(emailIconView) {
            @Override
            public void onImageLoaded(BitmapDrawable drawable) {
                if (drawable == null) {
                    emailIconView.setVisibility(View.GONE);
                } else if (emailIconView.getVisibility() != View.VISIBLE) {
                    emailIconView.setImageDrawable(drawable);
                    emailIconView.setVisibility(View.VISIBLE);
                    if (activityCreated) {
                        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                        animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        animation.setInterpolator(new LinearInterpolator());
                        emailIconView.startAnimation(animation);
                    }
                }
            }
        });
        // Only IME_ACTION_NEXT is consumed: it moves focus to the password field. Any other action
        // returns false and falls back to the default handling.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean next = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEditor.getEditText().requestFocus();
                    next = true;
                }
                return next;
            }
        });
        // The lowest threshold lets suggestions appear from the first typed character.
        emailField.setThreshold(0);
        emailField.addTextChangedListener(emailWatcher);
        emailField.setOnFocusChangeListener(emailFocusListener);

        passwordSeparator = ViewUtils.findChildView(root, R.id.account_email_password_separator);

        authenticationTermView = (TextView) ViewUtils.findChildView(root, R.id.authentication_term);
        oauthSwitchView = (TextView) ViewUtils.findChildView(root, R.id.oauth_switch_mode);
        oauthSwitchView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        oauthSwitchView.setOnClickListener(this);

        qqHelpView = (TextView) ViewUtils.findChildView(root, R.id.qq_help);
        qqHelpView.setOnClickListener(this);

        qqSwitchView = (TextView) ViewUtils.findChildView(root, R.id.qq_switch_mode);
        qqSwitchView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        qqSwitchView.setOnClickListener(this);

        passwordEditor = (PasswordEditView) ViewUtils.findChildView(root, R.id.account_password_editor);
        // The done action starts login only when canStartLogin is true. It returns false either
        // way, so the action is never consumed.
        passwordEditor.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE &&
                        canStartLogin()) {
                    submitLogin();
                }
                return false;
            }
        });
        passwordEditor.getEditText().addTextChangedListener(passwordWatcher);

        // Picking a suggestion moves on to the password only while that field is visible. OAUTH
        // and QQ_AUTH_CODE modes hide it, and in those modes focus stays on the email.
        emailField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (passwordEditor != null && passwordEditor.getVisibility() == View.VISIBLE) {
                    passwordEditor.getEditText().requestFocus();
                    showKeyboard(passwordEditor.getEditText());
                }
            }
        });

        final EmailAddressAdapter adapter = new EmailAddressAdapter(activity, emailField, passwordEditor);
        // The adapter gets both the email field and the password editor.
        emailField.setAdapter(adapter);
        // When the host asks for an extra OAuth scope, the email cannot be edited.
        if (host.isOAuthIncScope()) {
            emailField.setEnabled(false);
            titleView.setText(R.string.account_setup_incauth_title);
        } else {
            titleView.setText(R.string.account_setup_basics_title);
        }

        statementView = ViewUtils.findChildView(root, R.id.statement);
        statementView.setOnClickListener(this);

        addAccountContainer = (LinearLayout)ViewUtils.findChildView(root, R.id.add_account_container);
        // A touch on the background hides the keyboard and is consumed, so it goes no further.
        addAccountContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });

        accountFormatError = (TextView) ViewUtils.findChildView(root, R.id.account_format_error);
        // findViewById may return null here, because the manual-config view is optional. When it
        // is present it starts hidden but still opens manual setup when clicked.
        View manualConfigView = root.findViewById(R.id.manual_config);
        if (manualConfigView != null) {
            manualConfigView.setVisibility(View.GONE);
            manualConfigView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openManualSetup();
                }
            });
        }

        loadingView = (LoadingView) ViewUtils.findChildView(root, R.id.next_progress);
        nextButton = (Button) ViewUtils.findChildView(root, R.id.next);

        // The next button is routed through onClick to startLogin, which acts according to
        // loginMode.
        nextButton.setOnClickListener(this);

        // Keyboard-driven logo transitions and the statement exist only when the first account
        // is set up. keyboardTransition stays null otherwise.
        if (host.isFirstAccount()) {
            setupKeyboardTransitions(root);
        } else {
            statementView.setVisibility(View.GONE);
        }

        // updateFakeActionBar has to run after the views are bound, and the mode replay below has
        // to run after every view it touches has been found.
        updateFakeActionBar();
        switch (loginMode) {
            case OAUTH:
                switchToOauth();
                break;
            case OAUTH_PASSWORD:
                switchToOauthPassword();
                break;
            case QQ_AUTH_CODE:
                switchToQqAuthCode();
                break;
            case QQ_PASSWORD:
                switchToQqPassword();
                break;
            default:
                break;
        }

        return root;
    }
    @Override
    public void onStart() {
        super.onStart();

        // The status bar and window background use the primary colour while the fragment is
        // started. onStop clears the window background again. requestApplyInsets is only called on
        // API 21 and above.
        StatusBarHelper.setStatusBarColor(activity, android.support.v4.content.ContextCompat.getColor(activity, R.color.primary));
        if (getView() != null && Build.VERSION.SDK_INT >= 21) {
            getView().requestApplyInsets();
        }
        activity.getWindow().setBackgroundDrawableResource(R.color.primary);

        // For the first account the keyboard stays hidden so the logo shows. Any later account
        // opens the keyboard on the email field right away.
        if (host.isFirstAccount()) {
            hideKeyboard();
        } else {
            showKeyboard(emailField);
        }
    }

    /**
     * The two password sub-modes step back to their parent mode and consume the press by returning
     * true. Every other mode returns false so the activity goes back. Before that,
     * ignoreFocusChange is set so that the focus loss from hideKeyboard hides the format error
     * instead of raising it.
     */
    @Override
    public boolean handleBackPressed() {
        if (loginMode == LoginMode.OAUTH_PASSWORD) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "oauth_password_press_back");
            switchToOauth();
            return true;
        } else if (loginMode == LoginMode.QQ_PASSWORD) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "qq_password_press_back");
            switchToQqAuthCode();
            return true;
        }

        if (loginMode == LoginMode.QQ_AUTH_CODE) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "qq_auth_code_press_back");
        }

        ignoreFocusChange = true;
        accountFormatError.setVisibility(View.GONE);
        hideKeyboard();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // startLogin disables the button in QQ_AUTH_CODE mode until the host runs its callback, so
        // it is enabled again on every resume.
        if (loginMode == LoginMode.QQ_AUTH_CODE) {
            nextButton.setEnabled(true);
        }
        // Setting the text fires both watchers. That recomputes email, password and the validity
        // flags, and may switch loginMode before the code below runs.
        emailField.setText(host.getEmail());
        passwordEditor.getEditText().setText(host.getPassword());

        if (commonContainer.getLayoutTransition() == null) {
            commonContainer.setLayoutTransition(defaultTransition);
        }
        if (host.isFirstAccount()) {
            hideKeyboard();
            logoView.setTranslationY(0);
            logoView.setVisibility(View.VISIBLE);
            // keyboardTransition is non-null here because this branch runs only for the first
            // account, and onCreateView then called setupKeyboardTransitions.
            if (addAccountContainer.getLayoutTransition() == null) {
                addAccountContainer.setLayoutTransition(keyboardTransition);
            }
        } else {
            emailField.requestFocus();
            showKeyboard(emailField);
        }
        // setText above can start suggestion filtering, so the drop-down is closed so that it does
        // not cover the form on entry.
        emailField.dismissDropDown();
        AnalyticsTracker.onPageStart(getContext(), "Login");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the fields as last updated by the watchers, not the raw view text.
        host.saveDraft(email, password);
        if (host.isFirstAccount()) {
            hideKeyboard();
        }
        AnalyticsTracker.onPageStop(getContext(), "Login");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Worked example: with 1600 in screenHeight and a logo 200 high, logoTop = (800 - 200) / 2 =
     * 300 and logoMove = 500. The logo therefore slides from translationY 0 to -500, which is its
     * own height plus its top gap, and that moves it fully past the top of its slot.
     */
    private void setupKeyboardTransitions(View root) {
        int screenHeight = AppRuntime.getScreenWidth() - StatusBarHelper.getStatusBarHeight(activity);
        int logoHeight = logoView.getLayoutParams().height;
        int logoTop = (screenHeight / 2 - logoHeight) / 2;
        int logoMove = logoHeight + logoTop;
        View indentView1 = ViewUtils.findChildView(root, R.id.account_setup_indent_1);
        View indentView2 = ViewUtils.findChildView(root, R.id.account_setup_indent_2);
        // The first indent sets the gap above the logo. The second only gets a minimum of the same
        // height, so it can grow.
        indentView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoTop));
        indentView2.setMinimumHeight(logoTop);

        KeyboardStateAwarenessView keyboardStateAwarenessView = (KeyboardStateAwarenessView) ViewUtils.findChildView(root, R.id.keyboard_state_awareness);
        // When the keyboard shows, the logo is hidden unless it is gone already. When the keyboard
        // hides, the appearing animator's start values are recorded before the logo and statement
        // come back, so the slide-down starts from the current position.
        keyboardStateAwarenessView.setKeyBoardStateListener(new KeyboardStateAwarenessView.KeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean show) {
                if (show) {
                    if (logoView.getVisibility() != View.GONE) {
                        hideLogo();
                    }
                } else {
                    if (emailField.hasFocus()) {
                        emailField.dismissDropDown();
                    }
                    if (keyboardTransition != null) {
                        keyboardTransition.getAnimator(LayoutTransition.APPEARING).setupStartValues();
                    }
                    logoView.setVisibility(View.VISIBLE);
                    statementView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The DISAPPEARING slot gets animatorUp and APPEARING gets animatorDown. Hiding the logo
        // slides it up and out, and showing it slides it back down to 0.
        ObjectAnimator animatorUp = ObjectAnimator.ofFloat(logoView, "translationY", 0, -logoMove);
        ObjectAnimator animatorDown = ObjectAnimator.ofFloat(logoView, "translationY", -logoMove, 0);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        animatorDown.setInterpolator(interpolator);
        animatorUp.setInterpolator(interpolator);

        keyboardTransition = new LayoutTransition();
        keyboardTransition.setInterpolator(LayoutTransition.CHANGE_APPEARING, interpolator);
        keyboardTransition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, interpolator);
        keyboardTransition.setAnimator(LayoutTransition.DISAPPEARING, animatorUp);
        keyboardTransition.setAnimator(LayoutTransition.APPEARING, animatorDown);
        // All staggers and start delays are 0, so the logo and the moving container animate
        // together over the medium animation time.
        keyboardTransition.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        keyboardTransition.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
        keyboardTransition.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        // When commonContainer finishes shifting up after the logo has gone, the keyboard is shown
        // for whichever field has focus. This is how a first-account login gets its keyboard after
        // startLogin or a touch on a field.
        keyboardTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container,
                                        View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container,
                                      View view, int transitionType) {
                if (view == commonContainer && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    View input = getFocusedInput();
                    showKeyboard(input);
                }
            }
        });

        // While the logo is visible or the field has no focus, the touch is consumed: on ACTION_UP
        // the logo is hidden, and focus is requested, and the keyboard then arrives at the end of
        // the transition. Once the logo is gone and the field has focus, the handler returns false
        // and normal touch editing takes place.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean handled = true;
                if (logoView.getVisibility() == View.GONE && view.hasFocus()) {
                    handled = false;
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        hideLogo();
                    }
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                }
                return handled;
            }
        };

        emailField.setOnTouchListener(touchListener);
        passwordEditor.getEditText().setOnTouchListener(touchListener);
    }

    /**
     * setupStartValues records the animator's current values before the view goes GONE, so the
     * slide-up starts from where the logo is now.
     */
    private void hideLogo() {
        if (keyboardTransition != null) {
            keyboardTransition.getAnimator(LayoutTransition.DISAPPEARING).setupStartValues();
        }
        logoView.setVisibility(View.GONE);
        statementView.setVisibility(View.GONE);
    }

    /**
     * Returns null when neither input has focus. Callers such as hideKeyboard check for that.
     */
    private View getFocusedInput() {
        return emailField.hasFocus() ? emailField : (passwordEditor.getEditText().hasFocus()? passwordEditor.getEditText(): null);
    }

    /**
     * MENU offers manual setup through a confirmation dialog, unless the feature set is restricted
     * or the address has an OAuth-only authenticator. In those cases the key is not handled. ENTER
     * submits only when the form is valid. The return value tells the caller whether the key was
     * used.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!FeatureRegistry.getFeatureSet().isRestricted()) {
                OAuthAuthenticator oAuthAuthenticator = AccountLookup.findAuthenticator(email);
                if (oAuthAuthenticator == null || !oAuthAuthenticator.isOAuthOnly()) {
                    AnalyticsTracker.trackEvent(activity, "setup_login", "key_menu_to_manual_setup");
                    BaseDialog.DialogClickListener clickListener = new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                openManualSetup();
                            }
                        }
                    };
                    new InfoDialog().setTitleRes(R.string.account_setup_basics_manual_setup_action)
                            .setPositiveButton(R.string.dialog_positive_label, clickListener)
                            .setNegativeButton(R.string.dialog_negative_label, null)
                            .showInActivity(activity);
                    hideKeyboard();
                    handled = true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER && canStartLogin()) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "key_enter_to_start");
            submitLogin();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.statement) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "click_term");
            // The terms link is the selected server's base URL with the path from a string
            // resource appended.
            String url = ServerUrlSelector.getInstance().getBaseUrl() + getString(R.string.const_service_of_terms);
            ViewUtils.openLink(activity, url);
        } else if (id == R.id.next) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "click_start");
            startLogin();
        } else if (id == R.id.home_as_back) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "click_home_to_back");
            activity.onBackPressed();
        } else if (id == R.id.setup_logo) {
            // Logo clicks are ignored.
        } else if (id == R.id.qq_help) {
            // The help link hands the current email and password to the host's QQ login.
            AnalyticsTracker.trackEvent(activity, "setup_login", "qq_click_help");
            host.startQQLogin(email, password);
        } else if (id == R.id.qq_switch_mode) {
            if (loginMode == LoginMode.QQ_AUTH_CODE) {
                AnalyticsTracker.trackEvent(activity, "setup_login", "qq_switch_to_password");
                switchToQqPassword();
            } else if (loginMode == LoginMode.QQ_PASSWORD) {
                AnalyticsTracker.trackEvent(activity, "setup_login", "qq_switch_to_auth_code");
                switchToQqAuthCode();
            }
        } else if (id == R.id.oauth_switch_mode) {
            if (loginMode == LoginMode.OAUTH) {
                AnalyticsTracker.trackEvent(activity, "setup_login", "oauth_switch_to_password");
                switchToOauthPassword();
            } else if (loginMode == LoginMode.OAUTH_PASSWORD) {
                AnalyticsTracker.trackEvent(activity, "setup_login", "oauth_switch_to_oauth");
                switchToOauth();
            }
        }
    }

    /**
     * Acts on the current mode. OAUTH needs an authenticator for the address, and if there is none
     * the mode falls back to NORMAL with an error toast. QQ_AUTH_CODE asks the host to verify the
     * address. The password-based modes submit when the form is valid, and otherwise show the
     * first failing check.
     */
    private void startLogin() {
        switch (loginMode) {
            case OAUTH: {
                final OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(email);
                if (authenticator == null) {
                    resetLoginMode();
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.gmail_authenticate_error_message_oauth_undefined);
                    break;
                }

                Runnable checkAndLogin = new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        host.loginWithToken(email, authenticator);
                    }
                };

                // An authenticator that is not initialized is checked in the background first, and
                // login then runs only if verifyOAuth reports success.
                if (!authenticator.isInitialized()) {
                    verifyOAuth(authenticator, checkAndLogin);
                } else {
                    checkAndLogin.run();
                }

                break;
            }
            case QQ_AUTH_CODE:
                AnalyticsTracker.trackEvent(activity, "setup_login", "qq_click_get_auth_code");
                // The button stays disabled until the host calls the runnable back, which prevents
                // repeated requests.
                nextButton.setEnabled(false);
                host.verifyThenRun(email, new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(true);
                    }
                });
                break;
            case NORMAL:
            case QQ_PASSWORD:
            case OAUTH_PASSWORD:
            default:
                if (formValid) {
                    submitLogin();
                } else if (emailField.getText().length() == 0) {
                    AnalyticsTracker.trackEvent(activity, "setup_login", "account_empty");
                    accountFormatError.setVisibility(View.VISIBLE);
                    accountFormatError.setText(R.string.empty_account_hint);
                    setEmailNormalColor();
                    hideLogo();
                    // suppressFocusError is set only when focus will really move. The focus change
                    // that follows clears the flag and leaves the error shown.
                    if (!emailField.hasFocus()) {
                        suppressFocusError = true;
                        emailField.requestFocus();
                    }
                    // For the first account the keyboard is not forced here. It comes up through
                    // the keyboard transition once the logo has hidden.
                    if (!host.isFirstAccount()) {
                        showKeyboard(emailField);
                    }
                } else if (!emailValid) {
                    AnalyticsTracker.trackEvent(activity, "setup_login", "email_invalid");
                    accountFormatError.setVisibility(View.VISIBLE);
                    accountFormatError.setText(R.string.invalid_account_format_hint);
                    setEmailErrorColor();
                    hideLogo();
                    if (!emailField.hasFocus()) {
                        suppressFocusError = true;
                        emailField.requestFocus();
                    }
                    if (!host.isFirstAccount()) {
                        showKeyboard(emailField);
                    }
                } else if (!passwordValid) {
                    AnalyticsTracker.trackEvent(activity, "setup_login", "password_empty");
                    accountFormatError.setVisibility(View.VISIBLE);
                    accountFormatError.setText(R.string.empty_password_hint);
                    hideLogo();
                    if (!passwordEditor.getEditText().hasFocus()) {
                        suppressFocusError = true;
                        passwordEditor.getEditText().requestFocus();
                    }
                    if (!host.isFirstAccount()) {
                        showKeyboard(passwordEditor.getEditText());
                    }
                }
                break;
        }
    }

    /**
     * Error state shows the email text in the hint colour. The email watcher's onTextChanged
     * restores the primary colour on the next edit.
     */
    private void setEmailErrorColor() {
        emailField.setTextColor(ThemeColors.getHintTextColor());
    }

    private void setEmailNormalColor() {
        emailField.setTextColor(ThemeColors.getPrimaryTextColor());
    }

    /**
     * Clears any error as soon as the user types. The icon is hidden on every change and reloaded
     * on focus loss. refreshValidation runs before autoSelectLoginMode because the latter reads
     * emailValid and email.
     */
    private TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (accountFormatError.getVisibility() == View.VISIBLE) {
                accountFormatError.setVisibility(View.GONE);
            }
            setEmailNormalColor();
        }

        @Override
        public void afterTextChanged(Editable s) {
            emailIconView.setVisibility(View.GONE);
            refreshValidation();
            autoSelectLoginMode();
        }
    };

    /**
     * Only the final text matters for the password, so validation runs once the edit is done.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshValidation();
        }
    };

    /**
     * Called by both watchers. checkEmailFormat also refreshes the email field. password comes
     * from getValue, while its validity is taken from the edit text.
     */
    private void refreshValidation() {
        emailValid = checkEmailFormat();
        passwordValid = CommonUtils.hasText(passwordEditor.getEditText());
        password = passwordEditor.getValue();
        formValid = emailValid && passwordValid;
    }

    private boolean checkEmailFormat() {
        // The trimmed value is stored here as a side effect, which is how email stays in step with
        // the field.
        email = emailField.getText().toString().trim();
        Matcher matcher = android.support.v4.util.PatternsCompat.EMAIL_ADDRESS.matcher(email);
        boolean valid = false;
        if(matcher.find() && matcher.start() == 0 && matcher.end() == email.length()) {
            String domain = EmailAddress.getDomain(email);
            FeatureSet featureSet = FeatureRegistry.getFeatureSet();
            valid = featureSet.isEnabledFor(domain);
        }
        return valid;
    }

    /**
     * On gain, or after back with ignoreFocusChange, the error is cleared unless suppressed. On
     * loss the icon is loaded, and unless suppressed the error is cleared for a valid address or
     * shown for an empty or malformed one.
     */
    private View.OnFocusChangeListener emailFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus || ignoreFocusChange) {
                if (suppressFocusError) {
                    suppressFocusError = false;
                } else {
                    accountFormatError.setVisibility(View.GONE);
                    setEmailNormalColor();
                }
            } else {
                loadEmailIcon();
                if (suppressFocusError) {
                    suppressFocusError = false;
                } else if (emailValid) {
                    accountFormatError.setVisibility(View.GONE);
                    setEmailNormalColor();
                } else {
                    accountFormatError.setVisibility(View.VISIBLE);
                    if (emailField.getText().length() == 0) {
                        accountFormatError.setText(R.string.empty_account_hint);
                    } else {
                        accountFormatError.setText(R.string.invalid_account_format_hint);
                    }
                    setEmailErrorColor();
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the window background set in onStart.
        activity.getWindow().setBackgroundDrawable(null);
        hideKeyboard();
    }

    private void openManualSetup() {
        hideKeyboard();
        // Hides the keyboard first, then hands the current values to the host's manual setup.
        host.loginManually(email, password);
    }

    /**
     * The host gets checkNetwork false only for OAUTH_PASSWORD. Every other mode that reaches here
     * asks for the network check.
     */
    private void submitLogin() {
        if (loginMode == LoginMode.QQ_PASSWORD) {
            AnalyticsTracker.trackEvent(activity, "setup_login", "qq_start_login");
        }
        hideKeyboard();
        boolean checkNetwork = loginMode != LoginMode.OAUTH_PASSWORD;
        host.login(email, password, checkNetwork);
    }

    /**
     * Only acts when the input method is active and one of the two fields has focus. Clearing
     * focus fires the email focus listener, and ignoreFocusChange and suppressFocusError are there
     * for that.
     */
    private void hideKeyboard() {
        if (inputMethodManager.isActive()) {
            View input = getFocusedInput();
            if (input != null) {
                input.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(
                        input.getWindowToken(),
                        /*flags*/ 0);
            }
        }
    }

    private void showKeyboard(View input) {
        // SHOW_FORCED keeps the keyboard up even though the request comes from code and not from a
        // user tap.
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Mode is not considered here: enter and done start login only when both email and password
     * pass refreshValidation.
     */
    private boolean canStartLogin() {
        return formValid;
    }

    /**
     * Without a valid email the icon is hidden. With one, the text passed the full-match pattern,
     * and index 1 of the split is used as the part after the sign to name the cached image.
     */
    private void loadEmailIcon() {
        if (!emailValid) {
            emailIconView.setVisibility(View.GONE);
        } else {
            String email = emailField.getText().toString().trim();
            String[] ids = EmailAddress.splitAtSign(email);
            String id = ImageCache.mailImageName(ids[1]);
            emailIconView.loadImage(id);
        }
    }

    /**
     * The fake action bar with its back view appears only for later accounts. The first-account
     * screen has no back bar.
     */
    private void updateFakeActionBar() {
        if (host.isFirstAccount()) {
            fakeActionBar.setVisibility(View.GONE);
        } else {
            fakeActionBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OAuth wins over QQ, and QQ wins over normal login. Being in either sub-mode of the chosen
     * family counts as a match, so a user in OAUTH_PASSWORD who keeps typing an OAuth-capable
     * address stays in the password sub-mode.
     */
    private void autoSelectLoginMode() {
        FeatureSet featureSet = FeatureRegistry.getFeatureSet();
        if (featureSet.isEnabled() && isOauthAvailable()) {
            if (loginMode != LoginMode.OAUTH && loginMode != LoginMode.OAUTH_PASSWORD) {
                switchToOauth();
            }
        } else if (featureSet.isDebuggable() && isQqEmail()) {
            if (loginMode != LoginMode.QQ_AUTH_CODE && loginMode != LoginMode.QQ_PASSWORD) {
                switchToQqAuthCode();
            }
        } else if (loginMode != LoginMode.NORMAL) {
            resetLoginMode();
        }
    }

    /**
     * The password field is about to be hidden, so focus moves back to the email field first.
     */
    private void switchToQqAuthCode() {
        loginMode = LoginMode.QQ_AUTH_CODE;
        if (passwordEditor.getEditText().hasFocus()) {
            emailField.requestFocus();
        }
        updateLoginModeViews();
    }

    /**
     * The views are updated first so the password field is visible before it asks for focus.
     */
    private void switchToQqPassword() {
        loginMode = LoginMode.QQ_PASSWORD;
        updateLoginModeViews();
        passwordEditor.getEditText().requestFocus();
    }

    /**
     * Reads the untrimmed field text, but emailValid must already be true.
     */
    private boolean isQqEmail() {
        String email =  emailField.getText().toString();
        return emailValid && SetupUtils.isQqEmail(email);
    }

    /**
     * Needs a valid email. The host can force OAuth, and otherwise OAuth applies only when the
     * address's authenticator is OAuth-only.
     */
    private boolean isOauthAvailable() {
        if (!emailValid) {
            return false;
        }

        if (host.isOauthAccount()) {
            return true;
        }

        OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(email);
        if (authenticator != null) {
            return authenticator.isOAuthOnly();
        }

        return false;
    }

    /**
     * An address with no authenticator still gets the password switch. An OAuth account from the
     * host never gets it.
     */
    private boolean shouldShowPasswordSwitch() {
        if (host.isOauthAccount()) {
            return false;
        }
        OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(email);
        return authenticator == null || authenticator.allowsPasswordLogin();
    }

    /**
     * updateLoginModeViews runs before verifyOAuth, so its reset of the button and spinner does
     * not undo the busy state that verifyOAuth sets up. Verification here has no follow-up action.
     * It only prepares the authenticator for startLogin.
     */
    private void switchToOauth() {
        loginMode = LoginMode.OAUTH;
        if (passwordEditor.getEditText().hasFocus()) {
            emailField.requestFocus();
        }
        updateLoginModeViews();

        OAuthAuthenticator authenticator = AccountLookup.findAuthenticator(email);
        if (authenticator != null) {
            if (!authenticator.isInitialized()) {
                verifyOAuth(authenticator, null);
            }
            authenticationTermView.setText(OAuthLoginActivity.getAuthenticateTerm(authenticator));
        }
        OAuthLoginActivity.warmUpCustomTabs(activity);
    }

    private void switchToOauthPassword() {
        loginMode = LoginMode.OAUTH_PASSWORD;
        updateLoginModeViews();
        passwordEditor.getEditText().requestFocus();
    }

    /**
     * The button is disabled and the spinner shown right after execute. onActivityPostExecute
     * later reverses both on the UI thread. The background step enables OAuth providers, then
     * checks the authenticator again, and a false result shows a toast instead of running the
     * callback.
     */
    private void verifyOAuth(final OAuthAuthenticator authenticator, final Runnable callback) {
        new ActivityTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... nothing) {
                OAuthProviderRegistry.getInstance().ensureOAuthEnabled();
                return authenticator.isInitialized();
            }

            @Override
            protected void onActivityPostExecute(Boolean initialized) {
                nextButton.setEnabled(true);
                nextButton.setText(R.string.start_login);
                loadingView.setSpinning(false);
                loadingView.setVisibility(View.GONE);
                if (!initialized) {
                    ToastManager.show(R.string.gmail_authenticate_error_message_oauth_unenabled);
                } else if (callback != null) {
                    callback.run();
                }
            }
        }.execute(activity);
        nextButton.setEnabled(false);
        nextButton.setText(null);
        loadingView.setSpinning(true);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Falls back to plain email and password login and redraws the views for it.
     */
    private void resetLoginMode() {
        loginMode = LoginMode.NORMAL;
        updateLoginModeViews();
    }

    /**
     * Derives every mode-specific view from loginMode alone, so it can be called after any switch.
     * It always re-enables the next button and hides the spinner.
     */
    private void updateLoginModeViews() {
        if (loginMode == LoginMode.NORMAL || loginMode == LoginMode.OAUTH_PASSWORD) {
            passwordEditor.getEditText().setHint(R.string.account_setup_basics_password_label);
            passwordEditor.setVisibility(View.VISIBLE);
            passwordSeparator.setVisibility(View.VISIBLE);
        } else if (loginMode == LoginMode.QQ_PASSWORD) {
            passwordEditor.getEditText().setHint(R.string.account_setup_qq_password_label);
            passwordEditor.setVisibility(View.VISIBLE);
            passwordSeparator.setVisibility(View.VISIBLE);
        } else {
            passwordEditor.setVisibility(View.GONE);
            passwordSeparator.setVisibility(View.GONE);
        }

        // Only QQ_AUTH_CODE labels the button as a request for an auth code. Every other mode uses
        // the start-login label.
        if (loginMode == LoginMode.QQ_AUTH_CODE) {
            nextButton.setText(R.string.account_setup_qq_get_auth_code);
        } else {
            nextButton.setText(R.string.start_login);
        }
        nextButton.setEnabled(true);
        loadingView.setVisibility(View.GONE);

        if (loginMode == LoginMode.OAUTH) {
            authenticationTermView.setVisibility(View.VISIBLE);
        } else {
            authenticationTermView.setVisibility(View.GONE);
        }
        if (loginMode == LoginMode.OAUTH) {
            if (shouldShowPasswordSwitch()) {
                oauthSwitchView.setText(R.string.account_setup_oauth_switch_password);
                oauthSwitchView.setVisibility(View.VISIBLE);
            } else {
                oauthSwitchView.setVisibility(View.GONE);
            }
        } else if (loginMode == LoginMode.OAUTH_PASSWORD) {
            oauthSwitchView.setText(R.string.account_setup_oauth_switch_oauth);
            oauthSwitchView.setVisibility(View.VISIBLE);
        } else {
            oauthSwitchView.setVisibility(View.GONE);
        }

        if (loginMode == LoginMode.QQ_PASSWORD) {
            qqHelpView.setVisibility(View.VISIBLE);
        } else {
            qqHelpView.setVisibility(View.GONE);
        }

        // The QQ switch link is centred in auth-code mode and right-aligned in password mode.
        // Passing 0 to addRule removes the rule that the other mode set.
        if (loginMode == LoginMode.QQ_AUTH_CODE) {
            qqSwitchView.setText(R.string.account_setup_qq_switch_password);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) qqSwitchView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            qqSwitchView.setLayoutParams(params);
            qqSwitchView.setVisibility(View.VISIBLE);
        } else if (loginMode == LoginMode.QQ_PASSWORD) {
            qqSwitchView.setText(R.string.account_setup_qq_get_auth_code);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) qqSwitchView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            qqSwitchView.setLayoutParams(params);
            qqSwitchView.setVisibility(View.VISIBLE);
        } else {
            qqSwitchView.setVisibility(View.GONE);
        }
    }

    /**
     * NORMAL is plain login. The OAUTH pair and the QQ pair each have a password sub-mode that
     * back and the switch links return from.
     */
    private enum LoginMode {
        NORMAL,
        OAUTH,
        OAUTH_PASSWORD,
        QQ_AUTH_CODE,
        QQ_PASSWORD,
    }
}
