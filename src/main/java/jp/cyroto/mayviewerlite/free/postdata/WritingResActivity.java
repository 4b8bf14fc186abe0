/*
 * Lets the user write a reply to one thread on a board and post it. onCreate reads the intent
 * extras; if the thread number is missing or zero it shows an error and closes. Otherwise it fills
 * the form and starts a ReadCookieTask, whose result arrives in onReadCookie, which stores the
 * cookies through PostThreadOrResUtil.setCookie and switches the status panels. The write button
 * calls postResData, which checks the comment and its row count and then runs
 * PostThreadOrResUtil.writeRes on a worker thread, with the result handed back to the UI thread
 * through a Handler. The back key opens a confirmation dialog while the comment holds text, unless
 * the "finish_checked" preference is false.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.utils.AddAdMobView;

import org.apache.http.cookie.Cookie;

public class WritingResActivity extends Activity implements ReadCookieTask.ReadCookieListener {
	private static final int REQUEST_PICTURE = 1;
	private static final int REREAD_COOKIE_ID = Menu.FIRST;
	/**
	 * Set to a plain Dialog in onCreate so that dispatchKeyEvent can call isShowing() before
	 * openFinishCheckDialog has built the real dialog.
	 */
	private Dialog finishCheckDialog;
	/**
	 * Static, so the values set in onCreate are shared by every instance; the posting thread and
	 * the cookie reload both read them.
	 */
	private static int FOCUS_THREAD = -1;
	private static String ITA_URL = null;
	private SharedPreferences pref;
	private TextView mainTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_form_layout);

		AddAdMobView.addView(this, (LinearLayout) findViewById(R.id.write_form_main_ll), true);

		String default_email = getIntent().getStringExtra("DEFAULT_EMAIL");
		EditText et = (EditText) findViewById(R.id.write_email);
		et.setText(default_email);
		mainTextView = (EditText) findViewById(R.id.write_comment);
		finishCheckDialog = new Dialog(this);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		/*
		 * 入力行数のチェック
		 */
		mainTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String str = mainTextView.getText().toString();
				// split drops trailing empty strings, so "a\n".split("\n") gives one item.
				// Wrapping each newline as "#\n#" gives "a#\n#", which splits into ["a#","#"], so
				// a trailing blank row is counted and the result is 2.
				str = str.replaceAll("\n", "#\n#");
				String cList[] = str.split("\n");
				int row_num = cList.length;

				Log.e("-----", "after Text Changed(" + row_num + ")");

				((TextView) findViewById(R.id.write_row_num)).setText(row_num
						+ "行");
				((TextView) findViewById(R.id.write_over_15))
						.setVisibility(TextView.GONE);
				// postResData reads this label back, so the count shown here is the one the 15-row
				// limit is checked against.
				if (row_num > 15) {
					((TextView) findViewById(R.id.write_over_15))
							.setVisibility(TextView.VISIBLE);
				}
				// An empty string still splits into [""] of length 1, so the label is set to 0
				// here.
				if (str.length() == 0) {
					((TextView) findViewById(R.id.write_row_num)).setText("0行");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.d("-----", "before Text Changed");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("-----", "on Text Changed");
			}
		});

		String default_password = getIntent()
				.getStringExtra("DEFAULT_PASSWORD");
		EditText et_pass = (EditText) findViewById(R.id.write_password);
		et_pass.setText(default_password);
		// Defaults to 0 when the extra is absent, and 0 takes the error branch below.
		FOCUS_THREAD = getIntent().getIntExtra("FOCUS_THREAD", 0);
		ITA_URL = getIntent().getStringExtra("ITA_URL");
		Log.e("ITA_URL", "----" + ITA_URL);

		if (FOCUS_THREAD == 0) {
			Toast.makeText(this, "エラー発生", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String[] input = getIntent().getStringArrayExtra("RES_REPLY");
			if (input != null) {
				EditText ev = (EditText) findViewById(R.id.write_comment);

				// Each quoted line gets a ">" prefix and a trailing newline, e.g. {"abc","def"}
				// becomes ">abc\n>def\n".
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < input.length; i++) {
					sb.append(">" + input[i]);
					sb.append("\n");
				}
				ev.setText(sb.toString());
			}
			/*
			 * 書き込みボタン の設定
			 */
			Button finish = (Button) findViewById(R.id.write_button);
			finish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postResData();
				}
			});

			/*
			 * 画像添付ボタン の設定
			 */
			Button getImg = (Button) findViewById(R.id.get_img);
			getImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent,
							"getpicture"), REQUEST_PICTURE);
				}
			});

			// Fetches cookies from the board URL plus "/futaba.php?guid=on"; the list, or null on
			// failure, comes back through onReadCookie.
			ReadCookieTask task = new ReadCookieTask(this);
			task
					.execute(new String[] { ITA_URL
							+ "/futaba.php?guid=on" });
			((TextView) findViewById(R.id.write_comment)).requestFocus();
		}
	}

	private void postResData() {

		EditText et4 = (EditText) findViewById(R.id.write_comment);
		final String comment = et4.getText().toString();
		// Removes ASCII and full-width spaces, so a comment made only of spaces counts as empty.
		String check_comment = comment.replaceAll(" ", "").replaceAll("　", "");
		// The row count is parsed back from the label text with the "行" suffix removed; if parsing
		// fails, gyo stays 0 and the limit check passes.
		String gyoStr = ((TextView) findViewById(R.id.write_row_num))
				.getText().toString();
		gyoStr = gyoStr.replaceAll("行", "");
		int gyo = 0;

		try {
			gyo = Integer.parseInt(gyoStr);
		} catch (Exception e) {
			e.printStackTrace();

		}
		if (check_comment.length() == 0) {
			Toast.makeText(this, "何か書いてください", Toast.LENGTH_SHORT).show();
		} else if (gyo > 15) {
			Toast.makeText(this, "行が多すぎます.15行まで", Toast.LENGTH_SHORT)
					.show();
		} else {

			// Not cancelable, so it stays up until the Handler runnable below dismisses it.
			final ProgressDialog p_dialog = new ProgressDialog(this);
			p_dialog.setIndeterminate(true);
			p_dialog.setMessage("書き込み中");
			p_dialog.setCancelable(false);
			p_dialog.show();
			// Created on the UI thread, so the runnable posted to it from the worker thread runs
			// on the UI thread.
			final Handler handler = new Handler();

			new Thread(new Runnable() {
				@Override
				public void run() {

					EditText et1 = (EditText) findViewById(R.id.write_name);
					EditText et2 = (EditText) findViewById(R.id.write_email);
					EditText et3 = (EditText) findViewById(R.id.write_title);
					EditText et5 = (EditText) findViewById(R.id.write_image_path);
					EditText et6 = (EditText) findViewById(R.id.write_password);

					// Each empty field is passed to writeRes as null.
					String name = et1.getText().toString();
					if (name.length() == 0)
						name = null;
					String email = et2.getText().toString();
					if (email.length() == 0)
						email = null;
					String title = et3.getText().toString();
					if (title.length() == 0)
						title = null;
					String image_path = et5.getText().toString();
					if (image_path.length() == 0)
						image_path = null;
					String password = et6.getText().toString();
					if (password.length() == 0)
						password = null;

					// Blocking network call made off the UI thread; a null result is treated below
					// as a generic failure.
					final WritingResultData wrd = PostThreadOrResUtil.writeRes(ITA_URL, FOCUS_THREAD,
							name, email, title, comment, image_path, password);

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (wrd != null) {
								if (!wrd.result) {
									Toast.makeText(WritingResActivity.this,
											"書き込みに失敗しました\n" + wrd.text,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(WritingResActivity.this,
											"書き込みに成功\n" + wrd.text,
											Toast.LENGTH_LONG).show();
									// Clears the kept cookie after a successful post, then returns
									// RESULT_OK to the caller.
									PostThreadOrResUtil.KEEP_COOKIE = null;
									setResult(RESULT_OK);
									finish();
								}
							} else {
								Toast
										.makeText(
												WritingResActivity.this,
												"書き込みに失敗しました\nもう一度試してみてください",
												Toast.LENGTH_LONG).show();
							}
							// Reached in every branch; any exception from dismiss is ignored.
							try {
								p_dialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
				}
			}).start();

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICTURE && data != null) {
				TextView tv = (TextView) findViewById(R.id.write_image_path);
				String uri = data.getData().toString();
				if (uri.indexOf("file://") == 0) {
					tv.setText(uri.replaceAll("file://", ""));
				} else {
					Cursor cur = managedQuery(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null,
							null);
					if (cur != null && cur.moveToFirst())
						tv.setText(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
				}
				// Enabled after every picker result, even if the cursor returned no row and the
				// text was left unchanged.
				tv.setEnabled(true);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.v("WritingForm", "onDestroy()");
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Cleared before each add so the single reload item does not pile up on repeated menu
		// openings.
		menu.clear();

		menu.add(Menu.NONE, REREAD_COOKIE_ID, Menu.NONE, "cookie再読込").setIcon(
				R.drawable.tag);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flg;
		switch (item.getItemId()) {

		// Resets the indicators to the reading state before the task runs again; onReadCookie then
		// shows the finished or failed panel.
		case REREAD_COOKIE_ID:
			((LinearLayout) findViewById(R.id.write_reading_cookie))
					.setVisibility(LinearLayout.VISIBLE);
			((LinearLayout) findViewById(R.id.write_finish_read_cookie))
					.setVisibility(LinearLayout.GONE);
			((LinearLayout) findViewById(R.id.write_miss_read_cookie))
					.setVisibility(LinearLayout.GONE);
			ReadCookieTask task = new ReadCookieTask(this);
			task
					.execute(new String[] { ITA_URL
							+ "/futaba.php?guid=on" });
			flg = true;
			break;

		default:
			flg = super.onOptionsItemSelected(item);
			break;
		}
		return flg;

	}

	@Override
	public void onReadCookie(List<Cookie> cookieList) {
		// A null list means the cookie read failed; only a non-null list is stored for posting.
		if (cookieList != null) {
			PostThreadOrResUtil.setCookie(cookieList);
			((LinearLayout) findViewById(R.id.write_reading_cookie))
					.setVisibility(LinearLayout.GONE);
			((LinearLayout) findViewById(R.id.write_finish_read_cookie))
					.setVisibility(LinearLayout.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.write_reading_cookie))
					.setVisibility(LinearLayout.GONE);
			((LinearLayout) findViewById(R.id.write_miss_read_cookie))
					.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/***********************************************************************
	 * 
	 * 前の画面に戻る時の、確認ダイアログ
	 * 
	 ***********************************************************************/
	private void openFinishCheckDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layoutView = LayoutInflater.from(this).inflate(
				R.layout.write_res_finish_check_dialog_layout, null);
		builder.setView(layoutView);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		builder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		CheckBox cb = (CheckBox) layoutView
				.findViewById(R.id.finish_check_checkbox);
		cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Inverted: ticking the box stores false, which makes dispatchKeyEvent
						// skip the confirmation from then on; unticking stores true.
						if (isChecked) {
							SharedPreferences.Editor e = pref.edit();
							e.putBoolean("finish_checked", false);
							e.commit();
						} else {
							SharedPreferences.Editor e = pref.edit();
							e.putBoolean("finish_checked", true);
							e.commit();
						}
					}
				});

		// Replaces the placeholder dialog from onCreate, so the isShowing() check in
		// dispatchKeyEvent now sees this one.
		finishCheckDialog = builder.create();
		finishCheckDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		finishCheckDialog.setTitle("前の画面に戻ります");
		finishCheckDialog.show();
	}

	/***********************************************************************
	 * 
	 * 前の画面に戻る時の、確認
	 * 
	 ***********************************************************************/
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flg = false;
		// The back key is consumed here only when confirmation is enabled (default true), the
		// comment holds text and the dialog is not already open; every other key event goes to the
		// default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (pref.getBoolean("finish_checked", true))
				&& mainTextView.getText().length() > 0
				&& (!finishCheckDialog.isShowing())) {
			openFinishCheckDialog();
			flg = true;
		} else {
			flg = super.dispatchKeyEvent(event);
		}
		return flg;
	}
}
