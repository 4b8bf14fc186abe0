/*
 * Shows every stored post of one thread that has an image as a grid of thumbnails, and lets the
 * user choose what to do with a tapped image. onCreate reads the thread id from the intent,
 * records screen sizes for both orientations, wires the back button and the column spinner, and
 * starts readImageResData. That method queries TemporalResData on a worker thread and posts the
 * new adapter back through handler. changeColumnSize derives each cell's size from the stored
 * screen size, the column count and the display density, and pushes it into the adapter, which
 * sets each thumbnail's height from it.
 */
package jp.cyroto.mayviewerlite.free.thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.ImageDownloaderAdvance;
import jp.cyroto.mayviewerlite.free.support.utils.DownloadTask;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;
import jp.cyroto.mayviewerlite.free.thread.util.ThreadUtil;

public class OnlyImageViewActivity extends Activity {
	/**
	 * Thread key passed as the "THREAD_ID" intent extra; -1 means the extra was missing.
	 */
	int THREAD_ID;
	Context mContext;
	DatabaseHelper helper;
	SQLiteDatabase db;
	Handler handler;
	ProgressDialog p_dialog;
	private String MAIN_FOLDER_NAME;
	/**
	 * Screen width and height keyed by Configuration orientation, filled once in onCreate so that
	 * both orientations are known whatever the starting one.
	 */
	HashMap<Integer, int[]> SCREEN_SIZES;
	/**
	 * scaledDensity, used to turn the 10-unit gap between grid cells into pixels.
	 */
	private float DENSITY;

    //IS01fullscreen用
	Method setFullScreenMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// helper is built with the app's version code; db stays open for the activity's life and
		// is closed in onDestroy.
		helper = new DatabaseHelper(this, VersionCodeGetter.getVersionCode(this));
		db = helper.getReadableDatabase();

		THREAD_ID = getIntent().getIntExtra("THREAD_ID", -1);
		mContext = this;
		handler = new Handler();

		setContentView(R.layout.only_image_view_layout);


        //IS01対策 フルスクリーン化
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The method is looked up by reflection only when this preference is on; if the lookup
		// fails, the exception is logged and the field stays null.
		if(pref.getBoolean("is01_full_screen", false)) {
			try {
			    Class<?> sgManager = Class.forName("jp.co.sharp.android.softguide.SoftGuideManager");
			    Class<?>[] paramstype = { boolean.class };
			    setFullScreenMode = sgManager.getMethod("setFullScreenMode", paramstype);
			} catch (Exception e) {
				Log.d("is01fullscreen","failed" + e.getMessage()+ ":" + e.getClass().toString());
		    }
		}

		// A missing extra shows a load-failure toast and asks the activity to finish.
		if(THREAD_ID == -1) {
			Toast.makeText(mContext, "読み込みに失敗しました", Toast.LENGTH_SHORT).show();
			finish();
		}

		MAIN_FOLDER_NAME = getString(R.string.folder_name);

