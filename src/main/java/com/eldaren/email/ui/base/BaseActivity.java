/*
 * Runs each screen's startup in a fixed order in onCreate. It sets the theme, then either resolves
 * the launching intent or restores saved state, then inflates the layout, sets up the status bar
 * and toolbar, loads data and, on a fresh start only, creates fragments; every step after the
 * first two is skipped once the activity is finishing. A navigation trail in trackingHelper is
 * seeded from the caller's "activityTrack" extra, saved with instance state and extended by back
 * presses and fragment tags. onStart recreates the screen when the night-mode preference no longer
 * matches the applied theme. It also starts shared app services, guarded by a static flag so they
 * run at most once, once external storage permission is granted. Attached fragments are recorded
 * so they receive key events, tracked dialogs are closed on destroy, and back navigation pops the
 * fragment back stack past ignored entries before finishing.
 */
package com.eldaren.email.ui.base;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dou361.update.UpdateHelper;
import com.eldaren.email.R;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.log.ClientLogUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.provider.FileProviderUtils;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.accountsetup.FragmentTransactions;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.list.UnsendHint;
import com.eldaren.email.ui.writer.ComposeLauncher;
import com.eldaren.email.ui.writer.MessageComposeFragment;
import com.eldaren.email.utils.android.SystemPermissionUtils;
import com.eldaren.email.utils.email.StatusBarUtil;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.CustomOverflowMenu;

import java.util.ArrayList;
import java.util.Set;

/**
 * Base for every screen. Subclasses supply the content view, data loading, intent handling and
 * state save/restore. Every fragment attached here must implement KeyHandler.
 */
public abstract class BaseActivity extends PermissionActivity {
    /**
     * Created with the activity on the main thread; used to post recreate, permission requests,
     * the unsend hint and dialog-list changes so they run after the current callback returns.
     */
    public Handler handler = new Handler();

    /**
     * Set in onDestroy just before super; isDestroyed returns this flag instead of the platform's.
     */
    protected boolean destroyed = false;

    /**
     * True between onStart and onStop.
     */
    public boolean visible = false;

    /**
     * True between onResume and onPause; the unsend hint is only shown while this holds.
     */
    protected boolean resumed = false;

    /**
     * Cached in onCreate; null until then.
     */
    private FragmentManager fragmentManager;

    /**
     * Set by onSaveInstanceState and cleared by each later lifecycle callback; while set,
     * onBackPressed does nothing, because fragment back-stack pops after state is saved throw
     * IllegalStateException.
     */
    protected boolean stateSaved = false;

    /**
     * Static, so it is shared by every activity: services start for the first activity that finds
     * storage permission granted and are not started again by later screens.
     */
    private static boolean servicesInitialized;

    /**
     * Starts true so the action bar is reset only on the first onCreateOptionsMenu of each
     * instance.
     */
    private boolean menuCreated = true;

    public CustomOverflowMenu overflowMenu;

    /**
     * Theme applied in onCreate; onStart compares it with the current preference to detect a
     * night-mode switch.
     */
    private int themeResId;

    /**
     * Attached KeyHandler fragments in attach order; onKeyUp offers key events to them in this
     * order.
     */
    private ArrayList<KeyHandler> fragments = new ArrayList<>();

    /**
     * Holds the external-storage access dialog; it is dismissed on stop or on a granted
     * permission, and cleared in onStart if no longer showing.
     */
    protected DialogBase currentDialog;

    /**
     * Changed only through posted runnables in trackDialog; destroyDialogs and dismissDialogs
     * close entries newest first and then empty it.
     */
    ArrayList<DialogBase> dialogs = new ArrayList<>();

    /**
     * Simple name of the concrete subclass; used as the last part of the trail prefix.
     */
    protected String className = getClass().getSimpleName();

    /**
     * Keeps a prefix (the chain of activities) and a trail (steps within this screen); both are
     * saved under "activityTrack" and "fragmentTrack".
     */
    private Breadcrumb trackingHelper = new Breadcrumb();

    protected Toolbar toolbar;

    /**
     * Shown after a successful compose result; dismissed in onDestroy if still showing.
     */
    UnsendHint unsendHint;

