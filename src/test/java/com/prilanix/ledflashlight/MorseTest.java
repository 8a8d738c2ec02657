/*
 * Robolectric tests of the Morse screen, which each test reaches through startOnMorse: camera
 * setup with or without a flash, launch, then drawer position 1. Two tests send typed text and
 * observe it over real time while the main looper runs. One polls the camera's flash mode and the
 * other checks whether the page background has turned plain white. Other tests check single
 * character codes, the hold-to-light key in both modes, and the signal lamp alphabet with its help
 * dialogs. Phone's rule stops any running strobe between tests.
 */
package com.prilanix.ledflashlight;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MorseTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Phone.camera runs before Phone.start, so the activity launches with the camera already set
     * up. With flash false, the only supported flash mode is off, which the screen-mode tests rely
     * on.
     */
    private static MainActivity startOnMorse(boolean flash) {
        Phone.camera(flash);
        MainActivity activity = Phone.start();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        Phone.idle();
        return activity;
    }

    /**
     * A page counts as lit only when its background is a ColorDrawable of exactly white; any other
     * drawable, or none, counts as unlit.
     */
    private static boolean lit(View page) {
        return page.getBackground() instanceof ColorDrawable && ((ColorDrawable) page.getBackground()).getColor() == Color.WHITE;
    }

    /**
     * The text goes into the same field that the screen-mode test later reads back, to see which
     * characters were kept.
     */
    private static void send(MainActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.text_to_morse_text)).setText(text);
        activity.findViewById(R.id.text_to_morse_send_button).performClick();
    }

    @Test
    public void typedTextIsSentOnceWithTheLedInTheOrderOfItsDotsAndDashes() throws InterruptedException {
        MainActivity activity = startOnMorse(true);
        send(activity, "a");
        List<Long> times = new ArrayList<>();
        // Records one entry per change of flash mode over 2000 ms, polling about every 5 ms. Each
        // entry's wall-clock time is stored in times.
        List<String> modes = Phone.watchFlashModes(2000, times);
        // The runner's thread may light the LED before the first look; the "off" before it is the
        // state from before sending.
        if (modes.get(0).equals(FLASH_MODE_OFF)) {
            modes.remove(0);
            times.remove(0);
        }
        // Letter a is a dot then a dash, so the LED is expected to go on and off exactly twice,
        // with no repeat within the two seconds.
        assertEquals(Arrays.asList(FLASH_MODE_TORCH, FLASH_MODE_OFF, FLASH_MODE_TORCH, FLASH_MODE_OFF), modes);
        // The dot is the first on span and the dash the second. For example, spans of 100 ms and
        // 300 ms pass, since 300 > 200; the margin absorbs the polling steps of about 5 ms.
        long dot = times.get(1) - times.get(0), dash = times.get(3) - times.get(2);
        assertTrue(dot + " " + dash, dash > 2 * dot);
    }

    @Test
    public void inScreenModeThePageLightsDuringTheOnStepsAndLeavesOutWhatMorseCannotSend() throws InterruptedException {
        MainActivity activity = startOnMorse(false);
        // '#' has no Morse code, so the field is expected to keep only "e".
        send(activity, "e#");
        assertEquals("e", ((TextView) activity.findViewById(R.id.text_to_morse_text)).getText().toString());
        View page = activity.findViewById(R.id.text_to_morse_fragment_morse);
        boolean litOnce = false;
        // Polls up to 100 times, about 5 ms each, because the runner's thread lights the page at a
        // time the test does not control.
        for (int i = 0; i < 100 && !litOnce; i++) {
            Phone.watchFlashModes(5);
            litOnce = lit(page);
        }
        assertTrue(litOnce);
        // After 600 ms more, the single dot of e should be over. The flash mode stays off because
        // this phone was set up with no torch mode.
        Phone.watchFlashModes(600);
        assertFalse(lit(page));
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());
    }

    @Test
    public void vSemicolonAndEqualsHaveTheirOwnCodes() {
        assertEquals("\u00B7 \u00B7 \u00B7 \u2013", TextToMorseConverter.getDashAndDots('v'));
        assertEquals("\u2013 \u00B7 \u2013 \u00B7 \u2013 \u00B7", TextToMorseConverter.getDashAndDots(';'));
        assertEquals("\u2013 \u00B7 \u00B7 \u00B7 \u2013", TextToMorseConverter.getDashAndDots('='));
    }

    /**
     * Builds one touch event at point (1, 1) with equal down time and event time; idle then runs
     * whatever the touch posted.
     */
    private static void press(View key, int action) {
        long time = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1, 1, 0));
        Phone.idle();
    }

    @Test
    public void holdingTheSignalLampKeyLightsTheLedOrTheScreen() {
        MainActivity activity = startOnMorse(true);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Phone.idle();
        View key = activity.findViewById(R.id.morse_signal_lamp_pressure_button);
        press(key, MotionEvent.ACTION_DOWN);
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());
        press(key, MotionEvent.ACTION_UP);
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());

        // reset destroys the first activity and clears the static camera state, so the second
        // start sets up from the flashless camera.
        Phone.reset();
        activity = startOnMorse(false);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Phone.idle();
        key = activity.findViewById(R.id.morse_signal_lamp_pressure_button);
        View page = activity.findViewById(R.id.signal_lamp_fragment_morse);
        press(key, MotionEvent.ACTION_DOWN);
        assertTrue(lit(page));
        press(key, MotionEvent.ACTION_UP);
        assertFalse(lit(page));
    }

    @Test
    public void signalLampShowsTheAlphabetAndBothHelpDialogs() {
        MainActivity activity = startOnMorse(true);
        GridView alphabet = (GridView) activity.findViewById(R.id.morse_signal_lamp_alphabet);
        // The grid holds 36 entries, letters first, so index 0 is "a" and index 26 is "0", the
        // first digit.
        assertEquals(36, alphabet.getAdapter().getCount());
        assertEquals("a \u00B7 \u2013", alphabet.getAdapter().getItem(0));
        assertEquals("0 \u2013 \u2013 \u2013 \u2013 \u2013", alphabet.getAdapter().getItem(26));

        // Each help button opens an AlertDialog, told apart here only by its title string.
        activity.findViewById(R.id.morse_signal_lamp_pressure_button_help).performClick();
        Phone.idle();
        assertEquals(activity.getString(R.string.morse_signal_lamp_pressure_switch_info_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        activity.findViewById(R.id.morse_signal_lamp_alphabet_help).performClick();
        Phone.idle();
        assertEquals(activity.getString(R.string.morse_signal_lamp_morse_alphabet_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
