package com.prilanix.ledflashlight;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

// AppRater with URL scheme handling for Amazon Appstore (Amazon devices)
public final class AppRater 
{
	private final static String AMAZON_MARKET_PUBLISHER_PAGE_BASE_URL_STRING = "amzn://apps/android?showAll=1&p=";	//uriString paths which open developer's page in Amazon Appstore
    private final static String AMAZON_MARKET_WEB_PUBLISHER_PAGE_BASE_URL_STRING = "http://www.amazon.com/gp/mas/dl/android?showAll=1&p=";	//  for Amazon Appstore (for using by Amazon devices)
    private final static String GOOGLE_MARKET_PUBLISHER_PAGE_BASE_URL_STRING = "market://search?q=pub:";   //uriString paths which open developer's apps in Google Play Store
    private final static String GOOGLE_MARKET_WEB_PUBLISHER_PAGE_BASE_URL_STRING = "https://play.google.com/store/search?q=pub:";
	
	/**
	 * Amazon devices report "Amazon" as Build.MANUFACTURER, and the match ignores case. Every
	 * store URI builder below switches to the Amazon Appstore scheme when this is true.
	 */
	protected static boolean isAmazonDevice() 
	{
		return Build.MANUFACTURER.equalsIgnoreCase( "Amazon" );    // To check for an Amazon device, check MANUFACTURER
	}


    /**
     * Call once per app launch. Loads the dialog texts and thresholds from resources into the
     * static fields, counts the launch, stamps the first-launch time if absent, and shows the rate
     * dialog when both thresholds are met. Returns null after an earlier "No, thanks" or while the
     * thresholds are not reached.
     */
    public static Dialog app_launched( Context mContext )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( "apprater", Context.MODE_PRIVATE );
        Dialog dialog = null;
        // Once opted out, launches are no longer counted and resources are not loaded, so
        // isInitialized keeps its previous value.
        if ( prefs.getBoolean( "dontshowagain", false ) ) 
        { 
        	return dialog; //if dont_show_box_checked then just return, dialog is null
        }
        APP_PNAME = mContext.getApplicationContext().getPackageName();
        Resources res = mContext.getApplicationContext().getResources();
        APP_TITLE = res.getString(R.string.app_name);
        DAYS_UNTIL_PROMPT = res.getInteger( R.integer.days_until_prompt_to_rate_app );
        LAUNCHES_UNTIL_PROMPT = res.getInteger( R.integer.launches_until_prompt_to_rate_app );
        
        RATE_LONG = res.getString( R.string.rate_phrase_long );            
        
        APP_FEEDBACK_URL = res.getString( R.string.app_project_feedback_url );
        if ( APP_FEEDBACK_URL != null )
        	APP_FEEDBACK_URL = Uri.parse( APP_FEEDBACK_URL ).toString();
        
        RATE = res.getString( R.string.rate );
        try
        {
            // The rate_message resource receives two arguments in this order: the feedback URL,
            // then the app title.
            RATE_MESSAGE = String.format( res.getString( R.string.rate_message ), APP_FEEDBACK_URL, APP_TITLE );	
        }
        catch( Exception e )                                                    // If the "rate_message" string has incorrect % usage  ->  default this
        {
            // A bad format specifier or argument mismatch in the resource falls back to this fixed
            // English text.
            RATE_MESSAGE = "If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!";
        }
        
        RATE_BUTTON_REMIND_ME_LATER_TEXT = res.getString( R.string.rate_button_remind_me_later );
        RATE_BUTTON_NO_THANKS_TEXT = res.getString( R.string.rate_button_no_thanks );
                
        SharedPreferences.Editor editor = prefs.edit();
                
