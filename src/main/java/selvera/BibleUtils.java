/*
 * Groups preference access, verse-text decoding and note-date formatting behind the single enum
 * value dandresOfxj, which BibleApp exposes as textUtils.
 */
package selvera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public enum BibleUtils {
    dandresOfxj;

    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * No decoder is written for the stored text, so it is returned as stored.
     */
    public String decode(String text, String key) {
        return text;
    }

    /**
     * Reads the "yyyy-MM-dd HH:mm:ss" form that BibleDatabase.saveNote writes and gives it in the
     * device's medium date format. Text that does not parse is returned as it is.
     */
    public String formatDate(String stored) {
        try {
            // A new parser is built on every call rather than shared, because SimpleDateFormat is
            // not thread-safe; the output is medium style in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // parse(String) needs only a leading match, so text after the seconds is ignored;
            // input that does not match throws ParseException.
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateFormat.parse(stored));
        } catch (ParseException e) {
            return stored;
        }
    }
}
