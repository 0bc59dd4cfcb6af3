/*
 * Contract for an effect held by an EffectManager. getEffectType and getConflictMask are bit sets
 * that decide which effects deactivate which, and setActive and isActive carry the manager's
 * decision. The other methods are hooks for lifecycle, menus, keys, touch, jobs and position
 * changes.
 */
package com.eldaren.email.ui.list.effect;

import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.Job.FinishResult;

public interface IEffect {

    void init();

    int getConflictMask();

    void setActive(boolean active);

    boolean isActive();

    void onStart();

    boolean canStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void attachCallback(IEffect$EffectCallback callback);

    void attachManager(EffectManager manager);

    int getEffectType();

    boolean conflictsWith(IEffect effect);

    void onDetach();

    boolean onCreateMenu(Menu menu);

    boolean onMenuItemSelected(MenuItem item);

    void onFinish();

    void onJobFinished(Job.FinishResult result);

    void onJobFailed(Job.FinishResult result);

    void onReset();

    void onPositionChanged(int newPosition);

    boolean onKeyDown(int keycode);

    void onKeyUp(int keycode);

    boolean onTouchEvent(MotionEvent ev);

    boolean isRunning();
}
