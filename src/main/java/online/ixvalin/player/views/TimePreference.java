/*
 * Preference that stores a time of day as an "HH:mm" string and keeps the parsed hours and minutes
 * in fields that the dialog fragment reads and writes. On initialization the persisted or default
 * string is split into those two fields, and saving formats them back with toStringValue before
 * storing the result through persistStringValue.
 */
package online.ixvalin.player.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.Locale;

import online.ixvalin.player.utils.Dlog;

public class TimePreference extends DialogPreference {

    //region "Getters & Setters"

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    //endregion

    //region Publics
    public static int parseHours(final String timeString) {
        int result = 0;
        try {
            if (timeString != null) {
                // Takes the text before the first colon, so "7:45" gives 7. Non-numeric text is
                // logged and returns 0, as does a null string.
                result = Integer.parseInt(timeString.split(":")[0]);
            }
        } catch (NumberFormatException ex) {
            Dlog.e(TAG, "parseHours", "Unable to parse hours", ex);
        }
        return result;
    }

    public static int parseMinutes(final String timeString) {
        int result = 0;
        try {
            if (timeString != null) {
                // The string must contain a colon, because without one there is no second part and
                // indexing it throws ArrayIndexOutOfBoundsException, which this catch does not
                // cover.
                result = Integer.parseInt(timeString.split(":")[1]);
            }
        } catch (NumberFormatException ex) {
            Dlog.e(TAG, "parseMinutes", "Unable to parse minutes", ex);
        }
        return result;
    }

    public static String toStringValue(final int hours, final int minutes) {
        // Pads both parts to two digits, so 9 and 5 become "09:05".
        return String.format(Locale.getDefault(), TIME_TEMPLATE, hours, minutes);
    }

    public void persistStringValue(String string) {
        // Exposes the protected persistString so the dialog fragment can save the value.
        persistString(string);
    }
    //endregion

    //region Constants
    private static final String TAG = TimePreference.class.getSimpleName();
    public static final String DEFAULT_TIME = "00:00";
    public static final String TIME_TEMPLATE = "%1$02d:%2$02d";
    //endregion

    //region Privates

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value is read from the preference's XML as a string.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // When restoring, a missing default falls back to "00:00". When not restoring, the default
        // is used directly.
        final String result = restoreValue ? getPersistedString(defaultValue == null ? DEFAULT_TIME : defaultValue.toString()) : defaultValue.toString();
        hours = parseHours(result);
        minutes = parseMinutes(result);
    }

    private int hours;
    private int minutes;
    //endregion

    //region Constructors
    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

}
