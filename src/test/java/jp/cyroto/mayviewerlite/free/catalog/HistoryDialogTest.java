/*
 * Robolectric tests of the catalog's history dialog, which reads TemporalThreadData ten rows at a
 * time on a background thread and shows them newest first, with a loading footer while more
 * remain. openHistory writes rows through the activity's own database, opens the dialog and waits
 * for the first page. The tests then page through the rest, tap rows, toggle stars and run the
 * delete menu, checking both the list and the table.
 */
package jp.cyroto.mayviewerlite.free.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.history.HistoryValueKeeper;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;

/** 履歴ダイアログ: 10件ずつの読み込み、サムネイル、星、スレを開く、4つの削除 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDialogTest {

	/**
	 * Polls up to 200 times, 50 ms apart, running main-looper tasks between polls (about 10
	 * seconds in all); the final assert fails the test if the condition never held.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int k = 0; k < 200 && !c.call(); k++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.call());
	}

	/**
	 * Waits about half a second while draining the main looper, for background work whose end
	 * gives no condition to poll.
	 */
	static void settle() throws Exception {
		for (int k = 0; k < 10; k++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private CatalogActivity catalog;
	private ListView lv;

	/** threadId 100+n, n が大きいほど新しい。favs に入る n はお気に入り */
	private void openHistory(int rows, int... favs) throws Exception {
		// 音量キーのテストが抜けたタッチモードに戻す(フッターが選ばれたままだと全件読んでしまう)
		new Instrumentation().setInTouchMode(true);
		// 履歴の読み込みは別スレッドで静的な状態(最後の日時)を共有するので、前の読み込みが終わるのを待つ
		settle();
		Intent i = new Intent().putExtra("ITA_NAME", "二次元裏").putExtra("READ_URL", "http://may.2chan.net/b/");
		catalog = Robolectric.buildActivity(CatalogActivity.class, i).setup().get();
		// Row n gets threadId 100+n, reply count n, title tn and minute field n in its time, so a
		// larger n is newer.
		for (int n = 1; n <= rows; n++) {
			ContentValues cv = new ContentValues();
			cv.put("threadId", 100 + n);
			cv.put("deleteTime", "");
			cv.put("resCount", n);
			cv.put("title", "t" + n);
			cv.put("ita_URL", "http://dat.2chan.net/b/");
			cv.put("all_URL", "http://dat.2chan.net/b/res/" + (100 + n) + ".htm");
			cv.put("ita_name", "二次元裏dat");
			cv.put("date", String.format("2026-12-01 10:%02d:00", n));
			// Rows listed in favs get fav 1; the others leave the column unset.
			for (int f : favs) if (f == n) cv.put("fav", 1);
			catalog.db.insert("TemporalThreadData", null, cv);
		}
		catalog.findViewById(R.id.catalog_history).performClick();
		lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.history_threads);
		// 最初の10件を読み終えてから画面を回す
		for (int k = 0; k < 100 && HistoryValueKeeper.getLastDateStr() == null; k++) Thread.sleep(20);
		waitFor(() -> rowCount() > 0);
		settle();
	}

	private int rowCount() {
		// Leaves out the footer so only thread rows are counted.
		return lv.getCount() - lv.getFooterViewsCount();
	}

	private View row(int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	/**
	 * Lists the n of every stored row in ascending order, separated by spaces, for example "2 3 4
	 * 5".
	 */
	private String ids() {
		Cursor c = catalog.db.rawQuery("select threadId from TemporalThreadData order by threadId", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getInt(0) - 100).append(' ');
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void listsTenAtATimeAndOpensTappedThread() throws Exception {
		// Only thread 125 gets a saved thumbnail, so row 0 shows it and row 1 keeps the loading
		// image.
		File dir = new File(Environment.getExternalStorageDirectory(), "MayViewerLite/ForHistory");
		dir.mkdirs();
		FileOutputStream os = new FileOutputStream(new File(dir, "125.jpg"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		openHistory(25);

		// With 25 rows the first page is a multiple of ten and the footer is still present.
		assertEquals(0, rowCount() % 10);
		assertEquals(1, lv.getFooterViewsCount());
		ImageView thumb = (ImageView) row(0).findViewById(R.id.history_thumbnail_image);
		assertNotEquals(R.drawable.loading_catalog, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		ImageView none = (ImageView) row(1).findViewById(R.id.history_thumbnail_image);
		assertEquals(R.drawable.loading_catalog, shadowOf(none.getDrawable()).getCreatedFromResId());

		// 続きを読んでいる間にスクロール通知が重なっても、同じ続きは一度だけ読む
		for (int k = 0; k < 2; k++) shadowOf(lv).getOnScrollListener().onScroll(lv, 0, lv.getCount(), lv.getCount());
		// フッターが見えると次を読む
		for (int k = 0; k < 5 && lv.getFooterViewsCount() > 0; k++) {
			lv.setSelection(lv.getCount() - 1);
			settle();
		}
		// Once paging is done, all 25 rows are shown and the footer is removed.
		assertEquals(25, rowCount());
		assertEquals(0, lv.getFooterViewsCount());

		// Position 3, counting from the newest, is thread 122; its board data goes to
		// ThreadActivity through the thread preferences.
		lv.performItemClick(row(3), 3, 3);
		Intent started = shadowOf(catalog).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), started.getComponent().getClassName());
		android.content.SharedPreferences p = catalog.getSharedPreferences("thread", 0);
		assertEquals(122, p.getInt("THREAD_ID", -1));
		assertEquals("http://dat.2chan.net/b/res/122.htm", p.getString("THREAD_URL", null));
		assertEquals("http://dat.2chan.net/b/", p.getString("ITA_URL", null));
		assertEquals("二次元裏dat", p.getString("ITA_NAME", null));
	}

	@Test
	public void starTogglesFavAndFooterTapDoesNothing() throws Exception {
		openHistory(25);
		View r = row(0);
		ImageView star = (ImageView) r.findViewById(R.id.history_row_star_imageview);
		// The star writes fav to the database at once and swaps its icon; a second tap undoes
		// both.
		star.performClick();
		assertEquals("125", favIds());
		assertEquals(R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals("", favIds());
		assertEquals(R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());

		// 「読み込み中」のフッターを押しても落ちない
		int footer = lv.getCount() - 1;
		assertEquals(1, lv.getFooterViewsCount());
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
		assertNull(shadowOf(catalog).getNextStartedActivity());
	}

	private String favIds() {
		Cursor c = catalog.db.rawQuery("select threadId from TemporalThreadData where fav = 1", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getInt(0));
		c.close();
		return sb.toString();
	}

	/**
	 * Settles first so an earlier reload can finish, then opens the delete menu and picks item
	 * which: 0 deletes checked rows, 1 unchecked rows, 2 non-favourites and 3 everything.
	 */
	private void deleteChoice(int which) throws Exception {
		settle();
		lv.getRootView().findViewById(R.id.history_all_delete).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/**
	 * Ticks the checkbox of each shown row titled tn.
	 */
	private void check(int... ns) {
		for (int n : ns) {
			for (int pos = 0; pos < rowCount(); pos++) {
				View v = row(pos);
				if (((android.widget.TextView) v.findViewById(R.id.history_row_title)).getText().equals("t" + n)) {
					v.findViewById(R.id.history_row_checkbox).performClick();
				}
			}
		}
	}

	@Test
	public void fourDeleteChoices() throws Exception {
		// Five rows, with 4 and 5 as favourites.
		openHistory(5, 4, 5);
		final Dialog history = ShadowDialog.getLatestDialog();

		// チェックされたもの
		check(1);
		deleteChoice(0);
		waitFor(() -> ids().equals("2 3 4 5") && rowCount() == 4);

		// チェックされていないもの: お気に入り(4)が含まれるので確認が出る
		check(2, 5);
		// With 2 and 5 checked, deleting the unchecked rows removes 3 and 4, leaving "2 5".
		deleteChoice(1);
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warn.isShowing());
		warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ids().equals("2 5") && rowCount() == 2);

		// お気に入り以外
		deleteChoice(2);
		// Non-favourite deletion removes 2 and keeps favourite 5.
		waitFor(() -> ids().equals("5") && rowCount() == 1);

		// すべて: 確認のあと空になりダイアログが閉じる
		deleteChoice(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ids().isEmpty() && !history.isShowing());
		// With the history empty, the go-to-thread control is disabled.
		assertFalse(catalog.findViewById(R.id.catalog_goto_thread).isEnabled());
	}
}
