/*
 * Turns a button into a Morse key: while it is held, the camera LED or a whitened screen lights
 * up. Next to it, a grid lists each letter and digit with its Morse pattern. The LED is lit
 * through the OnSignalLampListener parent. onCreateView builds the help dialogs and the grid.
 * onResume rebuilds the touch listener and the LED/screen toggle from preferences, reports the
 * current mode to the listener and registers for sound-load events. onPause turns the lamp off.
 * turnOnSignalLamp and turnOffSignalLamp use the LED only when LED mode is on and the listener
 * reports the camera ready; otherwise they change the screen. The listener is the parent fragment
 * if there is one, or else the activity, and onAttach must set it before onResume.
 */
package com.prilanix.ledflashlight;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prilanix.ledflashlight.sounds.SoundPlayer;
import com.prilanix.ledflashlight.util.NoLeakHandler;
import com.prilanix.ledflashlight.util.UsefulForAll;

public class MorseFragmentSignalLamp extends Fragment implements SoundPlayer.SoundPlayerListener {

    static private final boolean addProsignsToAlphabet = false;

    /**
     * Read from the preferences on every setup, and forced to false when the camera has no flash.
     * It decides whether the LED/screen radio group can be shown and changed.
     */
    private boolean useLedScreenToggle;
    private RadioButton morseSignalLampLedRadioButton;
    private RadioButton morseSignalLampScreenRadioButton;
    private RadioGroup morseSignalLampLedOrScreenRadioGroup;
    /**
     * When true, key presses go to the LED, but only while the listener reports the camera ready;
     * otherwise the screen is used.
     */
    private boolean mIsLedlightMode;
    /**
     * Set by soundsLoaded. A key press plays its sound only while this is true.
     */
    private boolean mSoundsLoaded = false;
    /**
     * Kept in a field so the posted release check can read whether the button is still pressed.
     */
    private Button mPressureButton;

    private OnSignalLampListener mCallback;

    /**
     * Used only for postDelayed runnables, since its handleMessage is empty.
     */
    private final StuffHandler mHandler = new StuffHandler(this);


    /**
     * In the shown code, MainActivityMorseFragment implements this and turns the on/off calls into
     * LED switching.
     */
    public interface OnSignalLampListener {
        void onSignalLampLedLightOn();
        void onSignalLampLedLightOff();
        void onSignalLampIsLedLightOn(boolean isLedLightMode);
        boolean isSignalLampCameraReady();
    }

    private static class StuffHandler extends NoLeakHandler<MorseFragmentSignalLamp> {

        public StuffHandler(MorseFragmentSignalLamp parent) { super(parent); }
        public StuffHandler(MorseFragmentSignalLamp parent, Looper looper) { super(parent); }

        @Override
        protected void handleMessage(Message msg, MorseFragmentSignalLamp parent) {
        }
    }

    public MorseFragmentSignalLamp() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The strings are read once here and captured by the two click listeners below, which open
        // them as dialogs.
        final Resources res = getResources();
        final String morseAlphabetTitle = res.getString(R.string.morse_signal_lamp_morse_alphabet_title);
        final String morseAlphabetContent = res.getString(R.string.morse_signal_lamp_morse_alphabet_html_content);
        final String pressureSwitchTitle = res.getString(R.string.morse_signal_lamp_pressure_switch_info_title);
        final String pressureSwitchContent = res.getString(R.string.morse_signal_lamp_pressure_switch_info_content);
        View rootView = inflater.inflate(R.layout.signal_lamp_fragment_morse, container, false);

