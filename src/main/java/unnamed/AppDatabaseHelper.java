package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * App-wide settings database ({@code app_settings} key/value table), stored as {@code app.db}
 * under {@code <files dir>/FenraRa4/}, so deleting that folder removes it too.
 */
public final class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final int SCHEMA_VERSION = 1;

    // Creates the FenraRa4 folder if needed and returns the database file path.
    private static String databasePath(Context ctx) {
        File root = new File(ctx.getFilesDir(), "FenraRa4");
        // SQLite does not create missing parent folders.
        if (!root.exists()) root.mkdirs();
        return new File(root, "app.db").getAbsolutePath();
    }

    public AppDatabaseHelper(Context ctx) {
        super(ctx, databasePath(ctx), null, SCHEMA_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS app_settings ("
                + " key TEXT PRIMARY KEY,"
                + " value TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far: there is no older one to upgrade.
    }
}
