// Stand-in for the Google Maps add-on's ItemizedOverlay: an overlay of items that a subclass creates,
// with a focus listener.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private List<Item> mItems = new ArrayList<Item>();
	private OnFocusChangeListener mFocusListener;

	/**
	 * defaultMarker is ignored and draw is not overridden, so items are not drawn here; the
	 * add-on's overlay draws each item's marker.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Centres the drawable's bounds on (0, 0), the point it is drawn at. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from createItem. */
	protected final void populate() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		mFocusListener = l;
	}

	public void setFocus(Item item) {
		if (mFocusListener != null) {
			mFocusListener.onFocusChanged(this, item);
		}
	}
}
