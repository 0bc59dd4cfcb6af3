package com.eldaren.email.helper;

import android.util.TypedValue;

import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.context.Preferences;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Process-wide font size of the list and reader. The size is persisted in Preferences
 * ("fontSizeZoom"); listeners read it from their inherited fontSize field.
 */
public class FontScaleManager {
    /**
     * value is what Preferences stores, while ordinal() indexes the ScaleTable values. SIMPLIFY
     * shares SMALL's scale; only its layout differs.
     */
    public enum FontSize {
        SIMPLIFY(-1, 0.9f),
        SMALL(0, 0.9f),
        NORMAL(1, 1.0f),
        LARGE(2, 1.2f);

        private final int value;
        private final float scale;

        FontSize(int value, float scale) {
            this.value = value;
            this.scale = scale;
        }

        public int getValue() {
            return value;
        }

        public float getScale() {
            return scale;
        }

        /**
         * An unknown stored value maps to NORMAL.
         */
        public static FontSize fromValue(int value) {
            for (FontSize size : values()) {
                if (size.value == value) {
                    return size;
                }
            }
            return NORMAL;
        }
    }

    private static FontScaleManager instance;
    private final Set<FontScaleListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<FontScaleListener, Boolean>());
    private FontSize fontSize;

    public static synchronized FontScaleManager getInstance() {
        if (instance == null) {
            instance = new FontScaleManager();
        }
        return instance;
    }

    private FontScaleManager() {
        fontSize = FontSize.fromValue(Preferences.getInstance().getFontSizeZoom());
    }

    synchronized void addListener(FontScaleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized FontSize getFontSize() {
        return fontSize;
    }

    public synchronized float getScale() {
        return fontSize.getScale();
    }

    /**
     * The new size is persisted before the listeners are told.
     */
    public synchronized void setFontSize(FontSize size) {
        fontSize = size;
        Preferences.getInstance().setFontSizeZoom(size.getValue());
        for (FontScaleListener listener : listeners) {
            listener.fontSize = size;
        }
    }

    /**
     * Sizes for the four font sizes, in the TypedValue unit given (COMPLEX_UNIT_DIP for
     * dimensions, COMPLEX_UNIT_SP for text).
     */
    public static class ScaleTable {
        private final int unit;
        private final int[] values;

        public ScaleTable(int unit, int[] values) {
            this.unit = unit;
            this.values = values;
        }

        /**
         * The value for the size, as given, e.g. in sp for setTextSize(float). A shorter array
         * gives 0 for the missing sizes.
         */
        public int getSizeFactor(FontSize size) {
            if (values != null && size.ordinal() < values.length) {
                return values[size.ordinal()];
            }
            return 0;
        }

        /**
         * The value for the size converted to pixels.
         */
        public int getScaledSize(FontSize size) {
            return (int) TypedValue.applyDimension(unit, getSizeFactor(size),
                    EnvironmentUtils.getResources().getDisplayMetrics());
        }
    }

    /**
     * Registers itself with the manager on construction and starts from the current size.
     */
    public static abstract class FontScaleListener {
        protected FontSize fontSize;

        public FontScaleListener() {
            FontScaleManager manager = FontScaleManager.getInstance();
            fontSize = manager.getFontSize();
            manager.addListener(this);
        }

        public FontSize getFontSize() {
            return fontSize;
        }
    }
}
