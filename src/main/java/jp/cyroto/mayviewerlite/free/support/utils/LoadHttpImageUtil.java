/*
 * Fetches an image URL into a Drawable at its decoded size, repeating the request while decoding
 * yields null.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.graphics.drawable.Drawable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadHttpImageUtil {

	public static Drawable notResizeLoadImageFromHttp(String img_url) {

		HttpGet httpRequest = new HttpGet(img_url);//URL生成
		Drawable d = null;
		int count = 0;

		try{

			//画像があるまで取得し続ける保証なし
			do{

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				d = Drawable.createFromStream(bufHttpEntity.getContent(), "a");
				httpclient.getConnectionManager().shutdown();

				if(d != null){
					break;
				}else{
					// Counts 0 through 5 each allow an attempt, so up to six requests are made;
					// the sixth failure leaves count at 6.
					count++;
				}

			}while(count <= 5);//失敗時は最大5回再試行する

		}catch (Exception e) {
			e.printStackTrace();
		}

		// A count above 5 means every attempt decoded null; an exception exits the loop early and
		// returns whatever d held.
		return (count > 5) ? null : d;
	}
}
