/*
 * Backs a list of share methods, each row showing the method's icon and text. Methods are appended
 * with addMethod and shown in insertion order.
 */
package com.eldaren.email.ui.share;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.List;

class ShareDialogAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ShareMethod> items;

    public ShareDialogAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = Lists.newArrayList();
    }

    public void addMethod(ShareMethod method) {
        items.add(method);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the method's hashCode, so two methods with equal hashes get the same id.
        return items.get(position).hashCode();
    }

    int getTextResId(int position) {
        return items.get(position).getTextResId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        // A recycled row is reused as is; its gravity is set again below because it may still
        // carry the gravity of its earlier position.
        if (resultView == null) {
            resultView = inflater.inflate(R.layout.tracking_share_item, parent, false);
        }
        // Positions cycle left, centre, right in groups of three: position 4 gives 4 % 3 = 1,
        // centred, and position 5 gives 2, right-aligned.
        switch (position % 3) {
            case 0:
                ((LinearLayout) resultView).setGravity(Gravity.LEFT);
                break;
            case 1:
                ((LinearLayout) resultView).setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 2:
                ((LinearLayout) resultView).setGravity(Gravity.RIGHT);
                break;
        }
        ((ImageView) UiUtilities.getView(resultView, R.id.share_item_image)).setImageResource(items.get(position).getIconResId());
        ((TextView) UiUtilities.getView(resultView, R.id.share_item_text)).setText(items.get(position).getTextResId());
        return resultView;
    }
}
