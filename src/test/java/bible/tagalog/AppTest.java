/*
 * Base class for all the Robolectric tests here. Before the class it clears leftover files and
 * makes the folder the app expects, and before each test it waits for the preparation that
 * BibleApp.onCreate started. After each test it releases the dialog, drops the database singleton
 * and its statics, and deletes the files, so the next test copies the bundled database afresh.
 */
package bible.tagalog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import app.notes.ui.VerseNoteDialog;
import selvera.BibleDatabase;

/**
 * Each test starts as a first run: BibleApp has copied the bundled database, and the statics that
 * Robolectric keeps from test to test are reset afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The fixed path BibleDatabase opens, relative to the working directory. */
    protected static final File DB_FILE = new File("data/data/bible.tagalog/databases/bible.db");

    // On a device the system makes this folder; here the host does, before the app starts.
    @BeforeClass
    public static void makeDatabaseFolder() {
        deleteDatabaseFiles();
        DB_FILE.getParentFile().mkdirs();
    }

    @Before
    public void waitForStart() throws InterruptedException {
        awaitReady();
    }

    @After
    public void resetState() throws Exception {
        VerseNoteDialog.INSTANCE.release();
        forgetDatabase();
        deleteDatabaseFiles();
    }

    /** Closes the database and drops what a process keeps, as a new process would start. */
    protected static void forgetDatabase() throws Exception {
        // Closes the singleton's connection before its instance field is cleared, so no open
        // handle stays on a file that is about to be deleted.
        BibleDatabase.getInstance(BibleApp.getInstance()).close();
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the private instance field so the next getInstance builds a new object, as in a
        // fresh process.
        instance.set(null, null);
        DamitBalita.databaseReady = false;
        DamitBalita.dailyVerseAttempts = 0;
    }

    /** Starts the program again over the file as it stands, and waits for its preparation. */
    protected static void restart() throws Exception {
        forgetDatabase();
        BibleApp.getInstance().onCreate();
        awaitReady();
    }

    protected static void deleteDatabaseFiles() {
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            // Also removes the WAL, shared-memory and rollback-journal side files SQLite may leave
            // beside the database.
            new File(DB_FILE.getPath() + suffix).delete();
        }
    }

    protected static void awaitReady() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Allows up to 20 seconds; each pass runs queued main-looper work and sleeps 10 ms so
        // background preparation can progress.
        while (!DamitBalita.databaseReady) {
            assertTrue("the database was not made ready", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Opens the database as a screen does, through the app. */
    protected static BibleDatabase openDatabase() {
        return BibleApp.getInstance().openDatabase(BibleApp.getInstance());
    }

    /** Runs SQL on the file over a connection of the test's own. */
    protected static void execOnFile(String sql) {
        // A separate connection outside the app's holder count, so schema changes reach the file
        // while the app holds its own.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_FILE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }
}
