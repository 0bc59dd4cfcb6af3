/*
 * Shows a list of labels and, when a row is tapped, records the integer paired with that row and
 * closes. newInstance stores the labels, the values and a cleared selection in static fields
 * shared by every instance, and initView binds the labels to the list. The caller's callback reads
 * the choice through getSelectedValue inside onConfirm. Opening a second list overwrites the first
 * one's labels, values and selection.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import cn.eldaren.himail.R;

public class ActionListDialog extends DialogBase {
    private static ArrayList<CharSequence> labels;
    static ArrayList<Integer> itemValues;

    /**
     * Null means no row has been tapped since the last newInstance.
     */
    static Integer selectedValue = null;
    private ListView listView;
    private ActionListItemAdapter adapter;

    public static ActionListDialog newInstance(Context context,
            Fragment fragment,
            DialogCallback callback,
                       ArrayList<CharSequence> labels,
                       ArrayList<Integer> values){
        final ActionListDialog dialog = (ActionListDialog) setup(context, new ActionListDialog(), fragment, callback, null,
                R.layout.action_list_dialog_layout_06d, false, true);
        ActionListDialog.labels = labels;
        ActionListDialog.itemValues = values;
        selectedValue = null;
        return dialog;
    }

    public static Integer getSelectedValue(){
        return selectedValue;
    }

    @Override
    protected void initView(final Context context, View rootView){
        super.initView(context, rootView);
        // Lists left null fall back to empty lists, so the dialog shows an empty list instead of
        // failing.
        if(labels == null){
            labels = new ArrayList<CharSequence>();
        }
        if(itemValues == null){
            itemValues = new ArrayList<Integer>();
        }

        listView = (ListView) UiUtilities.findView(rootView, R.id.action_list_dialog_list_view);
        adapter = new ActionListItemAdapter(this, dialogContext, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Rows map to values by position, so itemValues needs at least as many entries as
                // labels; with labels Reply, Forward and values 3, 7, tapping the second row
                // stores 7.
                selectedValue = itemValues.get(index);
                // The value is stored before the callback runs, so onConfirm can read it through
                // getSelectedValue.
                setDataChanged(true);
                if(callback != null){
                    callback.onConfirm();
                }
                dismiss();
            }
        });

    }

    static class ActionListItemAdapter extends ArrayAdapter<CharSequence>{
        final ActionListDialog dialog;
        ActionListItemAdapter(ActionListDialog dialog, Context context, ArrayList<CharSequence> labels){
            super(context, R.layout.action_list_dialog_layout_060, R.id.action_list_dialog_0186, labels);
            this.dialog = dialog;
        }
    }
}
