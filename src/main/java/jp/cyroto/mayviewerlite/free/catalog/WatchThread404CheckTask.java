/*
 * Checks off the main thread whether a watched thread's URL still exists. When HttpUtil.check404
 * returns false, the thread's row is deleted from WatchingThread. onPostExecute then removes the
 * given view from its container. The database handle is opened in the constructor, on the thread
 * that creates the task.
 */
package jp.cyroto.mayviewerlite.free.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.HttpUtil;

public class WatchThread404CheckTask extends AsyncTask<ThreadData, Void, Boolean> {

	DatabaseHelper helper;
	SQLiteDatabase db;
	LinearLayout ll;
	View view;

	public WatchThread404CheckTask(LinearLayout ll,View view,DatabaseHelper helper){
		this.ll=ll;
		this.view=view;
		this.helper=helper;
		this.db = helper.getReadableDatabase();
	}


	@Override
	protected Boolean doInBackground(ThreadData...params) {
		ThreadData td = params[0];

		String url = td.getThreadUrl();
		boolean b = HttpUtil.check404(url);
		// False is taken to mean the thread is gone.
		if(!b){
			/* dat落ち確認 */
			db.delete("WatchingThread", "threadId = "+ td.getThreadId(), null);
		}
		return b;
	}

	@Override
	protected void onPostExecute(Boolean b){
		try{
			if(!b){
				// Removal needs both the container and the view; failures are only printed.
				if(ll != null && view != null){
					ll.removeView(view);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
