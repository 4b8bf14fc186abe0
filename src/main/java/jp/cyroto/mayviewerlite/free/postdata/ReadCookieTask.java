/*
 * Fetches a site's cookies off the UI thread. doInBackground does a GET on the first URL parameter
 * with a browser-compatible cookie policy and returns the cookie list, and onPostExecute hands
 * that list to the listener given to the constructor.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReadCookieTask extends AsyncTask<String, Void, List<Cookie>> {

    public interface ReadCookieListener{
		public void  onReadCookie(List<Cookie> result);
    }

    ReadCookieListener listener = null;

    public ReadCookieTask(ReadCookieListener li){
		super();
		listener = li;
    }
    
    @Override
    protected List<Cookie> doInBackground(String... params) {

		// Only the first argument is used. execute must be given at least one URL, or this index
		// throws outside the try block.
		String url = params[0];
		
		List<Cookie> keep_cookie = null;

		//処理の実行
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

			keep_cookie =httpClient.getCookieStore().getCookies();
			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null when the request failed, so the listener has to handle null.
		return keep_cookie;
    }

    @Override
    protected void onPostExecute(List<Cookie> result) {
		// Runs on the UI thread after doInBackground. The listener is called without a null check,
		// so the constructor must receive a non-null one.
		listener.onReadCookie(result);
    }
	
}
