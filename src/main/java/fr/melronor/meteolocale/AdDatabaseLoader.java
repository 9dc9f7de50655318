/*
 * Gives the app access to an SQLite copy of a bundled airport database (table AD), with its PARAM
 * key/value table and a FAVORITE table. The static dbExists checks that the file exists and that
 * its nDatabaseVersion equals DB_VERSION. When that check fails, importData shows the Status
 * dialog and starts ImportThread, which copies the asset in the background and then calls the
 * listener on the caller's thread. Once the file is valid, the constructor opens it read-write and
 * the instance methods query it, feed autocomplete adapters, and store METAR/TAF text, parameters
 * and bookmarks. Callers must run the check and the import before building a loader: a missing
 * file leaves db null, and the queries then throw or return null.
 */
package fr.melronor.meteolocale;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

/**
 * Acts as both the adapters' filter provider (runQuery) and their string converter
 * (convertToString), so text typed in an autocomplete field is matched against AD, and a chosen
 * row becomes "adName, orgName".
 */
public class AdDatabaseLoader implements FilterQueryProvider, SimpleCursorAdapter.CursorToStringConverter{
	AssetManager assetMgr;
	Context ctx;
	private static final String DB_NAME = "AD.db";
	/**
	 * dbExists, the constructor and ImportThread all build the file name from this absolute path,
	 * so changing it moves where the copy is both written and checked.
	 */
	private static final String DB_PATH = "/data/data/fr.melronor.meteolocale/databases/";
	/**
	 * Must equal the nDatabaseVersion value stored in PARAM of the bundled asset, otherwise
	 * dbExists keeps reporting false even right after a copy.
	 */
	private static final int DB_VERSION = 300;
	SQLiteDatabase db = null;
	/**
	 * Used only as the progress maximum and in the "x of y" KB message, where 455680/1024 gives
	 * 445. It is not read from the asset, so a resized asset makes the progress figures diverge
	 * from the real copy.
	 */
	private static final int DB_ASSETFILE_SIZE = 455680;
	/**
	 * Shared pattern for the metarObsTime, tafIssueTime and lastUpdateTime columns. Its fields run
	 * from largest to smallest unit, so the text sorts in time order, which the string comparison
	 * in getOutdatedAdList relies on. SimpleDateFormat keeps mutable state, hence the synchronized
	 * blocks around its use.
	 */
	SimpleDateFormat format1 = new SimpleDateFormat ("yyyy/MM/dd HH:mm");

	
	/**
	 * Opens read-write only when dbExists passes; a missing or mismatched file leaves db null, and
	 * later calls then fail.
	 */
	public AdDatabaseLoader(AssetManager mgr, Context context){
			this.assetMgr = mgr;
			this.ctx = context;
			String myPath = DB_PATH+DB_NAME;
			if(dbExists()){
				db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			}
			else{
				Log.d("AdDatabaseLoader", "Constructing an object with null db member variable... expect failure"); 
				db = null;
			}
	}
	
