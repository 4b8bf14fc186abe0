/*
 * Exercises thread creation against the local BoardServer. Each test resets the server together
 * with the shared PostThreadOrResUtil.KEEP_COOKIE, so no post or cookie carries over between
 * tests. The helpers build CreateThreadActivity with the extras the catalog passes. They then wait
 * first for the form-check progress dialog to close and then for the cookie-read-finished view to
 * appear, and the tests type and post only after that. The main case goes from the catalog menu
 * through posting to the catalog's handling of the result, checking both the served page and the
 * refreshed grid.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.CatalogActivity;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;

/** スレ立て (カタログの「スレを立てる」と同じ起動) をスタンドインサーバに対して */
@RunWith(RobolectricTestRunner.class)
public class CreateThreadActivityTest {

	@Before
	public void setUp() {
		// reset() drops posts left by earlier tests; nulling KEEP_COOKIE makes each form read its
		// cookie from the board again.
		BoardServer.start().reset();
		PostThreadOrResUtil.KEEP_COOKIE = null;
	}

	static CreateThreadActivity open(String ita) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CreateThreadActivity.class);
		i.putExtra("ITA_URL", ita);
		i.putExtra("ITA_NAME", "二次裏(may)");
		i.putExtra("DEFAULT_EMAIL", "");
		i.putExtra("DEFAULT_PASSWORD", "key1");
		return Robolectric.buildActivity(CreateThreadActivity.class, i).setup().get();
	}

	static CreateThreadActivity openChecked() throws Exception {
		return waitChecked(open(ITA));
	}

	/** フォーム確認が終わり (進捗ダイアログが閉じ)、cookie を読み終えるまで待つ */
	static CreateThreadActivity waitChecked(CreateThreadActivity a) throws Exception {
		// The check dialog is taken right after setup, while it is still the latest dialog; any
		// later dialog would replace it in getLatestDialog.
		final ProgressDialog check = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !check.isShowing();
			}
		});
		// Each waitUntil polls at most 200 times, 50 ms apart, so both waits fail after about ten
		// seconds each if the view never shows.
		waitUntil(shown(a, R.id.create_finish_read_cookie));
		return a;
	}

	static GridView grid(Activity c) {
		return (GridView) c.findViewById(R.id.catalog_catalog_gridview);
	}

	/** カタログの menu title を選ぶ */
	static void menu(Activity a, String title) {
		// A fresh RoboMenu is filled through onPrepareOptionsMenu, so only items added there are
		// searched. Every item with a matching title is selected, and nothing happens if none
		// matches.
		Menu m = new RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		for (int k = 0; k < m.size(); k++)
			if (m.getItem(k).getTitle().toString().equals(title)) a.onOptionsItemSelected(m.getItem(k));
	}

	@Test
	public void threadCreatedFromTheCatalogIsOpenedAndListed() throws Exception {
		final CatalogActivity c = Robolectric.buildActivity(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CatalogActivity.class).putExtra("READ_URL", ITA).putExtra("ITA_NAME", "二次裏(may)")).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid(c).getAdapter() != null;
			}
		});
		// After reset the board has no threads, so the grid starts empty and the later count of 1
		// can only come from the new post.
		assertEquals(0, grid(c).getAdapter().getCount());
		menu(c, "スレを立てる");
		// The catalog starts the form for a result, so the intent is taken from the for-result
		// queue and later handed back with receiveResult.
		Intent create = shadowOf(c).getNextStartedActivityForResult().intent;
		CreateThreadActivity a = waitChecked(Robolectric.buildActivity(CreateThreadActivity.class, create).setup().get());
		assertEquals("二次裏(may)", a.getTitle().toString());
		// All four input fields must be enabled once the form check has finished.
		for (int id : new int[] { R.id.create_name, R.id.create_email, R.id.create_title, R.id.create_comment })
			assertTrue(a.findViewById(id).isEnabled());
		set(a, R.id.create_title, "新スレ");
		set(a, R.id.create_comment, "スレ立て本文");
		WritingResActivityTest.pickFromGallery(a, R.id.create_get_img, R.id.create_image_path);
		a.findViewById(R.id.create_thread_button).performClick();
		waitUntil(finishing(a));
		assertEquals("スレ立てに成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The new thread's page is fetched from the server and must show the typed title in bold.
		assertTrue(get(ITA + "res/1000.htm").contains("<b>新スレ</b>"));

		// サーバの答え「スレッド<b>1000</b>に切り替えます」から番号を取り出して開く
		shadowOf(c).receiveResult(create, Activity.RESULT_OK, null);
		// The catalog reacts to RESULT_OK by starting ThreadActivity. Its CREATED_THREAD_URL is
		// the board URL plus res/1000.htm, where 1000 is the number the reset server gave the new
		// thread.
		Intent open = shadowOf(c).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ITA + "res/1000.htm", open.getStringExtra("CREATED_THREAD_URL"));
		// Selecting 更新 reloads the catalog; the wait ends only when the grid holds exactly one
		// thread.
		menu(c, "更新");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid(c).getAdapter().getCount() == 1;
			}
		});
		assertEquals(1000, ((ThreadData) grid(c).getAdapter().getItem(0)).getThreadId());
	}

	@Test
	public void refusedThreadShowsServersReasonAndFormStays() throws Exception {
		CreateThreadActivity a = openChecked();
		set(a, R.id.create_comment, "\n\n");
		// A comment of only line breaks is sent and refused by the server. The toast then joins
		// the app's failure text with the server's reason, and the form stays open.
		a.findViewById(R.id.create_thread_button).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("スレ立てに失敗しました\n何か書いて下さい\n", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// The default of true makes this pass only if the activity actually stored false under
		// sucess_create_thread.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("sucess_create_thread", true));
	}

	@Test
	public void unreadableFormPageClosesTheScreen() throws Exception {
		// A board URL whose form page cannot be read makes the activity show a toast and finish on
		// its own.
		CreateThreadActivity a = open("http://may.2chan.net/zz/");
		waitUntil(finishing(a));
		assertEquals("フォームが確認できませんでした\nもう一度試してみてください", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyWithTextAsksUntilTurnedOff() throws Exception {
		// Two separate forms are needed: the first one is finished by the confirmation dialog, and
		// the second checks that the ticked checkbox turned the dialog off.
		WritingFormTest.checkBackKeyConfirmation(openChecked(), openChecked(), R.id.create_comment);
	}
}
