/*
 * Maps the media type strings an Item carries to constants and groups them: web (WEB_PAGE, STREAM,
 * HTML), downloadable (VIDEO, AUDIO, IMAGE) and static (IMAGE, WEB_PAGE, STREAM, HTML). Lookups
 * match names case-sensitively and return null after a call to Dlog.w for unknown names. Every
 * Item-based check then gives false for a null item, a null media or an unknown type.
 */
package online.ixvalin.player.entities;

import online.ixvalin.player.utils.Dlog;

/**
 * The enum Media type.
 */
public enum MediaType {

    IMAGE("image"),
    VIDEO("video"),
    STREAM("stream"),
    /**
     * The name is camel case, so "webpage" or "web_page" match nothing.
     */
    WEB_PAGE("webPage"),
    AUDIO("audio"),
    HTML("html"),
    TEXT("text"),
    RSS("rss");

    private static final String TAG = MediaType.class.getSimpleName();

    private String name;

    MediaType(final String name) {
        this.name = name;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets media type.
     *
     * @param name the name
     * @return the media type
     */
    public static MediaType getMediaType(final String name) {
        // Linear scan with String.equals; a null name matches no constant and ends in the Dlog.w
        // call and null.
        for (MediaType mediaType : values())
            if (mediaType.getName().equals(name)) return mediaType;
        Dlog.w(TAG, "getMediaType", "Unable to find media type '" + name + "'");
        return null;
    }

    public static MediaType getMediaType(final Item item) {
        if (item == null) return null;
        final Media media = item.getMedia();
        return (media != null) ? getMediaType(media.getMediaType()) : null;
    }

    public static boolean isWebMediaType(final Item item) {
        final MediaType mediaType = getMediaType(item);
        return (mediaType == WEB_PAGE || mediaType == STREAM || mediaType == HTML);
    }

    public static boolean isImageMediaType(final Item item) {
        return (getMediaType(item) == IMAGE);
    }

    public static boolean isHtmlMediaType(final Item item) {
        return (getMediaType(item) == HTML);
    }

    public static boolean isDownloadableMediaType(final Item item) {
        final MediaType mediaType = getMediaType(item);
        return (mediaType == VIDEO || mediaType == AUDIO || mediaType == IMAGE);
    }

    /**
     * Takes the enum rather than an Item; IMAGE is both static and downloadable, while VIDEO,
     * AUDIO, TEXT and RSS are not static.
     */
    public static boolean isStaticMediaType(final MediaType mediaType) {
        return (mediaType== IMAGE || mediaType== WEB_PAGE || mediaType== STREAM || mediaType== HTML);
    }

    /**
     * TEXT and RSS are tested from the raw string, since no Item-based check covers them.
     */
    public static boolean isRssMediaType(final String mediaType) {
        return (getMediaType(mediaType) == RSS);
    }

    public static boolean isTextMediaType(final String mediaType) {
        return (getMediaType(mediaType) == TEXT);
    }

}
