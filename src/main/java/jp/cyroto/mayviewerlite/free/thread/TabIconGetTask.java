/*
 * Loads a tab icon in the background and sets it as the left drawable of a button. doInBackground
 * takes a file name and a URL, reads the image from the SD card history first and downloads it
 * from the URL only when that gives null. It then scales the bitmap to fit a size-by-size square,
 * keeping its aspect ratio. Any exception leaves the result null, and onPostExecute then leaves
 * the button unchanged.
 */
package jp.cyroto.mayviewerlite.free.thread;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.Button;

import jp.cyroto.mayviewerlite.free.support.HttpHelper;
import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;

public class TabIconGetTask extends AsyncTask<String, Void, Drawable> {
	
	Button bt;
	float size;
	
	public TabIconGetTask(Button bt, float size) {
		this.bt = bt;
		this.size = size;
	}

	@Override
	protected Drawable doInBackground(String... params) {
		// PARAMS 0:FILENAME 1:URL
		Bitmap orig = SDcardUtil.getHistoryImageFromSDcard(params[0]);
		BitmapDrawable rtn_bmp = null;
		
		try{
			if(orig != null){
				orig.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				Matrix mtx = new Matrix();
				float width_p = this.size / orig.getWidth();
				float height_p = this.size / orig.getHeight();
				// The smaller ratio makes both sides fit: a 200x100 image with size 50 gives 0.25
				// and 0.5, so 0.25 and a 50x25 icon.
				float percent = Math.min(width_p, height_p);
				mtx.postScale(percent, percent); // 拡大・縮小率を設定
				rtn_bmp = new BitmapDrawable(Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), mtx, true)); // 変形する
			}else{
				if(params[1] != null){
					// If the download gives null, getWidth throws, the catch swallows it, and the
					// task returns null.
					orig = HttpHelper.getImage(params[1]);
					Matrix mtx = new Matrix();
					float width_p = this.size / orig.getWidth();
					float height_p = this.size / orig.getHeight();
					float percent = Math.min(width_p, height_p);
					mtx.postScale(percent, percent); // 拡大・縮小率を設定
					rtn_bmp = new BitmapDrawable(Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), mtx, true)); // 変形する
				}
			}
		}catch (Exception e) {
		}
		
		return rtn_bmp;
	}
	
	@Override
	protected void onPostExecute(Drawable result) {
		if(result != null){
			// Runs on the UI thread, which is why the button is touched only here.
			bt.setCompoundDrawablesWithIntrinsicBounds(result, null, null, null); // アイコンをセット
		}
	}

}
