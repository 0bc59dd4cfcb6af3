/*
 * Draws a filled, smoothed curve through data points, an optional row of x-axis labels under it,
 * and a marker at one selected time slot. setData stores and sorts the points, then invalidates
 * the view. onDraw reads the drawing rectangle, lets drawLabels take the bottom strip for labels,
 * maps the data into pixels in layoutPoints, and builds and fills the curve path. The same path is
 * then sampled to give a y for each of 288 evenly spaced x slots, cached until the width changes.
 * setTime picks the slot whose point and halo are drawn.
 */
package com.eldaren.email.ui.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draw the graph.
 */
public class BezierCurveChart extends View {
    /**
     * Converted from dp to pixels with the application context when the class loads, not per view.
     */
    public static final int LABEL_TEXT_SIZE = ViewUtils.dpToPx(AppRuntime.getContext(), 14f);
    private static final int POINT_RADIUS = ViewUtils.dpToPx(AppRuntime.getContext(), 5f);
    private static final int HALO_RADIUS = ViewUtils.dpToPx(AppRuntime.getContext(), 9f);
    private static final String TAG = BezierCurveChart.class.getSimpleName();
    private final PathMeasure pathMeasure = new PathMeasure();
    private final RectF pointRect = new RectF();
    private final RectF haloRect = new RectF();
    /**
     * Holds 2000 samples of the curve outline, taken at even distances along the path, used to
     * look up a y for each slot.
     */
    int[] curveX = new int[2000];
    int[] curveY = new int[2000];
    private List<Point2> data;
    private Point2[] points;
    private float maxValue;
    private float scaleY;
    private int selectedIndex = -1;
    /**
     * Slots 0 to 287 hold slot x positions; index 288 holds the width the cache was built for.
     */
    private int[] xPositions = new int[289];
    private int[] yPositions = new int[289];
    private String[] labels;
    /**
     * Paint we use to draw the data indicator RectF.
     */
    private Paint pointPaint = new Paint();
    /**
     * Paint we use to draw the translucent halo around the selected point.
     */
    private Paint haloPaint = new Paint();
    /**
     * The background color for the entire chart.
     */
    private Paint chartBgPaint = new Paint();
    private Rect bounds = new Rect();
    /**
     * The color for the curve
     */
    private Paint curvePaint = new Paint();
    /**
     * The curve path
     */
    private Path curvePath = new Path();
    /**
     * The color for the grid lines.
     */
    private Paint gridPaint = new Paint();
    private Paint labelPaint = new Paint();
    private Paint axisPaint = new Paint();


    public BezierCurveChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        curvePaint.setStyle(Paint.Style.FILL);
        curvePaint.setColor(ContextCompat.getColor(getContext(), R.color.timer_graph));
        curvePaint.setAlpha(170);
        curvePaint.setAntiAlias(true);

