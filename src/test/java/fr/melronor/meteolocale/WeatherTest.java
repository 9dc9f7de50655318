/*
 * Follows a report from station file to screen and database: Host.station sets up an airport's
 * report and the app fetches it. Each test then reads either the decoded text in the current tab's
 * views or the raw METAR back through AdDatabaseLoader. One test picks an airport in the search
 * box, one runs WeatherDataFetcher as a started service and joins its workers, and one calls the
 * service's AIDL interface directly. An airport without a station file is expected to end without
 * a METAR.
 */
package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

public class WeatherTest extends HostTest {

	@Test
	public void pickedAirportGetsItsReportFetchedAndDecodedInItsTab() throws Exception {
		// In METAR terms this is wind from 270° at 10 kt gusting 25, varying 240–300°, 8000 m
		// visibility, light rain, broken cloud at 2000 ft, overcast at 5000 ft, 12°C with dew
		// point 8°C, and QNH 1013 hPa.
		Host.station("LFLL", "2026/12/16 12:00", "LFLL 161200Z 27010G25KT 240V300 8000 -RA BKN020 OVC050 12/08 Q1013 NOSIG");
		ActivityController<LocalWeatherMain> controller = Host.startMain();
		LocalWeatherMain main = controller.get();
		AutoCompleteTextView search = main.findViewById(R.id.LocationACTextView);
		MainScreenTest.suggestions(search, "Lyon");
		MainScreenTest.pick(search, 0);
		Host.weatherFetched();

		View tab = main.getTabHost().getCurrentView();
		assertTrue(MainScreenTest.text(tab, R.id.TextMeteo), MainScreenTest.text(tab, R.id.TextMeteo).startsWith("Observed at Lyon Saint-Exupery\nTime : 16/12/2026"));
		assertEquals("Weather : light rain \nClouds :  - broken 2000ft above ground - overcast 5000ft above ground", MainScreenTest.text(tab, R.id.TextWeatherCond));
		// 76 % matches 12°C over a dew point of 8°C, and 1013 hPa × 0.02953 ≈ 29.91 inHg.
		assertEquals("Temperature : 12°C \n\nRelative humidity :\n76 % \nPressure (QNH) :\n1013hpa (29.91 inhg) \n", MainScreenTest.text(tab, R.id.TextTemp));
		// 10 kt is 18.52 km/h, shown as 18, and 25 kt is 46.3, shown as 46; 270° reads W and the
		// 240V300 range reads SW-NW.
		assertEquals("Wind :  18km/h (max: 46km/h) from W\nvariable (SW-NW)\n", MainScreenTest.text(tab, R.id.TextWind));
		assertEquals("Visibility :  8Km\n\n\n", MainScreenTest.text(tab, R.id.TextVisi));

		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("temp_unit", "F").putString("wind_unit", "kt").commit();
		controller.pause().resume();
		tab = main.getTabHost().getCurrentView();
		// 12°C is 53.6°F, shown as 53, so the fraction is dropped here too.
		assertTrue(MainScreenTest.text(tab, R.id.TextTemp), MainScreenTest.text(tab, R.id.TextTemp).startsWith("Temperature : 53°F \n"));
		assertEquals("Wind :  10KT (max: 25KT) from W\nvariable (SW-NW)\n", MainScreenTest.text(tab, R.id.TextWind));

		MainScreenTest.suggestions(search, "Grenoble");
		MainScreenTest.pick(search, 0);
		Host.weatherFetched();
		// No station file was set up for Grenoble, so its fetch brings no report.
		assertEquals("No weather report yet for\nGrenoble Isere", MainScreenTest.text(main.getTabHost().getCurrentView(), R.id.TextMeteo));
	}

	@Test
	public void timerRefreshFetchesTheOutdatedAirportsAndStoresTheirReports() throws Exception {
		Host.station("EGLL", "2026/12/16 11:50", "EGLL 161150Z 22015KT 9999 FEW030 09/04 Q1008");
		Host.startMain();
		ServiceController<WeatherDataFetcher> controller = Robolectric.buildService(WeatherDataFetcher.class).create().startCommand(0, 1);
		WeatherDataFetcher service = controller.get();
		// Waits until the last of the NB_THREADS slots holds a thread before the loop below joins
		// every slot; NB_THREADS must not exceed the pool's length.
		Host.waitFor(() -> service.mThreadPool[NB_THREADS - 1] != null);
		for (Thread worker : service.mThreadPool)
			worker.join();
		controller.destroy();

		AdDatabaseLoader loader = new AdDatabaseLoader(Host.app().getAssets(), Host.app());
		assertEquals("EGLL 161150Z 22015KT 9999 FEW030 09/04 Q1008", loader.getAd("EGLL", null).getMETAR());
		assertNull(loader.getAd("EGKK", null).getMETAR());
		Cursor outdated = loader.getOutdatedAdList();
		assertEquals(37, outdated.getCount());
		outdated.close();
	}

	@Test
	public void newRequestsReplaceTheBatchUnderWayAndTheLastOneIsFetched() throws Exception {
		Host.station("LFLL", "2026/12/16 12:00", "LFLL 161200Z 27010KT 9999 FEW030 12/08 Q1013");
		Host.startMain();
		// For a local binder, Stub.asInterface returns the binder's own implementation, so each
		// ensureUpdated below is a direct call, not a marshalled one.
		WeatherDataFetcherInterface service = WeatherDataFetcherInterface.Stub.asInterface(Host.fetcher.get().onBind(null));
		WeatherDataFetcherCallback callback = new WeatherDataFetcherCallback.Stub() {
			public void weatherUpdated() {
			}
		};
		// Airports picked one after another: each request comes while the batch before it starts.
		for (int i = 0; i < 10; i++)
			service.ensureUpdated(Arrays.asList("LFPG", "LFPO", "LFML", "LFMN", "LFBO", "LFLL"), callback);
		Host.weatherFetched();
		// LFLL is the only airport here with a station file, and it comes last in every list.
		assertEquals("LFLL 161200Z 27010KT 9999 FEW030 12/08 Q1013", new AdDatabaseLoader(Host.app().getAssets(), Host.app()).getAd("LFLL", null).getMETAR());
	}

	private static final int NB_THREADS = 3;
}
