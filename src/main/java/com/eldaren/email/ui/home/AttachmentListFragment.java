/*
 * Shows a list of attachment summaries in a grid with a select mode, and drives the toolbar,
 * footer and select-all action around that mode. The list arrives through setAttachments, and the
 * adapter is built either right away or in onActivityCreated, because it needs the grid view.
 * onPrepareOptionsMenu reads the adapter's selection to pick one of three toolbar states: drawer
 * open, selecting or normal. Footer buttons and back presses call the host's AttachmentActions,
 * and a successful action clears the selection.
 */
package com.eldaren.email.ui.home;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.grid.view.AttachmentGridView;
import com.eldaren.email.ui.list.view.AttachmentListFooter;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.attachment.AttachmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the footer's delegate, set in onCreateView, so footer buttons land in
 * onDownload, onForward and onSave.
 */
public class AttachmentListFragment extends BaseFragment<AttachmentListFragment.AttachmentActions> implements AttachmentListFooter.AttachmentActionListener {
    /**
     * Bundle key for the edit-mode flag. It is only ever written as true, so a missing key reads
     * back as false and the restore is skipped.
     */
    private final String editModeKey = "EXTRA_IS_EDIT_MODE";
    private AttachmentGridView gridView;
    private View emptyView;

    private MenuItem selectAllItem;
    private View selectAllView;
    private TextView selectAllCheckbox;
    private AttachmentListFooter footer;

    private AttachmentGridAdapter adapter;

    private Container attachments;
    /**
     * Set when attachments arrive before the activity exists. onActivityCreated then builds the
     * adapter once and clears the flag.
     */
    private boolean pendingAdapterSetup;

