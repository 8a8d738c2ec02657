package com.prilanix.ledflashlight.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilanix.ledflashlight.FlashlightIntentService;
import com.prilanix.ledflashlight.PreferenceControl;
import com.prilanix.ledflashlight.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers. The cached DisplayMetrics and the timer start time are static, so every caller
 * shares them.
 */
public final class UsefulForAll  {
	
	private static final long VIBRATION_TIME_LONG = 280; //milliseconds
	
	private static final long VIBRATION_TIME_MEDIUM = 140; //milliseconds
	
	private static final long VIBRATION_TIME_SHORT = 38; //milliseconds
	
	/**
	 * Filled from the first Context passed to dipOrSipToPix or convertPixelsToDp, then reused
	 * until close() clears it.
	 */
	private static DisplayMetrics displayMetrics;
	
	
	/**
	 * Null means startTimer() has not run yet. endTimerAndGetResult() then returns 0.
	 */
	static Long startTime = null;
	static long stopTime;


	
	
	public static void stopWidgetService(Context ctx){
		Context applicationContext = ctx.getApplicationContext();
		final Intent intent = new Intent(applicationContext, FlashlightIntentService.class);
		// Any exception from stopService is swallowed, so a failed stop is silent to the caller.
		try{
			applicationContext.stopService(intent);
		}catch(Exception e){
		}
	}
	
	
	/**
	 * The cache is static, so collecting any instance clears it for every caller. The next
	 * conversion refills it.
	 */
	@Override
	public void finalize(){
		close();
		try {
			super.finalize();
		} catch (Throwable e) {
			Log.e("UsefulForAll.java", "Could not finalize, error message: "+e.getMessage());
		}
	}
	
	
	private final static void close(){
		displayMetrics=null;//for the garbage collector
	}
	
	
	 /**
	  * Check if specific package is installed.
	  * 
	  * @param packagename
	  * @param context
	  * @return true if installed and false if not installed.
	  */

	public final static boolean isPackageInstalled(final String packagename, final Context context) {
	   final PackageManager pm = context.getPackageManager();
	   boolean installed = true;
	   try{
		   // The returned info is discarded. Only whether NameNotFoundException is thrown decides
		   // the result.
		   pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	   }catch (PackageManager.NameNotFoundException e)
	   {
	       installed = false;
	   }
	   return installed ;
	}
	
	
	/**
	 * True only when the first child is taller than the inner height. Example: height 500 with
	 * padding 10 + 10 leaves 480, so a 481 px child overflows. A dead tree observer, a missing
	 * child, or heights of 0 before layout all give false.
	 */
	public final static boolean isScrollViewOverflowed(ScrollView sv){
	    boolean result = false;
	    if (sv.getViewTreeObserver().isAlive()){
	        int scrollViewHeight = sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom();
	        View child = sv.getChildAt(0);
	        int childHeight = child == null? 0 : child.getHeight();
	        if(childHeight > scrollViewHeight){
	            result = true;
	        }
	    }
	    return result;

	}
	
	
	
	
	/**
	 * Makes clickable the specified part of an CharSequence in class CharSequence.Can be used by instance in a TextView widget.
	 * @param context the context used to start the intent.
	 * @param fullText the CharSequence that contains the part of the text that should be clickable text.
	 * @param textToFind the specific part of the text that should be clickable, such as a link, email address, etc. Is processed as a regular expression using
	 * the java.util.regex.Pattern class.
	 * @param intent the intent that is started when the matched text is clicked.
	 * @return the string that now has some new clickable parts, as specified by the parameter string textToFind CharSequence fullText.
	 * @param replaceAllFound Sets whether all the matches of the input String {@param textToFind} should be replaced, or just the first match.
	 */
	
	
	public static SpannableStringBuilder makePartOfATextClickableToIntent(final Context context, final CharSequence fullText, final String textToFind, final Intent intent, final boolean replaceAllFound) {

		final SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);
		
		// textToFind is a regular expression, not literal text. Characters like '.' or '?' must be
		// escaped, and an invalid pattern throws PatternSyntaxException.
		final Pattern pattern = Pattern.compile(textToFind);
		
