/*
 * Shows one directory's children as a list in which files, but not directories, can be
 * multi-selected and then handed back to the host delegate. The host supplies the current
 * directory and handles navigation and the final choice. The nested adapter owns the listing and a
 * selection map keyed by absolute path. Selected paths survive recreation: onCreateView reads them
 * from the saved state, onStart reapplies them after loading the directory, and
 * onSaveInstanceState writes them back. Each selection change invalidates the options menu, whose
 * rebuild recomputes the title, the total-size subtitle and whether the choose action is enabled.
 */
package com.eldaren.email.widget.filechooser;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.eldaren.email.R;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileListFragment extends BaseFragment<FileListFragment.IFileListDelegate> {
    /**
     * Label for the current directory's display path; created in onCreateView and filled in
     * onStart.
     */
    private TextView pathText;
    /**
     * Created with the fragment, so the listing and selection outlive view recreation; each new
     * RecyclerView reattaches this same adapter.
     */
    private FileListAdapter adapter = new FileListAdapter(this);
    /**
     * Paths restored from saved state, held only until the next onStart applies them to the
     * adapter and clears this field.
     */
    private String[] selectedPaths;

    /**
     * Implemented by the object reached through host: it supplies the directory to list, reacts to
     * directory taps and receives the chosen files.
     */
    public interface IFileListDelegate {
        public FileInfo getCurrentDir();
        public void openDirectory(FileInfo dir);
        public void onFilesChosen(List<FileInfo> files);
    }

    public FileListFragment() {
        className = "FLS";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and the choose action and selection title appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_file_chooser_dir, container, false);

        pathText = UiUtilities.findView(view, R.id.dir_path_label);
        pathText.setMovementMethod(ScrollingMovementMethod.getInstance());

        RecyclerView fileListView = UiUtilities.findView(view, R.id.file_list);
        fileListView.setLayoutManager(new LinearLayoutManager(activity));
        fileListView.addItemDecoration(new FileListDividerItemDecoration(activity));
        fileListView.setItemAnimator(null);
        fileListView.setAdapter(adapter);
        fileListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pause thumbnail loading while the list is settling after a fling
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    ContextUtils.getImageFetcher(activity).setPauseWork(true);
                } else {
                    ContextUtils.getImageFetcher(activity).setPauseWork(false);
                }
            }
        });

        // The paths are only stashed here because they can't be applied until onStart has loaded
        // the directory; the adapter keeps only paths found in the current listing.
        if (savedInstanceState != null) {
            selectedPaths = savedInstanceState.getStringArray("selected_path_list");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null directory leaves the list and the path label unchanged.
        FileInfo dir = host.getCurrentDir();
        if (dir != null) {
            adapter.setDirectory(dir);
            // Restored paths replace the selection; when none were saved, setDirectory has already
            // kept whichever selected paths still appear in the new listing.
            if (selectedPaths != null && selectedPaths.length > 0) {
                adapter.setSelectedPaths(selectedPaths);
            }

            // Cleared so a later onStart, such as one after returning from the background, does
            // not override selections made since.
            selectedPaths = null;

            adapter.notifyDataSetChanged();
            // The display path swaps a root's prefix for its label, so the label shows a readable
            // location instead of the raw mount path.
            String path = FileLoader.getInstance().getDisplayPath(dir);
            pathText.setText(path);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_file_chooser, menu);

        // Title, subtitle and the choose item's enabled state are only set when an action bar
        // exists.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_choose_file);
            // With nothing selected the choose action is disabled and the plain title shown;
            // otherwise the title carries the count and the subtitle the summed size, e.g. files
            // of 1024 and 2048 bytes give a formatted 3072 bytes.
            if (adapter.getSelectedCount() <= 0) {
                menuItem.setEnabled(false);
                actionBar.setSubtitle(null);
                actionBar.setTitle(R.string.open_file);
            } else {
                menuItem.setEnabled(true);

                actionBar.setTitle(getString(R.string.select_file_prompt, adapter.getSelectedCount()));
                long size = 0;
                for (FileInfo fi : adapter.getSelectedFiles()) {
                    size += fi.getSize();
                }
                actionBar.setSubtitle(getString(R.string.selected_file_size, UiUtilities.formatFileSize(activity, size)));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_choose_file) {
            // Hands over a copy of the selection, ordered by the map's iteration rather than by
            // list position.
            host.onFilesChosen(adapter.getSelectedFiles());

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String[] selectedPathsNow = adapter.getSelectedPaths();
        // Nothing is written for an empty selection, so a restore reads null and onStart skips
        // reapplying.
        if (selectedPathsNow != null && selectedPathsNow.length > 0) {
            outState.putStringArray("selected_path_list", selectedPathsNow);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStatistics.onPageStart(activity, "ChooserFileList");
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStatistics.onPageStop(activity, "ChooserFileList");
    }

    /**
     * Holds the current directory's children and the selected files; a tap on a directory row
     * navigates and a tap on a file row toggles its selection.
     */
    static class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileListItemViewHolder> {
        /**
         * Starts empty so getItemCount is zero until setDirectory is called.
         */
        private List<FileInfo> items = Collections.emptyList();
        private View.OnClickListener clickListener;
        /**
         * Keyed by absolute path. It starts as an immutable empty map that updateSelection
         * replaces with a HashMap, which toggleSelection needs for put and remove, so setDirectory
         * or setSelectedPaths must run before the first file tap.
         */
        private Map<String, FileInfo> selectedFiles = Collections.emptyMap();

        FileListAdapter(FileListFragment fragment) {
            this.fragment = fragment;
            // One listener is shared by every row and dispatches on the row view's class.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof DirItemView) {
                        FileInfo fi = ((DirItemView) v).getDirInfo();
                        if (fi != null) {
                            FileListAdapter.this.fragment.host.openDirectory(fi);
                            // The selection belongs to the directory being left, so it is emptied
                            // and the rows and menu are refreshed.
                            updateSelection(null);
                            notifyDataSetChanged();
                            FileListAdapter.this.fragment.activity.invalidateOptionsMenu();
                        }
                    } else if (v instanceof FileItemView) {
                        final FileInfo fi = ((FileItemView) v).getFileInfo();
                        boolean selected = toggleSelection(fi);
                        UmengStatistics.trackEvent(FileListAdapter.this.fragment.activity, "file_chooser", selected ? "chooser_select_file" : "chooser_un_select_file");
                        // Updates just the tapped view instead of rebinding the list.
                        v.setSelected(selected);
                        FileListAdapter.this.fragment.activity.invalidateOptionsMenu();
                    }
                }
            };
        }

        final FileListFragment fragment;

        public void setDirectory(FileInfo parentDir) {
            // The current selection is filtered against the new listing, so selected paths that
            // are not children of parentDir are dropped.
            items = parentDir.listChildren();
            updateSelection(selectedFiles.keySet());
        }

        private void updateSelection(@Nullable Set<String> paths) {
            // Built fresh and swapped in at the end, so callers may pass the old map's own keySet.
            // A null or empty set yields an empty selection. For example, paths {/a/x.txt,
            // /b/y.txt} against a listing of /a keep only /a/x.txt, and a matching directory is
            // never kept.
            Map<String, FileInfo> newSelection = new HashMap<>();
            if (paths != null && !paths.isEmpty()) {
                for (FileInfo fi : items) {
                    String path = fi.getAbsolutePath();
                    if (paths.contains(path)) {
                        if (!fi.isDirectory()) {
                            newSelection.put(path, fi);
                        }
                    }
                }
            }
            selectedFiles = newSelection;
        }

        private boolean isSelectedAt(int position) {
            FileInfo fi = items.get(position);
            return isSelected(fi);
        }

        private boolean isSelected(FileInfo fi) {
            return selectedFiles.containsKey(fi.getAbsolutePath());
        }

        private boolean toggleSelection(FileInfo fi) {
            boolean selected = false;
            if (fi != null) {
                String path = fi.getAbsolutePath();
                // remove returns the previous value, so a non-null result means the file was
                // selected and is now unselected; a null fi leaves the map unchanged and reports
                // false.
                if (selectedFiles.remove(path) != null) {
                    selected = false;
                } else {
                    selectedFiles.put(path, fi);
                    selected = true;
                }
            }

            return selected;
        }

        public int getSelectedCount() {
            return selectedFiles.size();
        }

        public List<FileInfo> getSelectedFiles() {
            // Returns a copy so callers can't alter the selection.
            return new ArrayList<>(selectedFiles.values());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            FileInfo fi = items.get(position);
            if (fi.isDirectory()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public FileListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == 0) {
                view = new DirItemView(fragment.activity);
            } else {
                view = new FileItemView(fragment.activity);
            }

            view.setOnClickListener(clickListener);

            return new FileListItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FileListItemViewHolder holder, int position) {
            FileInfo fi = items.get(position);
            View view = holder.itemView;
            if (view instanceof DirItemView) {
                ((DirItemView) view).setDirInfo(fi);
            } else if (view instanceof FileItemView) {
                ((FileItemView) view).setFileInfo(fi);
                // Selection is reapplied on every bind because a recycled view may still carry
                // another row's selected flag; directory rows never show selection.
                view.setSelected(isSelectedAt(position));
            }
        }


        String[] getSelectedPaths() {
            // Order follows the map's iteration; an empty selection gives an empty array.
            String[] selectedPathsNow = selectedFiles.keySet().toArray(new String[selectedFiles.size()]);
            return selectedPathsNow;
        }

        void setSelectedPaths(@NonNull String[] selectedPaths) {
            // Duplicate paths collapse in the set, and the result replaces the whole selection.
            Set<String> pathSet = new HashSet<>();
            Collections.addAll(pathSet, selectedPaths);
            updateSelection(pathSet);
        }

        static class FileListItemViewHolder extends RecyclerView.ViewHolder {
            FileListItemViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
