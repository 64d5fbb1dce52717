/*
 * Static helpers that drive the app as a user would. openPage clicks the home button tagged with
 * the page number and builds CalcActivity from the intent HomeActivity started. calculate presses
 * Calculate, then waits with waitFor until an activity start is recorded. waitFor alternates
 * idling the main looper with short sleeps, so work posted from other threads can land before the
 * condition is checked.
 */
package net.draterio.retire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives the app as a user does: from the home page's buttons to a page's results. */
final class Flow {

    static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static CalcActivity openPage(int typePage) {
        HomeActivity home = home();
        // The tags are the strings "1", "2" and "3", which PageClick parses into typePage.
        home.getWindow().getDecorView().findViewWithTag(String.valueOf(typePage)).performClick();
        return Robolectric.buildActivity(CalcActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Moves a seek bar and releases it, as a finger does.
    static void slide(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so it is called here by hand, as a
        // release would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after two minutes.
        long end = System.currentTimeMillis() + 120_000;
        // Idles once before the first check, so posted work runs even when the condition is
        // already true.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Presses Calculate and returns the intent that opens the results.
    static Intent calculate(CalcActivity calc) throws InterruptedException {
        calc.findViewById(R.id.bCalculate).performClick();
        // peek leaves the intent in the queue for the get call below.
        waitFor(() -> shadowOf(calc).peekNextStartedActivity() != null);
        Intent results = shadowOf(calc).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), results.getComponent().getClassName());
        return results;
    }

    static DisplayActivity display(Intent results) {
        return Robolectric.buildActivity(DisplayActivity.class, results).setup().get();
    }
}
