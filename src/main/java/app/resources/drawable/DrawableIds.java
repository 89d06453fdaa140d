/*
 * Exposes icon and image drawable resource identifiers as constants assigned in a static
 * initializer.
 */
package app.resources.drawable;

public final class DrawableIds {

    public static final int iconDrawable;

    public static final int imageDrawable;

    static {
        iconDrawable = 2131296809;

        imageDrawable = 2131296946;

    }

}
