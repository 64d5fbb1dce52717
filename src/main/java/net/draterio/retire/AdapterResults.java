/*
 * Fills a results list with one row per ArrayClass item, reusing row views when the list supplies
 * them. The constructor reads the page type from shared preferences once, and getView uses it to
 * decide whether the fourth, saved-balance column is filled. A row whose year string is "Title" is
 * drawn as the header with fixed labels, while other rows show amounts as whole-dollar text.
 */
package net.draterio.retire;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AdapterResults extends ArrayAdapter<ArrayClass> {

    private String TAG;
    private int layoutResourceId;
    private int typePage;


    public AdapterResults(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        TAG = context.getResources().getString(R.string.applicationIdString);
        this.layoutResourceId = layoutResourceId;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Read only at construction, so a later change to "typePage" in preferences does not reach
        // an adapter that already exists.
        this.typePage = prefs.getInt("typePage", 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ArrayClass itm = getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResourceId, null);
            }


            TextView tYear = convertView.findViewById(R.id.tYear2);
            TextView tSpend = convertView.findViewById(R.id.tSpend2);
            TextView tLeft = convertView.findViewById(R.id.tLeft2);
            TextView tSaved = convertView.findViewById(R.id.tSave2);


            // The "Title" year string marks the header row that DisplayActivity adds first, so no
            // numbers are formatted for it.
            if(itm.getYearStart().equals("Title")){
                tYear.setText("Starting\nYear");
                tSpend.setText("Final Annual\nRetire Spend");
                tLeft.setText("Final Retire\nBalance");
                if (typePage == 3) {
                    tSaved.setText("Start Retire\nBalance");
                }
            }else{
                tYear.setText(itm.getYearStart());
                // "%,.0f" rounds to whole units with grouping commas, e.g. 1234567.8 becomes
                // "$1,234,568".
                tSpend.setText("$"+String.format("%,.0f",itm.getSpend()));
                tLeft.setText("$"+String.format("%,.0f",itm.getLeft()));
                if(typePage == 3) {
                    tSaved.setText("$" + String.format("%,.0f", itm.getSaved()));
                }
            }




            return convertView;
        }catch(Exception ex){Log.e(TAG,"error:",ex);}
        return null;
    }


}
