/*
 * Robolectric test that opens a TimePreference's dialog from a preference screen and checks both
 * directions of the stored value. An activity adds a preference fragment whose screen holds one
 * TimePreference keyed "ixvalin_night_mode_on" with default "22:30". Clicking it routes through
 * onDisplayPreferenceDialog to a TimePreferenceDialogFragmentCompat. The test finds the dialog's
 * TimePicker and expects 22:30. It then sets 07:05, presses the positive button, and reads the
 * default shared preferences.
 */
package online.ixvalin.player.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import online.ixvalin.player.R;

/** TimePreference in a preference screen that hosts it (J20), as the README's example does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimePreferenceTest {

    /** The README's host: a screen with one TimePreference that opens its dialog fragment. */
    public static class TimeSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(final Bundle state, final String rootKey) {
            // The screen is built in code, so the key and default set below are the only source of
            // what the test expects.
            final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            final TimePreference time = new TimePreference(requireContext(), null);
            time.setKey("ixvalin_night_mode_on");
            time.setDefaultValue("22:30");
            screen.addPreference(time);
            setPreferenceScreen(screen);
        }

        @Override
        public void onDisplayPreferenceDialog(final Preference preference) {
            // Preferences of any other type fall back to the library's own dialog handling.
            if (!(preference instanceof TimePreference)) {
                super.onDisplayPreferenceDialog(preference);
                return;
            }
            final TimePreferenceDialogFragmentCompat dialog = new TimePreferenceDialogFragmentCompat();
            final Bundle arguments = new Bundle();
            // The "key" argument and the target fragment set below are all the dialog is given to
            // locate its preference.
            arguments.putString("key", preference.getKey());
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            // Showing under DIALOG_TAG lets the test fetch this fragment by that tag.
            dialog.show(getParentFragmentManager(), TimePreferenceDialogFragmentCompat.DIALOG_TAG);
        }
    }

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(final Bundle state) {
            // The theme must be set before super.onCreate so the activity and its dialogs use it.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            // commitNow attaches the fragment synchronously, so the test can take it as the first
            // fragment right after setup().
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TimeSettingsFragment()).commitNow();
        }
    }

    /**
     * Depth-first search returning the first TimePicker found, or null. For a non-ViewGroup the
     * loop condition is false at once, so a leaf that is not a picker yields null.
     */
    private static TimePicker picker(final View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final TimePicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theDialogShowsTheStoredTimeAndStoresThePickedOneAsHhMm() {
        final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final TimeSettingsFragment fragment = (TimeSettingsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference("ixvalin_night_mode_on").performClick();
        // Idling the main looper runs the pending dialog show, so findFragmentByTag below finds
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        final TimePreferenceDialogFragmentCompat dialogFragment = (TimePreferenceDialogFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag(TimePreferenceDialogFragmentCompat.DIALOG_TAG);
        final AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        final TimePicker picker = picker(dialog.getWindow().getDecorView());
        // Expected 22 and 30 come from the "22:30" default, since nothing is stored yet.
        assertEquals(22, (int) picker.getCurrentHour());
        assertEquals(30, (int) picker.getCurrentMinute());

        // Single-digit hour and minute check zero padding: 7 and 5 must be stored as "07:05".
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so the positive-button handling finishes before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:05", PreferenceManager.getDefaultSharedPreferences(activity).getString("ixvalin_night_mode_on", null));
    }
}
