/*
 * Gathers the literals the player shares: ID patterns, event names and payload keys, intent
 * actions, timings, size limits, date patterns, request codes and preference keys. Suffixes carry
 * units: _MS is milliseconds, _S and _SEC are seconds, and _B is bytes. All but the two Patterns
 * and MONITOR_DATE_FORMAT are compile-time consts inlined into callers. Those three are built once
 * when Constants initializes and are shared by every caller. Types vary between Int, Long, Float
 * and String, so check a value's type before doing arithmetic with it.
 */
package online.ixvalin.player.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.regex.Pattern

object Constants {

    /**
     * Anchored at both ends (the \$ escapes Kotlin's string template), so even find() needs the
     * whole input to be exactly twelve digits: 123456789012 passes, while 1234567890123 and
     * 12345678901a fail.
     */
    val DEVICE_ID_PATTERN = Pattern.compile("^\\d{12}\$")
    /**
     * One w in either case, then exactly six digits: W123456 and w123456 pass, w1234567 fails;
     * CORP_ID_PREFIX below is only the lowercase form.
     */
    val CORP_ID_PATTERN = Pattern.compile("^[wW]\\d{6}\$")
    /**
     * MONITOR_DATE_PATTERN is declared further down, but as a const it is inlined at compile time,
     * so the order is harmless; this formatter uses the default locale and time zone and prints
     * two-digit day, month and year.
     */
    val MONITOR_DATE_FORMAT: DateFormat = SimpleDateFormat(Constants.MONITOR_DATE_PATTERN)

    const val OS_NAME = "android"

    const val EVENT_SCHEDULE = "schedule"
    const val EVENT_GUID = "GUID"
    const val EVENT_DEVICE_INFO = "deviceInfo"
    const val EVENT_DEVICE_INFO_ON = "infoOn"
    const val EVENT_DEVICE_INFO_OFF = "infoOff"
    const val EVENT_DEVICE_SPECS = "deviceSpecs"
    const val EVENT_AWAIT_APP = "awaitApp"
    const val EVENT_DOWNLOAD_STATUS_PREF = "downloadStatusPreferences"
    const val EVENT_AUTO_REMOTE_UPDATE_ON = "autoRemoteUpdateOn"
    const val EVENT_AUTO_REMOTE_UPDATE_OFF = "autoRemoteUpdateOff"
    const val EVENT_DEVICE_LOGS_COLLECTION_SETTINGS = "logsCollectionSettings"

    const val EVENT_NEW_NAME = "newName"
    const val EVENT_NEW_GUID = "newGUID"
    const val EVENT_GET_PREVIEW = "getPreview"
    const val EVENT_GET_FALLBACK = "getFallBack"
    const val EVENT_SET_USER_FALLBACK = "setUserFallBack"
    const val EVENT_CLEAR_FALLBACK = "clearFallBack"
    const val EVENT_REFRESH = "refresh"
    const val EVENT_RESTART_APP = "restartApp"
    const val EVENT_RESUME_APP = "resumeApp"
    const val EVENT_RESET_APP = "resetApp"
    const val EVENT_UPDATE_APP = "updateApp"
    const val EVENT_UPDATE_APP_VERSION = "updateAppVersion"
    /**
     * The text here is "hdmiStatus", not a form of the constant's name; whatever compares it sees
     * only the string.
     */
    const val EVENT_PLAYLIST_STATUS = "hdmiStatus"
    const val EVENT_CRED = "cred"
    const val EVENT_MUTE = "mute"
    const val EVENT_UNMUTE = "unmute"
    const val EVENT_LOCK_SCREEN = "screenlock"
    const val EVENT_UNLOCK_SCREEN = "screenunlock"
    const val EVENT_APP_UPDATED = "appUpdated"
    const val EVENT_CORP_NEW = "corporate-new"
    const val EVENT_STAT_ON = "statOn"
    const val EVENT_STAT_OFF = "statOff"
    const val EVENT_GET_SCREENSHOT = "uploadScreenshotToUrl"
    const val EVENT_SCREENSHOT_UPLOADING_IN_PROGRESS = "screenshotUploadingInProgress"
    const val EVENT_SCREENSHOT_UPLOADED = "screenshotUploaded"
    const val EVENT_PREVIEW = "preview"

