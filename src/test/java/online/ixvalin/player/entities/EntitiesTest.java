/*
 * Checks the Gson deserializers the scenario parsing rests on: Event times in two text formats,
 * Ticker stripes, Item media, and the array and object shapes of Scenario, plus Download equality
 * inside a set. Each test builds a Gson holding only the adapter it needs, so a parse covers that
 * deserializer and whatever it uses for nested values. The plain Application in the config keeps
 * the app's own Application from being created for these parse-only tests.
 */
package online.ixvalin.player.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The rules of the entity classes the scenario parsing rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EntitiesTest {
    /**
     * Event dates are read through EventDeserializer alone.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Event.class, new EventDeserializer()).create();

    @Test
    public void eventTimesReadBothFormatsInGmtAndBadOnesAsNull() {
        // The ISO form ending in Z and the GMT form both parse; the two instants are 3,600,000 ms
        // apart, one hour, matching the gap between the strings.
        final Event iso = gson.fromJson("{\"start\":\"2024-05-01T10:00:00.000Z\",\"end\":\"Wed, 01 May 2024 11:00:00 GMT\"}", Event.class);
        assertEquals(new Date(1714557600000L), iso.getSchedule().getStart());
        assertEquals(new Date(1714561200000L), iso.getSchedule().getEnd());

        // An unparseable start and a null end both give null rather than an exception, and a
        // Period with a time-only start read by plain Gson gives null as well.
        final Event bad = gson.fromJson("{\"start\":\"tomorrow\",\"end\":null}", Event.class);
        assertNull(bad.getSchedule().getStart());
        assertNull(bad.getSchedule().getEnd());
        assertNull(new Gson().fromJson("{\"start\":\"10:00\"}", Period.class).getStart());
    }

    @Test
    public void twoDownloadsWithTheSameBytesAndTimeAreBothKept() {
        final Set<Download> downloads = new HashSet<>();
        // These have the same size, type and time but different names and ids, and the set keeps
        // both, so equality or hashing tells them apart.
        downloads.add(new Download("a.png", 1, "", "image/png", 149, "", 8, 0, 149, 1000L, true));
        downloads.add(new Download("b.png", 2, "", "image/png", 149, "", 8, 0, 149, 1000L, true));
        assertEquals(2, downloads.size());
    }

    @Test
    public void tickerStripeIsTextOrRss() {
        final Gson tickers = new GsonBuilder().registerTypeAdapter(Ticker.class, new TickerDeserializer()).create();
        // A text key gives a text stripe and a url key an RSS stripe; a nested stripe whose
        // mediaType is rss is RSS too.
        final Stripe text = tickers.fromJson("{\"text\":\"Hello\"}", Ticker.class).getStripe();
        assertTrue(text.isText());
        assertFalse(text.isRss());
        assertEquals("Hello", text.getContent());
        final Stripe rss = tickers.fromJson("{\"url\":\"http://127.0.0.1/feed.xml\"}", Ticker.class).getStripe();
        assertTrue(rss.isRss());
        assertFalse(rss.isText());
        final Stripe nested = tickers.fromJson("{\"stripe\":{\"content\":\"x\",\"mediaType\":\"rss\"}}", Ticker.class).getStripe();
        assertTrue(nested.isRss());
    }

    @Test
    public void itemReadsNestedMedia() {
        final Gson items = new GsonBuilder().registerTypeAdapter(Item.class, new ItemDeserializer()).create();
        // Media nested under "media" is read field by field, and a missing downloadId reads as 0;
        // timeout becomes the duration and v_order the sequence.
        final Item item = items.fromJson("{\"timeout\":5,\"v_order\":2,\"chanel\":\"visual\",\"media\":"
                + "{\"id\":7,\"name\":\"a.jpg\",\"content\":\"http://127.0.0.1/media/a.jpg\",\"mediaType\":\"image\",\"size\":1024}}", Item.class);
        final Media media = item.getMedia();
        assertEquals(7, media.getId());
        assertEquals("a.jpg", media.getName());
        assertEquals("http://127.0.0.1/media/a.jpg", media.getContent());
        assertEquals(1024, media.getSize());
        assertEquals(0, media.getDownloadId());
        assertTrue(MediaType.isImageMediaType(item));
        assertEquals(5f, item.getDuration(), 0f);
        assertEquals(2, item.getSequence());

        // In the flat shape, url and downloadId at item level fill the media's content and
        // download id.
        final Item flat = items.fromJson("{\"url\":\"http://127.0.0.1/v.mp4\",\"mediaType\":\"video\",\"downloadId\":3}", Item.class);
        assertEquals("http://127.0.0.1/v.mp4", flat.getMedia().getContent());
        assertEquals(3, flat.getMedia().getDownloadId());
    }

    @Test
    public void scenarioReadsTheArrayAndTheObjectShapesWithBothTimeFormats() {
        final Gson scenarios = new GsonBuilder().registerTypeAdapter(Scenario.class, new ScenarioDeserializer()).create();
        // In the array shape the first element is the time and the rest are flat areas with start
        // and end at top level, a stripe and a playList; one area results, and it counts as a base
        // area.
        final Scenario array = scenarios.fromJson("[\"Wed, 01 May 2024 10:00:00 GMT\", {\"id\":4,\"start\":\"2024-05-01T10:00:00.000Z\","
                + "\"end\":\"2024-05-01T11:00:00.000Z\",\"stripe\":{\"text\":\"Hi\"},\"playList\":[{\"url\":\"http://127.0.0.1/p.html\",\"mediaType\":\"webPage\"}]}]", Scenario.class);
        assertEquals(new Date(1714557600000L), array.getTime());
        assertEquals(1, array.getAreas().length);
        final Event flat = array.getAreas()[0];
        assertEquals(new Date(1714561200000L), flat.getSchedule().getEnd());
        assertEquals("http://127.0.0.1/p.html", flat.getPlaylist().getMedias()[0].getMedia().getContent());
        assertEquals("Hi", flat.getPlaylist().getStripes().iterator().next().getStripe().getContent());
        assertTrue(AreaType.isBaseAreaType(flat.getArea()));

        // The object shape carries time, delta, sync and areas with a nested playlist, schedule
        // and area; an overlay area type is not a base area.
        final Scenario object = scenarios.fromJson("{\"time\":\"2024-05-01T10:00:00.000Z\",\"delta\":5,\"sync\":0,\"areas\":[{\"id\":7,"
                + "\"playlist\":{\"id\":70,\"medias\":[{\"duration\":8,\"sequence\":1,\"chanel\":\"audio\",\"media\":{\"id\":71,\"mediaType\":\"audio\","
                + "\"content\":\"http://127.0.0.1/a.mp3\"}}]},\"schedule\":{\"start\":\"Wed, 01 May 2024 10:00:00 GMT\",\"end\":\"Wed, 01 May 2024 11:00:00 GMT\"},"
                + "\"area\":{\"areaType\":\"overlay\"}}]}", Scenario.class);
        assertEquals(new Date(1714557600000L), object.getTime());
        assertEquals(5, object.getDelta());
        assertEquals(0, object.getSync());
        final Event nested = object.getAreas()[0];
        assertEquals(7, nested.getId());
        assertEquals(70, nested.getPlaylist().getId());
        assertEquals(71, nested.getPlaylist().getMedias()[0].getMedia().getId());
        assertEquals("audio", nested.getPlaylist().getMedias()[0].getChanel());
        assertEquals(new Date(1714557600000L), nested.getSchedule().getStart());
        assertEquals(new Date(1714561200000L), nested.getSchedule().getEnd());
        assertFalse(AreaType.isBaseAreaType(nested.getArea()));
    }
}
