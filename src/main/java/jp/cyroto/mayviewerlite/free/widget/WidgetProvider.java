/*
 * Shows up to four watched-keyword threads in a home-screen widget and handles the widget's
 * buttons through three nested services. onUpdate works on a background thread: for each widget
 * instance it fills the views, binds the click intents, and starts WidgetUpdateService with no
 * action, which only rebinds the update button. Both update paths fill the four slots with text
 * first and push that, then download each thumbnail and push again, so images appear one by one.
 * The static registedThreads array is the only state the paths share: both update paths write it
 * slot by slot, and WidgetOpenThreadService reads it when a thread button is tapped.
 */
package jp.cyroto.mayviewerlite.free.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchKeyWord;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.widget.catalog.WidgetCatalogActivity;

/**
 * Slot i in every view-id array below, in THREAD_BUTTON_ACTIONS and in registedThreads refers to
 * the same one of the four thread cells.
 */
public class WidgetProvider extends AppWidgetProvider {
    // ログで使うタグ
    private static final String TAG = "HelloAndroidWidget";

    // アップデートボタン押下のアクション
    private static final String UPDATE_BUTTON_ACTION = "jb.cyroto.mayviewer.widget.UPDATE_BUTTON_ACTION";
    // ActActivity押下のアクション
    private static final String ACT_ACTIVITY_BUTTON_ACTION = "jb.cyroto.mayviewer.widget.ACT_ACTIVITY_BUTTON_ACTION";
    // アップデート時間表示のTextView
    private static final int TIME_TEXTVIEW_ID = R.id.widget_update_time_textview;
    
    // ResourceIDを保持する配列 (サムネイル画像・スレッドタイトル(本文の先頭)・レス数)
    private static final int[] IMAGE_IDS = {
    												R.id.widget_img1,
    												R.id.widget_img2,
    												R.id.widget_img3,
    												R.id.widget_img4};
    /**
     * Like IMAGE_IDS, this array must hold exactly CATALOG_TEXT_LENGTH entries, because the fill
     * and clear loops index all of them up to that count.
     */
    private static final int[] TITLE_IDS = {
    												R.id.widget_thread_title1,
    												R.id.widget_thread_title2,
    												R.id.widget_thread_title3,
    												R.id.widget_thread_title4};
    private static final int[] RES_IDS = {
    												R.id.widget_thread_res1,
    												R.id.widget_thread_res2,
    												R.id.widget_thread_res3,
    												R.id.widget_thread_res4};
    // スレサムネイル下のItaName
    private static final int[] ITA_NAME_IDS = {
				R.id.widget_ita_name1,
				R.id.widget_ita_name2,
				R.id.widget_ita_name3,
				R.id.widget_ita_name4};

    // スレッドタイトル下のHit/Clear表示アイコン
    private static final int[] CROSS_IDS = {
		R.id.widget_cross_icon1,
		R.id.widget_cross_icon2,
		R.id.widget_cross_icon3,
		R.id.widget_cross_icon4};
    
    // ウィジェットに表示するスレッドの数
    private static final int CATALOG_TEXT_LENGTH = 4;
    // スレッドカタログサム押下のアクション
    private static final int[] BUTTON_IDS = {
    												R.id.widget_open_thread_button1,
    												R.id.widget_open_thread_button2,
    												R.id.widget_open_thread_button3,
    												R.id.widget_open_thread_button4};
    /**
     * Each slot gets its own action string, so the four PendingIntents differ even though they
     * share a request code. WidgetOpenThreadService turns the action back into the slot index.
     */
    private static final String[] THREAD_BUTTON_ACTIONS = {
    												"jb.cyroto.mayviewer.widget.THREAD_BUTTON1_ACTION",
    												"jb.cyroto.mayviewer.widget.THREAD_BUTTON2_ACTION",
    												"jb.cyroto.mayviewer.widget.THREAD_BUTTON3_ACTION",
    												"jb.cyroto.mayviewer.widget.THREAD_BUTTON4_ACTION"};
    /**
     * Static, so one copy serves every widget instance and all three services in the process. The
     * most recent refresh of any instance decides what each slot opens. A null entry means the
     * slot is empty.
     */
    private static ThreadData[] registedThreads = new ThreadData[CATALOG_TEXT_LENGTH];

