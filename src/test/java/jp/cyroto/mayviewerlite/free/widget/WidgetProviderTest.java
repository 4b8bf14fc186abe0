/*
 * Tests the home-screen widget end to end with Robolectric and the board server: it places a
 * WidgetProvider widget, waits for its catalog fetch, reads the slot texts from the widget's views
 * and clicks its buttons. A click starts a service through the view's PendingIntent; clickService
 * builds that service itself and joins the threads it starts, so the next assertions see the
 * finished update. The tests cover the four slots and the others button, refreshes after threads
 * vanish, opening the catalog screen and a thread, a restart without an intent, and the empty
 * slots right after placing.
 */
package jp.cyroto.mayviewerlite.free.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.thread.ThreadActivity;
import jp.cyroto.mayviewerlite.free.widget.catalog.WidgetCatalogActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest extends WidgetHost {

	/** Clicks a widget view and runs the service its PendingIntent starts. */
	private Intent clickService(int widgetId, int viewId) throws Exception {
		shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
		// Robolectric records the started service instead of running it, so the test builds and
		// starts the service from the recorded intent.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<?> service = Class.forName(intent.getComponent().getClassName());
		Set<Thread> before = threads();
		Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
		join(before);
		return intent;
	}

	@Test
	public void widgetShowsMayMatchesAndItsButtonsRefreshAndOpenCatalogAndThread() throws Exception {
		int[] no = new int[5];
		for (int i = 0; i < 5; i++) no[i] = thread(MAY, "咲" + i, true);
		thread(MAY, "ねこ", true);
		assertEquals("@" + R.layout.widget_layout, providerXml(WidgetProvider.class, "initialLayout"));
		int widgetId = createWidget(WidgetProvider.class);
		// Drops the services started while the widget was placed, so the next started service is
		// the one a click starts.
		shadowOf(app).clearStartedServices();

		View v = shadowOf(manager).getViewFor(widgetId);
		assertEquals("咲0", text(widgetId, R.id.widget_thread_title1));
		assertEquals("[may]", text(widgetId, R.id.widget_ita_name1));
		assertEquals("咲3", text(widgetId, R.id.widget_thread_title4));
		// The four slots show 咲0 to 咲3, the fifth match is counted as 他1件, and ねこ matches nothing.
		assertEquals("他1件", text(widgetId, R.id.widget_act_activity_button));
		assertEquals(View.VISIBLE, v.findViewById(R.id.widget_act_activity_button).getVisibility());

		// 他N件 opens the catalog screen with the widget's matches
		clickService(widgetId, R.id.widget_act_activity_button);
		assertEquals(WidgetCatalogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The service stores the widget ID that the catalog screen then reads to list the same
		// five matches.
		assertEquals(widgetId, prefs("MayViewerLiteWidgetCatalog").getInt("APP_WIDGET_ID", -1));
		final ListView lv = (ListView) Robolectric.buildActivity(WidgetCatalogActivity.class).setup().get().findViewById(R.id.widget_catalog_main_listview);
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5);

		// 更新 shows what changed on the server, and the button it binds again refreshes once more
		server.deleteThread(MAY, no[0]);
		Intent update = clickService(widgetId, R.id.widget_update_button);
		// The update button's intent carries this action; the second click below shows that the
		// button bound again still works.
		assertEquals("jb.cyroto.mayviewer.widget.UPDATE_BUTTON_ACTION", update.getAction());
		assertEquals("咲1", text(widgetId, R.id.widget_thread_title1));
		assertEquals(View.GONE, v.findViewById(R.id.widget_act_activity_button).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.widget_update_button).getVisibility());
		server.deleteThread(MAY, no[1]);
		clickService(widgetId, R.id.widget_update_button);
		assertEquals("咲2", text(widgetId, R.id.widget_thread_title1));
		// Three matches are left, so slot four is blank.
		assertEquals("", text(widgetId, R.id.widget_thread_title4));

		// a slot opens the thread it shows
		clickService(widgetId, R.id.widget_open_thread_button1);
		assertEquals(ThreadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Slot 1 now shows 咲2, so the thread opened is no[2]'s.
		assertEquals(MAY + "res/" + no[2] + ".htm", prefs("thread").getString("THREAD_URL", null));
		assertEquals("咲2", prefs("thread").getString("THREAD_TITLE", null));
	}

	@Test
	public void serviceRestartedWithoutAnIntentKeepsTheWidget() throws Exception {
		thread(MAY, "咲0", false);
		int widgetId = createWidget(WidgetProvider.class);
		// A null intent, as when the system restarts a service: the service must neither fail nor
		// blank the widget.
		Robolectric.buildService(WidgetProvider.WidgetUpdateService.class, null).create().startCommand(0, 1);
		assertEquals("咲0", text(widgetId, R.id.widget_thread_title1));
	}

	@Test
	public void fourMatchesOrFewerHideTheOthersButton() throws Exception {
		thread(MAY, "咲0", false);
		Set<Thread> before = threads();
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		// the catalog is read off the main thread, so placing the widget returns before the titles come
		assertEquals("", text(widgetId, R.id.widget_thread_title1));
		join(before);
		assertEquals("咲0", text(widgetId, R.id.widget_thread_title1));
		assertEquals("", text(widgetId, R.id.widget_thread_title2));
		// One match fits in the four slots, so the others button is GONE.
		assertEquals(View.GONE, shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widget_act_activity_button).getVisibility());
	}
}
