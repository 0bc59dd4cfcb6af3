/*
 * Connects a page image manager to the preview layout: it answers page counts and decode bounds
 * from the manager, builds the views a page is shown with, and forwards events in two directions.
 * Layout-side requests go out through the callback, when a page needs loading or is zoomed.
 * Data-side events, such as a page loaded, a page invalidated or data changed, go to the observer.
 * setPageSize must be called before createContainer, because containers take their size from the
 * stored page width and height, which start at 0. Both listeners are optional, and each forwarding
 * method does nothing while its listener is null.
 */
package com.eldaren.email.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eldaren.email.R;
import com.eldaren.email.widget.progress.DocumentProgressView;

public class FilePreviewAdapter {
    private FilePreviewImageManager imageManager;
    private Context context;
    private FilePreviewDataObserver dataObserver;
    private FilePreviewAdapterCallback callback;
    /**
     * Size given to each page container; both values stay 0 until setPageSize is called.
     */
    private int pageWidth, pageHeight;

    public FilePreviewAdapter(Context context, FilePreviewImageManager imageManager) {
        this.context = context;
        this.imageManager = imageManager;
    }

    public void setCallback(FilePreviewAdapterCallback callback) {
        this.callback = callback;
    }

    public void setDataObserver(FilePreviewDataObserver dataObserver) {
        this.dataObserver = dataObserver;
    }

    public int getCount() {
        return imageManager.getCount();
    }

    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    public void bindPageView(int index, View view) {
        // A weight of exactly 1.0 selects the load path, and any other weight selects the zoom
        // path. On the load path a load is requested only when the bound view is null or is not
        // yet an ImageView, so a page already showing its image is not requested again.
        if (imageManager.getWeight(index) == 1.0f) {
            if (view == null || !(view instanceof ImageView)) {
                if (callback != null) {
                    callback.onPageLoadRequested(index);
                }
            }
        } else {
            if (callback != null) {
                callback.onPageZoomed(index);
            }
        }
    }

    public ImageView createImageView(Bitmap bitmap) {
        ImageView image = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(params);
        image.setImageBitmap(bitmap);
        return image;
    }

    public ViewGroup createContainer() {
        RelativeLayout container = new RelativeLayout(context);
        // Sized from the stored page size, so a call before setPageSize gives a 0 by 0 container;
        // its children are centered horizontally.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(pageWidth, pageHeight);
        container.setLayoutParams(containerParams);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        return container;
    }

    public DocumentProgressView createProgressView(int index) {
        DocumentProgressView progressView = new DocumentProgressView(context);
        // Dimension resources come back as float pixels and are rounded to whole pixels; the wheel
        // is then centered inside its RelativeLayout container.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(Math.round(context.getResources()
                .getDimension(R.dimen.file_preview_wheel_width)), Math.round(context.getResources()
                .getDimension(R.dimen.file_preview_wheel_height)));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressView.setLayoutParams(progressParams);
        // The wheel starts at the page's current weight from the image manager.
        progressView.setProgress(imageManager.getWeight(index));
        return progressView;
    }

    public void notifyPageInvalidated(int index) {
        if (dataObserver != null) {
            dataObserver.onPageInvalidated(index);
        }
    }

    public void setPageBitmap(int index, Bitmap bitmap) {
        // The manager marks the page first, so when the observer receives the bitmap the page
        // already counts as loaded.
        imageManager.markLoaded(index);
        if (dataObserver != null) {
            dataObserver.onPageLoaded(index, bitmap);
        }
    }

    /**
     * Bounds come straight from the manager for the given position, with nothing decoded here.
     */
    public BitmapFactory.Options getDecodeOptions(int position) {
        return imageManager.readBounds(position);
    }

    public void notifyDataChanged() {
        if (dataObserver != null) {
            dataObserver.onDataChanged();
        }
    }

    public interface FilePreviewDataObserver {
        void onDataChanged();

        void onPageLoaded(int index, Bitmap bitmap);

        void onPageInvalidated(int index);
    }

    public interface FilePreviewAdapterCallback {
        void onPageZoomed(int index);

        void onPageLoadRequested(int index);
    }
}
