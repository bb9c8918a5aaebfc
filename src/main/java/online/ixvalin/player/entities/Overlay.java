/*
 * Holds one playlist overlay: its content, a URL and a type string. The type string is resolved
 * through OverlayType to answer whether the overlay is an image or a widget. A static HTML
 * template, shared by every instance, gives the page used to show an image.
 */
package online.ixvalin.player.entities;

public class Overlay {
    /**
     * The template is a format string. Each doubled percent sign becomes a single one and the %s
     * becomes the img source once it goes through String.format. The CSS moves the body's top-left
     * corner to the viewport centre and shifts it back by half its size, so the image stays
     * centred and never taller than the screen.
     */
    public static String IMAGE_TEMPLATE = "<html><head>" +
            "<style>" +  // CSS Reset
            "* {padding: 0;" +
            "margin: 0;}" +
            "body {position: absolute;" +
            "top: 50%%;" +
            "left: 50%%;" +
            "margin-right: -50%%;" +
            "transform: translate(-50%%, -50%%)}" +
            ".container {display: grid;" +
            "height: 100%%;}" +
            "img {max-width: 100%%;" +
            "max-height: 100vh;}" +
            "</style>" +
            "</head><body>" +
            "<div class=\"container\"><img src=\"%s\"/></div>" +
            "</body></html>";
    private final String overlay;  // content for overlay
    private final String url;
    private final String overlayType;

    public Overlay(String overlay, String url, String overlayType) {
        this.overlay = overlay;
        this.url = url;
        this.overlayType = overlayType;
    }

    public static String getImageTemplate() {
        return IMAGE_TEMPLATE;
    }

    public String getOverlay() {
        return overlay;
    }

    public String getUrl() {
        return url;
    }

    public String getOverlayType() {
        return overlayType;
    }

    /**
     * Replaces the template for all overlays, since the field is static; a new template should
     * keep exactly one %s for the image source.
     */
    public static void setImageTemplate(String imageTemplate) {
        IMAGE_TEMPLATE = imageTemplate;
    }

    public boolean isImage() {
        // An unknown or null type string resolves to null, which logs a warning and yields false
        // here and in isWidget.
        return OverlayType.isImageOverlayType(getOverlayType());
    }

    public boolean isWidget() {
        return OverlayType.isWidgetOverlayType(getOverlayType());
    }
}
