package com.prilanix.ledflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.compat.Compatibility;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prilanix.ledflashlight.sounds.SoundPlayer;

import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test rule and helper: sets up the phone's devices as a real phone has them, starts the app from
 * its launcher activity, and after each test closes what it started and clears the app's static
 * state, which Robolectric keeps between tests.
 */
final class Phone extends ExternalResource {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Android reports clear() to preference listeners with a null key only to apps that target
     * API 30 and up (CALLBACK_ON_CLEAR_CHANGE); Robolectric reports it whatever the target. This
     * app targets API 28.
     */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    @Override
    protected void before() {
        reset();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != CALLBACK_ON_CLEAR_CHANGE;
            }
        });
    }

    @Override
    protected void after() {
        reset();
        Compatibility.clearBehaviorChangeDelegate();
    }

    /**
     * Destroys the activities started so far and lets a running strobe or Morse text end, so no
     * thread of one test acts on the next.
     */
    static void reset() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        StrobeRunner runner = (StrobeRunner) get(StrobeRunner.class, "instance");
        for (int i = 0; i < 300 && runner != null && runner.isRunning(); i++) {
            runner.requestStop();
            idle();
            SystemClock.sleep(10);
        }
        clear(SettingsActivity.MyPreferenceFragment.class, "settingsUpdatedToast", "sContext");
        clear(PreferenceControl.class, "sharedPref");
        clear(SoundPlayer.class, "sInstance", "sSoundPool", "sHasSound", "sSwitchOnSoundID", "sSwitchOffSoundID",
                "sStrobeTickSoundID", "sStrobeWrongWaySoundID");
        clear(StrobeRunner.class, "instance");
        clear(MainActivityMorseFragment.class, "sCameraReady");
        clear(MainActivityFlashlightFragment.class, "reinitializedCamera");
        clear(FlashlightIntentService.class, "sIsLedLightOn", "sCamera", "sSurfaceTexture", "sCountDown",
                "mNotificationManager", "mCurrentIntent");
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * SoundPlayer's pool, once its setup thread has loaded the app's sounds into it.
     */
    static SoundPool soundPool() throws InterruptedException {
        for (int i = 0; i < 500 && get(SoundPlayer.class, "sStrobeWrongWaySoundID") == null; i++) {
            Thread.sleep(10);
        }
        return (SoundPool) get(SoundPlayer.class, "sSoundPool");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A back camera, with or without its flash, and the camera permission granted.
     */
    static void camera(boolean flash) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        if (flash) {
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        }
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.release();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * The flash mode that the app last gave the back camera.
     */
    static String flashMode() {
        Camera camera = Camera.open(0);
        String mode = camera.getParameters().getFlashMode();
        camera.release();
        return mode;
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity start(Intent intent) {
        intent.setClass(app(), MainActivity.class);
        return open(MainActivity.class, intent);
    }

    /**
     * Starts an activity as the host does for an intent that the app sent.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * The user leaves a started activity for another screen and comes back to it.
     */
    static void leaveAndReturn(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger drag across a view, by a share of its width.
     */
    static void drag(View view, float share) {
        float x = view.getWidth() / 2F, y = view.getHeight() / 2F;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x + share * view.getWidth(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x + share * view.getWidth(), y, 0));
        idle();
    }

    /**
     * The back camera's flash modes, each change once, while the main thread runs for a time.
     */
    static List<String> watchFlashModes(long millis) throws InterruptedException {
        return watchFlashModes(millis, new ArrayList<Long>());
    }

    /**
     * The same, with the time of each change in times.
     */
    static List<String> watchFlashModes(long millis, List<Long> times) throws InterruptedException {
        List<String> modes = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            String mode = flashMode();
            if (modes.isEmpty() || !modes.get(modes.size() - 1).equals(mode)) {
                modes.add(mode);
                times.add(System.currentTimeMillis());
            }
            Thread.sleep(5);
        }
        return modes;
    }
}
