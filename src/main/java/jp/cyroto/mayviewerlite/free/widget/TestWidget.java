/*
 * An app widget that shows up to four watched threads from one board URL per widget, with their
 * thumbnails, and opens a thread or the widget catalog when tapped. Both the system update in
 * onUpdate and the taps, which come back as ACTION_WIDGET_CONTROL broadcasts through onReceive,
 * run on a new background thread. updateWidget reads the board URL and watch keywords through
 * WidgetUtils, fills the four slots, caches each slot's thread in the static array and in
 * preferences, and then loads thumbnails. updateDisplayState must run after every action to
 * re-register the one-shot click intents. The slot cache is keyed by position only, so all widget
 * instances share it.
 */
package jp.cyroto.mayviewerlite.free.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchKeyWord;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.widget.catalog.WidgetCatalogActivity;

public class TestWidget extends AppWidgetProvider {

	private static final String LOG_TAG = "ImagesWidgetProvider";

	// action
	private static final String	ACTION_WIDGET_CONTROL = "jb.cyroto.mayviewerlite.widget.WIDGET_CONTROL";
	/**
	 * These action names travel as the fragment of the click URI built in
	 * makeControlPendingIntent, and onHandleAction matches them there.
	 */
	private static final String ACTION_UPDATE = "update";
	private static final String ACTION_ACT_WATCH_CATALOG = "act_catalog";
	private static final String ACTION_OPEN_THREAD = "open_thread";

	private static final int TIME_TEXTVIEW_ID = R.id.widget_update_time_textview;

	public static final String URI_SCHEME = "may_viewer_lite_widget";
	/**
	 * The six arrays are parallel, and index i addresses slot i. Each must hold at least
	 * CATALOG_TEXT_LENGTH entries, because updateWidget indexes them up to that bound.
	 */
	private static final int[] IMAGE_IDS = {R.id.widget_img1, R.id.widget_img2, R.id.widget_img3, R.id.widget_img4 };
	private static final int[] TITLE_IDS = {R.id.widget_thread_title1, R.id.widget_thread_title2, R.id.widget_thread_title3, R.id.widget_thread_title4 };
	private static final int[] RES_IDS = {R.id.widget_thread_res1, R.id.widget_thread_res2, R.id.widget_thread_res3, R.id.widget_thread_res4 };
	private static final int[] ITA_NAME_IDS = {R.id.widget_ita_name1, R.id.widget_ita_name2, R.id.widget_ita_name3, R.id.widget_ita_name4 };
	private static final int[] CROSS_IDS = {R.id.widget_cross_icon1, R.id.widget_cross_icon2, R.id.widget_cross_icon3, R.id.widget_cross_icon4 };
	private static final int[] BUTTON_IDS = {R.id.widget_open_thread_button1, R.id.widget_open_thread_button2, R.id.widget_open_thread_button3, R.id.widget_open_thread_button4};
	/**
	 * The trailing digit is the slot index, which onHandleAction recovers with endsWith, so the
	 * suffixes must stay single digits.
	 */
	private static final String[] ACTION_OPEN_THREADS = {"open_thread0","open_thread1","open_thread2","open_thread3"};
	public static final int CATALOG_TEXT_LENGTH = 4;
	/**
	 * This in-memory copy of the displayed threads is lost when the process ends, which is why
	 * openThread falls back to the preference copy.
	 */
	private static ThreadData[] registedThreads = new ThreadData[CATALOG_TEXT_LENGTH];

	@Override
	public void onEnabled(Context context) {
		Log.i(LOG_TAG, "onEnabled()");
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

		Log.d(LOG_TAG, "onUpdate(): ");

		// The catalog and the thumbnails are fetched off the main thread.
		new Thread(new Runnable() {
			public void run() {
				// Each widget gets a fresh RemoteViews. updateDisplayState comes second and runs
				// even when updateWidget returns early, so the buttons are wired even with no
				// board configured.
				for (int appWidgetId : appWidgetIds) {

					// 対象のWIDGETレイアウト
					RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

					/* 更新処理 */
					updateWidget(context, appWidgetId, rv, appWidgetManager);
					
					/* 各種イベント処理登録 */
					updateDisplayState(context, rv, appWidgetId);
				}
			}
		}).start();
	}

