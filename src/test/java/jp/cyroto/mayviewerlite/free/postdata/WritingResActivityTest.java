/*
 * Covers the reply form's failure and cookie handling against the local BoardServer. It also holds
 * static helpers the other posting tests import: a polling waitUntil, conditions for a visible
 * view and a finishing activity, a page fetch decoded as Shift_JIS, and a gallery-pick simulation.
 * setUp resets the server and KEEP_COOKIE, then posts one thread whose number open puts in
 * FOCUS_THREAD. Asynchronous work in the activities is observed only through these polls.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

/** レス書きこみ画面の失敗と cookie 読込 (スレ画面と同じ extra で起動) */
@RunWith(RobolectricTestRunner.class)
public class WritingResActivityTest {
	/**
	 * Board URL shared by all posting tests; thread pages are fetched as ITA plus
	 * res/<number>.htm.
	 */
	static final String ITA = "http://may.2chan.net/b/";
	/**
	 * The server that setUp reset, with the board holding only the thread posted there.
	 */
	BoardServer server;
	/**
	 * Number of the thread posted in setUp, passed as FOCUS_THREAD by open.
	 */
	int thread;

	@Before
	public void setUp() {
		server = BoardServer.start();
		server.reset();
		PostThreadOrResUtil.KEEP_COOKIE = null;
		thread = server.post(ITA, null, null, null, null, "スレ本文", null, null, null);
	}

	static void waitUntil(Callable<Boolean> c) throws Exception {
		// Makes at most 200 polls, each idling the main looper and then sleeping 50 ms. Work
		// posted back to the UI thread therefore runs, and the wait gives up after about ten
		// seconds.
		for (int i = 0; i < 200 && !c.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last call decides the result, so a timeout fails here rather than in a later
		// assertion.
		assertTrue(c.call());
	}

	static Callable<Boolean> shown(final Activity a, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	static Callable<Boolean> finishing(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies the page in 4096-byte chunks until read stops returning data.
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		// Pages are decoded as Shift_JIS so the Japanese text compares correctly in assertions.
		return out.toString("Shift_JIS");
	}

	static void set(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** ギャラリーが content:// の URI で画像を返すと、そのファイルのパスが入る */
	static void pickFromGallery(Activity a, int button, int pathView) throws Exception {
		// The file sits in the activity's cache directory; its path is what the provider below
		// reports in the DATA column.
		final File img = new File(a.getCacheDir(), "gallery.gif");
		FileOutputStream os = new FileOutputStream(img);
		os.write(Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0));
		os.close();
		a.findViewById(button).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] projection, String s, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", MediaStore.Images.Media.DATA });
				// Every query returns this single row, whatever URI, projection or selection is
				// asked for.
				c.addRow(new Object[] { 7, "gallery.gif", img.getPath() });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] args) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
		});
		// The 7 at the end of the URI matches the _id of the cursor row.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(img.getPath(), ((TextView) a.findViewById(pathView)).getText().toString());
	}

	WritingResActivity open(String ita) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WritingResActivity.class);
		i.putExtra("DEFAULT_EMAIL", "sage");
		i.putExtra("FOCUS_THREAD", thread);
		i.putExtra("ITA_URL", ita);
		i.putExtra("DEFAULT_PASSWORD", "key1");
		return Robolectric.buildActivity(WritingResActivity.class, i).setup().get();
	}

	@Test
	public void refusedReplyShowsServersReasonAndFormStays() throws Exception {
		WritingResActivity a = open(ITA);
		waitUntil(shown(a, R.id.write_finish_read_cookie));
		// 前の書きこみが成功して cookie が捨てられた後でも、送る前に板から cookie を読む
		PostThreadOrResUtil.KEEP_COOKIE = null;
		// Deleting the thread makes the server refuse the reply, so the failure toast carries the
		// server's reason while the form stays open.
		server.deleteThread(ITA, thread);
		set(a, R.id.write_comment, "本文");
		a.findViewById(R.id.write_button).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("書き込みに失敗しました\nスレッドがありません\n", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// Even though the post was refused, the cookie read before sending is kept, with posttime
		// as its first cookie.
		assertEquals("posttime", PostThreadOrResUtil.KEEP_COOKIE.get(0).getName());
	}

	@Test
	public void cookiePanelShowsTheReadAndTheMenuReadsAgain() throws Exception {
		// A host that cannot be read makes the cookie read fail, which shows the miss view and
		// hides the reading one.
		WritingResActivity miss = open("http://zzz.2chan.net/b/");
		waitUntil(shown(miss, R.id.write_miss_read_cookie));
		assertEquals(View.GONE, miss.findViewById(R.id.write_reading_cookie).getVisibility());

		WritingResActivity a = open(ITA);
		waitUntil(shown(a, R.id.write_finish_read_cookie));
		// The cookie is cleared so that only the menu's reload can set it again.
		PostThreadOrResUtil.KEEP_COOKIE = null;
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		assertEquals("cookie再読込", menu.findItem(Menu.FIRST).getTitle().toString());
		a.onOptionsItemSelected(menu.findItem(Menu.FIRST));
		// Right after the item is selected, the reading view is shown and the finished view hidden
		// until the background read ends.
		assertEquals(View.VISIBLE, a.findViewById(R.id.write_reading_cookie).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.write_finish_read_cookie).getVisibility());
		waitUntil(shown(a, R.id.write_finish_read_cookie));
		assertNotNull(PostThreadOrResUtil.KEEP_COOKIE);
	}
}
