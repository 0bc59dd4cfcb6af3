/*
 * Shows the contents of the host's current directory as a list of folders and files, lets the user
 * tick files, and reports the result to the host through FileChooserCallback. The inner adapter
 * owns the listing and a path-keyed map of selected files. Tapping a folder asks the host to open
 * it and clears the selection, and tapping a file toggles it. Each change calls
 * invalidateOptionsMenu, which rebuilds the action bar title, the subtitle and the complete button
 * from the adapter's selection. Selected paths survive recreation through the saved-state bundle
 * and are reapplied in onStart after the listing is loaded.
 */
package com.eldaren.email.widget.filechooser;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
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
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.attachment.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileChooserFragment extends BaseFragment<FileChooserFragment.FileChooserCallback> {
	public FileChooserFragment() {
		className = "FLS";
	}

	private FileListAdapter adapter = new FileListAdapter();
	private TextView pathView;
	/**
	 * Paths restored from saved state, held until onStart can match them against the loaded
	 * listing, then cleared.
	 */
	private String[] selectedPaths;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.chooser_file_list_fragment, container, false);
		pathView = (TextView)ViewUtils.findChildView(view, R.id.chooser_path);
		pathView.setMovementMethod(ScrollingMovementMethod.getInstance());
		{
			final RecyclerView recyclerView = (RecyclerView)ViewUtils.findChildView(view, R.id.chooser_file_list_view);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
			recyclerView.setLayoutManager(linearLayoutManager);
			recyclerView.addItemDecoration(new DividerItemDecoration(activity));
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(adapter);
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					// Pauses the shared image cache's work only while a fling settles; the idle
					// and dragging states resume it.
					if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
						ContextLookup.requireImageCache(activity).setPauseWork(true);
					} else {
						ContextLookup.requireImageCache(activity).setPauseWork(false);
					}
				}
			});
		}

		if (savedInstanceState != null) {
			selectedPaths = savedInstanceState.getStringArray("selected_path_list");
		}
		return view;
	}

	@Override public void onStart() {
		super.onStart();
		final DirInfo selectedDir = host.getCurrentDirectory();
		if (selectedDir != null) {
			// The listing must be set before the restored paths are applied, because
			// updateSelection keeps only paths found in the current items.
			adapter.setCurrentDirectory(selectedDir);
			if (selectedPaths != null && selectedPaths.length > 0) {
				adapter.setSelectedPaths(selectedPaths);
			}
			// Cleared so that a later onStart, for example after returning from another screen,
			// does not reapply an old selection over changes made since.
			selectedPaths = null;
			adapter.notifyDataSetChanged();
			final String displayPath = RootManager.getInstance().getDisplayPath(selectedDir);
			pathView.setText(displayPath);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_file_chooser, menu);

		final ActionBar supportActionBar = activity.getSupportActionBar();
		if (supportActionBar != null) {
			final MenuItem completeMenu = menu.findItem(R.id.chooser_complete);
			// mode 2 picks a directory to save into
			if (host.getChooserMode() == 2) {
				completeMenu.setTitle(R.string.chooser_file_list_save);
				completeMenu.setEnabled(true);
				supportActionBar.setSubtitle(null);
				supportActionBar.setTitle(R.string.chooser_dir_list_title);
			} else {
				completeMenu.setTitle(R.string.chooser_file_list_complete);
				if (adapter.getSelectedCount() <= 0) {
					completeMenu.setEnabled(false);
					supportActionBar.setSubtitle(null);
					supportActionBar.setTitle(R.string.chooser_file_list_title);
				} else {
					completeMenu.setEnabled(true);
					final String formatTitle = getString(R.string.chooser_file_list_title_selected_count, adapter.getSelectedCount());
					supportActionBar.setTitle(formatTitle);
					// Sums getSize over the selected files for the subtitle; two files of 1000 and
					// 2500 bytes show the formatted size of 3500.
					long totalSize = 0;
					for (DirInfo dirInfo : adapter.getSelectedFiles()) {
						totalSize += dirInfo.getSize();
					}
					supportActionBar.setSubtitle(getString(R.string.chooser_file_list_title_selected_size, ViewUtils.formatFileSize(activity, totalSize)));
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.chooser_complete) {
			if (host.getChooserMode() == 2) {
				host.onSaveRequested();
			} else {
				// Hands the host a new list of the selected files, in the map's iteration order
				// rather than the listing order.
				host.onFilesChosen(adapter.getSelectedFiles());
			}
			handled = true;
		} else {
			handled =  super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final String[] selectedPaths = adapter.getSelectedPaths();
		// Nothing is written for an empty selection, so onCreateView then leaves selectedPaths
		// null.
		if (selectedPaths != null && selectedPaths.length > 0) {
			outState.putStringArray("selected_path_list", selectedPaths);
		}
	}

	@Override public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart(activity, "ChooserFileList");
	}

	@Override public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageStop(activity, "ChooserFileList");
	}

	/**
	 * Holds the current directory's children in items and the selected files in selectedFiles,
	 * keyed by path. updateSelection admits only non-directory entries, while toggleSelection adds
	 * whatever entry a FileItemView holds.
	 */
	private class FileListAdapter extends RecyclerView.Adapter {
		private List<DirInfo> items = Collections.emptyList();
		private Map<String, DirInfo> selectedFiles = Collections.emptyMap();
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (v instanceof DirItemView) {
					DirInfo dirInfo = ((DirItemView)v).getDirInfo();
					if (dirInfo != null) {
						// Opening a folder drops the whole selection, because updateSelection with
						// null leaves an empty map; the list and the menu are then refreshed.
						host.createPresenter(dirInfo);
						updateSelection((Set<String>)null);
						notifyDataSetChanged();
						activity.invalidateOptionsMenu();
					}
				} else if (v instanceof FileItemView) {
					// files can only be selected in mode 1
					if (host.getChooserMode() == 1) {
						// The returned state drives both the tracked event name and the row's
						// check box through FileItemView.setSelected.
						boolean selected = toggleSelection(((FileItemView)v).getFileInfo());
						AnalyticsTracker.trackEvent(activity, "file_chooser", selected ? "chooser_select_file" : "chooser_un_select_file");
						v.setSelected(selected);
						activity.invalidateOptionsMenu();
					}
				}
			}
		};

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return buildViewHolder(parent, viewType);
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((FileViewHolder)holder, position);
		}

		public void setCurrentDirectory(DirInfo directory) {
			this.items = directory.listChildren();
			// Re-filters the existing selection against the new children, so selected files
			// missing from this directory are dropped. Example: with a.txt and b.txt selected and
			// only b.txt in the new listing, only b.txt remains.
			updateSelection(selectedFiles.keySet());
		}

		private void updateSelection(Set<String> paths) {
			// A new HashMap replaces the old map; null or empty paths yield an empty selection.
			final Map<String, DirInfo> filteredFiles = new HashMap<>();
			if (paths != null && !paths.isEmpty()) {
				for (DirInfo dirInfo : items) {
					final String path = dirInfo.getPath();
					if (paths.contains(path) && !dirInfo.isDirectory()) {
						filteredFiles.put(path, dirInfo);
					}
				}
			}

			selectedFiles = filteredFiles;
		}

		private boolean isPositionSelected(int position) {
			return isSelected(items.get(position));
		}

		private boolean isSelected(DirInfo dirInfo) {
			return selectedFiles.containsKey(dirInfo.getPath());
		}

		private boolean toggleSelection(DirInfo dirInfo) {
			boolean selected = false;
			if (dirInfo != null) {
				final String path = dirInfo.getPath();
				// A null from remove means the path was not selected, so it is added; otherwise
				// the removal itself unselects it. A null dirInfo changes nothing and reports
				// unselected.
				if (selectedFiles.remove(path) == null) {
					selectedFiles.put(path, dirInfo);
					selected = true;
				}
			}
			return selected;
		}

		public int getSelectedCount() {
			return selectedFiles.size();
		}

		public List<DirInfo> getSelectedFiles() {
			return new ArrayList<>(selectedFiles.values());
		}

		@Override public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is for folders and 1 for files; buildViewHolder relies on these values to
			// pick DirItemView or FileItemView.
			return items.get(position).isDirectory() ? 0 : 1;
		}

		public FileViewHolder buildViewHolder(ViewGroup parent, int viewType) {
			final View view;
			if (viewType == 0) {
				view = new DirItemView(activity);
			} else {
				view = new FileItemView(activity);
			}
			// One shared listener serves every row and tells folders from files by the view's
			// class.
			view.setOnClickListener(clickListener);
			return new FileViewHolder(view);
		}

		public void bindItem(FileViewHolder holder, int position) {
			final DirInfo dirInfo = items.get(position);
			final View view = holder.itemView;
			if (view instanceof DirItemView) {
				((DirItemView)view).bind(dirInfo);
			} else if (view instanceof FileItemView) {
				((FileItemView)view).bind(dirInfo, host.getChooserMode());
				// Selection is reapplied on every bind because a recycled view keeps the state of
				// the row it last showed.
				view.setSelected(isPositionSelected(position));
			}
		}

		String[] getSelectedPaths() {
			return selectedFiles.keySet().toArray(new String[selectedFiles.size()]);
		}

		void setSelectedPaths(String[] selectedPathList) {
			Set<String> selectedPathSet = new HashSet<>();
			// Goes through updateSelection, so paths missing from the current listing, or naming
			// directories, are dropped.
			Collections.addAll(selectedPathSet, selectedPathList);
			updateSelection(selectedPathSet);
		}

		class FileViewHolder extends RecyclerView.ViewHolder {
			FileViewHolder(View view) {
				super(view);
			}
		}
	}

	public interface FileChooserCallback {
		void createPresenter(DirInfo dirInfo);
		void onFilesChosen(List<DirInfo> selectedFiles);
		DirInfo getCurrentDirectory();
		int getChooserMode();
		void onSaveRequested();
	}
}