    /**
     * AppWidgetを削除する処理
     * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        Log.d(LOG_TAG, "onDelete()");

        // The slot entries are not keyed by widget id, so deleting any widget clears the cached
        // threads for all four positions.
        for (int appWidgetId : appWidgetIds) {
            // 各AppWidgetの設定とスレッド情報の削除を行う
            this.deleteStateForId(context,appWidgetId);
            for(int i=0;i<TestWidget.registedThreads.length;i++){
            	TestWidget.clearThreadDataPref(context, i);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 個別ウィジェットのPreferencesを削除
     * @param context
     * @param appWidgetId
     */
    private void deleteStateForId(Context context, int appWidgetId) {

        // Only the board URL entry for this id is removed. The slot entries are cleared separately
        // by the caller.
        SharedPreferences config = context.getSharedPreferences("MayViewerFreeWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = config.edit();

        edit.remove("ReadUrl" + appWidgetId);
        edit.commit();
    }
	
	/**
	 * 各種イベント処理登録
	 * @param rv
	 * @param appWidgetId
	 */
	public void updateDisplayState(Context context, RemoteViews rv, int appWidgetId) {

        // partiallyUpdateAppWidget below merges these click handlers into the existing layout,
        // leaving the text and images already shown in place.
        rv.setOnClickPendingIntent(R.id.widget_update_button, makeControlPendingIntent(context, ACTION_UPDATE, appWidgetId));
        rv.setOnClickPendingIntent(R.id.widget_act_activity_button, makeControlPendingIntent(context, ACTION_ACT_WATCH_CATALOG, appWidgetId));
        for(int i=0;i<TestWidget.BUTTON_IDS.length;i++) {
        	int buttonId = TestWidget.BUTTON_IDS[i];
        	rv.setOnClickPendingIntent(buttonId, makeControlPendingIntent(context, ACTION_OPEN_THREADS[i], appWidgetId));
        }
        
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
		return;
	}
	
	/**
	 * WidgetプロバイダーにブロードキャストするPendingIntentを生成して返す。<br>
	 * @param context
	 * @param command
	 * @param appWidgetId
	 * @return PendingIntent
	 */
	private PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
		Intent active = new Intent();
		
		// プロバイダ、アクションをセットして、ブロードキャストを投げるようにインテントを組み立てる
		active.setAction(ACTION_WIDGET_CONTROL);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/#" + command), String.valueOf(appWidgetId));
		active.setData(data);
		// FLAG_ONE_SHOT makes each intent usable once, so onHandleAction re-registers all of them
		// after every tap.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0 , active, PendingIntent.FLAG_ONE_SHOT);
		return pendingIntent;
	}
	
