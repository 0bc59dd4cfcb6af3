/*
 * Shows a message's S/MIME state in the reader as a panel of up to three lines: an encryption
 * line, a signature line and a separate certificate line. bindMessage hides the panel first. It
 * then sends a stored resolve failure to onSmimeResolveFailed or works out the state in
 * resolveSmimeStatus, and both paths end in applyResult. applyResult stores the chosen
 * SmimeResultWrapper in currentResult, sets icons and texts, hides unused lines and passes the
 * rest to layoutLines. Each holder's refresh reads currentResult back through isCertShowingResult,
 * so currentResult must be set before any line is laid out.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.security.AppKeyStoreManager;
import com.eldaren.email.platform.security.IKeyStoreManager;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.reader.item.MessageItem;
import com.eldaren.email.ui.setup.TrustCertificateActivity;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.security.cert.X509Certificate;

public class MessageCertificateView extends LinearLayout implements View.OnClickListener {
    private static final String LOG_TAG = MessageCertificateView.class.getSimpleName();

    /**
     * Code 0 marks a plain message; applyResult hides the whole view for it, so its text is never
     * displayed.
     */
    private static final SmimeResultWrapper NOT_SMIME;

    private static final SmimeResultWrapper VERIFIED_SIGNED_ENCRYPTED;
    private static final SmimeResultWrapper VERIFIED_SIGNED;
    private static final SmimeResultWrapper VERIFIED_NONE;
    private static final SmimeResultWrapper VERIFIED_ENCRYPTED;
    private static final SmimeResultWrapper VERIFIED_KEY_ONLY;
    private static final SmimeResultWrapper VERIFIED_ENCRYPTED_KEY;

    private static final SmimeResultWrapper ENCRYPTED_ONLY;
    private static final SmimeResultWrapper NO_PROPER_ID;

    private static final SmimeResultWrapper UNKNOWN_SENDER;

    private static final SmimeResultWrapper UNVERIFIED_SIGNED_ENCRYPTED;
    private static final SmimeResultWrapper UNVERIFIED_SIGNED;
    private static final SmimeResultWrapper UNVERIFIED_NONE;
    private static final SmimeResultWrapper UNVERIFIED_ENCRYPTED;
    private static final SmimeResultWrapper UNVERIFIED_KEY_ONLY;
    private static final SmimeResultWrapper UNVERIFIED_ENCRYPTED_KEY;

    private static final SmimeResultWrapper SIGNATURE_INVALID;

    private static final SmimeResultWrapper SIGNATURE_ONLY;

    private static final SmimeResultWrapper[] certShowingResults;

    static {
        Resources resources = UIEnvironmentUtils.getResources();
        // Texts are read once, when the class loads. Several verified and unverified pairs share
        // the same string (for example codes 10 and 31), so only the code tells them apart.
        // applyResult branches on codes alone, so every code must stay distinct.
        NOT_SMIME = new SmimeResultWrapper(0, "null");

        VERIFIED_SIGNED_ENCRYPTED = new SmimeResultWrapper(10, resources.getString(R.string.posfix_sendaddress_already_verified));
        VERIFIED_SIGNED = new SmimeResultWrapper(11, resources.getString(R.string.postfix_signed));
        VERIFIED_NONE = new SmimeResultWrapper(12, resources.getString(R.string.postfix_sendaddress_already_verified));
        VERIFIED_ENCRYPTED = new SmimeResultWrapper(13, resources.getString(R.string.posfix_sendaddress_already_verified_with_intent));
        VERIFIED_KEY_ONLY = new SmimeResultWrapper(14, resources.getString(2131231453));
        VERIFIED_ENCRYPTED_KEY = new SmimeResultWrapper(15, resources.getString(2131231455));

        ENCRYPTED_ONLY = new SmimeResultWrapper(20, resources.getString(R.string.postfix_encrypted));
        NO_PROPER_ID = new SmimeResultWrapper(21, resources.getString(R.string.postfix_unknown_sender));

        UNKNOWN_SENDER = new SmimeResultWrapper(30, resources.getString(R.string.postfix_sendaddress_unverified));
        UNVERIFIED_SIGNED_ENCRYPTED = new SmimeResultWrapper(31, resources.getString(R.string.posfix_sendaddress_already_verified));
        UNVERIFIED_SIGNED = new SmimeResultWrapper(32, resources.getString(R.string.postfix_signed));
        UNVERIFIED_NONE = new SmimeResultWrapper(33, resources.getString(R.string.postfix_sendaddress_already_verified));
        UNVERIFIED_ENCRYPTED = new SmimeResultWrapper(34, resources.getString(R.string.posfix_sendaddress_already_verified_with_intent));
        UNVERIFIED_KEY_ONLY = new SmimeResultWrapper(35, resources.getString(2131231453));
        UNVERIFIED_ENCRYPTED_KEY = new SmimeResultWrapper(36, resources.getString(2131231455));

        SIGNATURE_INVALID = new SmimeResultWrapper(40, resources.getString(R.string.postfix_invalid_signature));

        SIGNATURE_ONLY = new SmimeResultWrapper(41, resources.getString(R.string.postfix_unverified_sender));

        // States in which the certificate link gets its own line instead of sitting inside the
        // signature line. Membership is tested by reference against currentResult, so only these
        // exact instances count.
        certShowingResults = new SmimeResultWrapper[] {
                VERIFIED_SIGNED, VERIFIED_NONE, VERIFIED_ENCRYPTED, UNVERIFIED_NONE, UNVERIFIED_SIGNED,
                UNVERIFIED_ENCRYPTED};
    }

    private ImageView titleIcon;
    private TextView titleText;
    private ImageView detailIcon;
    private TextView detailText;

    private EncryptionInfoViewHolder encryptionInfoHolder;
    private SignatureInfoViewHolder signatureInfoHolder;
    private SingleShowCertViewHolder singleCertHolder;
    private SmimeResultWrapper currentResult;
    /**
     * Set by bindMessage and read through getMessage; any path that calls getMessage before the
     * first bind has no message to read.
     */
    MessageItem messageItem;

    /**
     * Rebinds the same message on the UI thread whenever the key store changes. A sender's
     * certificate added to the store can then move the panel from an unverified to a verified
     * state; the changed entry's name is not used.
     */
    private IKeyStoreManager.KeyStoreUpdateObserver keyStoreObserver = new IKeyStoreManager.KeyStoreUpdateObserver() {
        @Override
        public void onKeyStoreUpdated(String name) {
            UIEnvironmentUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindMessage(messageItem);
                }
            });

        }
    };

    public void setTopPaddingFromDimen(View v, int resid) {
        v.setPadding(v.getPaddingLeft(),
                getResources().getDimensionPixelOffset(resid),
                v.getPaddingRight(), v.getPaddingBottom());
    }

    public void setBottomPaddingFromDimen(View v, int resid) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                getResources().getDimensionPixelOffset(resid));
    }

    public void layoutLines(LineViewHolder... lines) {
        // With nothing to show, the whole panel is hidden instead of left empty.
        if (lines == null || lines.length == 0) {
            LogUtils.warn(LOG_TAG, "lines length is 0");
            setVisibility(GONE);
            return;
        }

        setTopPaddingFromDimen(lines[0].getLineView(), R.dimen.certificate_line_with_title_padding);
        LineViewHolder bottomLine = lines[lines.length - 1];
        setBottomPaddingFromDimen(bottomLine.getLineView(), R.dimen.certificate_line_with_title_padding);

        if (lines.length == 1) {
            bottomLine.refresh();
        } else {
            for (int i = 0; i < lines.length; i++) {
                LineViewHolder line = lines[i];
                line.refresh();
                if (i != lines.length - 1) {
                    setBottomPaddingFromDimen(line.getLineView(), R.dimen.certificate_line_without_title_padding);
                }
            }
        }
    }

    /**
     * Example: VERIFIED_SIGNED gives true; VERIFIED_KEY_ONLY gives false because it is not in
     * certShowingResults, so its link stays inline.
     */
    final boolean isCertShowingResult() {
        boolean isShowingResult = false;
        for (SmimeResultWrapper wrapper : certShowingResults) {
            if (wrapper == currentResult) {
                isShowingResult = true;
                break;
            }
        }
        return isShowingResult;
    }

    /**
     * Wraps one row of the panel. Subclasses decide in refresh whether the row and its parts are
     * visible; hideLine is the only way applyResult removes a row it does not lay out.
     */
    static abstract class LineViewHolder {
        final MessageCertificateView owner;
        protected View lineView;

        public LineViewHolder(MessageCertificateView owner, View line) {
            this.owner = owner;
            lineView = line;
        }

        public abstract void refresh();

        public void hideLine() {
            lineView.setVisibility(View.GONE);
        }

        public View getLineView() {
            return lineView;
        }
    }

    final IMessage getMessage() {
        return messageItem.getMessage();
    }


    /**
     * Has no dynamic content, so refreshing only makes the row visible.
     */
    static class EncryptionInfoViewHolder extends LineViewHolder {
        final MessageCertificateView certificateView;

        public EncryptionInfoViewHolder(MessageCertificateView certificateViews, View owner) {
            super(certificateViews, UiUtilities.getView(owner, R.id.encryption_information_layout));
            this.certificateView = certificateViews;
        }

        @Override
        public void refresh() {
            if (lineView.getVisibility() != View.VISIBLE) {
                lineView.setVisibility(View.VISIBLE);
            }
        }

    }

    static class SignatureInfoViewHolder extends LineViewHolder {
        final MessageCertificateView certificateView;

        public SignatureInfoViewHolder(MessageCertificateView certificateViews, View owner) {
            super(certificateViews, UiUtilities.getView(owner,
                    R.id.signature_information_layout));
            this.certificateView = certificateViews;
            // Clicks on the inline certificate link go to the outer view's onClick.
            UiUtilities.getView(lineView, R.id.verified_certificate)
                    .setOnClickListener(certificateViews);
        }

        @Override
        public void refresh() {
            if (lineView.getVisibility() != View.VISIBLE) {
                lineView.setVisibility(View.VISIBLE);
            }
            View verifiedCert = UiUtilities.getView(lineView, R.id.verified_certificate);
            X509Certificate[] certificates = certificateView.getMessage().getSignerCertificates();
            boolean shouldShowCert = certificates != null && certificates.length > 0;
            // The inline link shows only when signer certificates exist and the state does not use
            // the separate certificate line. This is the opposite test to
            // SingleShowCertViewHolder, so at most one of the two links is visible.
            if (shouldShowCert && !certificateView.isCertShowingResult()) {
                verifiedCert.setVisibility(View.VISIBLE);
            } else {
                verifiedCert.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Row that holds only the certificate link, used for the states listed in certShowingResults.
     */
    static class SingleShowCertViewHolder extends LineViewHolder {
        final MessageCertificateView certificateView;

        public SingleShowCertViewHolder(MessageCertificateView certificateViews, View owner) {
            super(certificateViews, UiUtilities.getView(owner, R.id.single_verified_certificate));
            certificateView = certificateViews;
            UiUtilities.getView(lineView, R.id.single_verified_certificate)
                    .setOnClickListener(certificateViews);
        }

        @Override
        public void refresh() {
            X509Certificate[] certificates = certificateView.getMessage().getSignerCertificates();
            boolean shouldShowCert = certificates != null && certificates.length > 0;
            // Needs currentResult to be already updated, which applyResult does on its first step.
            if (shouldShowCert && certificateView.isCertShowingResult()) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    public MessageCertificateView(Context context) {
        this(context, null);
    }

    public MessageCertificateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageCertificateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child views and holders exist only after inflation, so this must run before the first
     * bindMessage.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleText = (TextView)UiUtilities.getView(this, R.id.postfix_title_text);
        detailText = (TextView)UiUtilities.getView(this, R.id.postfix_detail_text);
        detailIcon = (ImageView)UiUtilities.getView(this, R.id.postfix_detail_icon);
        titleIcon = (ImageView)UiUtilities.getView(this, R.id.postfix_title_icon);
        encryptionInfoHolder = new EncryptionInfoViewHolder(this, this);
        signatureInfoHolder = new SignatureInfoViewHolder(this, this);
        singleCertHolder = new SingleShowCertViewHolder(this, this);
    }

    /**
     * Sets currentResult before any holder refreshes, then makes the panel visible, since
     * bindMessage left it hidden. Branches go by code, and each branch hides the rows it does not
     * pass to layoutLines.
     */
    private void applyResult(SmimeResultWrapper result) {
        currentResult = result;
        setVisibility(View.VISIBLE);
        if (result.code == NOT_SMIME.code) {
            // 普通邮件不应该走到这个方法中
            LogUtils.warn(LOG_TAG, "why i am here , it is a common message ,not smime message");
            setVisibility(View.GONE);
        } else if (result.code == VERIFIED_SIGNED.code
                || result.code == VERIFIED_NONE.code
                || result.code == VERIFIED_KEY_ONLY.code
                || result.code == VERIFIED_ENCRYPTED.code) {
            // Signed states: only the detail row is filled, with the recipient-verified icon, and
            // the encryption row is dropped.
            detailIcon.setImageResource(R.drawable.postfix_icon_recipient_verified);
            detailText.setText(result.text);
            encryptionInfoHolder.hideLine();
            if (isCertShowingResult()) {
                layoutLines(signatureInfoHolder, singleCertHolder);
            } else {
                singleCertHolder.hideLine();
                layoutLines(signatureInfoHolder);
            }
        } else if (result.code == VERIFIED_SIGNED_ENCRYPTED.code
                || result.code == VERIFIED_ENCRYPTED_KEY.code) {
            // Signed states that also carry other certificates or the sender's key use the key
            // icon instead.
            detailIcon.setImageResource(R.drawable.postfix_icon_key);
            detailText.setText(result.text);
            encryptionInfoHolder.hideLine();
            if (isCertShowingResult()) {
                layoutLines(signatureInfoHolder, singleCertHolder);
            } else {
                singleCertHolder.hideLine();
                layoutLines(signatureInfoHolder);
            }
        } else if (result.code == UNKNOWN_SENDER.code
                || result.code == NO_PROPER_ID.code) {
            // Both failure-like states show a warning title over the encryption row only.
            titleIcon.setImageResource(R.drawable.postfix_warning);
            titleText.setText(result.text);
            singleCertHolder.hideLine();
            signatureInfoHolder.hideLine();
            layoutLines(encryptionInfoHolder);
        } else if (result.code == ENCRYPTED_ONLY.code) {
            titleIcon.setImageResource(R.drawable.postfix_lock);
            titleText.setText(result.text);
            signatureInfoHolder.hideLine();
            singleCertHolder.hideLine();
            layoutLines(encryptionInfoHolder);
        } else if (result.code == UNVERIFIED_ENCRYPTED.code
                || result.code == UNVERIFIED_KEY_ONLY.code
                || result.code == UNVERIFIED_NONE.code
                || result.code == UNVERIFIED_SIGNED.code) {
            // Signed-and-encrypted states show two rows: the encryption row always titled with the
            // encrypted-only text, and a detail row with the state's own text.
            titleIcon.setImageResource(R.drawable.postfix_lock);
            detailIcon.setImageResource(R.drawable.postfix_icon_recipient_verified);
            titleText.setText(ENCRYPTED_ONLY.text);
            detailText.setText(result.text);
            if (isCertShowingResult()) {
                layoutLines(encryptionInfoHolder, signatureInfoHolder, singleCertHolder);
            } else {
                singleCertHolder.hideLine();
                layoutLines(encryptionInfoHolder, signatureInfoHolder);
            }
        } else if (result.code == UNVERIFIED_SIGNED_ENCRYPTED.code
                || result.code == UNVERIFIED_ENCRYPTED_KEY.code) {
            // Same layout as the branch above, with the key icon for the states that have other
            // certificates.
            titleIcon.setImageResource(R.drawable.postfix_lock);
            detailIcon.setImageResource(R.drawable.postfix_icon_key);
            titleText.setText(ENCRYPTED_ONLY.text);
            detailText.setText(result.text);
            if (isCertShowingResult()) {
                layoutLines(encryptionInfoHolder, signatureInfoHolder, singleCertHolder);
            } else {
                singleCertHolder.hideLine();
                layoutLines(encryptionInfoHolder, signatureInfoHolder);
            }
        } else if (result.code == SIGNATURE_INVALID.code) {
            titleIcon.setImageResource(R.drawable.postfix_warning);
            titleText.setText(result.text);
            signatureInfoHolder.hideLine();
            singleCertHolder.hideLine();
            layoutLines(encryptionInfoHolder);
        } else if (result.code == SIGNATURE_ONLY.code) {
            // A signed message that failed to resolve keeps only the signature row, with its text
            // but no certificate link.
            detailIcon.setImageResource(R.drawable.postfix_icon_recipient_verified);
            detailText.setText(result.text);
            encryptionInfoHolder.hideLine();
            singleCertHolder.hideLine();
            layoutLines(signatureInfoHolder);
        } else {
            setVisibility(View.GONE);
            LogUtils.warn(LOG_TAG, "the status is wrong ");
        }
    }

    /**
     * Checks flags in fixed priority: key store match, then encryption, then other certificates. A
     * key store match ignores isEncrypted. Example: (true, false, true) gives
     * UNVERIFIED_SIGNED_ENCRYPTED; (false, true, false) gives UNVERIFIED_ENCRYPTED; (false, false,
     * false) gives UNVERIFIED_NONE.
     */
    public SmimeResultWrapper pickUnverifiedResult(boolean containsMailInKeyStore,
            boolean isEncrypted, boolean hasOtherCerts) {
        return containsMailInKeyStore && hasOtherCerts ? UNVERIFIED_SIGNED_ENCRYPTED : containsMailInKeyStore
            ? UNVERIFIED_SIGNED : isEncrypted && hasOtherCerts ? UNVERIFIED_ENCRYPTED_KEY
            : isEncrypted ? UNVERIFIED_ENCRYPTED : hasOtherCerts ? UNVERIFIED_KEY_ONLY
            : UNVERIFIED_NONE;
    }

    /**
     * Same priority as pickUnverifiedResult, mapped to the verified states. Example: (false, true,
     * true) gives VERIFIED_ENCRYPTED_KEY.
     */
    public SmimeResultWrapper pickVerifiedResult(boolean containsMailInKeyStore,
            boolean isEncrypted,boolean hasOtherCerts) {
        return containsMailInKeyStore && hasOtherCerts ? VERIFIED_SIGNED_ENCRYPTED
            : containsMailInKeyStore ? VERIFIED_SIGNED
            : isEncrypted && hasOtherCerts ? VERIFIED_ENCRYPTED_KEY
            : isEncrypted ? VERIFIED_ENCRYPTED : hasOtherCerts ? VERIFIED_KEY_ONLY
            : VERIFIED_NONE;
    }

    /**
     * Handles a message whose S/MIME parts could not be resolved. An unloaded file keeps the panel
     * hidden. Otherwise encrypted messages show NO_PROPER_ID or SIGNATURE_INVALID, and signed ones
     * show SIGNATURE_ONLY. The encrypted test comes first, so a message that is both encrypted and
     * signed never reaches the signed branch.
     */
    public void onSmimeResolveFailed(ISmime.ResolveSmimeResult result) {
        UmengStatistics.trackEvent(getContext(), "smime", "smime_mail_fail");
        if (result == ISmime.ResolveSmimeResult.FILE_NOT_LOADED) {
            setVisibility(View.GONE);
        } else if (getMessage().isEncrypted()) {
            if (result == ISmime.ResolveSmimeResult.NO_PROPER_ID) {
                applyResult(NO_PROPER_ID);
            } else {
                applyResult(SIGNATURE_INVALID);
            }
        } else if (getMessage().isSigned()) {
            applyResult(SIGNATURE_ONLY);
        } else if (getMessage().isSmime()) {
            setVisibility(View.GONE);
        } else {
            LogUtils.warn(LOG_TAG, "message is not smime message :%s", getMessage().getId());
            setVisibility(View.GONE);
        }

    }

    /**
     * Picks a state from the message flags. Signed and encrypted goes through
     * pickUnverifiedResult, signed only through pickVerifiedResult, and encrypted only shows
     * ENCRYPTED_ONLY. The key store is looked up by the sender address.
     */
    public void resolveSmimeStatus() {
        final IAddress sender = getMessage().getSender();
        if (sender != null) {
            String mail = sender.getAddress();
            if (getMessage().isSigned() && getMessage().isEncrypted()) {
                applyResult(pickUnverifiedResult(
                        AppKeyStoreManager.getInstance().containsAlias(mail),
                        getMessage().isContentEncrypted(),
                        getMessage().hasOtherCertificates()));
            } else if (getMessage().isSigned()) {
                applyResult(pickVerifiedResult(AppKeyStoreManager.getInstance().containsAlias(mail),
                        getMessage().isContentEncrypted(),
                        getMessage().hasOtherCertificates()));
            } else if (getMessage().isEncrypted()) {
                applyResult(ENCRYPTED_ONLY);
            } else {
                LogUtils.warn(LOG_TAG, "unsupported Smime Message Type :%s", getMessage().getId());
                setVisibility(View.GONE);
            }
        } else {
            // Without a sender the panel keeps the hidden state bindMessage set.
            LogUtils.warn(LOG_TAG, "smime message with no sender :%s", getMessage().getId());
        }
    }

    /**
     * Starts hidden so that every path which does not reach applyResult leaves nothing stale on
     * screen. The observer is registered on every bind, including the rebinds it triggers itself.
     */
    public void bindMessage(MessageItem messageItem) {
        setVisibility(View.GONE);
        AppKeyStoreManager.registerObserver(keyStoreObserver);
        this.messageItem = messageItem;
        // A stored resolve result means resolving failed; null means the message resolved and its
        // flags can be read.
        if (getMessage().isSmime()) {
            UmengStatistics.trackEvent(getContext(), "smime", "smime_mail_total");
            ISmime.ResolveSmimeResult result = getMessage().getSmimeResolveResult();
            if (result != null) {
                onSmimeResolveFailed(result);
            } else {
                resolveSmimeStatus();
            }
        } else {
            applyResult(NOT_SMIME);
        }
    }

    /**
     * A view attached again after a detach takes key store updates again for its bound message.
     */
    @Override
    protected void onAttachedToWindow() {
        // Only a view that has already been bound re-registers, because the observer rebinds
        // messageItem.
        super.onAttachedToWindow();
        if (messageItem != null) {
            AppKeyStoreManager.registerObserver(keyStoreObserver);
        }
    }

    /**
     * A detached view no longer rebinds on key store changes.
     */
    @Override
    protected void onDetachedFromWindow() {
        AppKeyStoreManager.unregisterObserver(keyStoreObserver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        // Opens the trust screen for the signer certificates; it does nothing when the message has
        // none.
        if (v.getId() == R.id.verified_certificate
                || v.getId() == R.id.single_verified_certificate) {
            X509Certificate[] certificates = null;
            if (getMessage().isSmime()) {
                certificates = getMessage().getSignerCertificates();
            }
            if (certificates == null || certificates.length == 0) {
                return;
            }
            final Intent i = TrustCertificateActivity.createIntent(getContext(),
                    new CertificateNotTrustException("", certificates, null));
            if (i != null) {
                // The flag value and the sender's address go to TrustCertificateActivity. The
                // address is passed as the key store alias, and the screen starts only when a
                // sender exists.
                i.putExtra("com.eldaren.email.eas.http.trust.flag", 2);
                IAddress sender = messageItem.getMessage().getSender();
                if (sender != null) {
                    i.putExtra("certificate_alias_in_key_store", sender.getAddress());
                    getContext().startActivity(i);
                } else {
                    LogUtils.warn(LOG_TAG, "onClick() a smime Message without sender :%s",
                            getMessage().getId());
                }
            }
        }
    }

    /**
     * Pairs the state code that applyResult switches on with the text shown for that state.
     */
    static class SmimeResultWrapper {

        int code;

        String text;

        public SmimeResultWrapper(int code, String text) {
            this.code = code;
            this.text = text;
        }

    }
}