	@Override
	public void onEnabled(Context context) {
		Log.v(TAG, "onEnabled");
		
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Log.v(TAG, "onUpdate");
		
		// The catalog and the thumbnails are fetched off the main thread.
		new Thread(new Runnable() {
			public void run() {
				// Widget instances are handled one after another on this single background thread.
				// Each one gets a full view rebuild, fresh click bindings and a service start.
				final int N = appWidgetIds.length;
				for (int i=0; i<N; i++) {
					int appWidgetId = appWidgetIds[i];
					updateAppWidget(context, appWidgetManager, appWidgetId);
					// Must follow updateAppWidget: that call sends a full update without click
					// intents. The partial updates here add the bindings on top of the views it
					// has just pushed.
					setButtonAction(context, appWidgetManager, appWidgetId);
					
					// アップデート
					Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
					serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// The service intent carries no action, so WidgetUpdateService skips the
					// refresh and only rebinds the update button on every instance.
					context.startService(serviceIntent);
				}
			}
		}).start();
	}

    /**
     * Registers pending intents for the widget buttons.
     */
    private void setButtonAction(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    	 // A single RemoteViews collects all the bindings. Each partial update resends everything
    	 // set on it so far and leaves the displayed text and images alone.
    	 final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    	 
         Intent updateIntent = new Intent(context, WidgetUpdateService.class);
         updateIntent.setAction(UPDATE_BUTTON_ACTION);
         updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
         // The request code is the widget id, so each instance gets its own PendingIntent.
         // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, keeping the
         // widget id current.
         PendingIntent updatePendingIntent = PendingIntent.getService(context, appWidgetId, updateIntent,PendingIntent.FLAG_UPDATE_CURRENT);
         rv.setOnClickPendingIntent(R.id.widget_update_button, updatePendingIntent);
         appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
         
         Intent actIntent = new Intent(context, WidgetActActivityService.class);
         actIntent.setAction(ACT_ACTIVITY_BUTTON_ACTION);
         actIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
         PendingIntent actPendingIntent = PendingIntent.getService(context, appWidgetId, actIntent,PendingIntent.FLAG_UPDATE_CURRENT);
         rv.setOnClickPendingIntent(R.id.widget_act_activity_button, actPendingIntent);
         appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
         
         for (int i = 0; i < THREAD_BUTTON_ACTIONS.length; i++) {
	         Intent buttonIntent = new Intent(context, WidgetOpenThreadService.class);
	         buttonIntent.setAction(THREAD_BUTTON_ACTIONS[i]);
	         buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	         // All four use the same request code. They stay separate PendingIntents only because
	         // their actions differ.
	         PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, buttonIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	         rv.setOnClickPendingIntent(BUTTON_IDS[i], pendingIntent);
	         appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
         }
    }

	/**
	 * Builds the complete widget content for one instance and pushes it with full updates. It runs
	 * on onUpdate's background thread because it fetches the thread list and then blocks on each
	 * thumbnail download.
	 */
	void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		ArrayList<WatchKeyWord> list = WidgetUtils.getWatchKeyWordList(context);
		
    	// アップデートした時間の更新
        updateTime(rv);
    	
