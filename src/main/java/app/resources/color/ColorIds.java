/*
 * Exposes one accent color resource identifier as a constant set at class initialization.
 */
package app.resources.color;

public final class ColorIds {

    public static final int accentColor;

    static {
        accentColor = 2131100313;

    }

}
