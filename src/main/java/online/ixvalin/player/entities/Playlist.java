/*
 * Playlist model holding an id, a name, a description, an array of items, a set of tickers and an
 * optional overlay. Its public key constants name the JSON keys other classes look for.
 */
package online.ixvalin.player.entities;

import java.util.HashSet;
import java.util.Set;

public class Playlist {
    public static final String PROP_STRIPE = "stripe";
    public static final String PROP_RSS = "rss";
    public static final String PROP_OVERLAY = "overlay";
    /**
     * ScenarioDeserializer treats an object carrying this key, or PROP_URL, as one whole event
     * instead of a full scenario.
     */
    public static final String PROP_ITEMS = "playList";
    public static final String PROP_URL = "URL";

    private long id;
    private String name;
    private String description;
    /**
     * Starts as an empty array and an empty set, so a playlist built without setters has no items
     * or stripes, not nulls; overlay stays null until set.
     */
    private Item[] medias = new Item[0];
    private Set<Ticker> stripes = new HashSet<>();
    private Overlay overlay;

    public static String getPropStripe() {
        return PROP_STRIPE;
    }

    public static String getPropRss() {
        return PROP_RSS;
    }

    public static String getPropOverlay() {
        return PROP_OVERLAY;
    }

    public static String getPropItems() {
        return PROP_ITEMS;
    }

    public static String getPropUrl() {
        return PROP_URL;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Item[] getMedias() {
        // Returns the stored array itself, so changes made through it reach this playlist;
        // getStripes does the same with its set.
        return medias;
    }

    public void setMedias(Item[] medias) {
        this.medias = medias;
    }

    public Set<Ticker> getStripes() {
        return stripes;
    }

    public void setStripes(Set<Ticker> stripes) {
        this.stripes = stripes;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }
}