    const val EVENT_ERROR = "error"
    const val EVENT_MULTICAST_LIMIT = "multiCastLimit"

    const val PROP_AVAIL_MEM = "avail_mem"
    const val PROP_TOTAL_MEM = "total_mem"
    const val PROP_STATUS = "status"
    const val PROP_VERSION_NAME = "version_name"
    const val PROP_DUID = "DUID"
    const val PROP_NAME = "name"
    const val PROP_MODEL = "model"
    const val PROP_MANUFACTURER = "manufacturer"
    const val PROP_MESSAGE = "message"
    const val PROP_OS = "os"
    /**
     * Same text as EVENT_GUID, while PROP_GUID_SMALL differs only in case; string keys compare
     * case-sensitively, so "GUID" and "guid" never match.
     */
    const val PROP_GUID = "GUID"
    const val PROP_GUID_SMALL = "guid"
    const val PROP_INPUT_ID = "inputId"
    const val PROP_CORP_ID = "corporateId"
    const val PROP_UNAPPROVED_GUID = "unapproved_guid"
    const val PROP_TIMEOUT = "timeout"
    const val PROP_ACTUAL_VERSION = "actualVersion"
    const val PROP_VERSION_TO_UPDATE = "versionToUpdate"
    const val PROP_TIME_TO_UPDATE = "timeToUpdate"
    const val PROP_IPV4 = "ipv4_address"
    const val PROP_TRIGGER_EVENT = "triggerEvent"

    /**
     * A broadcast matches only when both sides use the identical action string; all but
     * ACTION_QUICKBOOT_POWERON share one custom prefix, and that one lies in the
     * android.intent.action namespace.
     */
    const val ACTION_SCHEDULE = "ixvalin.online.intent.action.SCHEDULE"
    const val ACTION_LAUNCH = "ixvalin.online.intent.action.LAUNCH"
    const val ACTION_BOOT_LAUNCH = "ixvalin.online.intent.action.BOOT_LAUNCH"
    const val ACTION_NIGHT_MODE_ON = "ixvalin.online.intent.action.NIGHT_MODE_ON"
    const val ACTION_NIGHT_MODE_OFF = "ixvalin.online.intent.action.NIGHT_MODE_OFF"
    const val ACTION_INSTALL_COMPLETE = "ixvalin.online.intent.action.INSTALL_COMPLETE"
    const val ACTION_CLEAN_MEDIA = "ixvalin.online.intent.action.CLEAN_MEDIA"
    const val ACTION_PROVISIONING = "ixvalin.online.intent.action.PROVISIONING"
    const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    /**
     * The three weights add up to 100 (60 + 30 + 10), so each is a share out of 100.
     */
    const val DEVICE_INFO_DOWNLOAD_ITEM_NAME_WEIGHT = 60
    const val DEVICE_INFO_DOWNLOAD_ITEM_VOLUME_WEIGHT = 30
    const val DEVICE_INFO_DOWNLOAD_ITEM_PROGRESS_WEIGHT = 10
    const val ACTIVE_DOWNLOADS_FLAG = 7
    const val UNSUCCESSFUL_DOWNLOADS_FLAG = 23
    /**
     * 60,000 ms, one minute; the next is three of those, 180,000 ms, with the L suffixes keeping
     * the products in Long.
     */
    const val BOOT_DELAY_MS = 1000L * 60L
    const val THREE_MINUTES_BOOT_DELAY_MS = 1000L * 60L * 3L

