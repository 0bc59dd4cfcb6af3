/*
 * Full-width, single-attachment variant of AttachmentMenuView that builds its own layout instead
 * of relying on the base layout. In init it sets match-parent width, a background colour and equal
 * padding on all sides, inflates the preview and description layouts, finds the views and then
 * sizes rootContainer to the caption dimensions. It reports that it is not inside a recycler view.
 * In compact mode applySizes turns rootContainer into a square of the chart size.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

public class SingleAttachmentView extends AttachmentMenuView {

    public SingleAttachmentView(Context context, ViewSpec spec) {
        // Passes false as the third base argument, unlike AttachmentMenuView's two-argument
        // constructor, which passes true.
        super(context, spec, false);
    }

    @Override
    protected void init(int captionWidth, int captionHeight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.att_list_single_bg));
        int padding = (int)getContext().getResources().getDimension(R.dimen.message_list_item_single_attachment_padding);
        setPadding(padding, padding, padding, padding);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.attachment_view_list_single, this, false));
        addView(inflater.inflate(R.layout.message_list_item_attachment_description, this, false));
        // Must run after both inflations, because the fields it fills are what the next lines use,
        // including rootContainer.
        findViews();

        LinearLayout.LayoutParams rootparams = new LinearLayout.LayoutParams(captionWidth, captionHeight);
        // The caption width and height replace whatever size the inflated layout gave the root
        // container.
        rootContainer.setLayoutParams(rootparams);
    }

    @Override
    boolean isAsync() {
        return true;
    }

    @Override
    boolean isInRecyclerView() {
        return false;
    }

    @Override
    protected void applySizes() {
        // Base sizing runs first, so the compact square below overrides it.
        super.applySizes();
        if(compact){
            ViewGroup.LayoutParams layoutParams = rootContainer.getLayoutParams();
            if(layoutParams != null){
                // Applied only when layout params exist, because setting width and height to the
                // chart size makes the container square.
                layoutParams.height = layoutParams.width = AttachmentSizes.getInstance().getChartSize();
                rootContainer.setLayoutParams(layoutParams);
            }
        }
    }
}
