/*
 * Supplies the widget catalog with its data: keyword rows read from the WatchList table, the board
 * URL saved per widget id in shared preferences, and threads scraped from each board's catalog
 * page. getWatchThreadList fetches one catalog per base URL through
 * readCatalogBasedOnWatchKeyword, which downloads the page as Shift_JIS, walks its tags and keeps
 * only threads whose title contains a watched keyword. Every method is static and keeps no state
 * between calls, and each database or network access opens and closes its own connection.
 * loadImageFromNetWorkToBitmap fetches a single image as a Bitmap.
 */
package jp.cyroto.mayviewerlite.free.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchKeyWord;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.HTMLParser;
import jp.cyroto.mayviewerlite.free.support.Tag;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;

public class WidgetUtils {

	/**
	 * Catalog positions 0 through 50 get on_search set, which covers the first 51 threads read;
	 * the 52nd thread (threadCount 51) does not.
	 */
	private static final int NEAR_DEAD_NUM = 50;
	
	/**
	 * Builds one WatchKeyWord per WatchList row, with the id column read as text and parsed; any
	 * failure is printed and the rows read until then are returned, and the database and helper
	 * are closed in every case.
	 */
	public static ArrayList<WatchKeyWord> getWatchKeyWordList(Context context) 
	{
		ArrayList<WatchKeyWord> list = new ArrayList<WatchKeyWord>();
		SQLiteDatabase db = null;
		DatabaseHelper helper = null;
		
		try
		{
			helper = new DatabaseHelper(context, VersionCodeGetter.getVersionCode(context));
			db = helper.getReadableDatabase();
			Cursor c = db.query("WatchList", new String[]{"name","id","match_case"}, null, null, null, null, null);
			c.moveToFirst();
			
			for(int i=0;i<c.getCount();i++)
			{
				WatchKeyWord wkw = new WatchKeyWord();
				wkw.setName(c.getString(0));
				wkw.setId(Integer.parseInt(c.getString(1)));
				wkw.setMatchCase( c.getInt(2));
				list.add(wkw);
				c.moveToNext();
			}
			
			c.close();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if( db != null )
			{
				db.close();
			}
			if( helper != null )
			{
				helper.close();
			}
		}
		Log.d("keywordNum",list.size()+"");
		return list;
	}	
	
	public static String getReadItaUrl(Context context,int appWidgetId)
	{
		// Each widget has its own key, e.g. widget 7 reads ReadUrl7; null comes back when nothing
		// was saved for that id.
		SharedPreferences config = context.getSharedPreferences("MayViewerFreeWidgetPrefs",Context.MODE_PRIVATE );
		String readUrl = config.getString("ReadUrl"+appWidgetId, null );
		return readUrl;
	}
	
	public static ArrayList<ThreadData> getWatchThreadList(ArrayList<WatchKeyWord> keywordList,ArrayList<String> itaUrlList,int textLength)
	{
		ArrayList<ThreadData> list = new ArrayList<ThreadData>();
		for( String baseUrl: itaUrlList )
		{
			// The path is appended directly, so each base URL needs a trailing slash as in
			// getReadThreadUrls; the results of each board are appended in list order.
			String readUrl = baseUrl + "futaba.php?mode=cat&sort=2";
			Log.d("readUrl",readUrl);
			ArrayList<ThreadData> tmpList = readCatalogBasedOnWatchKeyword(readUrl, baseUrl, "50x10", textLength, keywordList);
			list.addAll(tmpList);
		}
		return list;
	}
	
