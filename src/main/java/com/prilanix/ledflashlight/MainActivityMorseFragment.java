/*
 * Shows a tab strip and a ViewPager that stay on the same page, and connects the child Morse pages
 * to the camera preview surface that drives the LED. The child pages call the
 * OnTextToMorseListener and OnSignalLampListener methods to switch the LED. Those calls are posted
 * to mHandler and applied to mSurface, which is looked up in onResume and released in onStop,
 * onDestroyView and onDestroy. Camera state arrives through the CameraPreviewSurface.Callback
 * methods and is kept in static flags that the children read back. The hosting activity must
 * implement MorseFragmentListener. It is told when the view has been created and is asked for the
 * camera permission when that is missing.
 */
package com.prilanix.ledflashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.prilanix.ledflashlight.adapter.TabsPagerAdapter;
import com.prilanix.ledflashlight.util.NoLeakHandler;
import com.prilanix.ledflashlight.util.UsefulForAll;

import java.util.Locale;

public class MainActivityMorseFragment extends Fragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, CameraPreviewSurface.Callback, MorseFragmentTextToMorse.OnTextToMorseListener, MorseFragmentSignalLamp.OnSignalLampListener {

    private TabHost mTabHost;

    private ViewPager mViewPager;

    private TabsPagerAdapter mAdapter;

    private String mTitle;

    /**
     * Runs the LED on/off work that the child pages' callbacks post. Its handleMessage is empty,
     * so it is only used through post(Runnable).
     */
    private final StuffHandler mHandler = new StuffHandler(this, Looper.getMainLooper());

    private CameraPreviewSurface mSurface;
    /**
     * These flags are static, so every instance of this fragment shares them. A newly created
     * fragment sees the last reported value until its surface reports again.
     */
    private static boolean mCameraFlashSupported = false;
    /**
     * Set by cameraReady and cleared by cameraNotAvailable. Both child pages read it through
     * isTextToMorseCameraReady and isSignalLampCameraReady.
     */
    private static boolean sCameraReady = false;
    /**
     * Written with the mode that the child pages report, set to flash support in
     * cameraFlashSupported, and cleared when the camera is not available.
     */
    private boolean mIsLedLightMode;

    /**
     * While true, every tab title is upper-cased with the default locale before it becomes a tab
     * label.
     */
    private static Boolean mUpperCaseTabText = true;

    /**
     * Set in onAttach. onCreateView (when arguments exist) and cameraNotAvailable call it, so
     * onAttach must have run before them.
     */
    private MorseFragmentListener mActivityCallback;

    public interface MorseFragmentListener {
        public void onMorseFragmentViewCreated(int position);
        public void onCameraPermissionNeededForMorseFragment();
    }

