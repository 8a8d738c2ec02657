package com.prilanix.ledflashlight;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prilanix.ledflashlight.util.UsefulForAll;

/**
 * Text to Morse page. Send plays the typed text once as Morse, with the LED through the parent or
 * with the whole screen; send again, or leaving the page, stops it.
 */
public class MorseFragmentTextToMorse extends Fragment implements StrobeRunner.Callback {

    /**
     * The runner's speed at which each pattern entry lasts its own milliseconds.
     */
    private static final long REAL_TIME_SPEED = 10;

    /**
     * Implemented by the parent fragment when nested, otherwise by the activity (see onAttach).
     */
    public interface OnTextToMorseListener {
        void onTextToMorseStartLedSignaling();
        void onTextToMorseStopLedSignaling();
        void onTextToMorseLedSignalingJustStarted();
        void onTextToMorseLedSignalingJustStopped();
        void onTextToMorseIsLedLightOn(boolean isLedLightMode);
        boolean isTextToMorseCameraReady();
    }

    private OnTextToMorseListener mCallback;
    private StrobeRunner mRunner;
    private EditText mText;
    /**
     * True means LED signaling, used only while the camera is ready; otherwise the screen is lit.
     */
    private boolean mIsLedlightMode;

    public MorseFragmentTextToMorse() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.text_to_morse_fragment_morse, container, false);
        mText = (EditText) rootView.findViewById(R.id.text_to_morse_text);
        rootView.findViewById(R.id.text_to_morse_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRunner != null && mRunner.isRunning()) {
                    stopSending();
                } else {
                    send();
                }
            }
        });
        return rootView;
    }

    private final void send() {
        String text = mText.getText().toString().replaceAll(TextToMorseConverter.NON_MORSE_REGEX, "");
        mText.setText(text);
        long[] pattern = TextToMorseConverter.pattern(text);
        if (pattern.length > 0) {
            mRunner = StrobeRunner.getInstance(this, pattern);
            mRunner.setSpeed(REAL_TIME_SPEED);
            mRunner.requestRestart();
            new Thread(mRunner).start();
        }
    }

    private final void stopSending() {
        if (mRunner != null && mRunner.isRunning()) {
            mRunner.requestStop();
        }
    }

    /**
     * Rebuilds the LED/screen choice from the same settings as the signal lamp page: the choice
     * shows only with a flash, a ready camera and the toggle setting on.
     */
    private final void setupLedOrScreenModeListener(View rootView) {
        RadioGroup ledOrScreenRadioGroup = (RadioGroup) rootView.findViewById(R.id.text_to_morse_led_or_screen_mode);
        mIsLedlightMode = PreferenceControl.isCameraFlashSupported(getActivity());
        ((RadioButton) rootView.findViewById(mIsLedlightMode ? R.id.text_to_morse_led_mode : R.id.text_to_morse_screen_mode)).setChecked(true);
        boolean useLedScreenToggle = mIsLedlightMode && mCallback.isTextToMorseCameraReady()
                && PreferenceControl.displayLedScreenToggleButton(getActivity());
        ledOrScreenRadioGroup.setVisibility(useLedScreenToggle ? View.VISIBLE : View.GONE);
        ledOrScreenRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                stopSending();
                mIsLedlightMode = checkedId == R.id.text_to_morse_led_mode;
                mCallback.onTextToMorseIsLedLightOn(mIsLedlightMode);
            }
        });
        mCallback.onTextToMorseIsLedLightOn(mIsLedlightMode);
    }

    /**
     * Lights or darkens the page from the UI thread, since the runner calls from its own thread.
     */
    private final void setScreenLight(final boolean on) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View rootView = getView();
                    if (rootView != null) {
                        rootView.setBackgroundColor(on ? Color.WHITE : Color.TRANSPARENT);
                        if (on) {
                            UsefulForAll.setALittleBrighter(activity);
                        } else {
                            UsefulForAll.setPreferredlBrightness(activity);
                        }
                    }
                }
            });
        }
    }

    private final boolean useLed() {
        return mIsLedlightMode && mCallback.isTextToMorseCameraReady();
    }

    @Override
    public void startDoingStuff(long delayTime) {
        if (useLed()) {
            mCallback.onTextToMorseStartLedSignaling();
        } else {
            setScreenLight(true);
        }
    }

    @Override
    public void stopDoingStuff() {
        if (useLed()) {
            mCallback.onTextToMorseStopLedSignaling();
        } else {
            setScreenLight(false);
        }
    }

    @Override
    public void oneLoopStarted() {
    }

    /**
     * The text is sent once.
     */
    @Override
    public void oneLoopDone() {
        mRunner.requestStop();
    }

    @Override
    public void justStarted() {
        mCallback.onTextToMorseLedSignalingJustStarted();
    }

    @Override
    public void justStopped() {
        mCallback.onTextToMorseLedSignalingJustStopped();
    }

    /**
     * Also called directly by the parent when another tab is selected.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopSending();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            setupLedOrScreenModeListener(view);
        }
    }

    /**
     * Prefers the parent fragment as the callback when nested, falling back to the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = UsefulForAll.getParent(this, OnTextToMorseListener.class);
    }
}
