/*
 * Tests the TestWidget provider and its WidgetConfiguration screen against the BoardServer, using
 * the server, manager, app, MAY and helper methods of WidgetHost. Setup lists the boards, allows
 * exactly one, and on OK stores ReadUrl<id> in MayViewerFreeWidgetPrefs and returns RESULT_OK with
 * the widget id. Cancel, or a menu that cannot be read, returns RESULT_CANCELED. Update broadcasts
 * then read the stored board's threads into four slots plus a "他N件" count, and slot buttons write
 * the chosen thread into the "thread" preferences before starting ThreadActivity.
 */
package jp.cyroto.mayviewerlite.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.ItaData;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.widget.catalog.WidgetCatalogActivity;

@RunWith(RobolectricTestRunner.class)
public class TestWidgetTest extends WidgetHost {

	private WidgetConfiguration configure(int widgetId) throws Exception {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		final WidgetConfiguration conf = Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
		// The board list fills only after the menu has been read, so the screen is used only once
		// rows exist.
		until(() -> ((ListView) conf.findViewById(R.id.widget_conf_ita_listview)).getChildCount() > 0);
		return conf;
	}

	private static void clickRow(Activity conf, int position) {
		ListView lv = (ListView) conf.findViewById(R.id.widget_conf_ita_listview);
		// Passes the child index as the position, which holds only while every row is laid out
		// from the top.
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	@Test
	public void setupStoresTheChosenBoardAndShowsItsThreadsRightAway() throws Exception {
		assertEquals("@" + R.layout.widget_layout, providerXml(TestWidget.class, "initialLayout"));
		assertEquals(WidgetConfiguration.class.getName(), providerXml(TestWidget.class, "configure"));
		int no = thread(MAY, "咲いた花", false);
		int widgetId = createWidget(TestWidget.class);
		WidgetConfiguration conf = configure(widgetId);

		// the seven fixed boards, then the menu's boards but its last link
		ListView lv = (ListView) conf.findViewById(R.id.widget_conf_ita_listview);
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("ゲーム", ((ItaData) lv.getAdapter().getItem(9)).getName());
		clickRow(conf, 0);
		// Threads alive before OK are recorded so that join can wait for the one OK starts to read
		// the catalog.
		Set<Thread> before = threads();
		conf.findViewById(R.id.widget_conf_ok_bt).performClick();
		// the catalog is read off the main thread, so the setup closes before the titles come
		assertEquals("", text(widgetId, R.id.widget_thread_title1));
		join(before);

		assertEquals(MAY, prefs("MayViewerFreeWidgetPrefs").getString("ReadUrl" + widgetId, null));
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(widgetId, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(conf.isFinishing());
		assertEquals("咲いた花", text(widgetId, R.id.widget_thread_title1));
		clickBroadcast(widgetId, R.id.widget_open_thread_button1);
		// Pressing the first slot's button stores that slot's thread URL in the "thread"
		// preferences.
		assertEquals(MAY + "res/" + no + ".htm", prefs("thread").getString("THREAD_URL", null));
		// opening a thread leaves the widget showing its threads
		assertEquals("咲いた花", text(widgetId, R.id.widget_thread_title1));
	}

	@Test
	public void oneBoardIsChosenAtATimeOkNeedsOneAndCancelReportsCanceled() throws Exception {
		// Widget id 7 is used for configuration only and was never created.
		WidgetConfiguration conf = configure(7);
		ListView lv = (ListView) conf.findViewById(R.id.widget_conf_ita_listview);
		clickRow(conf, 0);
		clickRow(conf, 1);
		// Choosing row 1 unchecks row 0, so at most one board is checked at a time.
		assertFalse(((CheckBox) lv.getChildAt(0).findViewById(R.id.widget_conf_ita_row_checkbox)).isChecked());
		assertTrue(((CheckBox) lv.getChildAt(1).findViewById(R.id.widget_conf_ita_row_checkbox)).isChecked());
		// A second click unchecks row 1, leaving none checked, so OK shows a toast and keeps the
		// screen open.
		clickRow(conf, 1);
		conf.findViewById(R.id.widget_conf_ok_bt).performClick();
		assertEquals("最低でも一つ板を選択してください", ShadowToast.getTextOfLatestToast());
		assertFalse(conf.isFinishing());

		conf.findViewById(R.id.widget_conf_cancel_bt).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
		assertEquals(7, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(conf.isFinishing());
		// Cancelling stores no board for the widget.
		assertNull(prefs("MayViewerFreeWidgetPrefs").getString("ReadUrl7", null));
	}

	@Test
	public void anUnreadableMenuToastsAndCancels() throws Exception {
		// With the server stopped the board menu cannot be read. The screen shows a toast and
		// finishes as cancelled, and the server is started again for later tests.
		server.stop();
		WidgetConfiguration conf = configure(7);
		assertEquals("読み込みに失敗しました\n回線情況を確認した後、もう一度試してみてください。", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
		assertTrue(conf.isFinishing());
		BoardServer.start();
	}

	@Test
	public void widgetShowsFourMatchesAndItsButtonsOpenCatalogAndThread() throws Exception {
		int[] no = new int[6];
		for (int i = 0; i < 6; i++) {
			// Every second "咲" thread sits among "ねこ" threads that never appear. 咲1 alone gets
			// false as its last argument, and its slot (2) shows ic_delete instead of a bitmap.
			no[i] = thread(MAY, "咲" + i, i != 1);
			thread(MAY, "ねこ" + i, true);
		}
		// One reply to 咲0 makes its slot's reply count read "1".
		server.post(MAY, "" + no[0], null, null, null, "レス", null, null, null);
		int widgetId = createWidget(TestWidget.class);
		prefs("MayViewerFreeWidgetPrefs").edit().putString("ReadUrl" + widgetId, MAY).commit();

		clickBroadcast(widgetId, R.id.widget_update_button);
		View v = shadowOf(manager).getViewFor(widgetId);
		assertTrue(text(widgetId, R.id.widget_update_time_textview).matches("\\d\\d:\\d\\d"));
		assertEquals("咲0", text(widgetId, R.id.widget_thread_title1));
		assertEquals("1", text(widgetId, R.id.widget_thread_res1));
		assertEquals("[may]", text(widgetId, R.id.widget_ita_name1));
		assertEquals(View.VISIBLE, v.findViewById(R.id.widget_cross_icon1).getVisibility());
		assertTrue(((ImageView) v.findViewById(R.id.widget_img1)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.ic_delete, shadowOf(((ImageView) v.findViewById(R.id.widget_img2)).getDrawable()).getCreatedFromResId());
		assertEquals("咲3", text(widgetId, R.id.widget_thread_title4));
		// Six matches fill the four slots, and the remaining two give "他2件".
		assertEquals("他2件", text(widgetId, R.id.widget_act_activity_button));
		assertEquals(View.VISIBLE, v.findViewById(R.id.widget_update_button).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.widget_updating_button).getVisibility());

		clickBroadcast(widgetId, R.id.widget_act_activity_button);
		assertEquals(WidgetCatalogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(widgetId, prefs("MayViewerLiteWidgetCatalog").getInt("APP_WIDGET_ID", -1));

		clickBroadcast(widgetId, R.id.widget_open_thread_button3);
		assertEquals(ThreadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("咲2", prefs("thread").getString("THREAD_TITLE", null));
		assertEquals(MAY + "res/" + no[2] + ".htm", prefs("thread").getString("THREAD_URL", null));
		assertEquals(MAY, prefs("thread").getString("ITA_URL", null));
		assertEquals("二次裏(may)", prefs("thread").getString("ITA_NAME", null));
		assertEquals(no[2], prefs("thread").getInt("THREAD_ID", -1));

		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The deleted broadcast goes straight to the widget's provider, which removes the widget's
		// ReadUrl key.
		shadowOf(manager).getAppWidgetProviderFor(widgetId).onReceive(app, deleted);
		assertFalse(prefs("MayViewerFreeWidgetPrefs").contains("ReadUrl" + widgetId));
	}

	@Test
	public void slotsBeyondTheMatchesAreBlankedAndTheirButtonsOpenNothing() throws Exception {
		int[] no = new int[5];
		for (int i = 0; i < 5; i++) no[i] = thread(MAY, "咲" + i, false);
		int widgetId = createWidget(TestWidget.class);
		prefs("MayViewerFreeWidgetPrefs").edit().putString("ReadUrl" + widgetId, MAY).commit();
		clickBroadcast(widgetId, R.id.widget_update_button);
		// Five matches: four slots plus "他1件".
		assertEquals("他1件", text(widgetId, R.id.widget_act_activity_button));

		// After three threads are deleted, 咲3 and 咲4 move up to slots 1 and 2, and slots 3 and 4
		// are blanked.
		for (int i = 0; i < 3; i++) server.deleteThread(MAY, no[i]);
		clickBroadcast(widgetId, R.id.widget_update_button);
		assertEquals("咲3", text(widgetId, R.id.widget_thread_title1));
		assertEquals("咲4", text(widgetId, R.id.widget_thread_title2));
		assertEquals("", text(widgetId, R.id.widget_thread_title3));
		assertEquals("", text(widgetId, R.id.widget_ita_name4));
		assertEquals("他0件", text(widgetId, R.id.widget_act_activity_button));
		// Earlier starts are cleared so that the null below shows the blank slot's button started
		// nothing.
		shadowOf(app).clearNextStartedActivities();
		clickBroadcast(widgetId, R.id.widget_open_thread_button3);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