    private void log(String s) {
        s = "【Activity】" + this + " --> " + s;
        LogUtils.info(LogUtils.LogCategory.APP, s);
    }

    public Handler getHandler() {
        return handler;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public String getClassName() {
        return className;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSaved = false;

        if (LogUtils.DEBUG) {
            log("onCreate");
        }
        // The theme must be set before any view is inflated; the id is kept so onStart can detect
        // a changed preference.
        themeResId = getActivityThemeResId();
        setTheme(themeResId);
        applyTheme();
        fragmentManager = getSupportFragmentManager();
        // A null bundle means a fresh start: the intent is resolved. Otherwise the activity is
        // being recreated and restoreState runs instead; exactly one of the two is called.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                // The prefix becomes "-" plus the class name, and unless the intent carries the
                // launcher category the caller's "activityTrack" extra is put in front. Example:
                // extra "-Inbox" in class Reader gives "-Inbox-Reader"; a launcher start gives
                // just "-Reader".
                trackingHelper.setPrefix("-" + className);

                Set<String> categorySet = intent.getCategories();

                if (categorySet == null || !(categorySet.contains(Intent.CATEGORY_LAUNCHER))) {
                    trackingHelper.setPrefix(intent.getStringExtra("activityTrack") + trackingHelper.getPrefix());
                }
            }
            if (LogUtils.DEBUG) {
                log("onResolveIntent\n" + trackingHelper.getCrumb());
            }
            resolveIntent(intent);
        } else {
            // Restores both parts of the trail written by onSaveInstanceState.
            trackingHelper.setPrefix(savedInstanceState.getString("activityTrack"));
            trackingHelper.setTrail(savedInstanceState.getString("fragmentTrack"));

            if (LogUtils.DEBUG) {
                log("onRestoreData\n" + trackingHelper.getCrumb());
            }
            restoreState(savedInstanceState);
        }

