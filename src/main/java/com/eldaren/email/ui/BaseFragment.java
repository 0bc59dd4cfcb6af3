package com.eldaren.email.ui;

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

/**
 * Base for every fragment. It records lifecycle flags and binds to the host BaseActivity. T is the
 * delegate type, filled with the host activity itself.
 */
public abstract class BaseFragment<T> extends Fragment {

    public BaseActivity activity;

    public T delegate;
    private boolean pendingHidden = false;

    public boolean attached = false;

    protected boolean viewCreated = false;
    public boolean activityCreated = false;
    public boolean started = false;

    private boolean resumed = false;

    protected String simpleName = getClass().getSimpleName();

    protected boolean isDebugLogEnabled() {
        return !LogUtils.QUIET && LogUtils.DEBUG;
    }

    private void logLifecycle(String s) {
        if (isDebugLogEnabled()) {
            s = "【Fragment】" + this + " --> " + s;
            LogUtils.info(LogUtils.LogCategory.APP, s);
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        logLifecycle("onCreate");
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // Clears existing menu items before the menu is rebuilt, so items from earlier content do
        // not remain.
        menu.clear();
        super.a(menu, inflater);
        logLifecycle("onCreateOptionsMenu");
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);
        logLifecycle("onPrepareOptionsMenu");
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        logLifecycle("onSaveInstanceState");
    }

    public boolean isFragmentResumed() {
        return resumed;
    }

    public boolean isActivityCreated() {
        return activityCreated;
    }

    /**
     * True when detached from any activity, as well as when the host is finishing.
     */
    public boolean isHostFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public void v() {
        super.v();
        logLifecycle("onResume");
        // Set after super returns. BaseActivity.onKeyUp reads it to decide which fragments receive
        // keys.
        resumed = true;
    }

    @Override
    public void e() {
        super.e();
        started = true;
        logLifecycle("onStart");
    }

    @Override
    public void f() {
        super.f();
        started = false;
        logLifecycle("onStop");
    }

    @Override
    public void w() {
        super.w();
        logLifecycle("onPause");
        resumed = false;
    }

    @Override
    public void x() {
        logLifecycle("onDestroy");
        super.x();
    }

    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        logLifecycle("onActivityResult");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        logLifecycle("onCreateView");
        return super.a(inflater, container, savedInstanceState);
    }

    @Override
    public void g() {
        // Both flags are cleared before super, so they are already false while the view is torn
        // down.
        viewCreated = false;
        activityCreated = false;
        logLifecycle("onDestroyView");
        super.g();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        logLifecycle("onViewCreated");
        super.a(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        logLifecycle("onActivityCreated");
        activityCreated = true;
    }

    @Override
    public void a(Activity act) {
        super.a(act);
        logLifecycle("onAttach");
        // The host must be a BaseActivity. Anything else throws ClassCastException naming this
        // fragment's class.
        if (act instanceof BaseActivity) {
            try {
                activity = (BaseActivity) act;
                delegate = (T) activity;
                attached = true;
            } catch (ClassCastException e) {
                throw new ClassCastException("activity must implements delegate of " + getClass().toString());
            }
        } else {
            throw new ClassCastException("activity must extends BaseActivity of " + getClass().toString());
        }
    }

    @Override
    public void d() {
        logLifecycle("onDetach");
        super.d();
        // activity is kept, not cleared, so it can take this fragment off its list.
        attached = false;
        delegate = null;
        activity.removeFragment(this);
    }

    /**
     * Records a back event on the host and returns false, so by default the back press is not
     * consumed.
     */
    public boolean handleBackPressed() {
        activity.addTrackEvent("{BK}");
        logLifecycle("onBackPressed");
        return false;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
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
    public void a(Intent intent, @Nullable Bundle options) {
        super.a(intent, options);
        // Same rule as in BaseActivity: only explicit component intents get the slide-in
        // transition.
        if (intent.getComponent() != null) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }


    @Override
    public void a(Intent intent, int requestCode, @Nullable Bundle options) {
        super.a(intent, requestCode, options);
        if (intent.getComponent() != null) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public String getSimpleName2() {
        return simpleName;
    }

}
