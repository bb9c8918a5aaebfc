/*
 * Downloads an RSS feed with Jsoup and flattens its items into one display string, with each item
 * written as a bold title followed by its description as plain text. Items are separated by a
 * bullet with a space on each side. A failed download or selector error is logged and the method
 * returns whatever text was built before the failure, so callers always get a string.
 */
package online.ixvalin.player.utils;

import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RssFeedParser {

    //region Publics
    public static String parseRss(final String address) {
        final StringBuilder rss = new StringBuilder();
        try {
            // An invalid address skips the fetch entirely and yields an empty string.
            if (URLUtil.isValidUrl(address)) {
                // Jsoup stops reading the body after 250 KB, so a larger feed is parsed only up to
                // that limit.
                final Document document = Jsoup
                        .connect(address)
                        .maxBodySize(RSS_BODY_SIZE_LIMIT)
                        .get();
                final Elements items = document.select(ITEM_CSS_QUERY);
                int itemsCounter = 0;
                for (final Element item : items) {
                    final Element title = item.select(TAG_TITLE).first();
                    final Element desc = item.select(TAG_DESC).first();
                    // The counter is checked before it is incremented, so the first item gets no
                    // delimiter, and three items produce "A • B • C".
                    if (itemsCounter++ > 0)
                        rss.append(" ").append(DELIMITER).append(" ");
                    // Title text is parsed a second time so that HTML held as escaped text in the
                    // feed is reduced to plain text, while the added <b> tags stay as markup for
                    // the caller to render.
                    if (title != null)
                        rss
                                .append("<b>")
                                .append(Jsoup.parse(title.text()).text())
                                .append("</b>");
                    if (desc != null)
                        rss
                                .append(title != null ? " " : "")
                                .append(Jsoup.parse(desc.text()).text());
                }
                Dlog.i(TAG, "parseRss", "RSS feed\nItems: " + itemsCounter + "\nLength: " + rss.length());
            } else Log.d(TAG, "RSS: [" + address + "]");
        } catch (IOException ex) {
            Dlog.e(TAG, "parseRss", "Unable to obtain connection to given URL [" + address + "]", ex);
        } catch (Selector.SelectorParseException ex) {
            Dlog.e(TAG, "parseRss", "Unable to parse RSS feed with given address [" + address + "]", ex);
        }
        return rss.toString();
    }
    //endregion

    //region Constants
    private static final String TAG = RssFeedParser.class.getSimpleName();

    private static final int RSS_BODY_SIZE_LIMIT = 250 * 1024;

    // A descendant selector, so it matches item elements at any depth under rss and channel.
    private static final String ITEM_CSS_QUERY = "rss channel item";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DESC = "description";

    private static final String DELIMITER = "\u2022"; //Bullet
    //endregion

}
