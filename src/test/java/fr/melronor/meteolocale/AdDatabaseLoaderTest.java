/*
 * Checks the airport database loader against the database that the launcher's first start copies.
 * It covers the nearest-airport search, the per-cell pick over an area, saving a report and a
 * forecast without mixing their times, and the version check that decides whether the stored
 * database is used. Each test starts from a fresh install, so setUp opens the main screen first
 * and the loader reads the copy that start makes.
 */
package fr.melronor.meteolocale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AdDatabaseLoaderTest extends HostTest {
	private AdDatabaseLoader loader;

	@Before
	public void setUp() throws Exception {
		// The main screen's first start copies the database that install deleted; the loader is
		// built only after that copy is in place.
		Host.startMain();
		loader = new AdDatabaseLoader(Host.app().getAssets(), Host.app());
	}

	private static Location at(double lat, double lon) {
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	/**
	 * Keeps the codes in the order the loader returned them, so assertions check order as well as
	 * membership.
	 */
	private static List<String> codes(List<Ad> ads) {
		List<String> codes = new ArrayList<String>();
		for (Ad ad : ads)
			codes.add(ad.getCodeId());
		return codes;
	}

	@Test
	public void nearbyAirportsWidenTheBoxUntilEnoughAndComeNearestFirst() {
		// Only Orly and Roissy lie within a degree of Paris: the box grows to 3.375 degrees.
		assertEquals(Arrays.asList("LFPO", "LFPG", "LFQQ", "EBBR", "LFBI"), codes(loader.getNearByAirports(at(48.8566, 2.3522), 5)));
	}

	@Test
	public void areaGridKeepsTheAirportWithMostAndLongestRunwaysOfEachCell() {
		// A 2 x 2 grid of 2-degree cells: London's cell keeps Heathrow (longer runway than
		// Gatwick), Paris's keeps Roissy (four runways to Orly's three), the others are empty.
		assertEquals(Arrays.asList("EGLL", "LFPG"), codes(loader.getAirportsOnAreaDeprec(at(49.5, 1.0), 4, 4, 5)));
	}

	@Test
	public void forecastIsStoredWithItsIssueTimeAndLeavesTheReportsTime() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date observed = format.parse("2026/12/16 12:00");
		Date issued = format.parse("2026/12/16 11:00");
		// Each update is given a freshly read record, and the record is read again afterwards, so
		// both times are checked as stored in the database rather than on one object.
		loader.updateMetar(loader.getAd("LFLL", null), observed, "LFLL 161200Z 27010KT 9999 FEW030 12/08 Q1013", new Date());
		loader.updateTaf(loader.getAd("LFLL", null), issued, "TAF LFLL 161100Z 1612/1718 27010KT 9999 FEW030", new Date());
		Ad ad = loader.getAd("LFLL", null);
		// The forecast update must leave the report's time as it was.
		assertEquals(observed, ad.getMetarPublishTime());
		assertEquals(issued, ad.getTafIssueTime());
	}

	@Test
	public void databaseOfAnotherVersionOrNoneIsNotUsed() {
		assertTrue(AdDatabaseLoader.dbExists());
		// A stored version of 299 is enough to make dbExists false, so a database of another
		// version is treated as absent.
		loader.setParameter("nDatabaseVersion", "299");
		assertFalse(AdDatabaseLoader.dbExists());
		// With the file itself gone the check is false too.
		new File(Host.DATA, "databases/AD.db").delete();
		assertFalse(AdDatabaseLoader.dbExists());
	}
}
