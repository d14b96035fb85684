// Stand-in for the ad service, which is not rebuilt here: it shows no banner and no
// interstitial, and only lets the app's calls run.
package com.cydaren.livewidget;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdHelper {

	private static AdHelper instance;

	public static AdHelper getInstance(Context context) {
		if (instance == null) instance = new AdHelper();
		return instance;
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void addBanner(RelativeLayout bannerLayout) {
	}

	public void showAppStartInterstitial() {
	}

	public void showAppExitInterstitial() {
	}

	public void showInterstitalForActionName(String actionName) {
	}
}
