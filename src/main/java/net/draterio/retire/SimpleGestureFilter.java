/*
 * Wraps a GestureDetector whose callbacks are this object itself, so an activity that forwards
 * each MotionEvent to onTouchEvent gets flings reported to its SimpleGestureListener as one of
 * four direction codes, and double taps passed straight on.
 */
package net.draterio.retire;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns an activity's touch events into swipes, reported with their direction, and double taps.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * Direction codes handed to onSwipe; listeners compare against these constants.
     */
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    public interface SimpleGestureListener {
        void onSwipe(int direction);
        void onDoubleTap();
    }

    private final GestureDetector detector;
    private final SimpleGestureListener listener;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    /**
     * Returns whether the detector consumed the event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    // The larger of the two movements gives the direction.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // With no first event there is no start point, so nothing is reported.
        if (e1 == null) return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Ties go to the vertical branch; y grows downward on screen, so dx 20, dy -400 gives
        // SWIPE_UP, and dx 400, dy 20 gives SWIPE_RIGHT.
        if (Math.abs(dx) > Math.abs(dy)) listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
        else listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }
}
