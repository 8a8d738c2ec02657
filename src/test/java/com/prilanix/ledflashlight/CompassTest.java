/*
 * Robolectric test of the small compass on the start screen. Fake sensors are registered with the
 * shadow sensor manager before the activity starts. A click then opens the compass screen, and
 * hand-made sensor events set the heading text. The second test adds no sensors and expects the
 * small compass to be hidden.
 */
package com.prilanix.ledflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void smallCompassOpensTheCompassScreenWhichShowsTheHeading() {
        Phone.camera(true);
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        // Both sensor types are added before Phone.start, so they exist when the start screen is
        // built.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magneticField);
        MainActivity activity = Phone.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_layout).getVisibility());

        activity.findViewById(R.id.compass).performClick();
        // selectScreen commits its fragment change asynchronously, so the screen is checked only
        // after Phone.idle.
        Phone.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_frame) instanceof MainActivityCompassFragment);
        // Lying flat, with magnetic north to the phone's left: its top points east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0F, 0F, 9.81F}).build());
        // Gravity along +z means lying flat, and the field points toward -x. The heading comes out
        // as 90, and DIRECTIONS[round(90 / 45) % 8] is "E".
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magneticField, new float[]{-20F, 0F, -40F}).build());
        assertEquals("90\u00B0 E", ((TextView) activity.findViewById(R.id.compass_text)).getText().toString());
    }

    @Test
    public void withoutSensorsTheSmallCompassIsHidden() {
        Phone.camera(true);
        // No sensors are added to the shadow manager here, so the small compass stays gone.
        assertEquals(View.GONE, Phone.start().findViewById(R.id.compass_layout).getVisibility());
    }
}
