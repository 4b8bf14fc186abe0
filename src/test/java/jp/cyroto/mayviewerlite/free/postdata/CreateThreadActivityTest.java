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
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

/** スレ立て (カタログの「スレを立てる」と同じ起動) をスタンドインサーバに対して */
@RunWith(RobolectricTestRunner.class)
public class CreateThreadActivityTest {

	@Before
	public void setUp() {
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

	/** フォーム確認が終わり (進捗ダイアログが閉じ)、cookie を読み終えるまで待つ */
	static CreateThreadActivity openChecked() throws Exception {
		CreateThreadActivity a = open(ITA);
		final ProgressDialog check = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !check.isShowing();
			}
		});
		waitUntil(shown(a, R.id.create_finish_read_cookie));
		return a;
	}


	@Test
	public void threadIsCreatedAndItsNumberKeptForTheCatalog() throws Exception {
		CreateThreadActivity a = openChecked();
		assertEquals("二次裏(may)", a.getTitle().toString());
		for (int id : new int[] { R.id.create_name, R.id.create_email, R.id.create_title, R.id.create_comment })
			assertTrue(a.findViewById(id).isEnabled());
		set(a, R.id.create_title, "新スレ");
		set(a, R.id.create_comment, "スレ立て本文");
		a.findViewById(R.id.create_thread_button).performClick();
		waitUntil(finishing(a));
		assertEquals("スレ立てに成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
		assertTrue(pref.getBoolean("sucess_create_thread", false));
		assertEquals("スレッド\n1000\nに切り替えます\n", pref.getString("creat_thread_info", null));
		assertTrue(get(ITA + "res/1000.htm").contains("<b>新スレ</b>"));
		assertTrue(get(ITA + "futaba.php?mode=cat").contains("<a href='res/1000.htm'"));
	}

	@Test
	public void refusedThreadShowsServersReasonAndFormStays() throws Exception {
		CreateThreadActivity a = openChecked();
		set(a, R.id.create_comment, "\n\n");
		a.findViewById(R.id.create_thread_button).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("スレ立てに失敗しました\n何か書いて下さい\n", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("sucess_create_thread", true));
	}

	@Test
	public void unreadableFormPageClosesTheScreen() throws Exception {
		CreateThreadActivity a = open("http://may.2chan.net/zz/");
		waitUntil(finishing(a));
		assertEquals("フォームが確認できませんでした\nもう一度試してみてください", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyWithTextAsksUntilTurnedOff() throws Exception {
		WritingFormTest.checkBackKeyConfirmation(openChecked(), openChecked(), R.id.create_comment);
	}
}
