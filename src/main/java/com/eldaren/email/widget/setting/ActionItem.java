/*
 * Builds a settings row that shows a name, an optional value and an optional description, filled
 * from the SettingItem styleable when the row is inflated from XML. A click on the row first moves
 * focus to a dedicated focus view and then reports the click to the listener given to
 * setOnSettingItemChangeListener, if one is set. Later calls to setValue, setValueColor and
 * setErrorState all restyle the same value text.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ThemeColors;

public class ActionItem extends LinearLayout {
    /**
     * Inflating into this with a non-null root returns the root, so rootView is the row itself;
     * subclasses attach their click handling to it.
     */
    protected View rootView;
    protected Context context;

    private TextView nameView;
    private TextView valueView;
    private TextView descriptionView;

    private NoOpSettingListener changeListener;

    public ActionItem(Context context) {
        this(context, null);
    }

    public ActionItem(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.setting_item_action, this);
        nameView = (TextView) rootView.findViewById(R.id.name);
        valueView = (TextView) rootView.findViewById(R.id.value);
        descriptionView = (TextView) rootView.findViewById(R.id.description);

        // Attributes are read by position in the SettingItem styleable: index 0 gives the name, 1
        // an optional name color, 4 an optional description string resource and 2 the initial
        // value.
        TypedArray array = context.getTheme().obtainStyledAttributes(atts, R.styleable.SettingItem, 0, 0);
        try {
            nameView.setText(array.getString(0));

            // -1 marks "no color given", in which case the layout's own name color is kept.
            int color = array.getColor(1, -1);
            if (color != -1) {
                nameView.setTextColor(color);
            }

            // Without a description resource the view is removed from layout with GONE rather than
            // left empty.
            int stringRes = array.getResourceId(4, -1);
            if (stringRes == -1) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(stringRes);
            }

            setValue(array.getString(2));
        } finally {
            array.recycle();
        }

        final View focusView = rootView.findViewById(R.id.focus_view);
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus moves to the focus view before the listener runs, so focus has already
                // left whichever view held it when the listener is told.
                focusView.requestFocus();
                if (changeListener != null) {
                    changeListener.onChanged(ActionItem.this);
                }
            }
        });
    }

    public View getView() {
        return rootView;
    }

    public void setOnSettingItemChangeListener(NoOpSettingListener listener) {
        changeListener = listener;
    }


    protected NoOpSettingListener getOnSettingItemChangedListener() {
        return changeListener;
    }

    /**
     * Null or empty hides the value with GONE and any other text shows it again, so repeated calls
     * can toggle it.
     */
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
        valueView.setTextColor(color);
    }

    /**
     * True shows the value in the hint color with a warning icon at its start; false restores the
     * accent color, and the 0 resource removes the icon.
     */
    public void setErrorState(boolean showError) {
        valueView.setTextColor(showError ? ThemeColors.getHintTextColor() :
                ThemeColors.getAccentTextColor());

        valueView.setCompoundDrawablesWithIntrinsicBounds(
                showError ? R.drawable.ic_warning : 0,
                0, 0, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        nameView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
        valueView.setEnabled(enabled);
    }
}
