/*
 * Full-width reader row for one attachment: setupLayout builds the card and its children, and
 * scaling resizes only the icon to a square from the observer's single-view size. Taps are turned
 * off by isClickEnabled returning false.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldaren.email.R;

public class AttachmentListSingleView extends AttachmentReaderView {
    public AttachmentListSingleView(Context context, AttachmentView.AttachmentViewParams params) {
        super(context, params, false);
    }

    @Override
    protected void setupLayout(int layoutWidth, int layoutHeight) {
        // The row itself always fills the parent's width and wraps its height; the size arguments
        // are applied only to the icon below.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.card_background));
        int padding = (int) getContext().getResources().getDimension(R.dimen.card_padding);
        setPadding(padding, padding, padding, padding);

        // Inflate child views and add them in the right order
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.folk_attachment_single_reader_layout, this, false));
        addView(inflater.inflate(R.layout.folk_attachment_material_view, this, false));
        // Runs only after both layouts are added, since the child views it looks up, including
        // iconView, live in them.
        initViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
        iconView.setLayoutParams(layoutParams);
    }

    @Override
    boolean isEditable() {
        return true;
    }

    @Override
    boolean isClickEnabled() {
        return false;
    }

    @Override
    protected void applyScaleToLayout() {
        super.applyScaleToLayout();

        if (scaleEnabled) {
            ViewGroup.LayoutParams lp = iconView.getLayoutParams();
            // If the icon has no layout params, scaling leaves it unchanged.
            if (lp == null) {
                return;
            }
            int size = AttachmentViewScaleObserver.getInstance().getSingleViewSize();
            lp.width = lp.height = size;
            iconView.setLayoutParams(lp);
        }
    }
}
