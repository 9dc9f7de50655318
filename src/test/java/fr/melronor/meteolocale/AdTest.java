/*
 * Checks how an airport's raw report is decoded into display text and an icon: weather, clouds,
 * visibility, wind, temperature, humidity and pressure, each under the unit preferences. Every
 * case builds a new Ad from a report string. Preferences committed in a test apply to every Ad
 * decoded after them in that same test, so the order of asserts inside a method matters.
 */
package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	/**
	 * A fresh Ad for each case, so nothing decoded earlier carries over; only the preferences do.
	 */
	private static Ad ad(String metar) {
		Ad ad = new Ad(Host.app());
		ad.setCodeId("LFPG");
		ad.setAdName("Paris Charles de Gaulle");
		ad.setMETAR(metar);
		return ad;
	}

	/**
	 * These are the preferences the decoders read; callers commit, so a change is seen by the very
	 * next Ad.
	 */
	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
	}

	@Test
	public void weatherWithIntensityProximityAndDescriptor() {
		// A minus sign reads as light and a plus as heavy, before the descriptor and the
		// phenomenon; VC puts the vicinity words first; each item ends with a space.
		assertEquals("Weather : light rain ", ad("LFPG 161200Z 27010KT 8000 -RA BKN020 12/08 Q1013").getDecodedWeatherCond());
		assertEquals("Weather : heavy thunderstorm rain ", ad("LFPG 161200Z 27010KT 3000 +TSRA OVC010CB 12/08 Q1013").getDecodedWeatherCond());
		assertEquals("Weather : in the vicinity: showers of snow ", ad("LFPG 161200Z 27010KT 9999 VCSHSN 02/M01 Q1013").getDecodedWeatherCond());
		assertEquals("Weather : no significant weather", ad("LFPG 161200Z 27010KT CAVOK 12/08 Q1013").getDecodedWeatherCond());
	}

	@Test
	public void cloudLayersAllOrOnlyTheSignificantOneInFeetOrMetres() {
		String metar = "LFPG 161200Z 27010KT 9999 FEW010 BKN020 BKN050 12/08 Q1013";
		// Without the preference every layer is listed in feet, each after a dash.
		assertEquals("Clouds :  - few 1000ft above ground - broken 2000ft above ground - broken 5000ft above ground", ad(metar).getDecodedClouds());
		prefs().putBoolean("checkbox_displaycloudlayers", true).putString("alt_unit", "m").commit();
		// With the preference only the first broken layer is kept, and 2000 ft becomes 609 m: 2000
		// × 0.3048 = 609.6, cut rather than rounded.
		assertEquals("Clouds :  - broken 609m above ground", ad(metar).getDecodedClouds());
		assertEquals("Clouds : no significant clouds", ad("LFPG 161200Z 27010KT CAVOK 12/08 Q1013").getDecodedClouds());
	}

	@Test
	public void visibilityInMetresStatuteMilesAndAboveTenKilometres() {
		// 8000 m gives 8 km; 3SM is 4.83 km, shown as 4, so here too the value is cut.
		assertEquals("Visibility :  8Km\n\n", ad("LFPG 161200Z 27010KT 8000 12/08 Q1013").getDecodedVisi());
		assertEquals("Visibility :  4Km\n\n", ad("LFPG 161200Z 27010KT 3SM 12/08 A2992").getDecodedVisi());
		// 9999 means ten kilometres or more; CAVOK gives the same text with one newline fewer.
		assertEquals("Visibility : more than 10Km\n\n", ad("LFPG 161200Z 27010KT 9999 12/08 Q1013").getDecodedVisi());
		assertEquals("Visibility : more than 10Km\n", ad("LFPG 161200Z 27010KT CAVOK 12/08 Q1013").getDecodedVisi());
		prefs().putString("dist_unit", "nm").commit();
		// In nautical miles 8000 m is 4.32, shown as 4, and the 10 km limit of CAVOK becomes 5.
		assertEquals("Visibility :  4nm\n\n", ad("LFPG 161200Z 27010KT 8000 12/08 Q1013").getDecodedVisi());
		assertEquals("Visibility : more than 5nm\n", ad("LFPG 161200Z 27010KT CAVOK 12/08 Q1013").getDecodedVisi());
		prefs().putString("dist_unit", "sm").commit();
		assertEquals("Visibility :  3sm\n\n", ad("LFPG 161200Z 27010KT 3SM 12/08 A2992").getDecodedVisi());
	}

	@Test
	public void windCalmGustsVariableAndEachUnit() {
		// A zero speed with no gust gives the calm line alone.
		assertEquals("Wind : calm", ad("LFPG 161200Z 00000KT 9999 12/08 Q1013").getDecodedWind());
		// VRB leaves the direction empty and adds the variable line without a range; 10 kt is
		// 18.52 km/h, shown as 18.
		assertEquals("Wind :  18km/h  from \nvariable\n", ad("LFPG 161200Z VRB10KT 9999 12/08 Q1013").getDecodedWind());
		String gusts = "LFPG 161200Z 27010G25KT 240V300 9999 12/08 Q1013";
		// 25 kt gusts are 46.3 km/h, shown as 46; 270 degrees is W and the 240V300 range is
		// written SW-NW.
		assertEquals("Wind :  18km/h (max: 46km/h) from W\nvariable (SW-NW)\n", ad(gusts).getDecodedWind());
		// A speed given in MPS is converted as well: 5 m/s is 18 km/h, and 180 degrees is S.
		assertEquals("Wind :  18km/h  from S\n", ad("LFPG 161200Z 18005MPS 9999 12/08 Q1013").getDecodedWind());
		prefs().putString("wind_unit", "ms").commit();
		// 10 kt is 5.14 m/s and 25 kt is 12.86 m/s; both are cut, to 5 and 12.
		assertEquals("Wind :  5m/s (max: 12m/s) from W\nvariable (SW-NW)\n", ad(gusts).getDecodedWind());
		prefs().putString("wind_unit", "mph").commit();
		// In mph 10 kt is 11.5 and 25 kt is 28.8, shown as 11 and 28; a report in KMH gives 30
		// km/h, which is 18.6 mph, shown as 18.
		assertEquals("Wind :  11mph (max: 28mph) from W\nvariable (SW-NW)\n", ad(gusts).getDecodedWind());
		assertEquals("Wind :  18mph  from NE\n", ad("LFPG 161200Z 04030KMH 9999 12/08 Q1013").getDecodedWind());
		prefs().putString("wind_unit", "kt").commit();
		// In knots the report's own figures are shown unchanged.
		assertEquals("Wind :  10KT (max: 25KT) from W\nvariable (SW-NW)\n", ad(gusts).getDecodedWind());
	}

	@Test
	public void pressureInInchesOrHectopascalsAndHumidity() {
		// A2992 is read as inches of mercury and shown as 1013 hPa first; 20 degrees with a dew
		// point of 10 gives a humidity of 52 %.
		assertEquals("Temperature : 20°C \n\nRelative humidity :\n52 % \nPressure (QNH) :\n1013hpa (29.92 inhg) \n",
				ad("LFPG 161200Z 27010KT 9999 20/10 A2992").getDecodedTemp());
		prefs().putBoolean("checkbox_displaydp", true).commit();
		// Q1013 converts to 29.91 inHg, and an equal temperature and dew point give 100 %; the dew
		// point appears only with its preference set, and M marks a value below zero.
		assertEquals("Temperature : -5°C (dew point -5°C )\n\nRelative humidity :\n100 % \nPressure (QNH) :\n1013hpa (29.91 inhg) \n",
				ad("LFPG 161200Z 27010KT 9999 M05/M05 Q1013").getDecodedTemp());
	}

	/**
	 * Returns the drawable resource the icon was made from, so each check names the picture rather
	 * than comparing Drawable objects.
	 */
	private static int icon(String metar, String size) {
		return shadowOf(ad(metar).getMetarIcon(size)).getCreatedFromResId();
	}

	@Test
	public void iconFollowsWeatherThenCloudAmountAndSize() {
		// Weather wins over clouds: rain with an overcast layer gives the overcast rain picture,
		// and the size letter picks the suffix, M for 48 and S for 32.
		assertEquals(R.drawable.ovc_rain_48, icon("LFPG 161200Z 27010KT 8000 -RA BKN020 OVC050 12/08 Q1013", "M"));
		assertEquals(R.drawable.few_snow_32, icon("LFPG 161200Z 27010KT 8000 SN 02/M01 Q1013", "S"));
		assertEquals(R.drawable.br_48, icon("LFPG 161200Z 27010KT 4000 BR SCT010 12/11 Q1013", "M"));
		// Size L takes a picture with no size suffix; CAVOK gives the clear-sky one.
		assertEquals(R.drawable.skt_clouds, icon("LFPG 161200Z 27010KT 9999 FEW010 SCT030 12/08 Q1013", "L"));
		assertEquals(R.drawable.no_clouds_48, icon("LFPG 161200Z 27010KT CAVOK 12/08 Q1013", "M"));
		// An Ad with no report at all falls back to the help picture.
		assertEquals(R.drawable.help, shadowOf(new Ad(Host.app()).getMetarIcon("M")).getCreatedFromResId());
	}
}