        chartBgPaint.setStyle(Paint.Style.FILL);
        chartBgPaint.setColor(Color.rgb(242, 242, 242));
        chartBgPaint.setAntiAlias(true);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.SQUARE);
        gridPaint.setColor(Color.argb(20, 0, 0, 0));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(2);

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.SQUARE);
        axisPaint.setStrokeWidth(4);
        axisPaint.setColor(Color.rgb(153, 153, 153));
        axisPaint.setAntiAlias(true);

        labelPaint.setColor(Color.rgb(113, 113, 113));
        labelPaint.setTextSize(LABEL_TEXT_SIZE);
        labelPaint.setAntiAlias(true);

        pointPaint.setColor(Color.rgb(255, 102, 0));
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeWidth(0.1f);
        pointPaint.setAntiAlias(true);

        haloPaint.setColor(Color.argb(102, 255, 255, 255));
        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setStrokeWidth(0.1f);
        haloPaint.setAntiAlias(true);
    }

    public BezierCurveChart(Context context){
        super(context);
        curvePaint.setStyle(Paint.Style.FILL);
        curvePaint.setColor(ContextCompat.getColor(getContext(), R.color.timer_graph));
        curvePaint.setAlpha(170);
        curvePaint.setAntiAlias(true);

        chartBgPaint.setStyle(Paint.Style.FILL);
        chartBgPaint.setColor(Color.rgb(242, 242, 242));
        chartBgPaint.setAntiAlias(true);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeCap(Paint.Cap.SQUARE);
        gridPaint.setColor(Color.argb(20, 0, 0, 0));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(2);

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeCap(Paint.Cap.SQUARE);
        axisPaint.setStrokeWidth(4);
        axisPaint.setColor(Color.rgb(153, 153, 153));
        axisPaint.setAntiAlias(true);

        labelPaint.setColor(Color.rgb(113, 113, 113));
        labelPaint.setTextSize(LABEL_TEXT_SIZE);
        labelPaint.setAntiAlias(true);

        pointPaint.setColor(Color.rgb(255, 102, 0));
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeWidth(0.1f);
        pointPaint.setAntiAlias(true);

        haloPaint.setColor(Color.argb(102, 255, 255, 255));
        haloPaint.setStyle(Paint.Style.FILL);
        haloPaint.setStrokeWidth(0.1f);
        haloPaint.setAntiAlias(true);
    }

    /**
     * 计算图表中折点位置
     * @param width 图表的宽度
     * @param height 图表的高度，真实像素
     */
    private void layoutPoints(int width, int height){
        if(!hasData()){
            points = new Point2[2];
            int startY = (int) (height * 0.9f);
            points[0] = new Point2(bounds.left, startY);
            points[1] = new Point2(bounds.right, startY);
        } else {
            maxValue = 0.0f;
            for(Point2 point : data){
                if(point.y > maxValue){
                    maxValue = point.y;
                }
            }
            scaleY = maxValue > 0 ? height / maxValue : 0;

            float deltaX = data.get(data.size() - 1).x - data.get(0).x;
            float startX = data.get(0).x;
            for(int i = 0; i < data.size(); ++i){
                Point2 rdp = data.get(i);
                Point2 point = new Point2();

                // When all points share one x, deltaX is 0 and every point is placed at the left
                // edge instead of dividing by zero.
                point.x = deltaX != 0 ? (rdp.x - startX) * width / deltaX + bounds.left : bounds.left;
                point.y = rdp.y * scaleY;
                point.y = height - point.y;
                points[i] = point;
            }
        }
    }

    /**
     * Each segment uses data point i as its control point and ends at the midpoint to point i + 1.
     * The curve passes through those midpoints and only bends toward the data points. For points
     * (0,100) and (100,0) this gives moveTo(0,100), quadTo(0,100, 50,50), then the final quadTo to
     * (100,0), which draws a straight run from the last midpoint to the last point.
     */
    private void buildCurvePath(Path path){
        path.reset();
        path.moveTo(points[0].x, points[0].y);
        int pLength = points.length;
        for(int i = 0; i < points.length - 1; ++i){
            float midX = (points[i].x + points[i + 1].x) / 2;
            float midY = (points[i].y + points[i + 1].y) / 2;
            path.quadTo(points[i].x, points[i].y, midX, midY);
        }
        path.quadTo(points[pLength - 1].x, points[pLength - 1].y, points[pLength - 1].x, points[pLength - 1].y);
    }

    /**
     * Closes the curve down the right edge, along the bottom and back up the left edge to the
     * first point's height, so the area under the curve is filled.
     */
    private void drawCurveFill(Canvas canvas){
        buildCurvePath(curvePath);
        curvePath.lineTo(bounds.right, bounds.bottom);
        curvePath.lineTo(bounds.left, bounds.bottom);
        curvePath.lineTo(bounds.left, points[0].y);
        curvePath.close();
        canvas.drawPath(curvePath, curvePaint);
    }

    /**
     * The label baseline sits 0.2 text heights above the bottom, and bounds.bottom is then raised
     * by 1.2 text heights, so everything drawn afterwards stays above the labels. Labels are
     * spaced evenly across the width; with width 600 and 4 labels, slice is 200 and labels sit at
     * 0, 200, 400 and 600.
     */
    private void drawLabels(Canvas canvas) {
        int width = bounds.right - bounds.left;
        float baseLine = (float) (bounds.bottom - getTextHeight(labelPaint)*0.2);
        float slice = (float) width / (labels.length - 1);
        bounds.bottom = (int) (bounds.bottom - getTextHeight(labelPaint) * 1.2);
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            float px = bounds.left + i * slice;
            float axisPx;
            // The end ticks move inward by half the 4-pixel stroke so the whole line stays inside
            // the view.
            if(i == 0){
               axisPx = px + axisPaint.getStrokeWidth()/2;
            }else if(i == labels.length - 1){
                axisPx = px - axisPaint.getStrokeWidth()/2;
            }else{
                axisPx = px;
            }
            canvas.drawLine(axisPx, bounds.bottom, axisPx, bounds.bottom + 4, axisPaint);
            float textWidth = measureText(labelPaint,label);
            float labelX = px - textWidth / 2;
            // End labels are aligned to the edges instead of centred so their text is not cut off.
            if (i == 0) {
                labelX = bounds.left;
            } else if (i == labels.length - 1) {
                labelX = bounds.right - textWidth;
            }
            canvas.drawText(label, labelX, baseLine, labelPaint);
        }
    }

    public Paint getChartBgPaint() {
        return chartBgPaint;
    }

    public Paint getCurvePaint() {
        return curvePaint;
    }

    public Paint getGridPaint() {
        return gridPaint;
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    public float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Takes the rounded-up ascent-to-descent span of the font and subtracts 2 pixels.
        return (float) Math.ceil(fm.descent - fm.ascent) - 2;
    }

    public float measureText(Paint paint,String text) {
        return paint.measureText(text);
    }

    /**
     * The second array is the axis labels. The list passed in is sorted in place by x, so the
     * caller's list changes order. The points array is sized to the data; layoutPoints swaps in a
     * two-point array when the data counts as empty.
     */
    public void setData(List<Point2> dataPoints,String[] data) {
        this.data = dataPoints;
        labels = data;
        points = new Point2[dataPoints.size()];
        xPositions[288] = 0;
        Collections.sort(dataPoints, Point2.xComparator);
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(bounds);
        // Runs before the data check and shrinks bounds once labels are set.
        if (labels != null) {
            drawLabels(canvas);
        }
        if (data != null) {
            canvas.drawRect(bounds, chartBgPaint);
            int height = bounds.bottom - bounds.top;
            int width = bounds.right - bounds.left;
            layoutPoints(width, height);
            drawCurveFill(canvas);
            // Slot positions are cached and rebuilt only when the width differs from the one
            // stored at index 288, which starts at 0 and is reset to 0 by setData.
            if(xPositions[288] != width ) {
                // The path measured here already includes the closing edges added by
                // drawCurveFill, so sampling follows the whole outline and not only the curve.
                pathMeasure.setPath(curvePath, false);
                float pathLength = pathMeasure.getLength();
                // Slots split the width into 288 equal steps; with width 576 each step is 2
                // pixels, giving slot x values 0, 2, 4 and so on.
                float xInterval = (width) / 288.0f;
                float startX = 0;
                float[] point = new float[]{0, 0};
                int k = 1;
                for (int i = 0; i < 288; i++) {
                    xPositions[i] = (int) startX;
                    startX = startX + xInterval;
                }
                xPositions[288] = width;
                if (!hasData()) {
                    for (int i = 0; i < 288; i++) {
                        yPositions[i] = (int) (height * 0.9f);
                    }
                } else {
                    for (int i = 0; i < 2000; i++) {
                        float x = i * pathLength / 2000.0f;
                        pathMeasure.getPosTan(x, point, null);
                        curveX[i] = (int) point[0];
                        curveY[i] = (int) point[1];
                    }
                    // Slot 0 takes the start of the path; each later slot takes the y of the first
                    // sample, in path order, whose x passes that slot's x. At most one slot
                    // advances per sample.
                    yPositions[0] = curveY[0];
                    for (int i = 1; i < 2000; i++) {
                        if (curveX[i] > xPositions[k]) {
                            yPositions[k] = curveY[i];
                            k++;
                        }
                    }
                }
            }
            if (selectedIndex >= 0) {
                canvas.save();
                // The clip uses the bounds already shrunk by drawLabels, so the marker never draws
                // over the label strip.
                canvas.clipRect(bounds);
                canvas.drawLine(xPositions[selectedIndex], bounds.top, xPositions[selectedIndex], bounds.bottom, gridPaint);
                pointRect.set(xPositions[selectedIndex] - POINT_RADIUS, yPositions[selectedIndex] - POINT_RADIUS,
                        xPositions[selectedIndex] + POINT_RADIUS, yPositions[selectedIndex] + POINT_RADIUS);
                haloRect.set(xPositions[selectedIndex] - HALO_RADIUS, yPositions[selectedIndex] - HALO_RADIUS,xPositions[selectedIndex]+HALO_RADIUS,yPositions[selectedIndex]+HALO_RADIUS);
                // The halo is drawn before the smaller point so the solid point stays on top.
                canvas.drawArc(haloRect, 0, 360, false, haloPaint);
                canvas.drawArc(pointRect, 0, 360, false, pointPaint);
                canvas.restore();
            }
        }
    }

    /**
     * A negative index hides the marker, because onDraw draws it only for an index of 0 or more.
     * An index past the cached slot arrays is logged.
     */
    public void setTime(int index){
        if(index >= xPositions.length){
            Log.wtf("---","showTime too big?");
        }
        selectedIndex = index;
        invalidate();
    }

    private boolean hasData(){
        // Data whose first point, after sorting the smallest x, has y equal to -1 is treated as no
        // data.
        return  data.get(0).y != -1;
    }

    public static class Point2 {
        public float x;
        public float y;

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point2() {
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }

        public static final Comparator<Point2> xComparator = new Comparator<Point2>(){
            public int compare(Point2 p1, Point2 p2) {
                // Compares x scaled by 1000 and truncated to an int, so x values closer than 0.001
                // compare equal; 1.0005 against 1.0 gives 0.5, which becomes 0.
                return (int) (p1.x*1000 - p2.x*1000);
            }
        };
    }
}
