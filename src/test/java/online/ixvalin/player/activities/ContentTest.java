/*
 * Exercises content scheduling in MainActivity: schedule events are delivered as socket events,
 * and the test then checks what the activity shows, plays, records and sends back. Media downloads
 * go to Robolectric's DownloadManager shadow and are finished by hand in completeDownloads, which
 * writes each file and broadcasts its completion. Free space is faked through ShadowStatFs, and
 * setUp uses up download id 0 so the app's first real download gets id 1. Time is advanced by
 * idling the main looper for set durations, and background work is waited for with
 * CommandsTest.await. tearDown shuts the shared players and nulls MainActivity's static player
 * fields so nothing carries into the next test.
 */
package online.ixvalin.player.activities;

import static online.ixvalin.player.activities.CommandsTest.await;
import static online.ixvalin.player.activities.CommandsTest.field;
import static online.ixvalin.player.activities.SocketEvents.deliver;
import static online.ixvalin.player.activities.SocketEvents.lastSent;
import static online.ixvalin.player.activities.SocketEvents.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.request.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.Record;
import online.ixvalin.player.player.PlayerUtil;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.views.Marquee;

/** Content (J5-J8) through MainActivity's listeners; media come from a local server. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * 2^30 bytes.
     */
    private static final long GB = 1L << 30;
    private final MainActivityTest launcher = new MainActivityTest();
    private final MockWebServer server = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the application context, so its shadow records every request the activity
     * enqueues.
     */
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void setUp() throws Exception {
        launcher.setUp();
        server.start();
        MainActivityTest.logIn("guid-7");
        // A duid distinct from the guid; clearFallBack is expected to send this value as GUID.
        Utils.setPreference(app, "ixvalin_duid", "duid-7");
        // 8 GB free by default; one test lowers it before launching.
        freeSpace(8 * GB);
        // A device's download ids start at 1 (the app reads 0 as "none"); Robolectric's start at 0.
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
    }

    @After
    public void tearDown() throws Exception {
        launcher.tearDown();
        server.shutdown();
        // The players are static and would outlive this test's activity.
        PlayerUtil.INSTANCE.shutdown();
        // Passing null as the target only works because these fields are static.
        for (final String name : new String[]{"mVisualPlayer", "mVisualPlayerFallback", "mAudioPlayer"}) {
            final Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static void freeSpace(final long bytes) {
        // The stats use 4096-byte blocks: 64 GB total is 16,777,216 blocks, and 8 GB free is
        // 2,097,152 free and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (64 * GB / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /**
     * Builds one playlist entry with a 5 s duration and the given sequence on the "visual"
     * channel, as the key "chanel". Its media is 1000 bytes, so two new items commit 2000.
     */
    private static JSONObject item(final long id, final int sequence, final String type, final String url) throws Exception {
        return new JSONObject().put("duration", 5).put("sequence", sequence).put("chanel", "visual").put("media",
                new JSONObject().put("id", id).put("name", "m" + id).put("mediaType", type).put("size", 1000).put("content", url));
    }

    /** The requests enqueued so far, by download id. */
    private List<DownloadManager.Request> requests() {
        final List<DownloadManager.Request> list = new ArrayList<>();
        final ShadowDownloadManager shadow = shadowOf(downloads);
        // Ids are scanned from 1 until as many requests are found as the shadow has counted, up to
        // id 99. The list is in id order, which is the order they were enqueued.
        for (long id = 1; list.size() < shadow.getRequestCount() && id < 100; id++) {
            if (shadow.getRequest(id) != null) list.add(shadow.getRequest(id));
        }
        return list;
    }

    /** Does the download service's part: each request's file is written and the request marked done. */
    private void completeDownloads() throws Exception {
        final ShadowDownloadManager shadow = shadowOf(downloads);
        // Ids 1 to 99 are walked. Gaps and requests already marked successful are skipped, so a
        // second call neither rewrites files nor repeats broadcasts.
        for (long id = 1; id < 100; id++) {
            final DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            final File file = new File(shadowOf(request).getDestination().getPath());
            file.getParentFile().mkdirs();
            // Five bytes are written at the request's destination, so the file the app expects
            // exists.
            Files.write(file.toPath(), "media".getBytes(StandardCharsets.UTF_8));
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries the id as the platform's does, so the app's completion
            // receiver handles it. The idle after the loop delivers all of them.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleDownloadsMediaAndPlaysThePlaylistInOrder() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        final String page = server.url("/page.html").toString();
        // Given out of order: the sequence decides.
        final JSONObject scenario = new JSONObject().put("time", "2024-05-01T10:00:00.000Z").put("sync", 0)
                .put("areas", new JSONArray().put(new JSONObject().put("id", 1).put("playlist", new JSONObject().put("id", 11)
                        .put("medias", new JSONArray().put(item(3, 3, "webPage", page))
                                .put(item(1, 1, "image", server.url("/media/a.jpg").toString()))
                                .put(item(2, 2, "video", server.url("/media/b.mp4").toString()))))));
        // statOn turns record keeping on; the records are checked at the end.
        deliver(activity, "statOn");
        deliver(activity, "schedule", scenario);
        // Both new media are promised to the free space, not only the last one.
        assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(app).getLong("commitedSize", 0));

        // Only the image and the video are enqueued; the web page is later loaded from its URL.
        // Image before video shows sequence order, not array order.
        final List<DownloadManager.Request> enqueued = requests();
        assertEquals(2, enqueued.size());
        assertEquals(server.url("/media/a.jpg").toString(), shadowOf(enqueued.get(0)).getUri().toString());
        assertEquals(server.url("/media/b.mp4").toString(), shadowOf(enqueued.get(1)).getUri().toString());
        // hdmiStatus reports false until content actually plays.
        assertFalse(lastSent(activity, "hdmiStatus").getBoolean("status"));

        completeDownloads();
        // Five seconds of looper time let the playlist start its first item, the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(lastSent(activity, "hdmiStatus").getBoolean("status"));
        final View image = activity.findViewById(R.id.ixvalin_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Glide's request for the downloaded file stands in the view's tag.
        final Request glide = (Request) image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertTrue(glide.toString().contains("model=" + new File(shadowOf(enqueued.get(0)).getDestination().getPath())));
        // Glide's answer comes before the next item is due, as on a device.
        await(glide::isComplete);

        // Another 5 s, the image's duration, moves the playlist on to the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final ExoPlayer player = (ExoPlayer) field(activity, "mVisualPlayer");
        assertEquals(shadowOf(enqueued.get(1)).getDestination().getPath(), player.getCurrentMediaItem().localConfiguration.uri.getPath());

        // The player can't read the downloaded bytes: it is stopped before its error can come, and
        // its listener hears what a played video reports: playing, the end, no longer playing.
        player.stop();
        final Player.Listener listener = (Player.Listener) field(activity, "mVisualEventListener");
        listener.onIsPlayingChanged(true);
        listener.onPlaybackStateChanged(Player.STATE_ENDED);
        listener.onIsPlayingChanged(false);
        final ViewGroup sub = activity.findViewById(R.id.ixvalin_sub_layout);
        // The web page, third in sequence, is added as the last child of the sub layout once the
        // video has ended.
        await(() -> sub.getChildAt(sub.getChildCount() - 1) instanceof WebView);
        assertEquals(page, shadowOf((WebView) sub.getChildAt(sub.getChildCount() - 1)).getLastLoadedUrl());

        // One record each showing, the image's closed by the web page; times in epoch seconds.
        final List<Record> records = new ArrayList<>();
        // Records for media 3 are left out because the web page is still on screen.
        for (final Record record : ((MainViewModel) field(activity, "mainViewModel")).getRecords()) {
            if (record.getMedia() != 3) records.add(record);
        }
        assertEquals(2, records.size());
        assertNotEquals(records.get(0).getMedia(), records.get(1).getMedia());
        final long now = System.currentTimeMillis() / 1000;
        for (final Record record : records) {
            // Start and end are epoch seconds: both fall within the last 30 s, and start never
            // comes after end.
            assertTrue(now - 30 < record.getStart() && record.getStart() <= record.getEnd() && record.getEnd() <= now);
        }
    }

    @Test
    public void theVideoPausesWhileTheActivityIsPaused() throws Exception {
        final ActivityController<MainActivity> controller = MainActivityTest.launchController();
        final ExoPlayer player = (ExoPlayer) field(controller.get(), "mVisualPlayer");
        // Pausing the activity clears playWhenReady on the visual player; resuming sets it again.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void aFlatEventWithAnUpperCaseUrlDownloadsAndShowsItsImage() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // A flat event with an upper-case URL key and a mediaType.
        deliver(activity, "schedule", new JSONObject().put("time", "2024-05-01T10:00:00.000Z")
                .put("URL", server.url("/media/a.png").toString()).put("mediaType", "image"));
        assertEquals(server.url("/media/a.png").toString(), shadowOf(requests().get(0)).getUri().toString());
        completeDownloads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ixvalin_image).getVisibility());
    }

    @Test
    public void mediaThatDoNotFitTheFreeSpaceAreNotEnqueuedAndReported507() throws Exception {
        // 100L << 20 is 104,857,600 bytes free; the single 1000-byte item is still not enqueued.
        freeSpace(100L << 20);
        final MainActivity activity = MainActivityTest.launch();
        deliver(activity, "schedule", new JSONObject().put("time", "2024-05-01T10:00:00.000Z").put("areas", new JSONArray()
                .put(new JSONObject().put("id", 1).put("playlist", new JSONObject().put("id", 11).put("medias", new JSONArray().put(item(5, 1, "image", server.url("/media/big.jpg").toString())))))));
        assertTrue(requests().isEmpty());
        ((Runnable) field(activity, "mDownloadsMonitorManager")).run();
        shadowOf(Looper.getMainLooper()).idle();
        final List<Object> infos = sent(activity, "deviceInfo");
        final JSONObject failed = new JSONObject((String) infos.get(infos.size() - 1)).getJSONArray("downloads").getJSONObject(0);
        assertEquals(5, failed.getLong("id"));
        assertEquals(507, failed.getInt("status"));
    }

    @Test
    public void fallbackIsShownWhileNoPlaylistPlaysAndClearFallbackAsksForIt() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // The same entry shape as a playlist item is used as the fallback payload.
        deliver(activity, "setUserFallBack", item(9, 0, "image", server.url("/fallback/f.jpg").toString()));
        final List<DownloadManager.Request> enqueued = requests();
        assertEquals(1, enqueued.size());
        // The request's description is the fallback string resource.
        assertEquals(activity.getString(R.string.ixvalin_fallback), shadowOf(enqueued.get(0)).getDescription().toString());

        completeDownloads();
        final Map<?, ?> fallback = (Map<?, ?>) field(activity, "mIxvalinFallback");
        // Waits until the fallback map holds an entry for the downloaded file.
        await(() -> !fallback.isEmpty());
        // The fallback task shows it at its next run, as no playlist plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final ImageView image = activity.findViewById(R.id.ixvalin_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The drawable kept in the fallback map is the very one set on the image view.
        assertSame(fallback.values().iterator().next(), image.getDrawable());

        deliver(activity, "clearFallBack");
        // clearFallBack asks the server for the fallback again, with the duid sent as GUID.
        assertEquals("duid-7", lastSent(activity, "getFallBack").getString("GUID"));
    }

    /** A flat event (the scenario object is itself one event) with an empty playlist and the given extras. */
    private static JSONObject flatEvent(final String key, final JSONObject value) throws Exception {
        // The time is in RFC 1123 form, unlike the ISO times elsewhere, and the playlist is empty.
        return new JSONObject().put("time", "Wed, 01 May 2024 10:00:00 GMT").put("playList", new JSONArray()).put(key, value);
    }

    private static String marqueeText(final MainActivity activity) {
        try {
            // The ticker's text is read from Marquee's private field.
            final Field text = Marquee.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(activity.findViewById(R.id.ixvalin_ticker));
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tickerShowsATextStripeAndTheTextOfAnRssFeed() throws Exception {
        final AtomicBoolean offline = new AtomicBoolean(true);
        // The dispatcher answers 404 while the offline flag is set, and otherwise a feed with two
        // items.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                if (offline.get()) return new MockResponse().setResponseCode(404);
                return new MockResponse().setHeader("Content-Type", "application/rss+xml").setBody("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
                        + "<item><title>Rain</title><description>Showers at noon</description></item>"
                        + "<item><title>Sun</title><description>Clear evening</description></item></channel></rss>");
            }
        });
        final MainActivity activity = MainActivityTest.launch();
        // Offline, a feed with nothing stored yet is tried again at the next refresh.
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network info the device looks offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        deliver(activity, "schedule", flatEvent("rss", new JSONObject().put("url", server.url("/later.xml").toString())));
        // Exactly one request for the feed reaches the server while offline.
        await(() -> server.getRequestCount() == 1);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        offline.set(false);
        // Fifteen minutes of looper time reach the next refresh, which now finds the network and
        // the feed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The expected text is each item's title and description joined by a space, with a bullet
        // between items.
        await(() -> "Rain Showers at noon \u2022 Sun Clear evening".equals(marqueeText(activity)));

        deliver(activity, "schedule", flatEvent("stripe", new JSONObject().put("text", "Doors open at 9")));
        // The stripe text replaces the ticker's text as soon as the event is handled.
        assertEquals("Doors open at 9", marqueeText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ixvalin_ticker).getVisibility());

        deliver(activity, "schedule", flatEvent("rss", new JSONObject().put("url", server.url("/feed.xml").toString())));
        // RssFeedParser reads the feed on a background thread: titles and descriptions, items apart by a bullet.
        await(() -> "Rain Showers at noon \u2022 Sun Clear evening".equals(marqueeText(activity)));
    }

    @Test
    public void tickerIsAsWideAsItsParentOffers() {
        final View ticker = new Marquee(app, null);
        // With at most 1280 pixels offered and an unspecified height, the ticker takes the full
        // width.
        ticker.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(1280, ticker.getMeasuredWidth());
    }

    @Test
    public void streamOverlayFetchesThroughAFreshCacheAfterShutdown() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        // A player is created and then shut down, so the next instance is built after shutdown.
        PlayerUtil.INSTANCE.getStreamOverlayPlayerInstance(activity);
        PlayerUtil.INSTANCE.shutdown();
        final ExoPlayer player = PlayerUtil.INSTANCE.getStreamOverlayPlayerInstance(activity);
        server.enqueue(new MockResponse().setBody("stream"));
        player.setMediaSource(PlayerUtil.INSTANCE.getStreamMediaSourceFactory().createMediaSource(MediaItem.fromUri(server.url("/live.mp4").toString())));
        player.prepare();
        // A request reaching the server shows the new player's media source fetches through its
        // cache after the shutdown.
        await(() -> server.getRequestCount() > 0);
    }

    @Test
    public void overlayIsShownInTheOverlayWebView() throws Exception {
        final MainActivity activity = MainActivityTest.launch();
        final ViewGroup overlays = activity.findViewById(R.id.ixvalin_overlay_layout);
        final String logo = server.url("/logo.png").toString();
        deliver(activity, "schedule", flatEvent("overlay", new JSONObject().put("url", logo).put("overlayType", "image")));
        WebView overlay = (WebView) overlays.getChildAt(overlays.getChildCount() - 1);
        // An image overlay is loaded as HTML data containing an img tag with the given URL.
        assertTrue(shadowOf(overlay).getLastLoadData().data.contains("<img src=\"" + logo + "\"/>"));

        // The app loads a widget by its URL only when the host has a dot, as real hosts do.
        final String widget = "http://127.0.0.1:" + server.getPort() + "/widget.html";
        // The overlay HTML is a widget tag whose url attribute points at the local server.
        deliver(activity, "schedule", flatEvent("overlay", new JSONObject().put("overlay", "<widget url=\"" + widget + "\">").put("overlayType", "overlay")));
        overlay = (WebView) overlays.getChildAt(overlays.getChildCount() - 1);
        assertEquals(widget, shadowOf(overlay).getLastLoadedUrl());
    }

    private static WebView webPage(final MainActivity activity) {
        final ViewGroup sub = activity.findViewById(R.id.ixvalin_sub_layout);
        final View last = sub.getChildAt(sub.getChildCount() - 1);
        // Returns null when the last child of the sub layout is not a WebView.
        return last instanceof WebView ? (WebView) last : null;
    }

    @Test
    public void eventAlarmSwitchesContent() throws Exception {
        // Exact alarms are allowed, so the app can schedule the switch alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        final MainActivity activity = MainActivityTest.launch();
        // Two events back to back in the server's time, an hour ahead of the device's clock; the
        // first ends (and the second starts) in 3 s of the device's time.
        final long ahead = 3_600_000;
        // Now is rounded down to whole seconds, 3 s is added, then the hour. For example, now =
        // 1,000,000,500 ms gives 1,000,003,000 + 3,600,000 = 1,003,603,000.
        final long edge = (System.currentTimeMillis() / 1000 + 3) * 1000 + ahead;
        final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        final String first = server.url("/first.html").toString();
        final String second = server.url("/second.html").toString();
        // The array form puts the server's current time first and the events after it. The
        // server's time runs an hour ahead of the device's.
        deliver(activity, "schedule", new JSONArray().put(iso.format(new Date(System.currentTimeMillis() + ahead)))
                .put(new JSONObject().put("id", 1).put("start", iso.format(new Date(edge - 3_600_000))).put("end", iso.format(new Date(edge)))
                        .put("playList", new JSONArray().put(new JSONObject().put("url", first).put("mediaType", "webPage"))))
                .put(new JSONObject().put("id", 2).put("start", iso.format(new Date(edge))).put("end", iso.format(new Date(edge + 3_600_000)))
                        .put("playList", new JSONArray().put(new JSONObject().put("url", second).put("mediaType", "webPage")))));
        assertEquals(first, shadowOf(webPage(activity)).getLastLoadedUrl());

        // The alarm is set by the device's clock: the server's time less the delta the app measured.
        final long delta = PreferenceManager.getDefaultSharedPreferences(app).getLong("ixvalin_time_delta", 0);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm switchAlarm = null;
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An exact match on the trigger time picks the switch alarm out of any others the
            // launch scheduled.
            if (alarm.triggerAtTime == edge - delta) switchAlarm = alarm;
        }
        assertEquals(AlarmManager.RTC_WAKEUP, switchAlarm.type);
        assertEquals("ixvalin.online.intent.action.SCHEDULE", shadowOf(switchAlarm.operation).getSavedIntent().getAction());
        // The test sleeps until just past the trigger time, so the switch is handled after the
        // second event has begun by the device's clock.
        Thread.sleep(Math.max(0, switchAlarm.triggerAtTime + 100 - System.currentTimeMillis()));
        alarms.fireAlarm(switchAlarm);
        shadowOf(Looper.getMainLooper()).idle();
        // AlarmReceiver starts MainActivity (singleTask), which gets the start as a new intent.
        Intent started;
        // Started activities are consumed until the one carrying the SCHEDULE action appears, or
        // none are left.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"ixvalin.online.intent.action.SCHEDULE".equals(started.getAction())) {
            // Skips the settings screens the launch opened.
        }
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Because MainActivity is singleTask, the start reaches the running activity as a new
        // intent, delivered here by hand.
        activity.onNewIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, shadowOf(webPage(activity)).getLastLoadedUrl());
    }
}
