/*
 * Robolectric tests that start MainActivity through Phone, whose rule resets the app's static
 * state before and after each test. Before each test, setUp gives the phone a back camera with a
 * flash. The first test opens each drawer entry and menu item and checks the fragment, title or
 * started activity for each. It then launches a second time to check the launch counter. The
 * second test starts the app from an SOS shortcut intent and checks the selected pattern, the
 * wheel and its label, and the shared strobe runner.
 */
package com.prilanix.ledflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import it.sephiroth.android.wheel.view.Wheel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Phone.before and Phone.after both call reset, so activities and a running strobe from one
     * test cannot act on the next.
     */
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() {
        // This must run before Phone.start, so the activity launches with the camera, its torch
        // mode and the camera permission already in place.
        Phone.camera(true);
    }

    @Test
    public void startShowsTheFlashlightAndTheDrawerAndMenuReachEveryScreen() {
        MainActivity activity = Phone.start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_frame) instanceof MainActivityFlashlightFragment);
        assertEquals("Flashlight", activity.getTitle().toString());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 1 is expected to show Morse and position 2 the compass; idle runs the
        // posted fragment change before the container is read.
        shadowOf(drawer).performItemClick(1);
        Phone.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_frame) instanceof MainActivityMorseFragment);
        assertEquals("Morse", activity.getTitle().toString());
        shadowOf(drawer).performItemClick(2);
        Phone.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_frame) instanceof MainActivityCompassFragment);

        // The two arrays are paired by index. getNextStartedActivity removes each intent from the
        // queue, so every click must start exactly the matching activity, in this order.
        int[] items = {R.id.action_settings, R.id.action_about, R.id.action_go_pro};
        Class<?>[] screens = {SettingsActivity.class, AboutActivity.class, GoPROActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // After the three screens have been opened, the flag read through PreferenceControl is
        // expected to be set.
        assertTrue(PreferenceControl.getNonMainActivityStarted(activity));

        Phone.start();
        // The first start counted one launch in the "apprater" preferences and this second start
        // adds another, so 0 becomes 1 and then 2.
        assertEquals(2, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void sosShortcutSelectsSosWithTheWheelAt7AndFlashes() {
        // Both shortcut extras are set together. The test then expects SOS to be selected, the
        // wheel at 0.7 and the strobe already running, with no click.
        Intent sos = new Intent(Intent.ACTION_VIEW)
                .putExtra(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT, true)
                .putExtra(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT_SOS, true);
        MainActivity activity = Phone.start(sos);
        assertTrue(((RadioButton) activity.findViewById(R.id.sos_pattern_button)).isChecked());
        assertEquals(0.7F, ((Wheel) activity.findViewById(R.id.wheel)).getValue(), 0.001F);
        // The wheel value 0.7 is expected to show as "7" on the tick label.
        assertEquals("7", ((TextView) activity.findViewById(R.id.strobetick_switcher_text)).getText().toString());
        // StrobeRunner keeps its running instance in a static field named instance, read here by
        // reflection; Phone.reset nulls it after each test.
        StrobeRunner runner = (StrobeRunner) Phone.get(StrobeRunner.class, "instance");
        assertTrue(runner.isRunning());
        assertEquals(TextToMorseConverter.sos_repeat_pattern(), runner.getDelayOnOffPattern());
    }
}
