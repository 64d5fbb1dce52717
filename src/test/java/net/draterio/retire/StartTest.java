/*
 * Checks, under Robolectric, that the app's launcher intent resolves to the home activity and that
 * each home button starts the right activity with the right typePage extra. The three calculator
 * buttons map to typePage 1, 2 and 3 in array order, and each page they open is built to check its
 * spend field. The saved button sends typePage 0, and its list must open empty.
 */
package net.draterio.retire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher opens the home page, and each button opens its page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeAndEachButtonOpensItsPage() throws Exception {
        // setPackage limits resolution to this app, so a launcher activity from another package
        // cannot match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(HomeActivity.class.getName(), info.activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        int[] buttons = {R.id.bSimple, R.id.bAdvanced, R.id.bBeforeAfter};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Each call takes the intent recorded by the click just made; if the click started
            // nothing it returns null and the next line fails.
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(CalcActivity.class.getName(), page.getComponent().getClassName());
            // A default of 0 lies outside 1..3, so a missing extra fails; for example, bAdvanced
            // at i = 1 must send 2.
            assertEquals(i + 1, page.getIntExtra("typePage", 0));
            CalcActivity calc = Robolectric.buildActivity(CalcActivity.class, page).setup().get();
            assertEquals("40000", Flow.text(calc, R.id.etSpend));
        }

        home.findViewById(R.id.bSaved).performClick();
        Intent saved = shadowOf(home).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), saved.getComponent().getClassName());
        // A default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(0, saved.getIntExtra("typePage", -1));
        DisplayActivity list = Flow.display(saved);
        assertNotNull(list.findViewById(R.id.listSaved));
        assertEquals(0, ((ListView) list.findViewById(R.id.listSaved)).getCount());
    }
}
