/*
 * Zooms the view itself through scaleX and scaleY, which are always set together, so getScaleX
 * stands for both axes.
 */
package handwriting.to.text.convert.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that a pinch zooms, from 1x to 5x, about the pinch's centre.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;

    private final ScaleGestureDetector scaleGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: scale 4 with a factor of 1.5 gives 6, which is clamped to 5.
                float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, getScaleX() * detector.getScaleFactor()));
                // The pivot follows the focus on every step, so the zoom centre moves with the
                // fingers.
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        // Returning true keeps the whole gesture's events coming to this view; the base class's
        // touch handling is not run.
        return true;
    }
}
