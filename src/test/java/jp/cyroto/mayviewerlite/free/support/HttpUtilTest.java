/*
 * Checks HttpUtil.check404 against a loopback server whose accept backlog is full and which never
 * accepts, so every new connection times out. The check runs on a daemon thread and must return
 * true within 40 seconds.
 */
package jp.cyroto.mayviewerlite.free.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.cyroto.mayviewerlite.free.support.utils.HttpUtil;

/** スレが落ちたかどうかの確認 (監視スレ、スレ画面が使う) */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	/** 接続がいつもタイムアウトする相手には数回で諦め、落ちたとはしない */
	@Test
	public void check404GivesUpOnAHostThatKeepsTimingOut() throws Exception {
		// accept しないので、待ち行列が埋まるとそれからの接続はタイムアウトする
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Sockets are kept open and connected until one times out, so the backlog of 1 stays full
		// for the check.
		List<Socket> queued = new ArrayList<Socket>();
		try {
			while (true) {
				Socket s = new Socket();
				queued.add(s);
				s.connect(full.getLocalSocketAddress(), 500);
			}
		} catch (SocketTimeoutException e) {
		}
		final String url = "http://" + full.getInetAddress().getHostAddress() + ":" + full.getLocalPort() + "/b/res/1.htm";
		// The check runs off the test thread, so a hang fails at the 40-second get instead of
		// blocking; as a daemon thread it cannot keep the JVM alive.
		FutureTask<Boolean> check = new FutureTask<Boolean>(() -> HttpUtil.check404(url));
		Thread t = new Thread(check);
		t.setDaemon(true);
		t.start();
		assertTrue(check.get(40, TimeUnit.SECONDS));
		for (Socket s : queued) s.close();
		full.close();
	}
}
