/*
 * Draws its image through its own matrix. fit rescales the drawable into the view and centres it
 * whenever the image or the view size changes. A pinch scales the matrix around the gesture's
 * focus, and a one-finger drag translates it. After each change, keepInside shifts the matrix so
 * the image can't be dragged off an edge it covers. scale holds the zoom relative to the fitted
 * size and decides whether the parent may intercept touches.
 */
package com.zentaza.uc.Others;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image zooms with a pinch (1x to 4x of the fitted size) and pans with a drag.
 * A new image starts fitted and centred.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * scale is relative to the fitted size, so 1 means fitted; lastX and lastY are the previous
     * point of the dragging finger.
     */
    private float scale = 1f, lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom to between 1 and 4. Example: at scale 3.5 a factor of 1.5
                // gives 4, so the matrix grows by 4/3.5, about 1.14.
                float s = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Scaling by the ratio around the focus point keeps the spot under the fingers
                // fixed.
                matrix.postScale(s / scale, s / scale, detector.getFocusX(), detector.getFocusY());
                scale = s;
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can set a drawable before scaleDetector is assigned; the null
        // check skips fit in that case.
        if (scaleDetector != null)
            fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the image and discards any zoom.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so it can follow the whole pinch.
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from a finger that stays down.
                index = index == 0 ? 1 : 0;
                // Moving the last point to the remaining finger keeps the next move from jumping.
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch under way; the last point is updated
                // either way, so a drag that resumes starts from where the finger is.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        // Consumes every event so the detector gets whole gestures.
        return true;
    }

    private void fit() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        scale = 1f;
        matrix.reset();
        // With no drawable, a view not yet laid out, or no intrinsic size, the matrix stays
        // identity.
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // One scale fits both sides. Example: a 2000×1000 image in a 1000×1000 view gets s =
            // 0.5, drawn at 1000×500 and offset by (0, 250).
            float s = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            matrix.setScale(s, s);
            matrix.postTranslate((w - d.getIntrinsicWidth() * s) / 2f, (h - d.getIntrinsicHeight() * s) / 2f);
        }
        setImageMatrix(matrix);
    }

    /** Centres the image on an axis where it is smaller than the view, else keeps its edges out. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Maps the drawable's bounds through the matrix to get where it sits in the view.
            matrix.mapRect(r);
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // An image no larger than the view is centred: start 100 and end 500 in 1000 shift by
        // (1000-100-500)/2 = 200, to 300..700. A larger image is pulled back by -start when there
        // is a gap on the start side, pushed by size-end when there is a gap at the end, and
        // otherwise left in place.
        if (end - start <= size)
            return (size - start - end) / 2f;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }
}
