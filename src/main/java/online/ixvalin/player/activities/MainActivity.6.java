package online.ixvalin.player.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.socket.client.Socket;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import online.ixvalin.player.R;
import online.ixvalin.player.entities.Channel;
import online.ixvalin.player.entities.DeviceInfo;
import online.ixvalin.player.entities.Item;
import online.ixvalin.player.entities.ItemDeserializer;
import online.ixvalin.player.entities.Overlay;
import online.ixvalin.player.entities.Playlist;
import online.ixvalin.player.entities.Scenario;
import online.ixvalin.player.entities.ScenarioDeserializer;
import online.ixvalin.player.entities.Stripe;
import online.ixvalin.player.entities.Ticker;
import online.ixvalin.player.model.devicespecs.DeviceSpecs;
import online.ixvalin.player.model.devicespecs.DeviceSpecsCollector;
import online.ixvalin.player.utils.BatterySettingsUtils;
import online.ixvalin.player.utils.Constants;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.KotlinUtils;
import online.ixvalin.player.utils.Utils;
import online.ixvalin.player.viewmodel.DeviceInfoModel;
import online.ixvalin.player.viewmodel.MainViewModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG;

    protected Context context;

    private TextInputLayout mDeviceNameForm;
    private TextInputLayout mDeviceIdForm;

    private View mLoginForm;
    private View mLoginQr;

    private DownloadManager mDownloadManager;
    private Socket socket;

    private DeviceInfoModel mDeviceInfoModel;
    private final LinkedList<Item> mAudioPlaylist = new LinkedList<>();
    MainViewModel mainViewModel = null;

    private Boolean isSocketReconnecting = false;

    private final AtomicBoolean isRestartVisual = new AtomicBoolean();
    private final AtomicBoolean isRestartAudio = new AtomicBoolean();
    private final AtomicBoolean isDeviceInfoForced = new AtomicBoolean();
    private final AtomicBoolean isNotificationsSettingsAvailable = new AtomicBoolean(true);

    /**
     * Scenario and Item need their custom deserializers. Pretty printing also shapes the
     * deviceInfo string sent over the socket.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(Scenario.class, new ScenarioDeserializer())
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .create();

    /**
     * Both handlers bind to the looper of the creating thread, the main thread for an activity, so
     * all posted runnables run there.
     */
    private final Handler mDelayHandler = new Handler();
    private final Handler mIxvalinHandler = new Handler();

    /**
     * Even after a payload build failure, the flow continues to the player screen.
     */
    private final Runnable mInternalError = new Runnable() {
        @Override
        public void run() {
            onShowToast(R.string.toast_internal_error, Toast.LENGTH_SHORT);
            mDelayHandler.post(mShowIxvalin);
        }
    };

    /**
     * Fires 5 s after a newGUID or corporate-new emit unless removed first. It then reconnects the
     * socket and returns to the login form.
     */
    private final Runnable mUnauthorized = () -> {
        onShowToast(R.string.toast_no_authorization, Toast.LENGTH_LONG);
        setSocketConnection();
        onShowLoginForm();
    };

    private final Runnable mShowLoginForm = this::onShowLoginForm;

    private final Runnable mShowIxvalin = this::onShowIxvalin;

    private final Runnable mEmitDeviceSpecs = this::onEmitDeviceSpecs;

    private final Runnable mShowBatterySettings = () -> {
        isContinueIxvalin.set(true);
        BatterySettingsUtils.openBatteryOptimizationSettings(this);
    };

