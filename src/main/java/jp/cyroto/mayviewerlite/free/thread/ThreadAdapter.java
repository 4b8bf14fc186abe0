/*
 * Renders the posts of one thread into res_row list rows and opens the popups reached from those
 * rows. getView recycles row views through a ViewHolder tag and fills each one from a ResData.
 * Thumbnails come from ImageCache when cached, and otherwise from ImageDownloaderForThread with a
 * size computed here. Image clicks lead to an in-app viewer, the browser or a save menu. Two
 * popups each build a fresh ThreadAdapter with FOR_DIALOG set over a subset of items. One follows
 * lines starting with ">" back to earlier posts; the other lists every post sharing an id. Those
 * lists are built on worker threads, and the handler posts the UI steps back to the main thread.
 */
package jp.cyroto.mayviewerlite.free.thread;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.ImageCache;
import jp.cyroto.mayviewerlite.free.support.utils.DownloadTask;
import jp.cyroto.mayviewerlite.free.support.utils.ReturnSpSizeUtil;
import jp.cyroto.mayviewerlite.free.thread.tadory.TadoryTask;
import jp.cyroto.mayviewerlite.free.thread.util.ThreadUtil;

/**
 * The rows are ResData objects held in the same list the ArrayAdapter superclass manages, so
 * positions seen by getView and by the popup searches refer to the same elements.
 */
public class ThreadAdapter extends ArrayAdapter<ResData>{
	

	/**
	 * The full constructor replaces this with the list handed to super, so add and remove through
	 * ArrayAdapter are visible through items.get.
	 */
	private List<ResData> items = new ArrayList<ResData>();//リストビューの中身データになるものたち
	/**
	 * Created on the thread that builds the adapter, which is the UI thread, so runnables posted
	 * from the worker threads below can touch views.
	 */
	private final Handler handler = new Handler();//メインスレッドでの処理用に使う

	private final HashMap<String, Drawable> images = new HashMap<String,Drawable>();
	private final HashSet<String> set = new HashSet<String>(); 
	/**
	 * When FOR_DIALOG is true the adapter feeds a popup list: rows show the post's stored original
	 * position instead of the list index, the delete time is never shown, and the tadory and idory
	 * icons are not wired.
	 */
	public boolean NOW_LOADING = false;
	public boolean FOR_DIALOG = false;
	ProgressDialog p_dialog;
	private ListView parent_lv;
	/**
	 * Keyed by Configuration.orientation; getImageWidth reads element 0 of the array as the width
	 * available for thumbnails.
	 */
	HashMap<Integer, Integer[]> WINDOW_SIZES;
	
	ImageDownloaderForThread imageDownloaderForThread = new ImageDownloaderForThread();
	
	private LayoutInflater inflater;//このオブジェクトでviewからlayout.xmlに変換するんだと思う
	private Drawable loading;
	private Drawable read_miss;
	private int ThreadID;//スレID
	private int TYPE;//UIタイプ
	private String MAIN_FOLDER_NAME;
	private String CLICK_ACTION_TYPE;
	private String ITA_URL;
	private float DENSITY;
	
	/**タダ(>>返して)したい時使う 名称はタダリーダーから取ってるけどスレリーダーにも適用してる*/
	boolean ON_TADORY = false;
	/**イドリ(idして)したい時使う*/
	boolean ON_IDORY = false;
	/**タダリーダーのアイコン(タダ有の時)*/
	int TADORY_ICON_ID;
	/**イドリーダーのアイコン(id有の時)*/
	int IDORY_ICON_ID;
	
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	
	private boolean isViewingDeletedRes = false;
	
	private SharedPreferences sp;
	
	private float text_size;
	
	static final int FP = ViewGroup.LayoutParams.FILL_PARENT; 
	static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	/**
	 * Static, so it is shared by every adapter instance: it holds the index of the highlighted
	 * button in the tadory popup's button row, and openClickTadory resets it to 0 each time.
	 */
	static int open_position_at_tadory = -1;
	
	/**
	 * Passes straight to super and leaves inflater, WINDOW_SIZES and the other settings unset, so
	 * the rest of this class relies on the longer constructor.
	 */
	public ThreadAdapter(Context context, int textViewResourceId,List<ResData> objects){
		super(context,textViewResourceId, objects);
	}
	
