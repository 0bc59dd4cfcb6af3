/*
 * Shows the divider between messages in the reader in one of three fold states. Expanded shows
 * both card edges and a tall spacer, folded removes the edges and uses a short spacer, and hidden
 * removes the whole view. The spacer heights are static and shared by all instances. The first
 * instance built outside the layout editor loads them from resources, and each expand replaces the
 * tall one with the reader's current spacing.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.reader.block.ReaderItem;

public class BorderView extends LinearLayout {
    private View bottomCard;
    private View topCard;
    private View spaceView;

    private static int expandedHeight = -1;
    private static int collapsedHeight = -1;

    public BorderView(Context context) {
        this(context, null);
    }

    public BorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (expandedHeight == -1 && !isInEditMode()) {
            Resources res = context.getResources();
            expandedHeight = res.getDimensionPixelSize(R.dimen.message_border_height);
            collapsedHeight = res.getDimensionPixelSize(R.dimen.message_border_height_collapsed);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomCard = findViewById(R.id.card_bottom);
        // The layout must contain these three ids, since expand, fold and applyHeight use the
        // views without null checks.
        spaceView = findViewById(R.id.border_space);
        topCard = findViewById(R.id.card_top);
    }

    public void setBorderState(ReaderItem.FoldState state) {
        // Visibility is reset first so a border left gone by HIDE reappears for EXPAND or FOLD;
        // HIDE leaves the card and spacer settings as they were.
        setVisibility(View.VISIBLE);
        switch (state) {
            case EXPAND:
                expand();
                break;

            case FOLD:
                fold();
                break;

            case HIDE:
                setVisibility(View.GONE);
                break;

        }
    }

    private void expand() {
        bottomCard.setVisibility(View.VISIBLE);
        topCard.setVisibility(View.VISIBLE);
        applyHeight(true);

    }

    private void fold() {
        bottomCard.setVisibility(View.GONE);
        topCard.setVisibility(View.GONE);
        applyHeight(false);
    }

    /**
     * Sets the spacer height; the expanded height is taken from the current reader spacing.
     */
    private void applyHeight(boolean expand) {
        ViewGroup.LayoutParams params = spaceView.getLayoutParams();
        if (expand) {
            expandedHeight = ReaderTextSizer.getInstance().getSpacing();
            params.height = expandedHeight;
        } else {
            params.height = collapsedHeight;
        }
    }
}
