/*
 * Shows an update prompt for a new app version and decides whether its OK button installs an
 * already downloaded APK or starts a download. The version data and a mode flag arrive through the
 * launch intent or saved state; initViews checks the download cache and a checksum to set
 * apkReady, then builds the text and button label. OK dispatches on the update's action code to a
 * market page, a vendor store, or performUpdateAction. Back, cancel and the ignore checkbox log
 * analytics events, and the checkbox also stores or clears an ignored version.
 */
package com.dou361.update.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.dou361.download.CacheManager;
import com.dou361.download.CachedFileInfo;
import com.dou361.download.FileChecker;
import com.dou361.update.UpdateConfig;
import com.dou361.update.UpdateReporter;
import com.dou361.update.model.UpdateInfo;
import com.dou361.update.model.UpdateType;
import com.dou361.update.utils.UpdateFileUtils;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.config.SamsungHelper;
import com.eldaren.email.core.task.TaskQueue;
import com.eldaren.email.log.AppLogger;
import com.eldaren.email.ui.ActivityTracker;
import com.eldaren.email.ui.Analytics;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.utils.concurrent.ThreadPoolHelper;
import com.eldaren.email.util.device.DeviceInfo;
import com.eldaren.email.utils.system.NetworkMonitor;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.view.StatusBarUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Acts as its own click and checkbox listener, so onClick and onCheckedChanged receive events from
 * every control wired up at the end of initViews.
 */
