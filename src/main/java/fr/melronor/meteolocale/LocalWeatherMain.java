/*
 * Shows current weather reports for airports in a tabbed screen, picked by autocomplete search,
 * from bookmarks or as the airports nearest the device's location fix. The activity binds to a
 * WeatherDataFetcher service in onResume and unbinds in onStop. It asks that service to refresh
 * stale reports and gets a callback that reloads the shown airports on the GUI thread. Data access
 * goes through an AdDatabaseLoader that exists only after databaseLoaded runs, which happens
 * either directly in onCreate or after a first-run import. The shared adList field holds the
 * airports on screen; every pick replaces it and then showWeatherData rebuilds one tab per
 * airport. An AdView banner is shown, and a MobFoxView replaces it when the first banner fails to
 * load.
 */
package fr.melronor.meteolocale;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.RequestException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalWeatherMain extends TabActivity implements LocationListener,
		ServiceConnection, DatabaseLoaderListener, AdListener {

	/**
	 * Bound service proxy, set in onServiceConnected and reset to null on disconnect; it is null
	 * until the first binding completes, so calls through it must tolerate that.
	 */
	WeatherDataFetcherInterface mWeatherDataService;

	/**
	 * Last location fix, null until onLocationChanged runs; distances, the aim marker and the
	 * nearby search all depend on it.
	 */
	private Location mLocation;
	private String mSearchCodeICAO;
	/**
	 * Status helper created in onCreate and used by nearly every method afterwards, so those
	 * methods rely on onCreate having run first.
	 */
	private Status mStatus = null;
	private AutoCompleteTextView mAutoCompleteTextView;
	/**
	 * Created in onCreate on the GUI thread, so runnables posted to it by the service callback run
	 * on that thread.
	 */
	private Handler mGUIHandler;
	/**
	 * Airports currently displayed, one tab each; each selection path assigns a new list rather
	 * than mutating the old one, and onResume redisplays it when non-null.
	 */
	private List<Ad> adList;

	static final String ADMOBAPIKey = "YOUR_ADMOB_PUBLISHER_ID";
	private AdDatabaseLoader mLoader;

	private MobFoxView mobfoxAdView;

	private static final String MobFoxPublisherId = "YOUR_MOBFOX_PUBLISHER_ID";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids given here are the ones matched in onOptionsItemSelected; returning true makes
		// the menu visible.
		menu.add(0, MENU_PREF, 0, R.string.Menu_Pref).setIcon(
				R.drawable.kservices);
		menu.add(0, MENU_ABOUT, 0, R.string.Menu_About).setIcon(R.drawable.info);

		return (true);
	}

	static final int MENU_PREF = 1;
	static final int MENU_ABOUT = 2;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Unknown ids return false so the platform can handle them.
		switch (item.getItemId()) {
		case MENU_PREF:
			onMenuPref();
			break;
		case MENU_ABOUT:
			onMenuAbout();
			break;
		default:
			result = false;
		}

		return result;

	}

	private void onMenuPref() {
		Intent mIntent = new Intent();

		mIntent.setClass(this, PrefActivity.class);
		startActivity(mIntent);
	}

	private void onMenuAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.MenuAbout_desc)).setCancelable(false)
				.setPositiveButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAdMobAdView != null) {
			mAdMobAdView.stopLoading();
		}

		if (mobfoxAdView != null) {
			mobfoxAdView.pause();
		}

		if (mStatus != null) {
			mStatus.onPause();
		}

		LocationManager mgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		mgr.removeUpdates(this);
	}

	@Override
	public void onStop() {
		// Releases the binding made in onResume.
		unbindService(this);

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mobfoxAdView != null) {
			mobfoxAdView.resume();
		}

		Intent mIntent = new Intent();
		mIntent.setClass(this, WeatherDataFetcher.class);
		// BIND_AUTO_CREATE creates the service if needed. The binding is released by unbindService
		// in onStop.
		bindService(mIntent, this, Context.BIND_AUTO_CREATE);

		// Check location status and detailed provider availability
		LocationManager mgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// One Criteria object is reused: the accuracy is changed between the two getBestProvider
		// calls, so each call sees a different setting.
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		String fineProviderName = mgr.getBestProvider(c, true);
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		String coarseProviderName = mgr.getBestProvider(c, true);

		Resources res = this.getResources();

		// getBestProvider(c, true) returns only enabled providers. The coarse provider is
		// preferred over the fine one. A last known location is applied at once, so a fix can
		// exist before any new update arrives; without one, the provider is asked for updates.
		if (coarseProviderName != null) {
			mStatus.setShortMessage(res
					.getString(R.string.LocalWeatherMain_waitLoc)
					+ coarseProviderName);
			Location loc = mgr.getLastKnownLocation(coarseProviderName);
			if (loc != null) {
				this.onLocationChanged(loc);
			} else {
				mgr.requestLocationUpdates(coarseProviderName, 0, 0, this);
			}
		} else if (fineProviderName != null) {
			mStatus.setShortMessage(res
					.getString(R.string.LocalWeatherMain_waitLoc)
					+ fineProviderName);
			Location loc = mgr.getLastKnownLocation(fineProviderName);
			if (loc != null) {
				this.onLocationChanged(loc);
			} else {
				mgr.requestLocationUpdates(fineProviderName, 0, 0, this);
			}
		} else {
			mStatus.setShortMessage(res
					.getString(R.string.LocalWeatherMain_NoLocationProvider));
		}

		// Rebuilds the tabs for the airports picked before the pause.
		if (adList != null) {
			showWeatherData(adList);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main);
		TabHost mTabHost = this.getTabHost();
		// Initial tab holding the layout's Tab1 view; showWeatherData later clears all tabs and
		// replaces it.
		mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setIndicator("Source data",
						this.getResources().getDrawable(R.drawable.kservices))
				.setContent(R.id.Tab1));
		mTabHost.setCurrentTab(0);

		mStatus = new Status(this);
		mStatus.emptyStatus();
		mGUIHandler = new Handler();

		// When the database is missing, the import is started with the activity as listener;
		// otherwise databaseLoaded runs at once, so mLoader is set before the buttons below can
		// use it.
		if (!AdDatabaseLoader.dbExists()) {
			// First run, need to do import...
			AdDatabaseLoader.importData(mStatus, this, this);
		} else {
			this.databaseLoaded();
			this.showFreeVersionPopup();
		}

		((ImageButton) this.findViewById(R.id.SearchLocalButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						searchLocal();
					}
				});

		((ImageButton) this.findViewById(R.id.SearchMapButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showLocationFinderDialog();
					}
				});

		((ImageButton) this.findViewById(R.id.FavoritesButton))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showFavoritesDialog();
					}
				});
	}

	/**
	 * Lists bookmarked airports from the loader's cursor; a pick shows that single airport and
	 * requests a refresh if needed.
	 */
	protected void showFavoritesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final CursorAdapter favoritesAdapter = mLoader.getFavoritesAdapter();

		// Hands the cursor to the activity so it is deactivated and requeried with the activity
		// lifecycle.
		startManagingCursor(favoritesAdapter.getCursor());

		builder.setAdapter(favoritesAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						adList = new ArrayList<Ad>(1);
						// The adapter item at the clicked position is the cursor moved to that
						// row, whose _id column holds the airport code used by getAd.
						Cursor c = (Cursor) favoritesAdapter.getItem(which);
						Ad newAd = mLoader.getAd(c.getString(
								c.getColumnIndex("_id"))
								, mLocation);
						if (mLocation != null) {
							newAd.recalDistanceFromRef(mLocation);
						}
						adList.add(newAd);
						showWeatherData(adList);
						ensureWeatherUpdated();
						dialog.cancel();
					}
				});

		builder.setCancelable(true);
		builder.setIcon(R.drawable.bookmarkfolder);
		builder.setTitle("Bookmarked Airports ");
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showFreeVersionPopup() {
	}

	/**
	 * Creates the loader, sets up the banner, the autocomplete search and starts the fetcher
	 * service; every method that uses mLoader depends on this having run.
	 */
	public void databaseLoaded() {
		mLoader = new AdDatabaseLoader(this.getAssets(), this);

		// AdMob Ads setup
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);

		// Create the adView
		mAdMobAdView = new AdView(this, AdSize.BANNER, ADMOBAPIKey);
		adLayout.addView(mAdMobAdView);
		AdRequest adRequest = new AdRequest();
		mAdMobAdView.loadAd(adRequest);
		// The activity is the banner listener, so onFailedToReceiveAd switches to the fallback
		// banner.
		mAdMobAdView.setAdListener(this);
		// AdMob Ads setup done

		mLoader.clearMETARData();
		final CursorAdapter adapter = mLoader.getAdapter();
		mAutoCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.LocationACTextView);
		// The activity manages the suggestion cursor's lifecycle.
		startManagingCursor(adapter.getCursor());
		mAutoCompleteTextView.setAdapter(adapter);
		mAutoCompleteTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View selectedItem, int position, long id) {
						SQLiteCursor cursor = (SQLiteCursor) parent
								.getItemAtPosition(position);
						// The _id column of the chosen suggestion row is the airport code passed
						// to getAd.
						mSearchCodeICAO = cursor
								.getString(cursor
										.getColumnIndex("_id"));
						// Moves the cursor to the start of the text and hides the soft keyboard,
						// so the tabs below are visible.
						mAutoCompleteTextView.setSelection(0);
						InputMethodManager imgr = (InputMethodManager) LocalWeatherMain.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imgr.hideSoftInputFromWindow(
								mAutoCompleteTextView.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						// A one-element list replaces any previous selection, so the screen shows
						// only this airport.
						adList = new ArrayList<Ad>(1);
						Ad newAd = mLoader.getAd(mSearchCodeICAO,
								mLocation);
						if (mLocation != null) {
							newAd.recalDistanceFromRef(mLocation);
						}
						adList.add(newAd);
						showWeatherData(adList);
						ensureWeatherUpdated();
					}
				});
		mAutoCompleteTextView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View selectedItem, int position, long id) {
						// Keyboard or trackball selection only records the code; nothing is
						// displayed until an item is clicked.
						SQLiteCursor cursor = (SQLiteCursor) parent
								.getItemAtPosition(position);
						mSearchCodeICAO = cursor
								.getString(cursor
										.getColumnIndex("_id"));
					}

					public void onNothingSelected(AdapterView<?> parent) {
						mSearchCodeICAO = null;

					}
				});
		mAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text on click lets the user start a new search at once.
				mAutoCompleteTextView.setText("");
			}
		});

		// Finally, launch the fetcher service
		Intent mIntent = new Intent();
		mIntent.setClass(this, WeatherDataFetcher.class);
		// startService keeps the fetcher running independently of the binding that onResume makes
		// and onStop releases.
		startService(mIntent);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pausing then resuming restarts the fallback banner after the configuration change.
		if (mobfoxAdView != null) {
			mobfoxAdView.pause();
			mobfoxAdView.resume();
		}
	}

	protected void showLocationFinderDialog() {
		Intent mIntent = new Intent();

		mIntent.setClass(this, LocationView.class);
		startActivity(mIntent);
	}

	/**
	 * Stores the fix, reports it to the user and stops listening, so a single fix is kept until
	 * the next onResume requests another.
	 */
	public void onLocationChanged(Location location) {
		mLocation = location;
		mStatus.setShortMessage(getResources().getString(
				R.string.NotifyPositionFix));
		Toast.makeText(this, R.string.NotifyPositionFix, Toast.LENGTH_SHORT)
				.show();
		LocationManager mgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		mgr.removeUpdates(this); // Stop listening for location updates once we
									// got a fix
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	/**
	 * Without a fix the status dialog explains why nothing can be searched; with one, the loader's
	 * nearby airports become the displayed list and are checked for staleness.
	 */
	protected void searchLocal() {
		Resources res = getResources();

		if (mLocation == null) {
			mStatus.setShortMessage(res.getString(R.string.LocalWeatherMain_NoFix));
			mStatus.setLongMessage(res.getString(R.string.LocalWeatherMain_NoFixLong));
			mStatus.showDialog();
		} else {
			// getNearByAirports receives the current fix and the value 5.
			adList = mLoader.getNearByAirports(mLocation, 5);
			this.showWeatherData(adList);
			this.ensureWeatherUpdated();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Out-of-service and temporarily-unavailable providers get a message; AVAILABLE and any
		// other status leave the status empty.
		mStatus.emptyStatus();
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			mStatus.setShortMessage("Location provider " + provider
					+ " is out of service");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			mStatus.setShortMessage("Location provider " + provider
					+ " is temporarily unavailable");
			break;
		case LocationProvider.AVAILABLE:
		default:
			mStatus.emptyStatus();
		}
	}

	/**
	 * The parameter shadows the adList field; callers pass that field.
	 */
	public void showWeatherData(final List<Ad> adList) {
		mStatus.emptyStatus();
		// Tab Host Setup
		final TabHost mTabHost = this.getTabHost();
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		mTabHost.setVisibility(android.view.View.VISIBLE);

		// Tab setup
		for (int i = 0; i < adList.size(); i++) {
			Ad curAd = adList.get(i);
			String adName = curAd.getAdName();
			TabHost.TabSpec spec = mTabHost.newTabSpec(adName);
			spec.setIndicator(adName, curAd.getMetarIcon("M"));
			TabViewFactory fact = new TabViewFactory(
					adList.subList(i, i + 1), true, this);
			spec.setContent(fact);
			mTabHost.addTab(spec);
		}
	}

	/**
	 * Collects the codes of airports whose report is missing or stale, lists their names in the
	 * status long message and asks the service to fetch them; when nothing is stale the status is
	 * emptied and no request is sent.
	 */
	private void ensureWeatherUpdated() {
		List<String> updateList = new ArrayList<String>(adList.size());
		Iterator<Ad> i = adList.iterator();
		long now = System.currentTimeMillis();
		Resources res = getResources();

		mStatus.emptyStatus();
		mStatus.setLongMessage(res.getString(R.string.LocalWeatherMain_ensureUpdateLong1));
		mStatus.setShortMessage(res.getString(R.string.LocalWeatherMain_ensureUpdateShort));

		while (i.hasNext()) {
			Ad curAd = i.next();
			Ad.MetarInfo info = curAd.getMetarInfo();
			if (info == null) {
				// No data at all, need update for sure
				mStatus.appendLongMessage("\n - " + curAd.getAdName());
				updateList.add(curAd.getCodeId());
				continue;
			}
			if (info.metarObservationTime == null) {
				mStatus.appendLongMessage("\n - " + curAd.getAdName());
				updateList.add(curAd.getCodeId());
				continue;
			}
			// Reports older than 35 minutes (2,100,000 ms) are refreshed; an observation 40
			// minutes old is requested, one 20 minutes old is not.
			if (now - info.metarObservationTime.getTimeInMillis() > 35*60*1000) {
				mStatus.appendLongMessage("\n - " + curAd.getAdName());
				updateList.add(curAd.getCodeId());
			}
		}

		mStatus.appendLongMessage(res.getString(R.string.LocalWeatherMain_ensureUpdateLong2));

		if (updateList.size() > 0) {
			mStatus.showDialog();
			// On failure (a RemoteException, or the service not bound yet) the status dialog
			// already shown is left open and only a log entry is written.
			try {
				mWeatherDataService.ensureUpdated(updateList, mCallback);
			} catch (Exception e) {
				Log.d("LocalWeatherMain",
						"Got remote exception when querying for update");
				e.printStackTrace();
			}
		} else {
			mStatus.emptyStatus();
		}

	}

	/**
	 * Called by the service after an update, on a binder thread rather than the GUI thread.
	 */
	private WeatherDataFetcherCallback mCallback = new WeatherDataFetcherCallback.Stub() {

		@Override
		public void weatherUpdated() throws RemoteException {
			// Reload the displayed airports, then refresh the tabs, in the
			// GUI thread, where a pick of the user replaces adList too
			mGUIHandler.post(new Runnable() {
				public void run() {
					// Each airport is read again from the loader by code, so the tabs show the
					// newly stored reports; the new list then replaces adList.
					ArrayList<Ad> tmpList = new ArrayList<Ad>(adList.size());
					Iterator<Ad> i = adList.iterator();
					while (i.hasNext()) {
						Ad ad = i.next();
						tmpList.add(mLoader.getAd(ad.getCodeId(),
								mLocation));
					}
					adList = tmpList;

					showWeatherData(adList);
				}
			});
		}
	};

	/**
	 * Builds the content view of one airport tab: distance and bearing, bookmark buttons and the
	 * decoded or raw report.
	 */
	private class TabViewFactory implements TabHost.TabContentFactory {

		private List<Ad> mAdList;
		/**
		 * The only construction in this class passes true, selecting decoded fields over the raw
		 * report.
		 */
		private boolean mDecode;
		private Context mContext;

		public TabViewFactory(List<Ad> adList, boolean decode, Context ctx) {
			mAdList = adList;
			mDecode = decode;
			mContext = ctx;
		}

		public View createTabContent(String tag) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this.mContext);
			LayoutInflater inflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootView = inflater.inflate(R.layout.tabcontent, null);
			TextView rawTextView = (TextView) rootView
					.findViewById(R.id.TextMeteo);
			TextView weatherCondView = (TextView) rootView
					.findViewById(R.id.TextWeatherCond);
			TextView tempTextView = (TextView) rootView
					.findViewById(R.id.TextTemp);
			TextView windTextView = (TextView) rootView
					.findViewById(R.id.TextWind);
			TextView visiTextView = (TextView) rootView
					.findViewById(R.id.TextVisi);
			ImageView weatherCondImg = (ImageView) rootView
					.findViewById(R.id.IconWeatherCond);
			Button addFavButton = (Button) rootView
					.findViewById(R.id.AddFavButton);
			Button removeFavButton = (Button) rootView
					.findViewById(R.id.RemoveFavButton);
			TextView distTextView = (TextView) rootView
					.findViewById(R.id.TextDist);
			ImageView distImg = (ImageView) rootView.findViewById(R.id.IconDist);

			Resources res = this.mContext.getResources();
			Ad curAd = mAdList.get(0);
			// A 48x48 bitmap is drawn: the target background first, then the aim marker on top of
			// it.
			Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Background image
			Drawable target = res.getDrawable(R.drawable.target0_48);
			target.setBounds(0, 0, 48, 48);
			target.draw(canvas);
			// The distance display is on unless the checkbox_showDist preference is false; when
			// off, its views are removed from the layout.
			if (prefs.getBoolean("checkbox_showDist", true) == true) {
				// Index 0 receives the distance in metres and index 1 the initial bearing in
				// degrees from Location.distanceBetween.
				float[] result = new float[2];
				if (mLocation != null) {
					Location.distanceBetween(mLocation.getLatitude(),
							mLocation.getLongitude(), curAd.getGeoLat(),
							curAd.getGeoLong(), result);

					Drawable aim = res.getDrawable(R.drawable.target_aim);
					// Bearings from -180 to 0 are moved into 180 to 360; for example -90 becomes
					// 270.
					if (result[1] < 0) {
						result[1] = 360 + result[1];

					}
					// Aim offset from the center: log scale of the distance along the bearing
					int centerX = (int) (Math.log(result[0])
							* Math.sin(result[1] / 360.0 * 2 * Math.PI)) + 24;
					int centerY = 24 - (int) (Math.log(result[0])
							* Math.cos(result[1] / 360.0 * 2 * Math.PI));

					aim.setBounds(centerX - 16 / 2, centerY - 16 / 2, centerX
							+ 16 / 2, centerY + 16 / 2);
					aim.draw(canvas);
				}
				// Distance unit preference: sm divides metres by 1609, nm by 1852, anything else
				// by 1000; 10000 m shows as 6sm, 5nm or 10Km after truncation.
				String strDistUnit = prefs.getString("dist_unit", "km");
				String strDist = "";
				if (strDistUnit.equals("sm")) {
					strDist += " " + (int) (result[0] / 1609) + "sm\n";
				} else if (strDistUnit.equals("nm")) {
					strDist += " " + (int) (result[0] / 1852) + "nm\n";
				} else {
					strDist += " " + (int) (result[0] / 1000) + "Km\n";
				}
				distTextView.setText("Distance : " + strDist
						+ "direction : "
						+ Ad.directions[(((int) (result[1])) +22) % 360 / 45]);
				distImg.setImageBitmap(bitmap);
			} else {
				distTextView.setVisibility(android.view.View.GONE);
				distImg.setVisibility(android.view.View.GONE);
			}

			final String codeId = mAdList.get(0).getCodeId();

			// After bookmarking, the screen is rebuilt to show only this airport, so its buttons
			// reflect the new bookmark state.
			addFavButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					mLoader.addBookmark(codeId);
					adList = new ArrayList<Ad>(1);
					Ad newAd = mLoader.getAd(codeId,
							mLocation);
					if (mLocation != null) {
						newAd.recalDistanceFromRef(mLocation);
					}
					adList.add(newAd);
					showWeatherData(adList);
					ensureWeatherUpdated();
					Toast.makeText(LocalWeatherMain.this,
							R.string.NotifyBookmarkAdd, Toast.LENGTH_SHORT)
							.show();
				}
			});

			removeFavButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					mLoader.removeBookmark(codeId);
					adList = new ArrayList<Ad>(1);
					Ad newAd = mLoader.getAd(codeId,
							mLocation);
					if (mLocation != null) {
						newAd.recalDistanceFromRef(mLocation);
					}
					adList.add(newAd);
					showWeatherData(adList);
					ensureWeatherUpdated();
					Toast.makeText(LocalWeatherMain.this,
							R.string.NotifyBookmarkRemove, Toast.LENGTH_SHORT)
							.show();
				}
			});
			// INVISIBLE rather than GONE keeps both buttons' space in the layout, so only one of
			// them is shown at a time in the same place.
			if (mLoader.isBookmarked(codeId) == true) {
				addFavButton.setVisibility(android.view.View.INVISIBLE);
				removeFavButton.setVisibility(android.view.View.VISIBLE);
			} else {
				addFavButton.setVisibility(android.view.View.VISIBLE);
				removeFavButton.setVisibility(android.view.View.INVISIBLE);
			}

			if (mDecode) {
				Ad ad = mAdList.get(0);

				// Without report data every field shows a no-data message and the airport name.
				if (ad.getMetarInfo() == null) {
					rawTextView.setText(res
							.getString(R.string.MetarDecode_NoData1)
							+ "\n" + ad.getAdName());
					weatherCondView.setText(res
							.getString(R.string.MetarDecode_NoData2));
					tempTextView.setText(res
							.getString(R.string.MetarDecode_NoData2));
					windTextView.setText(res
							.getString(R.string.MetarDecode_NoData2));
					visiTextView.setText(res
							.getString(R.string.MetarDecode_NoData2));
				} else {
					// The raw report text is prepended only when the checkbox_rawdata preference
					// is on; it defaults to off.
					if (prefs.getBoolean("checkbox_rawdata", false) == true) {
						rawTextView.setText(ad.getMETAR() + "\n"
								+ ad.getDecodedObsTime(false) + "\n");
					} else {
						rawTextView.setText(ad.getDecodedObsTime(false) + "\n");
					}
					weatherCondImg.setImageDrawable(ad.getMetarIcon("M"));
					weatherCondView.setText(ad.getDecodedWeatherCond() + "\n"
							+ ad.getDecodedClouds());
					tempTextView.setText(ad.getDecodedTemp());
					windTextView.setText(ad.getDecodedWind());
					visiTextView.setText(ad.getDecodedVisi() + "\n"
							+ ad.getDecodedMiscInfo());
				}
			} else {
				rawTextView.setText(mAdList.get(0).getMETAR());
			}
			return rootView;
		}

	}

	/**
	 * Wraps the binder in the interface proxy used by ensureWeatherUpdated.
	 */
	public void onServiceConnected(ComponentName className, IBinder service) {
		mWeatherDataService = WeatherDataFetcherInterface.Stub
				.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName className) {
		mWeatherDataService = null;
	}

	/**
	 * The first banner, created in databaseLoaded; it stays null until then, so onPause checks it.
	 */
	private AdView mAdMobAdView;

	@Override
	public void onDismissScreen(com.google.ads.Ad ad) {
		Log.d("Admob Listener", "onDismissScreen ");
	}

	@Override
	public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode err) {
		Log.d("Ads", "FailedToReceiveAd. ErrorCode :  " + err.toString());
		Log.d("Ads", "switch to MobFox Ad System");
		mAdMobAdView.setVisibility(android.view.View.GONE);
		mobfoxAdView = new MobFoxView(this, MobFoxPublisherId, false, true);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);
		adLayout.addView(mobfoxAdView);
		mobfoxAdView.setBannerListener(new BannerListener() {
			@Override
			public void bannerLoadFailed(RequestException ex) {

				Log.d("Ads", "Exception in MobFox " + ex.getLocalizedMessage());
			}

			@Override
			public void noAdFound() {
				Log.d("Ads", "No Ad found in MobFox ");
			}
		});
	}

	@Override
	public void onLeaveApplication(com.google.ads.Ad ad) {
		Log.d("Admob Listener", "onLeaveApplication ");

	}

	@Override
	public void onPresentScreen(com.google.ads.Ad ad) {
		Log.d("Admob Listener", "onPresentScreen ");
	}

	@Override
	public void onReceiveAd(com.google.ads.Ad ad) {
		Log.d("Admob Listener", "onReceiveAd ");
	}
}
