/*
 * Lets the user pick one board for a home-screen widget and saves that board's URL under the
 * widget's ID. onCreate reads the widget ID from the launching intent and sets a cancelled result
 * first. A background thread then downloads an HTML menu and parses its bold and link tags into
 * board entries, placed after seven fixed ones. The result is posted back to the main thread,
 * which either fills the list view or closes the activity as a failure. Row taps mark at most one
 * item through its fav flag and lastFocusedItem. OK saves the marked item's URL, updates the
 * widget and returns RESULT_OK, while Cancel returns RESULT_CANCELED.
 */
package jp.cyroto.mayviewerlite.free.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.ItaData;
import jp.cyroto.mayviewerlite.free.support.HTMLParser;
import jp.cyroto.mayviewerlite.free.support.Tag;
import jp.cyroto.mayviewerlite.free.widget.conf.WidgetConfItaListAdapter;

/*
 * Widget configuration activity
 */
public class WidgetConfiguration extends Activity{

    // ------------------------------------------
    //    static value and data
    // ------------------------------------------

    // preference header name
    public static final String PREFS_NAME = "MayViewerFreeWidgetPrefs";

    // widgetあたりのpreference名
    public static final String PREF_READ_URL_NAME = "ReadUrl";
    
    // widgetあたりのpreference名
    public static final String PREFS_THREAD_DATA_TITLE = "THREAD_DATA_TITLE";
    public static final String PREFS_THREAD_DATA_ITA_NAME = "THREAD_DATA_ITA_NAME";
    public static final String PREFS_THREAD_DATA_RES_NUM = "THREAD_DATA_RES_NUM";
    public static final String PREFS_THREAD_DATA_THREAD_ID = "THREAD_DATA_THREAD_ID";
    public static final String PREFS_THREAD_DATA_THUMB_URL = "THREAD_DATA_THUMB_URL";
    public static final String PREFS_THREAD_DATA_ITA_URL = "THREAD_DATA_ITA_URL";
    public static final String PREFS_THREAD_DATA_URL = "THREAD_DATA_URL";
    
    // context
    private Context mContext;
    
    // 直前にフォーカスをあてたアイテム
    ItaData lastFocusedItem;

    // handler
    private final Handler handler = new Handler();

    // Widget IDを入れる
    private int mAppWidgetId = 0;
    
    // ***********************************************************
    //    CallBack
    // ***********************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stored so the anonymous OK listener can open preferences and pass a context to the
        // widget update.
        mContext = this;
        
        // Widget IDを0（無効）にして初期化
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        // IntentからWidget IDを取得
        Bundle extras = getIntent().getExtras();
        // Without extras there is no widget ID to configure, so the activity is closed; finish()
        // only schedules that, and the rest of onCreate still runs.
        if (extras != null) {
            // A missing key falls back to INVALID_APPWIDGET_ID, the same value assigned just
            // above.
            mAppWidgetId =
                    extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);

