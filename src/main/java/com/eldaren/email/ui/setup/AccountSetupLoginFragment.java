/*
 * Drives the first account-setup login screen, which takes an email and a password and sends them
 * to the host delegate to log in, to get an OAuth token, or to request a QQ auth code. Each edit
 * of the email runs validateInputs and then updateLoginMode, which picks one of four LoginMode
 * values from the address and shows or hides the password field, help link, mode switch link and
 * OAuth label to match. The email, password and validity flags are fields shared by the watchers,
 * the click and key handlers and attemptLogin, and onPause hands email and password to the host.
 * On a first setup, a LayoutTransition slides the logo out while the keyboard is up and brings it
 * back when the keyboard closes.
 */
package com.eldaren.email.ui.setup;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.context.Device;
import com.eldaren.email.oauth.GoogleOAuthAuthenticator;
import com.eldaren.email.oauth.OAuthOutlet;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.common.Utility;
import com.eldaren.email.utils.common.WebsiteAdviser;
import com.eldaren.email.utils.email.StatusBarUtil;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.webimage.WebImageSyncController;
import com.eldaren.email.widget.KeyboardStateAwarenessLayout;
import com.eldaren.email.widget.KeyboardStateAwarenessLayout.KeyBoardStateListener;
import com.eldaren.email.widget.LoadingView;
import com.eldaren.email.widget.PasswordEditView;
import com.eldaren.email.widget.webimage.WebImageView;

import java.util.regex.Matcher;

public class AccountSetupLoginFragment extends BaseFragment<AccountSetupLoginDelegate> implements View.OnClickListener{

    /**
     * Chooses what the button does and which controls show: NORMAL sends email and password, OAUTH
     * uses a token, QQ_AUTH_CODE asks the host for a code with the password field hidden, and
     * QQ_PASSWORD shows the password field with a code hint.
     */
    private static enum LoginMode {
        NORMAL,
        OAUTH,
        QQ_AUTH_CODE,
        QQ_PASSWORD;
    }
    // root layout
    KeyboardStateAwarenessLayout keyboardLayout;

    LinearLayout formContainer;
    private ViewGroup topContainer;
    private View footerView;
    private View backView;
    ImageView logoImage;
    Button nextButton;
    WebImageView providerIcon;
    LoadingView loadingView;
    TextView errorText;
    private TextView oauthText;
    private TextView qqHelpLink;
    private TextView switchModeLink;
    private View passwordContainer;
    View termsView;

    // dynamic margin view, for responsive layout
    private View topSpacer;

    // inputs
    AutoCompleteTextView emailInput;
    PasswordEditView passwordInput;
    private TextView summaryText;

    private InputMethodManager inputMethodManager;
    private LayoutTransition defaultTransition = new LayoutTransition();
    LayoutTransition keyboardTransition;

    /**
     * Set once a back press leaves in a non-QQ_PASSWORD mode, so the email focus listener does not
     * bring the logo back while the screen closes.
     */
    boolean backPressed = false;
    /**
     * These flags are only recomputed in validateInputs, so they hold whatever the inputs held at
     * the last text change.
     */
    private boolean passwordValid = false;
    boolean emailValid = false;
    private boolean allInputValid = false;
    boolean focusPending = false;
    private LoginMode loginMode = LoginMode.NORMAL;

