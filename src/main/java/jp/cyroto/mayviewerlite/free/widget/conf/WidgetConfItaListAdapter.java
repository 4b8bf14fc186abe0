/*
 * Backs a list of ItaData rows, each showing name, url, an image picked from the item name and a
 * checkbox mirroring getFav. Each newly inflated row caches its child views in a ViewHolder tag
 * and records its checkbox in cb_keeper, so uncheckAll can clear every checkbox created so far.
 * getCheckedItem reads the fav flags of the backing list rather than the checkbox views.
 */
package jp.cyroto.mayviewerlite.free.widget.conf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.ItaData;
import jp.cyroto.mayviewerlite.free.main.ItaImageResponseUtil;

public class WidgetConfItaListAdapter extends ArrayAdapter<ItaData> {

    private List<ItaData> items;
    private LayoutInflater inflater;
    /**
     * Holds one checkbox per inflated row view; recycled views are not added again, so its size is
     * the number of rows inflated, not the number of items.
     */
    private ArrayList<CheckBox> cb_keeper;

    public WidgetConfItaListAdapter(Context context, int textViewResourceId,
            List<ItaData> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cb_keeper = new ArrayList<CheckBox>();
    }

    static class ViewHolder {
        TextView name;
        ImageView image;
        TextView url;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        // A null convertView means there is no recycled row to reuse, so a new one is built.
        if (view == null) {

            // 新たに作成する場合
            view = inflater
                    .inflate(R.layout.widget_conf_ita_list_row, null);

            TextView name = (TextView) view.findViewById(R.id.widget_conf_ita_row_ita_name);
            ImageView image = (ImageView)view.findViewById(R.id.widget_conf_ita_row_ita_image);
            TextView url = (TextView)view.findViewById(R.id.widget_conf_ita_row_ita_url);
            CheckBox cb = (CheckBox)view.findViewById(R.id.widget_conf_ita_row_checkbox);
            holder = new ViewHolder();
            holder.name = name;
            holder.image = image;
            holder.url = url;
            holder.checkBox = cb;

            // Storing the holder lets later reuse of this view skip the findViewById lookups.
            view.setTag(holder);

            this.cb_keeper.add(cb);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        ItaData item = this.items.get(position);
        holder.name.setText(item.getName());
        holder.url.setText(item.getUrl());
        holder.image.setImageDrawable(this.inflater.getContext().getResources().getDrawable(ItaImageResponseUtil.getImageId(item.getName())));
        
        // Both branches are needed because a recycled row keeps the checked state of whatever item
        // it showed before.
        if(item.getFav()){
        	holder.checkBox.setChecked(true);
        }else{
        	holder.checkBox.setChecked(false);
        }

        return view;
    }

	/**
	 * Changes only the checkbox views; the ItaData fav flags are left as they are.
	 */
	public void uncheckAll() {
		for(CheckBox cb : this.cb_keeper){
    		cb.setChecked(false);
    	}
	}

	/**
	 * Returns the first item in list order whose fav flag is true, or null when none is, or when
	 * the list is empty.
	 */
	public ItaData getCheckedItem() {
		ItaData iD = null;
		for( ItaData data :  this.items ){
			if(data.getFav()){
				iD = data;
				break;
			}
		}
		return iD;
	}

}
