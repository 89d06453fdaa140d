/*
 * Writes each event to the Android log at warning level, tagged with its category.
 */
package selvera;

import android.content.Context;
import android.util.Log;

public enum DbLogger {
    dandresOfxj;

    public void logEvent(Context context, String category, String action, String label) {
        Log.w(category, action + ": " + label);
    }
}
