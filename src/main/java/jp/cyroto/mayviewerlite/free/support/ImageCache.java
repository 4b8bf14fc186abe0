/*
 * Keeps a process-wide, URL-keyed cache of bitmaps held through SoftReferences, so the VM may
 * reclaim them under memory pressure. All state is static and shared by every caller.
 */
package jp.cyroto.mayviewerlite.free.support;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 画像をキャッシュするためのクラス
 *
 */
public class ImageCache {
	private static HashMap<String,SoftReference<Bitmap>> cache
	= new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * An estimate at 3 bytes per pixel. It only grows, even when an entry is overwritten or
	 * reclaimed, until a clear resets it.
	 */
	private static double sum_image_size = 0; //キャッシュしている画像のサイズ(MB)
	/**
	 * 指定されたURLの画像がキャッシュされている場合は
	 * キャッシュされた画像を返し、そうでない場合はnullを返す。
	 * @param address URL
	 * @return キャッシュされた画像
	 */
	public static Bitmap getImage(String address){
		// An entry can exist yet still yield null from ref.get() once its bitmap has been
		// collected.
		if( cache.get(address) == null){
			return null;
		}
		SoftReference<Bitmap> ref = cache.get(address);
		return ref.get();
	}

	/**
	 * 指定されたURLのキャッシュにBitmapを登録する。
	 * 既に存在する場合は上書きする。
	 * @param address URL
	 * @param bitmap 対象の画像
	 */
	public static void setImage(String address,Bitmap bitmap){
		if(bitmap!=null){
			//ImageCache管理容量サイズ計算
			sum_image_size += (bitmap.getHeight() * bitmap.getWidth() * 3)/Math.pow(1024,2);
			if(sum_image_size > 5){
				//5MBを超える場合は一度キャッシュを破棄
				cache.clear();
				sum_image_size = 0;
			}
			cache.put(address, new SoftReference<Bitmap>(bitmap));
		}
		return;
	}

	/**
	 * Cacheを開放する
	 */
	public static void clear(){
		cache.clear();
		sum_image_size = 0;
	}
}
