/*
 * Waits for the background preparation, then takes one database hold and fills a two-line list
 * from a cursor over the chapter's verses. A tapped row hands its verse id and this screen's
 * number to VerseNoteDialog. The hold taken in showChapter is released in onDestroy, and
 * subclasses change only screenNumber.
 */
package bible.tagalog.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.notes.ui.VerseNoteDialog;
import bible.tagalog.BibleApp;
import bible.tagalog.DamitBalita;
import selvera.BibleDatabase;

/**
 * Lists the verses of the chapter Book/Chap of its intent (chapter 1 of book 1 when none is given);
 * a tap on a verse opens its note dialog.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Main-thread handler for the readiness retries; onDestroy clears it so no retry runs on a
     * destroyed screen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null while the screen is still waiting, which is why onDestroy checks it before
     * closing.
     */
    private BibleDatabase database;

    /**
     * The number VerseNoteDialog uses to start this screen again after a save or delete.
     */
    protected int screenNumber() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showChapter();
    }

    // The database is prepared in the background at start, so wait until it is ready.
    private void showChapter() {
        if (!DamitBalita.databaseReady) {
            // Polls every 100 ms, re-reading the flag each time, so the chapter appears on the
            // first pass after preparation ends.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showChapter();
                }
            }, 100);
            return;
        }
        database = BibleApp.getInstance().openDatabase(this);
        int book = getIntent().getIntExtra("Book", 1);
        int chapter = getIntent().getIntExtra("Chap", 1);
        setTitle(database.getBookName(book) + " " + chapter);

        ListView list = new ListView(this);
        // CursorAdapter needs an _id column in the cursor, and that _id becomes the id given to
        // onItemClick; flags 0 registers no content observer.
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                database.getChapterVerses(book, chapter), new String[]{"numero", "texto"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the verse's _id, cast to int for the dialog.
                VerseNoteDialog.INSTANCE.showNoteDialog(MainActivity.this, (int) id, screenNumber());
            }
        });
        setContentView(list);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (database != null) {
            database.closeDatabase();
        }
        super.onDestroy();
    }
}
