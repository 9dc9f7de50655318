/*
 * Wraps an Ad as a map marker: the position, title and snippet go to the base OverlayItem, while
 * METAR text, weather info, icon, code and update time are all fetched from the wrapped Ad. The
 * icon size preference is read once, when the item is built.
 */
package fr.melronor.meteolocale;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Date;

public class AdOverlayItem extends OverlayItem {
	private Ad mAd;
	private String mIconSize;

	public AdOverlayItem(Ad ad
			, GeoPoint point
			, String title
			, String snippet
			, Context ctx
	) {
		super(point, title, snippet);
		this.mAd = ad;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Read only here, so a later change to "icon_size" shows only on items built after it.
		this.mIconSize = sharedPref.getString("icon_size", "M");
	}

	/**
	 * Builds the item from the cursor's current row; degrees are scaled by 1e6 and truncated, e.g.
	 * 45.5 becomes 45500000, and the snippet reads "adName - orgName".
	 */
	public AdOverlayItem(Cursor c, Location ref, Context ctx) {

		super(new GeoPoint((int) (c.getDouble(c.getColumnIndex("geoLat")) * 1e6)
				, (int) (c.getDouble(c.getColumnIndex("geoLong")) * 1e6))
		,c.getString(c.getColumnIndex("adName"))
		, c.getString(c.getColumnIndex("adName")) 
		+ " - " 
		+ c.getString(c.getColumnIndex("orgName"))		
		);
		this.mAd = new Ad(c, ref, ctx);
		this.mIconSize = PreferenceManager.getDefaultSharedPreferences(ctx).getString("icon_size", "M");
	}

	public String getDecodedMetar(){
		return this.mAd.getDecodedMetar(false);
	}

	public Ad.MetarInfo getMetarInfo() {
		return this.mAd.getMetarInfo();
	}

	public Drawable getMetarIcon() {
		return this.mAd.getMetarIcon(mIconSize);
	}

	public String getCodeId() {
		return this.mAd.getCodeId();
	}

	public Date getLastUpdateTime() {
		return this.mAd.getLastUpdateTime();
	}

	public String getAdName() {
		return this.mAd.getAdName();
	}

	public String getOrgName() {
		return this.mAd.getOrgName();
	}

}
