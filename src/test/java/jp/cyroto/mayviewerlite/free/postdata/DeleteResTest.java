package jp.cyroto.mayviewerlite.free.postdata;

import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.ITA;
import static jp.cyroto.mayviewerlite.free.postdata.WritingResActivityTest.get;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

/** 削除キーによるレス削除 */
@RunWith(RobolectricTestRunner.class)
public class DeleteResTest {

	@Test
	public void onlyTheRightKeyDeletesThePost() throws Exception {
		BoardServer server = BoardServer.start();
		server.reset();
		DeleteResUtil.KEEP_COOKIE = null;
		int thread = server.post(ITA, null, null, null, null, "スレ本文", null, null, null);
		int no = server.post(ITA, "" + thread, null, null, null, "消すレス", "key1", null, null);

		assertFalse(DeleteResUtil.deleteResFromThread(ITA, "" + no, "wrong"));
		assertTrue(get(ITA + "res/" + thread + ".htm").contains("消すレス"));
		assertTrue(DeleteResUtil.deleteResFromThread(ITA, "" + no, "key1"));
		String page = get(ITA + "res/" + thread + ".htm");
		assertFalse(page.contains("消すレス"));
		assertTrue(page.contains("<font color=\"#ff0000\">"));
	}
}
