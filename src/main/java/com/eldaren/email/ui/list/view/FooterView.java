/*
 * Footer row for the message list that shows either a status label or a spinning progress view,
 * sized to the theme's preferred list item height. bind maps a StatusItem's label, enabled flag
 * and sync state onto the text colour, the view's enabled state and its loading state. setLoading
 * switches which of the two child views is visible.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.list.info.StatusItem;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.LoadingView;

public class FooterView extends FrameLayout {
    /**
     * One attribute only, so the height is read at index 0 of the styled attributes.
     */
    private final static int[] defaultAttrs = new int[] {
            android.R.attr.listPreferredItemHeight
    };

    private int itemHeight;
    protected int enabledColor;
    protected int normalColor;

    private LoadingView progressView;
    private TextView messageView;

    private boolean loading = false;

    public FooterView(Context context) {
        this(context, null);
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(defaultAttrs);
        // Falls back to 0 pixels when the theme defines no preferred item height.
        itemHeight = styledAttrs.getDimensionPixelSize(0, 0);

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.message_list_item_footer, this, true);
        progressView = (LoadingView) ViewUtils.findChildView(view, R.id.progress);
        messageView = (TextView) ViewUtils.findChildView(view, R.id.message);

        normalColor = ThemeColors.getTertiaryTextColor();
        enabledColor = ThemeColors.getAccentTextColor();

        styledAttrs.recycle();
    }

    public void bind(StatusItem item) {
        if (item != null) {
            messageView.setText(item.getLabel());
            // Accent colour when enabled, tertiary colour otherwise. The colour is set before the
            // state switch, so it applies in every state.
            messageView.setTextColor(item.isEnabled() ? enabledColor : normalColor);
            switch (item.getState()) {
                case IDLE:
                    setLoading(false);
                    if (item.isEnabled()) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                    break;
                case SYNCING:
                    setLoading(true);
                    // A syncing footer is always disabled even when the item reports enabled,
                    // while an error footer is always enabled.
                    setEnabled(false);
                    break;
                case ERROR:
                    setLoading(false);
                    setEnabled(true);
                    break;
            }
        }
    }

    public void setLoading(boolean loading) {
        // XOR is true only when the requested state differs from the stored one, so repeated calls
        // with the same value do nothing. Because loading starts false, a first setLoading(false)
        // also leaves both views untouched.
        if (this.loading ^ loading) {
            this.loading = loading;
            progressView.setSpinning(loading);
            progressView.setVisibility(loading ? VISIBLE : GONE);
            messageView.setVisibility(loading ? GONE : VISIBLE);
        }
    }

}
