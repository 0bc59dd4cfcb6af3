/*
 * Supplies a ViewPager with up to three chart pages, one per row of points, each row drawn as a
 * curve whose x value is the index in the row. Built pages stay in a SparseArray keyed by position
 * from instantiateItem until destroyItem. A single date listener, registered in the constructor,
 * walks that array so that every live page's time marker follows the picker. A page built later
 * reads the picker's current date by itself.
 */
package com.eldaren.email.ui.timer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartPagerAdapter extends PagerAdapter {
    private Context context;
    private CustomDatePicker datePicker;
    private int count;
    private int[][] points;
    /**
     * Holds only the pages currently attached to the pager, keyed by position; destroyItem removes
     * them, so the listener never touches a detached page.
     */
    private SparseArray<View> views = new SparseArray<>();

    public ChartPagerAdapter(Context context, CustomDatePicker datePicker, int count, int[][] points) {
        this.context = context;
        this.datePicker = datePicker;
        // Both checks let getCount and instantiateItem index points[position] safely for every
        // position below count.
        if (count > 3) {
            throw new IllegalArgumentException("ChartViewPagerAdapter can at most hold 3 charts, " + count + " is not acceptable!");
        }
        if (points.length != count) {
            throw new IllegalArgumentException("ChartViewPagerAdapter expects an array of " + count + " dimensions, " + points.length + " is given.");
        }
        this.count = count;
        this.points = points;
        // One listener for the adapter moves the time marker of every page that is built, so
        // pages built again while the user swipes add no listeners.
        datePicker.addListener(new CustomDatePicker.DateChangeListener() {
            @Override
            public void onDateChanged(Calendar cal) {
                for (int i = 0; i < views.size(); i++) {
                    ((BezierCurveChart) views.valueAt(i).findViewById(R.id.holded_bezier_curve_chart)).setTime(CustomDatePicker.getTimeSlot(cal));
                }
            }
        });
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chart_holder_framelayout, container, false);
        final BezierCurveChart chart1 = (BezierCurveChart) view.findViewById(R.id.holded_bezier_curve_chart);
        List<BezierCurveChart.Point2> point2List1 = new ArrayList<>();
        for (int i = 0; i < points[position].length; i++) {
            point2List1.add(new BezierCurveChart.Point2(i, points[position][i]));
        }
        // The axis spans one day in five labels, from midnight to midnight.
        chart1.setData(point2List1, new String[]{"12am", "6am", "12pm", "6pm", "12am"});
        // Sets the marker from the picker now, because the listener only reacts to later date
        // changes.
        chart1.setTime(CustomDatePicker.getTimeSlot(datePicker.getCurrentDate()));

        container.addView(view);
        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        views.remove(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // A known page reports the position it was built for, and any other object gets
        // POSITION_UNCHANGED, so notifyDataSetChanged never drops a page.
        int index = views.indexOfValue((View) object);
        return index < 0 ? POSITION_UNCHANGED : views.keyAt(index);
    }
}
