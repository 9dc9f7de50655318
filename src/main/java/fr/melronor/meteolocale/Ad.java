/*
 * Holds one aerodrome record, loaded from a database cursor row or filled through setters,
 * together with its distance from a reference location and a parsed form of its METAR. decodeMetar
 * splits the raw METAR into space-separated tokens and fills a MetarInfo holder. The getDecoded*
 * methods read that holder plus the app's shared preferences for units and return localized text,
 * and getDecodedMetar chains them into one report. getMetarIcon picks a weather drawable from the
 * same holder and caches it in a static map shared by every instance. Decoding checks the station
 * token against getCodeId, so the code id has to be set before the METAR; the static directions
 * array is loaded by the first constructor call and then read by the wind and visibility text.
 */
package fr.melronor.meteolocale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances order by dist alone, nearest first, so sorting a list of them ranks aerodromes by
 * distance from the last reference used. An aerodrome built without a reference keeps dist -1 and
 * therefore sorts ahead of every measured one.
 */
public class Ad implements Comparable<Ad> {

	/**
	 * Station identifier taken from the "_id" column. decodeMetar requires the METAR's station
	 * token to equal it, ignoring case, so it must be set before any METAR is decoded.
	 */
	private String mCodeId;
	private String mOrgName;
	private String mAdName;
	private String mCodeIata;
	private String mTxtNameCitySer;
	/**
	 * Latitude in degrees; with mGeoLong it is the point Location.distanceBetween measures from.
	 */
	private double mGeoLat;
	private double mGeoLong;

	/**
	 * Raw METAR text. The cursor constructor and setMETAR both hand it straight to decodeMetar,
	 * and getDecodedMetar prints it as is when the raw-data preference is on.
	 */
	private String mMETAR;
	/**
	 * Time shown by getDecodedObsTime. It comes from the metarObsTime column or from
	 * setMetarPublishTime, not from the time group parsed out of the METAR, and it is null when
	 * the column is missing or unparseable.
	 */
	private Date mMetarPublishTime;

	private String mTaf;
	private Date mTafIssueTime;

	/**
	 * Parsed METAR, null until decodeMetar first runs. Every decode replaces it with a fresh
	 * MetarInfo, so a decode that fails partway leaves fields filled up to the failing token and
	 * at their defaults after it.
	 */
	private MetarInfo mMetarInfo;

	/**
	 * Written and read only through setTAF and getTAF; the cursor constructor stores its taf
	 * column in mTaf, not here.
	 */
	private String mTAF;

	/**
	 * Runway count and length, stored as 0 when the cursor's text column is null or empty.
	 */
	private int nNbRunway;
	private int nLenRunway;
	/**
	 * Distance in metres to the reference location, or -1 when none was given. It is
	 * package-private so compareTo can read it on the other instance.
	 */
	double dist;

	/**
	 * Source of resources and shared preferences for every decode and icon method. The unit
	 * preferences are read on each call, so a unit change shows up on the next call.
	 */
	private Context context;

	// Date de la dernière mise à jour
	private Date mLastUpdateTime;

	/**
	 * Builds an empty record for callers that fill it with setters. setCodeId must come before
	 * setMETAR, because decoding checks the station token against the code id.
	 */
	public Ad(Context ctx) {
		context = ctx;

		// directions is static, so only the first Ad built loads the compass names; later
		// instances reuse that array.
		if (directions == null)
			directions = ctx.getResources().getStringArray(R.array.wind_directions);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Read once per instance, before any decode, because decodeMetar consults it to decide
		// which cloud layers to keep. Changing the preference later does not affect an Ad already
		// built.
		bSignificantLayer = prefs.getBoolean("checkbox_displaycloudlayers", false);
	}

