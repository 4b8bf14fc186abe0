/*
 * Finds which earlier posts one post quotes and reveals a button that opens them. doInBackground
 * splits the given text into lines, matches each line starting with ">" against the posts before
 * position through searching, and stores the matched indices on the focused post with addRelation.
 * onPostExecute then shows or hides tadoryImage and wires it to the listener.
 */
package jp.cyroto.mayviewerlite.free.thread.tadory;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.cyroto.mayviewerlite.free.thread.ResData;

public class TadoryTask extends AsyncTask<String, Void, Set<Integer>> {
	private int position;
	private List<ResData> items;
	private ImageView tadoryImage;
	
	/**
	 * The post at position. It receives the relations, and it is what a click passes to
	 * openDialog.
	 */
	private ResData focus_rd;
	
	public interface TadoryOpenListener{
		public void openDialog(ResData rd);
	}
	
	private TadoryOpenListener listener;
	
	public TadoryTask(int pos, List<ResData> list, ImageView iv, TadoryOpenListener listener){
		this.position = pos; 
		this.items = list;
		this.tadoryImage = iv;
		this.listener = listener;
		this.focus_rd = list.get(pos);
	}
	
	@Override
	protected Set<Integer> doInBackground(String... params) {
		String[] split = params[0].split("\n");
		Log.d("[Tadory]MayViewer", "search start number of lines:" + split.length + ")" );
		
		// The set keeps insertion order, so a post quoted by two lines is added once, at its
		// first-seen place.
		Set<Integer> result = new LinkedHashSet<Integer>();
		for(int j = 0; j < split.length; j++){
			// Lines of 0 or 1 characters are skipped, so a bare ">" never triggers a search.
			if( split[j].length() < 2 ) continue;
			if( split[j].substring(0, 1).equals(">") ){
				Log.d("[Tadory]MayViewer", ">>>>> " + j + " --- ");
				// Only the first ">" is stripped, so the line ">>abc" searches for ">abc".
				int res = searching( split[j].substring(1) );
				if( res != -1){
					result.add(res);
				}
			}else{
				Log.e("[Tadory]MayViewer", "---------- " + j + " --- ");
			}
		}
		focus_rd.addRelation(result);
		return result;
	}
	
	@Override
	protected void onPostExecute(Set<Integer> result) {
		if(result != null){
			
			Log.e("tadoryImage","Pos[" + position + "]--->" + tadoryImage.isFocusable() + "  Visi:" + tadoryImage.getVisibility() + "<--View.Visible:" + View.VISIBLE);
			
			if(result.size() > 0 ){
				tadoryImage.setVisibility(View.VISIBLE);
				tadoryImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.openDialog(focus_rd);
					}
				});
			}else{
				tadoryImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 自分より前のレスを検索し、見つかったレスの位置を返す
	 * @param word 検索する文字列
	 * @return 見つかったレスの位置。見つからなければ -1
	 */
	private int searching(String word){
		Log.d("[Tadory]MayViewer", "s-pos:" + position + " searchWord->" + word);
		
		// Scans from the oldest post up to but excluding position, returning the first match; at
		// position 0 the result is always -1.
		for(int i = 0; i < position; i++){
			ResData rd = items.get(i);
			
			/** 画像IDでの検索 **/
			if(rd.getImgId() != null){
				if( word.indexOf(rd.getImgId()) != -1 ){
					Log.e("---Find", "" + rd.getNum());
					return i;
				}
			}
			/** レス番での検索 **/
			if( word.indexOf(rd.getNum()) != -1 ){
				Log.e("---Find", "" + rd.getNum());
				return i;
			}
			/** 本文での検索 **/
			Log.d("[Tadory]MayViewer", "" + rd.getText());
			if( rd.getText().indexOf(word) != -1 ){
				Log.e("---Find", "" + rd.getNum());
				return i;
			}
		}
		return -1;
	}
}
