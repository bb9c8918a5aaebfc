/*
 * Maps the area type strings "base" and "overlay" to constants, matching case-sensitively; an
 * unknown or null name gives null after a call to Dlog.w.
 */
package online.ixvalin.player.entities;

import online.ixvalin.player.utils.Dlog;

public enum AreaType {

    //Area types
    BASE("base"),
    OVERLAY("overlay");

    private static final String TAG = AreaType.class.getSimpleName();

    private String name;

    //constructor
    AreaType(final String name) {
        this.name = name;
    }

    public static AreaType getAreaType(final String name) {
        for (AreaType areaType : values())
            if (areaType.getName().equals(name)) return areaType;
        Dlog.w(TAG, "getAreaType", "Unable to find area type '" + name + "'");
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * A null area, or one whose type string matches no constant, gives null, so isBaseAreaType
     * returns false for it.
     */
    public static AreaType getAreaType(final Area area) {
        return (area == null) ? null : getAreaType(area.getAreaType());
    }

    public static boolean isBaseAreaType(final Area area) {
        return (getAreaType(area) == BASE);
    }
}
