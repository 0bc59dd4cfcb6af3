/*
 * A container that stacks a loading spinner above the message web view and sizes itself from an
 * initial content height and a scale. The fetch and render flags decide whether the spinner spins
 * and shows, and whether a 300 px slot is reserved above the web view. The view swallows every
 * touch event instead of passing it to its children.
 */
package com.eldaren.email.ui.reader.multiple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.widget.LoadingView;

public class MessageBodyView extends ViewGroup {
    /**
     * Base height for the web view. The web view is measured at three times this height, while
     * this view's own height uses it times webViewScale.
     */
    private int webViewInitHeight = 0;
    private float webViewScale = 1.0f;

    private MessageWebView webView;
    private LoadingView loadingView;
    private int webViewHeight = 0;
    /**
     * True while content is not yet available to show. Together with isFetching, it drives the
     * spinner and its slot in the layout.
     */
    private boolean isRendering;
    private boolean isFetching;

    public MessageBodyView(Context context) {
        this(context, null);
    }

    public MessageBodyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageBodyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.message_body_view, this);
        if(!isInEditMode()) {
            loadingView = (LoadingView) ViewUtils.findChildView(this, R.id.loadingView);
            loadingView.setSpinning(true);

            webView = (MessageWebView) ViewUtils.findChildView(this, R.id.messageWebView);
        }
    }

    public void setFetchState(boolean state) {
        isFetching = state;
        // Relayout is needed because fetching adds or removes the loading slot in onMeasure.
        requestLayout();
        updateLoadingState();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns without calling super, so no child receives touch events dispatched through this
        // view.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public void showContent(int height, boolean isContentAvailable) {
        // While content is unavailable, the web view is GONE and the spinner runs instead.
        isRendering = !isContentAvailable;
        webViewInitHeight = height;
        webView.setVisibility(isContentAvailable ? VISIBLE : GONE);
        updateLoadingState();
    }

    public void setWebViewInitHeight(int height) {
        this.webViewInitHeight = height;
    }

    public void setRendingContent(boolean isRending) {
        isRendering = isRending;
        final boolean isContentAvailable = !isRending;
        webView.setVisibility(isContentAvailable ? VISIBLE : GONE);
        updateLoadingState();
    }

    public void setWebViewScale(float scale) {
        webViewScale = scale;
    }

    private void updateLoadingState() {
        // The spinner runs while either flag is set and is hidden only when both are clear.
        final boolean spin = isFetching || isRendering;
        final int visibility = spin ? VISIBLE : GONE;
        loadingView.setSpinning(spin);
        loadingView.setVisibility(visibility);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {
        if (!isInEditMode()) {
            int currentTop = getPaddingTop();
            if (isRendering || isFetching) {
                // Uses the spinner's measured height, which can be less than the 300 px that
                // onMeasure reserves.
                loadingView.layout(getPaddingLeft(), currentTop, r - l - getPaddingRight(), currentTop + loadingView.getMeasuredHeight());
                currentTop += loadingView.getMeasuredHeight();
            }

            // Placed below the spinner when it shows. It uses the tripled height from onMeasure,
            // which can reach past this view's measured bottom.
            webView.layout(getPaddingLeft(), currentTop, r - l - getPaddingRight(), currentTop + webViewHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int finalHeight = 0;

        if (isRendering || isFetching) {
            // At most 300 px tall for the spinner, but a full 300 px is always added to this
            // view's height.
            int loadingSpec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
            measureChild(loadingView, widthMeasureSpec, loadingSpec);
            finalHeight += 300;
        }

        // The web view is laid out three times taller than its initial height
        final int webSpec = MeasureSpec.makeMeasureSpec((int) (webViewInitHeight * 3.0f), MeasureSpec.EXACTLY);
        webViewHeight = (int) (webViewInitHeight * 3.0f);
        measureChild(webView, widthMeasureSpec, webSpec);
        // For example, an initial height of 400 and a scale of 1.5 while fetching give a web view
        // 1200 px tall and a view height of 300 + 600 = 900. The float sum is narrowed back to int
        // by +=.
        finalHeight += webViewInitHeight * webViewScale;

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, finalHeight);
    }
}
