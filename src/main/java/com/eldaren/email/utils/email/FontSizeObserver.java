/*
 * Holds one process-wide zoom setting and turns it into pixel sizes for icons, icon margins, icon
 * group height and vertical padding, which it applies to views on request. prepare must be called
 * once with a Context before getInstance. The constructor loads the base dimensions and applies
 * the zoom level stored in Preferences. applyZoomState saves the new level and recomputes the
 * derived sizes, while the resize and padding methods only read them, so views sized earlier keep
 * their old sizes until they are resized again.
 */
package com.eldaren.email.utils.email;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldaren.email.context.Preferences;

public class FontSizeObserver {
    private static FontSizeObserver instance = null;

    private Context context;

    private final float baseIconSize;
    private final float baseMargin;

    private final float largePadding;
    private final float normalPadding;
    private final float smallPadding;
    private final float simplifyPadding;

    private float padding;
    private float iconSize;
    private float iconMargin;
    private float groupHeight;

    private ZoomState zoomState = ZoomState.NORMAL;

    /**
     * Base sizes must be loaded before applyZoomState runs, because it multiplies them by the zoom
     * scale; that call also writes the loaded level straight back to Preferences.
     */
    private FontSizeObserver(final Context context) {
        this.context = context;
        baseIconSize = this.context.getResources().getDimension(2131361928);
        baseMargin = this.context.getResources().getDimension(2131361927);

        largePadding = this.context.getResources().getDimension(2131361919);
        normalPadding = this.context.getResources().getDimension(2131361920);
        smallPadding = this.context.getResources().getDimension(2131361922);
        simplifyPadding = this.context.getResources().getDimension(2131361921);

        applyZoomState(ZoomState.fromPreferenceValue(Preferences.getInstance().getFontSizeZoom()));
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, are
     * ignored.
     */
    public static void prepare(final Context context) {
        if (null == instance) {
            instance = new FontSizeObserver(context);
        }
    }

    public static FontSizeObserver getInstance() {
        if (null == instance) {
            throw new RuntimeException("FontSizeObserver.prepare must be called before getInstance()");
        }

        return instance;
    }

    public ZoomState getZoomState() {
        return zoomState;
    }

    /**
     * The cast requires LinearLayout params, so the icon must sit in a LinearLayout; sizes are
     * truncated to whole pixels.
     */
    public void resizeIcon(final ImageView icon) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        params.width = (int) iconSize;
        params.height = (int) iconSize;
        params.topMargin = (int) iconMargin;
        params.bottomMargin = (int) iconMargin;
        icon.setLayoutParams(params);
    }

    /**
     * Needs a RelativeLayout parent for the same cast reason; only the height is changed.
     */
    public void resizeGroup(final ViewGroup group) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) group.getLayoutParams();
        params.height = (int) groupHeight;
        group.setLayoutParams(params);
    }

    /**
     * Left and right padding are kept; top and bottom both get the zoom-dependent value.
     */
    public void applyPadding(final ViewGroup group) {
        group.setPadding(group.getPaddingLeft(),
                (int) padding,
                group.getPaddingRight(),
                (int) padding);
    }

    /**
     * Handing the view its own params back makes it request a new layout without changing any
     * value.
     */
    public void refreshTextLayout(final TextView textView) {
        RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        textView.setLayoutParams(textLayoutParams);
    }

    /**
     * Example: with a base icon of 40 and a margin of 4, LARGE (scale 1.2) gives an icon of 48, a
     * margin of 4.8 and a group height of (48 + 9.6) * 3 = 172.8, which is used as 172.
     */
    public void applyZoomState(final ZoomState zoomState) {
        this.zoomState = zoomState;
        Preferences.getInstance().setFontSizeZoom(this.zoomState.getPreferenceValue());

        iconSize = baseIconSize * zoomState.getScale();
        iconMargin = baseMargin * zoomState.getScale();
        // room for three rows of icons; the simplified layout only shows two
        groupHeight = (iconSize + 2 * iconMargin) * 3;

        // Padding is a fixed dimension for each state and is not scaled; NORMAL takes the default
        // branch.
        switch (zoomState) {
            case LARGE:
                padding = largePadding;
                break;
            case SMALL:
                padding = smallPadding;
                break;
            case SIMPLIFY:
                groupHeight = (iconSize + 2 * iconMargin) * 2;
                padding = simplifyPadding;
                break;
            default:
                padding = normalPadding;
                break;
        }
    }

    /**
     * Each state pairs the integer stored in Preferences with the multiplier applied to the base
     * icon size and margin.
     */
    public enum ZoomState {
        SIMPLIFY(-1, 0.90f),
        SMALL(0, 0.9f),
        NORMAL(1, 1.0f),
        LARGE(2, 1.2f);

        private int preferenceValue;
        private float scale;

        private ZoomState(final int preferenceValue, final float scale) {
            this.preferenceValue = preferenceValue;
            this.scale = scale;
        }

        public float getScale() {
            return scale;
        }

        public int getPreferenceValue() {
            return preferenceValue;
        }

        /**
         * Linear search over the states; a stored value that matches none, such as 5, falls back
         * to NORMAL, while -1 maps to SIMPLIFY.
         */
        public static ZoomState fromPreferenceValue(final int value) {
            for (ZoomState state : values()) {
                if (state.preferenceValue == value) {
                    return state;
                }
            }

            return NORMAL;
        }

    }
}
