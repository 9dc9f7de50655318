/*
 * Map screen that shows an AdOverlay around the device's last known position, a banner view, and
 * an options menu for preferences and an about dialog. While visible it binds to
 * WeatherDataFetcher and keeps the remote interface in mWeatherDataService until onStop unbinds.
 * onCreate builds the overlay once. Each onResume re-creates the banner, rebinds, reapplies the
 * satellite preference and zoom, and re-attaches the overlay. Focusing an overlay item opens a
 * dialog with its name.
 */
package fr.melronor.meteolocale;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mobfox.sdk.MobFoxView;

public class LocationView extends MapActivity implements ItemizedOverlay.OnFocusChangeListener, ServiceConnection {

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so any use must check
	 * it first.
	 */
	WeatherDataFetcherInterface mWeatherDataService;
	
    private MapView map;
    private MobFoxView mAdView;
    
    private static final String MobFoxPublisherId = "YOUR_MOBFOX_PUBLISHER_ID";
    
    /**
     * Menu ids offset from Menu.FIRST; onOptionsItemSelected switches on them.
     */
    static final int MENU_PREF  = Menu.FIRST + 0;
    static final int MENU_ABOUT = Menu.FIRST + 1;

    private ProgressBar progressBar;
    private AdOverlay   mOverlay;
    /**
     * Last known position from the network provider, else from GPS; it stays null when neither has
     * one and is handed as-is to the overlay.
     */
    private Location    mRefLoc;

    
    @Override
    protected boolean isRouteDisplayed() {
        return (false);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Title removal has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.locationfinder);

        map = (MapView) findViewById(R.id.mapview);
        progressBar = (ProgressBar) findViewById(R.id.AdOverlayProgressBar);
        
        LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mRefLoc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(mRefLoc == null) {
        	mRefLoc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        mOverlay = new AdOverlay(this, map, progressBar, mRefLoc);
        
        mOverlay.setOnFocusChangeListener(this);

    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	Log.d("LocationView", "onRestart");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Log.d("LocationView", "onStop");
    	mOverlay.onStop();
       	// Pairs with the bindService call made in onResume.
       	unbindService( this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
        if( mAdView != null )
         mAdView.pause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        /* Ads */
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad);
        // Banner slot fixed at 320 × 52, in pixels, which is how RelativeLayout.LayoutParams takes
        // them.
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(320, 52);

        // The banner of an earlier resume gives its place to the new one.
        if (mAdView != null)
            adLayout.removeView(mAdView);
        mAdView = new MobFoxView(this, MobFoxPublisherId, true, true);
        adLayout.addView(mAdView, adLayoutParams);

        Log.d("LocationView", "onResume");
        
    	// Start service that fetches weather
        Intent service = new Intent();
        service.setClass(this, WeatherDataFetcher.class);
    	// BIND_AUTO_CREATE starts the service if needed; the interface arrives later in
    	// onServiceConnected, not on return from this call.
    	bindService(service, this, Context.BIND_AUTO_CREATE);
    
    	// Render Map
        map.setBuiltInZoomControls(true);

        // Handle menu preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bDisplaySatellite = prefs.getBoolean("checkbox_sateliteview", false);
        map.setSatellite(bDisplaySatellite);
        
        // Zoom is reset to 6 on every resume, so a zoom chosen by the user does not survive
        // leaving the screen.
        map.getController().setZoom(6);

        // Clearing first keeps the overlay from being added once more on every resume.
        map.getOverlays().clear();

        map.getOverlays().add(mOverlay);
        map.displayZoomControls(true);

        mOverlay.initPosition(map);
    }

    public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
        // A cleared focus has no airport to show.
        if (newFocus == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The cast requires every focused item to be an AdOverlayItem.
        builder.setMessage("Item focus changed : " + ((AdOverlayItem)newFocus).getAdName())
               .setCancelable(false)
               .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
     }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_PREF, 0, R.string.Menu_Pref).setIcon(R.drawable.kservices);
		menu.add(0, MENU_ABOUT, 0, R.string.Menu_About).setIcon(R.drawable.info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning false for unknown ids lets the framework handle the item its default way.
		boolean bRet = true;
		switch (item.getItemId())
		{
		case MENU_PREF:
			onMenuPref();
			break;
		case MENU_ABOUT:
			onMenuAbout();
			break;
		default:
			bRet = false;
		}
		return bRet;
	}
    private void onMenuPref()
	{
		// Display Preference Activity
		Intent prefIntent = new Intent();
		prefIntent.setClass(this, PrefActivity.class);
		// startActivity returns at once, so the satellite flag read next is still the stored one;
		// a change made on the preference screen is applied by onResume when the user comes back.
		startActivity(prefIntent);

		// Reload map display setting.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bDisplaySatellite = prefs.getBoolean("checkbox_sateliteview", false);
        map.setSatellite(bDisplaySatellite);

	}
    
    private void onMenuAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.MenuAbout_desc))
				.setCancelable(false).setPositiveButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
    public void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.  We are communicating with our
      // service through an IDL interface, so get a client-side
      // representation of that from the raw service object.
        mWeatherDataService = WeatherDataFetcherInterface.Stub.asInterface(service);
        Log.i("LocationView", "Service connected");
    }

    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mWeatherDataService = null;
      Log.i("LocationView", "Service disconnected");
    }    
}
