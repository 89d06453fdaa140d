/*
 * All listing and tapping behaviour comes from MainActivity; only the reported number changes.
 */
package bible.tagalog.reader;

/**
 * The chapter screen under the number 2, which the note dialog starts again after a save or
 * delete.
 */
public class ChapterActivity extends MainActivity {

    @Override
    protected int screenNumber() {
        return 2;
    }
}
