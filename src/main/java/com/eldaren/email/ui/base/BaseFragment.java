/*
 * Logs each fragment lifecycle callback and mirrors the lifecycle state in public flags for
 * attached, view created, activity created, started and resumed. onAttach requires the host to
 * extend BaseActivity and stores it both as activity and as the generic host type T. onDetach
 * clears host and asks the activity to drop this fragment from its key-handler list. Activities
 * started through it get the same slide animation as BaseActivity when the intent is explicit.
 */
package com.eldaren.email.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;

public abstract class BaseFragment<T> extends Fragment implements KeyHandler {

    public BaseActivity activity;

    /**
     * Same object as activity, typed as T; set in onAttach and cleared in onDetach.
     */
    public T host;
    /**
     * Set only through setPendingHidden by subclasses; nothing in this class acts on it.
     */
    private boolean pendingHidden = false;

    public boolean attached = false;

    protected boolean viewCreated = false;
    public boolean activityCreated = false;
    public boolean started = false;

    private boolean resumed = false;

    protected String className = getClass().getSimpleName();

    protected boolean isDebugLogEnabled() {
        // Lifecycle logging needs DEBUG on and QUIET off.
        return !LogUtils.QUIET && LogUtils.DEBUG;
    }

    private void logLifecycle(String s) {
        if (isDebugLogEnabled()) {
            s = "【Fragment】" + this + " --> " + s;
            LogUtils.info(LogUtils.LogCategory.APP, s);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLifecycle("onCreate");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before super, so each fragment builds its items onto an empty menu
        // and discards any already added.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        logLifecycle("onCreateOptionsMenu");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        logLifecycle("onPrepareOptionsMenu");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logLifecycle("onSaveInstanceState");
    }

    public boolean isFragmentResumed() {
        return resumed;
    }

    public boolean isActivityCreated() {
        return activityCreated;
    }

    public boolean isHostFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * True while attached to a host that is not finishing.
     */
    public boolean isAlive() {
        return attached && !isHostFinishing();
    }

    /**
     * True while added to the host and not hidden, i.e. the fragment the user currently sees.
     */
    public boolean isActive() {
        return isAdded() && !isHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifecycle("onResume");
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        logLifecycle("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        logLifecycle("onStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        logLifecycle("onPause");
        resumed = false;
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy");
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logLifecycle("onActivityResult");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        logLifecycle("onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Both flags are reset when the view goes away, so activityCreated is true only while a
        // view exists.
        viewCreated = false;
        activityCreated = false;
        logLifecycle("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logLifecycle("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logLifecycle("onActivityCreated");
        activityCreated = true;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        logLifecycle("onAttach");
        // A host that does not extend BaseActivity makes attaching throw a ClassCastException
        // naming this fragment class.
        if (act instanceof BaseActivity) {
            try {
                activity = (BaseActivity) act;
                host = (T) activity;
                attached = true;
            } catch (ClassCastException e) {
                throw new ClassCastException("activity must implements delegate of " + getClass().toString());
            }
        } else {
            throw new ClassCastException("activity must extends BaseActivity of " + getClass().toString());
        }
    }

    @Override
    public void onDetach() {
        logLifecycle("onDetach");
        super.onDetach();
        attached = false;
        host = null;
        // The activity field is kept after detach so this call can remove the fragment from the
        // activity's key-handler list.
        activity.detachFragment(this);
    }

    /**
     * Records a back step in the activity's trail and returns false, so by default the press is
     * not consumed.
     */
    public boolean handleBackPressed() {
        activity.pushTrack("{BK}");
        logLifecycle("onBackPressed");
        return false;
    }

    /**
     * Consumes no key by default, so BaseActivity.onKeyUp moves on to the next fragment.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public String toString() {
        String name = getClass().getSimpleName();
        return name + "@" + Integer.toHexString(hashCode());
    }

    public boolean isPendingHidden() {
        return pendingHidden;
    }

    protected void setPendingHidden(boolean pendingHidden) {
        this.pendingHidden = pendingHidden;
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        super.startActivity(intent, options);
        // Uses the activity field, which is set in onAttach; the slide animation applies only to
        // explicit intents.
        if (intent.getComponent() != null) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (intent.getComponent() != null) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public String getClassName() {
        return className;
    }

}
