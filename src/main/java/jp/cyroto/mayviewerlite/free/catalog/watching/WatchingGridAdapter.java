/*
 * Shows watched threads through CatalogAdapter and, as soon as it is built, starts a
 * CheckWatchingThread404Task over a copy of the item list. The task deletes dropped threads from
 * the database and calls back onRemove, which takes each one out of this adapter.
 */
package jp.cyroto.mayviewerlite.free.catalog.watching;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import jp.cyroto.mayviewerlite.free.catalog.CatalogAdapter;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;

public class WatchingGridAdapter extends CatalogAdapter implements CheckWatchingThread404Task.RemoveListener{

	public WatchingGridAdapter(Context context, int textViewResourceId,
			List<ThreadData> items, int cw, float dens, DatabaseHelper helper) {
		// The last argument is a new, empty HashSet.
		super(context, textViewResourceId, items, cw, dens, new HashSet<>());

		Log.e("START 404 Checker", "items.size()="+items.size()+"=============");

		CheckWatchingThread404Task c4task = new CheckWatchingThread404Task(this, helper);
		// The items are copied into an array for the varargs execute call; the task works on this
		// snapshot, so items added afterwards are not checked.
		ThreadData[] tds = new ThreadData[items.size()];
		for(int i = 0; i < tds.length; i++){
			tds[i] = items.get(i);
		}
		c4task.execute(tds);
	}
	@Override
	public void onRemove(ThreadData td) {
		remove(td);
	}
}
