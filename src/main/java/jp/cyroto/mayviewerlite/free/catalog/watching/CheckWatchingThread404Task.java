/*
 * Checks watched threads in the background with HttpUtil.check404 and drops each one for which it
 * returns false. Each such thread's row is deleted from the WatchingThread table and the thread is
 * collected; onPostExecute then hands every collected thread to the RemoveListener on the UI
 * thread. The database is opened once in the constructor and used for all the deletions.
 */
package jp.cyroto.mayviewerlite.free.catalog.watching;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.HttpUtil;

public class CheckWatchingThread404Task extends AsyncTask<ThreadData, Void, ArrayList<ThreadData>>{
	public interface RemoveListener{
		public void onRemove(ThreadData thread);
	};

	private RemoveListener listener = null;
	private DatabaseHelper helper = null;

	private SQLiteDatabase db = null;

	public CheckWatchingThread404Task(RemoveListener listener, DatabaseHelper helper) {
		super();

		this.listener = listener;
		this.helper = helper;

		db = this.helper.getReadableDatabase();
	}

	@Override
	protected ArrayList<ThreadData> doInBackground(ThreadData... params) {
		ArrayList<ThreadData> list = new ArrayList<ThreadData>();

		// Any exception ends the loop early: threads collected so far are still returned and
		// reported, and later ones are left unchecked.
		try{
			for(int i = 0; i < params.length; i++){
				if(!HttpUtil.check404(params[i].getThreadUrl())){
					list.add(params[i]);

					db.delete("WatchingThread", "threadId = " + params[i].getThreadId(), null);
				}
			}
		}catch(Exception e){
			//Do nothing.
		}

		return list;
	}
	@Override
	protected void onPostExecute(ArrayList<ThreadData> result){
		for(int i = 0; i < result.size(); i++){
			listener.onRemove(result.get(i));
		}
	}
}
