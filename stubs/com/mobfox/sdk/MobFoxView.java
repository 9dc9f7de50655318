// Stand-in for the MobFox SDK's MobFoxView: an ad service is not reached here, so the view shows
// nothing and answers its listener, on the main thread, that no ad was found.
package com.mobfox.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MobFoxView extends View {
	private BannerListener mListener;

	public MobFoxView(Context context, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.noAdFound();
			}
		});
	}

	public void setBannerListener(BannerListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void pause() {
	}

	public void resume() {
	}
}
