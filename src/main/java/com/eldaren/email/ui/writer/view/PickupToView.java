/*
 * Adds to the recipient row an encryption indicator button, looked up in the inherited layout and
 * shown on creation. setEncryptionState stores the status and maps it to an icon, a clickable flag
 * and a visibility. A click on the indicator reports the last stored status to the listener
 * registered through setIndicatorOnclickListener, and nothing happens while no listener is set.
 */
package com.eldaren.email.ui.writer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.writer.ComposeDraft;

/**
 * Recipient row with an encryption indicator. The two-argument constructor sets up the
 * indicator; the one-argument path chains to it with no attributes.
 */
public class PickupToView extends PickupAddressView {
    private ImageButton encryptionIndicator;
    private ComposeDraft.RecipientCertStatus encryptionState;
    private OnIndicatorClickListener indicatorListener;

    public PickupToView(Context context) {
        this(context, null);
    }

    public PickupToView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Looked up even in edit mode, unlike the parent's fields. The inflated layout must
        // contain this id or the next line throws.
        encryptionIndicator = (ImageButton) findViewById(R.id.message_encryption_indicator);
        encryptionIndicator.setVisibility(VISIBLE);
        encryptionIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(indicatorListener!=null) {
                    // encryptionState is null until setEncryptionState has been called once, so an
                    // early click reports null.
                    indicatorListener.onIndicatorClick(encryptionState);
                }
            }
        });
    }

    public void setIndicatorOnclickListener(OnIndicatorClickListener l) {
        indicatorListener = l;
    }

    public void setEncryptionState(ComposeDraft.RecipientCertStatus state) {
        encryptionState = state;
        // state must be non-null, because switching on a null enum throws NullPointerException
        // after the field is already assigned.
        switch (state) {
            // Only the visibility changes here, so the previous icon and clickable flag remain
            // when the indicator is shown again.
            case HIDE_ICON:
                encryptionIndicator.setVisibility(GONE);
                break;
            case CLOSED:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_closed);
                encryptionIndicator.setClickable(true);
                encryptionIndicator.setVisibility(VISIBLE);
                break;
            case NO_RECIPIENT_HAS_CERTIFICATE:
            case PARTIAL_ERROR:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_partial_error);
                encryptionIndicator.setClickable(true);
                encryptionIndicator.setVisibility(VISIBLE);
                break;
            case FETCHING:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_fetching);
                // Not clickable while fetching, so no indicator callback fires until the status
                // moves on.
                encryptionIndicator.setClickable(false);
                encryptionIndicator.setVisibility(VISIBLE);
                break;
            case ERROR:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_error);
                encryptionIndicator.setClickable(true);
                encryptionIndicator.setVisibility(VISIBLE);
                break;
            case OPENED:
                encryptionIndicator.setImageResource(R.drawable.ic_encryption_opened);
                encryptionIndicator.setClickable(true);
                encryptionIndicator.setVisibility(VISIBLE);
                break;
            // Any status not listed leaves the indicator as it was, although encryptionState has
            // already been updated.
            default:
                break;
        }
    }

    public interface OnIndicatorClickListener {
        void onIndicatorClick(ComposeDraft.RecipientCertStatus encryptionState);
    }
}
