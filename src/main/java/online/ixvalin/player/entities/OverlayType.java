/*
 * Maps the type strings found in overlay data to enum constants and answers image-or-widget
 * questions from a raw string. Unknown names are logged and resolved to null, so the helpers
 * return false and never throw.
 */
package online.ixvalin.player.entities;

import online.ixvalin.player.utils.Dlog;

public enum OverlayType {
    IMAGE("image"),
    OVERLAY("overlay"), // widget
    ;
    private static final String TAG = OverlayType.class.getSimpleName();
    private String name;

    OverlayType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static OverlayType getOverlayType(final String name) {
        // Linear, case-sensitive search; a null name matches nothing because the constant's name
        // is the receiver of equals.
        for (OverlayType overlayType : OverlayType.values()) {
            if (overlayType.getName().equals(name)) {
                return overlayType;
            }
        }
        Dlog.w(TAG, "getOverlayType", "Unable to find overlay type '" + name + "'");
        return null;
    }

    public static boolean isImageOverlayType(final String name) {
        return OverlayType.getOverlayType(name) == IMAGE;
    }

    public static boolean isWidgetOverlayType(final String name) {
        return OverlayType.getOverlayType(name) == OVERLAY;
    }
}
