/*
 * Asks whether to trust a server certificate chain that failed verification, and reports the
 * choice. createTrustIntent packs the chain, host name and reason code from a
 * CertificateVerifyException into extras. resolveIntent or restoreState reads them back, and
 * saveState writes the same keys. initFragment opens a dialog: trusting stores the chain for the
 * host through AppKeyStoreManager and finishes with result 2; details switches the transparent
 * window to a screen hosting CertificateTrustFragment; the neutral case finishes with result 1.
 * The fragment reports its choice through the same TrustDecisionListener methods.
 */
package com.eldaren.email.ui.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.DistinguishedNameParser;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.helper.CertificateHolder;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.contact.StatusBarHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class TrustCertificateActivity extends BaseActivity implements CertificateTrustFragment.TrustDecisionListener{

    private CertificateHolder certificateHolder;
    private String certificateAlias;
    private String hostname;
    private int exceptionReason;
    private int trustFlag = 0;
    /**
     * Holds the parsed subject of the first certificate, keyed by attribute name such as "CN". It
     * starts empty, so buildTrustMessage works when there are no certificates.
     */
    private Map<String, String> subjectFields = new HashMap<>();


    public TrustCertificateActivity(){
        className = "TRU";
    }

    /**
     * Returns null when the exception carries no certificates, so callers must check before
     * starting it. The certificate dump is logged only when Logger2.disabled is false.
     */
    public static Intent createTrustIntent(Context context, CertificateVerifyException exception){
        Intent intent = new Intent(context, TrustCertificateActivity.class);
        X509Certificate[] certificates = exception.getCertificates();
        if(certificates == null || certificates.length == 0){
            intent = null;
        }else{
            CertificateHolder certificateContainer = new CertificateHolder(certificates);
            intent.putExtra("com.eldaren.email.eas.http.trust.cert.array", certificateContainer);
            intent.putExtra("com.eldaren.email.eas.http.trust.hostname", exception.getServerName());
            intent.putExtra("com.eldaren.email.eas.http.trust.exceptionReason", exception.getReasonCode());
            intent.putExtra("activityTrack", Breadcrumb.forContext(context));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            if(!Logger2.disabled){
                Logger2.debug("JadeMail", buildCertificateInfo(exception));
            }
        }
        return intent;
    }

    /**
     * The notification type is added only to a non-null intent; resolveIntent later passes it to
     * NotificationCenter.
     */
    public static Intent createTrustIntentWithType(Context context, CertificateVerifyException exception, String notificationType){
        Intent intent = createTrustIntent(context, exception);
        if(intent != null){
            intent.putExtra("NOTIFICATION_TYPE", notificationType);
        }
        return intent;
    }

    /**
     * Starts with the cause's message, if any, then adds one block per certificate: subject, MD5
     * and SHA-1 fingerprints, and issuer. Each block is preceded by a blank line.
     */
    public static String buildCertificateInfo(CertificateVerifyException exception){
        StringBuilder builder = new StringBuilder();
        Throwable cause = exception.getCause();
        if(cause != null){
            builder.append(cause.getLocalizedMessage());
        }
        X509Certificate[] certificates = exception.getCertificates();
        if(certificates != null){
            for(X509Certificate certificate : certificates) {
                builder.append("\n\n");
                builder.append(certificate.getSubjectDN().toString());
                builder.append("\nMD5: ");
                builder.append(TrustCertificateActivity.certificateDigest(certificate, "MD5"));
                builder.append("\nSHA1: ");
                builder.append(TrustCertificateActivity.certificateDigest(certificate, "SHA-1"));
                builder.append("\nSigned by: ");
                builder.append(certificate.getIssuerDN().toString());
            }
        }
        return builder.toString();
    }

    // Formats the bytes as colon-separated lowercase hex pairs.
    private static String toHexString(byte[] bytes){
        // For example, bytes {0x0a, -1} give "0a:ff", because %02x formats a negative byte as its
        // unsigned value. An empty array gives "".
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<bytes.length; i++){
            String hex = String.format("%02x", bytes[i]);
            builder.append(hex);
            if(i < bytes.length -1){
                builder.append(":");
            }
        }
        return builder.toString();
    }

    /**
     * Hashes the certificate's encoded form. On an encoding or algorithm failure, the exception
     * message is returned in place of the hex, so buildCertificateInfo still produces text.
     */
    private static String certificateDigest(X509Certificate certificate, String algorithm){
        String result;
        try {
            MessageDigest digester = MessageDigest.getInstance(algorithm);
            digester.update(certificate.getEncoded());
            byte[] digest = digester.digest();
            result = toHexString(digest);
        } catch (CertificateEncodingException e) {
            result = e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            result = e.getMessage();
        }
        return result;
    }

    @Override
    protected void inflateLayout() {
        if(getWindow() != null) {
            // A transparent background lets only the dialog show over the previous screen until
            // the details layout is set.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    protected void resolveIntent(Intent intent) {
        certificateHolder = (CertificateHolder) intent.getSerializableExtra("com.eldaren.email.eas.http.trust.cert.array");
        hostname = intent.getStringExtra("com.eldaren.email.eas.http.trust.hostname");
        exceptionReason = intent.getIntExtra("com.eldaren.email.eas.http.trust.exceptionReason", 0);
        String notificationType = intent.getStringExtra("NOTIFICATION_TYPE");
        if(!TextUtils.isEmpty(notificationType)){
            NotificationCenter.getInstance().handleNotificationClick(notificationType);
        }
        trustFlag = intent.getIntExtra("com.eldaren.email.eas.http.trust.flag", 0);
        certificateAlias = intent.getStringExtra("certificate_alias_in_key_store");

        loadSubjectFields();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        certificateHolder = (CertificateHolder) savedInstanceState.getSerializable("com.eldaren.email.eas.http.trust.cert.array");
        // Unlike resolveIntent, a missing host name becomes "" here rather than null.
        hostname = savedInstanceState.getString("com.eldaren.email.eas.http.trust.hostname", "");
        exceptionReason = savedInstanceState.getInt("com.eldaren.email.eas.http.trust.exceptionReason");
        trustFlag = savedInstanceState.getInt("com.eldaren.email.eas.http.trust.flag");
        certificateAlias = savedInstanceState.getString("certificate_alias_in_key_store");

        loadSubjectFields();
    }

    private void loadSubjectFields(){
        // Only the certificate at index 0 is parsed; with no certificates, subjectFields keeps its
        // previous value.
        if(certificateHolder != null){
            X509Certificate[] certificates = certificateHolder.getCertificates();
            if(certificates != null && certificates.length > 0){
                subjectFields = DistinguishedNameParser.parseDnPrincipal(certificates[0].getSubjectDN());
            }
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // These keys must match the ones restoreState reads.
        savedInstanceState.putSerializable("com.eldaren.email.eas.http.trust.cert.array", certificateHolder);
        savedInstanceState.putString("com.eldaren.email.eas.http.trust.hostname", hostname);
        savedInstanceState.putInt("com.eldaren.email.eas.http.trust.exceptionReason", exceptionReason);
        savedInstanceState.putInt("com.eldaren.email.eas.http.trust.flag", trustFlag);
        savedInstanceState.putString("certificate_alias_in_key_store", certificateAlias);
    }


    /**
     * For subject "CN=server01", this gives the prompt, a newline and "server01 ?". Without a CN,
     * the second line is just " ?".
     */
    private String buildTrustMessage(){
        String prompt = getResources().getString(R.string.cert_trust_msg);
        String CN = null;
        if(subjectFields != null){
            CN = subjectFields.get("CN");
        }

        return String.format("%s\n%s ?", prompt, CN == null ? "" : CN);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs every time the activity resumes, so the certificate notification is gone while the
        // question is shown.
        NotificationCenter.getInstance().cancelCertificateNotification();
    }

    @Override
    protected void setStatusBarColor(){
        StatusBarHelper.setTranslucent(this, false);
    }

    /**
     * Every button branch logs the page stop before acting, and the page start is logged after the
     * dialog is shown. Touching outside does not cancel the dialog.
     */
    private void showTrustDialog(){
        AnalyticsTracker.trackEvent(this, "setup_login_process", "dlg_certificate_not_trust_with_cert_show");

        // Positive trusts the certificate, negative shows its details, neutral goes back.
        BaseDialog.DialogClickListener dialogClickListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AnalyticsTracker.onPageStop(TrustCertificateActivity.this, "CertificateServerRequester");
                        AnalyticsTracker.trackEvent(TrustCertificateActivity.this, "setup_login_process", "dlg_certificate_not_trust_with_cert_click_trust");
                        onTrustAccepted();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        AnalyticsTracker.onPageStop(TrustCertificateActivity.this, "CertificateServerRequester");
                        AnalyticsTracker.trackEvent(TrustCertificateActivity.this, "setup_login_process", "dlg_certificate_not_trust_with_cert_click_details");
                        showCertificateDetails();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        AnalyticsTracker.onPageStop(TrustCertificateActivity.this, "CertificateServerRequester");
                        AnalyticsTracker.trackEvent(TrustCertificateActivity.this, "setup_login_process", "dlg_certificate_not_trust_with_cert_back");
                        onTrustDenied();
                        break;
                }
            }
        };

        String content = buildTrustMessage();
        new InfoDialog()
                .setTitle(content)
                .setPositiveButton(R.string.cert_trust_decision_accept, dialogClickListener)
                .setNegativeButton(R.string.cert_trust_decision_show_details, dialogClickListener)
                .setCancelListener(dialogClickListener)
                .setCancelOnTouchOutside(false)
                .showInActivity(this);

        AnalyticsTracker.onPageStart(this, "CertificateServerRequester");
    }

    /**
     * Replaces the dialog-only transparent window with the full layout, then switches back to a
     * translucent, colored status bar. Only the first certificate and the reason code go to the
     * fragment, and its class name is pushed onto the track. With no certificates, it shows a
     * toast and stays on this screen.
     */
    private void showCertificateDetails(){
        setContentView(R.layout.trust_certificate_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar_view);
        if(toolbar != null){
            setToolbar(toolbar);
        }

        StatusBarHelper.setTranslucent(this, true);
        StatusBarHelper.setStatusBarColor(this, android.support.v4.content.ContextCompat.getColor(this, R.color.primary_dark));

        if(certificateHolder != null && certificateHolder.getCertificates() != null){
            BaseFragment trustFragment = CertificateTrustFragment.newInstance(exceptionReason, certificateHolder.getCertificates()[0]);
            commitFragmentOptions(R.id.account_settings_fragment_container, trustFragment, "", false, false);
            pushTrack(trustFragment.getClassName());
        }else{
            ToastManager.show("Show certificate details. But certificates is null.");
            Logger2.warn(Logger2.LogCategory.APP, "Show certificate details. But certificates is null.");
        }
    }

    @Override
    public void onTrustAccepted(){
        AnalyticsTracker.trackEvent(this, "setup_login_process", "page_certificate_detail_trust");

        if(certificateHolder != null && certificateHolder.getCertificates() != null) {
            AppKeyStoreManager.getInstance().saveCertificates(certificateHolder.getCertificates(), hostname);
        }else{
            Logger2.warn(Logger2.LogCategory.APP, "Trust certificate challenge. But certificates is null.");
        }
        Intent data = new Intent();
        data.putExtra("activityTrack", getTrack());
        // Result code 2: the certificate was trusted
        setResult(2, data);
        finish();
    }

    @Override
    public void onTrustDenied(){
        AnalyticsTracker.trackEvent(this, "setup_login_process", "page_certificate_detail_decline");

        Intent data = new Intent();
        data.putExtra("activityTrack", getTrack());
        // Result code 1: the certificate was declined
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed(){
        AnalyticsTracker.trackEvent(this, "setup_login_process", "page_certificate_detail_back");
        super.onBackPressed();
    }

    @Override
    protected void initFragment() {
        showTrustDialog();
    }

}
