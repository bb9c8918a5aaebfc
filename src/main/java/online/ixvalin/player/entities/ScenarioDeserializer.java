/*
 * Builds a Scenario from either of two JSON shapes. An array is read as a time followed by events.
 * An object is read key by key, and any missing key keeps its default. A private Gson parses dates
 * with ServerTimeTypeAdapter and events with EventDeserializer, and the passed context is not
 * used.
 */
package online.ixvalin.player.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.Utils;

public class ScenarioDeserializer implements JsonDeserializer<Scenario> {
    private static final String TAG = ScenarioDeserializer.class.getSimpleName();

    @Override
    public Scenario deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        Dlog.i(TAG, "deserialize", "Deserializing Scenario");
        final long DEF_DELTA = 0L;
        // The default time is taken when this method is called, so a scenario with no time gets
        // the current moment.
        final Date DEF_TIME = new Date();
        final Event[] DEF_EVENTS = new Event[0];
        // Sync defaults to 1 while delta defaults to 0; input that is neither an array nor an
        // object returns these defaults unchanged.
        final int DEF_SYNC = 1;
        long delta = DEF_DELTA;
        Date time = DEF_TIME;
        Event[] events = DEF_EVENTS;
        int sync = DEF_SYNC;

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ServerTimeTypeAdapter())
                .registerTypeAdapter(Event.class, new EventDeserializer())
                .create();

        if (json.isJsonArray()) {
            JsonArray jsonArray = json.getAsJsonArray();
            if (jsonArray.size() > 0) {
                // Removing the first element changes the caller's array; what is left is parsed as
                // the events. For example [t, e1, e2] gives time t and events [e1, e2], and [t]
                // alone gives an empty event array.
                JsonElement dateTimeElement = jsonArray.remove(0);
                time = gson.fromJson(dateTimeElement, Date.class);
                events = gson.fromJson(jsonArray, Event[].class);
            } else {
                Dlog.i(TAG, "deserialize", "Scenario has no events");
            }
        }

        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement timeElement = jsonObject.get(Scenario.PROP_TIME);
            JsonElement deltaElement = jsonObject.get(Scenario.PROP_DELTA);
            JsonElement urlElement = jsonObject.get(Playlist.PROP_URL);
            JsonElement playlistElement = jsonObject.get(Playlist.PROP_ITEMS);
            JsonElement eventsElement = jsonObject.get(Scenario.PROP_EVENTS);
            JsonElement areasElement = jsonObject.get(Scenario.PROP_AREAS);
            JsonElement syncElement = jsonObject.get(Scenario.PROP_SYNC);
            if (Utils.isNotNull(timeElement)) {
                time = gson.fromJson(timeElement, Date.class);
            }
            if (Utils.isNotNull(deltaElement)) {
                delta = deltaElement.getAsLong();
            }
            // URL and playlist keys mark the whole object as one event, so the full object is
            // handed to EventDeserializer, not just that field.
            if (Utils.isNotNull(urlElement)) {
                events = new Event[]{gson.fromJson(jsonObject, Event.class)};
            }
            if (Utils.isNotNull(playlistElement)) {
                events = new Event[]{gson.fromJson(jsonObject, Event.class)};
            }
            // Later checks overwrite earlier ones, so the order sets the priority: areas, then
            // events, then playList, then URL. An object with both playList and areas takes its
            // events from areas.
            if (Utils.isNotNull(eventsElement)) {
                events = gson.fromJson(eventsElement, Event[].class);
            }
            if (Utils.isNotNull(areasElement)) {
                events = gson.fromJson(areasElement, Event[].class);
            }
            if (Utils.isNotNull(syncElement)) {
                sync = syncElement.getAsInt();
            }
        }
        return new Scenario(delta, time, events, sync);
    }
}