	static ArrayList<String>getReadThreadUrls()
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("http://may.2chan.net/b/");
		return list;
	}

	/**
	 * Returns null when the URL is malformed or the connection or read throws an Exception; only a
	 * connect timeout of 3 seconds is set.
	 */
	public static Bitmap loadImageFromNetWorkToBitmap(String img) 
    {
        URL _url = null;
        Bitmap bm = null;
        try{
                _url = new URL(img);
                HttpURLConnection _httpConn = (HttpURLConnection)_url.openConnection();

                _httpConn.setRequestMethod("GET");
                _httpConn.setConnectTimeout(3000);
                _httpConn.connect();
                InputStream _in = _httpConn.getInputStream();
                bm = BitmapFactory.decodeStream(_in);

                _in.close();
                _httpConn.disconnect();
        }catch(Exception e){
                bm = null;
        }catch(Throwable e){
                // errors are only passed on once an image has been decoded
                if( bm != null )
                {
                        throw e;
                }
        }
        return bm;
    }	
	
	public static ArrayList<ThreadData> readCatalogBasedOnWatchKeyword(String readUrl,String baseUrl,String theNumberOfReadThread,int textLength,ArrayList<WatchKeyWord> keywordList)
	{
		ArrayList<ThreadData> list = new ArrayList<ThreadData>();
		URL url;
		HttpURLConnection http;
		StringBuffer sb = new StringBuffer();
		try
		{
			url = new URL(readUrl);
			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.setConnectTimeout(5000);
			// The cookie joins the three values with x, e.g. cxyl=50x10x4; path=/b/ when
			// textLength is 4.
			http.setRequestProperty("Cookie", "cxyl="+theNumberOfReadThread+"x"+textLength+"; path=/b/");
			http.connect();
			// Lines are joined without separators, so the parser sees the page as one string.
			InputStreamReader isr = new InputStreamReader(http.getInputStream(), "SJIS");
			BufferedReader br = new BufferedReader(isr);
			
			while( true )
			{
				String line = br.readLine();
				if( line == null ) break;
				sb.append(line);
			}
			br.close();
			
			http.disconnect();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On any network failure the empty list is returned and no parsing happens.
			return list;
		}
		
		HTMLParser hp = new HTMLParser(sb.toString());
		ArrayList<ThreadData> threadList = new ArrayList<ThreadData>();
		String last_url = null;
		String last_img = null;
		String last_num = null;
		String last_title = null;
		int threadCount = 0;
		
		// Each anchor, image, font and small tag only records its latest value; a closing font tag
		// ends one catalog cell and turns those values into at most one entry.
		while( hp.hasNext() )
		{
			Tag tag = hp.next();
			if( tag.checkName("a") )
			{
				last_url = tag.returnAttribute();
			}
			else if( tag.checkName("img")  )
			{
				last_img = tag.returnAttribute();
			}
			else if( tag.checkName("font") )
			{
				last_num = tag.returnText();
			}
			else if( tag.checkName("small") )
			{
				last_title = tag.returnText();
			}
			else if( tag.checkName("/font") )
			{
				try
				{
					// Only a value containing a space is cut, keeping the text between the first =
					// and the first space with quotes removed, so a value x='a/b.htm' y becomes
					// a/b.htm.
					if( last_url.indexOf(" ") != -1 )
					{
						last_url = last_url.substring(last_url.indexOf("=")+1,last_url.indexOf(" "));
						last_url = last_url.replaceAll("'","");
						last_url = last_url.replaceAll("\"","");
					}
				
					if( last_img != null )
					{
						// The image value is cut the same way whenever one was recorded.
						last_img = last_img.substring(last_img.indexOf("=")+1,last_img.indexOf(" "));
						last_img = last_img.replaceAll("'","");
						last_img = last_img.replaceAll("\"","");
					}
					
					String title_text = last_title;
					if( last_title == null )
					{
						// A missing title is treated as empty text so the keyword checks below
						// still run.
						title_text = last_title = "";
					}	
					
					{
						boolean result = false;
						
						for(WatchKeyWord wkw: keywordList )
						{
							// Keywords flagged match-case compare exactly; the others lower-case
							// both sides, so keyword Abc matches title xabcx. The first hit ends
							// the search.
							if(wkw.getMatchCase())
							{
								if( title_text.indexOf(wkw.getName()) != -1 )
								{
									result = true;
									break;
								}
							}
							else
							{
								if( title_text.toLowerCase().indexOf(wkw.getName().toLowerCase()) != -1 )
								{
									result = true;
									break;
								}
							}
						}
						
						if( result )
						{
							// The thread URL is the base URL plus the cut link, and the entry
							// carries the board name, short name and board URL taken from that
							// same base URL.
							ThreadData td = new ThreadData(last_title,last_num,baseUrl+last_url,last_img,result,ItaNameUtils.getItaName(baseUrl));
							if( threadCount <= NEAR_DEAD_NUM )
							{
								td.on_search = true;
							}
							td.setShortItaName(ItaNameUtils.getShortItaName(baseUrl));
							td.setItaUrl(baseUrl);
							threadList.add(td);
						}
					}

					// Values are cleared so a later cell without its own link or image does not
					// reuse this one's; threadCount rises for every cell, matched or not.
					last_img = last_url = last_title = null;
					threadCount++;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					e.printStackTrace();
				}
			}
		}
		
		Log.d("catalogThreadNumber","->"+threadCount);
		
		
		return threadList;
	}
}
