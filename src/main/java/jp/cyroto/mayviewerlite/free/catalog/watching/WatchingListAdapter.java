/*
 * Lists watch keywords in watching_word_row rows and writes user edits straight to the WatchList
 * table. Each bound row gets a delete button, which removes the keyword's row by id and drops it
 * from the adapter, and a match-case checkbox, which stores 1 or 0 in match_case. The checkbox is
 * enabled only for keywords whose alphabet flag is set. Each click opens the database through the
 * helper and closes it afterwards.
 */
package jp.cyroto.mayviewerlite.free.catalog.watching;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;

public class WatchingListAdapter extends ArrayAdapter<WatchKeyWord>{

	private LayoutInflater mInflater;

	/**
	 * ib and mName hold the views of whichever row was bound last; the click listeners don't read
	 * them.
	 */
	private ImageButton ib;
	private TextView mName;

	private SQLiteDatabase db = null;
	private DatabaseHelper helper = null;
	public WatchingListAdapter(Context context,List<WatchKeyWord> objects) {
		super(context, 0, objects);
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.helper = new DatabaseHelper(context, VersionCodeGetter.getVersionCode(context));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.watching_word_row, null);
		}

		// When the item is null, the row is returned without being filled.
		final WatchKeyWord item = getItem(position);
		if (item != null) {
			mName = (TextView)convertView.findViewById(R.id.watch_word_text);
			mName.setText(item.getName());

			ib = (ImageButton)convertView.findViewById(R.id.delete_button);
			// A new listener is set on every bind so that it captures this position's item,
			// replacing the one left on a recycled row.
			ib.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v){
					db = helper.getReadableDatabase();

					db.delete("WatchList", "id = " + item.getId(), null);

					remove(item);

					db.close();
				}
			});

			final CheckBox cb = (CheckBox)convertView.findViewById(R.id.match_case_checkbox);
			cb.setChecked(item.getMatchCase());
			// Keywords without the alphabet flag get a disabled checkbox, so their stored
			// match_case is shown but can't be changed from this row.
			if(item.getAlphabet()){
				cb.setEnabled(true);
				cb.setFocusable(true);
				cb.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v){
						db = helper.getReadableDatabase();
						
						boolean checked = cb.isChecked();
						ContentValues cv = new ContentValues();
						if(checked){
							cv.put("match_case", 1);
						}else{
							cv.put("match_case", 0);
						}
						db.update("WatchList", cv, "id=" + item.getId(), null);
						db.close();
					}
				});
			}else{
				cb.setEnabled(false);
				cb.setFocusable(false);
			}

		}

		return convertView;
	}
}