    const val CORP_ID_PREFIX = "w"
    /**
     * 512 × 1024 × 1024 = 536,870,912, computed as Int and below Int.MAX_VALUE of 2,147,483,647.
     */
    const val MB_500 = 512 * 1024 * 1024
    const val RELAUNCH_DELAY_MS = 1000L
    const val MAX_CACHE_SIZE_B = 512L * 1024L * 1000L
    const val SOCKET_RECON_DELAY = 10 * 1000L
    const val SOCKET_RECON_DELAY_MAX = 10 * 1000L
    const val SOCKET_RANDOM_FACTOR = 0.0001
    const val SOCKET_TIMEOUT = -1L
    const val EMIT_SPECS_MS = 1000L * 10L
    /**
     * MB is 1,048,576f and GB is 1,073,741,824f, both Float, so a byte count divided by them keeps
     * its fraction: 1,572,864 / MB = 1.5.
     */
    const val MB = 1024f * 1024f
    const val GB = MB * 1024f
    const val UTF_8_ENCODING = "utf-8"
    const val EVENT_PERIODS_ALARM_LIMIT = 2
    const val SCENARIO_ALARMS_LIMIT = 499
    const val DEF_ITEM_DURATION_MS = 1000L * 5L
    const val DEF_PREVIEW_WIDTH = 400
    const val DEF_PREVIEW_HEIGHT = 200
    const val EVENT_SINGLE_DEVICE_LIMIT = "singleDeviceLimit"
    /**
     * Request codes 2018, 2019, 2020, 2023 and 3024 to 3027 are all distinct, so a result can be
     * traced to its request by code alone.
     */
    const val RUNTIME_PERM_CODE = 2018
    const val LAUNCH_CODE = 2019
    const val RELAUNCH_CODE = 2020
    const val DOWNLOADS_MONITOR_MODE = true
    /**
     * Units differ inside this group: the task delay and period are seconds (0 and 10), and the
     * reset period is milliseconds (300,000, five minutes) held as an Int.
     */
    const val DOWNLOADS_MONITOR_TASK_DELAY_S = 0
    const val DOWNLOADS_MONITOR_TASK_PERIOD_S = 10
    const val DOWNLOADS_MONITOR_RESET_PERIOD_MS = 300000
    const val DEFAULT_TIME_ZONE = "GMT"
    /**
     * The quoted 'GMT' and, in the next pattern, 'Z' are literal text, not zone output, so the
     * formatter's zone must be set separately to match, as formatDateTime does with UTC.
     */
    const val TIME_DATE_FORMAT="EEE, dd MMM yyyy HH:mm:ss 'GMT'"
    const val PERIOD_DATE_FORMAT="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    const val MONITOR_DATE_PATTERN = "dd.MM.yy HH:mm:ss"
    /**
     * Three zero-padded integers: formatting 1, 5 and 9 gives 01:05:09, and DEF_MONITOR_DURATION
     * is the same shape for zero.
     */
    const val MONITOR_DURATION_FORMAT = "%02d:%02d:%02d"
    const val DEF_MONITOR_DURATION = "00:00:00"
    const val FULL_PERCENTAGE_DOWNLOAD_MEDIA = 100

    const val PERMISSION_STORAGE = 2023

    const val SEND_STATISTICS_DELAY_SEC = 30 * 60
    const val UPDATE_APP_DELAY = 5000L // 5 sec delay period