//    DOWNLOAD REPORT WATCHER

    @SuppressLint("Range")
    private void doDownloadWatcherAction(final Intent intent) {
        // A missing extra gives -1, which matches no row, so this ends in the "Unable to get
        // download info" branch below.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final Cursor cursor = mDownloadManager.query(new DownloadManager.Query()
                .setFilterById(downloadId));
        if (cursor != null) {
            // Every exit after a non-null query closes the cursor; a new early return must do the
            // same.
            if (!cursor.moveToFirst()) {
                Dlog.i(TAG, "doDownloadWatcherAction", "Unable to get download info: " + downloadId);
                cursor.close();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            String fallbackPath = getString(R.string.ixvalin_fallback);

            Dlog.i(TAG, "doDownloadWatcherAction", "Finished download\n"
                    + "ID: " + downloadId + "\n"
                    + "Status: " + status + "\n"
                    + "Local: " + local);

            // Failed, paused or pending statuses leave both restart flags untouched.
            if (DownloadManager.STATUS_SUCCESSFUL != status) {
                Dlog.i(TAG, "doDownloadWatcherAction", "Unsuccessful download occurred");
                cursor.close();
                return;
            }

            // The description identifies the download. A fallback download re-runs
            // setRequestOptions. An audio-channel download restarts audio, plus visual when
            // mAudioPlaylist is empty. Any other download restarts visual only.
            if (ObjectUtils.notEqual(fallbackPath, description)) {
                if (Channel.isAudioChannel(description)) {
                    isRestartAudio.set(true);

                    if (mAudioPlaylist.isEmpty()) {
                        isRestartVisual.set(true);
                    }
                }
                else {
                    isRestartVisual.set(true);
                }
            }
            else {
                setRequestOptions();
            }

            cursor.close();
        }
        else {
            Dlog.i(TAG, "doDownloadWatcherAction", "Unable to get download info: " + downloadId);
        }
    }

