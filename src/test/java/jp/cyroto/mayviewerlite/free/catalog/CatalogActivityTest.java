/*
 * Robolectric tests of CatalogActivity against BoardServer, which each test fills by posting
 * threads and replies before opening the screen. Helpers open the activity the way the start
 * screen does, send Shift shortcuts and menu titles, wait on the main looper until the background
 * catalog load ends, and read the preferences and database the activity writes. Threads show
 * newest first unless a sort order is set.
 */
package jp.cyroto.mayviewerlite.free.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.ItaData;
import jp.cyroto.mayviewerlite.free.main.MayViewerLite;
import jp.cyroto.mayviewerlite.free.main.MyPreferenceActivity;
import jp.cyroto.mayviewerlite.free.postdata.CreateThreadActivity;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;

/** カタログ画面の各機能 */
@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

	static final String MAY = "http://may.2chan.net/b/";
	static final String DAT = "http://dat.2chan.net/b/";

	/**
	 * Shared with the static helpers and replaced before every test.
	 */
	static BoardServer server;

	@Before
	public void startServer() {
		// Reset before each test so threads posted by earlier tests do not appear in this test's
		// catalog.
		server = BoardServer.start();
		server.reset();
	}

	/**
	 * An 8x8 PNG used as a thread image; a thread posted with it gets a thumbnail URL of the form
	 * cat/<no>s.jpg.
	 */
	static byte[] png() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/** 別の人がスレを立てる */
	static int thread(String board, String com, byte[] image) {
		return server.post(board, null, null, null, null, com, null, image, image == null ? null : "png");
	}

	/**
	 * Adds one reply to thread no, raising its reply count by one.
	 */
	static void reply(String board, int no) {
		server.post(board, "" + no, null, null, null, "レス", null, null, null);
	}

	/**
	 * commit() writes synchronously, so an activity created right afterwards sees the value.
	 */
	static void prefs(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/**
	 * Opens DatabaseHelper at the manifest versionCode, the same database the activity uses;
	 * callers must close it.
	 */
	static SQLiteDatabase db() {
		Context c = RuntimeEnvironment.getApplication();
		return new DatabaseHelper(c, VersionCodeGetter.getVersionCode(c)).getWritableDatabase();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		HistoryDialogTest.waitFor(c);
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.catalog_catalog_gridview);
	}

	/** カタログの読み込みが終わるまで待つ(並び順の選択通知による2回目の読み込みも) */
	static CatalogActivity loaded(final CatalogActivity a) throws Exception {
		// The first wait ends after the first load. settle then lets the spinner's selection
		// callback start a second load, and the last wait lets that load finish, so the test sees
		// the final list.
		waitFor(() -> grid(a).getAdapter() != null && !a.lock_open_catalog);
		HistoryDialogTest.settle();
		waitFor(() -> !a.lock_open_catalog);
		return a;
	}

	/** 表示中のセルのタイトルを順に */
	static String titles(GridView gv) {
		// Joins titles with commas, for example "xyz,abcd"; the result is empty while the grid has
		// no adapter.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; gv.getAdapter() != null && i < gv.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(((ThreadData) gv.getAdapter().getItem(i)).getTitle());
		}
		return sb.toString();
	}

	static TextView text(View v, int id) {
		return (TextView) v.findViewById(id);
	}

	/** スタート画面と同じく板名とURLを渡して開く */
	static CatalogActivity open(String name, String url) {
		// setup() runs create through resume, which starts the first catalog load.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class)
				.putExtra("READ_URL", url).putExtra("ITA_NAME", name);
		return Robolectric.buildActivity(CatalogActivity.class, i).setup().get();
	}

	/**
	 * Holds Shift down around the key press so the activity receives it as a Shift shortcut.
	 */
	static void shift(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
	}

	/**
	 * Builds the options menu fresh and selects the item whose title matches exactly; a title the
	 * menu lacks raises an AssertionError naming it.
	 */
	static void menu(Activity a, String title) {
		Menu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		for (int k = 0; k < m.size(); k++) {
			if (m.getItem(k).getTitle().equals(title)) {
				a.onOptionsItemSelected(m.getItem(k));
				return;
			}
		}
		throw new AssertionError(title);
	}

	/** 最後の確認ダイアログで「はい」 */
	static void yes() {
		// Idles the main looper so work posted by the button runs before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started intent off the queue, so each call checks a new launch, and asserts
	 * that it targets class c.
	 */
	static Intent started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void createThreadOpensTheNewThreadOnResult() {
		// The default mail text must be passed on to the thread-creation screen.
		prefs("default_email_text", "sage");
		CatalogActivity a = open("二次裏(may)", MAY);
		// Shift+C and the menu item must each open CreateThreadActivity with the board URL, the
		// board name and the default mail.
		shift(a, KeyEvent.KEYCODE_C);
		Intent create = started(a, CreateThreadActivity.class);
		assertEquals(MAY, create.getStringExtra("ITA_URL"));
		assertEquals("二次裏(may)", create.getStringExtra("ITA_NAME"));
		assertEquals("sage", create.getStringExtra("DEFAULT_EMAIL"));
		menu(a, "スレを立てる");
		create = started(a, CreateThreadActivity.class);

		// 投稿画面が残す本文から新しいスレ番号を取り出して開く
		int no = thread(MAY, "新スレ", null);
		// On RESULT_OK the activity builds the URL from the number on the second line of this
		// text, and afterwards removes the key.
		prefs("creat_thread_info", "スレッド\n" + no + "\nに切り替えます\n");
		shadowOf(a).receiveResult(create, Activity.RESULT_OK, null);
		Intent thread = started(a, ThreadActivity.class);
		assertEquals(MAY + "res/" + no + ".htm", thread.getStringExtra("CREATED_THREAD_URL"));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
		assertNull(pref.getString("creat_thread_info", null));
	}

	@Test
	public void browserAndSettings() {
		CatalogActivity a = open("二次裏(may)", MAY);
		// The browser intent carries the board URL as its data. Both the menu and Shift+P must
		// open the settings screen.
		menu(a, "ブラウザで板を開く");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(MAY), view.getData());
		menu(a, "設定");
		started(a, MyPreferenceActivity.class);
		shift(a, KeyEvent.KEYCODE_P);
		started(a, MyPreferenceActivity.class);
	}

	@Test
	public void favoriteSlotsStoreSwitchAndRemoveTheBoard() throws Exception {
		thread(DAT, "dat", null);
		final CatalogActivity a = loaded(open("二次裏(may)", MAY));
		// Slot 2 is filled by hand with the dat board, while slot 1 stays empty.
		a.getSharedPreferences("FavoriteAction", 0).edit().putBoolean("set_fav2", true)
				.putString("ita_fav2", "二次裏(dat)").putString("ita_url2", DAT).commit();
		a.findViewById(R.id.catalog_fav_ita).performClick();
		AlertDialog fav = ShadowAlertDialog.getLatestAlertDialog();
		ImageButton slot = (ImageButton) fav.findViewById(R.id.ita_fav1);
		assertNull(slot.getDrawable());

		// Tapping an empty slot asks first; answering yes stores the current board under set_fav1,
		// ita_fav1 and ita_url1 and shows that board's icon.
		slot.performClick();
		yes();
		SharedPreferences p = a.getSharedPreferences("FavoriteAction", 0);
		assertTrue(p.getBoolean("set_fav1", false));
		assertEquals("二次裏(may)", p.getString("ita_fav1", null));
		assertEquals(MAY, p.getString("ita_url1", null));
		assertEquals(R.drawable.ic_ita_may, shadowOf(slot.getDrawable()).getCreatedFromResId());

		// A long press on a filled slot asks, then clears both the stored entry and the icon.
		slot.performLongClick();
		yes();
		assertFalse(p.getBoolean("set_fav1", true));
		assertNull(slot.getDrawable());

		// 登録済みの枠はその板に切り替えて読み直す
		fav.findViewById(R.id.ita_fav2).performClick();
		// Choosing a filled slot closes the dialog and switches the title bar and the grid to the
		// dat board, whose only thread is "dat".
		assertFalse(fav.isShowing());
		assertEquals("二次裏(dat)", text(a.getWindow().getDecorView(), R.id.catalog_titlebar_open_ita_name).getText().toString());
		waitFor(() -> titles(grid(a)).equals("dat"));
	}

	@Test
	public void shortcutsAndMenusOpenTheirDialogs() {
		CatalogActivity a = open("二次裏(may)", MAY);
		// Each row is either a Shift key or a menu title, plus a view id the dialog it opens must
		// contain. Shift+W is checked only as a key.
		Object[][] ways = {
				{ KeyEvent.KEYCODE_S, null, R.id.search_word },
				{ null, "検索", R.id.search_word },
				{ KeyEvent.KEYCODE_F, null, R.id.ita_fav1 },
				{ null, "お気に入り板", R.id.ita_fav1 },
				{ KeyEvent.KEYCODE_H, null, R.id.history_threads },
				{ null, "履歴", R.id.history_threads },
				{ KeyEvent.KEYCODE_W, null, R.id.watching_thread_gridview },
		};
		for (Object[] w : ways) {
			// Comparing with the dialog recorded before proves that a new dialog opened, not that
			// an older one is still on record.
			Dialog before = ShadowDialog.getLatestDialog();
			if (w[0] != null) shift(a, (Integer) w[0]);
			else menu(a, (String) w[1]);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d != before && d.isShowing());
			assertNotNull(d.findViewById((Integer) w[2]));
			d.dismiss();
		}
	}

	@Test
	public void tappingABoardShowsItsCatalog() throws Exception {
		// The grid should have four columns in portrait.
		prefs("catalog_horizontal_num_tate", "4");
		// One thread has an image and a reply, the other has neither.
		int withImage = thread(MAY, "abcdefgh", png());
		reply(MAY, withImage);
		thread(MAY, "xyz", null);
		MayViewerLite start = Robolectric.setupActivity(MayViewerLite.class);
		final ListView boards = (ListView) start.findViewById(R.id.ita_list);
		start.findViewById(R.id.main_update_image).performClick();
		waitFor(() -> boards.getAdapter().getCount() > 1);
		for (int i = 0; i < boards.getAdapter().getCount(); i++) {
			Object item = boards.getAdapter().getItem(i);
			if (item instanceof ItaData && ((ItaData) item).getUrl().equals(MAY)) {
				boards.performItemClick(boards.getAdapter().getView(i, null, boards), i, i);
			}
		}
		// The board is reached through the start screen's list, and the intent the start screen
		// fired is replayed to build CatalogActivity.
		CatalogActivity a = loaded(Robolectric.buildActivity(CatalogActivity.class, started(start, CatalogActivity.class)).setup().get());

		GridView gv = grid(a);
		assertEquals(4, gv.getNumColumns());
		assertEquals("二次裏(may)", text(a.getWindow().getDecorView(), R.id.catalog_titlebar_open_ita_name).getText().toString());
		// cxyl=14x6x4 なのでタイトルは4文字
		assertEquals("xyz,abcd", titles(gv));
		View cell = gv.getAdapter().getView(1, null, gv);
		assertEquals("abcd", text(cell, R.id.cata_title).getText().toString());
		assertEquals("1", text(cell, R.id.cata_res).getText().toString());
		final ImageView thumb = (ImageView) cell.findViewById(R.id.cata_thumbnail);
		// The thumbnail loads asynchronously, so the test waits for a drawable instead of checking
		// at once.
		waitFor(() -> thumb.getDrawable() != null);
		assertEquals(MAY + "cat/" + withImage + "s.jpg", ((ThreadData) gv.getAdapter().getItem(1)).getThumbUrl());
	}

	@Test
	public void sortChoiceReloadsInThatOrder() throws Exception {
		prefs("default_sort_type", "st2");
		int few = thread(MAY, "a", null);
		int many = thread(MAY, "b", null);
		thread(MAY, "c", null);
		// Reply counts are b 2, a 1 and c 0. An order by reply count therefore gives b,a,c and
		// newest first gives c,b,a.
		reply(MAY, many);
		reply(MAY, many);
		reply(MAY, few);
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		Spinner spi = (Spinner) a.findViewById(R.id.sort_type_spinner);
		assertEquals(2, spi.getSelectedItemPosition());
		assertEquals("a,b,c", titles(grid(a)));

		spi.setSelection(3);
		waitFor(() -> titles(grid(a)).equals("b,a,c"));
		// Waits for the reload started by the selection to finish before choosing again.
		loaded(a);
		spi.setSelection(1);
		waitFor(() -> titles(grid(a)).equals("c,b,a"));
	}

	@Test
	public void updateButtonMenuAndShiftUReload() throws Exception {
		thread(MAY, "1", null);
		final CatalogActivity a = loaded(open("二次裏(may)", MAY));
		TextView time = (TextView) a.findViewById(R.id.last_update_time);
		// After a load, the last-update time shows as hh:mm:ss.
		assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		thread(MAY, "2", null);
		// Each of the three reload routes (button, menu and Shift+U) must pick up one newly posted
		// thread at the top.
		a.findViewById(R.id.catalog_update_image).performClick();
		waitFor(() -> titles(grid(a)).equals("2,1"));
		thread(MAY, "3", null);
		menu(a, "更新");
		waitFor(() -> titles(grid(a)).equals("3,2,1"));
		thread(MAY, "4", null);
		shift(a, KeyEvent.KEYCODE_U);
		waitFor(() -> titles(grid(a)).equals("4,3,2,1"));
	}

	@Test
	public void failedLoadShowsToast() throws Exception {
		// A load of this board is expected to fail.
		final CatalogActivity a = open("なし", "http://may.2chan.net/zz/");
		// 失敗しても次の更新は受け付ける
		waitFor(() -> "カタログの読み込みに失敗しました".equals(ShadowToast.getTextOfLatestToast()) && !a.lock_open_catalog);
		// No adapter is set after a failed first load.
		assertNull(grid(a).getAdapter());
	}

	/**
	 * Adds a watch word. matchCase 1 needs the exact case and 0 ignores case, as watchWordCaseRule
	 * checks.
	 */
	static void watchWord(String word, int matchCase) {
		ContentValues cv = new ContentValues();
		cv.put("name", word);
		cv.put("match_case", matchCase);
		SQLiteDatabase db = db();
		db.insert("WatchList", null, cv);
		db.close();
	}

	/**
	 * Returns the given column or SQL expression for every WatchingThread row, ordered by threadId
	 * and joined with commas; the result is empty when the table is empty.
	 */
	static String watched(String column) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("select " + column + " from WatchingThread order by threadId", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		db.close();
		return sb.toString();
	}

	@Test
	public void watchWordHighlightsAndRecordsTheThread() throws Exception {
		// A longer title length keeps titles such as "big CAT" whole.
		prefs("catalog_num_text", "15");
		watchWord("cat", 0);
		int cat = thread(MAY, "big CAT", null);
		thread(MAY, "dog", null);
		final CatalogActivity a = loaded(open("二次裏(may)", MAY));
		GridView gv = grid(a);
		assertEquals("dog,big CAT", titles(gv));
		View cell = gv.getAdapter().getView(1, null, gv);
		// The matching cell gets a highlight background; the other cell's background colour is 0.
		assertEquals(0xffffd900, ((ColorDrawable) cell.findViewById(R.id.catalog_row).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) gv.getAdapter().getView(0, null, gv).findViewById(R.id.catalog_row).getBackground()).getColor());
		// A match also records the thread in WatchingThread with its id, title, reply count, URL
		// and board name.
		assertEquals(cat + "|big CAT|0|" + MAY + "res/" + cat + ".htm|二次裏(may)",
				watched("threadId||'|'||title||'|'||resCount||'|'||threadUrl||'|'||itaName"));

		// After a reply and a reload, the stored reply count follows the catalog.
		reply(MAY, cat);
		a.findViewById(R.id.catalog_update_image).performClick();
		waitFor(() -> watched("resCount").equals("1"));
	}

	@Test
	public void watchWordCaseRule() throws Exception {
		prefs("catalog_num_text", "15");
		watchWord("Dog", 1);
		watchWord("cat", 0);
		// Only "Dog run" matches the case-exact word and only "CAT nap" the case-free one; "DOG
		// run" and "dogs" match neither.
		thread(MAY, "DOG run", null);
		thread(MAY, "Dog run", null);
		thread(MAY, "CAT nap", null);
		thread(MAY, "dogs", null);
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		StringBuilder on = new StringBuilder();
		for (int i = 0; i < grid(a).getAdapter().getCount(); i++) {
			ThreadData td = (ThreadData) grid(a).getAdapter().getItem(i);
			if (td.on_watching) on.append(td.getTitle()).append(',');
		}
		// Matches are collected in grid order, newest first.
		assertEquals("CAT nap,Dog run,", on.toString());
	}

	@Test
	public void catalogTitlesDecodeEntitiesOnce() throws Exception {
		prefs("catalog_num_text", "15");
		// The title must read exactly as typed: the markup stays as text and the literal &lt; is
		// not turned into <.
		int no = thread(MAY, "<a>&lt;\"x\"", null);
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		ThreadData td = (ThreadData) grid(a).getAdapter().getItem(0);
		assertEquals("<a>&lt;\"x\"", td.getTitle());
		assertEquals(no, td.getThreadId());
		assertEquals(MAY + "res/" + no + ".htm", td.getThreadUrl());
		// No image was posted, so there is no thumbnail URL, and the reply count reads "0".
		assertNull(td.getThumbUrl());
		assertEquals("0", td.getResNum());
	}

	@Test
	public void tappingACellOpensTheThreadAndGreysTheCell() throws Exception {
		int no = thread(MAY, "abc", png());
		reply(MAY, no);
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		GridView gv = grid(a);
		View cell = gv.getAdapter().getView(0, null, gv);
		// Unread cells have white titles. After the tap, both the title and the count change to
		// the read colour, in this view and in a freshly bound one.
		assertEquals(Color.WHITE, text(cell, R.id.cata_title).getCurrentTextColor());
		gv.performItemClick(cell, 0, 0);

		started(a, ThreadActivity.class);
		// Thread details reach ThreadActivity through the "thread" preferences, which these
		// asserts read.
		SharedPreferences p = a.getSharedPreferences("thread", 0);
		assertEquals("abc", p.getString("THREAD_TITLE", null));
		assertEquals(MAY + "res/" + no + ".htm", p.getString("THREAD_URL", null));
		assertEquals("二次裏(may)", p.getString("ITA_NAME", null));
		assertEquals(MAY, p.getString("ITA_URL", null));
		assertEquals("1", p.getString("RES_NUM", null));
		assertEquals(no, p.getInt("THREAD_ID", -1));
		assertEquals(MAY + "cat/" + no + "s.jpg", p.getString("THUMB_URL", null));
		assertEquals(0xff808080, text(cell, R.id.cata_title).getCurrentTextColor());
		assertEquals(0xff808080, text(gv.getAdapter().getView(0, null, gv), R.id.cata_res).getCurrentTextColor());
	}

	@Test
	public void searchListsMatchesAndOpensOne() throws Exception {
		prefs("catalog_num_text", "15");
		thread(MAY, "apple pie", null);
		int tart = thread(MAY, "Apple tart", null);
		thread(MAY, "banana", null);
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		a.findViewById(R.id.catalog_search_thread_image).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.search_word)).setText("APPLE");
		// Search ignores case: APPLE finds both apple titles, newest first.
		d.findViewById(R.id.search_thread_button).performClick();
		ListView result = (ListView) d.findViewById(R.id.search_result);
		assertEquals(2, result.getAdapter().getCount());
		View row = result.getAdapter().getView(0, null, result);
		assertEquals("Apple tart", text(row, R.id.widget_cata_title).getText().toString());
		assertEquals("二次裏(may)", text(row, R.id.widget_ita_name).getText().toString());

		// Choosing a result closes the dialog and opens that thread.
		result.performItemClick(row, 0, 0);
		assertFalse(d.isShowing());
		started(a, ThreadActivity.class);
		assertEquals(MAY + "res/" + tart + ".htm", a.getSharedPreferences("thread", 0).getString("THREAD_URL", null));
	}

	@Test
	public void watchedThreadsGridDropsGoneThreadsAndOpensWithItsOwnBoard() throws Exception {
		int gone = thread(MAY, "gone", null);
		// The watched list holds one deleted thread and one live thread on another board.
		server.deleteThread(MAY, gone);
		int alive = thread(DAT, "alive", null);
		SQLiteDatabase db = db();
		for (Object[] r : new Object[][] { { gone, MAY, "二次裏(may)" }, { alive, DAT, "二次裏(dat)" } }) {
			ContentValues cv = new ContentValues();
			cv.put("threadId", (Integer) r[0]);
			cv.put("title", "t" + r[0]);
			cv.put("resCount", 0);
			cv.put("threadUrl", r[1] + "res/" + r[0] + ".htm");
			cv.put("itaName", (String) r[2]);
			cv.put("date", "2026-12-01 10:00:00");
			db.insert("WatchingThread", null, cv);
		}
		db.close();
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		a.findViewById(R.id.catalog_watch_image).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		final GridView gv = (GridView) d.findViewById(R.id.watching_thread_gridview);
		// Opening the dialog checks each thread; the deleted one drops out of both the grid and
		// WatchingThread.
		waitFor(() -> gv.getAdapter().getCount() == 1 && watched("threadId").equals("" + alive));

		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		started(a, ThreadActivity.class);
		SharedPreferences p = a.getSharedPreferences("thread", 0);
		// The thread opens with its own board's URL and name, not the current catalog's board.
		assertEquals(DAT + "res/" + alive + ".htm", p.getString("THREAD_URL", null));
		assertEquals("二次裏(dat)", p.getString("ITA_NAME", null));
		assertEquals(DAT, p.getString("ITA_URL", null));

		// The delete button, after confirmation, empties the whole table and closes the dialog.
		d.findViewById(R.id.watching_thread_delete).performClick();
		yes();
		assertEquals("", watched("threadId"));
		assertFalse(d.isShowing());
	}

	@Test
	public void orientationListenerStopsWhenTheScreenCloses() {
		Intent i = new Intent().putExtra("READ_URL", MAY).putExtra("ITA_NAME", "二次裏(may)");
		ActivityController<CatalogActivity> c = Robolectric.buildActivity(CatalogActivity.class, i);
		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added before setup so the activity has a sensor to register its
		// listener on.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		c.setup();
		assertEquals(1, shadowOf(sm).getListeners().size());
		// After pause, stop and destroy, no listener may remain registered.
		c.pause().stop().destroy();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void volumeKeysMoveTheSelectionByOneRow() throws Exception {
		// 横画面では catalog_horizontal_num_yoko の列数
		RuntimeEnvironment.setQualifiers("+land");
		// Six columns in landscape.
		prefs("catalog_horizontal_num_yoko", "6");
		// Twenty threads are enough for two row moves of six.
		for (int i = 0; i < 20; i++) thread(MAY, "t" + i, null);
		CatalogActivity a = loaded(open("二次裏(may)", MAY));
		GridView gv = grid(a);
		assertEquals(6, gv.getNumColumns());
		// Volume down moves the selection one row (six items) and is consumed; volume up moves it
		// back.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(6, gv.getSelectedItemPosition());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(12, gv.getSelectedItemPosition());
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, gv.getSelectedItemPosition());
	}
}
