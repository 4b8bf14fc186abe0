/*
 * Loads a history thumbnail. For each key it tries ImageCache first. On a miss it reads
 * ForHistory/<threadId>.jpg from the SD card at the history thumbnail size and caches it. If the
 * file is absent, the item is marked isNotImage, null is cached, and a placeholder bitmap is
 * returned.
 */
package jp.cyroto.mayviewerlite.free.catalog.history;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ImageView;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.ImageCache;
import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;

public class DownloadTaskForHistory extends AsyncTask<String, Void, Bitmap> {

	private LayoutInflater inflater;
	private ImageView iv;
	private int threadId;
	private HistoryThreadData item;
	public DownloadTaskForHistory(ImageView iv, int tid, LayoutInflater inflater, HistoryThreadData item){
		this.iv=iv;
		threadId=tid;
		this.inflater=inflater;
		this.item=item;
	}
	@Override
	protected Bitmap doInBackground(String... ids) {
		Bitmap image = null;
		// Every key reads the same file, since the file name comes only from threadId; with
		// several keys, the last image is returned.
		for (int i = 0; i < ids.length; i++) {
			image = ImageCache.getImage(ids[i]);
			if (image == null) {
				/* キャッシュになければSDカードから読み込む */
				image = SDcardUtil.readImageBySdCardBitmap("ForHistory/", threadId + ".jpg", inflater.getContext().getResources().getDimensionPixelSize(R.dimen.history_thumbnail_size));
				if (image != null) {
					ImageCache.setImage(ids[i], image);
				} else {
					// Returning early skips any remaining keys.
					item.isNotImage = true;
					ImageCache.setImage(ids[i], null);
					image = ((BitmapDrawable) inflater.getContext().getResources().getDrawable(R.drawable.loading_catalog)).getBitmap();
					return image;
				}
			}
		}
		return image;
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		// A non-null result is always set, provided the view is not null.
		if(result!=null){
			if(iv!=null){
				iv.setImageBitmap(result);
			}

		}
	}
}
