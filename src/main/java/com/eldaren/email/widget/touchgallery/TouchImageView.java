package com.eldaren.email.widget.touchgallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Gallery page that fits its image into the view and lets the user pinch it between the minimum
 * and maximum zoom and drag it while it is larger than the view. A single tap is passed on as a
 * click. Any scale type other than MATRIX shows the image the plain ImageView way, without zoom.
 */
public class TouchImageView extends ImageView implements Scrollable {
   private final Matrix imageMatrix = new Matrix();
   private final RectF displayRect = new RectF();
   private final Rect backgroundBounds = new Rect();
   private ScaleGestureDetector scaleDetector;
   private GestureDetector gestureDetector;
   private Drawable imageBackground;
   private float minZoom = 1f;
   private float maxZoom = 1f;
   /**
    * Zoom relative to the fitted size, so 1 is the whole image inside the view.
    */
   private float zoom = 1f;
   private float lastX;
   private float lastY;

   public TouchImageView(Context context) {
      super(context);
      init(context);
   }

   public TouchImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }

   private void init(Context context) {
      super.setScaleType(ScaleType.MATRIX);
      scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override
         public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
            float factor = newZoom / zoom;
            zoom = newZoom;
            imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInBounds();
            return true;
         }
      });
      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
         }
      });
      fitImage();
   }

   public void setImageBackground(Drawable background) {
      imageBackground = background;
      invalidate();
   }

   public void setMinZoom(float minZoom) {
      this.minZoom = minZoom;
   }

   /**
    * A value of 1 keeps the image at its fitted size.
    */
   public void setMaxZoom(float maxZoom) {
      this.maxZoom = maxZoom;
   }

   @Override
   public void setScaleType(ScaleType scaleType) {
      super.setScaleType(scaleType);
      // The superclass constructor may set a scale type before the fields exist.
      if (scaleDetector != null && scaleType == ScaleType.MATRIX) {
         fitImage();
      }
   }

   @Override
   public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);
      // The superclass constructor may set a drawable before the fields exist.
      if (scaleDetector != null) {
         fitImage();
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      fitImage();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (getScaleType() != ScaleType.MATRIX || getDrawable() == null) {
         return super.onTouchEvent(event);
      }
      scaleDetector.onTouchEvent(event);
      gestureDetector.onTouchEvent(event);
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
         case MotionEvent.ACTION_POINTER_UP:
            // The finger that stays becomes the drag anchor, so the image does not jump.
            int index = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(index);
            lastY = event.getY(index);
            break;
         case MotionEvent.ACTION_MOVE:
            if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
               imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
               keepInBounds();
            }
            lastX = event.getX();
            lastY = event.getY();
            break;
         default:
            break;
      }
      return true;
   }

   /**
    * Negative dx asks about the left edge, positive about the right edge. An image no wider than
    * the view cannot scroll.
    */
   @Override
   public boolean scrollBy(int dx) {
      if (getScaleType() != ScaleType.MATRIX || !mapDisplayRect()) {
         return false;
      }
      if (displayRect.width() <= getWidth()) {
         return false;
      }
      if (dx < 0) {
         return displayRect.left < 0f;
      }
      return displayRect.right > getWidth();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (imageBackground != null && getScaleType() == ScaleType.MATRIX && mapDisplayRect()) {
         displayRect.round(backgroundBounds);
         imageBackground.setBounds(backgroundBounds);
         imageBackground.draw(canvas);
      }
      super.onDraw(canvas);
   }

   /**
    * Scales the image to fit inside the view, centred, and resets the zoom to 1.
    */
   private void fitImage() {
      Drawable drawable = getDrawable();
      if (getScaleType() != ScaleType.MATRIX || drawable == null || getWidth() == 0 || getHeight() == 0
            || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
         return;
      }
      float imageWidth = drawable.getIntrinsicWidth();
      float imageHeight = drawable.getIntrinsicHeight();
      float scale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);
      imageMatrix.setScale(scale, scale);
      imageMatrix.postTranslate((getWidth() - imageWidth * scale) / 2f, (getHeight() - imageHeight * scale) / 2f);
      zoom = 1f;
      setImageMatrix(imageMatrix);
   }

   /**
    * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
    * edges from moving inside the view.
    */
   private void keepInBounds() {
      if (!mapDisplayRect()) {
         return;
      }
      float dx = 0f;
      float dy = 0f;
      if (displayRect.width() <= getWidth()) {
         dx = (getWidth() - displayRect.width()) / 2f - displayRect.left;
      } else if (displayRect.left > 0f) {
         dx = -displayRect.left;
      } else if (displayRect.right < getWidth()) {
         dx = getWidth() - displayRect.right;
      }
      if (displayRect.height() <= getHeight()) {
         dy = (getHeight() - displayRect.height()) / 2f - displayRect.top;
      } else if (displayRect.top > 0f) {
         dy = -displayRect.top;
      } else if (displayRect.bottom < getHeight()) {
         dy = getHeight() - displayRect.bottom;
      }
      imageMatrix.postTranslate(dx, dy);
      setImageMatrix(imageMatrix);
   }

   /**
    * Fills displayRect with the image's bounds on screen; false when there is no image.
    */
   private boolean mapDisplayRect() {
      Drawable drawable = getDrawable();
      if (drawable == null) {
         return false;
      }
      displayRect.set(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      imageMatrix.mapRect(displayRect);
      return true;
   }
}
