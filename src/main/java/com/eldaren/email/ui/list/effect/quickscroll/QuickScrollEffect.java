/*
 * Shows a quick-scroll indicator over a list when it is flung fast, and lets the user drag along
 * the right screen edge to scroll. The list's scroll callbacks measure how fast items pass, then
 * show or hide the indicator. onTouchEvent follows a touch that starts near the right edge. Once
 * that touch moves mostly vertically past the touch slop, its position goes to the indicator and
 * the effect is marked running until the finger lifts.
 */
package com.eldaren.email.ui.list.effect.quickscroll;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.eldaren.email.R;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.effect.AbstractEffect;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class QuickScrollEffect extends AbstractEffect implements AbsListView.OnScrollListener {
  private final Context context;
  private ListView listView;

  private final int touchSlopPx;
  private QuickScrollView quickScrollView;

  /**
   * Static, so it is computed once from the screen width and shared by every instance; -1 means it
   * is not set yet.
   */
  private static float edgeThreshold = -1F;

  private float downX;
  private float downY;
  private boolean touchingEdge;
  private boolean dragging;
  private boolean scrolling;

  /**
   * Starts at zero, so the first measured interval is huge and can never show the indicator.
   */
  private long lastScrollTime;
  private int lastPosition;
  private boolean quickScrollActive = false;

  public QuickScrollEffect(Activity activity, View rootView, ListView listView) {
    context = activity;
    touchSlopPx = UiUtilities.getTouchSlop(context);
    this.listView = listView;
    this.listView.setOnScrollListener(this);
    if (edgeThreshold < 0) {
      edgeThreshold = EnvironmentUtils.getScreenWidth() - UiUtilities.dpToPx(activity, 24f);
    }

      quickScrollView = (QuickScrollView) UiUtilities.findView(rootView, R.id.quick_scroll_view);
      quickScrollView.setListView(this.listView);

  }
  /**
   * False when the first and last items are both visible, that is, when the whole list fits on
   * screen.
   */
  private boolean hasScrollableContent() {
    int first = listView.getFirstVisiblePosition();
    int last = listView.getLastVisiblePosition();
    return !(first == 0 && last == listView.getCount() - 1);
  }

  @Override
  public void init() {
    this.effectType = 1021;
  }

  @Override
  public int getConflictMask() {
    return 2;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (isActive() && quickScrollView != null) {
      // Any state other than idle counts as scrolling; going idle hides the indicator and brings
      // back the normal scroll bar.
      scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
      if (!scrolling) {
        quickScrollView.hide();
        listView.setVerticalScrollBarEnabled(true);
        quickScrollActive = false;
      }
    }
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    if (!active) {
      touchingEdge = false;
      scrolling = false;
      quickScrollView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onReset() {
    super.onReset();
    setActive(false);
    if (isRunning()) {
      getCallback().onEffectCancelled(this);
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    if (isActive() && quickScrollView != null && scrolling && !dragging) {
      // This check also keeps the division below from dividing by zero items moved.
      if (lastPosition == firstVisibleItem) {
        return;
      }

      long scrollDuration = 0;
      if (!quickScrollActive) {
        scrollDuration = System.currentTimeMillis() - lastScrollTime;
        // Milliseconds per item moved: 5 items in 100 ms gives 20, below 30, so the indicator
        // appears; 2 items in 100 ms gives 50, and it does not.
        float itemPerMs = scrollDuration/(float)Math.abs(firstVisibleItem - lastPosition);
        lastPosition = firstVisibleItem;
        if (itemPerMs < 30) {
          quickScrollActive = true;
          updateScrollPosition(view, firstVisibleItem);
          quickScrollView.show();
          listView.setVerticalScrollBarEnabled(false);
        }
        lastScrollTime = System.currentTimeMillis();
      } else {
        updateScrollPosition(view, firstVisibleItem);
      }
    }
  }

  private void updateScrollPosition(AbsListView view, int firstVisibleItem) {
    View firstView = view.getChildAt(0);
    // Fraction of the first visible row scrolled off the top, e.g. a top of -30 on a 120 px row
    // gives 0.25.
    float itemPosition = firstView != null ? Math.abs(firstView.getTop()) / (float)firstView.getHeight() : 0;
    quickScrollView.setScrollPosition(firstVisibleItem, itemPosition);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!isActive() ||
        ContextUtils.getEmailAdapter(context).isEmpty() ||
        !hasScrollableContent()) {
      return false;
    }

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Only a touch at or to the right of edgeThreshold and below the header can begin a drag;
        // the parent is then asked not to take over the gesture.
        touchingEdge = ev.getX() >= edgeThreshold && ev.getY() > EnvironmentUtils.getHeaderHeight();
        downX = ev.getX();
        downY = ev.getY();
        if (touchingEdge) {
          listView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        float dX = ev.getX() - downX;
        float dY = ev.getY() - downY;
        if (touchingEdge && quickScrollView != null) {
          if (!dragging) {
            // Before a drag starts, a mostly horizontal move ends edge tracking. With a 16 px
            // slop, dX 30 and dY 8 bails, as does dX 60 and dY 20, but dX 30 and dY 20 goes on.
            if ((Math.abs(dX) >= touchSlopPx
                && Math.abs(dY) < touchSlopPx)
                || (Math.abs(dX) >= touchSlopPx
                && Math.abs(dY) >= touchSlopPx
                && Math.abs(dX) >= 3 * Math.abs(dY))) {
              touchingEdge = false; // bail now and let the event flow
              break;
            }
          }
          // While movement stays inside the slop on both axes, the code waits for more events.
          if (Math.abs(dX) < touchSlopPx
              && Math.abs(dY) < touchSlopPx) {
            touchingEdge = true;
            break;
          }
          quickScrollView.dragTo(ev.getY());
          if (!dragging) {
            dragging = true;
            quickScrollView.startDrag();
            // Only the first drag move calls requestRun; later moves just reposition the
            // indicator.
            requestRun();
          }
          // Consumes the move so the list does not scroll as well.
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        touchingEdge = false;
        if (dragging) {
          dragging = false;
          // Ends the run that the drag began.
          requestStop();
          quickScrollView.stopDrag();
        }
        break;
    }

    return false;
  }
}