	/**
	 * 必要なコンストラクタ
	 * @param context 呼び出し元のContext(Activityで使う場合はthisでOK)
	 * @param textViewResourceId これは何が必要なのかつかめなかったけど、うまくいった時はこの値にR.layout.res_rowとか設定してました
	 * @param objects リストの中身のデータ(ResData型のArrayList)
	 * @param SpThreadId スレのID
	 * @param spnUI スレのUIタイプ
	 * @param InternalDirName 内部ディレクトリの名前
	 * @param category スレ表示中のリストの「アクション」の設定値
	 * @param ita_url 板のURL
	 * @param DBhelper DBヘルパー
	 * @param lV そのアダプタを設定するリストビュー
	 * @param TadoryIcon タダ有たまのアイコン
	 * @param IdoryIcon イドリーダー用のアイコン
	 */
	public ThreadAdapter(Context context, int textViewResourceId,List<ResData> objects,
		int SpThreadId, int spnUI, String InternalDirName, String category, 
		String ita_url, DatabaseHelper DBhelper, ListView lV, HashMap<Integer, Integer[]> WindowSizes,
		int TadoryIcon, int IdoryIcon, float Density
	){
		super(context,textViewResourceId, objects);
		// Keeps the same reference given to super rather than a copy.
		items = objects;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ThreadID = SpThreadId;
		helper = DBhelper;
		db = helper.getReadableDatabase();
		read_miss = inflater.getContext().getResources().getDrawable(R.drawable.notfound);
		
		DENSITY = Density;
		
		read_miss = inflater.getContext().getResources().getDrawable(R.drawable.notfound);
		// -1 turns a feature off; any other value is used as the drawable resource for that row
		// icon.
		if(TadoryIcon == -1){
			ON_TADORY = false;
		}else{
			ON_TADORY = true;
			TADORY_ICON_ID = TadoryIcon;
		}
		if(IdoryIcon == -1){
			ON_IDORY = false;
		}else{
			ON_IDORY = true;
			IDORY_ICON_ID = IdoryIcon;
		}
		// Starts the HashSet empty for a new instance.
		set.clear();
		loading = inflater.getContext().getResources().getDrawable(R.drawable.loading_alphawhite);
		TYPE = spnUI;
		MAIN_FOLDER_NAME = InternalDirName;
		CLICK_ACTION_TYPE = category;
		ITA_URL = ita_url;
		parent_lv = lV;
		WINDOW_SIZES = WindowSizes;
		
		sp = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
		final Resources res = inflater.getContext().getResources();
		// Reads preference "thread_text_size" (default "14ts0"), maps it to a dimension resource,
		// and divides the pixel value by density so setTextSize gets a density-independent number.
		// Example: 21 px at density 1.5 gives 14.
		text_size = res.getDimension(ReturnSpSizeUtil.getResourceId(sp.getString("thread_text_size", "14ts0")))/Density;
		
		// Stores the selected row index in SELECT_NUM. The listener is set on the shared parent
		// ListView, so every adapter built for a popup sets it on that list again.
		parent_lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SELECT_NUM = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Both placeholders are passed once; the downloader shows them while loading or when a
		// load fails.
		imageDownloaderForThread.setLoadingImage(loading);
		imageDownloaderForThread.setReadMissImage(read_miss);
	}
	
