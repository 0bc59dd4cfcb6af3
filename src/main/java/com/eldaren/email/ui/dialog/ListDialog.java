/*
 * Shows a list or grid of tappable actions in the dialog body, added with addAction before the
 * dialog is shown. Each action carries a non-negative id, a title given as a resource or a string,
 * an optional icon and its own listener. A tap calls that action's listener with the action id as
 * which and then dismisses, with no interceptor check. The style chosen at construction picks both
 * the container layout and the item layout.
 */
package com.eldaren.email.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends BaseDialog {
    public enum ListStyle {
        LIST,
        GRID
    }

    private ListStyle style;
    /**
     * The adapter reads this list directly, so insertion order is on-screen order.
     */
    private List<ActionItem2> actions = new ArrayList<>();

    public ListDialog() {
        style = ListStyle.LIST;
    }

    public ListDialog(ListStyle style) {
        this.style = Preconditions.checkNotNull(style);
    }

    /**
     * An iconRes of -1 means no icon, and getView hides the icon view for it.
     */
    public ListDialog addAction(int id, int titleRes, DialogClickListener listener) {
        return addAction(id, titleRes, -1, listener);
    }

    public ListDialog addAction(int id, int titleRes, int iconRes, DialogClickListener listener) {
        // Ids below zero throw IllegalStateException. This keeps item ids apart from the negative
        // DialogInterface constants that share the which argument, such as BUTTON_NEUTRAL from the
        // cancel listener.
        Preconditions.checkState(id >= 0);
        actions.add(new ActionItem2(id, titleRes, null, iconRes, listener));
        return this;
    }

    public ListDialog addAction(int id, String title, DialogClickListener listener) {
        return addAction(id, title, -1, listener);
    }

    public ListDialog addAction(int id, String title, int iconRes, DialogClickListener listener) {
        Preconditions.checkState(id >= 0);
        // A string title is stored with titleRes -1, which tells getView to use the text instead.
        actions.add(new ActionItem2(id, -1, title, iconRes, listener));
        return this;
    }

    public int getActionCount() {
        return actions.size();
    }

    @Override protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(getLayoutRes(), container, false);
        final AbsListView actionList = (AbsListView) ViewUtils.findChildView(view, R.id.action_list);
        final ActionAdapter adapter = new ActionAdapter();
        actionList.setAdapter(adapter);
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ActionItem2 item = adapter.getAction(position);
                // The listener receives the action id, not the position. An action with a null
                // listener only dismisses.
                if (item != null && item.listener != null) {
                    item.listener.onButtonClick(ListDialog.this, item.id);
                }
                dismiss();
            }
        });
        return view;
    }

    private int getLayoutRes() {
        int layoutRes;
        switch (style) {
            case LIST:
                layoutRes = R.layout.dialog_action_list;
                break;
            case GRID:
                layoutRes = R.layout.dialog_action_grid;
                break;
            // Unreachable with the two current styles. A new style needs a case in this switch and
            // in getItemLayoutRes.
            default:
                throw new IllegalStateException("Unknown style " + style);
        }
        return layoutRes;
    }

    private int getItemLayoutRes() {
        int layoutRes;
        switch (style) {
            case LIST:
                layoutRes = R.layout.dialog_action_list_item;
                break;
            case GRID:
                layoutRes = R.layout.dialog_action_grid_item;
                break;
            default:
                throw new IllegalStateException("Unknown style " + style);
        }
        return layoutRes;
    }

    /**
     * Replaces the base frame margin with 10.0 passed through ViewUtils.resourceDpToPx. It applies
     * only when no title is shown.
     */
    @Override protected int getTopMargin() {
        return ViewUtils.resourceDpToPx(getResources(), 10.0F);
    }

    public static class ActionItem2 {
        int id;
        int titleRes;
        String titleText;
        int iconRes;
        DialogClickListener listener;

        private ActionItem2(int id, int titleRes, String titleText, int iconRes, DialogClickListener listener) {
            this.id = id;
            this.titleRes = titleRes;
            this.titleText = titleText;
            this.iconRes = iconRes;
            this.listener = listener;
        }
    }

    private class ActionAdapter extends BaseAdapter {
        @Override public Object getItem(int position) {
            return getAction(position);
        }

        @Override public int getCount() {
            return actions.size();
        }

        public ActionItem2 getAction(int position) {
            return actions.get(position);
        }

        @Override public long getItemId(int position) {
            return getAction(position).id;
        }

        /**
         * Reuses convertView when one is given. A missing icon view is skipped, while the title
         * view is always looked up through ViewUtils.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(getItemLayoutRes(), parent, false);
            }
            final ActionItem2 item = getAction(position);
            final ImageView iconView = (ImageView) convertView.findViewById(R.id.action_icon);
            if (iconView != null) {
                if (item.iconRes != -1) {
                    iconView.setImageResource(item.iconRes);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            final TextView titleView = (TextView) ViewUtils.findChildView(convertView, R.id.action_title);
            if (item.titleRes != -1) {
                titleView.setText(item.titleRes);
            } else {
                titleView.setText(item.titleText);
            }
            return convertView;
        }
    }
}
