// Stand-in for the ad service's banner view (the real ad library is not served here).
// It shows an empty banner and makes no network call.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setMinimumWidth(adSize.width);
		setMinimumHeight(adSize.height);
	}

	// Takes only its banner size (a plain View would fill the space its parent leaves).
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Empty here, while the ad library's loadAd fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
