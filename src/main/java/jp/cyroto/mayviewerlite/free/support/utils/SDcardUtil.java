/*
 * Helpers for the MayViewerLite folder on external storage: counting cached catalog images,
 * deleting folders recursively, reading bitmaps (full size or downsampled) and streaming a URL
 * into a file. Every path is built from root(), which already ends in a slash, so callers pass
 * relative parts without a leading one.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * SDカード上のフォルダと画像を扱うクラス
 */
public class SDcardUtil {

	private static String root(){
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/** Catalog/のキャッシュ画像の数 */
	public static int getCashNum(){
		File[] files = new File(root() + "MayViewerLite/Catalog/").listFiles();
		return files == null ? 0 : files.length;
	}

	/** フォルダを中身ごと削除する */
	public static void deleteFolder(File folder){
		try{
			File[] files = folder.listFiles();
			if(files != null){
				for(File f : files){
					// Children go first because File.delete does not remove a directory that still
					// has entries.
					if(f.isDirectory()) deleteFolder(f);
					else f.delete();
				}
			}
			folder.delete();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** MayViewerLite/subDir のファイルをおよそsizePxに縮小して読む */
	public static Bitmap readImageBySdCardBitmap(String subDir, String fileName, int sizePx){
		// subDir is joined to fileName with no separator, so it must end in '/'.
		String path = root() + "MayViewerLite/" + subDir + fileName;
		if(!new File(path).exists()) return null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight in opt; no pixels are allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int scale = 1;
		// Doubles the sample size while half the longest side still reaches sizePx. For a 1000px
		// side and sizePx 200: 500 >= 200 gives scale 2, 250 >= 200 gives 4, and 125 < 200 stops,
		// so the image decodes at 250px. A sizePx of 0 or less keeps full size.
		while(sizePx > 0 && Math.max(opt.outWidth, opt.outHeight) / (scale * 2) >= sizePx){
			scale *= 2;
		}
		// New options so inJustDecodeBounds is false again and the second pass returns a real
		// bitmap.
		opt = new BitmapFactory.Options();
		opt.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, opt);
	}

	/** 履歴用サムネイルを読む */
	public static Bitmap getHistoryImageFromSDcard(String fileName){
		String path = root() + "MayViewerLite/ForHistory/" + fileName;
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}

	/** urlの画像を relDir に保存する */
	public static void savingImage(String url, String relDir){
		try{
			File dir = new File(root() + relDir);
			dir.mkdirs();
			// The file is named after the URL's last path segment.
			download(url, new File(dir, url.substring(url.lastIndexOf('/') + 1)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** urlの内容をfileに書き込む */
	public static void download(String url, File file) throws IOException{
		InputStream is = new URL(url).openStream();
		OutputStream os = new FileOutputStream(file);
		// Copies in 8 KB chunks until read returns -1 at the end of the stream.
		byte[] buf = new byte[8192];
		int n;
		while((n = is.read(buf)) != -1){
			os.write(buf, 0, n);
		}
		os.close();
		is.close();
	}
}
