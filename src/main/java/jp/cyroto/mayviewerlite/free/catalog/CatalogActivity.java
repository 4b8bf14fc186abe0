/*
 * Shows one board's thread catalog as a grid and lets the user open, search, watch and bookmark
 * its threads. The board name and URL come from the launching intent into CatalogValueKeeper's
 * static fields, which every load reads and which the favorites dialog rewrites. updateCatalog
 * fetches the catalog page on a worker thread, loadCatalog parses it into ThreadData entries and
 * flags titles that contain a WatchList word, and flagged entries are kept in watching_now and
 * written to the WatchingThread table. The new grid adapter is then installed on the UI thread
 * through handler. Opening a thread stores its details in the "thread" preferences before
 * ThreadActivity starts, and onActivityResult reapplies display settings and tab state on return.
 */
package jp.cyroto.mayviewerlite.free.catalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.history.HistoryDialogUtil;
import jp.cyroto.mayviewerlite.free.catalog.search.SearchThreadAdapter;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchingGridAdapter;
import jp.cyroto.mayviewerlite.free.main.ItaImageResponseUtil;
import jp.cyroto.mayviewerlite.free.main.MyPreferenceActivity;
import jp.cyroto.mayviewerlite.free.postdata.CreateThreadActivity;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.HTMLParser;
import jp.cyroto.mayviewerlite.free.support.KeyInput;
import jp.cyroto.mayviewerlite.free.support.Tag;
import jp.cyroto.mayviewerlite.free.support.utils.AddAdMobView;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;

public class CatalogActivity extends Activity{
	/**
	 * Scaled density of the default display, which includes the user's font scale.
	 * getCatalogOneWidth uses it to size the per-column spacing, and it is also passed to both
	 * grid adapters.
	 */
	private float DENSITY;
	/**
	 * Worker threads in checkLikeTabs and updateCatalog post every view change through this
	 * handler, because views may only be touched on the UI thread.
	 */
	private final Handler handler = new Handler();	// UIスレッド
	
	/**
	 * Display size is read once in onCreate, and each later width calculation reuses it.
	 */
	private int MAX_SCREEN_WIDTH;
	private int MAX_SCREEN_HEIGHT;
	
	/**
	 * Ids of threads clicked in this activity instance. The same set is handed to every
	 * CatalogAdapter that updateCatalog builds.
	 */
	HashSet<Integer> opened_thread;
	/**
	 * Watched threads keyed by thread id. On a later load an existing entry keeps its object and
	 * only has its res count and title updated.
	 */
	HashMap<Integer,ThreadData> watching_now;
	/**
	 * The most recently parsed catalog. It is reassigned on the worker thread in updateCatalog and
	 * read on the UI thread by the search dialog.
	 */
	ArrayList<ThreadData> thre_list;
	
	SQLiteDatabase db;
	DatabaseHelper helper;
	
	/**
	 * When true, clicking an entry that is not watched records its id and greys its text.
	 */
	boolean open_check = true;
	
	/**
	 * Starts at -1 so the first orientation callback always applies a column count.
	 */
	int last_orientation = -1;
	
	AlertDialog favDialog;
	
	Dialog watchingDialog;
	
	/**
	 * Menu item ids, with UPDATE_ID at Menu.FIRST and the others offset from it. The order in
	 * which items are displayed comes from the order argument in onPrepareOptionsMenu, not from
	 * these values.
	 */
	private static final int CREATE_THREAD_ID = Menu.FIRST+1;
	private static final int SEARCH_ID = Menu.FIRST+2;
	private static final int UPDATE_ID = Menu.FIRST;
	private static final int PREFERENCE_ID = Menu.FIRST+3;
	private static final int HISTORY_ID = Menu.FIRST+4;
	private static final int FAV_ITA_ID = Menu.FIRST+5;
	private static final int OPEN_CATALOG_ON_BROWSER_ID = Menu.FIRST+6;
	
	/**
	 * Request codes that onActivityResult compares to decide what to refresh.
	 */
	public static final int OPEN_THREAD_ACTIVITY = 1;
	public static final int OPEN_PREFERENCE_ACTIVITY = 2;
	public static final int CREATE_THREAD_ACTIVITY = 3;

	boolean lock_open_catalog = false;
	
	OrientationEventListener mListener;
	
	/**
	 * Column count last set by getCatalogOneWidth. The volume keys use it as the step for one row,
	 * and it stays -1 until the first width is computed.
	 */
	int last_numColumn = -1;
	
	/**
	 * Resolved by reflection in onCreate only when the is01_full_screen preference is on;
	 * otherwise it stays null.
	 */
	Method setFullScreenMode;
	
