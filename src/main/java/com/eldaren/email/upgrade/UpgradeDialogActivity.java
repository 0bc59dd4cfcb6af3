/*
 * Dialog-styled activity that offers an app update, either as a download or as an install of an
 * apk already on disk. It reads UpdateInfo, action and save path from the launching intent or from
 * saved state. loadData then picks install mode when action is 1 or when a matching downloaded
 * record verifies. The OK button branches on the update type: type 0 goes straight to
 * downloadOrInstall, type 1 tries the Samsung store on Samsung devices and type 2 opens a market
 * link, with each failure falling back to downloadOrInstall. Cancel, back and the ignore checkbox
 * record analytics, and the checkbox also stores the ignored version.
 */
package com.eldaren.email.upgrade;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.task.Task;
import com.eldaren.email.device.AppSettings;
import com.eldaren.email.device.DeviceUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.upgrade.check.UpdateChecker;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.upgrade.download.DownloadRecord;
import com.eldaren.email.upgrade.download.UpgradeManager;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.contact.StatusBarHelper;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;

import java.io.File;

import org.json.JSONObject;

public class UpgradeDialogActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private UpdateInfo updateInfo;
    /**
     * 1 opens the dialog in install mode. launch passes 0, and downloadOrInstall sends 0 to the
     * download service.
     */
    private int action;
    private String savePath;
    /**
     * When true, OK installs savePath instead of starting a download; it is saved and restored
     * across recreation.
     */
    private boolean downloadFinished;

    public UpgradeDialogActivity() {
        className = "UPD";
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.jjdxm_update_dialog);
        Window window = getWindow();
        if(window != null) {
            // Color 0 is fully transparent, so the window paints no background of its own behind
            // the dialog layout.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // These keys must match the ones used in launch, saveState and restoreState. loadData
        // dereferences updateInfo, so a launch without the "update" extra fails there.
        updateInfo = (UpdateInfo) intent.getSerializableExtra("update");
        action = intent.getIntExtra("action", 0);
        savePath = intent.getStringExtra("save_path");
    }

    @Override
    protected void initFragment() {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Unlike resolveIntent, this also restores downloadFinished, which only saveState
        // supplies.
        updateInfo = (UpdateInfo) savedInstanceState.getSerializable("update");
        action = savedInstanceState.getInt("action", 0);
        savePath = savedInstanceState.getString("save_path");
        downloadFinished = savedInstanceState.getBoolean("finish_down");
    }

    @Override
    protected void setStatusBarColor() {
        StatusBarHelper.setStatusBarColor(this, android.support.v4.content.ContextCompat.getColor(this, R.color.black_mask));
    }

    @Override
    protected void loadData() {
        View wifiState = findViewById(R.id.jjdxm_update_wifi_indicator);
        TextView title = (TextView) findViewById(R.id.jjdxm_update_dialog_title);
        TextView msg = (TextView) findViewById(R.id.jjdxm_update_content);
        CheckBox ignoredCheckBox = (CheckBox) findViewById(R.id.jjdxm_update_id_check);
        Button ok = (Button) findViewById(R.id.jjdxm_update_id_ok);
        Button canel = (Button) findViewById(R.id.jjdxm_update_id_cancel);

        // Refreshed first so that the isConnectedUnmetered check further down reads current
        // network state.
        NetworkStatusMonitor.getInstance().refresh();

        // A forced check hides the ignore option. Expired files are cleaned up on a serial
        // background task only when the check is not forced.
        if(UpdateChecker.getInstance().getForceCheck()) {
            ignoredCheckBox.setVisibility(View.GONE);
        } else {
            TaskExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    UpgradeHelper.deleteExpiredFiles();
                }
            }, Task.TaskPriority.BACKGROUND);
            ignoredCheckBox.setVisibility(View.VISIBLE);
        }
        ignoredCheckBox.setOnCheckedChangeListener(this);

        // reuse an already downloaded apk of the same version
        DownloadRecord r = DownloadRecord.load();
        // Reuse needs record status 3, a version code equal to getSdkVersion, and a download URL
        // equal to either getMd5 or getDescription of this update.
        if(r.getStatus() == 3
                && r.getVersionCode() == updateInfo.getSdkVersion()
                &&(r.getDownloadUrl().equals(updateInfo.getMd5()) ||r.getDownloadUrl().equals(updateInfo.getDescription()))) {
            savePath = UpgradeManager.getInstance().getFilePath() + File.separator + r.getFileName();
            File af = new File(savePath);
            // A matching record counts as finished only if verifyApk accepts the file at the
            // rebuilt path; otherwise the dialog offers a download.
            downloadFinished = UpgradeHelper.verifyApk(this, af, false);
        } else {
            downloadFinished = false;
        }

        String tm = null;
        // action 1 forces install mode even without a verified file. It sets downloadFinished to
        // true, so downloadOrInstall installs the savePath that came from the intent.
        if(action == 1 || downloadFinished) {
            downloadFinished = true;
            title.setText(R.string.jjdxm_update_updatetitle_install);
            // The network indicator is hidden because installing downloads nothing.
            wifiState.setVisibility(View.INVISIBLE);
            tm = getString(R.string.jjdxm_update_dialog_installapk, UpgradeManager.getInstance().getFilePath() + File.separator);
            ok.setText(R.string.jjdxm_update_installnow);

            if(action == 1) {
                AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_dialog_finishdown_"+AppRuntime.getChannelName());
            } else {
                AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_dialog_welcome_apk_exist_" + AppRuntime.getChannelName());
            }
        } else {
            title.setText(R.string.jjdxm_update_updatetitle);
            // On a metered connection the indicator stays visible to warn before downloading.
            boolean onWIFI = NetworkStatusMonitor.getInstance().isConnectedUnmetered();
            if (onWIFI) {
                wifiState.setVisibility(View.INVISIBLE);
            } else {
                wifiState.setVisibility(View.VISIBLE);
            }
            // The size line is formatSize applied to getTimestamp of the update info.
            tm = getText(R.string.jjdxm_update_targetsize) + UpgradeHelper.formatSize(updateInfo.getTimestamp());
            ok.setText(R.string.jjdxm_update_updatenow);
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_dialog_normal_" + AppRuntime.getChannelName());
        }

        // The message reads: the new-version header and getChangeLog, the install or size line, a
        // blank line, then the update-content header and getUrl on its own line.
        String text = getText(R.string.jjdxm_update_newversion) + updateInfo.getChangeLog() + "\n";
        text += tm + "\n\n";
        text += getText(R.string.jjdxm_update_updatecontent) + "\n" + updateInfo.getUrl();
        msg.setText(text);

        ok.setOnClickListener(this);
        canel.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.onPageStart(this, "UpdateDialog");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.onPageStop(this, "UpdateDialog");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt("action", action);
        outState.putSerializable("update", updateInfo);
        outState.putString("save_path", savePath);
        outState.putBoolean("finish_down", downloadFinished);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.jjdxm_update_id_ok) {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_ok_" + AppRuntime.getChannelName());
            // Any update type other than 0, 1 or 2 does nothing, and the dialog stays open.
            switch (updateInfo.getUpdateType()) {
                case 0:
                    AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_action_default_normal_" + AppRuntime.getChannelName());
                    downloadOrInstall();
                    break;
                case 1: {
                    try {
                        if (DeviceUtils.isSamsung()) {
                            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_action_samsung_market");
                            // getFilePath must hold a JSON object with a keyword_search string. A
                            // JSONException lands in the generic catch below and falls back to
                            // downloadOrInstall.
                            JSONObject obj = new JSONObject(updateInfo.getFilePath());
                            String keyword = obj.getString("keyword_search");
                            if (Logger2.LOG_ENABLED) {
                                Logger2.info(LogCategory.UPDATE, keyword);
                            }
                            Intent comingIntent = new Intent();
                            comingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The intent names only a package and no action. If no activity in
                            // that package matches, startActivity throws ActivityNotFoundException
                            // and the code falls back to downloading.
                            comingIntent.setPackage("com.sec.android.app.samsungapps");
                            comingIntent.putExtra("DEFAULT_STRING_FOR_SEARCH", keyword);
                            comingIntent.putExtra("query", keyword);
                            startActivity(comingIntent);
                            // The dialog closes only after startActivity returned normally; on any
                            // exception it stays and downloadOrInstall decides instead.
                            finish();
                        } else {
                            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_action_default_samsung_channel");
                            UpgradeEventLogger.getInstance().logEvent(UpgradeEventLogger.UpgradeEventType.DEVICE_NOT_SAMSUNG, "");
                            downloadOrInstall();
                        }
                    } catch (ActivityNotFoundException notFound) {
                        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_action_default_samsung_channel_and_device");
                        UpgradeEventLogger.getInstance().logEvent(UpgradeEventLogger.UpgradeEventType.SAMSUNG_MARKET_NOT_FOUND, "");
                        downloadOrInstall();
                    } catch (Exception e) {
                        UpgradeEventLogger.getInstance().logEvent(UpgradeEventLogger.UpgradeEventType.SAMSUNG_UNKNOWN_EXCEPTION, e.getMessage());
                        downloadOrInstall();
                    }
                    break;
                }
                case 2: {
                    try {
                        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_action_open_market" + AppRuntime.getChannelName());
                        Intent comingIntent = new Intent();
                        comingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        comingIntent.setAction(Intent.ACTION_VIEW);
                        // When no app handles market URIs, the ActivityNotFoundException branch
                        // falls back to downloading.
                        comingIntent.setData(Uri.parse("market://details?id=cn.eldaren.himail"));
                        startActivity(comingIntent);
                        finish();
                    } catch (ActivityNotFoundException notFound) {
                        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_market_not_found" + AppRuntime.getChannelName());
                        downloadOrInstall();
                    } catch (Exception e) {
                        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_market_other_exception" + AppRuntime.getChannelName());
                        downloadOrInstall();
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (id == R.id.jjdxm_update_id_cancel) {
            logSkip();
            finish();
        }
    }

    private void logSkip() {
        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_skip_" + AppRuntime.getChannelName());
        // The order matters: action 1 also sets downloadFinished to true, so checking
        // downloadFinished first would log every launcher install as an after-download skip.
        if(action == 1) {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_skip_install_after_launcher_" + AppRuntime.getChannelName());
        } else if(downloadFinished) {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_skip_install_after_download_" + AppRuntime.getChannelName());
        } else {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_skip_download_" + AppRuntime.getChannelName());
        }
    }

    @Override
    public void onBackPressed() {
        // Same three-way classification as logSkip, but with back-specific event names, before the
        // default back handling runs.
        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_back_skip_" + AppRuntime.getChannelName());
        if(action == 1) {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_back_skip_install_after_launcher_" + AppRuntime.getChannelName());
        } else if(downloadFinished) {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_back_skip_install_after_download_" + AppRuntime.getChannelName());
        } else {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_back_skip_download_" + AppRuntime.getChannelName());
        }
        super.onBackPressed();
    }

    private void downloadOrInstall() {
        AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_action_default_all_" + AppRuntime.getChannelName());
        if(downloadFinished) {
            if (action == 1) {
                AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_ok_install_after_download_" + AppRuntime.getChannelName());
            } else {
                AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_ok_install_after_launcher_" + AppRuntime.getChannelName());
            }
            // Installs from savePath, which comes either from the intent or from the reused
            // download record found in loadData.
            UpgradeHelper.installApk(this, savePath);
            finish();
        } else {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_button_download_" + AppRuntime.getChannelName());
            // Otherwise the download is handed to EldarenService with the download action, action
            // 0 and the same UpdateInfo; the dialog then shows a toast and closes.
            Intent c = new Intent(this, EldarenService.class);
            c.setAction("com.eldaren.email.upgrade.ACTION_DOWNLOAD");
            c.putExtra("action", 0);
            c.putExtra("update", updateInfo);
            startService(c);
            ToastManager.show(R.string.jjdxm_update_downloading);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if(checked) {
            AnalyticsTracker.trackEvent(UpgradeDialogActivity.this, "upgrade_app", "upgrade_ignore_"+AppRuntime.getChannelName());
        }
        // A checked box stores the version as decimal text, for example sdk version 42 becomes
        // "42". Unchecking writes an empty string in its place.
        AppSettings.getInstance().setUpdateVersionIgnored(checked ? "" + updateInfo.getSdkVersion() : "");
    }

    /**
     * Always launches with action 0, so the dialog opens in download mode unless a verified
     * downloaded apk for this update is found. The caller's breadcrumb is passed under
     * activityTrack.
     */
    public static void launch(Context context, UpdateInfo updateInfo) {
        Intent intent = new Intent(context, UpgradeDialogActivity.class);
        intent.putExtra("update", updateInfo);
        intent.putExtra("action",  0);
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(intent);
    }
}
