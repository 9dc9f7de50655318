/*
 * Configuration screen for the weather widget: it loads the stored widget view parameters into a
 * WorldSurfaceView preview, lets the user zoom the preview and pick a row count with a seek bar,
 * and on OK writes the chosen center, zoom and source count back through AdDatabaseLoader. OK then
 * applies the widget layout, returns RESULT_OK with the widget id and schedules a forced redraw,
 * while Cancel, back or a missing database leave the result as RESULT_CANCELED. The database check
 * and screen setup run in onResume, so they repeat each time the activity returns to the front.
 */
package fr.melronor.meteolocale;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.SeekBar;

public class WidgetConfigActivity extends Activity {
	private static final String TAG = "WidgetConfigActivity";
	/**
	 * Both views are set only after onResume has found the database; the button handlers rely on
	 * that.
	 */
	private WorldSurfaceView mWorldView;
	private SeekBar mSeekBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, which here happens later in onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	@Override
	protected void onResume() {
		super.onResume();

		final AdDatabaseLoader adLoader = new AdDatabaseLoader(getAssets(),this);
		
		// With no database the layout is never set, so only the dialog shows and Close ends the
		// activity as canceled.
		if (!AdDatabaseLoader.dbExists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Database isn't ready.\nPlease start main application to initialize database first")
			.setCancelable(false)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					WidgetConfigActivity.this.setResult(RESULT_CANCELED, null);
					WidgetConfigActivity.this.finish();
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			setContentView(R.layout.widgetconfig);


			mWorldView = (WorldSurfaceView) findViewById(R.id.WidgetImage);
			mSeekBar = (SeekBar) findViewById(R.id.WidgetConfigNbIcones);
			
			// Set early so that leaving by back or Cancel reports a cancel, which tells the widget
			// host the configuration was not completed.
			this.setResult(RESULT_CANCELED, null);
	
			mWorldView.setZoomLevel(Integer.parseInt(adLoader.getParameter("WIDGET_ZOOM_LEVEL")));
			int canvasWidth = Integer.parseInt(adLoader.getParameter("WIDGET_CANVAS_WIDTH")); 
			// Integer division: a stored width of 292 gives (292+2)/56 = 5.
			mWorldView.setWidgetSize((canvasWidth+2)/56);
			mWorldView.setCenterLong(Double.parseDouble(adLoader.getParameter("WIDGET_CENTER_LONG")));
			mWorldView.setCenterLat(Double.parseDouble(adLoader.getParameter("WIDGET_CENTER_LAT")));
			// The stored count is the square of the row count; the root is truncated, so 16 gives
			// 4 and 10 gives 3.
			int nbRows = (int)Math.sqrt(Integer.parseInt(adLoader.getParameter("WIDGET_NB_SOURCES")));
			mWorldView.setNbRow(nbRows);
			// The seek bar starts at the stored row count, which OK writes back as it is.
			mSeekBar.setProgress(nbRows);
			
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}				
				public void onStartTrackingTouch(SeekBar seekBar) {
				}				
				// Only the preview follows the bar; nothing is stored until OK.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mWorldView.setNbRow(progress);
				}
			});
			
			((Button)this.findViewById(R.id.ButtonOk)).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doButtonOkClicked();
				}
			});

			((Button)this.findViewById(R.id.ButtonCancel)).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doButtonCancelClicked();
				}
			});

			((ImageButton)this.findViewById(R.id.WidgetConfigZoomOutButton)).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doButtonZoomOutClicked();
				}
			});
			
			((ImageButton)this.findViewById(R.id.WidgetConfigZoomInButton)).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doButtonZoomInClicked();
				}
			});

		}
	}

	protected void doButtonSizeDownClicked() {
		mWorldView.sizeDown();
	}

	protected void doButtonSizeUpClicked() {
		mWorldView.sizeUp();
	}

	protected void doButtonZoomInClicked() {
		// Zoom goes through the preview's thread, whose zoom level OK later reads back.
		mWorldView.getThread().zoomIn();
	}

	protected void doButtonZoomOutClicked() {
		mWorldView.getThread().zoomOut();
	}

	protected void doButtonCancelClicked() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	protected void doButtonOkClicked() {
		// Builds its own loader, as the one from onResume is local to that method.
		AdDatabaseLoader adLoader = new AdDatabaseLoader(this.getAssets(),this);
		adLoader.setParameter("WIDGET_CENTER_LAT", Double.toString(mWorldView.getThread().getMapCenter().getLatitude()));
		adLoader.setParameter("WIDGET_CENTER_LONG", Double.toString(mWorldView.getThread().getMapCenter().getLongitude()));

		// Stores the square of the bar's position, so a bar at 3 saves 9 sources and the next
		// onResume reads it back as 3 rows.
		adLoader.setParameter("WIDGET_NB_SOURCES", Integer.toString(mSeekBar.getProgress()*mSeekBar.getProgress()));
		adLoader.setParameter("WIDGET_ZOOM_LEVEL", Integer.toString(mWorldView.getThread().getZoomLevel()));

		int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras the id falls back to 1; with extras lacking the key it stays
		// INVALID_APPWIDGET_ID.
		if (extras != null) {

			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);    
		}

		else appWidgetId = 1;

		// apply the widget layout to the configured widget
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.widget);
		// Pushes the bare widget layout now; its contents come with the forced update scheduled
		// below.
		appWidgetManager.updateAppWidget(appWidgetId, views);	
		Log.d(TAG, "doButtonOkClicked.... initiated widget layout");

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The host keeps the widget only when the result is RESULT_OK carrying its id.
		setResult(RESULT_OK, resultValue);

    	Intent alarmIntent = new Intent();
    	alarmIntent.setClass(this, LocalWeatherWidgetProvider.class);
    	alarmIntent.setAction(LocalWeatherWidgetProvider.ACTION_FORCEUPDATE);
    	
	       AlarmManager mgr=(AlarmManager) this.getSystemService(ALARM_SERVICE);
	       PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
	       // Same alarm as the service's forceWidgetUpdate but 500 ms ahead, after the parameters
	       // above are saved; an equal PendingIntent replaces any alarm still pending.
	       mgr.set(AlarmManager.RTC, System.currentTimeMillis()+500, pi);		

		Log.d(TAG, "doButtonOkClicked finished its work.... calling finish()");
		finish();
		Log.d(TAG, "doButtonOkCliecked. finish() called");

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
