/*
 * Holds the list-item sizes for each font size and writes them onto views. Each ScaleTable holds
 * four values, and every apply method reads the entry for the current fontSize inherited from
 * FontScaleManager.FontScaleListener. Paddings, margins and widths use getScaledSize, while text
 * sizes use getSizeFactor. Text-size tables are built with 2 as the first argument and the others
 * with 1. All callers share one instance from getInstance, and the methods that edit layout params
 * need the view to have them already.
 */
package com.eldaren.email.ui.list.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldaren.email.helper.FontScaleManager;

class ListItemDimens extends FontScaleManager.FontScaleListener {
    /**
     * Created lazily on the first getInstance call and never released.
     */
    private static ListItemDimens instance;

    /**
     * Each table holds four values that the ScaleTable methods select from by fontSize.
     */
    private FontScaleManager.ScaleTable paddingTop = new FontScaleManager.ScaleTable(1, new int[]{
            6, 6, 7, 8
    });
    private FontScaleManager.ScaleTable paddingBottom = new FontScaleManager.ScaleTable(1, new int[]{
            6, 6, 7, 8
    });
    private FontScaleManager.ScaleTable iconSize = new FontScaleManager.ScaleTable(1, new int[]{
            14, 14, 16, 18
    });
    private FontScaleManager.ScaleTable iconMargin = new FontScaleManager.ScaleTable(1, new int[]{
            1, 1, 2, 2
    });
    private FontScaleManager.ScaleTable headerPaddingTop = new FontScaleManager.ScaleTable(1, new int[]{
            3, 3, 2, 3
    });
    private FontScaleManager.ScaleTable titleTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            13, 13, 15, 17
    });
    private FontScaleManager.ScaleTable subtitleTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            16, 16, 18, 20
    });
    private FontScaleManager.ScaleTable avatarSize = new FontScaleManager.ScaleTable(1, new int[]{
            15, 15, 17, 19
    });
    private FontScaleManager.ScaleTable captionTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            11, 11, 12, 13
    });
    private FontScaleManager.ScaleTable captionPaddingH = new FontScaleManager.ScaleTable(1, new int[]{
            3, 3, 4, 5
    });
    private FontScaleManager.ScaleTable captionPaddingV = new FontScaleManager.ScaleTable(1, new int[]{
            0, 0, 1, 1
    });
    private FontScaleManager.ScaleTable bodyTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            10, 10, 11, 12
    });
    private FontScaleManager.ScaleTable bodyPaddingH = new FontScaleManager.ScaleTable(1, new int[]{
            3, 3, 4, 5
    });
    private FontScaleManager.ScaleTable bodyPaddingV = new FontScaleManager.ScaleTable(1, new int[]{
            1, 1, 1, 1
    });
    private FontScaleManager.ScaleTable bodyMaxWidth = new FontScaleManager.ScaleTable(1, new int[]{
            74, 74, 83, 92
    });
    private FontScaleManager.ScaleTable detailTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            9, 9, 10, 11
    });
    private FontScaleManager.ScaleTable dateTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            13, 13, 15, 17
    });
    private FontScaleManager.ScaleTable timeTextSize = new FontScaleManager.ScaleTable(2, new int[]{
            13, 13, 15, 17
    });
    private FontScaleManager.ScaleTable topMarginSpec = new FontScaleManager.ScaleTable(1, new int[]{
            -1, -1, -1, -1
    });
    private FontScaleManager.ScaleTable bottomPaddingSpec = new FontScaleManager.ScaleTable(1, new int[]{
            3, 3, 3, 5
    });

    /**
     * Synchronized so that two threads calling at once cannot build two instances.
     */
    static synchronized ListItemDimens getInstance() {
        if (instance == null)
            instance = new ListItemDimens();

        return instance;
    }

    private ListItemDimens() {
    }

    /**
     * Only top and bottom padding change; the view's left and right padding are passed back
     * unchanged.
     */
    void applyContainerPadding(View view) {
        int paddingTopDp = paddingTop.getScaledSize(fontSize);
        int paddingBottomDp = paddingBottom.getScaledSize(fontSize);
        view.setPadding(view.getPaddingLeft(),
                paddingTopDp,
                view.getPaddingRight(),
                paddingBottomDp);
    }

    void applyIconLayout(View view) {
        // The cast requires the view to sit in a LinearLayout; params of any other type throw
        // ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        int iconSizeDp = iconSize.getScaledSize(fontSize);
        int marginDp = iconMargin.getScaledSize(fontSize);

        // Width and height both take the icon size, giving a square icon with equal top and bottom
        // margins.
        layoutParams.width = iconSizeDp;
        layoutParams.height = iconSizeDp;
        layoutParams.topMargin = marginDp;
        layoutParams.bottomMargin = marginDp;
        // setLayoutParams is called again so the changed params trigger a new layout.
        view.setLayoutParams(layoutParams);
    }

    void applyRowLayout(View view) {
        int headerTopPadding = headerPaddingTop.getScaledSize(fontSize);
        view.setPadding(view.getPaddingLeft(),
                headerTopPadding,
                view.getPaddingRight(),
                view.getPaddingBottom());

        // The row height is derived from the icon tables and written into the existing layout
        // params, so the view must already have them.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int iconSizeDp = iconSize.getScaledSize(fontSize);
        int marginDp = iconMargin.getScaledSize(fontSize);
        // SIMPLIFY leaves room for two icon rows and every other size for three. With scaled
        // values of 3 for the header padding, 14 for the icon and 1 for the margin, that gives 3 +
        // (14 + 2) * 2 = 35 or 3 + 16 * 3 = 51.
        switch (fontSize) {
            case SIMPLIFY:
                layoutParams.height = headerTopPadding + (iconSizeDp + marginDp * 2) * 2;
                break;
            default:
                layoutParams.height = headerTopPadding + (iconSizeDp + marginDp * 2) * 3;
                break;
        }
        view.setLayoutParams(layoutParams);
    }

    void applyTitleTextSize(TextView view) {
        // setTextSize(float) reads the value as scaled pixels (sp).
        view.setTextSize(titleTextSize.getSizeFactor(fontSize));
    }

    void applySubtitleTextSize(TextView view) {
        view.setTextSize(subtitleTextSize.getSizeFactor(fontSize));
    }

    void applyDateTextSize(TextView view) {
        view.setTextSize(dateTextSize.getSizeFactor(fontSize));
    }

    void applyTimeTextSize(TextView view) {
        view.setTextSize(timeTextSize.getSizeFactor(fontSize));
    }

    void applyDetailTextSize(TextView view) {
        view.setTextSize(detailTextSize.getSizeFactor(fontSize));
    }

    /**
     * Only RelativeLayout and LinearLayout params are updated; views in any other parent keep
     * their margin unchanged.
     */
    void applyTopMargin(TextView view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).topMargin = topMarginSpec.getScaledSize(fontSize);
            view.setLayoutParams(layoutParams);
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).topMargin = topMarginSpec.getScaledSize(fontSize);
            view.setLayoutParams(layoutParams);
        }
    }

    void applyCaptionStyle(TextView view) {
        view.setTextSize(captionTextSize.getSizeFactor(fontSize));
        int h = captionPaddingH.getScaledSize(fontSize);
        int v = captionPaddingV.getScaledSize(fontSize);
        // The horizontal value goes to left and right and the vertical one to top and bottom,
        // replacing any padding set in XML.
        view.setPadding(h, v, h, v);
    }

    void applyBodyStyle(TextView view) {
        view.setTextSize(bodyTextSize.getSizeFactor(fontSize));
        int h = bodyPaddingH.getScaledSize(fontSize);
        int v = bodyPaddingV.getScaledSize(fontSize);
        view.setPadding(h, v, h, v);
        // The maximum width comes from the bodyMaxWidth table, so it grows with the font size
        // along that table.
        view.setMaxWidth(bodyMaxWidth.getScaledSize(fontSize));
    }

    void applyAvatarSize(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Width and height get the same value, keeping the avatar square.
        layoutParams.height = layoutParams.width = avatarSize.getScaledSize(fontSize);

        view.setLayoutParams(layoutParams);
    }

    void applyBottomPadding(View view) {
        // Only the bottom padding changes; the other three sides keep their current values.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), bottomPaddingSpec.getScaledSize(fontSize));
    }
}
