/*
 * Shows the replies of one thread in a list and keeps a row of tab views for every thread whose
 * TemporalThreadData row has onTab above zero. At start it either sends an incoming URL through
 * openUrl or restores the last thread from the "thread" preferences. It then loads replies from
 * the TemporalResData table (openThread) or from the network (openThreadUrl, which stores them
 * through savingThreadDataToDB). Worker threads do the database and network work and hand results
 * back through the shared handler. The fields THREAD_ID, THREAD_URL, ITA_URL, ITA_NAME and
 * THREAD_TITLE name the current thread and are read by nearly every method, so they must be set
 * before any load, update, write or save. Each tab's focus state lives in a hidden TextView
 * holding "1" or "0".
 */
package jp.cyroto.mayviewerlite.free.thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.MyPreferenceActivity;
import jp.cyroto.mayviewerlite.free.postdata.DeleteResUtil;
import jp.cyroto.mayviewerlite.free.postdata.WritingResActivity;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.KeyInput;
import jp.cyroto.mayviewerlite.free.support.utils.AddAdMobView;
import jp.cyroto.mayviewerlite.free.support.utils.AnotherSupportUtil;
import jp.cyroto.mayviewerlite.free.support.utils.HttpUtil;
import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;
import jp.cyroto.mayviewerlite.free.thread.util.ThreadUtil;

public class ThreadActivity extends Activity {

	/**
	 * Menu item ids are matched in onOptionsItemSelected, while OPEN_PREFERENCE_ACTIVITY and
	 * WRITING_THREAD_ACTIVITY are request codes matched in onActivityResult. Because the two
	 * groups are compared in different places, a shared value (2 for CLOSE_ID and the preference
	 * request, 1 for UPDATE_ID and the writing request) never collides.
	 */
	private static final int OPEN_THREAD_ON_BROWSER = 9;
	private static final int OPEN_PREFERENCE_ACTIVITY = 2;
	private static final int ONLY_IMAGE_ID = 6;
	private static final int PREFERENCE_ID = 5;
	private static final int VIEW_DELETED_RES = 7;
	private static final int NOT_VIEW_DELETED_RES = 8;
	private static final int CLOSE_ID = 2;
	private static final int WRITE_ID = 4;
	private static final int SAVE_ID = 3;
	private static final int UPDATE_ID = 1;
	private static final int WRITING_THREAD_ACTIVITY = 1;
	/**
	 * Created with the activity on the main thread, so every Runnable that worker threads post
	 * here runs on the UI thread. All toasts, adapter changes and view updates from background
	 * work go through it.
	 */
	private final Handler handler = new Handler();
	
	// DB関連
	SQLiteDatabase db;
	DatabaseHelper helper;
	
	boolean FREE_LIMITED = true;
	
	/**
	 * Read only once in onCreate from "amount_of_slide". downSlide compares it with "1res",
	 * "2res", "3res" and "1win", so a changed setting applies only after the activity is created
	 * again.
	 */
	String amountOfSride;
	
	/**
	 * Maps a Configuration orientation constant to {width, height}. onCreate fills both keys by
	 * swapping the display sides, so the landscape width equals the portrait height and
	 * getWindowWidth stays right after a rotation without measuring again.
	 */
	HashMap<Integer, Integer[]> WINDOW_SIZES;
	
	/**
	 * Identity of the thread shown now. These fields are filled from preferences in onCreate, from
	 * the database in updateThreadData, or from a parsed link in openUrl, and they are read by
	 * loading, updating, writing, saving and position saving.
	 */
	private int THREAD_ID;
	private String ITA_URL,ITA_NAME,THREAD_TITLE,THREAD_URL;
	SharedPreferences defaultPref;
	SharedPreferences threadPref;
	
	/**
	 * True while updateThread has a refresh running. updateThread does nothing while it is set,
	 * and every finishing path clears it, so at most one refresh runs at a time.
	 */
	boolean update_stop;
	
	// スレッドを開く系メソッドで使用
	ProgressDialog p_dialog;
	
	/**
	 * Extra last row of the list showing the thread number, reply count and delete time. Because
	 * it is a footer, the ListView wraps the real adapter, and the wrapped count includes this
	 * row.
	 */
	View footer_view;
	
	LayoutInflater INFLATER;
	
	
	/**
	 * Holds one inflated tab per open thread. Each child keeps its thread id as text in
	 * thread_tab_keep_thread_id and its focus flag ("1" focused, "0" not) in thread_tab_keep_tv,
	 * and the code finds the open thread by scanning for "1".
	 */
	LinearLayout LIKE_TAB_LL;
	

    /**
     * Folder name read from resources. It is used as the external-storage subfolder for saved
     * threads and is passed to the adapter and the image dialog.
     */
    private String MAIN_FOLDER_NAME;
	
	static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    /**
     * Simulates a drag on the list by feeding it synthetic MotionEvents, one per message, and
     * chaining the next message from inside handleMessage.
     */
    Handler scrollHandler;
    
    /**
     * Scaled density from the display metrics, handed to ThreadAdapter for sizing.
     */
    float DENSITY;
    
    /**
     * Whether deleted replies are shown. It is restored from "lastViewingDeletedRes" in onCreate,
     * saved by changeDeletedRes, and passed to every new adapter.
     */
    boolean isViewingDeletedRes = true;
    
    /**
     * Tracks which keys are held so dispatchKeyEvent can tell when Shift is down for the keyboard
     * shortcuts.
     */
    KeyInput key = new KeyInput();
    
    
    Thread threadForUpdate;
    
    /**
     * Makes checkTitleIsNone act only once per opened link. openUrl sets it back to false for each
     * new thread.
     */
    boolean read_checkTitleIsNoen = false;
    
    /**
     * Kept as a field because the long-press repeat in downSlide polls its isPressed state.
     */
    ImageButton downButton;
    
    /**
     * Reflective handle to a static setFullScreenMode(boolean). It stays null when the
     * "is01_full_screen" setting is off or the lookup fails, and onResume then catches the
     * resulting exception.
     */
    Method setFullScreenMode;

    /**
     * The setup order matters. The database and preferences come first because checkUseTab,
     * controlDisplay and changeDivider read them. The footer is inflated before changeDivider
     * colours it and before it is attached to the list. WINDOW_SIZES is filled before any tab is
     * centred or the scroll handler runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // The helper is given the app version code so DatabaseHelper can build or upgrade its
        // schema for it, and every query in this class uses the db it returns.
        helper = new DatabaseHelper(this, VersionCodeGetter.getVersionCode(this));
        db = helper.getReadableDatabase();
        
        threadPref = this.getSharedPreferences("thread", Context.MODE_PRIVATE);
		defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
        
		// The no-title feature must be requested before setContentView, because Android rejects
		// window feature requests made after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.thread_layout);

		LinearLayout ad_ll = (LinearLayout) findViewById(R.id.thread_layout_main_ll);
		AddAdMobView.addView(this, ad_ll, true);
		
		// for IS01 ===============================================
		if(defaultPref.getBoolean("is01_full_screen", false)) {
			try {
				// Looks up a vendor class by name. On devices without it, Class.forName throws,
				// the failure is only logged, and setFullScreenMode stays null.
				Class sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
		        Class[] paramstype = new Class[1];
		        paramstype[0] = boolean.class;
		        setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramstype);
		    
			} catch (Exception e) {
				Log.d("is01fullscreen", "failed" + e.getMessage() + ":" +e.getClass().toString());
			}
		}
		// for IS01 ===============================================
        
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LIKE_TAB_LL = (LinearLayout)findViewById(R.id.thread_tab_ll);
        
		INFLATER = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        // for Footer=================
        footer_view = INFLATER.inflate(R.layout.thread_listview_footer, null);
        
        isViewingDeletedRes = threadPref.getBoolean("lastViewingDeletedRes", true);
        
        // checkUseTab hides the tab bar, controlDisplay applies the orientation setting, and
        // changeDivider applies the divider and colour scheme, all before any thread is loaded.
        checkUseTab();
        controlDisplay();
        changeDivider();
        
        amountOfSride = defaultPref.getString("amount_of_slide", "1res");
        final ListView mainList = (ListView)findViewById(R.id.thread_list);
        scrollHandler = new Handler() {
        	
        	private float count;
			private float y;
        	private float x = 0;
        	private long down;
        	private float hiku_y = 0;
        	private int next_position;

			// Message what is ACTION_DOWN to start a drag, ACTION_MOVE for each step, and
			// ACTION_UP to end it. Each message dispatches one touch event at (0, y) and usually
			// queues the next step.
			@Override
        	public void handleMessage(Message msg){
        		int next = -1;
        		// Starts at the bottom of the portrait height with a step of 2. The target is the
        		// last visible row, or the row after the first when only one row is visible.
        		if(msg.what == MotionEvent.ACTION_DOWN){
        			down = SystemClock.uptimeMillis();
        			y = WINDOW_SIZES.get(Configuration.ORIENTATION_PORTRAIT)[1];
        			hiku_y = 2;
        			int first = mainList.getFirstVisiblePosition();
        			next_position = mainList.getLastVisiblePosition();
        			if(first == next_position) next_position++;
        			count = 0;
        			next = MotionEvent.ACTION_MOVE;
        		}
        		// The step doubles every move. With an 800 px height, y goes 798, 794, 786, 770,
        		// 738, 674, 546, 290, so the eighth move makes count 8. A height under 510 px
        		// drives y below zero first, and the chain then ends with ACTION_UP.
        		if(msg.what == MotionEvent.ACTION_MOVE){
            		Log.e("now:"+y, "---> "+y+" - "+hiku_y+" = "+(y-hiku_y));
            		y -= hiku_y;
            		hiku_y *= 2;
            		count++;
        			if(y >= 0){
        				next = MotionEvent.ACTION_MOVE;
        			}else{
        				next = MotionEvent.ACTION_UP;
        			}
        		}
        		
        		// After more than seven moves, or once the list has scrolled past the target, the
        		// drag is dropped and the list jumps straight to the target row with setSelection.
        		// No further message is sent after that.
        		if(count > 7 || mainList.getFirstVisiblePosition() > next_position){
    				mainList.setSelection(next_position);
    			}else{
    				MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), msg.what, x, y, 0);
                	mainList.dispatchTouchEvent(ev);
                	// An ACTION_UP message leaves next at -1, so the up event is dispatched and
                	// the chain stops.
                	if(next != -1){
                		sendEmptyMessage(next);
                	}
    			}
        	}
        };
		
        MAIN_FOLDER_NAME = getString(R.string.folder_name);
        
        
        Display disp;
        WindowManager wm;
    	wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        disp = wm.getDefaultDisplay();
        
        WINDOW_SIZES = new HashMap<Integer, Integer[]>();
        
        DisplayMetrics dm = new DisplayMetrics();
		WindowManager wmanager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        wmanager.getDefaultDisplay().getMetrics(dm);
        
        DENSITY = dm.scaledDensity;
        
        
    	Configuration config = getResources().getConfiguration();
    	if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	// Both orientations are stored whatever the current one is. For example, a portrait
	    	// 480×800 display gives portrait {480, 800} and landscape {800, 480}. Only the
	    	// portrait and landscape cases fill the map.
	    	WINDOW_SIZES.put(Configuration.ORIENTATION_LANDSCAPE, new Integer[]{disp.getWidth(), disp.getHeight()});
	    	WINDOW_SIZES.put(Configuration.ORIENTATION_PORTRAIT, new Integer[]{disp.getHeight(), disp.getWidth()});
    	}else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
    		WINDOW_SIZES.put(Configuration.ORIENTATION_PORTRAIT, new Integer[]{disp.getWidth(), disp.getHeight()});
        	WINDOW_SIZES.put(Configuration.ORIENTATION_LANDSCAPE, new Integer[]{disp.getHeight(), disp.getWidth()});
    	}

		
    	final ListView mainLv = (ListView)findViewById(R.id.thread_list);
		// Adding the footer makes the ListView wrap any adapter set later in a WrapperListAdapter,
		// which is why the adapter is unwrapped before use here and in getListViewAdapter and
		// changeDeletedRes.
		mainLv.addFooterView(footer_view);
		mainLv.setNextFocusDownId(R.id.thread_down_image);
		mainLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
				ThreadAdapter adapter;
				// The wrapped adapter is a ThreadAdapter whose count excludes the footer.
				// Unwrapping gives access to the reply data.
				if(parent.getAdapter() instanceof WrapperListAdapter){
					adapter = (ThreadAdapter) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter();
				}else{
					adapter = (ThreadAdapter) parent.getAdapter();
				}
				
				// Only the footer row has a position equal to the reply count. With 10 replies,
				// positions 0–9 open the reply dialog and position 10, the footer, is ignored.
				if(position != adapter.getCount()){
					final ResData rd = adapter.getItem(position);
					openClickItemWindow(rd, position);
				}
			}
		});
		
		((ImageButton)findViewById(R.id.thread_update_image)).setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    		updateThread();
		    }
		});
		
		((ImageButton)findViewById(R.id.thread_write_image)).setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	writeRes();
		    }
		});
		
		downButton = (ImageButton)findViewById(R.id.thread_down_image);
		// A short press moves down by the amount set in "amount_of_slide". A long press keeps
		// moving until the button is released.
		downButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	downSlide(false);
		    }
		});
		downButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				downSlide(true);
				// Returning true consumes the long press, so the short-press handler does not also
				// fire when the finger lifts.
				return true;
			}
		});
		
		((ImageButton)findViewById(R.id.thread_all_tab_delete)).setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	allTabDelete();
		    }
		});
		
		((ImageView)findViewById(R.id.thread_slide_left)).setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	((HorizontalScrollView) findViewById(R.id.thread_horizontal_sv)).smoothScrollBy(-150, 0);
		    }
		});
		((ImageView)findViewById(R.id.thread_slide_right)).setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	((HorizontalScrollView) findViewById(R.id.thread_horizontal_sv)).smoothScrollBy(150, 0);
		    }
		});
		
        // A thread link can come from the intent's data or, when data is absent, from the
        // "CREATED_THREAD_URL" extra.
        final Intent intent = getIntent();
        
        String scheme = null;
        String data = null;
        
        if(intent != null){
	        scheme = intent.getScheme();
        	data = intent.getDataString();
        	
        	if(data == null){
        		data = intent.getStringExtra("CREATED_THREAD_URL");
        	}

        }
        
        // Any scheme or data sends the start through openUrl. Otherwise the activity restores the
        // thread saved in the "thread" preferences.
        if(scheme != null || data != null){
        	processForComingFromImplicitly(scheme, data);
        	
        }else{
            ITA_NAME = threadPref.getString("ITA_NAME", null);
            ITA_URL = threadPref.getString("ITA_URL", null);
            THREAD_TITLE = threadPref.getString("THREAD_TITLE", null);
            THREAD_URL = threadPref.getString("THREAD_URL", null);
            THREAD_ID = threadPref.getInt("THREAD_ID", -1);
            String RES_NUM = threadPref.getString("RES_NUM", null);
            String thumb_url = threadPref.getString("THUMB_URL", null);
            
    		// A null board name means no thread was saved, for instance after the last tab was
    		// closed. In that case only the tab row is rebuilt from the database, with no tab
    		// focused and nothing loaded.
    		if(ITA_NAME == null){
    			int next_onTab = setLikeTabs();
    			
    		}else{
                // The saved thread is already cached. Its tab is rebuilt focused, and
                // openThread(…, true) shows the cached replies and then refreshes from the server.
                if(checkExistHistory(THREAD_ID)){
                    int tab_position = setLikeTabs(THREAD_ID);
                    
                    // The thread has history rows but no tab, which is the state onDestroy leaves
                    // through deleteTab. A focused tab is added and given the next tab order. With
                    // no tabs, getMaxOnTab returns 1, so the new tab gets 2.
                    if(tab_position == -1){
                    	addLikeTab(LIKE_TAB_LL, INFLATER, THREAD_TITLE, THREAD_ID, true);
                    	int next_onTab = getMaxOnTab();
                    	next_onTab++;
        				ContentValues cv = new ContentValues();
        				cv.put("onTab", next_onTab);
        				db.update("TemporalThreadData", cv, "threadId="+THREAD_ID, null);
                    }
                    
	                p_dialog = new ProgressDialog(this);
	    	    	p_dialog.setIndeterminate(true);
	    	    	p_dialog.setMessage("スレッドを履歴データから読み込み中");
	    			p_dialog.show();

	                openThread(THREAD_ID, true);
                }else{
                    // The saved thread is not cached, so it must be downloaded. setLikeTabs
                    // returns the highest onTab present (0 when there are no tabs), and one more
                    // is the order openThreadUrl stores for the new tab.
                    int next_onTab = setLikeTabs();
                    next_onTab++;
                    
	                p_dialog = new ProgressDialog(this);
	    	    	p_dialog.setIndeterminate(true);
	    	    	p_dialog.setMessage("スレッドを読み込み中");
	    			p_dialog.show();
	    			
	    			openThreadUrl(next_onTab, thumb_url);
	    			((ListView) findViewById(R.id.thread_list)).requestFocus();
        	    }
    		}
    			
            // Starts icon loading for every tab now in LIKE_TAB_LL, including any added just
            // above.
            this.likeTabAfterReadingIcons(LIKE_TAB_LL, thumb_url);
        }
	}

	/**
	 * 他のアプリからいきなりこのアプリを起動された時用の処理
	 */
	private void processForComingFromImplicitly(String scheme, String data){
        // The scheme is not used. The whole data string goes to openUrl, which decides between
        // opening it in this screen and handing it to another app.
        openUrl(data);
	}
	
