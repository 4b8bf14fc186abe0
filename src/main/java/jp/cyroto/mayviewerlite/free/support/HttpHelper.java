/*
 * Fetches data over HTTP and turns it into bitmaps or text. getByteArrayFromURL does a GET and
 * buffers the whole body in memory, and returns null on any failure. The three image loaders build
 * on it: one decodes as-is, one scales down to a maximum width with a Matrix, and one subsamples
 * after a bounds-only decode. readTextStream, getInputStream and isGzipped work on an Apache
 * HttpResponse instead, unwrapping gzip when the entity's Content-Encoding says so and reading
 * lines as Shift_JIS. getImageSize reads only the dimensions of a local file through decodeFile.
 */
package jp.cyroto.mayviewerlite.free.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Webから画像を持ってくるクラス
 *
 */
public class HttpHelper {

	/*
	 * URLからデータを読み込み、バイト配列で返すメソッド
	 */
	public static byte[] getByteArrayFromURL(String strUrl) {
	  // Declared outside the try so that finally can release whatever was opened, even after a
	  // partial failure.
	  HttpURLConnection con = null;
	  InputStream is = null;
	  ByteArrayOutputStream baos = null;
	  byte[] bytes = null;
	  // Set true only after the whole body is read. Any exception, such as a malformed URL or an
	  // error status raised by getInputStream, leaves it false and yields null. An empty body
	  // still gives a zero-length array.
	  boolean ret = false;

	  try {
		byte temp[] = new byte[1024];
		int size = 0;

	    // URLに接続する
	    URL url = new URL(strUrl);
	    con = (HttpURLConnection)url.openConnection();
	    con.setRequestMethod("GET");
	    con.connect();

	    // レスポンスデータ取得用のストリームを用意する
	    is = con.getInputStream();
	    baos = new ByteArrayOutputStream();

	    // レスポンスデータを取得する
	    while((size = is.read(temp)) != -1){
	      // Only the size bytes actually read are copied, because the last read usually fills the
	      // 1024-byte buffer only partly.
	      baos.write(temp, 0, size);
	    }

	    bytes = baos.toByteArray();
	    ret = true;

	  } catch (Exception e) {
		  e.printStackTrace();
		  ret = false;
	  } finally {

	    // ストリームを閉じる
	    try {
	      if (con != null) {
	        con.disconnect();
	      }
	      if (is != null){
	        is.close();
	      }
	      if (baos != null){
	        baos.close();
	      }
	    }catch(Exception e){e.printStackTrace();}
	  }

	  // 戻り値を返す
	  if (ret)
	    return bytes;
	  else
	    return null;
	}



	/*
	 * 画像取得用
	 */
	public static Bitmap getImage(String url) {
		byte[] data = HttpHelper.getByteArrayFromURL(url);
		if(data==null) return null;
		// Null and empty downloads both yield null before any decoding is tried.
		if(data.length == 0) return null;

		Bitmap image = null;
		try{
			//取得したデータから画像を生成
			image = BitmapFactory.decodeByteArray(data, 0, data.length);
			// decodeByteArray returns null for undecodable data, so this call throws; the catch
			// below turns that into a null result.
			image.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		} catch(Exception e){
			image = null;
		}
		return image;
	}

	//widthは縮尺用の最大幅(0指定で縮尺なし)
	public static Bitmap getImage(String url,int width) {
		byte[] data = HttpHelper.getByteArrayFromURL(url);
		if(data == null) return null;

		Bitmap image = null;
		//取得したデータから画像を生成
		Bitmap tmp_image = BitmapFactory.decodeByteArray(data, 0, data.length);

		//サイズ調整しない場合は画像を返す
		if(width == 0) return tmp_image;
		if(tmp_image == null) return null;

		float calc_scale = 1.0f;
		//画像の幅
		int tmp_max = tmp_image.getWidth();
		//縮尺計算
		if(tmp_max>width) calc_scale = (float)(1.0 /((double)tmp_max/width));

		//行列計算
		Matrix matrix = new Matrix();
        // The same factor is applied to both axes, so the aspect ratio is kept.
        matrix.postScale(calc_scale, calc_scale);

        //縮小画像作成
        image = Bitmap.createBitmap(tmp_image, 0, 0, tmp_image.getWidth(), tmp_image.getHeight(), matrix, true);

		return image;
	}

