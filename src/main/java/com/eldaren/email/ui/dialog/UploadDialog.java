/*
 * Base for dialogs that show a title, a message and an on/off toggle tied to an entity. The
 * constructor keeps the entity and message and passes the DialogParams to DialogBase. In
 * setupView, the activated and toggleVisible fields set the toggle's starting state and whether
 * its row is shown. Tapping the row flips the toggle, and its state stays readable through the
 * public toggleView field.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.utils.email.UiUtilities;
import cn.eldaren.himail.R;

public abstract class UploadDialog extends DialogBase {
    public IEntityBase entity;
    /**
     * When null, the message view is hidden.
     */
    protected CharSequence message;
    /**
     * Both flags default to false, so the toggle row is hidden and starts off unless these are set
     * before setupView.
     */
    protected boolean toggleVisible;
    protected boolean activated;
    public ImageView toggleView;

    /**
     * Leaves entity and message null, so setupView hides the message view.
     */
    public UploadDialog() {
        super();
    }

    protected UploadDialog(final IEntityBase entity, final String message, final DialogParams builder) {
        super(builder);
        this.entity = entity;
        this.message = message;
    }
    
    @Override
    protected void setupView(Context context, View customView) {
        super.setupView(context, customView);
        toggleView = UiUtilities.findView(customView, R.id.upload_dialog_toggle_view);
        toggleView.setEnabled(true);
        toggleView.setActivated(activated);
        final View toggleParent = UiUtilities.findView(customView, R.id.upload_dialog_toggle_parent);
        // The click listener below is still attached, but a view that is GONE gets no taps.
        if (!toggleVisible) {
            toggleParent.setVisibility(View.GONE);
        }
        toggleParent.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only the view's activated state changes here; the activated field keeps its
                // starting value.
                toggleView.setActivated(!toggleView.isActivated());
            }
        });
        final TextView messageView = UiUtilities.findView(customView, R.id.upload_dialog_message_view);
        if (messageView != null) {
            if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
        
        final TextView titleView = UiUtilities.findView(customView, R.id.edit_action_dialog_fragment_title_view);
        if (titleView != null) {
            if (titleText != null) {
                titleView.setText(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }
}
