/*
 * Drawer fragment showing a list whose adapter is supplied from outside, plus a back button that
 * closes the drawer on the end edge. setAdapter must be called before onActivityCreated, because
 * that is where the stored adapter is attached to the list. The list view itself is only looked up
 * in onCreateView.
 */
package com.eldaren.email.ui.list.drawer;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.eldaren.himail.R;

import com.eldaren.email.core.model.MailItem;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.drawer.DrawerController;
import com.eldaren.email.util.view.ViewUtil;

public class TransferMenuTreeFragment extends BaseFragment<BaseActivity> {
    /**
     * Held until onActivityCreated binds it to listView; if setAdapter was never called, null is
     * passed to the list.
     */
    private TransferMenuAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transfermenu, container, false);
        ImageButton close = ViewUtil.findView(rootView, R.id.transfermenu_back);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer on the end edge, which is the right side in left-to-right
                // layouts.
                DrawerController.from(activity).closeDrawer(Gravity.END);
            }
        });

        listView = ViewUtil.findView(rootView, android.R.id.list);
        // The scrollbar stays hidden until the first touch. The listener then shows it and returns
        // false, so the list still receives the touch and scrolls normally.
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.setVerticalScrollBarEnabled(true);
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setAdapter(TransferMenuAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView is only non-null after onCreateView, which runs before this callback.
        listView.setAdapter(adapter);
    }

    public interface TransferSelectionListener {
        void onTransferSelected(MailItem item);
    }
}
