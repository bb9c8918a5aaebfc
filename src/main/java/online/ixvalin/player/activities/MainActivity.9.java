package online.ixvalin.player.activities;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import j$.util.Objects;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import online.ixvalin.player.entities.AreaType;
import online.ixvalin.player.entities.Event;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.MediaType;
import online.ixvalin.player.entities.Period;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.Schedule;
import online.ixvalin.player.entities.Showtime;
import online.ixvalin.player.entities.Ticker;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.MainViewModel;
import online.ixvalin.player.views.Marquee;

public class MainActivity extends AppCompatActivity {

    private static final String TAG;

    //***********************************************************************************************************

    // Визуальный контент
    private final LinkedList<Item> mVisualPlaylist      = new LinkedList<>();
    // Аудио контент
    private final LinkedList<Item> mAudioPlaylist       = new LinkedList<>();
    private ScheduledExecutorService mVisualScheduler; // Планировщик визуального контента
    private ScheduledExecutorService mAudioScheduler; // Планировщик аудио контента
    // Режим перезапуска цикла
    private final AtomicBoolean     isRestartVisual    = new AtomicBoolean();
    // Режим перезапуска цикла
    private final AtomicBoolean     isRestartAudio     = new AtomicBoolean();
    // Признак запуска визуального таймлайна
    private final AtomicBoolean     isVisualStarted    = new AtomicBoolean();
    // Признак запуска аудио таймлайна
    private final AtomicBoolean     isAudioStarted     = new AtomicBoolean();
    // Режим синхронизации визуального таймлайна
    private final AtomicBoolean     isVisualSynced     = new AtomicBoolean();
    // Режим синхронизации аудио таймлайна
    private final AtomicBoolean     isAudioSynced      = new AtomicBoolean();
    // Наличие аудио контента
    private final AtomicBoolean     isAudioContent     = new AtomicBoolean();
    // Дежурный хэндлер
    private final Handler mDelayHandler = new Handler();
    // Основной хэндлер
    private final Handler mIxvalinHandler = new Handler();
    // Задача отображения визуального таймлайна
    private final Runnable          mDispatchAsyncVisual    = this::onDispatchAsyncVisualItem;
    // Задача перезапуска таймлайна
    private final Runnable          mRestartIxvalin           = () -> {
        Dlog.i(TAG, "mRestartIxvalin", "Restarting Ixvalin");
        onCleanIxvalin();
        onShowIxvalin();
                                                                };


    //***********************************************************************************************************

    // Основной макет
    private ConstraintLayout mIxvalinSubLayout;
    private WebView mIxvalinWebPage;
    private WebView mIxvalinOverlayWebView;
    private FrameLayout mIxvalinOverlayLayout;
    private Marquee mIxvalinTicker;
    private long    mCurrentPlaylistId;

    protected Context context;


    MainViewModel mainViewModel = null;

    private String currentOverlayData = null;


//***********************************************************************************************************

    /**
     * Метод оценивания текущего сценария
     *
     * @param scenario Сценарий, переданный из плеера
     * @return Показ
     */
    private Showtime onEvaluateScenario(final Scenario scenario) {

        Dlog.i(TAG, "EvaluateScenario", "Evaluating scenario");

        Event[] areas = scenario.getAreas();

        if (areas.length == 1 && areas[0].getSchedule().getStart() == null)
            return new Showtime(areas[0].getPlaylist(), null);

        Date now    = new Date(System.currentTimeMillis());
        Set<Event> events = new HashSet<>();

        for (Event a: areas)
            if (AreaType.isBaseAreaType(a.getArea()) && a.getSchedule().includes(now))
                if (events.add(a))
                    Dlog.i(TAG, "EvaluateScenario", "Current event has been detected: " + a.getId());

        for (Event event: events) {
            Schedule schedule = event.getSchedule();
            Set<Period> periods = schedule.getPeriods();

            if (periods.isEmpty())
                return new Showtime(event.getPlaylist(), schedule.toPeriod());

            for (Period period: periods)
                if (period.includes(now))
                    return new Showtime(event.getPlaylist(), period);
        }

        if (areas.length == 1) {
            Schedule schedule = areas[0].getSchedule();
            Dlog.i(TAG, "EvaluateScenario", "Schedule repetition: " + schedule.getRepetition());

            if (schedule.getRepetition() == null) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();

                start.setTime(schedule.getStart());
                end.setTime(schedule.getEnd());

                start.roll(Calendar.YEAR, true);

                if (start.before(end)) {
                    Dlog.i(TAG, "EvaluateScenario", "Start before end is TRUE");
                    Dlog.i(TAG, "EvaluateScenario",
                            "Current constant event has been detected: " + areas[0].getId());

                    return new Showtime(areas[0].getPlaylist(), schedule.toPeriod());
                }
            }
        }

