/*
 * Shows the world map and wires its two zoom buttons and an options menu to it. The zoom buttons
 * act on the map view's drawing thread. The menu opens the preferences screen or shows an about
 * box.
 */
package fr.melronor.meteolocale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

// world view
public class WorldViewActivity extends Activity 
{
	// Menu branch
    final static int MENU_PREF = 1;
    final static int MENU_ABOUT = 2;
    
	WorldSurfaceView mWorldView;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        menu.add(0, MENU_PREF, 0, R.string.Menu_Pref).setIcon(R.drawable.kservices);
        menu.add(0, MENU_ABOUT, 0, R.string.Menu_About).setIcon(R.drawable.info);
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those given in onCreateOptionsMenu; returning false for any other id
        // leaves the item unhandled.
        switch (item.getItemId()) {
        case MENU_PREF:
            onMenuPref();
            return true;
        case MENU_ABOUT:
        	onMenuAbout();
        	return true;
        }
        return false;
    }

    private void onMenuPref()
    {
    	Intent prefIntent = new Intent();
    	prefIntent.setClass(this, PrefActivity.class);
    	startActivity(prefIntent); 
    }
    
    private void onMenuAbout()
    {
        // setCancelable(false) means the back key cannot close the dialog; only the Close button
        // dismisses it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Local Weather\n" +
        		"-------------------\n"+
        		"Copyright Example Soft 2010\n\n" +
        		"Please contact support@mail.example " +
        		"for any question/bug repport.\n" +
        		"Weather data retreived from internet using " +
        		"USA's NationalWeatherService.\n" +
        		"Data is updated every half hour and is based on observations " +
        		"from over 4000 airports.\n\n")
               .setCancelable(false)
               .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The platform requires window features to be requested before setContentView, so this
        // call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.worldview);
        mWorldView = (WorldSurfaceView)findViewById(R.id.WorldView);
        // hook up zoom buttons
        ((Button)findViewById(R.id.ZoomIn)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) 
	        {
	        	// The thread is fetched on every click rather than cached, because the view
	        	// replaces its drawing thread with a new one when its surface is recreated. zoomIn
	        	// does nothing at the top zoom level and otherwise recomputes the visible spans.
	        	mWorldView.getThread().zoomIn();
	        }
        });	
        ((Button)findViewById(R.id.ZoomOut)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) 
	        {
	        	// zoomOut does nothing at the lowest zoom level, so repeated clicks stop there.
	        	mWorldView.getThread().zoomOut();
	        }
        });	
        
    }
}
