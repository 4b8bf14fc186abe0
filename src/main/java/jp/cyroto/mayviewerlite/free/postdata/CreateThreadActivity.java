/*
 * Screen for starting a new thread on the board whose URL and name come in the launching intent,
 * together with a default email and password. On creation it fetches the board's futaba.htm on a
 * worker thread to learn which form labels exist, and disables fields the form lacks. In parallel
 * a ReadCookieTask fetches cookies, which onReadCookie hands to PostThreadOrResUtil for later
 * posts. The post button validates the comment and line count, posts from a worker thread and
 * reports back on the main thread through a Handler, recording the outcome in the default
 * preferences and closing with RESULT_OK on success. The back key may first ask for confirmation,
 * depending on the finish_checked preference.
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

import java.util.HashMap;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.support.HTMLParser;
import jp.cyroto.mayviewerlite.free.support.Tag;
import jp.cyroto.mayviewerlite.free.support.utils.AddAdMobView;
import jp.cyroto.mayviewerlite.free.support.utils.HttpUtil;

import org.apache.http.cookie.Cookie;

/**
 * スレ立て用アクティビティ
 *
 */
public class CreateThreadActivity extends Activity implements ReadCookieTask.ReadCookieListener
{
    /**
     * Created on the main thread, so runnables that check_form's worker posts here run on the UI
     * thread, where views may be changed.
     */
    private final Handler handler = new Handler();

    private String ITA_NAME;

    /**
     * Form-check progress dialog, shown in onCreate and dismissed by either branch of check_form;
     * postThreadData uses a separate local dialog of the same name.
     */
    ProgressDialog p_dialog;

    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int REQUEST_PICTURE = 1;
    /**
     * check_form appends "futaba.htm" directly to this value, while the cookie request appends
     * "/futaba.php?guid=on".
     */
    private String ITA_URL;

    /**
     * Set only from saved state in onRestoreInstanceState; onCreate starts the form check only
     * while it is false.
     */
    boolean CREATED = false;

    /**
     * Assigned near the end of onCreate and read by the post callback, the confirmation checkbox
     * and dispatchKeyEvent.
     */
    private SharedPreferences pref;
    /**
     * Starts as an empty Dialog so dispatchKeyEvent can call isShowing before any confirmation has
     * been built; each openFinishCheckDialog call replaces it.
     */
    private Dialog finishCheckDialog;

