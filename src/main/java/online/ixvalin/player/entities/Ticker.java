/*
 * Settings for one scrolling stripe, filled by TickerDeserializer. It holds a numeric playlist id,
 * a refresh interval, colours, a Stripe with the content, and speed and size strings kept as
 * given.
 */
package online.ixvalin.player.entities;

public class Ticker {
    public static final String PROP_ID = "id";
    public static final String PROP_PLAYLIST = "playlist";
    public static final String PROP_REFRESH = "refresh";
    /**
     * This key and PROP_REFRESH both fill the refresh field; the deserializer lets PROP_REFRESH
     * win.
     */
    public static final String PROP_RSS_UPDATE_INTERVAL = "rss_update_interval";
    public static final String PROP_COLOR = "color";
    /**
     * Background colour may come under this key or PROP_BACKGROUND; only the resolved value is
     * stored, in background.
     */
    public static final String PROP_BG_COLOR = "bg_color";
    public static final String PROP_BACKGROUND = "background";
    public static final String PROP_STRIPE = "stripe";
    public static final String PROP_SPEED = "speed";
    public static final String PROP_SIZE = "size";
    /**
     * 900000 ms is 15 minutes.
     */
    public static final long DEF_REFRESH_MS = 900000L;

    private long id;
    /**
     * The playlist's numeric id, not a Playlist object.
     */
    private long playlist;
    private long refresh;
    private String color;
    private String background;
    private Stripe stripe;
    private String speed;
    private String size;

    /**
     * Arguments follow field order; refresh is a plain long and this class does no unit
     * conversion.
     */
    public Ticker(long id, long playlist, long refresh, String color, String background, Stripe stripe, String speed, String size) {
        this.id = id;
        this.playlist = playlist;
        this.refresh = refresh;
        this.color = color;
        this.background = background;
        this.stripe = stripe;
        this.speed = speed;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPlaylist() {
        return playlist;
    }

    public void setPlaylist(long playlist) {
        this.playlist = playlist;
    }

    public long getRefresh() {
        return refresh;
    }

    public void setRefresh(long refresh) {
        this.refresh = refresh;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public Stripe getStripe() {
        return stripe;
    }

    public void setStripe(Stripe stripe) {
        this.stripe = stripe;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