	//アイテムを足す時に毎回呼ばれるらしい
	@Override
	public void add(ResData object) {
		// Only delegates; items is the same list, so getView sees the new element.
		super.add(object);
	}
	//↓リストを1アイテム分表示する時の処理
	public View getView(int position, View convertView, ViewGroup parent){
	// A non-null convertView already carries a ViewHolder tag from an earlier inflation, so its
	// child lookups are skipped.
	View v = convertView;
	try{
		final ResData item = items.get(position);
		
		if(v == null){
			v = inflater.inflate(R.layout.res_row, null);
			
			TextView author_name = (TextView)v.findViewById(R.id.res_author);
			TextView tv_title = (TextView)v.findViewById(R.id.res_title);
			TextView tv_date = (TextView)v.findViewById(R.id.res_date);
			TextView tv_email = (TextView)v.findViewById(R.id.res_email);
			TextView tv_resId = (TextView)v.findViewById(R.id.res_resId);
			TextView tv_userId = (TextView)v.findViewById(R.id.res_userId);
			TextView tv_text = (TextView)v.findViewById(R.id.res_text);
			TextView tv_deletetime = (TextView)v.findViewById(R.id.delete_time);
			TextView tv_res_num = (TextView)v.findViewById(R.id.res_number);
			try{
				tv_text.setTextSize(text_size);
			}catch(Exception e){
				e.printStackTrace();
			}
			ImageView iv_image = null;
			TextView TvImgName = null;
			// TYPE 0 uses the image slot above the text and TYPE 1 the one on the left; any other
			// value leaves both references null.
			if(TYPE==0){
				iv_image = (ImageView)v.findViewById(R.id.res_above_image);
				TvImgName = (TextView)v.findViewById(R.id.res_above_image_name);
			}else if(TYPE==1){
				iv_image = (ImageView)v.findViewById(R.id.res_left_image);
				TvImgName = (TextView)v.findViewById(R.id.res_left_image_name);
			}
			
			
			// Icon resources are fixed for the adapter's lifetime, so they are set once per
			// inflated view rather than on every bind.
			ImageView img_tadory = (ImageView)v.findViewById(R.id.res_tadory_image);
			if(ON_TADORY){
				img_tadory.setImageResource(TADORY_ICON_ID);
			}
			ImageView img_idory = (ImageView)v.findViewById(R.id.res_idory_image);
			if(ON_IDORY){
				img_idory.setImageResource(IDORY_ICON_ID);
			}
			
			ViewHolder hd = new ViewHolder();
			hd.title = tv_title;
			hd.name = author_name;
			hd.date = tv_date;
			hd.email = tv_email;
			hd.res_id = tv_resId;
			hd.user_id = tv_userId;
			hd.text = tv_text;
			hd.delete_time = tv_deletetime;
			hd.res_number = tv_res_num;
			hd.image = iv_image;
			hd.tadory = img_tadory;
			hd.idory = img_idory;
			hd.image_name = TvImgName;
			hd.deletedIcon = (ImageView)v.findViewById(R.id.res_deleted_icon);
			
			v.setTag(hd);
		}
		ViewHolder holder = (ViewHolder)v.getTag();
		
		
		holder.title.setText(item.getTitle());
		holder.name.setText(item.getAuthor());
		holder.date.setText(item.getDate());
		// A popup list is a subset of the thread, so there the number shown is the original index
		// that setPosition stored on the item.
		if(!FOR_DIALOG){
			holder.res_number.setText(position + "");
		}else{
			holder.res_number.setText(item.getPosition() + "");
		}
		
		// A post with an email shows it in brackets and the author name in blue; without one the
		// name turns green and the email text is cleared for recycled views.
		if(item.getEmail() != null){
			holder.email.setText("[" + item.getEmail() + "]");
			holder.name.setTextColor(Color.parseColor("#0000FF"));
		}else{
			holder.email.setText("");
			holder.name.setTextColor(Color.parseColor("#117433"));
		}
		holder.res_id.setText(item.getNum());
		if(item.getId()!=null){
			holder.user_id.setVisibility(View.VISIBLE);
			holder.user_id.setText(item.getId());
		}else{
			holder.user_id.setVisibility(View.GONE);
		}
		
		// Only row 0 carries the thread's delete time. The current clock time becomes minutes
		// since midnight; for example 23:50 gives 1430.
		if(position == 0){
			if(item.getDeleteTime() != null){
				Date now = new Date();
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH':'mm");
				String[] sp_A = timeFormat.format(now).split(":");
				int hourA = Integer.parseInt(sp_A[0]);
				int minuteA = Integer.parseInt(sp_A[1]);
				int sumA = hourA*60+minuteA;
				
				
				String dat = item.getDeleteTime();
				boolean check = false;
				// Without "日" the text before "頃" is taken as a same-day time. With "日" the part
				// between "日" and "頃" is taken and treated as next day: 24*60 is added further
				// down.
				if(dat.indexOf("日") == -1){
					dat = dat.substring(0, dat.indexOf("頃"));
					check = true;
				}else{
					dat = dat.substring(dat.indexOf("日")+1, dat.indexOf("頃"));
				}
				
				String[] sp_B = dat.split(":");
				Log.v("Time", "A(" + hourA + "," + minuteA + ")---B(" + sp_B[0] + "," + sp_B[1] + ")");
				int hourB = Integer.parseInt(sp_B[0]);
				int minuteB = Integer.parseInt(sp_B[1]);
				int sumB = hourB*60+minuteB;
				
				// Example: now 23:50 (1430) and a next-day time of 0:10 gives 10 + 1440 = 1450.
				// The difference of 20 lies strictly inside ±30, so the label turns red and bold.
				if(!check){
					sumB += 24*60;
				}
				if(-30< (sumB-sumA) && (sumB-sumA) < 30){
					holder.delete_time.setTextColor(Color.parseColor("#FF0000"));
					holder.delete_time.setTypeface(Typeface.DEFAULT_BOLD);
				}
			}
			
			// Popups never show the delete-time label, even on their first row.
			if(!FOR_DIALOG){
				holder.delete_time.setVisibility(View.VISIBLE);
				holder.delete_time.setText(item.getDeleteTime());
			}
		}else if( position == this.items.size()-1 && ! FOR_DIALOG){
			holder.delete_time.setVisibility(View.GONE);
		}else{
			holder.delete_time.setVisibility(View.GONE);
		}
		
		
		//+++ 画像のURL設定 +++//
		String imageUrl = item.getThumbnailUrl();
		final String bigimageUrl = item.getImgUrl();
		if(imageUrl != null){
			// On a cache hit the bitmap is shown directly, capped at the configured width. On a
			// miss the downloader gets a target size so it can reserve the space before the image
			// arrives.
			Bitmap image = ImageCache.getImage(imageUrl);
			//画像のタイトルだけ
			holder.image_name.setVisibility(View.VISIBLE);
			holder.image_name.setText(item.getImageName());
			
			ImageView iv;
			if (image == null) {
				iv = holder.image;
		        iv.setAdjustViewBounds(false);
		        int maxImageWidth = getImageWidth();
		        imageDownloaderForThread.setImageWidth(maxImageWidth);
				
		        // Scales the reported thumbnail size by density, then shrinks it proportionally if
		        // it is wider than the limit. Example: 250x200 at density 2 becomes 500x400; with
		        // a 360 limit, per = 0.72, giving 360x288. When the size is unknown, tsize stays
		        // null.
		        int[] basesize = item.getThumbnailSize();
		        int[] tsize = null;
		        if(basesize != null){
		        	tsize = new int[2];
		        	tsize[0] = basesize[0];
		        	tsize[1] = basesize[1];
		        	
		        	Log.e("[ThreadAdapter]MayViewer", "imageUrl : " + imageUrl);
		        	Log.e("[ThreadAdapter]MayViewer","1st size[" +  tsize[0] + "x" + tsize[1] + "]");
		        	tsize[0] = (int)((double)tsize[0] * DENSITY);
		        	tsize[1] = (int)((double)tsize[1] * DENSITY);
		        	Log.e("[ThreadAdapter]MayViewer","2nd size[" + tsize[0] + "x" + tsize[1] + "] (max width=" + maxImageWidth + ")");
		        	
		        	if(tsize[0] > maxImageWidth){
		        		double per = 1.0/((double)tsize[0]/maxImageWidth);
		        		tsize[0] = maxImageWidth;
		        		tsize[1] = (int)(((double)tsize[1])*per);
		        	}
		        	
		        	Log.e("[ThreadAdapter]MayViewer","3rd size[" + tsize[0] + "x" + tsize[1] + "] (max width=" + maxImageWidth + ")");
		        	
		        }
		        imageDownloaderForThread.download(imageUrl, tsize, iv);
		    } else {
		    	iv = holder.image;
		        // adjustViewBounds must be on for setMaxWidth to constrain the bitmap while
		        // keeping its aspect ratio.
		        iv.setAdjustViewBounds(true);//これをしないとm_widthが上手くいかない
		        iv.setMaxWidth(getImageWidth());//ロード完了後画像サイズはここで変更された
		        iv.setImageBitmap(image);
		        Log.d("NOW image size", "---->" + iv.getWidth());
		    }
			//=== 画像押された時 ===//
	    	iv.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
	    			//普通のクリック
	    			if(CLICK_ACTION_TYPE.equals("none")){
	    				
	    			}else if(CLICK_ACTION_TYPE.equals("browsing")){
	    				openURLatBrowsing(bigimageUrl);
	    			}else if(CLICK_ACTION_TYPE.equals("app")){
	    				ThreadUtil.openThumbnailImageDialog(
	    					inflater.getContext(),
	    					handler,
	    					getScreenSize(),
	    					bigimageUrl,
	    					MAIN_FOLDER_NAME
	    				);
	    			}else if(CLICK_ACTION_TYPE.equals("open")){
	    				//AlertDialog出す
	    				openSelectAction(bigimageUrl);
	    			}
	    		}
	    	});
	    	//=== 押し続けた時の設定 ===//
	    	
