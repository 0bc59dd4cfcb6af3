/*
 * Activity that lets the user pick files to attach (mode 1) or choose a folder to save into (mode
 * 2). It starts at the last used folder for the mode, at the only storage root, or at a root list
 * when there are several roots. Each directory opened adds a fragment to the back stack, tagged
 * with its path or "root_list". Back navigation walks up through `RootManager.getParentRoot` and
 * pops to the matching tag. Picks return URIs via `setResult`, while saves report the folder path
 * through a `ResultReceiver` carried in the intent.
 */
package com.eldaren.email.widget.filechooser;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import cn.eldaren.himail.R;

import com.eldaren.email.device.AppSettings;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.provider.ShareFileProvider;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.message.ImageCacheActivity;

import java.io.File;
import java.util.List;

public class FileChooserActivity extends ImageCacheActivity
        implements FileChooserFragment.FileChooserCallback, RootListFragment.RootPickerListener {
    private RootManager rootManager;
    private DirInfo currentDir;
    private String mimeType;
    private int mode;
    private ResultReceiver saveAsReceiver;

    public FileChooserActivity() {
        className = "FIL";
    }

    public interface SaveAsCallback {
        void onPathChosen(String path);
    }

    /**
     * Mode 1 intent; the MIME type is passed on to `RootManager` to filter what is listed and
     * becomes the ClipData type for multiple picks.
     */
    public static Intent createPickIntent(Context context, String mimeType) {
        Intent intent = new Intent(context, FileChooserActivity.class);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        intent.putExtra("mode", 1);
        intent.setType(mimeType);

        return intent;
    }

    /**
     * Mode 2 intent. The callback is wrapped in a `ResultReceiver` so that it travels as a
     * parcelable extra, and it fires only for result code 1 with a non-null bundle.
     */
    public static Intent createSaveIntent(Context context, final SaveAsCallback callback) {
        Intent intent = new Intent(context, FileChooserActivity.class);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        intent.putExtra("mode", 2);
        intent.setType("*/*");

        if (callback != null) {
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1 && resultData != null) {
                        String path = resultData.getString("result_save_as_path");
                        callback.onPathChosen(path);
                    }
                }
            };
            intent.putExtra("save_as_receiver", receiver);
        }
        return intent;
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // A missing mode falls back to pick mode.
        mode = intent.getIntExtra("mode", 1);
        mimeType = intent.getType();
        saveAsReceiver = intent.getParcelableExtra("save_as_receiver");
    }

    /**
     * Restores the current directory only by its path; the fragments themselves come back through
     * the fragment manager.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        mode = savedInstanceState.getInt("mode", 1);
        mimeType = savedInstanceState.getString("mime_type");
        saveAsReceiver = savedInstanceState.getParcelable("save_as_receiver");
        String dirPath = savedInstanceState.getString("current_dir_path");
        if (!TextUtils.isEmpty(dirPath)) {
            currentDir = new DirInfo(new File(dirPath));
        }
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.file_chooser_activity);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The MIME type must be set before `loadRoots` so the roots and listings use the filter.
        rootManager = RootManager.getInstance();
        rootManager.setMimeType(mimeType);
        rootManager.loadRoots(this);

        // With no storage roots there is nothing to browse, so the activity shows a toast and
        // closes.
        if (rootManager.getRootCount() <= 0) {
            ToastManager.show(R.string.chooser_sdcard_not_found);
            finish();
        } else if (currentDir == null) {
            // current dir is empty when activity created normally
            // populate it based on chooser mode and root count
            String lastChosenPath = null;
            if (mode == 1) {
                lastChosenPath = AppSettings.getInstance().getAttachmentLastChosenPath();
            } else if (mode == 2) {
                lastChosenPath = AppSettings.getInstance().getAttachmentLastSavePath();
            }
            // The remembered folder is used only if it still exists as a readable directory.
            // Otherwise, with exactly one root that root is opened, and with several roots
            // `currentDir` stays null so the root list is shown.
            if (!TextUtils.isEmpty(lastChosenPath)) {
                File dir = new File(lastChosenPath);
                if (dir.isDirectory() && dir.canRead()) {
                    currentDir = new DirInfo(dir);
                }
            }
            if (currentDir == null) {
                if (rootManager.getRootCount() == 1) {
                    currentDir = rootManager.getRoots().get(0);
                    AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_start_single_root");
                } else {
                    AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_start_multi_root");
                }
            } else {
                AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_start_last_chosen");
            }
        }
    }

    @Override
    protected void initFragment() {
        getDefaultConfig(currentDir);
    }

    /**
     * Null means no directory is chosen yet, so the root list is shown. The back-stack tag lets
     * `navigateUp` later pop back to this entry.
     */
    private void getDefaultConfig(DirInfo dirInfo) {
        BaseFragment<?> fragment;
        if (dirInfo == null) {
            fragment = new RootListFragment();
        } else {
            fragment = new FileChooserFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_placeholder, fragment).addToBackStack(fragmentTag(dirInfo)).commit();
        pushTrack(fragment.getClassName());
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        if (toolbar != null)
            toolbar.setNavigationIcon(R.drawable.ic_action_remove);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar's close icon cancels the whole chooser instead of going up one level.
        if (item.getItemId() == android.R.id.home) {
            AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_close");
            finishWithCancel();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back first tries to go up one directory and closes the chooser only when there is
        // nowhere left to go.
        if (navigateUp()) {
            AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_back_to_parent");
        } else {
            AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_back_finish");
            finishWithCancel();
        }
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("mode", mode);
        if (mimeType != null) {
            savedInstanceState.putString("mime_type", mimeType);
        }
        if (saveAsReceiver != null) {
            savedInstanceState.putParcelable("save_as_receiver", saveAsReceiver);
        }
        if (currentDir != null) {
            savedInstanceState.putString("current_dir_path", currentDir.getPath());
        }
    }

    @Override
    protected AttachmentBitmapWorker createImageCache() {
        return new FileThumbnailCache(this);
    }

    /**
     * The chosen root is opened like any directory; it is passed where a `DirInfo` is expected.
     */
    @Override
    public void onRootSelected(RootManager.StorageRoot rootEntry) {
        AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_open_root_" + rootEntry.getType().toString());
        removeFragment(rootEntry);
    }

    @Override
    public DirInfo getCurrentDirectory() {
        return currentDir;
    }

    @Override
    public int getChooserMode() {
        return mode;
    }

    @Override
    public void createPresenter(DirInfo dirInfo) {
        AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_open_dir");
        removeFragment(dirInfo);
    }

    /**
     * One file is returned as the intent data and several as ClipData sorted by `RootManager`. An
     * empty list still returns RESULT_OK with no data. The read, write and, from KitKat on,
     * persistable grant flags apply to the returned URIs.
     */
    @Override
    public void onFilesChosen(List<DirInfo> files) {
        AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_complete");
        AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_complete_select_count_" + files.size());

        Intent result = new Intent();
        if (files.size() == 1) {
            Uri uri = toUri(files.get(0).getFile());
            result.setData(uri);
        } else if (files.size() > 1) {
            rootManager.sortFiles(files);
            File first = files.get(0).getFile();
            ClipData clipData = new ClipData(null, new String[] {mimeType}, new ClipData.Item(toUri(first)));
            for (int i = 1; i < files.size(); ++i) {
                File file = files.get(i).getFile();
                clipData.addItem(new ClipData.Item(toUri(file)));
            }
            result.setClipData(clipData);
        }
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        // The folder shown at completion is stored for the next pick in mode 1.
        String lastChosenPath = currentDir != null ? currentDir.getPath() : null;
        AppSettings.getInstance().setAttachmentLastChosenPath(lastChosenPath);
        result.putExtra("activityTrack", getTrack());

        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onSaveRequested() {
        String currentPath = currentDir != null ? currentDir.getPath() : null;
        boolean noWritePermission = false;
        // An empty path skips the write check, so the save goes ahead and null is stored and sent.
        if (!TextUtils.isEmpty(currentPath)) {
            noWritePermission = !new File(currentPath).canWrite();
        }
        if (noWritePermission) {
            AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_save_no_write_permission");
            ToastManager.show(R.string.chooser_save_no_write_permission);
        } else {
            AnalyticsTracker.trackEvent(this, "file_chooser", "chooser_save");
            AppSettings.getInstance().setAttachmentLastSavePath(currentPath);
            // The path is sent through the receiver after `finish` is called; no activity result
            // is set for saves.
            finish();
            if (saveAsReceiver != null) {
                Bundle data = new Bundle();
                data.putString("result_save_as_path", currentPath);
                saveAsReceiver.send(1, data);
            }
        }
    }

    private Uri toUri(File file) {
        return ShareFileProvider.getUriForFile(this, file);
    }

    /**
     * Updates `currentDir` first, so `getCurrentDirectory` already returns the new folder. It then
     * replaces the shown fragment, tagging the back-stack entry with the folder path.
     */
    private void removeFragment(DirInfo dirInfo) {
        currentDir = dirInfo;
        BaseFragment<FileChooserFragment.FileChooserCallback> fragment = new FileChooserFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, fragment).addToBackStack(fragmentTag(dirInfo)).commit();
        pushTrack(fragment.getClassName());
    }

    private boolean navigateUp() {
        boolean handled = false;
        if (currentDir != null) {
            // Moves `currentDir` to the parent even when the move is not handled; a null parent
            // means the root list level.
            currentDir = rootManager.getParentRoot(currentDir);
            // A null parent with a single root has no root list to show, so the method returns
            // false and the caller closes the chooser.
            if (currentDir != null || rootManager.getRootCount() > 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Flag 0 pops every entry above the tagged one and keeps the tagged one visible.
                // If no entry has that tag, the top entry is popped and the parent is added fresh.
                if (!fragmentManager.popBackStackImmediate(fragmentTag(currentDir), 0)) {
                    // the parent is not on the back stack: pop the top entry and show the parent
                    fragmentManager.popBackStack();
                    getDefaultConfig(currentDir);
                }
                handled = true;
            }
        }
        return handled;
    }

    private String fragmentTag(DirInfo dirInfo) {
        if (dirInfo == null) {
            return "root_list";
        }
        return dirInfo.getPath();
    }

    /**
     * Cancelling clears the remembered folder for the current mode, so the next launch starts from
     * the default location.
     */
    private void finishWithCancel() {
        if (mode == 1) {
            AppSettings.getInstance().setAttachmentLastChosenPath(null);
        } else if (mode == 2) {
            AppSettings.getInstance().setAttachmentLastSavePath(null);
        }
        finish();
    }
}