	/**
	 * Receives every key down and key up in dispatchKeyEvent, so that isPressing can be asked
	 * about the shift keys.
	 */
	KeyInput key = new KeyInput();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//カスタムタイトルバーを使う
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.catalog_layout);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Looks up a static setFullScreenMode(boolean) on a class loaded by name. If the class or
		// method is absent, the exception is only logged and the field stays null.
		if(pref.getBoolean("is01_full_screen", false)){
			try {
				Class<?> sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
				Class[] paramstype = new Class[1];
				paramstype[0] = boolean.class;
				setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramstype);
			}
			catch(Exception e){
				Log.d("is01fullscreen", "failed" + e.getMessage() + ":" + e.getClass().toString());
			}
		}
		
		AddAdMobView.addView(this, (LinearLayout) findViewById(R.id.catalog_layout_main_ll), true);
		
		// Applies the tate_yoko orientation preference before any views are populated.
		controlDisplay();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.catalog_titlebar_style); 

		// getStringExtra returns null when an extra is absent, so both board fields may be null
		// here.
		CatalogValueKeeper.nowItaName = this.getIntent().getStringExtra("ITA_NAME");

		CatalogValueKeeper.nowReadUrl = this.getIntent().getStringExtra("READ_URL");

		helper = new DatabaseHelper(this,VersionCodeGetter.getVersionCode(this));
		db = helper.getReadableDatabase();
		
		
		
		TextView ita_title = (TextView)findViewById(R.id.catalog_titlebar_open_ita_name);
		ita_title.setText(CatalogValueKeeper.nowItaName);
		
		ProgressBar pb = (ProgressBar)findViewById(R.id.catalog_loading);
		TextView ctv = (TextView)findViewById(R.id.catalog_loading_text);
		
        // Loading indicators stay hidden until updateCatalog shows them. Each is null-checked, and
        // updateCatalog likewise skips all progress work when pb is null.
        if(pb != null)pb.setVisibility(View.GONE);
        if(ctv != null)ctv.setVisibility(View.GONE);

		GridView gv = (GridView) findViewById(R.id.catalog_catalog_gridview);
		gv.setNextFocusDownId(R.id.catalog_watch_image);

		
		ImageButton search_thread = (ImageButton)findViewById(R.id.catalog_search_thread_image);
		search_thread.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSearchDialog();
			}
		});

		ImageButton open_fav_ita = (ImageButton)findViewById(R.id.catalog_fav_ita);
		open_fav_ita.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickFav();
			}
		});
		
		// This image reloads the current board through clickUpdate.
		ImageButton create_thread = (ImageButton)findViewById(R.id.catalog_update_image);
		create_thread.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickUpdate();
			}
		});

		ImageButton his = (ImageButton)findViewById(R.id.catalog_history);
		his.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickHistory();
			}
		});
		
		ImageButton go_to_thread = (ImageButton)findViewById(R.id.catalog_goto_thread);
		go_to_thread.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickGoToThread();
			}
		});

		ImageButton watch = (ImageButton)findViewById(R.id.catalog_watch_image);
		watch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickWatch();
			}
		});
		
	    // Selects the default sort and installs the listener. Once the spinner reports its
	    // selection, that listener is what requests a catalog load.
	    setSortSpinner();
		
		opened_thread = new HashSet<Integer>();
		
	    Context ct = getApplicationContext();
	    Display disp = ((WindowManager)ct.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	   
		MAX_SCREEN_WIDTH =  disp.getWidth();
		MAX_SCREEN_HEIGHT = disp.getHeight();
		
	    DisplayMetrics metrics = new DisplayMetrics();
	    ((WindowManager)ct.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
	    DENSITY = metrics.scaledDensity;
			
		MAX_SCREEN_WIDTH =  disp.getWidth();
		MAX_SCREEN_HEIGHT = disp.getHeight();
				
		thre_list = new ArrayList<ThreadData>();
		watching_now = new HashMap<Integer, ThreadData>();
		// Hides the go-to-thread button; checkLikeTabs afterwards only toggles whether it is
		// enabled.
		checkGoToThreadButton();

        setSortSpinner();
        
		checkLikeTabs();
		
		// Recomputes the grid column count from the yoko and tate preferences, but only when the
		// configuration's orientation differs from the one last seen. Raw sensor angles between
		// changes are ignored.
		mListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_UI){

			@Override
			public void onOrientationChanged(int orientation) {
		        Configuration conf = getResources().getConfiguration();
		        
		    	if(last_orientation != conf.orientation){
		    		last_orientation = conf.orientation;
					if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			            ((GridView)findViewById(R.id.catalog_catalog_gridview)).setNumColumns(
			            		Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(CatalogActivity.this).getString("catalog_horizontal_num_yoko", "7")));
					} 
					else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
						((GridView)findViewById(R.id.catalog_catalog_gridview)).setNumColumns(
								Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(CatalogActivity.this).getString("catalog_horizontal_num_tate", "5")));
					}
		    	}			
			}
		};
		
		// Stays enabled for the activity's lifetime and is disabled in onDestroy.
		mListener.enable();
	}
	
	/**
	 * Counts rows of TemporalThreadData with onTab > 0 off the UI thread and enables the
	 * go-to-thread button only when that count is nonzero. Only the count is used; the selected
	 * columns are never read.
	 */
	private void checkLikeTabs(){
		new Thread(new Runnable(){
			public void run(){
				Cursor  c = db.query("TemporalThreadData",
                      new String[]{"title","threadId","onTab"},
                      "onTab > 0", null, null, null, "onTab" , null);

				final int  count = c.getCount();
				c.close();
				// The enable state is set on the UI thread through handler, since this runnable
				// runs on the worker thread.
				handler.post(new Runnable(){
					public void run(){
						if(count == 0){
							((ImageButton)findViewById(R.id.catalog_goto_thread)).setEnabled(false);
						}
						else{
							((ImageButton)findViewById(R.id.catalog_goto_thread)).setEnabled(true);
						}
					}
				});
				
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the sensor callbacks registered in onCreate before the database is closed.
		mListener.disable();
		if(db != null)db.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("onResume()", "---now");
		try {
			// The receiver is null because the method is static. When setFullScreenMode was never
			// resolved, invoke throws and the catch logs the failure on every resume.
			setFullScreenMode.invoke(null, true);
		}
		catch(Exception e){
			Log.d("is01fullscreen", "failed");
		}
	}

	
	/**
	 * Starts ThreadActivity with no extras. Its return reaches onActivityResult, which reruns
	 * checkLikeTabs.
	 */
	private void clickGoToThread(){
    	Intent intent = new Intent(this,ThreadActivity.class);
		startActivityForResult(intent,OPEN_THREAD_ACTIVITY);
	}
	
	/**
	 * Passes the current board and the default email and password preferences. A RESULT_OK return
	 * is handled in onActivityResult, which can auto-open the new thread.
	 */
	private void clickCreateThread(){
		Intent _intent = new Intent(getApplicationContext(), CreateThreadActivity.class);
		_intent.putExtra("ITA_URL", CatalogValueKeeper.nowReadUrl);
		_intent.putExtra("ITA_NAME", CatalogValueKeeper.nowItaName);
		_intent.putExtra("DEFAULT_EMAIL",PreferenceManager.getDefaultSharedPreferences(this).getString("default_email_text",""));
		_intent.putExtra("DEFAULT_PASSWORD",PreferenceManager.getDefaultSharedPreferences(this).getString("default_password",""));
		startActivityForResult(_intent,CREATE_THREAD_ACTIVITY);
	}

	private void clickFav(){
		openFavoriteDialog();
	}

	private void clickWatch(){
		openWatchingThreadDialog();
	}

	/**
	 * Reads every WatchingThread row into ThreadData objects, newest first, and sets a
	 * WatchingGridAdapter on the given grid. A query failure is printed and leaves the list partly
	 * or fully empty.
	 */
	private void reloadWatchingGridView(GridView gv){

    	List<ThreadData> list = new ArrayList<ThreadData>();

        try{
        	db.beginTransaction();
            // The date column holds Timestamp.toString text such as "yyyy-mm-dd hh:mm:ss.f", so
            // sorting the strings descending also orders them newest first.
            Cursor c = db.query("WatchingThread",
                    new String[] { "ThreadId","title","resCount","threadUrl","imgUrl", "itaName" },
                    null, null, null, null, "date desc");
            c.moveToFirst();
        	for(int i=0; i < c.getCount();i++){
        		list.add(new ThreadData(c.getInt(0), c.getString(1),c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
        		c.moveToNext();
        	}
        	c.close();
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        finally{
        	db.endTransaction();
        }

		// Uses the same width rule as the main catalog. As a side effect, getCatalogOneWidth also
		// resets the main grid's column count.
		int cata_width = getCatalogOneWidth();

		WatchingGridAdapter adapter = new WatchingGridAdapter(this, R.layout.catalog_row, list, cata_width, DENSITY, helper);
		gv.setAdapter(adapter);
	}

	
	/**
	 * Rebuilds the dialog on each call and keeps it in watchingDialog so the close and delete
	 * handlers can dismiss it.
	 */
	private void openWatchingThreadDialog(){
		watchingDialog = new Dialog(this);
		watchingDialog.setContentView(R.layout.watching_thread_dialog_layout);
		watchingDialog.setTitle("監視下スレッド一覧");
		GridView gv = (GridView) watchingDialog.findViewById(R.id.watching_thread_gridview);
		reloadWatchingGridView(gv);
		gv.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ThreadData td = (ThreadData) parent.getItemAtPosition(position);
            	// The board URL passed on is the thread URL cut just before "res/": for example
            	// "B/res/42.htm" yields "B/".
            	openThreadUrl(td.getTitle(),td.getResNum(),td.getThreadUrl(),td.getThreadId(),td.getThumbUrl(),td.getItaName(),td.getThreadUrl().substring(0,td.getThreadUrl().indexOf("res/")));
			}
		});
		
		View close = watchingDialog.findViewById(R.id.watching_thread_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				watchingDialog.dismiss();
			}
		});
		
		View delete = watchingDialog.findViewById(R.id.watching_thread_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(CatalogActivity.this);
				ab.setMessage("これらのスレッドを全て監視下から外しますか？");
				ab.setPositiveButton("はい",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// Removes every WatchingThread row after confirmation. watching_now in
						// memory is left as it is.
						db.delete("WatchingThread", null, null);
			            watchingDialog.dismiss();
					}
				});
				ab.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which){
					}
				});
				AlertDialog dialog = ab.create();
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
			}
		});


		watchingDialog.show();
	}
	
	/**
	 * Resets the title to the current board name and reloads it. If a load is already running, the
	 * lock in updateCatalog ignores the request.
	 */
	private void clickUpdate(){
		((TextView)findViewById(R.id.catalog_titlebar_open_ita_name)).setText(CatalogValueKeeper.nowItaName);
    	updateCatalog(CatalogValueKeeper.nowReadUrl);
	}
	
	private void clickHistory(){
		HistoryDialogUtil.openHistoryDialog(this,this,helper);
	}
	
	/**
	 * Builds the five-slot favorites dialog and keeps it in favDialog, so favSingleClick can
	 * dismiss it after switching boards.
	 */
	private void openFavoriteDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		AlertDialog.Builder fav_dialog = new AlertDialog.Builder(this);
		View favorite_dialog = inflater.inflate(R.layout.favorite_dialog_layout,  null);
		
		fav_dialog.setCancelable(true);
		fav_dialog.setCustomTitle(favorite_dialog);

		setImageFavoriteButtons(favorite_dialog);

		favDialog = fav_dialog.create();
		favDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		favDialog.show();

		// Click handlers are attached to the same inflated view after the dialog is shown.
		setOnClickFavoriteButtons(favorite_dialog);
	}
	
	/**
	 * Slot N (1 to 5) is backed by the keys set_favN, ita_favN and ita_urlN in the FavoriteAction
	 * preferences. A slot shows an icon only when its flag is set and a name is stored.
	 */
	private void setImageFavoriteButtons(View view){
		SharedPreferences pref = getSharedPreferences("FavoriteAction",MODE_PRIVATE);

		ArrayList<ImageButton> list = new ArrayList<ImageButton>();
		list.add((ImageButton)view.findViewById(R.id.ita_fav1));
		list.add((ImageButton)view.findViewById(R.id.ita_fav2));
		list.add((ImageButton)view.findViewById(R.id.ita_fav3));
		list.add((ImageButton)view.findViewById(R.id.ita_fav4));
		list.add((ImageButton)view.findViewById(R.id.ita_fav5));

		// Runs i from 1 to 5 so that i matches the key suffix while list index i-1 picks the
		// button.
		for(int i=1; i < list.size()+1;i++){
			ImageButton ib = list.get(i-1);
			
			if(pref.getBoolean("set_fav" + i, false)){
				String str = pref.getString("ita_fav"+i, null);
				if(str != null){
					// The icon is chosen from the stored board name through ItaImageResponseUtil.
					ib.setImageDrawable(getResources().getDrawable(ItaImageResponseUtil.getImageId(str)));
				}
				else{
					ib.setImageDrawable(null);
				}
			}
			else{
				ib.setImageDrawable(null);
			}
		}
	}
	private void setOnClickFavoriteButtons(View view){
		ArrayList<ImageButton> list = new ArrayList<ImageButton>();
		list.add((ImageButton)view.findViewById(R.id.ita_fav1));
		list.add((ImageButton)view.findViewById(R.id.ita_fav2));
		list.add((ImageButton)view.findViewById(R.id.ita_fav3));
		list.add((ImageButton)view.findViewById(R.id.ita_fav4));
		list.add((ImageButton)view.findViewById(R.id.ita_fav5));

		for(int i=1; i < list.size()+1;i++){
			final ImageButton ib = list.get(i-1);
			final int pos = i;
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					favSingleClick(ib,pos);
				}
			});
			ib.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					favLongClick(ib,pos);
				    return true;
				}
				
			});
		}
    }
	
	/**
	 * Acts only on a filled slot. After confirmation only the set_fav flag is cleared; the stored
	 * name and URL stay behind but are ignored while the flag is false.
	 */
	private void favLongClick(final ImageButton ib, final int fav_num){
        //今設定されていたら登録削除
        final SharedPreferences pref = getSharedPreferences("FavoriteAction",MODE_PRIVATE);
        final SharedPreferences.Editor e = pref.edit();
        
        if(pref.getBoolean("set_fav" + fav_num, false)){
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("この板をお気に入りから削除しますか？");
			ab.setPositiveButton("はい",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					e.putBoolean("set_fav" + fav_num, false);
					e.commit();
					ib.setImageDrawable(null);
				}
			});
			ab.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
				}
			});
			AlertDialog dialog = ab.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
        }
	}
	
	/**
	 * On an empty slot, asks whether to store the current board there. On a filled slot, switches
	 * to that board and reloads the catalog.
	 */
	private void favSingleClick(final ImageButton ib, final int fav_num){
        final SharedPreferences pref = getSharedPreferences("FavoriteAction",MODE_PRIVATE);
        final SharedPreferences.Editor e = pref.edit();
        
        //今設定されていなかったら登録
        if(!pref.getBoolean("set_fav" + fav_num, false)){
	        AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("現在の板をお気に入りに登録しますか？");
			ab.setPositiveButton("はい",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					e.putBoolean("set_fav" + fav_num, true);
					// The slot saves the current name and URL, and the icon is picked from that
					// same name.
					e.putString("ita_fav"+fav_num, CatalogValueKeeper.nowItaName);
					e.putString("ita_url"+fav_num, CatalogValueKeeper.nowReadUrl);

					e.commit();
					ib.setImageDrawable(getResources().getDrawable(ItaImageResponseUtil.getImageId(CatalogValueKeeper.nowItaName)));
				}
			});
			ab.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
				}
			});
			AlertDialog dialog = ab.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
        } else {
        	String next_ita_name = pref.getString("ita_fav"+fav_num, null);
        	String next_read_url = pref.getString("ita_url"+fav_num, null);
        	// Both values must be present; if either is missing nothing happens and the dialog
        	// stays open.
        	if(next_ita_name != null && next_read_url != null){
        		CatalogValueKeeper.nowItaName = next_ita_name;
        		CatalogValueKeeper.nowReadUrl = next_read_url;
        		((TextView)findViewById(R.id.catalog_titlebar_open_ita_name)).setText(CatalogValueKeeper.nowItaName);
        		updateCatalog(CatalogValueKeeper.nowReadUrl);
        		favDialog.dismiss();
        	}
        }
		
	}
	

	/**
	 * lock_open_catalog drops any update requested while one is running. It is cleared inside
	 * the UI-thread runnables posted below, after the new adapter is set or after the failure
	 * toast, and when the load throws.
	 */
	public void updateCatalog(final String base_url){
		
		// A call made while a load is running returns here, so overlapping requests from the
		// spinner, menu or keys are dropped rather than queued.
		if(lock_open_catalog)return;
		lock_open_catalog = true;
		
		// Width is computed on the UI thread before the worker starts, because getCatalogOneWidth
		// also sets the grid's column count.
		final int cata_width = getCatalogOneWidth();
		
        final ProgressBar pb = (ProgressBar)findViewById(R.id.catalog_loading);
        final TextView ctv = (TextView)findViewById(R.id.catalog_loading_text);

        // Captured once so the posted runnables know whether pb and ctv exist.
        final boolean PROGRESS_ON;
        if(pb == null){
        	PROGRESS_ON = false;
        }
        else{
        	PROGRESS_ON = true;
        	pb.setVisibility(View.VISIBLE);
	        ctv.setVisibility(View.VISIBLE);
        	// Progress moves in stages across the posted runnables: 10/30 here, then 30/40, 40/70,
        	// 70/100 and finally 100, after which the bar is hidden.
        	pb.setMax(100);
        	pb.setProgress(10);
        	pb.setSecondaryProgress(30);
        }

        final GridView gV = (GridView)findViewById(R.id.catalog_catalog_gridview);
        
        // The start-of-update toast is shown only in landscape.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	Toast.makeText(CatalogActivity.this,"カタログを更新します",Toast.LENGTH_SHORT).show();
        }
        
        final TextView lut = (TextView)findViewById(R.id.last_update_time);

		
		final CatalogActivity activity = this;
		new Thread(new Runnable(){
            public void run(){
            	try{
            		// loadCatalog returns null when the network read fails, which leads to the
            		// failure toast below.
            		thre_list = loadCatalog(base_url,CatalogValueKeeper.nowItaName);
     				if(thre_list != null){
     					handler.post(new Runnable(){
     						public void run(){
     	    					if(PROGRESS_ON){
     	    						pb.setProgress(30);
     	    		            	pb.setSecondaryProgress(40);
     					        }
     					        Date now = new Date();
    							SimpleDateFormat timeFormat = new SimpleDateFormat("HH':'mm':'ss");
    							lut.setText(timeFormat.format(now));
     						}
     					});
     					
     					// This loop runs on the worker thread. It updates watching_now and writes
     					// WatchingThread for each entry flagged as watched.
     					for(int i=0 ; i < thre_list.size(); i++){
     						ThreadData td = thre_list.get(i);
     						if(td.on_watching){
     			        		if(!watching_now.containsKey(td.getThreadId())){
     			        			watching_now.put(td.getThreadId(), td);
     			        		}
     			        		else{
     			        			watching_now.get(td.getThreadId()).setResNum(td.getResNum());
     			        			watching_now.get(td.getThreadId()).setTitle(td.getTitle());
     			        		}
     			        		
							    // A thread id not yet in the table gets a full row. An existing
							    // row only gets its res count and date refreshed, so the stored
							    // title, URLs and board stay as first saved.
							    if(!CatalogActivity.this.checkExistTable(td.getThreadId())){
				        			try {
				        				ContentValues cv = new ContentValues();
				        				cv.put("threadId", td.getThreadId());
				        				cv.put("title", td.getTitle());
				        				cv.put("resCount", td.getResNum());
				        				cv.put("threadUrl", td.getThreadUrl());
				        				cv.put("imgUrl", td.getThumbUrl());
				        				cv.put("itaName", CatalogValueKeeper.nowItaName);
				        				cv.put("date", ""+new Timestamp(System.currentTimeMillis()));

					                	db.insert("WatchingThread" ,null, cv);
				        			}
				        			catch(Exception e){
				        				e.printStackTrace();
				        			}
				        		}
				        		else{
				        			try {
				        				ContentValues cv = new ContentValues();
				        				cv.put("resCount", td.getResNum());
				        				cv.put("date", ""+new Timestamp(System.currentTimeMillis()));
					                	// The where clause is built by appending the integer id,
					                	// for example "threadId = 123".
					                	db.update("WatchingThread", cv, "threadId = " + td.getThreadId(), null);
				        			}
				        			catch(Exception e){
				        				e.printStackTrace();
				        			}
				        		}

						    }
     						
     					}
     					
     					handler.post(new Runnable(){
     						public void run(){
     		 				if(PROGRESS_ON){
     		 					pb.setProgress(40);
     		 	            	pb.setSecondaryProgress(70);
     		 			    }
     		 				
     						ArrayList<ThreadData> list = new ArrayList<ThreadData>();
     						Iterator<Integer> ite = watching_now.keySet().iterator();
     						while(ite.hasNext()){
     							list.add(watching_now.get(ite.next()));
     						}
     					    
     		 				if(PROGRESS_ON){
     		 					pb.setProgress(70);
     		 	            	pb.setSecondaryProgress(100);
     		 			    }
 		    				// The adapter receives the whole thre_list together with
 		    				// opened_thread, so entries clicked in earlier loads are passed along
 		    				// again.
 		    				CatalogAdapter adapter = new CatalogAdapter(getApplicationContext(), R.layout.catalog_row, thre_list, cata_width, DENSITY,opened_thread);
     						
     						gV.setAdapter(adapter);
     						
     						gV.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
     							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
     								ThreadData td = (ThreadData) parent.getItemAtPosition(position);
     				        		
     				        		// Watched entries are never added to opened_thread or greyed,
     				        		// even when open_check is true.
     				        		if(!open_check || td.on_watching){
     				        			;
     				        		}
     				        		else{
     				        			opened_thread.add(td.getThreadId());
     				        			((TextView) v.findViewById(R.id.cata_title)).setTextColor(Color.parseColor("#808080"));
     									((TextView) v.findViewById(R.id.cata_res)).setTextColor(Color.parseColor("#808080"));
     				        		}

     				        		openThreadUrl(td.getTitle(),td.getResNum(),td.getThreadUrl(),td.getThreadId(),td.getThumbUrl());
     				        	}
     						});
     						// The lock is released only after the new adapter and click listener
     						// are in place.
     						lock_open_catalog = false;
     						
     		 				if(PROGRESS_ON){
     		 		        	pb.setProgress(100);
     		 		        	Runnable runa = new Runnable() {
     		 					    public void run() {
     		 					    		pb.setVisibility(View.GONE);
     		 					        	ctv.setVisibility(View.GONE);
     		 					    }
     		 					};
     		 					// Hides the bar one second later, so the full bar stays visible
     		 					// briefly.
     		 					handler.postDelayed(runa, 1000);
     		 			    }
     		 			}
 					});
     				}
     				else{
     					// Failure path: the lock is released and the indicators are hidden on the
     					// UI thread.
     					handler.post(new Runnable(){
     						public void run(){
     							lock_open_catalog = false;
     	     					Toast.makeText(activity, "カタログの読み込みに失敗しました", Toast.LENGTH_SHORT).show();
     		     				if(PROGRESS_ON){
     		 		        		pb.setVisibility(View.GONE);
     		 		        		ctv.setVisibility(View.GONE);
     		 		        	}
     		     				
     						}
     					});
     				}
            	}
            	catch (Exception e) {
					e.printStackTrace();
					// An exception here clears the lock directly from the worker thread and leaves
					// the progress views as they were.
					lock_open_catalog = false;
				}        	
            }
		}).start();
	}
	
	/**
	 * Returns true when WatchingThread holds a row with this id. A query error is printed and
	 * gives false, so the caller inserts a new row.
	 */
	private boolean checkExistTable(int thread_id) {
        boolean flag = false;
        
        try{
        	Cursor c = db.query("WatchingThread",
                    new String[]{"threadId"},
                    "threadId=" + thread_id, null, null, null, null ,null );
            c.moveToFirst();
            flag = (c.getCount() != 0);
            c.close();
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        return flag;
	}
	
	/**
	 * Fills in the board name and URL from CatalogValueKeeper for entries of the board currently
	 * shown.
	 */
	public void openThreadUrl(String title,String res_num,String url, int thread_id,String thumb_url){
		openThreadUrl(title,res_num,url,thread_id,thumb_url,CatalogValueKeeper.nowItaName,CatalogValueKeeper.nowReadUrl);
	}

	/**
	 * Thread details travel through the "thread" preferences rather than intent extras. commit
	 * runs before startActivityForResult, so the values are stored before ThreadActivity starts.
	 */
	public void openThreadUrl(String title,String res_num,String url, int thread_id,String thumb_url,String ita_name,String ita_url){
    	Intent intent = new Intent(this,ThreadActivity.class);
    	SharedPreferences pref = getSharedPreferences("thread",MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        
        e.putString("THREAD_TITLE", title);
        e.putString("THREAD_URL", url);
        e.putString("ITA_NAME", ita_name);
        e.putString("ITA_URL", ita_url);
        e.putString("RES_NUM", res_num);
        e.putInt("THREAD_ID",thread_id);
        e.putString("THUMB_URL", thumb_url);
        
        e.commit();

		startActivityForResult(intent,OPEN_THREAD_ACTIVITY);
	}
	
	/**
	 * Builds the catalog URL from the spinner's sort choice, downloads it as SJIS text and walks
	 * its tags. Each entry's link, image, number and title are collected, and each closing font
	 * tag emits one ThreadData. Returns null only when the download fails.
	 */
	public ArrayList<ThreadData> loadCatalog(String base_url,String ITA_NAME){
		
		// Holds one WatchList word. A match_case column of 0 means case-insensitive matching; any
		// other value means exact-case matching.
		class watch_keeper{
			public String word;
			public boolean match_case;
			
			public watch_keeper(String w,int c){
				word = w;
				if(c == 0){
					match_case = false;
				}
				else{
					match_case = true;
				}

			}
		}
		
		// watch_keeper does not override equals or hashCode, so every row becomes its own element,
		// even when words repeat.
		HashSet<watch_keeper> watch_item = new HashSet<watch_keeper>();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// With highright_catalog off the set stays empty, and no entry is flagged as watched.
		if(sp.getBoolean("highright_catalog", true)){
			if(db == null) db = helper.getReadableDatabase();
			
			Cursor c = db.query("WatchList",
	                    new String[]{"name","id","match_case"},
	                    null, null, null, null, null);
			c.moveToFirst();
			for(int i=0; i < c.getCount();i++){
				watch_item.add(new watch_keeper(c.getString(0),c.getInt(2)));
				c.moveToNext();
			}
			
			c.close();
		}

		
		// The text size preference is clamped to 4..15, so "20" becomes 15 and "2" becomes 4. A
		// non-numeric value makes parseInt throw.
		int text_size = Integer.parseInt(sp.getString("catalog_num_text", "4"));
		if (text_size < 4){
			text_size = 4;
		}
		else if(text_size > 15){
			text_size = 15;
		}
		String thread_number = sp.getString("number_of_catalog_thread", "14x6");
		
		Spinner spi = (Spinner) findViewById(R.id.sort_type_spinner);
		
		// The selected row id is the sort number: 0 gives "futaba.php?mode=cat", and 3 gives
		// "futaba.php?mode=cat&sort=3".
		int sort_type = (int)spi.getSelectedItemId();
		
		String read_url;
		
		if(sort_type == 0){
			read_url = base_url + "futaba.php?mode=cat";
		}
		else{
			read_url = base_url + "futaba.php?mode=cat&sort="+sort_type;
		}
		
	    ArrayList<ThreadData> pre_thre_list = new ArrayList<ThreadData>();
	    
	    StringBuffer sb = new StringBuffer();
	    
		try{
			HttpURLConnection http = (HttpURLConnection)new URL(read_url).openConnection();
			http.setRequestMethod("GET");
			// Only a connect timeout is set; reads wait as long as the connection allows.
			http.setConnectTimeout(5000);
			
			// With the defaults "14x6" and 4 the header becomes "cxyl=14x6x4; path=/b/".
			http.setRequestProperty("Cookie", "cxyl="+thread_number+"x"+ text_size + "; path=/b/");

			http.connect();
			
			InputStreamReader isr = new InputStreamReader(http.getInputStream(), "SJIS");
			BufferedReader br = new BufferedReader(isr);
			
			while(true){
				String line = br.readLine();
				if(line == null) break;
				// Lines are appended with no separator, so text split across lines is joined
				// directly.
				sb.append(line);
			}
			br.close();
			http.disconnect();
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		HTMLParser hp = new HTMLParser(sb.toString());
		
		String last_url = null;
        String last_img = null;
		String last_num = null;
        String last_title = null;
        
		// Tags act as a small state machine: a, img, font and small remember their latest values,
		// and /font turns the remembered values into an entry.
		while(hp.hasNext()){
			Tag tag = hp.next();
			
			if(tag.checkName("a")){
				last_url = tag.returnAttribute();
			}
			else if(tag.checkName("img")){
				last_img = tag.returnAttribute();
			}
			else if(tag.checkName("font")){
				last_num = tag.returnText();
			}
			else if(tag.checkName("small")){
				last_title = tag.returnText();
			}
			else if(tag.checkName("/font")){
				try{
					// Keeps the text after the first "=" up to the first space and strips quotes.
					// For example, href='res/1.htm' x becomes res/1.htm. A value with no space is
					// used unchanged.
					if(last_url.indexOf(" ") != -1){
						last_url = last_url.substring(last_url.indexOf("=")+1,last_url.indexOf(" "));
						last_url = last_url.replaceAll("'", "");
						last_url = last_url.replaceAll("\"", "");
					}

					if(last_img != null){
						last_img = last_img.substring(last_img.indexOf("=")+1,last_img.indexOf(" "));
						last_img = last_img.replaceAll("'", "");
						last_img = last_img.replaceAll("\"", "");
					}
					
					Iterator<watch_keeper> ite = watch_item.iterator();

					String title_text = last_title;
					
					// A missing title becomes "", and every entry is then matched against the
					// watch words.
					if(last_title == null){
						last_title = title_text = "";
					}
					
					boolean result = false;
					

					// Stops at the first word that matches. An empty word matches any title,
					// because indexOf("") is 0.
					while(ite.hasNext()){
						watch_keeper keep = ite.next();
						
						if(keep.match_case){
							if(title_text.indexOf(keep.word) != -1){
								result = true;
								break;
							}
						}
						else{
							if(title_text.toLowerCase().indexOf(keep.word.toLowerCase()) != -1){
								result = true;
								break;
							}
						}
						
					}
					
					// The "&amp;" replacement runs after "&lt;" and "&gt;", so "&amp;lt;" becomes
					// the literal text "&lt;" rather than "<". Moving it earlier would turn
					// escaped entities into real characters.
					pre_thre_list.add(new ThreadData(last_title	.replaceAll("&gt;", ">")
																.replaceAll("&#44;", ",")
																.replaceAll("<br>", "\n")
																.replaceAll("&lt;", "<")
																.replaceAll("&amp;", "&")
																.replaceAll("&quot;", "\"")
																.replaceAll("&#039;", "'")
																,last_num,base_url + last_url,last_img,result,ITA_NAME));
					
				 	// Link, image and title are reset after each entry, but last_num carries over
				 	// to the next one.
				 	last_img = null;
		    		last_url = null;
		    		last_title = null;
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		return pre_thre_list;
	}
	
	/**
	 * Clamps the column preference for the current orientation to 3..30, applies it to the grid
	 * and records it in last_numColumn. It returns the cell width: the screen width minus a
	 * 15·density gap per column, divided by the column count.
	 */
	private int getCatalogOneWidth(){
		int result = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int ho_num;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			ho_num = Integer.parseInt(sp.getString("catalog_horizontal_num_yoko", "7"));
			
			if(ho_num <= 3){
				ho_num = 3;
			}
			else if(ho_num > 30){
				ho_num = 30;
			}
			
			GridView gv = (GridView) findViewById(R.id.catalog_catalog_gridview);
			gv.setNumColumns(ho_num);
			
			last_numColumn = ho_num;
		}
		else{
			ho_num = Integer.parseInt(sp.getString("catalog_horizontal_num_tate", "5"));
			
			if(ho_num <= 3){
				ho_num = 3;
			}
			else if(ho_num > 30){
				ho_num = 30;
			}
			
			GridView gv = (GridView) findViewById(R.id.catalog_catalog_gridview);
			gv.setNumColumns(ho_num);
			
			last_numColumn = ho_num;
		}
		
		// Example: width 480, density 1.5 and 5 columns give (480 − 5·22.5)/5 = 73.5, truncated to
		// 73.
		result = (int)(( MAX_SCREEN_WIDTH - (ho_num) * (15.0 * DENSITY) ) / (ho_num));
		
		return result;
	}
	
	/**
	 * Volume keys move the selection one row up or down on key down. On key up, while a shift key
	 * is held, letters run shortcuts: C creates, F favorites, H history, P preferences, S search,
	 * U update, W watching.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			key.keyPressed(event);
			
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				GridView gv_u = (GridView) findViewById(R.id.catalog_catalog_gridview);
				// With no valid selection (for example -1), the step starts from the first visible
				// position. Example: selection 12 with 5 columns moves to 7 going up and to 17
				// going down.
				if(gv_u.getSelectedItemPosition() >=0 && gv_u.getSelectedItemPosition() < gv_u.getAdapter().getCount()){
					gv_u.setSelection(gv_u.getSelectedItemPosition()-last_numColumn);
				}
				else{
					gv_u.setSelection(gv_u.getFirstVisiblePosition()-last_numColumn);
				}
				// Returning true consumes the volume key, so it scrolls the grid instead of
				// reaching the default handling.
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				GridView gv_d = (GridView) findViewById(R.id.catalog_catalog_gridview);
				if(gv_d.getSelectedItemPosition() >=0 && gv_d.getSelectedItemPosition() < gv_d.getAdapter().getCount()){
					gv_d.setSelection(gv_d.getSelectedItemPosition()+last_numColumn);
				}
				else{
					gv_d.setSelection(gv_d.getFirstVisiblePosition()+last_numColumn);
				}
				return true;

			}

		}
		else if(event.getAction() == KeyEvent.ACTION_UP){
			key.keyReleased(event);
			
			// Without shift held, key up goes straight to the default dispatch.
			if(!key.isPressing(KeyEvent.KEYCODE_SHIFT_LEFT) && !key.isPressing(KeyEvent.KEYCODE_SHIFT_RIGHT)){
				return super.dispatchKeyEvent(event);
			}
			
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_C:
				clickCreateThread();
				break;
			case KeyEvent.KEYCODE_F:
				clickFav();
				break;
			case KeyEvent.KEYCODE_H:
				clickHistory();
				break;
			case KeyEvent.KEYCODE_P:
				Intent intent = new Intent(getApplicationContext(), MyPreferenceActivity.class);
				startActivityForResult(intent,OPEN_PREFERENCE_ACTIVITY);
				break;
			case KeyEvent.KEYCODE_S:
				openSearchDialog();
				break;
			case KeyEvent.KEYCODE_U:
				clickUpdate();
				break;
			case KeyEvent.KEYCODE_W:
				openWatchingThreadDialog();
				break;
			}
		}
		
		// After a shortcut runs, the event still reaches the default dispatch.
		return super.dispatchKeyEvent(event);
	}

	
	/**
	 * Filters the last loaded thre_list by a case-insensitive substring of the title and lists the
	 * matches. An empty word matches every entry, and before the first load the list is empty.
	 */
	private void openSearchDialog(){
    	final Dialog searchDialog = new Dialog(this);
		
    	searchDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	searchDialog.setContentView(R.layout.search_thread_dialog_layout);
		searchDialog.setTitle("スレッドを検索します");

		View search = searchDialog.findViewById(R.id.search_thread_button);
		
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//キーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				TextView tv = (TextView)searchDialog.findViewById(R.id.search_word);
				String searchWord = tv.getText().toString();
				
				ArrayList<ThreadData> result = new ArrayList<ThreadData>();
				int i;
				// Checking for null guards the search before thre_list is assigned, or after a
				// failed load has set it to null.
				for(i=0;thre_list != null && i < thre_list.size();i++){
					ThreadData td = thre_list.get(i);
					if(td.getTitle().toLowerCase().contains(searchWord.toLowerCase())){
						result.add(td);
					}
				}
				
				ListView lv = (ListView) searchDialog.findViewById(R.id.search_result);
				lv.setScrollingCacheEnabled(false);
				
		        // Each search builds a fresh adapter, so earlier results are replaced rather than
		        // appended.
		        SearchThreadAdapter wla = new SearchThreadAdapter(getApplicationContext(), R.layout.search_row, new ArrayList<ThreadData>());
		        for(i=0;i<result.size();i++){
		        	wla.add(result.get(i));
		        }
		        lv.setAdapter(wla);
				
				lv.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    		searchDialog.dismiss();
			        	ThreadData td = (ThreadData) parent.getItemAtPosition(position);
			        	openThreadUrl(td.getTitle(),td.getResNum(),td.getThreadUrl(),td.getThreadId(),td.getThumbUrl());
			        }
			    });
			}
		});
		
		// The dialog resizes when the soft keyboard opens, so the result list stays reachable.
		searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		searchDialog.show();
	}

	/**
	 * default_sort_type maps "first" and "none" to "st0"; otherwise the "st" prefix is stripped,
	 * so "st2" selects position 2. A value that leaves non-digits makes parseInt throw.
	 */
	private void setSortSpinner(){
		String start_sortType = PreferenceManager.getDefaultSharedPreferences(this).getString("default_sort_type","none");
		if(start_sortType.equals("first") || start_sortType.equals("none")){
	    	start_sortType = "st0";
	    }    
		
		int sortType = Integer.parseInt(start_sortType.replaceAll("st",""));
		
		Spinner spi = (Spinner) findViewById(R.id.sort_type_spinner);
		spi.setSelection(sortType);
		
		spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			// Every selection, including the first one reported after layout, requests a load of
			// the current board.
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				updateCatalog(CatalogValueKeeper.nowReadUrl);
			}

			public void onNothingSelected(AdapterView<?> parent) {				
			}});
	
	}
	
	/**
	 * Reapplies the orientation preference on every return, so a change made in preferences takes
	 * effect here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		controlDisplay();
		
    	if(requestCode == OPEN_PREFERENCE_ACTIVITY){
    		checkGoToThreadButton();
    	}
    	else if(requestCode == OPEN_THREAD_ACTIVITY){
    		checkLikeTabs();
    	}
    	else if(requestCode == CREATE_THREAD_ACTIVITY && resultCode == RESULT_OK){
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String str = pref.getString("creat_thread_info", null);
			boolean isAutoOpen = pref.getBoolean("auto_open_create_thread", true);

			// Auto-open runs only when the create-thread screen left its info text and
			// auto_open_create_thread is on; missing markers make substring throw into the catch.
			if(str != null && isAutoOpen){
    			try{
        			//作成されたスレッドの番号を取り出す
        			str = str.substring(str.lastIndexOf("スレッド")+5, str.lastIndexOf("\nに切り替えます"));
        			
        			// The thread number is the text from five characters after the last "スレッド"
        			// (the four-character word plus one more) up to the last "\nに切り替えます". For
        			// "…スレッドX123\nに切り替えます" it gives "123" and the URL base + "res/123.htm".
        			String url = CatalogValueKeeper.nowReadUrl + "res/" + str + ".htm";
        			
        			SharedPreferences.Editor e = pref.edit();
        			// Clearing the info text keeps the same thread from being auto-opened on a
        			// later return.
        			e.putString("creat_thread_info", null);
        			e.commit();
        			
        			Intent intent = new Intent(this,ThreadActivity.class);
    				intent.putExtra("CREATED_THREAD_URL", url);
    				// Returning from this thread also runs checkLikeTabs.
    				startActivityForResult(intent,OPEN_THREAD_ACTIVITY);
    			}
    			catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}

    }
	
	/**
	 * Always hides the go-to-thread button; the preferences lookup has no effect on the outcome.
	 */
	private void checkGoToThreadButton(){
    	ImageButton ib = (ImageButton)findViewById(R.id.catalog_goto_thread);
    	PreferenceManager.getDefaultSharedPreferences(this);
    	ib.setVisibility(View.GONE);
	}
	
	/**
	 * "flex" leaves orientation free, "tate" fixes portrait and "yoko" fixes landscape. Any other
	 * value leaves the requested orientation unchanged.
	 */
	private void controlDisplay(){
		String str = PreferenceManager	.getDefaultSharedPreferences(this)
										.getString("tate_yoko","flex");

		if(str.equals("flex")){
			controlOrientationFix(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,false);
		}
		else if(str.equals("tate")){
			controlOrientationFix(Configuration.ORIENTATION_PORTRAIT,true);
		}
		else if(str.equals("yoko")){
			controlOrientationFix(Configuration.ORIENTATION_LANDSCAPE,true);
		}
		
	}
	
	/**
	 * When fixOrient is true, num is a Configuration orientation constant, and anything other than
	 * landscape is treated as portrait.
	 */
	private void controlOrientationFix(int num,boolean fixOrient){
		if(fixOrient){
			if(num == Configuration.ORIENTATION_LANDSCAPE){
				this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else{
				this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else{
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is cleared and rebuilt each time it is prepared, so items are never added
		// twice.
		menu.clear();

		menu.add(0, CREATE_THREAD_ID, 0, "スレを立てる").setIcon(R.drawable.ic_menu_upload);
		menu.add(0, UPDATE_ID, 1, "更新").setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, SEARCH_ID, 2, "検索").setIcon(R.drawable.ic_menu_search);
		menu.add(0, HISTORY_ID, 3, "履歴").setIcon(R.drawable.ic_menu_recent_history);
		menu.add(0, FAV_ITA_ID, 4,"お気に入り板").setIcon(R.drawable.ic_menu_star);
		menu.add(0, PREFERENCE_ID, 5, "設定").setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, OPEN_CATALOG_ON_BROWSER_ID, 6, "ブラウザで板を開く").setIcon(R.drawable.ic_menu_agenda);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		
		switch(item.getItemId()){
		case CREATE_THREAD_ID:
			clickCreateThread();
			b = true;
			break;
		case UPDATE_ID:
			updateCatalog(CatalogValueKeeper.nowReadUrl);
			b = true;
			break;
		
		case SEARCH_ID:
			openSearchDialog();
			b = true;
			break;
		
		case HISTORY_ID:
			clickHistory();
			b = true;
			break;
		case FAV_ITA_ID:
			clickFav();
    		b = true;
    		break;
		case OPEN_CATALOG_ON_BROWSER_ID:
			// Opens the board URL itself, not the catalog query, in whatever app handles
			// ACTION_VIEW.
			Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(CatalogValueKeeper.nowReadUrl));
			startActivity(bi);
			b = true;
			break;
			
		case PREFERENCE_ID:
			Intent intent = new Intent(getApplicationContext(), MyPreferenceActivity.class);
			startActivityForResult(intent,OPEN_PREFERENCE_ACTIVITY);
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

}
