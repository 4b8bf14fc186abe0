/*
 * Adapts ThreadData entries to rows of the widget catalog list, each showing title, response
 * count, board name, thumbnail and a cross icon. getView reuses a recycled row when given one,
 * finding its views through the ViewHolder kept in the row's tag instead of searching again, and
 * inflates a new row otherwise. Thumbnails go through one ImageDownloaderAdvance per adapter.
 */
package jp.cyroto.mayviewerlite.free.widget.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.support.ImageDownloaderAdvance;
import jp.cyroto.mayviewerlite.free.widget.ItaNameUtils;

public class WidgetCatalogAdapter extends ArrayAdapter<ThreadData>
{
	private List<ThreadData> items;
	private LayoutInflater inflater;
	
	private final ImageDownloaderAdvance imageDownloader= new ImageDownloaderAdvance();
	
	public WidgetCatalogAdapter( Context context, int textViewResourceId, List<ThreadData> objects )
	{
		super(context, textViewResourceId, objects);
		this.items=objects;
		this.inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		View view = convertView;
		
		if( view == null )
		{
			view = inflater.inflate(R.layout.widget_catalog_row, null);
			TextView title = (TextView)view.findViewById(R.id.widget_catalog_row_title);
			ImageView image = (ImageView)view.findViewById(R.id.widget_catalog_row_thumbnail_image);
			TextView resNum = (TextView)view.findViewById(R.id.widget_catalog_row_res_count);
			TextView itaName = (TextView)view.findViewById(R.id.widget_catalog_row_ita_name);
			ImageView cross = (ImageView)view.findViewById(R.id.widget_catalog_row_cross_icon);
			
			holder = new ViewHolder();
			holder.title = title;
			holder.image = image;
			holder.resNum = resNum;
			holder.itaName = itaName;
			holder.cross = cross;
			
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		
		ThreadData item = items.get(position);

		holder.title.setText(item.getTitle());
		holder.resNum.setText(item.getResNum());
		// The board name is derived from the item's board URL each time.
		holder.itaName.setText(ItaNameUtils.getItaName(item.getItaUrl()));
		
		if( item.getThumbUrl() != null )
		{
			imageDownloader.download(item.getThumbUrl(),holder.image);
		}
		else
		{
			// null is still handed to the downloader for the reused ImageView when the item has no
			// thumbnail.
			imageDownloader.download(null,holder.image);
		}
		
		// on_search is set by WidgetUtils for threads among the first 51 of the catalog;
		// visibility is set in both branches, so a reused row never keeps the previous item's icon
		// state.
		if( item.on_search )
		{
			holder.cross.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.cross.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Holds the row's views once found so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		TextView title;
		ImageView image;
		TextView resNum;
		TextView itaName;
		ImageView cross;
	}
	
}
