package online.ixvalin.player.entities;

/**
 * The text of a ticker: plain text, or the URL of an RSS feed, as its media type tells.
 */
public class Stripe {
    private String content;
    private String mediaType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isText() {
        return MediaType.isTextMediaType(mediaType);
    }

    public boolean isRss() {
        return MediaType.isRssMediaType(mediaType);
    }
}
