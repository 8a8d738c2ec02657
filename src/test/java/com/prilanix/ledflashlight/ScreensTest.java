/*
 * Robolectric tests of the screens reached from the options menu (settings, about and go-pro) and
 * of the rate prompt shown at launch. openFromMenu clicks an item, checks the class named in the
 * intent it started, then launches that activity through Phone.open, so Phone.reset later destroys
 * it. The store buttons are checked by the data URI of the next started intent. The rate tests
 * seed the "apprater" preferences with a launch count and a first launch date before starting
 * MainActivity.
 */
package com.prilanix.ledflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() {
        Phone.camera(true);
    }

    /**
     * Clicks a menu item and opens the activity that it starts.
     */
    private static <T extends Activity> T openFromMenu(Activity activity, int item, Class<T> type) {
        // The click must be handled and must start an activity. getNextStartedActivity takes that
        // intent off the shadow's queue, so a later call sees only newer intents.
        assertTrue(shadowOf(activity).clickMenuItem(item));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Phone.open(type, intent);
    }

    private static String nextStartedUri(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void settingsStoreTheFiveSettingsAndResetToDefaultsKeepingWhatWasDetected() {
        SettingsActivity settings = openFromMenu(Phone.start(), R.id.action_settings, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Turns on the four checkboxes, each then read back through its own PreferenceControl
        // getter.
        for (String key : new String[]{"pref_checkbox_use_sound", "pref_checkbox_use_vibration", "pref_checkbox_light_on_at_startup",
                "pref_checkbox_display_led_screen_toggle"}) {
            ((CheckBoxPreference) fragment.findPreference(key)).setChecked(true);
        }
        assertTrue(PreferenceControl.useSound(settings) && PreferenceControl.useVibration(settings)
                && PreferenceControl.lightOnAppStart(settings) && PreferenceControl.displayLedScreenToggleButton(settings));
        ListPreference autoOff = (ListPreference) fragment.findPreference("pref_list_automatic_light_off");
        // "60000" is milliseconds, so it reads back as the long 60000, the summary reads "After 1
        // minute", and the change raises the settings-updated toast.
        autoOff.setValue("60000");
        Phone.idle();
        assertEquals(60000L, PreferenceControl.getAutomaticLightOffTime(settings));
        assertEquals("After 1 minute", autoOff.getSummary().toString());
        assertEquals(settings.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
        autoOff.setValue("300000");
        // Runs the list's redraw, then the change's notice, which posts its show; the screen is
        // left before the show runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // leaveAndReturn pauses, stops, restarts and resumes the screen while the toast's show is
        // still queued, and the test expects this to pass without error.
        Phone.leaveAndReturn(settings);

        // Setting this flag to false just before reset lets the test check that reset keeps it.
        // The camera flash flag is checked the same way, as a detected value that survives the
        // reset.
        PreferenceControl.setIsRoomForLedOrScreenToggleButton(settings, false);
        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_reset_settings));
        Phone.idle();
        assertFalse(PreferenceControl.useSound(settings));
        // After reset the auto-off time reads -1, the same value WidgetTest stores to keep the
        // torch from switching off.
        assertEquals(-1L, PreferenceControl.getAutomaticLightOffTime(settings));
        assertTrue(PreferenceControl.isCameraFlashSupported(settings));
        assertFalse(PreferenceControl.isRoomForLedOrScreenToggleButtonDefaultsToTrue(settings));
        assertEquals(settings.getString(R.string.message_settings_updated_to_defaults), ShadowToast.getTextOfLatestToast());

        // The settings screen has its own menu, which still reaches the about screen after the
        // reset.
        openFromMenu(settings, R.id.action_about, AboutActivity.class);
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePublishersStorePage() {
        AboutActivity about = openFromMenu(Phone.start(), R.id.action_about, AboutActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        about.findViewById(R.id.more_by_prilanix_button).performClick();
        assertEquals("market://search?q=pub:Prilanix", nextStartedUri(about));
        ShadowBuild.setManufacturer("Amazon");
        about.findViewById(R.id.more_by_prilanix_button).performClick();
        assertEquals("amzn://apps/android?showAll=1&p=com.prilanix.ledflashlight", nextStartedUri(about));

        openFromMenu(about, R.id.action_settings, SettingsActivity.class);
        // About declares MainActivity as its parent for NavUtils, and the home button click must
        // be handled.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(about));
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
    }

    @Test
    public void goProListsTheReasonsAndOpensTheProVersionsStorePage() {
        GoPROActivity goPro = openFromMenu(Phone.start(), R.id.action_go_pro, GoPROActivity.class);
        ListView reasons = (ListView) goPro.findViewById(R.id.go_pro_list_with_reasons);
        // The list shows one row per entry in the go_pro_reason_list_items array.
        assertEquals(goPro.getResources().getStringArray(R.array.go_pro_reason_list_items).length, reasons.getAdapter().getCount());
        goPro.findViewById(R.id.go_pro_button).performClick();
        assertEquals("market://details?id=com.prilanix.ledflashlight.pro", nextStartedUri(goPro));
        openFromMenu(goPro, R.id.action_about, AboutActivity.class);
    }

    /**
     * Starts the app after enough launches and days for the rate prompt, and clicks one of its
     * buttons: 0 rate, 1 remind me later, 2 no thanks.
     */
    private static MainActivity startAndAnswerTheRatePrompt(int button) {
        // Seeds four earlier launches and a first launch four days back: 4 * 24 * 3600 * 1000L is
        // 345,600,000 ms. The long factor at the end keeps the product from overflowing int. The
        // start that follows then shows the prompt.
        SharedPreferences rater = Phone.app().getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        MainActivity activity = Phone.start();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The first child of the prompt's content is the column of buttons. Its child 0 comes
        // before the buttons, so button n is child n + 1.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(button + 1).performClick();
        assertFalse(prompt.isShowing());
        return activity;
    }

    @Test
    public void ratePromptRatesRemindsLaterOrNeverShowsAgain() {
        SharedPreferences rater = Phone.app().getSharedPreferences("apprater", 0);
        MainActivity activity = startAndAnswerTheRatePrompt(0);
        // Rate opens the app's own store page, sets the rated flag and resets the launch count to
        // 0.
        assertEquals("market://details?id=com.prilanix.ledflashlight", nextStartedUri(activity));
        assertTrue(PreferenceControl.hasUserClickedRate(activity));
        assertEquals(0, rater.getLong("launch_count", -1));

        startAndAnswerTheRatePrompt(1);
        // Remind me later also sets the count back to 0, so the prompt waits for a new run of
        // launches.
        assertEquals(0, rater.getLong("launch_count", -1));

        startAndAnswerTheRatePrompt(2);
        // Clears the last recorded dialog, so the null check below sees only what the next start
        // shows.
        ShadowDialog.reset();
        Phone.start();
        assertNull(ShadowDialog.getLatestDialog());
        // The seeded 4 plus the prompting launch makes 5. The later start neither shows a dialog
        // nor changes the count.
        assertEquals(5, rater.getLong("launch_count", -1));
    }
}
