/*
 * Tests posting and deleting from the thread screen against the local BoardServer. setUp resets
 * the server and both KEEP_COOKIE fields, then posts an opening post and one reply carrying
 * deletion key key1. It also stores sage and key1 as the default e-mail and password, so forms
 * opened from the thread come pre-filled. openThread writes the thread details into the "thread"
 * preferences before building ThreadActivity, then waits until the list adapter holds the expected
 * number of posts. The reply, quote and delete tests all start from there and follow the started
 * intents and dialogs through Robolectric shadows.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.ITA;
import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.finishing;
import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.get;
import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.set;
import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.shown;
import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;
import jp.cyroto.mayviewerlite.free.thread.ResData;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.thread.ThreadAdapter;

/** スレ画面からの書きこみとレス削除 */
@RunWith(RobolectricTestRunner.class)
public class ThreadPostingTest {
	/**
	 * Numbers the server returned in setUp: the opening post, and the reply that the delete test
	 * removes.
	 */
	int thread, res;

	@Before
	public void setUp() {
		BoardServer server = BoardServer.start();
		server.reset();
		PostThreadOrResUtil.KEEP_COOKIE = null;
		DeleteResUtil.KEEP_COOKIE = null;
		// A null parent starts a new thread; its number becomes part of the thread page URL
		// res/<thread>.htm.
		thread = server.post(ITA, null, null, null, null, "スレ本文", null, null, null);
		// The reply carries deletion key key1, the same value as the default password stored
		// below, so the delete dialog's prefilled key matches it.
		res = server.post(ITA, "" + thread, null, null, null, "消すレス", "key1", null, null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("default_email_text", "sage").putString("default_password", "key1").commit();
	}

	/** カタログと同じく "thread" 設定にスレを書いて開き、count 件のレスが出るまで待つ */
	ThreadActivity openThread(int count) throws Exception {
		// ThreadActivity is built with an empty intent, so the thread to show comes only from
		// these preferences; commit() writes them before the activity is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("thread", 0).edit()
				.putString("THREAD_TITLE", "スレ").putString("THREAD_URL", ITA + "res/" + thread + ".htm")
				.putString("ITA_NAME", "二次裏(may)").putString("ITA_URL", ITA).putString("RES_NUM", "1")
				.putInt("THREAD_ID", thread).putString("THUMB_URL", null).commit();
		ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)).setup().get();
		waitForCount(t, count);
		return t;
	}

	static void waitForCount(final ThreadActivity t, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Null is checked first because the list has no adapter until the first load has
				// finished.
				return adapter(t) != null && adapter(t).getCount() == count;
			}
		});
	}

	static ThreadAdapter adapter(ThreadActivity t) {
		ListView lv = (ListView) t.findViewById(R.id.thread_list);
		// The list's adapter is a HeaderViewListAdapter, so the ThreadAdapter with the posts is
		// unwrapped from it; null is passed through while nothing is loaded.
		return lv.getAdapter() == null ? null : (ThreadAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void replyFromThreadMenuIsPostedAndTheThreadUpdates() throws Exception {
		ThreadActivity t = openThread(2);
		Menu menu = new RoboMenu(t);
		t.onPrepareOptionsMenu(menu);
		assertEquals("書きこむ", menu.getItem(0).getTitle().toString());
		t.onOptionsItemSelected(menu.getItem(0));
		// The thread screen starts the form for a result; this same intent is handed back at the
		// end to make the thread reload.
		ShadowActivity.IntentForResult write = shadowOf(t).getNextStartedActivityForResult();
		WritingResActivity a = Robolectric.buildActivity(WritingResActivity.class, write.intent).setup().get();
		// Typing and posting wait until the form has finished reading its cookie, and the reading
		// indicator must then be hidden.
		waitUntil(shown(a, R.id.write_finish_read_cookie));
		assertEquals(View.GONE, a.findViewById(R.id.write_reading_cookie).getVisibility());

		a.findViewById(R.id.get_img).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File img = new File(a.getCacheDir(), "pic.gif");
		FileOutputStream os = new FileOutputStream(img);
		os.write(Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0));
		os.close();
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		assertEquals(img.getPath(), ((TextView) a.findViewById(R.id.write_image_path)).getText().toString());
		assertTrue(a.findViewById(R.id.write_image_path).isEnabled());
		WritingResActivityTest.pickFromGallery(a, R.id.get_img, R.id.write_image_path);

		set(a, R.id.write_name, "としお");
		set(a, R.id.write_title, "件名");
		set(a, R.id.write_comment, "一行目\n二行目");
		// The counter is line breaks plus one: one line break gives 2行.
		assertEquals("2行", ((TextView) a.findViewById(R.id.write_row_num)).getText().toString());
		a.findViewById(R.id.write_button).performClick();
		waitUntil(finishing(a));
		// The success toast shows the app's text followed by the server's own message.
		assertEquals("書き込みに成功\n書きこみました。画面を切り替えます\n", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String page = get(ITA + "res/" + thread + ".htm");
		assertTrue(page.contains("<b>件名</b>"));
		// The page must show the name linked to mailto:sage. The e-mail was never typed, so this
		// proves the default stored in setUp was prefilled and sent.
		assertTrue(page.contains("<a href=\"mailto:sage\">としお</a>"));
		assertTrue(page.contains(".gif\" target=\"_blank\"><img"));

		shadowOf(t).receiveResult(write.intent, Activity.RESULT_OK, null);
		// Handing RESULT_OK back makes the thread reload; the new post is the third item, with its
		// line break kept.
		waitForCount(t, 3);
		assertEquals("一行目\n二行目", adapter(t).getItem(2).getText());
	}

	@Test
	public void quoteFromResponseMenuFillsTheForm() throws Exception {
		// A two-line reply is added before opening, so it becomes list position 2 of three posts.
		BoardServer.start().post(ITA, "" + thread, null, null, null, "一\n二", null, null, null);
		ThreadActivity t = openThread(3);
		((ListView) t.findViewById(R.id.thread_list)).performItemClick(null, 2, 0);
		// Clicking a post opens its action menu as an AlertDialog, whose first entry is 返信する.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("返信する", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// 返信する opens a further list dialog; its first item starts the form filled with the quote.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// This form is started without a result request, so its intent comes from
		// getNextStartedActivity.
		WritingResActivity a = Robolectric.buildActivity(WritingResActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
		assertEquals(">一\n>二\n", ((TextView) a.findViewById(R.id.write_comment)).getText().toString());
		// Each quoted line gets a > prefix and a trailing line break. The two line breaks then
		// count as 3行, line breaks plus one.
		assertEquals("3行", ((TextView) a.findViewById(R.id.write_row_num)).getText().toString());
		assertEquals("sage", ((TextView) a.findViewById(R.id.write_email)).getText().toString());
		assertEquals("key1", ((TextView) a.findViewById(R.id.write_password)).getText().toString());
		// Unlike the form opened from the menu above, this form has the image path disabled, and
		// the over-15 warning starts hidden.
		assertFalse(a.findViewById(R.id.write_image_path).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.write_over_15).getVisibility());
	}

	/** レスの処理メニューから「削除する(要削除キー)」を選び、キーを入れて「はい」 */
	static void delete(ThreadActivity t, int pos, String key) throws Exception {
		((ListView) t.findViewById(R.id.thread_list)).performItemClick(null, pos, 0);
		// The action menu of the clicked post is the newest alert dialog at this point.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Delete is the last item in the post's action menu.
		shadowOf(menu).clickOnItem(menu.getListView().getCount() - 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation dialog's custom view is the key EditText, prefilled with the default
		// password key1.
		EditText edt = (EditText) shadowOf(ask).getView();
		assertEquals("key1", edt.getText().toString());
		edt.setText(key);
		// Toasts are cleared so the waits below only see the result of this delete.
		ShadowToast.reset();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs everything already queued on the UI thread. The toast is
		// still null afterwards because the delete result arrives later from another thread.
		shadowOf(Looper.getMainLooper()).idle();
		// 削除の通信は画面のスレッドの外で行い、結果はあとから出る
		assertNull(ShadowToast.getTextOfLatestToast());
		// Polls and idles the looper until the delete result is posted as a toast.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void ownPostIsDeletedOnlyWithTheRightKeyAndKeptMarked() throws Exception {
		ThreadActivity t = openThread(2);
		// A wrong key must leave the post unmarked in the adapter and still present on the server
		// page.
		delete(t, 1, "wrong");
		assertEquals("削除に失敗しました\nもう一度試してください", ShadowToast.getTextOfLatestToast());
		assertFalse(adapter(t).getItem(1).isDeleted());
		assertTrue(get(ITA + "res/" + thread + ".htm").contains("消すレス"));

		delete(t, 1, "key1");
		assertEquals("削除に成功しました", ShadowToast.getTextOfLatestToast());
		ResData rd = adapter(t).getItem(1);
		assertTrue(rd.isDeleted());
		assertEquals("書き込みをした人によって削除されました", rd.getText());
		ListView lv = (ListView) t.findViewById(R.id.thread_list);
		// getChildAt counts only visible rows, so list position 1 is shifted by the first visible
		// position to reach the row view.
		TextView shown = (TextView) lv.getChildAt(1 - lv.getFirstVisiblePosition()).findViewById(R.id.res_text);
		assertEquals("書き込みをした人によって削除されました", shown.getText().toString());
		assertFalse(get(ITA + "res/" + thread + ".htm").contains("消すレス"));

		// 履歴から開き直した時に使う行が、削除済みとして残る
		Cursor c = new DatabaseHelper(t, VersionCodeGetter.getVersionCode(t)).getReadableDatabase()
				.rawQuery("select comment, deleted from TemporalResData where resId = ?", new String[] { "" + res });
		// The TemporalResData row for the deleted reply must exist, holding the deletion text as
		// comment and 1 in deleted.
		assertTrue(c.moveToFirst());
		assertEquals("書き込みをした人によって削除されました", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}
}
