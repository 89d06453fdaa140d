/*
 * Keeps the process-wide BibleApp reachable through getInstance and, from onCreate, starts
 * preparing the BibleDatabase singleton, which screens then open through openDatabase and release
 * with closeDatabase.
 */
package bible.tagalog;

import android.app.Application;
import android.content.Context;

import selvera.BibleDatabase;
import selvera.BibleUtils;

/**
 * Holds the shared database and starts its preparation when the process starts.
 */
public class BibleApp extends Application {

    private static BibleApp instance;

    public BibleDatabase database;
    public BibleUtils textUtils = BibleUtils.dandresOfxj;

    public static BibleApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance already returns this object by the time preparation
        // starts.
        instance = this;
        BibleDatabase.getInstance(this).startInit();
    }

    /**
     * Each call counts as one more holder of the connection; the caller closes it with
     * closeDatabase.
     */
    public BibleDatabase openDatabase(Context context) {
        database = BibleDatabase.getInstance(context);
        database.openDatabase();
        return database;
    }
}
