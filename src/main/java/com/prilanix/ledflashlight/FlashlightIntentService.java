/*
 * Toggles the camera LED as a torch when started from the home-screen widget or a notification
 * tap, and keeps the widget image, a foreground notification and an optional auto-off timer in
 * step with the light. On API 23+ with a back camera it uses CameraManager torch mode and listens
 * for torch and availability callbacks, which post updates to the main thread. Otherwise it opens
 * the legacy Camera, starts a preview onto a SurfaceTexture and sets FLASH_MODE_TORCH. The light
 * flag, camera, texture, countdown and last start intent are static, so they outlive a single
 * service instance. onStartCommand records the intent that later widget refreshes and
 * notifications reuse.
 */
package com.prilanix.ledflashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prilanix.ledflashlight.util.CountDown;
import com.prilanix.ledflashlight.util.UsefulForAll;

import java.util.List;

public class FlashlightIntentService extends Service implements CountDown.CountDownListener {
	private static final String TAG = "FlashlightIntentService";
	/**
	 * Shared light state: the widget drawable, the notification and the toggle direction are all
	 * chosen from it, and every off path resets it.
	 */
	private static boolean sIsLedLightOn = false;
	/**
	 * Legacy camera, held open while the torch is on through the pre-camera2 path; null once
	 * released.
	 */
	private static Camera sCamera = null;
	/**
	 * Preview target for the legacy camera, created and released together with sCamera.
	 */
	private static SurfaceTexture sSurfaceTexture;
	/**
	 * Auto-off timer, null when the preference is zero or less; restarted each time the light goes
	 * on.
	 */
	private static CountDown sCountDown;
	public static final String TURN_OFF_RELASE_CAMERA_ACTION = "TURN_OFF_RELASE_CAMERA_ACTION";
	public static final String TOGGLE_LIGHT_ACTION = "TOGGLE_LIGHT_ACTION";
	private static final int FLASHLIGHT_ON_NOTIFICATION_ID = 1;
	private static final int FLASHLIGHT_AUTOMATIC_OFF_NOTIFICATION_ID = 2;
	private static Notification mFlashlightOnNotification;
	private static Notification mFlashlightAutomaticOffNotification;
	/**
	 * Auto-off delay read from preferences in onCreate; it is also used to word the auto-off
	 * message.
	 */
	private static long sMillisecondsToLightOff;
	private static NotificationManager mNotificationManager;
	private static final boolean USE_CAM2_API_IF_POSSIBLE = true;
	private CameraManager.TorchCallback mTorchCallback;
	private CameraManager.AvailabilityCallback mCameraAvailabilityCallback;
	private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
	private Handler mMainLooperHandler;
	/**
	 * Last intent given to onStartCommand, from which widget click intents and notification tap
	 * intents are rebuilt; null until the first start, and while it is null, widget updates are
	 * skipped.
	 */
	private static Intent mCurrentIntent;
	private CameraManager mCam2Manager;

