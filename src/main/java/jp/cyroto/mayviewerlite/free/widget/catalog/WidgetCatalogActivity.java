/*
 * Shows the threads of one widget's board whose titles match watched keywords, and lets the user
 * manage those keywords and open a thread. onCreate reads the widget id saved for this screen,
 * closes at once if none is stored, and otherwise opens a database kept until onDestroy for the
 * keyword dialog. updateListView runs on start, on the update button and after the settings screen
 * returns: it shows a progress dialog, fetches on a worker thread through WidgetUtils and posts
 * the adapter and the dismissal back to the main thread through handler. Tapping a row hands the
 * thread to ThreadActivity through the thread preferences.
 */
package jp.cyroto.mayviewerlite.free.widget.catalog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchKeyWord;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchingListAdapter;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.widget.WidgetConfiguration;
import jp.cyroto.mayviewerlite.free.widget.WidgetUtils;

public class WidgetCatalogActivity extends Activity {
	
	public static final String PREFS_APP_WIDGET_ID = "APP_WIDGET_ID";
	public static final String PREFS_WIDGET_CATALOG_NAME = "MayViewerLiteWidgetCatalog";
	
	SharedPreferences widgetCatalogPref;
	ProgressDialog readingDialog;
	Dialog watchingDialog;
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker thread run
	 * there, in posting order.
	 */
	Handler handler = new Handler();
	int appWidgetId;
	
    /**
     * Opened in onCreate and shared by the keyword insert and the dialog list; stays null if
     * onCreate finished early.
     */
    SQLiteDatabase db;
	DatabaseHelper helper;
	
