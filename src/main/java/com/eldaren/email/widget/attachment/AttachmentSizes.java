/*
 * Holds one shared set of scale tables that size the parts of an attachment tile (thumbnail,
 * progress chart, icons and three text labels) for the current font size. Views get the lazily
 * created singleton and either read a pixel size or apply one directly. The icon methods set a
 * view's layout width and height to the same scaled value, while the text methods pass the table's
 * factor to setTextSize. Every lookup uses the fontSize field inherited from the listener base
 * class, so the results follow whatever font size that class last recorded.
 */
package com.eldaren.email.widget.attachment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldaren.email.helper.FontScaleManager;

public class AttachmentSizes extends FontScaleManager.FontScaleListener {
    private static AttachmentSizes instance;

    private FontScaleManager.ScaleTable thumbnailSize = new FontScaleManager.ScaleTable(1, new int[] { 96, 96, 100, 104 });
    private FontScaleManager.ScaleTable chartSize = new FontScaleManager.ScaleTable(1, new int[] { 46, 46, 50, 54 });
    private FontScaleManager.ScaleTable iconSize = new FontScaleManager.ScaleTable(1, new int[] { 28, 28, 30, 32 });
    private FontScaleManager.ScaleTable selectIconSize = new FontScaleManager.ScaleTable(1, new int[] { 12, 12, 13, 14 });
    private FontScaleManager.ScaleTable nameTextSize = new FontScaleManager.ScaleTable(2, new int[] { 13, 13, 14, 15 });
    private FontScaleManager.ScaleTable stateTextSize = new FontScaleManager.ScaleTable(2, new int[] { 11, 11, 12, 13 });
    private FontScaleManager.ScaleTable sizeTextSize = new FontScaleManager.ScaleTable(2, new int[] { 11, 11, 12, 13 });

    /**
     * Synchronized so that concurrent first calls still create a single instance; every later call
     * returns that same object.
     */
    public synchronized static AttachmentSizes getInstance() {
        if (instance == null) {
            instance = new AttachmentSizes();
        }
        return instance;
    }

    private AttachmentSizes() {
    }

    public int getThumbnailSize() {
        return thumbnailSize.getScaledSize(fontSize);
    }

    public int getChartSize() {
        return chartSize.getScaledSize(fontSize);
    }

    void applyIconSize(View icon) {
        ViewGroup.LayoutParams p = icon.getLayoutParams();
        // Width and height get the same value, so the icon stays square; the view must already
        // have layout params before this is called.
        p.height = p.width = iconSize.getScaledSize(fontSize);
        icon.setLayoutParams(p);
    }

    void applySelectIconSize(View icon) {
        ViewGroup.LayoutParams p = icon.getLayoutParams();
        p.height = p.width = selectIconSize.getScaledSize(fontSize);
        icon.setLayoutParams(p);
    }

    void applyNameTextSize(TextView tv) {
        // Unlike the icon methods, this passes the table's size factor rather than a scaled pixel
        // size.
        tv.setTextSize(nameTextSize.getSizeFactor(fontSize));
    }

    void applyStateTextSize(TextView tv) {
        tv.setTextSize(stateTextSize.getSizeFactor(fontSize));
    }

    void applySizeTextSize(TextView tv) {
        tv.setTextSize(sizeTextSize.getSizeFactor(fontSize));
    }
}
