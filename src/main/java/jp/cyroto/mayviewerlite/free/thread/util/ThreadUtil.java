/*
 * Shows the dialogs for acting on a tapped post. openClickItemWindow offers to open the image, but
 * only when the post has an image URL, and it always offers a reply; each choice leads to
 * openThumbnailImageDialog or returnRes. returnRes lets the user pick which part of the post to
 * quote. It then starts WritingResActivity with that part, the thread id, the board URL and the
 * default email from shared preferences. openThumbnailImageDialog shows the image URL in a
 * zoomable WebView with close and save buttons. Every dialog gets the fullscreen window flag
 * before it is shown.
 */
package jp.cyroto.mayviewerlite.free.thread.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.postdata.WritingResActivity;
import jp.cyroto.mayviewerlite.free.support.utils.DownloadTask;
import jp.cyroto.mayviewerlite.free.thread.ResData;

public class ThreadUtil {
	
	/** レスをクリックした時の処理を選ぶダイアログを出す**/
	public static void openClickItemWindow(final Context con, final Handler handler, final int[] screen_size, final String mainFolderName, final ResData rd, final int ThreadId, final String itaUrl, final int rd_pos){
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle("このレスに対する処理");
		
		// The reply entry is always present and the image entry adds one slot, so the array holds
		// 1 or 2 items.
		int item_size = 1;
		boolean img_check = false;
		if(rd.getImgUrl() != null){
			img_check = true;
			item_size++;
		}
		
		int count = 0;
		final CharSequence[] items = new CharSequence[item_size];
		if(img_check){
			items[count] = "画像を開く";
			count++;
		}
		items[count] = "返信する";
		count++;
		
		ab.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dispatch compares labels, not indices, because indices shift: with an image,
				// "返信する" is at index 1, and without one it is at 0.
				String str = (items[which]).toString();
				if(str.equals("画像を開く")){
					openThumbnailImageDialog(con, handler, screen_size, rd.getImgUrl(), mainFolderName);
					
				}else if(str.equals("返信する")){
					returnRes(con, rd, ThreadId, itaUrl);
				}
			}
		});
		AlertDialog dialog = ab.create();
		// The dialog's window is available once create() has run, so the flag is set between
		// create and show.
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 表示
		dialog.show();
		
	}
	
	private static void returnRes(final Context con,final ResData rd, final int ThreadID, String ITA_URL){
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle("返信する項目を選択");
		
		// One Intent carries the shared extras. The chosen branch's click handler adds RES_REPLY
		// to it and starts the activity.
		final Intent i = new Intent(con, WritingResActivity.class);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		
		// Falls back to an empty string when the preference has never been set.
		String defaultEmail = pref.getString("default_email_text", "");
		i.putExtra("DEFAULT_EMAIL", defaultEmail);
		
		i.putExtra("FOCUS_THREAD", ThreadID);
		i.putExtra("ITA_URL", ITA_URL);
		
		// Whether an image is present is judged from the image URL, while the image branches quote
		// getImgId.
		boolean img_c = (rd.getImgUrl() == null) ? false : true;
		boolean id_c = (rd.getId() == null) ? false : true;
		
		/** 画像無し、ID無し **/
		CharSequence[] items = null;
		if(!img_c && !id_c){
			items = new CharSequence[2];
			items[0] = "内容(" + rd.getText() + ")";
			items[1] = "レス番号(No." + rd.getResId() + ")";
			ab.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						// The body is passed as an array of its lines, split at "\n". The
						// single-field choices below pass one-element arrays.
						i.putExtra("RES_REPLY", rd.getText().split("\n"));
						con.startActivity(i);
						break;
					case 1:
						String[] insert = {"No." + rd.getNum()};
						i.putExtra("RES_REPLY", insert);
						con.startActivity(i);
						break;
					default:
						break;
					}
				}
			});
		/** 画像無し、IDあり **/
		}else if (!img_c && id_c){
			items = new CharSequence[3];
			items[0] = "内容(" + rd.getText() + ")";
			items[1] = "レス番号(No." + rd.getResId() + ")";
			items[2] = "ID(" + rd.getId() + ")";
			ab.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						i.putExtra("RES_REPLY", rd.getText().split("\n"));
						con.startActivity(i);
						break;
					case 1:
						String[] insert1 = {"No." + rd.getNum()};
						i.putExtra("RES_REPLY", insert1);
						con.startActivity(i);
						break;
					// Here index 2 is the ID because this branch has no image entry. In the image
					// branches, 2 is the image number and the ID moves to 3.
					case 2:
						String[] insert2 = {rd.getId()};
						i.putExtra("RES_REPLY", insert2);
						con.startActivity(i);
						break;
					default:
						break;
					}
				}
			});
		/** 画像あり、ID無し **/
		}else if (img_c && !id_c){
			items = new CharSequence[3];
			items[0] = "内容(" + rd.getText() + ")";
			items[1] = "レス番号(No." + rd.getResId() + ")";
			items[2] = "画像番号(" + rd.getImgId() + ")";
			ab.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						i.putExtra("RES_REPLY", rd.getText().split("\n"));
						con.startActivity(i);
						break;
					case 1:
						String[] insert = {"No." + rd.getNum()};
						i.putExtra("RES_REPLY", insert);
						con.startActivity(i);
						break;
					case 2:
						String[] insert2 = {rd.getImgId()};
						i.putExtra("RES_REPLY", insert2);
						con.startActivity(i);
						break;
					default:
						break;
					}
				}
			});
		/** 画像あり、IDあり **/
		}else if (img_c && id_c){
			items = new CharSequence[4];
			items[0] = "内容(" + rd.getText() + ")";
			items[1] = "レス番号(No." + rd.getResId() + ")";
			items[2] = "画像番号(" + rd.getImgId() + ")";
			items[3] = "ID(" + rd.getId() + ")";
			ab.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						i.putExtra("RES_REPLY", rd.getText().split("\n"));
						con.startActivity(i);
						break;
					case 1:
						String[] insert = {"No." + rd.getNum()};
						i.putExtra("RES_REPLY", insert);
						con.startActivity(i);
						break;
					case 2:
						String[] insert2 = {rd.getImgId()};
						i.putExtra("RES_REPLY", insert2);
						con.startActivity(i);
						break;
					case 3:
						String[] insert3 = {rd.getId()};
						i.putExtra("RES_REPLY", insert3);
						con.startActivity(i);
						break;
					default:
						break;
					}
				}
			});
		}
		
		
		AlertDialog dialog = ab.create();
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 表示
		dialog.show();
	}
	
	/**
	 * サムネイルイメージをダイアログ表示する
	 */
	public static void openThumbnailImageDialog(final Context con, final Handler handler, final int[] screen_size, final String url, String mainFolderName){
		AlertDialog.Builder aDialog = new AlertDialog.Builder(con);

		// Viewの生成 (image_thumbnailレイアウトを使う)
		LayoutInflater _inflater = LayoutInflater.from(con);
		// The inflated layout becomes the dialog's custom title, not its content, so the whole
		// viewer sits in the title area.
		View view = _inflater.inflate(R.layout.image_thumbnail, null);
		aDialog.setCustomTitle(view);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(con);

		// ダイアログを生成
		final Dialog imageDialog = aDialog.create();
		imageDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		WebView webView = (WebView) view.findViewById(R.id.image_thumbnail_webview_for_dialog);
		webView.loadUrl(url);
		webView.getSettings().setBuiltInZoomControls(true);
		// The focus links between the WebView and the close and save buttons let key navigation
		// move up and down among them.
		webView.setNextFocusDownId(R.id.image_thumbnail_close);
		
		Button bt = (Button) view.findViewById(R.id.image_thumbnail_close);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});
		bt.setNextFocusUpId(R.id.image_thumbnail_webview_for_dialog);
		
		ImageButton s_ib = (ImageButton) view.findViewById(R.id.image_thumbnail_save);
		s_ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target folder name comes from the folder_name string resource, and the task
				// is handed the image URL to download.
				DownloadTask task = new DownloadTask(con, con.getString(R.string.folder_name));
				task.execute(url);
			}
		});
		s_ib.setNextFocusUpId(R.id.image_thumbnail_webview_for_dialog);

		TextView tv = (TextView) view.findViewById(R.id.image_name_for_dialog);
		// Shows only the text after the last "/": "a/b/c.jpg" gives "c.jpg". A URL with no "/"
		// gives lastIndexOf -1, so substring(0) shows it whole.
		tv.setText( url.substring(url.lastIndexOf("/") + 1));
		imageDialog.show();
	}

}
