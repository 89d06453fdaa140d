/*
 * Shows a modal dialog where the user reads one verse and writes, updates or deletes the note
 * attached to it. The enum's single instance keeps the open cursor, dialog, database and note id
 * in fields, so each call to showNoteDialog replaces what the previous call left there.
 * showNoteDialog loads the verse row by id, fills the dialog with the book, chapter, decoded verse
 * text and any stored note, and builds an intent for the screen named by the caller. Save and
 * delete write to the database and start that intent. Save, delete and cancel all end in release,
 * which closes the cursor and the dialog.
 */
package app.notes.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bible.tagalog.BibleApp;
import bible.tagalog.DamitBalita;
import bible.tagalog.R;
import bible.tagalog.reader.BookActivity;
import bible.tagalog.reader.ChapterActivity;
import bible.tagalog.reader.MainActivity;
import bible.tagalog.reader.VerseActivity;

import selvera.BibleDatabase;

public enum VerseNoteDialog {
    INSTANCE;

    private Cursor cursor;
    private Dialog dialog;
    private BibleDatabase bibleDatabase;
    /**
     * Set only when an existing note is parsed from the database; starts at 0.
     */
    private int noteId = 0;

    /**
     * Closes the verse cursor and dismisses the dialog, then clears the dialog field so a second
     * call skips that step.
     */
    public void release() {
        if(cursor != null) {
            cursor.close();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * ctx must be an AppCompatActivity or the cast throws. screen picks the activity started
     * after save or delete: 1 book, 2 chapter, 3 verse, anything else main.
     */
    public void showNoteDialog(Context ctx, int id, int screen) {
        Activity activity = (AppCompatActivity) ctx;
        BibleApp bibleApp = BibleApp.getInstance();
        // Uses the app's shared database and opens it only when none is held yet.
        bibleDatabase = bibleApp.database;
        if (bibleDatabase == null) {
            bibleDatabase = bibleApp.openDatabase(ctx);
        }

        // Kept in a field so that the dismiss listener and release can both close it later.
        cursor = bibleDatabase.getVerseById(id);

        dialog = new Dialog(ctx, R.style.NoteDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // The dialog is cancelable, so a back press or the close icon dismisses it without
        // release; this listener still closes the cursor in those cases.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        });

        FrameLayout frame = (FrameLayout) LayoutInflater.from(ctx).inflate(R.layout.dialog_verse_note, null);
        // The minimum height scales inversely with font density: at a scaledDensity of 2.0 it is
        // 3000 / 2.0 = 1500 pixels.
        frame.setMinimumHeight((int) (3000 / ctx.getResources().getDisplayMetrics().scaledDensity));

        String _verse = cursor.getString(cursor.getColumnIndexOrThrow("numero"));
        // The book column is parsed to an int because the name, number and chapter-count lookups
        // take it as an int; chapter and verse stay strings for display.
        int _book = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
        String _chapter = cursor.getString(cursor.getColumnIndexOrThrow("capitulo"));

        String _book_name = bibleDatabase.getBookName(_book);
        // Notes are keyed by this book number, while the intent below carries the raw book value.
        int bookNumber = bibleDatabase.getBookNumber(_book);
        // Verse text is stored encoded and is decoded with the app's text key before it is shown.
        String _text = bibleApp.textUtils.decode(cursor.getString(cursor.getColumnIndexOrThrow("texto")),DamitBalita.textKey);
        String result = bibleDatabase.getNote(bookNumber, Integer.parseInt(_chapter), Integer.parseInt(_verse));
        TextView textText = frame.findViewById(R.id.noteVerseText);
        TextView textVerse = frame.findViewById(R.id.noteVerseNumber);
        TextView textChapter = frame.findViewById(R.id.noteChapter);
        TextView textBook = frame.findViewById(R.id.noteBook);
        final EditText editText = frame.findViewById(R.id.noteEdit);
        TextView ref = frame.findViewById(R.id.noteReference);
        Button saveBtn = frame.findViewById(R.id.ok);
        Button cancelBtn = frame.findViewById(R.id.cancel);
        Button delBtn = frame.findViewById(R.id.delete);
        ImageView close = frame.findViewById(R.id.noteClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });


        // The keyboard shows a Done action instead of a newline key.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        textBook.setText(_book_name);
        textChapter.setText(_chapter + ":");
        textVerse.setText(_verse);
        textText.setText(_text);
        if (result != null) { //If there is already a note for that verse
            // A stored note has the form "text|info|id", and the text may hold pipes itself, so the
            // id is the last field, the date the one before it, and the text everything before them.
            int idPipe = result.lastIndexOf('|');
            // Example: for "hi|there|D|7", idPipe is 10 and datePipe is 8, so the text is
            // "hi|there", the date is "D" and the id is 7.
            int datePipe = result.lastIndexOf('|', idPipe - 1);
            editText.setText(result.substring(0, datePipe));
            String noteReference = bibleApp.textUtils.formatDate(result.substring(datePipe + 1, idPipe));
            noteReference = "(" + noteReference + ")";
            noteId = Integer.parseInt(result.substring(idPipe + 1));
            ref.setText(noteReference);
        } else { //Otherwise hide the note reference
            // With no stored note, the reference line is removed from the layout and the delete
            // button is disabled and greyed.
            ref.setVisibility(View.GONE);
            delBtn.setEnabled(false);
            delBtn.setTextColor(ctx.getResources().getColor(R.color.disabledText));
        }


        dialog.setContentView(frame);
        // The dialog is not shown over an activity that is already finishing.
        if (!activity.isFinishing()) {
            dialog.show();
        }


        // activity to return to, chosen by the calling screen
        Intent intent;
        switch (screen) {
            case 1:
                intent = new Intent(ctx, BookActivity.class);
                break;

            case 2:
                intent = new Intent(ctx, ChapterActivity.class);
                break;

            case 3:
                intent = new Intent(ctx, VerseActivity.class);
                break;

            default:
                intent = new Intent(ctx, MainActivity.class);
                break;
        }

        // These extras give the target activity the book, chapter, chapter count, book name and
        // verse of the note.
        intent.putExtra("Book", _book);
        intent.putExtra("Chap", Integer.parseInt(_chapter));
        intent.putExtra("ChapQuant", bibleDatabase.getChapterCount(_book));
        intent.putExtra("BookName", _book_name);
        intent.putExtra("Ver", Integer.parseInt(_verse));
        // This string value is only the default: save replaces it with 1 and delete replaces it
        // with 2 before starting the activity.
        intent.putExtra("fomkiyXpkdw", "ModalNotes");

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noteTemp = editText.getText().toString().trim();
                // If the trimmed text is blank, nothing is saved and no activity starts, but the
                // dialog still closes below.
                if (!noteTemp.equals("")) {
                    bibleDatabase.saveNote(bookNumber, Integer.parseInt(_chapter), Integer.parseInt(_verse), noteTemp);
                    intent.putExtra("fomkiyXpkdw", 1);
                    // Brings an existing instance of the target activity to the front instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.startActivity(intent);
                }
                editText.setCursorVisible(false);
                release();
            }
        });

        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by the id parsed from the stored note; this button is only enabled when
                // a note was found.
                bibleDatabase.deleteNote(noteId);
                intent.putExtra("fomkiyXpkdw", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(intent);
                editText.setCursorVisible(false);
                release();
            }
        });

        // Closes the dialog without saving or navigating.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setCursorVisible(false);
                release();
            }
        });
    }
}
