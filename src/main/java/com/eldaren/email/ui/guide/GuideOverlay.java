/*
 * Shows a swipe guide as a GuideView added to the activity's decor view, and removes it on confirm
 * or on hide. The guide is found by scanning the decor's direct children, so no reference to it is
 * kept. Before each add or removal, the decor's layout transition is swapped for one with no
 * animators so the change happens without animation. The previous transition is restored when that
 * change ends.
 */
package com.eldaren.email.ui.guide;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.eldaren.email.device.AppSettings;

public class GuideOverlay {

    public static void show(Activity context){
        showGuide(context);
    }

    public static boolean isShowing(Activity context){
        return findGuideView(context) != null;
    }

    /**
     * Leaves the show-guide setting untouched, so hiding never makes the guide eligible to appear
     * again.
     */
    public static void hide(Activity context){
        View guideView = findGuideView(context);
        if(guideView != null) {
            ViewGroup decor = (context.getWindow()==null)?null:(ViewGroup)context.getWindow().getDecorView();
            if (decor != null) {
                suppressLayoutTransition(decor);
                decor.removeView(guideView);
            }
        }
    }

    private static void showGuide(final Activity context){
        if(AppSettings.getInstance().isShowSwipeGuide()){
            // The setting is cleared before the view is added, so show displays the guide at most
            // once even when the window is missing and nothing is added.
            AppSettings.getInstance().setShowSwipeGuide(false);
            View guideView = findGuideView(context);
            // Any guide already present is removed first, so at most one guide is on the decor.
            if (guideView != null) removeGuide(context, guideView);
            View guide = new GuideView(context, new GuideView.ConfirmListener() {
                @Override
                public void onConfirm(View guide) {
                    removeGuide(context, guide);
                }
            });
            ViewGroup decor = (context.getWindow()==null)?null:(ViewGroup)context.getWindow().getDecorView();
            if (decor != null) {
                suppressLayoutTransition(decor);
                decor.addView(guide);
            }
        }
    }

    private static void removeGuide(final Activity context, View guideView) {
        if (guideView != null) {
            ViewGroup decor = (context.getWindow()==null)?null:(ViewGroup)context.getWindow().getDecorView();
            if (decor != null) {
                suppressLayoutTransition(decor);
                decor.removeView(guideView);
            }
        }
    }

    /**
     * Checks only direct children of the decor and returns the first GuideView found. Without a
     * window it reports no guide.
     */
    private static View findGuideView(Activity context){
        ViewGroup decor = (context.getWindow()==null)?null:(ViewGroup)context.getWindow().getDecorView();
        if (decor != null) {
            for (int i = 0; i < decor.getChildCount(); i++) {
                if (decor.getChildAt(i) instanceof GuideView) {
                    return decor.getChildAt(i);
                }
            }
        }
        return null;
    }

    // Installs a one-shot transition that restores the previous layout transition when it ends
    private static void suppressLayoutTransition(final ViewGroup parent) {
        if (parent != null) {
            final LayoutTransition previous = parent.getLayoutTransition();
            final LayoutTransition transition = new LayoutTransition();
            transition.setAnimator(LayoutTransition.APPEARING, null);
            transition.setAnimator(LayoutTransition.DISAPPEARING, null);
            transition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
            transition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            transition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {

                }

                @Override
                public void endTransition(LayoutTransition transaction, ViewGroup viewGroup, View view, int i) {
                    transaction.removeTransitionListener(this);
                    parent.setLayoutTransition(previous);
                }
            });
            parent.setLayoutTransition(transition);
        }
    }
}
