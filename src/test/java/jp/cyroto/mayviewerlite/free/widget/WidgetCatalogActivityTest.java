/*
 * Drives the widget's catalog screen against the board server through Robolectric. Each test posts
 * threads, stores in shared preferences the board URL and widget ID that the screen reads, then
 * builds the activity and polls with until() while the list loads off the main thread. The first
 * test checks row contents, the reload button, opening a thread and switching board through the
 * settings screen. The second adds a watch keyword through the dialog, and the third checks that
 * the screen closes when no widget ID is stored.
 */
package jp.cyroto.mayviewerlite.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.widget.catalog.WidgetCatalogActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetCatalogActivityTest extends WidgetHost {

	@Test
	public void listsEveryMatchReloadsOpensThreadAndChangesBoard() throws Exception {
		// Only 咲0 carries an image; its No. is kept to check the thread URL that a row click
		// stores later.
		int first = thread(MAY, "咲0", true);
		for (int i = 1; i < 6; i++) thread(MAY, "咲" + i, false);
		thread(MAY, "ねこ", false);
		// A match on another board, which must stay out of the list until the settings switch
		// widget 3 to dec.
		thread("http://dec.2chan.net/b/", "咲dec", false);
		// ReadUrl3 and APP_WIDGET_ID 3 go together: the later switch of ReadUrl3 to dec changes
		// the list, so the screen reads widget 3's board from these prefs.
		prefs("MayViewerFreeWidgetPrefs").edit().putString("ReadUrl3", MAY).commit();
		prefs("MayViewerLiteWidgetCatalog").edit().putInt("APP_WIDGET_ID", 3).commit();
		final WidgetCatalogActivity activity = Robolectric.buildActivity(WidgetCatalogActivity.class).setup().get();
		final ListView lv = (ListView) activity.findViewById(R.id.widget_catalog_main_listview);
		// Six 咲 threads match while ねこ and 咲dec don't; getChildCount also waits until the rows are
		// laid out, so row 0 can be read.
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6 && lv.getChildCount() > 0);
		View row = lv.getChildAt(0);
		assertEquals("咲0", ((TextView) row.findViewById(R.id.widget_catalog_row_title)).getText().toString());
		// A new thread has no replies, so the count reads 0.
		assertEquals("0", ((TextView) row.findViewById(R.id.widget_catalog_row_res_count)).getText().toString());
		assertEquals("二次裏(may)", ((TextView) row.findViewById(R.id.widget_catalog_row_ita_name)).getText().toString());

		thread(MAY, "咲6", false);
		activity.findViewById(R.id.widget_catalog_update_ib).performClick();
		until(() -> lv.getAdapter().getCount() == 7);
		// Row 0 is still 咲0 after the reload, so the URL it hands over is res/<first>.htm.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(ThreadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The thread screen gets its URL and title through the thread prefs, which are checked
		// right after the start.
		assertEquals(MAY + "res/" + first + ".htm", prefs("thread").getString("THREAD_URL", null));
		assertEquals("咲0", prefs("thread").getString("THREAD_TITLE", null));

		activity.findViewById(R.id.widget_catalog_setting_ib).performClick();
		Intent setting = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WidgetConfiguration.class.getName(), setting.getComponent().getClassName());
		assertEquals(3, setting.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The settings screen's answer is simulated: the board is switched in the prefs before
		// RESULT_OK comes back, so the reload has to read ReadUrl3 again.
		prefs("MayViewerFreeWidgetPrefs").edit().putString("ReadUrl3", "http://dec.2chan.net/b/").commit();
		shadowOf(activity).receiveResult(setting, Activity.RESULT_OK, new Intent());
		until(() -> lv.getAdapter().getCount() == 1);
		assertEquals("咲dec", ((ThreadData) lv.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void watchButtonAddsAKeywordThatTheListThenMatches() throws Exception {
		thread(MAY, "ねこ", false);
		prefs("MayViewerFreeWidgetPrefs").edit().putString("ReadUrl3", MAY).commit();
		prefs("MayViewerLiteWidgetCatalog").edit().putInt("APP_WIDGET_ID", 3).commit();
		final WidgetCatalogActivity activity = Robolectric.buildActivity(WidgetCatalogActivity.class).setup().get();
		final ListView lv = (ListView) activity.findViewById(R.id.widget_catalog_main_listview);
		until(() -> lv.getAdapter() != null);
		// ねこ is not among the default watch words, so nothing matches yet.
		assertEquals(0, lv.getAdapter().getCount());

		activity.findViewById(R.id.widget_catalog_watch_ib).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView words = (ListView) dialog.findViewById(R.id.watching_word_words_list);
		// Eight default words; adding one makes nine and empties the field for the next entry.
		assertEquals(8, words.getAdapter().getCount());
		EditText keyword = (EditText) dialog.findViewById(R.id.watching_word_keyword);
		keyword.setText("ねこ");
		dialog.findViewById(R.id.watching_word_add).performClick();
		assertEquals("登録に成功しました", ShadowToast.getTextOfLatestToast());
		assertEquals(9, ((ListView) dialog.findViewById(R.id.watching_word_words_list)).getAdapter().getCount());
		assertEquals("", keyword.getText().toString());
		dialog.findViewById(R.id.watching_word_close).performClick();
		assertFalse(dialog.isShowing());

		// The reload picks up the new word and finds the one ねこ thread.
		activity.findViewById(R.id.widget_catalog_update_ib).performClick();
		until(() -> lv.getAdapter().getCount() == 1);
	}

	@Test
	public void closesWithoutAStoredWidgetId() {
		// Robolectric gives each test fresh preferences, so no APP_WIDGET_ID is stored and the
		// screen finishes during setup.
		assertTrue(Robolectric.buildActivity(WidgetCatalogActivity.class).setup().get().isFinishing());
	}
}
