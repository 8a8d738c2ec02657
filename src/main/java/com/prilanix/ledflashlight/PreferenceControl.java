/*
 * Stores and reads the app's flags and settings in the default shared preferences, with one static
 * getter and setter pair per key, each taking a Context. Every accessor goes through
 * getSharedPrefs, which builds one SharedPreferences object from the application context and
 * caches it in a static field. Every setter hands its editor to applyCompat, so the write does not
 * block the caller. Getters pass a fallback that is used until the key is first written, and most
 * fall back to false. resetDefaultPreferences clears every key and then reloads the defaults from
 * the prefs resource.
 */
package com.prilanix.ledflashlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/*
 * Class for handling the preferences.
 */
@SuppressLint("CommitPrefEdits")
public class PreferenceControl extends Object {
	/**
	 * Log tag used when the automatic light off value cannot be parsed.
	 */
	private static final String TAG = "PreferenceControl";
	/**
	 * Filled by getSharedPrefs and used by every accessor from then on. It has no access modifier,
	 * so other classes in the package can reach the same instance.
	 */
	static SharedPreferences sharedPref;

	/**
	 * The context is not used; every method is static and takes its own Context.
	 */
	public PreferenceControl(Context context) {
		super();
	}
	
	public static final boolean isLargeScreen(Context c) {
	    // Reads a boolean resource, so the answer depends on which resource qualifiers match the
	    // device configuration.
	    return c.getApplicationContext().getResources().getBoolean(R.bool.large_screen);
	}
	
