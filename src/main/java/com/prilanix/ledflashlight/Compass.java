/*
 * Turns the whole view to follow magnetic north. register subscribes this view to the
 * accelerometer and the magnetic field sensor, and each event replaces the stored reading of its
 * kind. Once both readings exist, they give a heading in [0, 360). The view is rotated against
 * that heading, and the listener, if one is set, gets the heading and its compass point. The dial
 * is always drawn upright, so the rotation alone moves it; events keep coming until unRegister.
 */
package com.prilanix.ledflashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A compass dial that turns to magnetic north, read from the accelerometer and the magnetic field
 * sensor while registered. Each reading is passed on as degrees from north and a direction.
 */
public class Compass extends View implements SensorEventListener {

    /**
     * Eight points 45 degrees apart, in clockwise order from north, indexed by the rounded heading
     * divided by 45.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public interface RotationListener {
        void orientationChanged(float degree, String direction);
    }

    private final SensorManager mSensorManager;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Latest readings, null until the first event of each type arrives; no heading is computed
     * before both are set.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    private RotationListener mRotationListener;

    public Compass(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The stroke width also insets the ring radius in onDraw, so the ring isn't clipped at the
        // view edge.
        mPaint.setStrokeWidth(4);
    }

    /**
     * The magnetic field sensor is always needed; the accelerometer too when withAccelerometer.
     */
    public static boolean isCompassSupported(Context context, boolean withAccelerometer) {
        // Static, so callers can check before any view exists; a missing sensor service yields
        // false.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                && (!withAccelerometer || sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
    }

    public void setRotationListener(RotationListener listener) {
        mRotationListener = listener;
    }

    public void register() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * One call removes both sensor registrations made in register.
     */
    public void unRegister() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the framework may reuse the event's values array for later events.
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false for unusable readings, such as near free fall; the
        // previous rotation then stays.
        if (mGravity != null && mGeomagnetic != null
                && SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            // Azimuth comes in radians from -pi to pi; adding 360 before the modulo maps, for
            // example, -90 to 270.
            float degree = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            // Negated so the needle, drawn pointing up, ends up on north: at heading 90 the view
            // turns 90 degrees counterclockwise.
            setRotation(-degree);
            if (mRotationListener != null) {
                // Example: 90 / 45 rounds to 2, giving "E"; 350 / 45 rounds to 8, and % 8 wraps it
                // to "N".
                mRotationListener.orientationChanged(degree, DIRECTIONS[Math.round(degree / 45) % 8]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The dial: a ring with a red needle to north and a white one to south.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2F, centerY = getHeight() / 2F;
        // Half the shorter side minus the stroke: a 200 by 100 view gives centre (100, 50) and
        // radius 46.
        float radius = Math.min(centerX, centerY) - mPaint.getStrokeWidth();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(centerX, centerY, radius, mPaint);
        mPaint.setColor(Color.RED);
        canvas.drawLine(centerX, centerY, centerX, centerY - radius, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawLine(centerX, centerY, centerX, centerY + radius, mPaint);
    }
}
