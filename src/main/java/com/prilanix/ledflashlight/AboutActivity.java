package com.prilanix.ledflashlight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilanix.ledflashlight.util.UsefulForAll;

//This class implements the layout from activity_about.xml -file.
//When User clicks the "More by ..." -button, the app opens the publisher's page in the target platform app store (Google Play or Amazon Appstore).
//The About -activity has the Up -button (like Back -button, but floats to the corner of the screen) for users to navigate back.
public class AboutActivity extends AppCompatActivity 
{
    /**
     * Fills in the version label and shows the screen density views only when the
     * display_screen_density_in_about_activity resource is true; otherwise they are removed from
     * the layout with GONE.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_about );

        // Show the Up button in the action bar.
        setupActionBar();
        
        Button moreByPrilanixButton = ( Button ) this.findViewById(R.id.more_by_prilanix_button);
        moreByPrilanixButton.setOnClickListener( new View.OnClickListener() 
        {                                                   // Opens the publisher's page in the target platform app store:
            @Override
            public void onClick( View v ) 
            {
                // The app's own package name is passed because on Amazon devices the publisher
                // page is looked up by package, while Google Play uses the company name string.
                String app_PackageName = getApplicationContext().getPackageName();
                AppRater.goToPublisherPageInAppStore( AboutActivity.this, app_PackageName,
                    AboutActivity.this.getResources().getString( R.string.company_name_on_google_play ) );
            }
        });

        TextView version_info_text_view = ( TextView ) findViewById( R.id.version_info );
        String versionName_value = UsefulForAll.getAppVersionName( this.getApplicationContext() );
        // If no version name is available, the label keeps whatever text the layout gives it.
        if ( versionName_value != null )
        {
            version_info_text_view.setText( versionName_value ); 
        }                           
        
        //  For development purposes only:
        //  Display screen density info in About activity if R.bool.display_screen_density_in_about_activity is true
        TextView screen_density_label = ( TextView ) findViewById( R.id.screen_density_label );
        ImageView screen_density_image = ( ImageView ) findViewById( R.id.screen_density_image );
        
        boolean show_screen_density_debugging_data = getResources().getBoolean( R.bool.display_screen_density_in_about_activity );
        if ( show_screen_density_debugging_data )
        {
            screen_density_label.setVisibility( View.VISIBLE );
            screen_density_image.setVisibility( View.VISIBLE );
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only the five standard buckets are named; any other densityDpi, such as 420 or 560,
            // falls to the default label.
            String density_folder_name = "";
            switch( metrics.densityDpi )
            {
                case DisplayMetrics.DENSITY_MEDIUM:
                    density_folder_name = "Medium, default (MDPI density folder)";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    density_folder_name = "High (HDPI density folder)";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    density_folder_name = "Extra high (XHDPI density folder)";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    density_folder_name = "Extra extra high (XXHDPI density folder)";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    density_folder_name = "Extra extra extra high (XXXHDPI density folder)";
                    break;
                default:
                    density_folder_name = "Unknown density folder)";
                    break;
            }
            LinearLayout about_linearlayout = ( LinearLayout ) findViewById( R.id.about_linear_layout );
            TextView textView_for_density_data = new TextView(this);
            textView_for_density_data.setPadding( 0, 0, 0, 10 );
            // Example: a 480 dpi screen gives "480 DPI, Extra extra high (XXHDPI density folder)".
            String text_to_set = metrics.densityDpi + " DPI, " + density_folder_name;
            textView_for_density_data.setText( text_to_set );
            // Inserted just before the last child of the layout, so the existing final view stays
            // at the bottom.
            about_linearlayout.addView( textView_for_density_data, about_linearlayout.getChildCount() - 1 );
        }
        else
        {
            screen_density_label.setVisibility( View.GONE );
            screen_density_image.setVisibility( View.GONE );
        }
    }

    //Set up the @{link ActionBar} if it is available.
    private void setupActionBar()
    {
    	ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
            actionBar.setDisplayHomeAsUpEnabled( true );    // Show the Up button so that user can navigate back by clicking it (like the Back button).
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) 
    {
        getMenuInflater().inflate( R.menu.about, menu );
        return true;
    }

    @Override      //  CALLED BY ANDROID - NO NEED TO CALL.
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean return_value = true;
        int itemId = item.getItemId();
        if ( itemId == android.R.id.home )                      //Up button
        {
            // Finishes this activity and returns to the parent activity declared for it in the
            // manifest.
            NavUtils.navigateUpFromSameTask( this );             // This ID represents the Home or Up button. In the case of this
                                                                // activity, the Up button is shown.
        }
        else
        if ( itemId == R.id.action_settings )
        {
            Intent intent = new Intent( this, SettingsActivity.class );
            // If SettingsActivity is already in this task, the activities above it are cleared
            // instead of stacking another copy on top.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );
        }
        else
        {
          // Items not handled here go to the superclass, and its result is returned instead of
          // true.
          return_value = super.onOptionsItemSelected( item );
        }
        return return_value;
    }
}
