/*
 * Drives a flashlight screen that lights either the camera flash (LED mode) or the whole screen,
 * and can flash that light through a StrobeRunner thread using a classic or an SOS on/off pattern.
 * The light switch listener is the main entry point: it calls turnOn or turnOff, starts or stops
 * the runner according to the strobe wheel, plays sounds, vibrates and reports to the host through
 * FlashlightFragmentListener. The runner calls back startDoingStuff and stopDoingStuff for each
 * flash and justStarted and justStopped around a run, and those callbacks move their work onto the
 * UI thread. Camera state arrives through the CameraPreviewSurface callbacks cameraReady,
 * cameraFlashSupported and cameraNotAvailable, which set mCameraReady and the light source.
 * onResume wires the listeners, then the runner, then the camera, and onPause, onStop and
 * onDestroy undo that, while an optional CountDown switches the light off after a time taken from
 * preferences.
 */
package com.prilanix.ledflashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prilanix.ledflashlight.sounds.SoundPlayer;
import com.prilanix.ledflashlight.util.CountDown;
import com.prilanix.ledflashlight.util.NoLeakHandler;
import com.prilanix.ledflashlight.util.UsefulForAll;

import it.sephiroth.android.wheel.view.Wheel;

import java.util.Locale;

/**
 * The flashlight UI, using the flashlight_fragment_activity_main layout.
 * Manages the camera, the strobe runner, the SOS pattern and more.
 */
