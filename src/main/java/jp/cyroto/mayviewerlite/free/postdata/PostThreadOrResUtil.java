/*
 * Posts a reply or a new thread to a board's futaba.php as a multipart form. It sends cookies kept
 * across calls in KEEP_COOKIE, or fetches them on demand with getCookie. writeRes and createThread
 * build the same fields, except that only writeRes sends resto. Both decode the HTML reply as
 * Shift_JIS, scan it with HTMLParser for a refresh META tag and collect the body text. Each stores
 * the cookie list it used back into KEEP_COOKIE, so later calls reuse it instead of fetching
 * again; setCookie lets callers replace that list.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostThreadOrResUtil {

	//TODO: Cookie保存機能をつける

	public static List<Cookie> KEEP_COOKIE = null;

	//TODO:ReadCookieListを利用するよう変更

	private static List<Cookie> getCookie(String url) {

		// Null is returned when any step before the cookie list is read throws. An empty list
		// means the GET worked but no cookie was set.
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

			// Taken before shutdown, so a failure while closing still leaves a list to return.
			keep_cookie =httpClient.getCookieStore().getCookies();
			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return keep_cookie;

	}



	//cookieを保持
	public static void setCookie(List<Cookie> CK){

		// Passing null makes the next writeRes or createThread fetch cookies again through
		// getCookie.
		KEEP_COOKIE = CK;

	}


	/**
	 * Returns null when no cookie list can be obtained, or when any step of the request or parsing
	 * throws. Otherwise it returns a WritingResultData holding the body text and whether a refresh
	 * META tag came before the body; the body text is null if no body tag was found.
	 */
	public static WritingResultData writeRes(String ITA_URL,int resto,String name,String email,String title,String comment,String file_path,String password){
		/* resto コメント，ファイル,サブ,名前,メール,パス
		 * 
		 */

		List<Cookie> cookie = null;

		if(KEEP_COOKIE != null){
			cookie = KEEP_COOKIE;
		}else{
			cookie = getCookie(ITA_URL+"/futaba.php");
		}

		if(cookie == null){
			return null;
		}

		WritingResultData data = null;

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// guid=on goes on the URL as a query string, not into the form fields.
			HttpPost httpPost = new HttpPost(new URI(ITA_URL+"/futaba.php?guid=on"));
			MultipartEntity entity = new MultipartEntity();

			// The upfile part is added only for a non-null path and is left out of the form
			// otherwise.
			if(file_path != null){
				FileBody bin = new FileBody(new File(file_path));
				entity.addPart("upfile", bin);
			}
			// resto is sent as its decimal text, so 1234 becomes the field value "1234".
			entity.addPart("resto", new StringBody(resto+"") );
			entity.addPart("com", new StringBody(comment, Charset.forName("Shift_Jis")));
			entity.addPart("mode", new StringBody("regist"));

			// Name, email, subject and password are optional. Each is left out of the form when
			// null and sent as Shift_JIS text otherwise.
			if(name != null){
				entity.addPart("name",new StringBody(name, Charset.forName("Shift_Jis")));
			}
			if(email != null){
				entity.addPart("email",new StringBody(email, Charset.forName("Shift_Jis")));
			}
			if(title != null){
				entity.addPart("sub",new StringBody(title, Charset.forName("Shift_Jis")));
			}
			if(password != null){
				entity.addPart("pwd",new StringBody(password, Charset.forName("Shift_Jis")));
			}

			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);

			// Cookies the server sets in reply go into this new store, not into the cached list it
			// was filled from.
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

			boolean result_boolean = false;
			String result_body = null;


			// Decoded as Shift_JIS for parsing. The log line above uses the platform default
			// charset.
			HTMLParser hp = new HTMLParser(bytearray.toString("Shift_Jis"));
			while(hp.hasNext()){

				Tag targetTag = hp.next();
				System.err.println("[" + targetTag.returnName() + "][" + targetTag.returnAttribute() + "][" + targetTag.returnText() + "]");

				// Only tags up to the opening body tag are tested, because the loop ends once the
				// body is read.
				if(targetTag.checkName("META") && targetTag.returnAttribute().indexOf("refresh") != -1){
					result_boolean = true;
				}

				//内容を読み出す上限が見つかった場合はループを抜ける
				if(targetTag.checkName("body")){
					// result_body starts with the body tag's text and gains one newline-joined
					// piece per later tag. A body tag followed by two tags and then /body gives
					// four pieces.
					result_body = targetTag.returnText();
					//hp.hasNext()⇔タグがあるかどうか
					while(hp.hasNext()){
						//次のタグを結合させる
						targetTag = hp.next();
						result_body += "\n" + targetTag.returnText();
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

			// Built only when the whole exchange finishes without an exception; otherwise data
			// stays null.
			data = new WritingResultData(result_body, result_boolean);

		} catch (Exception e) {		
			e.printStackTrace();
		}

		// Runs on success and failure alike, so a fetched list is cached even when the post
		// failed, and the next call skips the GET.
		KEEP_COOKIE = cookie;

		return data;

	}


	//TODO:マルチタスクで重いことを確認したらstaticの同期タスクを作る
	public static CreateThreadResultData createThread(String ITA_URL,String name,String email,String title,String comment,String file_path,String password){
		/* コメント，ファイル,サブ,名前,メール,パス
		 * 
		 */

		getCookie(ITA_URL+"/futaba.php");

		// createThread returns CreateThreadResultData(false) when no cookie list is available or
		// an exception is thrown. Otherwise it returns the body text and refresh flag, as writeRes
		// does, but sends no resto field.
		List<Cookie> cookie = null;

		if(KEEP_COOKIE != null){
			//以前の
			cookie = KEEP_COOKIE;

			// cookie cannot be null in this branch, since KEEP_COOKIE was just tested.
			Log.e("(FROM KEEP COOKIE)cookie list size", "----"+cookie.size());
		}else{
			cookie = getCookie(ITA_URL+"/futaba.php");
			Log.e("cookie list size", "----"+(cookie == null ? 0 : cookie.size()));
		}

		if(cookie == null){
			return new CreateThreadResultData(false);
		}

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(new URI(ITA_URL+"/futaba.php?guid=on"));
			MultipartEntity entity = new MultipartEntity();

			if(file_path != null){
				FileBody bin = new FileBody(new File(file_path));
				entity.addPart("upfile", bin);
			}
			entity.addPart("com", new StringBody(comment, Charset.forName("Shift_Jis")));
			entity.addPart("mode", new StringBody("regist"));

			if(name != null){
				entity.addPart("name",new StringBody(name, Charset.forName("Shift_Jis")));
			}
			if(email != null){
				entity.addPart("email",new StringBody(email, Charset.forName("Shift_Jis")));
			}
			if(title != null){
				entity.addPart("sub",new StringBody(title, Charset.forName("Shift_Jis")));
			}
			if(password != null){
				entity.addPart("pwd",new StringBody(password, Charset.forName("Shift_Jis")));
			}

			httpClient.getParams().setParameter(
					ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);	


			String[] sp = ITA_URL.split("/");

			for(int i=0;i<sp.length;i++){
				Log.d("SP["+i+"]", "---"+sp[i]);
			}



			//TODO:バージョン化を判断したほうが良いかも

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

			boolean result_boolean = false;
			String result_body = null;


			HTMLParser hp = new HTMLParser(bytearray.toString("Shift_Jis"));
			while(hp.hasNext()){

				Tag targetTag = hp.next();
				System.err.println("[" + targetTag.returnName() + "][" + targetTag.returnAttribute() + "][" + targetTag.returnText() + "]");

				if(targetTag.checkName("META") && targetTag.returnAttribute().indexOf("refresh") != -1){
					result_boolean = true;
				}

				//内容を読み出す上限が見つかった場合はループを抜ける
				if(targetTag.checkName("body")){
					result_body = targetTag.returnText();
					//hp.hasNext()⇔タグがあるかどうか
					while(hp.hasNext()){
						//次のタグを結合させる
						targetTag = hp.next();
						result_body += "\n" + targetTag.returnText();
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


			// Cached here after a full success; the catch block caches the list on failure too, so
			// it is reused either way.
			KEEP_COOKIE = cookie;


			return new CreateThreadResultData(result_body, result_boolean);

		} catch (Exception e) {		
			e.printStackTrace();
			KEEP_COOKIE = cookie;
		}



		// Reached only from the catch block, because the try returns on success.
		return new CreateThreadResultData(false);


	}




}