	/**
	 * Reads one aerodrome row by column name and decodes its METAR. Every read sits in one try, so
	 * any exception (for example a non-numeric runway value) ends the remaining reads and is only
	 * printed, leaving later fields at their defaults. The distance to ref is computed after the
	 * try, so it is set even when reading failed.
	 */
	public Ad(Cursor c, Location ref, Context ctx) {
		context = ctx;

		if (directions == null)
			directions = ctx.getResources().getStringArray(R.array.wind_directions);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		bSignificantLayer = prefs.getBoolean("checkbox_displaycloudlayers", false);

		try {
			// _id is read before the metar column because decodeMetar compares the METAR's station
			// token with this value.
			mCodeId = c.getString(c.getColumnIndex("_id"));
			mOrgName = c.getString(c.getColumnIndex("orgName"));
			mAdName = c.getString(c.getColumnIndex("adName"));
			mGeoLat = c.getDouble(c.getColumnIndex("geoLat"));
			mGeoLong = c.getDouble(c.getColumnIndex("geoLong"));
			mCodeIata = c.getString(c.getColumnIndex("codeIata"));
			mTxtNameCitySer = c.getString(c.getColumnIndex("txNameCitySer"));

			// Runway columns are text: "3" becomes 3, and null or "" becomes 0. Anything
			// non-numeric throws NumberFormatException into the outer catch, skipping every column
			// after it.
			String strRunway = c.getString(c.getColumnIndex("nbRunway"));
			if (strRunway != null && !strRunway.equals(""))
				nNbRunway = Integer.parseInt(strRunway);
			else
				nNbRunway = 0;
			strRunway = c.getString(c.getColumnIndex("lenRunway"));
			if (strRunway != null && !strRunway.equals(""))
				nLenRunway = Integer.parseInt(strRunway);
			else
				nLenRunway = 0;

			// A null metar column leaves mMetarInfo null. getDecodedMetar reports that as no data,
			// and getMetarIcon shows the help icon.
			mMETAR = c.getString(c.getColumnIndex("metar"));
			if (mMETAR != null) {
				decodeMetar();
			}

			String strMetarObsTime = c.getString(c.getColumnIndex("metarObsTime"));
			if (strMetarObsTime != null) {
				try {
					// Date(String) parses with the legacy Date.parse rules and throws
					// IllegalArgumentException on text it cannot read. Catching it here keeps the
					// remaining columns loading.
					mMetarPublishTime = new Date(strMetarObsTime);
				}
				catch (IllegalArgumentException e) {
					mMetarPublishTime = null;
					Log.i("Ad", "Error reading ad from database : metarObsTime is invalid'" + strMetarObsTime + "'");
				}
			}

			String strUpdateTime = c.getString(c.getColumnIndex("lastUpdateTime"));
			if (strUpdateTime != null) {
				try {
					mLastUpdateTime = new Date(strUpdateTime);
				}
				catch (IllegalArgumentException e) {
					mLastUpdateTime = null;
					Log.i("Ad", "Error reading ad from database : strUpdateTime is invalid'" + strUpdateTime + "'");
				}
			}

			mTaf = c.getString(c.getColumnIndex("taf"));
			if (mTaf != null) {
				decodeTaf();
			}

			String strTafIssueTime = c.getString(c.getColumnIndex("tafIssueTime"));
			if (strTafIssueTime != null) {
				try {
					setTafIssueTime(new Date(strTafIssueTime));
				}
				catch (IllegalArgumentException e) {
					setTafIssueTime(null);
					Log.i("Ad", "Error reading ad from database : tafIssueTime is invalid'" + strTafIssueTime + "'");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// -1 marks an unknown distance. With a reference, distanceBetween writes metres into
		// results[0], about 25000 for an aerodrome 25 km away.
		dist = -1;
		if (ref != null) {
			float[] results = new float[1];
			Location.distanceBetween(mGeoLat, mGeoLong, ref.getLatitude(), ref.getLongitude(), results);
			dist = results[0];
		}
	}

	/**
	 * Recomputes and stores dist from a new reference, which must not be null, and returns it.
	 * Lists sorted with compareTo need re-sorting afterwards, since their order depended on the
	 * old value.
	 */
	public double recalDistanceFromRef(Location ref) {
		float[] results = new float[1];
		Location.distanceBetween(mGeoLat, mGeoLong, ref.getLatitude(), ref.getLongitude(), results);
		dist = results[0];
		return dist;
	}

	/**
	 * Ascending by distance: 1200 against 3500 returns -1, 3500 against 1200 returns 1, and equal
	 * distances return 0.
	 */
	public int compareTo(Ad another) {

		if (dist < another.dist)
			return -1;
		else if (dist > another.dist)
			return 1;
		else
			return 0;
	}

	public void setCodeId(String codeId) {
		mCodeId = codeId;
	}

	public String getCodeId() {
		return mCodeId;
	}

	public void setOrgName(String orgName) {
		mOrgName = orgName;
	}

	public String getOrgName() {
		return mOrgName;
	}

	public void setAdName(String adName) {
		mAdName = adName;
	}

	public String getAdName() {
		return mAdName;
	}

	public void setCodeIata(String codeIata) {
		mCodeIata = codeIata;
	}

	public String getCodeIata() {
		return mCodeIata;
	}

	public void setTxtNameCitySer(String txtNameCitySer) {
		this.mTxtNameCitySer = txtNameCitySer;
	}

	public String getTxtNameCitySer() {
		return mTxtNameCitySer;
	}

	public void setGeoLat(double geoLat) {
		mGeoLat = geoLat;
	}

	public double getGeoLat() {
		return mGeoLat;
	}

	public void setGeoLong(double geoLong) {
		mGeoLong = geoLong;
	}

	public double getGeoLong() {
		return mGeoLong;
	}

	/**
	 * Decodes right away, so setCodeId must have been called first. With a different or unset id,
	 * the station check throws inside decodeMetar, which prints it, and mMetarInfo is left as a
	 * default MetarInfo rather than null. A null argument also yields a default MetarInfo.
	 */
	public void setMETAR(String strMETAR) {
		mMETAR = strMETAR;
		decodeMetar();
	}

	public String getMETAR() {
		return mMETAR;
	}

	public void setMetarPublishTime(Date strMetarPublishTime) {
		mMetarPublishTime = strMetarPublishTime;
	}

	public Date getMetarPublishTime() {
		return mMetarPublishTime;
	}

	public void setTAF(String strTAF) {
		mTAF = strTAF;
	}

	public String getTAF() {
		return mTAF;
	}

	public void setTafIssueTime(Date mTafIssueTime) {
		this.mTafIssueTime = mTafIssueTime;
	}

	public Date getTafIssueTime() {
		return mTafIssueTime;
	}

	public void setNbRunway(int nNbRunway) {
		this.nNbRunway = nNbRunway;
	}

	public int getNbRunway() {
		return nNbRunway;
	}

	public void setLenRunway(int nLenRunway) {
		this.nLenRunway = nLenRunway;
	}

	public int getLenRunway() {
		return nLenRunway;
	}

	public double getDist() {
		return dist;
	}

	public MetarInfo getMetarInfo() {
		return mMetarInfo;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.mLastUpdateTime = lastUpdateTime;
	}

	public Date getLastUpdateTime() {
		return mLastUpdateTime;
	}

	/**
	 * Icon keys used only between the getMetarIcon overloads. In the 100 to 400 codes, the
	 * hundreds digit is the cloud cover level from few to overcast, and the last digit picks
	 * clouds, rain, snow or thunder; the 700 codes are the no-cloud and obscuration pictures.
	 */
	private static final int ICON_HELP = 0;
	private static final int ICON_FEW_CLOUDS = 101;
	private static final int ICON_FEW_RAIN = 102;
	private static final int ICON_FEW_SNOW = 103;
	private static final int ICON_SKT_CLOUDS = 201;
	private static final int ICON_SKT_RAIN = 202;
	private static final int ICON_SKT_SNOW = 203;
	private static final int ICON_BKN_CLOUDS = 301;
	private static final int ICON_BKN_RAIN = 302;
	private static final int ICON_BKN_SNOW = 303;
	private static final int ICON_OVC_CLOUDS = 401;
	private static final int ICON_OVC_RAIN = 402;
	private static final int ICON_OVC_SNOW = 403;
	private static final int ICON_OVC_THUNDER = 404;
	private static final int ICON_NO_CLOUDS = 700;
	private static final int ICON_BR = 701;
	private static final int ICON_FG = 702;
	private static final int ICON_FU = 703;
	private static final int ICON_FZ = 704;

	/**
	 * Shared by all instances and keyed by drawable resource id, so each picture is loaded once
	 * and then reused. The first Context that needs a picture is the one it is loaded through.
	 */
	private static HashMap<Integer, Drawable> iconsHasMap = new HashMap<Integer, Drawable>(20);

	/**
	 * Maps an icon key and a size code to a drawable, ignoring case: "S" picks the _32 resources,
	 * "M" the _48 ones, and any other code the unsuffixed ones. A key outside the switch keeps the
	 * help resource, and a null size code throws NullPointerException at the first
	 * equalsIgnoreCase. The whole lookup runs under the map's lock, so two threads cannot load and
	 * store the same resource at once.
	 */
	private static Drawable getMetarIcon(Context ctx, int id, String iconSize) {

		synchronized(iconsHasMap) {

			int resId = R.drawable.help;

			if (iconSize.equalsIgnoreCase("S")) {
				switch (id) {
				case ICON_HELP:
					resId = R.drawable.help;
					break;
				case ICON_FEW_CLOUDS:
					resId = R.drawable.few_clouds_32;
					break;
				case ICON_FEW_RAIN:
					resId = R.drawable.few_rain_32;
					break;
				case ICON_FEW_SNOW:
					resId = R.drawable.few_snow_32;
					break;
				case ICON_SKT_CLOUDS:
					resId = R.drawable.skt_clouds_32;
					break;
				case ICON_SKT_RAIN:
					resId = R.drawable.skt_rain_32;
					break;
				case ICON_SKT_SNOW:
					resId = R.drawable.skt_snow_32;
					break;
				case ICON_BKN_CLOUDS:
					resId = R.drawable.bkn_clouds_32;
					break;
				case ICON_BKN_RAIN:
					resId = R.drawable.bkn_rain_32;
					break;
				case ICON_BKN_SNOW:
					resId = R.drawable.bkn_snow_32;
					break;
				case ICON_OVC_CLOUDS:
					resId = R.drawable.ovc_clouds_32;
					break;
				case ICON_OVC_RAIN:
					resId = R.drawable.ovc_rain_32;
					break;
				case ICON_OVC_SNOW:
					resId = R.drawable.ovc_snow_32;
					break;
				case ICON_OVC_THUNDER:
					resId = R.drawable.ovc_th_32;
					break;
				case ICON_NO_CLOUDS:
					resId = R.drawable.no_clouds_32;
					break;
				case ICON_BR: // brume
					resId = R.drawable.br_32;
					break;
				case ICON_FG: // brouillard
					resId = R.drawable.fg_32;
					break;
				case ICON_FU: // fumee
					resId = R.drawable.fu_32;
					break;
				case ICON_FZ:
					resId = R.drawable.fz_32;
					break;
				}
			} else if (iconSize.equalsIgnoreCase("M")) {
				switch (id) {
				case ICON_HELP:
					resId = R.drawable.help;
					break;
				case ICON_FEW_CLOUDS:
					resId = R.drawable.few_clouds_48;
					break;
				case ICON_FEW_RAIN:
					resId = R.drawable.few_rain_48;
					break;
				case ICON_FEW_SNOW:
					resId = R.drawable.few_snow_48;
					break;
				case ICON_SKT_CLOUDS:
					resId = R.drawable.skt_clouds_48;
					break;
				case ICON_SKT_RAIN:
					resId = R.drawable.skt_rain_48;
					break;
				case ICON_SKT_SNOW:
					resId = R.drawable.skt_snow_48;
					break;
				case ICON_BKN_CLOUDS:
					resId = R.drawable.bkn_clouds_48;
					break;
				case ICON_BKN_RAIN:
					resId = R.drawable.bkn_rain_48;
					break;
				case ICON_BKN_SNOW:
					resId = R.drawable.bkn_snow_48;
					break;
				case ICON_OVC_CLOUDS:
					resId = R.drawable.ovc_clouds_48;
					break;
				case ICON_OVC_RAIN:
					resId = R.drawable.ovc_rain_48;
					break;
				case ICON_OVC_SNOW:
					resId = R.drawable.ovc_snow_48;
					break;
				case ICON_OVC_THUNDER:
					resId = R.drawable.ovc_th_48;
					break;
				case ICON_NO_CLOUDS:
					resId = R.drawable.no_clouds_48;
					break;
				case ICON_BR: // brume
					resId = R.drawable.br_48;
					break;
				case ICON_FG: // brouillard
					resId = R.drawable.fg_48;
					break;
				case ICON_FU: // fumee
					resId = R.drawable.fu_48;
					break;
				case ICON_FZ:
					resId = R.drawable.fz_48;
					break;
				}
			} else {
				switch (id) {
				case ICON_HELP:
					resId = R.drawable.help;
					break;
				case ICON_FEW_CLOUDS:
					resId = R.drawable.few_clouds;
					break;
				case ICON_FEW_RAIN:
					resId = R.drawable.few_rain;
					break;
				case ICON_FEW_SNOW:
					resId = R.drawable.few_snow;
					break;
				case ICON_SKT_CLOUDS:
					resId = R.drawable.skt_clouds;
					break;
				case ICON_SKT_RAIN:
					resId = R.drawable.skt_rain;
					break;
				case ICON_SKT_SNOW:
					resId = R.drawable.skt_snow;
					break;
				case ICON_BKN_CLOUDS:
					resId = R.drawable.bkn_clouds;
					break;
				case ICON_BKN_RAIN:
					resId = R.drawable.bkn_rain;
					break;
				case ICON_BKN_SNOW:
					resId = R.drawable.bkn_snow;
					break;
				case ICON_OVC_CLOUDS:
					resId = R.drawable.ovc_clouds;
					break;
				case ICON_OVC_RAIN:
					resId = R.drawable.ovc_rain;
					break;
				case ICON_OVC_SNOW:
					resId = R.drawable.ovc_snow;
					break;
				case ICON_OVC_THUNDER:
					resId = R.drawable.ovc_th;
					break;
				case ICON_NO_CLOUDS:
					resId = R.drawable.no_clouds;
					break;
				case ICON_BR: // brume
					resId = R.drawable.br;
					break;
				case ICON_FG: // brouillard
					resId = R.drawable.fg;
					break;
				case ICON_FU: // fumee
					resId = R.drawable.fu;
					break;
				case ICON_FZ:
					resId = R.drawable.fz;
					break;
				}
			}

			// Lookup and insert both happen inside the synchronized block. A miss loads the
			// drawable once, and every later call for that resource id returns the same Drawable
			// object.
			Drawable res = iconsHasMap.get(new Integer(resId));
			if (res == null) {
				res = ctx.getResources().getDrawable(resId);
				iconsHasMap.put(new Integer(resId), res);
			}
			return res;
		}
	}

	/**
	 * Chooses the picture in a fixed order: a recorded weather code decides first, then a
	 * thunderstorm descriptor, then the highest cloud cover. With "-RA" and "BKN020" the code is
	 * RA and cloudsAmount is 3, giving the broken-rain icon; with no weather and only "SCT030" it
	 * gives scattered clouds.
	 */
	public Drawable getMetarIcon(String iconSize) {

		// Help is the result when there is no parsed METAR.
		Drawable res = getMetarIcon(context, ICON_HELP, iconSize);
		if (mMetarInfo != null) {

			if (mMetarInfo.weatherPrecipitations != null) {

				// weatherPrecipitations holds one two-letter code from the parser, so contains
				// behaves like equals here. Cloud amounts 0 and 1 both give the few-clouds rain
				// icon, so rain is never drawn on a clear sky; decodeMetar never stores an amount
				// above 4.
				if ((mMetarInfo.weatherPrecipitations.contains("DZ")) || (mMetarInfo.weatherPrecipitations.contains("RA"))) {

					switch (mMetarInfo.cloudsAmount) {
					case 0:
						res = getMetarIcon(context, ICON_FEW_RAIN, iconSize);
						break;
					case 1:
						res = getMetarIcon(context, ICON_FEW_RAIN, iconSize);
						break;
					case 2:
						res = getMetarIcon(context, ICON_SKT_RAIN, iconSize);
						break;
					case 3:
						res = getMetarIcon(context, ICON_BKN_RAIN, iconSize);
						break;
					case 4:
						res = getMetarIcon(context, ICON_OVC_RAIN, iconSize);
						break;
					default:
						res = getMetarIcon(context, ICON_OVC_RAIN, iconSize);
						break;
					}

				} else if ((mMetarInfo.weatherPrecipitations.contains("SN")) ||
						(mMetarInfo.weatherPrecipitations.contains("SG")) ||
						(mMetarInfo.weatherPrecipitations.contains("IC")) ||
						(mMetarInfo.weatherPrecipitations.contains("PL")) ||
						(mMetarInfo.weatherPrecipitations.contains("GR")) ||
						(mMetarInfo.weatherPrecipitations.contains("GS"))) {
					switch (mMetarInfo.cloudsAmount) {
					case 0:
						res = getMetarIcon(context, ICON_FEW_SNOW, iconSize);
						break;
					case 1:
						res = getMetarIcon(context, ICON_FEW_SNOW, iconSize);
						break;
					case 2:
						res = getMetarIcon(context, ICON_SKT_SNOW, iconSize);
						break;
					case 3:
						res = getMetarIcon(context, ICON_BKN_SNOW, iconSize);
						break;
					case 4:
						res = getMetarIcon(context, ICON_OVC_SNOW, iconSize);
						break;
					default:
						res = getMetarIcon(context, ICON_OVC_SNOW, iconSize);
						break;
					}
				} else if ((mMetarInfo.weatherPrecipitations.contains("BR"))) {
					res = getMetarIcon(context, ICON_BR, iconSize);
				} else if ((mMetarInfo.weatherPrecipitations.contains("BR")) ||
						(mMetarInfo.weatherPrecipitations.contains("HZ"))) {
					res = getMetarIcon(context, ICON_BR, iconSize);
				} else if ((mMetarInfo.weatherPrecipitations.contains("FG")) ||
						(mMetarInfo.weatherPrecipitations.contains("FU")) ||
						(mMetarInfo.weatherPrecipitations.contains("VA")) ||
						(mMetarInfo.weatherPrecipitations.contains("DU")) ||
						(mMetarInfo.weatherPrecipitations.contains("SA")) ||
						(mMetarInfo.weatherPrecipitations.contains("PO"))) {
					res = getMetarIcon(context, ICON_FG, iconSize);
				} else if ((mMetarInfo.weatherPrecipitations.contains("SQ")) ||
						(mMetarInfo.weatherPrecipitations.contains("FC"))) {
					res = getMetarIcon(context, ICON_FU, iconSize);
				} else if ((mMetarInfo.weatherPrecipitations.contains("SS")) ||
						(mMetarInfo.weatherPrecipitations.contains("DS"))) {
					res = getMetarIcon(context, ICON_OVC_THUNDER, iconSize);
				}

			} else if (mMetarInfo.weatherDesc != null && mMetarInfo.weatherDesc.contains("TS")) {

				res = getMetarIcon(context, ICON_OVC_THUNDER, iconSize);

			} else {

				// With no weather code, cloudsAmount 0 gives the clear-sky icon; that is also the
				// value after CAVOK, SKC or a METAR with no cloud groups.
				switch (mMetarInfo.cloudsAmount) {
				case 0:
					res = getMetarIcon(context, ICON_NO_CLOUDS, iconSize);
					break;
				case 1:
					res = getMetarIcon(context, ICON_FEW_CLOUDS, iconSize);
					break;
				case 2:
					res = getMetarIcon(context, ICON_SKT_CLOUDS, iconSize);
					break;
				case 3:
					res = getMetarIcon(context, ICON_BKN_CLOUDS, iconSize);
					break;
				case 4:
					res = getMetarIcon(context, ICON_OVC_CLOUDS, iconSize);
					break;
				default:
					res = getMetarIcon(context, ICON_HELP, iconSize);
					break;
				}

			}
		}
		return res;
	}


	/**
	 * Builds the full report in this order: optional raw METAR, observation place and time,
	 * temperature with humidity and pressure, weather, clouds, visibility, wind and the AUTO note.
	 * A section that throws stops the rest, and the exception message is appended after the text
	 * built so far. bShowDist only controls the distance line.
	 */
	public String getDecodedMetar(boolean bShowDist) {
		String decodedText = "";
		Resources res = context.getResources();

		try {

			// -- affichage metar

			if (mMetarInfo == null) {
				decodedText += res.getString(R.string.MetarDecode_NoData1) + " " + mAdName + res.getString(R.string.MetarDecode_NoData2);
			}
			else {

				// -- Raw data?
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Read on each call, so toggling raw display needs no re-decode.
				boolean displayraw = prefs.getBoolean("checkbox_rawdata", false);
				if (displayraw) {
					decodedText += mMETAR + "\n";
				}

				decodedText += getDecodedObsTime(bShowDist);

				decodedText += "\n\n";

				// -- Temperature et pression

				decodedText += getDecodedTemp();

				// -- Conditions meteo

				decodedText += "\n";
				decodedText += getDecodedWeatherCond();

				// -- Nuages

				decodedText += "\n";
				decodedText += getDecodedClouds();

				// -- visibilité

				decodedText += "\n";
				decodedText += getDecodedVisi();

				// -- Vent

				decodedText += "\n";
				decodedText += getDecodedWind();

				decodedText += getDecodedMiscInfo();

			}
		}
		catch (Exception e) {
			decodedText += "Error decoding Weather data : " + e.getLocalizedMessage();
		}
		return decodedText;

	}

	/**
	 * Holder for one decoded METAR, filled field by field by decodeMetar and read by the text and
	 * icon methods. It is an inner class, so each instance belongs to the Ad that created it.
	 * Flags such as bNoClouds and bNoSignificantWeather start true and are cleared only when a
	 * matching group is found.
	 */
	public class MetarInfo {

		boolean bMetarAuto = false;
		boolean bWindUnknown;
		boolean bWindCalm = false;
		boolean bWindVRB = false;
		boolean bWindGust = false;
		boolean bCAVOK = false;
		boolean bNoClouds = true;
		/**
		 * Highest cloud cover seen: 0 none, 1 FEW, 2 SCT, 3 BKN, 4 OVC. It only ever rises while
		 * tokens are read.
		 */
		int cloudsAmount = 0;
		int windDir = 0, windDirMin = 0, windDirMax = 0;
		boolean bVariableWind = false;
		int windSpeed = 0, windGustSpeed = 0;
		int temp = 0, dewp = 0;
		/**
		 * Unit of windSpeed and windGustSpeed as written in the METAR: KT, MPS or KMH.
		 * getDecodedWind treats anything other than KMH and MPS as knots.
		 */
		String windUnit = "KT";
		/**
		 * visDist keeps the matched characters as text, such as "9999", "10" or "////". A matched
		 * token without SM sets visUnit to null, which getDecodedVisi reads as metres; "SM" means
		 * statute miles.
		 */
		String visDist = "", visDir = "", visUnit = "m";
		boolean bNoSignificantWeather = true;
		boolean bHasTemperature = false;
		boolean bIsChanging = false;

		String weatherIntensity;
		String weatherVC;
		String weatherDesc;
		String weatherPrecipitations;

		GregorianCalendar metarObservationTime;

		/**
		 * Parallel lists: entry i of the coverage list (FEW, SCT, BKN, OVC) pairs with entry i of
		 * the height list. The height list holds the three METAR digits, in hundreds of feet, and
		 * the two lists are always added to or cleared together.
		 */
		ArrayList<String> cloudsCoverageList = new ArrayList<String>();
		ArrayList<Integer> cloudsHighList  = new ArrayList<Integer>();

		/**
		 * pressure is the digit text of the QNH group and presUnit its letter, A or Q. presUnit
		 * stays null when no pressure group is found, and getDecodedTemp then skips the pressure
		 * line.
		 */
		public String pressure, presUnit;
	}

	/**
	 * When true, decodeMetar keeps only the layer that most recently raised cloudsAmount, which is
	 * the first layer of the highest cover seen. When false, it keeps every layer in METAR order.
	 */
	private boolean bSignificantLayer;

	/**
	 * Walks the tokens in a fixed order: optional METAR/TAF/SPECI header, station id, time,
	 * optional AUTO, then wind, each consuming one token. After that, every remaining token is
	 * tried against all the later patterns until RMK. Any exception, including running out of
	 * tokens or a station mismatch, is printed and ends the decode with whatever has been filled
	 * so far.
	 */
	private void decodeMetar() {
		try {
			mMetarInfo = new MetarInfo();

			if (mMETAR != null) {

				// A single space is the separator, so doubled spaces produce empty tokens; inside
				// the loop these match none of the patterns.
				String[] tokens = mMETAR.split(" ");

				// The header is optional: "METAR ABCD 121030Z ..." starts the station check at
				// token 1, and "ABCD 121030Z ..." at token 0.
				int curToken = 0;

				// Look for METAR header
				if (tokens[curToken].compareToIgnoreCase("METAR") == 0 ||
						tokens[curToken].compareToIgnoreCase("TAF") == 0 ||
						tokens[curToken].compareToIgnoreCase("SPECI") == 0) {
					curToken++;
				}

				// Check that the METAR identifier match this station
				if (tokens[curToken].compareToIgnoreCase(getCodeId()) == 0) {
					curToken++;
				} else {
					// A token that differs from getCodeId, or an unset code id, aborts the decode
					// here and leaves the just-created MetarInfo at its defaults.
					throw (new Exception("Bad format (identifier)"));
				}

				// Get metar time
				mMetarInfo.metarObservationTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				Pattern p = Pattern.compile("[0-9][0-9][0-9][0-9][0-9][0-9]Z");
				Matcher m = p.matcher(tokens[curToken]);
				if (m.find()) {
					int dayOfMonth = Integer.parseInt(tokens[curToken].substring(0, 2));
					int hour = Integer.parseInt(tokens[curToken].substring(2, 4));
					int minutes = Integer.parseInt(tokens[curToken].substring(4, 6));
					mMetarInfo.metarObservationTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					mMetarInfo.metarObservationTime.set(Calendar.HOUR_OF_DAY, hour);
					mMetarInfo.metarObservationTime.set(Calendar.MINUTE, minutes);
					curToken++;
				} else {
					// The observation time is optionnal !!
					curToken++;
					// Without a time group the token is still skipped, and day 0 on the lenient
					// calendar rolls back to the last day of the previous month.
					mMetarInfo.metarObservationTime.set(Calendar.DAY_OF_MONTH, 0);
					mMetarInfo.metarObservationTime.set(Calendar.HOUR_OF_DAY, 0);
					mMetarInfo.metarObservationTime.set(Calendar.MINUTE, 0);
				}

				// Auto field, might be missing
				if (tokens[curToken].compareToIgnoreCase("AUTO") == 0) {
					mMetarInfo.bMetarAuto = true;
					curToken++;
				}

				// Wind (ddffGffKT)
				if (tokens[curToken].equalsIgnoreCase("00000KT")) {
					// Only the exact text 00000KT sets the calm flag. 00000MPS or 00000KMH go
					// through the pattern below and give speed 0 without the flag.
					mMetarInfo.bWindCalm = true;
					mMetarInfo.windDir = 0;
					mMetarInfo.windGustSpeed = 0;
					mMetarInfo.windSpeed = 0;
				} else {

					// Try to get wind group
					p = Pattern.compile("([0-9]{3}|VRB)([0-9]{2,3})(G[0-9]{2,3})?(KT|MPS|KMH)");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						{
							String wdir = m.group(1);
							if (wdir.equalsIgnoreCase("VRB")) {
								mMetarInfo.bWindVRB = true;
							} else
								mMetarInfo.windDir = Integer.parseInt(wdir);
						}
						{
							String wspeed = m.group(2);
							mMetarInfo.windSpeed = Integer.parseInt(wspeed);
						}
						{
							String wgspeed = m.group(3);
							if (wgspeed != null) {
								mMetarInfo.bWindGust = true;
								mMetarInfo.windGustSpeed = Integer.parseInt(wgspeed.substring(1));
							}
						}
						mMetarInfo.windUnit = m.group(4);

						mMetarInfo.bWindUnknown = false;
						curToken++;
					} else {
						// wind group is optionnal
						curToken++;
						// The token in the wind position is consumed whether or not it matched, so
						// the loop starts at the token after it.
						mMetarInfo.bWindUnknown = true;
					}
				}

				// continue to read tokens until the end of the METAR or the remarks group
				for (; curToken < tokens.length; curToken++) {

					// Try to check if variable wind is present
					p = Pattern.compile("([0-9]{3})(V)([0-9]{3})");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bVariableWind = true;
						mMetarInfo.windDirMin = Integer.parseInt(m.group(1));
						mMetarInfo.windDirMax = Integer.parseInt(m.group(3));
						curToken++;
					}

					// Try to get QNH (Axxxx)
					p = Pattern.compile("(A)([0-9]{3,4})$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.presUnit = "A";
						mMetarInfo.pressure = "";
						if (m.group(2) != null) {
							mMetarInfo.pressure += m.group(2);
						}
					}

					// Try to get QNH (Qxxxx)
					p = Pattern.compile("(Q)([0-9]{3,4})$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.presUnit = "Q";
						mMetarInfo.pressure = "";
						if (m.group(2) != null) {
							mMetarInfo.pressure += m.group(2);
						}
					}

					// Try to get Visibility (text format)
					p = Pattern.compile("^([[0-9][/]]{1,4})(N|S)?(E|W)?(SM)?(NDV)?$");
					m = p.matcher(tokens[curToken]);
					// A bare "//" is left alone; four slashes still match and become the
					// not-measured text in getDecodedVisi.
					if (m.find() && ! m.group(1).equals("//")) {

						mMetarInfo.visDist = m.group(1);
						mMetarInfo.visDir = "";

						if (m.group(2) != null) {
							mMetarInfo.visDir += m.group(2);
						}
						if (m.group(3) != null) {
							mMetarInfo.visDir += m.group(3);
						}
						mMetarInfo.visUnit = m.group(4);
						if (mMetarInfo.visUnit != null) {
							if (mMetarInfo.visUnit.equals("NDV")) {
								mMetarInfo.visUnit = null;
							}
						}
					}

					// These codes only set flags. A bNoClouds set here is cleared again by any
					// cloud layer read afterwards.
					if (tokens[curToken].equalsIgnoreCase("CAVOK")) {// CAVOK
						mMetarInfo.bCAVOK = true;
						mMetarInfo.bNoClouds = true;
					}
					if (tokens[curToken].equalsIgnoreCase("SKC")) {// Sky Clear
						mMetarInfo.bNoClouds = true;
					}
					if (tokens[curToken].equalsIgnoreCase("NCD")) {// No clouds detected
						mMetarInfo.bNoClouds = true;
					}
					if (tokens[curToken].equalsIgnoreCase("NSW")) {// No significant weather
						mMetarInfo.bNoSignificantWeather = true;
					}

					// search for special weather (rain, snow ...)
					p = Pattern.compile("^(\\-|\\+)?(VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(DZ|RA|SN|SG|IC|PL|GR|GS|BR|FG|FU|VA|DU|SA|HZ|PO|SQ|FC|SS|DS)$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bNoSignificantWeather = false;
						mMetarInfo.weatherIntensity = m.group(1);
						mMetarInfo.weatherVC = m.group(2);
						mMetarInfo.weatherDesc = m.group(3);
						mMetarInfo.weatherPrecipitations = m.group(4);
					}

					// Get cloud layers (BKN020TCU)
					p = Pattern.compile("^(FEW|SCT|BKN|OVC)([0-9]{3})(CB|TCU)?$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bNoClouds = false;
						{
							String cloudsCoverage = m.group(1);

							// count cloud quantity to guess an icon
							boolean replace = false;
							if (cloudsCoverage.equals("FEW") && mMetarInfo.cloudsAmount < 1)
							{ mMetarInfo.cloudsAmount = 1; replace = true;}
							if (cloudsCoverage.equals("SCT") && mMetarInfo.cloudsAmount < 2)
							{ mMetarInfo.cloudsAmount = 2; replace = true;}
							if (cloudsCoverage.equals("BKN") && mMetarInfo.cloudsAmount < 3)
							{ mMetarInfo.cloudsAmount = 3; replace = true;}
							if (cloudsCoverage.equals("OVC") && mMetarInfo.cloudsAmount < 4)
							{ mMetarInfo.cloudsAmount = 4; replace = true;}

							if (! bSignificantLayer) {
								mMetarInfo.cloudsCoverageList.add(cloudsCoverage);
								mMetarInfo.cloudsHighList.add(new Integer(m.group(2)));
							}
							else {
								// With significant layers only, "FEW010 SCT030 FEW050" ends with
								// the single entry SCT at 30, because only SCT030 raised the
								// amount; without the preference, all three layers are kept.
								if (replace) {
									mMetarInfo.cloudsCoverageList.clear();
									mMetarInfo.cloudsHighList.clear();
									mMetarInfo.cloudsCoverageList.add(cloudsCoverage);
									mMetarInfo.cloudsHighList.add(new Integer(m.group(2)));
								}
							}
						}

					}

					// Get Temperature Mxx/Mxx or xx/xx
					p = Pattern.compile("^(M)?([0-9]{2})/(M)?([0-9]{2})?$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bHasTemperature = true;
						if (m.group(1) != null) {
							mMetarInfo.temp = -Integer.parseInt(m.group(2));
						} else {
							mMetarInfo.temp = Integer.parseInt(m.group(2));
						}

						if (m.group(3) != null) {
							mMetarInfo.dewp = -Integer.parseInt(m.group(4));
						} else {
							if (m.group(4) != null) {
								mMetarInfo.dewp = Integer.parseInt(m.group(4));
							} else {
								mMetarInfo.dewp = 0;
							}
						}
					}

					// Get change group
					if (tokens[curToken].equalsIgnoreCase("NOSIG")) {
						// Change indicators only set bIsChanging, and the last one seen wins, so
						// NOSIG after TEMPO leaves it false.
						mMetarInfo.bIsChanging = false;
					}
					if (tokens[curToken].equalsIgnoreCase("BECMG")) {
						mMetarInfo.bIsChanging = true;
					}
					if (tokens[curToken].equalsIgnoreCase("TEMPO")) {
						mMetarInfo.bIsChanging = true;
					}

					p = Pattern.compile("^FM([0-9]{2})([0-9]{2})Z?$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bIsChanging = true;
					}
					p = Pattern.compile("^TL([0-9]{2})([0-9]{2})Z?$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bIsChanging = true;
					}
					p = Pattern.compile("^AT([0-9]{2})([0-9]{2})Z?$");
					m = p.matcher(tokens[curToken]);
					if (m.find()) {
						mMetarInfo.bIsChanging = true;
					}

					// End of basic METAR reached
					if (tokens[curToken].equalsIgnoreCase("RMK"))
						curToken = tokens.length;

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compass names from R.array.wind_directions, loaded by the first constructor. The wind and
	 * visibility text index it 0 to 7 in the order N, NE, E, SE, S, SW, W, NW, as the visibility
	 * mapping shows.
	 */
	static String[] directions;

	public class TafInfo {

	}

	/**
	 * Adds localized words after the heading for intensity (only - and + have one), vicinity,
	 * descriptor and phenomenon, each followed by a space: "+TSRA" yields the strong, thunderstorm
	 * and rain words in that order. Unlike the other section methods, it handles a null mMetarInfo
	 * itself.
	 */
	public CharSequence getDecodedWeatherCond() {
		Resources res = context.getResources();
		String decodedText = "";
		decodedText += res.getString(R.string.MetarDecode_WeatherCondition);

		if (mMetarInfo == null)
			decodedText += res.getString(R.string.MetarDecode_NoData2);
		else if (mMetarInfo.bNoSignificantWeather)
			decodedText += res.getString(R.string.MetarDecode_NOSIG);
		else {

			// Examine l'intensité
			if (mMetarInfo.weatherIntensity != null) {
				if (mMetarInfo.weatherIntensity.equals("-"))
					decodedText += res.getString(R.string.MetarDecode_Light) + " ";
				if (mMetarInfo.weatherIntensity.equals("+"))
					decodedText += res.getString(R.string.MetarDecode_Strong) + " ";
			}

			// Examine VC
			if (mMetarInfo.weatherVC != null) {
				decodedText += res.getString(R.string.MetarDecode_VC) + " ";
			}

			// Examine les propriétés
			if (mMetarInfo.weatherDesc != null) {
				if (mMetarInfo.weatherDesc.equals("MI"))// MInci
					decodedText += res.getString(R.string.MetarDecode_MI) + " ";
				if (mMetarInfo.weatherDesc.equals("BC"))// BanCs
					decodedText += res.getString(R.string.MetarDecode_BC) + " ";
				if (mMetarInfo.weatherDesc.equals("DR"))// DRiffting
					decodedText += res.getString(R.string.MetarDecode_DR) + " ";
				if (mMetarInfo.weatherDesc.equals("BL"))// BLowing
					decodedText += res.getString(R.string.MetarDecode_BL) + " ";
				if (mMetarInfo.weatherDesc.equals("SH")) // SHowers
					decodedText += res.getString(R.string.MetarDecode_SH) + " ";
				if (mMetarInfo.weatherDesc.equals("TS"))// ThunderStorm
					decodedText += res.getString(R.string.MetarDecode_TS) + " ";
				if (mMetarInfo.weatherDesc.equals("FZ"))// FreeZing
					decodedText += res.getString(R.string.MetarDecode_FZ) + " ";
				if (mMetarInfo.weatherDesc.equals("PR"))// PaRtial
					decodedText += res.getString(R.string.MetarDecode_PR) + " ";
			}

			// Examine les précipitations
			if (mMetarInfo.weatherPrecipitations != null) {
				if (mMetarInfo.weatherPrecipitations.equals("DZ"))// DrienZzle
					decodedText += res.getString(R.string.MetarDecode_DZ) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("RA"))// RAin
					decodedText += res.getString(R.string.MetarDecode_RA) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("SN"))// SNow
					decodedText += res.getString(R.string.MetarDecode_SN) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("SG"))// Snow Grains
					decodedText += res.getString(R.string.MetarDecode_SG) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("IC"))// Ice Crystals
					decodedText += res.getString(R.string.MetarDecode_IC) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("PL"))// Ice Pellets
					decodedText += res.getString(R.string.MetarDecode_PL) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("GR"))// GRele
					decodedText += res.getString(R.string.MetarDecode_GR) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("GS"))// Gresil
					decodedText += res.getString(R.string.MetarDecode_GS) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("BR"))// BRume
					decodedText += res.getString(R.string.MetarDecode_BR) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("FG"))// Fog
					decodedText += res.getString(R.string.MetarDecode_FG) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("FU"))// FUmée
					decodedText += res.getString(R.string.MetarDecode_FU) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("VA"))// VolcAnic Ash
					decodedText += res.getString(R.string.MetarDecode_VA) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("DU"))// DUst
					decodedText += res.getString(R.string.MetarDecode_DU) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("SA"))// SAble
					decodedText += res.getString(R.string.MetarDecode_SA) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("HZ"))// HaZe
					decodedText += res.getString(R.string.MetarDecode_HZ) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("PO"))// Po (sand/dust devils)
					decodedText += res.getString(R.string.MetarDecode_PO) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("SQ"))// SQualls
					decodedText += res.getString(R.string.MetarDecode_SQ) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("FC"))// Funnel Cloud
					decodedText += res.getString(R.string.MetarDecode_FC) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("SS"))// SandStorm
					decodedText += res.getString(R.string.MetarDecode_SS) + " ";
				if (mMetarInfo.weatherPrecipitations.equals("DS"))// DustStorm
					decodedText += res.getString(R.string.MetarDecode_DS) + " ";

			}

		}
		return decodedText;
	}


	private void decodeTaf() {
	}


	/**
	 * Lists each kept cloud layer as " - " plus its cover word and height, or shows the no-cloud
	 * text while bNoClouds is true. Heights are in hundreds of feet: 20 prints 2000ft, or with the
	 * "m" altitude preference 2000 times 0.3048, which is 609.6 truncated to 609m. bNoClouds is
	 * false only after a layer was stored, so the list is not empty here.
	 */
	public CharSequence getDecodedClouds() {
		Resources res = context.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String decodedText = "";
		decodedText += res.getString(R.string.MetarDecode_Clouds);

		if (mMetarInfo == null)
			decodedText += res.getString(R.string.MetarDecode_NoData2);
		else if (mMetarInfo.bNoClouds) {
			decodedText += res.getString(R.string.MetarDecode_NSC);
		}
		else {

			String strAltUnit = prefs.getString("alt_unit","ft");

			for (int i = 0; i < mMetarInfo.cloudsCoverageList.size(); i++) {

				decodedText += " - ";

				if (mMetarInfo.cloudsCoverageList.get(i).equals("FEW")) {
					decodedText += res.getString(R.string.MetarDecode_FEW) + " ";
				} else if (mMetarInfo.cloudsCoverageList.get(i).equals("SCT")) {
					decodedText += res.getString(R.string.MetarDecode_SCT) + " ";
				} else if (mMetarInfo.cloudsCoverageList.get(i).equals("BKN")) {
					decodedText += res.getString(R.string.MetarDecode_BKN) + " ";
				} else if (mMetarInfo.cloudsCoverageList.get(i).equals("OVC")) {
					decodedText += res.getString(R.string.MetarDecode_OVC) + " ";
				}

				if (strAltUnit.equals("m"))
					decodedText += (int)(mMetarInfo.cloudsHighList.get(i)*100*0.3048) + "m " + res.getString(R.string.MetarDecode_AAL);
				else
					decodedText += mMetarInfo.cloudsHighList.get(i)*100 + "ft " + res.getString(R.string.MetarDecode_AAL);

			}
		}
		return decodedText;
	}

	/**
	 * Prints the aerodrome name, then optionally the distance, then mMetarPublishTime in the
	 * device's time zone with a localized pattern. The distance is dist in metres divided and
	 * truncated: 25000 gives 15 sm (1609 m each), 13 nm (1852 m each) or 25 Km, and an unknown
	 * dist of -1 prints 0.
	 */
	public String getDecodedObsTime(boolean bShowDist) {
		String decodedText = "";
		Resources res = context.getResources();

		decodedText += res.getString(R.string.MetarDecode_ObservedLoc) + " " + getAdName();
		decodedText += "\n";
		if (bShowDist) {

			// distance ?
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String strDistUnit = prefs.getString("dist_unit","km");
			if (strDistUnit.equals("sm"))
				decodedText += "Distance :" + (int) (dist / 1609) + "sm" + "\n";
			else if (strDistUnit.equals("nm"))
				decodedText += "Distance :" + (int) (dist / 1852) + "nm" + "\n";
			else
				decodedText += "Distance :" + (int) (dist / 1000) + "Km" + "\n";
		}

		// time ?
		SimpleDateFormat format = new SimpleDateFormat(res.getString(R.string.MetarDecode_ObservedTimeFormat));
		format.setTimeZone(TimeZone.getDefault());
		decodedText += res.getString(R.string.MetarDecode_Time) + " " + format.format(mMetarPublishTime);

		return decodedText;
	}

	/**
	 * Needs a non-null mMetarInfo, which getDecodedMetar guarantees. Fahrenheit is temp*1.8+32
	 * truncated, so 15 gives 59 and -5 gives 23. The dew point part is added only with the
	 * display-dew-point preference.
	 */
	public String getDecodedTemp() {
		Resources res = context.getResources();

		// Temperature
		String decodedText = res.getString(R.string.MetarDecode_Temp) + " ";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (mMetarInfo.bHasTemperature) {

			String strTempUnit = prefs.getString("temp_unit","C");
			if (strTempUnit.equals("F"))
				decodedText += (int) ((mMetarInfo.temp * 1.8) + 32) + "°F ";
			else
				decodedText += mMetarInfo.temp + "°C ";

			// temperature point rosée ?
			boolean displaydp = prefs.getBoolean("checkbox_displaydp",false);
			if (displaydp) {
				if (strTempUnit.equals("F"))
					decodedText += (res.getString(R.string.MetarDecode_TempDewp)+ " " + (int)((mMetarInfo.dewp * 1.8) + 32) + "°F )\n");
				else
					decodedText += (res.getString(R.string.MetarDecode_TempDewp)+ " " + mMetarInfo.dewp + "°C )\n");
			}
			else
				decodedText += "\n";

			decodedText += "\n";

			// calcul humidité rel ?
			double t = mMetarInfo.temp;
			// Two polynomials approximate saturation vapour pressure in hPa over water and over
			// ice, and the smaller of the two is used. It is taken at the air temperature here and
			// at the dew point below, and relative humidity is their ratio times 100, truncated.
			// At 0 °C the values are 6.1078 and 6.1092, so the water value is used; equal
			// temperature and dew point give exactly 100 %.
			double pwat = 6.1077999610 + t*(0.44365185210 + t*( 0.01428945805 + t*(0.00026506484710 +
					t*(0.000003031240396 + t*(0.00000002034080948 + t*0.00000000006136820929)))));
			double pice = 6.1091779560 + t*(0.50346989700 + t*( 0.01886013408 + t*(0.00041762237160 +
					t*(0.00000582472028000 + t*(0.00000004838803174 + t*0.00000000001838826904)))));
			double psat = Math.min(pwat, pice);
			t = mMetarInfo.dewp;
			pwat = 6.1077999610 + t*(0.44365185210 + t*( 0.01428945805 + t*(0.00026506484710 +
					t*(0.000003031240396 + t*(0.00000002034080948 + t*0.00000000006136820929)))));
			pice = 6.1091779560 + t*(0.50346989700 + t*( 0.01886013408 + t*(0.00041762237160 +
					t*(0.00000582472028000 + t*(0.00000004838803174 + t*0.00000000001838826904)))));
			double ph2o = Math.min(pwat, pice);

			decodedText += res.getString(R.string.MetarDecode_RelativeHumidity) + "\n" + (int)(ph2o/psat*100.0) + " % " + "\n";

		}

		// pression
		if (mMetarInfo.presUnit != null ) {

			double preshpa; // hpa
			double presinhg; // inhg

			// An A group is inches of mercury times 100: "2992" gives 2992*33.8639/100, about
			// 1013.2, printed as 1013 hpa, and 29.92 inhg. A Q group is already in hPa: "1013"
			// gives 1013/3386.39*100, about 29.914 inhg.
			if (mMetarInfo.presUnit.equals("A")) {
				preshpa = (Integer.parseInt(mMetarInfo.pressure) * 33.8639) / 100;
				presinhg= (Integer.parseInt(mMetarInfo.pressure)) / 100.0;
			}
			else {
				preshpa = (Integer.parseInt(mMetarInfo.pressure));
				presinhg = ((Integer.parseInt(mMetarInfo.pressure))/3386.39)*100;
			}
			// Truncates rather than rounds to two decimals, so 29.914 becomes 29.91.
			presinhg = (int)(presinhg*100.00)/100.00;

			decodedText += res.getString(R.string.MetarDecode_QNH) + "\n" + (int)preshpa + "hpa (" + presinhg + " inhg) " + "\n";

		}

		return decodedText;
	}

	/**
	 * Converts the speed from the METAR's unit to the wind_unit preference and truncates. For
	 * example, 15 KT shows as 27 km/h (15*1.852), 7 m/s (27.78/3.6), 17 mph or 15KT. A preference
	 * value other than kmh, ms, mph or kt adds no speed, and gusts use the same conversions in
	 * brackets.
	 */
	public String getDecodedWind() {
		String decodedText = "";
		Resources res = context.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Vent
		decodedText += res.getString(R.string.MetarDecode_Wind);
		// bWindUnknown is true only when the wind group failed to match; calm is checked after it.
		if (mMetarInfo.bWindUnknown) {
			decodedText += res.getString(R.string.MetarDecode_NotMesured);
		} else if (mMetarInfo.bWindCalm) {
			decodedText += res.getString(R.string.MetarDecode_WindCalm);
		} else {
			String strWindUnit;
			if (mMetarInfo.windUnit.equals("KMH")) {
				strWindUnit = prefs.getString("wind_unit", "kmh");
				if (strWindUnit.equals("kmh"))
					decodedText += " " + mMetarInfo.windSpeed + "km/h ";
				else if (strWindUnit.equals("ms"))
					decodedText += " " + (int)(mMetarInfo.windSpeed / 3.6) + "m/s ";
				else if (strWindUnit.equals("mph"))
					decodedText += " " + (int)(mMetarInfo.windSpeed / 1.609) + "mph ";
				else if (strWindUnit.equals("kt"))
					decodedText += " " + (int)(mMetarInfo.windSpeed / 1.852) + "KT ";
			}
			else if (mMetarInfo.windUnit.equals("MPS")) {
				strWindUnit = prefs.getString("wind_unit", "kmh");
				if (strWindUnit.equals("kmh"))
					decodedText += " " + (int)(mMetarInfo.windSpeed * 3.6) + "km/h ";
				else if (strWindUnit.equals("ms"))
					decodedText += " " + mMetarInfo.windSpeed + "m/s ";
				else if (strWindUnit.equals("mph"))
					decodedText += " " + (int)(mMetarInfo.windSpeed * 3.6 / 1.609) + "mph ";
				else if (strWindUnit.equals("kt"))
					decodedText += " " + (int)(mMetarInfo.windSpeed * 3.6 / 1.852) + "KT ";
			}
			else {
				strWindUnit = prefs.getString("wind_unit", "kmh");
				if (strWindUnit.equals("kmh"))
					decodedText += " " + (int)(mMetarInfo.windSpeed * 1.852) + "km/h ";
				else if (strWindUnit.equals("ms"))
					decodedText += " " + (int)(mMetarInfo.windSpeed * 1.852 / 3.6) + "m/s ";
				else if (strWindUnit.equals("mph"))
					decodedText += " " + (int)(mMetarInfo.windSpeed * 1.852 / 1.609) + "mph ";
				else if (strWindUnit.equals("kt"))
					decodedText += " " + mMetarInfo.windSpeed + "KT ";
			}
			if (mMetarInfo.bWindGust) {
				if (mMetarInfo.windUnit.equals("KMH")) {
					strWindUnit = prefs.getString("wind_unit", "kmh");
					if (strWindUnit.equals("kmh"))
						decodedText += "(max: " + mMetarInfo.windGustSpeed + "km/h)";
					else if (strWindUnit.equals("ms"))
						decodedText += "(max: " +(int)(mMetarInfo.windGustSpeed / 3.6) + "m/s)";
					else if (strWindUnit.equals("mph"))
						decodedText += "(max: " +(int)(mMetarInfo.windGustSpeed / 1.609) + "mph)";
					else if (strWindUnit.equals("kt"))
						decodedText += "(max: " +(int)(mMetarInfo.windGustSpeed / 1.852) + "KT)";
				}
				else if (mMetarInfo.windUnit.equals("MPS")) {
					strWindUnit = prefs.getString("wind_unit", "kmh");
					if (strWindUnit.equals("kmh"))
						decodedText += "(max: " +(int)(mMetarInfo.windGustSpeed * 3.6) + "km/h)";
					else if (strWindUnit.equals("ms"))
						decodedText += "(max: " + mMetarInfo.windGustSpeed + "m/s)";
					else if (strWindUnit.equals("mph"))
						decodedText += "(max: " +(int)(mMetarInfo.windGustSpeed * 3.6 / 1.609) + "mph)";
					else if (strWindUnit.equals("kt"))
						decodedText += "(max: " +(int)(mMetarInfo.windGustSpeed * 3.6 / 1.852) + "KT)";
				}
				else {
					strWindUnit = prefs.getString("wind_unit", "kmh");
					if (strWindUnit.equals("kmh"))
						decodedText += "(max: " + (int)(mMetarInfo.windGustSpeed * 1.852) + "km/h)";
					else if (strWindUnit.equals("ms"))
						decodedText += "(max: " + (int)(mMetarInfo.windGustSpeed * 1.852 / 3.6) +"m/s)";
					else if (strWindUnit.equals("mph"))
						decodedText += "(max: " + (int)(mMetarInfo.windGustSpeed * 1.852 / 1.609) + "mph)";
					else if (strWindUnit.equals("kt"))
						decodedText += "(max: " + mMetarInfo.windGustSpeed + "KT)";
				}
			}

			// Direction
			decodedText += " " + res.getString(R.string.MetarDecode_From) + " ";
			// Each 45° sector is centred on a compass point. Adding 22 and dividing by 45 maps 240
			// to 262/45 = 5 (SW), and 350 to 372 mod 360 = 12, which is sector 0 (N).
			if (mMetarInfo.bWindVRB)
				decodedText += "\n" + "variable";
			else
				decodedText += directions[((mMetarInfo.windDir + 22) % 360) / 45];

			// Vent variable ?
			if (mMetarInfo.bVariableWind) {
				// The extremes of a variable group such as 200V260 map the same way, to sectors 4
				// and 6.
				decodedText += "\n" + "variable (" + directions[((mMetarInfo.windDirMin + 22) % 360) / 45]
						+ "-" + directions[((mMetarInfo.windDirMax + 22) % 360) / 45] + ")";
			}
			decodedText += "\n";
		}
		return decodedText;
	}

	/**
	 * CAVOK and 9999 print fixed equivalents of 10 km: 6 sm, 5 nm or 10Km. Other values depend on
	 * visUnit. With SM the number is statute miles, so "10SM" shows 10 sm, 8 nm or 16 Km; without
	 * a unit it is metres, so "4000" shows 2 sm, 2 nm or 4 Km by integer division.
	 */
	public String getDecodedVisi() {
		String decodedText = "";
		Resources res = context.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Visibilité
		if (mMetarInfo.bCAVOK) {
			String strDistUnit = prefs.getString("dist_unit","km");
			if (strDistUnit.equals("sm"))
				decodedText += res.getString(R.string.MetarDecode_Visibility) + res.getString(R.string.MetarDecode_9999) + 6 + "sm" + "\n";
			else if (strDistUnit.equals("nm"))
				decodedText += res.getString(R.string.MetarDecode_Visibility) + res.getString(R.string.MetarDecode_9999) + 5 + "nm" + "\n";
			else
				decodedText += res.getString(R.string.MetarDecode_Visibility) + res.getString(R.string.MetarDecode_9999) + "10Km" + "\n";
		} else {
			decodedText += res.getString(R.string.MetarDecode_Visibility);
			if (mMetarInfo.visDist.equals("9999"))
			{
				String strDistUnit = prefs.getString("dist_unit","km");
				if (strDistUnit.equals("sm"))
					decodedText += res.getString(R.string.MetarDecode_9999) + 6 + "sm" + "\n";
				else if (strDistUnit.equals("nm"))
					decodedText += res.getString(R.string.MetarDecode_9999) + 5 + "nm" + "\n";
				else
					decodedText += res.getString(R.string.MetarDecode_9999) + "10Km" + "\n";
			}
			else if (mMetarInfo.visDist.equals("0000"))
				decodedText += res.getString(R.string.MetarDecode_0000);
			else if (mMetarInfo.visDist.equals("////"))
				decodedText += res.getString(R.string.MetarDecode_NotMesured);
			else {
				if (mMetarInfo.visUnit != null) {
					int dist = Integer.parseInt(mMetarInfo.visDist);
					String strDistUnit = prefs.getString("dist_unit","km");
					if (strDistUnit.equals("sm"))
						decodedText += " " + dist + "sm" + "\n";
					else if (strDistUnit.equals("nm"))
						decodedText += " " + (int)(dist * 1.609 / 1.852) + "nm" + "\n";
					else
						decodedText += " " + (int)(dist * 1.609) + "Km" + "\n";
				}
				else {
					int dist = Integer.parseInt(mMetarInfo.visDist);
					String strDistUnit = prefs.getString("dist_unit","km");
					if (strDistUnit.equals("sm"))
						decodedText += " " + dist / 1609 + "sm" + "\n";
					else if (strDistUnit.equals("nm"))
						decodedText += " " + dist / 1852 + "nm" + "\n";
					else
						decodedText += " " + dist / 1000 + "Km" + "\n";
				}

				// direction visibilité
				if (mMetarInfo.visDir != null) {
					// visDir holds at most a north/south letter followed by an east/west letter,
					// so only the eight spellings below can add a direction; an empty visDir adds
					// nothing.
					if (mMetarInfo.visDir.equals("N"))
						decodedText += " " + directions[0];
					if (mMetarInfo.visDir.equals("NE"))
						decodedText += " " + directions[1];
					if (mMetarInfo.visDir.equals("E"))
						decodedText += " " + directions[2];
					if (mMetarInfo.visDir.equals("SE"))
						decodedText += " " + directions[3];
					if (mMetarInfo.visDir.equals("S"))
						decodedText += " " + directions[4];
					if (mMetarInfo.visDir.equals("SW"))
						decodedText += " " + directions[5];
					if (mMetarInfo.visDir.equals("W"))
						decodedText += " " + directions[6];
					if (mMetarInfo.visDir.equals("NW"))
						decodedText += " " + directions[7];
				}
			}
			decodedText += "\n";
		}
		return decodedText;
	}

	/**
	 * Adds the automatic-report note when the METAR carried AUTO, and otherwise returns an empty
	 * string.
	 */
	public String getDecodedMiscInfo() {
		String decodedText = "";
		Resources res = context.getResources();

		// AUTO
		if (mMetarInfo.bMetarAuto)
			decodedText += res.getString(R.string.MetarDecode_AUTO);
		return decodedText;
	}

}