public class UpdateDialogActivity extends BaseActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    /**
     * Filled by readIntent or restoreState and dereferenced throughout initViews and the click
     * handlers, so it must be set before either runs.
     */
    private UpdateInfo updateInfo;
    /**
     * Mode flag, 0 when opened through start(); with any non-zero value initViews forces apkReady
     * to true and the OK button shows the install label.
     */
    private int action;
    /**
     * APK path passed to the installer; when empty and a verified cached file exists, initViews
     * fills it from the download directory and cached file name.
     */
    private String savePath;
    private TextView contentView;
    private CheckBox ignoreCheckBox;
    private Button okButton;
    private Button cancelButton;
    private View wifiIndicator;

    // whether the apk file has been downloaded
    private boolean apkReady;

    {
        // The instance initializer runs for every instance after the BaseActivity constructor, so
        // the inherited tag field is already "UPD" by the time any lifecycle method runs.
        tag = "UPD";
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.jjdxm_update_dialog);
        if (getWindow() != null) {
            // A transparent window background leaves only the layout's own drawn area visible, so
            // the activity looks like a floating dialog.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    protected void onPostCreate() {

    }

    @Override
    protected void initViews() {
        wifiIndicator = findViewById(R.id.jjdxm_update_wifi_indicator);
        contentView = (TextView) findViewById(R.id.jjdxm_update_content);
        ignoreCheckBox = (CheckBox) findViewById(R.id.jjdxm_update_id_check);
        okButton = (Button) findViewById(R.id.jjdxm_update_id_ok);
        cancelButton = (Button) findViewById(R.id.jjdxm_update_id_cancel);

        // The monitor is refreshed first so the Wi-Fi check below reflects the current connection
        // rather than a stale reading.
        NetworkMonitor.getInstance().refresh();
        if (wifiIndicator != null) {
            if (!NetworkMonitor.getInstance().isWifiConnected()) {
                wifiIndicator.setVisibility(View.VISIBLE);
            } else {
                wifiIndicator.setVisibility(View.INVISIBLE);
            }
        }

        //安装包是否下载
        CachedFileInfo cachedFileInfo = CacheManager.getCachedFileInfo();
        String downloadedUrl = cachedFileInfo.getDownloadUrl();
        int downloadStatus = cachedFileInfo.getStatus();
        String downloadedFileName = cachedFileInfo.getFileName();
        // The cached file counts only if its status is 3, its URL matches either the main or
        // backup URL of this update, and FileChecker.verify accepts its name against the expected
        // MD5. Short-circuiting skips the checksum when the status or URL already fails.
        if (downloadStatus == 3 && (downloadedUrl.equals(updateInfo.getDownloadUrl()) || downloadedUrl.equals(updateInfo.getBackupDownloadUrl()))
                && FileChecker.verify(downloadedFileName, updateInfo.getMd5())) {
            String downloadFilepath = CacheManager.getInstance().getDownloadDir() + File.separator +
                    downloadedFileName;
            // Even after the checksum passes, the file must also pass UpdateFileUtils.isApkValid
            // before the dialog offers installation.
            apkReady = UpdateFileUtils.isApkValid(this, new File(downloadFilepath), false);
        } else {
            apkReady = false;
        }

        //文件大小
        String fileSize = "";
        // The size line differs by state: with a ready APK it is the install message formatted
        // with the download directory path, otherwise the target size label plus the formatted
        // byte count. If getApkSize() is 0 or negative, fileSize stays empty and the message keeps
        // only the blank lines around it.
        if (apkReady) {
            if (TextUtils.isEmpty(savePath)) {
                savePath = CacheManager.getInstance().getDownloadDir() + File.separator +
                        downloadedFileName;
            }
            if (updateInfo.getApkSize() > 0) {
                fileSize = getString(R.string.jjdxm_update_dialog_installapk, CacheManager.getInstance().getDownloadDir() + File.separator);
            }
        } else {
            if (updateInfo.getApkSize() > 0) {
                fileSize = getText(R.string.jjdxm_update_targetsize) + UpdateFileUtils.formatSize(updateInfo.getApkSize());
            }
        }

        //显示是否忽略此版本
        if (ignoreCheckBox != null) {
            // The ignore option is hidden for the checkupdate type; for any other type it is shown
            // and UpdateFileUtils.prepare() runs on a background pool thread that this screen
            // never waits for.
            if (UpdateConfig.getInstance().getUpdateType() == UpdateType.checkupdate) {
                ignoreCheckBox.setVisibility(View.GONE);
            } else {
                ThreadPoolHelper.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                UpdateFileUtils.prepare();
                            }
                        }, TaskQueue.Priority.BACKGROUND);
                ignoreCheckBox.setVisibility(View.VISIBLE);
            }
        }

        //更新内容
        String updateContent = getText(R.string.jjdxm_update_newversion) + updateInfo.getVersionName() + "\n"
                + fileSize + "\n\n"
                + getText(R.string.jjdxm_update_updatecontent) + "\n" + updateInfo.getUpdateContent() +
                "\n";
        // The message is built as: new-version label plus version name, the size line, a blank
        // line, then the update-content label and the server's update text, each on its own line.
        contentView.setText(updateContent);

        //设置按钮
        if (action == 0 && !apkReady) {
            // Only action 0 with no verified APK gets the download label; every other combination
            // goes to the install branch.
            Analytics.logEvent(this, "upgrade_app", "upgrade_dialog_normal_" + DeviceInfo.getEventSuffix());
            okButton.setText(R.string.jjdxm_update_updatenow);
        } else {
            // In this branch apkReady is forced to true even when the cache check failed, so with
            // a non-zero action performUpdateAction installs from savePath instead of downloading.
            apkReady = true;
            if (action == 0) {
                Analytics.logEvent(this, "upgrade_app", "upgrade_dialog_welcome_apk_exist_" + DeviceInfo.getEventSuffix());
            } else {
                Analytics.logEvent(this, "upgrade_app", "upgrade_dialog_finishdown_" + DeviceInfo.getEventSuffix());
            }
            okButton.setText(R.string.jjdxm_update_installnow);
        }

        // Listeners are attached last, so setting the checkbox visibility above does not fire
        // onCheckedChanged or write the ignored version.
        if (ignoreCheckBox != null) {
            ignoreCheckBox.setOnCheckedChangeListener(this);
        }
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void applyStatusBarColor() {
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.update_dialog_bg));
    }

    /**
     * Restores the same three keys that saveState writes; "action" defaults to 0 when absent.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        updateInfo = (UpdateInfo) savedInstanceState.getSerializable("update");
        action = savedInstanceState.getInt("action", 0);
        savePath = savedInstanceState.getString("save_path");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt("action", action);
        outState.putSerializable("update", updateInfo);
        outState.putString("save_path", savePath);
    }

    /**
     * Reads the extras that start() sets; save_path is not set by start(), so it is null on that
     * path until initViews fills it.
     */
    @Override
    protected void readIntent(Intent intent) {
        updateInfo = (UpdateInfo) intent.getSerializableExtra("update");
        action = intent.getIntExtra("action", 0);
        savePath = intent.getStringExtra("save_path");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onPageStart(this, "UpdateDialog");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onPageEnd(this, "UpdateDialog");
    }

    @Override
    public void onBackPressed() {
        Analytics.logEvent(this, "upgrade_app", "upgrade_button_back_skip_" + DeviceInfo.getEventSuffix());
        // Chooses one of three follow-up events by checking action before apkReady, so a non-zero
        // action always wins.
        if (action == 1) {
            Analytics.logEvent(this, "upgrade_app", "upgrade_back_skip_install_after_launcher_" + DeviceInfo.getEventSuffix());
        } else if (apkReady) {
            Analytics.logEvent(this, "upgrade_app", "upgrade_back_skip_install_after_download_" + DeviceInfo.getEventSuffix());
        } else {
            Analytics.logEvent(this, "upgrade_app", "upgrade_back_skip_download_" + DeviceInfo.getEventSuffix());
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Analytics.logEvent(this, "upgrade_app", "upgrade_ignore_" + DeviceInfo.getEventSuffix());
        }
        // Checking stores the version code as a string, for example versionCode 42 becomes "42";
        // unchecking stores an empty string, which clears the ignored version.
        AppSettings.getInstance().setIgnoredVersion(isChecked ? updateInfo.getVersionCode() + "" : "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.jjdxm_update_id_ok) {
            Analytics.logEvent(this, "upgrade_app", "upgrade_button_ok_" + DeviceInfo.getEventSuffix());
            // The server's action code picks the route: 2 opens the market details page, 0 goes
            // straight to performUpdateAction, and 1 tries the vendor store. Any other value only
            // logs the OK event and leaves the dialog open.
            switch (updateInfo.getUpdateAction()) {
                case 2:
                    try {
                        Analytics.logEvent(this, "upgrade_app", "upgrade_action_open_market" + DeviceInfo.getEventSuffix());
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.intent.action.VIEW");
                        Uri contentUrl = Uri.parse("market://details?id=cn.eldaren.himail");
                        intent.setData(contentUrl);
                        startActivity(intent);
                        // On success the dialog closes and returns; if no activity handles the
                        // market URI, or anything else throws, execution falls through to
                        // performUpdateAction.
                        finish();
                        return;
                    } catch (ActivityNotFoundException e) {
                        Analytics.logEvent(this, "upgrade_app", "upgrade_market_not_found" + DeviceInfo.getEventSuffix());
                    } catch (Exception other) {
                        Analytics.logEvent(this, "upgrade_app", "upgrade_market_other_exception" + DeviceInfo.getEventSuffix());
                    }
                    performUpdateAction();
                    break;
                case 0:
                    Analytics.logEvent(this, "upgrade_app", "upgrade_action_default_normal_" + DeviceInfo.getEventSuffix());
                    performUpdateAction();
                    break;
                case 1:
                    try {
                        // This route applies only when SamsungHelper.isSamsungDevice() is true; on
                        // any other device it reports DEVICE_NOT_SAMSUNG, runs performUpdateAction
                        // and returns, so the fallback after the catch blocks does not run a
                        // second time.
                        if (SamsungHelper.isSamsungDevice()) {
                            Analytics.logEvent(this, "upgrade_app", "upgrade_action_samsung_market");
                            // The search keyword comes from the "keyword_search" key of the
                            // update's extra JSON. Malformed JSON or a missing key throws
                            // JSONException, which the generic catch reports as
                            // SAMSUNG_UNKNOWN_EXCEPTION with its message before falling back.
                            JSONObject jsonObject = new JSONObject(updateInfo.getExtra());
                            String extra = jsonObject.getString("keyword_search");
                            if (AppLogger.DEBUG) {
                                AppLogger.debug(AppLogger.LogModule.UPDATE, extra);
                            }
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The intent carries only a target package and search extras, with no
                            // action or data, and passes the keyword under two extra names.
                            intent.setPackage("com.sec.android.app.samsungapps");
                            intent.putExtra("DEFAULT_STRING_FOR_SEARCH", extra);
                            intent.putExtra("query", extra);
                            startActivity(intent);
                            finish();
                            return;
                        } else {
                            Analytics.logEvent(this, "upgrade_app", "upgrade_action_default_samsung_channel");
                            UpdateReporter.getInstance().report(UpdateReporter.UpdateErrorType.DEVICE_NOT_SAMSUNG, "");
                            performUpdateAction();
                            return;
                        }
                    } catch (ActivityNotFoundException e) {
                        Analytics.logEvent(this, "upgrade_app", "upgrade_action_default_samsung_channel_and_device");
                        UpdateReporter.getInstance().report(UpdateReporter.UpdateErrorType.SAMSUNG_MARKET_NOT_FOUND, "");
                    } catch (Exception e) {
                        UpdateReporter.getInstance().report(UpdateReporter.UpdateErrorType.SAMSUNG_UNKNOWN_EXCEPTION, e.getMessage());
                    }
                    // Reached only after one of the catch blocks, so a failed store launch still
                    // leads to an install or a download.
                    performUpdateAction();
                    break;
            }
        } else if (id == R.id.jjdxm_update_id_cancel) {
            // Cancel only logs events and closes the dialog; it does not change the ignored
            // version.
            reportSkip();
            finish();
        }
    }

    /**
     * Shared fallback for every OK route: install when apkReady is true, otherwise start a
     * download. Either way the dialog finishes.
     */
    private void performUpdateAction() {
        Analytics.logEvent(this, "upgrade_app", "upgrade_action_default_all_" + DeviceInfo.getEventSuffix());
        if (apkReady) {
            if (action == 1) {
                Analytics.logEvent(this, "upgrade_app", "upgrade_button_ok_install_after_download_" + DeviceInfo.getEventSuffix());
            } else {
                Analytics.logEvent(this, "upgrade_app", "upgrade_button_ok_install_after_launcher_" + DeviceInfo.getEventSuffix());
            }
            // Installation uses savePath, which comes from the intent or saved state, or from the
            // cached file name when initViews verified the cache.
            UpdateFileUtils.installApk(this, savePath);
            finish();
        } else {
            Analytics.logEvent(this, "upgrade_app", "upgrade_button_download_" + DeviceInfo.getEventSuffix());
            // The download is handed to DownloadingService with action 0 and the same UpdateInfo,
            // so it keeps running after this activity finishes right after the toast.
            Intent intent = new Intent(this, DownloadingService.class);
            intent.putExtra("action", 0);
            intent.putExtra("update", updateInfo);
            startService(intent);
            ToastManager.showToast(R.string.jjdxm_update_downloading);
            finish();
        }
    }

    /**
     * Entry point that always uses mode 0 and passes no save path, so the dialog decides between
     * downloading and installing only from the download cache.
     */
    public static void start(Context context, UpdateInfo updateInfo) {
        Intent trackerIntent = new Intent(context, UpdateDialogActivity.class);
        trackerIntent.putExtra("update", updateInfo);
        trackerIntent.putExtra("action", 0);
        // Attaches the caller's ActivityTracker track under "activityTrack"; no code in this class
        // reads it back.
        trackerIntent.putExtra("activityTrack", ActivityTracker.getTrack(context));
        context.startActivity(trackerIntent);
    }

    /**
     * Uses the same action-then-apkReady order as onBackPressed to pick one of three skip events
     * after the general skip event.
     */
    private void reportSkip() {
        Analytics.logEvent(this, "upgrade_app", "upgrade_button_skip_" + DeviceInfo.getEventSuffix());
        if (action == 1) {
            Analytics.logEvent(this, "upgrade_app", "upgrade_button_skip_install_after_launcher_" + DeviceInfo.getEventSuffix());
        } else if (apkReady) {
            Analytics.logEvent(this, "upgrade_app", "upgrade_button_skip_install_after_download_" + DeviceInfo.getEventSuffix());
        } else {
            Analytics.logEvent(this, "upgrade_app", "upgrade_button_skip_download_" + DeviceInfo.getEventSuffix());
        }
    }
}
