/*
 * Shows a local file as a series of page images that are fetched over the network. The file is
 * opened from the intent's or the saved Uri, and a request task asks for its page count. If the
 * file is not found it is uploaded, and while the result is pending the request is repeated every
 * second. Page 0 is then downloaded before the progress fragment gives way to the preview
 * fragment. The shared int progress only rises, through setProgress, in the stages 25, 85, 99 and
 * 100, and it drops to 0 on failure so that a retry passes the stage gates again. Per-index tasks
 * are kept in SparseArrays so that each page has at most one loader at a time, and onDestroy
 * cancels them all.
 */
package com.eldaren.email.ui.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;

import cn.eldaren.himail.R;

import com.eldaren.email.exception.ConnectionException;
import com.eldaren.email.log.AppLogger;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.dialog.DataUsageWarningDialog;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.model.JadeFileInfo;
import com.eldaren.email.widget.progress.ProgressFragment;
import com.eldaren.email.widget.progress.ProgressWidget;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class FilePreviewActivity extends BaseActivity implements FilePreviewFragment.FilePreviewDelegate, ProgressWidget.ProgressListener {
    /**
     * Delay before retryRunnable runs again after a pending (-1) result from the request or the
     * upload.
     */
    private static final long retryDelayMillis = TimeUnit.SECONDS.toMillis(1);
    /**
     * Progress timeout for the request stage (25), in milliseconds.
     */
    private static final long requestProgressTimeout = TimeUnit.SECONDS.toMillis(15);
    /**
     * Milliseconds of upload timeout allowed per mebibyte of file size; startUpload scales it by
     * the file's byte count.
     */
    private static final long millisPerMegabyte = TimeUnit.SECONDS.toMillis(25);
    /**
     * Progress timeout for the first-page download stage (99), used by loadFirstPage.
     */
    private static final long uploadProgressTimeout = TimeUnit.SECONDS.toMillis(30);

    private Uri fileUri;
    private JadeFileInfo fileInfo;
    private FilePreviewImageManager pictureStore;
    private FilePreviewAdapter previewAdapter;
    private ProgressFragment progressFragment;
    /**
     * Allows the mobile-data warning to be shown; it is cleared the first time the dialog is
     * offered and kept across recreation through saveState/restoreState.
     */
    private boolean mobileDataWarning = true;

    /**
     * Running page-download tasks keyed by page index. loadPage checks this map to skip an index
     * that is already loading, and every callback removes its entry so that the page can be
     * requested again.
     */
    private SparseArray<FilePreviewGetPicTask> pageLoaders = new SparseArray<>();
    /**
     * Running thumbnail-decode tasks keyed by page index, deduplicated and cleaned up the same way
     * as pageLoaders.
     */
    private SparseArray<FilePreviewReadPicTask> thumbnailLoaders = new SparseArray<>();
    /**
     * Created on the thread that constructs the activity, so the posted retries run on that
     * thread.
     */
    private Handler handler = new Handler();

    public FilePreviewActivity() {
        this.className = "FRE";
    }

    private FilePreviewGetPicTask.FilePreviewGetPicDelegate pageLoadListener = new FilePreviewGetPicTask.FilePreviewGetPicDelegate() {

        // Stores the downloaded file in pictureStore. For page 0 with a progress fragment present,
        // the fragment is completed instead of the adapter being notified; any other page, or page
        // 0 without that fragment, invalidates the adapter's view of the page.
        @Override
        public void onPageDownloaded(File file, int index) {
            pageLoaders.remove(index);
            pictureStore.setFile(index, file);
            trackEvent("get_pic_finish_" + index);
            if (index == 0 && progressFragment != null) {
                progressFragment.complete();
            } else {
                previewAdapter.notifyPageInvalidated(index);
            }
        }

        @Override
        public void onPageFailed(int index) {
            pageLoaders.remove(index);

            trackEvent("get_pic_fail_" + index);
            if (index == 0) {
                if (progressFragment != null) {
                    progressFragment.setFailed(true);
                }
                progress = 0;
            }
        }

        @Override
        public void onPageCancelled(int index) {
            pageLoaders.remove(index);
        }
    };

    private FilePreviewReadPicTask.FilePreviewReadPicDelegate thumbnailLoadListener = new FilePreviewReadPicTask.FilePreviewReadPicDelegate() {
        @Override
        public void onLoadSucceeded(int index, Bitmap bitmap) {
            thumbnailLoaders.remove(index);
            previewAdapter.setPageBitmap(index, bitmap);
        }

        @Override
        public void onLoadFailed(int index) {
            thumbnailLoaders.remove(index);
        }

        @Override
        public void onLoadCancelled(int index) {
            thumbnailLoaders.remove(index);
        }
    };

    /**
     * Used for every error dialog: positive, negative and cancel all lead to onBackPressed, which
     * finishes the activity.
     */
    private DialogBase.DialogCallback backPressListener = new BackNavigationListener() {
        @Override
        public void onPositive() {
            FilePreviewActivity.this.onBackPressed();
        }
    };

    private FilePreviewUploadTask uploadTask;
    private FilePreviewUploadTask.FilePreviewUploadDelegate uploadListener = new FilePreviewUploadTask.FilePreviewUploadDelegate() {

        // Intentionally empty; cleanup of a cancelled upload is done where the task is cancelled.
        @Override
        public void onCancelled() {
        }

        @Override
        public void onFailure() {
            uploadTask = null;
            trackEvent("upload_fail");

            progressFragment.setFailed(true);
            progress = 0;
        }

        @Override
        public void onSuccess(int result, int offset, String md5) {
            uploadTask = null;

            switch (result) {
                case -3:
                    trackEvent("upload_result_unknown");
                    showErrorMessage(R.string.filepreview_file_error);
                    progressFragment.stop();
                    break;
                case -2:
                    trackEvent("upload_result_fail");
                    showErrorMessage(R.string.filepreview_file_error);
                    progressFragment.stop();
                    break;
                case -1:
                    if (offset > 0) {
                        // Buckets the count up to a multiple of ten for analytics, for example 23
                        // pages gives ceil(2.3) * 10 = 30, and 1 page gives 10.
                        trackEvent("request_exist_pic_count_" + (int)(Math.ceil(offset/10.0F) * 10.0));
                        // Unlike the request path, this resizes and loads the first page even when
                        // the count is unchanged; loadPage itself skips a page that is already
                        // valid or already loading.
                        pictureStore.resize(offset, md5);
                        loadFirstPage();
                    }
                    trackEvent("upload_result_retry");
                    // Even after partial pages were taken, polling continues until the total count
                    // is final.
                    handler.postDelayed(retryRunnable, retryDelayMillis);
                    break;
                default:
                    if (result > 0) {
                        trackEvent("upload_pic_count_" + (int)(Math.ceil(result/10.0F) * 10.0));
                        pictureStore.resize(result, md5);
                        loadFirstPage();
                    } else if (result == 0) {
                        trackEvent("upload_file_empty");
                        showErrorMessage(R.string.filepreview_file_empty);
                        progressFragment.stop();
                    } else {
                        trackEvent("upload_file_error");
                        showErrorMessage(R.string.filepreview_file_error);
                        progressFragment.stop();
                    }
                    break;
            }
        }
    };

    private FilePreviewRequestTask requestTask;
    private FilePreviewRequestTask.FilePreviewRequestDelegate requestListener = new FilePreviewRequestTask.FilePreviewRequestDelegate() {
        @Override
        public void onCancelled() {
        }

        @Override
        public void onFailure(Exception e) {
            requestTask = null;
            // The exception type only selects the analytics event; every failure ends the same
            // way, with the progress screen failed and progress reset to 0.
            if (e instanceof UnknownHostException) {
                trackEvent("request_unknown_host");
            } else if (e instanceof IOException || e instanceof ConnectionException) {
                trackEvent("request_connection_fail");
            } else {
                trackEvent("request_other_fail");
            }
            if (progressFragment != null) {
                progressFragment.setFailed(true);
            }
            progress = 0;
        }

        @Override
        public void onSuccess(int flag, int response, String digest) {
            requestTask = null;

            switch (flag) {
                case -3:
                    trackEvent("request_result_unknown");
                    showErrorMessage(R.string.filepreview_file_error);
                    hideProgress();
                    break;
                case -2:
                    trackEvent("request_result_fail");
                    showErrorMessage(R.string.filepreview_file_error);
                    hideProgress();
                    break;
                case -4:
                    trackEvent("request_not_found_upload_file");
                    // Only this case moves on to the upload stage; the upload's own success then
                    // drives the page loading.
                    startUpload();
                    break;
                case -100:
                    trackEvent("request_result_timeout");
                    showErrorMessage(R.string.filepreview_file_time_out);
                    hideProgress();
                    break;
                case -1:
                    // Pages ready so far are exposed early so that page 0 can start downloading
                    // while the rest is still pending.
                    if (response > 0) {
                        trackEvent("request_exist_pic_count_" + (int)(Math.ceil(response/10.0F) * 10.0));
                        addPictures(response, digest);
                    }
                    trackEvent("request_result_retry");
                    handler.postDelayed(retryRunnable, retryDelayMillis);
                    break;
                default:
                    if (flag > 0) {
                        trackEvent("request_pic_count_" + (int)(Math.ceil(flag / 10.0F) * 10.0));
                        addPictures(flag, digest);
                    } else if (flag == 0) {
                        trackEvent("request_file_empty");
                        showErrorMessage(R.string.filepreview_file_empty);
                        hideProgress();
                    } else {
                        trackEvent("request_file_error");
                        showErrorMessage(R.string.filepreview_file_error);
                        hideProgress();
                    }
                    break;
            }
        }
    };

    /**
     * Re-issues the request; it is posted after pending results and removed in onDestroy, so it
     * cannot fire after the activity is gone.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            requestPictures();
        }
    };

    /**
     * If pictureStore already knows pages for this hash, a valid page 0 with decodable options is
     * shown at once, and a missing page 0 is fetched behind the mobile-data check. In both cases
     * the request is re-sent to refresh the count. With no known pages, only the request is sent,
     * also behind the data check.
     */
    private void startPreview() {
        if (pictureStore.getCount() > 0) {
            if (pictureStore.isValidFile(0)) {
                if (previewAdapter.getDecodeOptions(0) != null) {
                    trackEvent("preview_exist_file");
                    showPreviewFragment();
                } else {
                    trackEvent("preview_file_empty");
                    showErrorMessage(R.string.filepreview_file_empty);
                }
            } else {
                checkMobileDataThen(new Runnable() {
                    @Override
                    public void run() {
                        trackEvent("preview_do_get_first_pic");
                        loadFirstPage();
                    }
                });
            }
            // Setting progress to 85 first makes requestPictures skip its 25 stage, so the bar is
            // not restarted.
            progress = 85;
            requestPictures();
        } else {
            checkMobileDataThen(new Runnable() {
                @Override
                public void run() {
                    trackEvent("preview_do_request");
                    requestPictures();
                }
            });
        }
    }

    private void requestPictures() {
        // Stage gate: the progress fragment and the 15 s stage are set up only on a first or reset
        // run. An existing task is always cancelled so that only one request is in flight.
        if (progress < 25) {
            if (progressFragment == null) {
                showProgressFragment();
            }
            setProgress(25, requestProgressTimeout);
        }

        if (requestTask != null) {
            requestTask.cancel(true);
        }
        requestTask = new FilePreviewRequestTask(fileInfo, requestListener);
        requestTask.executeWithActivity(this, true);
    }

    private void startUpload() {
        if (progressFragment == null) {
            showProgressFragment();
        }
        // Base time plus an allowance per megabyte of the file
        long timeout = TimeUnit.SECONDS.toMillis(5);
        // For example, a 2 MiB file (2,097,152 bytes) gives 2,097,152 × 25,000 / 1,048,576 =
        // 50,000 ms, for a total of 55,000 ms. A size of 0 or less keeps the 5 s base. The
        // multiplication is done in long because millisPerMegabyte is long.
        if (fileInfo.getSize() > 0) {
            timeout += fileInfo.getSize() * millisPerMegabyte / 1024 / 1024;
        }
        setProgress(85, timeout);

        // Cancels any earlier upload so that only one upload runs at a time.
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = new FilePreviewUploadTask(fileInfo, uploadListener);
        uploadTask.executeWithActivity(this, true);
    }

    private void loadFirstPage() {
        // The 99 stage is started only once; after a failure resets progress to 0, it runs again.
        if (progress < 99) {
            if (progressFragment == null) {
                showProgressFragment();
            }
            setProgress(99, uploadProgressTimeout);
        }
        loadPage(0);
    }

    private void showProgressFragment() {
        progressFragment = new ProgressFragment();
        // Retry clears the failed state and reruns the whole startPreview decision, including the
        // mobile-data check.
        progressFragment.setRetryListener(new ProgressFragment.ProgressRetryListener() {
            @Override
            public void onRetry() {
                progressFragment.setFailed(false);
                trackEvent("refresh_after_fail");
                startPreview();
            }
        });
        // Each call builds a new ProgressFragment and places it in the shared container, replacing
        // what was there.
        commitFragmentOptions(R.id.file_preview_fragment_container, progressFragment, "", true, false);
    }

    private void showPreviewFragment() {
        FilePreviewFragment fragment = new FilePreviewFragment();
        commitFragmentOptions(R.id.file_preview_fragment_container, fragment, "", true, false);
    }

    private void hideProgress() {
        if (progressFragment != null) {
            progressFragment.stop();
        }
    }

    /**
     * On any failure, fileInfo stays as it was (null on the first open), and loadData then does
     * nothing apart from the error dialog shown here.
     */
    private void openFile() {
        if (fileUri == null) {
            showErrorMessage(R.string.filepreview_open_fail);
            trackEvent("preview_uri_is_null");
        } else {
            try {
                fileInfo = JadeFileInfo.open(fileUri, true);
            } catch (NoSuchAlgorithmException e) {
                AppLogger.error(AppLogger.LogModule.FILEPREVIEW, e, "open file error: %s", e.getMessage());
                showErrorMessage(R.string.filepreview_file_error);
                trackEvent("preview_no_such_algorithm");
            } catch (JadeFileInfo.FileTooLargeException e) {
                showErrorMessage(R.string.filepreview_file_too_large);
                trackEvent("preview_file_too_large");
            } catch (IOException e) {
                AppLogger.error(AppLogger.LogModule.FILEPREVIEW, e, "open file error: %s", e.getMessage());
                showErrorMessage(R.string.filepreview_open_fail);
                trackEvent("preview_open_file_ioexception");
            } catch (SecurityException e) {
                AppLogger.error(AppLogger.LogModule.FILEPREVIEW, e, "open file error: %s", e.getMessage());
                showErrorMessage(R.string.filepreview_open_fail);
                trackEvent("preview_no_permission");
            }
        }

    }

    /**
     * Stage value shared with the progress fragment through getProgress/resetProgress: 25 while
     * requesting, 85 while uploading or refreshing, 99 while fetching page 0, 100 when finished.
     */
    private int progress;
    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void resetProgress() {
        progress = 0;
    }

    @Override
    public FilePreviewAdapter getAdapter() {
        return previewAdapter;
    }

    private void setProgress(int newProgress, long timeout) {
        // Progress only moves forward, and only while a progress fragment exists. A lower or equal
        // stage leaves the timeout and animation untouched.
        if (progressFragment != null && newProgress > progress) {
            progress = newProgress;
            progressFragment.setTimeout(timeout);
            progressFragment.startProgress();
        }
    }

    /**
     * Acts only when the page count changed, so repeated pending polls with the same count do
     * nothing. It resizes the store under the new digest, refreshes the adapter, and fetches page
     * 0 if it is not already valid.
     */
    private void addPictures(int count, String digest) {
        if (pictureStore.getCount() != count) {
            pictureStore.resize(count, digest);
            previewAdapter.notifyDataChanged();
            if (!pictureStore.isValidFile(0)) {
                loadFirstPage();
            }
        }
    }

    private void checkMobileDataThen(final Runnable action) {
        // Without a connection, only a toast is shown and the action never runs.
        if (ConnectivityUtils.isConnected()) {
            if (AppSettings.getInstance().isMobileDataWarningEnabled() && mobileDataWarning && ConnectivityUtils.getInstance().isMobileConnection()) {
                // Cleared before the dialog is shown, so the warning is offered at most once per
                // activity, even if it cannot be shown.
                mobileDataWarning = false;
                if (!isFinishing() || resumed) {
                    DataUsageWarningDialog dialog = DataUsageWarningDialog.newInstance(FilePreviewActivity.this, new DialogBase.DialogCallback(){
                        @Override
                        public void onConfirm() {
                            AnalyticsTracker.trackEvent(FilePreviewActivity.this, "attachment_preview_mobile", "preview_mobile_continue");
                            action.run();
                        }

                        @Override
                        public void onNegative() {
                            AnalyticsTracker.trackEvent(FilePreviewActivity.this, "attachment_preview_mobile", "preview_mobile_cancel");
                            // Declining mobile data closes the preview instead of waiting offline.
                            FilePreviewActivity.this.finish();
                        }

                        @Override
                        public void onCancel() {
                            AnalyticsTracker.trackEvent(FilePreviewActivity.this, "attachment_preview_mobile", "preview_mobile_cancel");
                            FilePreviewActivity.this.finish();
                        }
                    });
                    dialog.setDismissible(false);
                    AnalyticsTracker.trackEvent(this, "attachment_preview_mobile", "dialog_show");
                    dialog.showDialog();
                }
            } else {
                // Wi-Fi, a disabled setting or an already-shown warning lets the action run
                // immediately.
                action.run();
            }
        } else {
            trackEvent("preview_no_network");
            ToastManager.showToast(R.string.available_network_not_found_message);
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        // Reopens the file from the saved Uri, since fileInfo itself is not saved.
        fileUri = state.getParcelable("fileUri");
        mobileDataWarning = state.getBoolean("mobile_data_warning", true);
        openFile();
    }

    @Override
    protected void saveState(Bundle state) {
        state.putParcelable("fileUri", fileUri);
        state.putBoolean("mobile_data_warning", mobileDataWarning);
    }

    @Override
    protected void resolveIntent(Intent intent) {
        trackEvent("start");
        Uri uri = intent.getData();
        fileUri = uri;
        openFile();
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.file_preview_activity);
    }

    private void showMessageDialog(boolean cancelable, int titleId, DialogBase.DialogCallback callback) {
        // Skips the dialog if one tagged InformationDialog is already present, so several errors
        // in a row produce only one dialog.
        if (getSupportFragmentManager().findFragmentByTag("InformationDialog") == null) {
            InformationDialog dialog = InformationDialog.show(this, null, callback, getResources().getString(titleId), true, cancelable);
            dialog.setDismissible(false);
            dialog.showDialog();
        }
    }

    private void trackEvent(String event) {
        AnalyticsTracker.trackEvent(this, "attachment_preview", event);
    }

    private void loadPage(int index) {
        // Downloads only pages that are not already valid and have no running task. The task
        // writes into the file slot that pictureStore reserves for that index.
        if (!pictureStore.isValidFile(index) && pageLoaders.get(index) == null) {
            FilePreviewGetPicTask pageTask = new FilePreviewGetPicTask(fileInfo.getHash(), index, pictureStore.getFile(index), pageLoadListener);
            pageTask.executeWithActivity(this, true);
            pageLoaders.put(index, pageTask);
        }
    }

    private void loadThumbnail(int index) {
        // Unlike loadPage, this does not check validity; it only prevents two decodes of the same
        // index at once.
        if (thumbnailLoaders.get(index) == null) {
            FilePreviewReadPicTask thumbnailTask = new FilePreviewReadPicTask(pictureStore, index, thumbnailLoadListener);
            thumbnailTask.executeWithActivity(this, true);
            thumbnailLoaders.put(index, thumbnailTask);
        }
    }

    private void showErrorMessage(int resId) {
        showMessageDialog(false, resId, backPressListener);
    }

    @Override
    protected void initFragment() {

    }

    @Override
    protected void loadData() {
        // Nothing is built without an opened file, so the store, the adapter and all network work
        // depend on openFile having succeeded.
        if (fileInfo != null) {
            setToolbar((Toolbar) findViewById(R.id.toolbar_view));

            // The store is keyed by the file hash, which is how startPreview can find pages left
            // over from an earlier visit.
            pictureStore = new FilePreviewImageManager(fileInfo.getHash());
            previewAdapter = new FilePreviewAdapter(this, pictureStore);
            // A page not downloaded yet is fetched; a downloaded one without its view is decoded.
            FilePreviewAdapter.FilePreviewAdapterCallback listener = new FilePreviewAdapter.FilePreviewAdapterCallback() {
                @Override
                public void onPageZoomed(int index) {
                    loadPage(index);
                }

                @Override
                public void onPageLoadRequested(int index) {
                    loadThumbnail(index);
                }
            };
            previewAdapter.setCallback(listener);
            startPreview();
        }
    }

    @Override
    public void onRequestFinished() {
        progress = 100;
        if (resumed) {
            if (previewAdapter.getDecodeOptions(0) != null) {
                trackEvent("success");
                showPreviewFragment();
            } else {
                trackEvent("get_first_pic_file_error");
                showErrorMessage(R.string.filepreview_file_error);
            }
        }
    }

    /**
     * Negative and cancel both leave the screen; a subclass supplies onPositive.
     */
    public abstract class BackNavigationListener extends DialogBase.DialogCallback {
        @Override
        public void onNegative() {
            FilePreviewActivity.this.onBackPressed();
        }

        @Override
        public void onCancel() {
            FilePreviewActivity.this.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels a running progress animation before finishing, so that its completion does not
        // try to show a fragment on a finishing activity.
        if (progressFragment != null && progressFragment.isShowing()) {
            progressFragment.cancel();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (getSupportActionBar() != null && fileInfo != null) {
            getSupportActionBar().setTitle(fileInfo.getDisplayName());
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the pending retry is removed first so that it cannot start a new
        // request. Then the request and upload tasks are cancelled, then all page and thumbnail
        // tasks, and only after that is the store cleared, which the analytics counts still read.
        handler.removeCallbacks(retryRunnable);
        if (requestTask != null) {
            trackEvent("request_cancel");
            requestTask.cancel(true);
            requestTask = null;
        }
        if (uploadTask != null) {
            trackEvent("upload_cancel");
            uploadTask.cancel(true);
            uploadTask = null;
        }
        for (int i = 0; i < pageLoaders.size(); i++) {
            pageLoaders.valueAt(i).cancel(true);
        }
        pageLoaders.clear();
        for (int i = 0; i < thumbnailLoaders.size(); i++) {
            thumbnailLoaders.valueAt(i).cancel(true);
        }
        thumbnailLoaders.clear();
        if (pictureStore != null) {
            final int count = pictureStore.getCount();
            if (count > 0) {
                // Reports loaded pages against the total, for example "preview_pics_3/12".
                trackEvent("preview_pics_" + pictureStore.countLoaded() + "/" + count);
            }
        }
        // The choice between a cancelled preview and a cancelled load depends on
        // pictureStore.getWeight(0) being 1.
        if (pictureStore != null && pictureStore.getCount() > 0 && pictureStore.getWeight(0) == 1) {
            trackEvent("preview_cancel");
        } else {
            trackEvent("loading_cancel");
        }

        if (pictureStore != null) {
            pictureStore.clear();
        }
        super.onDestroy();
    }
}
