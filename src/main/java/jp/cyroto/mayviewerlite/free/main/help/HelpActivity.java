/*
 * Shows a help menu of five topics, each an icon and a title, in a ListView backed by HelpAdapter.
 * Tapping a row calls getImageIds to get that topic's screenshot drawables and opens
 * HelpViewerActivity with them as the IMAGE_IDS extra. The order of the list entries must match
 * the switch cases, because the row position is the only link between a title and its images.
 */
package jp.cyroto.mayviewerlite.free.main.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;

public class HelpActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_layout);

		List<ContentData> list = new ArrayList<ContentData>();

		// number counts up from 0 as entries are added, so each entry's num equals its list
		// position.
		int number = 0;

		list.add(new ContentData(R.drawable.ic_menu_view,
				"スレッド監視機能",
				number++));

		list.add(new ContentData(R.drawable.ic_menu_star,
				"お気に入り板機能",
				number++));

		list.add(new ContentData(R.drawable.ic_menu_recent_history,
				"閲覧履歴機能",
				number++));

		list.add(new ContentData(R.drawable.ic_menu_save,
				"スレの保存方法",
				number++));

		list.add(new ContentData(R.drawable.ic_menu_gallery,
				"レスされた画像に関して",
				number++));

		HelpAdapter adapter = new HelpAdapter(
				this,
				R.layout.help_row,
				list);

		ListView listView = (ListView) findViewById(R.id.help_main_list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Intent intent = new Intent(HelpActivity.this, HelpViewerActivity.class);
				// position is the row index, 0 to 4 for this list; getImageIds returns null for
				// any other index.
				intent.putExtra("IMAGE_IDS", getImageIds(position));
				startActivity(intent);
			}
		});
	}

	/**
	 * Maps a row index to its screenshots: 0 gives four images, 1 gives six, 2 and 3 give two
	 * each, and 4 gives four. HelpViewerActivity reads the first element at once, so each case
	 * must return a non-empty array.
	 */
	private int[] getImageIds(int pos){
		int [] result = null;

		switch (pos){
		case 0:
			result = new int[]{
					R.drawable.help_watch0,
					R.drawable.help_watch1,
					R.drawable.help_watch2,
					R.drawable.help_watch3};
			break;

		case 1:
			result = new int[]{
					R.drawable.help_fav0,
					R.drawable.help_fav1,
					R.drawable.help_fav2,
					R.drawable.help_fav3,
					R.drawable.help_fav4,
					R.drawable.help_fav5};
			break;

		case 2:
			result = new int[]{
					R.drawable.help_history0,
					R.drawable.help_history1};
			break;

		case 3:
			result = new int[]{
					R.drawable.help_save_thread0,
					R.drawable.help_save_thread1};
			break;

		case 4:
			result = new int[]{
					R.drawable.help_click_resimage0,
					R.drawable.help_click_resimage1,
					R.drawable.help_click_resimage2,
					R.drawable.help_click_resimage3};
			break;
		};

		return result;
	}


	class ContentData{
		int imageId;
		String title;
		int num;

		public ContentData(int id, String ti, int num){
			this.imageId = id;
			this.title = ti;
			this.num = num;
		}
	}

	class HelpAdapter extends ArrayAdapter<ContentData>  {

		private LayoutInflater inflater;
		private List<ContentData> items;

		public HelpAdapter(Context context, int textViewResourceId,
				List<ContentData> objects) {
			// The layout id handed to the superclass is not used for drawing rows, because getView
			// inflates help_row itself.
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;

			// A null convertView means no recycled row is available. A new row is inflated and its
			// child views are cached in a ViewHolder stored as the tag, so recycled rows reuse
			// that holder and skip findViewById.
			if ( view == null ){

				view = inflater.inflate(R.layout.help_row, null);

				TextView title = (TextView) view.findViewById(R.id.help_row_title);
				ImageView image = (ImageView) view.findViewById(R.id.help_content_image);

				holder = new ViewHolder();
				holder.title = title;
				holder.image = image;

				view.setTag(holder);

			}else{
				holder = (ViewHolder) view.getTag();
			}

			// Title and icon are rebound on every call, because a recycled row still shows the
			// data of the row it last displayed.
			ContentData contentData =  items.get(position);
			holder.title.setText(contentData.title);
			holder.image.setImageResource(contentData.imageId);

			return view;
		}

	}

	/**
	 * Per-row cache of the two child views, attached to the row view with setTag.
	 */
	static class ViewHolder{

		ImageView image;
		TextView title;
	}
}
