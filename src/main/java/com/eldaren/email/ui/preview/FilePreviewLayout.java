/*
 * Vertical list that stacks one container per adapter page with a divider between pages, showing a
 * progress view until the page's bitmap arrives. Page width is the parent width times the zoom. A
 * page without an image is given page 0's aspect ratio, which is read through getDecodeOptions(0).
 * A show rect array, with zoom at index 0 and the negated vertical scroll at index 5, drives the
 * visible range: pages entering it are bound through the adapter, and pages more than three
 * positions outside it get their bitmaps recycled and replaced by progress views. setAdapter and
 * setParentSize must run before initView, which needs page 0 already decoded.
 */
package com.eldaren.email.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.widget.progress.DocumentProgressView;

public class FilePreviewLayout extends LinearLayout {
    private static final String TAG = FilePreviewLayout.class.getSimpleName();
    /**
     * Stays -1 until setParentSize; initView refuses to run while it is negative.
     */
    private int mParentWidth = -1;
    private int mParentHeight = -1;
    /**
     * Read from show rect index 0 and snapped to exactly 1 when within 0.01 of it.
     */
    private float mZoom = 1.0f;
    /**
     * Both positions are -1 until the first computeVisibleRange and are reset by rebuildViews.
     */
    int mFirstVisiblePosition = -1;//in screen
    int mLastVisiblePosition = -1; //in screen
    FilePreviewAdapter mAdapter;
    ScrollCallback mScrollCallback;
    /**
     * Header bounds of page 0, used as the aspect ratio of every page that has no image yet.
     */
    private BitmapFactory.Options mSizeOptions;
    private int mDividerHeight;

    public interface ScrollCallback {
        public void onScroll(int x, int y);
    }

    FilePreviewAdapter.FilePreviewDataObserver mDataObserver = new FilePreviewAdapter.FilePreviewDataObserver() {
        @Override
        public void onDataChanged() {
            final int childCount = FilePreviewLayout.this.getChildCount();
            if ( mAdapter.getCount() > childCount ) {
                for (int i = childCount; i < mAdapter.getCount(); i++) {
                    ViewGroup container = mAdapter.createContainer();
                    container.addView(mAdapter.createProgressView(i));
                    FilePreviewLayout.this.addView(container, i);
                }
                FilePreviewLayout.this.updateHeight();
            } else {
                FilePreviewLayout.this.rebuildViews();
            }
        }

        @Override
        public void onPageInvalidated(int position) {
            if (FilePreviewLayout.this.isNearVisible(position)) {
                FilePreviewLayout.this.mAdapter.bindPageView(position, null);
            }
        }

        @Override
        public void onPageLoaded(int position, Bitmap bitmap) {
            // A bitmap for a page far outside the visible range is recycled at once, not shown.
            if (!FilePreviewLayout.this.isNearVisible(position)) {
                bitmap.recycle();
            } else {
                final ImageView picView = FilePreviewLayout.this.mAdapter.createImageView(bitmap);
                final ViewGroup container = (ViewGroup) FilePreviewLayout.this.getChildAt(position);

                int originHeight = FilePreviewLayout.this.measurePicHeight(container);
                container.removeAllViews();
                // Taken after the container is emptied, so the page being filled is not counted as
                // already showing an image.
                int showingFirst = FilePreviewLayout.this.getFirstShowingPic();
                container.addView(picView);
                int finalHeight = FilePreviewLayout.this.measurePicHeight(container);
                if (finalHeight != originHeight) {
                    container.setLayoutParams(new LinearLayout.LayoutParams(
                            FilePreviewLayout.this.getPicWidth(),
                            finalHeight)
                    );

                    // Keeps the visible content still when a page above it changes height: if page
                    // 2 comes in at 900 px instead of the estimated 1000 while page 4 is the first
                    // shown image, the view scrolls by -100. Page 0 is left out.
                    if (position < showingFirst && position != 0) {
                        FilePreviewLayout.this.mScrollCallback.onScroll(0, finalHeight - originHeight);
                    }

                    FilePreviewLayout.this.updateHeight();
                }
            }
        }
    };
    private ChangeShowRectRunnable mShowRectRunnable = new ChangeShowRectRunnable(this);
    private Handler mHandler = new Handler();

    public FilePreviewLayout(Context context) {
        this(context, null);
    }

