/*
 * Shows the thread history in a dialog, read page by page from the TemporalThreadData table, and
 * lets the user reopen a thread, mark it as a favourite or delete history rows. openHistoryDialog
 * must run first, because it fills the static fields (database, list view, context, activity,
 * preferences) that every other method reads. Pages are fetched on a worker thread, newest date
 * first. The date of the last fetched row, kept in HistoryValueKeeper, is the starting point for
 * the next page, and results come back through the shared handler. Deletes also run off the UI
 * thread, then either rebuild the list from the first page or close the dialog when nothing is
 * left.
 */
package jp.cyroto.mayviewerlite.free.catalog.history;

import android.app.ProgressDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.CatalogActivity;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.ImageCache;
import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;

public class HistoryDialogUtil {

	/**
	 * Rows fetched per page; a page shorter than this means the table is exhausted and the footer
	 * is removed.
	 */
	static final int HISTORY_READ_NUM = 10;

	/**
	 * Loading row shown at the end of the list; while it is attached more pages may exist, and its
	 * removal is the only signal that everything has been read.
	 */
	static View footerView;

	static ListView mListView;
	static Context mContext;

	private static Dialog mDialog;

	/**
	 * Set by openHistoryDialog and used for queries as well as the delete and update calls.
	 */
	static SQLiteDatabase db;

	/**
	 * Created when the class is initialised, so posted work runs on that thread's looper; every
	 * list, dialog and preference change made from worker threads goes through it.
	 */
	static Handler handler = new Handler();

	private static Activity mActivity;

	private static ProgressDialog deleteDialog;

	static SharedPreferences threadPref;

	/**
	 * Id of the thread opened last, read from the thread preferences when the dialog opens;
	 * deletes compare against it to decide whether to clear ITA_NAME.
	 */
	private static int lastOpendThreadId;

	private static ImageButton gotoThreadButton;

	//次の履歴を読み込み中か（スクロールのたびに同じ続きを読まないように）
	private static boolean loading;

	public static void openHistoryDialog(final Activity activity,final Context context, DatabaseHelper helper) {
		mDialog = new Dialog(context);

		db = helper.getReadableDatabase();
		
		// Clearing the paging date makes the first query start from the newest row instead of
		// continuing where an earlier dialog stopped.
		HistoryValueKeeper.setLastDate(null);

		//ビュー設定
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.history_dialog_layout, null);

		mListView = (ListView) view.findViewById(R.id.history_threads);
		mContext = context;
		mActivity = activity;

		//ビューの設定
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(view);

		threadPref = mContext.getSharedPreferences(
				"thread", Context.MODE_PRIVATE);

		// -1 when no thread id has been stored yet.
		lastOpendThreadId = threadPref.getInt("THREAD_ID", -1);

		// Looked up in the host activity, not the dialog, so it can be disabled once the history
		// is empty.
		gotoThreadButton = (ImageButton)mActivity.findViewById(R.id.catalog_goto_thread);