		//横幅の取得
		SCREEN_SIZES = new HashMap<Integer, int[]>();
		Display disp = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
        (((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).
                         getMetrics(metrics);
		DENSITY = metrics.scaledDensity;

		// Display width and height follow the current orientation, so the pair is stored as-is for
		// the current one and swapped for the other; a portrait 480x800 display gives portrait
		// {480, 800} and landscape {800, 480}.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int[] land_sizes = {disp.getWidth(), disp.getHeight()};
			SCREEN_SIZES.put(Configuration.ORIENTATION_LANDSCAPE, land_sizes);
			int[] port_sizes = {land_sizes[1], land_sizes[0]};
			SCREEN_SIZES.put(Configuration.ORIENTATION_PORTRAIT, port_sizes);
		} else {
			int[] land_sizes = {disp.getHeight(), disp.getWidth()};
			SCREEN_SIZES.put(Configuration.ORIENTATION_LANDSCAPE, land_sizes);
			int[] port_sizes = {land_sizes[1], land_sizes[0]};
			SCREEN_SIZES.put(Configuration.ORIENTATION_PORTRAIT, port_sizes);
		}

		Button back_button = (Button) findViewById(R.id.only_image_back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Spinner position p means p + 1 columns, so position 2 matches the three columns set once
		// the data loads.
		Spinner column_spinner = (Spinner) findViewById(R.id.only_image_select_column_spinner);
		column_spinner.setSelection(2);
		column_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changeColumnSize(position + 1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Loading is asynchronous, so the grid has no adapter until the worker posts back.
		readImageResData(THREAD_ID);
		//画像選択時の処理
		GridView gv = (GridView) findViewById(R.id.only_image_main_gridview);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// Grid items are ResData, so the tapped position yields the full image URL, not
				// the thumbnail URL.
				final String url = ((ResData)parent.getItemAtPosition(index)).getImgUrl();
				openSelectAction(url, OnlyImageViewActivity.this);
			}
		});
	}
    /**
     * Builds a one-shot list dialog whose chosen index selects the action; the url and context are
     * captured by the click listener.
     */
    public void openSelectAction(final String url, final Context mContext) {
		//AlertDialogを生成
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle("画像に対する処理");

    	CharSequence[] items = { "このアプリで閲覧", "ブラウザで閲覧", "SDカードに保存" };

        alertDialogBuilder.setItems(items,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item_int) {

            	switch(item_int) {
        		case 0: //このアプリで閲覧
        			// Passes the live display size rather than SCREEN_SIZES, so the viewer fits
        			// the current orientation.
        			ThreadUtil.openThumbnailImageDialog(mContext, handler, getScreenSize(), url, MAIN_FOLDER_NAME);
        			break;
        		case 1: //ブラウザで閲覧
        			Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			mContext.startActivity(bi);
        			break;
        		case 2: //SDカードに保存
        			// Saving runs as an asynchronous task that writes under the app's folder name.
        			DownloadTask task = new DownloadTask(mContext, MAIN_FOLDER_NAME);
        			task.execute(url);
        			break;
        		default:
        			break;
        		}
            }
        });
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	private int[] getScreenSize() {
		Display disp = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int[] result = { disp.getWidth(), disp.getHeight() };
		return result;
	}

	/**
	 * Splits the current orientation's width and height into column_num cells with a 10 * density
	 * gap between neighbours; with width 480, density 1.5 and 3 columns, (480 - 2 * 15) / 3 = 150
	 * pixels per cell, and the int cast truncates any fraction.
	 */
	private void changeColumnSize(int column_num) {
		int[] sizes = getSizes();
		int w_one_size = (int)((sizes[0] - (column_num - 1.0) * (10.0 * DENSITY)) / column_num);
		int h_one_size = (int)((sizes[1] - (column_num - 1.0) * (10.0 * DENSITY)) / column_num);

		GridView gv = (GridView) findViewById(R.id.only_image_main_gridview);
		OnlyImageViewAdapter adapter = (OnlyImageViewAdapter) gv.getAdapter();
		gv.setNumColumns(column_num);
		// Before the data has loaded there is no adapter, so only the column count is set; the
		// call made after loading applies the sizes.
		if(adapter != null) {
			adapter.setSizes(w_one_size, h_one_size);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Looks sizes up by the current orientation, so the result follows rotation without measuring
	 * the display again.
	 */
	private int[] getSizes() {
		return SCREEN_SIZES.get(getResources().getConfiguration().orientation);
	}

	private void readImageResData(final int read_thread_id) {
		// onDestroy may close db meanwhile; the reference held here keeps it open until the rows are read.
		db.acquireReference();
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows of this thread are ordered by resId; columns are read by index below, so
				// their order here must match the getString and getInt positions.
				Cursor res_c = db.query("TemporalResData", new String[]{"author", "title", "comment", "imgUrl", "thumbnailUrl", "date", "email", "ID", "ResId", "deleted", "thumbSize"}
				, "threadId = "+ read_thread_id, null, null, null, "resId", null);
				res_c.moveToFirst();

				final ArrayList<ResData> res_list = new ArrayList<ResData>();

				// j counts every cursor row, skipped ones included, so a row gets the empty
				// deleted value only if it is the first row and has an image; rows without an
				// image URL (column 3) are skipped, and moveToNext keeps the cursor in step with
				// j.
				for(int j = 0; j < res_c.getCount(); j++) {
					if(res_c.getString(3) == null) {
						res_c.moveToNext();	continue;
					}
					if(j == 0) { //スレッド0
						res_list.add(new ResData(res_c.getString(0), res_c.getString(1), res_c.getString(2), res_c.getString(3), res_c.getString(4), res_c.getString(5), res_c.getString(6), res_c.getString(7), res_c.getInt(8), "", res_c.getString(10)));
					} else {
						res_list.add(new ResData(res_c.getString(0), res_c.getString(1), res_c.getString(2), res_c.getString(3), res_c.getString(4), res_c.getString(5), res_c.getString(6), res_c.getString(7), res_c.getInt(8), res_c.getInt(9), res_c.getString(10)));
					}
					res_c.moveToNext();
				}
				res_c.close();
				db.releaseReference();

				// handler was created on the UI thread in onCreate, so the grid is touched only
				// there; changeColumnSize(3) gives the new adapter the cell sizes it needs before
				// thumbnails get a height.
				handler.post(new Runnable() {
					@Override
					public void run() {
						OnlyImageViewAdapter adapter = new OnlyImageViewAdapter(mContext, R.layout.only_image_row, res_list);
						GridView gV = (GridView)findViewById(R.id.only_image_main_gridview);
						gV.setAdapter(adapter);

						changeColumnSize(3);
					}
				});
			}
		});

		thr.start();
	}
	@Override
    public void onDestroy() {
		super.onDestroy();
		// Any exception raised while closing is ignored.
		try { if(db != null) db.close(); } catch(Exception e) {}
	}

	//is01fullscreen対策用
	@Override
	public void onResume() {
		super.onResume();

		Log.d("onResume()","---now");
		// When the preference is off or the lookup failed, the field is null; the resulting
		// exception is caught and only logged.
		try { setFullScreenMode.invoke(null, true); }
		catch (Exception e) { Log.d("is01fullscreen","failed"); }
	}

	/**
	 * Grid adapter that draws one thumbnail per ResData from its thumbnail URL.
	 */
	static class OnlyImageViewAdapter extends ArrayAdapter<ResData> {
		private List<ResData> items;
		final private ImageDownloaderAdvance imageDownloader = new ImageDownloaderAdvance();
		private int ONE_WIDTH, ONE_HEIGHT;
		private LayoutInflater inflater;
		/**
		 * Configuration is read once at construction; getView uses its orientation to choose which
		 * cell size becomes the thumbnail height.
		 */
		private Configuration mConfiguration;
		private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

		public OnlyImageViewAdapter(Context context, int textViewResourceId,
				List<ResData> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mConfiguration = inflater.getContext().getResources().getConfiguration();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// Recycled rows reuse the ImageView stored in the tag instead of looking it up again.
			if (view == null) {
				view = inflater.inflate(R.layout.only_image_row, null);
				ImageView thumbnail = (ImageView)view.findViewById(R.id.only_image_row_thumbnail);

				holder = new ViewHolder();
				holder.thumbnail = thumbnail;
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			ResData item = items.get(position);
			// Portrait uses the cell width and landscape uses the cell height as the thumbnail's
			// height; the width fills the row.
			if(mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				holder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(FP, ONE_WIDTH));
			} else {
				holder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(FP, ONE_HEIGHT));
			}

			// Called on every bind, recycled rows included, with the current item's thumbnail URL.
			imageDownloader.download(item.getThumbnailUrl(), holder.thumbnail);
			return view;
		}

		/**
		 * Values come from changeColumnSize; until it runs, both are 0.
		 */
		public void setSizes(int w, int h) {
			ONE_WIDTH = w;
			ONE_HEIGHT = h;
		}
		static class ViewHolder {
			ImageView thumbnail;
		}
	}
}
