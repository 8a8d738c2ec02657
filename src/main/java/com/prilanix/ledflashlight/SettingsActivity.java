/*
 * Shows the app settings screen by placing MyPreferenceFragment in the activity's content view,
 * and handles the up, about and reset menu items. Reset clears the preferences through
 * PreferenceControl while keeping the two detected device values, then recreates the activity.
 * mReset travels through the saved state, so the new instance shows a "restored to defaults"
 * toast. The nested fragment loads the preference XML, greys out or removes options the device
 * cannot use, keeps list summaries in step with their values, and shows a "settings updated" toast
 * on changes. That toast is one static instance, shared between calls and cancelled in onPause.
 */
package com.prilanix.ledflashlight;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.prilanix.ledflashlight.util.UsefulForAll;

import java.util.Map;

/**
 * Activity that hosts the application settings fragment.
 */
public class SettingsActivity extends AppCompatActivity {
	/**
	 * Set when reset is chosen and written to the saved state, so the recreated activity knows to
	 * show the reset toast. It is cleared once that toast is shown.
	 */
	private boolean mReset=false;
	private boolean mPreventToastMessages=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replace rather than add, so a recreated activity does not stack a second fragment over
		// the restored one.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
	    Bundle extras=null;
	    Intent i=getIntent();
	    if (i!=null) {
	    	extras=i.getExtras();
	    }
	    if (savedInstanceState!=null||extras!=null) {
		    // Saved state takes priority over the intent extras. If neither holds "reset",
		    // getBoolean returns false and no toast is shown.
		    @SuppressLint("NewApi") boolean b=savedInstanceState!=null ? savedInstanceState.getBoolean("reset") : extras.getBoolean("reset");
		    if (b&&!isFinishing()) {
		    	// runOnUiThread runs the task at once when called on the UI thread; the
		    	// isFinishing check inside covers the case where it is posted instead.
		    	runOnUiThread(new Runnable() {
		    		@Override
					public void run() {
		    			if(!isFinishing()) {
		    				MyPreferenceFragment.displayToastMessage(getResources().getString(R.string.message_settings_updated_to_defaults),Toast.LENGTH_LONG);
		    				// Cleared so that a later save, such as on rotation, does not show the
		    				// reset toast a second time.
		    				mReset=false;		    				
		    			}
		    		}   	
		    	});
		    }	    	
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putBoolean("reset",mReset);
	}


	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			NavUtils.navigateUpFromSameTask(this);
		} else if (id == R.id.action_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.action_reset_settings) {
			// Both detected values are read before the clear, because resetDefaultPreferences
			// erases every key. They are written back right after, so the device checks survive
			// the reset.
			boolean flashSupported=PreferenceControl.isCameraFlashSupported(getApplicationContext());			
			boolean isRoomForLedOrScreenToggleButton=PreferenceControl.isRoomForLedOrScreenToggleButtonDefaultsToTrue(getApplicationContext());
			// Set before recreate so that onSaveInstanceState stores true and the new instance
			// shows the reset toast.
			mReset=true;
			PreferenceControl.resetDefaultPreferences(getApplicationContext());
			PreferenceControl.setCameraFlashSupported(getApplicationContext(), flashSupported);
			PreferenceControl.setIsRoomForLedOrScreenToggleButton(getApplicationContext(), isRoomForLedOrScreenToggleButton);
			recreate();
		} else {
			 ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * Fragment showing the application preferences and reacting to their changes.
	 */
	public static class MyPreferenceFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * Static so that the static displayToastMessage can build a toast. Holds the application
		 * context from the most recent onAttach, so no destroyed activity is kept.
		 */
		private static Context sContext;
		
		/**
		 * Fetched in onCreate. onResume registers the listener on it and onPause unregisters it,
		 * so changes are only observed while the fragment is resumed.
		 */
		private SharedPreferences sharedPref;
		private String vibration_checkbox_key="pref_checkbox_use_vibration";
		private String display_led_screen_toggle_checkbox_key="pref_checkbox_display_led_screen_toggle";
		private String is_room_for_led_screen_toggle_key="pref_is_room_for_led_screen_toggle";
		private String automaticLightOffKey="pref_list_automatic_light_off";

		/**
		 * Found in onResume among the stored keys. It stays null if the automatic light off key
		 * has never been stored, and then onPause has no dialog to dismiss.
		 */
		private ListPreference  automaticLightOffListPreference=null;

		/**
		 * Static so the static displayToastMessage can reuse it. It keeps the duration it was
		 * created with, so a later message that reuses it shows for that original length.
		 */
		private static Toast settingsUpdatedToast = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Add the preferences defined in the XML file
			addPreferencesFromResource(R.xml.prefs);

			// Get a reference to the SharedPreferences
			sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		
		@Override
		public void onResume() {
			super.onResume();	
			// Set up a listener whenever a key changes
			sharedPref.registerOnSharedPreferenceChangeListener(this);

			// Storing false means PreferenceControl.useVibration reads false on a device without
			// vibration, and the checkbox is also disabled.
			if (!UsefulForAll.vibrationSupported(getActivity().getApplicationContext())) {
				PreferenceControl.setUseVibration(getActivity().getApplicationContext(),false);
				greyOutIfNotSupported(vibration_checkbox_key,getResources().getString(R.string.toast_vibration_not_supported),true);			
			}		

			if (!PreferenceControl.isCameraFlashSupported(getActivity().getApplicationContext())) {
				// The toggle is removed while flash support is stored as false or has never been
				// stored.
				hideIfNotSupported(display_led_screen_toggle_checkbox_key);
			}

	    	boolean prevent=getResources().getBoolean(R.bool.prevent_led_screen_toggle_if_no_fit_without_scrolling);
	    	if (prevent) {
	    		preventLedScreenToggleSetting();
	    	}
			
			// Only keys that are already stored are visited, so a list preference that was never
			// written gets no summary here.
			Map<String,?> keys = sharedPref.getAll();
			
			for(Map.Entry<String,?> entry : keys.entrySet()){				
				if (automaticLightOffKey.equals(entry.getKey())) {
					Preference pref=findPreference(entry.getKey());
					// Kept so that onPause can dismiss this list's dialog.
					automaticLightOffListPreference=((ListPreference)pref);
			    }	
				setListPreferenceValueAsSummary(entry.getKey());
			}
		}
		
		/**
		 * Despite the parameter name, any key is accepted; preventLedScreenToggleSetting passes
		 * the toggle key. With disable false, only the summary changes and the preference stays
		 * usable.
		 */
		private void greyOutIfNotSupported(String vibration_checkbox_key, String unSupportedSummary,
				boolean disable) {
			Preference pref=findPreference(vibration_checkbox_key);
			if (pref!=null) {
				pref.setSummary(unSupportedSummary);
				if(disable) {
					pref.setSelectable(false);
					pref.setEnabled(false);				
				}
			}
		}			
		
		private void hideIfNotSupported(String key) {
			Preference pref=findPreference(key);
			if (pref!=null) {
				// Removes the preference from the top-level screen; when findPreference returns
				// null there is nothing to do.
				getPreferenceScreen().removePreference(pref);
			}
		}		
		
		private void preventLedScreenToggleSetting() {
			if (!PreferenceControl.isRoomForLedOrScreenToggleButtonDefaultsToTrue(getActivity().getApplicationContext())) {
				greyOutIfNotSupported(display_led_screen_toggle_checkbox_key,getResources().getString(R.string.message_device_screen_too_small_for_led_screen_toggle_buttons),false);
			}			    		
		}

		@Override
		public void onPause() {
			super.onPause();	

			if (automaticLightOffListPreference!=null) {
				// An open list dialog is dismissed before the fragment pauses.
				Dialog d=automaticLightOffListPreference.getDialog();
				if (d!=null) {
		   	  		d.dismiss();		   	  		
				}
			}
			
			// Unregister the listener
			sharedPref.unregisterOnSharedPreferenceChangeListener(this);
			if (settingsUpdatedToast != null) {
				settingsUpdatedToast.cancel();
				// Nulling the toast lets any show posted earlier skip, and the next message builds
				// a fresh toast from sContext.
				settingsUpdatedToast = null;	
			}
		}

		@Override
		public void onAttach(Context con){
			super.onAttach(con);
			// The application context is kept rather than the activity.
			sContext=con.getApplicationContext();
		}
		
		private static void displayToastMessage(final String message, final int length_0_or_1) {
			 boolean isToastShowing=false;
			 // An existing toast is reused: its text is replaced and no new toast is made, so
			 // repeated changes update one toast instead of queueing several.
			 if (settingsUpdatedToast != null) {
				 View toastView=settingsUpdatedToast.getView();
				 if (toastView!=null) {
					 isToastShowing=toastView.getWindowToken() != null; 
				 }
				 settingsUpdatedToast.setText(message);	
			}
		 	// A new toast needs sContext; if no fragment has attached yet, nothing is shown.
		 	if (settingsUpdatedToast == null && !isToastShowing && sContext!=null) {
				settingsUpdatedToast = Toast.makeText(sContext, message, length_0_or_1);
		    }
		 	if (settingsUpdatedToast!=null) {
		 		// show is posted to the main looper, so it runs on the UI thread whichever thread
		 		// calls this.
		 		final Handler h = new Handler(Looper.getMainLooper());
		 		h.post(new Runnable() {
		 			@Override
		 			public void run() {
		 				// onPause may have dropped the toast since this was posted.
		 				if (settingsUpdatedToast != null) {
		 					settingsUpdatedToast.show();
		 				}
		 			}
		 		});
		 	}
		}

		private  void setListPreferenceValueAsSummary(String key) {
			Preference pref=findPreference(key);

			// This checks if it is a list preference
			if (pref instanceof ListPreference) { 
				ListPreference listPref = (ListPreference)pref; 
				// Show the selected list entry as the summary
				pref.setSummary(listPref.getEntry()); 
			}
	    }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			final Resources res =getResources();
			// Called for every changed key; setListPreferenceValueAsSummary ignores keys that are
			// not list preferences.
			setListPreferenceValueAsSummary(key);
			if (key.equals(vibration_checkbox_key)) { 
				if (!UsefulForAll.vibrationSupported(getActivity())) {
					greyOutIfNotSupported(vibration_checkbox_key,res.getString(R.string.toast_vibration_not_supported),true);
				}
			} else if (key.equals(display_led_screen_toggle_checkbox_key)) {
	    		// The room flag is re-checked whenever the toggle changes, so the screen-too-small
	    		// summary stays shown.
	    		if(getResources().getBoolean(R.bool.prevent_led_screen_toggle_if_no_fit_without_scrolling)) {
	    			preventLedScreenToggleSetting();		    		
	    		}
			}
			final String updatedNotice=res.getString(R.string.settings_updated);	
			// The notice is shown only while the activity is focused and not finishing. The
			// automatic light off key is the exception and shows it in every case.
			if ((!getActivity().isFinishing() && getActivity().hasWindowFocus()) || key.equals(automaticLightOffKey)) {
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						displayToastMessage(updatedNotice,Toast.LENGTH_SHORT);
					}
				});
			}
		}
	}

}
