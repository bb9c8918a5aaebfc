/*
 * Dialog fragment that edits a TimePreference with a TimePicker. It creates the picker, fills it
 * in 24-hour mode from the preference's hours and minutes, and on a positive close writes the
 * picker's values back. It then formats them as HH:mm, offers that string to the change listener,
 * and persists it only if the listener accepts it.
 */
package online.ixvalin.player.views;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import online.ixvalin.player.utils.Dlog;

public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment {

    //region Constants

    private static final String TAG = TimePreferenceDialogFragmentCompat.class.getSimpleName();

    public static final String DIALOG_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
    //endregion

    //region Privates
    private TimePicker picker;
    //endregion

    //region PreferenceDialogFragmentCompat

    @Override
    protected View onCreateDialogView(Context context) {
        Dlog.i(TAG, "onCreateDialogView", "Creating dialog view");
        // The picker is kept in a field because onBindDialogView fills this same instance and
        // onDialogClosed reads it.
        picker = new TimePicker(context);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Dlog.i(TAG, "onBindDialogView", "Binding dialog view");

        // The cast requires that the dialog's preference is a TimePreference.
        final TimePreference timePreference = (TimePreference) getPreference();

        picker.setIs24HourView(true);
        picker.setCurrentHour(timePreference.getHours());
        picker.setCurrentMinute(timePreference.getMinutes());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        Dlog.i(TAG, "onDialogClosed", "Closing dialog");

        if (!positiveResult) {
            return;
        }

        final TimePreference timePreference = (TimePreference) getPreference();
        // The fields are updated before the listener is asked, so a rejected change still leaves
        // the new hours and minutes in memory while the stored string keeps its old value.
        timePreference.setHours(picker.getCurrentHour());
        timePreference.setMinutes(picker.getCurrentMinute());
        final String timeStringValue = TimePreference.toStringValue(timePreference.getHours(), timePreference.getMinutes());
        if (timePreference.callChangeListener(timeStringValue)) {
            timePreference.persistStringValue(timeStringValue);
        }
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Returns this dialog's own preference whatever key is asked for.
        return getPreference();
    }
    //endregion

}