//    PRECONDITIONS

    private void onCheckInitialInternetConnection() {
        Dlog.i(TAG, "onCheckInitialInternetConnection", "Checking initial internet connection");

        if (!Utils.hasInternetConnection(context)) {
            // Alarms are handled offline only for the boot-launch intent; the toast appears in
            // both cases.
            if (null != getIntent() && "ixvalin.online.intent.action.BOOT_LAUNCH".equals(getIntent().getAction())) {
                onHandleScenarioAlarms();
            }

            onShowToast(R.string.toast_no_internet, Toast.LENGTH_LONG);
        }
    }

    private void onCheckPreconditions() {
        Dlog.i(TAG, "onCheckPreconditions", "Checking preconditions");

        // The && short-circuits, so each check runs only if all earlier ones passed. At most one
        // of these requests or settings screens starts per call, and the pop-up check runs only
        // after all four pass.
        if (onRequestPermissions()
                && onCheckNotificationPolicyAccess()
                && onCheckBatteryOptimization(this)
                && onCheckCanDrawOverlayPermission()) {
            onCheckPopUpWindowPermission();
        }
    }

    private boolean onRequestPermissions() {
        // Only permissions not yet granted are appended, so an empty array means all are granted.
        String[] permissions = {};

        // SCHEDULE_EXACT_ALARM is only checked on Android 12 (API 31) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {

            permissions = ArrayUtils.add(permissions,
                    Manifest.permission.SCHEDULE_EXACT_ALARM);
        }

        // Runs on every call for its side effect of posting the alarm settings screen. Its result
        // does not affect the returned value, so that screen can appear alongside the permission
        // dialog.
        onCheckExactAlarmsPermission();

        Dlog.i(TAG, "onRequestPermissions", "Checking read phone state permission");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            permissions = ArrayUtils.add(permissions, Manifest.permission.READ_PHONE_STATE);
        }

        boolean isAllPermissionsGranted = permissions.length == 0;

        if (!isAllPermissionsGranted) {
            Dlog.i(TAG, "onRequestPermissions", "Requesting permissions");

            // 2018 is the request code passed back to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions,
                    2018);
        }

        // Returns false while a request is outstanding, which stops the precondition chain until a
        // later call.
        return isAllPermissionsGranted;
    }

    private boolean onCheckNotificationPolicyAccess() {
        Dlog.i(TAG, "onCheckNotificationPolicyAccess", "Checking notification policy access");

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);

        // A missing manager counts as granted so the chain can continue.
        if (notificationManager == null) {
            Dlog.e(TAG, "onCheckNotificationPolicyAccess", "Unable to get notification manager");

            return true;
        }

        // When isNotificationsSettingsAvailable is false, access counts as granted without asking
        // the manager. The flag starts as true.
        boolean isAccessGranted = !isNotificationsSettingsAvailable.get()
                || notificationManager.isNotificationPolicyAccessGranted();

        if (!isAccessGranted) {
            Dlog.w(TAG, "onCheckNotificationPolicyAccess",
                    "Notification policy access hasn't been granted yet");

            mDelayHandler.post(mShowDoNotDisturbSettings);
        }

        return isAccessGranted;
    }

    private boolean onCheckExactAlarmsPermission() {
        Dlog.i(TAG, "onCheckExactAlarmsPermission", "Checking exact alarms permission");

        if (KotlinUtils.isAlarmPermissionGranted(context)) {
            Dlog.i(TAG, "onCheckExactAlarmsPermission", "Permission is granted");

            return true;
        }
        else {
            Dlog.i(TAG, "onCheckExactAlarmsPermission", "Requesting permission");

            mDelayHandler.postDelayed(mCanScheduleExactAlarmsSettings, 1_000);
            return false;
        }
    }

    private boolean onCheckCanDrawOverlayPermission() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());

        Dlog.i(TAG, "onCheckCanDrawOverlayPermission", "Checking can draw overlay permission");

        // Devices whose lowercased manufacturer contains "oppo" pass without the overlay
        // permission.
        if (!Settings.canDrawOverlays(this) && !manufacturer.contains("oppo")) {
            Dlog.i(TAG, "onCheckCanDrawOverlayPermission", "Requesting permission");

            mDelayHandler.postDelayed(mShowCanDrawOverlaySettings, 1_000);
            return false;
        }
        else {
            Dlog.i(TAG, "onCheckCanDrawOverlayPermission", "Permission is granted");
        }
        return true;
    }

    public boolean onCheckBatteryOptimization(Context context) {
        final String packageName = context.getPackageName();
        final PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        // Not ignoring optimizations opens the settings screen after 1 s and stops the chain.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        else {
            mDelayHandler.postDelayed(mShowBatterySettings, 1_000);
            return false;
        }
    }

    private boolean onCheckStreamVolume() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Returns false when the preference was never stored. Otherwise it returns true only when
        // setStreamVolume returns false.
        if (preferences.contains("ixvalin_mute_media")) {
            boolean isMuted = preferences.getBoolean("ixvalin_mute_media",
                    false);

            return !setStreamVolume(isMuted);
        }
        else {
            return false;
        }
    }

    private boolean onCheckDeviceId() {
        boolean isAwaitApp = Utils.getBooleanPreference(context, "ixvalin_await_app", false);

        // The await flag removes the need for a stored input id.
        if (isAwaitApp || StringUtils.isNotBlank(Utils.getPreference(context, "ixvalin_input_id", ""))) {
            return true;
        }
        else {
            Dlog.i(TAG, "onCheckDeviceId", "No stored input id");
            mDelayHandler.post(mShowLoginForm);
            return false;
        }
    }

    private boolean onCheckDeviceGuid() {
        boolean isLoggedIn = Utils.isLoggedIn(context);

        if (isLoggedIn) {
            return true;
        }
        else {
            Dlog.i(TAG, "onCheckDeviceGuid", "No stored GUID");
            // The GUID arrives asynchronously, so this returns false after emitting.
            onEmitGuid();

            return false;
        }
    }

    private boolean onCheckAwaitState() {
        Dlog.i(TAG, "onCheckAwaitState", "Checking await state");

        if (Utils.getBooleanPreference(context, "ixvalin_await_app", false)) {
            onEmitCorporateGuid();
            // This must follow onEmitCorporateGuid, which posts mUnauthorized and removes
            // mShowIxvalin. Done in this order, only mShowIxvalin stays pending, 5 s later.
            mDelayHandler.removeCallbacks(mUnauthorized);
            mDelayHandler.postDelayed(mShowIxvalin, 5 * 1_000);

            return true;
        }
        else {
            Dlog.i(TAG, "onCheckAwaitState", "Device hasn't been awaiting");
            return false;
        }
    }

    private boolean onCheckResetState() {
        Dlog.i(TAG, "onCheckResetState", "Checking reset state");

        if (Utils.isCorporateDevice(context)) {
            onEmitCorporateGuid();
            // As in onCheckAwaitState, this follows onEmitCorporateGuid so its pending
            // mUnauthorized is cancelled and mShowIxvalin is rescheduled for 5 s.
            mDelayHandler.removeCallbacks(mUnauthorized);
            mDelayHandler.postDelayed(mShowIxvalin, 5 * 1_000);

            return true;
        }
        else {
            Dlog.i(TAG, "onCheckResetState", "Device wasn't corporate");
            return false;
        }
    }

    private void onCheckAuthorizationData(final String authorizationId) {
        if (StringUtils.isBlank(authorizationId)) {
            return;
        }

        // An id matching neither pattern is ignored without feedback.
        if (Constants.INSTANCE.getDEVICE_ID_PATTERN().matcher(authorizationId).matches()
                || Constants.INSTANCE.getCORP_ID_PATTERN().matcher(authorizationId).matches()) {
            Dlog.i(TAG, "onCheckAuthorizationData", "Checking login data: " + authorizationId);

            onWindowFocusChanged(true);
            onHideInputWindow(mLoginForm);

            // Ids starting with "w" in either case are stored as the corporate id and lead to the
            // name form. Any other id is stored as the input id and triggers a GUID request.
            if (StringUtils.startsWithIgnoreCase(authorizationId, "w")) {
                Utils.setPreference(context, "ixvalin_corp_id", authorizationId);

                mLoginQr.setVisibility(View.GONE);
                mDeviceIdForm.setVisibility(View.GONE);
                mDeviceNameForm.setVisibility(View.VISIBLE);
            }
            else {
                Utils.setPreference(context, "ixvalin_input_id", authorizationId);
                onEmitGuid();
            }
        }
    }

    //    COMPONENT USE CASES

    private void onCheckTicker(final Playlist source) {
        Dlog.i(TAG, "onCheckTicker", "Checking ticker");

        if (source == null) {
            Dlog.w(TAG, "onCheckTicker", "Unable to obtain current playlist");
            return;
        }

        // Only the first text or RSS stripe is used. Stripes of other kinds are skipped.
        for (final Ticker ticker : source.getStripes()) {
            final Stripe stripe = ticker.getStripe();

            if (stripe.isText()) {
                onPrepareTicker(ticker, stripe.getContent());
                break; /* Use only one stripe text at a time */
            }
            else if (stripe.isRss()) {
                mIxvalinHandler.post(new RssTickerTask(ticker));
                break; /* Use only one stripe text at a time */
            }
        }
    }

    private void onCheckOverlay(final Playlist source) {
        Dlog.i(TAG, "onCheckOverlay", "Checking overlay");

        // Unlike onCheckTicker, source is not null-checked here, so callers must pass a playlist.
        final Overlay overlay = source.getOverlay();

        if (overlay == null) {
            Dlog.w(TAG, "onCheckOverlay", "Overlay hasn't been provided");
            mainViewModel.setOverlay("");
            onDestroyOverlay();
        }
        else if (overlay.isImage()) {
            // Image overlays clear the view model overlay and wrap the URL in IMAGE_TEMPLATE.
            // Widget overlays pass through as is. Any other kind changes nothing.
            mainViewModel.setOverlay("");
            onCreateOverlay(String.format(Overlay.IMAGE_TEMPLATE, overlay.getUrl()));
        }
        else if (overlay.isWidget()) {
            onCreateOverlay(overlay.getOverlay());
        }
    }

