/*
 * Ties one event together: an id, the playlist it plays, the schedule holding its start and end,
 * and the area it belongs to. EventDeserializer builds it from JSON. The PROP_ constants hold the
 * same key strings "id", "playlist", "schedule" and "area" that the deserializer reads, and each
 * static getter only returns its constant.
 */
package online.ixvalin.player.entities;

public class Event {
    private long id;
    private Playlist playlist;
    private Schedule schedule;
    private Area area;

    /**
     * Stores the four values as given; none of them is checked for null.
     */
    public Event(long id, Playlist playlist, Schedule schedule, Area area) {
        this.id = id;
        this.playlist = playlist;
        this.schedule = schedule;
        this.area = area;
    }

    public static final String PROP_ID = "id";

    public static String getPropId() {
        return PROP_ID;
    }

    public static final String PROP_PLAYLIST = "playlist";

    public static String getPropPlaylist() {
        return PROP_PLAYLIST;
    }

    public static final String PROP_SCHEDULE = "schedule";

    public static String getPropSchedule() {
        return PROP_SCHEDULE;
    }

    public static final String PROP_AREA = "area";

    public static String getPropArea() {
        return PROP_AREA;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }
}
