/*
 * Reads a Ticker from a JSON object, field by field, starting from defaults of zero, empty strings
 * and a fresh Stripe. Alternative keys feed the same field, and the order of checks sets which one
 * wins. The stripe can be built from url or text fields, or replaced whole by a nested stripe
 * object.
 */
package online.ixvalin.player.entities;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.Utils;

public class TickerDeserializer implements JsonDeserializer<Ticker> {
    private static final String TAG = TickerDeserializer.class.getSimpleName();

    @Override
    public Ticker deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        Dlog.i(TAG, "deserialize", "Deserializing Ticker");
        long DEF_ID = 0L;
        long DEF_PLAYLIST = 0L;
        long DEF_REFRESH = 0L;
        String DEF_COL = "";
        String DEF_BG_COL = "";
        String DEF_BACKGROUND = "";
        String DEF_SPEED = "";
        String DEF_SIZE = "";
        // A new Stripe on each call, so the setContent calls below change only this ticker's
        // stripe.
        Stripe DEF_STRIPE = new Stripe();

        long id = DEF_ID;
        long playlist = DEF_PLAYLIST;
        long refresh = DEF_REFRESH;
        String color = DEF_COL;
        String bgColor = DEF_BG_COL;
        String background = DEF_BACKGROUND;
        Stripe stripe = DEF_STRIPE;
        String speed = DEF_SPEED;
        String size = DEF_SIZE;

        // Gson throws IllegalStateException when the element is not an object, so arrays and
        // primitives are rejected here.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement idElement = jsonObject.get(Ticker.PROP_ID);
        JsonElement playlistElement = jsonObject.get(Ticker.PROP_PLAYLIST);
        JsonElement rssUpdateInterval = jsonObject.get(Ticker.PROP_RSS_UPDATE_INTERVAL);
        JsonElement refreshElement = jsonObject.get(Ticker.PROP_REFRESH);
        JsonElement colorElement = jsonObject.get(Ticker.PROP_COLOR);
        JsonElement bgColorElement = jsonObject.get(Ticker.PROP_BG_COLOR);
        JsonElement backgroundElement = jsonObject.get(Ticker.PROP_BACKGROUND);
        JsonElement urlElement = jsonObject.get("url");
        JsonElement textElement = jsonObject.get("text");
        JsonElement stripeElement = jsonObject.get(Ticker.PROP_STRIPE);
        JsonElement speedElement = jsonObject.get(Ticker.PROP_SPEED);
        JsonElement sizeElement = jsonObject.get(Ticker.PROP_SIZE);


        if (Utils.isNotNull(idElement)) {
            // Gson's getAsLong throws NumberFormatException on a non-numeric string, which aborts
            // the whole ticker.
            id = idElement.getAsLong();
        }
        if (Utils.isNotNull(playlistElement)) {
            playlist = playlistElement.getAsLong();
        }
        // Refresh is set from rss_update_interval first, then refresh overwrites it. For example
        // {"rss_update_interval":300,"refresh":600} gives 600, and only the first key gives 300.
        if (Utils.isNotNull(rssUpdateInterval)) {
            refresh = rssUpdateInterval.getAsLong();
        }
        if (Utils.isNotNull(refreshElement)) {
            refresh = refreshElement.getAsLong();
        }
        if (Utils.isNotNull(colorElement)) {
            color = colorElement.getAsString();
        }
        if (Utils.isNotNull(bgColorElement)) {
            bgColor = bgColorElement.getAsString();
        }
        // An explicit background wins. Otherwise bg_color is used, and with neither the result is
        // the empty string.
        if (Utils.isNotNull(backgroundElement)) {
            background = backgroundElement.getAsString();
        } else {
            background = bgColor;
        }
        // A url makes the stripe an RSS feed, but a text field checked next replaces both content
        // and type. With both keys present the stripe is TEXT.
        if (Utils.isNotNull(urlElement)) {
            stripe.setContent(urlElement.getAsString());
            stripe.setMediaType(MediaType.RSS.getName());
        }
        if (Utils.isNotNull(textElement)) {
            stripe.setContent(textElement.getAsString());
            stripe.setMediaType(MediaType.TEXT.getName());
        }
        // A nested stripe object replaces the whole stripe, dropping anything set from url or
        // text. It is parsed by a plain Gson with no custom adapters.
        if (Utils.isNotNull(stripeElement)) {
            Gson gson = new Gson();
            stripe = gson.fromJson(stripeElement, Stripe.class);
        }
        if (Utils.isNotNull(speedElement)) {
            speed = speedElement.getAsString();
        }
        if (Utils.isNotNull(sizeElement)) {
            size = sizeElement.getAsString();
        }
        return new Ticker(id, playlist, refresh, color, background, stripe, speed, size);
    }
}
