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
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.MyPreferenceActivity;
import jp.cyroto.mayviewerlite.free.postdata.CreateThreadActivity;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;

/** カタログ画面の各機能 */
@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

	static final String MAY = "http://may.2chan.net/b/";
	static final String DAT = "http://dat.2chan.net/b/";

	/** スタート画面と同じく板名とURLを渡して開く */
	static CatalogActivity open(String name, String url) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class)
				.putExtra("READ_URL", url).putExtra("ITA_NAME", name);
		return Robolectric.buildActivity(CatalogActivity.class, i).setup().get();
	}

	static void shift(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
	}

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
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void createThreadOpensTheNewThreadOnResult() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("default_email_text", "sage").commit();
		CatalogActivity a = open("二次裏(may)", MAY);
		shift(a, KeyEvent.KEYCODE_C);
		Intent create = started(a, CreateThreadActivity.class);
		assertEquals(MAY, create.getStringExtra("ITA_URL"));
		assertEquals("二次裏(may)", create.getStringExtra("ITA_NAME"));
		assertEquals("sage", create.getStringExtra("DEFAULT_EMAIL"));
		menu(a, "スレを立てる");
		create = started(a, CreateThreadActivity.class);

		// 投稿画面が残す本文から新しいスレ番号を取り出して開く
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
		pref.edit().putString("creat_thread_info", "スレッド\n1234\nに切り替えます\n").commit();
		shadowOf(a).receiveResult(create, Activity.RESULT_OK, null);
		Intent thread = started(a, ThreadActivity.class);
		assertEquals(MAY + "res/1234.htm", thread.getStringExtra("CREATED_THREAD_URL"));
		assertNull(pref.getString("creat_thread_info", null));
	}

	@Test
	public void browserAndSettings() {
		CatalogActivity a = open("二次裏(may)", MAY);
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
	public void favoriteSlotsStoreAndRemoveTheBoard() {
		CatalogActivity a = open("二次裏(may)", MAY);
		a.findViewById(R.id.catalog_fav_ita).performClick();
		AlertDialog fav = ShadowAlertDialog.getLatestAlertDialog();
		ImageButton slot = (ImageButton) fav.findViewById(R.id.ita_fav1);
		assertNull(slot.getDrawable());

		slot.performClick();
		yes();
		SharedPreferences p = a.getSharedPreferences("FavoriteAction", 0);
		assertTrue(p.getBoolean("set_fav1", false));
		assertEquals("二次裏(may)", p.getString("ita_fav1", null));
		assertEquals(MAY, p.getString("ita_url1", null));
		assertEquals(R.drawable.ic_ita_may, shadowOf(slot.getDrawable()).getCreatedFromResId());

		slot.performLongClick();
		yes();
		assertFalse(p.getBoolean("set_fav1", true));
		assertNull(slot.getDrawable());
	}

	@Test
	public void shortcutsAndMenusOpenTheirDialogs() {
		CatalogActivity a = open("二次裏(may)", MAY);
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
			Dialog before = ShadowDialog.getLatestDialog();
			if (w[0] != null) shift(a, (Integer) w[0]);
			else menu(a, (String) w[1]);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d != before && d.isShowing());
			assertNotNull(d.findViewById((Integer) w[2]));
			d.dismiss();
		}
	}
}
