/*
 * Shows either the saved-calculations list or the results of one calculation, and can email those
 * results. onCreate chooses the layout and the loader from the Intent's typePage: 0 means the
 * saved list, and any other value means results. loadResults takes its result strings and
 * ArrayClass list from the Intent, styles the first text block, and fills a ListView through
 * AdapterResults with a header row. loadSaved queries UserSave and binds the rows through
 * AdapterSaved. Emailing writes a CSV file to external storage, asking for the storage permission
 * first on API 23+ and resuming in onRequestPermissionsResult.
 */
package net.draterio.retire;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DisplayActivity extends HomeActivity {

    /**
     * Kept as a field because AdapterSaved reads it after loadSaved returns, so it stays open
     * whenever rows exist.
     */
    protected Cursor cursor;
    protected AdapterSaved adapter;
    ArrayList<ArrayClass> arrResults;

    int typePage;
    TextView vResults1, vResults2, vResults3;
    String sResults1, sResults2, sResults3;
    private String TAG;
    private AdView mAdView;
    SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = getString(R.string.applicationIdString);
        prefs = getSharedPreferences(getString(R.string.applicationIdString), Context.MODE_PRIVATE);
        // With no extra the value defaults to 0, which opens the saved list.
        typePage = this.getIntent().getIntExtra("typePage", 0);

        if(typePage == 0){setContentView(R.layout.vsaved);
        }else{setContentView(R.layout.vdisp);}

        mAdView = findViewById(R.id.adView);
        // iAd comes from HomeActivity; 0 hides the banner, and any other value loads an ad.
        if(iAd == 0) {
            mAdView.setVisibility(View.GONE);
        }else{
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        if(typePage == 0){
            loadSaved();
        }else{
            loadResults();
        }

    }

    public void loadResults() {


        sResults1 = this.getIntent().getStringExtra("results1");
        sResults2 = this.getIntent().getStringExtra("results2");
        sResults3 = this.getIntent().getStringExtra("results3");
        arrResults = this.getIntent().getParcelableArrayListExtra("resultsArr");

        vResults1 = findViewById(R.id.tResults1);

        Spannable WordtoSpan = new SpannableString(this.sResults1);
        int start = 0;
        // Bolds from each ':' up to the next space at least two characters later, which skips the
        // space right after the colon. For "Total: $5 end\nRate: 4% x" this bolds ": $5" (5..9)
        // and ": 4%" (18..22). When indexOf returns -1, the guard skips the span and the loop
        // ends.
        while (start >= 0) {
            start = this.sResults1.indexOf(':', (start + 1));
            int end = this.sResults1.indexOf(' ', (start + 2));
            if (start >= 0 && end > 0) {
                WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
// COLOR FIRST LINE
        int firstEnd = this.sResults1.indexOf(':', 1);
        // Colors the first line's label, from index 0 up to the first colon, e.g. "Total" (0..5)
        // in the example above.
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.rgb(224, 255, 255)), 0, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
// COLOR REST
        start = 0;
        // Colors each later label, from a newline up to the next colon, e.g. "\nRate" (13..18).
        while (start >= 0) {
            start = this.sResults1.indexOf('\n', (start + 1));
            int end = this.sResults1.indexOf(':', (start + 1));
            if (start > 0 && end > 0) {
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.rgb(224, 255, 255)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        vResults1.setText(WordtoSpan, TextView.BufferType.SPANNABLE);

        vResults2 = findViewById(R.id.tResults2);
        vResults2.setText(sResults2);
        vResults3 = findViewById(R.id.tResults3);
        vResults3.setText(sResults3);

        AdapterResults adapter;
        // The _b layout carries the extra column. AdapterResults decides whether to fill it from
        // the preferences typePage, not this Intent value, so the two must agree.
        if (typePage == 3) {
            adapter = new AdapterResults(this, R.layout.results_list_item_b);
        } else {
            adapter = new AdapterResults(this, R.layout.results_list_item);
        }


        ListView listView = findViewById(R.id.listRecords);
        listView.setAdapter(adapter);

        // The header sentinel goes in first so it sits at position 0. arrResults itself never
        // contains it, which the CSV export relies on.
        adapter.add(new ArrayClass(0.0, 0.0, "Title", 0, 0.0));
        adapter.addAll(arrResults);
        // Gives the ListView an explicit height equal to all its rows, so every row shows without
        // scrolling inside the list.
        setListViewHeightBasedOnChildren(listView);

    }

    public void loadSaved() {

        ListView listView = findViewById(R.id.listSaved);

        SQLiteDatabase myDB = null;
        try {
            myDB = openOrCreateDatabase("RetireUserDB.sqlite", Context.MODE_PRIVATE, null);
            // CursorAdapter needs a column named _id, hence the alias. Rows are ordered by Date2
            // as stored, newest first.
            String query = "select Record as _id, Name, Date2, TypePage from UserSave order by Date2 DESC";
            cursor = myDB.rawQuery(query, null);

            // With no rows the cursor is closed and no adapter is set, so the list stays empty.
            if (cursor.getCount() < 1) {
                // nothing saved, leave the list empty
                cursor.close();
            } else {
                adapter = new AdapterSaved(this, cursor, typePage);
                listView.setAdapter(adapter);
            }


        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            myDB.close();
        }


    }


public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Code 2 matches the request made in EmailButtonClick. The export is attempted whatever the
    // grant result, and a failed write surfaces as the IOException toast.
    if (requestCode == 2) {
        EmailButtonClick2();
    }
}



    public void EmailButtonClick(View v) {
        // Runtime permission requests exist only from API 23 (M); earlier versions hold the
        // permission from install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                EmailButtonClick2();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
            }
        } else {EmailButtonClick2();}
    }

    public void EmailButtonClick2() {
        try {

            String NL = "\n";
            String NL2 = NL + NL;
            String Results = "Below are the results of my retirement calculation" + NL + sResults1 + NL2 + sResults2 + NL2 + sResults3 + NL2;
            List<String[]> data = new ArrayList<String[]>();
            // Page 3 exports four columns in the order year, spend, saved, left; other pages
            // export three. Values come from Double.toString, e.g. 1234567.8, not the formatted
            // list text.
            if (typePage == 3) {
                data.add(new String[]{"Starting Year", "Final Annual Retire Spend", "Start Retire Balance", "Final Retire Balance"});
                for (int i = 0; i < arrResults.size(); i++) {
                    data.add(new String[]{arrResults.get(i).getYearStart().toString(), arrResults.get(i).getSpend().toString(), arrResults.get(i).getSaved().toString(), arrResults.get(i).getLeft().toString()});
                }
            } else {
                data.add(new String[]{"Starting Year", "Final Annual Retire Spend", "Final Retire Balance"});
                for (int i = 0; i < arrResults.size(); i++) {
                    data.add(new String[]{arrResults.get(i).getYearStart().toString(), arrResults.get(i).getSpend().toString(), arrResults.get(i).getLeft().toString()});
                }
            }

            // A fixed file name, so each export overwrites the previous CSV.
            String csv = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Retire.csv";

            CSVWriter writer = new CSVWriter(new FileWriter(csv));
            writer.writeAll(data);
            writer.close();

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Retirement Investing Calculation Simulator");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Results);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Uri fileUri = Uri.parse("file:" + csv);
            File file = new File(fileUri.getPath());
            // The path becomes a content URI through FileProvider. The authority string must match
            // the provider declared for the app, or getUriForFile rejects it.
            uris.add(FileProvider.getUriForFile(this, "net.draterio.retire.provider2", file));
            // Lets the receiving mail app read the content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));


        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "Cannot send email.  There are no email clients installed.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Cannot write Retire.csv:  " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sizes the ListView to its full content. Each row is measured by reusing one view as the
     * convertView, the heights are summed, and dividers are added between rows. For example, 5
     * rows of 100px with a 2px divider give 500 + 2*4 = 508. A list with no adapter is left
     * unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View item = null;
        int width = listView.getWidth();
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            item = listAdapter.getView(i, item, listView);
            // Layout params are set only on the first pass. Later iterations get back the same
            // reused view, which keeps them.
            if (i == 0)
                item.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            item.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

}
