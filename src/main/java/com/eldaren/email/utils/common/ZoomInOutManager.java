/*
 * Holds the app-wide text zoom level and pushes changes to observers. Each ZoomInOutObserver reads
 * the saved level from Preferences and registers itself when it is constructed. setZoomState saves
 * the new value first and then updates every registered observer. ResizableObject turns a base
 * size and a per-level table into a scaled size.
 */
package com.eldaren.email.utils.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.context.Preferences;
import com.eldaren.email.utils.email.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ZoomInOutManager {
    public enum ZoomState {
        SIMPLIFY(-1),
        SMALL(0),
        NORMAL(1),
        LARGE(2);

        private int value;

        ZoomState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any value that matches no state falls back to NORMAL.
         */
        public static ZoomState fromValue(int value) {
            for (ZoomState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return NORMAL;
        }
    }

    private static ZoomInOutManager instance;
    private List<ZoomInOutObserver> observers = new ArrayList<ZoomInOutObserver>();

    public static synchronized ZoomInOutManager getInstance() {
        if (instance == null) {
            instance = new ZoomInOutManager();
        }
        return instance;
    }

    /**
     * A duplicate registration is ignored, so each observer is notified once per change.
     */
    synchronized void addObserver(ZoomInOutObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void setZoomState(ZoomState state) {
        Preferences.getInstance().setFontSizeZoom(state.getValue());
        for (ZoomInOutObserver observer : observers) {
            observer.setZoomState(state);
        }
    }

    public static class ResizableObject {
        private int baseValue;
        @Nullable
        private int[] valuesByState;

        public ResizableObject(int baseValue, @Nullable int[] valuesByState) {
            this.baseValue = baseValue;
            this.valuesByState = valuesByState;
        }

        public int getScaledValue(ZoomState state) {
            return (int) ViewUtils.scale(baseValue, getValueForState(state));
        }

        /**
         * The table is indexed by ordinal, not by value: NORMAL has value 1 but reads
         * valuesByState[2]. A null or short table yields 0 for that state, and 0 is then passed to
         * ViewUtils.scale.
         */
        public int getValueForState(ZoomState state) {
            if (valuesByState != null && state.ordinal() < valuesByState.length) {
                return valuesByState[state.ordinal()];
            }
            return 0;
        }
    }

    public static abstract class ZoomInOutObserver {
        protected ZoomState zoomState;

        public ZoomInOutObserver() {
            zoomState = ZoomState.fromValue(Preferences.getInstance().getFontSizeZoom());
            ZoomInOutManager.getInstance().addObserver(this);
        }

        public ZoomState getZoomState() {
            return zoomState;
        }

        /**
         * This is private but callable from the enclosing manager, which updates observers through
         * it without a public setter.
         */
        private void setZoomState(@NonNull ZoomState state) {
            zoomState = state;
        }
    }
}
