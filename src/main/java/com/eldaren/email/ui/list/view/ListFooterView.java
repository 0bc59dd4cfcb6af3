/*
 * Shows a list's footer row as one line of text, which is swapped for a loading spinner while a
 * sync runs. The constructor sizes the row to the theme's preferred list item height and inflates
 * the footer layout into the view itself. bindItem maps a footer item's text, its has-more flag
 * and its load state onto the text color, the enabled state and the loading toggle. setLoading
 * changes the views only when the loading state really changes.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.list.item.ListFooterItem;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.LoadingView;

public class ListFooterView extends FrameLayout {
    /**
     * Attribute array for obtainStyledAttributes; the height is read at index 0, so this single
     * entry's position matters.
     */
    private static final int[] FOOTER_ITEM_HEIGHT_ATTR = new int[]{android.R.attr.listPreferredItemHeight};
    protected int normalTextColor;
    protected int highlightTextColor;
    private TextView textView;
    private LoadingView loadingView;
    private boolean loading = false;
    private int itemHeight;

    public ListFooterView(Context context) {
        this(context, null);
    }

    public ListFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attr = context.obtainStyledAttributes(FOOTER_ITEM_HEIGHT_ATTR);
        // Falls back to 0 pixels when the theme defines no preferred item height, which leaves the
        // footer with zero height.
        itemHeight = attr.getDimensionPixelSize(0, 0);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

        View root = LayoutInflater.from(context).inflate(R.layout.list_view_footer, this, true);

        loadingView = (LoadingView) UiUtilities.findView(root, R.id.loadingView);
        textView = (TextView) UiUtilities.findView(root, R.id.text2);

        normalTextColor = ContextCompat.getColor(context, R.color.text_color_tertiary);
        highlightTextColor = ContextCompat.getColor(context, R.color.text_color_emphasize_important);

        attr.recycle();
    }

    public void bindItem(ListFooterItem footerItem) {
        if (footerItem != null) {
            textView.setText(footerItem.getText());
            // The highlight color marks that more items are available, whatever the load state.
            textView.setTextColor(footerItem.hasMore() ? highlightTextColor : normalTextColor);
            // The enabled state decides whether the footer can be tapped: IDLE with more items and
            // ERROR enable it, while SYNCING and IDLE with nothing more disable it.
            switch (footerItem.getLoadState()) {
                case IDLE:
                    setLoading(false);
                    if (footerItem.hasMore()) {
                        setEnabled(true);
                    } else {
                        setEnabled(false);
                    }
                    break;
                case SYNCING:
                    setLoading(true);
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
        // The XOR is true only when the requested state differs from the current one, so repeated
        // calls with the same value leave the views alone. The spinner and the text are never both
        // visible: loading shows the spinner and sets the text to GONE, and the reverse otherwise.
        if (this.loading ^ loading) {
            this.loading = loading;
            loadingView.setLoading(loading);
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            textView.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }
}