	/**
	 * Creates the manager only once per process, since the field is static. On API 26+ it also
	 * registers a low-importance channel with no lights or vibration, and both notifications are
	 * posted to that channel.
	 */
	private static void setupNotificationManager(Context context) {
		if(mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			//API 26 and up
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = context.getString(R.string.app_name);
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel =
						new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
				// Configure the notification channel.
				mChannel.setDescription("Light status notifications.");
				mChannel.enableLights(false);
				mChannel.enableVibration(false);
				mNotificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	/**
	 * true puts the service in the foreground with the light-on notification, and false leaves the
	 * foreground and removes it. Nothing happens before setupNotificationManager has run, and
	 * showing is skipped until buildFlashlightOnNotification has run.
	 */
	private void displayFlashlightOnNotification(boolean shouldDisplayNotification){
		if(mNotificationManager!=null){
			if(shouldDisplayNotification) {
				if(mFlashlightOnNotification!=null) {
					startForeground(FLASHLIGHT_ON_NOTIFICATION_ID, mFlashlightOnNotification);
				}
			}else{
				stopForeground(true);
			}
		}
	}

	/**
	 * Posts or cancels the auto-off notice as an ordinary notification under its own id, so
	 * stopForeground does not remove it.
	 */
	private void displayFlashlightAutomaticOffNotification(boolean shouldDisplayNotification){
		if(mNotificationManager!=null){
			if(shouldDisplayNotification) {
				if(mFlashlightAutomaticOffNotification!=null) {
					mNotificationManager.notify(FLASHLIGHT_AUTOMATIC_OFF_NOTIFICATION_ID, mFlashlightAutomaticOffNotification);
				}
			}else{
				mNotificationManager.cancel(FLASHLIGHT_AUTOMATIC_OFF_NOTIFICATION_ID);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The torch and availability callbacks post their state changes through this handler, so
		// the flag, notification and widget are updated on the main thread.
		mMainLooperHandler = new Handler(Looper.getMainLooper());

		// camera2 torch control needs API 23. Below that, or without a back camera, mCam2Manager
		// stays null and onStartCommand takes the legacy Camera path.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mCam2Manager == null) {
				if (UsefulForAll.hasBackFacingCameraHardware(getApplicationContext())) {
					mCam2Manager = (CameraManager) getSystemService(CAMERA_SERVICE);
				}
				//right now mCam2Manager is the manager or null
				if (mCam2Manager != null) {
					// Keeps the shared flag in step with the actual torch state, including changes
					// made outside this service.
					mTorchCallback = new CameraManager.TorchCallback() {

						public void onTorchModeUnavailable(@NonNull String cameraId) {
							super.onTorchModeUnavailable(cameraId);
						}

						public void onTorchModeChanged(@NonNull String cameraId, final boolean enabled) {
							super.onTorchModeChanged(cameraId, enabled);

							if(mMainLooperHandler == null){
								mMainLooperHandler = new Handler(Looper.getMainLooper());
							}

							mMainLooperHandler.post(new Runnable() {

								@Override
								public void run() {
									sIsLedLightOn = enabled;
									displayFlashlightOnNotification(sIsLedLightOn);
									// 0 draws the widget from sIsLedLightOn as it was just set.
									updateWidgetDrawableAndClickListener(mCurrentIntent, 0);
								}

							});
						}
					};

					// With a null handler, the callback runs on the calling thread's looper, which
					// here is the main thread.
					mCam2Manager.registerTorchCallback(mTorchCallback, null);

					mCameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {

						public void onCameraAvailable(@NonNull String cameraId) {
							super.onCameraAvailable(cameraId);
						}

						// A camera becoming unavailable, whatever its id, marks the light off and
						// drops the foreground notification without calling setTorchMode.
						public void onCameraUnavailable(@NonNull String cameraId) {
							super.onCameraUnavailable(cameraId);
							if(mMainLooperHandler == null){
								mMainLooperHandler = new Handler(getMainLooper());
							}
							mMainLooperHandler.post(new Runnable() {
								@Override
								public void run() {
									sIsLedLightOn = false;
									displayFlashlightOnNotification(false);
									updateWidgetDrawableAndClickListener(mCurrentIntent, 0);
								}
							});
						}

					};

					mCam2Manager.registerAvailabilityCallback(mCameraAvailabilityCallback, null);
				}
			}
		}

		setupNotificationManager(getApplicationContext());

		// The delay is read once per service instance, so a changed preference takes effect when
		// the service is next created.
		setupTurnOffLightAutomatically();

	}

	/**
	 * useOppositeState picks the drawable: 0 follows sIsLedLightOn, 1 always shows on, and any
	 * other value (2 is used) shows off; for example, light on with 2 gives the off image. It
	 * targets the widget ids carried in the intent, or else every FlashlightAppWidgetProvider
	 * widget, and sets the intent itself as the click action, so the next tap starts this service
	 * again.
	 */
	public void updateWidgetDrawableAndClickListener(Intent intent, int useOppositeState) {
		//useOppositeState relates to the expected state of the button after the click, so if useOppositeState == 1, then use the drawable for 'light is On'
		Context context = getApplicationContext();
		if(intent!=null) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] allWidgetIds = null;
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
				allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			}

			if(allWidgetIds==null){
				ComponentName thisWidget = new ComponentName(getApplicationContext(), FlashlightAppWidgetProvider.class);
				allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			}

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lightswitch_widget);

