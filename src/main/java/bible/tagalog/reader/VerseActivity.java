/*
 * Identical to MainActivity except for screenNumber, so the dialog's restart targets this class.
 */
package bible.tagalog.reader;

/**
 * The chapter screen under the number 3, which the note dialog starts again after a save or
 * delete.
 */
public class VerseActivity extends MainActivity {

    @Override
    protected int screenNumber() {
        return 3;
    }
}
