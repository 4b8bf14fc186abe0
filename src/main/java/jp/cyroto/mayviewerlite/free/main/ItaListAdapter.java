/*
 * Binds ItaData boards to ita_list_row rows, showing each board's name, its URL, an icon that
 * ItaImageResponseUtil picks from the board name, and a favourite marker. Rows are recycled with a
 * ViewHolder kept in the view tag, so the child views are looked up only when a row is first
 * inflated.
 */
package jp.cyroto.mayviewerlite.free.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.cyroto.mayviewerlite.free.R;

public class ItaListAdapter extends ArrayAdapter<ItaData>{
	private LayoutInflater inflater;
	private List<ItaData> items;

	public ItaListAdapter( Context context, int textViewResourceId, List<ItaData> objects ) {
	    super( context, textViewResourceId, objects );
	    items = objects;
	    inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
    public View getView( int position, View convertView, ViewGroup parent ){
		View view = convertView;
        ViewHolder holder;

        if ( view == null ) {
            view = inflater.inflate( R.layout.ita_list_row, null );
            TextView name = ( TextView )view.findViewById( R.id.ita_name );
            ImageView image = ( ImageView )view.findViewById( R.id.ita_image );
            TextView url = ( TextView )view.findViewById( R.id.ita_url );

            holder = new ViewHolder();
            holder.name = name;
            holder.image = image;
            holder.url = url;
            view.setTag( holder );
        }else{
        	holder = ( ViewHolder )view.getTag();
        }
        final ItaData item = items.get( position );
        holder.name.setText( item.getName() );
        holder.url.setText( item.getUrl() );
        // The icon is resolved from the name on every bind. Names with no entry get the not-exist
        // drawable, and a null name throws inside getImageId.
        holder.image.setImageDrawable( inflater.getContext().getResources().getDrawable( ItaImageResponseUtil.getImageId(item.getName()) ) );
        // Both visibility states are set because a recycled row would otherwise keep the previous
        // board's favourite marker; ita_fav is looked up each time because the holder doesn't
        // cache it.
        if ( item.getFav() ){
            ( ( ImageView )view.findViewById( R.id.ita_fav ) ).setVisibility( View.VISIBLE );
        }else{
        	( ( ImageView )view.findViewById( R.id.ita_fav ) ).setVisibility( View.GONE );
        }
        return view;
    }

    static class ViewHolder{
        TextView name;
        TextView url;
        ImageView image;
    }
}