	/**
	 * ウィジェットのアクションを処理する.<br>
	 * 各種アクションを識別して、状態を元に表示の更新を行う
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param intentData
	 */
	public void onHandleAction(Context context, int appWidgetId, Uri intentData) {

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// タイマーなどで処理が必要になったらこの辺
		String controlType = intentData.getFragment(); 

		// The update button is swapped for the updating indicator while the fetch runs. Exceptions
		// are caught so the button is always restored afterwards.
		if (controlType.equalsIgnoreCase(ACTION_UPDATE)) {
			
			rv.setViewVisibility(R.id.widget_update_button, View.GONE);
			rv.setViewVisibility(R.id.widget_updating_button, View.VISIBLE);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
			
			try {
				this.updateWidget(context, appWidgetId, rv, appWidgetManager);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			rv.setViewVisibility(R.id.widget_update_button, View.VISIBLE);
			rv.setViewVisibility(R.id.widget_updating_button, View.GONE);
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
		}
		else if (controlType.equalsIgnoreCase(ACTION_ACT_WATCH_CATALOG)) {
			this.actWidgetCatalog(context, appWidgetId);
		}
		else if (controlType.startsWith(ACTION_OPEN_THREAD)){
			// The suffix selects the slot: "open_thread2" opens slot 2. Any other ending does
			// nothing.
			if(controlType.endsWith("0")){
				this.openThread(context, appWidgetId, 0);
			}
			else if(controlType.endsWith("1")){
				this.openThread(context, appWidgetId, 1);
			}
			else if(controlType.endsWith("2")){
				this.openThread(context, appWidgetId, 2);
			}
			else if(controlType.endsWith("3")){
				this.openThread(context, appWidgetId, 3);
			}
		}
		// This re-registers all click intents, since the one just fired was one-shot.
		this.updateDisplayState(context, rv, appWidgetId);
		return;
	}

	/**
	 * ウィジェットカタログの表示
	 * @param context
	 */
	private void actWidgetCatalog(Context context, int appWidgetId) {
		Intent actIntent = new Intent(context, WidgetCatalogActivity.class);
		
		// The widget id reaches WidgetCatalogActivity through the "MayViewerLiteWidgetCatalog"
		// preferences, not as an intent extra.
		SharedPreferences pref = context.getSharedPreferences("MayViewerLiteWidgetCatalog", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putInt("APP_WIDGET_ID", appWidgetId);
		e.commit();

		actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		actIntent.setAction(Intent.ACTION_MAIN);
		actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(actIntent);
	}

	private void openThread(Context context, int appWidgetId, int openId) {
		
		// The memory cache is tried first, then the stored slot. If both are empty, as for a blank
		// slot, the tap is ignored.
		ThreadData td = TestWidget.registedThreads[openId];
		if(td != null) {
			this.openActivity(context, td);
		}
		else {
			td = TestWidget.getThreadDataPref(context, openId);
			if(td != null) {
				this.openActivity(context, td);
			}
		}
	}
	
	private void openActivity(Context context, ThreadData td) {
		
		// The thread is handed over by writing these keys to the "thread" preferences before
		// launch, not as intent extras.
		SharedPreferences pref = context.getSharedPreferences("thread", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		
		e.putString("THREAD_TITLE", td.getTitle());
		e.putString("THREAD_URL", td.getThreadUrl());
		e.putString("ITA_NAME", td.getItaName());
		e.putString("ITA_URL", td.getItaUrl());
		e.putString("RES_NUM", td.getResNum());
		e.putInt("THREAD_ID", td.getThreadId());
		e.putString("THUMB_URL", td.getThumbUrl());
		e.commit();

		Intent actIntent = new Intent(context, ThreadActivity.class);
		actIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		actIntent.setAction(Intent.ACTION_MAIN);
		actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(actIntent);
	}
		
	/**
	 * Widgetの表示を更新
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param rv
	 */
	public static void updateWidget(Context context, int appWidgetId, RemoteViews rv, AppWidgetManager appWidgetManager) {

		String readItaUrl = WidgetUtils.getReadItaUrl(context, appWidgetId);
		Log.v("MayViewerFreeWidgetPrefs","----------------------------------------------");
		Log.v("MayViewerFreeWidgetPrefs","save[ReadUrl"+appWidgetId+"]->url["+readItaUrl+"]");
		Log.v("MayViewerFreeWidgetPrefs","----------------------------------------------");

		// With no board URL stored for this widget, nothing is set at all, not even the time.
		if(readItaUrl == null){
			return;
		}
		ArrayList<String> readItaList = new ArrayList<String>();
		readItaList.add(readItaUrl);
        ArrayList<WatchKeyWord> list = WidgetUtils.getWatchKeyWordList(context);
        Date d = new Date();
		// The pattern gives a 24-hour time such as 09:05.
		rv.setCharSequence(TIME_TEXTVIEW_ID, "setText", new SimpleDateFormat("HH':'mm").format(d));

		// With no watch keywords, only the time is set. It reaches the screen through the
		// partiallyUpdateAppWidget call in updateDisplayState.
		if(list.size()>0){
			// The count label shows how many threads exceed the four slots: six threads give
			// "他2件", and four or fewer give "他0件".
			ArrayList<ThreadData> threadList = WidgetUtils.getWatchThreadList(list, readItaList, CATALOG_TEXT_LENGTH);
			if(threadList.size()>CATALOG_TEXT_LENGTH){
				rv.setCharSequence(R.id.widget_act_activity_button, "setText", "他"+(threadList.size()-CATALOG_TEXT_LENGTH)+"件");
			}
			else{
				rv.setCharSequence(R.id.widget_act_activity_button, "setText", "他0件");
			}
			// i is declared outside the loop so the blanking loop below starts at the first unused
			// slot. With two threads, slots 2 and 3 are emptied and their caches cleared.
			int i=0;
			int endPos;
			if(threadList.size()>CATALOG_TEXT_LENGTH){
				endPos = CATALOG_TEXT_LENGTH;
			}
			else{
				endPos = threadList.size();
			}
			for(i=0;i<endPos;i++) {
				ThreadData td = threadList.get(i);
				// A placeholder image is shown until the thumbnail pass below replaces it.
				rv.setImageViewResource(IMAGE_IDS[i], R.drawable.loading_catalog);
				rv.setCharSequence(TITLE_IDS[i], "setText", td.getTitle());
				rv.setCharSequence(RES_IDS[i], "setText", ""+td.getResNum());
                if(td.on_search == true){
                    rv.setViewVisibility(CROSS_IDS[i], View.VISIBLE);
                }
                else{
                    rv.setViewVisibility(CROSS_IDS[i], View.GONE);
                }
				rv.setCharSequence(ITA_NAME_IDS[i], "setText", "["+td.getShortItaName()+"]");
				registedThreads[i] = td;
				registThreadDataPref(context, td, i);
			}
			for(int j=i;j<CATALOG_TEXT_LENGTH;j++){
				rv.setImageViewResource(IMAGE_IDS[j], R.drawable.loading_catalog);
				rv.setCharSequence(TITLE_IDS[j], "setText", "");
				rv.setCharSequence(RES_IDS[j], "setText", "");
				rv.setViewVisibility(CROSS_IDS[j], View.GONE);
				rv.setCharSequence(ITA_NAME_IDS[j], "setText", "");
				registedThreads[j] = null;
				clearThreadDataPref(context, j);
			}

			// The text is pushed before any thumbnail is fetched, so titles appear without waiting
			// on the network.
			appWidgetManager.updateAppWidget(appWidgetId, rv);
		
			// Thumbnails are fetched one at a time, with a full update after each, so images
			// appear slot by slot. A null bitmap shows ic_delete instead.
			for(i=0;i<endPos;i++) {
				ThreadData td = threadList.get(i);
				Bitmap b = WidgetUtils.loadImageFromNetWorkToBitmap(td.getThumbUrl());
				if(b==null){ 
					rv.setImageViewResource(IMAGE_IDS[i], R.drawable.ic_delete);
				}
				else{
					rv.setImageViewBitmap(IMAGE_IDS[i], b);
				}
				appWidgetManager.updateAppWidget(appWidgetId, rv);
			}
		}
		return;
	}

	/**
	 * Keys are suffixed with the slot position 0–3, and getThreadDataPref reads the same keys
	 * back.
	 */
	private static void registThreadDataPref(Context context,ThreadData td,int pos){
        SharedPreferences config = context.getSharedPreferences("MayViewerFreeWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = config.edit();
        edit.putString("THREAD_DATA_TITLE"+pos, td.getTitle());
        edit.putString("THREAD_DATA_URL"+pos, td.getThreadUrl());
        edit.putString("THREAD_DATA_ITA_NAME"+pos, td.getItaName());
        edit.putString("THREAD_DATA_ITA_URL"+pos, td.getItaUrl());
        edit.putString("THREAD_DATA_RES_NUM"+pos, td.getResNum());
        edit.putInt("THREAD_DATA_THREAD_ID"+pos, td.getThreadId());
        edit.putString("THREAD_DATA_THUMB_URL"+pos, td.getThumbUrl());
        edit.commit();
	}

	private static void clearThreadDataPref(Context context,int pos){
        SharedPreferences config = context.getSharedPreferences("MayViewerFreeWidgetPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = config.edit();
        edit.remove("THREAD_DATA_TITLE"+pos);
        edit.remove("THREAD_DATA_URL"+pos);
        edit.remove("THREAD_DATA_ITA_NAME"+pos);
        edit.remove("THREAD_DATA_ITA_URL"+pos);
        edit.remove("THREAD_DATA_RES_NUM"+pos);
        edit.remove("THREAD_DATA_THREAD_ID"+pos);
        edit.remove("THREAD_DATA_THUMB_URL"+pos);
        edit.commit();
	}

	private static ThreadData getThreadDataPref(Context context,int pos){
        SharedPreferences config = context.getSharedPreferences("MayViewerFreeWidgetPrefs", Context.MODE_PRIVATE);
        String title = config.getString("THREAD_DATA_TITLE"+pos, null);
        // A stored title marks an occupied slot. Other missing fields default to "" and the thread
        // id to -1.
        if(title == null){
        	return null;
        }
        String threadUrl = config.getString("THREAD_DATA_URL"+pos, "");
        String itaName = config.getString("THREAD_DATA_ITA_NAME"+pos, "");
        String itaUrl = config.getString("THREAD_DATA_ITA_URL"+pos, "");
        String resNum = config.getString("THREAD_DATA_RES_NUM"+pos, "");
        int threadId = config.getInt("THREAD_DATA_THREAD_ID"+pos,-1);
        String thumbUrl = config.getString("THREAD_DATA_THUMB_URL"+pos, "");
        
        ThreadData td = new ThreadData(threadId,title,resNum,threadUrl,thumbUrl,itaName);
        // The board URL is set after construction because the constructor takes no such argument.
        td.setItaUrl(itaUrl);
        return td;
	}

	/**
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		Log.d(LOG_TAG, "OnReceive:Action: " + action);

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

			// Deletion is handled here and not passed to super, so onDeleted runs once for the
			// single id.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} 
		else if (ACTION_WIDGET_CONTROL.equals(action)) {
			// 処理独自のアクションの際の処理

			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			// Intents without a valid widget id are dropped.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// The update action fetches over the network, so actions run off the main thread.
				final Context ctx = context;
				final int id = appWidgetId;
				// The values are copied to finals so the anonymous Runnable can capture them.
				final Uri data = intent.getData();
				new Thread(new Runnable() {
					public void run() {
						onHandleAction(ctx, id, data);
					}
				}).start();
			}
		} 
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// The standard update broadcast goes to super, which dispatches it to onUpdate.
			super.onReceive(context, intent);
		} 
		else {
			super.onReceive(context, intent);
		}
		return;
	}
}