			iv.setOnLongClickListener(
				new View.OnLongClickListener(){
					public boolean onLongClick(View v){
						openSelectAction(bigimageUrl);
						return true;
					}
				}
			);
		}else{
			// Clears size, bitmap and bounds so a recycled view does not keep the previous row's
			// image.
			holder.image.setMinimumHeight(0);
			holder.image.setMinimumWidth(0);
			holder.image.setImageDrawable(null);//ビューの中身を空にする(orz)
			holder.image.setAdjustViewBounds(false);
			holder.image_name.setVisibility(View.GONE);
		}
		//+++ タダ処理 : タダが有った場合 +++//

		if(ON_TADORY && ! FOR_DIALOG){
			// The icon appears only when have_relation was already set on the item. The current
			// index is stored on the item so the popup can number it correctly.
			if(item.have_relation){//既にtadorystartした結果relationがあるか調べた結果
				if(holder.tadory.getVisibility() == View.GONE){
					holder.tadory.setVisibility(View.VISIBLE);
				}
				item.setPosition(position);
				holder.tadory.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						openClickTadory(item, position);
					}
				});
			}else{
				if(holder.tadory.getVisibility() == View.VISIBLE){
					holder.tadory.setVisibility(View.GONE);
				}
			}
		}
		//+++ id処理+++//通常時のみ
		if(ON_IDORY && ! FOR_DIALOG){
			// Unlike the tadory icon, this depends only on whether the post has an id.
			if(item.getId() != null){//こっちはタダと違って登録時から判別できるので、このアイテムがidの対象だったらとりあえず表示
				if(holder.idory.getVisibility() == View.GONE){
					holder.idory.setVisibility(View.VISIBLE);
				}
				item.setPosition(position);
				holder.idory.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						openClickIdory(item);
					}
				});
			}else{
				if(holder.idory.getVisibility() == View.VISIBLE){
					holder.idory.setVisibility(View.GONE);
				}
			}
		}
		
		//+++ 削除された場合 +++//
		if( ! isViewingDeletedRes && item.isDeleted()){
			holder.text.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			holder.deletedIcon.setVisibility(View.VISIBLE);
		}else{
			if(holder.text.getVisibility() == View.GONE){
				holder.text.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.VISIBLE);
				holder.deletedIcon.setVisibility(View.GONE);
			}
			holder.text.setText(item.getSpannableText());
		}
		
	}catch(Exception e){
		e.printStackTrace();
	}
	
	
	return v;
	
	}
	
	/**
	 * Preference "thumbnail_size": "s0" returns the full width from WINDOW_SIZES for the current
	 * orientation, "s1" (the default) returns half, and anything else returns a quarter. For a
	 * width of 720 those give 720, 360 and 180.
	 */
	private int getImageWidth(){
		final Context con = inflater.getContext();
		Configuration config = con.getResources().getConfiguration();
		final Integer[] sizes = WINDOW_SIZES.get(config.orientation);
		
		final SharedPreferences sp = 
			PreferenceManager.getDefaultSharedPreferences(con);
		final String image_size = 
			sp.getString("thumbnail_size", "s1");
		
		int result;
		if(image_size.equals("s0")){
			Log.d("IMAGE_WIDTH", "--->" + sizes[0]);
			result = sizes[0];
		}else if(image_size.equals("s1")){
			Log.d("IMAGE_WIDTH", "--->" + sizes[0]/2);
			result = sizes[0]/2;
		}else{
			Log.d("IMAGE_WIDTH", "--->" + sizes[0]/4);
			result = sizes[0]/4;
		}
		
		return result;
	}
	
	/**
	 * Hands the URL to whichever activity handles ACTION_VIEW.
	 */
	private void openURLatBrowsing(String url){
		Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		inflater.getContext().startActivity(bi);
	}
	
	/**
	 * Holds the child views of one inflated res_row, so getView looks them up once per view
	 * instead of on every bind.
	 */
	static class ViewHolder {
		TextView title;
		TextView name;
		TextView date;
		TextView email;
		TextView res_id;
		TextView user_id;
		TextView text;
		TextView delete_time;
		TextView res_number;
		ImageView image;
		TextView loading;
		TadoryTask tadoryTask;
		TextView image_name;
		ImageView tadory;
		ImageView idory;
		ImageView deletedIcon;
	}
	/**
	 * getView reads this flag when it binds a row, so a change shows on the next redraw of each
	 * row.
	 */
	public void setViewingDeletedRes(boolean b){
		this.isViewingDeletedRes = b;
	}
	/**
	 * Updated by the selection listener installed in the constructor.
	 */
	int SELECT_NUM = -1;
	/**
	 * Builds a three-entry menu whose indices match the switch cases: 0 opens the in-app image
	 * dialog, 1 opens the browser, and 2 downloads into MAIN_FOLDER_NAME through DownloadTask.
	 */
	public void openSelectAction(final String url){
		
		final Context con = inflater.getContext();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
    	alertDialogBuilder.setTitle("画像リンク先に対する処理");
    	
    	final CharSequence[] items = new CharSequence[]{
    		"このアプリで閲覧", "ブラウザで閲覧", "SDカードに保存"
    	};
    	alertDialogBuilder.setItems(items, 
    		new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int item_int){
    				switch(item_int){
    				case 0:
    					ThreadUtil.openThumbnailImageDialog(
        					con,
        					handler,
        					getScreenSize(),
        					url,
        					MAIN_FOLDER_NAME
        				);
    					break;
    				case 1:
    					// The list position is saved before leaving for the browser, so the thread
    					// can be reopened at the same place.
    					saveReadingPosition();
    					// ブラウザでWebページを開く
        				Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        				con.startActivity(bi);
    					break;
    				case 2:
    					// An UnsupportedOperationException gets a message about storage being
    					// unavailable; any other exception gets a generic save-failure toast.
    					try{
    						DownloadTask task = new DownloadTask
							(inflater.getContext(), MAIN_FOLDER_NAME);
    						task.execute(new String[]{url});
    					}catch(UnsupportedOperationException e){
    						e.printStackTrace();
    						Toast.makeText(
    							inflater.getContext(),
    							"保存に失敗しました\nSDカードが挿さっていないか，PCに接続中です",
    							Toast.LENGTH_SHORT
    						).show();
    					}catch(Exception e){
    						e.printStackTrace();
    						Toast.makeText(
    							inflater.getContext(),
    							"保存に失敗しました",
    							Toast.LENGTH_SHORT
    						).show();
    					}
    					break;
    				}
    			}
    		}
    	);
      	
      	// 表示
      	AlertDialog dialog = alertDialogBuilder.create();
      	// The fullscreen flag is set on the dialog window after create and before show.
      	dialog.getWindow().setFlags(
      		WindowManager.LayoutParams.FLAG_FULLSCREEN,
      		WindowManager.LayoutParams.FLAG_FULLSCREEN
      	);
      	dialog.show();
	}
	
	/**
	 * Writes the first visible row of the main list into readPosition of the TemporalThreadData
	 * row for this ThreadID. Failures are only logged.
	 */
	private void saveReadingPosition(){
		try{
			final int point = parent_lv.getFirstVisiblePosition();
			ContentValues cv = new ContentValues();
			cv.put("readPosition", point);
			db.update("TemporalThreadData", cv, "threadId="+ThreadID ,null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Goes through ArrayAdapter.remove, which works on the same list as items.
	 */
	private void delItems(ResData rd){
		this.remove(rd);
	}
	
	//+++ タダリーダーを使う時必要な自分と自分のアイテムを参照するメソッド +++//
	/**
	 * タダリーダーを呼び出すための再帰的メソッド
	 * @param item 起点となるアイテム
	 * @return 対象のアイテムとタダ関係にあるアイテムたち
	 */
	public List<ResData> getAllRelation(ResData item){
		List<ResData> result = new ArrayList<ResData>();
		
		if(item.getRelationSize() == 0){
			result.add(item);
		}else{
			Iterator<Integer> ite = item.getRelation().iterator();
			int next_pos = ite.next();
			ResData next_item=this.items.get(next_pos);
			next_item.setPosition(next_pos);
			result.addAll(getAllRelation(next_item));
			result.add(item);
		}
		return result;
	}
	
	/**
	 * スクリーンサイズを返す
	 * @return 幅と高さ
	 */
	private int[] getScreenSize(){
		Display disp = ((WindowManager)inflater.getContext()
			.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
    	int[] result = {disp.getWidth(), disp.getHeight()};
    	return result;
	}
	
	/**
	 * Every post whose res id matches gets replacement text, the deleted flag and a rebuilt
	 * spannable. The result is true if at least one matched, and the change appears when getView
	 * next binds those rows.
	 */
	public boolean modifyItemData(int res_id){
		boolean result = false;
		for(int i=0;i<items.size();i++){
			ResData rd = items.get(i);
			if(rd.getResId() == res_id){
				rd.modifyText("書き込みをした人によって削除されました");
				rd.modifyDeleted(true);
				rd.reloadSpannable();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Shows a fullscreen popup whose custom title holds a button row and a list. A worker thread
	 * finds the posts that rd quotes and builds one chain per quoted post, ending with rd. Each
	 * chain gets its own FOR_DIALOG adapter and a ">>pos" button; the first is shown at once, and
	 * the buttons switch between them.
	 */
	public void openClickTadory(final ResData rd, final int position){
		//AlertDialogを出してそこにアイテムを追加
		rd.setPosition(position);
		Log.d("openClickTadory", "----- first read");
		AlertDialog.Builder aDialog = new AlertDialog.Builder(inflater.getContext());
		LayoutInflater _inflater = LayoutInflater.from(inflater.getContext());
		aDialog.setCancelable(true);
		final View dialog_view = _inflater.inflate(R.layout.tadoru_dialog_layout, null);
		
		aDialog.setCustomTitle(dialog_view);
		final AlertDialog dialog = aDialog.create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final Context con = inflater.getContext();
		
		final LinearLayout button_ll = (LinearLayout)dialog_view.findViewById(R.id.tadoru_select_buttons);
		final ListView lv = (ListView)dialog_view.findViewById(R.id.tadoru_dialog_listview);
		
		// Clicking a popup row opens ThreadUtil's item window for the post at that list position.
		lv.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View v, int position, long id){
						Log.d("Click Item", "---" + id);
						ThreadUtil.openClickItemWindow(inflater.getContext(),
							handler, getScreenSize(),MAIN_FOLDER_NAME,
							(ResData)parent.getItemAtPosition(position),
							ThreadID, ITA_URL,position);
				}
			}
		);
		//>>返していった元を表示だからひとまず0にしておけば問題ないはず
		open_position_at_tadory = 0;
		dialog.show();
		// The progress dialog covers the popup while the worker thread searches.
		final ProgressDialog p_dialog = new ProgressDialog(con);
		p_dialog.setIndeterminate(true);
		p_dialog.setMessage("読み込み中");
		p_dialog.show();
		new Thread(
			new Runnable(){
				public void run(){
					//ここで>>で参照されている数字の情報取得
					//回帰的でもよかったが、レイアウトの関係から外側で持つことにする
					Set<Integer> relations = getRelations(rd.getText(), position);
					final Iterator<Integer> ite= relations.iterator();
					int count = 0;
					
					// Walks the quoted positions in order of first appearance. count increases on
					// the worker thread, so COUNT gives each posted runnable its own index.
					while(ite.hasNext()){
						final int pos = ite.next();
						final ResData next_rd = items.get(pos);
						next_rd.setPosition(pos);
						final ArrayList<ResData> list = getAllRelation(next_rd, pos);
						list.add(rd);
						final int COUNT = count;
						handler.post(new Runnable(){
							public void run(){
								// Each chain gets its own adapter, with the same settings as this
								// one.
								final ThreadAdapter ra = new ThreadAdapter(inflater.getContext(),
					    	    R.layout.res_row, list, ThreadID, TYPE,
					    	    MAIN_FOLDER_NAME, CLICK_ACTION_TYPE, ITA_URL, helper, 
					    	    parent_lv, WINDOW_SIZES, TADORY_ICON_ID, IDORY_ICON_ID, DENSITY);
								ra.FOR_DIALOG = true;
								if(COUNT==0){
						    		lv.setAdapter(ra);
						    	}
					    		final Button bt = new Button(con);
					    		bt.setText(">>"+pos);
					    		button_ll.addView(bt);
					    		
					    		bt.setOnClickListener(
					    			new View.OnClickListener(){
					    				public void onClick(View v){
					    					// Buttons are added in COUNT order, so COUNT doubles
					    					// as the child index in button_ll. The previously
					    					// highlighted button is reset before this one is
					    					// highlighted.
					    					if(open_position_at_tadory >= 0){
					    						Button bt = (Button)button_ll.getChildAt(open_position_at_tadory);
					    						bt.setBackgroundResource(R.drawable.rev_tab_button);
					    					}
					    					bt.setBackgroundResource(R.drawable.rev_tab_button_focused);
					    					
					    					open_position_at_tadory = COUNT;
					    					lv.setAdapter(ra);
					    				}
					    			}
					    		);
					    		if(COUNT==0){
					    			bt.setBackgroundResource(R.drawable.rev_tab_button_focused);
					    		}else{
					    			bt.setBackgroundResource(R.drawable.rev_tab_button);
					    		}
					    		
					    		bt.setLayoutParams(
						    		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						    		LinearLayout.LayoutParams.MATCH_PARENT
						    		));
								}
							});
							count++;
						}
						
					// When no quoted post is found, a panel with its own close button is shown in
					// place of the lists.
					if(count == 0){
						handler.post(new Runnable(){
							public void run(){
								((LinearLayout)dialog.findViewById(R.id.tadoru_dialog_non_text))
								.setVisibility(View.VISIBLE);
								
								((Button)dialog.findViewById(R.id.tadoru_dialog_non_text_close))
								.setOnClickListener(
									new View.OnClickListener(){
										public void onClick(View v){
											dialog.dismiss();
										}
									}
								);
							}
						});
						
					}
					p_dialog.dismiss();
				}//↑ここまでが参照されたアイテム一覧の取得
				
				//参照元を再帰的にたどる
				protected ArrayList<ResData> getAllRelation(ResData item, int item_pos){
					ArrayList<ResData> result = new ArrayList<ResData>();
					
					if(!item.have_relation){
						result.add(item);
					}else{
						Set<Integer> sets = getRelations(item.getText(), item_pos);
						if(sets.size()==0){
							result.add(item);
						}else{
							Iterator<Integer> ite = sets.iterator();
							int next_pos = ite.next();
							ResData next_item=items.get(next_pos);
							next_item.setPosition(next_pos);
							result.addAll(getAllRelation(next_item,next_pos));
							result.add(item);
						}
					}
					return result;
				}
				//>>追従列挙をSetにする
				protected Set<Integer> getRelations(String text,int start_position){
					//1行ずつ判定して>>が入っていたら数字を取得
					final String[] split = text.split("\n");
					Log.e("--start--","searching("+split.length+")");
					Set<Integer> result = new LinkedHashSet<Integer>();
					for(int j=0;j<split.length;j++){
						if(split[j].length()<2){
							//なにもしない
						}else{
							if(split[j].substring(0, 1).equals(">")){
								Log.e("EXIST",">>>>> " + j + " --- ");
								final int res = searching(split[j].substring(1), start_position);
								if(res != -1){
									result.add(res);
								}
							}else{
								Log.e("EXIST","---------- " + j + " --- ");
								//なにもしない
							}
						}
					}
					return result;
				}
				//>>渡された文字列より上のアイテムから該当するものの位置を取得
				protected int searching(String str, int start_position){
					boolean check = false;
					String s = str.trim();
					
					int i=0;
					while((i<start_position)&&(!check)){
						final ResData rd = items.get(i);
						if(rd.getImgId() != null && s.indexOf(rd.getImgId())!=-1){
							check = true;
							Log.e("---Find", ""+rd.getNum());
							return i;
						}else{
							if(s.indexOf(rd.getNum())!=-1){
								check = true;
								Log.e("---Find", ""+rd.getNum());
								return i;
							}else{
								if(rd.getText().indexOf(s)!=-1){
									check = true;
									Log.e("---Find", ""+rd.getNum());
									return i;
								}else{
									i++;
								}
							}
						}
					}
					return -1;
				}
			}
		).start();
		
		//メインビューのcloseの処理
		((Button)dialog_view.findViewById(R.id.tadoru_close_button))
		.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
						dialog.dismiss();
					}
				}
		);
	}
	
	/**
	 * Shows a fullscreen popup listing every post whose id equals item's and scrolls to item
	 * within it. Callers must pass a post with a non-null id, because getId is compared with
	 * equals on the worker thread.
	 */
	public void openClickIdory(final ResData item){
		AlertDialog.Builder aDialog = new AlertDialog.Builder(inflater.getContext());
		LayoutInflater _inflater = LayoutInflater.from(inflater.getContext());
		aDialog.setCancelable(true);
		final View dialog_view = _inflater.inflate(R.layout.idory_dialog_layout, null);
		aDialog.setCustomTitle(dialog_view);
		final AlertDialog ad = aDialog.create();
		ad.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final ListView lv = (ListView)dialog_view.findViewById(R.id.idory_listview);
		
		lv.setOnItemClickListener(
			new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v, int position, long id){
					Log.d("Click Item", "---" + id);
					ThreadUtil.openClickItemWindow(inflater.getContext(),
						handler, getScreenSize(),MAIN_FOLDER_NAME,
						(ResData)parent.getItemAtPosition(position),
						ThreadID,ITA_URL, position);
				}
			}
		);
		
		new Thread(
			new Runnable(){
				public void run(){
					//ラベルをとりあえず読み込み中にして
					handler.post(new Runnable(){
						public void run(){
							ad.show();
						}
					});
					
					// Stays -1 if no collected post has the same getNum as item.
					int k_p = -1;//一覧の中で元のアイテムの位置
					int count = 0;
					final List<ResData> list = new ArrayList<ResData>();
					for(int i=0;i<items.size();i++){
						final ResData rd = items.get(i);
						if(item.getId().equals(rd.getId())){
							rd.setPosition(i);
							list.add(rd);
							count++;
							// count-1 is the index in list of the post just added.
							if(item.getNum() == rd.getNum()){
								k_p = count-1;
							}
						}
					}
					final int keep_pos = k_p;
					
					handler.post(new Runnable(){
						public void run(){
							// Hides the loading panel once the list is ready.
							LinearLayout ll = (LinearLayout)dialog_view.findViewById(R.id.idory_reading);
							ll.setVisibility(View.GONE);
							ThreadAdapter ra = new ThreadAdapter(inflater.getContext(),
								R.layout.res_row, list, ThreadID, TYPE,
					    	    MAIN_FOLDER_NAME, CLICK_ACTION_TYPE, ITA_URL, helper, 
					    	    parent_lv, WINDOW_SIZES, TADORY_ICON_ID, IDORY_ICON_ID, DENSITY);
							ra.FOR_DIALOG = true;
							lv.setAdapter(ra);
							// Scrolls the popup to the post that was tapped.
							lv.setSelection(keep_pos);
							dialog_view.findViewById(R.id.idory_close_button)
							.setOnClickListener(
							new View.OnClickListener(){
								public void onClick(View v){
									ad.dismiss();
								}
							});
						}
					});
				}
			}
		).start();
	}
	
}
