/*
 * Builds an informational dialog body from values set through the chained setters before it is
 * shown: an optional message, an optional collapsible details block with a short label, and an
 * optional checkbox. createCustomView reads those fields when the view is inflated and hides each
 * section whose text is empty, and the click and check listeners write back into the same fields.
 * After the dialog closes, isCheckboxChecked reports the box's last state. layoutWindow also
 * branches on the details text, so details must be set before the window is laid out.
 */
package com.eldaren.email.ui.dialog;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.eldaren.himail.R;
import com.eldaren.email.attachment.ViewUtils;

public class InfoDialog extends BaseDialog {
    private CharSequence message;
    /**
     * -1 means no resource. When it is set, createCustomView replaces message with the resolved
     * string, so the resource wins over setMessage.
     */
    private int messageResId = -1;

    private CharSequence details;
    /**
     * Starts false, and each tap on the show-details label flips it. The new value picks which of
     * the two detail views is shown.
     */
    private boolean detailsExpanded;
    private CharSequence shrinkLabel;

    private CharSequence checkboxLabel;
    private boolean checkboxChecked;

    public InfoDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public InfoDialog setMessageResId(int messageResId) {
        this.messageResId = messageResId;
        return this;
    }

    public InfoDialog setDetails(CharSequence details, CharSequence shrinkLabel) {
        this.details = details;
        this.shrinkLabel = shrinkLabel;
        return this;
    }

    public InfoDialog setCheckbox(String checkboxLabel, boolean checkboxChecked) {
        this.checkboxLabel = checkboxLabel;
        this.checkboxChecked = checkboxChecked;
        return this;
    }

    public boolean isCheckboxChecked() {
        return this.checkboxChecked;
    }

    @Override
    protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_information, container, false);
        TextView messageView = ViewUtils.findChildView(view, R.id.message);

        if (this.messageResId != -1) {
            // The resource is resolved at inflation time, when getString can reach resources, and
            // the result overwrites any text from setMessage.
            this.message = getString(this.messageResId);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            // LinkMovementMethod makes any link spans in the message clickable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        View detailsContainer = ViewUtils.findChildView(view, R.id.details_shrink_container);

        if (!TextUtils.isEmpty(this.details)) {
            detailsContainer.setVisibility(View.VISIBLE);
            final TextView detailsView = ViewUtils.findChildView(view, R.id.details_text);
            detailsView.setText(this.details);
            // Lets long details text scroll inside its own view.
            detailsView.setMovementMethod(new ScrollingMovementMethod());
            final TextView shrinkTextView = ViewUtils.findChildView(view, R.id.shrink_text);
            shrinkTextView.setText(this.shrinkLabel);
            final TextView showDetails = ViewUtils.findChildView(view, R.id.show_details);
            showDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When expanded, the full details are shown and the short label is hidden with
                    // INVISIBLE, which keeps its space. When collapsed, the details are removed
                    // with GONE and the label shows again. The button text swaps between the
                    // collapse and expand strings to match.
                    detailsExpanded = !detailsExpanded;
                    if (detailsExpanded) {
                        detailsView.setVisibility(View.VISIBLE);
                        shrinkTextView.setVisibility(View.INVISIBLE);
                        showDetails.setText(R.string.info_dialog_details_collapse);
                    } else {
                        detailsView.setVisibility(View.GONE);
                        shrinkTextView.setVisibility(View.VISIBLE);
                        showDetails.setText(R.string.info_dialog_details_expand);
                    }
                }
            });
        } else {
            detailsContainer.setVisibility(View.GONE);
        }

        final CheckBox checkbox = ViewUtils.findChildView(view, R.id.checkbox);
        if (!TextUtils.isEmpty(this.checkboxLabel)) {
            checkbox.setText(this.checkboxLabel);
            checkbox.setChecked(checkboxChecked);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Copies every user toggle into the field, so isCheckboxChecked stays current
                    // after the view is gone.
                    checkboxChecked = isChecked;
                }
            });

            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    protected void layoutWindow(Window window) {
        // When details are present, the base window layout is skipped and only applyWindowFlags
        // runs; otherwise the base class lays out the window.
        if (!TextUtils.isEmpty(details)) {
            applyWindowFlags(window);
        } else {
            super.layoutWindow(window);
        }
    }

}