    	// With no watch keywords, only the update time is set and the final full update shows the
    	// layout's default slots. registedThreads keeps whatever the last refresh left in it.
    	if( list.size() > 0 ){
    		// Listするスレッド：watchKeyWordに引っかかるスレッド
    		ArrayList<ThreadData> threadList = WidgetUtils.getWatchThreadList(list, WidgetUtils.getReadThreadUrls(), CATALOG_TEXT_LENGTH);
    		// watchKeyWordに引っかかるスレッドの数 - CATALOG_TEXT_LENGTH
    		
    		if( threadList.size() > CATALOG_TEXT_LENGTH) {
    			// CATALOG_TEXT_LENGTH件以上hitした場合は他ｘｘｘｘ件を表示
        		rv.setCharSequence(R.id.widget_act_activity_button, "setText", "他" + (threadList.size() - CATALOG_TEXT_LENGTH) + "件");
        		rv.setViewVisibility(R.id.widget_act_activity_button, View.VISIBLE);
    		}
    		else{
        		rv.setViewVisibility(R.id.widget_act_activity_button, View.GONE);
    		}

    		// endPos is the number of filled slots, the smaller of the hit count and 4. Example: 7
    		// hits give endPos 4 and the button text "他3件". 2 hits give endPos 2, so slots 2 and 3
    		// are cleared below.
    		int endPos = 0;
    		if( threadList.size() > CATALOG_TEXT_LENGTH ) endPos = CATALOG_TEXT_LENGTH;
    		else endPos = threadList.size();

    		// HIT件数に応じたitemを表示
    		for(int i=0; i < endPos; i++){
    			ThreadData td = threadList.get(i);
    			rv.setImageViewResource(IMAGE_IDS[i], R.drawable.loading_catalog);
    			rv.setCharSequence(TITLE_IDS[i], "setText", td.getTitle());
    			rv.setCharSequence(RES_IDS[i], "setText", "" + td.getResNum());
    			if(td.on_search) rv.setViewVisibility(CROSS_IDS[i], View.VISIBLE);
    			else rv.setViewVisibility(CROSS_IDS[i], View.GONE);
    			rv.setCharSequence(ITA_NAME_IDS[i], "setText", "[" + td.getShortItaName() + "]");
    			// Records which thread this slot opens, for WidgetOpenThreadService.
    			registedThreads[i] = td;
    		}
    		
    		// 残りのitemを空にする
    		for(int i=endPos; i < CATALOG_TEXT_LENGTH; i++){
    			rv.setImageViewResource(IMAGE_IDS[i], R.drawable.loading_catalog);
    			rv.setCharSequence(TITLE_IDS[i], "setText", "");
    			rv.setCharSequence(RES_IDS[i], "setText", "");
    			rv.setViewVisibility(CROSS_IDS[i], View.GONE);
    			rv.setCharSequence(ITA_NAME_IDS[i], "setText", "");
    			// A null entry makes a tap on this cleared slot do nothing.
    			registedThreads[i] = null;
    		}
    		
    		// 通知を送信
    		appWidgetManager.updateAppWidget(appWidgetId, rv);
    		
    		for(int i=0; i < endPos; i++){
        		// 画像の読み込み
    			ThreadData td = threadList.get(i);
    	        // Each download blocks in turn, so four slow images can delay the last one by four
    	        // connect timeouts. A failed download shows ic_delete in that slot.
    	        Bitmap b = loadImageFromNetWorkToBitmap(td.getThumbUrl());
    	        if (b == null) {
    	            rv.setImageViewResource(IMAGE_IDS[i], R.drawable.ic_delete);
    	        } else {
    	            rv.setImageViewBitmap(IMAGE_IDS[i], b);
    	        }
    	        // 通知を送信
    	        appWidgetManager.updateAppWidget(appWidgetId, rv);
    		}
    	}
        
