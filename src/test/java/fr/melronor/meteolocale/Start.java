/*
 * One JUnit test whose output is the console. start() sets up the host, copies the station files
 * and applies the fix before the activity starts. It then dumps screens through print, which walks
 * the current tab's view tree with printTexts. print always reports whichever tab the TabHost made
 * current last, so the loop selects each tab before dumping it.
 */
package fr.melronor.meteolocale;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric (README): the host's part (data folder, the weather server's
 * stand-in serving stubs/stations, the service binding, a location fix from -Dfix=lat,lon), then
 * the launcher activity LocalWeatherMain as a device starts it, and prints what its screen shows.
 * With a fix, it then taps Nearby and, once the reports came, prints each airport's tab. Only the README's
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.install();
		for (File station : new File("stubs/stations").listFiles())
			Files.copy(station.toPath(), new File(Host.stations, station.getName()).toPath());
		String fix = System.getProperty("fix");
		if (fix != null)
			Host.fix(Double.parseDouble(fix.split(",")[0]), Double.parseDouble(fix.split(",")[1]));
		LocalWeatherMain main = Host.startMain().get();
		Host.waitFor(() -> true);
		print(main);
		if (fix != null) {
			main.findViewById(R.id.SearchLocalButton).performClick();
			Host.weatherFetched();
			for (int i = 0; i < main.getTabHost().getTabWidget().getTabCount(); i++) {
				main.getTabHost().setCurrentTab(i);
				print(main);
			}
		}
		Host.uninstall();
	}

	private static void print(LocalWeatherMain main) {
		System.out.println("==== " + main.getString(R.string.app_name) + " ====");
		System.out.println("Status: " + ((TextView) main.findViewById(R.id.StatusText)).getText());
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("Tab: " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText()
					+ (i == main.getTabHost().getCurrentTab() ? " (shown)" : ""));
		printTexts(main.getTabHost().getCurrentView());
	}

	/**
	 * Pre-order walk: a text view prints before its children, Buttons are skipped, and only the
	 * view's own visibility is checked, not its parents'. A text of two lines with a trailing
	 * space prints as two lines, each indented by two spaces.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && !(view instanceof android.widget.Button) && view.getVisibility() == View.VISIBLE)
			System.out.println("  " + ((TextView) view).getText().toString().trim().replace("\n", "\n  "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
