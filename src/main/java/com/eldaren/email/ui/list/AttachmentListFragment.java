/*
 * Shows the home screen's attachment grid and runs a multi-select edit mode over it through the
 * action bar. The attachment adapter comes from the shared context and owns the selection state.
 * This fragment links the adapter to the grid, reads its state in onPrepareOptionsMenu to choose
 * the bar's layout, and routes menu and bar clicks through handleMenuAction to the host, which
 * must implement AttachmentListDelegate. Each action clears the selection and invalidates the
 * options menu so the bar is rebuilt. An edit-mode selection survives recreation through a saved
 * flag plus the adapter's own saved state.
 */
package com.eldaren.email.ui.list;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.model.Attachment;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.adapter.AttachmentFlowAdapter;
import com.eldaren.email.ui.reader.widget.ScrollIndicatorsView;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.attachment.AttachmentGridView;

import java.util.ArrayList;
import java.util.List;

public class AttachmentListFragment extends BaseFragment {
	/**
	 * These three items are set in onCreateOptionsMenu so setMenuItemsVisible can toggle them
	 * later; they stay null until the menu exists.
	 */
	private MenuItem deleteMenuItem;
	private MenuItem saveMenuItem;
	private MenuItem moveMenuItem;
	/**
	 * Bundle key for a flag that is written only in edit mode; onActivityCreated restores the
	 * selection only when it reads true.
	 */
	private final String editModeExtraKey = "EXTRA_IS_EDIT_MODE";
	private AttachmentFlowAdapter adapter;
	private AttachmentGridView gridView;
	
