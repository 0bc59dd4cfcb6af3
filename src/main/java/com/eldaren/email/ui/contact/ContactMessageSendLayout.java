/*
 * Lays out a two-part row. The top line holds the subject at the left, the flag-and-attachment
 * view just after it and the date at the right. Below it, a divider sits above the content text,
 * which is held against the bottom edge. onMeasure looks up the five children by id, measures them
 * in a fixed order while shrinking the remaining width and height, and caches them in fields.
 * onLayout places them from those cached fields and their measured sizes, so it depends on a
 * measure pass having run first.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

public class ContactMessageSendLayout extends LinearLayout{
    private View contentView;
    private View dividerView;
    private View dateView;
    private View flagAttachmentView;
    private View subjectView;

    public ContactMessageSendLayout(Context context) {
        super(context);
    }

    public ContactMessageSendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        /** 1. Extract MeasureSpec info */
        int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int mWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int mHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int mHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        /** 2. Measure each component and update the remaining specs */
        int parentWidth = 0;
        // first: the content view
        contentView = findViewById(R.id.contact_item_content);
        // the content view measure info
        MarginLayoutParams layoutParams = (MarginLayoutParams) contentView.getLayoutParams();
        // The content view gets the full width less its own horizontal margins. Its total height,
        // margins included, is then taken off the height left for the other children.
        int contentWidth = layoutParams.leftMargin + layoutParams.rightMargin;
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(mWidthSize - contentWidth, mWidthMode),
                View.MeasureSpec.makeMeasureSpec(mHeightSize, mHeightMode)
        );
        parentWidth += contentWidth + contentView.getMeasuredWidth();
        int parentHeight = layoutParams.bottomMargin + layoutParams.topMargin + contentView.getMeasuredHeight();
        mHeightSize -= parentHeight;
        // then: the divider view
        dividerView = findViewById(R.id.contact_item_divider);
        // The divider is measured against the full width and the remaining height. Only its height
        // with margins is counted, both in the total and in what remains.
        dividerView.measure(
                View.MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                View.MeasureSpec.makeMeasureSpec(mHeightSize, mHeightMode)
        );
        // the divider view measure info
        layoutParams = (MarginLayoutParams) dividerView.getLayoutParams();
        int dividerHeight = layoutParams.topMargin + layoutParams.bottomMargin + dividerView.getMeasuredHeight();
        parentHeight += dividerHeight;
        mHeightSize -= dividerHeight;
        // then: the date view
        dateView = findViewById(R.id.contact_item_date);
        dateView.measure(
                View.MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                View.MeasureSpec.makeMeasureSpec(mHeightSize, mHeightMode)
        );
        // the date view measure info
        layoutParams = (MarginLayoutParams)dateView.getLayoutParams();
        int dateWidth = layoutParams.leftMargin + layoutParams.rightMargin + dateView.getMeasuredWidth();
        int dateHeight = layoutParams.topMargin + layoutParams.bottomMargin + dateView.getMeasuredHeight();
        // The date's width with margins is reserved first on the top line, so the subject later
        // receives only what is left after the date and the flag.
        mWidthSize -= dateWidth;
        // then: the flag & attachment view
        flagAttachmentView = findViewById(R.id.contact_item_flag_attachment);
        int flagAttachmentWidth = 0;
        // A GONE flag view is skipped and contributes zero width. When it is shown, the top line
        // takes the taller of the date and the flag.
        if (flagAttachmentView.getVisibility() != View.GONE) {
            // will be displayed
            flagAttachmentView.measure(
                    View.MeasureSpec.makeMeasureSpec(mWidthSize, mWidthMode),
                    View.MeasureSpec.makeMeasureSpec(mHeightSize, mHeightMode)
            );
            // the flag & attachment view measure info
            layoutParams = (MarginLayoutParams)flagAttachmentView.getLayoutParams();
            flagAttachmentWidth = layoutParams.leftMargin + layoutParams.rightMargin + flagAttachmentView.getMeasuredWidth();
            int flagAttachmentHeight = layoutParams.topMargin + flagAttachmentView.getMeasuredHeight() + layoutParams.bottomMargin;
            mWidthSize -= flagAttachmentWidth;
            dateHeight = dateHeight > flagAttachmentHeight ? dateHeight : flagAttachmentHeight;
        }
        // the last: the subject view
        subjectView = findViewById(R.id.contact_item_subject);
        layoutParams = (MarginLayoutParams)subjectView.getLayoutParams();
        // The subject gets the leftover width less its own margins. Example: with 400 px
        // available, a date of 80 px and a flag of 30 px (margins included) and subject margins of
        // 10 px, the subject is measured with a 280 px spec.
        int subjectWidth = layoutParams.leftMargin + layoutParams.rightMargin;
        subjectView.measure(
                View.MeasureSpec.makeMeasureSpec(mWidthSize - subjectWidth, mWidthMode),
                View.MeasureSpec.makeMeasureSpec(mHeightSize, mHeightMode)
        );
        // the subject view measure info
        subjectWidth += subjectView.getMeasuredWidth();
        int subjectHeight = layoutParams.topMargin + subjectView.getMeasuredHeight() + layoutParams.bottomMargin;
        dateHeight = dateHeight > subjectHeight ? dateHeight : subjectHeight;


        // Width is the wider of the top line and the content line. Height stacks the content, the
        // divider and the tallest of date, flag and subject.
        parentWidth = Math.max(dateWidth + flagAttachmentWidth + subjectWidth, parentWidth);
        parentHeight += dateHeight;
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // the first: the date view
        MarginLayoutParams layoutParams = (MarginLayoutParams)dateView.getLayoutParams();
        dateView.layout(
                r - l - dateView.getMeasuredWidth() - layoutParams.rightMargin,
                layoutParams.topMargin,
                r - l - layoutParams.rightMargin,
                layoutParams.topMargin + dateView.getMeasuredHeight());
        // then: the content view
        layoutParams = (MarginLayoutParams)contentView.getLayoutParams();
        // The content is anchored bottom-left. offset then holds the vertical space it takes,
        // margins included, so the divider can sit directly above it.
        contentView.layout(
                layoutParams.leftMargin,
                b - t - contentView.getMeasuredHeight() - layoutParams.bottomMargin,
                layoutParams.leftMargin + contentView.getMeasuredWidth(),
                b - t - layoutParams.bottomMargin
        );
        int offset = contentView.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
        // then: the divider view
        layoutParams = (MarginLayoutParams) dividerView.getLayoutParams();
        // The divider runs from its left margin to the date's right margin, inset by its own right
        // margin, so its right end lines up with the date.
        dividerView.layout(
                layoutParams.leftMargin,
                b - t - offset - dividerView.getMeasuredHeight() - layoutParams.bottomMargin,
                r - l - ((MarginLayoutParams)dateView.getLayoutParams()).rightMargin - layoutParams.rightMargin,
                b - t - offset - layoutParams.bottomMargin
        );
        // the last: the subject view
        layoutParams = (MarginLayoutParams)subjectView.getLayoutParams();
        subjectView.layout(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.leftMargin + subjectView.getMeasuredWidth(),
                layoutParams.topMargin + subjectView.getMeasuredHeight()
        );
        // offset now holds the subject's full horizontal extent, so the flag view starts right
        // after the subject rather than next to the date.
        offset = layoutParams.leftMargin + layoutParams.rightMargin + subjectView.getMeasuredWidth();
        if (flagAttachmentView.getVisibility() != View.GONE) {
            layoutParams = (MarginLayoutParams)flagAttachmentView.getLayoutParams();
            flagAttachmentView.layout(
                    layoutParams.leftMargin + offset,
                    layoutParams.topMargin,
                    layoutParams.leftMargin + offset + flagAttachmentView.getMeasuredWidth(),
                    layoutParams.topMargin + flagAttachmentView.getMeasuredHeight()
            );
        }
    }
}