        // 通知を送信
        appWidgetManager.updateAppWidget(appWidgetId, rv);
	}
	
	/**
	 * 画像のダウンロードを行う<br>
	    */
	public static Bitmap loadImageFromNetWorkToBitmap(String img) {
	    // Fetches the URL with a GET request and a 3-second connect timeout, then decodes the
	    // body. It returns null on any exception, including a malformed URL or a null argument. It
	    // also returns null when BitmapFactory cannot decode the data.
	    Bitmap b = null;
	    try {
	    	URL url = new URL(img);
	        HttpURLConnection http = (HttpURLConnection)url.openConnection();

	        http.setRequestMethod("GET");
	        http.setConnectTimeout(3000);
	        http.connect();
	        InputStream in = http.getInputStream();
	        b = BitmapFactory.decodeStream(in);

	        in.close();
	        http.disconnect();
	        return b;
	    } catch(Exception e) {
	    }
	    finally {
	    	b=null;
	    }
	    return null;
	}

	/**
	 * アップデート時間をTextViewにセット
	 * @param rv
	 */
	private void updateTime(RemoteViews rv) {

		Date now = new Date();
        // The hour is on a 24-hour clock in the device's default time zone, for example 14:05.
        rv.setCharSequence(TIME_TEXTVIEW_ID, "setText",  new SimpleDateFormat("HH':'mm").format(now));
	}

    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        Log.v(TAG, "onDeleted");

        super.onDeleted(context, appWidgetIds);
    }

    @Override
	public void onDisabled(Context context) {
        Log.v(TAG, "onDisabled");

        super.onDisabled(context);
    }
	
    @Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.v(TAG, "onReceive[" + action + "]");
        
        // Both branches hand the intent to the base class, which dispatches it to onUpdate,
        // onDeleted, onEnabled or onDisabled.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
             super.onReceive(context, intent);
        } else {
        	super.onReceive(context, intent);
        }
    }
    
    // WIDGET操作のサービス
    public static class WidgetUpdateService extends Service {

        @Override
        public void onStart(Intent intent, int startId) {
        	super.onStart(intent, startId);
        	
        	final Context context = this.getApplicationContext();
            // Names this provider, so getAppWidgetIds below returns every placed instance of the
            // widget, not just the one that was tapped.
            final ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(),R.layout.widget_layout);
            
    		// Only the update-button action runs the refresh. Any other start only rebinds the
    		// button below.
    		// A sticky restart hands in a null intent, which only rebinds the button.
    		if(intent != null && UPDATE_BUTTON_ACTION.equals(intent.getAction())) {
    			// The -1 stays only when the intent has no extras. If extras exist without the
    			// key, getInt yields 0. The id is only logged, because the refresh below covers
    			// all instances.
    			int appWidgetId = -1;
    			if(intent.getExtras() != null) {
    				appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
    			}
            	Log.e("WidgetProvider", "appWidgetId:" + appWidgetId);

            	// 更新ボタン押下時の処理 (the refresh fetches off the main thread)
            	final Intent updateIntent = intent;
            	// Swapping the buttons and then fetching catalog data and images would block
            	// onStart, so the whole refresh runs on its own thread.
            	new Thread(new Runnable() {
            		public void run() {
            			setUpdateButtonAction(updateIntent, context, thisWidget);
            		}
            	}).start();
    		}
    		
    	    Intent clickIntent = new Intent(this, WidgetUpdateService.class);
    	    clickIntent.setAction(UPDATE_BUTTON_ACTION);

    	    // Request code 0 and no extras, so every instance shares this one PendingIntent. It
    	    // replaces the per-widget update binding that setButtonAction made.
    	    PendingIntent pendingIntent = PendingIntent.getService(this, 0, clickIntent, 0);

    		// ボタンに押された時のアクションを設定
    		remoteViews.setOnClickPendingIntent(R.id.widget_update_button,
    				pendingIntent);
    		
    		// Partial update: only the update-button click binding changes on each instance.
    		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
        }
        
        /**
         * Shows the updating button while updateWidget runs, then restores the update button. The
         * same remoteViews accumulates the content too, so the final push carries the refreshed
         * slots along with the button state.
         */
        private void setUpdateButtonAction(Intent intent, Context context, ComponentName thisWidget) {
        	
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		final RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
    				R.layout.widget_layout);
    		
    		if(UPDATE_BUTTON_ACTION.equals(intent.getAction())) {
    			// 「更新ボタン」⇒「更新中ボタン」に変更
    			remoteViews
    					.setViewVisibility(R.id.widget_update_button, View.GONE);
    			remoteViews.setViewVisibility(R.id.widget_updating_button, View.VISIBLE);
    			// This push has to happen before updateWidget blocks on the network, or the user
    			// would see no feedback.
    			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    			
    	    	// 各種更新処理
        		updateWidget(appWidgetManager, context, thisWidget, remoteViews);
    			
    			// 通常状態に戻す
    			remoteViews.setViewVisibility(R.id.widget_update_button, View.VISIBLE);
    			remoteViews.setViewVisibility(R.id.widget_updating_button, View.GONE);
    			// The update button becomes visible again only after every thumbnail has been
    			// tried.
    			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    		}
    		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        }
        
    	// watchKetWordにぶら下がるスレッドの表示を更新
        private void updateWidget(AppWidgetManager appWidgetManager, Context context, ComponentName thisWidget, RemoteViews rv) {
        	// watchKewWordを取得
    		ArrayList<WatchKeyWord> list = WidgetUtils.getWatchKeyWordList(context);
    		
        	// アップデートした時間の更新
    		Date now = new Date();
            // Set on the shared rv passed in by setUpdateButtonAction, so the time travels with
            // the button-state changes.
            rv.setCharSequence(TIME_TEXTVIEW_ID, "setText",  new SimpleDateFormat("HH':'mm").format(now));

    		
        	// Same slot logic as updateAppWidget. The differences: it uses partial updates, and it
        	// pushes to every instance of this provider rather than one widget id.
        	if( list.size() > 0 ){
        		// Listするスレッド：watchKeyWordに引っかかるスレッド
        		ArrayList<ThreadData> threadList = WidgetUtils.getWatchThreadList(list, WidgetUtils.getReadThreadUrls(), CATALOG_TEXT_LENGTH);
        		// watchKeyWordに引っかかるスレッドの数 - CATALOG_TEXT_LENGTH
        		
        		if( threadList.size() > CATALOG_TEXT_LENGTH) {
        			// CATALOG_TEXT_LENGTH件以上hitした場合は他ｘｘｘｘ件を表示
            		rv.setCharSequence(R.id.widget_act_activity_button, "setText", "他" + (threadList.size() - CATALOG_TEXT_LENGTH) + "件");
                    rv.setViewVisibility(R.id.widget_act_activity_button, View.VISIBLE);
        		}
        		else{
        			rv.setViewVisibility(R.id.widget_act_activity_button, View.GONE);
        		}

        		int endPos = 0;
        		if( threadList.size() > CATALOG_TEXT_LENGTH ) endPos = CATALOG_TEXT_LENGTH;
        		else endPos = threadList.size();

        		// HIT件数に応じたitemを表示
        		for(int i=0; i < endPos; i++){
        			ThreadData td = threadList.get(i);
        			rv.setImageViewResource(IMAGE_IDS[i], R.drawable.loading_catalog);
        			rv.setCharSequence(TITLE_IDS[i], "setText", td.getTitle());
        			rv.setCharSequence(RES_IDS[i], "setText", "" + td.getResNum());
        			if(td.on_search) rv.setViewVisibility(CROSS_IDS[i], View.VISIBLE);
        			else rv.setViewVisibility(CROSS_IDS[i], View.GONE);
        			rv.setCharSequence(ITA_NAME_IDS[i], "setText", "[" + td.getShortItaName() + "]");
        			registedThreads[i] = td;
        		}
        		
        		// 残りのitemを空にする
        		for(int i=endPos; i < CATALOG_TEXT_LENGTH; i++){
        			rv.setImageViewResource(IMAGE_IDS[i], R.drawable.loading_catalog);
        			rv.setCharSequence(TITLE_IDS[i], "setText", "");
        			rv.setCharSequence(RES_IDS[i], "setText", "");
        			rv.setViewVisibility(CROSS_IDS[i], View.GONE);
        			rv.setCharSequence(ITA_NAME_IDS[i], "setText", "");
        			registedThreads[i] = null;
        		}
        		
        		// 通知を送信
        		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), rv);
        		
        		for(int i=0; i < endPos; i++){
            		// 画像の読み込み
        			ThreadData td = threadList.get(i);
        	        Bitmap b = loadImageFromNetWorkToBitmap(td.getThumbUrl());
        	        if (b == null) {
        	            rv.setImageViewResource(IMAGE_IDS[i], R.drawable.ic_delete);
        	        } else {
        	            rv.setImageViewBitmap(IMAGE_IDS[i], b);
        	        }
        	        // 通知を送信
        	        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), rv);
        		}
        	}
            
            // 通知を送信
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), rv);
        	
        }
        
        /**
         * Only shows a toast naming the tapped slot index, then pushes an empty partial update.
         * Nothing in this class calls it.
         */
        private void setOpenThreadButtonAction(Intent intent, Context context, int appWidgetId) {
        	
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		final RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
    				R.layout.widget_layout);
    		
    		for (int i = 0; i < THREAD_BUTTON_ACTIONS.length; i++) {
        		if(THREAD_BUTTON_ACTIONS[i].equals(intent.getAction())){
        	        Toast.makeText(context, "スレボタン[" + i + "]押されました", Toast.LENGTH_SHORT).show();
        		}
    		}
    		
    		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        }

    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    }
    
    // ActActivity開くActionを管理
    public static class WidgetActActivityService extends Service {

    	@Override
    	public void onStart(Intent intent, int startId) {
    		super.onStart(intent, startId);
    		// A sticky restart hands in a null intent; with nothing to act on, the service
    		// returns.
    		if(intent == null) return;
    		// Relies on extras being present. The intents built in setButtonAction always carry
    		// the widget id.
    		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
    		Context context = this.getApplicationContext();
    		// 押されたボタンに応じた処理
    		setActActivityButtonAction(intent, context, appWidgetId);
    	}

    	private void setActActivityButtonAction(Intent intent, Context context, int appWidgetId) {
    		if(ACT_ACTIVITY_BUTTON_ACTION.equals(intent.getAction())) {
    	        Toast.makeText(context, "ActActivity押されました[" + appWidgetId + "]", Toast.LENGTH_SHORT).show();
    	        // The catalog screen finds out which widget launched it from this stored id.
    	        // commit() writes synchronously, so the value is stored before the activity
    	        // starts.
    	        getSharedPreferences(WidgetCatalogActivity.PREFS_WIDGET_CATALOG_NAME, MODE_PRIVATE).edit().putInt(WidgetCatalogActivity.PREFS_APP_WIDGET_ID, appWidgetId).commit();
    	        // the catalog screen reads this widget's board under the key WidgetConfiguration uses
    	        getSharedPreferences(WidgetConfiguration.PREFS_NAME, MODE_PRIVATE).edit().putString(WidgetConfiguration.PREF_READ_URL_NAME + appWidgetId, WidgetUtils.getReadThreadUrls().get(0)).commit();
    	        // Built only after both preference writes have finished.
    	        Intent actIntent = new Intent(this, WidgetCatalogActivity.class);
    			actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    			actIntent.setAction(Intent.ACTION_MAIN);
    			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
    			// service, which has no task of its own.
    			actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    			startActivity(actIntent);
    		}
    		
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    }
    
 // スレッドのactivityを開く
    public static class WidgetOpenThreadService extends Service {

    	@Override
    	public void onStart(Intent intent, int startId) {
    		super.onStart(intent, startId);
    		// Same null-intent guard as WidgetActActivityService.
    		if(intent == null) return;
    		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
    		Context context = this.getApplicationContext();
    		// 押されたボタンに応じた処理
    		setOpenThreadButtonAction(intent, context, appWidgetId);
    	}

    	private void setOpenThreadButtonAction(Intent intent, Context context, int appWidgetId) {
    		for (int i = 0; i < THREAD_BUTTON_ACTIONS.length; i++) {
    			// The action picks slot i. A null entry, from a cleared slot or from a process
    			// restart that reset the static array, makes the tap do nothing.
    			if(THREAD_BUTTON_ACTIONS[i].equals(intent.getAction()) && registedThreads[i] != null) {
        	        Toast.makeText(context, "OpenThread押されました[" + appWidgetId + "]\n" + "[" + registedThreads[i].getTitle() + "]", Toast.LENGTH_SHORT).show();
        	        ThreadData td = registedThreads[i];
        	        // SharedPreferencesを編集。各データをセット・保存。
        	        SharedPreferences pref = this.getSharedPreferences("thread", Context.MODE_PRIVATE);
        	        // The fields go into the "thread" preferences for ThreadActivity to read.
        	        // commit() finishes before the activity starts.
        	        SharedPreferences.Editor editor = pref.edit();
        	        editor.putString("THREAD_TITLE", td.getTitle());
        	        editor.putString("THREAD_URL", td.getThreadUrl());
        	        editor.putString("ITA_NAME", td.getItaName());
        	        editor.putString("ITA_URL", td.getItaUrl());
        	        editor.putString("RES_NUM", td.getResNum());
        	        editor.putInt("THREAD_ID", td.getThreadId());
        	        editor.putString("THUMB_URL", td.getThumbUrl());
        	        editor.commit();
        	        // The activity is launched as a new task because this runs in a service.
        	        Intent actIntent = new Intent(this, ThreadActivity.class);
        			actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        			actIntent.setAction(Intent.ACTION_MAIN);
        			actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        			startActivity(actIntent);
        		}
    		}

    		
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		return null;
    	}
    }
    

}