			if (sIsLedLightOn) {
				if(useOppositeState==0 || useOppositeState==1) {
					remoteViews.setImageViewResource(R.id.widget_light_switch, R.drawable.widget_flashlight_button_on_src);
				}else{
					remoteViews.setImageViewResource(R.id.widget_light_switch, R.drawable.widget_flashlight_button_off_src);
				}
			}else{
				if(useOppositeState==1){
					remoteViews.setImageViewResource(R.id.widget_light_switch, R.drawable.widget_flashlight_button_on_src);
				}else {
					remoteViews.setImageViewResource(R.id.widget_light_switch, R.drawable.widget_flashlight_button_off_src);
				}
			}

			// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
			// extras.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			//Android 8.0 and above require the code below
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				// On API 26+ a widget tap then starts the service as a foreground service, which
				// onStartCommand answers through startForeground.
				pendingIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			remoteViews.setOnClickPendingIntent(R.id.widget_light_switch, pendingIntent);
			appWidgetManager.updateAppWidget(allWidgetIds, remoteViews);
			appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, R.id.widget_light_switch);
		}
	}

	/**
	 * Rebuilt on every start, so tapping the ongoing notification sends the latest intent back to
	 * this service.
	 */
	private void buildFlashlightOnNotification(Intent intent){
		Resources res = getResources();
		String notificationTitle = res.getString(R.string.flashlight_intent_service_notification_title);
		String notificationText = res.getString(R.string.flashlight_intent_service_notification_text);
		mFlashlightOnNotification = buildNotification(intent,notificationTitle,notificationText,R.drawable.ic_logo_light_on_notify, NotificationCompat.PRIORITY_MAX, true);
	}

	private boolean isCameraAndSurfaceTextureReady() {
		boolean isCamAndSurfTexReady = false;
		if (sCamera != null && sSurfaceTexture != null) {
			isCamAndSurfTexReady = true;
		}
		return isCamAndSurfTexReady;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This has to run before any displayFlashlightOnNotification(true), which needs the
		// notification in order to call startForeground.
		buildFlashlightOnNotification(intent);
		mCurrentIntent = intent;

		if(PreferenceControl.useVibration(getApplicationContext())) {
			UsefulForAll.doVibrate(getApplicationContext(), 20);
		}

		// Without a back camera, the app opens instead and the widget shows off.
		if (!UsefulForAll.hasBackFacingCameraHardware(getApplicationContext())) {
			startAppInstead();
			sIsLedLightOn = false;
			updateWidgetDrawableAndClickListener(mCurrentIntent, 2);
			displayFlashlightOnNotification(true);
			stopForeground(true);
			stopSelf();
		} else {
			// A new tap clears any earlier auto-off notice.
			cancelAutomaticOffNotification();

			// The widget is drawn for the state expected after the toggle, before the camera is
			// touched: 2 shows off and 1 shows on.
			if(sIsLedLightOn){
				//it's currently on, the user tries to tap the widget to turn it off
				updateWidgetDrawableAndClickListener(mCurrentIntent, 2);
			}else{
				//it's currently off, the user tries to tap the widget to turn it on
				updateWidgetDrawableAndClickListener(mCurrentIntent,1);
			}
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mCam2Manager!=null) {
				// As on the early-exit path: a tap that ends off, or a failing torch call, has
				// still met the startForeground duty before toggleFlash leaves the foreground.
				displayFlashlightOnNotification(true);
				// false makes the torch flip rather than be forced off.
				toggleFlash(false);
			}else{
				// Legacy path. A camera already held from turning on is reused, so a second tap
				// switches it off.
				initSurfaceTextureAndCamera();
				if (isCameraAndSurfaceTextureReady()) {
					if (sIsLedLightOn) {
						turnOffFlashCompat();
					} else {
						turnOnFlashCompat();
					}
					// Turning off has already released the camera, so the foreground ends; turning
					// on keeps the service in the foreground with the camera held.
					displayFlashlightOnNotification(sIsLedLightOn);
				} else {
					// Reached when the camera is busy, has no flash, or no SurfaceTexture could be
					// made: the widget shows off and the app opens.
					releaseCameraAndTexture();
					updateWidgetDrawableAndClickListener(mCurrentIntent,2);
					startAppInstead();
				}
			}
		}
		// The service is not restarted after being killed, since the torch state lives only in the
		// static fields.
		return START_NOT_STICKY;
	}


    /**
     * Does nothing below API 23 or without the camera2 manager. Otherwise the flag is flipped, or
     * forced false, and sent to setTorchMode. For example, flag false and forceOff false gives
     * true and restarts the countdown, while flag true gives false, cancels the countdown and
     * stops the service. Any exception resets the flag, shows off on the widget and notification,
     * and posts a toast.
     */
    private void toggleFlash(boolean forceOff){
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mCam2Manager!=null) {
            try {
                // The first listed camera id is used; an empty list throws into the catch below.
                String cameraID = mCam2Manager.getCameraIdList()[0];
                sIsLedLightOn = !sIsLedLightOn;
                if (forceOff) {
                    sIsLedLightOn = false;
                }
                // The flag is already changed before this call, so on failure the catch resets it.
                mCam2Manager.setTorchMode(cameraID, sIsLedLightOn); //turn flash on or off
                if (sIsLedLightOn) {
                    cancelOngoingAndStartNewCountDown();
                } else {
                    cancelCountDown();
                    // Stopping leads to onDestroy, which forces the light off again and clears the
                    // notification, timer and callbacks.
                    stopSelf();
                }
                displayFlashlightOnNotification(sIsLedLightOn);
            } catch (Exception e) {
                sIsLedLightOn = false;
                updateWidgetDrawableAndClickListener(mCurrentIntent, 2);
                displayFlashlightOnNotification(false);
                // The toast is posted to the main looper so it is shown from the main thread.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FlashlightIntentService.this,
                                "Camera LED Flash is busy",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
		}
    }

	/**
	 * The delay is passed as both CountDown arguments; only onCountDownFinished does any work,
	 * since the tick handler is empty. A delay of zero or less disables auto-off.
	 */
	public void setupTurnOffLightAutomatically() {
		sMillisecondsToLightOff = PreferenceControl.getAutomaticLightOffTime(getApplicationContext());
		if (sMillisecondsToLightOff > 0) {
			sCountDown = new CountDown(sMillisecondsToLightOff, sMillisecondsToLightOff, this);
		} else {
			sCountDown = null;
		}
	}

	@Override
	public void onCountDownTickInterval() {
	}

	@Override
	public void onCountDownFinished() {
		// Acts only while the light is on. It posts the notice and toast first, then turns the
		// light off through camera2 on API 23+, and through the legacy camera if the flag is still
		// set afterwards.
		if(sIsLedLightOn) {
			buildAndDisplayLightTurnedOffAutomaticallyNotification(null, true);
			//turn the light off

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				toggleFlash(true);
			}

			// Still true when mCam2Manager is null, because toggleFlash does nothing then; this
			// covers API 23+ devices without a back camera manager.
			if(sIsLedLightOn)
			{
				turnOffFlashCompat();
			}


		}
	}

	/**
	 * Cancel then start runs the full delay again, so each turn-on gets the whole auto-off time.
	 */
	private void cancelOngoingAndStartNewCountDown() {
		if (sCountDown != null) {
			sCountDown.cancel();
			sCountDown.start(); //now the new timer will decide when the light will turn off
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Used only as a started service; binding returns no binder.
		return null;
	}

	private void startAppInstead(){
		Intent startIntent = new Intent(this, MainActivity.class);
		// NEW_TASK is needed to start an activity from a service context.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startIntent);
	}

	/**
	 * Turns the light off on both paths, releases the legacy camera, removes the foreground
	 * notification, stops the timer and callbacks, then draws the widget off. The auto-off notice
	 * is left in place.
	 */
	@Override
	public void onDestroy() {
		//force turn camera off
		turnOffFlashCompat();
		toggleFlash(true);
		releaseCameraAndTexture();
		cancelFlashlightOnNotification();
		cancelCountDown();
		unRegisterTorchCallback();
		unRegisterCameraAvailabilityCallback();
		updateWidgetDrawableAndClickListener(mCurrentIntent, 2);
		super.onDestroy();
	}

	private void cancelFlashlightOnNotification() {
		if (mNotificationManager != null) {
			stopForeground(true);
			mNotificationManager.cancel(FLASHLIGHT_ON_NOTIFICATION_ID);
		}
	}

	private void cancelAutomaticOffNotification(){
		if (mNotificationManager != null) {
			mNotificationManager.cancel(FLASHLIGHT_AUTOMATIC_OFF_NOTIFICATION_ID);
		}
	}

	private void cancelNotifications(){
		cancelFlashlightOnNotification();
		cancelAutomaticOffNotification();
	}

	public void cancelCountDown() {
		if (sCountDown != null) {
			sCountDown.cancel();
		}
	}

	public void unRegisterTorchCallback() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mCam2Manager != null && mTorchCallback != null) {
				mCam2Manager.unregisterTorchCallback(mTorchCallback);
			}
		}
	}

	public void unRegisterCameraAvailabilityCallback() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mCam2Manager != null && mCameraAvailabilityCallback != null) {
				mCam2Manager.unregisterAvailabilityCallback(mCameraAvailabilityCallback);
			}
		}
	}

	/**
	 * Checks that the held legacy camera has a usable flash. It returns false with no camera,
	 * unreadable parameters, no current flash mode, or a supported list that is empty or holds
	 * only FLASH_MODE_OFF.
	 */
	public boolean hasFlash() {
		if (sCamera == null) {
			return false;
		}

		Camera.Parameters parameters = null;
		try {
			parameters = sCamera.getParameters();
		} catch (RuntimeException e) {
			return false;
		}

		if (parameters.getFlashMode() == null) {
			return false;
		}

		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 &&
				supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
			return false;
		}
		return true;
	}

	/**
	 * Opens the back camera only when none is held, then sends its preview to the SurfaceTexture
	 * and starts it before torch mode is set. Any failure releases both, leaving sCamera null.
	 */
	private void initSurfaceTextureAndCamera() {
		initSurfaceTexture();

		if (sCamera == null) {

			if (UsefulForAll.hasBackFacingCameraHardware(getApplicationContext())) {
				try {
					sCamera = Camera.open();
				} catch (Exception e) {
					//might be already in use
				}
			}

			if (!hasFlash()) {
				releaseCameraAndTexture();
			} else {
				if (sCamera != null) {
					try {
						sCamera.setPreviewTexture(sSurfaceTexture);
						sCamera.startPreview();
					} catch (Exception e) {
						//might be in use
						releaseCameraAndTexture();
						// 0 redraws from the flag, which releaseCameraAndTexture has just set to
						// false.
						updateWidgetDrawableAndClickListener(mCurrentIntent, 0);
					}
				}
			}
		}
	}

	/**
	 * The texture is created only once; if creation fails it stays null, and
	 * isCameraAndSurfaceTextureReady then returns false.
	 */
	private void initSurfaceTexture(){
		if(sSurfaceTexture==null) {
			try {
				sSurfaceTexture = new SurfaceTexture(0);
			}catch(NoClassDefFoundError nCdFe){
				//SurfaceTexture class may not be available on some devices
				Log.e(TAG,"SurfaceTexture class not availible. Error message: "+nCdFe.getMessage());
			}catch(Error e){
				//Could not create sSurfaceTexture
				Log.e(TAG,"SurfaceTexture could not be created. Error message: "+e.getMessage());
			}
		}
	}

	/**
	 * Also marks the light off, so callers that release after a failure need no separate reset.
	 * With nothing held, only the flag is reset.
	 */
	private void releaseCameraAndTexture() {
		if (sCamera != null) {
			try {
				sCamera.stopPreview();
				sCamera.release();
			} catch (Exception e) {
				//Might be locked already
				//sCamera is set to null below no matter what
			}
			sCamera = null;
		}

		if(sSurfaceTexture!=null) {
			sSurfaceTexture.release();
		}
		sSurfaceTexture = null;
		sIsLedLightOn = false;
	}

	/**
	 * The light counts as on only after torch mode has been set on the camera. Without
	 * FLASH_MODE_TORCH, or when setting it fails, the camera is released and the widget shows off.
	 */
	@SuppressWarnings("deprecation")
	public void turnOnFlashCompat() {
		if (sCamera == null) {
			return;
		}

		Camera.Parameters params = null;
		try {
			params = sCamera.getParameters();
		} catch (RuntimeException e) {
		}
		if (params == null) {
			return;
		}

		// check if flash mode torch is supported
		List<String> flashModes = params.getSupportedFlashModes();
		if (flashModes != null) {
			if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				try {
					sCamera.setParameters(params);
					// The timer restarts only once setParameters has succeeded, just before the
					// flag is set.
					cancelOngoingAndStartNewCountDown();
					sIsLedLightOn = true;
				} catch (Exception e) {
					//unable to access camera
				}
			}
		}
		if (!sIsLedLightOn) {
			releaseCameraAndTexture();
			updateWidgetDrawableAndClickListener(mCurrentIntent, 2);
		}
	}

	/**
	 * Sets the flash mode to off, then releases the camera, which clears the flag even if
	 * setParameters failed. The light-on notification is cancelled in both cases.
	 */
	@SuppressWarnings("deprecation")
	public void turnOffFlashCompat() {
		if (sCamera != null) {
			if (sCountDown != null) {
				sCountDown.cancel();
			}

			Camera.Parameters params = null;
			try {
				params = sCamera.getParameters();
			} catch (RuntimeException e) {
			}

			if (params != null) {
				params.setFlashMode("off");

				try {
					sCamera.setParameters(params);
					sIsLedLightOn = false;
				} catch (Exception e) {
				}
			}
			releaseCameraAndTexture();
		}
		mNotificationManager.cancel(FLASHLIGHT_ON_NOTIFICATION_ID);
	}

	/**
	 * Minutes are whole minutes, rounded down: 300000 ms gives "5" with the plural word, 60000 or
	 * 90000 ms gives "1" with the singular word. Under a minute it counts seconds: 30000 ms gives
	 * "30 seconds". If the format fails, a fixed English message is used.
	 */
	private void buildAndDisplayLightTurnedOffAutomaticallyNotification(Intent intent, boolean displayToastAsWell){
		Resources res = getResources();

		String minutePluralOrSingular = res.getString(R.string.minutes_plural);
		long lightOffTimeMinutes = sMillisecondsToLightOff / 60000;
		if (lightOffTimeMinutes == 1) {
			minutePluralOrSingular = res.getString(R.string.minutes_singular);
		} else if (lightOffTimeMinutes == 0) {
			lightOffTimeMinutes = sMillisecondsToLightOff / 1000;
			minutePluralOrSingular = res.getString(R.string.seconds_plural);
		}
		String lightOffMessage = res.getString(R.string.message_light_turned_off_automatically);
		try {
			// The resource string takes the number first and the unit word second.
			lightOffMessage = String.format(lightOffMessage, lightOffTimeMinutes, minutePluralOrSingular);
		} catch (Exception e) {
			//default
			lightOffMessage = "Light turned off automatically after " + lightOffTimeMinutes + " " + minutePluralOrSingular + ". (You can change this in the app settings)";
		}
		if(displayToastAsWell){
			Handler h = new Handler(Looper.getMainLooper());
			final String lightOffMessageFinal = lightOffMessage;
			h.post(new Runnable(){
				@Override
				public void run(){
					Toast.makeText(getApplicationContext(), lightOffMessageFinal, Toast.LENGTH_LONG).show();
				}
			});
		}

		String notificationTitle = res.getString(R.string.pref_list_title_automatic_light_off);
		String notificationText = lightOffMessage;

		// Built from mCurrentIntent, not the intent argument, so a tap on the notice sends the
		// last start intent. It is not ongoing, so the user can dismiss it.
		mFlashlightAutomaticOffNotification = buildNotification(mCurrentIntent, notificationTitle,notificationText,R.drawable.ic_logo_light_on_notify, NotificationCompat.PRIORITY_MAX, false);
		displayFlashlightAutomaticOffNotification(true);

	}

	/**
	 * The intent is attached as a service PendingIntent only when one is given; a null intent
	 * gives a notification with no tap action.
	 */
	private Notification buildNotification(Intent intent, String contentTitle, String contentText, int iconID, int priority, boolean ongoing){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(iconID)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setPriority(priority)
				.setOngoing(ongoing)
				.setTicker(contentTitle);

		if (intent != null) {
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			//Android 8.0 and above require the code below
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				pendingIntent = PendingIntent.getForegroundService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			mBuilder.setContentIntent(pendingIntent);
		}

		return mBuilder.build();
	}

}
