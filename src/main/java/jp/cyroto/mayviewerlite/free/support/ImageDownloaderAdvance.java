/*
 * Shows catalog thumbnails in ImageViews. It takes a bitmap from ImageCache when one is there;
 * otherwise an AsyncTask decodes a file on external storage, downloading it first if the file is
 * missing, and puts the result into ImageCache. The view's tag holds the URL it last asked for,
 * and only a result for that URL is shown, so a recycled grid cell never takes an older request's
 * picture.
 */
package jp.cyroto.mayviewerlite.free.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;

import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;

/**
 * カタログのサムネイルをSDカードにキャッシュしながら非同期で読み込むクラス
 */
public class ImageDownloaderAdvance {

	public void download(String url, ImageView imageView){
		// 使い回されたViewには最後に頼まれたURLの画像だけを表示する
		imageView.setTag(url);
		if(url == null){
			imageView.setImageDrawable(null);
			return;
		}
		Bitmap cached = ImageCache.getImage(url);
		if(cached != null){
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears the old picture so a recycled view shows nothing, rather than another thread's
		// thumbnail, while the task runs.
		imageView.setImageDrawable(null);
		new DownloadTask(imageView).execute(url);
	}

	static File cacheFile(String url){
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/MayViewerLite/Catalog/");
		dir.mkdirs();
		// The name is the URL without its scheme, with /, :, ?, & and = turned into underscores;
		// for example host/b/cat/1s.jpg becomes host_b_cat_1s.jpg.
		return new File(dir, url.replaceFirst("^https?://", "").replaceAll("[/:?&=]", "_"));
	}

	private static class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private String url;

		DownloadTask(ImageView imageView){
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			try{
				File file = cacheFile(url);
				if(!file.exists()){
					SDcardUtil.download(url, file);
				}
				Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
				// A file that does not decode is removed, so the next request for this URL
				// downloads it again instead of reusing it.
				if(bmp == null){
					file.delete();
				}
				ImageCache.setImage(url, bmp);
				return bmp;
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Drops the result if the view has since been given another URL.
			if(result != null && url.equals(imageView.getTag())){
				imageView.setImageBitmap(result);
			}
		}
	}
}
