/*
 * Turns one event JSON object into an Event, accepting both flat keys (start, end, stripe, rss,
 * overlay, URL with mediaType, playList) and nested playlist, schedule and area objects. It first
 * fills a default Playlist, Schedule and Area from the flat keys, then lets any nested object
 * replace the matching default whole. Nested values go through a Gson built on each call with the
 * Date, Item and Ticker adapters, so every Item inside is read by ItemDeserializer.
 */
package online.ixvalin.player.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import online.ixvalin.player.utils.Utils;

public class EventDeserializer implements JsonDeserializer<Event> {
    @Override
    public Event deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        Playlist playlist = new Playlist();
        Schedule schedule = new Schedule();
        // Built on each call; because Item is registered here, fromJson on Item or Item[] runs
        // ItemDeserializer, and Date values go through EventTimeTypeAdapter.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new EventTimeTypeAdapter())
                .registerTypeAdapter(Item.class, new ItemDeserializer())
                .registerTypeAdapter(Ticker.class, new TickerDeserializer())
                .create();
        Area area = new Area();
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement jsonId = jsonObject.get("id");
        final JsonElement jsonStartDate = jsonObject.get("start");
        final JsonElement jsonEndDate = jsonObject.get("end");
        final JsonElement jsonStripe = jsonObject.get("stripe");
        final JsonElement jsonRss = jsonObject.get("rss");
        final JsonElement jsonOverlay = jsonObject.get("overlay");
        final JsonElement jsonUrl = jsonObject.get("URL");
        final JsonElement jsonMediaType = jsonObject.get("mediaType");
        final JsonElement jsonPlayItems = jsonObject.get("playList");
        final JsonElement jsonPlaylist = jsonObject.get("playlist");
        final JsonElement jsonSchedule = jsonObject.get("schedule");
        final JsonElement jsonArea = jsonObject.get("area");
        // When the id key is absent, the event id is 0.
        long id = Utils.isNotNull(jsonId) ? jsonId.getAsLong() : 0;

        if (Utils.isNotNull(jsonStartDate)) {
            schedule.setStart(gson.fromJson(jsonStartDate, Date.class));
        }
        if (Utils.isNotNull(jsonEndDate)) {
            schedule.setEnd(gson.fromJson(jsonEndDate, Date.class));
        }
        // stripe is added before rss, so when both are present the stripe ticker comes first in
        // the stripes list.
        if (Utils.isNotNull(jsonStripe)) {
            playlist.getStripes().add(gson.fromJson(jsonStripe, Ticker.class));
        }
        if (Utils.isNotNull(jsonRss)) {
            playlist.getStripes().add(gson.fromJson(jsonRss, Ticker.class));
        }
        if (Utils.isNotNull(jsonOverlay)) {
            playlist.setOverlay(gson.fromJson(jsonOverlay, Overlay.class));
        }
        // A top-level URL plus mediaType makes the event itself a single item, so the whole event
        // object is parsed as an Item, whose content is the URL.
        if (Utils.isNotNull(jsonUrl) && Utils.isNotNull(jsonMediaType)) {
            final Item item = gson.fromJson(json, Item.class);
            // ItemDeserializer reads the lowercase url key, not URL, so the content has to be set
            // here from URL after parsing.
            item.getMedia().setContent(jsonUrl.getAsString());
            playlist.setMedias(new Item[]{item});
        }
        // Comes after the single-item branch, so when both URL and playList are present this array
        // replaces the one-item array.
        if (Utils.isNotNull(jsonPlayItems)) {
            playlist.setMedias(gson.fromJson(jsonPlayItems, Item[].class));
        }
        // A nested playlist replaces the whole object, dropping any stripes, overlay or items
        // gathered above; a nested schedule likewise drops the start and end read above.
        if (Utils.isNotNull(jsonPlaylist)) {
            playlist = gson.fromJson(jsonPlaylist, Playlist.class);
        }
        if (Utils.isNotNull(jsonSchedule)) {
            schedule = gson.fromJson(jsonSchedule, Schedule.class);
        }
        if (Utils.isNotNull(jsonArea)) {
            area = gson.fromJson(jsonArea, Area.class);
        } else {
            area.setAreaType(AreaType.BASE.getName());
        }
        return new Event(id, playlist, schedule, area);
    }
}
