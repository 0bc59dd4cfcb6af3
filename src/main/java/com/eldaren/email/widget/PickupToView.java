/*
 * Adds an encryption indicator button to the recipient row. The caller passes the account, the
 * S/MIME flags and the recipient chips to updateEncryptionState. That method derives a status code
 * from which recipients have a certificate in the CertificateStore and from each chip's lookup
 * state. updateEncryptionIcon then turns the code into an icon, a clickable flag and the
 * warningShown flag. Clicks are forwarded to an IndicatorListener: onSecureClick only in secure
 * mode with the warning showing, onInsecureClick otherwise.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import cn.eldaren.himail.R;

import com.eldaren.email.model.account.Account;
import com.eldaren.email.ui.writer.recipient.RecipientEditor;
import com.eldaren.email.util.view.ViewUtil;

import java.util.List;

public class PickupToView extends PickupAddressView {
    private ImageButton encryptionIndicator;
    private boolean secureMode;
    private boolean warningShown;
    private IndicatorListener indicatorListener;

    public PickupToView(Context context) {
        this(context, null);
    }

    public PickupToView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        encryptionIndicator = (ImageButton) ViewUtil.findView(this, R.id.message_encryption_indicator);
        encryptionIndicator.setVisibility(VISIBLE);
        encryptionIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (indicatorListener != null) {
                    if (secureMode) {
                        if (warningShown) {
                            indicatorListener.onSecureClick();
                        } else {
                            indicatorListener.onInsecureClick();
                        }
                    } else {
                        indicatorListener.onInsecureClick();
                    }
                }
            }
        });
    }

    // 2: key missing (warning), 3: encryption off, 5: all keys found, 6: keys still being fetched
    private void updateEncryptionIcon(int encryptionStatus) {
        // Cleared first so that only status 2 leaves warningShown true, which in turn decides
        // which listener callback a click triggers.
        warningShown = false;

        switch (encryptionStatus) {
            case 2:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_warning);
                encryptionIndicator.setClickable(true);
                warningShown = true;
                break;
            case 3:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_dark);
                encryptionIndicator.setClickable(true);
                break;
            case 5:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_light);
                encryptionIndicator.setClickable(true);
                break;
            case 6:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_light);
                encryptionIndicator.setClickable(false);
                break;
            // An unlisted status keeps the previous icon and clickability, but the indicator is
            // still made visible.
            default:
                break;
        }

        encryptionIndicator.setVisibility(VISIBLE);
    }

    public void updateEncryptionState(
            Account account,
            boolean shouldEnableSMIME,
            boolean isSMIME,
            List<RecipientEditor.RecipientChip> recipients
    ) {
        this.secureMode = isSMIME;

        // With shouldEnableSMIME set, the indicator is shown only in secure mode. Otherwise the
        // current visibility is kept, so a hidden indicator returns here and stays hidden, while a
        // visible one is updated.
        boolean iconVisible = encryptionIndicator.getVisibility() == VISIBLE;
        boolean proofing = shouldEnableSMIME ? this.secureMode : iconVisible;
        if (account == null || !proofing) {
            encryptionIndicator.setVisibility(GONE);
            return;
        }

        if (this.secureMode) {
            // When certificates can be looked up, the first recipient that lacks a certificate and
            // has finished lookup (DONE) shows the warning straight away. Missing certificates
            // still WORKING or not yet looked up (null) give the pending status 6 instead. For
            // example, chips [A missing, WORKING] then [B missing, DONE] give 2, while [A missing,
            // WORKING] alone gives 6.
            if (account.supportsSmime() && account.canLookupCertificates()) {
                boolean juryingKeys = false;
                for (RecipientEditor.RecipientChip chip : recipients) {
                    if (!com.eldaren.email.platform.security.CertificateStore.getInstance().hasCertificate(chip.getAddress().getEmail())) {
                        if (chip.getLookupState() == RecipientEditor.LookupState.WORKING || chip.getLookupState() == null) {
                            juryingKeys = true;
                        }
                        if (chip.getLookupState() == RecipientEditor.LookupState.DONE) {
                            updateEncryptionIcon(2);
                            return;
                        }
                    }
                }

                if (juryingKeys) {
                    updateEncryptionIcon(6);
                    return;
                } else {
                    // Reached when every recipient has a certificate or the list is empty.
                    updateEncryptionIcon(5);
                    return;
                }
            } else {
                // Without lookup support, any recipient missing a certificate shows the warning at
                // once, and otherwise the status is 5.
                for (RecipientEditor.RecipientChip chip : recipients) {
                    if (!com.eldaren.email.platform.security.CertificateStore.getInstance().hasCertificate(chip.getAddress().getEmail())) {
                        updateEncryptionIcon(2);
                        return;
                    }
                }

                updateEncryptionIcon(5);
            }
        } else {
            // Not in secure mode: the encryption-off icon, still clickable.
            updateEncryptionIcon(3);
        }
    }

    public void setIndicatorOnclickListener(IndicatorListener indicatorListener) {
        this.indicatorListener = indicatorListener;
    }

    public interface IndicatorListener {
        void onSecureClick();
        void onInsecureClick();
    }
}
