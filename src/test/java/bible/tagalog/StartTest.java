/*
 * Checks both ways the app starts. From no file, the bundled database is copied, preferences are
 * set and MainActivity lists Genesis 1 once ready. From a present, upgraded file, readiness is
 * immediate and existing notes survive.
 */
package bible.tagalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import bible.tagalog.reader.MainActivity;
import selvera.BibleDatabase;
import selvera.BibleUtils;

public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesTheDatabaseAndMainActivityListsChapterOneOfBookOne() throws Exception {
        // The base class has already prepared a copy, so it is forgotten and deleted to reproduce
        // a first install.
        forgetDatabase();
        deleteDatabaseFiles();
        BibleApp.getInstance().onCreate();
        // Built before readiness is awaited, so the screen goes through its 100 ms polling path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        awaitReady();
        // Advances the main looper's clock past the pending retry, so showChapter runs once more
        // and builds the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(DB_FILE.isFile());
        SharedPreferences prefs = BibleUtils.dandresOfxj.getPreferences(BibleApp.getInstance());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(prefs.getBoolean("ctagaibMagusi", false));
        assertEquals(3, prefs.getInt("bookTotal", 0));

        assertEquals("Genesis 1", activity.getTitle().toString());
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("3", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Liwanag at dilim sa ikatlong talata.",
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void startWithTheFilePresentAndUpgradedIsReadyAtOnceWithoutCopying() throws Exception {
        BibleDatabase database = openDatabase();
        database.saveNote(10, 1, 1, "kept");
        database.closeDatabase();

        forgetDatabase();
        BibleApp.getInstance().onCreate();

        // No awaitReady here: the flag must already be set right after onCreate.
        assertTrue(DamitBalita.databaseReady);
        assertNotNull(openDatabase().getNote(10, 1, 1));
    }
}
