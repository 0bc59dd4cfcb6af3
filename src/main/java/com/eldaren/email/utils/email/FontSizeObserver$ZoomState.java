package com.eldaren.email.utils.email;

/**
 * The preference values are what gets persisted. Changing them changes how stored settings map
 * back to states.
 */
public enum FontSizeObserver$ZoomState {
    /**
     * Uses the same scale as SMALL. Only its padding and row count differ.
     */
    SIMPLIFY(-1, 0.90f),
    SMALL(0, 0.9f),
    NORMAL(1, 1.0f),
    LARGE(2, 1.2f);

    private int preferenceValue;
    private float scale;

    private FontSizeObserver$ZoomState(final int preferenceValue, final float scale) {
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
     * Any value not listed, including a corrupted preference, maps to NORMAL.
     */
    public static FontSizeObserver$ZoomState fromPreferenceValue(final int value) {
        for (FontSizeObserver$ZoomState state : values()) {
            if (state.preferenceValue == value) {
                return state;
            }
        }

        return NORMAL;
    }

}
