/*
 * Shows a multi-page document preview inside a custom scroll view that supports scrolling, pinch
 * zoom, double-tap zoom and a tap that toggles the action bar. A single Matrix holds the current
 * scale and translation. Both scaleAt and the scroll listener update it and copy it into
 * matrixValues, which the preview layout reads to place the pages. The layout is sized once, after
 * the scroll view is first measured, and receives its adapter from the host once the activity is
 * created. The skipNextScroll and showActionBarOnTap flags coordinate the scroll, scale and tap
 * listeners.
 */
package com.eldaren.email.ui.preview;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ScaleGestureDetector;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.eldaren.email.R;
import com.eldaren.email.platform.environment.IConnectivity;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.CustomScrollView;
import com.eldaren.email.widget.CustomScrollView.OnScrollListener;

public class FilePreviewFragment extends BaseFragment<FilePreviewFragment.FilePreviewDelegate> {
    CustomScrollView scrollView;
    FilePreviewLayout previewLayout;

    /**
     * Scale now applied to the matrix, where 1 means unscaled; pinching clamps requests to 1..4,
     * and a double tap animates toward 2.5 or back to 1.
     */
    float currentScale = 1.0f;
    Matrix matrix;
    /**
     * -1 marks the scroll view as not yet measured; the pre-draw listener fills in both values
     * once.
     */
    int viewWidth = -1, viewHeight = -1;
    float[] matrixValues = new float[9];
    /**
     * Set around a programmatic scroll so the scroll listener does not translate the matrix a
     * second time.
     */
    boolean skipNextScroll = false;
    /**
     * Cleared while the scroll view reports that it is scrolling; a single tap then only sets it
     * back instead of toggling the action bar.
     */
    boolean showActionBarOnTap = true;

    public FilePreviewFragment() {
        className = "PRE";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        matrix = new Matrix();
        // Copies the identity matrix into matrixValues, so the layout starts with scale 1 and no
        // translation.
        matrix.getValues(matrixValues);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_file_preview, container, false);
        scrollView = (CustomScrollView) UiUtilities.findView(view, R.id.scrollView);
        scrollView.setOnScrollListener(new FilePreviewScrollListener(this));
        scrollView.setOnScaleGestureListener(new FilePreviewScaleListener(this));
        scrollView.setOnGestureListener(new FilePreviewGestureListener(this));

