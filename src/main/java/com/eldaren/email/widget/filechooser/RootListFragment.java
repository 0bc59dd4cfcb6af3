/*
 * Shows the storage roots held by RootManager as the chooser's first screen and passes a tapped
 * root to the host listener. onCreateView inflates the list, and onActivityCreated attaches an
 * adapter built from a copy of RootManager's roots, so loadRoots must have run before then for any
 * row to appear. The options menu shows the completion action disabled, with a title chosen by the
 * host's chooser mode. onResume and onPause report page start and stop to analytics.
 */
package com.eldaren.email.widget.filechooser;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.attachment.ViewUtils;

import java.util.Collections;
import java.util.List;

public class RootListFragment extends BaseFragment<RootListFragment.RootPickerListener> {
    private android.support.v7.widget.RecyclerView recyclerView;
    public RootListFragment(){
        className = "ROT";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View contentView = inflater.inflate(R.layout.chooser_root_list_fragment, container, false);
        recyclerView = (android.support.v7.widget.RecyclerView) ViewUtils.findChildView(contentView, R.id.chooser_root_list_view);
        // A vertical list with divider decoration and no item animator, so rebinding rows is not
        // animated.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity));
        recyclerView.setItemAnimator(null);
        return contentView;

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter copies the roots once when it is built, so roots reloaded later show only
        // after a new adapter is set.
        RootAdapter adapter = new RootAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_file_chooser, menu);


        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Nothing is chosen yet at the root list, so the completion action stays disabled; its
            // title is the save string when the host reports mode 2 and the complete string
            // otherwise.
            MenuItem completeAction = menu.findItem(R.id.chooser_complete);
            completeAction.setEnabled(false);

            int chooserMode = host.getChooserMode();
            if (chooserMode == 2) {
                completeAction.setTitle(R.string.chooser_file_list_save);
            } else {
                completeAction.setTitle(R.string.chooser_file_list_complete);
            }
            // The root list has no subtitle, so any existing one is cleared.
            actionBar.setTitle(R.string.chooser_root_list_title);
            actionBar.setSubtitle(null);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        AnalyticsTracker.onPageStart(activity, "ChooserRootList");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(activity, "ChooserRootList");
    }

    /**
     * Binds each StorageRoot to a row that shows its label; one shared click listener reads the
     * root back from the row's tag.
     */
    private class RootAdapter extends android.support.v7.widget.RecyclerView.Adapter<RootAdapter.RootViewHolder> {
        private List<RootManager.StorageRoot> roots = Collections.emptyList();
        private View.OnClickListener clickListener;

        RootAdapter() {
            roots = RootManager.getInstance().getRoots();

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set in onBindViewHolder; the instanceof check ignores views that
                    // carry no StorageRoot tag.
                    if (v.getTag() instanceof RootManager.StorageRoot) {
                        host.onRootSelected(((RootManager.StorageRoot) v.getTag()));
                    }
                }
            };
        }

        @Override
        public int getItemCount() {
            return roots.size();
        }

        @Override
        public RootViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.chooser_root_list_item, parent, false);
            view.setOnClickListener(clickListener);
            return new RootViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RootViewHolder holder, final int position) {
            final RootManager.StorageRoot root = roots.get(position);
            // Storing the root on the view lets the shared listener tell which row was tapped
            // without tracking adapter positions.
            holder.itemView.setTag(root);
            String title = root.getLabel();
            holder.titleView.setText(title);
        }

        class RootViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
            TextView titleView;

            RootViewHolder(View v) {
                super(v);
                titleView = (TextView) ViewUtils.findChildView(v, R.id.title);
            }
        }
    }


    /**
     * Implemented by the host: onRootSelected receives the tapped root, and getChooserMode picks
     * the completion action's title.
     */
    public interface RootPickerListener {
        public void onRootSelected(RootManager.StorageRoot root);
        public int getChooserMode();
    }
}
