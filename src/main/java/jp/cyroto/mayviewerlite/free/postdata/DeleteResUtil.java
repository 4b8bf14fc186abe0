/*
 * Deletes a post on a board by posting a form to the board's futaba.php, and judges success from
 * the HTML reply. getCookie does a plain GET with a browser-compatible cookie policy to collect
 * cookies. deleteResFromThread uses KEEP_COOKIE when it is set and calls getCookie otherwise, then
 * copies those cookies into a new store for the POST. The reply is decoded as Shift_JIS and walked
 * tag by tag through HTMLParser until the body has been read.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import jp.cyroto.mayviewerlite.free.support.HTMLParser;
import jp.cyroto.mayviewerlite.free.support.Tag;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class DeleteResUtil {

	/**
	 * Shared cookie list. When it is non-null, deleteResFromThread sends it instead of fetching
	 * new cookies, so whatever assigns it decides which cookies the delete request carries.
	 */
	public static List<Cookie> KEEP_COOKIE = null;

	//TODO:ReadCookieListを利用するよう変更

	private static List<Cookie> getCookie(String url) {

		// Stays null if the GET or any step before the list is read throws, so callers see null
		// for a failed fetch. An empty list means the request worked but the server set no
		// cookies.
		List<Cookie> keep_cookie = null;

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			//Get Cookie--------------------------------------

			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);

			HttpGet httpget = new HttpGet(url);
			httpClient.execute(httpget);

			for(Cookie c:httpClient.getCookieStore().getCookies()){
				Log.e(c.getName()+"----", c.getValue());
			}

			// Read before shutdown, so the list is still returned even if closing the connection
			// manager then throws.
			keep_cookie =httpClient.getCookieStore().getCookies();
			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return keep_cookie;

	}

	/**
	 * Returns true only when the reply has a META tag whose attribute text contains "refresh",
	 * seen before or at the opening body tag. A null cookie list gives false, and so does an
	 * exception thrown before such a tag is seen.
	 */
	public static boolean deleteResFromThread(String ITA_URL,String res_num,String password){

		//Cookieがない場合は取得
		List<Cookie> cookie = null;
		boolean result_boolean = false;
		if(KEEP_COOKIE != null){
			cookie = KEEP_COOKIE;
			Log.e("writeThread", "SKIP READ COOKIE ----");
		}else{
			cookie = getCookie(ITA_URL+"/futaba.php");
			Log.e("cookie list size", "----"+(cookie == null ? 0 : cookie.size()));
		}

		if(cookie == null){
			return false;
		}

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(new URI(ITA_URL+"/futaba.php"));
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("onlyimage", new StringBody("off"));
			entity.addPart("mode", new StringBody("usrdel"));
			entity.addPart("onlyimage", new StringBody("off"));
			// The post number itself is the field name, with "delete" as its value; for res_num
			// "123" the form carries 123=delete.
			entity.addPart(res_num.toString(), new StringBody("delete"));
			// The password is encoded as Shift_JIS, the same charset the reply is decoded with
			// below.
			entity.addPart("pwd", new StringBody(password, Charset.forName("Shift_Jis")));

			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);

			// Cookies the server sets in reply go into this new store, not into the list it was
			// filled from.
			CookieStore cookieStore = new BasicCookieStore();
			for(int i=0;i<cookie.size();i++){
				cookieStore.addCookie(cookie.get(i));
			}

			httpClient.setCookieStore(cookieStore);


			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);

			//----------------------------------------------------
			ByteArrayOutputStream bytearray= new ByteArrayOutputStream();
			response.getEntity().writeTo(bytearray);

			Log.d("RETURN", bytearray.toString());

			// Decoded as Shift_JIS for parsing. The log line above uses the platform default
			// charset, so its text can differ.
			HTMLParser hp = new HTMLParser(bytearray.toString("Shift_Jis"));

			while(hp.hasNext()){

				Tag targetTag = hp.next();
				System.err.println("[" + targetTag.returnName() + "][" + targetTag.returnAttribute() + "][" + targetTag.returnText() + "]");

				// Tested before the body check so that a refresh META in the head is seen. Tags
				// after the body opens are never tested, because the loop ends there.
				if(targetTag.checkName("META") && targetTag.returnAttribute().indexOf("refresh") != -1){
					result_boolean = true;
				}

				//内容を読み出す上限が見つかった場合はループを抜ける
				if(targetTag.checkName("body")){
					// Gathers the text of each tag up to and including /body, or to the end if
					// there is none. The gathered text has no effect on the boolean result.
					String result_body = targetTag.returnText();
					//hp.hasNext()⇔タグがあるかどうか
					while(hp.hasNext()){
						//次のタグを結合させる
						targetTag = hp.next();
						result_body = result_body + "\n" + targetTag.returnText();
						if(targetTag.checkName("/body")){
							break;
						}
					}
					Log.e("-----", "----");
					break;
				}
			}

			Log.d("time",System.currentTimeMillis()+"");


			for(Cookie c:httpClient.getCookieStore().getCookies()){
				Log.e(c.getName(),c.getValue());
			}

		} catch (Exception e) {		
			e.printStackTrace();
		}

		return result_boolean;

	}

}