    public AttachmentListFragment() {
        className = "ATT";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * A new list drops the old adapter's selection first. Adapter setup needs gridView, so until
     * the activity is created it is only flagged, and onActivityCreated builds it later.
     */
    public void setAttachments(Container attachments) {
        if(null != adapter)
            adapter.clearAttachments();

        this.attachments = attachments;
        if(!isActivityCreated())
            pendingAdapterSetup = true;
        else
            setupAdapter();

    }

    public void clearSelection() {
        if(null != adapter)
            adapter.clearAttachments();
    }

    public boolean isEditMode() {
        // With no adapter there is no selection, so this is false until the first list is set.
        return null != adapter && adapter.isSelectMode();
    }

    private void setupAdapter() {
        // Each call builds a new adapter, so any selection held by the previous adapter is not
        // carried over.
        adapter = new AttachmentGridAdapter(activity);
        adapter.setSelectAllListener(new AttachmentGridAdapter.SelectionListener() {
            @Override
            public void onSelectAllChanged(boolean isChecked) {
                // A true flag hides the grid behind the empty view, and false shows the grid
                // again.
                if(isChecked) {
                    emptyView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                }else {
                    emptyView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        });
        adapter.setDataSource(attachments);
        adapter.setGridView(gridView);
        gridView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // When the host is finishing, no view is built and every view field stays null. onActivityCreated
        // makes the same check and returns early.
        if(isHostFinishing())
            return null;

        View view = inflater.inflate(R.layout.attachment_list_fragment, container, false);

        emptyView = ViewUtils.findChildView(view, R.id.emptyView);
        gridView = (AttachmentGridView) ViewUtils.findChildView(view, R.id.attachments);
        gridView.setVerticalScrollBarEnabled(true);
        // Image loading is paused only in the settling state. Any other state, such as idle or
        // dragging, resumes it.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 2: the list is settling after a fling
                if(newState == 2) {
                    ContextLookup.requireImageCache(activity).setPauseWork(true);
                }else {
                    ContextLookup.requireImageCache(activity).setPauseWork(false);
                }
            }
        });

        footer = (AttachmentListFooter) ViewUtils.findChildView(view, R.id.footer_view);
        footer.setDelegate(this);

        // The wrapper only supplies layout parameters for the inflation. attachToRoot is false, so
        // selectAllView is not added to it and can later become the menu item's action view.
        LinearLayout layoutWrapper = new LinearLayout(getActivity());
        layoutWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        selectAllView = inflater.inflate(R.layout.menu_actionbar_selectall, layoutWrapper, false);
        selectAllCheckbox = (TextView) ViewUtils.findChildView(selectAllView, R.id.checkmark_select_all);
        // The checkbox's enabled state stands for "all selected", and it starts out unselected.
        selectAllCheckbox.setEnabled(false);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the checkbox first, so a disabled box becomes enabled and shows the
                // unselect label. The adapter is then toggled from its own all-selected state, so
                // the two states are changed independently. onPrepareOptionsMenu later resyncs the
                // checkbox from the adapter.
                boolean checked = !selectAllCheckbox.isEnabled();
                selectAllCheckbox.setEnabled(checked);

                if(selectAllCheckbox.isEnabled()) {
                    selectAllCheckbox.setText(R.string.unselect_all_checkmark);
                }else {
                    selectAllCheckbox.setText(R.string.select_all_checkmark);
                }

                onSubmit("att_select_all");
                adapter.selectAll(!adapter.getSelectionState().isAllSelected());
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(isHostFinishing())
            return;
        
        setHasOptionsMenu(true);
        // Deferred setup from setAttachments runs here, once the grid and empty views from
        // onCreateView exist.
        if(pendingAdapterSetup) {
            setupAdapter();
            pendingAdapterSetup = false;
        }

        // Restoring goes through the adapter's selection state, so it needs the adapter built
        // above.
        if(null != savedInstanceState && savedInstanceState.getBoolean(editModeKey)) {
            adapter.getSelectionState().restoreState(savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home_att, menu);

        selectAllItem = menu.findItem(R.id.select_all);
        // Puts the select-all view built in onCreateView into this item. setNormalMode then shows
        // or hides the item.
        selectAllItem.setActionView(selectAllView);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both flags are false when no adapter exists, which leads to the normal branch below.
        boolean isSelecting = (null != adapter && adapter.isSelectMode());
        boolean selectAllChecked = (null != adapter && adapter.getSelectionState().isAllSelected());

        // An open drawer takes priority over select mode, so the first branch runs even while
        // items are selected. The spinner is hidden in either case.
        boolean drawerIsOpen = ContextLookup.requireDrawer(activity).isDrawerOpen(Gravity.START);

        ActionBar actionBar = activity.getSupportActionBar();
        if(null != actionBar) {
            ContextLookup.findSpinner(activity).setVisibility(isSelecting || drawerIsOpen ? View.GONE : View.VISIBLE);

            if(drawerIsOpen) {
                setNormalMode(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setTitle("");
                actionBar.setSubtitle(null);
                activity.getToolbar().setNavigationIcon(R.drawable.ic_drawer);
                // The -16dp left padding goes with the drawer icon, while select mode resets it to
                // 0 along with the back icon.
                activity.getToolbar().setPadding(ViewUtils.dpToPx(activity, -16.0F), activity.getToolbar().getPaddingTop(), activity.getToolbar().getPaddingRight(), activity.getToolbar().getPaddingBottom());
                ContextLookup.requireDrawer(activity).setToggleEnabled(true);
            }else {
                if(isSelecting) {
                    setNormalMode(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setCustomView(R.layout.menu_att_actionbar_selectall);
                    // The title is the selected label plus the count, so three selected items give
                    // the label followed by " 3".
                    actionBar.setTitle(getString(R.string.selected) + " " + adapter.getSelectionState().getSelectionCount());
                    actionBar.setSubtitle(null);
                    activity.getToolbar().setNavigationIcon(R.drawable.ic_back);
                    activity.getToolbar().setPadding(ViewUtils.dpToPx(activity, 0.0F), activity.getToolbar().getPaddingTop(), activity.getToolbar().getPaddingRight(), activity.getToolbar().getPaddingBottom());
                    // Download is enabled only while not every attachment is selected.
                    footer.setDownloadEnabled(!adapter.isAllSelected());

                    // Resyncs the checkbox from the adapter, which undoes any drift from the click
                    // handler's own toggle.
                    selectAllCheckbox.setEnabled(selectAllChecked);
                    if(selectAllCheckbox.isEnabled()) {
                        selectAllCheckbox.setText(R.string.unselect_all_checkmark);
                    }else {
                        selectAllCheckbox.setText(R.string.select_all_checkmark);
                    }

                    // With the drawer toggle off, the home button goes to onOptionsItemSelected,
                    // which treats it as back.
                    ContextLookup.requireDrawer(activity).setToggleEnabled(false);
                }else {
                    setNormalMode(true);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                    activity.getToolbar().setNavigationIcon(R.drawable.ic_drawer);
                    activity.getToolbar().setPadding(ViewUtils.dpToPx(activity, -16.0F), activity.getToolbar().getPaddingTop(), activity.getToolbar().getPaddingRight(), activity.getToolbar().getPaddingBottom());
                    ContextLookup.requireDrawer(activity).setToggleEnabled(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart(getActivity(), "HomeAttachment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(getActivity(), "HomeAttachment");
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter's selection before the base class runs its view teardown.
        clearSelection();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edit-mode flag and selection are written only in select mode, which is what the
        // restore check in onActivityCreated relies on.
        if(isEditMode()) {
            outState.putBoolean(editModeKey, true);
            adapter.getSelectionState().saveState(outState);
        }
    }

    /**
     * Normal mode hides the footer and the select-all item, and select mode shows both. It needs
     * footer and selectAllItem already set, so it is only called from onPrepareOptionsMenu.
     */
    private void setNormalMode(boolean isNormal) {
        footer.setVisibility(isNormal ? View.GONE : View.VISIBLE);
        selectAllItem.setVisible(!isNormal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button shares the back-press path, so in select mode it deselects
        // instead of leaving.
        if(item.getItemId() == android.R.id.home) {
            handleBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onSubmit(String action) {
        // Every user action logs one event under a single category, with the action string as its
        // label.
        AnalyticsTracker.trackEvent(activity, "homelist_attachment_ops", action);
    }

    /**
     * Returns a new list holding only summaries not yet downloaded. Empty input gives an empty
     * list.
     */
    private List<EmailSummary> filterDownloadable(List<EmailSummary> attachmentSummaries) {
        List<EmailSummary> result = new ArrayList<>();
        for(EmailSummary summary : attachmentSummaries) {
            if(!summary.isDownloaded())
                result.add(summary);
        }

        return result;
    }

    @Override
    public boolean handleBackPressed() {
        // Always consumes the event. In select mode it clears the selection; otherwise the host
        // leaves the attachment list.
        if(isEditMode()) {
            onSubmit("att_back_unselect_all");
            adapter.selectAll(false);
        }else {
            onSubmit("att_back_quit");
            host.exitAttachments();
        }

        return true;
    }

    @Override
    public void onDownload() {
        onSubmit("att_download_seleted");
        // Summaries already downloaded are dropped before the request, so three selected with one
        // downloaded sends two. The views passed are all the selected ones. The selection is
        // cleared only when the host returns true.
        if(host.downloadAttachments(filterDownloadable(adapter.getSelectedAttachments()), adapter.getSelectedViews(gridView)))
            adapter.selectAll(false);
    }

    @Override
    public void onForward() {
        onSubmit("att_forward_selected");
        // On success the selection is reset through applySelectAll rather than selectAll, unlike
        // the download and save actions.
        if(host.forwardAttachments(adapter.getSelectedAttachments()))
            adapter.applySelectAll(false, false);
    }

    @Override
    public void onSave() {
        onSubmit("att_save_selected");
        // Sends every selected summary along with its views, and the selection is kept if the host
        // returns false.
        if(host.saveAttachments(adapter.getSelectedAttachments(), adapter.getSelectedViews(gridView)))
            adapter.selectAll(false);
    }

    /**
     * Implemented by the host. Each boolean method reports whether the action went ahead, which
     * decides whether the fragment clears its selection.
     */
    public interface AttachmentActions {
        boolean forwardAttachments(List<EmailSummary> attachments);
        boolean saveAttachments(List<EmailSummary> attachments, List<AttachmentView> attachmentViews);
        boolean downloadAttachments(List<EmailSummary> attachments, List<AttachmentView> attachmentView);
        void exitAttachments();
    }
}