	public AttachmentListFragment() {
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields such as the adapter reference across configuration
		// changes instead of rebuilding the fragment.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View viewRoot = null;
		// In an invalid state no view is built, so gridView and adapter stay unset.
		if (isInvalidState()) {
			return null;
		}

		viewRoot = inflater.inflate(2130968616, container, false);
		gridView = (AttachmentGridView) UiUtilities.getView(viewRoot,
				2131755225);
		gridView.setEmptyView(UiUtilities.getView(viewRoot,
				2131755222));

		// The grid and the adapter are linked in both directions, so the adapter can reach the
		// grid it feeds.
		adapter = ContextUtils.getAttachmentAdapter(context);
		gridView.attachAdapter(adapter);
		adapter.attachGridView(gridView);
		gridView.setVerticalScrollBarEnabled(false);

		ScrollIndicatorsView scrollIndicatorsView = (ScrollIndicatorsView) UiUtilities
				.getView(viewRoot, 2131755226);
		// The grid's own vertical scrollbar is off; the indicators view follows the grid and shows
		// its scroll position, with its own bars disabled too.
		scrollIndicatorsView.setSourceView(gridView);
		scrollIndicatorsView.setHorizontalScrollBarEnabled(false);
		scrollIndicatorsView.setVerticalScrollBarEnabled(false);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				// The shared scroll state is marked as flinging only in fling state; both idle and
				// touch-scroll clear it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					ContextUtils.getListScrollState(context).setFlinging(true);
				} else {
					ContextUtils.getListScrollState(context).setFlinging(false);
				}
			}

			@Override
			public void onScroll(
                    final AbsListView view,
                    final int firstVisibleItem,
                    final int visibleItemCount,
                    final int totalItemCount) {
			}
		});
		setHasOptionsMenu(true);
		return viewRoot;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(2131820547, menu);
		this.deleteMenuItem = menu.findItem(2131755642);
		this.saveMenuItem = menu.findItem(2131755644);
		this.moveMenuItem = menu.findItem(2131755643);
		// The bar starts in list navigation with no title; onPrepareOptionsMenu adjusts it each
		// time the menu is prepared.
		final ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean isInEditMode = adapter.getSelectionState().isInEditMode();
		boolean isAllSelected = adapter.getSelectionState().isAllSelected();
		// The drawer is checked first below, so an open start drawer takes precedence over edit
		// mode.
		boolean isDrawerOpen = ContextUtils.getDrawer(context).isDrawerOpen(Gravity.START);

		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(isInEditMode ? ActionBar.NAVIGATION_MODE_STANDARD
				: ActionBar.NAVIGATION_MODE_LIST);

		if (isDrawerOpen) {
			setMenuItemsVisible(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setTitle("");
		} else if (isInEditMode) {
			setMenuItemsVisible(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// The custom view is set again on every prepare, so the check box image, the text and
			// the click listeners are rebound each time the menu is invalidated.
			actionBar.setCustomView(2130968682);
			final View customView = actionBar.getCustomView();
			final ImageView checkBox = (ImageView) customView
					.findViewById(2131755363);
			final TextView infoText = (TextView) customView.findViewById(2131755364);
			if (isAllSelected) {
				checkBox.setImageResource(2130837861);
			} else {
				checkBox.setImageResource(2130837877);
			}
			// Both listeners pass their own view id to handleMenuAction, which treats these two
			// ids as a select-all toggle.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleMenuAction(v.getId());
				}
			});
			infoText.setText(adapter.getSelectionState().getSelectionText());
			infoText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleMenuAction(v.getId());
				}
			});
		} else {
			setMenuItemsVisible(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}
	
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (!isInvalidState()) {
                    // Because the flag is written only in edit mode, a missing or false flag
                    // leaves the adapter's selection untouched.
                    if ((savedInstanceState != null) && savedInstanceState.getBoolean(editModeExtraKey)) {
                            adapter.getSelectionState().restoreState(savedInstanceState);
                    }
            }
    }

    @Override
    public void onResume() {
            super.onResume();
            // Start and end use the same page name, so onResume and onPause form a matching pair
            // for the statistics call.
            UmengStatistics.onPageStart("HomeAttachment");
    }

    @Override
    public void onPause() {
            super.onPause();
            UmengStatistics.onPageEnd("HomeAttachment");
    }

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Nothing is written outside edit mode, so an absent flag means there is no selection to
		// restore.
		if (adapter.isInEditMode()) {
			savedInstanceState.putBoolean(editModeExtraKey, true);
			adapter.getSelectionState().saveState(savedInstanceState);
		}
	}

	/**
	 * The argument is inverted: true hides the delete, save and move items and false shows them.
	 * onCreateOptionsMenu must run first or these fields are null.
	 */
	private void setMenuItemsVisible(final boolean isVisible) {
		deleteMenuItem.setVisible(!isVisible);
		saveMenuItem.setVisible(!isVisible);
        moveMenuItem.setVisible(!isVisible);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Ids that are not handled locally fall through to the superclass.
		if (handleMenuAction(item.getItemId())) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean handleMenuAction(final int itemId) {
		boolean handled = true;
		switch (itemId) {
		// Each action hands the selection to the host, which must implement AttachmentListDelegate
		// or the cast fails. It then clears the selection and invalidates the menu so the bar is
		// rebuilt.
		case 2131755643:
			((AttachmentListDelegate) host)
					.onDeleteAttachments(adapter.getSelectedAttachments());
			adapter.setAllSelected(false);
			getActivity().invalidateOptionsMenu();
			break;
		case 2131755644:
			((AttachmentListDelegate) host).onShareAttachments(
					adapter.getSelectedAttachments(), adapter.getSecondarySelection());
			adapter.setAllSelected(false);
			getActivity().invalidateOptionsMenu();
			break;
		// Saving drops hidden attachments first; sharing passes the selection unfiltered.
		case 2131755642:
			((AttachmentListDelegate) host).onSaveAttachments(
					filterVisibleAttachments(adapter.getSelectedAttachments()), adapter.getSecondarySelection());
			adapter.setAllSelected(false);
			getActivity().invalidateOptionsMenu();
			break;
		case 2131755363:
		case 2131755364:
			// Toggles between all and none: when every item is selected a click clears the
			// selection, otherwise it selects every item.
			adapter.setAllSelected(!adapter.getSelectionState().isAllSelected());
			getActivity().invalidateOptionsMenu();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * Returns a new list that keeps the input order and skips hidden attachments; an empty input
	 * gives an empty list.
	 */
	private List<Attachment> filterVisibleAttachments(List<Attachment> allAttachments) {
		List<Attachment> visibleAttachments = new ArrayList<Attachment>();
		for (Attachment attachment : allAttachments) {
			if (!attachment.isHidden()) {
				visibleAttachments.add(attachment);
			}
		}
		return visibleAttachments;
	}

	@Override
	public boolean onBackPressed() {
		// Back is always consumed. In edit mode it clears the selection and rebuilds the bar;
		// otherwise the host is asked to cancel.
		if (adapter.getSelectionState().isInEditMode()) {
			adapter.setAllSelected(false);
			getActivity().invalidateOptionsMenu();
		} else {
			((AttachmentListDelegate) host).onCancelEdit();
		}
		return true;
	}

	/**
	 * Callbacks the host activity implements; the fragment casts host to this type at each call.
	 */
	public interface AttachmentListDelegate {
		void onShareAttachments(List<Attachment> allAttachments, List<Attachment> selectedAttachments);

		void onDeleteAttachments(List<Attachment> allAttachments);

		void onSaveAttachments(List<Attachment> allAttachments, List<Attachment> selectedAttachments);

		void onCancelEdit();
	}

}