        UiUtilities.addPreDrawListenerWhileAttached(scrollView, new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener at once means this body runs on the first pre-draw only.
                scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Lay out the pages once the scroll view has been measured for the first time.
                if (viewWidth < 0) {
                    viewWidth = scrollView.getMeasuredWidth();
                    viewHeight = scrollView.getMeasuredHeight();
                    previewLayout.setParentSize(viewWidth, viewHeight);
                    // A false return means the document could not be laid out, so an error toast
                    // is shown and the activity is closed.
                    if (!previewLayout.initView(matrixValues)) {
                        ToastManager.showToast(R.string.bad_content_file);
                        activity.finish();
                    }
                }
                return true;
            }
        });
        // Created after the pre-draw listener is registered; that works because onPreDraw runs
        // only at draw time, after this method has returned.
        previewLayout = new FilePreviewLayout(activity);
        scrollView.addView(previewLayout, 0);
        previewLayout.setScrollCallback(new FilePreviewLayout.ScrollCallback() {
            @Override
            public void onScroll(int scrollX, int scrollY) {
                // scrollBy calls the scroll listener synchronously, and the listener may clear
                // showActionBarOnTap; restoring the flag keeps scrolls driven by the layout from
                // changing what the next tap does.
                boolean originShouldActionBar = showActionBarOnTap;
                scrollView.scrollBy(scrollX, scrollY);
                showActionBarOnTap = originShouldActionBar;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        previewLayout.setAdapter(host.getAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so views are reclaimed only while the fragment
        // is resumed.
        ConnectivityUtils.getConnectivity().addListener(connectivityListener);
        UmengStatistics.onPageStart(getActivity(), "DocumentPreview");
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectivityUtils.getConnectivity().removeListener(connectivityListener);
        UmengStatistics.onPageStop(getActivity(), "DocumentPreview");
    }

    final void toggleActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        // The two branches differ in whether the layout's parent height includes actionBar.getHeight().
        if (actionBar.isShowing()) {
            actionBar.hide();
            previewLayout.setParentSize(viewWidth, viewHeight + actionBar.getHeight());
        } else {
            actionBar.show();
            previewLayout.setParentSize(viewWidth, viewHeight);
        }
    }

    void scaleAt(float scale, float focusX, float focusY) {
        // Goes ahead when the scale differs from the current one by more than 0.01, or when it
        // lies within 0.01 of 1, so a return to unscaled is always applied. Example: at current
        // scale 2.0 a request for 2.005 is ignored, while a request for 1.005 goes through and
        // snaps to 1.
        if (Math.abs(scale - currentScale) > 0.01f || Math.abs(scale - 1) < 0.01f) {
            scale = previewLayout.toScaledRatio(scale);
            // Snap to the unscaled state when close enough to it.
            scale = Math.abs(scale - 1) < 0.01f ? 1 : scale;
            // Scales by the ratio of the new scale to the old one around the focus point, so the
            // point under the fingers stays in place; going from 2 to 3 scales by 1.5.
            matrix.postScale(scale / currentScale, scale / currentScale, focusX, focusY);
            matrix.getValues(matrixValues);
            previewLayout.layoutPics(matrixValues);
            // The scroll below has already been applied to the matrix, so the listener must not
            // translate it again. scrollTo reports synchronously, and not at all when the position
            // stays, so the flag is cleared after it and the next user scroll is tracked.
            skipNextScroll = true;
            // The scroll position is the negated matrix translation: a translation of -300 maps to
            // a scroll position of 300.
            scrollView.scrollTo(0 - Math.round(matrixValues[Matrix.MTRANS_X]), 0
                    - Math.round(matrixValues[Matrix.MTRANS_Y]));
            skipNextScroll = false;
            // scrollTo may clamp the position to the content bounds, so translating by the
            // difference makes the matrix match where the view really scrolled. Example: a
            // translation of -300 with the scroll clamped to 250 adds 50.
            matrix.postTranslate(-scrollView.getScrollX() - matrixValues[Matrix.MTRANS_X], -scrollView.getScrollY()
                    - matrixValues[Matrix.MTRANS_Y]);
            matrix.getValues(matrixValues);
            currentScale = scale;
        }
    }

    private IConnectivity.OnConnectivityChangeListener connectivityListener = new IConnectivity.OnConnectivityChangeListener() {
        @Override
        public void onConnectivityChanged(boolean isConnected) {
            // Skipped while the host is finishing, and when the change is a disconnect.
            if (!isHostFinishing() && isConnected) {
                previewLayout.reclaimViews();
            }
        }
    };

    public interface FilePreviewDelegate {
        FilePreviewAdapter getAdapter();
    }

    static class FilePreviewScrollListener implements CustomScrollView.OnScrollListener {
        final FilePreviewFragment fragment;

        FilePreviewScrollListener(FilePreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // A scroll caused by scaling has already been applied to the matrix.
            if (this.fragment.skipNextScroll) {
                this.fragment.skipNextScroll = false;
                this.fragment.previewLayout.updateShowRect(this.fragment.matrixValues, false);
            } else {
                // Scrolling forward moves the content back, so the translation changes by the old
                // position minus the new one; a scroll from 100 to 130 translates by -30.
                this.fragment.matrix.postTranslate(oldl - l, oldt - t);
                this.fragment.matrix.getValues(this.fragment.matrixValues);
                this.fragment.previewLayout.updateShowRect(this.fragment.matrixValues, true);
            }
            // Recomputed on every scroll event, so the scroll view's state decides whether the
            // next single tap toggles the action bar.
            this.fragment.showActionBarOnTap = !this.fragment.scrollView.isScrolling();
        }
    }

    static class FilePreviewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final FilePreviewFragment fragment;

        FilePreviewScaleListener(FilePreviewFragment previewFragment) {
            fragment = previewFragment;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors within 0.01 of 1 return false, so the detector keeps accumulating the
            // gesture until the change is large enough to apply.
            if (Math.abs(detector.getScaleFactor() - 1) > 0.01f) {
                float newScale = fragment.currentScale * detector.getScaleFactor();
                // Clamps the requested scale to 1..4; for example, a current scale of 3.5 times a
                // factor of 1.3 gives 4.55, which becomes 4.
                newScale = newScale > 4 ? 4 : newScale < 1 ? 1 : newScale;
                fragment.scaleAt(newScale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
            return false;
        }
    }

    static class FilePreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        final FilePreviewFragment fragment;

        FilePreviewGestureListener(FilePreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (fragment.showActionBarOnTap) {
                fragment.toggleActionBar();
            } else {
                fragment.showActionBarOnTap = true;
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // From unscaled (within 0.01 of 1) it zooms to 2.5, and from any other scale it
            // returns to 1; either way the tap point is the focus.
            float scale = Math.abs(fragment.currentScale - 1) < 0.01f ? 2.5f : 1f;
            final float x = e.getX();
            final float y = e.getY();

            final ValueAnimator zoomAnimator = ValueAnimator.ofFloat(fragment.currentScale, scale);
            zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame passes an absolute scale to scaleAt, whose 0.01 threshold may
                    // skip very small steps.
                    float scale = (Float) zoomAnimator.getAnimatedValue();
                    fragment.scaleAt(scale, x, y);
                }
            });
            zoomAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fragment.scrollView.setFlingEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    fragment.scrollView.setFlingEnabled(true);
                }
            });
            // Flinging is turned off for the 300 ms animation and turned back on whether the
            // animation ends or is cancelled.
            fragment.scrollView.setFlingEnabled(false);
            zoomAnimator.setDuration(300).start();
            return true;
        }
    }
}
