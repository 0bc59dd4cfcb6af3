/*
 * Shows a message's S/MIME signature status as an icon, a text line and a button that opens
 * certificate details. bindMessage stores a MessageSource and immediately computes the status from
 * the message's installed-certificate, validity and certificate data. onClick reads the same
 * source again to launch CertificateActivity. onFinishInflate must run first, because it looks up
 * the children and wires the button's click listener.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.DistinguishedNameParser;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.setting.smime.CertificateActivity;
import com.eldaren.email.ui.setting.smime.CertificateInfo;
import com.eldaren.email.attachment.ViewUtils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class MessageSignatureView extends LinearLayout implements View.OnClickListener {

    /**
     * Asked for the message each time, so a click uses the message current at that moment rather
     * than the one present at bind.
     */
    public interface MessageSource {
        MessageItem getThread();
    }

    private MessageSource source;
    private ImageView statusIcon;
    private TextView statusText;
    private View certificateButton;

    public MessageSignatureView(Context context) {
        this(context, null);
    }

    public MessageSignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageSignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }

        statusIcon = (ImageView) ViewUtils.findChildView(this, R.id.message_signature_status_icon);
        statusText = (TextView) ViewUtils.findChildView(this, R.id.message_signature_status_text);
        certificateButton = ViewUtils.findChildView(this, R.id.message_signature_view_certificate);
        certificateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Opens details only when the message is S/MIME signed, its server config has a non-empty
        // address and at least one certificate exists; in every other case the click does nothing.
        if (v.getId() == R.id.message_signature_view_certificate
                && source != null) {
            final Context context = getContext();
            if (context == null) {
                return;
            }
            MessageItem threadDetail = source.getThread();
            ServerConfig serverConfig = threadDetail.getServerConfig();
            if (serverConfig != null) {
                String accountId = serverConfig.getAddress();
                X509Certificate[] certs = threadDetail.isSmimeSigned() ? threadDetail.getCertificates()
                        : null;

                if (!TextUtils.isEmpty(accountId) && certs != null && certs.length != 0) {
                    AnalyticsTracker.trackEvent(v.getContext(), "certificate_details",
                            "view_certificate_details_reader");

                    Intent intent = CertificateActivity.createUninstallIntent(getContext(),
                            new CertificateInfo(certs, accountId, threadDetail.getAccount().getId()));
                    getContext().startActivity(intent);
                }
            }
        }
    }

    public void bindMessage(MessageSource source) {
        this.source = source;
        updateStatus();
    }

    private void updateStatus() {
        // Does nothing before bindMessage has supplied a source.
        if (source == null || getContext() == null) {
            return;
        }

        MessageItem detail = source.getThread();

        ServerConfig serverConfig = source.getThread().getServerConfig();
        // The installed-certificate state is the isSigned value that the icon and text choices
        // below use.
        boolean isSigned = detail.isCertificateInstalled();
        X509Certificate[] certs = detail.getCertificates();
        boolean isVerified = detail.isValid();

        boolean hasCert = false;
        // Certificates count as available only with a non-empty server address and at least one
        // certificate; this sets the button's visibility and the failure text.
        if (serverConfig != null) {
            String accountId = serverConfig.getAddress();
            hasCert = !TextUtils.isEmpty(accountId) && certs != null && certs.length > 0;
        }

        statusIcon.setImageResource(getStatusIcon(isSigned, isVerified));

        // The first certificate stands for the signer when the text is built.
        X509Certificate representCertificate = hasCert ? certs[0] : null;
        String statusResult = buildStatusText(isSigned, isVerified, hasCert, representCertificate);

        statusText.setText(statusResult);
        certificateButton.setVisibility(hasCert ? VISIBLE : GONE);
    }

    /**
     * Example: a valid message with an installed certificate whose subject has an E entry shows
     * the signed-by text followed by that value; without one, it shows the valid-installed text. A
     * valid message without an installed certificate gets the not-installed text. An invalid one
     * gets message_signature_invalid when certificates are available and
     * message_signature_certificate_invalid otherwise.
     */
    private String buildStatusText(boolean isSigned, boolean isVerified, boolean hasCert,
                                   X509Certificate representCertificate) {
        String statusResult;
        if (isVerified) {
            if (isSigned) {
                String senderName = null;
                if (representCertificate != null) {
                    senderName = getSignerName(representCertificate);
                }
                statusResult = senderName != null ? getResources().getString(R.string.message_signature_signed_by) + senderName
                               : getContext().getString(R.string.message_signature_valid_installed);
            } else {
                statusResult = getContext().getString(R.string.message_signature_valid_not_installed);
            }
        } else {
            statusResult = hasCert ? getContext().getString(R.string.message_signature_invalid)
                                   : getContext().getString(R.string.message_signature_certificate_invalid);
        }
        return statusResult;
    }

    /**
     * Reads the E attribute of the subject distinguished name through Bouncy Castle; an encoding
     * failure is logged under SMIME and returns null, so buildStatusText falls back to its generic
     * string.
     */
    private String getSignerName(X509Certificate representCertificate) {
        String senderName;
        try {
            senderName = DistinguishedNameParser.parseDn(org.bouncycastle.jce.PrincipalUtil.getSubjectX509Principal(representCertificate).getName()).get("E");
        } catch (CertificateEncodingException cee) {
            Logger2.logError(Logger2.LogCategory.SMIME, cee);
            senderName = null;
        }
        return senderName;
    }

    private int getStatusIcon(boolean isSigned, boolean isVerified) {
        // The plain signature icon needs both an installed certificate and a valid signature;
        // every other combination shows the warning icon.
        return isSigned && isVerified ? R.drawable.ic_signature
               : R.drawable.ic_signature_warning;
    }
}
