/*
 * Drives the board-selection screen through its buttons, keys and dialogs under Robolectric,
 * against a local BoardServer stub that is started once for the class and reset before each test.
 * Most tests launch the activity, press update, and then wait for the progress dialog to close
 * while running the main looper. They then read the board list's adapter or its row views.
 * Database features are checked by querying the activity's own db field, and favourite slots
 * through the FavoriteAction shared preferences. Any test that stops the stub restarts it in a
 * finally block, because the static server field is shared by every later test.
 */
package jp.cyroto.mayviewerlite.free.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.CatalogActivity;
import jp.cyroto.mayviewerlite.free.catalog.watching.WatchKeyWord;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

/** 板選択画面の各機能を、画面のボタンとキーから動かす */
@RunWith(RobolectricTestRunner.class)
public class MayViewerLiteJobsTest {

	/**
	 * Shared by all tests in the class; tests that stop the stub assign a freshly started one here
	 * so the per-test reset keeps working.
	 */
	private static BoardServer server;

	@BeforeClass
	public static void startServer() {
		server = BoardServer.start();
	}

	/**
	 * Runs before every test so each one starts from the stub's reset state instead of whatever an
	 * earlier test left behind.
	 */
	@Before
	public void resetServer() {
		server.reset();
	}

	/**
	 * setup() takes the activity through create, start and resume; the extra idle runs work the
	 * activity posted during startup before the test looks at the screen.
	 */
	private static MayViewerLite launch() {
		MayViewerLite a = Robolectric.buildActivity(MayViewerLite.class).setup().get();
		idle();
		return a;
	}

	/**
	 * Runs every task already queued on the main looper; clicks and keys that post work need this
	 * before their effects can be asserted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 別スレッドの処理をメインルーパーを回しながら最大10秒待つ */
	private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	/** 更新ボタンを押し、進捗ダイアログが閉じるまで待つ */
	private static void reload(MayViewerLite a) throws Exception {
		a.findViewById(R.id.main_update_image).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitUntil(() -> !progress.isShowing());
	}

	private static ListView itaList(Activity a) {
		return (ListView) a.findViewById(R.id.ita_list);
	}