    /**
     * The worker thread only posts back to the handler, so the loop over tabs runs on the UI
     * thread. Each tab starts a TabIconGetTask with "<thread id>.jpg" and the same thumb_url. A
     * tab whose views are missing is skipped so the others still get icons.
     */
    private void likeTabAfterReadingIcons(final LinearLayout ll, final String thumb_url){
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	ThreadActivity.this.handler.post(new Runnable() {
		        	@Override
					public void run() {
		        		for (int i = 0; i < ll.getChildCount(); i++) {
		        			
		        			try {
								View view = ll.getChildAt(i);
								final TextView tv = (TextView) view.findViewById(R.id.thread_tab_keep_thread_id);
								final Button bt = (Button) view.findViewById(R.id.thread_tab_left_button);
								
								TabIconGetTask task = new TabIconGetTask(bt, getResources().getDimension(R.dimen.tab_icon_size));
								task.execute(new String[]{tv.getText()+".jpg", thumb_url});
								
							} catch (Exception e) {
								continue;
							}
		        		}
					}
				
	    		});
			}
		}).start();
    }
	
	/**
	 * LIKE_TAB_LLを表示するか表示しないかのメソッド。現在は常に非表示にする。
	 */
    private void checkUseTab(){
    	boolean flag = defaultPref.getBoolean("use_like_tab_system", true);
    	((RelativeLayout)findViewById(R.id.thread_tab_relativelayout)).setVisibility(View.GONE);
    }
    
    
    /**
     * Adds one tab for each TemporalThreadData row with onTab above zero, in ascending onTab
     * order, and focuses the tab whose id equals thread_id. It returns that tab's index, or -1
     * when no such row has a tab.
     */
    private int setLikeTabs(final int thread_id){
    	
    	int tab_pos = -1;
    	
    	Cursor tab_c = db.query("TemporalThreadData",
				new String[] { "title", "threadId", "onTab" }, "onTab > 0",
				null, null, null, "onTab", null);
		// On an empty result moveToFirst returns false, but getCount is 0 as well, so the loop
		// never reads the cursor.
		tab_c.moveToFirst();
		
		for(int i = 0;i < tab_c.getCount(); i++){
			if(tab_c.getInt(1) == thread_id){
				tab_pos = i;
				addLikeTab(LIKE_TAB_LL, INFLATER, tab_c.getString(0)+"", tab_c.getInt(1), true);
			}else{
				addLikeTab(LIKE_TAB_LL, INFLATER, tab_c.getString(0)+"", tab_c.getInt(1), false);
			}
			tab_c.moveToNext();
		}
		
		try{
			tab_c.close();
		}catch(Exception e){
			
		}
		return tab_pos;
    }
	
    /**
     * Adds every tab unfocused and returns the onTab of the last row. Because rows are sorted
     * ascending, that is the highest order. For example, orders 2, 3 and 5 return 5, and no rows
     * return 0.
     */
    private int setLikeTabs(){
    	
    	int max_onTab = 0;
    	
    	Cursor tab_c = db.query("TemporalThreadData",
				new String[] { "title", "threadId", "onTab" }, "onTab > 0",
				null, null, null, "onTab", null);
		tab_c.moveToFirst();
		
		for(int i = 0;i < tab_c.getCount(); i++){
			addLikeTab(LIKE_TAB_LL, INFLATER, tab_c.getString(0)+"", tab_c.getInt(1), false);
			max_onTab = tab_c.getInt(2);
			tab_c.moveToNext();
		}
		
		try{
			tab_c.close();
		}catch(Exception e){
			
		}
		return max_onTab;
    }
	
	/**
	 * Looks up the width for the orientation in effect at the time of the call, so tab centring
	 * stays right after a rotation.
	 */
	private int getWindowWidth(){
		Configuration config = getResources().getConfiguration();
    	return WINDOW_SIZES.get(config.orientation)[0];
    }
	
	/**
	 * タイトルに「-----」と表示されていたら先頭レスの内容から設定する
	 */
	private void checkTitleIsNone(String title){
		
		if(!read_checkTitleIsNoen){
			
			read_checkTitleIsNoen = true;
			
    		if(title.equals("-----")){
    			
    			try {
					ListView lv = (ListView) findViewById(R.id.thread_list);
					ResData rd = (ResData) lv.getAdapter().getItem(0);
					String text = rd.getText();
					int length = text.length();
					if(length < 4){
						THREAD_TITLE = (rd.getText().substring(0, length));
					}else{
						THREAD_TITLE = (rd.getText().substring(0, 4));
					}
					
					ContentValues cv = new ContentValues();
					cv.put("title", THREAD_TITLE);
					db.update("TemporalThreadData", cv, "threadId="+THREAD_ID, null);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
		}
	}
    
    @Override
    protected void onStart() {
    	Log.d("onStart()", "---now");
    	super.onStart();
    }
    
    @Override
	public void onResume(){
    	super.onResume();
        Log.d("onResume()", "---now");
    	
    	try {
			// Called with a null receiver because the target is static, and it runs on every
			// resume to reapply full screen. When the lookup failed, the field is null, and the
			// exception is caught and logged.
			setFullScreenMode.invoke(null, true);
		} catch (Exception e) {
			Log.d("is01fullscreen","failed");
		}
    		
	}
    
    @Override
    protected void onPause() {
    	Log.d("onPause()", "---now");
    	super.onPause();
    }
    
    @Override
    protected void onRestart() {
    	Log.d("onRestart()", "---now");
    	super.onRestart();
    }
    
    /**
     * Stores the first visible list index in readPosition for the current thread. openThread reads
     * it back to restore the scroll. It is called before switching tabs, following a link, opening
     * the browser, and in onDestroy.
     */
    private void saveReadingPosition(){

        try {
	    	int point = ((ListView) findViewById(R.id.thread_list)).getFirstVisiblePosition();
	    	
	        ContentValues cv = new ContentValues();
	        cv.put("readPosition", point);
	        db.update("TemporalThreadData", cv, "threadId="+THREAD_ID, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
   /**
    * Once confirmed, sets onTab to 0 on every thread row (a null where clause matches all rows),
    * so no tabs are rebuilt next time. It then finishes the activity. Reply data and history rows
    * stay.
    */
   private void allTabDelete(){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("開いている全てのタブを閉じます").setCancelable(false)
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ContentValues cv = new ContentValues();
				        cv.put("onTab", 0);
				        db.update("TemporalThreadData", cv, null, null);
				        
				        ThreadActivity.this.finish();
					}
				}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();
		
		// The fullscreen flag is set on the dialog's window before show so the dialog does not
		// bring the status bar back. The other dialogs in this class do the same.
		alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		alert.show();
    }
    
    @Override
	protected void onDestroy() {
    	Log.d("onDestory()", "---now");
		super.onDestroy();
		saveReadingPosition();
		
		boolean flag = defaultPref.getBoolean("use_like_tab_system", true);
		deleteTab(THREAD_ID, false, null);
		try{
			if(db.inTransaction()){
				Log.d("now Transaction", "--->so finish it");
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}finally{
			if(db != null){
				db.close();
			}
		}

	}
    
    /**
     * 指定したスレッドIDが履歴データベースに存在するのかをチェックするメソッド
     */
    private boolean checkExistHistory(final int thread_id){
    	boolean flag = false;
    	Cursor c = db.query("TemporalThreadData",
				new String[] { "threadId"}, "threadId="+thread_id,
				null, null, null, null, null);
		c.moveToFirst();

		if(c.getCount() == 0){
			c.close();
			flag = false;
		}else{
			c.close();
			flag = true;
		}
		return flag;
    }
    
    /**
     * スレッドを開く操作のメソッド
     */
    private void openThread(final int thread_id, final boolean update){
    	
    	((ImageButton)findViewById(R.id.thread_write_image)).setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.thread_update_image)).setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.thread_down_image)).setVisibility(View.VISIBLE);
    	
    	final int size = getResources().getDimensionPixelSize(R.dimen.history_thumbnail_size);
    	
		((TextView)footer_view.findViewById(R.id.for_last_res_thread_number)).setText("スレ番："+thread_id);
		
		
    	new Thread(new Runnable() {
			@Override
			public void run() {
				
				// The thread row supplies the delete time shown for the opening post, plus the
				// URLs and board name that are written back to preferences.
				Cursor c = db.query("TemporalThreadData",
						new String[] { "threadId", "deleteTime", "resCount", "title", "all_URL", "ita_URL", "ita_name" }, "threadId="+thread_id,
						null, null, null, null, null);
				c.moveToFirst();
				final String DELETE_TIME = c.getString(1);
				final String thread_title = c.getString(3);
				final int dbThreadId = c.getInt(0);
				final String ita_url = c.getString(5);
				final String ita_name = c.getString(6);
				final String thread_url = c.getString(4);
				c.close();
				
				// Sorting by resId makes list order match reply order. The opening post is index
				// 0.
				Cursor res_c = db.query("TemporalResData",
						new String[] {"author","title","comment","imgUrl","thumbnailUrl","date","email","ID","ResId","deleted", "thumbSize"}, "threadId = "+dbThreadId,
						null, null, null, "resId", null);
				res_c.moveToFirst();

				final ArrayList<ResData> res_list = new ArrayList<ResData>();
				for(int j = 0; j < res_c.getCount(); j++){
					// The opening post is built with the thread's delete time, while the other
					// replies get their deleted flag from column 9. The shown count is size − 1
					// because the opening post is not counted: 51 rows show "50レス".
					if(j == 0){
						res_list.add(new ResData(res_c.getString(0), res_c.getString(1), res_c.getString(2), res_c.getString(3), 
								res_c.getString(4), res_c.getString(5), res_c.getString(6), res_c.getString(7), res_c.getInt(8), DELETE_TIME, res_c.getString(10)));
					}else{
						res_list.add(new ResData(res_c.getString(0), res_c.getString(1), res_c.getString(2), res_c.getString(3), 
								res_c.getString(4), res_c.getString(5), res_c.getString(6), res_c.getString(7), res_c.getInt(8), res_c.getInt(9), res_c.getString(10)));
					}
					res_c.moveToNext();
				}
				res_c.close();
				
				SDcardUtil.readImageBySdCardBitmap("ForHistory/", dbThreadId+".jpg", size);
				
				Log.e("NUMBER----", "("+res_list.size()+")");
				
		    	handler.post(new Runnable() {
					public void run() {
						
						try {
							// Writing these keys makes the next onCreate reopen this thread from
							// history. RES_NUM is stored the same way the footer shows it.
							SharedPreferences.Editor e = getSharedPreferences("thread", Context.MODE_PRIVATE).edit();
			        		e.putString("THREAD_TITLE", thread_title);
			        		e.putString("THREAD_URL", thread_url);
			        		e.putString("ITA_NAME", ita_name);
			        		e.putString("ITA_URL", ita_url);
							e.putString("RES_NUM", (res_list.size()-1)+"");
			        		e.putInt("THREAD_ID", dbThreadId);
			        		e.putString("THUMB_URL", null);
			        		e.commit();
			        		
			        		((TextView) footer_view.findViewById(
									R.id.for_last_res_sum_res)).setText((res_list.size()-1)+"レス");
			        		
			        		((TextView) footer_view.findViewById(
									R.id.for_last_res_delete_time)).setText(DELETE_TIME);
									
							setAdapterToMainListView(res_list);
				    		((ListView) ThreadActivity.this.findViewById(R.id.thread_list)).requestFocus();
				    		
				    		// The saved readPosition is applied after setAdapter so setSelection
				    		// acts on the new list.
				    		Cursor c = db.query("TemporalThreadData",
									new String[] { "threadId", "readPosition" }, "threadId="+THREAD_ID,
									null, null, null, null, null);
							c.moveToFirst();
							int pos = c.getInt(1);
							c.close();
							((ListView) ThreadActivity.this.findViewById(R.id.thread_list)).setSelection(pos);
							
							// Only opening from start-up or a link passes true, which shows the
							// cache at once and then fetches new replies. Tab switches and
							// auto-opening a neighbour pass false.
							if(update){
								updateThread();
							}
							
							checkTitleIsNone(thread_title);
							
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
    	}).start();
		
	}
    
    /**
     * MainListViewに自作アダプターを追加する
     * @param list レスのデータが全て含まれたリスト
     */
    public void setAdapterToMainListView(ArrayList<ResData> list){
    	
    	String action_type = defaultPref.getString("thumbnail_action", "browsing");
    	
    	int type = 0;
    	
    	if(defaultPref.contains("thumbnail_position")){
    		// The stored value is "sp" followed by a digit, such as "sp2", which gives type 2.
    		// When the key is absent the type stays 0.
    		String str = defaultPref.getString("thumbnail_position", "sp0");
    		type = Integer.parseInt(str.replaceAll("sp", ""));
    	}
    	
    	boolean tadory_check = defaultPref.getBoolean("use_tadory_system", true);
		boolean idory_check = defaultPref.getBoolean("use_idory_system", true);
		
		int tadory_image_resource = -1;
		int idory_image_resource = -1;
		
		ListView lv = (ListView)findViewById(R.id.thread_list);
		
    	ThreadAdapter adapter = new ThreadAdapter(this, R.layout.res_row, list, THREAD_ID, type, 
    			MAIN_FOLDER_NAME, action_type, ITA_URL, helper, lv, WINDOW_SIZES, tadory_image_resource, idory_image_resource, DENSITY);
    	adapter.setViewingDeletedRes(isViewingDeletedRes);
    	lv.setAdapter(adapter);
    	
    	try{
    		p_dialog.dismiss();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * LikeTabのAddするメソッド
     * 
     * @param tab_ll
     *            このメソッドを実行するとR.layout.thread_tab_button_layoutのタブをこのLinerLayoutに追加する。
     * @param inflater
     *            LIKE TABを自動で生成するのに必要
     * @param tab_text
     *            タブに表示する文字列
     * @param thread_id
     *            左のButtonを押した時に開くスレッドのID
     * @param first
     *            このタブを一番先に開くかどうか
     * @return addされたButton（タイトル表示のためのボタン）
     */
    private Button addLikeTab(final LinearLayout tab_ll, LayoutInflater inflater, String tab_text, final int thread_id, boolean first){

		final View view = inflater.inflate(R.layout.thread_tab_button_layout, null);
    	final Button left = (Button) view.findViewById(R.id.thread_tab_left_button);
    	final ImageButton right = (ImageButton) view.findViewById(R.id.thread_tab_right_button);
		final TextView tv = (TextView) view.findViewById(R.id.thread_tab_keep_tv);
		final TextView id_tv = (TextView) view.findViewById(R.id.thread_tab_keep_thread_id);

		id_tv.setText(thread_id+"");
		if (first) {
			tv.setText("1");

			left.setBackgroundResource(R.drawable.focused_tab_button_left);
			right.setBackgroundResource(R.drawable.focused_tab_button_right);
		}else{
			tv.setText("0");
		}

		left.setText(tab_text);
		left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// A click on the already focused tab does nothing. Otherwise the outgoing thread's
				// scroll position is saved before the thread fields are replaced.
				if(((TextView) view.findViewById(
						R.id.thread_tab_keep_tv)).getText().toString().equals("0")){
					saveReadingPosition();

					left.setBackgroundResource(R.drawable.focused_tab_button_left);
					right.setBackgroundResource(R.drawable.focused_tab_button_right);

					// Unfocuses the previously focused tab, so only one tab holds "1" at a time.
					for (int i = 0; i < tab_ll.getChildCount(); i++) {
						View view = tab_ll.getChildAt(i);
						TextView tv = (TextView) view.findViewById(R.id.thread_tab_keep_tv);
						if (tv.getText().toString().equals("1")) {
							setNormalBackgroundToTabView(view);
							break;
						}
					}

					// This tv is the captured flag of the clicked tab; the loop's tv above is
					// local to the loop body.
					tv.setText("1");
					
					int length = left.getWidth() + right.getWidth();
					HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.thread_horizontal_sv);
					// Centres the tab: the scroll x is the tab's left minus half the free width.
					// For a 480 px screen, a 160 px tab at left 600 gives 600 − (480 − 160) / 2 =
					// 440.
					hsv.smoothScrollTo(view.getLeft()-(getWindowWidth() -length)/2, 0);
					
					// The fields must name the new thread before openThread, whose position query
					// and later refreshes use THREAD_ID.
					updateThreadData(thread_id);
					openThread(thread_id, false);
				}
			}
		});
		
		right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				boolean checker = false;
				View nextView = null;

				String ch = ((TextView) view.findViewById(
						R.id.thread_tab_keep_tv)).getText().toString();
				// Closing the focused tab picks a neighbour before this view is removed, because
				// getNextTabView searches for the "1" flag on this view. Closing an unfocused tab
				// only clears its database order.
				if(ch.equals("0")){
					checker = false;
				}else{
					checker = true;
					nextView = getNextTabView(tab_ll);
				}

				deleteTab(thread_id, checker, nextView);
				tab_ll.removeView(view);
				// Closing the last remaining tab ends the activity.
				if (tab_ll.getChildCount() == 0) {
					finish();
				}
			}
		});

		tab_ll.addView(view);
		
		if(first){
			final Runnable slide = new Runnable() {
				@Override
				public void run() {
					int length = left.getWidth() + right.getWidth();
					HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.thread_horizontal_sv);
					hsv.smoothScrollTo(view.getLeft()-(getWindowWidth() -length)/2, 0);
				}
			};
			// Delayed by 1.5 s so the tab has been laid out. Before layout, getWidth and getLeft
			// return 0 and the centring would be wrong.
			handler.postDelayed(slide, 1500);
		}
		return left;
	}
    
    /**
     * 登録されてるタブの中から次に開くための(Viewの)タブを取得する
     * 開いているタブの次のタブがあればそれを、なければ一個前のタブを返す
     * @param tab_ll メインのLIKE_TAB_LL
     * @return　そのタブ
     */
    private View getNextTabView(LinearLayout tab_ll){
    	
    	if(tab_ll.getChildCount() > 1){
    		View nextView = null;
	    	for(int i=0; i<tab_ll.getChildCount(); i++){
	    		TextView tv = (TextView) tab_ll.getChildAt(i).findViewById(R.id.thread_tab_keep_tv);
	    		if(tv.getText().toString().equals("1")){
	    			if(i+1 < tab_ll.getChildCount()){
	    				nextView = tab_ll.getChildAt(i+1);
	    			}else if(i-1 >= 0){
	    				nextView = tab_ll.getChildAt(i-1);
	    			}
	    			break;
	    		}
	    	}
	    	return nextView;
    	}else{
    		return null;
    	}
    }
    
    
    
    /**
     * Does nothing when the id is already current. On a query failure the exception is printed and
     * the old fields are kept.
     */
    private void updateThreadData(int threadId){
    	
    	if(threadId != THREAD_ID){
    		
    		try{
    			Cursor c = db.query("TemporalThreadData",
    					new String[] { "ita_name", "ita_url", "title", "all_url" }, "threadId="+threadId,
    					null, null, null, null, null);
    			c.moveToFirst();
    			
    			ITA_NAME = c.getString(0);
    			ITA_URL = c.getString(1);
    			THREAD_TITLE = c.getString(2);
    			THREAD_URL = c.getString(3);
    			THREAD_ID = threadId;
    	
    			c.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Always sets the thread's onTab to 0 so it is not rebuilt as a tab. When the closed thread
     * was the one shown, it either opens nextTab (if "use_auto_open_tab" allows) or clears the
     * saved thread and shows an empty list.
     */
    private void deleteTab(int threadId, boolean isOpened, View nextTab){

		Log.d("deleteTab", "---> delete:"+threadId);
		
		try {
	        ContentValues cv = new ContentValues();
	        cv.put("onTab", 0);
	        db.update("TemporalThreadData", cv, "threadId="+threadId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		
		if(isOpened){
			
			if(nextTab != null & defaultPref.getBoolean("use_auto_open_tab", true)){	
					
				// The neighbour's id is parsed from its hidden text. The tab is then focused and
				// the fields updated before openThread reads them.
				int nextThreadId = Integer.parseInt(((TextView) nextTab.findViewById(
							R.id.thread_tab_keep_thread_id)).getText().toString());
				this.setFocusBackgroundImageToTabView(nextTab);
				updateThreadData(nextThreadId);
				openThread(nextThreadId, false);
			}else{
			
				// Clearing these keys makes the next onCreate see a null board name, so no thread
				// is reopened automatically.
				SharedPreferences.Editor e = threadPref.edit();
	    		e.putString("THREAD_TITLE", null);
	    		e.putString("THREAD_URL", null);
	    		e.putString("ITA_NAME", null);
	    		e.putString("ITA_URL", null);
	    		e.putString("RES_NUM", null);
	    		e.putInt("THREAD_ID", -1);
	    		e.putString("THUMB_URL", null);
	    		e.commit();
	    		
	    		ImageButton write_ib = (ImageButton) findViewById(R.id.thread_write_image);
		    	ImageButton update_ib = (ImageButton) findViewById(R.id.thread_update_image);
		    	ImageButton down_ib = (ImageButton) findViewById(R.id.thread_down_image);
				// Hiding the write button also makes onPrepareOptionsMenu show only the settings
				// item.
				write_ib.setVisibility(View.GONE);
				update_ib.setVisibility(View.GONE);
				down_ib.setVisibility(View.GONE);
				
				((ListView)findViewById(R.id.thread_list)).setAdapter(new ThreadAdapter(this, R.layout.res_row, new ArrayList<ResData>()));
	    		((TextView) footer_view.findViewById(
						R.id.for_last_res_sum_res)).setText("");
	    		((TextView) footer_view.findViewById(
						R.id.for_last_res_delete_time)).setText("");
			}
		}
    }
    
    /**
     * THREAD_URLのスレッドをサーバーから読み込んで開くメソッド
     * @param next_onTab　DBに保存するタブの順番
     * @param thumb_url　タブのアイコンに使うサムネのURL
     */
    public void openThreadUrl(final int next_onTab, final String thumb_url){
    	
    	final Button bt = addLikeTab(LIKE_TAB_LL, INFLATER, THREAD_TITLE, THREAD_ID, true);
    	
    	final Activity activity = this;
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
		
				// A false result from HttpUtil.check404 means the thread page was not found, so
				// the activity closes with a message.
				if(!HttpUtil.check404(THREAD_URL)){
					ThreadActivity.this.handler.post(new Runnable() {
			        	@Override
						public void run() {
							Log.e("NOT 404", "---"+THREAD_URL);
			        		Toast.makeText(activity, "URL先のスレッドが見つかりません(404)", Toast.LENGTH_SHORT).show();
			        		ThreadActivity.this.finish();
						}
		    		});
				}else{
				
		    		Log.e("--THREAD_URL:", "---"+THREAD_URL);
		    		
					final ReadThreadDataUsingPattern read;
					// The fetch and parse happen while the object is built, so building it here
					// keeps network work off the UI thread. A null res_list means the read failed.
					read = new ReadThreadDataUsingPattern(THREAD_URL);
					
					final ArrayList<ResData> res_list = read.res_list;
					if(res_list == null){
						ThreadActivity.this.handler.post(new Runnable() {
				        	@Override
							public void run() {
	
				        		Toast.makeText(ThreadActivity.this, "スレッドの読み込みに失敗しました", Toast.LENGTH_SHORT).show();
				        		finish();
							}
			    		});
					}else{
						// Downloads the opening post's thumbnail in the background as this
						// thread's history image. Nothing is saved when the opening post has no
						// image.
						saveFirstImage(res_list.get(0).getThumbnailUrl());
						
						// A placeholder title is replaced by the first 8 bytes of the opening
						// post's text before it is saved, so the stored title is real text.
						if(THREAD_TITLE.equals("-----")){
							ResData rd = res_list.get(0);
							THREAD_TITLE = AnotherSupportUtil.getSubstringBasedOnByte(8, rd.getText());
						}
						
						// Runs on this worker thread and is synchronized. next_onTab is the tab
						// order worked out by the caller.
						savingThreadDataToDB(THREAD_ID, THREAD_TITLE, res_list, THREAD_URL, next_onTab);
						
						ThreadActivity.this.handler.post(new Runnable() {
				        	@Override
							public void run() {
								
								
								TabIconGetTask task;
								task = new TabIconGetTask(bt, getResources().getDimension(R.dimen.tab_icon_size));
								task.execute(new String[]{THREAD_ID+".jpg", thumb_url});
									
								((TextView) footer_view.findViewById(
										R.id.for_last_res_thread_number)).setText("スレ番："+THREAD_ID);
				        		
								((TextView) footer_view.findViewById(
										R.id.for_last_res_sum_res)).setText((res_list.size()-1)+"レス");
								
								((TextView) footer_view.findViewById(
										R.id.for_last_res_delete_time)).setText(res_list.get(0).getDeleteTime());
							
								setAdapterToMainListView(res_list);
				        		Toast.makeText(activity, "スレッドを読み込みました\n "+THREAD_TITLE+"　("+(res_list.size()-1)+"件)", Toast.LENGTH_SHORT).show();
				        		
				        		// The tab was created with the placeholder title, so its text is
				        		// replaced with the derived one.
				        		String title = bt.getText().toString();
				        		if(title.equals("-----")){
				        			bt.setText(THREAD_TITLE);
				        		}
				        		
				        		((ListView) findViewById(R.id.thread_list)).requestFocus();
				        		
				        		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.thread_horizontal_sv);
								// Scrolling to the container's full width brings the newly
								// appended last tab into view.
								hsv.smoothScrollTo(((LinearLayout) findViewById(R.id.thread_tab_ll)).getWidth(), 0);
							
							}
						});
					}
				}
			}
		}).start();
    }
    

    
    /**
     * MainListView上のレスの項目をクリックした時に発動されるメソッド
     * @param rd クリックされたレスのデータ
     */
    private void openClickItemWindow(final ResData rd, final int rd_pos){

    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
	   	ab.setTitle("このレスに対する処理");
	   	
	   	int item_size = 2;
	   	boolean img_check = false;
	   	
	   	if(rd.getImgUrl() != null){
	   		img_check = true;
	   		item_size += 1;
	   	}
   		
   		CharSequence[] items = new CharSequence[item_size + rd.links.size()];
		
   		int count = 0;
   		
   		if(img_check){
   			items[count] = "画像を開く";
   			count++;
   		}
   		
   		items[count] = "返信する";
   		count++;
   		
		
   		Iterator<LinkData> ite = rd.links.iterator();
   		Log.d("-----", "links num --->"+rd.links.size() );
   		
   		// Link titles map to their URLs for the click handler. With duplicate titles, the later
   		// URL replaces the earlier one, so both entries open the same URL.
   		final HashMap<String, String> keepUrls = new HashMap<String, String>();
   		
   		while(ite.hasNext()){

   			LinkData ld = ite.next();
   			items[count] = ld.TITLE;

   			keepUrls.put(ld.TITLE, ld.URL);
   			count++;
   		}
   		
   		// The last slot is always the delete entry, whatever the number of links.
   		items[items.length-1] = "削除する(要削除キー)";
   		
   		final Activity activity = this;
   		
   		ab.setItems(items, new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int which) {
   				
   				String str = items[which].toString();
   				
   				if(str.equals("画像を開く")){
   					ThreadUtil.openThumbnailImageDialog(activity, handler, getScreenSize(), rd.getImgUrl(), MAIN_FOLDER_NAME);
   					
   				}else if(str.equals("返信する")){
   					openDialogReceiveRes(rd);
   				}else if(str.equals("Tadoryを開く")){
					
					ThreadAdapter ta = getListViewAdapter((ListView)findViewById(R.id.thread_list));
					ta.openClickTadory(rd,rd_pos);
					
				}else if(str.equals("Idoryを開く")){
					
					ThreadAdapter ta = getListViewAdapter((ListView)findViewById(R.id.thread_list));
					ta.openClickIdory(rd);
					
				}else if(str.equals("削除する(要削除キー)")){
					deleteRes(rd);
				}else{
					// Any label that matches none of the fixed actions is treated as a link title.
					// The scroll position is saved first because openUrl may switch this screen to
					// another thread.
					final String url = keepUrls.get(items[which]);
	   				saveReadingPosition();
	   				openUrl(url);
	   				Log.d("CLICK_URL", "---"+url);
				}
   			}
   		});

   		AlertDialog dialog = ab.create();
   		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
   		dialog.show(); 
    }
    
    /**
     * Returns the ThreadAdapter behind the list, unwrapping the adapter that the footer adds.
     */
    private ThreadAdapter getListViewAdapter(ListView lv){
    	if(lv.getAdapter() instanceof WrapperListAdapter){
			return (ThreadAdapter) ((WrapperListAdapter) lv.getAdapter()).getWrappedAdapter();
		}else{
			return (ThreadAdapter) lv.getAdapter();
		}
    }
    
    /**
     * Splits the link at "/res/". For example, "<board>/res/12345.htm" gives board "<board>/" and
     * thread id 12345. The link opens here only when it splits into exactly two parts, the board
     * URL is in ita_table, it contains ".htm", and the last path segment parses as an integer.
     * Anything else is handed to another app through ACTION_VIEW.
     */
    private void openUrl(String url){
    	
    	String[] sp = url.split("/res/");
    	
		if(sp.length == 2){
			sp[0] = sp[0]+"/";
			if(checkExistTable(sp[0]) && url.indexOf(".htm") != -1){
				
				Cursor c = db.query("ita_table",
						new String[] { "url", "name" }, "url=?",
						new String[] { sp[0] }, null, null, null, null);
				c.moveToFirst();
				
				int thread_id = -1;
				try {
					// The id is the text between the last slash and the last dot. A non-number
					// leaves -1, and the link then goes to an external app.
					thread_id = Integer.parseInt(url.substring(url.lastIndexOf("/")+1, url.lastIndexOf(".")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(thread_id != -1){
					ITA_NAME = c.getString(1);
	    			ITA_URL = c.getString(0);
	    			// The title is a placeholder until history or the downloaded opening post
	    			// supplies a real one. The preferences are written at once, so a restart
	    			// during loading reopens this thread.
	    			THREAD_TITLE = "-----";
	    			THREAD_URL = url;
	    			THREAD_ID = thread_id;
	    			c.close();
	    
	    			SharedPreferences.Editor e = threadPref.edit();
	        		e.putString("THREAD_TITLE", THREAD_TITLE);
	        		e.putString("THREAD_URL", THREAD_URL);
	        		e.putString("ITA_NAME", ITA_NAME);
	        		e.putString("ITA_URL", ITA_URL);
	        		e.putString("RES_NUM", "---");
	        		e.putInt("THREAD_ID", thread_id);
	        		e.putString("THUMB_URL", null);
	        		e.commit();
	        		
	        		read_checkTitleIsNoen = false;
	 
					// Tab order for a thread that gains a tab here: one more than the current
					// highest, and 2 when no tabs exist.
					int max_onTab = getMaxOnTab();
					max_onTab++;
					
					int exist_pos = -1;
					
					// Unfocuses the focused tab and, if the thread already has a tab, focuses it
					// and records its index.
					for (int i = 0; i < LIKE_TAB_LL.getChildCount(); i++) {
						View view = LIKE_TAB_LL.getChildAt(i);
						
						TextView tv = (TextView) view
								.findViewById(R.id.thread_tab_keep_tv);
						if (tv.getText().toString().equals("1")) {
							setNormalBackgroundToTabView(view);
						}
						
						TextView thread_id_tv = (TextView) view.findViewById(
								R.id.thread_tab_keep_thread_id);
						String str_id = thread_id_tv.getText().toString();
						
						if(str_id.equals(THREAD_ID+"")){
							exist_pos = i;
							setFocusBackgroundImageToTabView(view);
						}
					}

					//既に履歴データがある場合
					if(checkExistHistory(THREAD_ID)){
						
						// The stored title replaces the placeholder.
						THREAD_TITLE = getExistTitle(THREAD_ID);

						// Only a thread without a tab gets a new one and a database tab order. An
						// existing tab was already focused by the loop above.
						if(exist_pos == -1){
							addLikeTab(LIKE_TAB_LL, INFLATER, THREAD_TITLE, THREAD_ID, true);
							
							ContentValues cv = new ContentValues();
			        		cv.put("onTab", max_onTab);
			        		db.update("TemporalThreadData", cv, "threadId="+THREAD_ID, null);
						}
						
		                p_dialog = new ProgressDialog(this);
		    	    	p_dialog.setIndeterminate(true);
		    	    	p_dialog.setMessage("スレッドを履歴データから読み込み中");
		    			p_dialog.show();
		    			
		                openThread(THREAD_ID, true);
		            //DBに保存されていないスレ番の場合
					}else{
						
		                p_dialog = new ProgressDialog(this);
		    	    	p_dialog.setIndeterminate(true);
		    	    	p_dialog.setMessage("スレッドを読み込み中");
		    			p_dialog.show();
						
		    			// openThreadUrl adds the focused tab itself, so none is added here.
		    			openThreadUrl(max_onTab, null);
		    			((ListView) findViewById(R.id.thread_list)).requestFocus();
					}

				}else{
					c.close();
					
		        	final Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(bi);
				}
				
			}else{
				final Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(bi);
			}
		}else{
			final Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(bi);
		}
    }
    
    
    /**
     * Sets the flag and the drawables together so the stored state and the look of a tab always
     * match.
     */
    private void setNormalBackgroundToTabView(View view){
    	((TextView) view.findViewById(R.id.thread_tab_keep_tv)).setText("0");
		((Button) view.findViewById(R.id.thread_tab_left_button))
				.setBackgroundResource(R.drawable.tab_button_left);
		((ImageButton) view.findViewById(R.id.thread_tab_right_button))
				.setBackgroundResource(R.drawable.tab_button_right);
    }
    
    private void setFocusBackgroundImageToTabView(View view){
    	((TextView) view.findViewById(R.id.thread_tab_keep_tv)).setText("1");
		((Button) view.findViewById(R.id.thread_tab_left_button))
				.setBackgroundResource(R.drawable.focused_tab_button_left);
		((ImageButton) view.findViewById(R.id.thread_tab_right_button))
				.setBackgroundResource(R.drawable.focused_tab_button_right);
    }
    
    /**
     * Returns the highest onTab among tabbed rows. With no such row, getInt fails on the empty
     * cursor, the exception is swallowed, and 1 is returned. Note that setLikeTabs() returns 0 in
     * the same case.
     */
    private int getMaxOnTab(){
    	Cursor tab_c = db.query("TemporalThreadData",
				new String[] { "title", "threadId", "onTab" },
				"onTab > 0", null, null,
				null, "onTab desc", "1");
		tab_c.moveToFirst();
    	
    	int result = 1;
    	
    	try {
			result = tab_c.getInt(2);
		} catch (Exception e) {
			
		}

    	try{
    		tab_c.close();
    	}catch(Exception e){
    		
    	}
    	return result;
    }
    
    /**
     * Returns the stored title for the thread, or null when it has no history row.
     */
    private String getExistTitle(int thread_id){
    	Cursor c = db.query("TemporalThreadData",
				new String[] { "threadId", "title" }, "threadId="+thread_id,
				null, null, null, null, null);
		c.moveToFirst();
		
		String str;
		if(c.getCount() > 0){
			str = c.getString(1);
			c.close();
		}else{
			if(c != null){
				c.close();
			}
			str = null;
		}
		return str;
    }
    
    /**
     * True when ita_table has a row whose url equals the given string exactly. The value is bound
     * as a parameter, and any database error yields false.
     */
    private boolean checkExistTable(String url) {
		try {
			Cursor c = db.query("ita_table", new String[] { "url" }, "url=?",
					new String[] { url }, null, null, null, null);
			c.moveToFirst();

			if (c.getCount() == 0) {
				c.close();
				return false;
			} else {
				c.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Offers which part of the reply to quote and starts WritingResActivity with that part as a
     * String[] under "RES_REPLY", plus the default email, password, thread id and board URL. The
     * four branches cover the combinations of image and ID, so each index in a switch matches its
     * item. The text is split into lines, the number is sent as "No." plus getNum, and the image
     * id or ID is sent as a single entry.
     */
    private void openDialogReceiveRes(final ResData rd){
    	
    	AlertDialog.Builder ab = new AlertDialog.Builder(this);
	   	ab.setTitle("返信する項目を選択");
	   	
	   	
	    final Intent intent = new Intent(getApplicationContext(), WritingResActivity.class);
		intent.putExtra("DEFAULT_EMAIL", defaultPref.getString("default_email_text", ""));
		intent.putExtra("FOCUS_THREAD", THREAD_ID);
		intent.putExtra("ITA_URL", ITA_URL);
		intent.putExtra("DEFAULT_PASSWORD", defaultPref.getString("default_password", ""));

	   	final boolean img_c;
	   	final boolean id_c;
	   	if(rd.getImgUrl() == null){
	   		img_c = false;
	   	}else{
	   		img_c = true;
	   	}
	   	
	   	if(rd.getId() == null){
	   		id_c = false;
	   	}else{
	   		id_c = true;
	   	}
	   	
	   	final Activity activity = this;
	   			
	   	if(!img_c && !id_c){
	   		final CharSequence[] items = {"内容("+rd.getText()+")","レス番号(No."+rd.getResId()+")"};
			ab.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						intent.putExtra("RES_REPLY", rd.getText().split("\n"));
			    		activity.startActivity(intent);
						break;
					case 1:
						final String[] replyNum = {"No."+rd.getNum()};
						intent.putExtra("RES_REPLY", replyNum);
			    		activity.startActivity(intent);
						break;
					}
				}
	   	   	});
	   	   }else if(!img_c && id_c){
	   		final CharSequence[] items = {"内容("+rd.getText()+")","レス番号(No."+rd.getResId()+")","ID("+rd.getId()+")"};
	   		ab.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						intent.putExtra("RES_REPLY", rd.getText().split("\n"));
			    		activity.startActivity(intent);
						break;
					case 1:
						final String[] replyNum = {"No."+rd.getNum()};
						intent.putExtra("RES_REPLY", replyNum);
			    		activity.startActivity(intent);
						break;
					case 2:
						final String[] replyId = {rd.getId()};
						intent.putExtra("RES_REPLY", replyId);
			    		activity.startActivity(intent);
						break;
					}
				}
			});
	   	}else if(img_c && !id_c){
	   		final CharSequence[] items = {"内容("+rd.getText()+")","レス番号(No."+rd.getResId()+")","画像番号("+rd.getImgId()+")"};
	   		ab.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						intent.putExtra("RES_REPLY", rd.getText().split("\n"));
			    		activity.startActivity(intent);
						break;
					case 1:
						final String[] replyNum = {"No."+rd.getNum()};
						intent.putExtra("RES_REPLY", replyNum);
			    		activity.startActivity(intent);
						break;
					case 2:
						final String[] replyImgId = {rd.getImgId()};
						intent.putExtra("RES_REPLY", replyImgId);
			    		activity.startActivity(intent);
						break;
					}
				}
			});
	   	}else if(img_c && id_c){
	   		final CharSequence[] items = {"内容("+rd.getText()+")","レス番号(No."+rd.getResId()+")","画像番号("+rd.getImgId()+")","ID("+rd.getId()+")"};
	   		ab.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						intent.putExtra("RES_REPLY", rd.getText().split("\n"));
			    		activity.startActivity(intent);
						break;
					case 1:
						final String[] replyNum = {"No."+rd.getNum()};
						intent.putExtra("RES_REPLY", replyNum);
			    		activity.startActivity(intent);
						break;
					case 2:
						final String[] replyImgId = {rd.getImgId()};
						intent.putExtra("RES_REPLY", replyImgId);
			    		activity.startActivity(intent);
						break;
					case 3:
						final String[] replyId = {rd.getId()};
						intent.putExtra("RES_REPLY", replyId);
			    		activity.startActivity(intent);
						break;
					}
				}
			});
	   	}
	   	
	   	AlertDialog dialog = ab.create();
		
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show(); 
    }
    
    private void setTitleBarIcon(final String url){
    }
    
    /**
     * レス削除メソッド
     * @param rd
     *            削除するレスのデータ
     */
    private void deleteRes(final ResData rd){
    	final EditText edtInput = new EditText(this);
    	edtInput.setText(defaultPref.getString("default_password", ""));
    	edtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	AlertDialog.Builder adb = new AlertDialog.Builder(this)
    		.setIcon(R.drawable.ic_menu_delete)
    		.setTitle("このレスを削除します")
    		.setView(edtInput)
    		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// The password is read on the UI thread, before the worker starts, because the
    				// EditText must be used from the UI thread.
    				final String password = edtInput.getText().toString();
    				// The request runs off the UI thread; the result is shown through handler.
    				new Thread(new Runnable() {
    					public void run() {
    						final boolean result = DeleteResUtil.deleteResFromThread(ITA_URL, rd.getNum(), password);
    						handler.post(new Runnable() {
    							public void run() {
    								if(result){
    									Toast.makeText(ThreadActivity.this, "削除に成功しました", Toast.LENGTH_SHORT).show();
    									ListView lv = (ListView) findViewById(R.id.thread_list);
    					
    									ThreadAdapter ta = getListViewAdapter(lv);
    									ta.modifyItemData(rd.getResId());
    									ta.notifyDataSetChanged();
    					
    									ContentValues cv = new ContentValues();
    									cv.put("comment", "書き込みをした人によって削除されました");
    									cv.put("deleted", 1);
    									db.update("TemporalResData", cv, "resId = "+rd.getNum(), null);
    					
    								}else{
    									Toast.makeText(ThreadActivity.this, "削除に失敗しました\nもう一度試してください", Toast.LENGTH_SHORT).show();
    								}
    							}
    						});
    					}
    				}).start();
    			}
    		}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    				}
    		});
    	
    	AlertDialog dialog = adb.create();
    	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show(); 
    }
    
    /**
     * Synchronized on the activity. It inserts the thread row first, outside any transaction, and
     * then every reply inside one transaction. onTab is written only when positive, so 0 leaves
     * the column to its default.
     */
    private synchronized void savingThreadDataToDB(int thread_id, String thread_title, ArrayList<ResData> res_list, String url, int next_onTab){
    	try{
			ContentValues cv = new ContentValues();
			cv.put("threadId", thread_id);
			cv.put("deleteTime", res_list.get(0).getDeleteTime());
			cv.put("resCount", res_list.size());
			cv.put("title", thread_title);
			cv.put("ita_URL", ITA_URL);
			cv.put("all_URL", url);
			cv.put("ita_name", ITA_NAME);


			if (next_onTab > 0) {
				cv.put("onTab", next_onTab);
			}
			// Timestamp.toString gives a sortable "yyyy-mm-dd hh:mm:ss.f…" text that records when
			// the thread was last loaded.
			cv.put("date", "" + new Timestamp(System.currentTimeMillis()));

			System.out.println("thread_id:" + thread_id);
			System.out.println("deleteTime:" + res_list.get(0).getDeleteTime());
			System.out.println("resCount:" + res_list.size());

			db.insert("TemporalThreadData", null, cv);

			db.beginTransaction();
			try {
				for (int i = 0; i < res_list.size(); i++) {
					ResData rd = res_list.get(i);

					ContentValues resValues = new ContentValues();
					resValues.put("threadId", thread_id);
					resValues.put("resId", rd.getResId());
					// The deleted flag is stored for every reply so openThread can rebuild deleted
					// replies from the cache.
					resValues.put("deleted", rd.isDeleted());

					if (rd.getAuthor() != null) {
						resValues.put("author", rd.getAuthor());
					}

					if (rd.getTitle() != null) {
						resValues.put("title", rd.getTitle());
					}

					if (rd.getText() != null) {
						resValues.put("comment", rd.getText());
					}

					if (rd.getImgUrl() != null) {
						resValues.put("imgUrl", rd.getImgUrl());
						resValues.put("thumbnailUrl", rd.getThumbnailUrl());
						
						// Thumbnail size is stored as "width,height", for example "250,188".
						int[] thumbSizes = rd.getThumbnailSize();
						if (thumbSizes != null) {
							resValues.put("thumbSize", thumbSizes[0]+","+thumbSizes[1]);
						}
					}

					if (rd.getId() != null) {
						resValues.put("ID", rd.getId());
					}

					resValues.put("date", rd.getDate());

					if (rd.getEmail() != null) {
						resValues.put("email", rd.getEmail());
					}

					// SQLiteDatabase.insert already returns -1 instead of throwing on SQL errors,
					// so the loop repeats only on other exceptions, such as a closed connection.
					// Each retry reopens the database from the helper and tries the same row
					// again.
					while (true) {
						try {
							System.out.println("=======(" + i + ")");
							db.insert("TemporalResData", null, resValues);
							break;
						} catch (Exception e) {
							db = helper.getReadableDatabase();
							e.printStackTrace();
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

    	handler.post(new Runnable() {
        	@Override
			public void run() {
    			
    		}
		});
    }
    
    /**
     * Writes the cached thread as an HTML page and copies its images under SavedThread/"<id>
     * <title>" on external storage. When read_fast is true only thumbnails are fetched, otherwise
     * full images as well. It returns true at once while the work runs on a worker thread.
     */
    private boolean savingThreadUsingDB(final boolean read_fast){
    	ProgressDialog p_dialog = new ProgressDialog(this);
	    p_dialog.setIndeterminate(true);
	    p_dialog.setMessage("スレッドを保存中");
	    p_dialog.show();
    	
	    new Thread(new Runnable() {
			@Override
			public void run() {
				String SAVED_ROOT = Environment.getExternalStorageDirectory().getPath()+"/"+MAIN_FOLDER_NAME+"/SavedThread/";
				String MAIN_FILEPATH = SAVED_ROOT+THREAD_ID+" "+THREAD_TITLE;
				// The folder name includes the thread title, which comes from reply text. Saving
				// stops unless the resolved folder lies inside SavedThread.
				if(!isInsideFolder(SAVED_ROOT, MAIN_FILEPATH)){
					p_dialog.dismiss();
					handler.post(new Runnable() {
                    	@Override
						public void run() {
	                		Toast.makeText(ThreadActivity.this, "スレッドの保存に失敗しました", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				File directory = new File(MAIN_FILEPATH);
				if(!directory.exists()){
					directory.mkdirs();
				}
				
				
				File htmlFile = new File(MAIN_FILEPATH+"/"+THREAD_ID+".htm");
				try {
					htmlFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Images go in "<id>_files" next to the page. The .nomedia file in it keeps the
				// Android media scanner from indexing those images.
				File filesDirectory = new File(MAIN_FILEPATH+"/"+THREAD_ID+"_files");
				if(!filesDirectory.exists()){
					filesDirectory.mkdirs();
				}
				
				File nomediaFile = new File(MAIN_FILEPATH+"/"+THREAD_ID+"_files/.nomedia");
				try {
					nomediaFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Cursor res_c = null;
				try {
					
					ArrayList<String> list = new ArrayList<String>();
					res_c = db.query("TemporalResData",
							new String[] {"author","title","comment","imgUrl","thumbnailUrl","date","email","ID","ResId"}, "threadId = "+THREAD_ID,
							null, null, null, "resId", null);
					res_c.moveToFirst();
					
					
					// The opening post gets its image links before its header. Every other reply
					// is wrapped in its own table row. Lines starting with ">" are wrapped in a
					// quote colour.
					StringBuffer sb = new StringBuffer();
					sb.append("<HTML><HEAD><title>二次元裏＠ふたば "+THREAD_TITLE+"</title></HEAD>"
								+ "<body bgcolor=\"#FFFFEE\" text=\"#800000\" link=\"#0000EE\" vlink=\"#0000EE\" alink=\"#FF0000\">\n");
					for(int j = 0; j < res_c.getCount(); j++){
						if(j == 0){
							
							if(res_c.getString(3) != null)
							{
								String img_url = res_c.getString(3);
								String thumb_url = res_c.getString(4);
								
								if(!read_fast){
									list.add(img_url);
								}
								list.add(thumb_url);
								
								// Only the file name after the last slash is kept. The page links
								// to "<id>_files/<name>" relatively, so the saved folder still
								// works when moved as a whole.
								String img_name = img_url.substring(img_url.lastIndexOf("/")+1);
								String thumb_name = thumb_url.substring(thumb_url.lastIndexOf("/")+1);
								
								sb.append("画像ファイル名：<a href=\""+THREAD_ID+"_files/"+img_name+"\" target='_blank'>");
								sb.append(img_name+"</a>");
								sb.append("<small>サムネ表示</small><br>");
								sb.append("<a href=\""+THREAD_ID+"_files/"+img_name+"\" target='_blank'>");
								sb.append("<img src='"+THREAD_ID+"_files/"+thumb_name+"' border=0 align=left hspace=20 alt=\""+img_name+"\"></a>");
							}

						}else{
							sb.append("<table border=0><tr><td align=right valign=top>…</td>");
							sb.append("<td bgcolor='#F0E0D6' nowrap><font color='#cc1105'><b>");
						}
						sb.append("\n"+res_c.getString(1));
						sb.append("</b></font> Name <font color='#117743'><b>");
						
						if(res_c.getString(6) != null){
							sb.append("<a href=\"mailto:"+res_c.getString(6)+"\">");
							if(res_c.getString(0) != null){
								sb.append("\n"+res_c.getString(0));
							}
							sb.append("</a>");
						}else{
							if(res_c.getString(0) != null){
								sb.append("\n"+res_c.getString(0));
							}
						}
						sb.append(" </b></font> ");
						
						if(res_c.getString(5) != null){
							sb.append(res_c.getString(5));
						}
						if(res_c.getString(7) != null){
							sb.append(" "+res_c.getString(7));
						}
						if(res_c.getString(8) != null){
							sb.append(" No."+res_c.getString(8));
						}
						
						if(j == 0){
							sb.append("<blockquote>");
							
							String[] split_text = res_c.getString(2).split("\n");
							
							for(int line=0; line<split_text.length; line++){
								
								String str = split_text[line];
						
								// For the opening post, empty lines still add a line break. For
								// other replies, the branch below skips empty lines entirely.
								if(str.length() >= 1){
									if(str.substring(0, 1).equals(">")){
										str = "<font color='#789922'>"+str+"</font>";
									}else{
										str = str+"";
									}
								}
								if(line == 0){
									sb.append(str);
								}else{
									sb.append("<br />"+str);
								}
							}
							sb.append("</blockquote>");
							res_c.moveToNext();
							
						}else{
							if(res_c.getString(3) != null){
								String img_url = res_c.getString(3);
								String thumb_url = res_c.getString(4);
								
								if(!read_fast){
									list.add(img_url);
								}
								list.add(thumb_url);
								
								String img_name = img_url.substring(img_url.lastIndexOf("/")+1);
								String thumb_name = thumb_url.substring(thumb_url.lastIndexOf("/")+1);
								
								sb.append(" <br> &nbsp; &nbsp;");
								sb.append("<a href=\""+THREAD_ID+"_files/"+img_name+"\" target='_blank'>");
								sb.append(img_name+"</a>");
								sb.append("<small>サムネ表示</small><br>");
								sb.append("<a href=\""+THREAD_ID+"_files/"+img_name+"\" target='_blank'>");
								sb.append("<img src='"+THREAD_ID+"_files/"+thumb_name+"' border=0 align=left hspace=20 alt=\""+img_name+"\"></a>");
							}
							sb.append(" &nbsp;&nbsp;");
							sb.append("<blockquote>");
							
							String[] split_text = res_c.getString(2).split("\n");
							
							for(int i=0; i<split_text.length; i++){
								
								String str = split_text[i];
						
								if(str.length() >= 1){
									if(str.substring(0, 1).equals(">")){
										str = "<font color='#789922'>"+str+"</font>";
									}else{
										str = str+"";
									}
									if(i == 0){
										sb.append(str);
									}else{
										sb.append("<br />"+str);
									}
								}
							}
							sb.append("\n");
							sb.append("</blockquote>");
							sb.append("</td></tr></table>");
							res_c.moveToNext();
						}
					}
					sb.append("</body></HTML>");
					
					// The page is written before the downloads, so it exists even if an image copy
					// fails later. The list holds thumbnails and, unless read_fast, full images,
					// in reply order.
					AnotherSupportUtil.writeData(sb.toString(), htmlFile.getPath());
					
					for(int i=0; i<list.size(); i++){
						SDcardUtil.savingImage(list.get(i),
								MAIN_FOLDER_NAME+"/SavedThread/"+THREAD_ID+" "+THREAD_TITLE+"/"+THREAD_ID+"_files/");
					}

					p_dialog.dismiss();
					handler.post(new Runnable() {
                    	@Override
						public void run() {
	                		Toast.makeText(ThreadActivity.this, "スレッドの保存に成功しました", Toast.LENGTH_SHORT).show();
						}
					});
					

				} catch (Exception e) {
					p_dialog.dismiss();
					handler.post(new Runnable() {
                    	@Override
						public void run() {
	                		Toast.makeText(ThreadActivity.this, "スレッドの保存に失敗しました", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
				if(res_c != null){
					try {
						res_c.close();
					} catch (Exception e) {
					}
				}
			}

		}).start();
	    return true;
	}
    
    
    /**
     * Compares canonical paths, so "." and ".." segments and links are resolved first. Requiring
     * the base plus a separator rejects the base itself and sibling names such as "SavedThreadX".
     * Any IOException yields false.
     */
    private static boolean isInsideFolder(String base, String path){
    	try {
    		String basePath = new File(base).getCanonicalPath();
    		String targetPath = new File(path).getCanonicalPath();
    		return targetPath.startsWith(basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Fetches the thread again and merges new replies into the database and the shown list. The id
     * and URL are captured first so a tab switch during the fetch cannot mix threads. Progress is
     * shown in the bar, and every outcome ends in onFinish, which clears update_stop.
     */
    public void updateThread(){
    	if(!update_stop){
	    	ContentValues cv = new ContentValues();
			cv.put("date", ""+ new Timestamp(System.currentTimeMillis()));
			db.update("TemporalThreadData", cv, "threadId="+THREAD_ID, null);
			
			update_stop = true;
	    	
    		final ProgressBar pb = (ProgressBar) findViewById(R.id.thread_updating);
    		final TextView ctv = (TextView) findViewById(R.id.thread_updating_text);
    		pb.setVisibility(View.VISIBLE);
    		ctv.setVisibility(View.VISIBLE);
    		
    		pb.setMax(100);
    		pb.setProgress(10);
    		pb.setSecondaryProgress(30);
    		
		    ListView lv = (ListView) findViewById(R.id.thread_list);
		    
		    // The list's count includes the footer and the opening post, so subtracting 2 gives
		    // the reply count without the opening post. 50 replies plus the opening post and
		    // footer give 52 − 2 = 50, which matches a fetched size − 1.
		    final int last_count = (lv.getAdapter().getCount()-2);
		    
		    Log.e("last_count---", "---"+last_count);
		    
		    final int instance_thread_id = THREAD_ID;
		    final String instance_thread_url = THREAD_URL;
		    
		    threadForUpdate = new Thread(new Runnable() {
		    	
		    	// Result codes: 0 means updated, with the old and new counts and delete time in
		    	// the footer; 1 is a read error; 2 means no new replies; 3 means the fetch
		    	// returned nothing.
		    	private void onFinish(int num, int last_count, int size, String del){
		    		update_stop = false;
		    		
					switch (num) {
					case 0:
						Toast.makeText(ThreadActivity.this, "更新しました(件数:"+last_count+"件 → "+(size-1)+"件)", Toast.LENGTH_SHORT).show();
						((TextView) footer_view.findViewById(
								R.id.for_last_res_sum_res)).setText((size-1)+"レス");
		        		((TextView) footer_view.findViewById(
								R.id.for_last_res_delete_time)).setText(del);
						break;
					case 1:
						Toast.makeText(ThreadActivity.this, "更新に失敗しました", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(ThreadActivity.this, "更新はありませんでした", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Log.v("res_list.size", "NULL DAYO");
						Toast.makeText(ThreadActivity.this, "更新に失敗\nスレが消えている可能性があります", Toast.LENGTH_SHORT).show();
						break;
					}
					
		    	}
		    			
				@Override
		    	public void run() {
		    		
		    		final ArrayList<ResData> res_list;

		    		try {
		    			res_list = (new ReadThreadDataUsingPattern(instance_thread_url)).res_list;
				    	if(res_list == null || res_list.size() == 0){
				    		handler.post(new Runnable() {
			                	@Override
								public void run() {
			                		onFinish(3, -1, -1, null);
			                		pb.setVisibility(View.GONE);
			            			ctv.setVisibility(View.GONE);
			                	}
			            	});
			        		return;
				    	}
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
		                	@Override
							public void run() {
		                		onFinish(1, -1, -1, null);
		            			pb.setVisibility(View.GONE);
		            			ctv.setVisibility(View.GONE);
		                	}
		            	});
						ThreadActivity.this.update_stop = false;
						return;
					}
			    	
		    		// The same count as before means nothing new was posted, so the database is
		    		// left alone.
		    		if(last_count ==  (res_list.size()-1)){
		    			
		    			handler.post(new Runnable() {
		                	@Override
							public void run() {
		                		onFinish(2, -1, -1, null);
		            			pb.setVisibility(View.GONE);
		            			ctv.setVisibility(View.GONE);
		                	}
		            	});
		    			ThreadActivity.this.update_stop = false;
		    			return;
		    			
		    		}else{
		    			
		    			handler.post(new Runnable() {
		                	@Override
							public void run() {
		                		pb.setProgress(30);
		            			pb.setSecondaryProgress(40);
		                	}
		            	});
		    			
		    			boolean update_start = false;
		        		final ArrayList<ResData> insert_data = new ArrayList<ResData>();
		        		String del = null;
		        		
		    			try {
		    				db.beginTransaction();
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    			
		    			try {
		    				
		    				// Inserts start 30 replies before the old end so recently changed
		    				// replies are covered again. For example, a last_count of 50 starts at
		    				// index 20, and anything below 30 starts at 0.
		    				int start_pos = last_count-30;
		    				if(start_pos < 0){
		    					start_pos = 0;
		    				}
		    				
		    				for(int i=start_pos; i<res_list.size(); i++){
		    					
		    					ResData rd = res_list.get(i);
		    					
		            			ContentValues cv = new ContentValues();
		    					cv.put("threadId", instance_thread_id);
		    					cv.put("resId", rd.getResId());
		    					
		    					if(rd.getAuthor() != null){
		    						cv.put("author", rd.getAuthor());
		    					}
		    					
		    					if(rd.getTitle() != null){
		    						cv.put("title", rd.getTitle());
		    					}
		    					
		    					if(rd.getText() != null){
		    						cv.put("comment", rd.getText());
		    					}
		    					
		    					if(rd.getImgUrl() != null){
		    						cv.put("imgUrl", rd.getImgUrl());
		    						cv.put("thumbnailUrl", rd.getThumbnailUrl());
		    						int[] thumbSizes = rd.getThumbnailSize();
									if (thumbSizes != null) {
										cv.put("thumbSize",
												thumbSizes[0] + ","
														+ thumbSizes[1]);
									}
		    					}
		    					
		    					if(rd.getId() != null){
		    						cv.put("ID", rd.getId());
		    					}
		    					
		    					cv.put("date", rd.getDate());
		    					
		    					if(rd.getEmail() != null){
		    						cv.put("email", rd.getEmail());
		    					}
		    					
		    					if(!db.isOpen()){
		    						db = helper.getReadableDatabase();
		    					}
		    					
		    					// Rows already stored make insert return -1. From the first
		    					// successful insert on, every later reply is collected, as new
		    					// replies follow the stored ones.
		    					if(db.insert("TemporalResData", null, cv) != -1){
		    						update_start = true;
		    					}
		    					
		    					if(update_start){
		    						insert_data.add(rd);
		    					}
		    				}
		    				
		    				Log.e("insert_data_SIZE", "-----"+insert_data.size());
		    				
		    				// The thread row gets the new count, delete time and update time in
		    				// the same transaction as the replies.
		    				del = res_list.get(0).getDeleteTime();
		    				ContentValues cv = new ContentValues();
		    				cv.put("date", ""+ new Timestamp(System.currentTimeMillis()));
		    	    		cv.put("resCount", res_list.size());
		    	    		cv.put("deleteTime", del);
		    				db.update("TemporalThreadData", cv, "threadId="+instance_thread_id, null);
		    				
		    				db.setTransactionSuccessful();
		    				
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}finally{
		    				try {
		    					db.endTransaction();
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
		    			}
		    			
		    			final String delFinal = del;
		    			
		    			handler.post(new Runnable() {
		                	@Override
							public void run() {
		                		pb.setProgress(40);
		            			pb.setSecondaryProgress(80);
		            			
		            			ListView lv = (ListView)findViewById(R.id.thread_list);
		            			try {
		    						
		            				ThreadAdapter ta = getListViewAdapter(lv);
		    						
		    						if(ta.getCount() > 0){
		    							// New replies are appended only while the list still shows
		    							// the thread that was refreshed and already has items.
		    							// Otherwise they stay in the database only.
		    							if(instance_thread_id == THREAD_ID){
		    								for (int i = 0; i < insert_data.size(); i++) {
		    									ResData rd = insert_data.get(i);
		    									ta.add(rd);
		    								}
		    							}
		    						}
		    						
		    						pb.setProgress(80);
		                			pb.setSecondaryProgress(100);
		    						
		            				onFinish(0, last_count, res_list.size(), delFinal);
		                			pb.setProgress(100);

		    						
		    						Runnable hideProgress = new Runnable() {
		    							@Override
		    							public void run() {
		    								pb.setVisibility(View.GONE);
		    		            			ctv.setVisibility(View.GONE);
		    							}
		    						};
		    						// The finished bar stays visible for one second before it is
		    						// hidden.
		    						handler.postDelayed(hideProgress, 1000);
		            				

		            				
		    					} catch (Exception e) {
		    						e.printStackTrace();
		    						Log.e("LIST VIEW-->", "" + lv.getAdapter().getClass().toString());
		    					}
		                	}
		            	});
		    		}
		    	}
			});
			threadForUpdate.start();
    	}
    }
    
    /**
     * The menu is rebuilt on every open. The full set appears only while the write button is
     * visible, which means a thread is open; otherwise there is only settings. The deleted-reply
     * item always offers the opposite of the current state.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		menu.clear();

		ImageButton write_ib = (ImageButton) findViewById(R.id.thread_write_image);
		
		if(write_ib.getVisibility() == View.VISIBLE){
			
			menu.add(0, WRITE_ID, 0, "書きこむ").setIcon(R.drawable.ic_menu_edit);
			menu.add(0, UPDATE_ID, 1, "更新").setIcon(R.drawable.ic_menu_refresh);

			menu.add(0, SAVE_ID, 2, "スレを保存").setIcon(R.drawable.ic_menu_save).setEnabled(false);
			menu.add(0, ONLY_IMAGE_ID, 3, "画像だけ見る").setIcon(R.drawable.ic_menu_gallery).setEnabled(false);
			menu.add(0, CLOSE_ID, 4, "閉じる").setIcon(R.drawable.ic_menu_delete);
			menu.add(0, PREFERENCE_ID, 5, "設定").setIcon(R.drawable.ic_menu_preferences);
			menu.add(0, OPEN_THREAD_ON_BROWSER, 6, "ブラウザでスレを開く").setIcon(R.drawable.ic_menu_agenda);
			
			if(!isViewingDeletedRes){
				menu.add(0, VIEW_DELETED_RES, 7, "削除された記事を見る").setIcon(R.drawable.ic_menu_view);
			}else{
				menu.add(0, NOT_VIEW_DELETED_RES, 7, "削除された記事を消す").setIcon(R.drawable.ic_menu_view_not);
			}
		}else{
			menu.add(0, PREFERENCE_ID, 0, "設定").setIcon(R.drawable.ic_menu_preferences);
		}
		
		return true;
	}

	/**
	 * スレッド保存の種類を選ぶダイアログを開く
	 */
    public void openSaveThreadDialog(){
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	
        alertDialogBuilder.setTitle("スレッドを保存します");
        
        final CharSequence[] items = {"軽量版：サムネのみ", "完全版：サムネ＋元画像"};

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int item) {
        	switch(item){
        	case 0:
        		savingThreadUsingDB(true);
        		break;
        	case 1:
        		savingThreadUsingDB(false);
        		break;
        	}
            }
        });
        
        AlertDialog dialog = alertDialogBuilder.create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show(); 
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		
		switch (item.getItemId()) {
		case UPDATE_ID:
			updateThread();
			result = true;
			break;
		case CLOSE_ID:
			closeThread(LIKE_TAB_LL);
			result = true;
			break;
		case WRITE_ID:
			writeRes();
			result = true;
			break;
		case SAVE_ID:
			openSaveThreadDialog();
			result = true;
			break;
		case ONLY_IMAGE_ID:
			Intent only_intent = new Intent(getApplicationContext(), OnlyImageViewActivity.class);
			only_intent.putExtra("THREAD_ID", THREAD_ID);
			startActivity(only_intent);
			
			result = true;
			break;
		case PREFERENCE_ID:
			Intent intent = new Intent(getApplicationContext(), MyPreferenceActivity.class);
			startActivityForResult(intent, OPEN_PREFERENCE_ACTIVITY);
			
			result = true;
			break;
		case VIEW_DELETED_RES:
			changeDeletedRes(true);
			result = true;
			break;
		case NOT_VIEW_DELETED_RES:
			changeDeletedRes(false);
			result = true;
			break;
		case OPEN_THREAD_ON_BROWSER:
			// The scroll position is saved before another app takes over, because this activity
			// may be destroyed while in the background.
			saveReadingPosition();
			final Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(THREAD_URL));
			startActivity(bi);
			
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
    
    
   /**
    * Saves the choice, passes it to the current adapter, and redraws the list without reloading
    * it.
    */
   private void changeDeletedRes(boolean showDeleted){
    	
    	isViewingDeletedRes = showDeleted;

    	threadPref.edit();
		
		SharedPreferences.Editor e = threadPref.edit();
		e.putBoolean("lastViewingDeletedRes", showDeleted);
		e.commit();
    	
    	ListView parent = (ListView) findViewById(R.id.thread_list);
    	
    	ThreadAdapter adapter;
		if(parent.getAdapter() instanceof WrapperListAdapter){
			adapter = (ThreadAdapter) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter();
		}else{
			adapter = (ThreadAdapter) parent.getAdapter();
		}
    	adapter.setViewingDeletedRes(showDeleted);
    	
    	adapter.notifyDataSetChanged();
    	
    }
    
    /**
     * 開いているタブのスレッドを閉じるメソッド
     * @param tab_ll　メインのLIKE_TAB_LL
     */
    private void closeThread(LinearLayout tab_ll){
    	
    	View view = null;
		View nextView = null;

		for (int i = 0; i < tab_ll.getChildCount(); i++) {
			view = tab_ll.getChildAt(i);
			TextView tv = (TextView) view.findViewById(R.id.thread_tab_keep_tv);
			if (tv.getText().toString().equals("1")) {
				if(i+1 < tab_ll.getChildCount()){
					nextView = tab_ll.getChildAt(i+1);
				}else if(i-1 >= 0){
					nextView = tab_ll.getChildAt(i-1);
				}
				break;
			}
		}

		if (view != null) {
			try {
				String str = ((TextView) view.findViewById(
						R.id.thread_tab_keep_thread_id)).getText().toString();

				int threadId = Integer.parseInt(str);
				
				// isOpened is true because the closed tab was the one shown, so deleteTab either
				// opens the neighbour or clears the screen.
				deleteTab(threadId, true, nextView);
				tab_ll.removeView(view);

				if (tab_ll.getChildCount() == 0) {
					ThreadActivity.this.finish();
				}
			} catch (Exception e) {
				Toast.makeText(this, "スレッドを閉じるのに失敗しました", Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    /**
     * Moves the list down by the amount set in "amount_of_slide". With "1win", the last visible
     * row becomes the top row; when only one row is visible, the next row does. A long press
     * either jumps to the end or repeats the step every 100 ms until the button is released.
     */
    private void downSlide(final boolean longClicked){
    	
    	Log.d("donwSlide", "--------------");
    	final ListView listView = ((ListView) findViewById(R.id.thread_list));
    	if(amountOfSride.equals("1res")){
			listView.setSelection(listView
					.getFirstVisiblePosition() + 1);
		}else if(amountOfSride.equals("2res")){
			listView.setSelection(listView
					.getFirstVisiblePosition() + 2);
		}else if(amountOfSride.equals("3res")){
			listView.setSelection(listView
					.getFirstVisiblePosition() + 3);
		}else if(amountOfSride.equals("1win")){
			if(listView.getLastVisiblePosition() == listView.getFirstVisiblePosition()){
				listView.setSelection(listView
						.getLastVisiblePosition() + 1);
			}else{
				listView.setSelection(listView
						.getLastVisiblePosition());
			}
		}
    	
    	if(longClicked){
    
    		if(defaultPref.getBoolean("go_to_bottom_of_thread", false)){
    			final ListView lv = ((ListView) findViewById(R.id.thread_list));
        		// getCount includes the footer, so this selects past the last reply, at the footer
        		// row.
        		lv.setSelection(lv.getCount());
        	}else{
        		
        		// Each run calls downSlide again with longClicked still true, which posts the next
        		// run. The chain ends at the first check that finds the button released.
        		final Runnable downRunnable = new Runnable() {
        			
        			@Override
        			public void run(){
        				if (downButton.isPressed()) {
        					Log.e("donwSlide", "Pressed =============");
        					downSlide(longClicked);
        				}else{
        					Log.i("donwSlide", "Not Pressed =============");
        				}
        			}
        		};
        		handler.postDelayed(downRunnable, 100);
        	}
    	}
    }
    
    /**
     * Volume keys scroll the list one row and are consumed, so the volume does not change. On key
     * release with Shift held: W writes, U updates, P opens settings, S opens the save dialog and
     * D closes the activity. Keys are recorded in KeyInput before these checks so Shift state is
     * known.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
    	
        if(event.getAction() == KeyEvent.ACTION_DOWN){
			key.keyPressed(event);
			if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
				ListView listView = (ListView) findViewById(R.id.thread_list);
				listView.setSelection(listView.getFirstVisiblePosition() - 1);
				return true;
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
				ListView listView = (ListView) findViewById(R.id.thread_list);
				listView.setSelection(listView.getFirstVisiblePosition() + 1);
				return true;
			}
		}else if(event.getAction() == KeyEvent.ACTION_UP){
			key.keyReleased(event);
			Log.d("-------", "dispatch KEY RELEASED-------");
			if(key.isPressing(KeyEvent.KEYCODE_SHIFT_LEFT) || key.isPressing(KeyEvent.KEYCODE_SHIFT_RIGHT))
		    {
				switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_W:
					writeRes();
					break;
					
				case KeyEvent.KEYCODE_U:
					updateThread();
					break;
					
				case KeyEvent.KEYCODE_P:
					Intent intent = new Intent(getApplicationContext(), MyPreferenceActivity.class);
					startActivityForResult(intent, OPEN_PREFERENCE_ACTIVITY);
					break;
					
				case KeyEvent.KEYCODE_S:
					openSaveThreadDialog();
					break;
					
				case KeyEvent.KEYCODE_D:
					finish();
					break;
				}
		    }
		}
	
        return super.dispatchKeyEvent(event);
	}
    
   /**
    * Started for a result so onActivityResult can refresh the thread after a successful post.
    */
   private void writeRes(){
	   final Intent intent = new Intent(getApplicationContext(), WritingResActivity.class);
		intent.putExtra("DEFAULT_EMAIL", defaultPref.getString("default_email_text", ""));
		intent.putExtra("FOCUS_THREAD", THREAD_ID);
		intent.putExtra("ITA_URL", ITA_URL);
		intent.putExtra("DEFAULT_PASSWORD", defaultPref.getString("default_password", ""));
		
		startActivityForResult(intent, WRITING_THREAD_ACTIVITY);
   }
    
    /**
     * Reads the display size at call time, so it reflects the current orientation.
     */
    private int[] getScreenSize(){
    	Display disp;
        WindowManager wm;
    	wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        disp = wm.getDefaultDisplay();
        
        int[] result = new int[]{disp.getWidth(), disp.getHeight()};
        
        return result;
    }
    
    /**
     * Names the file after the thread URL's last segment without its extension; for example
     * "<board>/res/12345.htm" gives "12345.jpg", the "<id>.jpg" name that openThread and the tab
     * icon task use. The copy runs on a worker thread with a 1 KB buffer. A null URL saves
     * nothing.
     */
    private void saveFirstImage(String ImageUrl){
    	
    	Log.d("CHECK", "---FIRST"+ImageUrl);
    	
    	final String fileName;
    	
    	if(ImageUrl != null){
    		fileName = THREAD_URL.substring(THREAD_URL.lastIndexOf("/")+1, THREAD_URL.lastIndexOf("."))+".jpg";
    	}else{
    		return;
    	}
    	
    	final String SD_PATH = Environment.getExternalStorageDirectory().getPath()+"/MayViewerLite/ForHistory/";

        Log.d("CHECK", "---SECOND:"+SD_PATH);
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				
				File directory = new File(SD_PATH);
		    	// The .nomedia file is created only when the folder is first made, so the media
		    	// scanner skips these images.
		    	if(!directory.exists()){
		    		directory.mkdirs();
		    		
		    		File nomedia = new File(SD_PATH+"/.nomedia");
					try {
						nomedia.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
				
				String filePath = SD_PATH + fileName;
				try {
					URL imgURL = new URL(ImageUrl);
					InputStream imageIs = imgURL.openStream();
					OutputStream imageOs = new FileOutputStream(filePath);
					try {
						final byte[] buf = new byte[1024];
						int len;
						while((len = imageIs.read(buf)) > 0){
							imageOs.write(buf, 0, len);
						}
						imageOs.flush();
					} finally {
						imageIs.close();
						imageOs.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}).start();
    	
    }
    
    /**
     * After settings, only the orientation setting is reapplied at once. After a post that
     * succeeded, the thread refreshes when "after_res_writing_thread_auto_update" allows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
    	
    	switch (requestCode) {
    		case OPEN_PREFERENCE_ACTIVITY:
    			controlDisplay();
    			
    			Toast.makeText(this, "設定は一度カタログ画面に戻った後に反映されます", Toast.LENGTH_SHORT).show();
    			break;
    		case WRITING_THREAD_ACTIVITY:
    			if (resultCode == Activity.RESULT_OK) {
    			
    	    		boolean auto_update = defaultPref.getBoolean("after_res_writing_thread_auto_update", true);
    	    		if(auto_update){
    	    			updateThread();
    	    		}
    			}
    			break;
    	}
    	
    }
    
    
    
    /**
     * "flex" frees the orientation, while "tate" and "yoko" lock portrait and landscape.
     * Configuration constants are passed, and controlOrientationFix turns them into ActivityInfo
     * requests. Any other value leaves the orientation as it is.
     */
    private void controlDisplay(){
		
		String str = defaultPref.getString("tate_yoko", "flex");
		Log.e("windowOrientation:", "----"+str);
		if(str.equals("flex")){
			controlOrientationFix(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false);	
		}else if(str.equals("tate")){
			controlOrientationFix(Configuration.ORIENTATION_PORTRAIT, true);
		}else if(str.equals("yoko")){
			controlOrientationFix(Configuration.ORIENTATION_LANDSCAPE, true);
		}
	}
    
    /**
     * The setting is a two-character code. The first character picks dark ("b") or light ("w")
     * colours for the list and footer, and a second character of "0" picks the long divider,
     * anything else the short one. For example, "w1" gives a white short divider on a light
     * background. The value must have at least two characters for the substring calls to work.
     */
    private void changeDivider(){
		
		String str = defaultPref.getString("divider_type", "b0");
		
		ListView lv = (ListView) findViewById(R.id.thread_list);

		String color = str.substring(0,1);
		String length = str.substring(1,2);
		Log.d("Change Divider", "->("+color+","+length+")");
		
		if(color.equals("b")){
			if(length.equals("0")){
				lv.setDivider(getResources().getDrawable(R.drawable.thread_divider_black_l));
			}else{
				lv.setDivider(getResources().getDrawable(R.drawable.thread_divider_black_s));
			}
			
			((TextView)footer_view.findViewById(R.id.for_last_res_sum_res)).setTextColor(Color.parseColor("#FFFFFF"));
			((TextView)footer_view.findViewById(R.id.for_last_res_delete_time)).setTextColor(Color.parseColor("#FFFFFF"));
			((TextView)footer_view.findViewById(R.id.for_last_res_thread_number)).setTextColor(Color.parseColor("#FFFFFF"));
			((LinearLayout)footer_view.findViewById(R.id.for_last_res_back_ll)).setBackgroundColor(Color.parseColor("#181818"));
    		((ListView) findViewById(R.id.thread_list)).setBackgroundColor(Color.parseColor("#181818"));
		}else if (color.equals("w")){
			if(length.equals("0")){
				lv.setDivider(getResources().getDrawable(R.drawable.thread_divider_white_l));
			}else{
				lv.setDivider(getResources().getDrawable(R.drawable.thread_divider_white_s));
			}
			
			((TextView)footer_view.findViewById(R.id.for_last_res_sum_res)).setTextColor(Color.parseColor("#000000"));
			((TextView)footer_view.findViewById(R.id.for_last_res_delete_time)).setTextColor(Color.parseColor("#000000"));
			((TextView)footer_view.findViewById(R.id.for_last_res_thread_number)).setTextColor(Color.parseColor("#000000"));
			((LinearLayout)footer_view.findViewById(R.id.for_last_res_back_ll)).setBackgroundColor(Color.parseColor("#FFFFEE"));
    		((ListView) findViewById(R.id.thread_list)).setBackgroundColor(Color.parseColor("#FFFFEE"));
		}
	}
    
    /**
     * When fixOrient is false, num is ignored and the system chooses.
     */
    private void controlOrientationFix(int num, boolean fixOrient){
		if (fixOrient) {
			if (num == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