        TextView morseButtonHelp = (TextView) rootView.findViewById(R.id.morse_signal_lamp_pressure_button_help);
        morseButtonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsefulForAll.openDialog(getActivity(), pressureSwitchTitle, pressureSwitchContent);
            }
        });

        TextView morseAlphabetHelp = (TextView) rootView.findViewById(R.id.morse_signal_lamp_alphabet_help);
        morseAlphabetHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsefulForAll.openDialog(getActivity(), morseAlphabetTitle, morseAlphabetContent);
            }
        });

        setupAlphabetGrid(rootView);

        return rootView;
    }

    private final void setupSignalLampLedOrScreenModeListener(View rootView) {
        morseSignalLampLedOrScreenRadioGroup = (RadioGroup) rootView.findViewById(R.id.morse_signal_lamp_led_or_screen_mode);
    	morseSignalLampScreenRadioButton = (RadioButton) rootView.findViewById(R.id.morse_signal_lamp_screen_mode);
    	morseSignalLampLedRadioButton = (RadioButton) rootView.findViewById(R.id.morse_signal_lamp_led_mode);

    	// Always operate from the preferences
    	useLedScreenToggle = PreferenceControl.displayLedScreenToggleButton(getActivity());
        // With flash: LED mode is the default, the group is visible only if the camera is already
        // ready, and the mode is reported to the listener.
        if (PreferenceControl.isCameraFlashSupported(getActivity())) {
            mIsLedlightMode = true;
            morseSignalLampLedRadioButton.setChecked(mIsLedlightMode); // default setting when going to this view

            if (!mCallback.isSignalLampCameraReady()) {
                morseSignalLampLedOrScreenRadioGroup.setVisibility(View.GONE);
            } else {
                morseSignalLampLedOrScreenRadioGroup.setVisibility(View.VISIBLE);
            }

            mCallback.onSignalLampIsLedLightOn(mIsLedlightMode);
        } else {
            // Without camera flash the toggle is hidden and only the screen is used.
            useLedScreenToggle = false;
            mIsLedlightMode = false;
            morseSignalLampScreenRadioButton.setChecked(!mIsLedlightMode);
            morseSignalLampLedOrScreenRadioGroup.setVisibility(View.GONE);
        }

        // When the toggle is disabled, by preference or for lack of a flash, the mode is fixed to
        // flash support and the group hidden, whatever the first block did. For example, with
        // flash supported and the preference off, LED mode is used and the group is hidden.
        if (!useLedScreenToggle) {
            if (PreferenceControl.isCameraFlashSupported(getActivity())) {
                mIsLedlightMode = true;
            } else {
                mIsLedlightMode = false;
            }
            morseSignalLampLedRadioButton.setChecked(mIsLedlightMode);
            morseSignalLampLedOrScreenRadioGroup.setVisibility(View.GONE);
        } else {
            // Readiness is checked again 50 ms later, so the group appears if the parent reports
            // the camera ready after this setup has run.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mCallback.isSignalLampCameraReady()) {
                        morseSignalLampLedOrScreenRadioGroup.setVisibility(View.GONE);
                    } else {
                        morseSignalLampLedOrScreenRadioGroup.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);

			morseSignalLampLedOrScreenRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only the two known button ids change the mode. Any other id leaves it as it
                    // was, but the light is still switched off and the mode reported again.
                    if (checkedId == R.id.morse_signal_lamp_led_mode) {
                        mIsLedlightMode = true;
                    } else if (checkedId == R.id.morse_signal_lamp_screen_mode) {
                        mIsLedlightMode = false;
                    }
                    mCallback.onSignalLampLedLightOff(); // We want to be able to switch directly to the screen,
                                                                        // not just switch back to flashlight on view change.
                    UsefulForAll.doShortVibration(getActivity());

                    mCallback.onSignalLampIsLedLightOn(mIsLedlightMode);
                }

			});
        }
    }

    private final void setupSignalLampListeners(View rootView) {

        setupPressureButtonListener(rootView); // Sets up the signal lamp switch.

    }

    private final void turnOnSignalLampScreenLight() {
        View rootView = getView();
        // Screen-light mode hides the labels, the grid and (when shown) the toggle, clears the
        // button wrapper's background, and turns the page white.
        rootView.findViewById(R.id.morse_signal_lamp_pressure_button_wrap).getBackground().setAlpha(0);
        rootView.findViewById(R.id.morse_signal_lamp_alphabet).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.morse_signal_lamp_pressure_button_label).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.morse_signal_lamp_alphabet_label).setVisibility(View.INVISIBLE);
        // The toggle is hidden here only in the case where it would otherwise be visible.
        if (PreferenceControl.isCameraFlashSupported(getActivity()) && useLedScreenToggle) {
            rootView.findViewById(R.id.morse_signal_lamp_led_or_screen_mode).setVisibility(View.INVISIBLE);
        }

        // Alpha 20 out of 255 leaves the button's background barely visible on the white page.
        rootView.findViewById(R.id.morse_signal_lamp_pressure_button).getBackground().setAlpha(20);
        rootView.findViewById(R.id.signal_lamp_fragment_morse).setBackgroundColor(Color.WHITE);

        // The brightness raised here is restored in turnOffSignalLampScreenLight, and by the
        // parent's onStop.
        UsefulForAll.setALittleBrighter(getActivity());
    }

    private final void turnOffSignalLamp() {
        // The same condition as turnOnSignalLamp, so a release goes to the same output as the
        // press while the mode and camera readiness stay unchanged.
        if (mIsLedlightMode && mCallback.isSignalLampCameraReady()) {
            mCallback.onSignalLampLedLightOff();
        } else {
            turnOffSignalLampScreenLight();
        }
    }

    private final void turnOnSignalLamp() {
        if (mIsLedlightMode && mCallback.isSignalLampCameraReady()) {
            mCallback.onSignalLampLedLightOn();
        } else {
            turnOnSignalLampScreenLight();
        }
    }

    private final void turnOffSignalLampScreenLight() {
        final Activity activity = this.getActivity();
        final View rootView = this.getView();
        // The null check matters because onPause can call this when the view no longer exists.
        if (rootView != null) {
            rootView.findViewById(R.id.morse_signal_lamp_pressure_button_wrap).getBackground().setAlpha(255);
            rootView.findViewById(R.id.morse_signal_lamp_alphabet).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.morse_signal_lamp_pressure_button_label).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.morse_signal_lamp_alphabet_label).setVisibility(View.VISIBLE);
            // The toggle comes back only if it is enabled, the device has a flash and the camera
            // is ready.
            if (PreferenceControl.isCameraFlashSupported(activity) && useLedScreenToggle) {
                if (mCallback.isSignalLampCameraReady()) {
                    rootView.findViewById(R.id.morse_signal_lamp_led_or_screen_mode).setVisibility(View.VISIBLE);
                }
            }
            rootView.findViewById(R.id.signal_lamp_fragment_morse).setBackgroundColor(Color.TRANSPARENT);
            rootView.findViewById(R.id.morse_signal_lamp_pressure_button).getBackground().setAlpha(255);
            UsefulForAll.setPreferredlBrightness(getActivity());
        }
    }

    // Morse key
    private final void setupPressureButtonListener(final View view) {
        if (view != null) {
            mPressureButton = (Button) view.findViewById(R.id.morse_signal_lamp_pressure_button);
            if (mPressureButton != null) {
                mPressureButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        boolean consumed = false;
                        // ACTION_MASK removes the pointer-index bits, so multi-touch variants of
                        // an action fall into the same cases.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // A press lights the lamp first, then plays a sound and vibrates
                                // if the user's preferences allow, and marks the button pressed.
                                turnOnSignalLamp();

                                if (PreferenceControl.useSound(getActivity())) {
                                    if (mSoundsLoaded) SoundPlayer.playFlashlightOnSound();
                                }
                                if (PreferenceControl.useVibration(getActivity())) {
                                    UsefulForAll.doShortVibration(getActivity());
                                }

                                v.setPressed(true);

                                consumed = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                turnOffSignalLamp();

                                // Turns the LED light off once more if the button is no longer pressed.
                                mHandler.postDelayed(new Runnable(){

                                    @Override
                                    public void run() {
                                            if (mIsLedlightMode && mCallback.isSignalLampCameraReady()
                                                    && !mPressureButton.isPressed()) {
                                                mCallback.onSignalLampLedLightOff();
                                                v.setPressed(false);
                                            }
                                    }

                                }, 0);

                                // The button is marked unpressed right after posting, so the
                                // queued check normally finds it released and switches the LED off
                                // again.
                                v.setPressed(false);

                                consumed = true;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                // A cancelled gesture turns the lamp off like a release, but posts
                                // no second check and performs no click.
                                turnOffSignalLamp();

                                v.setPressed(false);

                                consumed = true;
                                break;
                            // A touch outside only clears the pressed state and leaves the lamp as
                            // it is.
                            case MotionEvent.ACTION_OUTSIDE:
                                v.setPressed(false);

                                consumed = true;
                                break;
                        }
                        // One click for each press, on its release.
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }

                        // True only for the four handled actions. Other actions, such as moves,
                        // are reported as not consumed.
                        return consumed;
                    }
                });
            }
        }
    }

    private final void setupAlphabetGrid(View rootView) {
        // The grid has 26 letter cells followed by 10 digit cells. Each cell is the character, a
        // space, and the pattern from TextToMorseConverter.
        String[] letter_numbers = new String[26];
        String[] numbers = new String[10];

        int offSet = 0;
        for (char character = 'a'; character <= 'z'; character++) {
            letter_numbers[offSet] = String.valueOf(character) + " " + TextToMorseConverter.getDashAndDots(character);
        	offSet++;
        }

        offSet = 0;
        for (char character = '0'; character <= '9'; character++) {
            numbers[offSet] = String.valueOf(character) + " " + TextToMorseConverter.getDashAndDots(character);
            offSet++;
        }

        // The combined array holds 36 entries: letters at indices 0–25 and digits at indices
        // 26–35.
        String[] alphabet = new String[letter_numbers.length + numbers.length];
        System.arraycopy(letter_numbers, 0, alphabet, 0, letter_numbers.length);
        System.arraycopy(numbers, 0, alphabet, letter_numbers.length, numbers.length);

        GridView gridView = (GridView) rootView.findViewById(R.id.morse_signal_lamp_alphabet);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),android.R.layout.simple_list_item_1, alphabet);
        gridView.setAdapter(adapter);
    }

    public void onPause(){
    	super.onPause();

        // Turning the lamp off on pause means neither the LED nor the whitened screen stays on
        // when the page is left or paused by the parent.
        turnOffSignalLamp();
    }

    public void onResume(){
    	super.onResume();

        View view = getView();
        if (view != null) {
            setupSignalLampListeners(view); // Dynamical views (e.g. the touch listener for the pressure
                                            // touch button) need to reinitialize (an alternative would
                                            // be to save them as member variables)...
            setupSignalLampLedOrScreenModeListener(view);
        }

        // The mode is reported again after setup, but only once onAttach has set a listener.
        if (mCallback != null) mCallback.onSignalLampIsLedLightOn(mIsLedlightMode);

        Activity activity = getActivity();
        if (activity != null) {
            // The sound player is set up on every resume. The listener is removed only in
            // onDestroy, not in onPause.
            SoundPlayer.setupSoundPlayer(activity);
            SoundPlayer.addSoundPlayerListener(MorseFragmentSignalLamp.this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SoundPlayer.removeSoundPlayerListener(MorseFragmentSignalLamp.this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When this page is nested inside a parent fragment, that parent is used as the listener;
        // the activity is used only when there is no parent.
        Fragment appFragment = this.getParentFragment();
        if (appFragment != null) {
            // If call back is not implemented downcasting thrown
            try {
                mCallback = (OnSignalLampListener) appFragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(appFragment.toString()
                        + " must implement OnSignalLampListener");
            }
        } else {
            try {
                mCallback = (OnSignalLampListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnSignalLampListener");
            }
        }
    }

    @Override
    public void soundsLoaded(int statusCode) {
        // A status of 0 marks the sounds as loaded. Any other status keeps the key-press sound
        // off.
        if (statusCode == 0) {
            mSoundsLoaded = true;
        } else {
            mSoundsLoaded = false;
        }

    }

}