	/**
	 * Matched in onActivityResult to reload the list after the settings screen.
	 */
	public static final int REQUEST_CODE_CONFIGURATION  = 2;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_catalog_layout);
        
        widgetCatalogPref = getSharedPreferences(PREFS_WIDGET_CATALOG_NAME,MODE_PRIVATE);
        // -2 means no widget id was stored; the screen then closes without setting up.
        appWidgetId = widgetCatalogPref.getInt(PREFS_APP_WIDGET_ID,-2);
        
        if( appWidgetId == -2 )
        {
        	finish();
        	return;
        }
        
    	helper = new DatabaseHelper(this,VersionCodeGetter.getVersionCode(this));
		db = helper.getReadableDatabase();
		
        ImageButton button_update = (ImageButton) findViewById(R.id.widget_catalog_update_ib);
        button_update.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v)
        	{
        		updateListView();
        	}
        });
        
        ImageButton button_watching = (ImageButton)findViewById(R.id.widget_catalog_watch_ib);
        button_watching.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v)
        	{
        		openWatchWordDialog();
        	}
        });
        
        ImageButton button_setting = (ImageButton)findViewById(R.id.widget_catalog_setting_ib);
        button_setting.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v)
        	{
        		actSettingActivity();
        	}
        });
        
        updateListView();
    }
    
    /**
     * Each call builds a new dialog and stores it in watchingDialog, which the button handlers
     * look up when clicked.
     */
    private void openWatchWordDialog()
    {	
    	
    	watchingDialog = new Dialog(this);
    	watchingDialog.setContentView(R.layout.watching_word_dialog_layout);
    	watchingDialog.setTitle("監視キーワードの管理");
    	
    	reloadWatchingListView(watchingDialog);
    	
    	watchingDialog.findViewById(R.id.watching_word_add).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v)
    		{
        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(v.getWindowToken(),0);
        		
        		try
        		{
        			EditText edit = (EditText)watchingDialog.findViewById(R.id.watching_word_keyword);
        			String insert_word = edit.getText().toString();
        			// Empty input is ignored with no message; new keywords are stored with
        			// match_case 0.
        			if( insert_word.length() > 0 )
        			{
        				ContentValues cv = new ContentValues();
        				cv.put("name", insert_word);
        				cv.put("match_case",0);
            			db.insert("WatchList", null, cv);

            			Toast.makeText(WidgetCatalogActivity.this, "登録に成功しました", Toast.LENGTH_SHORT).show();
            			edit.setText("", TextView.BufferType.NORMAL);
            			// The list is rebuilt from the database so the new row appears.
            			reloadWatchingListView(watchingDialog);
        			}
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        			Toast.makeText(WidgetCatalogActivity.this, "登録に失敗しました", Toast.LENGTH_SHORT).show();
        		}
    		}
    	});

    	watchingDialog.findViewById(R.id.watching_word_close).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v)
    		{
    			if( watchingDialog != null )
    			{
    				watchingDialog.dismiss();
    			}
    		}
    	});    	
    	
    	// Resize mode keeps the dialog's input and list visible when the soft keyboard opens.
    	watchingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
    	watchingDialog.show();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// db is null only when onCreate returned before opening it, and then no helper exists
    	// either, so both are closed under one check.
    	if( db != null )
    	{
    		db.close();
    		helper.close();
    	}
    }

    /**
     * Reads every WatchList row afresh and sets a new adapter; on a read failure the rows read so
     * far are shown.
     */
    private void reloadWatchingListView(Dialog watchingDialog)
    {
    	ListView listView = (ListView)watchingDialog.findViewById(R.id.watching_word_words_list);

    	List<WatchKeyWord> list = new ArrayList<WatchKeyWord>();

    	listView.setScrollingCacheEnabled(false);

    	try
    	{
    		Cursor c = db.query("WatchList", new String[]{"name","id","match_case"}, null, null, null, null, null);
			c.moveToFirst();

			for(int i=0;i<c.getCount();i++)
			{
				WatchKeyWord wkw = new WatchKeyWord();
				wkw.setName(c.getString(0));
				wkw.setId(Integer.parseInt(c.getString(1)));
				wkw.setMatchCase(c.getInt(2));
				list.add(wkw);
				c.moveToNext();
			}

			c.close();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    	WatchingListAdapter adapter = new WatchingListAdapter(getApplicationContext(),list);
			
    	listView.setAdapter(adapter);
    }
    
    private void actSettingActivity()
    {
    	Intent intent = new Intent(this,WidgetConfiguration.class);
    	// The settings screen receives this widget's id in the standard app-widget extra.
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    	startActivityForResult(intent, REQUEST_CODE_CONFIGURATION);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data)
    {
    	// The list is reloaded for this request code whatever the result code, so a cancelled
    	// settings screen also triggers a fetch.
    	switch(requestCode) {
    	case REQUEST_CODE_CONFIGURATION:
    		updateListView();
    	}
    }    
    
	private void updateListView()
	{
		// The dialog is shown on the main thread before the worker starts.
		actReadingDialog("カタログを読込中です...");
		
    	new Thread(new Runnable()
    	{
			public void run() {
				ArrayList<String> readItaList = new ArrayList<String>();
				String url = WidgetUtils.getReadItaUrl(WidgetCatalogActivity.this,appWidgetId);
				readItaList.add(url);
				
				ArrayList<WatchKeyWord> list = WidgetUtils.getWatchKeyWordList(WidgetCatalogActivity.this);
				// With no keywords nothing is fetched and the list keeps its current adapter; the
				// dialog is still dismissed below.
				if( list.size() > 0 )
				{
					// Text length 4 goes into the catalog cookie.
					final ArrayList<ThreadData> threadList = WidgetUtils.getWatchThreadList(list,readItaList,4);
					
					handler.post(new Runnable(){
						public void run()
						{
							WidgetCatalogAdapter adapter = new WidgetCatalogAdapter(WidgetCatalogActivity.this, R.layout.widget_catalog_row, threadList);
							ListView lv = (ListView)findViewById(R.id.widget_catalog_main_listview);
							lv.setAdapter(adapter);
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
								public void onItemClick(AdapterView<?> parent,View v,int position,long id)
								{
									ThreadData td = (ThreadData)parent.getItemAtPosition(position);
									openActivity(td);
								}
							});
						}
					});
				}
				
        		// Posted after the adapter runnable, so the list is in place before the progress
        		// dialog closes.
        		handler.post(new Runnable() {
       				public void run() {
       					dismissReadingDialog();
       				}
       			});
			}
    	}).start();
	}
	
	private void openActivity(ThreadData td)
	{
		// commit writes synchronously, so the values are stored before ThreadActivity is started.
		SharedPreferences pref = getSharedPreferences("thread",MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString("THREAD_TITLE",td.getTitle());
		e.putString("THREAD_URL",td.getThreadUrl());
		e.putString("ITA_NAME", td.getItaName());
		e.putString("ITA_URL", td.getItaUrl());
		e.putString("RES_NUM", td.getResNum());
		e.putInt("THREAD_ID",td.getThreadId());
		e.putString("THUMB_URL", td.getThumbUrl());
		e.commit();
		
		Intent actIntent = new Intent(this,ThreadActivity.class);
		startActivity(actIntent);
	}		
	
	private void actReadingDialog(String message)
	{
		// Each call replaces readingDialog, so only the latest dialog can be dismissed by
		// dismissReadingDialog.
		readingDialog = new ProgressDialog(this);
		readingDialog.setMessage(message);
		readingDialog.setIndeterminate(true);
		readingDialog.show();
	}
	private void dismissReadingDialog()
	{
		if( readingDialog != null )
		{
			try
			{
				// Any exception from dismiss is printed and ignored.
				readingDialog.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}    
}
