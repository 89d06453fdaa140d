/*
 * Exposes one title string resource identifier as a constant set at class initialization.
 */
package app.resources.string;

public final class StringIds {

    public static final int titleString;

    static {
        titleString = 2131886447;

    }

}