public class MainActivityFlashlightFragment extends Fragment
        implements CameraPreviewSurface.Callback, StrobeRunner.Callback, Compass.RotationListener, CountDown.CountDownListener, SoundPlayer.SoundPlayerListener {

    private static final String TAG = "MActivityFlashlightF";
    /**
     * Bundle keys for the fragment arguments; the title number, first-launch and both shortcut
     * keys are read in onCreateView.
     */
    public static final String ARG_NAVIGATION_DRAWER_TITLE_NUMBER = "title_number";
    public static final String ARG_APP_FIRST_LAUNCH = "app_first_launch";
    public static final String ARG_LIGHT_ON = "light_on";
    public static final String ARG_OPENED_FROM_APP_SHORTCUT = "opened_from_shortcut";
    public static final String ARG_OPENED_FROM_APP_SHORTCUT_SOS = "opened_from_shortcut_sos";
    public static final String ARG_OPENED_FROM_WIDGET = "opened_from_widget";
    public static final String ARG_RESTARTED = "restarted";

    /**
     * Multiplier applied to the wheel position before it reaches runner.setSpeed in screen mode;
     * LED mode uses 1. For example wheel position 4 gives speed 12 in screen mode and 4 in LED
     * mode.
     */
    private static final int DEFAULT_SCREEN_STROBING_SPEED_FACTOR = 3;
    /**
     * Window brightness values passed to UsefulForAll.setWindowBrightness: full while the screen
     * is the light, 0.1 for the dark phases of a screen strobe.
     */
    private static final float NO_BRIGHTNESS = 0.1F;
    private static final float FULL_BRIGHTNESS = 1.0F;
    /**
     * Static, so shared by every instance; read from a resource in onCreate and, when true, turnOn
     * also calls setALittleBrighter.
     */
    private static boolean mBrighterOnLedLight = false;
    /**
     * Auto-off duration in milliseconds from preferences; 0 or less means no countdown.
     * onCountDownFinished also reads it to word its dialog.
     */
    private static long mMillisecondsToLightOff = 0L;

    /**
     * Set when the countdown switched the light off. onPause, cameraReady and justStopped check it
     * so they do not relight the light, and restartCountDown clears it.
     */
    boolean mLightSwitchTurnedOffAutoMatically = false;
    /**
     * While true, the light switch listener ignores changes, so onPause can set the switch to the
     * state wanted on resume without turning the light on or off.
     */
    private boolean mPreventLightSwitchAction = false;

    /**
     * Static resource flag; on a large screen the LED on/off paths set the switch background at
     * once instead of 20 ms later during a strobe.
     */
    private static boolean mIsLargeScreen = false;
    /**
     * Package-wide static marker that one camera reinitialisation was asked for after an LED
     * command found no ready camera. It is cleared in onStart, after a successful LED command and
     * in cameraReady.
     */
    static boolean reinitializedCamera = false;
    /**
     * True from stopStrobeRunner until the next startStrobeRunner. It tells turnOn and turnOff
     * that a stop is pending while runner.isRunning() may still return true, and startDoingStuff
     * skips flashes while it is set.
     */
    private boolean mIsStoppingStrobeRunner;

    /**
     * Set from SoundPlayer.hasSound in onResume and from soundsLoaded; the switch sounds and the
     * wrong-way sound in onScroll are played only when it is true.
     */
    private boolean mSoundPlayerReady = false;

    private boolean mFirstAppLaunch = false;

    private boolean mOpenedFromShortcut = false;
    private boolean mOpenedFromShortcutSOS = false;
    /**
     * Initial checked state of the classic strobe radio button; an SOS shortcut launch checks the
     * SOS button right after.
     */
    private boolean STROBE_IS_ON_DEFAULT = true;
    /**
     * True when the camera flash is the light source, false when the screen is. Set by
     * cameraFlashSupported and the LED/screen radio group; turnOn and turnOff branch on it.
     */
    private boolean isLedlightMode;
    /**
     * One toast reused for wheel, pattern and camera messages: makeStrobeWheelToastMessage
     * replaces its text when it exists, and clearToasts cancels it and sets it to null.
     */
    private Toast strobeWheelToast;
    /**
     * Current multiplier for the runner speed, DEFAULT_SCREEN_STROBING_SPEED_FACTOR in screen mode
     * and 1 in LED mode.
     */
    private int screenStrobingSpeedFactor = DEFAULT_SCREEN_STROBING_SPEED_FACTOR;
    /**
     * Last wheel position handed to the runner, kept so a change of light source can recompute the
     * speed with the new factor.
     */
    private int currentStrobeScrollValue = 0;
    private Thread strobeRunnerThread;
    private CountDown countDown;
    private Drawable originalBackgroundDrawableAtFarBack;

    /**
     * Delay patterns from TextToMorseConverter, built once at class load and swapped into the
     * runner by the pattern radio group.
     */
    private static final long[] SOS_STROBE_PATTERN = TextToMorseConverter.sos_repeat_pattern();

    private static final long[] CLASSIC_STROBE_PATTERN = TextToMorseConverter.classic_strobe_pattern();

    /**
     * Handler for the delayed switch background changes; onDestroy drops everything still queued
     * on it.
     */
    private final StuffHandler mHandler = new StuffHandler(this);
    /**
     * The bound preview surface, null until initializeCamera finds it and again after
     * releaseCamera; LED commands need it and its camera.
     */
    private CameraPreviewSurface mSurface;
    /**
     * The host activity, set in onAttach and used for action bar, permission and light-state
     * callbacks.
     */
    private FlashlightFragmentListener mActivityCallback;
    // ui components
    private ToggleButton lightSwitch, soundToggle, vibrationToggle;
    private Wheel strobeWheel;
    private StrobeRunner runner;
    private RadioGroup radioStrobeOrSosGroup, mRadioLedOrScreenGroup;
    private RadioButton mRadioLedButton, mRadioScreenButton;
    private RadioButton radioStrobeButton;
    private RadioButton radioSosButton;
    private String mTitle;
    private TextView strobeTickSwitcherText;
    private View strobeWheelTopLine;
    private View strobeWheelBottomLineTop;
    private View strobeWheelBottomLineMiddle;
    private View strobeWheelBottomLineBottom;
    private Compass mCompass;
    private RelativeLayout mCompassLayout;

    /**
     * mCameraReady is set by the camera callbacks and cleared by releaseCamera and
     * cameraNotAvailable; the LED on/off paths require it. mCameraFlashSupported comes from
     * cameraFlashSupported.
     */
    private boolean mCameraReady = false;
    private boolean mCameraFlashSupported = false;

    private boolean mPaused = false;

    /**
     * True when the flash exists and the preference asks for the LED/screen toggle;
     * turnOffScreenLight shows the toggle again only then.
     */
    boolean useLedScreenToggle = false;

    /**
     * Casts the host to FlashlightFragmentListener; a host that does not implement it fails here
     * with a ClassCastException that names the required interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivityCallback = (FlashlightFragmentListener) context;
        } catch (ClassCastException kaboom) {
            throw new ClassCastException(context.toString() + " must implement FlashlightFragmentListener");
        }
    }

    /**
     * Callbacks from this fragment to the hosting Activity.
     */
    public static interface FlashlightFragmentListener {
        public void onFlashlightFragmentViewCreated(int number);

        public void hideActionBar();

        public void showActionBar();

        public void onLightSwitchChecked(boolean checked);

        public void onCompassClicked();

        public void onCameraPermissionNeededForFlashlight();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The static flag is refreshed from a resource boolean on each creation.
        mBrighterOnLedLight = getResources().getBoolean(R.bool.brighter_on_led_light);
        // The check is repeated inside the thread because another setup may have finished
        // meanwhile. The listener is added either way, so soundsLoaded updates mSoundPlayerReady.
        if (!SoundPlayer.hasSound()) {
            final MainActivityFlashlightFragment fragment = this;
            // The setup runs on a minimum-priority background thread, so loading sounds does not
            // hold up fragment creation.
            Thread soundPlayerSetupThread = new Thread(new Runnable() {
                public void run() {
                    if (!SoundPlayer.hasSound()) {
                        SoundPlayer.setupSoundPlayer(getActivity());
                    }
                    SoundPlayer.addSoundPlayerListener(fragment);
                }
            });
            soundPlayerSetupThread.setPriority(Thread.MIN_PRIORITY);
            soundPlayerSetupThread.start();
        }
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.flashlight_fragment_activity_main,
                container,
                false);
        strobeWheel = (Wheel) v.findViewById(R.id.wheel);
        strobeWheelTopLine = v.findViewById(R.id.strobe_wheel_top_line);
        strobeWheelBottomLineTop = v.findViewById(R.id.strobe_wheel_bottom_line_top);
        strobeWheelBottomLineMiddle = v.findViewById(R.id.strobe_wheel_bottom_line_middle);
        strobeWheelBottomLineBottom = v.findViewById(R.id.strobe_wheel_bottom_line_bottom);

        mCompass = (Compass) v.findViewById(R.id.compass);
        mCompassLayout = (RelativeLayout) v.findViewById(R.id.compass_layout);
        // Without compass support the sensor is unregistered and its layout set to GONE; the
        // screen-light methods test for GONE so they leave it hidden.
        if (Compass.isCompassSupported(getActivity().getApplicationContext(), true)) {
            mCompass.setRotationListener(this);
            mCompass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks count only while both the compass and its layout are visible, so taps
                    // while the screen light hides it (INVISIBLE) are ignored.
                    if (mCompassLayout.getVisibility() == View.VISIBLE && v.getVisibility() == View.VISIBLE) {
                        if (mActivityCallback != null) {
                            mActivityCallback.onCompassClicked();
                        }
                    }
                }
            });
        } else {
            mCompass.unRegister();
            mCompassLayout.setVisibility(View.GONE);
        }
        lightSwitch = (ToggleButton) v.findViewById(R.id.lightSwitch);
        // View state saving is off, so the switch does not restore a checked state by itself after
        // recreation; onPause and the camera callbacks decide it instead.
        lightSwitch.setSaveEnabled(false);
        soundToggle = (ToggleButton) v.findViewById(R.id.sound_toggle);
        vibrationToggle = (ToggleButton) v.findViewById(R.id.vibration_toggle);
        radioStrobeOrSosGroup = (RadioGroup) v.findViewById(R.id.strobe_or_sos_pattern_buttons);
        radioStrobeButton = (RadioButton) v.findViewById(R.id.strobe_pattern_button);
        // The radio labels are upper-cased at runtime using the default locale.
        String upperCaseButtonText = radioStrobeButton.getText().toString().toUpperCase(Locale.getDefault());
        radioStrobeButton.setText(upperCaseButtonText);
        radioSosButton = (RadioButton) v.findViewById(R.id.sos_pattern_button);
        upperCaseButtonText = radioSosButton.getText().toString().toUpperCase(Locale.getDefault());
        radioSosButton.setText(upperCaseButtonText);
        radioStrobeButton.setChecked(STROBE_IS_ON_DEFAULT);
        strobeTickSwitcherText = (TextView) v.findViewById(R.id.strobetick_switcher_text);

        // Arguments are optional; without them mTitle stays null and the host is not told the
        // drawer number.
        Bundle args = getArguments();
        if (args != null) {
            mFirstAppLaunch = args.getBoolean(ARG_APP_FIRST_LAUNCH, false);
            mOpenedFromShortcut = args.getBoolean(ARG_OPENED_FROM_APP_SHORTCUT, false);
            mOpenedFromShortcutSOS = args.getBoolean(ARG_OPENED_FROM_APP_SHORTCUT_SOS, false);
            if (mOpenedFromShortcutSOS) {
                radioSosButton.setChecked(true);
            }
            int i = args.getInt(ARG_NAVIGATION_DRAWER_TITLE_NUMBER);
            mActivityCallback.onFlashlightFragmentViewCreated(i);
            // The number indexes navigation_drawer_titles, so it must be inside that array; a
            // missing key reads as 0.
            mTitle = getResources().getStringArray(R.array.navigation_drawer_titles)[i];
        }
        // Keeps the drawer layout's background so turnOffScreenLight can put it back after a
        // screen strobe painted it black.
        originalBackgroundDrawableAtFarBack = getActivity().findViewById(R.id.drawer_layout).getBackground();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start allows one fresh camera reinitialisation attempt.
        reinitializedCamera = false;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // The runner is stopped first so its flashes do not turn the light back on during the
        // pause.
        stopStrobeRunner();
        Activity a = getActivity();
        if (a != null) {
            // When the activity is only pausing, the light goes off but the camera is kept until
            // onStop; when it is finishing, the camera is released here.
            if (!a.isFinishing()) {

                turnOff();

                if (lightSwitch != null) {
                    // The switch is set to the state wanted on resume with its listener muted. For
                    // example with light on app start enabled and no share, other activity or
                    // auto-off, the switch stays checked, and cameraReady relights the light after
                    // resume.
                    mPreventLightSwitchAction = true;
                    if (PreferenceControl.lightOnAppStart(a) == false) {
                        lightSwitch.setChecked(false);
                    } else if (PreferenceControl.getAppJustShared(a) ||
                            PreferenceControl.getNonMainActivityStarted(a) ||
                            mLightSwitchTurnedOffAutoMatically) {
                        // special case of light on app start, by-passing to prevent turning on light
                    } else { // the normal case
                        lightSwitch.setChecked(true);
                    }
                    mPreventLightSwitchAction = false;
                }
                // mPaused tells onResume to hand the runner this fragment as its controller again.
                mPaused = true;
            } else {
                mPaused = false;
                releaseCamera();
            }
            if (mCompass != null) {
                mCompass.unRegister();
            }
            clearToasts();
            // From here on the app no longer counts as just started, so cameraReady and
            // cameraNotAvailable stop applying their start-up behaviour.
            PreferenceControl.setAppJustStarted(a, false);
            mFirstAppLaunch = false;

            // Resets the switch background from the faint alpha of 20 used in screen-light mode.
            lightSwitch.getBackground().setAlpha(255);
            Window w = a.getWindow();
            if (w != null) {
                // The keep-screen-on flag is set while paused; onResume clears it again when the
                // switch is off.
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            View v = getView();
            if (v != null) {
                // The LED/screen toggle is hidden here; onResume and the layout check decide again
                // whether it is shown.
                v.findViewById(R.id.led_or_screen_mode).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cancels and forgets the shared toast on the main thread, through the activity when attached
     * or through a main-looper Handler otherwise, so it can be called from the runner or countdown
     * threads as well.
     */
    private void clearToasts() {
        if (strobeWheelToast != null) {
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        strobeWheelToast.cancel();
                        strobeWheelToast = null;
                    }
                });
            } else {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        strobeWheelToast.cancel();
                        strobeWheelToast = null;
                    }
                });
            }
        }
    }

    /**
     * Marks the camera not ready before releasing it, so later LED commands take the reinitialise
     * path; removing the callback stops the old surface from reporting into this fragment.
     */
    private void releaseCamera() {
        mCameraReady = false;
        if (mSurface != null) {
            mSurface.stopPreviewAndReleaseCamera();
            mSurface.removeCallback();
            mSurface = null;
        }
    }

    /**
     * Binds the preview surface from the layout, whose callbacks then continue camera setup.
     * Without a back camera it falls back to screen light: an alert on first launch, otherwise the
     * light goes on if the switch is checked or should be on at start. With no activity or view,
     * or a finishing activity, it only releases the camera.
     */
    private void initializeCamera(View v) {
        Activity a = getActivity();
        if (a != null && v != null && !a.isFinishing()) {
            if (UsefulForAll.hasBackFacingCameraHardware(a.getApplicationContext())) {
                // okay add the camera
                if (mSurface != null) {
                    mSurface.removeCallback();
                    releaseCamera();
                }
                mSurface = (CameraPreviewSurface) v.findViewById(R.id.surface);
                if (mSurface != null) {
                    mSurface.setCallback(this);
                }
            } else if (mFirstAppLaunch == true) {
                cameraNotFoundAlert();
            } else if (lightSwitch.isChecked()) {
                turnOn();
            } else if (PreferenceControl.getAppJustStarted(a) &&
                    PreferenceControl.lightOnAppStart(a)) {
                // Checking the switch goes through its listener, which turns the light on.
                lightSwitch.setChecked(true);
            }
        } else {
            releaseCamera();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the runner so its callbacks end once the fragment is detached.
        stopStrobeRunner();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        // Rebuilds what onPause and onStop undid: the widget service is stopped, sounds loaded if
        // missing, listeners set again, the runner fetched with the current pattern, the camera
        // bound and the compass registered.
        super.onResume();

        Activity a = getActivity();
        if (a != null) {
            UsefulForAll.stopWidgetService(a);
        }

        View v = getView();
        if (a != null && !a.isFinishing()) {

            // When sounds are not ready, setup starts here and soundsLoaded later sets the flag.
            mSoundPlayerReady = SoundPlayer.hasSound();
            if (!mSoundPlayerReady) {
                SoundPlayer.setupSoundPlayer(a);
                SoundPlayer.addSoundPlayerListener(this);
            }

            // Listeners are set again on each resume, and the countdown is rebuilt from the
            // current preference.
            setupUIListeners(getView());
            // Picks the SOS or classic pattern from radioSosButton, so it follows the radio state
            // restored in the view.
            setupStrobeRunner(this);
            initializeCamera(v);
            if (mCompass != null && a != null && Compass.isCompassSupported(a, true)) {
                mCompass.register();
            }
            // After a pause the runner is given this fragment as its controller again.
            if (mPaused) {
                if (runner != null) {
                    runner.setController(this);
                }
                mPaused = false;
            }
            mRadioLedOrScreenGroup = (RadioGroup) v.findViewById(R.id.led_or_screen_mode);
            if (mRadioLedOrScreenGroup != null) {
                if (!PreferenceControl.displayLedScreenToggleButton(a)) {
                    mRadioLedOrScreenGroup.setVisibility(View.INVISIBLE);
                    // With the toggle hidden and LED mode active, the action bar is shown, since
                    // the screen-light path hides it.
                    if (isLedlightMode) {
                        mActivityCallback.showActionBar();
                    }
                } else {
                    // The toggle comes back only in screen mode, with the light off and with the
                    // stored layout check not having found it overflowing.
                    if (!isLedlightMode && !lightSwitch.isChecked() && PreferenceControl.isRoomForLedOrScreenToggleButtonDefaultsToTrue(getActivity().getApplicationContext())) {
                        mRadioLedOrScreenGroup.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A switched-off light lets the screen sleep again, undoing the flag set in onPause.
            if (!lightSwitch.isChecked()) {
                Window w = a.getWindow();
                if (w != null) {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera is released on each stop and bound again in onResume.
        releaseCamera();
        clearToasts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the background sources: the runner, camera, toast, compass sensor, countdown,
        // queued handler work and the sound listener registration.
        stopStrobeRunner();
        releaseCamera();
        clearToasts();
        if (mCompass != null) {
            mCompass.unRegister();
        }
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        if (mHandler != null) {
            // A null token removes every pending delayed background change, so none runs after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        SoundPlayer.removeSoundPlayerListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopStrobeRunner();
    }

    /**
     * Called on each resume; each listener reads the current preferences when it is set up.
     */
    private void setupUIListeners(View rootView) {
        setupStrobeWheelScrollListener();
        setupStrobeOrSosListener(rootView);
        setupSoundOnOffListener();
        setupVibrationOnOffListener();
        setupBackPressListener(rootView);
        setupLightSwitchListener();
        setupTurnOffLightAutomatically();
        setupOnGlobalLayoutStuff(rootView);
    }

    // deals with not displaying LedOrScreen toggle button if not enough room on screen
    @SuppressLint("NewApi")
    private void setupOnGlobalLayoutStuff(final View v) {
        // Active only when the resource flag asks for it. After the next layout pass it stores
        // whether the scroll view overflows, hides the toggle if so and shows it when it fits and
        // the preference allows; the listener then removes itself, so the check runs once per
        // call.
        if (v != null && getResources().getBoolean(R.bool.prevent_led_screen_toggle_if_no_fit_without_scrolling)) {
            final ScrollView flashlightFragmentScrollView = (ScrollView) v.findViewById(R.id.flashlight_fragment_scrollview_wrap);
            ViewTreeObserver vto = flashlightFragmentScrollView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    final Activity a = getActivity();
                    final ViewTreeObserver obs = flashlightFragmentScrollView.getViewTreeObserver();
                    if (obs.isAlive() && v != null && a != null) {
                        boolean isOverFlowed = UsefulForAll.isScrollViewOverflowed(flashlightFragmentScrollView);
                        if (isOverFlowed) {
                            PreferenceControl.setIsRoomForLedOrScreenToggleButton(a.getApplicationContext(), false);
                            v.findViewById(R.id.led_or_screen_mode).setVisibility(View.GONE);
                        } else {
                            if (PreferenceControl.displayLedScreenToggleButton(a.getApplicationContext())) {
                                PreferenceControl.setIsRoomForLedOrScreenToggleButton(a.getApplicationContext(), true);
                                v.findViewById(R.id.led_or_screen_mode).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    public void setupTurnOffLightAutomatically() {
        // The duration is read again on each resume, so a changed setting applies after returning
        // from settings.
        mMillisecondsToLightOff = PreferenceControl.getAutomaticLightOffTime(getActivity().getApplicationContext());
        if (mMillisecondsToLightOff > 0) {
            // Interval equals duration, so onCountDownFinished fires once the full time has
            // passed. A time of zero or less drops the countdown, so the light stays on.
            countDown = new CountDown(mMillisecondsToLightOff, mMillisecondsToLightOff, this);
        } else {
            countDown = null;
        }
    }

    /**
     * Called from cameraFlashSupported when a flash exists. Shows the LED/screen toggle when the
     * preference allows, syncs the radio buttons with isLedlightMode and installs the listener
     * that switches the light source.
     */
    private void setupLedOrScreenModeListener(View v) {
        mRadioLedOrScreenGroup = (RadioGroup) v.findViewById(R.id.led_or_screen_mode);
        mRadioLedButton = (RadioButton) v.findViewById(R.id.led_mode);
        mRadioScreenButton = (RadioButton) v.findViewById(R.id.screen_mode);

        if (mCameraFlashSupported && PreferenceControl.displayLedScreenToggleButton(getActivity().getApplicationContext())) {
            useLedScreenToggle = true;
            if (PreferenceControl.isRoomForLedOrScreenToggleButtonDefaultsToTrue(getActivity().getApplicationContext())) {
                mRadioLedOrScreenGroup.setVisibility(View.VISIBLE);
            }
        } else {
            useLedScreenToggle = false;
            mRadioLedOrScreenGroup.setVisibility(View.GONE);
        }
        // The caller has just set isLedlightMode to the flash support value; a checked screen
        // button then changes it, to LED when the toggle is not in use and to screen when it is.
        if (!mCameraFlashSupported) {
            isLedlightMode = false;
        } else if (mRadioScreenButton.isChecked()) {
            if (!useLedScreenToggle) {
                isLedlightMode = true;
            } else {
                isLedlightMode = false;
            }
        }
        mRadioLedButton.setChecked(isLedlightMode);
        mRadioScreenButton.setChecked(!isLedlightMode);
        // Switching source first puts out the current light while isLedlightMode still names the
        // old source: a steady light is switched off through the switch so sounds and the host
        // callback run, while a running strobe is only turned off. The speed is then recomputed,
        // e.g. wheel 5 gives 5 in LED mode and 15 in screen mode.
        mRadioLedOrScreenGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mSurface != null) {
                    mSurface.cancelCameraAutofocus();
                }
                if (lightSwitch.isChecked() && (runner == null || !runner.isRunning())) {
                    lightSwitch.setChecked(false);
                } else {
                    turnOff();
                }
                lightSwitch.getBackground().setAlpha(255);
                lightSwitch.invalidate();

                if (checkedId == R.id.led_mode) {
                    screenStrobingSpeedFactor = 1;
                    isLedlightMode = true;
                } else if (checkedId == R.id.screen_mode) {
                    screenStrobingSpeedFactor = DEFAULT_SCREEN_STROBING_SPEED_FACTOR;
                    isLedlightMode = false;
                }
                runner.setSpeed(currentStrobeScrollValue * screenStrobingSpeedFactor);
                UsefulForAll.doShortVibration(getActivity().getApplicationContext());
            }
        });
        if (isLedlightMode) {
            screenStrobingSpeedFactor = 1;
        }
        v.findViewById(R.id.lightSwitch).getBackground().setAlpha(255);
    }

    /**
     * The root view takes focus so it receives key events; a Back press while the light is on
     * switches it off and consumes the event, so a second press is needed to leave.
     */
    private void setupBackPressListener(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus(View.FOCUS_FORWARD);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (lightSwitch != null && v != null && !MainActivityFlashlightFragment.this.isDetached()) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (lightSwitch.isChecked()) {
                            lightSwitch.setChecked(false);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * Central handler for the switch. On: light on, then the on sound for a steady light or the
     * strobe runner when the wheel is above 0. Off: light off, off sound, runner stopped. Both
     * paths vibrate if enabled and report to the host, and sounds play only while the activity has
     * window focus.
     */
    private void setupLightSwitchListener() {
        if (lightSwitch != null) {
            lightSwitch.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The shared toast is dismissed on each change, including muted ones.
                    clearToasts();
                    if (!mPreventLightSwitchAction) {
                        final Activity a = getActivity();
                        if (a != null && !a.isFinishing()) {
                            if (isChecked) {
                                turnOn();
                                // A wheel at 0 means a steady light; a positive value starts the
                                // strobe, which then flashes on its own.
                                if (strobeWheel.getValue() <= 0) {
                                    if (PreferenceControl.useSound(a) && mSoundPlayerReady && a.hasWindowFocus()) {
                                        SoundPlayer.playFlashlightOnSound();
                                    }
                                } else {
                                    startStrobeRunner();
                                }
                            } else {
                                turnOff();
                                if (PreferenceControl.useSound(a) && mSoundPlayerReady && a.hasWindowFocus()) {
                                    SoundPlayer.playFlashlightOffSound();
                                }
                                // Because the runner is stopped after turnOff, a running screen
                                // strobe is first only darkened, and turnOff running again from
                                // justStopped brings the controls back.
                                stopStrobeRunner();
                            }
                            if (a.hasWindowFocus() && PreferenceControl.useVibration(a)) {
                                UsefulForAll.doShortVibration(a);
                            }
                            mActivityCallback.onLightSwitchChecked(isChecked);
                        }
                    }
                }
            });
        }
    }

    /**
     * Syncs the toggle with the preference, then saves each change; switching sound on plays the
     * on sound at once.
     */
    private void setupSoundOnOffListener() {
        soundToggle.setChecked(PreferenceControl.useSound(getActivity().getApplicationContext()));
        soundToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceControl.setUseSound(getActivity().getApplicationContext(), isChecked);
                UsefulForAll.doShortVibration(getActivity().getApplicationContext());
                if (isChecked) {
                    SoundPlayer.playFlashlightOnSound();
                }
            }
        });
    }

    /**
     * Without vibration hardware the toggle is removed and no listener is set.
     */
    private void setupVibrationOnOffListener() {
        if (!UsefulForAll.vibrationSupported(getActivity().getApplicationContext())) {
            vibrationToggle.setVisibility(View.GONE);
        } else {
            vibrationToggle.setChecked(PreferenceControl.useVibration(getActivity().getApplicationContext()));
            vibrationToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceControl.setUseVibration(getActivity().getApplicationContext(), isChecked);
                    UsefulForAll.doShortVibration(getActivity().getApplicationContext());
                }
            });
        }
    }

    /**
     * doWrongWaySound is armed when a scroll starts and cleared after one wrong-way sound, so it
     * plays at most once per gesture. doStrobeTickSound defers a tick to onScrollFinished when the
     * wheel moves down without crossing to a new integer.
     */
    boolean doWrongWaySound = false;
    boolean doStrobeTickSound = false;


    /**
     * Set by turnOn and cleared by turnOff; cameraReady reads it to relight after a camera
     * reinitialisation.
     */
    boolean mLightIsOn = false;


    /**
     * Flags read by turnOnLedLight: the switch background is redrawn when either is true, and the
     * first is flipped after each successful LED on.
     */
    boolean doLightSwitchOnBackground = true;
    boolean forceLightSwitchOnBackground = true;
    /**
     * Last values seen by the wheel callbacks: onScrollFinished compares with the last finished
     * and last displayed values to avoid repeating a toast, and onScroll compares with the
     * previous step to find direction and integer crossings.
     */
    float lastOnFinishedStrobeCount = 0;
    float lastOnFinishedDisplayedCount = 0;
    float lastInStrobeCount = 0;
    int lastInStrobeCountInt = 0;
    /**
     * True while justStopped relights. runOnUiThread runs at once on the UI thread, so the flag is
     * still set when turnOnLedLight decides whether to show its failure toast.
     */
    private boolean mDoingDelayedLightOn = false;


    /**
     * Resets the wheel to 0 and wires its callbacks: onScrollStarted arms the wrong-way sound,
     * onScroll clamps negatives, updates the number and plays ticks, and onScrollFinished applies
     * the speed to the runner and shows a hint toast.
     */
    private void setupStrobeWheelScrollListener() {
        strobeWheel.setValue(0.0F, false);
        strobeTickSwitcherText.setText("0");
        strobeWheel.setOnScrollListener(
                new Wheel.OnScrollListener() {

                    @Override
                    public void onScrollStarted(Wheel view,
                                                float value,
                                                int roundValue) {

                        Activity a = getActivity();
                        if (a != null) {
                            // Wheel haptics follow both hardware support and the vibration
                            // preference.
                            strobeWheel.setVibrationEnabled(
                                    UsefulForAll.vibrationSupported(
                                            getActivity().getApplicationContext())
                                            && PreferenceControl.useVibration(
                                            getActivity().getApplicationContext()));
                            doWrongWaySound = true;
                        }
                    }

                    @Override
                    public void onScrollFinished(Wheel view,
                                                 final float value,
                                                 int roundValue) {
                        final Activity a = getActivity();
                        if (a != null) {
                            // A wheel at 0 or below stops the strobe and shows 0; the switch is
                            // left as it is, so a checked switch gets a steady light again when
                            // justStopped runs.
                            if (roundValue <= 0) {
                                strobeWheel.setVibrationEnabled(false);
                                stopStrobeRunner();
                                setStrobeIntensityText("0");
                            } else if (runner != null) {
                                if (a != null) {
                                    strobeWheel.setVibrationEnabled(
                                    UsefulForAll.vibrationSupported(
                                            a.getApplicationContext())
                                            && PreferenceControl.useVibration(a));
                                }
                                // A positive value starts the runner when the switch is on and it
                                // is idle, then sets the speed to position times factor, e.g.
                                // position 3 in screen mode gives 9.
                                if (!runner.isRunning()
                                        && lightSwitch.isChecked()) {
                                    startStrobeRunner();
                                }
                                currentStrobeScrollValue = roundValue;
                                runner.setSpeed(roundValue * screenStrobingSpeedFactor);
                            }

                            if (doStrobeTickSound) {
                                SoundPlayer.playStrobeTickSound();
                                doStrobeTickSound = false;
                            }

                            boolean didNewUnShownToastMessage = false;
                            Resources res = getResources();
                            // The offset is 60 times the display density truncated to an int, e.g.
                            // 120 px at density 2.0 and 60 px at density 1.5.
                            int density = (int) res.getDisplayMetrics().density;
                            final int toastOffset = 60 * density;
                            // A hint is prepared, not yet shown, for a positive speed with the
                            // light off or for a wheel at rest on 0; a positive speed with the
                            // light on clears any hint instead.
                            if (value > 0) {
                                if (roundValue > 0 && roundValue <= -10) {
                                    setStrobeIntensityText("" + roundValue);
                                }
                                if (!lightSwitch.isChecked()) {
                                    makeStrobeWheelToastMessage(
                                            String.format(
                                                    res.getString(
                                                            R.string
                                                                    .message_strobewheel_light_is_off_speed_greater_than_0),
                                                    roundValue), Toast.LENGTH_SHORT, false);
                                    didNewUnShownToastMessage = true;
                                } else {
                                    clearToasts();
                                }
                            } else if (value == 0) {
                                if (lightSwitch.isChecked()) {
                                    makeStrobeWheelToastMessage(String.format(res.getString(R.string.message_strobewheel_light_is_on_speed_0), roundValue), Toast.LENGTH_SHORT, false);
                                    didNewUnShownToastMessage = true;
                                } else {
                                    makeStrobeWheelToastMessage(String.format(res.getString(R.string.message_strobewheel_light_is_off_speed_0), roundValue), Toast.LENGTH_LONG, false);
                                    didNewUnShownToastMessage = true;
                                }
                            }
                            // The prepared toast is shown only when the finished value changed and
                            // either differs from the last displayed one or the light is on, so
                            // settling twice on one value with the light off does not repeat it.
                            if (lastOnFinishedStrobeCount != value) {
                                if (value >= 0 &&
                                        (lastOnFinishedDisplayedCount != value || lightSwitch.isChecked()) &&
                                        strobeWheelToast != null &&
                                        didNewUnShownToastMessage && !a.isFinishing()) {
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!a.isFinishing()) {
                                                strobeWheelToast.setGravity(Gravity.TOP, 0, toastOffset);
                                                strobeWheelToast.show();
                                                lastOnFinishedDisplayedCount = value;
                                            }
                                        }
                                    });
                                }
                            }

                            lastOnFinishedStrobeCount = value;
                        }
                    }

                    @Override
                    public void onScroll(Wheel view, float value, int roundValue) {
                        final Activity act = getActivity();
                        if (act != null) {
                            if (PreferenceControl.useSound(act.getApplicationContext())) {
                                // Moving down into a negative integer plays the wrong-way sound
                                // once per gesture, if sound is enabled and loaded.
                                if (lastInStrobeCount > value) {
                                    if (lastInStrobeCountInt != roundValue) {
                                        if (roundValue < 0 && doWrongWaySound) {
                                            if (mSoundPlayerReady) {
                                                SoundPlayer.playStrobeWrongWaySound();
                                            }
                                            doWrongWaySound = false;
                                        }
                                    }
                                }
                            }
                            strobeWheel.setVibrationEnabled(false);
                            // Negative values, and a rounded value of -10, snap the wheel back to
                            // 0, so the wheel never rests below zero speed.
                            if (value < 0.0F || roundValue == -10) {
                                strobeWheel.setValue(0.0F, false);
                            } else if (roundValue >= 0) {
                                if (roundValue != 0) {
                                    if (act != null) {
                                        strobeWheel.setVibrationEnabled(
                                                UsefulForAll.vibrationSupported(
                                                        act.getApplicationContext())
                                                        && PreferenceControl.useVibration(
                                                        act));
                                    }
                                }
                                if (roundValue >= 0) {
                                    setStrobeIntensityText("" + roundValue);
                                }
                                if (act != null) {
                                    if (PreferenceControl.useSound(act)) {
                                        // Crossing to a new integer from 1 to 9 ticks at once;
                                        // moving down within one integer below 10 defers the tick
                                        // to onScrollFinished.
                                        if (roundValue != lastInStrobeCountInt) {
                                            if (roundValue > 0 && roundValue < 10) {
                                                SoundPlayer.playStrobeTickSound();
                                            }
                                        } else {
                                            if (value < lastInStrobeCount) {
                                                if (roundValue < 10) {
                                                    doStrobeTickSound = true;
                                                }
                                            }
                                            if (roundValue == 10 && value < 10 && doWrongWaySound) {
                                                SoundPlayer.playStrobeWrongWaySound();
                                                doWrongWaySound = false;
                                            }
                                        }
                                    }
                                }
                            }
                            // Stored after all comparisons, so the next step compares against this
                            // one.
                            lastInStrobeCountInt = roundValue;
                            lastInStrobeCount = value;
                        }
                    }

                }
        );

        // For an SOS shortcut launch the wheel is set to 0.7 after its layout and the label to 7,
        // matching the speed of 7 the runner gets in setupStrobeRunner.
        if (mOpenedFromShortcutSOS) {
            strobeWheel.setOnLayoutListener(new Wheel.OnLayoutListener() {

                @Override
                public void onLayout(View view) {
                    if (mOpenedFromShortcutSOS) {
                        final Activity a = getActivity();
                        if (a != null) {
                            a.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            strobeWheel.setValue(0.7F, true);
                                            strobeTickSwitcherText.setText("7");
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the label on the UI thread when an activity is available; without one it sets it
     * directly on the calling thread.
     */
    private void setStrobeIntensityText(final String text) {

        final Activity a = getActivity();
        if (a == null) {
            strobeTickSwitcherText.setText(text);
        } else {
            a.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            strobeTickSwitcherText.setText(text);
                        }
                    });
        }
    }

    /**
     * Gets the runner from StrobeRunner.getInstance with this controller and pattern; the float
     * speed is truncated to long, so 7.0 becomes 7.
     */
    private void setupStrobeRunner(StrobeRunner.Callback controller,
                                   long[] pattern,
                                   float initialSpeed) {
        runner = StrobeRunner.getInstance(controller, pattern);
        runner.setSpeed((long) initialSpeed);
    }

    /**
     * Pattern and starting speed follow the radio selection: SOS at 7 for an SOS shortcut launch,
     * SOS at 0 otherwise, classic at 0.
     */
    private void setupStrobeRunner(StrobeRunner.Callback controller) {
        if (radioSosButton.isChecked()) {
            if (mOpenedFromShortcutSOS) {
                setupStrobeRunner(controller, SOS_STROBE_PATTERN, 7.0F);
            } else {
                setupStrobeRunner(controller, SOS_STROBE_PATTERN, 0.0F);
            }
        } else {
            setupStrobeRunner(controller, CLASSIC_STROBE_PATTERN, 0.0F);
        }
    }

    /**
     * Starts a new thread for the runner only when it reports it is not running. The stopping flag
     * is cleared first so startDoingStuff lets flashes through again.
     */
    private void startStrobeRunner() {
        if (runner != null) {
            if (!runner.isRunning()) {
                mIsStoppingStrobeRunner = false;
                runner.requestRestart();
                strobeRunnerThread = new Thread(runner);
                strobeRunnerThread.start();
            }
        }
    }

    /**
     * Only requests the stop, which the runner thread completes on its own;
     * mIsStoppingStrobeRunner covers the time in which isRunning() still returns true.
     */
    private void stopStrobeRunner() {
        if (runner != null) {
            if (runner.isRunning()) {
                mIsStoppingStrobeRunner = true;
                runner.requestStop();
            }
        }
    }

    /**
     * check if the sos pattern is on
     *
     * @return true if the SOS pattern is selected
     */
    protected boolean isSOSPatternOn() {
        return radioSosButton.isChecked();
    }

    /**
     * what to do when sos or strobe mode is toggled
     */
    @SuppressLint("NewApi")
    public void setupStrobeOrSosListener(View v) {
        // A pattern change is applied to the runner at once and a long toast is shown, chosen by
        // pattern, by light state and by whether the wheel is at 0, four messages per pattern.
        int density = (int) getResources().getDisplayMetrics().density;
        final int toastOffset = 60 * density;
        radioStrobeOrSosGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @SuppressLint("NewApi")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (runner != null) {
                    String msg = "";
                    if (checkedId == R.id.strobe_pattern_button) {
                        runner.setDelayOnOffPattern(CLASSIC_STROBE_PATTERN);
                        if (strobeWheel.getValue() == 0) {
                            if (!lightSwitch.isChecked()) {
                                msg = getString(R.string.message_strobe_mode_light_is_off_speed_0) + " ↔";
                            } else {
                                msg = getString(R.string.message_strobe_mode_light_is_on_speed_0) + " ↔";
                            }
                        } else {
                            if (!lightSwitch.isChecked()) {
                                msg = getString(R.string.message_strobe_mode_light_is_off_speed_greater_than_0);
                            } else {
                                msg = getString(R.string.message_strobe_mode_light_is_on_speed_greater_than_0);
                            }
                        }
                    } else if (checkedId == R.id.sos_pattern_button) {
                        runner.setDelayOnOffPattern(SOS_STROBE_PATTERN);
                        if (strobeWheel.getValue() == 0) {
                            if (!lightSwitch.isChecked()) {
                                msg = getString(R.string.message_sos_mode_light_is_off_speed_0) + " ↔";
                            } else {
                                msg = getString(R.string.message_sos_mode_light_is_on_speed_0) + " ↔";
                            }
                        } else {
                            if (!lightSwitch.isChecked()) {
                                msg = getString(R.string.message_sos_mode_light_is_off_speed_greater_than_0);
                            } else {
                                msg = getString(R.string.message_sos_mode_light_is_on_speed_greater_than_0);
                            }
                        }
                    }
                    // msg stays empty only for an unknown checked id, in which case no toast is
                    // shown.
                    if (msg.length() != 0) {
                        makeStrobeWheelToastMessage(msg, Toast.LENGTH_LONG, false);
                        final Activity a = getActivity();
                        if (a != null && !a.isFinishing()) {
                            a.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (!a.isFinishing()) {
                                        strobeWheelToast.setGravity(Gravity.TOP, 0, toastOffset);
                                        strobeWheelToast.show();
                                    }
                                }
                            });
                        }
                    }
                    UsefulForAll.doShortVibration(getActivity().getApplicationContext());
                }
            }
        });
    }

    /**
     * Creates or updates the shared toast on the UI thread. An existing toast only gets new text,
     * so it keeps the duration it was created with; with showIt false the caller shows it later,
     * after setting its gravity.
     */
    private void makeStrobeWheelToastMessage(final CharSequence message,
                                             final int length_0_or_1,
                                             final boolean showIt) {
        final Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!a.isFinishing()) {
                        if (strobeWheelToast != null) {
                            strobeWheelToast.setText(message);
                        } else {
                            strobeWheelToast = Toast.makeText(getActivity(), message, length_0_or_1);
                        }
                        if (showIt) {
                            strobeWheelToast.show();
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
    }

    /**
     * Restarts the auto-off timer from its full duration on the UI thread, with requestStop and
     * requestRestart sent to the runner around it, and clears the auto-off marker so the light may
     * be relit. Without a countdown nothing happens.
     */
    private void restartCountDown() {
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countDown != null) {
                        if (runner != null) {
                            runner.requestStop();
                        }
                        countDown.cancel();
                        countDown.start();
                        if (runner != null) {
                            runner.requestRestart();
                        }
                        mLightSwitchTurnedOffAutoMatically = false;
                    }
                }
            });
        }
    }

    /**
     * Lights the chosen source. The countdown restarts and brightness may be raised only when no
     * strobe is actively running, so the flashes of a strobe, which also call turnOn, do not reset
     * the auto-off timer; keep-screen-on is set in each case.
     */
    private void turnOn() {
        Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            mLightIsOn = true;
            if (isLedlightMode) {
                turnOnLedLight();
            } else {
                turnOnScreenLight();
                // Screen light hides the action bar so more of the screen turns white.
                mActivityCallback.hideActionBar();
            }
            if (runner == null || !runner.isRunning() || mIsStoppingStrobeRunner) {
                restartCountDown();
                if (a != null) {
                    if (mBrighterOnLedLight) {
                        UsefulForAll.setALittleBrighter(a);
                    }
                }
            }
            if (a != null) {
                Window w = a.getWindow();
                if (w != null) {
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }


    /**
     * Puts out the chosen source. In screen mode the action bar returns only when no strobe runs,
     * so dark strobe phases leave it hidden; the countdown is cancelled and preferred brightness
     * restored only when the light is really off rather than between flashes.
     */
    protected void turnOff() {
        mLightIsOn = false;
        if (isLedlightMode) {
            turnOffLedLight();
        }  else {
            turnOffScreenLight();
            if ((runner == null) || ((runner != null) && !runner.isRunning())) {
                mActivityCallback.showActionBar();
            }
        }
        if (runner == null || !runner.isRunning() || mIsStoppingStrobeRunner) {
            if (countDown != null) {
                countDown.cancel();
            }
        }
        Activity a = getActivity();
        if (a != null) {
            if (runner == null || !runner.isRunning()) {
                UsefulForAll.setPreferredlBrightness(a);
            }
            Window w = a.getWindow();
            if (w != null) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * With a ready camera the flash goes on and the switch background is updated. Otherwise the
     * first failure only sets reinitializedCamera and rebinds the camera, or stops a running
     * strobe first; a second failure before recovery also shows the could-not-turn-on toast.
     */
    private void turnOnLedLight() {
        final Activity a = getActivity();
        if (a != null && !a.isFinishing() && !isRemoving()) {
            if (mCameraReady && mSurface != null && mSurface.getCamera() != null) {
                mSurface.lightOn();
                // The flag is set for a low wheel value or a screen that is not large, and flipped
                // after use at the end of this branch.
                if (strobeWheel.getValue() * 10.0F < 6.0F || !mIsLargeScreen) {
                    doLightSwitchOnBackground = true;
                }
                if (forceLightSwitchOnBackground || doLightSwitchOnBackground) {
                    // During a strobe on a screen that is not large the background change is
                    // posted 20 ms later through mHandler; otherwise it is set at once.
                    if (strobeWheel.getValue() > 0 && runner != null && runner.isRunning() && !mIsLargeScreen) {
                        setSwitchBackground(R.drawable.inset_flashlight_button_on, 20);
                    } else {
                        lightSwitch.setBackgroundResource(R.drawable.inset_flashlight_button_on);
                    }
                }
                doLightSwitchOnBackground = (doLightSwitchOnBackground) ? false : true;
                reinitializedCamera = false;
            } else { // try to reinitialize the camera
                if (reinitializedCamera == true) {
                    String msg = getResources().getString(R.string.message_could_not_turn_on_led_light);
                    makeStrobeWheelToastMessage(msg, Toast.LENGTH_LONG, false);
                    a.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!a.isFinishing()) {
                                        if (!mDoingDelayedLightOn) {
                                            strobeWheelToast.show();
                                        }
                                    }
                                }
                            });
                }
                reinitializedCamera = true;
                // A running strobe is stopped instead of rebinding the camera at once; the light
                // is retried when the switch state is applied after the run.
                if (runner != null && runner.isRunning()) {
                    stopStrobeRunner();
                } else {
                    initializeCamera(getView());
                }
            }
        }
    }

    /**
     * Counterpart of turnOnLedLight: a ready camera turns the flash off and clears the
     * reinitialise marker, an unready one triggers a single reinitialisation attempt, without any
     * toast.
     */
    private void turnOffLedLight() {
        Activity a = getActivity();
        if (a != null && !a.isFinishing() && !isRemoving()) {
            if (mCameraReady && mSurface != null && mSurface.getCamera() != null) {
                reinitializedCamera = false;
                mSurface.lightOff();
                if (strobeWheel != null && strobeWheel.getValue() > 0 && runner != null && runner.isRunning() && !mIsLargeScreen) {
                    setSwitchBackground(R.drawable.inset_flashlight_button_off, 20);
                } else if (lightSwitch != null) {
                    lightSwitch.setBackgroundResource(R.drawable.inset_flashlight_button_off);
                }
            } else if (reinitializedCamera == false) {
                reinitializedCamera = true;
                if (runner != null && runner.isRunning()) {
                    stopStrobeRunner();
                } else {
                    initializeCamera(getView());
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void turnOnScreenLight() {
        final View v = getView();
        if (v != null) {
            Activity a = getActivity();
            if (a != null) {
                UsefulForAll.setWindowBrightness(a.getWindow(), FULL_BRIGHTNESS);
                UsefulForAll.setKeepScreenOn(a, true);
                strobeWheel.setVisibility(View.INVISIBLE);
                strobeWheelTopLine.setVisibility(View.INVISIBLE);
                strobeWheelBottomLineTop.setVisibility(View.INVISIBLE);
                strobeWheelBottomLineMiddle.setVisibility(View.INVISIBLE);
                strobeWheelBottomLineBottom.setVisibility(View.GONE);
                if (strobeTickSwitcherText != null) {
                    strobeTickSwitcherText.setVisibility(View.INVISIBLE);
                }
                if (soundToggle != null) {
                    soundToggle.setVisibility(View.INVISIBLE);
                }
                if (vibrationToggle != null && UsefulForAll.vibrationSupported(a)) {
                    vibrationToggle.setVisibility(View.INVISIBLE);
                }
                if (mCompassLayout != null && mCompassLayout.getVisibility() != View.GONE) {
                    mCompassLayout.setVisibility(View.INVISIBLE);
                }
                if (radioStrobeOrSosGroup != null) {
                    radioStrobeOrSosGroup.setVisibility(View.INVISIBLE);
                }
                if (mRadioLedOrScreenGroup != null) {
                    mRadioLedOrScreenGroup.setVisibility(View.INVISIBLE);
                }
                if (lightSwitch != null) {
                    lightSwitch.getBackground().setAlpha(20);
                }
                View flashlightFragmentView = v.findViewById(R.id.flashlight_fragment);
                if (flashlightFragmentView != null) {
                    flashlightFragmentView.getBackground().setAlpha(0);
                }
                View flashlightFragmentScrollView = v.findViewById(R.id.flashlight_fragment_scrollview_wrap);
                if (flashlightFragmentScrollView != null) {
                    Drawable d = flashlightFragmentScrollView.getBackground();
                    if (d != null) {
                        flashlightFragmentScrollView.getBackground().setAlpha(0);
                    }
                }

                View innerView = a.findViewById(R.id.container_frame);
                if (innerView != null) {
                    innerView.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void turnOffScreenLight() {

        // During a running strobe this is the dark phase: the window dims to 0.1 and the container
        // and drawer turn black while controls stay hidden. Otherwise the light is really off:
        // controls return, alphas go back to 255, the container becomes transparent and the drawer
        // gets its saved background.
        Activity a = getActivity();
        if (a != null) {
            if (runner != null && runner.isRunning()) {
                if (a != null) {
                    UsefulForAll.setWindowBrightness(a.getWindow(), NO_BRIGHTNESS);
                    View v = a.findViewById(R.id.container_frame);
                    if (v != null) {
                        v.setBackgroundResource(R.drawable.flashlight_master_black_bg);
                    }
                    v = a.findViewById(R.id.drawer_layout);
                    if (v != null) {
                        v.setBackgroundResource(R.drawable.flashlight_master_black_bg);
                    }
                }
            } else {
                UsefulForAll.setKeepScreenOn(a, false);
                strobeWheel.setVisibility(View.VISIBLE);
                strobeWheelTopLine.setVisibility(View.VISIBLE);
                strobeWheelBottomLineTop.setVisibility(View.VISIBLE);
                strobeWheelBottomLineMiddle.setVisibility(View.VISIBLE);
                strobeWheelBottomLineBottom.setVisibility(View.GONE);
                strobeTickSwitcherText.setVisibility(View.VISIBLE);
                soundToggle.setVisibility(View.VISIBLE);
                if (vibrationToggle != null && UsefulForAll.vibrationSupported(a)) {
                    vibrationToggle.setVisibility(View.VISIBLE);
                }
                if (mCompassLayout != null && mCompassLayout.getVisibility() != View.GONE) {
                    mCompassLayout.setVisibility(View.VISIBLE);
                }
                if (radioStrobeOrSosGroup != null) {
                    radioStrobeOrSosGroup.setVisibility(View.VISIBLE);
                }
                if (useLedScreenToggle) {
                    mRadioLedOrScreenGroup.setVisibility(View.VISIBLE);
                }
                View v = getView();
                if (v != null) {
                    View flashlightFragmentScrollView = v.findViewById(R.id.flashlight_fragment_scrollview_wrap);
                    v.findViewById(R.id.flashlight_fragment).getBackground().setAlpha(255);
                    Drawable d = flashlightFragmentScrollView.getBackground();
                    if (d != null) {
                        flashlightFragmentScrollView.getBackground().setAlpha(255);
                    }
                    v.findViewById(R.id.lightSwitch).getBackground().setAlpha(255);
                }
                if (a != null) {
                    // Colour 0 is fully transparent, letting the restored drawer background show
                    // through.
                    a.findViewById(R.id.container_frame).setBackgroundColor(0);
                    UsefulForAll.setBackgroundCompat(a.findViewById(R.id.drawer_layout),
                        originalBackgroundDrawableAtFarBack);
                }
            }
            // In both cases the switch shows its off image.
            lightSwitch.setBackgroundResource(R.drawable.inset_flashlight_button_off);
        }
    }

    /**
     * Sets the switch background now for a zero delay, or posts it through mHandler after the
     * delay; the posted change checks the switch still exists.
     */
    private void setSwitchBackground(final int resourceId, long delayInMilliseconds) {
        if (delayInMilliseconds == 0) {
            lightSwitch.setBackgroundResource(resourceId);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lightSwitch != null) {
                        lightSwitch.setBackgroundResource(resourceId);
                    }
                }
            }, delayInMilliseconds);
        }
    }

    @Override
    public void cameraReady(boolean ready) {
        // Called by the preview surface as camera readiness changes. When ready it enables the LED
        // button, relights a checked switch unless auto-off turned it off, and at app start turns
        // the switch on when preferences ask for light on start.
        Activity a = getActivity();
        mCameraReady = ready;
        // The camera came back after a reinitialisation triggered by a failed LED command.
        // Re-checking the switch makes the listener retry the light, unless auto-off or the user
        // switched it off.
        if (reinitializedCamera && ready) {
            reinitializedCamera = false;
            if (!mLightSwitchTurnedOffAutoMatically && mLightIsOn) {
                lightSwitch.setChecked(true);
            }
        } 
        if (ready) {
            if (a != null && mCameraFlashSupported && useLedScreenToggle && mRadioLedButton != null) {
                mRadioLedButton.setEnabled(true);
            }
            if (lightSwitch.isChecked()) {
                if (!mLightSwitchTurnedOffAutoMatically) {
                    turnOn();
                }
            } else {
                // Light on start applies to normal and SOS shortcut launches but not to other
                // shortcut launches; an SOS shortcut launch at start turns the light on even
                // without that preference.
                if (a != null && PreferenceControl.getAppJustStarted(a)
                        && PreferenceControl.lightOnAppStart(a) && (!mOpenedFromShortcut || mOpenedFromShortcutSOS)) {
                    if (!mLightSwitchTurnedOffAutoMatically) {
                        lightSwitch.setChecked(true);
                    }
                }
                if (!lightSwitch.isChecked() && PreferenceControl.getAppJustStarted(a) &&
                        mOpenedFromShortcutSOS) {
                    lightSwitch.setChecked(true);
                }
            }
        }
    }

    /**
     * Disables the LED choice and shows a dialog on the UI thread. Its OK checks the screen
     * button, whose group listener sets isLedlightMode, or sets the flag directly without the
     * button, then turns the light on through the switch when light on start is set or directly
     * when the switch is already on.
     */
    public void cameraFlashNotSupportedAlert() {
        if (useLedScreenToggle && mRadioLedButton != null) {
            mRadioLedButton.setEnabled(false);
        }
        final Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(a).create();
            alertDialog.setTitle(R.string.message_no_flash_error_title);
            alertDialog.setMessage(getResources().getString(R.string.message_no_flash_error));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mRadioScreenButton != null) {
                        mRadioScreenButton.setChecked(true);
                    } else {
                        isLedlightMode = false;
                    }
                    if (!lightSwitch.isChecked()) {
                        if (PreferenceControl.lightOnAppStart(getActivity().getApplicationContext())) {
                            lightSwitch.setChecked(true);
                        }
                    } else {
                        turnOn();
                    }
                }
            });
            a.runOnUiThread(new Runnable() {
                public void run() {
                    if (!a.isFinishing()) {
                        alertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Same dialog flow as cameraFlashNotSupportedAlert with the no-camera text; initializeCamera
     * shows it on first launch when there is no back camera.
     */
    public void cameraNotFoundAlert() {
        if (useLedScreenToggle && mRadioLedButton != null) {
            mRadioLedButton.setEnabled(false);
        }

        final Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(a).create();
            alertDialog.setTitle(R.string.message_no_camera_error_title);
            alertDialog.setMessage(getResources().getString(R.string.message_no_camera_error));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mRadioScreenButton != null) {
                        mRadioScreenButton.setChecked(true);
                    } else {
                        isLedlightMode = false;
                    }
                    if (!lightSwitch.isChecked()) {
                        if (PreferenceControl.lightOnAppStart(getActivity().getApplicationContext())) {
                            lightSwitch.setChecked(true);
                        }
                    } else {
                        turnOn();
                    }
                }
            });
            a.runOnUiThread(new Runnable() {
                public void run() {
                    if (!a.isFinishing()) {
                        alertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Fills a dialog built by the caller with the camera-not-available text; unlike the other two
     * alerts, its OK does not turn on a light whose switch is already on.
     */
    private void cameraNotAvailableAlert(final AlertDialog alertDialog) {
        final Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            alertDialog.setTitle(R.string.message_camera_not_available_error_title);
            alertDialog.setMessage(getString(R.string.message_camera_not_available_error));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mRadioScreenButton != null) {
                        mRadioScreenButton.setChecked(true);
                    } else {
                        isLedlightMode = false;
                    }
                    if (!lightSwitch.isChecked()) {
                        if (PreferenceControl.lightOnAppStart(getActivity().getApplicationContext())) {
                            lightSwitch.setChecked(true);
                        }
                    } 
                }
            });
            a.runOnUiThread(new Runnable() {
                public void run() {
                    if (!a.isFinishing()) {
                        alertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * The camera could not be opened: LED mode is disabled and its toggle removed. A missing
     * CAMERA permission goes to the host; otherwise the alert appears only while the app counts as
     * just started, so later resumes stay quiet.
     */
    @Override
    public void cameraNotAvailable() {
        mCameraReady = false;
        if (mRadioLedButton != null) {
            mRadioLedButton.setEnabled(false);
        }
        if (mRadioLedOrScreenGroup != null) {
            mRadioLedOrScreenGroup.setVisibility(View.GONE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            mActivityCallback.onCameraPermissionNeededForFlashlight();
        } else {
            if (PreferenceControl.getAppJustStarted(getActivity().getApplicationContext())) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                cameraNotAvailableAlert(alertDialog);
            }
        }
    }

    /**
     * Runner callback when a strobe run begins, posted to the view's queue. The run starts with
     * the light off; in screen mode the action bar is hidden and brightness raised for the run.
     */
    @Override
    public void justStarted() {
        View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (mSurface != null) {
                        mSurface.cancelCameraAutofocus();
                    }
                    if (!isLedlightMode) {
                        mActivityCallback.hideActionBar();

                        Activity a = getActivity();
                        if (a != null) {
                            UsefulForAll.setALittleBrighter(a);
                        }
                    }
                    turnOff();
                }
            });
        }
    }

    /**
     * Runner callback when a run ends. Two passes, one posted now and one 900 ms later, make the
     * light match the switch: steady on if still checked, or off with the preferred brightness,
     * and the action bar shown. The second pass runs after flash callbacks still queued from the
     * run.
     */
    @Override
    public void justStopped() {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (mSurface != null) {
                        mSurface.cancelCameraAutofocus();
                    }
                    if (lightSwitch != null) {
                        if (lightSwitch.isChecked()) {
                            if (!mLightSwitchTurnedOffAutoMatically) {
                                mDoingDelayedLightOn = true;
                                turnOn();
                                mDoingDelayedLightOn = false;
                            }
                        } else {
                            turnOff();

                            Activity a = getActivity();
                            if (a != null) {
                                UsefulForAll.setPreferredlBrightness(a);
                            }
                        }
                        lightSwitch.getBackground().setAlpha(255);
                        lightSwitch.invalidate();
                    } else {
                        turnOff();
                    }
                    if (mActivityCallback != null) {
                        mActivityCallback.showActionBar();
                    }
                }
            });

            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lightSwitch.isChecked()) {
                        mDoingDelayedLightOn = true;
                        turnOn();
                        mDoingDelayedLightOn = false;
                    } else {
                        turnOff();

                        Activity a = getActivity();
                        if (a != null) {
                            UsefulForAll.setPreferredlBrightness(a);
                        }
                    }
                    if (v != null) {
                        if (lightSwitch != null) {
                            if (lightSwitch.getBackground() != null) {
                                lightSwitch.getBackground().setAlpha(255);
                            }
                        }
                    }
                    mActivityCallback.showActionBar();
                }
            }, 900);
        }
    }

    /**
     * Runner callback for each on phase. It is skipped while a stop is pending or the wheel is at
     * 0; the stop flag is checked again on the UI thread because a stop may have been requested
     * since the post. Each flash plays the on sound when sound is enabled.
     */
    @Override
    public void startDoingStuff(long timeToDoStuff) {
        if (!mIsStoppingStrobeRunner) {
            if (strobeWheel.getValue() != 0) {
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsStoppingStrobeRunner) {
                                turnOn();
                                if (PreferenceControl.useSound(a) && !mIsStoppingStrobeRunner) {
                                    SoundPlayer.playFlashlightOnSound();
                                }
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Runner callback for each off phase; it turns the light off on the UI thread unless the wheel
     * is at 0, and does not check the stop flag.
     */
    @Override
    public void stopDoingStuff() {
        if (strobeWheel.getValue() != 0) {
            final Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (a != null) {
                            turnOff();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void orientationChanged(float newdegree, String directionString) {

    }

    @Override
    public void oneLoopDone() {

    }

    @Override
    public void oneLoopStarted() {

    }

    @Override
    public void onCountDownTickInterval() {

    }

    /**
     * When the auto-off time passes with the light on, the runner is stopped, the switch turned
     * off with the auto-off marker set, and a dialog explains it with a link to settings.
     */
    @Override
    public void onCountDownFinished() {
        if (isAdded()) {
            stopStrobeRunner();
            if (lightSwitch.isChecked()) {
                mLightSwitchTurnedOffAutoMatically = true;
                lightSwitch.setChecked(false);
                // Durations of a minute or more are shown in whole minutes, singular for exactly
                // 1, shorter ones in seconds. For example 90000 ms gives 1 minute and 45000 ms
                // gives 45 seconds.
                String minutePluralOrSingular = getResources().getString(R.string.minutes_plural);
                long lightOffTimeMinutes = mMillisecondsToLightOff / (1000 * 60);
                if (mMillisecondsToLightOff >= (60 * 1000)) {
                    if (lightOffTimeMinutes == 1) {
                        minutePluralOrSingular = getResources().getString(R.string.minutes_singular);
                    }
                } else {
                    lightOffTimeMinutes = mMillisecondsToLightOff / 1000;
                    minutePluralOrSingular = getResources().getString(R.string.seconds_plural);
                }
                String lightOffMessage = getResources().getString(R.string.message_light_turned_off_automatically);
                String textToMakeClickable = getResources().getString(R.string.message_light_turned_off_automatically_action_text);
                // The message takes the number and the unit word; if formatting throws, the
                // unformatted text is used.
                try {
                    lightOffMessage = String.format(lightOffMessage, lightOffTimeMinutes, minutePluralOrSingular);
                } catch (Exception error) {
                }
                Activity a = getActivity();
                if (a != null) {
                    Intent settingsIntent = new Intent(a, SettingsActivity.class);
                    // CLEAR_TOP makes an existing settings activity in the task come to the front
                    // with the activities above it closed, instead of stacking a new one.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SpannableStringBuilder spannable = UsefulForAll.makePartOfATextClickableToIntent(a, lightOffMessage, textToMakeClickable, settingsIntent, false);
                    TextView tv = new TextView(a);
                    tv.setText(spannable);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setPadding(20, 20, 20, 20);
                    UsefulForAll.openDialog(getActivity(), getResources().getString(R.string.pref_list_title_automatic_light_off), tv); 
                }
            }
        }
    }

    /**
     * Stores whether the camera has a flash and sets LED mode to match. With a flash the
     * LED/screen toggle is set up; without one the toggle is hidden, screen mode checked and the
     * no-flash alert shown only while the preference says it has not been shown yet.
     */
    @Override
    public void cameraFlashSupported(boolean supported) {
        mCameraFlashSupported = supported;
        isLedlightMode = supported;

        Activity a = getActivity();
        if (a != null) {
            PreferenceControl.setCameraFlashSupported(a, supported);
            View v = getView();
            if (v != null) {
                if (supported) {
                    setupLedOrScreenModeListener(v);
                } else {
                    v.findViewById(R.id.led_or_screen_mode).setVisibility(View.INVISIBLE);
                    if (mRadioScreenButton == null) {
                        mRadioScreenButton = (RadioButton) v.findViewById(R.id.screen_mode);
                    }
                    mRadioScreenButton.setChecked(true);
                    if (PreferenceControl.cameraFlashSupportedMessageBeenDisplayed(a) == false) {
                        cameraFlashNotSupportedAlert();
                        PreferenceControl.setCameraFlashSupportedMessageBeenDisplayed(a, true);
                    }
                }
            }
        }
    }

    /**
     * Status 0 marks the sounds as loaded; any other value leaves them unavailable.
     */
    @Override
    public void soundsLoaded(int status) {
        mSoundPlayerReady = status == 0;
    }

    /**
     * Handler type behind mHandler; it handles no messages, so it only runs the Runnables posted
     * to it.
     */
    private static class StuffHandler extends NoLeakHandler<MainActivityFlashlightFragment> {

        public StuffHandler(MainActivityFlashlightFragment parent) {
            super(parent);
        }

        @Override
        protected void handleMessage(Message msg, MainActivityFlashlightFragment parent) {
        }
    }

}