    public MainActivityMorseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.morse_fragment_activity_main, container, false);

        mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // Each title in the array becomes one tab, tagged by its 1-based position. For example,
        // three titles give "tab1", "tab2" and "tab3". Tab positions must match the adapter's page
        // positions, because both listeners map one to the other by index.
        String[] mTabTitles = getResources().getStringArray(R.array.morse_fragment_tab_titles);
        Activity activity = getActivity();
        for (int i=0; i < mTabTitles.length;i++) {

            String tag = "tab" + (i+1);
            String title = mTabTitles[i];

            if (mUpperCaseTabText) {
                title = title.toUpperCase(Locale.getDefault());
            }
            // This TextView only becomes the tab's content through the factory. The visible label
            // is built separately by createTabView.
            TextView tv = new TextView(activity);
            setupTab(tv, tag, title);
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

        mAdapter = new TabsPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mAdapter);
        // The two listeners mirror each other. Swiping a page selects the matching tab in
        // onPageSelected, and choosing a tab moves the pager in onTabChanged.
        mViewPager.setOnPageChangeListener(this);

        mTabHost.setOnTabChangedListener(this);

        // The arguments tell which title to use.
        Bundle args = getArguments();
        if (args != null) {
            // title_number indexes the navigation drawer title array, and the same index is
            // reported to the activity. Without arguments, no title is set and the activity is not
            // called.
            int titleIndex = args.getInt("title_number");
            mTitle = getResources().getStringArray(R.array.navigation_drawer_titles)[titleIndex];

             mActivityCallback.onMorseFragmentViewCreated(titleIndex);
        }
        
        return rootView;
    }

    // setup each tab and each of the contents. 
    private final void setupTab(final View view, final String tag, String text) {
    	// The tab indicator is a custom view inflated from tabs_bg and carries the text, so it
    	// does not use TabHost's default label.
    	View tabview = createTabView(mTabHost.getContext(), text);

    	TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(
		    new TabHost.TabContentFactory() {
		        public View createTabContent(String tag) {
		            return view;
		        }
		    });
    	mTabHost.addTab(setContent);
    }

    @SuppressLint("InflateParams")
	private static final View createTabView(final Context context, final String text) {
    	// Inflated with no parent, which the lint suppression above allows, so no parent layout
    	// params are applied to the root.
    	View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    	TextView tv = (TextView) view.findViewById(R.id.tabsText);
    	tv.setText(text);
		return view;
    }
    
    private static class StuffHandler extends NoLeakHandler<MainActivityMorseFragment> {

        public StuffHandler(MainActivityMorseFragment parent) { super(parent); }
        public StuffHandler(MainActivityMorseFragment parent, Looper looper) { super(parent); }

        @Override
        protected void handleMessage(Message msg, MainActivityMorseFragment parent) {
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // releaseCamera does nothing when mSurface is null and nulls it after releasing. Calling
        // it from onStop, onDestroyView and onDestroy therefore releases the camera only once.
        releaseCamera();
    }

    /*
    All views (tabs) removed from the view hierarchy, It's probably time to remove any
    references to these views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseCamera();
    }

    public void onResume(){
    	super.onResume();
        // The surface is looked up again on every resume, because releaseCamera in onStop cleared
        // the reference.
        setupCameraPreviewAndCallback();
    }

    private final void setupCameraPreviewAndCallback() {
        // getView() must be non-null here, which holds once onCreateView has returned. Registering
        // this fragment as the callback lets the surface report readiness, flash support or
        // failure.
        mSurface = (CameraPreviewSurface) getView().findViewById(R.id.morseview_surface);
        mSurface.setCallback(this);
    }

    public void onStop(){
    	super.onStop();

        releaseCamera();
        // Restores the user's preferred brightness, undoing any brightening done by the
        // screen-light mode of a child page.
        UsefulForAll.setPreferredlBrightness(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private final void releaseCamera() {
        if (mSurface != null) {
            // The light is switched off before the preview is stopped, so the LED is not left lit
            // when the camera is handed back.
            mSurface.lightOff();
            mSurface.stopPreviewAndReleaseCamera();
            mSurface = null;
        }
    }

    private final void turnOnMorseLedLight() {
        if (mSurface != null) mSurface.lightOn();
    }

    private final void turnOffMorseLedLight() {
        if (mSurface != null) mSurface.lightOff();
    }

    @Override
    public void onTabChanged(String tabId) {
        // The new tab's position is used as the adapter page index.
        final int newPageIndex = mTabHost.getCurrentTab();

        // Pausing the invisible pages.
        for(int i=0; i<mAdapter.getCount(); i++) {
                if(i != newPageIndex) {
                    // Calls the page fragments' onPause/onResume directly, so only the selected
                    // page is active. For example, with three pages and tab 1 chosen, pages 0 and
                    // 2 are paused and page 1 is resumed.
                    mAdapter.getItem(i).onPause();
                }
        }

        mAdapter.getItem(newPageIndex).onResume();
        turnOffMorseLedLight(); // need to turn off any lit up LED light if the user switches between these pages
                                // with the light still on.
        mViewPager.setCurrentItem(newPageIndex);
    }


    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    // Keeps the selected tab in line with the selected page.
    public void onPageSelected(int pageNum) {
    	// Moving the tab also triggers onTabChanged, which pauses the other pages and turns the
    	// LED off.
    	mTabHost.setCurrentTab(pageNum);
    }

    public void onDetach() {
        super.onDetach();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement MorseFragmentListener. If it does not, the cast failure
            // is rethrown with a message naming the activity.
            mActivityCallback = (MorseFragmentListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MorseFragmentListener");
        }
    }

    private void cameraNotAvailableAlert(final AlertDialog alertDialog) {
        final Activity activity = getActivity();
        // No dialog is shown for a missing or finishing activity. The check is repeated inside the
        // UI-thread runnable, because the activity may start finishing before that runnable runs.
        if ((activity == null) || activity.isFinishing()) return;
        alertDialog.setTitle(R.string.message_camera_not_available_error_title);
        alertDialog.setMessage(getString(R.string.message_camera_not_available_error));
        // The only button is a negative button labelled "OK" with a listener that does nothing, so
        // pressing it just dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"OK",new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // User just hit OK, do nothing. Alertdialog is closed by default.
            }
        });
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public void cameraReady(boolean isCameraReady) {
        MainActivityMorseFragment.sCameraReady = isCameraReady;
    }

    @Override
    public void cameraNotAvailable() {
        MainActivityMorseFragment.sCameraReady = false;
        // Clearing the mode along with readiness keeps the LED path from being chosen after a
        // camera failure.
        mIsLedLightMode = false;

        // Without the camera permission the activity is asked to request it,
        // otherwise the camera is just not available.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mActivityCallback.onCameraPermissionNeededForMorseFragment();
        } else {
            // The dialog is built here with the activity, then filled in and shown by
            // cameraNotAvailableAlert.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            cameraNotAvailableAlert(alertDialog);
        }
    }

    @Override
    public void onTextToMorseStartLedSignaling() {
        // Posting to mHandler queues the LED switch, instead of running it inside the child's
        // callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                turnOnMorseLedLight();
            }
        });
    }

    @Override
    public void onTextToMorseStopLedSignaling() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                turnOffMorseLedLight();
            }
        });
    }

    @Override
    public void onTextToMorseLedSignalingJustStarted() {
        // Autofocus is cancelled both when signaling starts and when it stops.
        if (mSurface != null) mSurface.cancelCameraAutofocus();
    }

    @Override
    public void onTextToMorseLedSignalingJustStopped() {
        if (mSurface != null) mSurface.cancelCameraAutofocus();
    }

    @Override
    public void onTextToMorseIsLedLightOn(boolean isLedLightMode) {
        mIsLedLightMode = isLedLightMode;
    }

    @Override
    public void onSignalLampLedLightOn() {
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                turnOnMorseLedLight();
            }

        });
    }

    @Override
    public void onSignalLampLedLightOff() {
        mHandler.post(new Runnable(){

            @Override
            public void run() {
                // Autofocus is cancelled before the light goes off, matching the text-to-Morse
                // stop path.
                if (mSurface != null) mSurface.cancelCameraAutofocus();
                turnOffMorseLedLight();
            }

        });
    }

    @Override
    public void onSignalLampIsLedLightOn(boolean isLedLightMode) {
        mIsLedLightMode = isLedLightMode;
    }

    @Override
    public boolean isTextToMorseCameraReady() {
        // Both child queries return the same shared static flag.
        return MainActivityMorseFragment.sCameraReady;
    }

    @Override
    public boolean isSignalLampCameraReady() {
        return MainActivityMorseFragment.sCameraReady;
    }

    @Override
    public void cameraFlashSupported(boolean isFlashSupported) {
        // Flash support is also written to PreferenceControl, because the signal lamp page reads
        // it from preferences when it sets up its LED/screen toggle.
        MainActivityMorseFragment.mCameraFlashSupported = isFlashSupported;
        mIsLedLightMode = isFlashSupported;
        Activity activity = getActivity();
        if (activity != null) {
            PreferenceControl.setCameraFlashSupported(activity, isFlashSupported);
            View view = getView();
            if (view != null) {
                if (!isFlashSupported) {
                    // Only the "message displayed" preference is recorded here, the first time
                    // flash is reported as unsupported.
                    if (!PreferenceControl.cameraFlashSupportedMessageBeenDisplayed(activity)) {
                        // Enough to just set this preference here.
                        PreferenceControl.setCameraFlashSupportedMessageBeenDisplayed(getActivity(), true);
                    }
                }
            }
        }
    }

}
