package net.draterio.retire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher and the base of the other pages. prefs holds the stored inputs that SharedClasses
 * reads; iAd is 1 in the free app (ads, no Save) and 0 in the Pro app.
 */
public class HomeActivity extends Activity {

    static SharedPreferences prefs;
    static int iAd = 1;
    int alertVal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getString(R.string.applicationIdString), Context.MODE_PRIVATE);
        setContentView(R.layout.vhome);
    }

    // The simple, advanced and before/after buttons carry their typePage as the tag.
    public void PageClick(View v) {
        Intent intent = new Intent(this, CalcActivity.class);
        intent.putExtra("typePage", Integer.parseInt(v.getTag().toString()));
        startActivity(intent);
    }

    // On the home page the saved button opens the saved list; CalcActivity overrides it to save.
    public void SaveClick(View v) {
        Intent intent = new Intent(this, DisplayActivity.class);
        intent.putExtra("typePage", 0);
        startActivity(intent);
    }

    public void ResetClick(View v) {
        SharedClasses.defaultReset();
    }
}
