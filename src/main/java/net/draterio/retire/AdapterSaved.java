/*
 * Binds the rows of a cursor over saved calculations to list items. Each row shows an icon chosen
 * by record type, plus the name and the date. A delete button asks for confirmation, removes the
 * record from the UserSave table and restarts DisplayActivity so the list is queried again. A row
 * tap opens CalcActivity with the record id. The cursor must expose the columns _id, TypePage,
 * Name and Date2; DisplayActivity's query supplies _id by aliasing Record.
 */
package net.draterio.retire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterSaved extends CursorAdapter {
    Context mycontext2;
    /**
     * Passed back to DisplayActivity after a delete so the refreshed screen opens on the same
     * page.
     */
    int typePage2;
    private String TAG;

    public AdapterSaved(Context context, Cursor cursor, int typePage) {
        // Flag 0 registers no content observer, so the list does not update itself after a delete;
        // the delete handler restarts the activity instead.
        super(context, cursor, 0);
        TAG = context.getResources().getString(R.string.applicationIdString);
        this.typePage2 = typePage;
        this.mycontext2 = context;
    }
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.saved_list_item, parent, false);
    }
    public void bindView(final View view, final Context context, Cursor cursor) {

        // _id holds the Record key. It is final so the click listeners below capture this row's id
        // and not whichever row the cursor points at later.
        final int iRec = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        final int recordType = cursor.getInt(cursor.getColumnIndexOrThrow("TypePage"));

        ImageView image = view.findViewById(R.id.CalcImage);
        // Type 2 shows calc5 and type 3 shows calc6. Any other value, including 0, falls back to
        // calc4.
        if(recordType == 2) {
            image.setImageResource(R.drawable.calc5);
        }else if (recordType == 3) {
            image.setImageResource(R.drawable.calc6);
        }else {
            image.setImageResource(R.drawable.calc4);
        }


        TextView tName = view.findViewById(R.id.Name);
        String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
        // Only an empty name is replaced, so a blank row still shows a visible label.
        if (name.length()==0){name = "NULL";}
        tName.setText(name);


        TextView tDate = view.findViewById(R.id.Date);
        String date = cursor.getString(cursor.getColumnIndexOrThrow("Date2"));
        // A missing date shows "N/A" instead of an empty field.
        if (date == null){date = "N/A";}
        tDate.setText(date);


        Button bDelete = view.findViewById(R.id.bDelete);
        bDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
                        alertDialog.setTitle("Delete");
                        alertDialog.setMessage("Are you sure you want to delete this record?");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SQLiteDatabase myDB = context.openOrCreateDatabase("RetireUserDB.sqlite", Context.MODE_PRIVATE, null);
                                        // The id is an int, so concatenation yields a plain
                                        // numeric literal in the WHERE clause.
                                        myDB.execSQL("DELETE FROM UserSave where Record = "+iRec);
                                        myDB.close();
                                        // Starting a fresh DisplayActivity re-runs the saved-list
                                        // query, which is how the deleted row disappears.
                                        Intent refresh = new Intent(context, DisplayActivity.class);
                                        refresh.putExtra("typePage", typePage2);
                                        context.startActivity(refresh);
                                    }
                                });
                        // "No" only dismisses the dialog; nothing is deleted.
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.show();
                    }
                });

        // Row click listen
        view.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent launchCalc = new Intent(mycontext2, CalcActivity.class);
                // A fixed typePage of 4 is sent with the record id, rather than the record's own
                // TypePage column.
                launchCalc.putExtra("typePage", 4);
                launchCalc.putExtra("record", iRec);
                mycontext2.startActivity(launchCalc);
            }
        });
    }


}
