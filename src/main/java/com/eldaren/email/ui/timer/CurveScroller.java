/*
 * Computes scroll positions over time in two modes. startScroll moves by a fixed offset over a
 * fixed duration along an easing curve. fling derives distance and duration from a start velocity,
 * slows along a precomputed spline table and stays within bounds. Both modes only record start,
 * target and start time; the caller then polls update on each frame, which writes currX and currY
 * from the elapsed animation time and returns false once finished is set. The spline table and
 * normalisation are built once at class load, and a fling started while one is running can add the
 * old velocity to the new one.
 */
package com.eldaren.email.ui.timer;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class CurveScroller {
    /**
     * 0 for startScroll and 1 for fling; it picks the branch taken in update.
     */
    private int mode;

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
    private boolean finished = true;
    /**
     * Screen pixels per inch (Android density times 160), so the deceleration comes out in pixels
     * per second squared.
     */
    private final float physicalCoeff;

    private double flingFriction;
    /**
     * Holds the fling's starting speed, the length of the velocity vector, and is read by
     * getCurrVelocity.
     */
    private double distance;

    private static float flingDecayRatio;
    private static float flingReferenceVelocity;

    private static float splineStart;
    private static float splineEnd;

    /**
     * Holds 101 samples of the fling curve: entry i is the fraction of the distance covered at i
     * percent of the duration.
     */
    private static final float[] splineTable;

    private static float splineScale;
    private static float splineNormalize;
    private Interpolator interpolator;
    private boolean flywheel;

    static {
        splineStart = 0.4f;
        splineEnd = 1.0f - splineStart;

        splineTable = new float[101];

        // the lower bound of the search carries over from one sample to the next
        float start = 0.0f;
        // For each time sample x, bisects for the curve parameter j whose x(j) lies within 1e-5 of
        // x, then stores y(j). Since x(j) grows with j, the next sample's j lies above the last
        // one, so start is not reset.
        for (int i = 0; i <= 100; i++) {
            float x = i/100.0f;
            float end = 1.0f;
            while (true) {
                float j = start + (end - start) / 2.0f;
                float j_8 = 3.0f * j * (1.0f - j);
                float center = ((1.0f - j) * splineStart + splineEnd * j) * j_8 + j * j * j;
                if (Math.abs(center - x) < 1e-5) {
                    splineTable[i] = j_8 + j * j * j;
                    break;
                }
                if (center > x) end = j;
                else start = j;
            }
        }
        // Forces the end to exactly 1, so a fling covers its full distance at the end of the
        // table.
        splineTable[100] = 1.0f;
        splineScale = 8.0f;
        splineNormalize = 1.0f;
        // splineNormalize must be 1 while viscousFluid(1) runs, so that call returns the raw
        // value; its reciprocal then makes viscousFluid(1) equal 1 from here on.
        splineNormalize = 1.0f / viscousFluid(1.0f);
    }

    static {
        flingReferenceVelocity = 800.0f;
        // r = ln 0.75 / ln 0.9, about 2.73, is used by fling in the duration exponent 1/(r-1) and
        // in the distance exponent r/(r-1).
        flingDecayRatio = (float) (Math.log(0.75) / Math.log(0.9));
    }

    public CurveScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public CurveScroller(Context context, Interpolator interpolator, boolean flywheel) {
        this.interpolator = interpolator;
        physicalCoeff = 160f * context.getResources().getDisplayMetrics().density;
        // Computed once per instance from the platform scroll friction; only getCurrVelocity reads
        // it.
        flingFriction = getDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
    }

    private float getDeceleration(float friction) {
        // earth's gravity in inches per second squared
        return 386.0878f * physicalCoeff * friction;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final int getCurrY() {
        return this.currY;
    }

    /**
     * Starts at the fling speed and falls linearly by flingFriction/2 per second, since timePassed
     * is in milliseconds.
     */
    public float getCurrVelocity() {
        return (float) (distance - flingFriction * timePassed() / 2000.0);
    }

    public final int getStartY() {
        return this.startY;
    }

    public final int getFinalY() {
        return this.finalY;
    }

    /**
     * Returns true on every call while running, including the call that sets finished, so a caller
     * draws the final position once before stopping.
     */
    public boolean update() {
        if(finished) {
            return false;
        }
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
        // timePassed is never negative, so a duration of 0 goes straight to the final position.
        if (timePassed < duration) {
            switch (mode) {
                case 0:
                    // Easing: the time fraction goes through the interpolator, or through
                    // viscousFluid when no interpolator was given.
                    float percent = timePassed * durationReciprocal;
                    if (interpolator == null)
                        percent = viscousFluid(percent);
                     else
                        percent = interpolator.getInterpolation(percent);
                    currX = startX + Math.round(deltaX * percent);
                    currY = startY + Math.round(deltaY * percent);
                    break;
                case 1:
                    float x = timePassed / (float) duration;
                    // x is below 1 here, so index is at most 99 and index + 1 stays inside the
                    // table. Example: x = 0.255 gives index 25 and a value halfway between
                    // splineTable[25] and splineTable[26].
                    int index = (int) (100.0f * x);
                    float velocity_prev = index / 100.0f;
                    float velocity_curr = (index + 1) / 100.0f;
                    float velocity_start = splineTable[index];
                    float velocity_stop = splineTable[index + 1];
                    float velocity = velocity_start + (x - velocity_prev) / (velocity_curr - velocity_prev)
                            * (velocity_stop - velocity_start);
                    currX = startX + Math.round((finalX - startX) * velocity);
                    // The target was already clamped in fling. The equality check below can end
                    // the fling before its duration when rounding already lands on the target.
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);

                    currY = startY + Math.round(velocity * (finalY - startY));
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);

                    if (currX == finalX && currY == finalY) {
                        finished = true;
                    }
                    break;
            }
        } else {
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        return true;
    }

    /**
     * Only records the motion, and positions change on later update calls. A duration of 0 makes
     * durationReciprocal infinite, but update never reads it in that case.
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

    /**
     * Based on fling velocity and correlated friction
     * @param startX coordinate X where fling starts
     * @param startY coordinate Y where fling starts
     * @param velocityX left/right fling velocity
     * @param velocityY up/down fling velocity
     * @param minX left boundary of fling area
     * @param maxX right boundary of fling area
     * @param minY upper boundary of fling area
     * @param maxY bottom boundary of fling area
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // While a fling is still running, its current speed is split along the old direction and
        // added to the new velocity, but only when both axes keep their sign. Repeated flings the
        // same way therefore speed up. If the old fling had no displacement, the split gives NaN
        // and the signs never match.
        if(flywheel && !finished) {
            double oldVel = getCurrVelocity();
            double oldDx = finalX - this.startX;
            double oldDy = finalY - this.startY;
            double oldVelLength = Math.sqrt(oldDx * oldDx + oldDy * oldDy);
            double oldVelX = oldVel * (oldDx / oldVelLength);
            double oldVelY = oldVel * (oldDy / oldVelLength);
            if(Math.signum(velocityX) == Math.signum(oldVelX)
                    && Math.signum(velocityY) == Math.signum(oldVelY)) {
                velocityX = (int) (velocityX + oldVelX);
                velocityY = (int) (velocityY + oldVelY);
            }
        }


        mode = 1;
        finished = false;
        final double velocity = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        distance = velocity;
        // With l = ln(0.4·v/800), the duration is 1000·e^(l/(r-1)) ms and the distance is
        // 800·e^(r·l/(r-1)) px. Example: v = 2000 gives l = 0, so 1000 ms and 800 px. v = 0 gives
        // l = minus infinity, so duration and distance are 0 and the next update finishes.
        final double l = Math.log(splineStart * velocity / flingReferenceVelocity);
        duration = (int) (1000.0 * Math.exp(l / (flingDecayRatio - 1.0)));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        // Unit direction of the velocity. At zero speed 1.0 is used, which has no effect because
        // the distance is then 0.
        float coeffX = (float)(velocity == 0.0 ? 1.0 : velocityX / velocity);
        float coeffY = (float)(velocity == 0.0 ? 1.0 : velocityY / velocity);
        int totalDistance = (int) (flingReferenceVelocity * Math.exp(flingDecayRatio / (flingDecayRatio - 1.0) * l));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // The target is clamped to the bounds, so the fling stops at an edge rather than passing
        // it.
        finalX = Math.round(totalDistance * coeffX) + startX;
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);
        finalY = Math.round(totalDistance * coeffY) + startY;
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    /**
     * Maps a fraction from 0 to 1 to eased progress. The input is scaled by splineScale (8); below
     * 1 it follows an exponential ramp, and above it approaches 1 exponentially. start equals the
     * first piece's value at x = 1, so the two pieces join. splineNormalize makes an input of 1
     * give 1.
     */
    static float viscousFluid(float x) {
        x *= splineScale;
        float result;
        if (x < 1.0f) {
            result = x - (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787945f;
            x = 1.0f - (float)Math.exp(1.0f - x);
            result = start + (1.0f - start) * x;
        }
        return result * splineNormalize;
    }

    /**
     * Elapsed milliseconds since the last startScroll or fling.
     */
    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }
}
