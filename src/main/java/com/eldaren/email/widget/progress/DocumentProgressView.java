/*
 * Draws a three-bar progress graphic over a background bitmap, with the bars filling one after
 * another as progress rises from 0 to 1, and a percentage label below them while the graphic is
 * not complete. All lengths and offsets are read from dimension resources once, in the
 * constructor. setProgress stores the fraction and redraws only when it changes. draw turns that
 * fraction into one length laid along the three bars in turn.
 */
package com.eldaren.email.widget.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

public class DocumentProgressView extends View {
    private float progress = 0;
    private Paint paint;
    private final float firstLength;
    private final float secondLength;
    private final float thirdLength;
    /**
     * The sum of the three bar lengths, so a progress fraction maps onto one length that runs
     * through all three bars.
     */
    private final float totalLength;
    private final float width;
    private final float marginTop;
    private final float marginBottom;
    private final float marginLeft;
    private final float barSpace;

    private final float barHeight;
    private final float textMarginTop;
    public DocumentProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.text_color_hint));
        paint.setTextSize(context.getResources().getDimension(R.dimen.document_progress_textsize));
        paint.setTextAlign(Paint.Align.CENTER);

        firstLength = context.getResources().getDimension(R.dimen.document_progress_first_length);
        secondLength = context.getResources().getDimension(R.dimen.document_progress_second_length);
        thirdLength = context.getResources().getDimension(R.dimen.document_progress_third_length);
        totalLength = firstLength + secondLength + thirdLength;
        width = context.getResources().getDimension(R.dimen.document_progress_width);
        marginTop = context.getResources().getDimension(R.dimen.document_progress_margin_top);
        marginBottom = context.getResources().getDimension(R.dimen.document_progress_margin_bottom);
        marginLeft = context.getResources().getDimension(R.dimen.document_progress_margin_left);
        barSpace = context.getResources().getDimension(R.dimen.document_progress_bar_space);
        barHeight = context.getResources().getDimension(R.dimen.document_progress_bar_height);
        textMarginTop = context.getResources().getDimension(R.dimen.document_progress_text_margin_top);
    }

    public DocumentProgressView(Context context) {
        this(context, null);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The background is decoded from resources on every draw and placed at the view's top-left
        // corner.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.doc_loading);
        canvas.drawBitmap(bg, 0 , 0, paint);
        // progress is a fraction, so with bar lengths 100, 80 and 60 (240 in all), a progress of
        // 0.5 gives a total of 120. The first bar is then full at 100, the second gets 20, and the
        // third is not drawn.
        float total = progress * totalLength;
        if (total > 0) {
            float first = total < firstLength ? total : firstLength;
            canvas.drawRect(marginLeft, marginTop, marginLeft + first, marginTop + barHeight,
                    paint);
        }
        if (total > firstLength) {
            // The second bar sits one bar height plus barSpace below the first. Its length is what
            // remains after the first bar, capped at secondLength.
            float second = total < firstLength + secondLength ? total - firstLength : secondLength;
            canvas.drawRect(marginLeft, marginTop + barHeight + barSpace, marginLeft + second,
                    marginTop + barHeight * 2 + barSpace, paint);
        }
        if (total > firstLength + secondLength) {
            // Once total reaches totalLength the third bar is capped at thirdLength, so a progress
            // above 1 still draws full bars.
            float third = total < totalLength ? total - firstLength - secondLength : thirdLength;
            canvas.drawRect(marginLeft, marginTop + barHeight * 2 + barSpace * 2,
                    marginLeft + third, marginTop + barHeight * 3 + barSpace * 2, paint);
        }

        // The label is hidden only when progress is exactly 1, and any other value shows it,
        // including values above 1.
        if (progress != 1) {
            // The text is centred horizontally. Font ascent is negative, so subtracting it moves
            // the baseline down by the text height, which puts the top of the text just below the
            // bars and margins. For example, a progress of 0.456 shows "46%".
            canvas.drawText(String.format("%d%%", Math.round(progress * 100)), width / 2,
                    marginTop + barHeight * 3 + barSpace * 2 + marginBottom + textMarginTop -
                            paint.getFontMetricsInt().ascent, paint);
        }
    }

    /**
     * No range check is made here. The value is stored as it is, and invalidate is called only
     * when it changes.
     */
    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }
}
