/*
 * Enables a mail protocol on a QQ account by driving a verification page in a second, transparent
 * WebView and showing its verification image in a visible one. onActivityCreated builds a
 * QqWebVerifier for the host's protocol type, inserts its WebView behind the other children, and
 * loads the page for the account email; the verifier then calls back through protocolCallback.
 * onVerifyCode shows the image URL, the user types the code, and submitVerifyCode hands it to the
 * verifier. The verifier's callbacks either report success or failure to the host or reset the
 * form for another try. Each user step is also recorded through AnalyticsTracker under qq_setup.
 */
package com.eldaren.email.ui.setup.qq;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.LoadingView;

public class QQEnableProtocolFragment extends BaseFragment<QQEnableProtocolFragment.EnableProtocolHost> implements View.OnClickListener {

    /**
     * isPasswordExpired only selects which back event is tracked; onProtocolFailed is called for a
     * load error in either WebView.
     */
    public interface EnableProtocolHost {
        String getAccountEmail();
        boolean isPasswordExpired();
        QqWebVerifier.ProtocolType getProtocolConfig();
        void onProtocolAccepted();
        void onProtocolFailed();
    }

    private WebView webView;
    /**
     * Created in onActivityCreated, so submitVerifyCode depends on that having run.
     */
    private QqWebVerifier protocolWebHelper;
    private TextView errorHint;
    private Button nextButton;
    private EditText verifyCodeInput;
    private LoadingView loadingView;
    private ViewGroup rootContainer;

    public QQEnableProtocolFragment() {
        className = "QEP";
        // The instance is kept across configuration changes, but views are still rebuilt;
        // onDestroyView destroys both WebViews and onActivityCreated builds a new verifier.
        setRetainInstance(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.qq_open_protocol_fragment, container, false);
        rootContainer =  (ViewGroup) ViewUtils.findChildView(root, R.id.root_container);

        errorHint = (TextView) ViewUtils.findChildView(root, R.id.error_hint);
        View backButton = ViewUtils.findChildView(root, R.id.home_as_back);
        webView = (WebView) ViewUtils.findChildView(root, R.id.verify_image);
        verifyCodeInput = (EditText) ViewUtils.findChildView(root, R.id.verify_code);
        TextView reload = (TextView) ViewUtils.findChildView(root, R.id.reload_image);
        nextButton = (Button) ViewUtils.findChildView(root, R.id.next);
        loadingView = (LoadingView) ViewUtils.findChildView(root, R.id.loading_view);

        backButton.setOnClickListener(this);
        reload.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        reload.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        verifyCodeInput.addTextChangedListener(textWatcher);
        // The keyboard's done action submits the same way as the next button; other actions fall
        // through to default handling.
        verifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    submitVerifyCode();
                    return true;
                }
                return false;
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String email = host.getAccountEmail();
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Logger2.d("QQEnableProtocolFragment", String.format("VerifyCodeImageError, code:%d, %s", errorCode,description));
                        host.onProtocolFailed();
                    }
                }
        );

        protocolWebHelper = new QqWebVerifier(getContext(), host.getProtocolConfig());
        WebView helperWebView = protocolWebHelper.getWebView();
        // The helper view loads no images and is fully transparent; it only runs the page, while
        // this fragment's own WebView shows the image.
        helperWebView.getSettings().setBlockNetworkImage(true);
        helperWebView.setAlpha(0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts it first in the container, so the later children draw over it.
        rootContainer.addView(helperWebView, 0, lp);
        protocolWebHelper.loadPage(email, protocolCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtils.setActionBarVisible(activity, false);
        // Each start hides the action bar and puts focus and the keyboard on the code field.
        ViewUtils.focusAndShowKeyboard(verifyCodeInput);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(activity, "QQEnableProtocol");
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the base pause runs.
        ViewUtils.hideKeyboard(verifyCodeInput);
        AnalyticsTracker.onPageStop(activity, "QQEnableProtocol");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Both WebViews are destroyed here; a new verifier is built when the view is created
        // again.
        if(protocolWebHelper != null) {
            protocolWebHelper.destroy();
        }
        if(webView != null) {
            webView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if(id == R.id.next) {
            submitVerifyCode();
        } else if(id  == R.id.home_as_back) {
            activity.onBackPressed();
        } else if(id == R.id.reload_image) {
            onSubmit("enable_protocol_reload_image");
            reloadVerifyImage();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Only the tracked event name depends on the expiry flag; the back handling itself is the
        // base class's.
        if (host.isPasswordExpired()) {
            onSubmit("pwd_expired_enable_protocol_back");
        } else {
            onSubmit("enable_protocol_back");
        }
        return super.handleBackPressed();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing hides the error; INVISIBLE keeps its layout space, so the form does not
            // shift.
            if(errorHint.getVisibility() == View.VISIBLE) {
                errorHint.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private QqWebVerifier.VerifierCallback protocolCallback = new QqWebVerifier.VerifierCallback() {

        @Override
        public void onVerifyCode(String imageUrl) {
            // The URL loaded here is what reloadVerifyImage later reads back through getUrl.
            webView.loadUrl(imageUrl);
        }

        @Override
        public void onWrongCode() {
            onSubmit("enable_protocol_wrong_code");
            // Undoes the loading state set by submitVerifyCode, restores the button text, clears
            // the code, shows the error and requests a fresh image.
            loadingView.setVisibility(View.GONE);
            loadingView.setSpinning(false);
            nextButton.setText(R.string.start_login);

            verifyCodeInput.setText("");
            errorHint.setText(R.string.account_setup_qq_verify_code_wrong);
            errorHint.setVisibility(View.VISIBLE);
            ViewUtils.focusAndShowKeyboard(verifyCodeInput);
            reloadVerifyImage();
        }

        @Override
        public void onProtocolEnabled() {
            host.onProtocolAccepted();
        }

        @Override
        public void onNetworkError(int errorCode, String description) {
            Logger2.d("QQEnableProtocolFragment", String.format("EnWebPageError, code:%d, %s", errorCode,description));
            host.onProtocolFailed();
        }
    };

    private void submitVerifyCode() {
        String verifyCode = verifyCodeInput.getText().toString();
        // An empty code never reaches the verifier; only the hint is shown.
        if (TextUtils.isEmpty(verifyCode)) {
            errorHint.setText(R.string.account_setup_qq_verify_code_empty);
            errorHint.setVisibility(View.VISIBLE);
        } else {
            onSubmit("enable_protocol_start");
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setSpinning(true);
            // The button text is cleared while the spinner shows; onWrongCode puts the start_login
            // text back.
            nextButton.setText("");
            protocolWebHelper.submitVerifyCode(verifyCode);
        }
    }

    private void reloadVerifyImage() {
        String url = webView.getUrl();
        // Loading about:blank first makes the second loadUrl a new navigation, so the same image
        // URL is fetched again.
        webView.loadUrl("about:blank");
        webView.loadUrl(url);
    }

    private void onSubmit(String event) {
        // Records one analytics event in the qq_setup category; it submits nothing.
        AnalyticsTracker.trackEvent(activity, "qq_setup", event);
    }
}
