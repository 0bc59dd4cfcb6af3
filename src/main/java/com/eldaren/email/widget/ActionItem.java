/*
 * Inflates a settings row layout into itself and fills its name, value and description text from
 * the Setting_Item attributes of the XML tag. Touching the row moves focus to it, and a click
 * reports onSettingChanged(false) to the registered listener. Subclasses can replace that click
 * handler and reach the listener through the protected getter. The value text is shown only while
 * it is non-empty.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

public class ActionItem extends LinearLayout {
    protected Context context;
    protected View view;
    private TextView nameView;
    private TextView valueView;
    private TextView descriptionView;
    OnSettingItemChangedListener listener;

    /**
     * Builds only the bare LinearLayout: nothing is inflated, so context, view and the three text
     * views stay unset.
     */
    public ActionItem(Context ctx) {
        super(ctx);
    }

    public ActionItem(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;
        LayoutInflater inflate = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflate.inflate(R.layout.setting_action_item, this);
        nameView = (TextView) view.findViewById(R.id.name);
        valueView = (TextView) view.findViewById(R.id.value_desc);
        descriptionView = (TextView) view.findViewById(R.id.description);

        // Attributes are read by position in the Setting_Item array: 0 is the name, 1 the value
        // and 3 the description resource.
        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.Setting_Item, 0, 0);
        try {
            nameView.setText(a.getString(0));
            int descriptionRes = a.getResourceId(3, -1);
            // The -1 default means the tag gave no description, so that line is removed from the
            // layout instead of being left blank.
            if(descriptionRes == -1) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(descriptionRes);
            }

            // A missing value attribute comes back as null, which setValue treats like an empty
            // string and hides.
            setValue(a.getString(1));
        } finally {
            a.recycle();
        }

        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false below lets the touch go on to the click handling after focus is
                // taken.
                view.requestFocus();
                return false;
            }
        });

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSettingChanged(false);
                }
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setOnSettingItemChangeListener(OnSettingItemChangedListener listener) {
        this.listener = listener;
    }

    protected OnSettingItemChangedListener getOnSettingItemChangedListener() {
        return listener;
    }

    public void setValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
        } else {
            valueView.setVisibility(View.GONE);
        }
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setValueColor(int color) {
        // Takes a color resource id, resolved through ContextCompat, not a ready ARGB value.
        valueView.setTextColor(ContextCompat.getColor(getContext(), color));
    }
}
