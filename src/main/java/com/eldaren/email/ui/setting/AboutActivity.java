/*
 * Shows the app's About screen: version text, links to the website and terms, entries that copy
 * contact details to the clipboard, and a manual update check. The BaseActivity hooks drive setup,
 * with loadData wiring the views through initViews, and every click lands in onClick, which
 * dispatches on the view id. The checkingUpdate flag blocks overlapping update checks; a click
 * sets it, and the checker callbacks and onResume clear it. A hidden build-info line is shown on
 * non-release builds or after repeated taps on the logo.
 */
package com.eldaren.email.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.ServerUrlSelector;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.upgrade.UpgradeDialogActivity;
import com.eldaren.email.upgrade.UpgradeHelper;
import com.eldaren.email.upgrade.UpgradeSetup;
import com.eldaren.email.upgrade.check.UpdateCallback;
import com.eldaren.email.upgrade.check.UpdateChecker;
import com.eldaren.email.upgrade.check.UpdateInfo;
import com.eldaren.email.upgrade.download.UpgradeManager;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Counts logo taps since the last initViews, which resets it to zero.
     */
    private int tapCount = 0;
    private TextView buildInfoView = null;
    /**
     * True while an update check started from this screen is running; onClick ignores further
     * check taps while it is set.
     */
    private boolean checkingUpdate = false;
    
    public AboutActivity() {
        className = "ABO";
    }
    
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        // Passes a breadcrumb built from the calling context under the "activityTrack" extra.
        intent.putExtra("activityTrack", Breadcrumb.forContext(context));
        context.startActivity(intent);
    }
    
    @Override
    protected void inflateLayout() {
        setContentView(R.layout.about_activity);
    }

    @Override
    protected void resolveIntent(Intent intent) {

    }

    @Override
    protected void initFragment() {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void loadData() {
        initViews();
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // onSuccess never clears the flag, so after an update was found it is coming back to this
        // screen that allows a new check.
        checkingUpdate = false;
        AnalyticsTracker.onPageStart(this, "About");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageStop(this, "About");
    }
    
    private void initViews() {
        this.buildInfoView = (TextView) ViewUtils.findActivityView(this, R.id.about_build_info);
        // This line shows the AppRuntime version name, unlike versionView, which reads the version
        // from the PackageManager.
        buildInfoView.setText(AppRuntime.getVersionName());
        TextView versionView = (TextView) ViewUtils.findActivityView(this, R.id.tv_about_version);
        View checkUpdateView = ViewUtils.findActivityView(this, R.id.iv_about_check_update);
        View websiteView = ViewUtils.findActivityView(this, R.id.about_official_website);
        View termView = ViewUtils.findActivityView(this, R.id.about_service_term);
        View officialAccountView = ViewUtils.findActivityView(this, R.id.about_wechat_official_account);
        View contactView = ViewUtils.findActivityView(this, R.id.about_contact_info);
        View logoView = ViewUtils.findActivityView(this, R.id.about_logo);
        // Non-release builds show the build info at once, without the logo taps.
        if(!Logger2.releaseBuild) {
            this.buildInfoView.setVisibility(View.VISIBLE);
        }
        
        versionView.setText(getVersionName());
        checkUpdateView.setOnClickListener(this);
        websiteView.setOnClickListener(this);
        termView.setOnClickListener(this);
        officialAccountView.setOnClickListener(this);
        contactView.setOnClickListener(this);
        logoView.setOnClickListener(this);
        
        checkUpdateView.setVisibility(View.VISIBLE);
        
        this.tapCount = 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_about_check_update) {
            // A second tap during a running check returns here without logging or starting another
            // check.
            if(checkingUpdate) return;
            log("check_update");
            checkingUpdate = true;
            checkUpdate();
        } else if (id == R.id.about_official_website) {
            log("visit_official_website");
            // The URL is the currently selected server base URL with a path from string resources
            // appended to it.
            openUrl(ServerUrlSelector.getInstance().getBaseUrl() + getString(R.string.const_official_website));
        }  else if (id == R.id.about_service_term) {
            log("view_official_term");
            openUrl(ServerUrlSelector.getInstance().getBaseUrl() + getString(R.string.const_service_of_terms));
        } else if (id == R.id.about_contact_info) {
            log("copy_email");
            copyToClipboard(getString(R.string.about_email_address));
        } else if (id == R.id.about_logo) {
            revealBuildInfo();
        } else if (id == R.id.about_wechat_official_account) {
            log("copy_wechat");
            copyToClipboard(getString(R.string.about_wechat_official_account_name));
        }
    }
    
    private void log(String action) {
        AnalyticsTracker.trackEvent(this, "setting_about", action);
    }
    
    // Build info becomes visible after the logo is tapped nine times.
    private void revealBuildInfo() {
        tapCount++;
        // The >= test keeps the view visible for taps beyond the ninth, and the counter is not
        // reset here.
        if (tapCount >= 9) {
            this.buildInfoView.setVisibility(View.VISIBLE);
        }
    }
    
    private void checkUpdate() {
        // Setup runs before the checker is configured and started.
        UpgradeSetup.prepare();
        UpdateChecker.getInstance().setForceCheck(true).setCallback(new UpdateCallback() {

            @Override
            public void onSuccess(UpdateInfo info) {
                // The upgrade dialog opens only when a storage path is available. With an empty
                // path nothing is shown, and checkingUpdate stays true until the next onResume.
                String path = UpgradeHelper.getStoragePath();
                if(!TextUtils.isEmpty(path)) {
                    UpgradeManager.getInstance().setFilePath(path);
                    UpgradeDialogActivity.launch(AboutActivity.this, info);
                    AnalyticsTracker.trackEvent(AboutActivity.this, "upgrade_app", 
                            "upgrade_about_has_update_" + AppRuntime.getChannelName());
                } 
            }

            @Override
            public void onStart() {
                // This callback clears the flag, shows the no-update toast and records the
                // no-update event.
                checkingUpdate = false;
                ToastManager.showWithIcon(R.drawable.ic_toast_succeed, R.string.about_check_update_noupdate);
                AnalyticsTracker.trackEvent(AboutActivity.this, "upgrade_app", 
                        "upgrade_about_no_update_" + AppRuntime.getChannelName());
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors clear the flag, so the user can retry at once, and show the timeout
                // toast; the event name ends with the channel name.
                checkingUpdate = false;
                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.about_check_update_timeout);
                AnalyticsTracker.trackEvent(AboutActivity.this, "upgrade_app", 
                        "upgrade_about_has_error_" + AppRuntime.getChannelName());
            }
        }).start();
    }
    
    private void openUrl(String url) {
        ViewUtils.openLink(this, url);
    }
    
    private void copyToClipboard(String text) {
        ViewUtils.copyToClipboard(this, text);
        // Every copy shows the same success toast, whatever was copied.
        ToastManager.showWithIcon(R.drawable.ic_toast_succeed, R.string.about_copy);
    }
    
    private String getVersionName() {
        String versionName = "";
        try {
            // getPackageInfo can throw a checked exception; the catch logs it and leaves the empty
            // default.
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
            // A null or empty versionName becomes "", so setText never receives null.
            if (TextUtils.isEmpty(versionName)) {
                versionName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