	/**
	 * Closes the connection only when the object is garbage collected; there is no explicit close
	 * method, so the connection lives as long as the loader.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if(db!=null){
			db.close();
		}
	}
	
	/**
	 * Static so it can run before any loader exists. Returns true only when the file exists, opens
	 * read-only, and PARAM holds nDatabaseVersion equal to DB_VERSION; an open failure, a missing
	 * row or a different number each give false. Every branch closes the cursor and the connection
	 * before returning.
	 */
	public static boolean dbExists(){
		boolean result;
	    File f = new File(DB_PATH+DB_NAME);
	    if(!f.exists()){
	    	result = false;
	    }
	    else{
	    	// check if version is correct
			SQLiteDatabase checkDB = null;
			try{
				checkDB = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null,  SQLiteDatabase.OPEN_READONLY);
			}catch(SQLiteException e){
				//database does't exist yet.
			}
			if(checkDB != null){
				String strQuery = "select value from PARAM where name='nDatabaseVersion'";
				Cursor c = checkDB.rawQuery(strQuery, null);
				if(!c.moveToFirst()){
					Log.d("AdDatabaseLoader", "AdDatabaseLoader.dbExists() - Table Params has no nDatabaseVersion while expected "+DB_VERSION+". Returning false"); 
					c.close();
					checkDB.close();
					result = false;
				}
				else if(c.getInt(c.getColumnIndex("value")) != DB_VERSION){
					Log.d("AdDatabaseLoader", "AdDatabaseLoader.dbExists() - Database version mismatch => needs reloading. return false");
					c.close();
					checkDB.close();
					result = false;
				}
				else{
					// Database is OK!
					c.close();
					checkDB.close();
					result = true;
				}
			}
			else{
				result = false;
			}
	    }
	    return result;
	}
	
	/**
	 * Checks the opened db against the AD.csv asset, whose first two lines are "name=version" and
	 * "name=rowcount". Returns true only when PARAM yields exactly one nDatabaseVersion row
	 * matching the CSV version and AD holds exactly that many rows. Any exception, including a
	 * header line without '=', returns false after closing whatever was open.
	 */
	public boolean dbExistsDeprec(){
		Cursor c = null;
		LineNumberReader reader = null;
		InputStream source = null;
		try{
			// Check if 
			//	 1 - nDatabasVersion in Param file == Version in ad.csv
			//	 2 - The number of rows in Ad file == Rows in ad.csv
			String strQuery = "select value from PARAM where name='nDatabaseVersion'";
			c = db.rawQuery(strQuery, null);
			
			//------ Open CSV file to check DB...
			source = assetMgr.open("AD.csv");
	    	reader = new LineNumberReader(new InputStreamReader(source));
	    	// read first line which is version
	    	String strTmp = reader.readLine();
	    	// Keeps the text after the first '=', so a line such as "version=300" yields 300.
	    	int nCSVVersion = Integer.parseInt(strTmp.split("=")[1]);
	    	// read second line which is nLines
	    	strTmp = reader.readLine();
	    	int nLines = Integer.parseInt(strTmp.split("=")[1]);
	    	reader.close();
	    	reader = null;
	    	source.close();
	    	source = null;
	    	
			if(c.getCount() != 1){
				Log.d("AdDatabaseLoader", "AdDatabaseLoader.dbExists() - Table Params has "+c.getCount()+" while expected 2 lines reloading"); 
				c.close();
				return false;
			}
			else if(!c.moveToFirst()){
				Log.d("AdDatabaseLoader", "AdDatabaseLoader.dbExists() - Table Params doesnt have nDatabaseVersion - reloading"); 
				c.close();
				return false;
			}
			else{
				// verifier que le numéro de version est bon
				int dbVersion = c.getInt(c.getColumnIndex("value"));
				if(dbVersion != nCSVVersion){
					Log.d("AdDatabaseLoader", "AdDatabaseLoader.dbExists() - Database version mismatch - reloading");
					c.close();
					return false;
				}
				else{
					//Version is OK. Now check if all the required lines are Available
					c.close();
					strQuery = "select * from AD";
					c = db.rawQuery(strQuery, null);
					if(c.getCount() != nLines){
						Log.d("AdDatabaseLoader", "AdDatabaseLoader.dbExists() - Table AS has "+c.getCount()+" enregs while expected "+nLines+" lines - reloading");
						c.close();
						return false;
					}
					else{
						c.close();
						return true;
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
			if(c != null){
				c.close();
			}
			try {
				if(reader != null){
					reader.close();
					reader = null;
				}
				if(source != null){
					source.close();
					source = null;
				}
			}
			catch (Exception e2){
				e2.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Returns as soon as the thread is started; completion is signalled only through
	 * cb.databaseLoaded(), and failures only through the Status messages.
	 */
	public static void importData(Status status, Context context, DatabaseLoaderListener cb){
			Resources res = context.getResources();
			status.setShortMessage(res.getString(R.string.Status_AdDatabaseLoader_importDataShort));
			status.setLongMessage(res.getString(R.string.Status_AdDatabaseLoader_importDataLong));
			status.showDialog();

			Log.d("AdDatabaseLoader", "AdDatabaseLoader.importData() - d\u00E9but du chargement de la base");
			// A Handler created with no arguments attaches to the calling thread's Looper, so
			// every status update and the final callback queued by the thread run on this caller's
			// thread.
			ImportThread t = new ImportThread(status, context, cb, new Handler());
			t.start();
			Log.d("LocalWeather AdDatabaseLoader", "AdDatabaseLoader.importaData() - mainThread work finished");
	}
	
	
	
	/**
	 * Adapter over all AD rows that shows orgName and adName. Typed text is filtered by runQuery,
	 * and a chosen row is turned into text by convertToString. The loop polls every 10 ms while
	 * another thread holds the database lock. The returned adapter owns the cursor, which is
	 * closed here only on failure.
	 */
	public CursorAdapter getAdapter(){
		Cursor c = null;
		try{
			while(db.isDbLockedByOtherThreads()){
				Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAdaper() - db is locked... wait 10ms");
				Thread.sleep(10);
			}
			String strQuery = "select * from AD";
			c = db.rawQuery(strQuery, null);
			String[] from = {"orgName", "adName"};
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx, R.layout.autocompletelayout, c, from, new int [] {R.id.Organisation, R.id.AdName});
			adapter.setFilterQueryProvider(this);
			adapter.setCursorToStringConverter(this);
			return adapter;
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAdaper() - exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return null;
		}
	}

	/**
	 * Prefix search: the constraint "LF" becomes "LF%" and is bound to all four placeholders, so a
	 * row matches when adName, orgName, codeIata or txNameCitySer starts with it. Results are
	 * ordered by adName and capped at 50 rows; an SQLException returns null.
	 */
	@Override public Cursor runQuery(CharSequence constraint) {
		Cursor c;
		try
		{
			String strSelect = "select * from AD where adName like ?"+
			" OR orgName like ?"+
			" OR codeIata like ?"+
			" OR txNameCitySer like ?"+
			" order by adName LIMIT 50";
			
			String pattern = constraint+"%";
			c = db.rawQuery(strSelect, new String[] {pattern, pattern, pattern, pattern});
		}
		catch(SQLException e)
		{
			Log.v("AdDatabaseLoader", "AdDatabaseLoader.runQuery() - Error :" + e.getMessage());
			e.printStackTrace();
			c = null;
		}
		return c;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Looks up the column positions by name on each call, so any cursor that has both columns
		// works, including the joined favorites cursor.
		String orgName = cursor.getString(cursor.getColumnIndex("orgName"));
		String adName = cursor.getString(cursor.getColumnIndex("adName"));
		return adName+", "+orgName;
	}
	
	
	/**
	 * Searches a square of ±dist degrees around the location, ordered in SQL by squared degree
	 * distance. Each time fewer than count rows come back, the half-side is multiplied by 1.5: 1,
	 * 1.5, 2.25, 3.375 and so on. Every row is turned into an Ad built with the given location,
	 * and the first count are returned; any exception returns null.
	 */
	public ArrayList<Ad> getNearByAirports(Location location, int count){
		Cursor c = null;
		try{
			// Squared distance (no root) used to order the airports of the bounding box
			double dist = 1;
			String strQuery = "select (((geoLong - ?)*(geoLong - ?))+((geoLat - ?)*(geoLat - ?))) as dist ,  _id,  orgName, adName , geoLat , geoLong, codeIata , txNameCitySer, nbRunway, lenRunway, metar, metarObsTime, lastUpdateTime, taf, tafIssueTime "+
									" from AD where geoLong > ? and geoLong < ? AND geoLat > ? and geoLat < ? order by dist";				

			// The order must match the placeholders: longitude twice and latitude twice for the
			// distance expression, then the four box bounds, which the widening loop rewrites at
			// indexes 4 to 7.
			String[] args = {Double.toString(location.getLongitude()), 
					 Double.toString(location.getLongitude()), 
					 Double.toString(location.getLatitude()),
					 Double.toString(location.getLatitude()),
					 Double.toString(location.getLongitude()-dist),
					 Double.toString(location.getLongitude()+dist),
					 Double.toString(location.getLatitude()-dist),
					 Double.toString(location.getLatitude()+dist)};
			c = db.rawQuery(strQuery, args);
			c.moveToFirst();
			// Si on a pas le nombre d'aeroports demandes...
			while(c.getCount()<count){
				c.close();
				// on multiplie le rayon par 3/2
				dist = dist*1.5;
				args[4] = Double.toString(location.getLongitude()-dist);
				args[5] = Double.toString(location.getLongitude()+dist);
				args[6] = Double.toString(location.getLatitude()-dist);
				args[7] = Double.toString(location.getLatitude()+dist);
				c = db.rawQuery(strQuery, args);
				c.moveToFirst();
			}
						
			List<Ad> tmpList = new ArrayList<Ad>(count);
			c.moveToFirst();
			for(int i=0;i<c.getCount();i++){
				Ad ad = new Ad(c, location, this.ctx);
				tmpList.add(ad);
				c.moveToNext();
			}
			c.close();
			
			// Re-sorts with Ad's own compareTo after the SQL ordering; a request for one airport
			// skips this step.
			if(count>1){
				Collections.sort(tmpList);
			}
			
			ArrayList<Ad> res = new ArrayList<Ad>(count);
			// The widening loop only exits once the cursor holds at least count rows, so get(j)
			// stays within tmpList.
			for(int j=0;j<count;j++){
				res.add(tmpList.get(j));
			}					
			return res;
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "AdDatabaseLoader.getNearByAirports() - exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return null;
		}
	}
	
	/**
	 * The argument is matched against _id. Any exception while querying or building the Ad is
	 * logged and turned into a null result.
	 */
	public Ad getAd(String codeIcao, Location orig){
		Cursor c = null;
		try{
			String strQuery =  "select * from AD"+
					" where _id = ?";
			c = db.rawQuery(strQuery, new String[] {codeIcao});
			c.moveToFirst();
			Ad res = new Ad(c,orig, ctx);
			c.close();
			return res;
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAd() - exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return null;
		}
	}
	
	/**
	 * Splits the box centred on loc into an n by n grid, where n is the integer square root of
	 * limit. For example, limit 10 gives 3×3 = 9 cells, each adding at most its top row by runway
	 * count and then runway length, so at most 9 airports come back. Each Ad gets its own
	 * coordinates as its location, and one failing cell makes the whole call return null.
	 */
	public ArrayList<Ad> getAirportsOnAreaDeprec(Location loc, double longSpan, double latSpan, int limit){
		// Split demand in sub requests
		//  ___ ___ ___
		// |___|___|___|_
		// |___|___|___|
		int nbCols = (int)Math.sqrt(limit);
		int nbRows = nbCols;
		
		ArrayList<Ad> res = new ArrayList<Ad>(limit);
		// Mise en place des coordonnees de deb et de fin :
		double origLat = loc.getLatitude() - (latSpan/2);
		double origLong = loc.getLongitude() - (longSpan/2);
		String strQuery="";

		Cursor c = null;
		int i = 0;
		for(int colNum=0;colNum<nbCols;colNum++){			
			for(int rowNum=0;rowNum<nbRows;rowNum++){
				i++;
				double c1Long = origLong + (colNum * longSpan / nbCols);
				double c1Lat =  origLat  + (rowNum * latSpan  / nbRows);
				double c2Long = origLong + ((colNum+1) * longSpan / nbCols);
				double c2Lat =  origLat  + ((rowNum+1) * latSpan  / nbRows);

				// Verify that Lat/Long are in correct range (-180:180) are not the case yet
				if(c1Long < -180){c1Long += 360;}
				if(c1Long > 180){c1Long -=360;}
				if(c1Lat < -180){c1Lat += 360;}
				if(c1Lat > 180){c1Lat -=360;}
				if(c2Long < -180){c2Long += 360;}
				if(c2Long > 180){c2Long -=360;}
				if(c2Lat < -180){c2Lat += 360;}
				if(c2Lat > 180){c2Lat -=360;}

				try{
					strQuery = "select  * from AD"+
									" where geoLong > ? and geoLong < ?"+
									" AND geoLat > ? and geoLat < ?"+
									" order by nbRunway DESC, lenRunway DESC";
					// We now use rawQuery : args are used to avoid SQLInjection
					String[] args = new String[4];
					args[0] = Double.toString(c1Long);
					args[1] = Double.toString(c2Long);
					args[2] = Double.toString(c1Lat);
					args[3] = Double.toString(c2Lat);
					c = db.rawQuery(strQuery, args);
					c.moveToFirst();
					if(c.getCount()>0){
						Location adLoc = new Location("");
						adLoc.setLatitude(c.getDouble(c.getColumnIndex("geoLat")));
						adLoc.setLongitude(c.getDouble(c.getColumnIndex("geoLong")));
						Ad ad = new Ad(c, adLoc, ctx);
						res.add(ad);
					}
					c.close();
				}
				catch(Exception e){
					Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAirportsOnArea() - exception lev\u00e9e : " + e);
					e.printStackTrace();
					if(c!=null){
						c.close();
					}
					return null;
				}
			}
		}

		return res;
	}
	
	/**
	 * Runs a single query over the whole box, keeping at most limit rows in whatever order the
	 * database returns them, since there is no ORDER BY. Each Ad is built with its own
	 * coordinates, and any exception returns null.
	 */
	public ArrayList<Ad> getAirportsOnArea(Location loc, double longSpan, double latSpan, int limit){
		ArrayList<Ad> res = new ArrayList<Ad>(limit);
		// Mise en place des coordonnees de deb et de fin :
		double origLat = loc.getLatitude() - (latSpan/2);
		double origLong = loc.getLongitude() - (longSpan/2);

		Cursor c = null;
		try{
			double c1Long = origLong;
			double c1Lat =  origLat;
			double c2Long = origLong + longSpan;
			double c2Lat =  origLat + latSpan;

			// Verify that Lat/Long are in correct range (-180:180) are not the case yet
			if(c1Long < -180){c1Long += 360;}
			if(c1Long > 180){c1Long -=360;}
			if(c1Lat < -180){c1Lat += 360;}
			if(c1Lat > 180){c1Lat -=360;}
			if(c2Long < -180){c2Long += 360;}
			if(c2Long > 180){c2Long -=360;}
			if(c2Lat < -180){c2Lat += 360;}
			if(c2Lat > 180){c2Lat -=360;}

			String strQuery = "select  * from AD"+
								" where geoLong > ? and geoLong < ?"+
								" AND geoLat > ? and geoLat < ?"+
								" LIMIT "+limit;
			String[] args = new String[4];
			args[0] = Double.toString(c1Long);
			args[1] = Double.toString(c2Long);
			args[2] = Double.toString(c1Lat);
			args[3] = Double.toString(c2Lat);
			c = db.rawQuery(strQuery, args);
			// A fresh cursor sits before its first row, so moveToNext visits every row starting
			// with the first.
			while(c.moveToNext()){
				Location adLoc = new Location("");
				adLoc.setLatitude(c.getDouble(c.getColumnIndex("geoLat")));
				adLoc.setLongitude(c.getDouble(c.getColumnIndex("geoLong")));
				Ad ad = new Ad(c, adLoc, ctx);
				res.add(ad);
			}
			c.close();
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAirportsOnArea() - exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return null;
		}
		return res;
	}

	
	/**
	 * Stores the METAR text and both times, formatted by format1, on the row whose _id is the Ad's
	 * code id. lastUpdateTime is the column that the default getOutdatedAdList checks.
	 */
	public void updateMetar(Ad ad, Date publishDate, String metar, Date updateTime){
		String strUpdate = "update AD set metar = ?, metarObsTime = ?, lastUpdateTime = ? WHERE _id = ?";
		synchronized (format1) { // the fetcher's workers share this loader
			db.execSQL(strUpdate, new Object[] {metar, format1.format(publishDate), format1.format(updateTime), ad.getCodeId()});
		}
	}
	
	/**
	 * Nulls the three METAR columns of one row; a null lastUpdateTime makes the row count as
	 * outdated again.
	 */
	public void resetMetar(Ad ad){
		String strUpdate = "update AD set metar =null, metarObsTime = null, lastUpdateTime =null" + " WHERE _id = ?";
		db.execSQL(strUpdate, new Object[] {ad.getCodeId()});
	}

	public Cursor getOutdatedAdList(){
		// The 2100000 ms delay is 35 minutes, and it is checked against lastUpdateTime.
		return this.getOutdatedAdList(2100000L, true);
	}
	
	/**
	 * Returns rows whose chosen column is older than now minus outdateDelay, or null. For example,
	 * at 12:40 with the default delay the cut-off text is the same day at 12:05. The comparison is
	 * on text and works only because of the yyyy/MM/dd HH:mm layout. The caller owns the returned
	 * cursor and must close it.
	 */
	public Cursor getOutdatedAdList(long outdateDelay, boolean bUseLastUpdateTime){
		Cursor c = null;
		try{
			while(db.isDbLockedByOtherThreads()){
				Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAdList() - db is locked... wait 10 ms");
				Thread.sleep(10);
			}
			long now = System.currentTimeMillis();
			// This local formatter shadows the shared field, so this method needs no
			// synchronization.
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd HH:mm"); // Format 1
			String cond = format1.format(new Date(now-outdateDelay));
			String strQuery;
			if(bUseLastUpdateTime){
				strQuery = "select * from AD where lastUpdateTime <= '"+cond+"' or lastUpdateTime is null";
			}
			else{
				strQuery = "select * from AD where metarObsTime <= '"+cond+"' or metarObsTime is null";
			}
			c = db.rawQuery(strQuery, null);			
			return c;			
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "AdDatabaseLoader.getAdList() - exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return null;
		}
	}
	
	/**
	 * Returns the value of the first matching PARAM row as text, or null when no row has that
	 * name.
	 */
	public String getParameter(String name){
		Cursor c = db.rawQuery("Select value from PARAM where name = ?", new String[] {name});
		if(!c.moveToFirst()){
			Log.d("AdDatabaseLoader","getParameter("+name+") : no parameter with this name. Returning null");
			c.close();
			return null;
		}
		String res = c.getString(c.getColumnIndex("value"));
		c.close();
		return res;
	}
	
	/**
	 * Only updates an existing row; an unknown name changes nothing, since nothing is inserted.
	 */
	public void setParameter(String name, String value){
		db.execSQL("update PARAM set value = ? where name = ?", new Object[] {value, name});
	}

	/**
	 * Inserts one value into FAVORITE; the table's own constraints decide what happens when the
	 * same code is added twice.
	 */
	public void addBookmark(String codeId) {
		db.execSQL("insert into FAVORITE values(?)", new Object[] {codeId});
		
	}
	public void removeBookmark(String codeId) {
		// Uses LIKE with the code itself as the pattern; SQLite's LIKE ignores ASCII case, unlike
		// the = test in isBookmarked.
		db.execSQL("delete from FAVORITE where AD like ?", new Object[] {codeId});
		
	}
	/**
	 * Returns true when at least one FAVORITE row equals the code, and false on any error.
	 */
	public boolean isBookmarked(String codeId) {
		Cursor c = null;
		try{
			c = db.rawQuery("select * from FAVORITE where AD = ?", new String[] {codeId});			
			boolean result = (c.getCount()>0); 
			c.close();
			return result;			
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return false;
		}
	}
	
	/**
	 * Same layout and filtering as getAdapter, but the starting rows are only bookmarked airports,
	 * joined on AD._id = FAVORITE.AD and ordered by name. As soon as the user types, runQuery
	 * searches all of AD.
	 */
	public CursorAdapter getFavoritesAdapter(){
		Cursor c = null;
		try{
			while(db.isDbLockedByOtherThreads()){
				Log.d("AdDatabaseLoader", "AdDatabaseLoader.getFavoritesAdapter() - db is locked... wait 10ms");
				Thread.sleep(10);
			}
			String strQuery = "select AD.* from AD, FAVORITE where AD._id = FAVORITE.AD order by AD.adName";
			c = db.rawQuery(strQuery, null);
			String[] from = {"orgName", "adName"};
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx, R.layout.autocompletelayout, c, from, new int [] {R.id.Organisation, R.id.AdName});
			adapter.setFilterQueryProvider(this);
			adapter.setCursorToStringConverter(this);
			return adapter;
		}
		catch(Exception e){
			Log.d("AdDatabaseLoader", "getFavoritesAdapter - exception lev\u00e9e : " + e);
			e.printStackTrace();
			if(c!=null){
				c.close();
			}
			return null;
		}

	}
	
	/**
	 * Copies the DB_NAME asset to DB_PATH on its own thread, and sends every Status change through
	 * mMainThreadHandler so that Status is only touched on the handler's thread. mSize and mLength
	 * are fields so the anonymous runnables can read them; each runnable reads mSize when it runs,
	 * which can be later than when it was posted.
	 */
	static class ImportThread extends Thread{
		Status mStatus;
		Context mContext;
		DatabaseLoaderListener mCallback;
		Handler mMainThreadHandler;
		int mSize = 0;
		int mLength = 0;
		Resources res;
		
		public ImportThread(Status status, Context context, DatabaseLoaderListener cb, Handler handler) {
			mStatus = status;
			mContext = context;
			mCallback = cb;
			mMainThreadHandler = handler;
			res = context.getResources();
		}

		public void run(){
			InputStream myInput = null;
			OutputStream myOutput = null;
			try
			{
			  // Database does not exits: extract it from assets
				// Show starting dialogbox
				mMainThreadHandler.sendMessage(Message.obtain(mMainThreadHandler, new Runnable(){
					public void run() {
						mStatus.setMax(DB_ASSETFILE_SIZE);
						mStatus.setProgress(0);
						mStatus.setShortMessage(res.getString(R.string.Status_AdDatabaseLoader_copyDbShort));
						mStatus.setLongMessage(res.getString(R.string.Status_AdDatabaseLoader_copyDbLong));							
					}}));
				Thread.sleep(100);
				// Insertion du fichier base de donnees
				myInput = mContext.getAssets().open(DB_NAME);
				String outFileName = DB_PATH+DB_NAME;
				// verifier si le dossier existe
				File dbDir = new File(DB_PATH);
				// mkdir also returns false when the directory already exists, so a failure is only
				// logged. The FileOutputStream below is what throws if the folder is really
				// missing.
				if(!dbDir.mkdir()){
					Log.d("AdDatabaseLoader", "dbFile.mkdir failed!");
				}
				// verifier si le fichier existe
				File dbFile = new File(outFileName);
				// createNewFile returns false for an existing file, which is harmless because
				// FileOutputStream(File) truncates it anyway.
				if(!dbFile.createNewFile()){
					Log.d("AdDatabaseLoader", "dbFile.createNewFile failed!");
				}
				myOutput = new FileOutputStream(dbFile);
				byte[] buffer = new byte[1024];
				int nbloop=0;
				// read returns -1 at the end of the stream, so the > 0 test ends the loop there.
				while ((mLength=myInput.read(buffer))>0){
					mSize += mLength;
					myOutput.write(buffer, 0, mLength);
					// Posts progress on every 10th 1 KB chunk. For example, after 200 chunks the
					// message shows 200 of 445 KB.
					if(nbloop%10 == 0){
						mMainThreadHandler.sendMessage(Message.obtain(mMainThreadHandler, new Runnable(){
														public void run() {
																StringBuilder sb = new StringBuilder(200);
																Formatter format = new Formatter(sb);
																format.format(res.getString(R.string.Status_AdDatabaseLoader_copyDb2Long), 
																		mSize/1024,
																		DB_ASSETFILE_SIZE/1024);
																mStatus.setLongMessage(format.toString());
																sb.setLength(0);
																format.format(res.getString(R.string.Status_AdDatabaseLoader_copyDb2Short), 
																		mSize/1024,
																		DB_ASSETFILE_SIZE/1024);
																mStatus.setShortMessage(format.toString());
														}}));
						Thread.yield();
					}
					nbloop++;
				}
				// One last update after the loop, so the display reaches the full copied size.
				mMainThreadHandler.sendMessage(Message.obtain(mMainThreadHandler, new Runnable(){
					public void run() {
							StringBuilder sb = new StringBuilder(200);
							Formatter format = new Formatter(sb);
							format.format(res.getString(R.string.Status_AdDatabaseLoader_copyDb2Long), 
									mSize/1024,
									DB_ASSETFILE_SIZE/1024);
							mStatus.setLongMessage(format.toString());
							sb.setLength(0);
							format.format(res.getString(R.string.Status_AdDatabaseLoader_copyDb2Short), 
									mSize/1024,
									DB_ASSETFILE_SIZE/1024);
							mStatus.setShortMessage(format.toString());
					}}));
				//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();

				// Store load date:
		  	    SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null,  SQLiteDatabase.OPEN_READWRITE);		  	    // setParameter manually..
		  	    String strInstallDate = DateFormat.getDateTimeInstance().format(new Date());
		  	    checkDB.execSQL("update PARAM set value='"+strInstallDate+"' where name = 'FIRST_USE_DATE'");
		  	    checkDB.close();
		  	    
				Log.d("AdDatabaseLoader", "LoaderThread.run() - load complete. dismiss dialog ");
				// post queues this after the progress messages already sent, so the dialog is
				// cleared before the listener is told that the database is loaded.
				mMainThreadHandler.post(new Runnable(){
					public void run() {
						mStatus.emptyStatus();
						mCallback.databaseLoaded();							
					}
				});
		        return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try {
					if(myInput != null)
						myInput.close();
					if(myOutput != null)
						myOutput.close();
				}
				catch (Exception e2){
					e2.printStackTrace();
				}
				// Replaces the dialog text with the error and never calls the listener, so
				// databaseLoaded is not received after a failed copy.
				mMainThreadHandler.sendMessage(Message.obtain(mMainThreadHandler, new Runnable(){
					public void run() {
						mStatus.setShortMessage("Error while importing data : "+e.getMessage() );
						mStatus.setLongMessage("Error while importing data : "+e.getMessage());
						mStatus.showDialog();							
					}
				}));
			}
		}
		
	}


	/**
	 * Nulls the METAR columns of every row while leaving the TAF columns untouched, so every row
	 * counts as outdated in both modes of getOutdatedAdList.
	 */
	public void clearMETARData(){
    	String strUpdate = "update AD set metar =null, metarObsTime = null, lastUpdateTime =null ";
		db.execSQL(strUpdate);
	}
	/**
	 * Mirrors updateMetar for the TAF columns. It also sets lastUpdateTime, so either update marks
	 * the row as fresh for the default outdated check.
	 */
	public void updateTaf(Ad ad, Date publishDate, String taf, Date updateTime) {
		String strUpdate = "update AD set taf = ?, tafIssueTime = ?, lastUpdateTime = ? WHERE _id = ?";
		synchronized (format1) { // the fetcher's workers share this loader
			db.execSQL(strUpdate, new Object[] {taf, format1.format(publishDate), format1.format(updateTime), ad.getCodeId()});
		}
	}

}
