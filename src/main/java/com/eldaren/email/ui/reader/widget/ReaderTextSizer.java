/*
 * Process-wide singleton that sizes reader text, paddings, margins and avatars according to the
 * current font scale. Each dimension is a ScaleTable built from a number and four values. Every
 * method reads the inherited fontSize and asks the matching table for either getSizeFactor, which
 * is passed to TextView.setTextSize and so taken as sp, or getScaledSize, which is used as pixels
 * in padding and layout params. Field names do not always match their use, so check which method
 * reads a table before changing it.
 */
package com.eldaren.email.ui.reader.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.helper.FontScaleManager.FontScaleListener;
import com.eldaren.email.helper.FontScaleManager.ScaleTable;

public class ReaderTextSizer extends FontScaleListener {

    private static ReaderTextSizer instance;
    /**
     * Synchronized lazy creation, together with the private constructor, keeps a single shared
     * instance.
     */
    public static synchronized ReaderTextSizer getInstance(){
        if(instance == null){
            instance = new ReaderTextSizer();
        }

        return instance;
    }

    /**
     * Read by applyBodyTextSize, not by any title method.
     */
    private ScaleTable titleSize = new ScaleTable(2,
            new int[] {16, 16, 18, 20});
    /**
     * Read by applyBodyPadding as vertical padding, not as a text size.
     */
    private ScaleTable bodySize = new ScaleTable(1,
            new int[] {10, 10, 11, 12});
    /**
     * Read by applyBodyPaddingSmall.
     */
    private ScaleTable smallPadding = new ScaleTable(1,
            new int[] {6, 6, 7, 8});

    private ScaleTable subjectSize = new ScaleTable(2,
            new int[] {16, 16, 18, 20});
    private ScaleTable senderSize = new ScaleTable(2,
            new int[] {13, 13, 15, 17});
    private ScaleTable timeSize = new ScaleTable(2,
            new int[] {13, 13, 15, 17});
    /**
     * Read by applySmallPadding.
     */
    private ScaleTable bodyPadding = new ScaleTable(1,
            new int[] {10, 10, 11, 12});
    /**
     * Read by applySmallPaddingLarge, which sets top padding only.
     */
    private ScaleTable smallPaddingLarge = new ScaleTable(1,
            new int[] {6, 6, 7, 8});
    private ScaleTable marginSize = new ScaleTable(1,
            new int[] {6, 6, 7, 8});
    private ScaleTable headerSize = new ScaleTable(2,
            new int[] {16, 16, 18, 20});
    private ScaleTable toSize = new ScaleTable(2,
            new int[] {13, 13, 15, 17});
    private ScaleTable labelSize = new ScaleTable(2,
            new int[] {13, 13, 15, 17});
    private ScaleTable detailSize = new ScaleTable(2,
            new int[] {13, 13, 15, 17});
    private ScaleTable spacing = new ScaleTable(1,
            new int[] {6, 6, 7, 8});

    /***********************avatar ********************/
    private ScaleTable avatarSize =  new ScaleTable(1,
            new int[] {14, 14, 16, 18});

    void applyAvatarSize(View avatar){
        LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams)avatar.getLayoutParams();
        // The avatar's parent must give it LinearLayout.LayoutParams, or the cast throws. Width
        // and height get the same value, so the avatar is square.
        avatarParams.width = avatarParams.height = avatarSize.getScaledSize(fontSize);
        avatar.setLayoutParams(avatarParams);
    }

    public int getSpacing(){
        return spacing.getScaledSize(fontSize);
    }

    public void applyDetailSize(TextView textView){
        textView.setTextSize(detailSize.getSizeFactor(fontSize));
    }

    public void applyMarginTop(View textView) {
        // This local shadows the field of the same name; only the top margin changes.
        int marginSize = this.marginSize.getScaledSize(fontSize);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        params.setMargins(params.leftMargin, marginSize, params.rightMargin, params.bottomMargin);
        // The params object is changed in place rather than passed to setLayoutParams, so
        // requestLayout is needed for the new margin to take effect.
        textView.requestLayout();
    }

    public int getLabelSize(){
        return labelSize.getSizeFactor(fontSize);
    }

    public void applyLabelSize(TextView label){
        label.setTextSize(labelSize.getSizeFactor(fontSize));
    }

    public void applyToSize(TextView textView){
        textView.setTextSize(toSize.getSizeFactor(fontSize));
    }

    public void applyHeaderSize(TextView textView){
        textView.setTextSize(headerSize.getSizeFactor(fontSize));
    }

    public void applySmallPaddingLarge(View view){
        applyTopPadding(view, smallPaddingLarge);
    }

    public void applySmallPadding(View view){
        applyVerticalPadding(view, bodyPadding);
    }

    public void applyTimeSize(TextView textView){
        textView.setTextSize(timeSize.getSizeFactor(fontSize));
    }

    void applySenderSize(TextView textView){
        textView.setTextSize(senderSize.getSizeFactor(fontSize));
    }

    void applySubjectSize(TextView textView){
        textView.setTextSize(subjectSize.getSizeFactor(fontSize));
    }

    void applyBodyPadding(View view) {
        applyVerticalPadding(view, bodySize);
    }

    void applyBodyPaddingSmall(View view){
        applyVerticalPadding(view, smallPadding);
    }

    void applyBodyTextSize(TextView textView) {
        textView.setTextSize(titleSize.getSizeFactor(fontSize));
    }

    /**
     * Private so that getInstance is the only way to obtain the sizer.
     */
    private ReaderTextSizer() {
    }

    private void applyVerticalPadding(View view, ScaleTable padding) {
        int size = padding.getScaledSize(fontSize);
        // Left and right padding keep their current values; top and bottom both get the scaled
        // size.
        view.setPadding(view.getPaddingLeft(), size, view.getPaddingRight(), size);
    }
    private void applyTopPadding(View view, ScaleTable padding) {
        int size = padding.getScaledSize(fontSize);
        view.setPadding(view.getPaddingLeft(), size, view.getPaddingRight(), view.getPaddingBottom());
    }

}
