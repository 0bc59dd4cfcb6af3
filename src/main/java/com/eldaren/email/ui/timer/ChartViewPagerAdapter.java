/*
 * Supplies up to three chart pages to a ViewPager. Each page is an inflated layout whose Bezier
 * chart is filled from one row of the point matrix and marked with the date picker's current time.
 * Built pages are kept in a position-keyed sparse array, filled in instantiateItem and cleared in
 * destroyItem. The date listener registered in the constructor walks that array, so every live
 * page follows later date changes.
 */
package com.eldaren.email.ui.timer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartViewPagerAdapter extends PagerAdapter {


    private Context context;
    private CustomDatePicker datePicker;
    private int[][] chartPoints;
    private int chartCount;
    /**
     * Holds only pages that are currently attached, keyed by adapter position.
     */
    private SparseArray<View> pageViews = new SparseArray<>();

    public ChartViewPagerAdapter(Context context, CustomDatePicker datePicker, int chartCount, int[][] chartPoints) {
        this.context = context;
        this.datePicker = datePicker;
        if (chartCount > 3) {
            throw new IllegalArgumentException("ChartViewPagerAdapter can at most hold 3 charts, " + chartCount + " is not acceptable!");
        }
        // Each chart needs its own row, so the row count must equal the page count; for example, a
        // count of two with a three-row array is rejected here.
        if (chartPoints.length != chartCount) {
            throw new IllegalArgumentException("ChartViewPagerAdapter expects an array of " + chartCount + " dimensions, " + chartPoints.length + " is given.");
        }
        this.chartCount = chartCount;
        this.chartPoints = chartPoints;

        // One listener for the adapter moves the time marker of every page that is currently
        // built, so a date change after a page is built still reaches its chart.
        datePicker.addOnDateChangeListener(new CustomDatePicker.OnDateChangeListener() {

            @Override
            public void onDateChanged(Calendar selectedDate) {
                for (int i = 0; i < pageViews.size(); i++) {
                    BezierCurveChart chart = (BezierCurveChart) pageViews.valueAt(i).findViewById(R.id.chart_bezier);
                    chart.setTime(CustomDatePicker.toChartTime(selectedDate));
                }
            }

        });
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_pager_chart_item, container, false);

        final BezierCurveChart chart = (BezierCurveChart) itemView.findViewById(R.id.chart_bezier);
        List<BezierCurveChart.Point> points = new ArrayList<>();
        // The sample index becomes the x coordinate, so a row {5, 9, 3} yields the points (0,5),
        // (1,9) and (2,3).
        for (int i = 0; i < chartPoints[position].length; i++) {
            points.add(new BezierCurveChart.Point(i, chartPoints[position][i]));
        }
        chart.setData(points, new String[]{"12am", "6am", "12pm", "6pm", "12am"});
        // Seeds the marker from the picker because the listener only reacts to changes made after
        // this page exists.
        chart.setTime(CustomDatePicker.toChartTime(datePicker.getCurrentDate()));

        container.addView(itemView);
        pageViews.put(position, itemView);
        return itemView;
    }

    // Removes the page view of the given position from the container.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the entry keeps the date listener from updating a page that has left the
        // container.
        pageViews.remove(position);
    }

    @Override
    public int getCount() {
        return chartCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tracked views report their stored position, and views no longer in the array fall back
        // to POSITION_UNCHANGED.
        int index = pageViews.indexOfValue((View) object);
        return index < 0 ? POSITION_UNCHANGED : pageViews.keyAt(index);
    }

}
