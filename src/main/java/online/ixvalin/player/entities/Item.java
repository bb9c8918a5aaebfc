package online.ixvalin.player.entities;

/**
 * A playable entry: a media with a duration and a sequence on a channel. The natural order uses
 * sequence alone, so distinct items with equal sequence compare as 0.
 */
public class Item implements Comparable<Item> {
    private long id;
    /**
     * Taken from the duration key, or from timeout when duration is absent.
     */
    private float duration;
    private long sequence;
    /**
     * Spelled as the "chanel" JSON key and PROP_CHANNEL are.
     */
    private String chanel;
    private Media media;

    /**
     * Instantiates a new Item.
     *
     * @param id       the id
     * @param duration the duration
     * @param sequence the sequence
     * @param chanel   the chanel
     * @param media    the media
     */
    public Item(long id, float duration, long sequence, String chanel, Media media) {
        this.id = id;
        this.duration = duration;
        this.sequence = sequence;
        this.chanel = chanel;
        this.media = media;
    }

    /**
     * Keys read by ItemDeserializer. v_order and timeout serve there as fallbacks for sequence and
     * duration.
     */
    public static final String PROP_DURATION = "duration";

    /**
     * Gets prop duration.
     *
     * @return the prop duration
     */
    public static String getPropDuration() {
        return PROP_DURATION;
    }

    public static final String PROP_V_ORDER = "v_order";

    /**
     * Gets prop v order.
     *
     * @return the prop v order
     */
    public static String getPropVOrder() {
        return PROP_V_ORDER;
    }

    public static final String PROP_SEQUENCE = "sequence";

    /**
     * Gets prop sequence.
     *
     * @return the prop sequence
     */
    public static String getPropSequence() {
        return PROP_SEQUENCE;
    }

    public static final String PROP_CHANNEL = "chanel";

    /**
     * Gets prop channel.
     *
     * @return the prop channel
     */
    public static String getPropChannel() {
        return PROP_CHANNEL;
    }

    public static final String PROP_MEDIA = "media";

    /**
     * Gets prop media.
     *
     * @return the prop media
     */
    public static String getPropMedia() {
        return PROP_MEDIA;
    }

    public static final String PROP_TIMEOUT = "timeout";

    /**
     * Gets prop timeout.
     *
     * @return the prop timeout
     */
    public static String getPropTimeout() {
        return PROP_TIMEOUT;
    }

    /**
     * Lower-case "url" on items. EventDeserializer reads an upper-case "URL" on events.
     */
    public static final String PROP_URL = "url";

    /**
     * Gets prop url.
     *
     * @return the prop url
     */
    public static String getPropUrl() {
        return PROP_URL;
    }

    public static final String PROP_MEDIA_TYPE = "mediaType";

    /**
     * Gets prop media type.
     *
     * @return the prop media type
     */
    public static String getPropMediaType() {
        return PROP_MEDIA_TYPE;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets duration.
     *
     * @return the duration
     */
    public float getDuration() {
        return duration;
    }

    /**
     * Sets duration.
     *
     * @param duration the duration
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Gets sequence.
     *
     * @return the sequence
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * Sets sequence.
     *
     * @param sequence the sequence
     */
    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * Gets chanel.
     *
     * @return the chanel
     */
    public String getChanel() {
        return chanel;
    }

    /**
     * Sets chanel.
     *
     * @param chanel the chanel
     */
    public void setChanel(String chanel) {
        this.chanel = chanel;
    }

    /**
     * Gets media.
     *
     * @return the media
     */
    public Media getMedia() {
        return media;
    }

    /**
     * Sets media.
     *
     * @param media the media
     */
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Long.compare cannot overflow as subtracting longs could. For example, sequence 3 against 7
     * gives a negative result.
     */
    @Override
    public int compareTo(Item item) {
        return Long.compare(sequence, item.sequence);
    }
}
