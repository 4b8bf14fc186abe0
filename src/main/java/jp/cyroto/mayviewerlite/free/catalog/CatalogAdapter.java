/*
 * Binds a list of ThreadData to catalog rows. Each row is inflated once, its child views are
 * cached in a ViewHolder kept in the view's tag, and the thumbnail size and text size are fixed at
 * that point. Every later bind only sets the text, starts a thumbnail download and picks colors.
 * Watched threads take priority over search hits. The opened-thread set decides gray or white text
 * only for rows that are not watched.
 */
package jp.cyroto.mayviewerlite.free.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.ImageDownloaderAdvance;
import jp.cyroto.mayviewerlite.free.support.utils.ReturnSpSizeUtil;

public class CatalogAdapter extends ArrayAdapter<ThreadData> {

	/**
	 * A single downloader serves every row of this adapter.
	 */
	private final ImageDownloaderAdvance imageDownloader = new ImageDownloaderAdvance();

	/**
	 * Filled once when a row is inflated and reused through the view's tag, so findViewById is not
	 * repeated on recycled rows.
	 */
	static class ViewHolder {
		TextView title, res_num;
		ImageView image;
		LinearLayout layout;
	}

	/**
	 * CATALOG_WIDTH is passed to setMaxWidth, so it is in pixels; DENSITY turns the dp constants
	 * in getView into pixels.
	 */
	private int CATALOG_WIDTH;
	private float DENSITY;
	private List<ThreadData> items;
	private LayoutInflater inflater;
	/**
	 * Held by reference, so ids the caller adds later affect the next bind.
	 */
	private HashSet<Integer> opened_thread;

	private float text_size ;
	private int WHITE_COLOR, BLACK_COLOR, GRAY_COLOR;

	public CatalogAdapter(Context context, int textViewResourceId, List<ThreadData> items,int cw, float dens, HashSet<Integer> opened_thread) {
		super(context, textViewResourceId, items);
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CATALOG_WIDTH = cw;
		DENSITY = dens;
		this.opened_thread = opened_thread;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
		// getDimension returns pixels, and dividing by density gives the value for setTextSize,
		// which treats it as sp; for example 15 px at density 1.5 gives 10. If the preference is
		// unset, the literal default is passed to ReturnSpSizeUtil.
		text_size = inflater.getContext().getResources().getDimension(ReturnSpSizeUtil.getResourceId(sp.getString("catalog_text_size", "10ts5")))/dens;
		WHITE_COLOR = Color.parseColor("#FFFFFF");
		BLACK_COLOR = Color.parseColor("#000000");
		GRAY_COLOR = Color.parseColor("#808080");

	}

	@Override
	public void add(ThreadData item) {
		super.add(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		// Width, height and text size are set only here, because a recycled row keeps them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.catalog_row, null);
			TextView title = (TextView) convertView.findViewById(R.id.cata_title);
			TextView res_num = (TextView) convertView.findViewById(R.id.cata_res);
			ImageView image = (ImageView) convertView.findViewById(R.id.cata_thumbnail);
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.catalog_row);

			//ここで各holderに値をセットしていく
			holder = new ViewHolder();
			holder.title = title;
			holder.title.setTextSize(text_size);
			holder.res_num = res_num;
			holder.res_num.setTextSize(text_size);


			image.setMaxWidth(CATALOG_WIDTH);
			image.setMinimumWidth(CATALOG_WIDTH);
			// Height is the width minus 30dp, with a floor of 50dp. At density 2, a width of 300
			// gives 240, and a width of 100 gives 40, which is raised to 100.
			int tate_size = (int) (CATALOG_WIDTH-30*DENSITY);
			if(tate_size<50*DENSITY){
				tate_size=(int) (50*DENSITY);
			}
			image.setMaxHeight(tate_size);
			image.setMinimumHeight(tate_size);
			holder.image = image;
			holder.layout=layout;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// Reads from the same list that was handed to the ArrayAdapter superclass.
		ThreadData item = items.get(position);

		holder.title.setText(item.getTitle());
		holder.res_num.setText(item.getResNum());

		// Both branches call the downloader, the second with a null URL; what the view then shows
		// depends on ImageDownloaderAdvance.
		if (item.getThumbUrl() != null) {
			imageDownloader.download(item.getThumbUrl(),holder.image);
		} else {
			imageDownloader.download(null,holder.image);
		}
		// Every branch sets the background and the text colors, because a recycled row would
		// otherwise keep the previous item's look. A watched row gets yellow with black text and
		// skips the opened check.
		if (item.on_watching) {
			convertView.setBackgroundResource(R.drawable.res_selector_watching);
			holder.layout.setBackgroundColor(Color.parseColor("#ffd900"));
			holder.title.setTextColor(BLACK_COLOR);
			holder.res_num.setTextColor(BLACK_COLOR);
		} else {
			if (item.on_search) {
				convertView.setBackgroundResource(R.drawable.res_selector);
				holder.layout.setBackgroundColor(Color.parseColor("#ff0000"));
			} else {
				convertView.setBackgroundResource(R.drawable.res_selector);
				holder.layout.setBackgroundColor(Color.parseColor("#00000000"));
			}
			// Any exception, such as a NullPointerException when opened_thread is null, is
			// swallowed, and the text keeps its previous color.
			try {
				if (opened_thread.contains(item.getThreadId())) {
					holder.title.setTextColor(GRAY_COLOR);
					holder.res_num.setTextColor(GRAY_COLOR);
				} else {
					holder.title.setTextColor(WHITE_COLOR);
					holder.res_num.setTextColor(WHITE_COLOR);
				}
			} catch (Exception e) {
			}
		}


		return convertView;
	}


}