	/**
	 * HTTPレスポンスを読み込んで文字列で返す。
	 * @param response HTTPレスポンス
	 * @return HTML
	 * @throws IllegalStateException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
    public static String readTextStream(HttpResponse response)
    throws IllegalStateException, UnsupportedEncodingException, IOException {
        StringBuilder text = new StringBuilder();
        InputStream in = getInputStream(response);
        // SJISとして読み込む
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "SJIS"),8192);
        String str = null;
        while((str = br.readLine()) != null){
        	text.append(str);
        }
        // Only the underlying stream is closed; the reader wraps it and holds nothing else to
        // release.
        in.close();
        return text.toString();
    }

    /**
	 * HTTPレスポンスを読み込む為のストリームを取得する。
	 * @param response HTTPレスポンス
	 * @return inputstream
	 * @throws IllegalStateException
	 * @throws IOException
	 */
    public static InputStream getInputStream(HttpResponse response) throws IllegalStateException, IOException{
		// Reading through this stream yields decompressed bytes when the response is gzipped, and
		// the raw entity content otherwise.
		InputStream is = (isGzipped(response)) ? new GZIPInputStream(response.getEntity().getContent()) :
		   response.getEntity().getContent();
        return is;
	}

    /**
	 * HTTPレスポンスがGzipかどうかを判定する。
	 * @param response レスポンス
	 * @return true .. Gzipされている、false .. Gzipされていない。
	 */
	public static boolean isGzipped(HttpResponse response){
		Header encheader = response.getEntity().getContentEncoding();  //GZIP圧縮チェック
		// The header is checked case-insensitively and null-safely. Any other encoding, or a
		// missing header, counts as not gzipped.
		boolean gzipped = encheader != null && encheader.getValue() != null &&
		   encheader.getValue().equalsIgnoreCase("gzip");
		return gzipped;
	}

	/**
	 * 画像取得
	 * 縮尺指定(WxH)
	 */
	public static Bitmap getSmallImage(String url,int[] scale){
		byte[] data = HttpHelper.getByteArrayFromURL(url);
		if(data == null) return null;

		Bitmap image = null;
		//サイズ取得まで
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this fills only outWidth and outHeight and allocates no
		// pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length,opt);

		Log.d("imageSize","-->(" + opt.outWidth + "," + opt.outHeight + ")");

		int sampleSizeW,sampleSizeH;
		// scale must hold two non-zero entries, or this throws. Integer division: a 1000x600 image
		// with scale {200,200} gives 5 and 3, and the larger, 5, becomes inSampleSize.
		sampleSizeW = opt.outWidth/scale[0];
		sampleSizeH = opt.outHeight/scale[1];

		int finalSampleSize = Math.max(sampleSizeW, sampleSizeH);
		// An image smaller than the target on both axes gives 0, which is raised to 1, meaning no
		// subsampling.
		if( finalSampleSize == 0 ) finalSampleSize = 1;

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = finalSampleSize;
		//間引きして画像を生成
		image = BitmapFactory.decodeByteArray(data, 0, data.length,opt);
		return image;
	}

	/**
	 * 画像のサイズ取得
	 * @return [幅、高さ]
	 */
	public static int[] getImageSize(String url){
		int[] ret = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// Reads only the file's header for its dimensions; no bitmap is kept.
			BitmapFactory.decodeFile(url, opt);
			ret = new int[]{opt.outWidth,opt.outHeight};
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
}
