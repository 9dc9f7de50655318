/*
 * Every subclass test runs between Host.install and Host.uninstall, so no database, station file
 * or service thread survives from one test to the next.
 */
package fr.melronor.meteolocale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test on a device as after install (Host.install), with the app's services stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	@Before
	public void install() throws Exception {
		Host.install();
	}

	@After
	public void uninstall() throws Exception {
		Host.uninstall();
	}
}