    // current values of inputs
    String email = "";
    /**
     * Kept in step with the password field by validateInputs; onPause and the host calls read this
     * field, not the view.
     */
    private String password = "";

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit of the email clears a shown error and resets the red "invalid" colour that
            // attemptLogin may have set.
            if (errorText.getVisibility() == View.VISIBLE) {
                errorText.setVisibility(View.GONE);
            }
            markEmailValid();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // validateInputs must run before updateLoginMode, because the mode checks read the
            // email and emailValid fields that it refreshes.
            providerIcon.setVisibility(View.GONE);
            validateInputs();
            updateLoginMode();
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing a password also resets the email colour, so an invalid-email mark only lasts
            // until the next edit of either field.
            markEmailValid();
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInputs();
        }
    };

    public AccountSetupLoginFragment() {
		super();
		this.simpleName = "LOG";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Views are looked up on every inflation, so all view fields point at the newest root once
        // this method returns.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View root = inflater.inflate(R.layout.account_setup_basics, container, false);
        footerView = UiUtilities.findView(root, R.id.account_setup_footer);
        backView = UiUtilities.findView(root, R.id.account_setup_back);
        backView.setOnClickListener(this);
        logoImage = (ImageView) UiUtilities.findView(root, R.id.account_logo_container);
        formContainer = (LinearLayout) UiUtilities.findView(root, R.id.account_input_form_container);
        emailInput = (AutoCompleteTextView) UiUtilities.findView(root, R.id.account_email_address);
        summaryText = (TextView) UiUtilities.findView(root, R.id.account_summary);
        providerIcon = (WebImageView) UiUtilities.findView(root, R.id.account_provider_icon);
        // The provider icon only becomes visible once its image has loaded; a failed load keeps it
        // hidden.
        providerIcon.setCallBack(new WebImageView.ImageLoadCallBack() {
            @Override
            public void onLoadSuccess() {
                providerIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadFailed() {
                providerIcon.setVisibility(View.GONE);
            }

            @Override
            public void onTransform() {

            }
        });
        emailInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    UmengStatistics.trackEvent(activity, "setup_login", "key_enter_to_next");
                    // For an OAuth address there is no password to move to, so Next starts the
                    // login at once.
                    if (isOAuthEmail()) {
                        attemptLogin();
                    } else {
                        passwordInput.getEditText().requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        // AutoCompleteTextView treats a threshold of zero or below as one, so suggestions show
        // from the first typed character.
        emailInput.setThreshold(0);
        emailInput.addTextChangedListener(emailWatcher);
        emailInput.setOnFocusChangeListener(emailFocusListener);

        passwordContainer = UiUtilities.findView(root, R.id.password_container);
        oauthText = (TextView) UiUtilities.findView(root, R.id.oauth_summary_label);
        qqHelpLink = (TextView) UiUtilities.findView(root, R.id.qq_help_link);
        qqHelpLink.setOnClickListener(this);

        switchModeLink = (TextView) UiUtilities.findView(root, R.id.switch_mode_link);
        switchModeLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        switchModeLink.setOnClickListener(this); // switch between 'auth_code' and 'qq_password'

        passwordInput = (PasswordEditView) UiUtilities.findView(root, R.id.account_password);
        passwordInput.getEditText().setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UmengStatistics.trackEvent(activity, "setup_login", "key_enter_to_start");
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        passwordInput.getEditText().addTextChangedListener(passwordWatcher);
        emailInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UmengStatistics.trackEvent(activity, "setup_login", "click_account_list");
                // Reads whatever String tags the two inputs hold when a suggestion is picked; both
                // inputs are handed to the adapter below. A null email tag leaves the typed
                // address as it is.
                String newPassword = (String) passwordInput.getEditText().getTag();
                String newEmail = (String) emailInput.getTag();
                passwordInput.getEditText().setText(newPassword);
                if (null != newEmail) {
                    emailInput.setText(newEmail);
                    emailInput.setSelection(emailInput.getText().length());
                }
                validateInputs();
            }
        });
        AccountAutoCompleteAdapter autoCompleteAdapter = new AccountAutoCompleteAdapter(activity, emailInput, passwordInput);
        emailInput.setAdapter(autoCompleteAdapter);

        // In recovery mode the address is fixed, so the email field is disabled and a different
        // summary is shown.
        if (host.isRecoveryMode()) {
            emailInput.setEnabled(false);
            summaryText.setText(R.string.account_setup_recovery_basics_summary);
        } else {
            summaryText.setText(R.string.account_setup_basics_summary);
        }
        termsView = UiUtilities.findView(root, R.id.account_terms);
        termsView.setOnClickListener(this);
        keyboardLayout = (KeyboardStateAwarenessLayout) UiUtilities.findView(root, R.id.account_root);

		/** keyboardLayout touch handling */
        keyboardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once the logo is gone and the root already has focus, the touch passes on as
                // normal; otherwise it is consumed, the logo and terms are hidden on finger lift,
                // and the root takes focus.
                if (logoImage.getVisibility() == View.GONE && v.hasFocus()) {
                    return false;
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        hideLogoAndTerms();
                    }
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    return true;
                }
            }
        });
        topSpacer = UiUtilities.findView(root, R.id.account_top_spacer);
        topContainer = (ViewGroup) UiUtilities.findView(root, R.id.account_top_container);
        errorText = (TextView) UiUtilities.findView(root, R.id.account_error_text);
        loadingView = (LoadingView) UiUtilities.findView(root, R.id.loading_view);
        nextButton = (Button) UiUtilities.findView(root, R.id.account_next_button);
        nextButton.setOnClickListener(this);
        // Only a first setup gets the sliding logo transition; in other cases keyboardTransition
        // stays null and the terms link is hidden.
        if (host.isFirstAccountSetup()) {
            setupKeyboardTransition();
        } else {
            termsView.setVisibility(View.GONE);
        }
        updateFooterVisibility();

        // loginMode is an instance field and can already hold a non-normal value when the view is
        // inflated again, so that mode's view state is reapplied to the new views.
        switch (loginMode) {
            case OAUTH:
                switchToOAuthMode();
                break;
            case QQ_AUTH_CODE:
                switchToQqAuthCodeMode();
                break;
            case QQ_PASSWORD:
                switchToQqPasswordMode();
                break;
            default:
                break;
        }
        return root;
    }

    @Override
    public boolean handleBackPressed() {
        // In QQ_PASSWORD a back press returns to the auth-code mode and reports true; every other
        // mode marks backPressed, clears the error and the keyboard, and reports false.
        if (loginMode == LoginMode.QQ_PASSWORD) {
            UmengStatistics.trackEvent(activity, "setup_login", "qq_password_press_back");
            switchToQqAuthCodeMode();
            return true;
        } else {
            if (loginMode == LoginMode.QQ_AUTH_CODE) {
                UmengStatistics.trackEvent(activity, "setup_login", "qq_auth_code_press_back");
            }
            backPressed = true;
            errorText.setVisibility(View.GONE);
            hideKeyboard();
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button may have been left disabled while waiting for the host's auth-code callback,
        // so it is enabled again.
        if (loginMode == LoginMode.QQ_AUTH_CODE) {
            nextButton.setEnabled(true);
        }
        // Setting the saved text fires the watchers, which recompute validity and login mode from
        // the restored values.
        emailInput.setText(host.getSavedEmail());
        passwordInput.getEditText().setText(host.getSavedPassword());
        // The transitions are set here rather than at inflation, and only when none is present, so
        // an existing transition is not replaced.
        if (formContainer.getLayoutTransition() == null) {
            formContainer.setLayoutTransition(defaultTransition);
        }
        if (host.isFirstAccountSetup()) {
            hideKeyboard();
            logoImage.setTranslationY(0);
            logoImage.setVisibility(View.VISIBLE);
            if (keyboardLayout.getLayoutTransition() == null) {
                keyboardLayout.setLayoutTransition(keyboardTransition);
            }
        } else {
            emailInput.requestFocus();
            showKeyboard(emailInput);
        }

        // Setting the email text above can open the suggestion list, so it is closed again.
        emailInput.dismissDropDown();

        UmengStatistics.onPageStart(getActivity(), "Login");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved values are the fields last refreshed by validateInputs.
        host.saveCredentials(email, password);
        if (host.isFirstAccountSetup()) {
            hideKeyboard();
        }
        UmengStatistics.onPageStop(getActivity(), "Login");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Brings the logo and terms back once the keyboard has closed; posted from the keyboard state
     * listener.
     */
    Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            logoImage.setVisibility(View.VISIBLE);
            termsView.setVisibility(View.VISIBLE);
        }
    };

    private void setupKeyboardTransition() {
        // Despite its name this holds the screen height minus the status bar, the usable height.
        int statusBarHeight = UIEnvironmentUtils.getScreenHeight() - StatusBarUtil.getStatusBarHeight(activity);
        int logoHeight = logoImage.getLayoutParams().height;
        // Integer division; e.g. usable height 1860 and logo height 300 give ((930 - 300) / 2) =
        // 315, and the logo then slides 300 + 315 = 615 px up.
        int acceptDistance = ((statusBarHeight / 2) - logoHeight) / 2;
        int animationDistance = logoHeight + acceptDistance;
        topContainer.setMinimumHeight(acceptDistance);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, acceptDistance);
        topSpacer.setLayoutParams(layoutParams);
        // The out and in animators move the logo between its resting place and the same offset
        // above it, so disappear and appear mirror each other.
        ObjectAnimator moveAnimOut = ObjectAnimator.ofFloat(logoImage, "translationY", 0, -animationDistance);
        ObjectAnimator moveAnimIn = ObjectAnimator.ofFloat(logoImage, "translationY", -animationDistance, 0);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        moveAnimIn.setInterpolator(interpolator);
        moveAnimOut.setInterpolator(interpolator);

        keyboardTransition = new LayoutTransition();
        keyboardTransition.setInterpolator(LayoutTransition.CHANGE_APPEARING, interpolator);
        keyboardTransition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, interpolator);
        keyboardTransition.setAnimator(LayoutTransition.DISAPPEARING, moveAnimOut);
        keyboardTransition.setAnimator(LayoutTransition.APPEARING, moveAnimIn);

        keyboardLayout.setKeyBoardStateListener(new KeyBoardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean keyboardActive) {
                // A pending restore is cancelled on every keyboard change, so a quick close then
                // reopen does not bring the logo back while the keyboard is up.
                keyboardLayout.removeCallbacks(hideKeyboardRunnable);
                if (!keyboardActive) {
                    // A 100 ms delay is used on devices where Device.isHuawei() holds, and none
                    // elsewhere.
                    int delayMillis = Device.isHuawei() ? 100 : 0;
                    keyboardLayout.postDelayed(hideKeyboardRunnable, delayMillis);
                }
            }
        });

        keyboardTransition.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        keyboardTransition.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
        keyboardTransition.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        keyboardTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        keyboardTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // The keyboard is shown only after the form has finished moving up, and only for
                // the input that has focus.
                if (view == formContainer && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    View focus = getFocusedInput();
                    showKeyboard(focus);
                }
            }
        });

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (logoImage.getVisibility() == View.GONE && v.hasFocus()) {
                    return false;
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        hideLogoAndTerms();
                    }
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    return true;
                }
            }
        };
        // Both inputs get the same rule as the root: the first tap hides the logo and takes focus,
        // later taps behave as normal.
        emailInput.setOnTouchListener(touchListener);
        passwordInput.getEditText().setOnTouchListener(touchListener);
    }

    final void hideLogoAndTerms() {
        if (keyboardTransition != null) {
            // Records the logo's current translation as the animation start, so the slide-out
            // starts from where the logo is now.
            keyboardTransition.getAnimator(LayoutTransition.DISAPPEARING).setupStartValues();
        }
        logoImage.setVisibility(View.GONE);
        termsView.setVisibility(View.GONE);
    }

    final View getFocusedInput() {
        // Returns the email field, else the password's inner EditText, else null when neither has
        // focus.
        return emailInput.hasFocus() ? emailInput : (passwordInput.getEditText().hasFocus() ? passwordInput.getEditText() : null);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        boolean action = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // no manual setup dialog for Google accounts
            if (GoogleOAuthAuthenticator.getInstance().getEmailAddress().equalsIgnoreCase(Address.getDomain(email))) {
                return action;
            }

            // The MENU key offers a manual setup dialog; confirming it hands the current email and
            // password to the host.
            action = true;
            UmengStatistics.trackEvent(activity, "setup_login", "key_menu_to_manual_setup");
            String message = getResources().getString(R.string.account_setup_login_manual_setup_msg);
            DialogCallback callback = new DialogCallback() {
                @Override
                public void onConfirm() {
                    onManualSetupConfirmed();
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onDismiss() {

                }
            };
            InformationDialog.show(activity, null, callback, message, true, true).display();
            hideKeyboard();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // ENTER only starts a login when both inputs were valid at the last validation;
            // otherwise the key is not reported as handled.
            if (canStart()) {
                action = true;
                UmengStatistics.trackEvent(activity, "setup_login", "key_enter_to_start");
                startLogin();
            }
        }
        return action;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.account_terms) {
            UmengStatistics.trackEvent(activity, "setup_login", "click_term");
            // The address is the current site base URL with the privacy path string appended.
            Uri address = Uri.parse(WebsiteAdviser.getInstance().getCurrentUrl() + getString(R.string.privacy_policy_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, address);
            startActivity(intent);
        } else if (id == R.id.account_next_button) {
            UmengStatistics.trackEvent(activity, "setup_login", "click_start");
            attemptLogin();

        } else if (id == R.id.account_setup_back) {
            UmengStatistics.trackEvent(activity, "setup_login", "click_home_to_back");
            activity.onBackPressed();

        } else if (id == R.id.account_logo_container) {
            // clicks on the logo are ignored
        } else if (id == R.id.qq_help_link) {
            UmengStatistics.trackEvent(activity, "setup_login", "qq_click_help");
            host.showQqHelp(email, password);
        } else if (id == R.id.switch_mode_link) {
            // The link toggles between the two QQ modes; in other modes a click does nothing.
            if (loginMode == LoginMode.QQ_AUTH_CODE) {
                UmengStatistics.trackEvent(activity, "setup_login", "qq_switch_to_password");
                switchToQqPasswordMode();
            } else if (loginMode == LoginMode.QQ_PASSWORD) {
                UmengStatistics.trackEvent(activity, "setup_login", "qq_switch_to_auth_code");
                switchToQqAuthCodeMode();
            }
        }
    }

    private void attemptLogin() {
        switch (loginMode) {
            case OAUTH:
                // With no authenticator for this address, the screen falls back to the normal
                // password mode and shows a toast.
                IOAuthAuthenticator oauth = OAuthOutlet.findByEmailAddress(email);
                if ( null == oauth) {
					switchToNormalMode();
                    ToastManager.showIconToastResource(R.drawable.web_browser_sad, R.string.account_setup_initialize_oauth_failed);
                    break;
                }
                Runnable onTokenUpdated = new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        host.loginWithOAuth(email);
                    }
                };
                // An unauthorized authenticator is renewed first, and the host login runs only if
                // renewal leaves it authorized; an authorized one logs in at once.
                if (!oauth.isAuthorized()) {
                    startOAuth(oauth, onTokenUpdated);
                } else {
                    onTokenUpdated.run();
                }
                break;
            case QQ_AUTH_CODE:
                UmengStatistics.trackEvent(activity, "setup_login", "qq_click_get_auth_code");
                // The button stays disabled until the host runs the callback, so one press gives
                // one code request.
                nextButton.setEnabled(false);
                host.requestAuthCode(email, new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(true);
                    }
                });
                break;
            default:
                // Errors are checked in order: empty field, then invalid address, then empty
                // password. An email of only spaces is not empty here but trims to "", so it gets
                // the invalid-address error.
                if (allInputValid) {
                    startLogin();
                } else if (emailInput.getText().length() == 0) {
                    UmengStatistics.trackEvent(activity, "setup_login", "account_empty");
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.account_setup_empty_account_error);
                    markEmailValid();
                    hideLogoAndTerms();
                    if (!emailInput.hasFocus()) {
                        focusPending = true;
                        emailInput.requestFocus();
                    }
                    if (!host.isFirstAccountSetup()) {
                        showKeyboard(emailInput);
                    }
                } else if (!emailValid) {
                    UmengStatistics.trackEvent(activity, "setup_login", "email_invalid");
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.account_setup_invalid_account_error);
                    markEmailInvalid();
                    hideLogoAndTerms();
                    if (!emailInput.hasFocus()) {
                        focusPending = true;
                        emailInput.requestFocus();
                    }
                    if (!host.isFirstAccountSetup()) {
                        showKeyboard(emailInput);
                    }
                } else if (!passwordValid) {
                    UmengStatistics.trackEvent(activity, "setup_login", "password_empty");
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.account_setup_empty_password_error);
                    hideLogoAndTerms();
                    if (!passwordInput.getEditText().hasFocus()) {
                        focusPending = true;
                        passwordInput.getEditText().requestFocus();
                    }
                    if (!host.isFirstAccountSetup()) {
                        showKeyboard(passwordInput.getEditText());
                    }
                }
                break;
        }
    }

    final void markEmailInvalid() {
        emailInput.setTextColor(ContextCompat.getColor(activity, R.color.email_invalid_color));
    }

    final void markEmailValid() {
        emailInput.setTextColor(ContextCompat.getColor(activity, R.color.text_action_color));
    }

    final void validateInputs() {
        // Also refreshes the email field through isEmailValid, so the order here feeds the flags
        // and fields read later.
        emailValid = isEmailValid();
        passwordValid = Utility.hasText(passwordInput.getEditText());
        // The stored password comes from getValue while validity is judged by Utility.hasText on
        // the inner EditText.
        password = passwordInput.getValue();
        allInputValid = emailValid && passwordValid;
    }

    /**
     * Stores the trimmed input as the email and checks whether it is a valid email address.
     */
    private boolean isEmailValid() {
        // The field is set from the trimmed text before matching, even when the address turns out
        // invalid.
        email = emailInput.getText().toString().trim();
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
        return matcher.find() && matcher.start() == 0 && matcher.end() == email.length();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the white window background that onStart sets.
        activity.getWindow().setBackgroundDrawable(null);
        hideKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarUtil.setStatusBarColor(activity, ContextCompat.getColor(activity, R.color.white));
        // requestApplyInsets exists from API 21, hence the version check.
        if (null != getView() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getView().requestApplyInsets();
        }
        // The window background is white while the screen is shown and cleared in onStop.
        activity.getWindow().setBackgroundDrawableResource(R.color.white);
        if (host.isFirstAccountSetup()) {
            hideKeyboard();
        } else {
            showKeyboard(emailInput);
        }
    }

    final void onManualSetupConfirmed() {
        hideKeyboard();
        host.startManualSetup(email, password);
    }

    final void startLogin() {
        if (loginMode == LoginMode.QQ_PASSWORD) {
            UmengStatistics.trackEvent(activity, "setup_login", "qq_start_login");
        }
        // The keyboard is hidden before the host gets the credentials.
        hideKeyboard();

        host.login(email, password);
    }

    final void hideKeyboard() {
        // Focus is cleared before the keyboard is hidden, and nothing happens if neither input has
        // focus.
        if (inputMethodManager.isActive()) {
            View focus = getFocusedInput();
            if(null != focus){
                focus.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    private void showKeyboard(View focus) {
        // SHOW_FORCED asks the input method to show even when the user did not ask for it
        // directly.
        inputMethodManager.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
    }

    private View.OnFocusChangeListener emailFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the QQ_AUTH_CODE layout reacts to email focus changes.
            if (loginMode != LoginMode.QQ_AUTH_CODE) {
                return;
            }
            if (hasFocus) {
                logoImage.setVisibility(View.GONE);
                qqHelpLink.setVisibility(View.GONE);
                switchModeLink.setVisibility(View.VISIBLE);
            } else {
                // The logo and help link return only when nothing on the screen has focus and the
                // screen is not closing after a back press.
                View focus = getView().findFocus();
                if (null == focus && !backPressed) {
                    logoImage.setVisibility(View.VISIBLE);
                    qqHelpLink.setVisibility(View.VISIBLE);
                    switchModeLink.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    final boolean canStart() {
        return allInputValid;
    }

    final void loadProviderIcon() {
        if (emailValid) {
            // emailValid ensures the trimmed text splits into local part and domain; the icon URL
            // is built from the domain at index 1.
            String domain = Address.splitLocalAndDomain(emailInput.getText().toString().trim())[1];
            String url = WebImageSyncController.getIconUrl(domain);
            providerIcon.loadImage(url);
        } else {
            providerIcon.setVisibility(View.GONE);
        }
    }

    private void updateFooterVisibility() {
        if (host.isFirstAccountSetup()) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    final void updateLoginMode() {
        if (isOAuthEmail()) {
            // Checking the current mode first keeps each keystroke from starting another OAuth
            // renewal.
            if (loginMode != LoginMode.OAUTH) {
                switchToOAuthMode();
            }
        } else if (isQqEmail()) {
            // A QQ address stays in QQ_PASSWORD once chosen; from any other mode it goes to
            // QQ_AUTH_CODE.
            if (loginMode != LoginMode.QQ_PASSWORD) {
                switchToQqAuthCodeMode();
            }
        } else {
            // Runs on every edit of a plain address, resetting hint, controls, button and spinner
            // each time.
            switchToNormalMode();
        }
    }

    private void switchToQqAuthCodeMode() {
        loginMode = LoginMode.QQ_AUTH_CODE;
        // Focus moves to the email field before the password field is hidden.
        if (passwordInput.getEditText().hasFocus()) {
            emailInput.requestFocus();
        }
        passwordInput.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        nextButton.setText(R.string.account_operation_get_auth_code);
        qqHelpLink.setVisibility(View.GONE);
        switchModeLink.setText(R.string.account_operation_use_password);
        // The link is centred under the form in this mode and right-aligned in QQ_PASSWORD.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) switchModeLink.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        switchModeLink.setLayoutParams(layoutParams);
        switchModeLink.setVisibility(View.VISIBLE);
    }

    private void switchToQqPasswordMode() {
        loginMode = LoginMode.QQ_PASSWORD;
        // The password field takes an auth code in this mode, so it gets a code hint;
        // switchToNormalMode sets the normal hint back.
        passwordInput.getEditText().setHint(R.string.account_setup_qq_vip_auth_code_hint);
        passwordInput.setVisibility(View.VISIBLE);
        passwordInput.getEditText().requestFocus();
        passwordContainer.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.action_sign_in);
        qqHelpLink.setVisibility(View.VISIBLE);
        switchModeLink.setText(R.string.account_operation_get_auth_code);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) switchModeLink.getLayoutParams();
        layoutParams.gravity = Gravity.RIGHT;
        switchModeLink.setLayoutParams(layoutParams);
        switchModeLink.setVisibility(View.VISIBLE);
    }

    private boolean isQqEmail() {
        String emailText = emailInput.getText().toString();
        // Only addresses that passed validation can count as QQ addresses.
        return emailValid && AccountSettingsUtils.isQqAddress(emailText);
    }

    private boolean isOAuthEmail() {
        if (!emailValid) {
            return false;
        }
        // A host-forced OAuth makes any valid address an OAuth address; otherwise it depends on a
        // matching authenticator being enabled.
        boolean isOAuthEmail = host.isOAuthForced();
        if (!isOAuthEmail) {
            IOAuthAuthenticator oauth = OAuthOutlet.findByEmailAddress(email);
            if (null != oauth) {
                isOAuthEmail = oauth.isEnabled();
            }
        }
        return isOAuthEmail;
    }

    private void switchToOAuthMode() {
        IOAuthAuthenticator oauth = OAuthOutlet.findByEmailAddress(email);
        if (null != oauth) {
            // Renewal starts as soon as an unauthorized address is recognised, with no follow-up
            // action.
            if (!oauth.isAuthorized()) {
                startOAuth(oauth, null);
            }
            if (oauth instanceof GoogleOAuthAuthenticator) {
                ((GoogleOAuthAuthenticator) oauth).preloadLoginPage(getActivity());
            }
            oauthText.setText(oauth.getReadTimeout());
        }
        // The mode becomes OAUTH even with no authenticator found; attemptLogin then sends the
        // screen back to normal mode.
        loginMode = LoginMode.OAUTH;
        passwordInput.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        oauthText.setVisibility(View.VISIBLE);
    }

    private void startOAuth(IOAuthAuthenticator oauth, final Runnable doOnTokenUpdated) {
        new AsyncTaskEx<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs in doInBackground, away from the UI; the view changes all happen in
                // onPostExecute or in this method after the task is started.
                oauth.renew();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loadingView.setVisibility(View.GONE);
                nextButton.setEnabled(true);
                nextButton.setText(R.string.action_update);

                // The follow-up action runs only when one was given and the renewal left the
                // authenticator authorized.
                if (null != doOnTokenUpdated && oauth.isAuthorized()) {
                    doOnTokenUpdated.run();
                }
            }
        }.executeOn(activity);
        // The button is disabled and blanked and the spinner shown when the task starts;
        // onPostExecute reverses this and sets the button text to the update label.
        nextButton.setEnabled(false);
        nextButton.setText(null);
        loadingView.setAnimating(true);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void switchToNormalMode() {
        loginMode = LoginMode.NORMAL;
        passwordInput.getEditText().setHint(R.string.account_setup_basics_password_hint);
        passwordInput.setVisibility(View.VISIBLE);
        passwordContainer.setVisibility(View.VISIBLE);
        oauthText.setVisibility(View.GONE);
        // Also clears any disabled button or spinner left by an OAuth renewal or an auth-code
        // request.
        nextButton.setEnabled(true);
        nextButton.setText(R.string.action_sign_in);
        loadingView.setVisibility(View.GONE);
        qqHelpLink.setVisibility(View.GONE);
        switchModeLink.setVisibility(View.GONE);
    }
}
