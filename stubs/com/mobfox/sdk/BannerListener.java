// Stand-in for the MobFox SDK's BannerListener.
package com.mobfox.sdk;

public interface BannerListener {
	void bannerLoadFailed(RequestException e);

	void noAdFound();
}