	private static final void applyCompat(final SharedPreferences.Editor editor) {
	    // SharedPreferences.Editor.apply exists only from API level 9 (GINGERBREAD). On older
	    // levels commit runs on a new thread, so the disk write still does not block the caller.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        new Thread(new Runnable() {
	            public void run(){
	                editor.commit();
	            }
	        }).start();
	    } else {
	        // apply updates the in-memory values at once and writes to disk in the background, so
	        // a getter called right afterwards already sees the new value.
	        editor.apply();
	    }
	}
	
	private static final SharedPreferences getSharedPrefs(Context context) {
	    // Initialised once and never reset. Using the application context keeps the cached object
	    // from holding on to an activity.
	    if (sharedPref == null) {
	        sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	    }
	    return sharedPref;
	}
	
	protected static void resetDefaultPreferences(Context ctx) {
		SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes the cleared state synchronously before the defaults are reapplied.
		// Detected values such as camera_flash_supported are erased too, so callers that need them
		// must read them first and write them back afterwards.
		p.edit().clear().commit();
		// With readAgain set to true, the resource defaults are written even if they were applied
		// before; otherwise the keys just cleared would stay missing.
		PreferenceManager.setDefaultValues(ctx, R.xml.prefs, true);
	}
	
	public static final void setWidgetLightOn(Context context, boolean lightOn) {
        // The literal key string is the only link between a setter and its getter, so both must
        // use exactly the same spelling.
        SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("widget_light_on", lightOn);
        applyCompat(e);
    }

    public static final boolean getWidgetLightOn(Context context) {
        return getSharedPrefs(context).getBoolean("widget_light_on", false);
    }
    
    public static final void setCameraNotFoundMessageBeenDisplayed(Context context, boolean beenDisplayed) {
        SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("camera_not_found_message_been_displayed", beenDisplayed);
        applyCompat(e);
    }

    public static final boolean getCameraNotFoundMessageBeenDisplayed(Context context) {
        return getSharedPrefs(context).getBoolean("camera_not_found_message_been_displayed", false);
    }
	
	public static final void setNonMainActivityStarted(Context context, boolean nonMainStarted) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("non_main_activity_started", nonMainStarted);
		applyCompat(e);
	}

	public static final boolean getNonMainActivityStarted(Context context) {
		return getSharedPrefs(context).getBoolean("non_main_activity_started", false);
	}
	
	public static final void setAppJustStarted(Context context, boolean appJustStarted) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("app_just_started", appJustStarted);
		applyCompat(e);
	}

	public static final void setUserHasCheckedOutTheCompass(Context context, boolean checkedOutCompass) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("checked_out_compass", checkedOutCompass);
		applyCompat(e);
	}

	public static final boolean hasUserCheckedOutTheCompass(Context context) {
		return getSharedPrefs(context).getBoolean("checked_out_compass", false);
	}

	public static final void setUserHasClickedRate(Context context, boolean clickedRate) {
		// The key is spelled "klicked_rate" in both this setter and hasUserClickedRate, so stored
		// values stay readable only while both keep that exact spelling.
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("klicked_rate", clickedRate);
		applyCompat(e);
	}

	public static final boolean hasUserClickedRate(Context context) {
		return getSharedPrefs(context).getBoolean("klicked_rate", false);
	}
	
	public static final boolean getAppJustStarted(Context context) {
		return getSharedPrefs(context).getBoolean("app_just_started", false);
	}
	
	public static final boolean getAppJustShared(Context context) {
		return getSharedPrefs(context).getBoolean("app_just_shared", false);
	}
	
	public static final void setAppJustShared(Context context, boolean appJustShared) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("app_just_shared", appJustShared);
		applyCompat(e);
	}

	public static final boolean isAppFirstLaunch(Context context) {
		// On a fresh install this returns true and stores false, and every later call returns
		// false. After the key is cleared, the next call reads true again.
		boolean firstLaunch = getSharedPrefs(context).getBoolean("first_launch", true);
		if (firstLaunch) {
			SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("first_launch", false);
			applyCompat(e);
		}
		return firstLaunch;
	}

	public static final void setUseSound(Context context, boolean useIt) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("pref_checkbox_use_sound", useIt);
        applyCompat(e);
    }

	public static final boolean displayLedScreenToggleButton(Context context) {
		return getSharedPrefs(context).getBoolean("pref_checkbox_display_led_screen_toggle", false);
	}

	public static final void setdisplayLedScreenToggleButton(Context context, boolean doDisplay) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("pref_checkbox_display_led_screen_toggle", doDisplay);
        applyCompat(e);
	}

	public static final boolean isRoomForLedOrScreenToggleButtonDefaultsToTrue(Context context) {
		// Falls back to true, unlike the other flags, so the toggle is treated as fitting until
		// something stores false.
		return getSharedPrefs(context).getBoolean("pref_is_room_for_led_screen_toggle", true);
	}

	public static final void setIsRoomForLedOrScreenToggleButton(Context context, boolean isRoom) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("pref_is_room_for_led_screen_toggle", isRoom);
        applyCompat(e);
	}

	public static final void setCameraFlashSupported(Context context, boolean cameraFlashSupported) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("camera_flash_supported", cameraFlashSupported);
		applyCompat(e);
	}

	public static final void setCameraFlashSupportedMessageBeenDisplayed(Context context, boolean beenDisplayed) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("no_camera_flash_message_been_displayed", beenDisplayed);
		applyCompat(e);
	}

	public static final boolean cameraFlashSupportedMessageBeenDisplayed(Context context) {
		return getSharedPrefs(context).getBoolean("no_camera_flash_message_been_displayed", false);
	}

	public static final boolean isCameraFlashSupported(Context context) {
		return getSharedPrefs(context).getBoolean("camera_flash_supported", false);
	}

	public static final boolean displayLedScreenToggleButtonBak(Context context) {
		// Returns false whenever flash support is stored as false or has never been stored.
		// Otherwise it returns the stored toggle checkbox value.
		boolean isCameraFlashSupported = isCameraFlashSupported(context);
		if (isCameraFlashSupported) {
			return getSharedPrefs(context).getBoolean("pref_checkbox_display_led_screen_toggle", false);
		} else {
			return false;
		}
	}

    public static final boolean useSound(Context context) {
    	return getSharedPrefs(context).getBoolean("pref_checkbox_use_sound", false);
    }
    
	public static final void setUseVibration(Context context, boolean useIt) {
		SharedPreferences.Editor e = getSharedPrefs(context).edit().putBoolean("pref_checkbox_use_vibration", useIt);
        applyCompat(e);
    }

    public static final boolean useVibration(Context context) {
    	return getSharedPrefs(context).getBoolean("pref_checkbox_use_vibration", false);
    }

    public static final boolean lightOnAppStart(Context context) {
    	return getSharedPrefs(context).getBoolean("pref_checkbox_light_on_at_startup", false);
    }

    public static final long getAutomaticLightOffTime(Context context) {
    	// The value is stored as a string under the settings list preference key, so it is parsed
    	// here. A missing key yields "-1" and therefore -1.
    	String val = getSharedPrefs(context).getString("pref_list_automatic_light_off", "-1");
    	long ret = -1;
    	try {
    		// For example, "30" gives 30. A non-numeric string throws, is logged below, and -1 is
    		// returned.
    		ret = Long.valueOf(val);
    	} catch (NumberFormatException nFe) {
    		Log.e(TAG,"Could not get the automatic light off time since there were a problem parsing the string: " + val + ". Error message:" + nFe.getMessage());
    	}
    	return ret;
    }

}
