/*
 * Only screenNumber differs from MainActivity, so the dialog can reopen this exact class.
 */
package bible.tagalog.reader;

/**
 * The chapter screen under the number 1, which the note dialog starts again after a save or
 * delete.
 */
public class BookActivity extends MainActivity {

    @Override
    protected int screenNumber() {
        return 1;
    }
}
