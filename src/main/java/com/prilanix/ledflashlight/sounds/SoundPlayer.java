/*
 * Loads four short effect sounds into one shared SoundPool and plays them at the music stream's
 * current volume. setupSoundPlayer must run first: the first call creates the single instance and
 * builds the pool on a background thread, and the first load-complete callback reports its status
 * once to registered listeners. Later calls report 0 or -1 at once from the recorded sound state.
 * All state is static, so every caller shares one pool, one listener list and one loaded flag, and
 * releaseSoundPool clears them so a later setup starts afresh.
 */
package com.prilanix.ledflashlight.sounds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.prilanix.ledflashlight.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    private  static SoundPool           sSoundPool;

    private  static  Integer            sSwitchOnSoundID;
    private  static  Integer            sSwitchOffSoundID;
    private  static  Integer            sStrobeTickSoundID;
    private  static  Integer            sStrobeWrongWaySoundID;
    private  static  float              sVolume;
    private  static  AudioManager       sAudioManager;
    private  static  Context            sContext;
    private  static  boolean            sPreventSoundOnRingerModeSilent;
    /**
     * Set once the first load result has been passed on, so listeners hear of only one of the four
     * loads per setup; setupSoundPlayer resets it.
     */
    private  static boolean sDidsoundPlayerListenerCallback = false;
    /**
     * Follows the most recent load-complete status, so a failed load clears it even after earlier
     * successes.
     */
    private  static boolean             sHasSound = false;
    private  static SoundPlayer         sInstance       = null;

    private static ArrayList<SoundPlayerListener> mListeners;

    public interface SoundPlayerListener {

        void soundsLoaded(int status);
    }

        /**
         * Creates the listener list, so listeners can be added only after the first
         * setupSoundPlayer call.
         */
        private SoundPlayer(Context context){
        sContext    = context;
        mListeners	= new ArrayList<SoundPlayer.SoundPlayerListener> ();

    }

    public static synchronized void addSoundPlayerListener (SoundPlayerListener listener){

        // A listener already present, compared with equals, is not added again, so each is
        // notified at most once per status.
        for (SoundPlayerListener listListener : mListeners){

            if (listListener.equals(listener)){
                return;
            }
        }
        mListeners.add(listener);
    }

    public static synchronized void removeSoundPlayerListeners () {

        Iterator<SoundPlayerListener> iter = mListeners.iterator();

        while(iter.hasNext()){
            iter.next();
            iter.remove();
        }
    }

    public static synchronized void removeSoundPlayerListener (SoundPlayerListener listener){

        Iterator<SoundPlayerListener> iter = mListeners.iterator();

        while(iter.hasNext()){

            SoundPlayerListener listListener = iter.next();

            // Removes every entry equal to the listener, not just the first.
            if (listListener.equals(listener)){
                iter.remove();
            }
        }
    }

    public static final void setupSoundPlayer(final Context context){

        if (context != null){

            sDidsoundPlayerListenerCallback = false;

            // Only the first call, or the first after releaseSoundPool, builds the pool; later
            // calls notify immediately with the stored result.
            if (sInstance == null){

                synchronized (SoundPlayer.class){

                    sInstance = new SoundPlayer(context.getApplicationContext());
                    initSoundPool();
                }
            }else{

                if (sHasSound){

                    notifyListeners (0); // 0 means success
                }else{

                    notifyListeners (-1);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private static final void initSoundPool(){
        // init the sound pool on a background thread,
        // using the builder on newer Android versions

        (new Thread(new Runnable() {

            @Override
            public void run() {

                // Read before any sound loads, so it is set by the time sHasSound can become true
                // and playSound consults it.
                sPreventSoundOnRingerModeSilent = sContext.getApplicationContext().getResources().getBoolean(R.bool.prevent_sound_on_ringer_mode_silent);

                // API 21 and newer use the builder with sonification attributes, older versions
                // the deprecated constructor; both allow four streams at once.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    SoundPool.Builder builder = new SoundPool.Builder ();
                    builder.setMaxStreams(4);

                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    builder.setAudioAttributes(audioAttributes);

                    sSoundPool = builder.build();
                }else{
                    sSoundPool = new SoundPool (4, AudioManager.STREAM_MUSIC, 0);
                }

                if (sSoundPool == null){

                    sHasSound = false;
                }else {

                    // Registered before the loads so each load's completion reaches
                    // onLoadComplete.
                    sSoundPool.setOnLoadCompleteListener(sInstance);

                    // The sound IDs stay null until these assignments, so the play methods do
                    // nothing before the pool thread reaches them.
                    sSwitchOnSoundID = sSoundPool.load(sContext, R.raw.bleep_on, 1);

                    sSwitchOffSoundID = sSoundPool.load(sContext, R.raw.bleep_off, 1);

                    sStrobeTickSoundID = sSoundPool.load(sContext, R.raw.flashlight_strobe_tick, 1);

                    sStrobeWrongWaySoundID = sSoundPool.load(sContext, R.raw.flashlight_strobe_wrong_way, 1);

                    sAudioManager =(AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);

                    float maxVolume = sAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float actualVolume = sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    // Volume as a fraction of the music stream's range: level 9 of a maximum 15
                    // gives 0.6.
                    sVolume = actualVolume / maxVolume;
                }
            }
        })).start();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

        // Each of the four loads calls back here, so sHasSound reflects whichever load finishes
        // last.
        if (status != 0){ // 0 means a load success.

            sHasSound 	= false;
        }else{

            sHasSound 	= true;

        }

        if (!sDidsoundPlayerListenerCallback){

            sDidsoundPlayerListenerCallback = true;
            notifyListeners(status);
        }
    }

    public static final int loadSound(final Context context, int resourceId, int priority) {
        // Needs the pool built by setupSoundPlayer; the returned ID is what SoundPool.play
        // expects.
        return (sSoundPool.load(context, resourceId, priority));
    }

    public static final void playFlashlightOnSound() {
        if (sSwitchOnSoundID != null) {
            playSound(sSwitchOnSoundID);
        }
    }

    public static final void playFlashlightOffSound() {
        if (sSwitchOffSoundID != null) {
            playSound(sSwitchOffSoundID);
        }
    }

    public static final void playStrobeTickSound() {
        if (sStrobeTickSoundID != null) {
            playSound(sStrobeTickSoundID);
        }
    }

    public static final void playStrobeWrongWaySound() {
        if (sStrobeWrongWaySoundID != null) {
            playSound(sStrobeWrongWaySoundID);
        }
    }

    /**
     * Plays the strobe wrong way sound at zero volume in a separate thread.
     */
    public static final void playSilentDummySound() {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (sStrobeWrongWaySoundID != null && sSoundPool != null) {
                    // Zero left and right volume, priority 1, no loop and normal rate, so the
                    // sound runs without being heard.
                    sSoundPool.play(sStrobeWrongWaySoundID, 0f, 0f, 1, 0, 1f);
                }
            }
        })).start();

    }

    /**
     * Plays the sound corresponding to the soundID given, at the current volume of the music stream.
     * Nothing is played in silent ringer mode if sounds are to be prevented then.
     */
    private static final void playSound(final int soundID) {

        // Nothing plays until a load has succeeded, which also ensures sAudioManager was assigned
        // on the pool thread.
        if (sHasSound){

            // Recomputed on every play so changes to the music volume since loading take effect.
            float maxVolume = sAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float actualVolume = sAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            sVolume = actualVolume / maxVolume;

            // Playback is skipped only when the ringer is silent and the resource flag asks for
            // it; vibrate mode still plays.
            if (!(sAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT && sPreventSoundOnRingerModeSilent)){

                if (sSoundPool != null){

                    // no loop, normal playback rate
                    sSoundPool.play(soundID, sVolume, sVolume, 1, 0, 1.f);
                }
            }
        }
    }

    public static final synchronized void releaseSoundPool() {

        // Listeners are cleared even when no pool exists; sInstance is reset only when a pool was
        // present, so only then does the next setupSoundPlayer rebuild everything.
        removeSoundPlayerListeners();
        if (sSoundPool != null) {
            sSoundPool.release();
            sHasSound = false;
            sSoundPool = null;
            sInstance = null;
        }
    }

    public static final boolean hasSound() {
        return sHasSound;
    }


    /**
     * Runs on the caller of setupSoundPlayer or on the load-complete callback, so listeners may be
     * invoked on either thread.
     */
    private static void notifyListeners (int status){

        for (SoundPlayerListener listener : mListeners){

            listener.soundsLoaded(status);
        }
    }

    
}
