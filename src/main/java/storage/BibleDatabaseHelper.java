package storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import bible.Tagalog.NitongPaano;
import bible.Tagalog.R;
import bible.Tagalog.rekinaglaga.EventLogger;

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
 * Provides an interface to the database.
 */
public class BibleDatabaseHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private AtomicInteger openCount;
    private SharedPreferences prefs;
    /**
     * One shared helper per process. Only the context passed on the first getInstance call is
     * kept.
     */
    private static BibleDatabaseHelper instance = null;
    private Context context;
    private boolean upgraded;
    private final bible.Tagalog.rekinaglaga.AppUtils utils = bible.Tagalog.rekinaglaga.AppUtils.hparaisJonath;
    private final EventLogger logger = EventLogger.hparaisJonath;

    public BibleDatabaseHelper(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;

        // Counts openDatabase calls that release has not yet matched. The database is opened only
        // when the count goes from 0 to 1 and closed only when it returns to 0.
        openCount = new AtomicInteger();
        prefs = utils.getPreferences(context);
        // A true value here, together with a database file that opens, lets initialize skip the
        // background task.
        upgraded = prefs.getBoolean("isUpgraded", false);
        NitongPaano.textMode = prefs.getString("nitakuwMamam", "DEFAULT");

        // On a device this also makes the databases folder that the bundled copy is written to.
        context.getDatabasePath("bible.db");
    }

    /**
     * Synchronized so that two threads racing on first use cannot each construct a helper.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Returns true only when the file exists, is not a directory and opens read-write. A missing
     * file or an SQLiteException both give false.
     */
    private boolean checkDatabaseFile() {
        SQLiteDatabase checkDB = null;
        boolean canOpen = true;

        try {
            File database_file = new File("data/data/bible.Tagalog/databases/bible.db");
            if (database_file.exists() && !database_file.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase("data/data/bible.Tagalog/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                // Writes the same schema version that is passed to super, so the helper sees no
                // version change when it opens this file.
                checkDB.setVersion(1);
            } else {
                canOpen = false;
            }

        } catch (android.database.sqlite.SQLiteException e) {
            // checkDB stays null on this path, so the method returns false and the caller copies
            // the file from assets.
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        // The reference stays non-null after close, so the return value below still reflects that
        // the open succeeded.
        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null && canOpen;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // We do not create the database here.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs the file copy or the bless import off the main thread. The results are only published
     * in onPostExecute.
     */
    private class UpgradeTask extends AsyncTask<Void, Void, Void> {
        UpgradeTask(BibleDatabaseHelper bibleDatabaseHelper) {
            WeakReference<BibleDatabaseHelper> reference = new WeakReference<>(bibleDatabaseHelper);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // After a fresh copy isUpgraded is set true, so importBlessData does nothing for this
            // file afterwards.
            if (!checkDatabaseFile()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                // We only want to import the bless table.
                importBlessData();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after doInBackground returns. Readiness is
            // flagged only once the file work is done.
            prefs.edit().putBoolean("omacedonPagiis", true).apply();
            NitongPaano.databaseReady = true;
            // Copies the book total to the Preferences if needed.
            int bookTotal = prefs.getInt("bookTotal", 0);
            // 0 means no total has been stored yet. The open/release pair is needed because
            // getBookCount returns 0 when database is null.
            if (bookTotal == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                release();
            }

        }
    }

    /**
     * Runs only while isUpgraded is false. Each line of bless.sql is executed as one complete
     * statement, so the asset must hold one statement per line.
     */
    private void importBlessData() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDatabase();
                // Non-exclusive, so that under the WAL mode set in openDatabase other connections
                // can still read during the import.
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                InputStream raw = context.getResources().getAssets().open("bless.sql");
                String read = readStream(raw);
                Scanner scanner = new Scanner(read);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                // This runs even after an IOException. Whatever lines already ran are committed,
                // and isUpgraded is set, so the import is not attempted again.
                database.setTransactionSuccessful();
                database.endTransaction();
                release();

                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    // Proper closing of the stream handled by the try/finally block.
    @SuppressWarnings("CharsetObjectCanBeUsed")
    private static String readStream(InputStream is) throws IOException {
        // Decodes the stream as UTF-8 in 2048-char chunks. The input stream is closed even if a
        // read throws.
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        Reader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Copies the database from the assets folder.
     */
    private void copyDatabaseFromAssets() {
        // Overwrites any existing file at the fixed path. An IOException becomes an unchecked
        // Error, which propagates out of doInBackground.
        InputStream in;
        OutputStream out;

        try {
            in = context.getAssets().open("bible.db");
            out = new FileOutputStream("data/data/bible.Tagalog/databases/bible.db");
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Stops at -1 (end of stream). A read into a non-empty buffer returns at least 1
            // before then.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw (new Error("Problem copying database from resource file: " + e.getMessage()));
        }
    }

    /**
     * Call this to release the database from the helper. If there are no outstanding open
     * operations, it will close the database.
     */
    public void release() {
        // Each call must match one openDatabase call. An extra call drives the count below 0, and
        // the release matching a later openDatabase then no longer reaches 0 and does not close.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Checks if a table exists in the database.
     * @param db an SQLiteDatabase connection
     * @param tableName the name of the table
     * @return true if the table exists.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        // tableName is placed inside single quotes, so it must not contain a quote character. The
        // count is 0 or 1.
        @SuppressWarnings("StringBufferReplaceableByString") StringBuilder query = new StringBuilder()
                .append("select DISTINCT tbl_name from sqlite_master where tbl_name = '").append(tableName)
                .append("'");
        Cursor cursor = db.rawQuery(query.toString(), null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    /**
     * Does the verse have a "bis" value of "1"?
     * @param verseId verse ID number
     * @return a boolean, true if the verse is favorited
     */
    public boolean isVerseFavorite(String verseId) {
        // Reads from the open database field without opening it, so openDatabase must have been
        // called first. Only the string "1" counts as favorite.
        String[] columns   = new String[]{"bis"};
        boolean  isFavorite = false;
        String[] args      = new String[]{verseId};
        Cursor   cursor    = database.query("versiculos", columns, "_id = ?", args, null, null, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            isFavorite = cursor.getString(0).equals("1");
        }

        if (cursor != null) {
            cursor.close();
        }

        return isFavorite;
    }

    /**
     * Sees if there is a book name stored in the preferences before querying the main database for it.
     * @param bookNumber a book number flag
     * @return the name of the given book
     */
    public String getBookNameByNumber(int bookNumber) {

        // The cached name is the text already converted for the textMode in effect when it was
        // stored. A later textMode change still returns that earlier text.
        String bookName = prefs.getString("cbinasbaIkinahu_" + bookNumber, null);

        if (bookName == null) {
            // Opens the database when it is closed and leaves it open on return.
            if ((database == null) || !database.isOpen()) {
                openDatabase();
            }

            if ((database != null) && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                 if ((cursor != null) && cursor.moveToFirst()) {
                     bookName = utils.convertText(cursor.getString(0), NitongPaano.textMode);
                     // Add the book name to the preferences
                     prefs.edit().putString("cbinasbaIkinahu_" + bookNumber, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return bookName;
    }

    /**
     * Opens the database for reading and writing if no other caller holds it open, or if it is not
     * open (as after a failed open).
     */
    public void openDatabase() {
        // Open the database connection if it has not yet been opened.
        if ((openCount.incrementAndGet() == 1) || (database == null) || !database.isOpen()) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/bible.Tagalog/databases/bible.db", null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets reads continue while another connection writes.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Selects a random verse from the bless table which helps ensure each one can show at least once.
     * @return the verse (verse number, book number, chapter, book name and text)
     */
    public ArrayList<String> getBlessVerse() {
        // Returns five strings (verse number, book number, chapter, book name, converted text), or
        // an empty list.
        ArrayList<String> bless = new ArrayList<>();

        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            // The important part of this is to check the table exists
            // before attempting to read from it.
            if (upgraded && tableExists(database, "bless")) {
                try {
                    // Picks randomly among the rows with the lowest sent count, and the update
                    // below raises that count. For example, counts {0,0,1} pick one of the two 0
                    // rows; after it becomes 1, the next call must pick the remaining 0. No row is
                    // shown twice before every row has been shown once.
                    Cursor check_cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (check_cursor != null) {
                        Cursor c = null;
                        if (check_cursor.moveToFirst()) {
                            // Positions follow the bless CREATE TABLE column order: 0 id, 1 book,
                            // 2 chapter, 3 verse, 4 sent. Reordering those columns would break
                            // these reads.
                            int checkbless         = check_cursor.getInt(4);
                            int ID                 = check_cursor.getInt(0);
                            int getbook            = check_cursor.getInt(1);
                            int getchapter         = check_cursor.getInt(2);
                            int versedisplay       = check_cursor.getInt(3);
                            // getVerse takes a book number and maps it to the libros _id itself.
                            c = getVerse(getbook, getchapter, versedisplay);
                            if ((c != null) && c.moveToFirst()) {
                                // Verse number
                                String verse_n  = c.getString(c.getColumnIndexOrThrow("numero"));
                                bless.add(verse_n);
                                // Book number
                                String book_n   = c.getString(c.getColumnIndexOrThrow("libro"));
                                bless.add(book_n);
                                // Chapter number
                                String chl      = c.getString(c.getColumnIndexOrThrow("capitulo"));
                                bless.add(chl);
                                // Book name
                                int book_number = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("libro")));
                                String book     = getBookName(book_number);
                                bless.add(book);
                                // Verse text (converted)
                                String verse    = c.getString(c.getColumnIndexOrThrow("texto"));
                                bless.add(utils.convertText(verse, NitongPaano.textMode));

                                ContentValues sent_count = new ContentValues();
                                ++checkbless;
                                sent_count.put("sent", checkbless);
                                String whereClause = "id=?";
                                String[] whereArgs = new String[]{String.valueOf(ID)};

                                try {
                                    database.beginTransaction();
                                    database.update("bless", sent_count, whereClause, whereArgs);
                                    database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }
                                // We're done updating
                            }
                        }
                        if (c != null) {
                            c.close();
                        }
                        check_cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Reload the cursor if the Arraylist is empty, trying only 10 times before ending.
                if (bless.isEmpty() && ++NitongPaano.blessRetryCount < 10) {
                    bless = getBlessVerse();
                }
            } else if (!tableExists(database, "bless")) {
                // When the table is missing, this call imports it and still returns an empty list.
                importBlessData();
            }
        }
        return bless;
    }

    /**
     * Deletes a note based on the identification key.
     * @param id Note ID.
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
     * Finds the note ID number.
     * @param book book number flag
     * @param chapter chapter number
     * @param verse verse number
     * @return the ID number of the note
     */
    public int getNoteId(int book, int chapter, int verse) {
        // Returns 0 when the verse has no note. saveNote treats 0 as "insert a new row".
        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = "
                + chapter + " AND verse = " + verse, null);

        int noteId = 0;
        if ((cursor != null) && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return noteId;
    }

    /**
     * Gets the book ID number from the main database.
     * @param bookNumber book number flag
     * @return the book ID
     */
    public int getBookId(int bookNumber) {
        // 0 means "not cached", so a book with no libros row is queried again on every call.
        int book = prefs.getInt("glipulinAabuti_" + bookNumber, 0);

        if (book == 0)
        {
            if ((database == null) || !database.isOpen()) {
                openDatabase();
            }

            if ((database != null) && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    book = cursor.getInt(0);
                    // Add this bible book to the preferences.
                    prefs.edit().putInt("glipulinAabuti_" + bookNumber, book).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return book;
    }

    /**
     * Gets a total number of books in the database, the distinct books instead of all.
     * @return the number of books in the database.
     */
    public int getBookCount() {
        int numRows = 0;
        // Does not open the database. It returns 0 while the database is closed.
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if ((cursor != null) && cursor.moveToFirst()) {
                numRows = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return numRows;
    }

    /**
     * Creates a cursor based on the saved notes.
     * @return the matrix cursor
     */
    public Cursor getNotesCursor() {
        // Column names match those of getVersesCursor, plus the note text and date, so list code
        // can bind both the same way.
        MatrixCursor matrix = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[]     columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor cursor = database.query("notas", columns, null, null, null, null, "_id");

        Cursor cursorVerses = null;

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int book = cursor.getInt(cursor.getColumnIndexOrThrow("book_number"));
                int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("verse"));

                // Note rows store a book number, which getVerse maps to a libros _id. A note with
                // no matching verse leaves the cursor before its first row, and the reads below
                // would then throw.
                if (cursorVerses != null) {
                    cursorVerses.close();
                }
                cursorVerses = getVerse(book, chapter, verse);
                int id = cursorVerses.getInt(cursorVerses.getColumnIndexOrThrow("_id"));
                int numero = cursorVerses.getInt(cursorVerses.getColumnIndexOrThrow("numero"));
                int capitulo = cursorVerses.getInt(cursorVerses.getColumnIndexOrThrow("capitulo"));
                int libro = cursorVerses.getInt(cursorVerses.getColumnIndexOrThrow("libro"));
                String texto = cursorVerses.getString(cursorVerses.getColumnIndexOrThrow("texto"));
                int bis = cursorVerses.getInt(cursorVerses.getColumnIndexOrThrow("bis"));
                int mark = cursorVerses.getInt(cursorVerses.getColumnIndexOrThrow("mark"));

                // The formatted date in parentheses
                @SuppressWarnings("StringBufferReplaceableByString") StringBuilder date_bracket = new StringBuilder()
                        .append("(").append(utils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))))
                        .append(")");

                matrix.addRow(new Object[]{id, numero, capitulo, libro, texto, bis, mark, cursor.getString(cursor.getColumnIndexOrThrow("text")), date_bracket.toString()});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (cursorVerses != null) {
            cursorVerses.close();
        }
        return matrix;
    }

    /**
     * Closes the database (if exists) and the helper.
     */
    @Override
    public synchronized void close() {
        // Closes the database whatever openCount says, and does not reset openCount.
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Creates a matrix cursor based on the biblebook, chapter and preference for Bible language.
     * @param biblebook book number flag
     * @param chapter chapter number
     * @return the verses matrix cursor
     */
    public Cursor getVersesCursor(int biblebook, int chapter) {
        prefs = utils.getPreferences(context);

        // Rows are copied into a MatrixCursor so the database cursor can be closed before
        // returning. The copy carries text already converted for the current textMode.
        MatrixCursor matrix = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[]     columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        // biblebook is matched against versiculos.libro, which holds the libros _id, not the book
        // number.
        Cursor cursor = database.query("versiculos", columns, "libro = " + biblebook + " AND capitulo = " + chapter,
                    null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst(); // this helps use number of rows.
            while (!cursor.isAfterLast()) {
                String texto =
                        utils.convertText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), NitongPaano.textMode);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                matrix.addRow(new Object[]{id, numero, capitulo, libro, texto, bis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return matrix;
    }

    /**
     * Checks in the preferences to see if a given book name is stored there
     * before querying the database for its name.
     * @param book book ID
     * @return the book name
     */
    public String getBookName(int book) {

        // Keyed by libros _id. The prefix differs from the book-number cache in
        // getBookNameByNumber, so the two caches never share entries.
        String bookName = prefs.getString("jkapulMaghain_" + book, null);

        if (bookName == null) {
            if ((database == null) || !database.isOpen()) {
                openDatabase();
            }

            if ((database != null) && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + book, null);
                 if ((cursor != null) && cursor.moveToFirst()) {
                     bookName = utils.convertText(cursor.getString(0), NitongPaano.textMode);
                     // Add the book name to the preferences
                     prefs.edit().putString("jkapulMaghain_" + book, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Checks in the preferences to see if a book number is stored there
     * before querying the database for it.
     * @param book book ID
     * @return the book number
     */
    public int getBookNumber(int book) {

        // This is the inverse of getBookId. 0 means "not cached", so a book with no row is queried
        // on every call.
        int bookNumber = prefs.getInt("jwcqsaPasuk_" + book, 0);

        if (bookNumber == 0) {
            if ((database == null) || !database.isOpen()) {
                openDatabase();
            }

            if ((database != null) && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + book, null);
                 if ((cursor!= null) && cursor.moveToFirst()) {
                     bookNumber = cursor.getInt(0);
                     // Add the book number to the preferences
                     prefs.edit().putInt("jwcqsaPasuk_" + book, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * Sets the a verse as a favorite/non-favorite in the database. Use this when favoriting verses.
     * Changes value of "bis" between 1 and 0.
     * @param id Verse ID number.
     * @return A boolean to indicate if the verse is now on a favorite list.
     */
    public boolean toggleFavorite(String id) {
        ContentValues values = new ContentValues();
        boolean       fav;

        // Reading and then writing are two separate steps. Concurrent toggles of the same verse
        // can both read the same state.
        if (!isVerseFavorite(id)) {
            // Adds verse to favorites.
            values.put("bis", "1");
            fav = true;
        } else {
            // Removes verse from favorites.
            values.put("bis", "0");
            fav = false;
        }

        String   whereClause = "_id = ?";
        String[] whereArgs   = new String[]{id};

        try {
            database.beginTransaction();
            database.update("versiculos", values, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return fav;
    }

    /**
     * Gets a cursor with which to create the list of books.
     * @param bookID1 First book ID.
     * @param bookID2 Last book ID.
     * @return An array for list items.
     */
    public Cursor getBooksCursor(int bookID1, int bookID2) {
        String[] columns = {"_id", "nombre"};

        if ((database == null) || !database.isOpen()) {
            openDatabase();
        }

        Cursor cursor = null;
        if ((database != null) && database.isOpen()) {

            // BETWEEN includes both ends, so 1 and 5 give five books if all ids exist. The result
            // is null when the database cannot be opened, and the caller closes the cursor.
            cursor = database.query("libros", columns, "_id BETWEEN " + bookID1 + " AND " + bookID2, null, null,
                    null, null);

            if (cursor != null) {
                cursor.moveToFirst();// * Sets the first element upon loading.
            }
        }
        return cursor;
    }

    /**
     * Gets a cursor based on the verse ID.
     * @param verID Verse ID number.
     * @return Cursor.
     */
    public Cursor getVerseCursor(int verID) {
        Cursor   cursorVerses;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        cursorVerses = database.query("versiculos", columns, "_id = " + verID, null, null, null, null);
         if (cursorVerses != null) {
            cursorVerses.moveToFirst();
        }
        return cursorVerses;
    }

    /**
     * Tests if a verse has been highlighted - that is, its value in the "mark" column is not "0".
     * @param id Verse ID number.
     * @return True if the verse is highlighted.
     */
    public boolean isVerseHighlighted(String id) {
        String[] columns     = new String[]{"mark"};
        boolean  highlighted = false;
        String[] args        = new String[]{id};
        Cursor   cursor      = database.query("versiculos", columns, "_id = ?", args, null, null, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            highlighted = !cursor.getString(0).equals("0");
        }

        if (cursor != null) {
            cursor.close();
        }

        return highlighted;
    }

    public Cursor getChaptersCursor(int biblebook) {
        String[] columns = {"_id", "capitulo"};

        // Grouping by capitulo gives one row per chapter. SQLite fills _id from one of the rows in
        // each group.
        Cursor cursor = database.query("versiculos", columns, "libro = " + biblebook, null, "capitulo", null, null,
                null);

        if (cursor != null) {
            cursor.moveToFirst();// * Sets the first element upon loading.
        }

        return cursor;
    }

    /**
     * Saves a note by checking for an existing note id number.
     * If there is no note for the verse, insert a new one. Otherwise, just update the text
     * of the existing entry.
     *
     * @param book The number of the book.
     * @param chapter The chapter number.
     * @param verse The verse number.
     * @param text The text of the note.
     */
    public void saveNote(int book, int chapter, int verse, String text) {

        // Stored as text in "yyyy-MM-dd HH:mm:ss"; utils.formatDate reads it back in
        // getNotesCursor.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int _id = getNoteId(book, chapter, verse);

        ContentValues values = new ContentValues();
        values.put("book_number", book);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", text);
        values.put("date", simpleDateFormat.format(date));

        // The note is new
        if (_id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            String whereClause = "_id = " + _id;
            try {
                database.beginTransaction();
                database.update("notas", values, whereClause, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * get a total number of chapters for the book.
     * @param book the book.
     * @return a number of chapters.
     */
    public int getChapterCount(int book) {

        // Cached by book. 0 means "not cached", so a book with no verses is counted again on every
        // call.
        int indice = prefs.getInt("pmalinawBinhi_" + book, 0);

        if (indice == 0) {
            if ((database == null) || !database.isOpen()) {
                openDatabase();
            }

            if ((database != null) && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = "
                            + book, null);

                if ((cursor != null) && cursor.moveToFirst()) {
                    indice = cursor.getInt(0);
                    //Add the chapter count to the preferences, so we don't established that number again.
                    prefs.edit().putInt("pmalinawBinhi_" + book, indice).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return indice;
    }

    /**
     * Tests if the database is open.
     * @return a boolean value.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Creates a cursor based on the marked "favorite" verses.
     * @return the cursor
     */
    public Cursor getFavoritesCursor() {
        Cursor   cursorVerses;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursorVerses = database.query("versiculos", columns, "bis = 1", null, null, null, null);
           if (cursorVerses != null) {
            cursorVerses.moveToFirst();
        }
        return cursorVerses;
    }

    /**
     * Get a subheading, if it exists.
     * @param book book number
     * @param chapter chapter number
     * @param verse verse number
     * @return the dbSubHead as a string
     */
    public String getSubheading(int book, int chapter, int verse) {
        // Creating the table if it is missing lets the SELECT below run on files that lack it. The
        // method then returns null.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text "
                + "NOT NULL);");

        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book +
                " AND chapter = " + chapter + " AND verse = " + verse, null);

        String dbSubHead = null;
        if ((cursor != null) && cursor.moveToFirst()) {
            dbSubHead = utils.convertText(cursor.getString(0), NitongPaano.textMode);
        }
        if (cursor != null) {
            cursor.close();
        }

        return dbSubHead;
    }

    /**
     * Searches verse for the key word phrase chosen. We do this as a subroutine to getVersesCursor.
     * @param biblebook book number flag
     * @param chapter chapter number
     * @param searchPhrase the Search Phrase
     * @return the matrix cursor
     */
    public Cursor searchVerses(int biblebook, int chapter, String searchPhrase) {

        // The mask drops the alpha byte, leaving only the RGB part for the HTML colour attributes.
        int searchColor = ContextCompat.getColor(context, R.color.nkabayoNakarin) &  0x00ffffff;
        String fontColor = Integer.toHexString(searchColor);
        int creamy      = ContextCompat.getColor(context, R.color.libinukPagita) &  0x00ffffff;
        String highlight = Integer.toHexString(creamy);

        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis",
                "mark"});

        // Searches the text already converted by getVersesCursor, so matches follow the current
        // textMode.
        Cursor       exists   = getVersesCursor(biblebook, chapter);
        if (exists != null) {
            exists.moveToFirst(); // this helps use number of rows.
            int n = 0;
            while (!exists.isAfterLast()) {
                String texto  = exists.getString(exists.getColumnIndexOrThrow("texto"));

                // searchPhrase is matched literally and case-insensitively, so a phrase like "a.b"
                // matches only "a.b". $0 reinserts the matched text with its original case.
                String text = texto.replaceAll("(?i)" + Pattern.quote(searchPhrase), "<span style='background-color: #" + highlight
                        + "'><font color='#" + fontColor + "'>" + "$0" + "</font></span>");
                int id = exists.getInt(exists.getColumnIndexOrThrow("_id"));
                int numero = exists.getInt(exists.getColumnIndexOrThrow("numero"));
                int capitulo = exists.getInt(exists.getColumnIndexOrThrow("capitulo"));
                int libro = exists.getInt(exists.getColumnIndexOrThrow("libro"));
                int bis = exists.getInt(exists.getColumnIndexOrThrow("bis"));
                int mark = exists.getInt(exists.getColumnIndexOrThrow("mark"));

                // An unchanged string means no match, and such verses are left out of the result.
                if (!text.equals(texto)) {
                    ++n;
                    cursor.addRow(new Object[]{id, numero, capitulo, libro, text, bis, mark});
                }
                exists.moveToNext();
            }
            if (n == 0) {
                // When nothing matched, the returned cursor is already closed, and callers receive
                // a closed, empty cursor.
                cursor.close();
            }
        }
        return cursor;
    }

    /**
     * Gets a commentary from the database, if one exists for the given verse.
     * @param bookNumber book number from which you want to search
     * @param chapterNumberFrom chapter number
     * @param verseNumberFrom verse number
     * @return the text of the commentary for the given verse, if one exists
     */
    public String getCommentary(int bookNumber, int chapterNumberFrom, int verseNumberFrom) {
        String dbCom = null;
        // Not every database file has this table. The query runs only when it exists, and only the
        // first matching row is used.
        if (tableExists(database, "comentarios")) {
            Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNumber
                        + " AND chapter_number_from = " + chapterNumberFrom + " AND verse_number_from = "
                        + verseNumberFrom, null);

            if ((cursor != null) && cursor.moveToFirst()) {
                dbCom = utils.convertText(cursor.getString(0), NitongPaano.textMode);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return dbCom;
    }

    /**
     * With a usable file that is already upgraded, readiness is set right away on the calling
     * thread. Otherwise it is set later by UpgradeTask.onPostExecute.
     */
    public void initialize() {
        // Upgrade the database if needed.
        if (checkDatabaseFile() && upgraded) {
            prefs.edit().putBoolean("omacedonPagiis", true).apply();
            NitongPaano.databaseReady = true;
        } else {
            UpgradeTask upgradeTask = new UpgradeTask(this);
            upgradeTask.execute();
        }
    }

    /**
     * Toggles the mark of the verse between no mark (0) and the given colour.
     *
     * @param id     The verse ID number
     * @param colour The color
     * @return A boolean to indicate if the verse is now highlighted.
     */
    public boolean toggleHighlight(String id, int colour) {
        ContentValues values = new ContentValues();
        boolean       hil;
        if (!isVerseHighlighted(id)) {
            // mark stores the colour value itself, and 0 means no highlight.
            values.put("mark", colour);
            hil = true;
        } else {
            values.put("mark", "0");
            hil = false;
        }

        String   whereClause = "_id = ?";
        String[] whereArgs   = new String[]{id};

        try {
            database.beginTransaction();
            database.update("versiculos", values, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return hil;
    }

    public Cursor getHighlightsCursor() {
        Cursor cursor;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        // Any non-zero mark counts as highlighted, whatever its colour.
        cursor = database.query("versiculos", columns, "mark != 0", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getVerse(int numeroBook, int chapter, int verse) {
        Cursor   cursorVerses;
        // versiculos.libro holds the libros _id, so the book number is mapped first.
        int      id      = getBookId(numeroBook);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursorVerses = database.query("versiculos", columns, "libro = " + id + " AND capitulo = " + chapter + " AND " +
                    "numero " + "= " + verse, null, null, null, null);

        // The cursor is left on its first row, or before it when no verse matches. The caller
        // closes it.
        if (cursorVerses != null) {
            cursorVerses.moveToFirst();
        }
        return cursorVerses;
    }
}
