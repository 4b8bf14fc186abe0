/*
 * Tests how ReadThreadDataUsingPattern turns a thread page into its res_list of ResData, and how
 * ResData splits a post's date text. The first test posts to BoardServer and reads back the page
 * it serves. The second serves a hand-written Shift_JIS page from a JDK HttpServer. The third
 * builds ResData directly without any server.
 */
package jp.cyroto.mayviewerlite.free.thread;

import static jp.cyroto.mayviewerlite.free.thread.ThreadActivityTest.MAY;
import static jp.cyroto.mayviewerlite.free.thread.ThreadActivityTest.deletePost;
import static jp.cyroto.mayviewerlite.free.thread.ThreadActivityTest.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

/** Parsing of a thread page as the stand-in board server writes it. */
@RunWith(RobolectricTestRunner.class)
public class ReadThreadDataUsingPatternTest {

	@Test
	public void parsesOpeningPostRepliesEmailImagesDeletedPostsAndExpiry() throws Exception {
		BoardServer server = BoardServer.start();
		server.reset();
		// The opening post has a name, a title, a 40x30 png and a quoted second line; the later
		// posts leave name and title null.
		int op = server.post(MAY, null, "名前", null, "題名", "本文\n>引用", null, png(40, 30), "png");
		server.post(MAY, "" + op, null, "sage", null, "メール付き", null, png(60, 20), "png");
		server.post(MAY, "" + op, null, null, null, "消す", "key", png(40, 30), "png");
		server.post(MAY, "" + op, null, null, null, "&lt;そのまま&gt;", null, null, null);
		// The third post, op + 2, is deleted after it was posted, so the page shows it as deleted.
		deletePost(op + 2);

		// The constructor fetches and parses the page; all four posts, the deleted one included,
		// come back in order.
		List<ResData> list = new ReadThreadDataUsingPattern(MAY + "res/" + op + ".htm").res_list;
		assertEquals(4, list.size());
		ResData first = list.get(0);
		assertEquals("題名", first.getTitle());
		assertEquals("名前", first.getAuthor());
		assertEquals("本文\n>引用", first.getText());
		assertEquals(op, first.getResId());
		// Date, image names and expiry are matched only by shape, not by exact text.
		assertTrue(first.getDate().matches("\\d\\d/\\d\\d/\\d\\d\\(.\\)\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(first.getImgUrl().matches(MAY + "src/\\d+\\.png"));
		assertTrue(first.getThumbnailUrl().matches(MAY + "thumb/\\d+s\\.jpg"));
		assertArrayEquals(new int[] {40, 30}, first.getThumbnailSize());
		assertTrue(first.getDeleteTime().matches("\\d\\d:\\d\\d頃消えます"));
		assertNull(first.getEmail());

		ResData mail = list.get(1);
		assertEquals("sage", mail.getEmail());
		// Posted with null name and title, the reply comes back with the board's default name and
		// title.
		assertEquals("としあき", mail.getAuthor());
		assertEquals("無念", mail.getTitle());
		assertEquals(op + 1, mail.getResId());
		assertTrue(mail.getImgUrl().matches(MAY + "src/\\d+\\.png"));
		assertArrayEquals(new int[] {60, 20}, mail.getThumbnailSize());
		assertFalse(mail.isDeleted());

		ResData deleted = list.get(2);
		assertTrue(deleted.isDeleted());
		assertEquals("書き込みをした人によって削除されました", deleted.getText());
		// The deleted post gets the deletion text and no image URL, even though it was posted with
		// a png.
		assertNull(deleted.getImgUrl());

		ResData plain = list.get(3);
		// Entities in the text are kept exactly as written, not unescaped.
		assertEquals("&lt;そのまま&gt;", plain.getText());
		assertNull(plain.getImgUrl());
		assertNull(plain.getThumbnailSize());
		assertNull(plain.getId());
	}

	@Test
	public void postsWhoseDateIsNotFoundAreKeptWithTheRest() throws Exception {
		// スレ本文にもレスの一つにも日付と番号の無いページ
		final byte[] page = ("<html><body>広告:::<font color='#cc1105'><b>題名</b></font><blockquote>スレ本文</blockquote>\n"
				+ "<table border=0><tr><td><font color='#117743'><b>としあき</b></font><blockquote>日付なし</blockquote></td></tr></table>\n"
				+ "<table border=0><tr><td><font color='#117743'><b>としあき</b></font> 26/12/15(火)12:00:00 No.1002 <a class=del>del</a>"
				+ "<blockquote>普通のレス</blockquote></td></tr></table></body></html>").getBytes("Shift_JIS");
		// A JDK HttpServer on a free loopback port serves the same bytes for every path.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		http.createContext("/", ex -> {
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		http.start();
		try {
			List<ResData> list = new ReadThreadDataUsingPattern("http://" + http.getAddress().getAddress().getHostAddress()
					+ ":" + http.getAddress().getPort() + "/b/res/1000.htm").res_list;
			// The posts without date and number stay in the list in page order instead of being
			// dropped.
			assertEquals(3, list.size());
			assertEquals("スレ本文", list.get(0).getText());
			assertEquals("日付なし", list.get(1).getText());
			assertEquals(1002, list.get(2).getResId());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void idBetweenDateAndNumber() {
		// the date part of a reply header on a board that shows IDs, as the page parser hands it over
		ResData rd = new ResData(null, "無念", "本文", null, null, "26/12/15(火)12:00:00 ID:Ab12Cd34 No.1234", null, false);
		assertEquals("ID:Ab12Cd34", rd.getId());
		assertEquals("26/12/15(火)12:00:00", rd.getDate());
		assertEquals(1234, rd.getResId());

		// 日付の見つからないレスも作れる
		rd = new ResData(null, "無念", "本文", null, null, null, null, false);
		assertEquals("---", rd.getDate());
	}
}
