/*
 * Creates a banner ad view, starts its ad request, and inserts it into a given LinearLayout at the
 * top or bottom.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * 広告をViewに追加するためのクラス
 */
public class AddAdMobView {

	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";


	public static void addView(Activity activity, LinearLayout ll, boolean insertToTop){
		try{
			AdView adView = new AdView(activity, AdSize.BANNER, MY_AD_UNIT_ID);
			AdRequest adReq = new AdRequest();
			adView.loadAd(adReq);
			int position;
			// Index 0 places the banner above existing children, and getChildCount appends it
			// after the last one.
			if(insertToTop) position = 0;
			else			position = ll.getChildCount();
			ll.addView(adView, position);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
