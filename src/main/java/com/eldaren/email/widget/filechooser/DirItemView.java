/*
 * Row view for one directory in the file chooser: it inflates its own layout and, on `bind`, shows
 * the directory name plus a line made of the child count and the modified time. Binding lists the
 * directory's contents through `DirInfo.getChildCount` the first time it is called for that
 * `DirInfo`.
 */
package com.eldaren.email.widget.filechooser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;

public class DirItemView extends LinearLayout {
    private TextView nameView;
    private TextView descriptionView;
    private DirInfo dirInfo;

    public DirItemView(Context context) {
        this(context, null);
    }

    public DirItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Rows fill the list's width and wrap their content height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context)
                .inflate(R.layout.chooser_dir_item, this, true);
        nameView = (TextView) ViewUtils.findChildView(this, R.id.dir_item_name);
        descriptionView = (TextView) ViewUtils.findChildView(this, R.id.dir_item_description);
    }

    public void bind(DirInfo dirInfo) {
        this.dirInfo = dirInfo;
        nameView.setText(dirInfo.getName());

        // The count comes from a formatted string resource, joined to the time label with a spaced
        // bar.
        String count = getContext().getString(R.string.chooser_dir_child_count, dirInfo.getChildCount());
        String time = dirInfo.getModifiedLabel();
        descriptionView.setText(count + "  |  " + time);
    }

    public DirInfo getDirInfo() {
        return dirInfo;
    }
}