            // 結果のIntentを作って、キャンセルをセット
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mAppWidgetId);
            // The cancelled result is set up front, so leaving by the back key reports a cancel
            // for this widget ID; the widget host then drops the widget instead of keeping an
            // unconfigured one.
            setResult(RESULT_CANCELED, resultValue);
        } else {
            finish();
        }
        
        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.widget_configuration_layout);
        

        // OKボタン
        Button ok = (Button) findViewById(R.id.widget_conf_ok_bt);
        ok.setOnClickListener(new View.OnClickListener() {
            // Reads the marked item back through the adapter, so nothing can be saved until the
            // background load has set an adapter on the list view.
            public void onClick(View v) {
                
                // リストView
                ListView lv = (ListView) findViewById(R.id.widget_conf_ita_listview);

                // リストViewからAdapterを取得
                WidgetConfItaListAdapter adapter = (WidgetConfItaListAdapter) lv
                        .getAdapter();

                // Adapterがある場合
                if (adapter != null) {

                    // 選択されたアイテムを取得
                    ItaData iD = adapter.getCheckedItem();

                    // 選択されたアイテムが存在する場合は保存、なければトーストなげる
                    if (iD != null) {

                        // URLを取得
                        String url = iD.getUrl();

                        // SharedPref準備
                        SharedPreferences config = mContext
                                .getSharedPreferences(PREFS_NAME,
                                        Context.MODE_PRIVATE);
                        
                        // SharedPrefEditor準備
                        SharedPreferences.Editor edit = config.edit();
                        
                        // PrefにURL文字列を保存
                        edit.putString(PREF_READ_URL_NAME + mAppWidgetId, url);
                        
                        // 保存
                        edit.commit();
                        
                        // Pref保存直後の確認用ログ
                        Log.v(PREFS_NAME, "----------------------------------------------");
                        // The key is the prefix plus the widget ID, so each widget keeps its own
                        // URL; for widget ID 42 the key is ReadUrl42.
                        Log.v(PREFS_NAME, "save[" + (PREF_READ_URL_NAME + mAppWidgetId) + "]->url["+url+"]");
                        Log.v(PREFS_NAME, "----------------------------------------------");
                        
                        // 保存した板でウィジェットを表示してボタンを登録
                        new TestWidget().onUpdate(mContext, AppWidgetManager.getInstance(mContext), new int[] { mAppWidgetId });
                        
                        // インテントの準備、IDを登録
                        Intent resultValue = new Intent();
                        // The result intent carries the same widget ID, telling the host which
                        // widget finished configuring.
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                mAppWidgetId);
                        
                        // インテントのID登録済み状態を設定
                        setResult(RESULT_OK, resultValue);

                        // このActivityを終了
                        finish();

                    } else {
                        // toast-
                        Toast.makeText(WidgetConfiguration.this,
                                "最低でも一つ板を選択してください", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // toast-
                    Toast.makeText(WidgetConfiguration.this,
                            "エラー発生\n[エラーコード:WCA111]", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // cancelボタン
        Button cancel = (Button) findViewById(R.id.widget_conf_cancel_bt);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares the cancel path with a failed board-list load.
                cancelFinish();
            }
        });

        // リストをリストViewにセットするメソッド
        setItaListToListView();
        
        // 板リストを読み込む
        readItaList();

    }

    // *********************************************************
    //    original methods
    // *********************************************************

    /*
     * メニューを破棄して、キャンセル状態で終了
     */
    private void cancelFinish() {
        
        //Intent
        Intent resultValue = new Intent();
        
        // widgetIdをIntentにセット
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId);

        //キャンセル状態で設定
        setResult(RESULT_CANCELED, resultValue);
        
        //終了
        finish();
    }
    
    // ****************************************************************
    //    ListView and ListViewAdapter
    // ****************************************************************
    
    // ---------------------------------------------------
    //    menu list methods
    // --------------------------

    private void setItaListToListView() {

        // メインのListViewを参照
        final ListView mainLv = (ListView) findViewById(R.id.widget_conf_ita_listview);
        
        // NowLoadingLLを参照
        final LinearLayout loadingLL = (LinearLayout) findViewById(R.id.widget_conf_now_loading_ll);
        
        // 自分自身
        final WidgetConfiguration configuration = this;
        
        
        // ***************************************************
        // スレッドを立ち上げて板一覧のデータを抽出
        // ***************************************************

        // スレッド起動
        Thread tc = new Thread(new Runnable() {

            // Runs the download and parse off the main thread, because Android does not allow
            // network access on the main thread in newer versions.
            public void run() {

                // 読みこんだ板一覧を一時ArrayListに格納
                final ArrayList<ItaData> list = readItaList();

                // uiスレッドハンドル
                handler.post(new Runnable() {

                    // The handler was created with the activity on the main thread, so this block
                    // runs there and may change views. The seven fixed entries are always added,
                    // and one entry is removed after parsing. So a load that parsed zero or one
                    // board leaves 6 or 7 entries and is treated as a failure. For example, 3
                    // parsed boards give 7 + 3 - 1 = 9 entries, which are shown.
                    public void run() {

                        // 固定の7件以下なら読み込み失敗とみなす
                        if (list.size() <= 7) {
                            // 読み込みの途中で失敗（ここで扱える例外では）
                            Toast.makeText(WidgetConfiguration.this,
                                    "読み込みに失敗しました\n回線情況を確認した後、もう一度試してみてください。",
                                    Toast.LENGTH_LONG).show();
                            
                            // 失敗扱いでこのActivityを終了
                            cancelFinish();
                            
                        } else {
                            // 読み込み中のLL
                            loadingLL.setVisibility(View.GONE);
                        }

                        // リスト表示用のAdapterを構築
                        WidgetConfItaListAdapter adapter = new WidgetConfItaListAdapter(
                                configuration, R.layout.widget_conf_ita_list_row, list);

                        // Adapterを登録
                        mainLv.setAdapter(adapter);

                    }

                });
            }
        });
        tc.start(); // スレッド実行

        // ***************************************************
        // クリック時に発火するリスナーを設定
        // ***************************************************

        // クリックのリスナー設定
        mainLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Keeps single selection. Tapping an unmarked row first clears every checkbox and the
            // previous item's flag, then marks the tapped one. The order matters, because clearing
            // after checking would undo the new check. Tapping the marked row unmarks it and
            // leaves nothing selected.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // クリックされたアイテムを取得
                ItaData item = (ItaData) parent.getItemAtPosition(position);

                // チェックボックスを探す
                CheckBox cb = (CheckBox) v.findViewById(R.id.widget_conf_ita_row_checkbox);

                // 現在のステータスがfalseの場合
                if (!item.getFav()) {

                    // 直前にフォーカスがあった要素があれば
                    if (lastFocusedItem != null) {

                        // Adapterを取得
                        WidgetConfItaListAdapter adapter = (WidgetConfItaListAdapter) mainLv
                                .getAdapter();

                        // adapterがあった場合
                        if (adapter != null) {

                            // チェックボックスをすべてoffに
                            adapter.uncheckAll();

                        }

                        // 直前の項目をはずすフラグをセット
                        lastFocusedItem.setFav(false);

                    }

                    // 項目を選択
                    item.setFav(true);

                    // 選択にチェック
                    cb.setChecked(true);

                    // 直前の項目として記憶
                    lastFocusedItem = item;

                } else {

                    // 直前のフォーカスを外されたので、ヌル項目に
                    lastFocusedItem = null;

                    // 項目をはずす
                    item.setFav(false);

                    // 選択をuncheck
                    cb.setChecked(false);
                }

            } // onItemClick()
        }); // CLick listener
    } // setItaListToListView()


    // *************************************************
    // インターネットから板一覧を取得
    // *************************************************
    /**
     * 板一覧のHTMLを取得、パースして板データのリストを返す
     * 
     */
    private ArrayList<ItaData> readItaList() {

        // The fixed menu page, which is the only source of board entries beyond the built-in ones.
        String readUrl = "http://www.2chan.net/bbsmenu.html";
        // Collects every line with no separators, because readLine strips line terminators; if
        // reading fails partway, it keeps what was read so far.
        StringBuffer sb = new StringBuffer();
        
        try {
            // HttpURLConnection接続の準備
            HttpURLConnection http = (HttpURLConnection) new URL(readUrl).openConnection();

            // リクエストメソッドを GETに
            http.setRequestMethod("GET");

            // タイムアウトをセット
            http.setConnectTimeout(5000);
            // Connect and read each give up after 5000 ms, and the timeout exception is caught
            // below.
            http.setReadTimeout(5000);

            // 実際に接続しに行く（通信開始）
            http.connect();

            // InputStreamを初期化
            InputStream inputStream = http.getInputStream();

            // InputStreamReader
            InputStreamReader isr = new InputStreamReader(inputStream, "SJIS");

            // bufferedReader
            final BufferedReader br = new BufferedReader(isr);

            // 文字列の終わりまで読み込み('null'になるまで)
            String line = "";
            // The response is decoded as Shift_JIS through the reader built above; a different
            // page encoding would garble the Japanese marker texts that the parser compares
            // against.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // Closing the reader also closes the underlying connection stream.
            br.close();

            // インターネットを離れる（ストリーム終了）
            http.disconnect();

        } catch (Exception e) {
            // Any network or I/O failure is only printed; parsing then runs on whatever the buffer
            // holds, possibly nothing, which adds no boards.
            e.printStackTrace();
        }
        
        // HTMLをパースするためのパーサを初期化
        HTMLParser hp = new HTMLParser(sb.toString());
        
        // 一時変数
        boolean extracting = false;
        // Hold the title and raw attribute from the latest opening a tag until its closing /a tag.
        // They are never cleared, so a later /a without a new a tag would reuse them.
        String last_title = null;
        String last_url = null;
        
        // 結果を１つのArrayListに格納して返す
        ArrayList<ItaData> list = new ArrayList<ItaData>();
        
        // 二次裏のデフォルト定番
        list.add(new ItaData("二次裏(may)", "http://may.2chan.net/b/", false));
        // With the entry above, seven fixed boards always lead the list, and the size check in
        // setItaListToListView relies on that count.
        list.add(new ItaData("二次裏(dec)", "http://dec.2chan.net/b/", false));
        list.add(new ItaData("二次裏(jun)", "http://jun.2chan.net/b/", false));
        list.add(new ItaData("二次裏(img)", "http://img.2chan.net/b/", false));
        list.add(new ItaData("二次裏(nov)", "http://nov.2chan.net/b/", false));
        list.add(new ItaData("二次裏(dat)", "http://dat.2chan.net/b/", false));
        list.add(new ItaData("二次裏(てすとjun)", "http://jun.2chan.net/30/", false));

        
        // Extraction runs between two bold markers: a bold tag reading 画像板 switches it on, and one
        // reading スクリプト stops the loop. Links outside that range are ignored.
        try {
            while (hp.hasNext()){
                
                // 抽出したTagを格納
                Tag tag = hp.next();
                
                // defineがbならば
                if(tag.checkName("b")){
                    // defineがbの時内容が「画像板」ならtrue
                    if(tag.returnText().equals("画像板")){
                        // The flag is never switched off again; only the second marker ends
                        // extraction.
                        extracting = true;
                    }else if(tag.returnText().equals("スクリプト")){
                        // 「スクリプト」なら処理を終了
                        break;
                    }
                }else if(tag.checkName("a")){
                    // 抽出フラグが立った状態なら
                    if(extracting){
                        // Stores the raw attribute text; the href value is cut out of it only when
                        // the closing tag arrives.
                        last_url = tag.returnAttribute();
                        last_title = tag.returnText();
                    }
                }

                // tagが終了を報知している場合
                if(tag.checkName("/a")){
                    // フラグが立っている場合
                    if(extracting && last_url != null){

                        // 取得したURLからhrefの値だけを切り出す（イコールとクォーテーションを削除）
                        int start = last_url.indexOf("=\"")+2;
                        // Cuts the value between the first =" and the next quote. For example,
                        // href="/dir/page.htm" gives /dir/page.htm. If =" is absent, indexOf gives
                        // -1, so start becomes 1.
                        String href = last_url.substring(start, last_url.indexOf("\"", start));

                        // 取得したURLの板の名前の後ろにパスが長そうだったのでカット
                        String itaUrl = href.substring(0, href.lastIndexOf("/")+1);
                        list.add(new ItaData(last_title, itaUrl, false));
                        
                        
                    }// フラグが立っているか
                }// tagが「/a」か
                
            }// whileループ終了
            
            // スクリプトを除去
            list.remove(list.size()-1);
            
        } catch (Exception e) {
            // Catches anything thrown while parsing or slicing strings. If it fires inside the
            // loop, the removal of the last entry is skipped and the entries added so far are
            // kept.
            e.printStackTrace();
        }
        
        // Returns the seven fixed boards followed by the parsed boards, less the final entry
        // dropped after the loop. With nothing parsed, that drop removes the seventh fixed board
        // instead, leaving 6.
        return list;

    }
    
} // WidgetConfiguration
