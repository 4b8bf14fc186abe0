/*
 * Runs the board-selection screen: it lists boards from the local SQLite table ita_table, and a
 * tap opens that board's catalog screen with the board's URL and name. The update button downloads
 * a board menu page on a worker thread, rebuilds ita_table from it, then posts back to the UI
 * thread to redraw the list. Five favorite buttons keep their board in the "FavoriteAction"
 * preferences, and the watch dialog edits the WatchList table. onCreate opens the shared db field
 * before any step that reads it, and onDestroy closes it. At startup the screen also does
 * housekeeping: it creates folders, prunes tables and caches, and shows one-time dialogs.
 */
package jp.cyroto.mayviewerlite.free.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.CatalogActivity;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchKeyWord;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchingListAdapter;
import jp.cyroto.mayviewerlite.free.main.help.HelpActivity;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.HTMLParser;
import jp.cyroto.mayviewerlite.free.support.KeyInput;
import jp.cyroto.mayviewerlite.free.support.Tag;
import jp.cyroto.mayviewerlite.free.support.utils.AddAdMobView;
import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;

public class MayViewerLite extends Activity {
	/* 設定 */
	private static final int PREFERENCE_ID = (Menu.FIRST);
	
	
	/* MayViewerのバージョン情報 */
	private final String VER = "2.20"; 
	/**
	 * Shown next to VER in the help dialog; only VER is ever parsed as a number.
	 */
	private final String DATE = "7/09";
	
	/* DB */
	DatabaseHelper helper;
	/**
	 * Opened once in onCreate and shared by every query and update in this activity, including the
	 * worker thread in reloadIta; closed in onDestroy.
	 */
	SQLiteDatabase db;
	
	/* キーイベント */
	KeyInput key = new KeyInput();
	
	/* watch */
	Dialog watchingDialog;
	
	/* その他変数 */
	private final Handler handler = new Handler();
    
	/* Activity 番号*/
	private static final int OPEN_PREFERENCE_ACTIVITY = (2);
	/**
	 * OPEN_PREFERENCE_ACTIVITY and OPEN_CATALOG_ACTIVITY share the value 2, so onActivityResult
	 * cannot tell the two apart and refreshes the favorite buttons after either returns.
	 */
	private static final int CREATE_THREAD_ACTIVITY = (3);
	private static final int OPEN_CATALOG_ACTIVITY =(2);
	
