/*
 * Robolectric tests of the home-screen widget and the FlashlightIntentService it drives. tap
 * clicks the widget's light switch, takes the service intent that the click started and delivers
 * it to a ServiceController held in a field. The controller is created on the first tap, so later
 * taps reach the same service instance. placeWidgetOnAPhoneWithATorch sets up the old camera
 * through Phone.camera, adds camera "0" to the CameraManager shadow and places one widget. The
 * tests cover toggling, auto-off, a failing torch call and a phone with no camera.
 */
package com.prilanix.ledflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Set by each test before tap, which reads the widget's view through this manager and
     * widgetId.
     */
    private AppWidgetManager widgets;
    private int widgetId;
    /**
     * Null until the first tap; a test sets it back to null to get a new service on the next tap.
     */
    private ServiceController<FlashlightIntentService> service;

    /**
     * Taps the widget and starts the service that the tap asks for, as the host does.
     */
    private Intent tap() {
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_light_switch).performClick();
        Intent intent = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(FlashlightIntentService.class.getName(), intent.getComponent().getClassName());
        // Built once and then reused, so the second tap reaches the same service that turned the
        // torch on.
        if (service == null) {
            service = Robolectric.buildService(FlashlightIntentService.class, intent).create();
        }
        // Delivers the intent with flags 0 and start id 1, then idles so the work the command
        // posts runs before the test reads state.
        service.withIntent(intent).startCommand(0, 1);
        Phone.idle();
        return intent;
    }

    private CameraManager placeWidgetOnAPhoneWithATorch() throws Exception {
        Phone.camera(true);
        CameraManager cameras = (CameraManager) Phone.app().getSystemService(Context.CAMERA_SERVICE);
        // "0" is the camera id that every torch assertion below reads.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        widgets = AppWidgetManager.getInstance(Phone.app());
        widgetId = shadowOf(widgets).createWidget(FlashlightAppWidgetProvider.class, R.layout.lightswitch_widget);
        return cameras;
    }

    @Test
    public void tapsToggleTheTorchWithItsNotificationAndOpeningTheAppStopsTheService() throws Exception {
        CameraManager cameras = placeWidgetOnAPhoneWithATorch();
        // A second widget lets the test check that one tap updates the image on every placed
        // widget.
        int second = shadowOf(widgets).createWidget(FlashlightAppWidgetProvider.class, R.layout.lightswitch_widget);
        Intent intent = tap();
        assertEquals(FlashlightIntentService.TOGGLE_LIGHT_ACTION, intent.getAction());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        for (int id : new int[] {widgetId, second}) {
            ImageView light = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_light_switch);
            // getCreatedFromResId gives the drawable resource the image was set from, expected to
            // be the on image.
            assertEquals(R.drawable.widget_flashlight_button_on_src, shadowOf(light.getDrawable()).getCreatedFromResId());
        }
        Notification lit = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Phone.app().getString(R.string.flashlight_intent_service_notification_title),
                lit.extras.getString(Notification.EXTRA_TITLE));

        tap();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // The second tap turns the torch off and takes the service out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        Phone.start();
        // Launching the app is expected to stop the service, seen as the next stopped service.
        assertEquals(FlashlightIntentService.class.getName(),
                shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theTorchTurnsOffAfterTheAutoOffTimeWithANotification() throws Exception {
        // The auto-off time is stored as a string of milliseconds before the widget is placed.
        // 30000 is 30 s, so idling 31 s passes it, and notification 2 is expected to mention "30
        // seconds".
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("pref_list_automatic_light_off", "30000").commit();
        CameraManager cameras = placeWidgetOnAPhoneWithATorch();
        tap();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification off = shadowOf(notifications).getNotification(2);
        assertNotNull(off);
        assertTrue(off.extras.getString(Notification.EXTRA_TEXT).contains("30 seconds"));

        // Destroying the service and nulling the field makes the next tap build a new service that
        // reads "-1". With that value the torch is still on after 31 s.
        service.destroy();
        service = null;
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("pref_list_automatic_light_off", "-1").commit();
        tap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void aFailingTorchCallAlertsAndStillMeetsTheForegroundServiceDuty() throws Exception {
        // Removing camera "0" after setup leaves the old camera in place but makes the
        // CameraManager torch call fail.
        shadowOf(placeWidgetOnAPhoneWithATorch()).removeCamera("0");
        tap();
        assertEquals("Camera LED Flash is busy", ShadowToast.getTextOfLatestToast());
        // The service still posted foreground notification 1 and then left the foreground, even
        // though the torch call failed.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void withoutACameraATapOpensTheApp() {
        // Phone.camera is not called here, so the phone has no camera. The tap still starts the
        // service, which tap asserts, and then MainActivity is expected to start.
        widgets = AppWidgetManager.getInstance(Phone.app());
        widgetId = shadowOf(widgets).createWidget(FlashlightAppWidgetProvider.class, R.layout.lightswitch_widget);
        tap();
        assertEquals(MainActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
