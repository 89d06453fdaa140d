/*
 * Exercises the verse note dialog through the real chapter screens under Robolectric. Each test
 * builds a screen on chapter 1 of book 1, taps a row and takes the latest dialog shown. It then
 * checks the dialog's views, the stored note and the intent the screen started. Notes are read and
 * written under book number 10, the number of the book with id 1 that the screens list, so they
 * land on the same verses the dialog edits.
 */
package app.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import bible.tagalog.AppTest;
import bible.tagalog.R;
import bible.tagalog.reader.BookActivity;
import bible.tagalog.reader.ChapterActivity;
import bible.tagalog.reader.MainActivity;
import bible.tagalog.reader.VerseActivity;
import selvera.BibleDatabase;

public class VerseNoteDialogTest extends AppTest {

    /**
     * Replaced on every tapVerse, so started-intent checks always look at the screen built last.
     */
    private MainActivity screen;

    /** Opens the screen on chapter 1 of book 1 and taps the verse at the given row. */
    private Dialog tapVerse(Class<? extends MainActivity> screenClass, int row) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The item id is the adapter's _id for that row, which is the verse id the screen passes
        // to the dialog; rows 0 to 2 are verses 1 to 3.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(Dialog dialog, String note) {
        ((EditText) dialog.findViewById(R.id.noteEdit)).setText(note);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Each helper takes and releases its own hold, so the holder count is left as it was found.
     */
    private static String noteOfVerse(int verse) {
        BibleDatabase database = openDatabase();
        String note = database.getNote(10, 1, verse);
        database.closeDatabase();
        return note;
    }

    private static void saveNoteOfVerse(int verse, String note) {
        BibleDatabase database = openDatabase();
        database.saveNote(10, 1, verse, note);
        database.closeDatabase();
    }

    @Test
    public void opensOnAVerseWithoutANote() {
        Dialog dialog = tapVerse(MainActivity.class, 1);

        assertTrue(dialog.isShowing());
        assertEquals("Genesis", text(dialog, R.id.noteBook));
        assertEquals("1:", text(dialog, R.id.noteChapter));
        assertEquals("2", text(dialog, R.id.noteVerseNumber));
        assertEquals("Maikli ang ikalawang talata.", text(dialog, R.id.noteVerseText));
        assertEquals("", text(dialog, R.id.noteEdit));
        assertEquals(View.GONE, dialog.findViewById(R.id.noteReference).getVisibility());
        Button delete = dialog.findViewById(R.id.delete);
        assertFalse(delete.isEnabled());
        // With nothing to delete, the button is both disabled and drawn in the disabledText
        // colour.
        assertEquals(screen.getResources().getColor(R.color.disabledText), delete.getCurrentTextColor());
    }

    @Test
    public void opensOnAVerseWithItsWholeNoteAndDateEvenWithPipes() {
        // Pipes inside the text must come back whole, even though stored notes use | to separate
        // their fields.
        saveNoteOfVerse(2, "Aking|tala|");

        Dialog dialog = tapVerse(MainActivity.class, 1);

        assertEquals("Aking|tala|", text(dialog, R.id.noteEdit));
        // The date line is the saved timestamp in today's medium date format, wrapped in
        // parentheses.
        assertEquals("(" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()) + ")",
                text(dialog, R.id.noteReference));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.noteReference).getVisibility());
        assertTrue(dialog.findViewById(R.id.delete).isEnabled());
        click(dialog, R.id.delete);
        assertNull(noteOfVerse(2));
    }

    @Test
    public void saveStoresTheNoteAndStartsTheCallersScreen() {
        List<Class<? extends MainActivity>> screens =
                Arrays.asList(MainActivity.class, BookActivity.class, ChapterActivity.class, VerseActivity.class);
        for (Class<? extends MainActivity> caller : screens) {
            // Four screens share three rows: MainActivity and VerseActivity both use row 0, so the
            // later save replaces the earlier note of verse 1.
            int row = screens.indexOf(caller) % 3;
            Dialog dialog = tapVerse(caller, row);
            // Leading and trailing spaces are typed so that the stored prefix proves the text is
            // trimmed before saving.
            type(dialog, "  tala " + caller.getSimpleName() + " ");
            click(dialog, R.id.ok);

            assertFalse(dialog.isShowing());
            assertTrue(noteOfVerse(row + 1).startsWith("tala " + caller.getSimpleName() + "|"));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(caller.getName(), started.getComponent().getClassName());
            // The started intent carries exactly this flag and the chapter's place: book 1,
            // chapter 1, its 2 chapters, the book name and the verse; fomkiyXpkdw is 1 after a
            // save.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
            assertEquals(1, started.getIntExtra("Book", 0));
            assertEquals(1, started.getIntExtra("Chap", 0));
            assertEquals(2, started.getIntExtra("ChapQuant", 0));
            assertEquals("Genesis", started.getStringExtra("BookName"));
            assertEquals(row + 1, started.getIntExtra("Ver", 0));
            assertEquals(1, started.getIntExtra("fomkiyXpkdw", 0));
        }
    }

    @Test
    public void savingAgainUpdatesTheVersesNote() {
        Dialog dialog = tapVerse(MainActivity.class, 0);
        type(dialog, "una");
        click(dialog, R.id.ok);
        dialog = tapVerse(MainActivity.class, 0);
        type(dialog, "pangalawa");
        click(dialog, R.id.ok);

        // Splitting on | works here only because the typed notes contain no pipe; the third field
        // reads 1 after the second save.
        String[] note = noteOfVerse(1).split("\\|");
        assertEquals("pangalawa", note[0]);
        assertEquals("1", note[2]);
    }

    @Test
    public void aBlankNoteStoresAndStartsNothingAndCloses() {
        Dialog dialog = tapVerse(MainActivity.class, 0);
        // Whitespace alone counts as blank: the dialog closes without storing anything or starting
        // a screen.
        type(dialog, "   ");
        click(dialog, R.id.ok);

        assertFalse(dialog.isShowing());
        assertNull(noteOfVerse(1));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheNoteAndStartsTheCallersScreen() {
        saveNoteOfVerse(3, "burahin ito");

        Dialog dialog = tapVerse(ChapterActivity.class, 2);
        click(dialog, R.id.delete);

        assertFalse(dialog.isShowing());
        assertNull(noteOfVerse(3));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("Ver", 0));
        // After a delete fomkiyXpkdw is 2, against 1 after a save.
        assertEquals(2, started.getIntExtra("fomkiyXpkdw", 0));
    }

    @Test
    public void cancelAndCloseShutTheDialogAndChangeNothing() {
        // Each pass builds a new screen, so the started-activity check sees only this button's
        // effect.
        for (int button : new int[]{R.id.cancel, R.id.noteClose}) {
            Dialog dialog = tapVerse(MainActivity.class, 0);
            type(dialog, "hindi itatago");
            click(dialog, button);

            assertFalse(dialog.isShowing());
            assertNull(noteOfVerse(1));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }
}