		final Matcher matcher = pattern.matcher(fullText);
		
		final ClickableSpan clickableSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View textView) {
				context.startActivity(intent);
			}
		};
		
		while(matcher.find()){
			// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a match from becoming
			// clickable.
			spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// With replaceAllFound false, only the first match is used. With no match at all, the
			// returned copy carries no span.
			if(!replaceAllFound){
				break;
			}
		}
		
		return spannable;
	}
	
	
	
	
	/**
	 * Makes clickable the specified part of an CharSequence in class CharSequence.Can be used by instance in a TextView widget.
	 * @param context the context used to start the intent.
	 * @param fullText the CharSequence that contains the part of the text that should be clickable text.
	 * @param textToFind the specific part of the text that should be clickable, such as a link, email address, etc. Is processed as a regular expression using
	 * the java.util.regex.Pattern class.
	 * @param uri the uri to start as Intent.ACTION_VIEW when clicking on the text specified by the method parameter textToFind.
	 * @param replaceAllFound Sets whether all the matches of the input String {@param textToFind} should be replaced, or just the first match.
	 * @return the string that now has some new clickable parts, as specified by the parameter string textToFind CharSequence fullText.
	 */
	
	public static SpannableStringBuilder makePartOfATextLinkable(final Context context, final CharSequence fullText, final String textToFind,
			final Uri uri, final boolean replaceAllFound){
		final SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);
		
		// Matching follows the same rules as makePartOfATextClickableToIntent. A click opens uri
		// with ACTION_VIEW.
		final Pattern pattern = Pattern.compile(textToFind);
		
		final Matcher matcher = pattern.matcher(fullText);
		
		final ClickableSpan clickableSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View textView) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				context.startActivity(i);
			}
		};
		
		while(matcher.find()){
			spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(!replaceAllFound){
				break;
			}
		}
		
		return spannable;
	}
	
	
	
	
	
	/**
	 * Returns the package's version name found in the Manifest. Can be called with the line: 
	 * UsefulForAll.getAppVersionName(this);
	 * @param c
	 * @return the version name, or null if it could not be found
	 */
	
	public final static String getAppVersionName(final Context c){
		String versionName=null;
		PackageInfo pinfo;
		try {
			// Flags 0 are enough because only versionName is read.
			pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(),0);
		    versionName= pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName=null;
			Log.e("UsefulForAll.java", "Returning null. Could not find a versionName, error message: "+e.getMessage());
		}
		return versionName;
	}
	
	
	
	/**
	 * For use of class Intent to create an email client way to send mail. Create an intent to start such activity (together with subject, emailadresses that must be in a string array, and more), and start an activity with the method Activity.startActivity(<returned intent from this method>).
	 * Also note that this intend overrides the flags set on the activity that started the returned activity, and sets the flag to Intent.FLAG_ACTIVITY_NEW_TASK, such that the started
	 * activity as taks lifecycle of it own.
	 * 
	 * @param context
	 * @param mailToadresses an array of string containing the mail address(es) that the mail(s) should be sent to.
	 * @param subject
	 * @return
	 */
	
	public static Intent createMailChooserActivityIntent(@NonNull final Context context, @NonNull final String[] mailToAdresses, final String subject, final String body, final CharSequence chooserTitle){
		
		final Intent sendIntent = new Intent();
		
		sendIntent.setType("text/plain");//.setType replaces the previous data that has been set to this intent
		
		// setData clears the type set above, so the intent ends up with only the mailto: data.
		// Swapping the two calls would keep the type and drop the data instead.
		sendIntent.setData(Uri.parse("mailto:"));
		
		sendIntent.setAction(Intent.ACTION_SENDTO);
		
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailToAdresses);

		if(subject!=null && !subject.trim().isEmpty()){ //trim() removes leading and trailing whitespace
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		
		// A blank or whitespace-only body is left out instead of being sent as an empty extra.
		if(body!=null && !body.trim().isEmpty()){
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		}
		
		// A null or blank title falls back to the fixed text "Send to".
		final Intent chooserIntent = Intent.createChooser(sendIntent, (chooserTitle!=null && !chooserTitle.toString().trim().isEmpty()) ? chooserTitle : "Send to");
		
		// A new task flag is needed when context is not an Activity. setFlags replaces all flags
		// on the chooser intent rather than adding to them.
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return chooserIntent;
	}
	
	public static void startMailChooserActivity(@NonNull final Context context, @NonNull final String[] mailToAdresses, final String subject, final String body, final CharSequence chooserTitle){
		final Intent chooserIntent = createMailChooserActivityIntent(context, mailToAdresses, subject, body, chooserTitle);
		context.startActivity(chooserIntent);
	}
		
	/**
	 * The shorter overloads pass null for every part they omit.
	 */
	public static void startMailChooserActivity(final Context context, final String[] mailToAdresses, final String subject, final String body){
		startMailChooserActivity(context, mailToAdresses, subject, body, null);
	}
		
	public static void startMailChooserActivity(final Context context, final String[] mailToAdresses, final String subject){
		startMailChooserActivity(context, mailToAdresses, subject, null, null);
	}
	
	public static void startMailChooserActivity(final Context context, final String[] mailToAdresses){
		startMailChooserActivity(context, mailToAdresses, null, null, null);
	}
	
	
	
	/**
	 * Converts dp to whole pixels, truncating. Example: 10 dp at density 1.5 gives 15 px, and 1.3
	 * dp gives 1.95, which becomes 1. The unit is always COMPLEX_UNIT_DIP, so font scale is never
	 * applied.
	 */
	public final static int dipOrSipToPix(final Context context, final float dips){
		if(displayMetrics==null){
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
	}
	
	public final static void fadeIn(final View v, final long duration){
		doAnimation(v, 0f, 1.0f, duration, true);
	}
	
	public final static void fadeOut(final View v, final long duration){
		doAnimation(v, 1.0f, 0f, duration, true);
	}
	
	/**
	 * A zero-length animation held by fillAfter. Only the drawn alpha changes, not the view's
	 * alpha property.
	 */
	public final static void setAlpha(final View v, final float value){
		doAnimation(v, 0f, value, 0, true);
	}
	
	/**
	 * fillAfter keeps the end alpha once the animation ends; without it the view returns to its
	 * unanimated look. Starting an animation replaces any one already running on v.
	 */
	public final static void doAnimation(final View v, final float startValue, final float endValue, final long duration, final boolean fillAfter){
		final AlphaAnimation a = new AlphaAnimation(startValue, endValue);
		a.setDuration(duration);
		a.setFillAfter(fillAfter);
		v.startAnimation(a);
	}
	
	/**
	 * Does nothing for a null or finishing activity. The only button finishes the activity. show()
	 * runs on the UI thread.
	 */
	public final static void fatalErrorMessage(final Activity a, final String title, final String message){
		if(a!=null && !a.isFinishing()){
			final AlertDialog alertDialog = new AlertDialog.Builder(a).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			final DialogInterface.OnClickListener dialogInterfaceOnClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(final DialogInterface dialog, final int which) {
					a.finish();
				}
			};
			
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, a.getApplicationContext().getResources().getString(R.string.message_ok),
					dialogInterfaceOnClickListener);
			
			a.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					alertDialog.show();
				}
			});
		}
	}
	
	@SuppressLint("NewApi")
	public final static void setBackgroundCompat(final View v, final Drawable drawable){
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			v.setBackgroundDrawable(drawable);
		}else{
			v.setBackground(drawable);
		}
	}
	
	/**
	 * Returns a new array one element longer with toPush appended. origA is not changed. Example:
	 * {1,2} and 3 give {1,2,3}.
	 */
	public final static long[] arrayPush(final long[] origA, final long toPush){
		final long[] newA = new long[origA.length+1];
		for(int i=0;i<origA.length;i++){
			newA[i]=origA[i];
		}
		
		newA[newA.length-1]=toPush;
		
		return newA;
	}
	
	/**
	 * Returns a new array one element longer with putAtBeginning first. origA is not changed.
	 * Example: {1,2} and 0 give {0,1,2}.
	 */
	public final static long[] arraySlice(final long[] origA, final long putAtBeginning){
		final long[] newA = new long[origA.length+1];
		for(int i=0;i<origA.length;i++){
			newA[i+1]=origA[i];
		}
		
		newA[0]=putAtBeginning;
		
		return newA;
	}
	
	/**
	 * Show a view in an AlertDialog on the main thread, unless the context is a finishing Activity.
	 */
	public static void openDialog(final Context context, final String title,final View message) {
		if(context!= null){
			if(context instanceof Activity){
				Activity a = (Activity)context;
				if(a.isFinishing()){
					return;//don't show any Dialog, the context is dead
				}
			}
			// Posting to the main looper lets this be called from any thread. The dialog is built
			// and shown there.
			final Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(context).setTitle(title).setView(message).setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();	
				}
			});
		}
	}

	/**
	 * Like the View overload, except message is parsed as HTML, so markup is rendered and a
	 * literal '<' or '&' must be escaped.
	 */
	public static void openDialog(Context context, final String title,final String message) {
		if(context != null){
			if(context instanceof Activity){
				Activity a = (Activity)context;
				if(a.isFinishing()){
					return;//don't show any Dialog, the context is dead
				}
			}
			
			final Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				
				@Override
				public void run() {
					new AlertDialog.Builder(context).setTitle(title).setMessage(Html.fromHtml(message)).setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
						// The empty listener still closes the dialog, because AlertDialog buttons
						// dismiss it by default.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();	
				}
			});
			
		}
		
	}
	
	/**
	 * The parent fragment wins if it implements callbackInterface; otherwise the hosting activity
	 * is tried. Returns null when neither implements it or the fragment has no activity.
	 */
	public static <T> T getParent(final Fragment frag, final Class<T> callbackInterface){
		T owner = null;
		final Object parent = frag.getParentFragment();
		if (parent != null && callbackInterface.isInstance(parent)) {  
			owner = callbackInterface.cast(parent);
		} else {
			final FragmentActivity context = frag.getActivity();
			if (context != null && callbackInterface.isInstance(context)) {
				owner = callbackInterface.cast(context);
			}
		}
		
		return owner;
	}
	
	/**
	 * False when no vibrator service is returned or, on API 11 and later, when the device reports
	 * no vibrator.
	 */
	@SuppressLint("NewApi")
	public final static boolean vibrationSupported(final Context context){
		boolean vibrate = false;
		Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if(v!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				vibrate = v.hasVibrator();//hasVibrator() is available as of api 11
			}else{//workaround for older api:s
				vibrate = true;//there is a vibrator service on api 10 or earlier
			}
		}
		return vibrate;
	}
	
	/**
	 * dp = px / (densityDpi / 160). Example: 300 px at 480 dpi gives 300 / 3 = 100 dp. Shares the
	 * cached metrics with dipOrSipToPix.
	 */
	public final static float convertPixelsToDp(float px, final Context context){
	    if(displayMetrics==null){
	    	displayMetrics = context.getResources().getDisplayMetrics();
	    }
		float dp = px / (displayMetrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * FEATURE_CAMERA denotes a camera facing away from the screen. The legacy Camera API must also
	 * report at least one camera.
	 */
	public final static boolean hasBackFacingCameraHardware(final Context context){
		 return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && Camera.getNumberOfCameras() > 0;
	}
	
	
	
	/**
	 * Checks whether a Camera have torch flash support, using the legacy android.hardware.Camera API.
	 * Remember to include the null check against Camera sCamera
	 * @param cam
	 * @return
	 */
	
	public static boolean supportsFlash(final Context context, final Camera cam){
		
		// A null camera is rejected with NullPointerException rather than returning false.
		if(cam==null){
			throw new NullPointerException("Camera sCamera is null, need to be a valid camera object.");
		}
		
		final boolean hasSysFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		
		if(hasSysFeature){
			//There is a flash
		}else{
			return false;
		}
		
		Camera.Parameters para;
		
		// Parameters that cannot be read, for example from a released camera, count as no torch
		// support.
		try{
			para=cam.getParameters();
		}catch(RuntimeException e){
			return false;
		}
		
		// A null flash mode means the camera reports no flash.
		final String flashMode = para.getFlashMode();
		if(flashMode!=null){
			//there is a flash
		}else{
			return false;			
		}
		
		final List<String> listFlash = para.getSupportedFlashModes();
		if(listFlash!=null){
			// A list holding only "off" offers no usable flash, so it is treated like an empty
			// list.
			if(listFlash!=null && !listFlash.isEmpty() && !(listFlash.size()==1 && listFlash.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))){//supports more than just "off"
				return listFlash.contains(Camera.Parameters.FLASH_MODE_TORCH);
			}else{
				return false;
			}	
		}else{
			return false;
		}		
	}
	
	
	
	/**
	 * Set preferred screen brightness. Use the constant value of -1 on the screen to use the preferred screen brightness
	 * @param a
	 */
	
	public final static void setPreferredlBrightness(final Activity a){
		if(a != null){
			final Window w = a.getWindow();
			if(w != null){
				final WindowManager.LayoutParams lp = w.getAttributes();
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;//-1, use the preferred screen brightness
				w.setAttributes(lp);
			}
		}	
	}
	
	
	/**
	 * Keeps the screen on and raises brightness. No override becomes full 1.0, an override below
	 * 0.5 becomes 0.7, and 0.5 or more is kept.
	 */
	public final static void setALittleBrighter(final Activity a){
		if(a != null){
			final Window w = a.getWindow();
			if(w != null){
				final WindowManager.LayoutParams lp = w.getAttributes();
				lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				
				if(lp.screenBrightness==WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE){
					lp.screenBrightness=1f;
				}else if(lp.screenBrightness<0.5f){
					lp.screenBrightness=0.7f;
				}
				
				w.setAttributes(lp);
			}
		}	
	}
	
	/**
	 * Set a new brightness on a window w. BRIGHTNESS_OVERRIDE_NONE in class LayoutParams can be used as a brightness.
	 * @param w the window, throws a NullPointerException if w is null.
	 * @param b the brightness, throws an IllegalArgumentException if greater than 1.
	 */
	
	public final static void setWindowBrightness(final Window w, final float b){
		if(w!=null){
			if(b<=1){
				final WindowManager.LayoutParams lp = w.getAttributes();
				lp.screenBrightness = b;
				w.setAttributes(lp);
			}else{
				throw new IllegalArgumentException("brightness must be -1 or between 0 and 1");
			}
		}else{
			throw new NullPointerException("w is null, must be an instance of a class Window");
		}
		
	}
	
	
	/**
	 * Adds LayoutParams.FLAG_KEEP_SCREEN_ON and LayoutParams.FLAG_TURN_SCREEN_ON to the window's attributes if set is true,
	 * otherwise clears LayoutParams.FLAG_TURN_SCREEN_ON.
	 * @param a
	 * @param set
	 */
	
	public final static void setKeepScreenOn(final Activity a, final boolean set){
		if(a != null){
			final Window w = a.getWindow();
			final WindowManager.LayoutParams lp = w.getAttributes();
			if(set){
				lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				lp.flags|=WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				w.setAttributes(lp);
			}else{
				w.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
		}
	}
	
	
	
	
	/**
	 * The action bar is read on the calling thread and hidden on the UI thread.
	 */
	public final static void hideSupportActionBar(final AppCompatActivity activity){
		if(activity!=null && !activity.isFinishing()){
			final ActionBar actionBar = activity.getSupportActionBar();
			
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(actionBar!=null){
						actionBar.hide();
					}
				}
			});
		}
	}
	
	
	/**
	 * The finishing check and the lookup run inside the UI-thread task. An activity that starts
	 * finishing before the task runs is left alone.
	 */
	public final static void showSupportActionBar(final AppCompatActivity activity){
		if(activity!=null){						
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!activity.isFinishing()){
						final ActionBar actionBar = activity.getSupportActionBar();
						
						if(actionBar!=null){
							actionBar.show();
						}
					}
				}
			});
		}
	}
	
	
	
	
	
	/**
	 * recreate() needs API 11. Below that, the activity finishes and restarts with its own launch
	 * intent.
	 */
	@SuppressLint("NewApi")
	public final static void recreateActivityCompat(final Activity a) {
		final int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
		if (currentAPIVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			a.recreate();
		} else {
			final Intent intent = a.getIntent();
			a.finish();
			a.startActivity(intent);
		}
	}
	
	
	
	public final static void doShortVibration(final Context context){
		doVibrate(context, VIBRATION_TIME_SHORT);
	}
	
	
	public final static void doMediumVibration(final Context context){
		doVibrate(context, VIBRATION_TIME_MEDIUM);
	}
	
	
	public final static void doLongVibration(final Context context){
		doVibrate(context, VIBRATION_TIME_LONG);
	}
	
	/**
	 * Vibrates only for a non-null context, a device with a vibrator, and
	 * PreferenceControl.useVibration returning true.
	 */
	public final static void doVibrate(final Context context, final long vibration_time_in_milliseconds){
		if(context!=null){
			
			final Context applicationContext = context.getApplicationContext();
			
			if(vibrationSupported(applicationContext)&&PreferenceControl.useVibration(applicationContext)){
				final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(vibration_time_in_milliseconds);
			}
		}
	}
	
	
	/**
	 * Cancels only while PreferenceControl.useVibration is true. context must not be null.
	 */
	public final static void cancelVibration(final Context context) {
		if(PreferenceControl.useVibration(context.getApplicationContext())){
			final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator!=null){
				vibrator.cancel();
			}
		}
	}
	

	/**
	 * Makes a toast, but don't show it on the screen as for calling Toast.show() on the returned object. The message displayed by the Toast instance is centered vertical.
	 * @param activity
	 * @param message
	 * @param duration is only allowed to be one of the values of Toast.LENGTH_LONG and Toast.LENGTH_SHORT. Simply Toast.LENGTH_LONG has the value 1 and Toast.LENGTH_SHORT has the value 0.
	 * @return the Toast object instance, not showed on screen
	 */
	
	public static final Toast makeToastMessage(final Activity activity, final CharSequence message, final int duration){
		final Toast toast;
		
		if(activity!=null && !activity.isFinishing()){
			
			LayoutInflater inflater = activity.getLayoutInflater();
			
			View layout = inflater.inflate(R.layout.toast_layout_root,
			                               (ViewGroup) activity.findViewById(R.id.toast_layout_root));

			final TextView text = (TextView) layout.findViewById(R.id.toast_layout_root_text);
			
			text.setText(message);
			
			toast = new Toast(activity);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(duration);
			
			toast.setView(layout);
		}else{
			toast=null;
		}
		
		return toast;		
	}
	
	
	public static final void hideSoftKeyboard(Activity activity) {
		if(activity!=null){	
			final InputMethodManager iMm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(iMm!=null){
				final View currentlyFocusedView = activity.getCurrentFocus();
				if(currentlyFocusedView!=null){
					iMm.hideSoftInputFromWindow(currentlyFocusedView.getWindowToken(), 0);
				}
			}
		}
	}
	
	/**
	 * Show a toast message but exit silently if the parameter activity is null or finishing.
	 * @param activity
	 * @param message
	 * @param duration is only allowed to be one of the values of Toast.LENGTH_LONG and Toast.LENGTH_SHORT. Simply Toast.LENGTH_LONG has the value 1 and Toast.LENGTH_SHORT has the value 0.
	 * @return the shown Toast, or null if nothing was shown
	 */
	
	public static final Toast setToastMessage(final Activity activity, final String message, final int duration){
		
		Toast toast;
		
		if(activity!=null && !activity.isFinishing()){			
			
			toast=makeToastMessage(activity, message, duration);
			
			final Toast toast1 = toast;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!activity.isFinishing()){
						toast1.show();
					}
				}
			});
		}else{
			toast=null;
		}
		
		return toast;
	}
	
	
	/**
	 * A single shared start time. A second call restarts the measurement, and ending does not
	 * reset it, so repeated ends measure from the same start.
	 */
	public static void startTimer(){
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Milliseconds since the last startTimer, or 0 if it never ran. Wall-clock time is used, so a
     * clock change can skew the result or make it negative.
     */
    public static long endTimerAndGetResult(){
        long result;
        
        if(startTime == null){
            result=0;
        }else{
            stopTime = System.currentTimeMillis();
            result = stopTime-startTime;
        }
        
        
        return result;
    }
    
}
