/*
 * Robolectric tests that feed synthetic MotionEvents to CalcActivity through dispatchTouchEvent.
 * RecordingCalc overrides the activity's swipe and double-tap callbacks to list each one, so the
 * test can check the exact sequence that SimpleGestureFilter reports. The second test focuses a
 * field, shows the keyboard, and checks that a tap inside the field keeps the keyboard open while
 * a tap on the banner hides it.
 */
package net.draterio.retire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CalcActivity's touches reach SimpleGestureFilter; a touch off the focused field hides the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * Records callbacks in arrival order instead of running the page's own handling.
     */
    public static class RecordingCalc extends CalcActivity {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onSwipe(int direction) {
            seen.add("swipe " + direction);
        }

        @Override
        public void onDoubleTap() {
            seen.add("double tap");
        }
    }

    private static void touch(Activity calc, long time, int action, float x, float y) {
        // Each event is built with a down time of 0, the given event time, and a meta state of 0.
        calc.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test
    public void swipesAndDoubleTapsReachTheListener() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), RecordingCalc.class).putExtra("typePage", 1);
        RecordingCalc calc = Robolectric.buildActivity(RecordingCalc.class, page).setup().get();
        // Moves 400 right and 20 down in 100 ms: a fling whose larger movement is horizontal, so
        // SWIPE_RIGHT.
        touch(calc, 0, MotionEvent.ACTION_DOWN, 100, 300);
        touch(calc, 50, MotionEvent.ACTION_MOVE, 300, 310);
        touch(calc, 100, MotionEvent.ACTION_UP, 500, 320);
        // Moves 20 right and 400 up: SWIPE_UP.
        touch(calc, 1000, MotionEvent.ACTION_DOWN, 200, 500);
        touch(calc, 1050, MotionEvent.ACTION_MOVE, 210, 300);
        touch(calc, 1100, MotionEvent.ACTION_UP, 220, 100);
        // Two still taps at one point, 150 ms apart, fall inside the detector's double-tap
        // timeout.
        touch(calc, 2000, MotionEvent.ACTION_DOWN, 200, 200);
        touch(calc, 2050, MotionEvent.ACTION_UP, 200, 200);
        touch(calc, 2150, MotionEvent.ACTION_DOWN, 200, 200);
        touch(calc, 2200, MotionEvent.ACTION_UP, 200, 200);
        // The exact list also shows that nothing else was reported.
        assertEquals(List.of("swipe " + SimpleGestureFilter.SWIPE_RIGHT, "swipe " + SimpleGestureFilter.SWIPE_UP, "double tap"), calc.seen);
    }

    @Test
    public void touchOutsideTheFocusedFieldHidesTheKeyboard() {
        CalcActivity calc = Flow.openPage(1);
        EditText field = calc.findViewById(R.id.etSpend);
        field.requestFocus();
        shadowOf(calc).setCurrentFocus(field); // Robolectric's activity reports this as its focus
        InputMethodManager imm = (InputMethodManager) calc.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        int[] at = new int[2];
        field.getLocationOnScreen(at);
        // Points 5 pixels inside the field and 5 pixels inside the banner, in the same column.
        float x = at[0] + 5, inside = at[1] + 5;
        calc.findViewById(R.id.adView).getLocationOnScreen(at);
        float banner = at[1] + 5;

        // A tap inside the focused field leaves the keyboard up.
        touch(calc, 0, MotionEvent.ACTION_DOWN, x, inside);
        touch(calc, 50, MotionEvent.ACTION_UP, x, inside);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A tap on the banner, outside the field, hides it.
        touch(calc, 1000, MotionEvent.ACTION_DOWN, x, banner);
        touch(calc, 1050, MotionEvent.ACTION_UP, x, banner);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
