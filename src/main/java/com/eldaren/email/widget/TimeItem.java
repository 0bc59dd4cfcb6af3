/*
 * Setting row that shows a time as hours:minutes text. The attribute constructor inflates the row,
 * fills the title and summary from Setting_Item attributes, and attaches a click listener that
 * opens a time picker. The picker's callback writes the result back through setTime, which accepts
 * only strings of the checked shape. getHour and getMinute split such strings into numbers.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.eldaren.himail.R;

import com.eldaren.email.utils.email.UiUtilities;

public class TimeItem extends LinearLayout implements TimePicker.OnTimeChangedListener{
    private TextView titleView;
    private TextView summaryView;
    private TextView timeView;
    /**
     * Returned by getTime until setTime accepts a value; the text view is not filled from it.
     */
    private String time = "00:00";
    OnSettingItemChangedListener changeListener;
    Context context;

    /**
     * Inflates nothing, so the views and context stay null.
     */
    public TimeItem(Context context) {
        super(context);
    }

    public TimeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_listitem_time, this);
        view.setOnTouchListener(new TimeItemTouchListener(this, view));

        // 从xml资源中得到自定义属性之后初始化相关实例
        titleView = (TextView) UiUtilities.findView(view, R.id.tv_item_name);
        timeView = (TextView) UiUtilities.findView(view, R.id.tv_item_setting);
        summaryView = (TextView) UiUtilities.findView(view, R.id.tv_item_summary);
        String value;
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Setting_Item,
                0, 0);
        try {
            titleView.setText(ta.getString(0));
            int summary = ta.getResourceId(3, -1);
            if (summary == -1) {
                summaryView.setVisibility(View.GONE);
            } else {
                summaryView.setText(summary);
            }
            // Attribute 7 is the preset time string handed to the click listener; it is read only
            // once, here.
            value = ta.getString(7);
        } finally {
            ta.recycle(); // 一般需要回收
        }

        view.setOnClickListener(new TimeItemClickListener(this, value));
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if(changeListener != null){
            changeListener.onSettingChanged(false);
        }
    }

    public void setTime(final Object data) {
        // The pattern must match the whole string. "08:30" and "8:3" pass, but "8.30" does not,
        // and any other input is ignored without notice.
        if(data instanceof String && ((String) data).matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
            time = (String) data;
            timeView.setText(time);
        }
    }

    public void setOnSettingItemChangeListener(OnSettingItemChangedListener listener) {
        changeListener = listener;
    }

    public String getTime(){
        return time;
    }

    public static int getHour(final String time){
        // Example: "08:30" gives Integer.valueOf("08") = 8, while null or a mismatched string
        // gives -1.
        return time != null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]") ? Integer.valueOf(time.split(":")[0]) : -1;
    }

    public static int getMinute(final String time){
        return time != null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]") ? Integer.valueOf(time.split(":")[1]) : -1;
    }

}
