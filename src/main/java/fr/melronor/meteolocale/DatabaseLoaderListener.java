/*
 * Callback signalling that a database load has finished.
 */
package fr.melronor.meteolocale;

public interface DatabaseLoaderListener {
	public void databaseLoaded();
}
