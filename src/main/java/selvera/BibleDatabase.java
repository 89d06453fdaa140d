/*
 * Manages one on-device SQLite Bible database. On first run it copies a bundled database file from
 * assets into the app's databases folder. If that file already exists but has not been marked
 * upgraded, it instead adds a "bless" table and fills it from a bundled SQL script. startInit
 * chooses the path and, once it finishes, sets a ready flag in preferences and on DamitBalita.
 * Most methods share one SQLiteDatabase field that callers open and release through the
 * reference-counted openDatabase and closeDatabase, though several book lookups open it themselves
 * and cache their answers in SharedPreferences per book.
 */
package selvera;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import bible.tagalog.DamitBalita;
import bible.tagalog.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * onCreate and onUpgrade are empty and no method here calls getWritableDatabase. The connection
 * every method uses is opened by path in openDatabase, and close() shuts it as well as the helper.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Shared connection for every query. It is null until openDatabase first succeeds, and
     * closeDatabase only closes it without setting it back to null, so later null checks pass on a
     * closed connection.
     */
    private SQLiteDatabase database;
    private final DbLogger logger;
    private final BibleUtils textUtils;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Single shared helper, created by getInstance.
     */
    private static BibleDatabase instance;
    /**
     * Number of openDatabase calls not yet matched by a closeDatabase call.
     */
    private AtomicInteger openCount;
    /**
     * Copy of the "isUpgraded" preference. It is read again before the upgrade and daily-verse
     * paths because InitTask can set the preference after construction.
     */
    private boolean upgraded;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        textUtils = BibleUtils.dandresOfxj;
        logger = DbLogger.dandresOfxj;
        openCount = new AtomicInteger();
        this.context = context;
        // Preferences are read once here. DamitBalita.textKey becomes the key later passed to
        // textUtils.decode for book names, verse texts, subheadings and comments, and is "DEFAULT"
        // when the preference is unset.
        prefs = textUtils.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        DamitBalita.textKey = prefs.getString("zkakaiBethel", "DEFAULT");
        // On a device this also makes the databases folder that the bundled copy is written to.
        context.getDatabasePath("bible.db");
    }

    /**
     * Creates the helper on the first call only. Later calls ignore their context argument and
     * return the same object, which keeps the first caller's context.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * When the file is present and already upgraded, both ready signals are set at once on the
     * calling thread. Otherwise InitTask copies or upgrades in the background and sets the same
     * signals when done. For example, a first install has no file, so the task copies it from
     * assets.
     */
    public void startInit() {
        boolean dbExists = checkDatabase();

        if (dbExists && upgraded) {
            prefs.edit().putBoolean("ctagaibMagusi", true).apply();
            DamitBalita.databaseReady = true;
        } else {
            new InitTask(this).execute();
        }
    }

    /**
     * Returns true only when a regular file exists at the fixed path and opens read-write. A
     * missing file or a directory returns false without logging. An open failure is logged and
     * also returns false. A successful open sets the locale, locking and user version 1, so the
     * check writes to the file.
     */
    private boolean checkDatabase() {
        SQLiteDatabase checkDB = null;
        try {
            File f1 = new File("data/data/bible.tagalog/databases/bible.db");
            if (f1.exists()) {
                if (!f1.isDirectory()) {
                    checkDB = SQLiteDatabase.openDatabase("data/data/bible.tagalog/databases/bible.db", null,
                            SQLiteDatabase.OPEN_READWRITE);
                    checkDB.setLocale(Locale.getDefault());
                    checkDB.setLockingEnabled(true);
                    checkDB.setVersion(1);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (checkDB != null) {
            checkDB.close();
        }
        // checkDB stays null when openDatabase threw, so the result tells whether the open
        // succeeded, not just whether the file exists.
        return checkDB != null;
    }

    /**
     * Streams assets/bible.db over whatever is at the fixed path in 1 KB chunks. An IOException is
     * logged and then rethrown as an Error rather than returned, so the caller gets no
     * partial-success result.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream mInput = context.getAssets().open("bible.db");
            String outFileName = "data/data/bible.tagalog/databases/bible.db";
            OutputStream mOutput = new FileOutputStream(outFileName);
            byte[] mBuffer = new byte[1024];
            int mLength;
            // read returns -1 at end of stream. The loop also stops on a 0-byte read, which
            // InputStream.read returns only for an empty buffer.
            while ((mLength = mInput.read(mBuffer)) > 0) {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
            mOutput.close();
            mInput.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Reads the whole stream as UTF-8 text in 2048-character chunks. The finally block closes the
     * input stream even when reading throws.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer sb = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }

    // Creates the "bless" table and fills it from the bundled SQL script, once.
    private void upgradeDatabase() {
        // Read again because InitTask or an earlier call may have set the preference since
        // construction.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                // This raises openCount; the closeDatabase in the finally block releases it.
                openDatabase();
                // All statements run in one transaction, so the table and its rows are committed
                // together.
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT " +
                        "UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                Resources res = context.getResources();
                InputStream is = res.getAssets().open("bless.sql");
                String sql = readStream(is);
                Scanner scanner = new Scanner(sql);
                // Each line of bless.sql is executed on its own, so every statement in the script
                // has to fit on one line.
                while (scanner.hasNextLine()) {
                    String statement = scanner.nextLine();
                    database.execSQL(statement);
                }
                scanner.close();
            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                // The transaction is marked successful and the flag is set even after an
                // IOException. Statements that ran before the failure are kept, and the upgrade is
                // not tried again because the flag is now true.
                database.setTransactionSuccessful();
                database.endTransaction();
                closeDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Runs the copy or the upgrade off the main thread, then on the main thread publishes
     * readiness and stores the book total. As an inner class it reads prefs and calls the outer
     * instance's methods directly.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabase> ref;

        InitTask(BibleDatabase db) {
            ref = new WeakReference<>(db);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Checked again because startInit also starts this task when the file exists but is
            // not upgraded; that case takes the upgrade branch.
            boolean dbExists = checkDatabase();

            if (!dbExists) {
                // A fresh copy is marked upgraded directly, so any later upgradeDatabase call,
                // including the one from getDailyVerse, does nothing for it.
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                upgradeDatabase();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Sets the same two ready signals that startInit sets on its fast path.
            prefs.edit().putBoolean("ctagaibMagusi", true).apply();
            DamitBalita.databaseReady = true;

            // The book total is counted once, and a stored 0 means it has not been counted yet.
            // The open is needed because getBookCount returns 0 when the connection field is null.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }

    /**
     * Empty; the tables come from the copied file and from upgradeDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Empty; the version is fixed at 1 in the constructor, so the helper has no upgrade steps to
     * run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Upserts the single note for a verse. getNoteId finds an existing row, with 0 meaning none,
     * and the same values are then inserted or updated, including a fresh timestamp. The shared
     * connection must already be open. For example, saving twice for book 1, chapter 1, verse 1
     * leaves one row holding the second save's text and date.
     */
    public void saveNote(int bookNumber, int chapter, int verse, String note) {
        // The date is stored as text in yyyy-MM-dd HH:mm:ss; getNotes later passes it to
        // textUtils.formatDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteId = getNoteId(bookNumber, chapter, verse);
        ContentValues values = new ContentValues();

        values.put("book_number", bookNumber);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", note);
        values.put("date", dateFormat.format(date));
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", values, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns the _id of the first note matching the verse, or 0 when none matches; saveNote reads
     * 0 as "insert".
     */
    public int getNoteId(int bookNumber, int chapter, int verse) {
        Cursor cursor = null;
        int noteId = 0;
        String qry = "SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter +
                " AND verse = " + verse;
        cursor = database.rawQuery(qry, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return noteId;
    }

    /**
     * Gets the note for the given verse, if it exists: "text|date|ID"
     * @param book book number
     * @param chapter chapter number
     * @param verse verse number
     * @return the db note (as a string with pipe delimiters)
     */
    public String getNote(int book, int chapter, int verse) {
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book
                + " AND chapter = " + chapter + " AND verse = " + verse, null);
        String  note;
        if ((cursor != null) && cursor.moveToFirst()) {
            // Columns are reordered from the query as text, then date, then _id. A note with _id 7
            // and text "hello" therefore yields "hello|" + date + "|7".
            note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        } else {
            note = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return note;
    }

    /**
     * Builds an in-memory cursor that pairs each note, in _id order, with its verse row. The
     * verse's columns come first, then the note text under "notas" and its formatted date in
     * parentheses under "date". getVerse runs once per note, and the previous verse cursor is
     * closed before the next one is fetched. The shared connection must be open.
     */
    public Cursor getNotes() {
        MatrixCursor newCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark", "notas", "date"});
        String[] projection = {"_id",
                "book_number",
                "chapter",
                "verse",
                "text",
                "date"
        };
        Cursor vCursor = null;
        Cursor cursor = database.query("notas", projection, null, null, null, null, "_id");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int bookNumber = cursor.getInt(cursor.getColumnIndexOrThrow("book_number"));
                int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("verse"));

                if (vCursor != null)
                    vCursor.close();
                // getVerse turns the note's book_number into a libro id and leaves its cursor on
                // the first row, so the reads below take that verse. A note whose verse has no row
                // makes those reads throw.
                vCursor = getVerse(bookNumber, chapter, verse);

                int id = vCursor.getInt(vCursor.getColumnIndexOrThrow("_id"));
                int number = vCursor.getInt(vCursor.getColumnIndexOrThrow("numero"));
                int chap = vCursor.getInt(vCursor.getColumnIndexOrThrow("capitulo"));
                int book = vCursor.getInt(vCursor.getColumnIndexOrThrow("libro"));
                String text = vCursor.getString(vCursor.getColumnIndexOrThrow("texto"));
                int bis = vCursor.getInt(vCursor.getColumnIndexOrThrow("bis"));
                int mark = vCursor.getInt(vCursor.getColumnIndexOrThrow("mark"));
                // Only the date goes through textUtils.formatDate; the note text is copied as
                // saved.
                String date = "(" + textUtils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";
                newCursor.addRow(new Object[]{id, number, chap, book, text,
                        bis, mark, cursor.getString(cursor.getColumnIndexOrThrow("text")), date});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (vCursor != null) {
            vCursor.close();
        }
        return newCursor;
    }

    /**
     * Deletes by note _id, which is the third field of getNote's string, in its own transaction.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns only the verses of one chapter whose decoded text, from getChapterVerses, contains
     * the query case-insensitively. Each match is wrapped in HTML highlight markup built from two
     * app colours. A verse counts as a hit when the replacement changed its text. When nothing
     * matches, the returned cursor is already closed rather than null.
     */
    public Cursor searchVerses(int book, int chapter, String query) {
        // Masking with 0xffffff drops the alpha byte so the hex string suits an HTML colour. For
        // example, opaque 0xFF336699 becomes "336699".
        String textColor = Integer.toHexString(ContextCompat.getColor(context, R.color.tgananPanghih) &
                0xffffff);
        String backgroundColor = Integer.toHexString(ContextCompat.getColor(context, R.color.kmagsitNagulu) &
                0xffffff);
        MatrixCursor newCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        Cursor cursor = getChapterVerses(book, chapter);
        if (cursor != null) {
            cursor.moveToFirst();
            int rows = 0;
            while (!cursor.isAfterLast()) {
                String texto = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // The query is matched literally and case-insensitively, so regex metacharacters
                // in it are plain text. "$0" reinserts each match with its original casing inside
                // the highlight markup.
                texto = texto.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #"
                        + backgroundColor + "'>" + "<font color='#" + textColor + "'>$0</font>" + "</span>");
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                // Comparing with the unmodified column value finds a match without a second
                // search: unchanged text means no occurrence.
                if (!texto.equals(cursor.getString(cursor.getColumnIndexOrThrow("texto")))) {
                    newCursor.addRow(new Object[]{id, numero, capitulo, libro, texto,
                            bis, mark});
                    rows++;
                }
                cursor.moveToNext();
            }
            // A cursor with no rows is closed before it is returned, so callers get it empty and
            // closed.
            if (rows == 0)
                newCursor.close();
        }
        return newCursor;
    }

    /**
     * Flips one versiculos row's bis between "1" and "0" and returns the new state, where true
     * means now bookmarked. An id with no row reads as not bookmarked, so the update changes
     * nothing and the method still returns true.
     */
    public boolean toggleBookmark(String id) {
        ContentValues values = new ContentValues();
        boolean isFav;
        if (!isVerseBookmarked(id)) {
            values.put("bis", "1");
            isFav = true;
        } else {
            values.put("bis", "0");
            isFav = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isFav;
    }

    /**
     * If the verse is unmarked it stores what as its mark; otherwise it resets the mark to 0. It
     * returns true when a mark was set. A marked verse is cleared whatever what is, so changing a
     * verse's mark from 2 to 3 takes two calls: toggleMark(id, 3) first clears it and returns
     * false.
     */
    public boolean toggleMark(String id, int what) {
        ContentValues values = new ContentValues();
        boolean isMark;
        if (!isVerseMarked(id)) {
            values.put("mark", what);
            isMark = true;
        } else {
            values.put("mark", "0");
            isMark = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", values, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isMark;
    }

    /**
     * Only a stored bis of exactly "1" counts as bookmarked; an id with no row gives false.
     */
    public boolean isVerseBookmarked(String id) {
        String[] projection = {"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = database.query("versiculos",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        boolean isFav = false;

        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(0).equals("1")) {
                isFav = true;
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return isFav;
    }

    /**
     * Any stored value other than "0" counts as marked, as in getMarkedVerses.
     */
    public boolean isVerseMarked(String id) {
        String[] projection = {"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = database.query("versiculos",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        boolean isMark = false;

        if (cursor != null && cursor.moveToFirst()) {
            if (!cursor.getString(0).equals("0")) {
                isMark = true;
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return isMark;
    }

    /**
     * Returns the live query cursor, which the caller owns and closes, moved to its first row.
     * texto comes back as stored, without the decode that getChapterVerses applies.
     */
    public Cursor getMarkedVerses() {
        String[] projection = {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        String selection = "mark != 0";
        Cursor cursor = database.query("versiculos", projection, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Same columns and cursor handling as getMarkedVerses, but filtered on bis = 1.
     */
    public Cursor getBookmarkedVerses() {
        String[] projection = {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        String selection = "bis = 1";

        Cursor cursor = database.query("versiculos", projection, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Grouping by capitulo returns one row per chapter. For each group, SQLite supplies the _id of
     * some row in that chapter.
     */
    public Cursor getChapters(int book) {
        Cursor cursor;

        String[] projection = {"_id", "capitulo"};
        String select = "libro = " + book;

        cursor = database.query("versiculos", projection, select, null, "capitulo", null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Counts the distinct chapters of a libro id and caches the count in preferences under
     * "xnatapIpahaya_" plus the id. A cached 0 looks the same as no cache, so a book without
     * verses is queried every time. When the connection is not open, this opens it and leaves it
     * open.
     */
    public int getChapterCount(int book) {
        Cursor cursor = null;
        int chapterCount = 0;
        String sql = "";
        chapterCount = prefs.getInt("xnatapIpahaya_" + book, 0);
        if (chapterCount == 0) {
            if (database == null || !database.isOpen())
                openDatabase();
            if (database != null && database.isOpen()) {
                sql = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book;
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    chapterCount = cursor.getInt(0);
                    prefs.edit().putInt("xnatapIpahaya_" + book, chapterCount).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return chapterCount;
    }

    /**
     * Counts libros rows by distinct _id. It returns 0 without querying when the field is null, so
     * callers open first, as InitTask does.
     */
    public int getBookCount() {
        Cursor cursor = null;
        int bookCount = 0;
        if (database != null) {
            String sql = "SELECT count(DISTINCT _id) FROM libros";
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookCount = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookCount;
    }

    /**
     * The range is inclusive: 1 and 39 returns ids 1 through 39. The method returns null when the
     * connection cannot be opened, and otherwise a cursor moved to its first row.
     */
    public Cursor queryBooks(int bookFrom, int bookTo) {
        Cursor cursor = null;
        String[] projection = {"_id",
                "nombre"
        };
        String selection = "_id BETWEEN " + bookFrom + " AND " + bookTo;
        if (database == null || !database.isOpen())
            openDatabase();
        if (database != null && database.isOpen()) {
            cursor = database.query("libros", projection, selection, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Maps a book_number to its libros _id and caches it under "dlarawanMakat_" plus the number.
     * It returns 0 when nothing matches or the connection cannot be opened, and such misses are
     * not cached. getVerse relies on this to turn note and bless book numbers into libro ids.
     */
    public int getBookId(int bookNumber) {
        Cursor cursor = null;
        String sql = "";
        String newSql = "SELECT _id FROM libros WHERE book_number = ";
        int book = prefs.getInt("dlarawanMakat_" + bookNumber, 0);
        if (book == 0) {
            if (database == null || !database.isOpen())
                openDatabase();
            if (database != null && database.isOpen()) {
                sql = newSql + bookNumber;
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    book = cursor.getInt(0);
                    prefs.edit().putInt("dlarawanMakat_" + bookNumber, book).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return book;
    }

    /**
     * The reverse of getBookId: it maps a libros _id to its book_number and caches the result
     * under its own prefix, with the same 0-on-miss rule.
     */
    public int getBookNumber(int bookId) {
        Cursor cursor = null;
        String sql = "";
        String newSql = "SELECT book_number FROM libros WHERE _id = ";
        int bookNumber = prefs.getInt("ypagidKabata_" + bookId, 0);
        if (bookNumber == 0) {
            if (database == null || !database.isOpen())
                openDatabase();
            if (database != null && database.isOpen()) {
                sql = newSql + bookId;
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("ypagidKabata_" + bookId, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * Looks up nombre by libros _id, passes it through textUtils.decode with DamitBalita.textKey,
     * and caches the result. Only a null preference counts as uncached. The name is cached after
     * decoding, so it keeps the key that was current when first read. The method returns "" when
     * the row is missing.
     */
    public String getBookName(int book) {
        Cursor cursor = null;
        String bookName = "";
        String sql = "";
        String newSql = "SELECT nombre FROM libros WHERE _id = ";
        bookName = prefs.getString("fpagibigGalit_" + book, null);
        if (bookName == null) {
            if (database == null || !database.isOpen())
                openDatabase();
            if (database != null && database.isOpen()) {
                sql = newSql + book;
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = textUtils.decode(bookName, DamitBalita.textKey);
                    prefs.edit().putString("fpagibigGalit_" + book, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Same as getBookName but looked up by book_number, with its own cache prefix, so the two
     * caches fill independently.
     */
    public String getBookNameByNumber(int book) {
        Cursor cursor = null;
        String bookName = "";
        String sql = "";
        String newSql = "SELECT nombre FROM libros WHERE book_number = ";
        bookName = prefs.getString("ynanaiKapuwa_" + book, null);
        if (bookName == null) {
            if (database == null || !database.isOpen())
                openDatabase();
            if (database != null && database.isOpen()) {
                sql = newSql + book;
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = textUtils.decode(bookName, DamitBalita.textKey);
                    prefs.edit().putString("ynanaiKapuwa_" + book, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Creates cabezales on each call if it is absent, so a database without it yields null instead
     * of a query error. Otherwise it returns the decoded subheading of the first matching row, or
     * null.
     */
    public String getSubheading(int bookNumber, int chapter, int verse) {
        String sql = "";
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, " +
                "subheading text NOT NULL);");
        String newSql = "SELECT subheading FROM cabezales WHERE book_number = ";
        String subHeading = null;
        sql = newSql + bookNumber + " AND chapter" + " = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst()) {
            subHeading = cursor.getString(0);
            subHeading = textUtils.decode(subHeading, DamitBalita.textKey);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subHeading;
    }

    /**
     * Unlike getSubheading, this does not create comentarios; it returns null when sqlite_master
     * lists no such table. Only the starting chapter and verse columns are matched, so a comment
     * is found only at the verse where it begins.
     */
    public String getComment(int bookNumber, int chapter, int verse) {
        Cursor cursor = null;
        String comment = null;
        boolean exists = tableExists(database, "comentarios");
        if (exists) {
            String newSql = "SELECT text FROM comentarios WHERE book_number = ";
            String sql = newSql + bookNumber + " AND chapter_number_from = " + chapter + " AND verse_number_from" + " = " + verse;
            cursor = database.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {
                comment = cursor.getString(0);
                comment = textUtils.decode(comment, DamitBalita.textKey);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return comment;
    }

    /**
     * Uses the connection passed in, not the field. It returns true when sqlite_master has any
     * entry whose tbl_name equals the given name.
     */
    public boolean tableExists(SQLiteDatabase database, String tableName) {
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }

        return false;
    }

    /**
     * Unlike getVerse, this returns texto raw without decoding, has no mark column, and filters on
     * the row _id itself.
     */
    public Cursor getVerseById(int id) {
        String[] projection = {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis"
        };
        String selection = "_id = " + id;
        Cursor cursor = database.query("versiculos", projection, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Takes a book_number, not a libro id; getBookId converts it first, and an unknown number
     * makes the query ask for libro 0. The live cursor is returned on its first row with texto
     * still encoded.
     */
    public Cursor getVerse(int bookNumber, int chapter, int verse) {
        int book = getBookId(bookNumber);
        String[] projection = {"_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        String selection = "libro = " + book + " AND capitulo = " + chapter + " AND numero = " + verse;
        Cursor cursor = database.query("versiculos", projection, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Copies one chapter's rows into an in-memory cursor with texto decoded by textUtils.decode
     * and DamitBalita.textKey, then closes the database cursor. There is no ORDER BY, so the rows
     * keep whatever order SQLite returns.
     */
    public Cursor getChapterVerses(int book, int chapter) {
        Cursor cursor;
        prefs = textUtils.getPreferences(context);
        MatrixCursor newCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        String[] projection = {"_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        String select = "libro = " + book + " AND capitulo = " + chapter;

        cursor = database.query("versiculos", projection, select, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String texto = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                texto = textUtils.decode(texto, DamitBalita.textKey);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                newCursor.addRow(new Object[]{id, numero, capitulo, libro, texto, bis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return newCursor;
    }

    // Reference-counted: only the first caller, or one that finds the connection not open (as
    // after a failed open), actually opens it.
    public void openDatabase() {
        // The count rises even when the open fails, so every call still needs its own
        // closeDatabase for the count to return to zero.
        if (openCount.incrementAndGet() == 1 || database == null || !database.isOpen()) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/bible.tagalog/databases/bible.db", null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging is turned on at each open; SQLite keeps this journal mode in
                // the file once it is set.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    // Closes the connection once the last caller has released it.
    public void closeDatabase() {
        // Reaching zero closes the connection but leaves the field set. The next openDatabase then
        // sees a closed connection and reopens it.
        if (openCount.decrementAndGet() == 0) {
            if (database != null)
                database.close();
        }
    }

    public boolean isOpen() {
        if (database != null) {
            return database.isOpen();
        }
        return false;
    }

    /**
     * Closes the shared connection whatever openCount is, then the helper itself. openCount is not
     * reset, so a later openDatabase reopens only through its isOpen check.
     */
    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Picks the bless row sent the fewest times, breaking ties at random, and looks up its verse
     * with getVerse. It returns numero, libro id, capitulo, book name and decoded text as strings,
     * then raises that row's sent count. For example, with rows sent 0, 0 and 1, one of the two
     * zeros is picked and becomes 1. When the table is missing, it calls upgradeDatabase, which
     * does nothing once the flag is set, and returns an empty list.
     */
    public ArrayList<String> getDailyVerse() {
        Cursor cursor = null;
        Cursor verseCursor = null;
        ArrayList<String> dailyVerse = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                    cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() " +
                            "ASC LIMIT 1", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // In the table that upgradeDatabase creates, positions 0 to 4 are id,
                        // book, chapter, verse and sent; verse is declared TEXT but read here as
                        // an int.
                        int bookNumber = cursor.getInt(1);
                        int chapter = cursor.getInt(2);
                        int verse = cursor.getInt(3);
                        // book is a book_number here, which getVerse converts into a libro id.
                        verseCursor = getVerse(bookNumber, chapter, verse);
                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            dailyVerse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            dailyVerse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            dailyVerse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            // The libro id read back from the verse row goes to getBookName, which
                            // expects a libros _id.
                            dailyVerse.add(getBookName(Integer.parseInt(verseCursor.getString(
                                    verseCursor.getColumnIndexOrThrow("libro")))));
                            String texto = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                            String bibleText = textUtils.decode(texto, DamitBalita.textKey);
                            dailyVerse.add(bibleText);
                            ContentValues values = new ContentValues();
                            // sent rises only after a verse was found, so a bless row whose verse
                            // is missing stays least-sent and may be picked again on retry.
                            values.put("sent", cursor.getInt(4) + 1);
                            String[] selectionArgs = {String.valueOf(cursor.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", values, "id=?", selectionArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (verseCursor != null) {
                        verseCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // An empty result retries by recursion while the shared
                // DamitBalita.dailyVerseAttempts is below 10. Nothing in this method resets that
                // counter, so it also limits the retries of later calls.
                if (dailyVerse.isEmpty()) {
                    DamitBalita.dailyVerseAttempts++;
                    if (DamitBalita.dailyVerseAttempts < 10)
                        dailyVerse = getDailyVerse();
                }
            } else {
                if (!tableExists(database, "bless"))
                    upgradeDatabase();
            }
        }
        return dailyVerse;
    }

}
