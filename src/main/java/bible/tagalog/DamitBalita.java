package bible.tagalog;

/**
 * Process-wide state shared by the database class and the screens.
 */
public class DamitBalita {

    // Key handed to BibleUtils.decode, loaded from preferences by BibleDatabase.
    public static String textKey;

    // Set once the bundled database has been copied or upgraded.
    public static boolean databaseReady;

    // Counts the retries of BibleDatabase.getDailyVerse.
    public static int dailyVerseAttempts;
}
