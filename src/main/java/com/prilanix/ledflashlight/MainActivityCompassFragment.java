/*
 * Shows the Compass view and a text line with its rounded heading and direction, and records in
 * preferences that the user has opened the compass. The compass is registered in onResume and
 * unregistered in onPause, onDestroyView and onDestroy. The host activity must implement
 * CompassFragmentListener, which onAttach checks, and it is told the drawer position from the
 * arguments once the view exists.
 */
package com.prilanix.ledflashlight;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MainActivityCompassFragment extends Fragment implements Compass.RotationListener {

    public static final String ARG_NAVIGATION_DRAWER_TITLE_NUMBER = "title_number";
    private Compass compass;
    private TextView compass_text;
    /**
     * Drawer title picked by the argument index; it is only stored here.
     */
    private String mTitle;

    @Override
    public void onCreate(Bundle saved){
        super.onCreate(saved);
        PreferenceControl.setUserHasCheckedOutTheCompass(getActivity().getApplicationContext(),true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.compass_fragment_activity_main, container, false);
        compass  = (Compass)v.findViewById(R.id.compass);
        compass.setRotationListener(this);
        compass_text = (TextView)v.findViewById(R.id.compass_text);
        Bundle args = getArguments();
        if(args!=null){
            // The index must lie within navigation_drawer_titles; a missing key gives 0.
            int i = args.getInt(ARG_NAVIGATION_DRAWER_TITLE_NUMBER);
            String[] navigationDrawerTitles = getResources().getStringArray(R.array.navigation_drawer_titles);
            mTitle = navigationDrawerTitles[i];
            // mActivityCallback was set in onAttach, which runs before onCreateView.
            mActivityCallback.onCompassFragmentViewCreated(i);
        }
        return v;
    }

    @Override
    public void orientationChanged(float Newdegree, String direction) {
        // For example, 359.6 degrees rounds to 360 and shows as "360°" followed by the direction
        // text.
        compass_text.setText( Math.round(Newdegree) + "\u00B0 " +direction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(compass!=null){
            compass.unRegister();
        }
    }

    /**
     * Unregistering here as well covers the view being torn down while the fragment is kept;
     * onPause may already have unregistered it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(compass!=null){
            compass.unRegister();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(compass!=null){
            compass.unRegister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(compass!=null){
            compass.register();
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     * This mechanism allows activities to be notified of compass fragment
     * interaction.
     */
    public interface CompassFragmentListener {
        /**
         * Callback for when the compass fragment view has been created.
         */
        public void onCompassFragmentViewCreated(int position);
    }

    private CompassFragmentListener mActivityCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
            try {
                // A host that does not implement the listener fails at attach time, and the
                // message names that host.
                mActivityCallback = (CompassFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement CompassFragmentListener");
            }
    }
}