	/**
	 * Icons are identified by the resource id Robolectric recorded when the drawable was created.
	 */
	private static int drawableId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Takes the next intent the activity started and fails unless it targets CatalogActivity;
	 * callers get it back to check its extras.
	 */
	private static Intent nextCatalog(Activity a) {
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Counts WatchList rows with this exact name through the activity's own db handle, so the test
	 * sees what the screen wrote.
	 */
	private static int watchListCount(MayViewerLite a, String name) {
		Cursor c = a.db.query("WatchList", new String[]{"id"}, "name = ?", new String[]{name}, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Reads match_case from the first WatchList row with this name; the name must exist, because
	 * the cursor is read without checking that moveToFirst found a row.
	 */
	private static int matchCase(MayViewerLite a, String name) {
		Cursor c = a.db.query("WatchList", new String[]{"match_case"}, "name = ?", new String[]{name}, null, null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Only ItaData items are collected, so any other adapter item is skipped. Each board becomes
	 * "name url", the same shape used in BUILT_IN.
	 */
	private static List<String> boards(Activity a) {
		List<String> list = new ArrayList<String>();
		ListView lv = itaList(a);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof ItaData) list.add(((ItaData) item).getName() + " " + ((ItaData) item).getUrl());
		}
		return list;
	}

	/**
	 * The seven built-in boards in display order. When the menu can't be read, the list keeps only
	 * the first six.
	 */
	private static final List<String> BUILT_IN = Arrays.asList(
			"二次裏(may) http://may.2chan.net/b/", "二次裏(dec) http://dec.2chan.net/b/", "二次裏(jun) http://jun.2chan.net/b/",
			"二次裏(img) http://img.2chan.net/b/", "二次裏(nov) http://nov.2chan.net/b/", "二次裏(dat) http://dat.2chan.net/b/",
			"二次裏(てすとjun) http://jun.2chan.net/30/");

	@Test
	public void updateButtonListsBuiltInAndMenuBoardsWithTheirIcons() throws Exception {
		MayViewerLite a = launch();
		reload(a);
		ListView lv = itaList(a);
		// Ten rows: the seven built-in boards plus the three boards the stub's menu supplies.
		assertEquals(10, boards(a).size());
		View first = lv.getChildAt(0);
		assertEquals("二次裏(may)", ((TextView) first.findViewById(R.id.ita_name)).getText().toString());
		assertEquals(R.drawable.ic_ita_may, drawableId((ImageView) first.findViewById(R.id.ita_image)));
		// ListView only keeps views for visible rows, so after scrolling to row 9 its child index
		// is the position minus the first visible position.
		lv.setSelection(9);
		idle();
		View last = lv.getChildAt(9 - lv.getFirstVisiblePosition());
		assertEquals("ゲーム", ((TextView) last.findViewById(R.id.ita_name)).getText().toString());
		assertEquals("http://jun.2chan.net/31/", ((TextView) last.findViewById(R.id.ita_url)).getText().toString());
		assertEquals(R.drawable.ic_ita_game, drawableId((ImageView) last.findViewById(R.id.ita_image)));
	}

	@Test
	public void menuBoardsFollowTheBuiltInOnesAndAnUnreadableMenuLeavesTheBuiltInOnes() throws Exception {
		MayViewerLite a = launch();
		reload(a);
		// 二度目の更新で表は置き換わる。メニューの最後のリンク (準備) は除かれ、URLは板のフォルダまで
		reload(a);
		List<String> expected = new ArrayList<String>(BUILT_IN);
		expected.addAll(Arrays.asList("ねこ http://may.2chan.net/27/", "雑談 http://img.2chan.net/9/", "ゲーム http://jun.2chan.net/31/"));
		// Expected list after a repeated update: the same ten boards once each, with the menu
		// boards after the built-in ones.
		assertEquals(expected, boards(a));

		// 板一覧を読めないときは組み込みの板から最後の一つが除かれる
		server.stop();
		try {
			reload(a);
		} finally {
			server = BoardServer.start();
		}
		assertEquals(BUILT_IN.subList(0, 6), boards(a));

		// target の無いリンクや、見出しのあとの対になる開きタグの無い閉じタグも読める
		server.stop();
		// Serves one Shift_JIS page on port 80 of the menu host name's address. On that page a
		// closing tag follows the first heading with no matching opening tag, the ねこ link has no
		// target, and a heading ends the page.
		HttpServer menu = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.2chan.net"), 80), 5);
		menu.createContext("/", ex -> {
			byte[] b = ("<b>画像板</b></a><a href=\"http://may.2chan.net/27/futaba.htm\">ねこ</a>"
					+ "<a href=\"http://img.2chan.net/9/futaba.htm\" target=\"cont\">雑談</a><b>スクリプト</b>").getBytes("SJIS");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		menu.start();
		try {
			reload(a);
		} finally {
			menu.stop(0);
			server = BoardServer.start();
		}
		// Only ねこ is added: 雑談 is the last link on that page, and the last menu link is dropped
		// just as 準備 was.
		expected = new ArrayList<String>(BUILT_IN);
		expected.add("ねこ http://may.2chan.net/27/");
		assertEquals(expected, boards(a));
	}

	@Test
	public void boardListUpdateFinishesAfterTheScreenCloses() throws Exception {
		// The activity is destroyed while its update is still running. The dialog captured
		// beforehand is used to know when the work ends, and a fresh launch that shows ten rows
		// without pressing update shows the result outlived the first screen.
		ActivityController<MayViewerLite> c = Robolectric.buildActivity(MayViewerLite.class).setup();
		idle();
		c.get().findViewById(R.id.main_update_image).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		waitUntil(() -> !progress.isShowing());
		assertEquals(10, boards(launch()).size());
	}

	@Test
	public void tappingABoardOpensItsCatalog() throws Exception {
		MayViewerLite a = launch();
		reload(a);
		ListView lv = itaList(a);
		lv.setSelection(7);
		idle();
		// Position 7 is the first menu board (ねこ), because the menu boards follow the seven
		// built-in ones at positions 0 to 6. Its URL and name travel to the catalog as READ_URL
		// and ITA_NAME.
		lv.performItemClick(lv.getChildAt(7 - lv.getFirstVisiblePosition()), 7, 7);
		Intent started = nextCatalog(a);
		assertEquals("http://may.2chan.net/27/", started.getStringExtra("READ_URL"));
		assertEquals("ねこ", started.getStringExtra("ITA_NAME"));
	}

	/**
	 * Sends a complete press, key down then key up, and idles, so handlers acting on either edge
	 * see it.
	 */
	private static void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	@Test
	public void shiftShortcutsReloadBoardsAndOpenWatchKeywords() throws Exception {
		MayViewerLite a = launch();
		// Before any update the adapter holds a single item.
		assertEquals(1, itaList(a).getAdapter().getCount());
		key(a, KeyEvent.KEYCODE_W);
		// The latest dialog is still one shown earlier, so finding no keyword list in it means
		// plain W did not open the keyword dialog.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.watching_word_words_list));

		// Shift is pressed and never released, so later keys arrive shifted: W then opens the
		// keyword dialog, and U starts the same update as the button.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		key(a, KeyEvent.KEYCODE_W);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.watching_word_words_list));
		key(a, KeyEvent.KEYCODE_U);
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertEquals(10, boards(a).size());
	}

	@Test
	public void watchButtonListsAddsAndDeletesKeywords() {
		MayViewerLite a = launch();
		a.findViewById(R.id.main_watch_image).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView words = (ListView) d.findViewById(R.id.watching_word_words_list);
		// The default keyword table has eight rows, with ↓サンプル first.
		assertEquals(8, words.getAdapter().getCount());
		assertEquals("↓サンプル", ((WatchKeyWord) words.getAdapter().getItem(0)).getName());

		EditText edit = (EditText) d.findViewById(R.id.watching_word_keyword);
		edit.setText("Foo");
		d.findViewById(R.id.watching_word_add).performClick();
		idle();
		assertEquals("登録に成功しました", ShadowToast.getTextOfLatestToast());
		// After a successful add, the field is cleared and the new word is appended as the last
		// row with match_case 0.
		assertEquals("", edit.getText().toString());
		assertEquals(9, words.getAdapter().getCount());
		assertEquals("Foo", ((WatchKeyWord) words.getAdapter().getItem(8)).getName());
		assertEquals(0, matchCase(a, "Foo"));

		// 空のキーワードは登録しない
		d.findViewById(R.id.watching_word_add).performClick();
		idle();
		assertEquals(9, words.getAdapter().getCount());
		// The toast count is still one, so rejecting the empty word shows no toast of its own.
		assertEquals(1, ShadowToast.shownToastCount());

		// The delete button on row 0 removes the word from both the adapter and the WatchList
		// table.
		words.getChildAt(0).findViewById(R.id.delete_button).performClick();
		idle();
		assertEquals(8, words.getAdapter().getCount());
		assertEquals(0, watchListCount(a, "↓サンプル"));

		d.findViewById(R.id.watching_word_close).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void matchCaseBoxIsOnlyForAsciiWordsAndTogglesTheColumn() {
		MayViewerLite a = launch();
		a.findViewById(R.id.main_watch_image).performClick();
		idle();
		ListView words = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.watching_word_words_list);
		// 既定の行は match_case = 1。"And" だけが英字を含む
		CheckBox and = (CheckBox) words.getChildAt(1).findViewById(R.id.match_case_checkbox);
		CheckBox poke = (CheckBox) words.getChildAt(2).findViewById(R.id.match_case_checkbox);
		assertEquals("And", ((TextView) words.getChildAt(1).findViewById(R.id.watch_word_text)).getText().toString());
		assertTrue(and.isEnabled());
		assertTrue(and.isChecked());
		// For a word without ASCII letters the box is disabled but still shows the stored value 1.
		assertFalse(poke.isEnabled());
		assertTrue(poke.isChecked());

		// Each click writes to the table at once, so the column goes from 1 to 0 and back to 1.
		and.performClick();
		assertEquals(0, matchCase(a, "And"));
		and.performClick();
		assertEquals(1, matchCase(a, "And"));
	}

	@Test
	public void launchCreatesFoldersAndTrimsCacheAndWatchingThreadsOverTheirLimits() throws Exception {
		MayViewerLite a = launch();
		// Launch creates these four folders under MayViewerLite on external storage, with a
		// .nomedia file in Catalog and ForHistory.
		File base = new File(Environment.getExternalStorageDirectory(), "MayViewerLite");
		for (String dir : new String[]{"Catalog", "ForHistory", "SavedThread", "SaveImg"}) {
			assertTrue(dir, new File(base, dir).isDirectory());
		}
		assertTrue(new File(base, "Catalog/.nomedia").isFile());
		assertTrue(new File(base, "ForHistory/.nomedia").isFile());

		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putBoolean("use_auto_cash_delete", true).putString("num_auto_cash_delete", "3acd").commit();
		final File catalog = new File(base, "Catalog");
		new File(catalog, "1s.jpg").createNewFile();
		new File(catalog, "2s.jpg").createNewFile();
		for (int i = 1; i <= 15; i++) {
			ContentValues cv = new ContentValues();
			cv.put("threadId", i);
			a.db.insert("WatchingThread", null, cv);
		}
		// 上限ちょうど (.nomedia を含めて3件、監視スレ15件) は残す
		a = launch();
		assertEquals(3, catalog.list().length);
		assertEquals(15, countRows(a, "WatchingThread"));

		// One over each limit: four entries in Catalog and sixteen WatchingThread rows. The next
		// launch has already emptied the table when it returns, but the Catalog folder disappears
		// later, which is why its removal is awaited.
		new File(catalog, "3s.jpg").createNewFile();
		ContentValues cv = new ContentValues();
		cv.put("threadId", 16);
		a.db.insert("WatchingThread", null, cv);
		a = launch();
		assertEquals(0, countRows(a, "WatchingThread"));
		waitUntil(() -> !catalog.exists());
	}

	/**
	 * Counts every row of the table with an unfiltered query.
	 */
	private static int countRows(MayViewerLite a, String table) {
		Cursor c = a.db.query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void volumeKeysMoveTheBoardListByOneRow() throws Exception {
		MayViewerLite a = launch();
		reload(a);
		idle();
		ListView lv = itaList(a);
		assertEquals(0, lv.getFirstVisiblePosition());
		// A true return shows the activity consumes the volume key, and each press moves the first
		// visible row by exactly one.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		idle();
		assertEquals(1, lv.getFirstVisiblePosition());
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		idle();
		assertEquals(0, lv.getFirstVisiblePosition());
	}

	@Test
	public void favouriteSlotRegistersOpensAndRemovesABoard() throws Exception {
		MayViewerLite a = launch();
		reload(a);
		ImageButton slot = (ImageButton) a.findViewById(R.id.main_fav2);
		slot.performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = chooser.getListView();
		// The chooser offers one entry fewer than the board list, and its items are board names,
		// so index 1 is the second built-in board.
		assertEquals(itaList(a).getAdapter().getCount() - 1, items.getAdapter().getCount());
		assertEquals("二次裏(dec)", items.getAdapter().getItem(1));
		shadowOf(chooser).clickOnItem(1);
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("二次裏(dec)をお気に入りに登録します", shadowOf(check).getMessage().toString());
		// Confirming stores set_fav2, ita_fav2 and ita_url2 under FavoriteAction and changes the
		// slot icon to that board's icon.
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(R.drawable.ic_ita_dec, drawableId(slot));
		SharedPreferences pref = a.getSharedPreferences("FavoriteAction", 0);
		assertTrue(pref.getBoolean("set_fav2", false));
		assertEquals("二次裏(dec)", pref.getString("ita_fav2", null));
		assertEquals("http://dec.2chan.net/b/", pref.getString("ita_url2", null));

		// Once a slot is registered, tapping it opens the catalog directly instead of the chooser.
		slot.performClick();
		Intent started = nextCatalog(a);
		assertEquals("http://dec.2chan.net/b/", started.getStringExtra("READ_URL"));
		assertEquals("二次裏(dec)", started.getStringExtra("ITA_NAME"));

		// A long press asks whether to remove the board. Confirming resets the icon to tane_icon
		// and sets set_fav2 to false; the name and URL keys are not checked.
		assertTrue(slot.performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(R.drawable.tane_icon, drawableId(slot));
		assertFalse(pref.getBoolean("set_fav2", true));
	}

	@Test
	public void favouriteKeysAreReadPerSlotAndRereadOnReturnFromTheCatalog() throws Exception {
		// カタログ画面のお気に入りダイアログと同じキーで登録しておく
		RuntimeEnvironment.getApplication().getSharedPreferences("FavoriteAction", 0).edit()
				.putBoolean("set_fav4", true).putString("ita_fav4", "二次裏(may)").putString("ita_url4", "http://may.2chan.net/b/")
				.putBoolean("set_fav5", false).putString("ita_fav5", "二次裏(img)").putString("ita_url5", "http://img.2chan.net/b/")
				.commit();
		MayViewerLite a = launch();
		ImageButton slot4 = (ImageButton) a.findViewById(R.id.main_fav4);
		ImageButton slot5 = (ImageButton) a.findViewById(R.id.main_fav5);
		assertEquals(R.drawable.ic_ita_may, drawableId(slot4));
		assertEquals(R.drawable.tane_icon, drawableId(slot5));
		// A slot with no keys at all shows tane_icon.
		assertEquals(R.drawable.tane_icon, drawableId((ImageButton) a.findViewById(R.id.main_fav1)));

		// 一度も登録していない枠の長押しは何もしない
		Dialog before = ShadowDialog.getLatestDialog();
		// A false return means the long click on the empty slot was not consumed, and the
		// unchanged latest dialog shows nothing new opened.
		assertFalse(a.findViewById(R.id.main_fav1).performLongClick());
		assertEquals(before, ShadowDialog.getLatestDialog());

		// 外された枠 (名前は残る) を押すと板の選択になる
		slot5.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getListView());

		slot4.performClick();
		Intent started = nextCatalog(a);
		assertEquals("http://may.2chan.net/b/", started.getStringExtra("READ_URL"));
		// カタログ画面のお気に入りダイアログで外されて戻ってくる
		a.getSharedPreferences("FavoriteAction", 0).edit().putBoolean("set_fav4", false).commit();
		// Returning from the catalog makes the screen reread the slot keys, so set_fav4 changed
		// while the catalog was open shows up as tane_icon without a relaunch.
		shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(R.drawable.tane_icon, drawableId(slot4));
	}
}
