package net.draterio.retire;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bundled market history: tables StockY (one row a year) and StockM (one row a month), each
 * with Record, Year, Month, SPYield, Inflation and Treas10Yield as growth factors. The database
 * ships in the assets and is copied to the app's databases folder before it is opened.
 */
public class DatabaseHelper3 extends SQLiteOpenHelper {

    private static final String DB_NAME = "RetireHistory.sqlite";
    private final Context mContext;

    public DatabaseHelper3(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    // Copies the bundled database when the databases folder does not hold it yet.
    public void updateDataBase() throws IOException {
        File dbFile = mContext.getDatabasePath(DB_NAME);
        if (dbFile.exists()) return;
        dbFile.getParentFile().mkdirs();
        InputStream in = mContext.getAssets().open(DB_NAME);
        OutputStream out = new FileOutputStream(dbFile);
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
        out.close();
        in.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