    /**
     * Keys built as IXVALIN_PREFIX + text stay compile-time constants because both operands are
     * const; the joined string, not the constant's name, is what gets looked up.
     */
    const val IXVALIN_PREFIX = "ixvalin_"
    /**
     * This gives "ixvalin_await_app".
     */
    const val PREF_AWAIT_APP = IXVALIN_PREFIX + "await_app"
    const val PREF_INPUT_ID = IXVALIN_PREFIX + "input_id"
    const val PREF_GUID = IXVALIN_PREFIX + "guid"
    const val PREF_DUID = IXVALIN_PREFIX + "duid"
    const val PREF_FALLBACK = IXVALIN_PREFIX + "fallback"
    const val PREF_CORP_ID = IXVALIN_PREFIX + "corp_id"
    const val PREF_CORP_NAME = IXVALIN_PREFIX + "corp_name"
    const val PREF_SETTINGS_AUTOSTART = IXVALIN_PREFIX + "settings_autostart"
    const val PREF_SETTINGS_BATTERY_SAVER = IXVALIN_PREFIX + "settings_battery_saver"
    const val PREF_SETTINGS_POP_UP_WINDOW = IXVALIN_PREFIX + "settings_pop_up_window"
    const val PREF_SETTINGS_CAN_DRAW_OVERLAY =
        IXVALIN_PREFIX + "setting_can_draw_overlay"
    /**
     * Spelled out instead of built from IXVALIN_PREFIX. It is a different key from
     * PREF_DOWNLOADS_PANEL_HIDE_DELAY.
     */
    const val PREF_APP_HIDE_DOWNLOADS_MONITOR_DELAY = "ixvalin_app_hide_downloads_monitor_delay"
    const val PREF_WEB_PLAYLIST = IXVALIN_PREFIX + "web_playlist"
    const val PREF_REFRESH_WEB = IXVALIN_PREFIX + "refresh_web"
    const val PREF_SCENARIO = IXVALIN_PREFIX + "schedule"
    const val PREF_SCENARIO_CANDIDATE = IXVALIN_PREFIX + "schedule_candidate"
    const val PREF_ALARMS = IXVALIN_PREFIX + "alarms"
    const val PREF_AUDIT = IXVALIN_PREFIX + "audit"
    const val PREF_ALARMS_PERM_ALERT_SHOWN =
        IXVALIN_PREFIX + "alarms_perm_alert_shown"
    const val PREF_APP_UPDATE_DATE_TIME = IXVALIN_PREFIX + "app_update_date_time"
    const val PREF_APP_VERSION_TO_UPDATE =
        IXVALIN_PREFIX + "app_version_to_update"
    const val PREF_PERMISSIONS_ALERT_SHOWN =
        IXVALIN_PREFIX + "alert_permissions_shown"
    const val PREF_DOWNLOADS_PANEL_STATUS =
        IXVALIN_PREFIX + "download_panel_status"
    const val PREF_DOWNLOADS_PANEL_HIDE_DELAY =
        IXVALIN_PREFIX + "download_panel_hide_delay"
    const val PREF_DEVICE_INFO_PANEL =
        IXVALIN_PREFIX + "device_info_panel"
    const val PREF_MUTE_MEDIA =
        IXVALIN_PREFIX + "mute_media"
    const val PREF_TIME_DELTA =
        IXVALIN_PREFIX + "time_delta"
    const val PREF_DEVICE_LOGS_SETTINGS =
        IXVALIN_PREFIX + "device_logs_collect"
    /**
     * The signage server's socket.io address and the REST base URL; unset, the built-in ones.
     */
    const val PREF_SOCKET_URL = IXVALIN_PREFIX + "socket_url"
    const val PREF_API_URL = IXVALIN_PREFIX + "api_url"

    // Checks URL pattern
    const val URL_REGEX =
        "https?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_\\+.~#?&//=]*)"

    const val URL_WIDGET_FORMAT_START = "<widget url=\""
    const val URL_WIDGET_FORMAT_END = "\">"

    /**
     * Held as a String rather than a number, so callers must parse it before using it as a delay.
     */
    const val HIDE_DOWNLOADS_DEFAULT_DELAY = "600000"//10 minutes (milliseconds)
    const val YT_DASH_API = "/api/manifest/dash"

    const val SCHEDULE_TERM_AWAIT_MS = 100L
    const val WEB_ANIM_TIME_MS = 500L
    const val OVERLAY_ANIM_TIME_MS = 3000L
    const val BIN_DIR = "bin"
    const val MNT_EXPAND_PATH = "/mnt/expand"
    const val PRODUCT_PATH = "/product"
    const val ODM_PATH = "/odm"
    /**
     * Followed directly by the Base64 payload, it forms a data URI whose MIME type is image with
     * no subtype.
     */
    const val BASE_64_PREFIX = "data:image;base64,"
    const val MIME_TYPE_CHARSET = "text/html; charset=utf-8"
    const val SOCKET_ATTEMPT_WARNING = 30
    const val WAKE_LOCK_TIMEOUT_MS = 1000L

    const val TRACKABLE_B = 10 * 1024 * 1024
    const val SYSTEM_SETTINGS_DELAY_MS = 1000L
    const val DEF_IXVALIN_DELAY_MS = 1000L * 5L

    const val SETTINGS_AUTOSTART_CODE = 3024
    const val SETTINGS_BATTERY_SAVER_CODE = 3025
    const val SETTINGS_POP_UP_WINDOW_CODE = 3026
    const val SETTINGS_EXACT_ALARMS_CODE = 3027
}
