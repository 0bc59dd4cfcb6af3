/*
 * Pager adapter that shows image attachments one page each. GIFs are drawn by GifView. Other
 * images load through ImageFetcher into a zoomable TouchImageView over a shared placeholder.
 * Failures are recorded per position in loadFailed. A toast is shown either when the page that
 * fails is current, or when the user later moves onto a page that failed. When a TouchImageView
 * detaches from its window, ImageWorker is asked to cancel its pending work.
 */
package com.eldaren.email.ui.gallery;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.cache.ImageFetcher;
import com.eldaren.email.ui.cache.ImageWorker;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.common.ToastManager;
import com.eldaren.email.widget.touchgallery.BasePagerAdapter;
import com.eldaren.email.widget.touchgallery.GifView;
import com.eldaren.email.widget.touchgallery.TouchImageView;

import java.util.List;

public class AttachmentImageAdapter extends BasePagerAdapter<IAttachment> {
    private ImageFetcher imageFetcher;
    private Drawable placeholder;
    /**
     * Holds one flag per item, sized from the list given to the constructor, so positions index
     * straight into it.
     */
    private boolean[] loadFailed;
    private Context context2;
    private View.OnClickListener clickListener;
    public AttachmentImageAdapter(Context context, List<IAttachment> items, final View.OnClickListener listener) {
        super(context, items);

        context2 = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point outMetrics = new Point();
        wm.getDefaultDisplay().getSize(outMetrics);
        clickListener = listener;
        imageFetcher = ContextUtils.getImageFetcher(context);
        // Loaded once and set as the background of every TouchImageView page.
        placeholder = ContextCompat.getDrawable(context2, 2130837673);
        loadFailed = new boolean[items.size()];
    }
    
    /**
     * One shared listener; only TouchImageView pages get it, so GifView pages are never cancelled
     * this way.
     */
    private View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (v instanceof ImageView)
            ImageWorker.cancelWork((ImageView) v);
        }
    };

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Checked before super.setPrimaryItem runs, so the toast only fires when position differs
        // from currentPosition and that page has already failed.
        if (currentPosition != position && loadFailed[position]) {
            ToastManager.showToast(2131296734);
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The page is being rebuilt and loaded again, so any earlier failure no longer counts.
        loadFailed[position] = false;
        IAttachment attachment = items.get(position);
        View imageView;

        if (attachment.getMimeType().equalsIgnoreCase("image/gif")) {
            GifView view = new GifView(context2);
            imageView = view;
            // If the GIF cannot load, the position is marked failed and a plain ImageView with a
            // centred error image takes the GifView's place.
            if (!view.loadGif(attachment)) {
                markFailed(position);
                ImageView errorView = new ImageView(context2);
                imageView = errorView;
                errorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                errorView.setImageResource(2130837719);
            }
        } else {
            final TouchImageView view = new TouchImageView(context2);
            imageView = view;
            view.setImageBackground(placeholder);
            view.setMaxZoom(4.0f);
            // Asks for the image at screen size; on failure the callback swaps in the centred
            // error image and pins zoom at 1.0 so the error image cannot be zoomed.
            imageFetcher.loadImage(attachment, view, UIEnvironmentUtils.getScreenWidth(), UIEnvironmentUtils.getScreenHeight(), new ImageWorker.ILoadCallback() {
                @Override
                public void onLoadComplete(boolean success) {
                    if (!success) {
                        markFailed(position);
                        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        view.setMinZoom(1.0f);
                        view.setMaxZoom(1.0f);
                        view.setImageBackground(null);
                        view.setImageResource(2130837719);
                    }
                }
            });
            view.addOnAttachStateChangeListener(attachStateListener);
        }

        // -1 is MATCH_PARENT, so each page fills the pager in both directions.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }
        container.addView(imageView, 0);
        return imageView;
    }

    /**
     * Failures on pages that are not current are only recorded, and setPrimaryItem shows the toast
     * when the user moves onto them.
     */
    private void markFailed(int position) {
        loadFailed[position] = true;
        if (currentPosition == position) {
            ToastManager.showToast(2131296734);
        }
    }

}