//    DATA EMITTERS

    private void onEmitGuid() {
        // While isSocketReconnecting is true, the connection check is skipped and the event is
        // emitted on whatever socket is set.
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.w(TAG, "onEmitGuid", "Socket: connection hasn't been established");
            onShowToast(R.string.toast_no_socket, Toast.LENGTH_LONG);
            mDelayHandler.post(mShowLoginForm);
            return;
        }

        final String event = "newGUID";
        JSONObject payload;

        try {
            payload = new JSONObject().put("inputId", Utils.getPreference
                    (context, "ixvalin_input_id", ""));
            Dlog.i(TAG, "onEmitGuid", "Event " + event + " payload: " + payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitGuid", "Unable to create " + event + " payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "onEmitGuid", "Emitting " + event + " event");
        socket.emit(event, payload);

        // mUnauthorized fires at 5 s, before the device specs at 10 s, unless something removes it
        // in between.
        mDelayHandler.postDelayed(mEmitDeviceSpecs, 10 * 1_000);
        mDelayHandler.postDelayed(mUnauthorized, 5 * 1_000);
    }

    private void onEmitCorporateGuid() {
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.w(TAG, "onEmitCorporateGuid", "Socket: connection hasn't been established");
            onShowToast(R.string.toast_no_socket, Toast.LENGTH_LONG);
            mDelayHandler.post(mShowLoginForm);
            return;
        }

        final String event = "corporate-new";
        JSONObject payload;

        final DeviceInfo deviceInfo = new DeviceInfo();
        Utils.getStorageStats(context, deviceInfo);

        try {
            // avail_mem and total_mem add internal and SD values, e.g. 8 internal + 32 SD gives
            // 40, in whatever unit DeviceInfo holds.
            payload = new JSONObject()
                    .put("corporateId", Utils.getPreference(context, "ixvalin_corp_id", ""))
                    .put("unapproved_guid", generateDeviceID())
                    .put("name", Utils.getPreference(context, "ixvalin_corp_name", ""))
                    .put("ipv4_address", Utils.getIpAddress(true))
                    .put("os", "android")
                    .put("model", Build.MODEL)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("avail_mem", deviceInfo.getAvail_int_mem() + deviceInfo.getAvail_sd_mem())
                    .put("total_mem", deviceInfo.getTotal_int_mem() + deviceInfo.getTotal_sd_mem())
                    .put("version_name", "1.10.4");
            Dlog.i(TAG, "onEmitCorporateGuid", "Event " + event + " payload: " + payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitCorporateGuid", "Unable to create " + event + " payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "onEmitCorporateGuid", "Emitting " + event + " event");
        socket.emit(event, payload);

        mDelayHandler.postDelayed(mUnauthorized, 5 * 1_000);

        Dlog.i(TAG, "onEmitCorporateGuid", "Continue with device GUID...");
        // onCheckAwaitState and onCheckResetState post mShowIxvalin again after this returns, so
        // their 5 s delay is what takes effect.
        mDelayHandler.removeCallbacks(mShowIxvalin);

        final String duid = Utils.getPreference(context, "ixvalin_duid", "");
        Dlog.i(TAG, "onEmitCorporateGuid", "Storing ixvalin_guid: " + duid);

        // ixvalin_guid is copied from ixvalin_duid. Once ixvalin_duid is stored, the blank-GUID guards
        // in onEmitDeviceInfo and onEmitDeviceSpecs stop blocking.
        Utils.setPreference(context, "ixvalin_guid", duid);

        // Only non-corporate devices continue with the cred event.
        if (!Utils.isCorporateDevice(context)) {
            onEmitCred();
        }

        // Cleared only by onEmitDeviceInfo after an actual emit; its early returns leave it set.
        isDeviceInfoForced.set(true);
    }

    private void onEmitCred() {
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.w(TAG, "onEmitCred", "Socket: connection hasn't been established (onEmitCred)");
            onShowToast(R.string.toast_no_socket, Toast.LENGTH_LONG);
            // Unlike the GUID emitters, a missing connection here goes to the player screen rather
            // than the login form.
            mDelayHandler.post(mShowIxvalin);
            return;
        }

        final String event = "cred";
        JSONObject payload;
        try {
            payload = new JSONObject().put("inputId", Utils.getPreference(context, "ixvalin_input_id", ""))
                    .put("GUID", Utils.getPreference(context, "ixvalin_guid", ""))
                    .put("DUID", Utils.getPreference(context, "ixvalin_duid", ""));
            Dlog.i(TAG, "onEmitCred", "Event " + event + " payload: " + payload);
        } catch (JSONException e) {
            Dlog.e(TAG, "onEmitCred", "Unable to create " + event + " payload: " + e.getMessage());
            mDelayHandler.post(mInternalError);
            return;
        }

        Dlog.i(TAG, "onEmitCred", "Emitting " + event + " event");
        socket.emit(event, payload);

        // Both are scheduled for the same 5 s mark.
        mDelayHandler.postDelayed(mEmitDeviceSpecs, 5 * 1_000);
        mDelayHandler.postDelayed(mShowIxvalin, 5 * 1_000);
    }

    private void onEmitFallback() {
        final String event = "getFallBack";
        final String duid = Utils.getPreference(context, "ixvalin_duid", "");

        try {
            // The DUID is sent under the key "GUID".
            final JSONObject payload = new JSONObject().put("GUID", duid);

            Dlog.i(TAG, "onEmitFallback", "Emitting " + event + " event");
            Dlog.i(TAG, "onEmitFallback", "Event " + event + " JSON: " + payload);

            socket.emit(event, payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitFallback", "Unable to create " + event + " JSON object", e);
        }
    }

    private void onEmitPlaylistStatus(final boolean isPlaying) {
        final String event = "hdmiStatus";

        try {
            final JSONObject payload = new JSONObject().put("status", isPlaying);

            Dlog.i(TAG, "onEmitPlaylistStatus", "Event " + event + " JSON: " + payload);
            Dlog.i(TAG, "onEmitPlaylistStatus", "Emitting " + event + " event");

            socket.emit(event, payload);
        }
        catch (JSONException e) {
            Dlog.e(TAG, "onEmitPlaylistStatus", "Unable to create " + event + " JSON object", e);
        }
    }

    private void onEmitPreview(final String base64) {
        final String event = "preview";

        Dlog.i(TAG, "onEmitPreview", "Event " + event + " base64 string:\n" + base64);
        Dlog.i(TAG, "onEmitPreview", "Emitting " + event + " event");

        socket.emit(event, base64);
    }

    private void onEmitDeviceInfo() {
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.i(TAG, "onEmitDeviceInfo", "Socket: connection hasn't been established (onEmitDeviceInfo)");
            return;
        }

        // A null default makes an absent preference count as blank, so nothing is sent before a
        // GUID is stored.
        if (StringUtils.isBlank(Utils.getPreference(context, "ixvalin_guid", null))) {
            return; // GUID is not yet assigned
        }

        final String event = "deviceInfo";
        // Sent as a JSON string, not a JSONObject, and pretty-printed because of the gson setup.
        DeviceInfo deviceInfo = mDeviceInfoModel.getInfo().getValue();
        String json = gson.toJson(deviceInfo);

        Dlog.i(TAG, "onEmitDeviceInfo", "Emitting " + event + " event");
        socket.emit(event, json);
        isDeviceInfoForced.set(false);
    }

    private void onEmitDeviceSpecs() {
        Dlog.i(TAG, "onEmitDeviceSpecs", "Emitting deviceSpecs event");

        // With no connection this reconnects and reschedules itself every 10 s until a connection
        // exists.
        if (!isSocketReconnecting && (socket == null || !socket.connected())) {
            Dlog.i(TAG, "onEmitDeviceSpecs",
                    "Socket: connection hasn't been established (onEmitDeviceSpecs)");
            setSocketConnection();
            mDelayHandler.postDelayed(mEmitDeviceSpecs, 10 * 1_000);
            return;
        }

        // A blank GUID ends the attempt without rescheduling, unlike the no-connection case.
        if (StringUtils.isBlank(Utils.getPreference(context, "ixvalin_guid", null))) {
            return;
        }

        DeviceSpecs deviceSpecs = DeviceSpecsCollector.collectDeviceSpecs(this);
        // Null specs send nothing and schedule no retry.
        if (deviceSpecs != null) {
            String deviceSpecsJson = DeviceSpecsCollector.INSTANCE
                    .getGsonForDeviceSpecs()
                    .toJson(deviceSpecs);

            Dlog.i(TAG, "onEmitDeviceSpecs", "Emitting deviceSpecs "
                    + deviceSpecsJson);

            socket.emit("deviceSpecs", deviceSpecsJson);
        }
    }
}
