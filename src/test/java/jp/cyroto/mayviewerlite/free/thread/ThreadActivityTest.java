/*
 * Drives ThreadActivity under Robolectric against the BoardServer on the may board, and checks
 * what the screen shows, stores and starts. Each test posts threads to the server and hands one
 * over through the "thread" shared preferences. It then starts the activity and checks rows,
 * toasts, dialogs, started intents, database rows and saved files. The fields controller, activity
 * and list are replaced on every start, and db is opened lazily by count and then kept. Loading
 * runs in the background, so results are awaited with waitFor, which sleeps and then advances the
 * main looper so posted UI work gets to run. Tests that change a preference reopen the screen so
 * the new value is read.
 */
package jp.cyroto.mayviewerlite.free.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.MayViewerLite;
import jp.cyroto.mayviewerlite.free.main.MyPreferenceActivity;
import jp.cyroto.mayviewerlite.free.main.preference.SettingOfFolderForSavingImageUtil;
import jp.cyroto.mayviewerlite.free.postdata.WritingResActivity;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;

/** The thread screen, started as the catalog starts it, against the stand-in board server. */
@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest {
	/**
	 * Thread pages are MAY + "res/" + number + ".htm", catalog thumbnails sit under "cat/", and
	 * user deletion posts to "futaba.php", all built from this prefix below.
	 */
	static final String MAY = "http://may.2chan.net/b/";

	BoardServer server;
	Context ctx;
	ActivityController<ThreadActivity> controller;
	ThreadActivity activity;
	ListView list;
	/**
	 * Thread number of the OP under test, set by postThread or by the test itself. The tests use
	 * op + 1 as the first reply's number, for the delete and the reply-number checks.
	 */
	int op;
	/**
	 * Left null until count first needs it, then reused for the rest of the test, including direct
	 * updates.
	 */
	SQLiteDatabase db;

	@Before
	public void setUp() {
		// Every test starts the server and then resets it, so no test depends on posts made by an
		// earlier one.
		server = BoardServer.start();
		server.reset();
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Encodes a w×h RGB image, all zero pixels, as PNG bytes. The sizes used (40 and 400 wide)
	 * differ from the 64-wide loading and not-found images, so shownWidth can tell the real
	 * picture apart.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** An OP with an image and a quote, a reply with email and image, and a plain reply. */
	int postThread() throws Exception {
		// The OP carries a name, a subject, a picture and a second line starting with ">". The
		// first reply has email "sage", delete key "key" and a picture, and the second is text
		// only. The key "key" is the pwd that deletePost sends.
		op = server.post(MAY, null, "名前", null, "題名", "本文\n>引用", null, png(40, 30), "png");
		server.post(MAY, "" + op, null, "sage", null, "レス1", "key", png(40, 30), "png");
		server.post(MAY, "" + op, null, null, null, "レス2", "key", null, null);
		return op;
	}

	/**
	 * Advances the main looper's clock by 100 ms and runs every task due in that window, delayed
	 * posts included.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Polls at most 300 times, sleeping 100 ms of real time and then idling each time, so it gives
	 * up after about 30 s. The final assertTrue calls done once more and fails the test if it is
	 * still false.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(done.call());
	}

	void waitForToast(final String start) throws Exception {
		// String.valueOf turns a missing toast (null) into "null", so startsWith never throws
		// before the first toast appears.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
	}

	/** As CatalogActivity.openThreadUrl: the thread is handed over in the "thread" preferences. */
	void putThreadPrefs(int no, String title) {
		// Written with commit rather than apply, so the values are on disk before the activity
		// that reads them is built. THREAD_ID repeats the number that is inside THREAD_URL.
		ctx.getSharedPreferences("thread", 0).edit().putString("THREAD_TITLE", title)
				.putString("THREAD_URL", MAY + "res/" + no + ".htm").putString("ITA_NAME", "二次裏(may)")
				.putString("ITA_URL", MAY).putString("RES_NUM", "2").putInt("THREAD_ID", no)
				.putString("THUMB_URL", MAY + "cat/" + no + "s.jpg").commit();
	}

	void start(Intent intent) {
		// Only one ThreadActivity is alive at a time, and the toast shadow is cleared so the
		// latest toast always comes from this start.
		if (controller != null) controller.pause().stop().destroy();
		ShadowToast.reset();
		controller = Robolectric.buildActivity(ThreadActivity.class, intent).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.thread_list);
	}

	/** Opens the thread in the preferences, which the screen itself keeps on the thread it shows. */
	void open() throws Exception {
		// The activity either sets its adapter after loading or finishes (for example on a 404).
		// The extra idle lets the rows lay out before they are read.
		start(new Intent(ctx, ThreadActivity.class));
		waitFor(() -> list.getAdapter() != null || activity.isFinishing());
		idle();
	}

	ThreadAdapter adapter() {
		// The list carries a footer after the last post, so getAdapter returns a
		// HeaderViewListAdapter. ThreadAdapter is the wrapped adapter and its count leaves the
		// footer out: after postThread it holds 3 posts and row(3) is the footer.
		return (ThreadAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Fills ita_table as the start screen's update button does. */
	void loadBoards() throws Exception {
		// Threads reached through a URL or a link open in the app only when their board is in
		// ita_table, so those tests fill the table first.
		Robolectric.buildActivity(MayViewerLite.class).setup().get().findViewById(R.id.main_update_image).performClick();
		waitFor(() -> count("select count(*) from ita_table") > 0);
	}

	View row(int position) {
		// Selecting the position makes its row laid out. The child index is then the position
		// minus the first visible position, because the ListView recycles and holds only visible
		// children.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Width of the bitmap an image view shows (the loading and not-found images are 64 wide). */
	static int shownWidth(ImageView iv) {
		// Returns -1 when the view holds no BitmapDrawable, for example no image at all, so the
		// waitFor comparisons simply keep polling.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() : -1;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	int count(String sql) {
		// Returns column 0 of the first row, so a query such as "select resCount ..." yields that
		// stored value rather than a row count.
		if (db == null) db = new DatabaseHelper(ctx, 25).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	AlertDialog tapRow(int position) {
		// The same view serves as both the clicked view and the position, matching how row() laid
		// it out. The dialog returned is the newest one the click opened.
		list.performItemClick(row(position), position, position);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(AlertDialog dialog, String label) {
		// Labels match by prefix, so "削除する" finds "削除する(要削除キー)" and a link label can be given in
		// full or in part. Clicking the first match idles so that any dialog or activity it opens
		// is recorded.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().startsWith(label)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " not in the dialog");
	}

	Intent nextStarted() {
		// Each call consumes one intent from the application's queue of started activities, so
		// consecutive calls see successive starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	void key(int action, int code) {
		activity.dispatchKeyEvent(new KeyEvent(action, code));
		idle();
	}

	/**
	 * Holds shift, sends the letter only as an ACTION_UP, then releases shift. The S and U
	 * shortcuts below are exercised exactly this way.
	 */
	void shiftKey(int code) {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT);
		key(KeyEvent.ACTION_UP, code);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT);
	}

	static void deletePost(int no) throws Exception {
		// Sends the usrdel form with pwd "key", the key postThread gave its replies, and asks for
		// post no to be deleted, with onlyimage off. A 200 response is required.
		HttpURLConnection c = (HttpURLConnection) new URL(MAY + "futaba.php").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("mode=usrdel&onlyimage=off&pwd=key&" + no + "=delete").getBytes("US-ASCII"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	// ---- job 1: open a thread

	@Test
	public void openShowsRowsFooterStoresThreadAndHistoryImage() throws Exception {
		// The load toast counts only replies, "(2件)", while the database holds all three posts,
		// the OP included.
		putThreadPrefs(postThread(), "題名");
		open();

		assertEquals("スレッドを読み込みました\n 題名　(2件)", ShadowToast.getTextOfLatestToast());
		View first = row(0);
		assertEquals("題名", text(first, R.id.res_title));
		assertEquals("名前", text(first, R.id.res_author));
		assertEquals("" + op, text(first, R.id.res_resId));
		assertTrue(text(first, R.id.res_date).matches("\\d\\d/\\d\\d/\\d\\d\\(.\\)\\d\\d:\\d\\d:\\d\\d"));
		Spanned body = (Spanned) ((TextView) first.findViewById(R.id.res_text)).getText();
		assertEquals("本文\n>引用", body.toString());
		ForegroundColorSpan quote = body.getSpans(0, body.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.parseColor("#789922"), quote.getForegroundColor());
		// The quote colour starts at offset 3 because "本文\n" is three characters long, so only the
		// ">引用" line is coloured.
		assertEquals(3, body.getSpanStart(quote));
		final ImageView thumb = (ImageView) first.findViewById(R.id.res_above_image);
		// The thumbnail is shown at its pixel width times scaledDensity: at density 1.0 the
		// 40-pixel PNG shows 40 wide, never the 64 of the placeholder.
		final int width = (int) (40 * activity.getResources().getDisplayMetrics().scaledDensity);
		waitFor(() -> shownWidth(thumb) == width);
		assertEquals(View.VISIBLE, first.findViewById(R.id.res_above_image_name).getVisibility());
		assertEquals("[sage]", text(row(1), R.id.res_email));
		assertEquals("", text(row(2), R.id.res_email));

		// Three posts take positions 0 to 2, so position 3 is the footer with the thread number,
		// the reply count and the expiry time.
		View footer = row(3);
		assertEquals("スレ番：" + op, text(footer, R.id.for_last_res_thread_number));
		assertEquals("2レス", text(footer, R.id.for_last_res_sum_res));
		assertTrue(text(footer, R.id.for_last_res_delete_time).matches("\\d\\d:\\d\\d頃消えます"));

		assertEquals(3, count("select resCount from TemporalThreadData where threadId=" + op));
		assertEquals(3, count("select count(*) from TemporalResData where threadId=" + op));
		final File history = new File(Environment.getExternalStorageDirectory(), "MayViewerLite/ForHistory/" + op + ".jpg");
		// The history image is written in the background under the thread's number, so the test
		// waits for the file to gain bytes.
		waitFor(() -> history.length() > 0);
	}

	@Test
	public void closingTheOpenTabShowsTheNextAndWritesToIt() throws Exception {
		int first = postThread();
		putThreadPrefs(first, "題名");
		open();
		// The first screen is destroyed so that its thread remains in the database only. Setting
		// controller to null stops start() from destroying it a second time.
		controller.pause().stop().destroy();
		controller = null;
		// 前から開いていたタブとして残す
		ContentValues cv = new ContentValues();
		cv.put("onTab", 1);
		// Runs a query only so that db is opened before the direct update below.
		count("select 0");
		// With onTab set to 1, the first thread counts as a tab left open earlier, so the next
		// open shows two tabs.
		db.update("TemporalThreadData", cv, "threadId = ?", new String[] { "" + first });
		int second = server.post(MAY, null, null, null, "二つ目", "二つ目の本文", null, null, null);
		putThreadPrefs(second, "二つ目");
		open();
		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.thread_tab_ll);
		assertEquals(2, tabs.getChildCount());
		// Presses the right-hand button of the second thread's tab, the one being shown. The
		// screen then falls back to the first thread, whose 3 posts must load before the write
		// button is checked.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (text(tabs.getChildAt(i), R.id.thread_tab_keep_thread_id).equals("" + second))
				tabs.getChildAt(i).findViewById(R.id.thread_tab_right_button).performClick();
		waitFor(() -> adapter().getCount() == 3);
		activity.findViewById(R.id.thread_write_image).performClick();
		assertEquals(first, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("FOCUS_THREAD", -1));
	}

	@Test
	public void thumbnailBesideTextScaledByThumbnailSize() throws Exception {
		// With these two preference values the thumbnail goes into the left-hand image view rather
		// than above the text.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("thumbnail_position", "sp1").putString("thumbnail_size", "s2").commit();
		putThreadPrefs(server.post(MAY, null, null, null, null, "大きい画像", null, png(400, 300), "png"), "-----");
		open();

		View first = row(0);
		final ImageView left = (ImageView) first.findViewById(R.id.res_left_image);
		// a quarter of the screen width
		final int width = activity.getWindowManager().getDefaultDisplay().getWidth() / 4;
		waitFor(() -> shownWidth(left) == width);
		assertNull(((ImageView) first.findViewById(R.id.res_above_image)).getDrawable());
		assertEquals(View.VISIBLE, first.findViewById(R.id.res_left_image_name).getVisibility());
	}

	@Test
	public void missingThreadShowsNotFoundAndCloses() throws Exception {
		// No thread 9999 was posted, so the server answers 404.
		putThreadPrefs(9999, "無い");
		open();
		assertEquals("URL先のスレッドが見つかりません(404)", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	// ---- job 2: update

	@Test
	public void updateAppendsNewRepliesAndStoresThem() throws Exception {
		putThreadPrefs(postThread(), "題名");
		open();

		// The toast reports reply counts before and after (2 → 3), while the adapter and the
		// database count the OP too (4).
		server.post(MAY, "" + op, null, null, null, "レス3", null, null, null);
		activity.findViewById(R.id.thread_update_image).performClick();
		waitForToast("更新しました(件数:2件 → 3件)");
		ThreadAdapter adapter = adapter();
		assertEquals(4, adapter.getCount());
		assertEquals("レス2", adapter.getItem(2).getText());
		assertEquals("レス3", adapter.getItem(3).getText());
		assertEquals("3レス", text(row(4), R.id.for_last_res_sum_res));
		assertEquals(4, count("select count(*) from TemporalResData where threadId=" + op));
		assertEquals(4, count("select resCount from TemporalThreadData where threadId=" + op));

		// Menu item 1 triggers the same update. With nothing new the adapter keeps its 4 posts.
		shadowOf(activity).clickMenuItem(1); // 更新
		waitForToast("更新はありませんでした");
		assertEquals(4, adapter.getCount());

		server.post(MAY, "" + op, null, null, null, "レス4", null, null, null);
		shiftKey(KeyEvent.KEYCODE_U);
		waitForToast("更新しました(件数:3件 → 4件)");
		assertEquals("レス4", adapter.getItem(4).getText());

		// Once the thread is gone the update fails with a toast, but the 5 posts already loaded
		// stay in the list.
		server.deleteThread(MAY, op);
		activity.findViewById(R.id.thread_update_image).performClick();
		waitForToast("更新に失敗\nスレが消えている可能性があります");
		assertEquals(5, adapter.getCount());
	}

	// ---- job 3: scroll, reading position, reopening from the history

	@Test
	public void downButtonVolumeKeysAndReadingPositionKeptOnReopen() throws Exception {
		op = server.post(MAY, null, null, null, null, "スレ", null, null, null);
		// Twenty three-line replies make the list taller than the screen, so every scroll step
		// changes the first visible position.
		for (int i = 1; i <= 20; i++) server.post(MAY, "" + op, null, null, null, "レス" + i + "\n二行目\n三行目", null, null, null);
		putThreadPrefs(op, "スレ");
		// Touch mode is required because the down button acts on a press by touch.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the button is pressed by touch
		open();

		View down = activity.findViewById(R.id.thread_down_image);
		// The button and the volume keys each move by one post: 0 → 1, then volume down → 2, then
		// volume up → 1.
		down.performClick();
		idle();
		assertEquals(1, list.getFirstVisiblePosition());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, list.getFirstVisiblePosition());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, list.getFirstVisiblePosition());

		// a long press repeats while the button is held
		down.setPressed(true);
		down.performLongClick();
		// Holding for 350 ms of looper time repeats the step at least three more times, from 1 to
		// 4 or beyond.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		down.setPressed(false);
		idle();
		assertTrue(list.getFirstVisiblePosition() >= 4);

		// or goes to the bottom
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("go_to_bottom_of_thread", true).commit();
		down.performLongClick();
		idle();
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());

		list.setSelection(7);
		idle();
		// Reopening restores the saved position 7 and runs an update that finds nothing new. The
		// 22 list items are the OP, 20 replies and the footer.
		open();
		waitForToast("更新はありませんでした");
		assertEquals(21, list.getAdapter().getCount() - 1);
		assertEquals(7, list.getFirstVisiblePosition());
	}

	// ---- job 4: response menu

	@Test
	public void responseMenuOpensImageRepliesFollowsLinksAndAsksDeleteKey() throws Exception {
		// The boards are loaded first so that the link to the other thread, which is on the same
		// board, opens inside the app.
		loadBoards();
		int other = server.post(MAY, null, null, null, null, "別スレ", null, null, null);
		putThreadPrefs(postThread(), "題名");
		// This third reply puts a URL in the email field and a thread URL in the body, and both
		// reappear as menu entries for row 3.
		server.post(MAY, "" + op, null, "http://example.com/m", null, "ここ " + MAY + "res/" + other + ".htm", null, null, null);
		open();

		AlertDialog menu = tapRow(1);
		assertEquals("削除する(要削除キー)", shadowOf(menu).getItems()[2].toString());
		choose(menu, "画像を開く");
		String file = adapter().getItem(1).getImageName();
		assertEquals(file, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.image_name_for_dialog)).getText().toString());

		// Each reply choice fills RES_REPLY[0] differently: the post's text, "No." and its number,
		// or its image file name.
		String[][] replies = {{"内容", "レス1"}, {"レス番号", "No." + (op + 1)}, {"画像番号", file}};
		for (String[] r : replies) {
			choose(tapRow(1), "返信する");
			choose(ShadowAlertDialog.getLatestAlertDialog(), r[0]);
			Intent write = nextStarted();
			assertEquals(WritingResActivity.class.getName(), write.getComponent().getClassName());
			assertEquals(r[1], write.getStringArrayExtra("RES_REPLY")[0]);
			assertEquals(MAY, write.getStringExtra("ITA_URL"));
			assertEquals(op, write.getIntExtra("FOCUS_THREAD", -1));
		}

		// Posting with email "id表示" makes the server attach an ID, checked below as "ID:" followed
		// by eight hex digits.
		server.post(MAY, "" + op, null, "id表示", null, "レス4", "key", null, null);
		open();
		waitFor(() -> adapter().getCount() > 4);
		choose(tapRow(4), "返信する");
		choose(ShadowAlertDialog.getLatestAlertDialog(), "ID");
		assertEquals(adapter().getItem(4).getId(), nextStarted().getStringArrayExtra("RES_REPLY")[0]);
		assertTrue(adapter().getItem(4).getId().matches("ID:[0-9a-f]{8}"));

		choose(tapRow(1), "削除する");
		assertEquals("このレスを削除します", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		choose(tapRow(3), "[メル欄]http://example.com/m");
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/m", browser.getDataString());

		// Clearing the toast first ensures that the awaited load toast comes from the linked
		// thread, not from the earlier open.
		ShadowToast.reset();
		choose(tapRow(3), "[リンク]" + MAY + "res/" + other + ".htm");
		waitForToast("スレッドを読み込みました");
		assertEquals(other, ctx.getSharedPreferences("thread", 0).getInt("THREAD_ID", -1));
		assertEquals("別スレ", text(row(0), R.id.res_text));
	}

	// ---- job 5: thumbnail tap

	@Test
	public void thumbnailTapFollowsThumbnailAction() throws Exception {
		putThreadPrefs(postThread(), "題名");
		open();
		String src = adapter().getItem(0).getImgUrl();

		// With the default thumbnail_action, tapping the thumbnail sends its image URL to a
		// viewer.
		row(0).findViewById(R.id.res_above_image).performClick();
		assertEquals(src, nextStarted().getDataString());

		// "app" shows an in-app dialog whose save button writes the image to the default save
		// folder under its own file name.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("thumbnail_action", "app").commit();
		open();
		row(0).findViewById(R.id.res_above_image).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.image_thumbnail_save).performClick();
		waitForToast("保存しました");
		assertTrue(new File(SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH, src.substring(src.lastIndexOf('/') + 1)).length() > 0);

		// "open" asks what to do with the link, and "ブラウザで閲覧" starts a viewer on the same URL.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("thumbnail_action", "open").commit();
		open();
		row(0).findViewById(R.id.res_above_image).performClick();
		idle();
		assertEquals("画像リンク先に対する処理", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		choose(ShadowAlertDialog.getLatestAlertDialog(), "ブラウザで閲覧");
		assertEquals(src, nextStarted().getDataString());

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("thumbnail_action", "none").commit();
		open();
		// With "none" a tap does nothing. The dialogs are cleared so the dialog checked is the
		// long press's three-item menu.
		ShadowAlertDialog.reset();
		row(0).findViewById(R.id.res_above_image).performLongClick();
		idle();
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	// ---- job 6: menu

	@Test
	public void menuTogglesDeletedPostsOpensBrowserSettingsWriteAndCloses() throws Exception {
		putThreadPrefs(postThread(), "題名");
		// op + 1 is the first reply, deleted with the key it was posted with.
		deletePost(op + 1);
		open();

		View deleted = row(1);
		assertEquals("書き込みをした人によって削除されました", text(deleted, R.id.res_text));
		RoboMenu menu = new RoboMenu(activity);
		// Only one of items 7 and 8 is offered, depending on whether deleted posts are shown. The
		// choice is stored as lastViewingDeletedRes.
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(8)); // 削除された記事を消す
		shadowOf(activity).clickMenuItem(8);
		idle();
		deleted = row(1);
		// When deleted posts are hidden the row stays in the list, but its text is gone and an
		// icon is shown in its place.
		assertEquals(View.GONE, deleted.findViewById(R.id.res_text).getVisibility());
		assertEquals(View.VISIBLE, deleted.findViewById(R.id.res_deleted_icon).getVisibility());
		assertFalse(ctx.getSharedPreferences("thread", 0).getBoolean("lastViewingDeletedRes", true));
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(7)); // 削除された記事を見る
		shadowOf(activity).clickMenuItem(7);
		idle();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.res_text).getVisibility());
		assertTrue(ctx.getSharedPreferences("thread", 0).getBoolean("lastViewingDeletedRes", false));

		shadowOf(activity).clickMenuItem(9);
		assertEquals(MAY + "res/" + op + ".htm", nextStarted().getDataString());
		shadowOf(activity).clickMenuItem(5);
		assertEquals(MyPreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(4);
		assertEquals(WritingResActivity.class.getName(), nextStarted().getComponent().getClassName());
		activity.findViewById(R.id.thread_write_image).performClick();
		assertEquals(op, nextStarted().getIntExtra("FOCUS_THREAD", -1));
		shadowOf(activity).clickMenuItem(2);
		assertTrue(activity.isFinishing());
	}

	// ---- job 7: save as HTML

	@Test
	public void shiftSSavesThreadPageWithItsImages() throws Exception {
		putThreadPrefs(postThread(), "題名");
		open();
		String src = adapter().getItem(1).getImageName();
		String thumb = adapter().getItem(1).getThumbnailUrl();
		// The save folder is named after the thread number and title, with the page and a
		// "<number>_files" folder inside it.
		File dir = new File(Environment.getExternalStorageDirectory(), "MayViewerLite/SavedThread/" + op + " 題名");
		final File files = new File(dir, op + "_files");

		shiftKey(KeyEvent.KEYCODE_S);
		choose(ShadowAlertDialog.getLatestAlertDialog(), "軽量版");
		// The light version keeps only thumbnails on disk, yet the page still links to the full
		// image's name inside the files folder.
		waitForToast("スレッドの保存に成功しました");
		assertTrue(new File(files, thumb.substring(thumb.lastIndexOf('/') + 1)).length() > 0);
		assertFalse(new File(files, src).exists());
		// The page is written in Shift_JIS, so it has to be decoded with that charset for the text
		// checks.
		String html = new String(Files.readAllBytes(new File(dir, op + ".htm").toPath()), "Shift_JIS");
		assertTrue(html.contains("<a href=\"" + op + "_files/" + src + "\""));
		assertTrue(html.contains("レス2"));

		ShadowToast.reset();
		shiftKey(KeyEvent.KEYCODE_S);
		choose(ShadowAlertDialog.getLatestAlertDialog(), "完全版");
		waitForToast("スレッドの保存に成功しました");
		// The full version also downloads the full-size image into the same folder.
		assertTrue(new File(files, src).length() > 0);
	}

	// ---- job 8: a thread URL from another app

	@Test
	public void threadUrlFromAnotherAppOpensWhenItsBoardIsKnown() throws Exception {
		op = server.post(MAY, null, null, null, null, "外から", null, null, null);
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(MAY + "res/" + op + ".htm"));
		// Thread URLs resolve to ThreadActivity through its intent filter, while the board page
		// futaba.htm resolves to no activity at all.
		assertEquals(ThreadActivity.class.getName(),
				ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertNull(ctx.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(MAY + "futaba.htm")), 0));

		// a board not in ita_table goes to the browser
		start(new Intent(view).setClass(ctx, ThreadActivity.class));
		assertEquals(view.getDataString(), nextStarted().getDataString());

		// Once the boards are loaded, the same URL opens in the app and becomes the thread stored
		// in the "thread" preferences.
		loadBoards();
		start(new Intent(view).setClass(ctx, ThreadActivity.class));
		waitForToast("スレッドを読み込みました");
		assertEquals("外から", text(row(0), R.id.res_text));
		assertEquals(op, ctx.getSharedPreferences("thread", 0).getInt("THREAD_ID", -1));
	}

	// ---- job 9: images-only grid

	@Test
	public void imagesOnlyGridShowsStoredImagesAndSaves() throws Exception {
		putThreadPrefs(postThread(), "題名");
		open();
		OnlyImageViewActivity grid = Robolectric.buildActivity(OnlyImageViewActivity.class,
				new Intent(ctx, OnlyImageViewActivity.class).putExtra("THREAD_ID", op)).setup().get();
		final GridView gv = (GridView) grid.findViewById(R.id.only_image_main_gridview);
		waitFor(() -> gv.getAdapter() != null);
		// Only the OP and the first reply carry images, so the grid has 2 cells. It opens with 3
		// columns, and spinner index 0 switches it to 1.
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(3, gv.getNumColumns());
		Spinner columns = (Spinner) grid.findViewById(R.id.only_image_select_column_spinner);
		assertEquals(5, columns.getAdapter().getCount());
		columns.setSelection(0);
		idle();
		assertEquals(1, gv.getNumColumns());

		String src = ((ResData) gv.getAdapter().getItem(1)).getImgUrl();
		// Clicking with a null view is enough, since the grid opens its menu from the position
		// alone.
		gv.performItemClick(null, 1, 1);
		idle();
		choose(ShadowAlertDialog.getLatestAlertDialog(), "ブラウザで閲覧");
		assertEquals(src, nextStarted().getDataString());
		gv.performItemClick(null, 1, 1);
		idle();
		choose(ShadowAlertDialog.getLatestAlertDialog(), "SDカードに保存");
		waitForToast("保存しました");
		assertTrue(new File(SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH, src.substring(src.lastIndexOf('/') + 1)).length() > 0);
	}

	// ---- job 10: expiry highlight

	@Test
	public void expiryWithinHalfAnHourShowsRedAndBold() throws Exception {
		putThreadPrefs(postThread(), "題名");
		TimeZone zone = TimeZone.getDefault();
		// The server writes its expiry (6 hours on) in Japan time; 15 hours behind it, the device's
		// own clock reads the same HH:MM now.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-09:00"));
		try {
			open();
			TextView expiry = (TextView) row(0).findViewById(R.id.delete_time);
			assertEquals(Color.RED, expiry.getCurrentTextColor());
			assertEquals(Typeface.DEFAULT_BOLD, expiry.getTypeface());
		} finally {
			// Restored in finally so that later tests run with the JVM's own default zone even if
			// an assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