    /**
     * The comment field; dispatchKeyEvent asks for confirmation only while it holds text.
     */
    private TextView mainTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_thread_layout);

        AddAdMobView.addView(this, (LinearLayout)findViewById(R.id.create_thread_main_ll), true);

        // Both values come from intent extras and are null when the launcher omits them.
        ITA_URL = getIntent().getStringExtra("ITA_URL");
        ITA_NAME = getIntent().getStringExtra("ITA_NAME");
        setTitle(ITA_NAME);

        String default_email = getIntent().getStringExtra("DEFAULT_EMAIL");
        EditText et = (EditText) findViewById(R.id.create_email);
        et.setText(default_email);

        String default_password = getIntent().getStringExtra("DEFAULT_PASSWORD");
        EditText et_pass = (EditText) findViewById(R.id.create_password);
        et_pass.setText(default_password);

        //スレ立て用ボタン
        Button finish = (Button) findViewById(R.id.create_thread_button);
        finish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                postThreadData();
            }
        });
        //お絵かき画像取得ボタン
        Button getImg = (Button) findViewById(R.id.create_get_img);
        getImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent,"getpicture"), REQUEST_PICTURE);
            }
        });



        if (!CREATED)
        {
            p_dialog = new ProgressDialog(this);
            p_dialog.setIndeterminate(true);
            p_dialog.setMessage("入力フォーム確認中");
            p_dialog.show();
            check_form();
        }

        // The cookie read starts at once, regardless of the form check, and reports back through
        // onReadCookie.
        ReadCookieTask task = new ReadCookieTask(this);
        task.execute(ITA_URL + "/futaba.php?guid=on");

        mainTextView = (TextView)findViewById(R.id.create_comment);

        // pref and finishCheckDialog are assigned only here, after both background jobs have been
        // started; dispatchKeyEvent and the post callback dereference them.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        finishCheckDialog = new Dialog(this);

        mainTextView.requestFocus();

    }

    /**
     * データを送信するメソッド 行数以外の部分はPostThreadOrResUtilに丸投げ
     */
    private void postThreadData()
    {
        EditText et4 = (EditText) findViewById(R.id.create_comment);
        final String comment = et4.getText().toString();

        // Removes ASCII and full-width spaces, so a comment made only of blanks counts as empty;
        // the comment itself is still sent as typed.
        String check_comment = comment.replaceAll(" ", "").replaceAll("　", "");
        // The row counter text is expected in a form like "12行"; once 行 is removed it is parsed,
        // and if parsing fails gyo stays 0, so the line limit does not block the post.
        String s_gyo = ((TextView) findViewById(R.id.write_row_num)).getText().toString();
        s_gyo = s_gyo.replaceAll("行", "");
        int gyo = 0;
        try
        {
            gyo = Integer.parseInt(s_gyo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Checks run in order: empty comment first, then more than 15 lines, e.g. "16行" gives 16
        // and is rejected; only when both pass is anything sent.
        if (check_comment.length() == 0)
        {
            Toast.makeText(CreateThreadActivity.this, "何か書いてください", Toast.LENGTH_SHORT).show();
        }
        else if (gyo > 15)
        {
            Toast.makeText(CreateThreadActivity.this, "行が多すぎます.15行まで", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // A local dialog, so the form-check dialog in the field is untouched; it is not
            // cancelable, so it stays up until the post callback dismisses it.
            final ProgressDialog p_dialog = new ProgressDialog(this);
            p_dialog.setIndeterminate(true);
            p_dialog.setMessage("データ送信中");
            p_dialog.setCancelable(false);

            p_dialog.show();

            final Handler handler = new Handler();
            // The network post runs on this worker thread, and every result is handed back through
            // the handler so views are only changed on the UI thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {

                    EditText et1 = (EditText) findViewById(R.id.create_name);
                    EditText et2 = (EditText) findViewById(R.id.create_email);
                    EditText et3 = (EditText) findViewById(R.id.create_title);

                    EditText et5 = (EditText) findViewById(R.id.create_image_path);
                    EditText et6 = (EditText) findViewById(R.id.create_password);

                    String name = et1.getText().toString();
                    // Each optional field left empty is passed to createThread as null rather than
                    // as an empty string.
                    if (name.length() == 0)
                    {
                        name = null;
                    }

                    String email = et2.getText().toString();
                    if (email.length() == 0)
                    {
                        email = null;
                    }

                    String title = et3.getText().toString();
                    if (title.length() == 0)
                    {
                        title = null;
                    }

                    String image_path = et5.getText().toString();
                    if (image_path.length() == 0)
                    {
                        image_path = null;
                    }

                    String password = et6.getText().toString();
                    if (password.length() == 0)
                    {
                        password = null;
                    }

                    // Declared final so the posted runnable can read it after the worker returns.
                    final CreateThreadResultData result = PostThreadOrResUtil.createThread(ITA_URL, name, email, title, comment,
                            image_path, password);

                    // This handler is local but was created on the main thread in this method, so
                    // the callback runs on the UI thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On failure the server text is shown when present, otherwise a
                            // generic retry message.
                            if (result.result == false)
                            {
                                if (result.text == null)
                                {
                                    Toast.makeText(CreateThreadActivity.this, "スレ立てに失敗しました\n少し時間をあけてもう一度試してください", Toast.LENGTH_SHORT)
                                            .show();
                                }
                                else
                                {
                                    Toast.makeText(CreateThreadActivity.this, "スレ立てに失敗しました\n" + result.text, Toast.LENGTH_SHORT).show();
                                }

                                // Both outcomes write sucess_create_thread and creat_thread_info
                                // (keys spelled as used); putting a null string removes the info
                                // key on failure.
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putBoolean("sucess_create_thread", false);
                                edit.putString("creat_thread_info", null);
                                edit.commit();

                                // After a failure the screen stays open with the entered text, so
                                // the user can try again.
                                CreateThreadActivity.this.setResult(Activity.RESULT_CANCELED);
                            }
                            else
                            {
                                Toast.makeText(CreateThreadActivity.this, "スレ立てに成功", Toast.LENGTH_SHORT).show();
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putBoolean("sucess_create_thread", true);
                                edit.putString("creat_thread_info", result.text);
                                edit.commit();

                                CreateThreadActivity.this.setResult(Activity.RESULT_OK);
                                // On success the activity closes with RESULT_OK, and the thread
                                // info is left in the preferences.
                                finish();
                            }
                            // Any exception from dismiss is swallowed so the remaining steps of
                            // the callback are not interrupted.
                            try
                            {
                                p_dialog.dismiss();
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * フォームを確認し、不要なUIを閉じる
     */
    private void check_form()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null parser is treated as a failed fetch, which takes the else branch: a
                // toast, dismissal of the progress dialog, and the end of the activity.
                final HTMLParser hp = HttpUtil.getHTML(ITA_URL + "futaba.htm");
                if(hp != null)
                {
                    Log.v("---", "("+ITA_URL+"futaba.htm)");

                    // Every label starts as false, so any label not found in the form leads to its
                    // field being disabled.
                    final HashMap<String, Boolean> list = new HashMap<String, Boolean>();
                    list.put("おなまえ", false);
                    list.put("E-mail", false);
                    list.put("題名", false);
                    list.put("コメント", false);
                    while (hp.hasNext())
                    {
                        Tag tag = hp.next();
                        // Only b tags between a form tag and the next /form tag are checked; the
                        // labeled break ends the inner loop, and the outer loop then keeps
                        // scanning for later form tags, whose labels count too.
                        if (tag.checkName("form"))
                        {
                            break_first_for: while (hp.hasNext())
                            {
                                tag = hp.next();
                                if (tag.checkName("b"))
                                {
                                    Log.v("bbbb", "("+tag.returnAttribute()+")(" + tag.returnText() + ")");
                                    String str = tag.returnText();
                                    if (str.equals("おなまえ"))
                                    {
                                        list.put("おなまえ", true);
                                    }
                                    else if (str.equals("E-mail"))
                                    {
                                        list.put("E-mail", true);
                                    }
                                    else if (str.equals("題　　名"))
                                    {
                                        // The page writes the title label with two full-width
                                        // spaces, so it is matched in that form but stored under
                                        // the key 題名.
                                        list.put("題名", true);
                                    }
                                    else if (str.equals("コメント"))
                                    {
                                        list.put("コメント", true);
                                    }
                                }
                                if (tag.checkName("/form"))
                                {
                                    break break_first_for;
                                }
                            }
                        }
                    }

                    // Posted to the main thread because the fields and the progress dialog may
                    // only be changed there.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A disabled field becomes unfocusable but keeps its text, and
                            // postThreadData still reads it, so a default email, for example, is
                            // still sent.
                            if (!list.get("おなまえ").booleanValue())
                            {
                                EditText name = (EditText) findViewById(R.id.create_name);
                                name.setEnabled(false);
                                name.setFocusable(false);
                            }
                            if (!list.get("E-mail").booleanValue())
                            {
                                EditText name = (EditText) findViewById(R.id.create_email);
                                name.setEnabled(false);
                                name.setFocusable(false);
                            }
                            if (!list.get("題名").booleanValue())
                            {
                                EditText name = (EditText) findViewById(R.id.create_title);
                                name.setEnabled(false);
                                name.setFocusable(false);
                            }
                            if (!list.get("コメント").booleanValue())
                            {
                                EditText name = (EditText) findViewById(R.id.create_comment);
                                name.setEnabled(false);
                                name.setFocusable(false);
                            }

                            try
                            {
                                // Any exception from dismiss is swallowed, as in the post
                                // callback.
                                p_dialog.dismiss();
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
                }
                else
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(CreateThreadActivity.this, "フォームが確認できませんでした\nもう一度試してみてください",
                                    Toast.LENGTH_LONG).show();
                            // When the form cannot be read the screen closes, so posting is never
                            // tried without a form check.
                            p_dialog.dismiss();
                            finish();
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick for REQUEST_PICTURE is handled; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICTURE)
        {
            if (data != null)
            {
                TextView tv = (TextView) findViewById(R.id.create_image_path);
                String uri = data.getData().toString();
                Log.d("URI--->",uri);
                if (uri.indexOf("file://") == 0)
                {
                    tv.setText(uri.replaceAll("file://", ""));
                }
                else
                {// file:// 以外の場合はカーソルからパスを取得
                    // For other URIs, the DATA column of the first row of the query result is used
                    // as the path.
                    Cursor cur = managedQuery(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    // managedQuery ties the cursor to the activity's lifecycle; when no row comes
                    // back the path field keeps its previous text.
                    if (cur != null && cur.moveToFirst())
                        tv.setText(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                }
                // Makes the path field editable after any successful pick.
                tv.setEnabled(true);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Always stores true, so any recreated instance sees that the screen was already created.
        outState.putBoolean("CREATED", true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("CREATED"))
        {
            CREATED = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Clearing first keeps the menu at a single entry however many times it is prepared.
        menu.clear();

        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "cookie再読込").setIcon(R.drawable.tag);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // Reloading shows the "reading" row, hides both result rows and starts a new cookie task
        // against the same URL used in onCreate.
        case Menu.FIRST:
            ((LinearLayout) findViewById(R.id.create_reading_cookie)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.create_finish_read_cookie)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.create_miss_read_cookie)).setVisibility(View.GONE);
            ReadCookieTask task = new ReadCookieTask(this);
            task.execute(ITA_URL + "/futaba.php?guid=on");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReadCookie(List<Cookie> cookieList)
    {
        // A null list means the read failed, which shows the miss row; a non-null list is handed
        // to PostThreadOrResUtil for the posts that follow.
        if (cookieList != null)
        {
            PostThreadOrResUtil.setCookie(cookieList);
            ((LinearLayout) findViewById(R.id.create_reading_cookie)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.create_finish_read_cookie)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((LinearLayout) findViewById(R.id.create_reading_cookie)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.create_miss_read_cookie)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * もどるを押したときのダイアログ
     */
    private void openFinishCheckDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.write_res_finish_check_dialog_layout, null);
        builder.setView(view);

        // 「OK」ボタン
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            // OK closes the screen, so the entered text is discarded.
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });

        // 「キャンセル」ボタン
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        CheckBox cb = (CheckBox) view.findViewById(R.id.finish_check_checkbox);
        // Checking the box stores finish_checked as false, which stops dispatchKeyEvent from
        // asking again; unchecking it stores true once more.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    SharedPreferences.Editor e = pref.edit();
                    e.putBoolean("finish_checked", false);
                    e.commit();
                }
                else
                {
                    SharedPreferences.Editor e = pref.edit();
                    e.putBoolean("finish_checked", true);
                    e.commit();
                }
            }
        });

        // Kept in the field so dispatchKeyEvent can see that it is showing and let a back press
        // reach it.
        finishCheckDialog = builder.create();
        finishCheckDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        finishCheckDialog.setTitle("前の画面に戻ります");
        finishCheckDialog.show();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back is intercepted only when asking is enabled (true by default), the comment holds
        // text and the dialog is not already up; otherwise the key goes through the default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && pref.getBoolean("finish_checked", true) && mainTextView.getText().length() > 0 && !finishCheckDialog.isShowing())
        {
            openFinishCheckDialog();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