    public FilePreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.file_preview_divider);
        setDividerDrawable(divider);
        mDividerHeight = divider.getIntrinsicHeight();
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /**
     * A window of three pages beyond each end; while both positions are -1, pages 0 to 2 count as
     * near.
     */
    public boolean isNearVisible(int position) {
        return position >= mFirstVisiblePosition - 3 && position <= mLastVisiblePosition + 3;
    }

    public void setAdapter(FilePreviewAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setDataObserver(mDataObserver);
    }

    public void setScrollCallback(ScrollCallback callback) {
        mScrollCallback = callback;
    }

    /**
     * Returns false without building anything if page 0 has no decode options yet or setParentSize
     * has not been called.
     */
    public boolean initView(float[] rect) {
        mSizeOptions = mAdapter.getDecodeOptions(0);
        if (null == mSizeOptions) {
            LogUtils.e(TAG, "initView must be called after the first pic is downloaded");
            return false;
        }

        if (mParentWidth < 0) {
            LogUtils.e(TAG, "initView error: mParentWidth < 0");
            return false;
        }

        rebuildViews();
        layoutPics(rect);
        updateShowRect(rect, false);
        return true;
    }

    /**
     * Resetting the range makes the next show rect run see a change and bind every page it finds
     * visible.
     */
    public void rebuildViews() {
        mFirstVisiblePosition = -1;
        mLastVisiblePosition = -1;

        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ViewGroup container = mAdapter.createContainer();
            container.addView(mAdapter.createProgressView(i));
            addView(container, i);
        }
        updateHeight();
    }

    /**
     * Any pending run is dropped first; with delay the run is posted 20 ms later, so a burst of
     * calls applies only the last rect.
     */
    public void updateShowRect(float[] rect, boolean delay) {
        mHandler.removeCallbacks(mShowRectRunnable);
        mShowRectRunnable.setShowRect(rect);
        if (!delay) {
            mShowRectRunnable.run();
        } else {
            mHandler.postDelayed(mShowRectRunnable, 20);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mShowRectRunnable);
    }

    /**
     * Rebinds each page in the current visible range to its current child view.
     */
    void reclaimViews() {
        for (int index = mFirstVisiblePosition; index <= mLastVisiblePosition; index++) {
            ViewGroup container = (ViewGroup) getChildAt(index);
            if (null != container) {
                mAdapter.bindPageView(index, container.getChildAt(0));
            }
        }
    }

    /**
     * @return the first visible position + 1 if no child view is an ImageView
     */
    final int getFirstShowingPic() {
        for (int index = mFirstVisiblePosition; index <= mLastVisiblePosition; index++) {
            ViewGroup container = (ViewGroup) getChildAt(index);
            if (null != container) {
                View child = container.getChildAt(0);
                if (null != child && child instanceof ImageView) {
                    return index;
                }
            }
        }

        return mFirstVisiblePosition + 1;
    }

    /**
     * Setting the page size on the adapter and then resizing every container keeps images and
     * estimates at the new width.
     */
    public void layoutPics(float[] newShowRect) {
        mZoom = newShowRect[0];
        if (Math.abs(mZoom - 1) < 0.01f) {
            mZoom = 1.0f;
        }

        mAdapter.setPageSize(getPicWidth(), getPicHeight());
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup container = (ViewGroup) getChildAt(i);
            container.setLayoutParams(new LinearLayout.LayoutParams(getPicWidth(), measurePicHeight(container)));
        }
        updateHeight();
    }

    /**
     * Sums page heights plus one divider between each pair of pages: three pages of 1000 px with a
     * 2 px divider give 3004. The layout params are FrameLayout ones, matching a FrameLayout
     * parent.
     */
    final void updateHeight() {
        int totalHeight = FilePreviewLayout.this.measurePicHeight((ViewGroup) FilePreviewLayout.this.getChildAt(0));
        for (int i = 1; i < mAdapter.getCount(); i++) {
            totalHeight += (measurePicHeight((ViewGroup) getChildAt(i)) + mDividerHeight);
        }
        setLayoutParams(new FrameLayout.LayoutParams(getPicWidth(), totalHeight));
    }

    /**
     * showRect[5] is negated to get the scroll offset, and the range covers the pages from that
     * offset down one parent height.
     */
    final void computeVisibleRange(float[] showRect) {
        final float scrollY = 0 - showRect[5];
        final float screenBottom = scrollY + mParentHeight;
        mFirstVisiblePosition = findPositionAt(scrollY);
        mLastVisiblePosition = findPositionAt(screenBottom);
    }

    /**
     * Returns the first page whose bottom, counting one divider per page, lies below y, and the
     * last page when y is past the end. With 1000 px pages and a 2 px divider, y = 1500 gives page
     * 1, because 1002 <= 1500 < 2004. With no children the result is -1.
     */
    int findPositionAt(float y) {
        int childCount = getChildCount();
        int result = childCount - 1;
        int totalHeight = 0;

        for (int i = 0; i < childCount; i++) {
            totalHeight += (measurePicHeight((ViewGroup) getChildAt(i)) + mDividerHeight);
            if (y < totalHeight) {
                result = i;
                break;
            }

            if (i == childCount - 1) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Frees memory for pages outside the near window by recycling their bitmaps and putting
     * progress views back, shifting the scroll for pages above the first shown image.
     */
    final void replaceWithProgress() {
        int showingFirst = getFirstShowingPic();
        boolean modify = false;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (FilePreviewLayout.this.isNearVisible(i)) {
                continue;
            }
            final ViewGroup container = (ViewGroup) FilePreviewLayout.this.getChildAt(i);
            if (null == container) {
                continue;
            }

            View child = container.getChildAt(0);
            if (null != child && child instanceof ImageView) {
                // Assumes every page image was set as a BitmapDrawable.
                BitmapDrawable drawable = (BitmapDrawable) ((ImageView) child).getDrawable();
                drawable.getBitmap().recycle();

                final DocumentProgressView progressView = FilePreviewLayout.this.mAdapter.createProgressView(i);
                int originHeight = FilePreviewLayout.this.measurePicHeight(container);
                container.removeAllViews();
                container.addView(progressView);
                int finalHeight = FilePreviewLayout.this.measurePicHeight(container);
                if (finalHeight != originHeight) {
                    container.setLayoutParams(new LinearLayout.LayoutParams(
                            getPicWidth(),
                            finalHeight)
                    );

                    // Unlike onPageLoaded, page 0 is not excluded here.
                    if (i < showingFirst) {
                        FilePreviewLayout.this.mScrollCallback.onScroll(0, (finalHeight - originHeight));
                    }

                    modify = true;
                }
            }
        }
        if (modify) {
            updateHeight();
        }
    }

    final int getPicWidth() {
        return Math.round(mParentWidth * mZoom);
    }

    /**
     * Width scaled by page 0's aspect ratio: parent 1080 at zoom 1 with a 1000x1400 first page
     * gives 1512.
     */
    private int getPicHeight() {
        return null == mSizeOptions ? getPicWidth() :
                Math.round(mParentWidth * mZoom * mSizeOptions.outHeight / mSizeOptions.outWidth);
    }

    /**
     * Rounds the zoomed page height to whole pixels and divides by the unzoomed height, so the
     * returned zoom gives an integer page height. The divisor uses integer division: parent 1080
     * with a 1000x1400 page gives 1512, and a ratio of 1.5 stays 1.5.
     */
    public float toScaledRatio(float srcRatio) {
        return null == mSizeOptions ? srcRatio : (
                (Math.round(mParentWidth * srcRatio * mSizeOptions.outHeight / mSizeOptions.outWidth))
                        * 1.0f / (mParentWidth * mSizeOptions.outHeight / mSizeOptions.outWidth)
        );
    }

    /**
     * An image is scaled to the current page width by its intrinsic aspect ratio; a progress view
     * gets the page 0 estimate; a missing container counts as 0.
     */
    private int measurePicHeight(ViewGroup picContainer) {
        if (null != picContainer) {
            View view = picContainer.getChildAt(0);
            if (null != view && view instanceof ImageView) {
                Drawable drawable = ((ImageView) view).getDrawable();
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                return intrinsicHeight * getPicWidth() / intrinsicWidth;
            } else {
                return getPicHeight();
            }
        }

        return 0;
    }

    public void setParentSize(int width, int height) {
        mParentWidth = width;
        mParentHeight = height;
    }

    /**
     * Shared by updateShowRect for both immediate and posted runs, so only one pending run exists
     * at a time.
     */
    class ChangeShowRectRunnable implements Runnable {
        private float[] mShowRect;
        final FilePreviewLayout mLayout;

        public ChangeShowRectRunnable(FilePreviewLayout layout) {
            mLayout = layout;
        }

        public void setShowRect(float[] rect) {
            mShowRect = rect;
        }

        @Override
        public void run() {
            int previousFirst = mLayout.mFirstVisiblePosition;
            int previousLast = mLayout.mLastVisiblePosition;

            mLayout.computeVisibleRange(mShowRect);

            if (previousFirst != mLayout.mFirstVisiblePosition
                    || previousLast != mLayout.mLastVisiblePosition) {

                for (int index = mLayout.mFirstVisiblePosition; index <= mLayout.mLastVisiblePosition; index++) {
                    // Only pages that just entered the range are bound; pages that were already
                    // visible keep their views.
                    if (index < previousFirst || index > previousLast) {
                        ViewGroup picContainer = (ViewGroup) mLayout.getChildAt(index);
                        mLayout.mAdapter.bindPageView(index, picContainer.getChildAt(0));
                    }
                }

                // Runs only when the range moved, which is the only time pages can leave the near
                // window.
                mLayout.replaceWithProgress();
            }
        }
    }
}
