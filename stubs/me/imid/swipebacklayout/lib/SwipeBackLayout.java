// Stand-in for the SwipeBackLayout library (me.imid.swipebacklayout), not served by any registry: only the members the app calls.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content. A horizontal drag that starts at the left edge moves the content
 * with the finger; released past a third of the width, the activity finishes, else it slides back.
 */
public class SwipeBackLayout extends FrameLayout {
    /** Asked when an edge drag starts: false keeps the content still. */
    public interface Callback {
        boolean canSwipeBack();
    }

    private final Activity activity;
    private final Callback callback;
    private final int edgeSize;
    private final int touchSlop;
    private View content;
    private float downX;
    private boolean edgeDown;
    private boolean dragging;

    public SwipeBackLayout(Context context, Activity activity, Callback callback) {
        super(context);
        this.activity = activity;
        this.callback = callback;
        this.edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setContentView(View view) {
        content = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                edgeDown = downX <= edgeSize && content != null && (callback == null || callback.canSwipeBack());
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeDown && ev.getX() - downX > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!edgeDown) {
            return super.onTouchEvent(ev);
        }
        float dx = Math.max(0, ev.getX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                content.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                    content.animate().translationX(getWidth()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }).start();
                } else {
                    content.animate().translationX(0).start();
                }
                edgeDown = false;
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
