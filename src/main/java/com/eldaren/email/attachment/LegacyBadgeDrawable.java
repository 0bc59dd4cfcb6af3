package com.eldaren.email.attachment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Badge for Android before 4.2 (API 17): the badge image with its count text drawn centred on it.
 */
class LegacyBadgeDrawable extends BitmapDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    LegacyBadgeDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    void setText(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text.length() == 0) {
            return;
        }
        Rect bounds = getBounds();
        // Smaller text for longer counts, so "999" still fits the badge.
        textPaint.setTextSize(bounds.height() * (text.length() > 2 ? 0.35f : 0.5f));
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }
}
