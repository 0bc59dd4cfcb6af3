/*
 * Animates a scroll position over time in one of two ways: a fixed-length scroll eased by an
 * interpolator or spline, or a fling whose length and duration come from the starting velocity.
 * startScroll or fling sets the start, end, duration and start time and clears the finished flag.
 * Callers then poll computeScrollOffset each frame and read getCurrY until it returns false. A
 * static block precomputes a 101-entry spline table, which the fling mode interpolates between.
 * Fling bounds are stored so that both the target and every frame stay inside them.
 */
package com.eldaren.email.ui.timer;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class Scroller {
    /**
     * Zero selects the startScroll animation and one selects a fling; computeScrollOffset switches
     * on it.
     */
    private int mode;

    /**
     * Pixels per inch, derived from screen density times 160.
     */
    private final float physicalCoefficient;

    private int startX;
    private int startY;
    private int finalX;
    private int finalY;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private int currX;
    private int currY;
    private long startTime;
    private int duration;
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    private boolean finished;
    private Interpolator interpolator;
    private boolean flywheel;

    private static float flingDecayRatio;

    private static float referenceVelocity = 800;
    private static float inflexion = 0.4f;
    private static float inflexionComplement = 1.0f - inflexion;

    /**
     * Holds the starting speed of the last fling in pixels per second, which getCurrVelocity
     * reduces over time.
     */
    private double flingDistance;
    private double deceleration;

    private static final float[] splineTable;
    private static float splineStretch = 8.0f;
    private static float splineNormalization = 1.0f;

    static {
        flingDecayRatio = (float) (Math.log(0.75) / Math.log(0.9));
        splineTable = new float[101];
        float lower, upper;
        // The lower bound carries over between samples since the targets increase.
        lower = 0;
        // Each entry i samples the curve at target i/100. The binary search finds the parameter x
        // whose blended cubic matches the target within 0.00001, and the entry stores x³ + 3x(1-x)
        // at that same x.
        for (int i = 0; i <= 100; i++) {
            float target = i / 100.0f;

            // Use binary search to solve the function.
            upper = 1;

            while (true) {
                float x = lower + (upper - lower) / 2;
                float coff = 3 * x * (1 - x);
                float value = (x * x * x) + ((1.0f - x) * inflexion + x * inflexionComplement) * coff;

                if (Math.abs(value - target) < 0.00001)
                {
                    splineTable[i] = (x * x * x) + coff;
                    break;
                }

                if (value > target)
                    upper = x;
                else
                    lower = x;
            }
        }

        // The last entry is forced to exactly 1 so that a fling ends at its full distance.
        splineTable[100] = 1.0f;

        // Scales splineInterpolation so that an input of 1 maps to exactly 1.
        splineNormalization = 1.0f / splineInterpolation(1.0f);
    }


    public Scroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public Scroller(Context context, Interpolator interpolator, boolean flywheel) {
        finished = true;
        this.interpolator = interpolator;
        physicalCoefficient = context.getResources().getDisplayMetrics().density * 160.0f;
        deceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
    }

    private float computeDeceleration(float friction) {
        // Earth's gravity in inches per second squared
        return 386.0878f
                * physicalCoefficient
                * friction;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final int getCurrY() {
        return currY;
    }

    public float getCurrVelocity() {
        // Speed decays linearly: deceleration times elapsed milliseconds, divided by 2000, is
        // subtracted from the starting speed.
        return (float) (flingDistance - (deceleration * timePassed() / 2000.0));
    }

    public final int getStartY() {
        return startY;
    }

    public final int getFinalY() {
        return finalY;
    }

    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }
        int systemClock = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);

        if (systemClock < duration) {
            switch (mode) {
                case 0: {
                    // Multiplying by the cached reciprocal gives the elapsed fraction; for
                    // example, 100 ms into a 200 ms scroll gives 0.5.
                    float progress = systemClock * durationReciprocal;

                    float sc;
                    if (interpolator == null)
                        sc = splineInterpolation(progress);
                    else
                        sc = interpolator.getInterpolation(progress);

                    currX = startX + Math.round(sc * deltaX);
                    currY = startY + Math.round(sc * deltaY);
                    break;
                }
                case 1: {
                    float progress = (float) systemClock / duration;
                    // Progress stays below 1 in this branch, so index is at most 99 and index + 1
                    // stays inside the table. The value is interpolated linearly between
                    // neighbouring entries; for example, progress 0.255 blends entries 25 and 26
                    // halfway.
                    int index = (int) (100.0f * progress);
                    float sc = (progress - index / 100.0f) / ((index + 1) / 100.0f - index / 100.0f)
                            * (splineTable[index + 1] - splineTable[index]) + splineTable[index];

                    currX = startX + Math.round(sc * (finalX - startX));
                    // Pin to minX <= currX <= maxX
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);

                    currY = startY + Math.round(sc * (finalY - startY));
                    // Pin to minY <= currY <= maxY
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);

                    // A fling pinned at a bound can reach its target before the duration ends,
                    // which finishes it early.
                    if (currX == finalX && currY == finalY)
                        finished = true;
                    break;
                }
            }
        } else {
            // Once time runs out the position snaps to the target. True is still returned this
            // once so the caller draws the final frame, and later calls return false.
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }

    /**
     * For example, startX 10, dx 50 and duration 200 give a finalX of 60 and a durationReciprocal
     * of 0.005.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        durationReciprocal = 1.0f / this.duration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                         int minY, int maxY) {
        // Continue a scroll or fling in progress
        if (flywheel && !finished) {
            // If the previous animation is still running and its direction matches the new
            // velocity in sign on both axes, its current speed along that direction is added to
            // the new velocity.
            double velocity = getCurrVelocity();

            double deltaX = finalX - this.startX;
            double deltaY = finalY - this.startY;

            double flingSourceDistance = Math.sqrt((deltaX * deltaX + deltaY * deltaY));

            double flingDirectionX = deltaX / flingSourceDistance;
            double flingDirectionY = deltaY / flingSourceDistance;

            double velocityXWithFlywheel = flingDirectionX * velocity;
            double velocityYWithFlywheel = velocity * flingDirectionY;

            if (Math.signum(velocityX) == Math.signum(velocityXWithFlywheel)
                    && Math.signum(velocityY) == Math.signum(velocityYWithFlywheel)) {
                velocityX += velocityXWithFlywheel;
                velocityY += velocityYWithFlywheel;
            }
        }

        mode = 1;
        finished = false;
        // The speed drives both duration and distance through the same log term, so faster flings
        // run longer and farther. A zero speed makes the log negative infinity, which gives zero
        // duration and zero distance, so the next poll snaps straight to the start.
        double velocity = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        flingDistance = velocity;
        double velocityLogState = Math.log(inflexion * velocity / referenceVelocity);
        duration = (int) (1000.0 * (Math.exp(velocityLogState / (flingDecayRatio - 1.0))));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // These form the unit direction of the velocity; with zero speed both default to 1, and
        // the distance is then zero.
        float coeffX = velocity == 0 ? 1.0f : (float) (velocityX / velocity);
        float coeffY = velocity == 0 ? 1.0f : (float) (velocityY / velocity);

        int totalDistance = (int) (referenceVelocity * Math.exp(velocityLogState
                * ((flingDecayRatio) / (flingDecayRatio - 1.0))));

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // The target is the start plus the distance along the direction, clamped into the given
        // bounds.
        finalX = startX + Math.round(totalDistance * coeffX);
        // Pin to minX <= finalX <= maxX
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);

        finalY = startY + Math.round(totalDistance * coeffY);
        // Pin to minY <= finalY <= maxY
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    static float splineInterpolation(float value) {
        float result;
        // The input is stretched by 8. Below 1 the curve is x - (1 - e^-x); above 1 it is an
        // exponential approach continuing from upto. The result is then normalised by the static
        // factor.
        value *= splineStretch;
        if (value < 1.0f) {
            result = value - (1.0f - (float) Math.exp(-value));
        } else {
            float upto = 0.36787945f;

            value -= 1.0f;
            result = 1.0f - (float) Math.exp(-value);
            result *= 1.0f - upto;
            result += upto;
        }
        return result * splineNormalization;
    }

    /**
     * Milliseconds since the last startScroll or fling began, measured on the animation clock.
     */
    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }
}
