/*
 * Tests BibleDatabase against the bundled sample: three books with ids 1 to 3 and numbers 10, 20
 * and 30. It covers notes, search, bookmarks, marks, cached lookups, the daily verse and
 * connection counting. Each test holds one connection from @Before to @After. Tests that restart
 * or move the file drop that hold first and take a new one, so the counts stay balanced.
 */
package selvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bible.tagalog.AppTest;
import bible.tagalog.BibleApp;

public class BibleDatabaseTest extends AppTest {

    private BibleDatabase database;

    @Before
    public void open() {
        database = openDatabase();
    }

    @After
    public void release() {
        database.closeDatabase();
    }

    private static SharedPreferences prefs() {
        return BibleUtils.dandresOfxj.getPreferences(BibleApp.getInstance());
    }

    /**
     * Opens its own read-only connection so the result reflects the file itself, and returns the
     * first column of the first row.
     */
    private static long count(String sql) {
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB_FILE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = file.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            file.close();
        }
    }

    /**
     * Consumes and closes the cursor, so a test that needs the same rows again must query again.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void upgradeOfAPresentFileAddsTheBlessTable() throws Exception {
        database.closeDatabase();
        // Removing the table and clearing isUpgraded makes the next start take the upgrade path on
        // a present file.
        execOnFile("DROP TABLE bless");
        prefs().edit().putBoolean("isUpgraded", false).commit();

        restart();

        assertTrue(prefs().getBoolean("isUpgraded", false));
        // The upgrade refills bless with four unsent rows, one of them book 20, chapter 1, verse
        // '2'.
        assertEquals(4, count("SELECT count(*) FROM bless WHERE sent = 0"));
        assertEquals(1, count("SELECT count(*) FROM bless WHERE book = 20 AND chapter = 1 AND verse = '2'"));
        database = openDatabase();
    }

    @Test
    public void aFileThatDoesNotOpenIsReplacedByTheBundledCopy() throws Exception {
        database.closeDatabase();
        deleteDatabaseFiles();
        try (FileOutputStream out = new FileOutputStream(DB_FILE)) {
            // Plain text instead of SQLite data, so the file cannot be opened as a database and
            // preparation must fall back to the bundled copy.
            out.write("not a database, only text that is long enough to be read as a header".getBytes());
        }

        restart();

        database = openDatabase();
        assertEquals(3, database.getBookCount());
    }

    @Test
    public void notesListEachNoteWithItsVerseAndDate() {
        database.saveNote(10, 1, 2, "una");
        // This note is keyed by book number 20, yet its row reports libro 2 (the book id) and _id
        // 8 (the verse id).
        database.saveNote(20, 2, 1, "pangalawa");

        Cursor notes = database.getNotes();

        assertEquals(2, notes.getCount());
        // The last row is the later note here; its date column holds the saved time, formatted and
        // bracketed.
        notes.moveToLast();
        assertEquals(8, notes.getInt(notes.getColumnIndexOrThrow("_id")));
        assertEquals(1, notes.getInt(notes.getColumnIndexOrThrow("numero")));
        assertEquals(2, notes.getInt(notes.getColumnIndexOrThrow("capitulo")));
        assertEquals(2, notes.getInt(notes.getColumnIndexOrThrow("libro")));
        assertEquals("Natapos ang paglalakbay.", notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("pangalawa", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertEquals("(" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()) + ")",
                notes.getString(notes.getColumnIndexOrThrow("date")));
    }

    @Test
    public void searchKeepsOnlyMatchingVersesAndWrapsEachMatchInTheColours() {
        // Matching ignores case: LIWANAG finds verses 1 and 3.
        Cursor found = database.searchVerses(1, 1, "LIWANAG");

        assertEquals(List.of("1", "3"), column(found, "numero"));
        found = database.searchVerses(1, 1, "LIWANAG");
        found.moveToLast();
        // The matched text keeps its original case inside the highlight tags, and the rest of the
        // verse is unchanged.
        assertEquals("<span style='background-color: #fff176'><font color='#b71c1c'>Liwanag</font></span>"
                + " at dilim sa ikatlong talata.", found.getString(found.getColumnIndexOrThrow("texto")));

        // The dot is part of the search term, so only verse 1, whose text ends in liwanag followed
        // by a period, matches.
        assertEquals(List.of("1"), column(database.searchVerses(1, 1, "liwanag."), "numero"));

        Cursor none = database.searchVerses(1, 1, "wala");
        // With no match, the returned cursor is already closed and reports 0 rows.
        assertTrue(none.isClosed());
        assertEquals(0, none.getCount());
    }

    @Test
    public void bookmarksToggleAndList() {
        // toggleBookmark returns true when it adds the verse and false when it removes it; verse
        // ids are passed as strings.
        assertTrue(database.toggleBookmark("2"));
        assertTrue(database.isVerseBookmarked("2"));
        assertFalse(database.isVerseBookmarked("3"));
        assertEquals(List.of("2"), column(database.getBookmarkedVerses(), "_id"));

        assertFalse(database.toggleBookmark("2"));
        assertFalse(database.isVerseBookmarked("2"));
        assertEquals(0, database.getBookmarkedVerses().getCount());
    }

    @Test
    public void marksToggleAndList() {
        // toggleMark behaves like toggleBookmark, and a second argument of either 1 or 2 counts as
        // marked.
        assertTrue(database.toggleMark("5", 1));
        assertTrue(database.isVerseMarked("5"));
        assertFalse(database.isVerseMarked("4"));
        assertEquals(List.of("5"), column(database.getMarkedVerses(), "_id"));

        assertFalse(database.toggleMark("5", 1));
        assertFalse(database.isVerseMarked("5"));
        assertEquals(0, database.getMarkedVerses().getCount());

        assertTrue(database.toggleMark("2", 2));
        assertTrue(database.isVerseMarked("2"));
        assertEquals(List.of("2"), column(database.getMarkedVerses(), "_id"));
        assertFalse(database.toggleMark("2", 2));
        assertEquals(0, database.getMarkedVerses().getCount());
    }

    @Test
    public void booksAndChapters() {
        // queryBooks(1, 2) yields the books with ids 1 and 2 in order. Ids 1 to 3 map to numbers
        // 10, 20 and 30, and the books have 2, 2 and 1 chapters.
        assertEquals(List.of("Genesis", "Exodo"), column(database.queryBooks(1, 2), "nombre"));
        assertEquals(3, database.getBookCount());
        assertEquals("Exodo", database.getBookName(2));
        assertEquals("Levitico", database.getBookNameByNumber(30));
        assertEquals(2, database.getBookId(20));
        assertEquals(30, database.getBookNumber(3));
        assertEquals(List.of("1", "2"), column(database.getChapters(1), "capitulo"));
        assertEquals(2, database.getChapterCount(2));
        assertEquals(1, database.getChapterCount(3));
    }

    @Test
    public void bookLookupsAreServedFromPreferencesOnceCached() {
        // These values differ from the file, so each expected result proves the lookup read the
        // preference key before querying.
        prefs().edit().putString("fpagibigGalit_1", "Aklat A").putString("ynanaiKapuwa_10", "Aklat B")
                .putInt("dlarawanMakat_10", 3).putInt("ypagidKabata_1", 30).putInt("xnatapIpahaya_1", 9).commit();

        assertEquals("Aklat A", database.getBookName(1));
        assertEquals("Aklat B", database.getBookNameByNumber(10));
        assertEquals(3, database.getBookId(10));
        assertEquals(30, database.getBookNumber(1));
        assertEquals(9, database.getChapterCount(1));
    }

    @Test
    public void unknownBooksGiveNoNameAndNoId() {
        assertNull(database.getBookName(9));
        assertEquals(0, database.getBookId(90));
        // A miss returns null or 0 and leaves no cached entry for number 90.
        assertFalse(prefs().contains("dlarawanMakat_90"));
    }

    @Test
    public void verses() {
        assertEquals(List.of("Simula ng ikalawang aklat.", "Ang daan ay mahaba."),
                column(database.getChapterVerses(2, 1), "texto"));

        // getVerse takes book number 20 and returns a cursor already positioned on its row.
        Cursor verse = database.getVerse(20, 1, 2);
        assertEquals("Ang daan ay mahaba.", verse.getString(verse.getColumnIndexOrThrow("texto")));
        verse.close();

        // Verse id 4 is the first verse of chapter 2 of book 1.
        verse = database.getVerseById(4);
        assertEquals(1, verse.getInt(verse.getColumnIndexOrThrow("libro")));
        assertEquals(2, verse.getInt(verse.getColumnIndexOrThrow("capitulo")));
        assertEquals(1, verse.getInt(verse.getColumnIndexOrThrow("numero")));
        verse.close();
    }

    @Test
    public void subheadingAndCommentOfAVerse() {
        // Subheadings and comments are looked up by book number; a verse without one gives null.
        assertEquals("Ang Simula", database.getSubheading(10, 1, 1));
        assertNull(database.getSubheading(10, 1, 2));
        assertEquals("Isang maikling paliwanag.", database.getComment(10, 1, 1));
        assertNull(database.getComment(10, 1, 2));
    }

    @Test
    public void aMissingSubheadingTableIsMadeAndAMissingCommentTableGivesNone() {
        execOnFile("DROP TABLE cabezales");
        execOnFile("DROP TABLE comentarios");

        // The tables are dropped through a separate connection while this test still holds one;
        // getSubheading recreates an empty cabezales table, while getComment only returns null.
        assertNull(database.getSubheading(10, 1, 1));
        assertEquals(0, count("SELECT count(*) FROM cabezales"));
        assertNull(database.getComment(10, 1, 1));
    }

    @Test
    public void dailyVerseGivesEachBlessRowOnceBeforeAnyRepeats() {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Each call returns book id, chapter, verse, book name and text; four calls over four
            // unsent rows must never repeat one.
            ArrayList<String> verse = database.getDailyVerse();
            assertEquals(5, verse.size());
            seen.add(String.join("|", verse));
        }

        assertEquals(Set.of(
                "1|1|1|Genesis|Sa unang talata ay may liwanag.",
                "2|1|2|Genesis|Ikalawang talata ng ikalawang kabanata.",
                "2|2|1|Exodo|Ang daan ay mahaba.",
                "1|3|1|Levitico|Ang ikatlong aklat ay nagsisimula."), seen);
        // Every row handed out is marked as sent.
        assertEquals(4, count("SELECT count(*) FROM bless WHERE sent = 1"));
    }

    @Test
    public void theConnectionClosesOnlyWhenTheLastHolderLetsGo() {
        // A second hold plus one close keeps the connection open; the next close drops the last
        // holder.
        database.openDatabase();
        database.closeDatabase();
        assertTrue(database.isOpen());

        database.closeDatabase();
        assertFalse(database.isOpen());
        File moved = new File(DB_FILE.getPath() + ".moved");
        assertTrue(DB_FILE.renameTo(moved));
        // With the file moved away, opening leaves the connection closed; once the file is
        // restored, the next open succeeds.
        database.openDatabase();
        assertFalse(database.isOpen());
        assertTrue(moved.renameTo(DB_FILE));
        database.openDatabase();
        assertTrue(database.isOpen());
    }
}