        Dlog.i(TAG, "EvaluateScenario", "Unable to obtain any passed or current event");

        return null;
    }



    //***********************************************************************************************************

    /**
     * Метод планирования визуального таймлайна
     */
    private void onScheduleVisualPlaylist() { onScheduleVisualPlaylist(false, 0, 0, Utils.getItemDuration(null)); }


    /**
     * Метод планирования визуального таймлайна
     *
     * @param isSync        Включение режима синхронизации
     * @param timeDelta     Временная дельта между клиентом и сервером
     * @param timeOffset    Временное смещение цикла
     * @param duration      Длительность цикла
     */
    private void onScheduleVisualPlaylist(final boolean isSync,
                                    final long timeDelta, final long timeOffset, long duration) {

        Dlog.i(TAG, "ScheduleVisualPlaylist", "Scheduling visual playlist");

        onShutdownVisualScheduler();

        isRestartVisual.set(false);
        isVisualStarted.set(false);


        boolean isWebPlaylist = Utils.isWebPlaylist(mVisualPlaylist);
        Utils.setPreference(context, "ixvalin_web_playlist", isWebPlaylist);

        if (!Utils.hasInternetConnection(context)) {
            Utils.setPreference(context,
                    "ixvalin_refresh_web", isWebPlaylist);
        }

        Dlog.i(TAG, "ScheduleVisualPlaylist",
                "Visual playlist (without streams): " + mVisualPlaylist.size() + " items for " + duration + " ms");

        if (mVisualPlaylist.isEmpty()) {
            mIxvalinHandler.post(mFallbackTask);
            return;
        }

        if (duration <= 0)
            return;

        long timeout = (System.currentTimeMillis() + timeDelta - timeOffset) % duration;
        Dlog.i(TAG, "ScheduleVisualPlaylist", "Current visual cycle's reminder: " + timeout);

        isVisualSynced.set(isSync && timeout > 0);

        if (isVisualSynced.get()) {

            Dlog.i(TAG, "ScheduleVisualPlaylist", "Visual playlist to be synchronized");
            Dlog.i(TAG, "ScheduleVisualPlaylist", "Duration: mVisualPlaylist size: " + mVisualPlaylist.size());

            // маркер нашего текущего кадра
            int target      = -1;
            // текущая итоговая задержка
            long delay      = 0;
            // Прошлый суммарный фрагмент кадров в цикле
            long fraction   = 0;

            for (int i = 0; i < mVisualPlaylist.size(); i++) {

                Item item = mVisualPlaylist.get(i);

                Dlog.i(TAG, "ScheduleVisualPlaylist", "Get duration of the item " + item.getMedia().getName() + ": " + Utils.getItemDuration(item));


                fraction += Utils.getItemDuration(item);
                Dlog.i(TAG, "ScheduleVisualPlaylist", "Current visual cycle's fraction: " + fraction);



                if (timeout < fraction) {
                    target = i; delay = fraction - timeout;
                    Dlog.i(TAG, "ScheduleVisualPlaylist", "Presync target visual item: " + target);
                    onDispatchItem(item);
                    break;
                }
            }

            if (mVisualScheduler == null)
                mVisualScheduler = Executors.newScheduledThreadPool(mVisualPlaylist.size());

            // Планирование остальных элементов по кругу, начиная со следующего за текущим
            for (int i = target + 1; i < mVisualPlaylist.size() + (target + 1); i++) {
                final int j = (i < mVisualPlaylist.size()) ? i : i - mVisualPlaylist.size();
                final Item item = mVisualPlaylist.get(j);
                Runnable r = () -> {
                    Dlog.i(TAG, "ScheduleVisualPlaylist", "Executing visual task: " + j);
                    if (j == 0 && isRestartVisual.get())
                        mDelayHandler.post(mRestartIxvalin);
                    else {
                        if (mVisualPlaylist.size() > 1 || !isVisualStarted.get())
                            mIxvalinHandler.post(() -> onDispatchItem(item));
                    }
                };
                try {
                    Dlog.i(TAG, "ScheduleVisualPlaylist", "Scheduling visual task " + j + " w/ delay: " + delay);
                    mVisualScheduler.scheduleWithFixedDelay(r, delay, duration, TimeUnit.MILLISECONDS);
                    delay += Utils.getItemDuration(item);
                }
                catch (RuntimeException ex) {
                    Dlog.e(TAG, "ScheduleVisualPlaylist", "Unable to schedule visual task", ex);
                }
            }
        }
        else {
            Dlog.i(TAG, "ScheduleVisualPlaylist", "Starting async visual playlist");
            onDispatchAsyncVisualItem();
        }
    }

    /**
     * Метод планирования аудио таймлайна
     *
     * @param isSync        Включение режима синхронизации
     * @param timeDelta     Временная дельта между клиентом и сервером
     * @param timeOffset    Временное смещение цикла
     * @param duration      Длительность цикла
     */
    private void onScheduleAudioPlaylist(final boolean isSync,
                                   final long timeDelta, final long timeOffset, final long duration) {

        Dlog.i(TAG, "onScheduleAudioPlaylist", "Scheduling audio playlist");

        onShutdownAudioScheduler();

        isRestartAudio.set(false);
        isAudioStarted.set(false);


        int count = mAudioPlaylist.size();
        Dlog.i(TAG, "onScheduleAudioPlaylist", "Audio playlist: " + count + " items for " + duration + " ms");

        if (count == 0) return;

        long timeout = (System.currentTimeMillis() + timeDelta - timeOffset) % duration;
        Dlog.i(TAG, "onScheduleAudioPlaylist", "Current audio cycle's remainder: " + timeout);

        isAudioSynced.set(isSync && timeout > 0);

        if (isAudioSynced.get()) {
            // маркер нашего текущего кадра
            int target = -1;
            // текущая итоговая задержка
            long delay = 0;
            // Прошлый суммарный фрагмент кадров в цикле
            long fraction = 0;
            Dlog.i(TAG, "onScheduleAudioPlaylist", "Audio playlist to be synchronized");



            for (int i = 0; i < count; i++) {

                Item item = mAudioPlaylist.get(i);


                fraction += Utils.getItemDuration(item);
                Dlog.i(TAG, "onScheduleAudioPlaylist", "Current audio cycle's fraction: " + fraction);

                if (timeout < fraction) {
                    target = i;
                    delay = fraction - timeout;
                    Dlog.i(TAG, "onScheduleAudioPlaylist", "Presync target audio item: " + target);
                    onDispatchItem(item);
                    break;
                }
            }

            mAudioScheduler = Executors.newScheduledThreadPool(count);
            for (int i = target + 1; i < count + (target + 1); i++) {
                final int j = (i < count) ? i : i - count;
                final Item item = mAudioPlaylist.get(j);
                Runnable r = () -> {
                    Dlog.i(TAG, "onScheduleAudioPlaylist", "Executing audio task: " + j);
                    if (j == 0 && isRestartAudio.get())
                        mDelayHandler.post(mRestartIxvalin);
                    else {
                        if (count > 1 || !isAudioStarted.get())
                            mIxvalinHandler.post(() -> onDispatchItem(item));
                    }
                };
                try {
                    Dlog.i(TAG, "onScheduleAudioPlaylist", "Scheduling audio task " + j + " w/ delay: " + delay);
                    mAudioScheduler.scheduleAtFixedRate(r, delay, duration, TimeUnit.MILLISECONDS);
                    delay += Utils.getItemDuration(item);
                }
                catch (RuntimeException ex) {
                    Dlog.e(TAG, "onScheduleAudioPlaylist", "Unable to schedule audio task", ex);
                }
            }
        }
        else {
            Dlog.i(TAG, "onScheduleAudioPlaylist", "Starting async audio playlist");
            onDispatchAsyncAudioItem();
        }
    }


    //***********************************************************************************************************

    /**
     * Метод отображения текущего элемента плейлиста
     *
     * @param item Медия элемент
     */
    private void onDispatchItem(final Item item) {

        Dlog.i(TAG, "onDispatchItem", "Dispatching current item");

        MediaType mediaType = MediaType.getMediaType(item);
        if (mediaType == MediaType.VIDEO)
            onPrepareLocal(item);
        else if (mediaType == MediaType.STREAM)
            onPrepareStream(item);
        else if(mediaType == MediaType.AUDIO)
            onPrepareAudio(item);
        else if(mediaType == MediaType.WEB_PAGE)
            onShowWebPage(item);
        else
            onPrepareImage(item);
    }

    /**
     * Метод отображения заглушки таймлайна
     */
    private void onDispatchFallback() {

        Dlog.i(TAG, "onDispatchFallback", "Dispatching fallback");

        onPrepareImage(null);
    }

    /**
     * Метод отображения списка медия элементов последовательным образом
     */
    private void onDispatchAsyncVisualItem() {

        if (isRestartVisual.get() && Utils.isPlaylistOnStart(mVisualPlaylist))
            mDelayHandler.post(mRestartIxvalin);
        else {
            Dlog.i(TAG, "onDispatchAsyncVisualItem", "Dispatching async visual item");
            try {
                Item item = mVisualPlaylist.remove(); mVisualPlaylist.add(item);

                if (item != null) hideFallbackVideo();

                MediaType mediaType = MediaType.getMediaType(item);
                if (mediaType == MediaType.VIDEO) {
                    onPrepareLocal(item);
                }
                else if (mediaType == MediaType.STREAM) {
                    onPrepareStream(item);
                }
                else if(mediaType == MediaType.WEB_PAGE)
                    onShowWebPage(item);
                else
                    onPrepareImage(item);

                if (MediaType.isStaticMediaType(mediaType)){
                    mIxvalinHandler.postDelayed(mDispatchAsyncVisual, Utils.getItemDuration(item));
                }
            }
            catch (RuntimeException ex) {
                Dlog.e(TAG, "onDispatchAsyncVisualItem", "Unable to continue async visual playlist: " + ex.getMessage());
                mIxvalinHandler.post(mFallbackTask);
            }
        }
    }

    /**
     * Метод отображения списка медия элементов последовательным образом
     */
    private void onDispatchAsyncAudioItem() {

        if (isRestartAudio.get() && Utils.isPlaylistOnStart(mAudioPlaylist))
            mDelayHandler.post(mRestartIxvalin);
        else {
            Dlog.i(TAG, "onDispatchAsyncAudioItem", "Dispatching async audio item");
            try {
                Item item = mAudioPlaylist.remove(); mAudioPlaylist.add(item);

                onPrepareAudio(item);
            }
            catch (RuntimeException ex) {
                Dlog.e(TAG, "onDispatchAsyncAudioItem", "Unable to continue async audio playlist: " + ex.getMessage());
            }
        }
    }


    /**
     * Метод отображения и отправки информации об устройстве
     */
    private void onDispatchDeviceInfo() {
        onPrepareDeviceInfoPanel(false);
        onEmitDeviceInfo();
    }

    /** Метод отображения тикера */
    private void onPrepareTicker(final Ticker ticker, final String tickerLocale) {

        Dlog.i(TAG, "onPrepareTicker", "Preparing ticker");

        mIxvalinTicker.init(this, ticker, tickerLocale);
        mIxvalinTicker.setVisibility(View.VISIBLE);
    }

    /** Метод отображения веб-страницы */
    private void onCreateWebPage(Item item){
        Dlog.i(TAG, "onCreateWebPage", "Creating web page");

        mIxvalinWebPage = new WebView(MainActivity.this);
        mIxvalinWebPage.setAlpha(0.0f);
        mIxvalinWebPage.setVisibility(View.VISIBLE);

        mIxvalinWebPage.setWebViewClient(mWebViewClient);

        WebSettings webSettings = mIxvalinWebPage.getSettings();
        webSettings.setOffscreenPreRaster(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(isAudioContent.get());

        mIxvalinSubLayout.addView(mIxvalinWebPage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mIxvalinWebPage.loadUrl(item.getMedia().getContent());
        mIxvalinWebPage.animate().alpha(1.0f).setDuration(500).setListener(null);

        if(!Objects.equals(mCurrentPlaylistId, 0L)){
            mainViewModel.addRecord(item.getMedia().getId(), mCurrentPlaylistId, Utils.getItemDuration(item));
        }

        onUpdateAuditInfo(item);
    }

    private boolean isRedirected = true;

    /** Метод отображения оверлея */
    private void onCreateOverlay(String data){
        if(mainViewModel.isOverlaySame(data)) {
            Dlog.i(TAG, "onCreateOverlay", "Overlay has not been overridden");
            return;
        }
        mainViewModel.setOverlay("");

        Pattern urlPattern = Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_\\+.~#?&//=]*)");
        currentOverlayData = data;

        Dlog.i(TAG, "onCreateOverlay", "Creating overlay");

        mIxvalinOverlayWebView = new WebView(MainActivity.this);
        mIxvalinOverlayWebView.setAlpha(0.0f);
        mIxvalinOverlayWebView.setVisibility(View.VISIBLE);
        mIxvalinOverlayWebView.setBackgroundColor(Color.TRANSPARENT);

        mIxvalinOverlayWebView.setWebViewClient(mWebViewClient);
        mIxvalinOverlayWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mIxvalinOverlayWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = mIxvalinOverlayWebView.getSettings();
        webSettings.setOffscreenPreRaster(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        isRedirected = true;
        mIxvalinOverlayWebView.setWebViewClient(new WebViewClient());
        mIxvalinOverlayWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster()
            {
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        });

        mIxvalinOverlayLayout.addView(mIxvalinOverlayWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        String widgetUrl = data.replace("<widget url=\"", "").replace("\">", "").trim();

        Dlog.i(TAG, "onCreateOverlay", "onCreateOverlay -> URL: " + widgetUrl);

        if (urlPattern.matcher(widgetUrl).matches())
        {
            Dlog.i(TAG, "onCreateOverlay","onCreateOverlay -> Url is detected in data. Using loadUrl instead of loadData...");
            mIxvalinOverlayWebView.loadUrl(widgetUrl);
        }
        else
        {
            Dlog.i(TAG, "onCreateOverlay", "onCreateOverlay -> Load data: " + data);
            mIxvalinOverlayWebView.loadData(data, "text/html; charset=utf-8", "utf-8");
        }

        mIxvalinOverlayWebView.animate().alpha(1.0f).setDuration(3000).setListener(null);

        mainViewModel.setOverlay(data);
    }

    //***********************************************************************************************************


}