	/**
	 * Looked up by reflection only when the is01_full_screen preference is on and the class loads;
	 * otherwise it stays null.
	 */
	Method setFullScreenMode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//is01を認識
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the lookup happens here; onResume does the invoke, with true, each time the screen
		// returns.
		if(sp.getBoolean("is01_full_screen", false)){
			try {
		        Class<?> sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
		        Class<?>[] paramstype = {boolean.class};
		        setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramstype);
		    } catch (Exception e) {
				Log.d("is01fullscreen","failed"+e.getMessage()+":"+e.getClass().toString());
		    }
		}
		
		this.setTitle("MayViewerLite 板選択");
		
		//adMob広告初期化
		AddAdMobView.addView(this, (LinearLayout)findViewById(R.id.main_mayviewerlite_ll), true);
		
		//音量ボタンでメディア音量調節
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Dbの準備
		helper = new DatabaseHelper(this, VersionCodeGetter.getVersionCode(this));
		// The database must be open before the calls below: openFavButton, openItaListView and
		// checkWatchingThread all read it.
		db = helper.getReadableDatabase();
		
		// Folders are created before checkCashDelete, which counts and deletes under the Catalog
		// folder.
		createFolders();
		
		controlDisplay();
		
		
		/* 一番下の空白 */
			ImageView iv = new ImageView(this);
			iv.setImageDrawable(new ColorDrawable(Color.parseColor("#181818")));
			iv.setFocusable(false);
			iv.setMinimumHeight(this.getResources().getDimensionPixelSize(R.dimen.thread_last_padding_size));
			final ListView lv = (ListView)findViewById(R.id.ita_list);
			// The footer is added before openItaListView sets the adapter, because older ListView
			// versions reject addFooterView after setAdapter.
			lv.addFooterView(iv);
			lv.setFooterDividersEnabled(false);
		//
		
		/* ヘルプアイコンの動作 */
			final ImageButton help_iv = (ImageButton)findViewById(R.id.main_help_image);
			help_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickHelp();
				}
			});
		//
		
		/* 監視アイコンの動作 */
			final ImageButton watch_iv = (ImageButton)findViewById(R.id.main_watch_image);
			watch_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickWatch();
				}
			});
		//
		
		/* 更新アイコンの動作 */
			final ImageButton update_iv = (ImageButton)findViewById(R.id.main_update_image);
			update_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickUpdate();
				}
			});
		//
		
		/* お気に入りの設定 */
			openFavButton();
		//
		
		/* 板一覧リストの表示 */
			openItaListView();
			((ListView)findViewById(R.id.ita_list)).setNextFocusDownId(R.id.main_watch_image);
			((ListView)findViewById(R.id.ita_list)).requestFocus();
		//
		
		/* アップデート内容 */
			this.openUpdateDialog();
		//
		
		/* 初回起動 */
			this.openFirstDialog();
		//
		
		this.checkCashDelete();
		
		// The throwaway WebView below is created only to clear the app-wide WebView cache, form
		// data and history; a failure is logged and startup goes on.
		this.checkWatchingThread();
		
		//WebView関係のキャッシュを削除
		try{
			WebView view = new WebView(this);
			view.clearCache(true);
			view.clearFormData();
			view.clearHistory();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Counts WatchingThread rows and, past 15, deletes all of them rather than the oldest. For
	 * example, 16 rows leave 0, while 15 rows are kept. The sort order in the query does not
	 * change the count.
	 */
	private void checkWatchingThread() {
		try{
    		Cursor c = db.query("WatchingThread", new String[]{"ThreadId", "title", "resCount", "threadUrl", "imgUrl", "itaName"},null, null, null, null, "date desc");
    		int count = c.getCount();
    		c.close();
    		//監視スレが15件を超えたら全て削除
    		if(count > 15){
    			db.delete("WatchingThread", null, null);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	private void checkCashDelete(){
		//キャッシュ自動削除が有効かを確認
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference value carries an "acd" suffix that is stripped before parsing, so the
		// default "250acd" gives a limit of 250. A value that is still not numeric throws
		// NumberFormatException here, which is outside the try.
		if(sp.getBoolean("use_auto_cash_delete", false)){
			//キャッシュ自動削除:有効
			int dead_num = Integer.parseInt(sp.getString("num_auto_cash_delete", "250acd").replaceAll("acd",""));
			try{
				// The cache is cleared only when its count is strictly above the limit, and then
				// the whole Catalog folder is deleted on a worker thread behind an indeterminate
				// progress dialog.
				int cash_num = SDcardUtil.getCashNum();
				if(cash_num > dead_num){
					final ProgressDialog p_dialog = new ProgressDialog(this);
					p_dialog.setIndeterminate(true);
					p_dialog.setMessage("キャッシュ削除中");
					p_dialog.show();
					new Thread(new Runnable(){
						@Override
						public void run(){
							//キャッシュ削除
							SDcardUtil.deleteFolder(new File(Environment.getExternalStorageDirectory().getPath() + "/MayViewerLite/Catalog/"));
							p_dialog.dismiss();
						}
					}).start();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void openUpdateDialog(){
		//アップデート内容
		SharedPreferences pref = this.getSharedPreferences("MayViewerLite", MODE_PRIVATE);
		// A stored version that won't parse leaves ver at 0, so the dialog shows again. A missing
		// one is treated as a first launch and shown as "---".
		String last_ver = pref.getString("last_version", null);
		double ver = 0;
		if(last_ver != null){
			try{
				ver = Double.parseDouble(last_ver);
			}catch(Exception e){
			}
		}else{
			//初回起動
			ver = 0;
			last_ver = "---";
		}
		// The versions are compared as doubles. "2.20" parses to 2.2, so a stored "2.2" counts as
		// the same version and no dialog appears.
		double now_ver = Double.parseDouble(VER);
		
		if(ver < now_ver){
			Editor e = pref.edit();
			// The new version is saved before the dialog is built, so the notes show once per
			// version even if the dialog is never closed.
			e.putString("last_version", VER); //MayViewerのバージョンをhard codedで挿入
			e.commit();
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle("アップデート内容");
	        final String content = "◇Ver.2.21\n"
	        		+ "端末によって起動できなくなる不具合を直しました\n\n"
	        		
	        		+ "◇Ver.2.20\n"
	        		+ "■削除された記事の表示・非表示に対応\n"
	        		+ "― 「スレッド閲覧画面→menu→その他」から変更可能\n"
	        		+ "■画像の保存先が任意に設定可能になりました\n"
	        		+ "― 「設定→画像の保存先の変更」から可能です\n"
	        		+ "■スレッドと板をブラウザで開くことが可能になりました\n"
	        		+ "― 「設定→その他→ブラウザで開く」\n"
	        		+ "■スレッド閲覧画面の下矢印の長押し時に「一番下まで移動」が選択できるようになりました\n"
	        		+ "― デフォルトではOFFになっています、設定から変更してください\n"
	        		+ "■レス書込み後自動更新がかかるようになりました\n"
	        		+ "― 設定より機能を切ることが可能です\n"
	        		+ "■スレッド投稿時、自動的に投稿したスレを開くようになりました\n"
					+ "― 設定より機能を切ることが可能です\n"
					+ "■履歴機能を一部変更\n"
					+ "― 試験的にお気に入りスレを記憶することを可能にしました\n"
					+ "■スレッド閲覧画面のレス部分のレイアウト一部変更\n"
					+ "■スレッド閲覧画面の文字化けを解消\n"
	        		+ "■一部の不具合解消";
	        View view = LayoutInflater.from(this).inflate(R.layout.update_content_dialog, null);
	        ((TextView)view.findViewById(R.id.update_content_dialog_oldver)).setText(last_ver);
	        ((TextView)view.findViewById(R.id.update_content_dialog_newver)).setText(VER);
	        ((TextView)view.findViewById(R.id.update_content_dialog_textview)).setText(content);
	        alertDialog.setView(view);
	        final AlertDialog dialog = alertDialog.create();
	        ((Button)view.findViewById(R.id.update_content_dialog_close)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						dialog.dismiss();
					}catch(Exception e){
						
					}
				}
	        	
	        });
	        dialog.show();
		}
	}
	
	private void openFirstDialog(){
		//初回起動
		SharedPreferences pref = this.getSharedPreferences("MayViewerLite", MODE_PRIVATE);
		// The flag is set right after the dialog is shown, not when it is closed, so this dialog
		// appears on one launch only.
		if(!pref.getBoolean("FIRST_START_UP", false)){
			AlertDialog.Builder dia = new AlertDialog.Builder(this);
			View actionAlertView = LayoutInflater.from(this).inflate(R.layout.first_start_up_dialog_layout, null);
			Button bt = (Button)actionAlertView.findViewById(R.id.first_start_up_close);
			
			dia.setCustomTitle(actionAlertView);
			final AlertDialog aDia= dia.create();
			aDia.show();
			
			bt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					aDia.dismiss();
				}
			});
			
			//もう一度表示しないように
			Editor e = pref.edit();
			e.putBoolean("FIRST_START_UP", true);
			e.commit();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Resets every TemporalThreadData row with onTab > 0 back to 0, then closes db in finally.
		// Any update failure is swallowed, so the close still runs.
		try{
			//閉じられていないタブを0に
			ContentValues cv = new ContentValues();
			cv.put("onTab", 0);
			db.update("TemporalThreadData", cv, "onTab > 0", null);
		}catch(Exception e){
			
		}finally{
			if(db != null) db.close();
		}
	}
	
	public void onResume(){
		super.onResume();
		Log.d("onResume()", "---now");
		try {
            // When the full-screen lookup was skipped or failed, setFullScreenMode is null and
            // invoke throws; the catch logs "failed" and the screen resumes normally.
            this.setFullScreenMode.invoke(null, true);
        } catch (Exception e) {
            Log.d("is01fullscreen","failed");
        }
	}
	
	/**
	 * Builds a new dialog on each click, with buttons that open a shortcut list dialog or the help
	 * screen.
	 */
	private void clickHelp(){
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.version_dialog_layout);
		dialog.setTitle("Thank You for Installing !!");
		
		//バージョン情報
		((TextView)dialog.findViewById(R.id.version_dialog_ver)).setText(VER);
		((TextView)dialog.findViewById(R.id.version_dialog_date)).setText(DATE);
		
		//ショートカットキー一覧
		((Button)dialog.findViewById(R.id.version_dialog_open_short_cut_key)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new Dialog(MayViewerLite.this);
				dialog.setContentView(R.layout.shortcut_dialog_layout);
				dialog.setTitle("ショートカットキー一覧");
				dialog.show();
			}
		});
		
		//クイックヘルプ
		((Button)dialog.findViewById(R.id.version_dialog_open_help_activity)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MayViewerLite.this,
						HelpActivity.class);
				startActivity(intent);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Each folder sits in its own try, so one failure does not stop the rest. mkdirs runs only
	 * when the folder is missing.
	 */
	private void createFolders(){
		//MayViewerLiteフォルダの作成
		String BASE_URL = Environment.getExternalStorageDirectory().getPath() + "/MayViewerLite";
		try{
			File directory = new File(BASE_URL);
			if(!directory.exists()) {
				directory.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//カタログ用デスクトップ保存フォルダの作成
		try{
			File catalog_directory = new File(BASE_URL + "/Catalog");
			if(!catalog_directory.exists()) {
				catalog_directory.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The empty .nomedia file keeps media scanners out of the folder. createNewFile just
		// returns false when the file already exists, so this is safe to run at every startup.
		File catalog_nomedia = new File(BASE_URL + "/Catalog/.nomedia");
		try{
			catalog_nomedia.createNewFile();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//履歴用のデスクトップ保存フォルダの作成
		try{
			File forhistory_directory = new File(BASE_URL + "/ForHistory");
			if(!forhistory_directory.exists()) {
				forhistory_directory.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		File forhistory_nomedia = new File(BASE_URL + "/ForHistory/.nomedia");
		try{
			forhistory_nomedia.createNewFile();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//スレッド転送データ移動先の作成
		try{
			File savethread_directory = new File(BASE_URL + "/SavedThread");
			if(!savethread_directory.exists()) {
				savethread_directory.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//保存画像用フォルダの作成
		try{
			File saveimg_directory = new File(BASE_URL + "/SaveImg");
			if(!saveimg_directory.exists()) {
				saveimg_directory.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void clickWatch(){
		// A new dialog is stored in the field on each call, so the inner listeners always refer to
		// the newest dialog.
		watchingDialog = new Dialog(this);
		watchingDialog.setContentView(R.layout.watching_word_dialog_layout);
		watchingDialog.setTitle("監視キーワードの管理");
		
		reloadWatchingListView(watchingDialog);
		
		//リストに加える処理
		watchingDialog.findViewById(R.id.watching_word_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				try{
					EditText edit = ((EditText) watchingDialog.findViewById(R.id.watching_word_keyword));
					String insert_word = edit.getText().toString();
					// Empty input is ignored with no message. The same word can be stored more
					// than once, because nothing checks for duplicates.
					if(insert_word.length() > 0){
						ContentValues cv = new ContentValues();
						cv.put("name", insert_word);
						cv.put("match_case", 0);
						// New keywords always get match_case 0. A failed insert here returns -1
						// without throwing, so the success toast still shows; only an exception
						// reaches the failure toast.
						db.insert("WatchList", null, cv);
						Toast.makeText(MayViewerLite.this, "登録に成功しました", Toast.LENGTH_SHORT).show();
						edit.setText("", TextView.BufferType.NORMAL);
						// The list is reloaded from the table rather than updated in place, so it
						// shows whatever the insert actually wrote.
						reloadWatchingListView(watchingDialog);
					}
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(MayViewerLite.this, "登録に失敗しました", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//閉じる処理
		watchingDialog.findViewById(R.id.watching_word_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				watchingDialog.dismiss();
			}
		});
		
		//キーボード表示時はダイアログをリサイズする
		watchingDialog.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		watchingDialog.show();
	}
	
	/**
	 * Can run more than once (after the settings screen returns); each run re-reads the
	 * preferences and replaces every listener. Button i uses the keys set_favi, ita_favi and
	 * ita_urli.
	 */
	private void openFavButton(){
		final SharedPreferences pref = getSharedPreferences("FavoriteAction", MODE_PRIVATE);
		ArrayList<ImageButton> list = new ArrayList<ImageButton>();
		list.add((ImageButton)findViewById(R.id.main_fav1));
		list.add((ImageButton)findViewById(R.id.main_fav2));
		list.add((ImageButton)findViewById(R.id.main_fav3));
		list.add((ImageButton)findViewById(R.id.main_fav4));
		list.add((ImageButton)findViewById(R.id.main_fav5));
		// The loop runs from 1, so pos matches the numbered preference keys, and list.get(i - 1)
		// maps slot 1 to main_fav1.
		for(int i = 1;i < list.size() + 1; i++){
			final ImageButton ib = list.get(i - 1);
			final int pos = i;
			//表示するか否か
			if(pref.getBoolean("set_fav"+pos, false)){
				String itaName = pref.getString("ita_fav"+i, null);
				ib.setImageDrawable(this.getResources().getDrawable(ItaImageResponseUtil.getImageId(itaName)));
			}else{
				ib.setImageDrawable(this.getResources().getDrawable(R.drawable.tane_icon));
			}
			
			//クリックしたときの動作
			ib.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The flag is read again on each click, not captured once, so registering or
					// removing a favorite takes effect without rebuilding the listeners.
					if(pref.getBoolean("set_fav"+pos, false)){
						//板を開きに行く
						String ita_name = pref.getString("ita_fav"+pos, null);
						String ita_url = pref.getString("ita_url"+pos, null);
						
						startCatalogActivity(new ItaData(ita_name, ita_url, false));
					}else{
						//板登録に行く
						openRegistFavItaDialog(ib, pos);
					}
				}
			});
			
			//長押し時の動作
			ib.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Removal clears only set_favN and keeps ita_favN, so a long press on a
					// removed slot still opens the removal dialog.
					String itaName = pref.getString("ita_fav" + pos, null);
					if(itaName != null){
						openDeleteFavItaDialog(itaName, ib, pos);
						return true;
					}else{
						return false;
					}
				}
			});
		}
	}
	
	/**
	 * The board names come from ita_table. When the table is empty, the toast does not return, so
	 * an empty chooser dialog still follows.
	 */
	private void openRegistFavItaDialog(final ImageButton imageButton, final int pos) {
		List<ItaData> list = getAllItaListFromDB();
		if(list.size() == 0){
			Toast.makeText(this, "一度右下の更新ボタンを押してください", Toast.LENGTH_SHORT).show();
		}
		final String[] items = new String[list.size()];
		// The map is keyed by name, so when two boards share a name the later row's URL wins for
		// both list entries.
		final HashMap<String, String> urlMap = new HashMap<String, String>();
		for(int i = 0;i < list.size(); i++){
			ItaData id = list.get(i);
			items[i] = id.getName();
			urlMap.put(id.getName(), id.getUrl());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("お気に入りに登録する板を選択");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				final String name = items[item];
				String url = urlMap.get(name);
				openRegistFavCheckDialog(imageButton, pos, name, url);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void openRegistFavCheckDialog(final ImageButton imageButton, final int pos,
			final String name, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(name + "をお気に入りに登録します").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences pref = getSharedPreferences("FavoriteAction", MODE_PRIVATE);
						Editor e = pref.edit();
						// All three keys are written in one commit, so a slot marked as set always
						// has its name and URL stored with it.
						e.putBoolean("set_fav"+pos, true);
						e.putString("ita_fav"+pos, name);
						e.putString("ita_url"+pos, url);
						e.commit();
						imageButton.setImageDrawable(MayViewerLite.this.getResources().getDrawable(ItaImageResponseUtil.getImageId(name)));
					}
				}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Only set_favN is cleared. The stored name and URL stay until the slot is registered again
	 * and overwritten.
	 */
	private void openDeleteFavItaDialog(final String itaName, final ImageButton imageButton, final int pos){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(itaName + "をお気に入りから外します").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences pref = getSharedPreferences("FavoriteAction", MODE_PRIVATE);
						Editor e = pref.edit();
						e.putBoolean("set_fav"+pos, false);
						e.commit();
						imageButton.setImageDrawable(MayViewerLite.this.getResources().getDrawable(R.drawable.tane_icon));
					}
				}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private List<ItaData> getAllItaListFromDB(){
		List<ItaData> list = new ArrayList<ItaData>();
		try {
			Cursor c = db.query("ita_table", new String[] { "name", "url", "fav" }, null, null, null, null, null);
			// The loop is driven by getCount, so an empty table returns an empty list. Any
			// exception returns the rows read so far.
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				boolean fav = false;
				// The fav column counts as true only when it holds exactly 1; any other value,
				// including 0, gives false.
				if(c.getInt(2) == 1) fav = true;
				Log.d("Title", c.getString(0));
				Log.d("Url", c.getString(1));
				list.add(new ItaData(c.getString(0), c.getString(1), fav));
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	private void openItaListView(){
		ListView lv = (ListView)findViewById(R.id.ita_list);
		List<ItaData> list = getAllItaListFromDB();
		// A new adapter is built from a fresh query each time, which is how clickUpdate makes the
		// list show the rewritten table.
		ItaListAdapter ila = new ItaListAdapter(getApplicationContext(), R.layout.ita_list_row, list);
        lv.setAdapter(ila);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ItaData itaData = (ItaData)parent.getItemAtPosition(position);
				startCatalogActivity(itaData);
			}
		});
	}
	
	private void clickUpdate(){
		final ProgressDialog p_dialog = new ProgressDialog(this);
		p_dialog.setIndeterminate(true);
		p_dialog.setMessage("板一覧を更新中");
		p_dialog.show();
		// onDestroy may close db meanwhile; the reference held here keeps it open until the list is shown
		db.acquireReference();
		// The network fetch and the table rewrite in reloadIta run off the UI thread. The handler
		// posts the dismiss and the list rebuild back to the UI thread, which owns the views.
		new Thread(new Runnable(){
			@Override
			public void run() {
				reloadIta("http://www.2chan.net/bbsmenu.html");
				handler.post(new Runnable(){
					@Override
					public void run() {
						p_dialog.dismiss();
						openItaListView();
						db.releaseReference();
					}
				});
			}
		}).start();
	}
	
	private void startCatalogActivity(ItaData itaData){
		// The null check reports failure with a toast. Favorite clicks always pass a new ItaData,
		// so they never take this branch.
		if(itaData == null){
			//失敗
			Toast.makeText(this, "カタログを開くのに失敗しました", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(MayViewerLite.this, CatalogActivity.class);
			intent.putExtra("READ_URL", itaData.getUrl());
			intent.putExtra("ITA_NAME", itaData.getName());
			// The request code is 2, the same as the settings screen, which decides what
			// onActivityResult does afterwards.
			startActivityForResult(intent, OPEN_CATALOG_ACTIVITY);
		}
	}
	
	/**
	 * Runs on the worker thread from clickUpdate. Any network failure leaves the buffer empty, and
	 * the table is still rebuilt from the fixed entries alone.
	 */
	private void reloadIta(String read_url){
		StringBuffer sb = new StringBuffer();
		try {
			URL url = new URL(read_url);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setConnectTimeout(5000);
			http.connect();
			InputStream inputStream = http.getInputStream();
			// The page is decoded as Shift_JIS before parsing.
			InputStreamReader isr = new InputStreamReader(inputStream, "SJIS");
			BufferedReader br = new BufferedReader(isr);
			
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				// readLine drops the line breaks, so the page's lines are joined with nothing
				// between them before parsing.
				sb.append(line);
			}
			br.close();
			http.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HTMLParser hp = new HTMLParser(sb.toString());
		boolean in_image_ita = false;
		String t = null;
		String url = null;
		
		// A local holder for a title and URL pair, used only to stage rows before they are written
		// to ita_table.
		class ita_data{
			public String title;
			public String url;
			public ita_data(String title, String url){
				this.title = title;
				this.url = url;
			}
		}
		
		// Seven fixed boards are added first, so list.size() is at least 7 before parsing and the
		// check at the end is always true.
		ArrayList<ita_data> list = new ArrayList<ita_data>();
		list.add(new ita_data("二次裏(may)", "http://may.2chan.net/b/"));
		list.add(new ita_data("二次裏(dec)", "http://dec.2chan.net/b/"));
		list.add(new ita_data("二次裏(jun)", "http://jun.2chan.net/b/"));
		list.add(new ita_data("二次裏(img)", "http://img.2chan.net/b/"));
		list.add(new ita_data("二次裏(nov)", "http://nov.2chan.net/b/"));
		list.add(new ita_data("二次裏(dat)", "http://dat.2chan.net/b/"));
		list.add(new ita_data("二次裏(てすとjun)", "http://jun.2chan.net/30/"));
		
		while (hp.hasNext()) {
			Tag tag = hp.next();
			// A bold "画像板" heading turns on collection of the links that follow it. A bold "スクリプト"
			// heading ends parsing, so only links between the two headings are kept.
			if (tag.checkName("b")) {
				if (tag.returnText().equals("画像板")) {
					in_image_ita = true;
					continue;
				}
				if (tag.returnText().equals("スクリプト")) {
					break;
				}
			}

			// Links seen before the start heading are ignored. After it, each opening a tag
			// overwrites the pending url and text.
			if (tag.checkName("a")) {
				if (in_image_ita) {
					url = tag.returnAttribute();
					t = tag.returnText();
				}
			}

			// A row is recorded only at a closing a tag, so a link needs both its opening and
			// closing tags inside the section to be kept.
			if (tag.checkName("/a")) {
				if (in_image_ita && url != null) {
					String cp_url = url;
					String cp_t = t;

					int start = cp_url.indexOf("=\"") + 2;
					int last = cp_url.indexOf("\"", start);
					cp_url = cp_url.substring(start, last);
					int start2 = 0;
					int last2 = cp_url.lastIndexOf("/") + 1;
					cp_url = cp_url.substring(start2, last2);
					
					list.add(new ita_data(cp_t, cp_url));
				}
			}
		}
		
		// The last entry is dropped whatever it is. When parsing found no links, the seventh fixed
		// board is the one removed.
		if(list.size() != 0){
			//最後に追加した板を除く
			list.remove(list.size() - 1);
			//前あったものを消しておく
			Log.d("Database", "["+db.isOpen()+"]");
			// All existing rows are deleted before the inserts, so the table ends up holding
			// exactly the collected list. Nothing here writes the fav column.
			db.delete("ita_table", null, null);
			ContentValues cv;
			cv = new ContentValues();
			for(int i = 0;i < list.size(); i++){
				cv = new ContentValues();
				ita_data id = list.get(i);
				cv.put("name", id.title);
				cv.put("url", id.url);
				db.insert("ita_table", null, cv);
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Every key press and release is sent to key, so isPressing below can tell whether Shift
		// is still held when another key comes up.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			key.keyPressed(event);
			
			/* 音量キーでスクロールする */
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_VOLUME_UP:
						final ListView listView = (ListView) findViewById(R.id.ita_list);
						// Volume keys move the selection one row from the first visible row.
						// Returning true consumes the key, so the media volume does not change on
						// this screen.
						listView.setSelection(listView.getFirstVisiblePosition() - 1);
						return true;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						final ListView listView2 = (ListView) findViewById(R.id.ita_list);
						listView2.setSelection(listView2.getFirstVisiblePosition() + 1);
						return true;
				}
			//
			
		}else if(event.getAction() == KeyEvent.ACTION_UP) {
			key.keyReleased(event);
			
			/* ショートカットキーの挙動 */
				//Shiftキー + そのほかのキー
				if(key.isPressing(KeyEvent.KEYCODE_SHIFT_LEFT) || key.isPressing(KeyEvent.KEYCODE_SHIFT_RIGHT)) {
					
					// Shortcuts fire on key release, and only while a Shift key is recorded as
					// held: P opens settings, U refreshes the board list, W opens the watch
					// dialog. The event is still passed to the superclass after that.
					switch(event.getKeyCode()){
						case KeyEvent.KEYCODE_P:
							Intent intent = new Intent(getApplicationContext(),
									MyPreferenceActivity.class);
							startActivityForResult(intent, OPEN_PREFERENCE_ACTIVITY);
							break;
						case KeyEvent.KEYCODE_U:
							//更新ボタンを押した時
							clickUpdate();
							break;
						case KeyEvent.KEYCODE_W:
							//監視ボタンを押した時
							clickWatch();
							break;
					}
				}
			//
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Rebuilds the whole keyword list from WatchList on every call. A query failure leaves the
	 * rows read so far, which may be none.
	 */
	private void reloadWatchingListView(Dialog watchingDialog) {
		ListView listView = (ListView) watchingDialog.findViewById(R.id.watching_word_words_list);
		List<WatchKeyWord> list = new ArrayList<WatchKeyWord>();
		listView.setScrollingCacheEnabled(false);
		try{
			Cursor c = db.query("WatchList", new String[]{"name", "id", "match_case"}, null, null, null, null, null);
			c.moveToFirst();
			for(int i = 0;i < c.getCount();i++){
				WatchKeyWord wkw = new WatchKeyWord();
				wkw.setName(c.getString(0));
				// The id is read as a string and parsed, so a non-numeric value throws and ends
				// the load at that row.
				wkw.setId(Integer.parseInt(c.getString(1)));
				wkw.setMatchCase(c.getInt(2));
				list.add(wkw);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		WatchingListAdapter adapter = new WatchingListAdapter(getApplicationContext(), list);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Orientation is applied again after any child screen returns, because settings may have
		// changed tate_yoko. The result code and data are not used.
		controlDisplay();
		if(requestCode == OPEN_PREFERENCE_ACTIVITY){
			//お気に入りボタンを再設定
			openFavButton();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt on each opening, so the settings item is never added
		// twice.
		menu.clear();
		//メニューアイテムの追加
		menu.add(0, PREFERENCE_ID, 0, "設定")
				.setIcon(R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case PREFERENCE_ID:
			// 設定をクリックした時の処理
			Intent intent = new Intent(getApplicationContext(),
					MyPreferenceActivity.class);
			startActivityForResult(intent, OPEN_PREFERENCE_ACTIVITY);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	private void controlDisplay(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String str = prefs.getString("tate_yoko", "flex");
		Log.e("windowOrientation:","----"+str);
		// Maps the tate_yoko preference: "flex" frees rotation, "tate" fixes portrait, "yoko"
		// fixes landscape. Any other value leaves the current orientation as it is.
		if(str.equals("flex")){
			controlOrientationFix(-1,false);
		}else if(str.equals("tate")){
			controlOrientationFix(1,true);
		}else if(str.equals("yoko")){
			controlOrientationFix(2,true);
		}
	}
	
	/**
	 * num matters only when f is true: 2 fixes landscape, and any other value, such as 1, fixes
	 * portrait. When f is false, rotation is freed whatever num is.
	 */
	private void controlOrientationFix(int num, boolean f){
		if(f){
			//画面を回転固定。
			if(num == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			//画面を回転固定解除
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
