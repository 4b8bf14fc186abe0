/*
 * Binds search-result threads to rows of the search_row layout for a list view. getView reuses a
 * recycled row when it gets one, keeping the row's child views in a ViewHolder stored as the row's
 * tag. It then fills the title, reply count, board name, thumbnail and a watching star from the
 * ThreadData at that position. One ImageDownloaderAdvance instance serves every row this adapter
 * binds.
 */
package jp.cyroto.mayviewerlite.free.catalog.search;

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

public class SearchThreadAdapter extends ArrayAdapter<ThreadData>{
	private List<ThreadData> items;
	private LayoutInflater inflater;

	private final ImageDownloaderAdvance imageDownloader = new ImageDownloaderAdvance();

	public SearchThreadAdapter(Context context, int textViewResourceId,  List<ThreadData> items) {
	    super(context, textViewResourceId, items);
	    this.items = items;
	    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void add(ThreadData object) {
        super.add(object);
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so the child views are looked up
        // once here and cached in the holder; later binds of the same row get them back through
        // the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.search_row, null);
            TextView title = (TextView)view.findViewById(R.id.widget_cata_title);
            TextView res_num = (TextView)view.findViewById(R.id.widget_cata_res);
            ImageView image = (ImageView)view.findViewById(R.id.widget_cata_thumbnail);
            TextView ita_name = (TextView)view.findViewById(R.id.widget_ita_name);
            holder = new ViewHolder();
            holder.title = title;
            holder.res_num = res_num;
            holder.image = image;
            holder.ita_name = ita_name;
            view.setTag(holder);
        }else{
        	holder = (ViewHolder)view.getTag();
        }
        final ThreadData item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.res_num.setText(item.getResNum());
        // A recycled row still shows the previous thread's board name, so a null name is written
        // as an empty string rather than skipped.
        if(item.getItaName() != null){
        	holder.ita_name.setText(item.getItaName());
        }else{
        	holder.ita_name.setText("");
        }

        // Both branches pass the URL as it is, null included, so the downloader is called on every
        // bind for this row's image view.
        if(item.getThumbUrl()!=null){
        	imageDownloader.download(item.getThumbUrl(), holder.image);
        }else{
        	imageDownloader.download(null, holder.image);
        }
        // Both visibility states are set for the same recycling reason; the star view is looked up
        // on each call because the holder doesn't cache it.
        if(item.on_watching){
            ((ImageView)view.findViewById(R.id.star_with_watching)).setVisibility(View.VISIBLE);
        }else{
        	((ImageView)view.findViewById(R.id.star_with_watching)).setVisibility(View.GONE);
        }
        return view;
    }
    int count = 0;
    static class ViewHolder{
        TextView title;
        TextView res_num;
        ImageView image;
        TextView ita_name;
    }
}