        // Increment launch counter
        long launch_count = prefs.getLong( "launch_count", 0 ) + 1;
        // Counted on every launch that is not opted out; the dialog buttons and cancel reset it to
        // 0, so the next prompt needs LAUNCHES_UNTIL_PROMPT more launches.
        editor.putLong( "launch_count", launch_count );

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong( "date_firstlaunch", 0 );
        // 0 means the key was never stored, so the first-launch time is written only once and
        // never updated afterwards.
        if ( date_firstLaunch == 0 )
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong( "date_firstlaunch", date_firstLaunch );
        }

        // Wait at least n days before opening
        if ( launch_count >= LAUNCHES_UNTIL_PROMPT )            
        {
            // Both conditions must hold. Example: with DAYS_UNTIL_PROMPT = 3, the threshold is 3 *
            // 86,400,000 = 259,200,000 ms after the first launch.
            if ( System.currentTimeMillis() >= date_firstLaunch + ( DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000 ) )    // *1000 to transform seconds to milliseconds
            {
            	// Set before the call because showRateDialog returns null while isInitialized is
            	// false.
            	isInitialized = true;
                dialog = showRateDialog( mContext, editor );
            }
        }
        
        // Committed after showRateDialog so the new count and first-launch time are saved whether
        // or not the dialog opened; the dialog's buttons reuse this same editor.
        editor.commit();
        
        // Nothing sets this back to false, so later direct calls to showRateDialog use the loaded
        // texts.
        isInitialized = true;   // When AppRater is initialized, meaning we have all the values in the variables, we can start showing rate dialog if needed
        
        return dialog;
    }

    
    //This is the dialog for user to choose what they want to do. It is triggered based on launch count and first launch date of the app
    public static Dialog showRateDialog( final Context c, final SharedPreferences.Editor editor )
    {
        if ( isInitialized == false )                 // If AppRater is not initialized (meaning all values from resource file are not loaded)
            return null;                                //  -> Can't start showing rate dialog, because values not loaded in yet

        final Dialog dialog = new Dialog( c );        // "dialog" is final so the button listeners know what dialog to dismiss
        dialog.setTitle( RATE_LONG );
        LinearLayout ll = new LinearLayout( c );
        ll.setPadding( 20, 20, 20, 20 );
        ll.setOrientation( LinearLayout.VERTICAL );          // Vertical placement (so has buttons "Rate X", "Remind me later", "No, thanks")
        ll.setGravity( Gravity.BOTTOM );
        
        TextView tv = new TextView( c );

        tv.setMovementMethod( LinkMovementMethod.getInstance() );   // To make href-link work in TextView
        
        // RATE_MESSAGE is parsed as HTML, so a link to the feedback URL in the resource becomes
        // clickable through the movement method above.
        tv.setText( Html.fromHtml( RATE_MESSAGE ) );
        tv.setPadding( 15, 5, 15, 10 );
        ll.addView(tv);
        
        Button b1 = new Button( c );        // "Rate (app name)"  -  opens the app in the app store
        b1.setText( RATE + " " + APP_TITLE );
        b1.setOnClickListener( new View.OnClickListener() 
        {
            @Override
            public void onClick( View v ) 
            {
            	AppRater.rateThisApp( c );
            	// Rating resets only the launch counter and does not set dontshowagain, so the
            	// dialog can reappear after enough further launches.
            	editor.putLong( "launch_count", 0 ).commit();
                dialog.dismiss();       // Close the rate dialog
                PreferenceControl.setUserHasClickedRate( c, true );      // True  ->  User has clicked "Rate <app name> "
            }
        });
        ll.addView( b1 );

        Button b2 = new Button( c );      // "Remind me later"  
        b2.setText( RATE_BUTTON_REMIND_ME_LATER_TEXT );
        b2.setOnClickListener( new View.OnClickListener() 
        {
            @Override
            public void onClick( View v ) 
            {
                // The first-launch date is left untouched, so after a reset the day condition is
                // already met and only the launch count delays the next prompt.
                editor.putLong( "launch_count", 0 ).commit();
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button( c );      // "No, thanks"
        b3.setText( RATE_BUTTON_NO_THANKS_TEXT );
        b3.setOnClickListener( new View.OnClickListener() 
        {
            @Override
            public void onClick( View v ) 
            {
                if ( editor != null )
                {
                    // This is the only path that sets dontshowagain, which makes app_launched
                    // return null on every later launch.
                    editor.putBoolean( "dontshowagain", true );
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView( b3 );

        dialog.setContentView( ll );
        // Cancelling the dialog, for example with Back, is treated like "Remind me later".
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel( DialogInterface dialog ) 
            {
                editor.putLong( "launch_count", 0 ).commit();
                dialog.dismiss();
            }
        });
            
        // Shown through the main looper so this method can be called from any thread; the returned
        // dialog may not be visible yet when this returns.
        Handler h = new Handler( Looper.getMainLooper() );
        h.post( new Runnable()
        {
            @Override
            public void run() 
            {
                dialog.show();            // Finally show the dialog that you can accept rating, not rate, etc.
            }
        });

        return dialog;
    }
        
    
    private final static String GOOGLE_MARKET_APP_BASE_URL_STRING = "market://details?id=";     // uriString paths which open app installation page in Google Play Store
    private final static String GOOGLE_MARKET_WEB_BASE_URL_STRING = "http://play.google.com/store/apps/details?id=";    // when no app handles market://details?id=
    private final static String AMAZON_MARKET_APP_BASE_URL_STRING = "amzn://apps/android?p=";       // (for using by Amazon devices)
    private final static String AMAZON_MARKET_WEB_BASE_URL_STRING = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * Placeholders until app_launched overwrites them; isInitialized keeps showRateDialog from
     * displaying these.
     */
    private static String APP_PNAME = "INITIALIZE IN app_launched";
    private static String APP_TITLE = "INITIALIZE IN app_launched";
    private static String RATE = "INITIALIZE IN app_launched";
    private static String RATE_LONG = "INITIALIZE IN app_launched";
    private static String RATE_MESSAGE = "INITIALIZE IN app_launched";
    private static String APP_FEEDBACK_URL = "INITIALIZE IN app_launched";
    private static String RATE_BUTTON_REMIND_ME_LATER_TEXT = "INITIALIZE IN app_launched";
    private static String RATE_BUTTON_NO_THANKS_TEXT = "INITIALIZE IN app_launched";
    /**
     * Defaults only; app_launched replaces both from integer resources before they are compared.
     */
    private static int DAYS_UNTIL_PROMPT = 0;        // How many days to pass before displaying the rate dialog
    private static int LAUNCHES_UNTIL_PROMPT = 2;   // How many times the app must be launched to display the rate dialog
    private static boolean isInitialized = false;       // If values loaded in from resource file = initialized (or not initialized) 

    
    //For Google Play Store, or Amazon Appstore on Amazon devices
    protected static String getMarketPublisherURIString( String app_PACKAGENAME, String publisherName  )
    {
        // Google Play searches by publisher name, while the Amazon link is built from the app
        // package name and ignores publisherName.
        String URIString = GOOGLE_MARKET_PUBLISHER_PAGE_BASE_URL_STRING + publisherName;
        if ( isAmazonDevice() )
        {
        	URIString = AMAZON_MARKET_PUBLISHER_PAGE_BASE_URL_STRING + app_PACKAGENAME;
        }
        return URIString;
    }

    //For Google Play Store, or Amazon Appstore on Amazon devices
    protected static String getMarketPublisherURIStringWEB( String app_PACKAGENAME, String publisherName  )
    {
        String URIString = GOOGLE_MARKET_WEB_PUBLISHER_PAGE_BASE_URL_STRING + publisherName;
        if ( isAmazonDevice() )
        {
            URIString = AMAZON_MARKET_WEB_PUBLISHER_PAGE_BASE_URL_STRING + app_PACKAGENAME;
        }
        return URIString;
    }

    protected static String getMarketURIString( Context c )
    {
    	// Both overloads build the same store link; this one takes the package name from the
    	// application context.
    	String app_PACKAGENAME = c.getApplicationContext().getPackageName();
    	
        String URIString = GOOGLE_MARKET_APP_BASE_URL_STRING + app_PACKAGENAME;
        if ( isAmazonDevice() )
        {
            URIString = AMAZON_MARKET_APP_BASE_URL_STRING + app_PACKAGENAME;
        }
        return URIString;
    }
    
    protected static String getMarketURIString( String app_PACKAGENAME )
    {
        String URIString = GOOGLE_MARKET_APP_BASE_URL_STRING + app_PACKAGENAME;
        if ( isAmazonDevice() )
        {
            URIString = AMAZON_MARKET_APP_BASE_URL_STRING + app_PACKAGENAME;
        }
        return URIString;
    }

    protected static String getMarketURIStringWEB( Context c  )
    {
        String app_PACKAGENAME = c.getApplicationContext().getPackageName();
    	
        String URIString = GOOGLE_MARKET_WEB_BASE_URL_STRING + app_PACKAGENAME;
        if ( isAmazonDevice() )
        {
            URIString = AMAZON_MARKET_WEB_BASE_URL_STRING + app_PACKAGENAME;
        }
        return URIString;
    }
    
    protected static String getMarketURIStringWEB( String app_PACKAGENAME )
    {
        String URIString = GOOGLE_MARKET_WEB_BASE_URL_STRING + app_PACKAGENAME;
        if ( isAmazonDevice() )
        {
            URIString = AMAZON_MARKET_WEB_BASE_URL_STRING + app_PACKAGENAME;
        }
        return URIString;
    }
    
    
    //Open in inApp store another app
    public static boolean goToAppInAppStore( Context c, String app_PACKAGENAME )
    {
    	// Tries the store app's URI first, then the store web page; a Toast is shown and false
    	// returned only when both fail.
    	boolean success = true;
    	String URIString = getMarketURIString( app_PACKAGENAME );
        Uri uri_market = Uri.parse( URIString );
        Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri_market );
        try
        {  // Open app directly in the app store client 
            c.startActivity( goToMarket );
        }
        catch ( ActivityNotFoundException e )
        {
            URIString = getMarketURIStringWEB( app_PACKAGENAME );
            try
            {
                Intent rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( URIString ) );               // Web URL of the app store page
                // NEW_TASK lets the browser start even when c is not an Activity context.
                rateIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                c.startActivity( rateIntent );
            } 
            catch ( Exception e2 )
            {     // if fails, can't go to store, just inform the user
            	final Context c2 = c;           // Needed for Handler -thread not to complain error: "cannot refer to a non-final variable"
                // The Toast is posted to the main looper so it also works when called from a
                // background thread.
                Handler h = new Handler( Looper.getMainLooper() );
                h.post( new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        Toast.makeText( c2.getApplicationContext(), "Couldn't open the App Store -link.", Toast.LENGTH_LONG ).show();     
                    }
                });                
                success = false;
            }
        }
        return success;	// true if all went ok
    }


    //Opens publisher page in inApp store, in specified publisher name and app package name
    public static boolean goToPublisherPageInAppStore( Activity context, String app_PACKAGENAME, String publisher_NAME )
    {
    	final Activity context2 = context;      // Needed for Handler-thread not to complain error: "cannot refer to a non-final variable"
    	boolean success = true;                 // Will be true, if there is no error in app store contact

    	String URIString = getMarketPublisherURIString( app_PACKAGENAME, publisher_NAME );       // Opens marketplace page which is preloaded with the publisher's list of apps to choose from
        Uri uri_market = Uri.parse( URIString );
        Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri_market );
        try
        {  // Open directly in the app store client 
            context.startActivity( goToMarket );
        }
        catch ( ActivityNotFoundException e )
        {
            URIString = getMarketPublisherURIStringWEB( app_PACKAGENAME, publisher_NAME );      // Web page listing the apps by the same publisher
            try
            {
                Intent goToMarketWeb = new Intent( Intent.ACTION_VIEW, Uri.parse( URIString ) );
                goToMarketWeb.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( goToMarketWeb );
            } 
            catch ( Exception e2 )
            {     // if fails, can't show other apps by the publisher, just inform the user
                Handler h = new Handler( Looper.getMainLooper() );
                h.post( new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        Toast.makeText( context2.getApplicationContext(), "Couldn't open the App Store -link.", Toast.LENGTH_LONG ).show();     
                    }
                });                
                success = false;
            }
        }
        return success;	// true, if all went OK
    }
    

    public static boolean rateThisApp ( Context c ) 
    {
    	boolean success = true;
    	
    	// Uses this app's own package name, so the store opens at this app's page for rating.
    	String URIString = getMarketURIString( c.getApplicationContext() );
        Uri uri_market = Uri.parse( URIString );
        Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri_market );
        try
        {  // open directly in the app store client 
            c.startActivity( goToMarket );
        }
        catch ( ActivityNotFoundException e )
        {
            URIString = getMarketURIStringWEB( c.getApplicationContext() );
            try
            {
                Intent rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( URIString ) );               // Web URL of the app store page
                rateIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                c.startActivity( rateIntent );
            } 
            catch ( Exception e2 )
            {     // if fails, can't go to store, just inform the user
            	final Context c2 = c;           // Needed for Handler -thread not to complain error: "cannot refer to a non-final variable"
                Handler h = new Handler( Looper.getMainLooper() );
                h.post( new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        Toast.makeText( c2.getApplicationContext(), "Couldn't open the App Store -link.", Toast.LENGTH_LONG ).show();     
                    }
                });
                success = false;    // store link could not be opened
            }
        }
        return success;	// true, if all went OK
    }
}
