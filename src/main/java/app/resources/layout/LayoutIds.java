/*
 * Exposes dialog and item layout resource identifiers as constants assigned at class
 * initialization.
 */
package app.resources.layout;

public final class LayoutIds {

    public static final int dialogLayout;

    public static final int itemLayout;

    static {
        dialogLayout = 2131493054;

        itemLayout = 2131493064;

    }

}
