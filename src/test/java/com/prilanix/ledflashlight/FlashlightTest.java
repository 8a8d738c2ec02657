/*
 * Robolectric end-to-end tests of the Flashlight screen through MainActivity. Each test sets up
 * the phone with the Phone helpers, then starts the activity and taps views. It then checks the
 * camera flash mode, the lit screen, dialogs, settings and sounds. The test without any
 * Phone.camera call is the one that expects the no-camera alert.
 */
package com.prilanix.ledflashlight;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.sephiroth.android.wheel.view.Wheel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    @Rule
    public final Phone phone = new Phone();

    private static ToggleButton lightSwitch(MainActivity activity) {
        return (ToggleButton) activity.findViewById(R.id.lightSwitch);
    }

    /**
     * Counts as lit only when the container background is white and window brightness is at full
     * 1.0.
     */
    private static boolean screenLit(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.container_frame).getBackground()).getColor() == Color.WHITE
                && activity.getWindow().getAttributes().screenBrightness == 1.0F;
    }

    @Test
    public void lightSwitchTurnsTheLedOnAndOffAndBackTurnsItOff() {
        Phone.camera(true);
        MainActivity activity = Phone.start();
        lightSwitch(activity).performClick();
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());
        lightSwitch(activity).performClick();
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());

        lightSwitch(activity).performClick();
        // With the light on, the back key is consumed: it turns the light off and leaves the
        // activity running.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(lightSwitch(activity).isChecked());
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutFlashTheScreenLightsAndTheAlertShowsOnce() {
        Phone.camera(false);
        MainActivity activity = Phone.start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_no_flash_error_title), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        lightSwitch(activity).performClick();
        // Work queued on the main looper by the click runs before the screen is checked.
        Phone.idle();
        assertTrue(screenLit(activity));
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());
        lightSwitch(activity).performClick();
        assertFalse(screenLit(activity));

        // After the reset, a null latest dialog proves that the second start showed no new alert.
        ShadowAlertDialog.reset();
        Phone.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutACameraTheFirstStartAlertsAndTheScreenLights() {
        // No Phone.camera call here, which is the case that expects the no-camera alert.
        MainActivity activity = Phone.start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_no_camera_error_title), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        lightSwitch(activity).performClick();
        Phone.idle();
        assertTrue(screenLit(activity));
    }

    @Test
    public void ledOrScreenToggleShowsWhenSetAndScreenModeLightsTheScreen() {
        Phone.camera(true);
        PreferenceControl.setdisplayLedScreenToggleButton(Phone.app(), true);
        MainActivity activity = Phone.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.led_or_screen_mode).getVisibility());
        // Screen mode is chosen before switching on, so the LED must stay off while the screen
        // lights.
        activity.findViewById(R.id.screen_mode).performClick();
        lightSwitch(activity).performClick();
        Phone.idle();
        assertTrue(screenLit(activity));
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());
    }

    @Test
    public void withoutCameraPermissionThePermissionIsRequestedAndOnceGrantedTheLedWorks() {
        Phone.camera(true);
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Phone.start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand, since the test shows no system permission dialog. A
        // granted result makes the activity reselect the current screen, and idling commits it
        // before the switch is tapped.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.idle();
        lightSwitch(activity).performClick();
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());
    }

    @Test
    public void strobeFlashesAtTheWheelSpeedAndStopsAt0() throws InterruptedException {
        Phone.camera(true);
        MainActivity activity = Phone.start();
        lightSwitch(activity).performClick();
        Wheel wheel = (Wheel) activity.findViewById(R.id.wheel);
        // Half a drag on the wheel is expected to read as speed 5, both in the label and in the
        // runner.
        Phone.drag(wheel, 0.5F);
        TextView speed = (TextView) activity.findViewById(R.id.strobetick_switcher_text);
        assertEquals("5", speed.getText().toString());
        // Reads StrobeRunner's static field named instance, the runner in use, to check its speed
        // and later its state.
        StrobeRunner runner = (StrobeRunner) Phone.get(StrobeRunner.class, "instance");
        assertEquals(5, runner.getSpeed());
        List<String> modes = Phone.watchFlashModes(1500);
        // At least three flash modes within 1500 ms shows the LED actually toggling, not just one
        // switch.
        assertTrue(modes.toString(), modes.size() >= 3);

        Phone.drag(wheel, -0.5F);
        // Stopping the runner must not leave the test thread interrupted.
        assertFalse(Thread.currentThread().isInterrupted());
        assertEquals("0", speed.getText().toString());
        Phone.watchFlashModes(1000);
        assertFalse(runner.isRunning());
        // At speed 0 the runner stops, but the switch stays on, so the LED is left in steady torch
        // mode.
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());
    }

    @Test
    public void sosChoiceFlashesTheSosPattern() throws InterruptedException {
        Phone.camera(true);
        MainActivity activity = Phone.start();
        activity.findViewById(R.id.sos_pattern_button).performClick();
        lightSwitch(activity).performClick();
        Phone.drag((Wheel) activity.findViewById(R.id.wheel), 1F);
        StrobeRunner runner = (StrobeRunner) Phone.get(StrobeRunner.class, "instance");
        // With the SOS choice, the runner must hold the converter's repeating SOS pattern.
        assertEquals(TextToMorseConverter.sos_repeat_pattern(), runner.getDelayOnOffPattern());
        assertTrue(Phone.watchFlashModes(1000).size() >= 3);
    }

    @Test
    public void soundAndVibrationTogglesStoreTheirSettingsAndPlayFromRaw() throws InterruptedException {
        Phone.camera(true);
        MainActivity activity = Phone.start();
        SoundPool sounds = Phone.soundPool();
        // The sound is marked loaded first, so the play triggered by the toggle is recorded.
        shadowOf(sounds).notifyResourceLoaded(R.raw.bleep_on, true);
        activity.findViewById(R.id.sound_toggle).performClick();
        assertTrue(PreferenceControl.useSound(activity));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.bleep_on));
        Phone.drag((Wheel) activity.findViewById(R.id.wheel), 0.3F);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.flashlight_strobe_tick));

        activity.findViewById(R.id.vibration_toggle).performClick();
        assertTrue(PreferenceControl.useVibration(activity));
        // Turning vibration on is expected to vibrate for exactly 38 ms.
        assertEquals(38, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void autoOffTurnsTheLightOffAndLinksToSettings() {
        Phone.camera(true);
        // The auto-off value is stored as text in milliseconds: "30000" is 30 s, and the dialog
        // text shows "30 seconds".
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("pref_list_automatic_light_off", "30000").commit();
        MainActivity activity = Phone.start();
        lightSwitch(activity).performClick();
        // Idling 31 s lets the 30 s auto-off run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(lightSwitch(activity).isChecked());
        assertEquals(FLASH_MODE_OFF, Phone.flashMode());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pref_list_title_automatic_light_off), shadowOf(dialog).getTitle().toString());
        TextView message = (TextView) shadowOf(dialog).getView();
        assertTrue(message.getText().toString().contains("30 seconds"));
        Spanned text = (Spanned) message.getText();
        // The first clickable span in the dialog message must open SettingsActivity.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // With "-1", the light is expected to stay on past the same 31 s.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("pref_list_automatic_light_off", "-1").commit();
        Phone.leaveAndReturn(activity);
        lightSwitch(activity).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());
    }

    @Test
    public void lightOnAtStartAndTheLightOnShortcutTurnTheLedOn() {
        Phone.camera(true);
        // Light-on-at-start by itself turns the LED on at a plain start.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("pref_checkbox_light_on_at_startup", true).commit();
        assertTrue(lightSwitch(Phone.start()).isChecked());
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());

        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("pref_checkbox_light_on_at_startup", false).commit();
        // With that setting off, only the shortcut extra remains. MainActivity turns it into
        // mTurnLightOn and checks the switch in onPostResume.
        MainActivity shortcut = Phone.start(new Intent(Intent.ACTION_VIEW)
                .putExtra(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT, true));
        assertTrue(lightSwitch(shortcut).isChecked());
        assertEquals(FLASH_MODE_TORCH, Phone.flashMode());
    }
}
