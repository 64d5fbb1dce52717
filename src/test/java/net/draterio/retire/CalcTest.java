/*
 * Robolectric tests that open CalcActivity through the home page's buttons with Flow, press
 * Calculate and check the ArrayClass rows and texts in the intent that starts DisplayActivity.
 * Expected counts come from the bundled history of 98 years or 1176 months, so an n-year window
 * gives 98 - n + 1 annual or 1176 - 12n + 1 monthly starts. Some tests set the static
 * HomeActivity.iAd to 0, and the @After method puts it back to 1 so later tests run as the free
 * app.
 */
package net.draterio.retire;

import static net.draterio.retire.Flow.text;
import static net.draterio.retire.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each calculation, and the ads around it, run from the home page's button on the bundled history. */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {

    @After
    public void freeApp() {
        HomeActivity.iAd = 1;
    }

    /**
     * The rows travel in the intent as a parcelable list under resultsArr.
     */
    private static ArrayList<ArrayClass> rows(Intent results) {
        return results.getParcelableArrayListExtra("resultsArr");
    }

    /**
     * Builds the adapter's view for one position without laying out the list. Position 0 is the
     * header, so data row i sits at position i + 1.
     */
    private static String cell(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void simpleRunsEveryMonthlyWindowAfterTheInterstitial() throws Exception {
        CalcActivity calc = Flow.openPage(1);
        assertEquals(View.VISIBLE, calc.findViewById(R.id.adView).getVisibility());
        // Calculating only after calc.bAd turns true makes the run go through the interstitial.
        Flow.waitFor(() -> calc.bAd);
        Intent results = Flow.calculate(calc);
        // The interstitial field is private, so reflection reads it; after the run it no longer
        // reports a loaded ad.
        Field ad = CalcActivity.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        assertFalse("the interstitial was shown", ((InterstitialAd) ad.get(calc)).isLoaded());

        ArrayList<ArrayClass> rows = rows(results);
        // The default 30 years, run monthly: 1176 - 360 + 1 = 817 windows.
        assertEquals(1176 - 30 * 12 + 1, rows.size());
        // Monthly start labels are month/year, such as 1/1928.
        assertTrue(rows.get(0).getYearStart().matches("\\d{1,2}/\\d{4}"));
        // Rows arrive sorted by final balance, lowest first.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i - 1).getLeft() <= rows.get(i).getLeft());
        // A window lasted when its final balance is not negative.
        long lasted = rows.stream().filter(r -> r.getLeft() >= 0).count();

        DisplayActivity display = Flow.display(results);
        ListView list = display.findViewById(R.id.listRecords);
        // One more than the rows, for the header.
        assertEquals(rows.size() + 1, list.getAdapter().getCount());
        assertTrue("the list is fitted to its rows", list.getLayoutParams().height > 0);
        assertEquals("Starting\nYear", cell(list, 0, R.id.tYear2));
        assertEquals(String.format("$%,.0f", rows.get(0).getLeft()), cell(list, 1, R.id.tLeft2));
        // For example, 800 lasting windows of 817 give 97.9%.
        assertEquals(String.format("Success Percentage:  %.1f%%", 100.0 * lasted / rows.size()), text(display, R.id.tResults2));
        // Because the rows are sorted, the first and last give the range's low and high ends.
        assertTrue(text(display, R.id.tResults3).contains(String.format("ranged from $%,.0f to $%,.0f",
                rows.get(0).getLeft(), rows.get(rows.size() - 1).getLeft())));
    }

    @Test
    public void advancedAnnualTakesFeesIncomeAndStockShare() throws Exception {
        CalcActivity calc = Flow.openPage(2);
        // One click sets the page to annual windows.
        calc.findViewById(R.id.switchYear).performClick();
        // A one-year window gives 98 - 1 + 1 = 98 rows.
        type(calc, R.id.etYears, "1");
        type(calc, R.id.etFeeS, "0.001");
        type(calc, R.id.etFeeB, "0.002");
        type(calc, R.id.etIncome, "10000");
        calc.findViewById(R.id.switchInc).performClick();
        // Progress 10 gives the half-stocks, half-bonds split used below.
        Flow.slide(calc, R.id.sbPerStock3, 10);
        Intent results = Flow.calculate(calc);

        ArrayList<ArrayClass> rows = rows(results);
        assertEquals(98, rows.size());
        ArrayClass y1928 = rows.stream().filter(r -> r.getYearStart().equals("1928")).findFirst().get();
        // 1928: inflation 0.9884, stocks 1.4381, bonds 1.0084; half stocks, half bonds.
        double start = 1000000 - 40000 * 0.9884 + 10000 * 0.9884;
        // The year's spending and income are both scaled by the inflation factor, so the start is
        // 1,000,000 - 39,536 + 9,884 = 970,348. Each half then grows by its factor less its own
        // fee.
        assertEquals(start * 0.5 * (1.4381 - 0.001) + start * 0.5 * (1.0084 - 0.002), y1928.getLeft(), 0.01);
        assertTrue(Flow.display(results).getIntent().getStringExtra("results1")
                .contains("Additional Retirement Income: $10,000 inflation-adjusted"));
    }

    @Test
    public void annualAndMonthlyRunsReportTheSameYearsSpending() throws Exception {
        // No fee is typed here, so the stock fee stays at the simple page's default of 0.0004.
        CalcActivity annual = Flow.openPage(1);
        annual.findViewById(R.id.switchYear).performClick();
        type(annual, R.id.etYears, "1");
        Flow.slide(annual, R.id.sbPerStock3, 20);
        ArrayClass y1928 = rows(Flow.calculate(annual)).stream().filter(r -> r.getYearStart().equals("1928")).findFirst().get();
        // The first year's spend is 40,000 x 0.9884 = 39,536.
        assertEquals(40000 * 0.9884, y1928.getSpend(), 1e-6);
        // Progress 20 puts everything in stocks: (1,000,000 - 39,536) x 1.4377.
        assertEquals((1000000 - 40000 * 0.9884) * (1.4381 - 0.0004), y1928.getLeft(), 0.01);

        CalcActivity monthly = Flow.openPage(1);
        // The years typed on the first page are remembered for the next one.
        assertEquals("1", text(monthly, R.id.etYears));
        // The switch is also remembered as on, so this click turns it off and the run is monthly.
        monthly.findViewById(R.id.switchYear).performClick();
        ArrayList<ArrayClass> rows = rows(Flow.calculate(monthly));
        // 1176 - 12 + 1 = 1165 monthly windows.
        assertEquals(1176 - 12 + 1, rows.size());
        ArrayClass jan1928 = rows.stream().filter(r -> r.getYearStart().equals("1/1928")).findFirst().get();
        // January 1928 in the monthly run reports the same first-year spend as 1928 in the annual
        // run.
        assertEquals(40000 * 0.9884, jan1928.getSpend(), 1e-6);
    }

    @Test
    public void quickestFailureIsReportedInYearsOrYearsAndMonths() throws Exception {
        // The first pass runs monthly and the second runs annual.
        for (int annualSwitch = 0; annualSwitch < 2; annualSwitch++) {
            CalcActivity calc = Flow.openPage(1);
            if (annualSwitch == 1) calc.findViewById(R.id.switchYear).performClick();
            // A balance of 100,000 makes some windows fail within 10 years.
            type(calc, R.id.etLeft1, "100000");
            type(calc, R.id.etYears, "10");
            Intent results = Flow.calculate(calc);
            // getYearEnd is nonzero only for failed windows and holds the period of failure, so
            // the minimum is the quickest failure.
            int first = rows(results).stream().mapToInt(ArrayClass::getYearEnd).filter(p -> p != 0).min().getAsInt();
            // In monthly runs that period counts months: 27 gives year (26 / 12) + 1 = 3 and month
            // 26 % 12 + 1 = 3.
            String when = annualSwitch == 1 ? "in Year " + first + " of Retirement."
                    : "in Year " + ((first - 1) / 12 + 1) + ", Month " + ((first - 1) % 12 + 1) + " of Retirement.";
            // The message ends with a trailing space.
            assertTrue(results.getStringExtra("results3").endsWith("The quickest failure scenario was " + when + " "));
        }
        CalcActivity calc = Flow.openPage(1);
        // With no spending no window fails, and the quickest failure reads N/A.
        type(calc, R.id.etSpend, "0");
        assertTrue(Flow.calculate(calc).getStringExtra("results3").endsWith("was N/A "));
    }

    @Test
    public void randomUpTo4000OpensTheResultsAndAboveDrawsThemInPlace() throws Exception {
        CalcActivity calc = Flow.openPage(2);
        calc.findViewById(R.id.switchYear).performClick();
        calc.findViewById(R.id.switchRand).performClick();
        SeekBar iterations = calc.findViewById(R.id.sbRand);
        assertEquals(View.VISIBLE, iterations.getVisibility());
        // Random runs start at progress 3, which gives 4000 runs.
        assertEquals(3, iterations.getProgress());
        ArrayList<ArrayClass> rows = rows(Flow.calculate(calc));
        assertEquals(4000, rows.size());
        // Random start years are drawn from the history, so none is before 1928.
        for (ArrayClass row : rows) assertTrue(Integer.parseInt(row.getYearStart()) >= 1928);

        CalcActivity many = Flow.openPage(2);
        // Progress 4 asks for 5000 runs, above the 4000 that are passed on to DisplayActivity.
        Flow.slide(many, R.id.sbRand, 4);
        many.findViewById(R.id.bCalculate).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Back does not dismiss the progress dialog.
        progress.onBackPressed();
        assertTrue("a run under way can't be cancelled and started again", progress.isShowing());
        // These results are drawn into CalcActivity's own layout, so the test waits for its list
        // to appear.
        Flow.waitFor(() -> many.findViewById(R.id.listRecords) != null);
        assertNull(shadowOf(many).getNextStartedActivity());
        ListAdapter list = ((ListView) many.findViewById(R.id.listRecords)).getAdapter();
        // 5000 rows plus the header.
        assertEquals(5000 + 1, list.getCount());
        assertTrue(text(many, R.id.tResults2).startsWith("Success Percentage:  "));
    }

    @Test
    public void beforeAndAfterReportsTheSavedBalanceRange() throws Exception {
        CalcActivity calc = Flow.openPage(3);
        calc.findViewById(R.id.switchYear).performClick();
        // 15,000 is saved each year for 10 years before retirement.
        type(calc, R.id.etSave1, "15000");
        type(calc, R.id.etYearsB, "10");
        Intent results = Flow.calculate(calc);
        ArrayList<ArrayClass> rows = rows(results);
        // 10 saving years plus the default 30 retired years make a 40-year window: 98 - 40 + 1 =
        // 59 starts.
        assertEquals(98 - 40 + 1, rows.size());
        // getSaved holds each window's balance at the start of retirement.
        double low = rows.stream().mapToDouble(ArrayClass::getSaved).min().getAsDouble();
        double high = rows.stream().mapToDouble(ArrayClass::getSaved).max().getAsDouble();
        assertTrue(results.getStringExtra("results3").startsWith(String.format(
                "Based on your saving before retirement, your retirement starting balance ranged from $%,.0f to $%,.0f", low, high)));

        ListView list = Flow.display(results).findViewById(R.id.listRecords);
        assertEquals("Start Retire\nBalance", cell(list, 0, R.id.tSave2));
        assertEquals(String.format("$%,.0f", rows.get(0).getSaved()), cell(list, 1, R.id.tSave2));
    }

    @Test
    public void invalidValuesAlertAndNoRun() throws Exception {
        CalcActivity calc = Flow.openPage(1);
        // Zero years is rejected before any run.
        type(calc, R.id.etYears, "0");
        calc.findViewById(R.id.bCalculate).performClick();
        // A condition that is already true just idles the main looper once, so the alert gets
        // shown.
        Flow.waitFor(() -> true);
        assertEquals("Invalid Values", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(calc).getNextStartedActivity());

        // 60 + 40 years are longer than the 98 years of history: no window runs.
        CalcActivity longSpan = Flow.openPage(3);
        longSpan.findViewById(R.id.switchYear).performClick();
        type(longSpan, R.id.etYears, "60");
        type(longSpan, R.id.etYearsB, "40");
        longSpan.findViewById(R.id.bCalculate).performClick();
        // The rejection for a span longer than the history names the history in its message.
        Flow.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("history"));
        assertNull(shadowOf(longSpan).getNextStartedActivity());
    }

    @Test
    public void unreadableHistoryIsReportedForOrderedAndRandomRuns() throws Exception {
        for (int random = 0; random < 2; random++) {
            CalcActivity calc = Flow.openPage(2);
            // The second pass uses random mode.
            if (random == 1) calc.findViewById(R.id.switchRand).performClick();
            // Removes the app's copy of the history database before Calculate is pressed.
            calc.deleteDatabase("RetireHistory.sqlite");
            calc.findViewById(R.id.bCalculate).performClick();
            // The toast count grows across passes within one test, so the second pass waits for 2.
            int shown = random + 1;
            Flow.waitFor(() -> ShadowToast.shownToastCount() == shown);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot Calculate:"));
        }
    }

    @Test
    public void proAppHidesTheBannerAndOpensResultsDirectly() throws Exception {
        // The Pro app.
        HomeActivity.iAd = 0;
        CalcActivity calc = Flow.openPage(1);
        assertEquals(View.GONE, calc.findViewById(R.id.adView).getVisibility());
        DisplayActivity display = Flow.display(Flow.calculate(calc));
        assertEquals(View.GONE, display.findViewById(R.id.adView).getVisibility());
        // bAd stays false, so no interstitial comes before the results.
        assertFalse(calc.bAd);
    }
}
