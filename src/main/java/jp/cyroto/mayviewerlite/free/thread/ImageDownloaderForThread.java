/*
 * Loads thread thumbnails straight from their URL on an AsyncTask. Each bitmap is scaled either to
 * a given size or to at most the configured width, stored in ImageCache and shown. The loading
 * image, the failure image and the width are set once on the downloader. Each download call copies
 * the width into its task, so a later setImageWidth does not affect tasks already running.
 */
package jp.cyroto.mayviewerlite.free.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import jp.cyroto.mayviewerlite.free.support.ImageCache;

/**
 * スレッドのサムネイルを非同期で読み込み、幅を合わせて表示するクラス
 */
public class ImageDownloaderForThread {

	private Drawable loadingImage;
	private Drawable readMissImage;
	private int imageWidth;

	public void setLoadingImage(Drawable d){
		loadingImage = d;
	}

	public void setReadMissImage(Drawable d){
		readMissImage = d;
	}

	/**
	 * A value of zero or less means no width limit.
	 */
	public void setImageWidth(int maxPx){
		imageWidth = maxPx;
	}

	/**
	 * @param url サムネイルのURL
	 * @param size 表示サイズ(幅,高さ)。nullなら画像の大きさを幅に合わせる
	 */
	public void download(String url, int[] size, ImageView imageView){
		imageView.setTag(url);
		// The loading drawable stays until the task replaces it, either with the bitmap or with
		// readMissImage on failure.
		imageView.setImageDrawable(loadingImage);
		new Task(imageView, url, size, imageWidth).execute();
	}

	private class Task extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView imageView;
		private final String url;
		private final int[] size;
		private final int width;

		Task(ImageView imageView, String url, int[] size, int width){
			this.imageView = imageView;
			this.url = url;
			this.size = size;
			this.width = width;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try{
				InputStream is = new URL(url).openStream();
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				if(bmp == null) return null;
				// Without a size, the width is capped at the configured width and the height keeps
				// the aspect ratio: a 400x300 image with width 200 gives 300*200/400 = 150, so
				// 200x150. With a size, both dimensions come from it and the ratio may change.
				int w = size != null ? size[0] : Math.min(bmp.getWidth(), width > 0 ? width : bmp.getWidth());
				int h = size != null ? size[1] : bmp.getHeight() * w / bmp.getWidth();
				// Scaling is skipped when either dimension is zero or the bitmap already has the
				// target size.
				if(w > 0 && h > 0 && (w != bmp.getWidth() || h != bmp.getHeight())){
					bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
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
			// A view reused for another URL keeps its new content, even when this load failed.
			if(!url.equals(imageView.getTag())) return;
			if(result != null){
				imageView.setImageBitmap(result);
			}else{
				imageView.setImageDrawable(readMissImage);
			}
		}
	}
}