        // resolveIntent or restoreState may call finish; then no layout, toolbar, data or fragment
        // setup happens.
        if (!isFinishing()) {
            initContentView();
            initToolbarArea();
            prepareData();
            finishInit();
            // Fragments are only created on a fresh start, because after recreation the fragment
            // manager restores the previous fragments itself.
            if (null == savedInstanceState) {
                createFragments();
            }
        }
    }

    private void finishInit() {
        if (!isFinishing()) {
            isInitRequired();
        }
    }

    protected boolean isInitRequired() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (LogUtils.DEBUG) {
            log("onCreateOptionsMenu");
        }

        // menuCreated is cleared here, so later menu rebuilds go straight to super without
        // resetting the action bar.
        if (menuCreated) {
            menuCreated = false;
            UiUtilities.resetActionBar(getSupportActionBar(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (LogUtils.DEBUG) {
            log("onPrepareOptionsMenu");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Once finishing or destroyed, every item is reported as handled without doing anything.
        if (isFinishing() || isDestroyed()) {
            return true;
        }
        int itemId = item.getItemId();
        // The up arrow is routed through onBackPressed, so it records a back step in the trail and
        // skips ignored back-stack entries just like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.overflow_menu || itemId == R.id.home_more) {
            // The overflow menu anchors to the overflow_menu view when present, otherwise to the
            // window's decor view with true as the second argument; if the menu is null or already
            // showing, the item falls through to super.
            if (overflowMenu != null && !overflowMenu.isShowing()) {
                View view = findViewById(R.id.overflow_menu);
                if (view != null) {
                    overflowMenu.show(view, false);
                    return true;
                }

                View rootView = null;
                if (getWindow() != null) {
                    rootView = getWindow().getDecorView();
                }

                if (rootView != null) {
                    overflowMenu.show(rootView, true);
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected int getActivityThemeResId() {
        // Read from the preference on every call; onStart calls it again and recreates when the
        // result differs from themeResId.
        return Preferences.getInstance().isNightModeEnabled() ? R.style.Theme_Power_Dark : R.style.Theme_Power_Light;
    }

    protected void applyTheme() {
    }

    private void initContentView() {
        if (!isFinishing()) {
            if (LogUtils.DEBUG) {
                log("onSetContentView");
            }
            inflateLayout();
        }
    }

    private void createFragments() {
        if (!isFinishing()) {
            if (LogUtils.DEBUG) {
                log("onInitFragment");
            }
            initFragment();
        }
    }

    /**
     * Runs after inflateLayout, so findViewById can find the toolbar, and before loadData.
     */
    private void initToolbarArea()
    {
        setStatusBarColor();
        setupToolbar();
    }

    protected void setStatusBarColor() {
        int color = ContextCompat.getColor(this, R.color.statusbar_default_color);
        StatusBarUtil.setStatusBarColor(this, color);
    }

    protected void setupToolbar() {
        // A layout without R.id.toolbar yields null, which leaves the support action bar unset.
        setToolbar((Toolbar) findViewById(R.id.toolbar));
    }

    /**
     * Gives the toolbar the back-arrow icon and the activity title, then installs it as the
     * support action bar; null only clears the field.
     */
    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            if (getTitle() != null) {
                toolbar.setTitle(getTitle());
            }
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Called once per onCreate after resolveIntent or restoreState and before the toolbar lookup;
     * it must set the content view that holds R.id.toolbar.
     */
    protected abstract void inflateLayout();

    private void prepareData() {
        if (!isFinishing()) {
            if (LogUtils.DEBUG) {
                log("onPrepareData");
            }
            loadData();
        }
    }

    /**
     * Called only on a fresh start, as the last step of onCreate, after loadData.
     */
    protected abstract void initFragment();

    /**
     * Called after the toolbar is set up and before initFragment, on both fresh starts and
     * recreations.
     */
    protected abstract void loadData();

    /**
     * Called only from onCreate on a fresh start, before the layout exists; onNewIntent does not
     * call it.
     */
    protected abstract void resolveIntent(Intent intent);

    /**
     * Called instead of resolveIntent when the activity is recreated, also before the layout
     * exists.
     */
    protected abstract void restoreState(Bundle savedInstanceState);

    /**
     * Called from the final onSaveInstanceState after super has saved view and fragment state.
     */
    protected abstract void saveState(Bundle outState);

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
        saveState(outState);
        outState.putString("activityTrack", trackingHelper.getPrefix());
        outState.putString("fragmentTrack", trackingHelper.getTrail());

        if (LogUtils.DEBUG) {
            log("onSaveInstanceState");
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;
        if (LogUtils.DEBUG) {
            log("onRestoreInstanceState");
        }
        onRestoreState();
    }

    protected void onRestoreState() {

    }

    /**
     * Shows the up arrow in the action bar; onOptionsItemSelected treats it as back.
     */
    public void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        stateSaved = false;
        if(intent != null) {
            trackingHelper.setPrefix("-" + className);

            Set<String> categorySet = intent.getCategories();

            if(categorySet == null || !(categorySet.contains(Intent.CATEGORY_LAUNCHER))) {
                trackingHelper.setPrefix(intent.getStringExtra("activityTrack") + trackingHelper.getPrefix());
            }
        }

        if (LogUtils.DEBUG) {
            log("onNewIntent\n" + trackingHelper.getCrumb());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stateSaved = false;
        int currentThemeResId = getActivityThemeResId();
        visible = true;
        // The recreate call is posted so onStart completes before the activity is torn down and
        // rebuilt with the new theme.
        if (themeResId != currentThemeResId) {
            if (LogUtils.DEBUG) {
                log("theme changed: recreate activity");
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });

        }
        if (LogUtils.DEBUG) {
            log("onStart");
        }

        // Drops a reference to a permission dialog that closed while the screen was away.
        if (currentDialog != null && !currentDialog.isShowing()) {
            currentDialog = null;
        }

        // Both flags are true when the permission is already granted; if either is false, a
        // request is posted, and when requestExternalStoragePermission returns false the access
        // dialog is shown and kept in currentDialog.
        final boolean needReadExternalStoragePermission = SystemPermissionUtils.isReadExternalStorageGranted(this);
        final boolean needWriteExternalStoragePermission = SystemPermissionUtils.isWriteExternalStorageGranted(this);
        if (needReadExternalStoragePermission && needWriteExternalStoragePermission) {
            if (!servicesInitialized) {
                initAppServices();
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(!SystemPermissionUtils.requestExternalStoragePermission(BaseActivity.this,needReadExternalStoragePermission,needWriteExternalStoragePermission)) {
                        currentDialog = SystemPermissionUtils.ensureExternalStorageAccess(BaseActivity.this);
                    }
                }
            });
        }
    }

    private void initAppServices() {
        // The flag is set before any work starts, so a second call through onStart or initAppOnce
        // does nothing even while the reload is still running.
        servicesInitialized = true;

        ClientLogUtils.init();

        // The authorized-id reload runs on a background thread; the remaining steps run on the
        // calling thread without waiting for it.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                AuthorizedIdManager.getInstance().reload();
                return null;
            }
        }.execute();

        UpdateHelper.init(this);

        FileProviderUtils.cleanDecryptedFiles();
    }

    /**
     * Lets subclasses and the permission-grant path start services without repeating the flag
     * check.
     */
    protected void initAppOnce(){
        if (!servicesInitialized) {
            initAppServices();
        }
    }

    protected boolean isServicesReady() {
        return servicesInitialized;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. On grant, the event is recorded, a showing access dialog
        // is dismissed and services start once; on rejection, only the event is recorded.
        if(requestCode == 1){
            SystemPermissionUtils.runOnPermissionResult(permissions, grantResults, new Runnable() {
                @Override
                public void run() {
                    UmengStatistics.trackEvent(BaseActivity.this, "system_permission_request", "external_storage_response_granted");
                    if (currentDialog != null) {
                        if(currentDialog.isShowing()) {
                            currentDialog.dismiss();
                            currentDialog = null;
                        }
                    }
                    initAppOnce();

                }
            }, new Runnable() {
                @Override
                public void run() {
                    UmengStatistics.trackEvent(BaseActivity.this, "system_permission_request", "external_storage_response_reject");
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        stateSaved = false;
        if (LogUtils.DEBUG) {
            log("onResume");
        }
        resumed = true;
        // Page statistics are started and stopped in step with the resumed flag.
        UmengStatistics.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LogUtils.DEBUG) {
            log("onPause");
        }
        resumed = false;
        UmengStatistics.onPagePause(this);
    }

    @Override
    protected void onStop()
    {
        if (LogUtils.DEBUG) {
            log("onStop");
        }
        // visible is cleared before super; a showing permission dialog is closed so it does not
        // outlive the visible screen.
        visible = false;
        super.onStop();

        if (currentDialog != null) {
            if(currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (LogUtils.DEBUG) {
            log("onDestroy");
        }
        // destroyDialogs posts through runOnUiThread, which runs at once on the main thread; its
        // body skips the work once isDestroyed is true, so destroyed must be set only after this
        // call.
        destroyDialogs();
        if(unsendHint != null && unsendHint.isShowing()){
            unsendHint.dismiss();
            unsendHint = null;
        }
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        // True only after onDestroy has started, whatever the platform method would report.
        return destroyed;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (LogUtils.DEBUG) {
            log("onRestart");
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        stateSaved = false;
        if(data != null) {
            String trackingString = data.getStringExtra("activityTrack");
            if(!TextUtils.isEmpty(trackingString)) {
                trackingHelper.setPrefix(trackingString);
            }
        }
        if (LogUtils.DEBUG) {
            log("onActivityResult\n" + trackingHelper.getCrumb());
        }
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only on compose results with RESULT_OK whose show-unsend extra is true. The message id
     * defaults to ModelConstants.ZERO_LONG when absent, and the message is loaded before the hint
     * is posted.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == ComposeLauncher.requestCode){
            if(resultCode == RESULT_OK) {
                boolean sendSuccess = data.getBooleanExtra(MessageComposeFragment.EXTRA_SHOW_UNSEND_TOAST,false);

                if(sendSuccess ){
                    long messageId = data.getLongExtra(MessageComposeFragment.EXTRA_UNSEND_MESSAGE_ID, ModelConstants.ZERO_LONG);
                    try {
                        final MessageItem message = MailStore.getInstance().getMessageById(messageId);

                        // The hint is shown from a posted runnable, and only if the activity is
                        // then resumed and not finishing; otherwise it is dropped.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!isFinishing() && resumed) {
                                    unsendHint = new UnsendHint(BaseActivity.this);
                                    unsendHint.showForMessage(message);
                                }
                            }
                        });
                    } catch (EntityException e) {
                        // If the message cannot be loaded, the error is logged and no hint is
                        // shown.
                        LogUtils.error("BaseActivity",e,"on ResolveActivityResult:%s",MessageComposeFragment.EXTRA_SHOW_UNSEND_TOAST);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back step is recorded before the stateSaved check, so the trail also shows back
        // presses that are ignored.
        pushTrack("{BK}");
        if (LogUtils.DEBUG) {
            log("onBackPressed\n" + trackingHelper.getCrumb());
        }

        // After state is saved, back neither pops nor finishes.
        if (stateSaved) {
            return;
        }

        FragmentManager.BackStackEntry stackEntry = null;

        int count = fragmentManager.getBackStackEntryCount();
        // Starts one entry below the top. Entries whose getName() equals "ignoreWhilePopBackFragment"
        // are skipped downward. Example: with count 3, index 1 is tried, then index 0. With count
        // 0 or 1, or when every candidate is skipped, the index ends below 0 and the activity
        // finishes.
        int entryIndex =  count - 2;
        // Skip back stack entries that are marked to be ignored while popping back
        for (; entryIndex >= 0; entryIndex--) {
            stackEntry = fragmentManager.getBackStackEntryAt(entryIndex);
            if (stackEntry == null || !"ignoreWhilePopBackFragment".equals(stackEntry.getName())) {
                break;
            }
        }
        // popBackStackImmediate with flag 0 pops every entry above the chosen one and leaves it on
        // top. With count 3 and index 1 kept, only entry 2 is popped. If no entry qualifies or the
        // pop fails, the activity finishes.
        if (entryIndex >= 0 && stackEntry != null && fragmentManager.popBackStackImmediate(stackEntry.getId(), 0)) {
            return;
        }
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow menu when the overflow_menu view exists and the
        // menu is not showing. Otherwise the key goes to the resumed fragments in attach order,
        // and the first one returning true consumes it.
        if (KeyEvent.KEYCODE_MENU == keyCode && overflowMenu != null) {
            View actionBarMenu = findViewById(R.id.overflow_menu);
            if (!overflowMenu.isShowing() && actionBarMenu != null) {
                overflowMenu.show(actionBarMenu,false);
                return  true;
            }
        }

        for (KeyHandler item : fragments) {
            if (item != null && item.isResumed()) {
                if (item.onKeyEvent(keyCode, event)) {
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Simple class name plus hex identity hash, for example "Reader@1a2b3c"; used as the log
     * prefix.
     */
    public String toString() {
        String name = getClass().getSimpleName();
        return name + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public void onAttachFragment(Fragment fmt) {
        super.onAttachFragment(fmt);
        try {
            KeyHandler baseFmt = (KeyHandler) fmt;
            if (!fragments.contains(baseFmt)) {
                fragments.add(baseFmt);

                if (LogUtils.VERBOSE) {
                    String frmLog = "onAttachFragment >>> size : " + fragments.size() + " >>> " + getClass().getSimpleName() + "\n";
                    for (KeyHandler item : fragments) {
                        frmLog += "fragment >>> " + item.getClass().getSimpleName() + " >>> " + "\n";
                    }
                    LogUtils.debug(LogUtils.LogCategory.APP, frmLog);
                }
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("fragment must implement KeyHandler " + fmt.getClass().toString());
        }
    }

    /**
     * Called from BaseFragment.onDetach() so this list drops fragments as they detach.
     */
    public void detachFragment(KeyHandler fmt) {
        fragments.remove(fmt);

        if (LogUtils.VERBOSE) {
            String frmLog = "onDetachFragment >>> size : " + fragments.size() + " >>> " + getClass().getSimpleName() + "\n";
            for (KeyHandler item : fragments) {
                frmLog += "fragment >>> " + item.getClass().getSimpleName() + "\n";
            }
            LogUtils.debug(LogUtils.LogCategory.APP, frmLog);
        }
    }

    /**
     * Adds the fragment to the container; a fragment already there stays (hidden or shown by the
     * caller).
     */
    protected void commitFragment(int containerViewId, BaseFragment fragment, String fragmentTag, boolean addToBackStack) {
        if (addToBackStack) {
            FragmentTransactions.addFragmentWithBackStack(fragmentManager, containerViewId, fragment, fragmentTag);
        } else {
            FragmentTransactions.addFragment(fragmentManager, containerViewId, fragment, fragmentTag);
        }
    }

    /**
     * Replaces the container's fragment without animation.
     */
    protected void commitFragmentReplace(int containerViewId, BaseFragment fragment, String fragmentTag, boolean addToBackStack) {
        commitFragmentOptions(containerViewId, fragment, fragmentTag, addToBackStack, false);
    }

    protected void removeFragment(Fragment frm) {
        FragmentTransactions.removeFragment(fragmentManager, frm);
    }

    protected void showFragment(Fragment frm) {
        FragmentTransactions.showFragment(fragmentManager, frm);
    }

    protected void hideFragment(Fragment frm) {
        FragmentTransactions.hideFragment(fragmentManager, frm);
    }

    public void commitFragmentOptions(int containerViewId, BaseFragment fragment, String fragmentTag, boolean addToBackStack, boolean anim) {
        // The anim flag is passed through to the replace transaction unchanged.
        if (addToBackStack) {
            FragmentTransactions.replaceFragmentWithBackStack(fragmentManager, containerViewId, fragment, fragmentTag, anim);
        } else {
            FragmentTransactions.replaceFragment(fragmentManager, containerViewId, fragment, fragmentTag, anim);
        }
    }

    /**
     * True when the top back-stack entry was committed for a fragment that is skipped while
     * popping back.
     */
    protected boolean isTopFragmentIgnored() {
        int count = fragmentManager.getBackStackEntryCount();
        return count > 0 && "ignoreWhilePopBackFragment".equals(fragmentManager.getBackStackEntryAt(count - 1).getName());
    }

    public boolean isFragmentAttached(KeyHandler fragment) {
        // Null gives false; otherwise true only between onAttachFragment and detachFragment.
        return fragment != null && fragments.contains(fragment);
    }

    public void trackDialog(final DialogBase db, final boolean track) {
        // List changes are posted, so a dialog is in the list only after the handler runs this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (track) {
                    dialogs.add(db);
                } else {
                    dialogs.remove(db);
                }
            }
        });
    }

    /**
     * Dismisses dialogs newest first and then empties the list; it does nothing once isDestroyed
     * is true.
     */
    private void destroyDialogs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    for (int i = dialogs.size() - 1; i >= 0; i--) {
                        DialogBase db = dialogs.get(i);
                        db.dismiss();
                    }
                    dialogs.clear();
                }
            }
        });
    }

    public void dismissDialogs() {
        // Unlike destroyDialogs, this cancels each dialog and is posted; it is skipped while the
        // activity is finishing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    for (int i = dialogs.size() - 1; i >= 0; i--) {
                        DialogBase db = dialogs.get(i);
                        db.cancel();
                    }
                    dialogs.clear();
                }
            }
        });
    }

    protected boolean hasDialogs() {
        // Counts only dialogs whose posted trackDialog has already run.
        return dialogs.size() > 0;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // The slide-in animation is applied only to explicit intents with a component set;
        // implicit intents keep the default transition.
        if (intent.getComponent() != null) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void finish() {
        // The animation must follow super.finish to take effect; applyFinishAnimation skips it
        // when this activity is the task root.
        super.finish();
        applyFinishAnimation();
    }

    @SuppressWarnings("deprecation")
    protected void applyFinishAnimation()
    {

        if(!isTaskRoot()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @NonNull
    public String getTrack(){
        // Returns the combined prefix and trail, as used in the lifecycle logs.
        return trackingHelper.getCrumb();
    }

    /**
     * Adds a step such as "{BK}" to the trail.
     */
    public void pushTrack(String action) {
        trackingHelper.addTrailStep(action);
    }

    public void popTrack(String fragmentTag) {
        // Appends the given tag to the prefix, not the trail.
        trackingHelper.appendPrefix(fragmentTag);
    }
}
