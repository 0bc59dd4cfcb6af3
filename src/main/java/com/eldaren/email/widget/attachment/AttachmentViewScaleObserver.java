/*
 * Process-wide singleton that turns the inherited zoomState into attachment view sizes: square
 * sizes for whole tiles and icons, and text sizes for labels. Each value comes from its own
 * ResizableObject table and is resolved against zoomState at the moment of the call, so views must
 * call again after a zoom change to pick up new sizes.
 */
package com.eldaren.email.widget.attachment;

import com.eldaren.email.utils.common.ZoomInOutManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldaren.email.utils.common.ZoomInOutManager.ResizableObject;
import com.eldaren.email.utils.common.ZoomInOutManager.ZoomInOutObserver;

public class AttachmentViewScaleObserver extends ZoomInOutManager.ZoomInOutObserver {
    private static AttachmentViewScaleObserver instance;
    private ZoomInOutManager.ResizableObject multiViewSizeObject = new ZoomInOutManager.ResizableObject(1,
            new int[]{96, 96, 100, 104});
    private ZoomInOutManager.ResizableObject singleViewSizeObject = new ZoomInOutManager.ResizableObject(1,
            new int[]{46, 46, 50, 54});
    private ZoomInOutManager.ResizableObject largeIconSizeObject = new ZoomInOutManager.ResizableObject(1,
            new int[]{28, 28, 30, 32});
    private ZoomInOutManager.ResizableObject smallIconSizeObject = new ZoomInOutManager.ResizableObject(1,
            new int[]{12, 12, 13, 14});
    private ZoomInOutManager.ResizableObject titleTextSizeObject = new ZoomInOutManager.ResizableObject(2,
            new int[]{13, 13, 14, 15});
    private ZoomInOutManager.ResizableObject subtitleTextSizeObject = new ZoomInOutManager.ResizableObject(2,
            new int[]{11, 11, 12, 13});
    private ZoomInOutManager.ResizableObject captionTextSizeObject = new ZoomInOutManager.ResizableObject(2,
            new int[]{11, 11, 12, 13});

    /**
     * Created lazily on the first call; synchronized so concurrent first calls cannot build two
     * instances.
     */
    public static synchronized AttachmentViewScaleObserver getInstance() {
        if (instance == null) {
            instance = new AttachmentViewScaleObserver();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private AttachmentViewScaleObserver() {
    }

    /**
     * Read by AttachmentListMultiView to make its whole tile square.
     */
    public int getMultiViewSize(){
        return multiViewSizeObject.getScaledValue(zoomState);
    }

    public int getSingleViewSize(){
        return singleViewSizeObject.getScaledValue(zoomState);
    }

    /**
     * The view must already have layout params, since they are read and changed in place; width
     * and height are set equal.
     */
    void applyLargeIconSize(@NonNull View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = lp.height = largeIconSizeObject.getScaledValue(zoomState);
        v.setLayoutParams(lp);
    }

    void applySmallIconSize(@NonNull View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = lp.height = smallIconSizeObject.getScaledValue(zoomState);
        v.setLayoutParams(lp);
    }

    /**
     * Unlike the icon sizes this uses getValueForState, and setTextSize with a bare float reads
     * the number as scaled pixels.
     */
    void applyTitleTextSize(@NonNull TextView tv) {
        tv.setTextSize(titleTextSizeObject.getValueForState(zoomState));
    }

    void applySubtitleTextSize(@NonNull TextView tv) {
        tv.setTextSize(subtitleTextSizeObject.getValueForState(zoomState));
    }

    void applyCaptionTextSize(@NonNull TextView tv) {
        tv.setTextSize(captionTextSizeObject.getValueForState(zoomState));
    }
}