		Button close_button = (Button) view
				.findViewById(R.id.history_close_button);
		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDialog != null){
					mDialog.dismiss();
				}
			}
		});

		ImageButton history_all_delete_button = (ImageButton)view.findViewById(R.id.history_all_delete);

		history_all_delete_button.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The switch below dispatches on the index of these items, so their order must
				// match the cases.
				String[] items = {"チェックされた履歴を削除", "チェックされていない履歴を削除" ,"お気に入り以外の履歴を削除","すべての履歴を削除"};
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setTitle("履歴の削除");
				ad.setIcon(context.getResources().getDrawable(R.drawable.ic_menu_delete));
				ad.setItems(items,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Only rows already loaded into the adapter can be checked.
							final ArrayList<HistoryThreadData> checkedList = getCheckedIds();
							
							if(checkedList.size() == 0){
								Toast.makeText(context, "チェックされているスレがありません", Toast.LENGTH_SHORT).show();
							}else{
								//お気に入りがあるかどうか
								boolean is_exist = isExistFavData(checkedList);

								if(is_exist){
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_menu_notifications_w));
									builder.setTitle("警告");
									builder.setMessage("削除される履歴の中にお気に入りスレが含まれています\n履歴の削除を実行してもよろしいですか")
									.setCancelable(false)
									.setPositiveButton("はい", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											delete(checkedList);
										}
									})
									.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}else{
									delete(checkedList);
								}
							}
							break;
						case 1:
							ArrayList<HistoryThreadData> list = getCheckedIds();
							// getNotCheckedList moves the paging date to the last row it reads, so
							// the current value is saved here and restored after the call to keep
							// scrolling where it was.
							String lastDate = HistoryValueKeeper.getLastDateStr();
							// Unlike the checked list this comes from the database, so it also
							// holds rows not yet loaded; with nothing checked it covers the whole
							// table.
							final ArrayList<HistoryThreadData> notCheckedList = getNotCheckedList(list);
							HistoryValueKeeper.setLastDate(lastDate);

							if(notCheckedList.size() == 0){
								Toast.makeText(context, "全てのスレがチェック済みです", Toast.LENGTH_SHORT).show();
							}else{
								//お気に入りがあるかどうか
								boolean is_exist = isExistFavData(notCheckedList);

								if(is_exist){
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_menu_notifications_w));
									builder.setTitle("警告");
									builder.setMessage("削除される履歴の中にお気に入りスレが含まれています\n履歴の削除を実行してもよろしいですか")
									.setCancelable(false)
									.setPositiveButton("はい", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											delete(notCheckedList);
										}
									})
									.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}else{
									delete(notCheckedList);
								}
							}
							break;
						case 2:
							deleteNotFavData();	
							break;
						case 3:
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setMessage("全部の履歴を削除します\n(※お気に入りスレも削除されます）")
							.setCancelable(false)
							.setPositiveButton("はい", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// An empty list makes deleteHistoryData build an empty WHERE
									// clause, which deletes every row in both tables.
									delete(new ArrayList<HistoryThreadData>());
								}
							})
							.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							AlertDialog alert = builder.create();
							alert.show();

							break;
						default:
							break;
						}
					}
				});
				ad.create().show();

			}
		});


		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView parent, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//すでにまとめて読み込んでいるかのチェック
				boolean alreadyReadEnd = mListView.getFooterViewsCount() == 0;

				if (!alreadyReadEnd && !loading) {
					//終端チェック
					if (mListView.getAdapter() != null) {
						// The adapter count includes the footer, so this fires once the footer
						// scrolls into view; e.g. 10 rows plus the footer give 11, and a load
						// starts when first plus visible reaches 11.
						if (firstVisibleItem + visibleItemCount >= mListView.getAdapter().getCount()) {

							//スレを読み込み
							HistoryAdapter adapter;
							// Adding a footer makes ListView wrap the adapter, so the
							// HistoryAdapter is unwrapped before use.
							if (parent.getAdapter() instanceof WrapperListAdapter) {
								adapter = (HistoryAdapter)((WrapperListAdapter) parent.getAdapter())
										.getWrappedAdapter();
							} else {
								adapter = (HistoryAdapter) parent.getAdapter();
							}
							setNewHistoryData(context, HISTORY_READ_NUM, adapter);
						}
					}
				}

			}
		});

		//各リスト選択時の挙動
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				HistoryThreadData td = (HistoryThreadData) parent.getItemAtPosition(position);
				// The footer position yields null and is ignored.
				if(td == null) return;

				HistoryAdapter adapter;
				if (mListView.getAdapter() instanceof WrapperListAdapter) {
					adapter = (HistoryAdapter) ((WrapperListAdapter)mListView.getAdapter())
							.getWrappedAdapter();
				} else {
					adapter = (HistoryAdapter) mListView.getAdapter();
				}

				// Moving the item to the top with the current time changes only the adapter; the
				// stored date is not written here.
				adapter.remove(td);

				td.setDate(""+new Timestamp(System.currentTimeMillis()));

				adapter.insert(td, 0);

				openThreadUrl(td.getTitle(), td.getResCount()+"", td.getThreadUrl(),td.getThreadId(),null, td.getItaUrl(), td.getItaName());

				if(mDialog != null){
					mDialog.dismiss();
				}

			}
		});

		// The footer is added before setAdapter, which older ListView versions require for a
		// footer to show.
		footerView = inflater.inflate(R.layout.now_reading_layout, null);
		mListView.addFooterView(footerView);

		HistoryAdapter adapter =  new HistoryAdapter(context,R.layout.history_row_layout, new ArrayList<HistoryThreadData>());
		mListView.setAdapter(adapter);



		// First page; the footer stays until a page shorter than HISTORY_READ_NUM arrives.
		setNewHistoryData(context, HISTORY_READ_NUM, adapter);

		//ソフトキーボード表示時はリサイズする
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mDialog.show();
	}

	/**
	 * Builds threadId != a AND threadId != b ... from the given items and returns every other row,
	 * newest first. As a side effect it sets the paging date to the oldest returned date, which
	 * callers must undo if paging should go on. With an empty list the selection is empty and all
	 * rows come back.
	 */
	static ArrayList<HistoryThreadData> getNotCheckedList(ArrayList<HistoryThreadData> items) {
		ArrayList<HistoryThreadData> result = new ArrayList<HistoryThreadData>();

		StringBuffer sb = new StringBuffer();

		boolean after_first = false;
		for (HistoryThreadData item : items) {

			if(after_first){
				sb.append(" AND threadId != "+ item.getThreadId());
			}else{
				after_first = true;
				sb.append("threadId != "+ item.getThreadId());
			}

		}
		Cursor c = db.query("TemporalThreadData", 
				new String[] {
						"threadId","deleteTime","resCount","title",
						"ita_URL","all_URL","ita_name","date", 
						"onTab", "fav"}, sb.toString(), null, null,null, "date desc");

		c.moveToFirst();

		for (int i = 0; i < c.getCount(); i++) {
			int threadId = c.getInt(0);
			int resCount = c.getInt(2);
			String title = c.getString(3);
			String ita_url = c.getString(4);
			String all_url = c.getString(5);
			String ita_name = c.getString(6);
			String date = c.getString(7);
			int onTab = c.getInt(8);
			int fav = c.getInt(9);

			if(i == c.getCount()-1){
				HistoryValueKeeper.setLastDate(date);
			}

			HistoryThreadData td = new HistoryThreadData(threadId, date, title,resCount,ita_url,ita_name,all_url, onTab, fav);

			result.add(td);

			c.moveToNext();
		}
		c.close();

		return result;

	}

	/**
	 * Stores the thread details in the thread preferences, committed before the activity starts so
	 * ThreadActivity can read them, then opens it for a result with the host activity's request
	 * code. thumb_url may be null, as it is from the history click.
	 */
	public static void openThreadUrl(String title, String res_num, String url, int thread_id, String thumb_url, String itaUrl, String itaName) {

		//Intent作成
		Intent intent = new Intent(mContext, ThreadActivity.class);

		//プリファレンスの設定を開く
		SharedPreferences pref =mContext.getSharedPreferences(
				"thread", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString("THREAD_TITLE", title);
		e.putString("THREAD_URL", url);
		e.putString("ITA_NAME", itaName);
		e.putString("ITA_URL", itaUrl);
		e.putString("RES_NUM", res_num);
		e.putInt("THREAD_ID", thread_id);
		e.putString("THUMB_URL", thumb_url);
		e.commit();

		//スレッド閲覧Activityを開始
		mActivity.startActivityForResult(intent,CatalogActivity.OPEN_THREAD_ACTIVITY);
	}


	static boolean isExistFavData(ArrayList<HistoryThreadData> list){
		boolean is_exist = false;
		for(HistoryThreadData data:list){
			if(data.isFavorited()){
				is_exist = true;
				break;
			}
		}

		return is_exist;
	}


	/**
	 * Deletes on a new thread. Showing the progress dialog, changing the preference and refreshing
	 * the list are posted to the handler in that order, so the refresh happens after the database
	 * rows are gone.
	 */
	static void delete(final ArrayList<HistoryThreadData> list){

		new Thread(new Runnable(){
			@Override
			public void run() {

				handler.post(new Runnable(){
					@Override
					public void run() {
						openDeleteDataDialog();
					}
				});

				//データ削除
				final boolean isContentThread = deleteHistoryData(list);

				// True when the last opened thread was among the deleted rows or everything was
				// deleted; then the stored board name is cleared.
				if(isContentThread){
					handler.post(new Runnable(){
						@Override
						public void run() {
							SharedPreferences.Editor e = threadPref.edit();
							e.putString("ITA_NAME", null);
							e.commit();
						}
					});
				}

				handler.post(new Runnable(){
					@Override
					public void run() {
						//メイン画面の履歴を更新
						updateMainListViewAfterDeleted();
						dismissDeleteDataDialog();
					}
				});

			}
		}).start();
	}

	/**
	 * Same flow as delete, but the ids come from a fresh query for rows with fav = 0, so rows not
	 * yet loaded are covered too.
	 */
	static void deleteNotFavData(){
		new Thread(new Runnable(){
			@Override
			public void run() {

				//ダイアログ表示
				handler.post(new Runnable(){
					@Override
					public void run() {
						openDeleteDataDialog();
					}
				});

				//お気に入り以外のItemIdを取得
				ArrayList<Integer> list = getNotFavHistoryDataList();

				final boolean isContentThread = deleteNotFavHistoryData(list);

				if(isContentThread){
					handler.post(new Runnable(){
						@Override
						public void run() {
							SharedPreferences.Editor e = threadPref.edit();
							e.putString("ITA_NAME", null);
							e.commit();
						}
					});
				}

				handler.post(new Runnable(){
					@Override
					public void run() {
						//メイン画面の履歴を更新
						updateMainListViewAfterDeleted();
						dismissDeleteDataDialog();
					}
				});

			}
		}).start();

	}

	/**
	 * Created once with the context current at first use and reused for later deletes; errors
	 * while showing are swallowed so the delete still goes ahead.
	 */
	static void openDeleteDataDialog(){
		try {
			if(deleteDialog == null){
				deleteDialog = new ProgressDialog(mContext);
				deleteDialog.setIndeterminate(true);
				deleteDialog.setMessage("履歴情報を読み込み中");
				deleteDialog.show();
			}
			deleteDialog.show();
		}catch(Exception e){

		}
	}

	static void dismissDeleteDataDialog(){
		try {

			if(deleteDialog != null){
				deleteDialog.dismiss();
			}

		}catch(Exception e){

		}
	}

	/**
	 * Runs on the handler thread after a delete. If rows remain, the paging date is reset and a
	 * fresh adapter reloads from the newest row. The footer is removed first so it is never
	 * attached twice, then added back because earlier paging may have removed it.
	 */
	static void updateMainListViewAfterDeleted(){

		if(HistoryDialogUtil.isExistData()){
			//フラグをクリア
			HistoryValueKeeper.setLastDate(null);

			try {
				mListView.removeFooterView(footerView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mListView.addFooterView(footerView);

			HistoryAdapter adapter =  new HistoryAdapter(mContext,R.layout.history_row_layout, new ArrayList<HistoryThreadData>());
			mListView.setAdapter(adapter);

			setNewHistoryData(mContext, HISTORY_READ_NUM, adapter);
		}else{
			//レコードがなにもない場合は閉じる
			mDialog.dismiss();
			//履歴ボタンを押せないようにする
			gotoThreadButton.setEnabled(false);
		}

	}

	/**
	 * True when TemporalThreadData has at least one row; only the count is used.
	 */
	private static boolean isExistData() {
		Cursor c = db.query("TemporalThreadData", 
				new String[] {
						"threadId","deleteTime","resCount","title",
						"ita_URL","all_URL","ita_name","date", 
						"onTab", "fav"}, null, null, null,null, "date desc");

		boolean result = true;

		if(c.getCount() == 0){
			result = false;
		}
		c.close();

		return result;
	}

	/**
	 * Builds threadId = a OR threadId = b ... and deletes matching rows from TemporalResData, then
	 * TemporalThreadData. Returns true if the last opened thread was included. An empty list gives
	 * an empty clause that deletes all rows, so it also returns true. E.g. ids 3 and 7 with
	 * lastOpendThreadId 7 give threadId = 3 OR threadId = 7 and return true.
	 */
	static boolean deleteHistoryData(ArrayList<HistoryThreadData> items){
		StringBuffer sb = new StringBuffer();

		boolean after_first = false;

		boolean isContainER = false;
		for(HistoryThreadData item:items){


			if(after_first){
				sb.append(" OR threadId = "+ item.getThreadId());
			}else{
				after_first = true;
				sb.append("threadId = "+ item.getThreadId());
			}

			if(item.getThreadId() == lastOpendThreadId){
				isContainER = true;
			}

		}

		//一つも選択されていなかったら、強制的にtrue
		if(items.size() == 0){
			isContainER = true;
		}



		db.delete("TemporalResData", sb.toString(), null);
		db.delete("TemporalThreadData", sb.toString(), null);

		return isContainER;

	}

	/**
	 * Same clause building as deleteHistoryData but over plain ids; returns true for the last
	 * opened thread or an empty list, and skips the delete when the list is empty.
	 */
	static boolean deleteNotFavHistoryData(ArrayList<Integer> items){
		StringBuffer sb = new StringBuffer();

		boolean after_first = false;

		boolean isContainER = false;

		for(int item:items){


			if(after_first){
				sb.append(" OR threadId = "+ item);
			}else{
				after_first = true;
				sb.append("threadId = "+ item);
			}

			if(item == lastOpendThreadId){
				isContainER = true;
			}

		}
		//一つも選択されていなかったら、強制的にtrue
		if(items.size() == 0){
			isContainER = true;
		}

		//条件が空だと全件（お気に入りも）消えてしまうので削除しない
		if(sb.length() > 0){
			db.delete("TemporalResData", sb.toString(), null);
			db.delete("TemporalThreadData", sb.toString(), null);
		}

		return isContainER;
	}

	/**
	 * Ids of every stored row whose fav column is 0, in no set order.
	 */
	static ArrayList<Integer> getNotFavHistoryDataList(){
		ArrayList<Integer> result = new ArrayList<Integer>();

		Cursor c = db.query("TemporalThreadData", 
				new String[] {
						"threadId"}, "fav = 0", null, null, null, null);

		c.moveToFirst();

		for (int i = 0; i < c.getCount(); i++) {
			int threadId = c.getInt(0);

			result.add(threadId);

			c.moveToNext();
		}
		c.close();

		return result;
	}



	/**
	 * @param readNum　一回に読み込むNum
	 */
	private static void setNewHistoryData(final Context context, final int readNum, final HistoryAdapter adapter) {
		// Set before the worker starts so scroll events that arrive in the meantime do not start a
		// second load; cleared on the handler thread only after the rows are added.
		loading = true;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				//DBやり直し
				Cursor c;

				// With a stored date, only rows older than the last fetched one are read, newest
				// first, at most readNum rows. E.g. 23 rows give pages of 10, 10 and 3, and the
				// third page removes the footer; with exactly 20 rows a third query returns 0 rows
				// and removes it then.
				if(HistoryValueKeeper.getLastDateStr() != null){
					c = db.query("TemporalThreadData", 
							new String[] {
									"threadId","deleteTime","resCount","title",
									"ita_URL","all_URL","ita_name","date", 
									"onTab", "fav"}, 
									"date < ?",
									new String[] { HistoryValueKeeper.getLastDateStr() }, null, null,
									"date desc", readNum+"");
				}else{
					c = db.query("TemporalThreadData", 
							new String[] {
									"threadId","deleteTime","resCount","title",
									"ita_URL","all_URL","ita_name","date", 
									"onTab", "fav"}, null, null, null, null, "date desc", readNum+"");
				}
				
				c.moveToFirst();

				final ArrayList<HistoryThreadData> list = new ArrayList<HistoryThreadData>();

				for (int i = 0; i < c.getCount(); i++) {
					int threadId = c.getInt(0);
					int resCount = c.getInt(2);
					String title = c.getString(3);
					String ita_url = c.getString(4);
					String all_url = c.getString(5);
					String ita_name = c.getString(6);
					String date = c.getString(7);
					int onTab = c.getInt(8);
					int fav = c.getInt(9);

					//最後の日時を地域変数に格納
					if(i == c.getCount()-1){
						HistoryValueKeeper.setLastDate(date);
					}
					HistoryThreadData td = new HistoryThreadData(threadId, date, title, resCount, ita_url, ita_name, all_url, onTab, fav);

					list.add(td);

					c.moveToNext();
				}
				c.close();

				// Adapter and footer changes are posted so the views are touched only on the
				// handler's thread, not on this worker.
				handler.post(new Runnable() {

					@Override
					public void run() {

						//リストの長さが読み込み限界量を下回っている場合はすべて読み込んだというフラグをたてる（footerを消す）
						if (list.size() < HISTORY_READ_NUM) {
							mListView.removeFooterView(footerView);
						}
						for(int i = 0; i < list.size(); i++){

							HistoryThreadData data = list.get(i);

							adapter.add(data);
						}
						loading = false;

					}
				});

			}
		});

		t.start();
	}



	/**
	 * Rows with a ticked checkbox among those loaded into the current adapter.
	 */
	static ArrayList<HistoryThreadData> getCheckedIds(){
		HistoryAdapter adapter;
		if (mListView.getAdapter() instanceof WrapperListAdapter) {
			adapter = (HistoryAdapter) ((WrapperListAdapter)mListView.getAdapter())
					.getWrappedAdapter();
		} else {
			adapter = (HistoryAdapter)mListView.getAdapter();
		}

		return adapter.getCheckedIds();

	}

	/**
	 * Rows in the current adapter that are not favourites.
	 */
	private static ArrayList<HistoryThreadData> getNotFavIds(){
		HistoryAdapter adapter;
		if (mListView.getAdapter() instanceof WrapperListAdapter) {
			adapter = (HistoryAdapter) ((WrapperListAdapter)mListView.getAdapter())
					.getWrappedAdapter();
		} else {
			adapter = (HistoryAdapter)mListView.getAdapter();
		}

		return adapter.getNotFavIds();

	}

	/**
	 * Binds HistoryThreadData rows to history_row_layout, keeping the checked and favourite state
	 * on the data objects so it survives view recycling.
	 */
	static class HistoryAdapter extends ArrayAdapter<HistoryThreadData> {

		private List<HistoryThreadData> items;

		private LayoutInflater inflater;

		private final Handler handler = new Handler();

		private boolean ALL_READ = false;

		private Drawable NO_IMAGE;

		public HistoryAdapter(Context context, int textViewResourceId,
				List<HistoryThreadData> items) {
			super(context, textViewResourceId, items);
			// The same list handed to ArrayAdapter, so add, insert and remove through the adapter
			// are seen by getCheckedIds and getView.
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Placeholder shown when a thread has no thumbnail.
			NO_IMAGE = inflater.getContext().getResources().getDrawable(R.drawable.loading_catalog);
		}

		private ArrayList<HistoryThreadData> getCheckedIds() {
			ArrayList<HistoryThreadData> result = new ArrayList<HistoryThreadData>();

			for(HistoryThreadData htd:items){
				if(htd.isChecked()){
					result.add(htd);
				}
			}

			return result;
		}

		private ArrayList<HistoryThreadData> getNotFavIds() {
			ArrayList<HistoryThreadData> result = new ArrayList<HistoryThreadData>();

			for(HistoryThreadData htd:items){
				if(!htd.isFavorited()){
					result.add(htd);
				}
			}

			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			// Child views are looked up only when a row is inflated; reused rows get them from the
			// tag.
			if (view == null) {
				view = inflater.inflate(R.layout.history_row_layout, null);

				TextView title = (TextView) view
						.findViewById(R.id.history_row_title);

				TextView date = (TextView) view
						.findViewById(R.id.history_row_last_date);

				TextView res_count = (TextView) view
						.findViewById(R.id.history_row_res_count);

				TextView ita_name = (TextView) view
						.findViewById(R.id.history_row_ita_name);

				ImageView thumbnail = (ImageView) view
						.findViewById(R.id.history_thumbnail_image);

				ImageView star = (ImageView) view
						.findViewById(R.id.history_row_star_imageview);

				CheckBox cb = (CheckBox)view.findViewById(R.id.history_row_checkbox);

				viewHolder = new ViewHolder();

				//Tagを設定
				viewHolder.title = title;
				viewHolder.date = date;
				viewHolder.res_count = res_count;
				viewHolder.ita_name = ita_name;
				viewHolder.thumbnail = thumbnail;
				viewHolder.star = star;
				viewHolder.checkBox = cb;

				view.setTag(viewHolder);

			} else {

				viewHolder = (ViewHolder) view.getTag();
			}

			final ViewHolder holder = viewHolder;

			final HistoryThreadData item = items.get(position);

			//全ての項目を取得して設定
			holder.title.setText(item.getTitle());

			holder.date.setText(item.getDate());

			holder.res_count.setText(item.getResCount()+"");

			holder.ita_name.setText(item.getItaName());

			if(item.isFavorited()){
				holder.star.setImageResource(R.drawable.btn_star_big_on);
			}else{
				holder.star.setImageResource(R.drawable.btn_star_big_off);
			}


			//チェックされていたらチェックを入れる
			if(item.isChecked()){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);				
			}

			//クリックリスナーをセット
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(item.isChecked()){
						item.setChecked(false);
						holder.checkBox.setChecked(false);
					}else{
						item.setChecked(true);
						holder.checkBox.setChecked(true);
					}

				}
			});

			//クリックリスナーをセット
			holder.star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					boolean isFav = item.isFavorited();
					if(isFav){
						holder.star.setImageResource(R.drawable.btn_star_big_off);
						item.setFavorited(false);
						updateFav(item, false);
					}else{
						holder.star.setImageResource(R.drawable.btn_star_big_on);
						item.setFavorited(true);
						updateFav(item, true);
					}

				}
			});

			String threadId = item.getThreadId()+"";

			// Thumbnails are looked up in memory by thread id, then in ForHistory/<threadId>.jpg
			// on the SD card, scaled to the thumbnail dimension. A disk hit is cached, and a miss
			// sets isNotImage so later binds skip the disk.
			Bitmap cachedBitmap = ImageCache.getImage(threadId);

			//キャッシュがある場合
			if (cachedBitmap != null) {
				holder.thumbnail.setImageBitmap(cachedBitmap);
			} 
			else {
				//キャッシュになく、画像も無いとわかっている場合はdrawableにすぐ差し替え
				if(item.isNotImage){
					holder.thumbnail.setImageDrawable(NO_IMAGE);
				}
				else{
					Bitmap sdBitmap = SDcardUtil.readImageBySdCardBitmap("ForHistory/",item.getThreadId()+".jpg", 
							inflater.getContext().getResources().getDimensionPixelSize(R.dimen.history_thumbnail_size));
					//SDcardにもなかった場合は別のをセット
					if(sdBitmap != null){
						holder.thumbnail.setImageBitmap(sdBitmap);
						ImageCache.setImage(threadId, sdBitmap);
					}else{
						holder.thumbnail.setImageDrawable(NO_IMAGE);
						item.isNotImage = true;
					}
				}

			}

			return view;
		}

		/**
		 * 全件読み込み済みのフラグを立てる
		 */
		public void allRead() {

			ALL_READ = true;

		}

		final void updateFav(HistoryThreadData item,boolean fav){
			ContentValues cv = new ContentValues();

			if(fav){
				cv.put("fav", 1);
			}else{
				cv.put("fav", 0);
			}			 
			// SQLite matches column names without regard to case, so ThreadId selects the threadId
			// column.
			db.update("TemporalThreadData", cv, "ThreadId = "+item.getThreadId(), null);
		}

		/**
		 * Child views of one row, stored as that row's tag.
		 */
		static class ViewHolder {
			/* タイトル */
			TextView title;
			/* 日付 */
			TextView date;
			/*レス数*/
			TextView res_count;
			/*板名*/
			TextView ita_name;

			ImageView thumbnail;

			ImageView star;

			CheckBox checkBox;
		}

	}

}
