/*
 * Adapter that turns each EmailSummary into a full-screen page. GIFs load into a GifWebView, and
 * other images load into a zoomable TouchImageView through the image cache worker. A per-position
 * loadFailed array records failures. markLoadFailed shows an error toast at once if the failed
 * page is current, and setPrimaryItem shows it when a failed page later becomes current. Detaching
 * an image view cancels its pending load.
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

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.cache.ImageWorker;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.widget.touchgallery.GifWebView;
import com.eldaren.email.widget.touchgallery.ListPagerAdapter;
import com.eldaren.email.widget.touchgallery.TouchImageView;

import java.util.List;

public class ImagePagerAdapter extends ListPagerAdapter<EmailSummary> {
    private Context context2;
    /**
     * Sized once from the item list at construction, so positions index it only while that list
     * keeps its size.
     */
    private boolean[] loadFailed;
    private View.OnClickListener clickListener;
    /**
     * Attached only to TouchImageViews; it stops a pending bitmap load once a page view leaves the
     * window.
     */
    private View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (v instanceof ImageView) {
                ImageWorker.cancelWork((ImageView) v);
            }
        }
    };
    private Drawable background;
    private AttachmentBitmapWorker imageLoader;

    public ImagePagerAdapter(Context context, List<EmailSummary> items, View.OnClickListener clickListener) {
        super(context, items);
        context2 = context;

        // The display size is read here but not used further.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        this.clickListener = clickListener;
        imageLoader = ContextLookup.requireImageCache(context);
        background = ContextCompat.getDrawable(context2, R.drawable.bg_image);
        loadFailed = new boolean[items.size()];
    }

    // Warns about a page that failed to load when it is passed in while another page is current.
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object obj) {
        // currentPosition is compared before super updates it, so the toast fires only when the
        // current page changes to a failed one, not on every call the pager makes.
        if (currentPosition != position) {
            if (loadFailed[position]) {
                ToastManager.show(R.string.load_image_error);
            }
        }
        super.setPrimaryItem(container, position, obj);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A page can be built again after being destroyed, so its old failure mark is cleared
        // before the new load.
        loadFailed[position] = false;
        final EmailSummary attachment = items.get(position);
        View imageView;
        // The MIME type is compared ignoring case. If the GIF view cannot load, a static error
        // image takes its place.
        if (attachment.getMimeType().equalsIgnoreCase("image/gif")) {
            GifWebView gif = new GifWebView(context2);
            imageView = gif;
            if (!gif.loadImage(attachment)) {
                markLoadFailed(position);
                ImageView errorImage = new ImageView(context2);
                imageView = errorImage;
                errorImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                errorImage.setImageResource(R.drawable.display_image_fail);
            }
        } else {
            final TouchImageView touchImageView = new TouchImageView(context2);
            imageView = touchImageView;
            touchImageView.setImageBackground(background);
            touchImageView.setMaxZoom(4f);
            // The load finishes through the callback. On failure, the view switches to the error
            // drawable with zoom locked at 1 and no background.
            imageLoader.loadImage(attachment, touchImageView,
                AppRuntime.getScreenHeight(), AppRuntime.getScreenWidth(),
                new ImageWorker.ImageCallback() {

                    @Override
                    public void onLoadFinished(boolean success) {
                        if (!success) {
                            markLoadFailed(position);
                            touchImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            touchImageView.setMinZoom(1);
                            touchImageView.setMaxZoom(1);
                            touchImageView.setImageBackground(null);
                            touchImageView.setImageResource(R.drawable.display_image_fail);
                        }
                    }
                }
            );
            touchImageView.addOnAttachStateChangeListener(detachListener);
        }

        imageView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }
        // The view is added to the container and returned as the page's key object.
        container.addView(imageView, 0);
        return imageView;
    }

    /**
     * Shows the toast immediately only for the current page; for any other page it is left to
     * setPrimaryItem.
     */
    private void markLoadFailed(int position) {
        loadFailed[position] = true;
        if (currentPosition == position) {
            ToastManager.show(R.string.load_image_error);
        }
    }
}
