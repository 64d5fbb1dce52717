/*
 * Robolectric tests of the results export: pressing bEmail writes Retire.csv to external storage,
 * then starts a chooser around an ACTION_SEND_MULTIPLE intent that attaches the file through the
 * app's FileProvider. shared checks that attachment and reads it back through the content
 * resolver, comparing it line by line with the file on disk. One test covers the permission
 * request and its callback, and one covers the export from CalcActivity's own results when a
 * random run exceeds 4000.
 */
package net.draterio.retire;

import static net.draterio.retire.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Retire.csv and the share chooser, from DisplayActivity and from CalcActivity's own results. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // FileProvider keeps its paths in a static cache, which outlives each test's storage folder.
    @Before
    public void forgetFileProviderPaths() throws Exception {
        // The field is private, so reflection reaches it; clearing the map makes the provider
        // rebuild its paths on the next lookup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // The share intent inside the chooser; checks its attachment is this app's readable Retire.csv.
    private static Intent shared(Activity screen) throws Exception {
        // The chooser is the first activity started after the click.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Without this flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The file is served under the provider2 authority's external path.
        assertEquals("content://net.draterio.retire.provider2/external/Retire.csv", uris.get(0).toString());
        // Reading through the resolver checks that the URI maps back to the file that was written.
        BufferedReader in = new BufferedReader(new InputStreamReader(screen.getContentResolver().openInputStream(uris.get(0))));
        assertEquals(csv(), in.lines().collect(Collectors.toList()));
        return send;
    }

    private static List<String> csv() throws Exception {
        return Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Retire.csv").toPath());
    }

    @Test
    public void resultsPageWritesTheCsvAndSharesIt() throws Exception {
        // The permission is granted before the click, so the export runs at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        CalcActivity calc = Flow.openPage(1);
        calc.findViewById(R.id.switchYear).performClick();
        DisplayActivity display = Flow.display(Flow.calculate(calc));
        display.findViewById(R.id.bEmail).performClick();

        List<String> lines = csv();
        // The simple page writes three columns.
        assertEquals("\"Starting Year\",\"Final Annual Retire Spend\",\"Final Retire Balance\"", lines.get(0));
        // The header plus 98 - 30 + 1 = 69 annual rows.
        assertEquals(1 + 98 - 30 + 1, lines.size());
        ArrayClass lowest = display.arrResults.get(0);
        // Each value is quoted, and the doubles are written in their default Java text form.
        assertEquals("\"" + lowest.getYearStart() + "\",\"" + lowest.getSpend() + "\",\"" + lowest.getLeft() + "\"", lines.get(1));
        String text = shared(display).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Below are the results of my retirement calculation\nStarting Retirement Portfolio: $1,000,000"));
    }

    @Test
    public void withoutPermissionItAsksAndTheAnswerRunsTheExport() throws Exception {
        // No permission is granted in this test.
        CalcActivity calc = Flow.openPage(3);
        calc.findViewById(R.id.switchYear).performClick();
        DisplayActivity display = Flow.display(Flow.calculate(calc));
        display.findViewById(R.id.bEmail).performClick();
        // The app asks with request code 2.
        assertEquals(2, shadowOf(display).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(display).getNextStartedActivity().getAction());
        // Nothing is written before the answer arrives.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Retire.csv").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Delivering a granted result for code 2 runs the export that the click deferred.
        display.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The before/after page adds the Start Retire Balance column.
        assertEquals("\"Starting Year\",\"Final Annual Retire Spend\",\"Start Retire Balance\",\"Final Retire Balance\"", csv().get(0));
        shared(display);
    }

    @Test
    public void calcPageExportsItsOwnResultsAbove4000() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        CalcActivity calc = Flow.openPage(2);
        calc.findViewById(R.id.switchYear).performClick();
        calc.findViewById(R.id.switchRand).performClick();
        Flow.slide(calc, R.id.sbRand, 4);
        type(calc, R.id.etYears, "20");
        calc.findViewById(R.id.bCalculate).performClick();
        // With more than 4000 runs the results, and bEmail with them, appear in CalcActivity
        // itself.
        Flow.waitFor(() -> calc.findViewById(R.id.bEmail) != null);
        calc.findViewById(R.id.bEmail).performClick();

        // The header plus one line per run.
        assertEquals(1 + 5000, csv().size());
        String text = shared(calc).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Success Percentage:  "));
        assertTrue(text.contains("Years in Retirement: 20"));
    }
}
