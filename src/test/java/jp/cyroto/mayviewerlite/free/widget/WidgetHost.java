/*
 * Base class for the widget tests. It runs the board server and offers helpers to post threads,
 * read preferences and widget text, and wait for the background threads the widgets start. Each
 * test begins with an empty server, so thread numbers start at 1000 again, and with Robolectric's
 * widget manager set to rebuild views on full updates and, through PartialUpdates, to merge
 * partial ones. Helpers that trigger work take a snapshot of the live threads first, join the new
 * ones afterward, and then drain the main looper so that posted view changes land before the
 * assertions.
 */
package jp.cyroto.mayviewerlite.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

/** Robolectric's widget host and the stand-in board server, shared by the widget tests. */
@Config(shadows = WidgetHost.PartialUpdates.class)
abstract class WidgetHost {
	/**
	 * The board the widget tests watch; the trailing slash lets paths such as res/N.htm be
	 * appended directly.
	 */
	static final String MAY = "http://may.2chan.net/b/";

	BoardServer server;
	Application app;
	AppWidgetManager manager;

	@Before
	public void startServer() {
		// start() returns the server already running in this JVM, so reset() is what clears the
		// previous test's posts.
		server = BoardServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		// as a launcher does, a full update replaces the widget's views and a partial one merges into them
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
	}

	/** Robolectric's widget host has no partial updates: this one applies them to the widget's current views. */
	@Implements(AppWidgetManager.class)
	public static class PartialUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			// Each id goes through the single-widget form, so both overloads merge into the
			// current views.
			for (int id : appWidgetIds) partiallyUpdateAppWidget(id, views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			// reapply changes the view returned by getViewFor in place, so values set by earlier
			// updates stay unless these views change them.
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}

	/** A new thread whose catalog title is the first four characters of com, with an image or none. */
	int thread(String board, String com, boolean image) throws Exception {
		byte[] png = null;
		if (image) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank 8x8 PNG is enough for the server to store an image and read its size.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
			png = out.toByteArray();
		}
		// A null resto makes a new thread, so the returned No. is the thread's No.; an empty com
		// makes the server throw IllegalArgumentException.
		return server.post(board, null, null, null, null, com, null, png, image ? "png" : null);
	}

	/** An attribute of the widget XML that the receiver's meta-data names, as a launcher reads it. */
	String providerXml(Class<?> receiver, String attribute) throws Exception {
		ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, receiver), PackageManager.GET_META_DATA);
		XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlResourceParser.START_TAG);
		assertEquals("appwidget-provider", xml.getName());
		// Values come back unresolved, e.g. a layout reference as "@" followed by its resource id.
		return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	String text(int widgetId, int viewId) {
		return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	static Set<Thread> threads() {
		// Copies the key set so that later snapshots can be compared with it.
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Waits for the threads started since before: the widgets fetch and push off the main thread. */
	static void join(Set<Thread> before) throws Exception {
		for (Thread t : threads())
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
		// Results that the worker threads posted to the main looper run here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int createWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
		Set<Thread> before = threads();
		// The snapshot is taken before the widget is placed, so the catalog fetch started by its
		// first update is joined.
		int widgetId = shadowOf(manager).createWidget(provider, R.layout.widget_layout);
		join(before);
		return widgetId;
	}

	/** Clicks a widget view and returns the broadcast it sent, after handing it to the widget's provider. */
	Intent clickBroadcast(int widgetId, int viewId) throws Exception {
		Set<Thread> before = threads();
		// Cleared first so that exactly the one broadcast of this click can be counted.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		// the manifest's filter takes it
		assertEquals(TestWidget.class.getName(), app.getPackageManager().queryBroadcastReceivers(sent.get(0), 0).get(0).activityInfo.name);
		// The test hands the broadcast to the widget's provider itself, after checking that the
		// manifest routes it there.
		shadowOf(manager).getAppWidgetProviderFor(widgetId).onReceive(app, sent.get(0));
		join(before);
		return sent.get(0);
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times with 50 ms pauses, about 10 s in all, draining the main looper
		// before each check.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(50);
		}
		// One last check after the loop, so a timeout fails with the latest state.
		assertTrue("timed out", done.call());
	}
}
