/*
 * Robolectric tests of saved scenarios and remembered inputs. Save on CalcActivity stores a named
 * scenario in the UserSave table of RetireUserDB.sqlite, which storedRows counts directly. The
 * home page's Saved button opens DisplayActivity as the saved list, where a row reopens its
 * scenario in CalcActivity and its delete button asks first. Saving only works in the Pro app, so
 * most tests set the static HomeActivity.iAd to 0, and the @After method restores 1. The last test
 * checks that each run's inputs come back on the next page until Reset restores the defaults.
 */
package net.draterio.retire;

import static net.draterio.retire.Flow.text;
import static net.draterio.retire.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saved scenarios and remembered inputs, from the home page. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    @After
    public void freeApp() {
        HomeActivity.iAd = 1;
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * In CalcActivity, the Save button stores the page rather than opening the saved list.
     */
    private static void save(int typePage, String name) {
        CalcActivity calc = Flow.openPage(typePage);
        type(calc, R.id.etName, name);
        calc.findViewById(R.id.bSave).performClick();
    }

    /**
     * Opens the list the way a user does, from the home page's Saved button.
     */
    private static DisplayActivity savedList() {
        HomeActivity home = Flow.home();
        home.findViewById(R.id.bSaved).performClick();
        return Flow.display(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Clicks the dialog button, then idles the main looper so the work it posts runs before the
     * checks.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The list's row that shows this name.
    private static View row(DisplayActivity list, String name) {
        ListView view = list.findViewById(R.id.listSaved);
        // Builds each row's view from the adapter, since the list is not laid out.
        for (int i = 0; i < view.getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (((TextView) row.findViewById(R.id.Name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static int storedRows() {
        // Opens the saved-scenario database by name, outside the app's own code.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("RetireUserDB.sqlite", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("select count(*) from UserSave", null);
        c.moveToFirst();
        int count = c.getInt(0);
        db.close();
        return count;
    }

    @Test
    public void saveIsForTheProAppOnly() {
        // In the free app Save only shows an upgrade alert, and nothing is stored.
        save(1, "Plan");
        assertEquals("Upgrade to Pro", alertTitle());
        assertEquals(0, ((ListView) savedList().findViewById(R.id.listSaved)).getCount());
    }

    @Test
    public void savedScenariosAreListedWithTheirTypeImageNameAndDate() {
        HomeActivity.iAd = 0;
        // An empty name is refused, and no row is stored.
        save(1, "");
        assertEquals("Missing Name", alertTitle());
        save(1, "Simple plan");
        assertEquals("Saved", alertTitle());
        save(2, "Advanced plan");
        save(3, "Saving plan");

        DisplayActivity list = savedList();
        assertEquals(3, ((ListView) list.findViewById(R.id.listSaved)).getCount());
        // The date is shown in yyyy-MM-dd form, so a save made today matches it.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String[] names = {"Simple plan", "Advanced plan", "Saving plan"};
        // Each page type shows its own image: simple, advanced, then before/after.
        int[] images = {R.drawable.calc4, R.drawable.calc5, R.drawable.calc6};
        for (int i = 0; i < 3; i++) {
            View row = row(list, names[i]);
            assertEquals(today, ((TextView) row.findViewById(R.id.Date)).getText().toString());
            assertEquals(images[i], shadowOf(((ImageView) row.findViewById(R.id.CalcImage)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void openingASavedScenarioShowsItAndSavingUpdatesIt() {
        HomeActivity.iAd = 0;
        CalcActivity calc = Flow.openPage(3);
        type(calc, R.id.etSave1, "20000");
        type(calc, R.id.etYearsB, "15");
        calc.findViewById(R.id.switchYear).performClick();
        type(calc, R.id.etName, "Saving plan");
        calc.findViewById(R.id.bSave).performClick();
        save(1, "Simple plan");

        DisplayActivity list = savedList();
        row(list, "Saving plan").performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // A reopened saved scenario arrives with typePage 4 and still shows the before/after
        // fields.
        assertEquals(4, open.getIntExtra("typePage", 0));
        CalcActivity saved = Robolectric.buildActivity(CalcActivity.class, open).setup().get();
        assertEquals("Saving plan", text(saved, R.id.etName));
        assertEquals("20000", text(saved, R.id.etSave1));
        assertEquals("15", text(saved, R.id.etYearsB));
        assertEquals(View.VISIBLE, saved.findViewById(R.id.etSave1).getVisibility());
        assertTrue(((Switch) saved.findViewById(R.id.switchYear)).isChecked());

        type(saved, R.id.etSpend, "52000");
        // Saving again under the same name replaces the row, so the table holds 2 rows, not 3.
        saved.findViewById(R.id.bSave).performClick();
        assertEquals(2, storedRows());
        row(savedList(), "Saving plan").performClick();
        CalcActivity again = Robolectric.buildActivity(CalcActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("52000", text(again, R.id.etSpend));
    }

    @Test
    public void deleteAsksAndYesRemovesTheRow() {
        HomeActivity.iAd = 0;
        save(1, "Keep");
        save(2, "Drop");
        DisplayActivity list = savedList();

        row(list, "Drop").findViewById(R.id.bDelete).performClick();
        // No leaves both rows in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, storedRows());

        row(list, "Drop").findViewById(R.id.bDelete).performClick();
        // Yes deletes the row and starts a fresh list, which shows only the one left.
        answer(AlertDialog.BUTTON_POSITIVE);
        ListView refreshed = Flow.display(shadowOf(list).getNextStartedActivity()).findViewById(R.id.listSaved);
        assertEquals(1, refreshed.getCount());
        assertEquals(1, storedRows());
    }

    @Test
    public void eachRunIsRememberedUntilTheHomePageReset() throws Exception {
        CalcActivity calc = Flow.openPage(2);
        type(calc, R.id.etSpend, "55000");
        type(calc, R.id.etFeeS, "0.0010");
        calc.findViewById(R.id.switchYear).performClick();
        // Calculating stores the page's inputs, and the next page opened reads them back.
        Flow.calculate(calc);

        CalcActivity next = Flow.openPage(2);
        assertEquals("55000", text(next, R.id.etSpend));
        assertEquals("0.0010", text(next, R.id.etFeeS));
        assertTrue(((Switch) next.findViewById(R.id.switchYear)).isChecked());

        // Reset restores the defaults: spend 40000, stock fee 0.0004, and the annual switch off.
        Flow.home().findViewById(R.id.bReset).performClick();
        CalcActivity reset = Flow.openPage(2);
        assertEquals("40000", text(reset, R.id.etSpend));
        assertEquals("0.0004", text(reset, R.id.etFeeS));
        assertTrue(!((Switch) reset.findViewById(R.id.switchYear)).isChecked());
    }
}
