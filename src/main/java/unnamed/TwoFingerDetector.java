/*
 * Turns raw MotionEvents into a two-finger gesture. The owner feeds every event to onTouchEvent,
 * which reads pointers 0 and 1 into a midpoint focus and a first-to-second span vector, then calls
 * the listener at the start and on each move. The scale factor is measured against a base span
 * that the listener can reset by returning true from onScale, so each factor can be applied
 * incrementally. If onScaleBegin returns false, the whole gesture is ignored until fingers go down
 * again.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import enoky.apps.DSLRCamera.utilities.Vector2D;

/**
 * Follows the first two fingers on a view. A gesture begins when a second finger goes down and
 * the listener's onScaleBegin accepts it, updates on each move while both are down, and ends when
 * one lifts.
 */
public class TwoFingerDetector {

    public abstract static class TwoFingerListener {
        public abstract boolean onScaleBegin(View view, TwoFingerDetector detector);

        /** Returning true makes the current span the base of the next scale factor. */
        public abstract boolean onScale(View view, TwoFingerDetector detector);
    }

    private final TwoFingerListener listener;
    /**
     * One mutable vector is reused by every read, so a caller holding getCurrentSpanVector sees it
     * change; copy it to keep a value.
     */
    private final Vector2D spanVector = new Vector2D();
    private boolean inProgress;
    private float focusX;
    private float focusY;
    private float baseSpan;

    public TwoFingerDetector(TwoFingerListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only the second finger starts a gesture. A third finger going down (count 3) is
            // ignored, and moves still read pointers 0 and 1.
            if (event.getPointerCount() == 2) {
                read(event);
                baseSpan = spanVector.length();
                // If the listener answers false, every later move is skipped until a new
                // second-finger down.
                inProgress = listener.onScaleBegin(view, this);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (inProgress) {
                read(event);
                if (listener.onScale(view, this)) {
                    // Rebasing example: with a base of 100, a span of 150 reports 1.5. After the
                    // rebase, a move to 180 reports 1.2, so applying each factor in turn
                    // multiplies up to 1.8.
                    baseSpan = spanVector.length();
                }
            }
            break;
        // Any finger lifting ends the gesture, even when two fingers remain after a third lifts.
        // The gesture only restarts when the count next rises from one to two.
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            inProgress = false;
            break;
        }
        // Tells the owner whether a running gesture consumed the event: a begin returns the
        // listener's answer, and an up always returns false.
        return inProgress;
    }

    private void read(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0);
        float x1 = event.getX(1), y1 = event.getY(1);
        focusX = (x0 + x1) / 2;
        focusY = (y0 + y1) / 2;
        spanVector.set(x1 - x0, y1 - y0);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /** From the first finger to the second. */
    public Vector2D getCurrentSpanVector() {
        return spanVector;
    }

    /** The current span over the span at the gesture's start or its last accepted update. */
    public float getScaleFactor() {
        // A zero base span, from two fingers at one point, yields 1 instead of a division by zero.
        return baseSpan > 0 ? spanVector.length() / baseSpan : 1.0f;
    }
}
