/*
 * Hosts one screen at a time in container_frame and swaps it through selectScreen, from either the
 * drawer or the compass callback. Each screen reports back when its view is created, and its
 * drawer position sets the title and the checked drawer item. Launch details from the intent are
 * gathered once in onCreate and handed only to the first Flashlight screen. A camera permission
 * asked for by a screen is requested here. Once it is granted, the current screen is rebuilt so
 * that it can open the camera.
 */
package com.prilanix.ledflashlight;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.prilanix.ledflashlight.util.UsefulForAll;

/**
 * The app's start: a navigation drawer over the Flashlight, Morse and Compass screens, and the
 * menu to Settings, About and Go PRO.
 */
public class MainActivity extends AppCompatActivity implements
        MainActivityFlashlightFragment.FlashlightFragmentListener,
        MainActivityMorseFragment.MorseFragmentListener,
        MainActivityCompassFragment.CompassFragmentListener {

    /**
     * Drawer positions, in the same order as navigation_drawer_titles; selectScreen treats any
     * other value as the Flashlight screen.
     */
    private static final int FLASHLIGHT_SCREEN = 0, MORSE_SCREEN = 1, COMPASS_SCREEN = 2;
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request's answer.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mNavigationDrawerTitles;
    /**
     * Kept so that a granted permission reopens the screen that asked for it.
     */
    private int mCurrentScreen = FLASHLIGHT_SCREEN;
    /**
     * How the app was started, handed to the first Flashlight screen only.
     */
    private Bundle mStartArguments;
    /**
     * Set by the light-on shortcut. Light-on-at-start leaves a plain shortcut launch alone, so
     * the switch is turned on here once the Flashlight screen has resumed.
     */
    private boolean mTurnLightOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerTitles = getResources().getStringArray(R.array.navigation_drawer_titles);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // The activated item layout lets setItemChecked highlight the current screen.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, mNavigationDrawerTitles));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectScreen(position);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });
        // The toggle tracks the drawer's open state for the home icon; onOptionsItemSelected
        // passes the home tap to it first.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set on every creation of this activity, before the start arguments are gathered.
        PreferenceControl.setAppJustStarted(this, true);
        Intent intent = getIntent();
        mStartArguments = new Bundle();
        mStartArguments.putBoolean(MainActivityFlashlightFragment.ARG_APP_FIRST_LAUNCH, PreferenceControl.isAppFirstLaunch(this));
        mStartArguments.putBoolean(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT,
                intent.getBooleanExtra(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT, false));
        mStartArguments.putBoolean(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT_SOS,
                intent.getBooleanExtra(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT_SOS, false));
        // True only for the plain light-on shortcut: shortcut true and SOS false gives true, while
        // an SOS shortcut gives false.
        mTurnLightOn = mStartArguments.getBoolean(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT)
                && !mStartArguments.getBoolean(MainActivityFlashlightFragment.ARG_OPENED_FROM_APP_SHORTCUT_SOS);
        AppRater.app_launched(this);

        // On recreation the fragment manager restores the shown screen, so none is added here.
        if (savedInstanceState == null) {
            selectScreen(FLASHLIGHT_SCREEN);
        }
    }

    /**
     * Replaces the current screen with the one at the drawer position.
     */
    private void selectScreen(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == MORSE_SCREEN) {
            fragment = new MainActivityMorseFragment();
        } else if (position == COMPASS_SCREEN) {
            fragment = new MainActivityCompassFragment();
        } else {
            fragment = new MainActivityFlashlightFragment();
            // Start arguments are consumed here, so later Flashlight selections start without the
            // first-launch and shortcut flags.
            if (mStartArguments != null) {
                args.putAll(mStartArguments);
                mStartArguments = null;
            }
        }
        // Every screen gets its position under this key, and it later indexes the titles array, so
        // it must be a valid drawer position.
        args.putInt(MainActivityFlashlightFragment.ARG_NAVIGATION_DRAWER_TITLE_NUMBER, position);
        fragment.setArguments(args);
        mCurrentScreen = position;
        // commit runs the replacement later on the main thread, not within this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_frame, fragment).commit();
    }

    private void onScreenViewCreated(int position) {
        // An out-of-range position would throw here, because it indexes the titles array directly.
        setTitle(mNavigationDrawerTitles[position]);
        mDrawerList.setItemChecked(position, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the state is restored so the drawer indicator matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set in onOptionsItemSelected once this activity is back in front.
        PreferenceControl.setNonMainActivityStarted(this, false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Null when the current screen has no light switch, as on Morse or Compass; the request
        // then waits for a later resume.
        ToggleButton lightSwitch = (ToggleButton) findViewById(R.id.lightSwitch);
        if (mTurnLightOn && lightSwitch != null) {
            // Cleared first so that the switch is turned on only once per launch.
            mTurnLightOn = false;
            lightSwitch.setChecked(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home tap before any menu item is matched.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        Class<?> activity;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            activity = SettingsActivity.class;
        } else if (id == R.id.action_about) {
            activity = AboutActivity.class;
        } else if (id == R.id.action_go_pro) {
            activity = GoPROActivity.class;
        } else {
            // Items not handled here go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        // Read by the Flashlight screen on pause, so the light switch stays as it was.
        PreferenceControl.setNonMainActivityStarted(this, true);
        startActivity(new Intent(this, activity));
        return true;
    }

    @Override
    public void onFlashlightFragmentViewCreated(int number) {
        onScreenViewCreated(number);
    }

    @Override
    public void onMorseFragmentViewCreated(int position) {
        onScreenViewCreated(position);
    }

    @Override
    public void onCompassFragmentViewCreated(int position) {
        onScreenViewCreated(position);
    }

    @Override
    public void hideActionBar() {
        UsefulForAll.hideSupportActionBar(this);
    }

    @Override
    public void showActionBar() {
        UsefulForAll.showSupportActionBar(this);
    }

    /**
     * The switch state needs no action in this activity.
     */
    @Override
    public void onLightSwitchChecked(boolean checked) {
    }

    @Override
    public void onCompassClicked() {
        // Goes through the same path as a drawer tap, so the title, the checked item and
        // mCurrentScreen all follow.
        selectScreen(COMPASS_SCREEN);
    }

    @Override
    public void onCameraPermissionNeededForFlashlight() {
        requestCameraPermission();
    }

    @Override
    public void onCameraPermissionNeededForMorseFragment() {
        requestCameraPermission();
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
    }

    /**
     * Once the camera is allowed, the current screen is opened anew, which opens the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; a denial, or
        // empty results from an interrupted request, leaves the screen as it is.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            selectScreen(mCurrentScreen);
        }
    }
}
