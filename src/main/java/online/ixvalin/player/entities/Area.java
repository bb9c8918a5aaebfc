/*
 * Holds an area's id, name, type string and style map; only the type string has accessors, read
 * through AreaType.
 */
package online.ixvalin.player.entities;

import java.util.HashMap;

public class Area {

    private long id;
    private String name;
    private String areaType;
    private HashMap<String, String> style;

    //GETTERS AND SETTERS

    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String name) {
        this.areaType = name;
    }
}
