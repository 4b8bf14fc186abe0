/*
 * Opens the settings screen the way a user does, from the first item of the board-selection
 * screen's options menu. Each preference is driven by finding its row in the root adapter and
 * clicking it. Tests then check the effect outside the screen: shared preferences, folders on
 * external storage, the TemporalThreadData table, or what the main screen does when the settings
 * result comes back. The main activity and the intent that started settings are kept in fields so
 * a result can be handed back to that same activity.
 */
package jp.cyroto.mayviewerlite.free.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.cyroto.mayviewerlite.free.main.preference.SettingOfFolderForSavingImageUtil;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;

@RunWith(RobolectricTestRunner.class)
public class MyPreferenceActivityTest {

	private MayViewerLite main;
	private Intent settingsIntent;

	/** 板選択画面のメニュー「設定」から設定画面を開く */
	private MyPreferenceActivity openSettings() {
		main = Robolectric.setupActivity(MayViewerLite.class);
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertEquals("設定", menu.getItem(0).getTitle().toString());
		main.onOptionsItemSelected(menu.getItem(0));
		settingsIntent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MyPreferenceActivity.class, settingsIntent).setup().get();
	}

	/** 設定画面の一覧で key の項目を押す */
	private static void click(MyPreferenceActivity a, String key) {
		PreferenceScreen ps = a.getPreferenceScreen();
		ListAdapter adapter = ps.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == a.findPreference(key)) {
				ps.onItemClick(null, null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * Picks an item of the latest alert dialog by its label, so tests don't depend on item
	 * positions. The label must be one of the dialog's items.
	 */
	private static void clickItem(String label) {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changedOrientationIsAppliedOnReturnToStartScreen() {
		MyPreferenceActivity a = openSettings();
		click(a, "tate_yoko");
		clickItem("横");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("yoko", sp.getString("tate_yoko", null));
		// The orientation is applied when the main screen receives the settings result, even a
		// RESULT_CANCELED one.
		a.finish();
		shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

		// Shift+P でも開く
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_P));
		assertEquals(MyPreferenceActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Polls up to 100 times at 100 ms until the folder is gone and the box is unchecked. It never
	 * fails by itself; the asserts that follow do.
	 */
	private static void waitFor(File dir, CheckBoxPreference cbp) throws InterruptedException {
		for (int i = 0; i < 100 && (dir.exists() || cbp.isChecked()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cacheCheckboxesDeleteTheirFolders() throws Exception {
		MyPreferenceActivity a = openSettings();
		String base = Environment.getExternalStorageDirectory().getPath() + "/MayViewerLite/";
		File catalog = new File(base + "Catalog/");
		File history = new File(base + "ForHistory/");
		new File(catalog, "sub").mkdirs();
		new File(catalog, "1s.jpg").createNewFile();
		history.mkdirs();
		new File(history, "2s.jpg").createNewFile();

		// Ticking the box deletes the whole Catalog folder, including its subfolder and file, and
		// then unchecks the box; ForHistory is left as it was.
		click(a, "delete_cash_image");
		CheckBoxPreference cbp = (CheckBoxPreference) a.findPreference("delete_cash_image");
		waitFor(catalog, cbp);
		assertFalse(catalog.exists());
		assertFalse(cbp.isChecked());
		assertTrue(new File(history, "2s.jpg").exists());

		click(a, "delete_history_cash_image");
		CheckBoxPreference cbpH = (CheckBoxPreference) a.findPreference("delete_history_cash_image");
		waitFor(history, cbpH);
		assertFalse(history.exists());
		assertFalse(cbpH.isChecked());
	}

	@Test
	public void folderSettingStoresPathAndShowsItAsSummary() {
		// root is the default save path with MayViewerLite/SaveImg/ removed: a default of
		// X/MayViewerLite/SaveImg/ gives X/.
		String root = SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH.replace("MayViewerLite/SaveImg/", "");
		MyPreferenceActivity a = openSettings();
		PreferenceScreen ps = (PreferenceScreen) a.findPreference("setting_of_folder_for_saving_image");
		assertEquals("現在の保存先:" + SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH, ps.getSummary().toString());

		click(a, "setting_of_folder_for_saving_image");
		// A preset item stores root plus that folder and updates the summary at once.
		clickItem("/download/");
		assertEquals(root + "download/", PreferenceManager.getDefaultSharedPreferences(a)
				.getString(SettingOfFolderForSavingImageUtil.PREF_NAME, null));
		assertEquals("現在の保存先:" + root + "download/", ps.getSummary().toString());
	}

	@Test
	public void freeFolderSelectionWalksDownAndBack() {
		String root = SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH.replace("MayViewerLite/SaveImg/", "");
		// Gives the folder browser two levels to walk under root.
		new File(root + "b/c").mkdirs();
		new File(root + "a").mkdirs();
		MyPreferenceActivity a = openSettings();
		click(a, "setting_of_folder_for_saving_image");
		clickItem("これ以外");
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(root, d.getTitle().toString());
		List<CharSequence> items = Arrays.asList(d.getItems());
		assertEquals("このフォルダを保存先にする", items.get(0));
		// Index 0 is the save-here action, and folders come after index 1 with a/ listed before
		// b/.
		assertTrue(items.indexOf("a/") > 1 && items.indexOf("a/") < items.indexOf("b/"));

		// 一番上では戻れない
		clickItem("←一つ前に戻る");
		assertEquals("これ以上戻れません", ShadowToast.getTextOfLatestToast());
		assertEquals(root, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The dialog title follows the current path. Going back from b/c/ gives b/, and saving
		// there stores that path with its trailing slash.
		clickItem("b/");
		clickItem("c/");
		assertEquals(root + "b/c/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickItem("←一つ前に戻る");
		assertEquals(root + "b/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickItem("このフォルダを保存先にする");
		assertEquals(root + "b/", PreferenceManager.getDefaultSharedPreferences(a)
				.getString(SettingOfFolderForSavingImageUtil.PREF_NAME, null));
		assertEquals("現在の保存先:" + root + "b/",
				a.findPreference("setting_of_folder_for_saving_image").getSummary().toString());
	}

	/**
	 * Counts TemporalThreadData rows whose onTab is 1.
	 */
	private static int countOnTab(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select count(*) from TemporalThreadData where onTab = ?", new String[]{"1"});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void turningTabsOffAsksThenClosesEveryTab() {
		MyPreferenceActivity a = openSettings();
		// A separate helper at the app's version code opens the same database to seed two open
		// tabs.
		SQLiteDatabase db = new DatabaseHelper(a, VersionCodeGetter.getVersionCode(a)).getWritableDatabase();
		for (int id = 100; id < 102; id++) {
			ContentValues cv = new ContentValues();
			cv.put("threadId", id);
			cv.put("deleteTime", "");
			cv.put("resCount", 0);
			cv.put("title", "t" + id);
			cv.put("ita_URL", "http://may.2chan.net/b/");
			cv.put("all_URL", "http://may.2chan.net/b/res/" + id + ".htm");
			cv.put("onTab", 1);
			db.insert("TemporalThreadData", null, cv);
		}
		CheckBoxPreference tab = (CheckBoxPreference) a.findPreference("use_like_tab_system");
		assertTrue(tab.isChecked());

		click(a, "use_like_tab_system");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("今開いている全てのタブを閉じてもよろしいですか？", shadowOf(d).getMessage().toString());
		// Declining leaves the box checked and both tabs open. Confirming afterwards unchecks the
		// box, saves false and clears onTab on every row.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.isChecked());
		assertEquals(2, countOnTab(db));

		click(a, "use_like_tab_system");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tab.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("use_like_tab_system", true));
		assertEquals(0, countOnTab(db));
	}
}
