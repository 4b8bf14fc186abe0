/*
 * Drives MayViewerLite from setup to a loaded board list and prints each stage. It asserts
 * nothing, so it fails only when an exception is thrown.
 */
package jp.cyroto.mayviewerlite.free;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.cyroto.mayviewerlite.free.main.ItaData;
import jp.cyroto.mayviewerlite.free.main.MayViewerLite;
import jp.cyroto.mayviewerlite.free.stubs.BoardServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-in board server, runs the
 * launcher activity under Robolectric, presses its update button and prints what the start screen shows.
 * The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BoardServer.start();
		MayViewerLite activity = Robolectric.setupActivity(MayViewerLite.class);
		System.out.println("== " + activity.getTitle());
		// Every dialog opened during setup is printed and then dismissed. A dialog without the
		// update text view is labelled as the first-launch dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) dialog.findViewById(R.id.update_content_dialog_textview);
			System.out.println("-- dialog: " + (text != null ? text.getText() : "初回起動"));
			dialog.dismiss();
		}
		activity.findViewById(R.id.main_update_image).performClick();
		ListView list = (ListView) activity.findViewById(R.id.ita_list);
		// The printed board count is the item count minus one, so one list item is not a board.
		// The loop polls until a second item appears, running the main looper every 100 ms for at
		// most about 10 seconds.
		for (int i = 0; i < 100 && list.getAdapter().getCount() <= 1; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== 板一覧 (" + (list.getAdapter().getCount() - 1) + ")");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only ItaData rows are printed; any other list item is skipped.
			if (item instanceof ItaData) {
				System.out.println(((ItaData) item).getName() + "  " + ((ItaData) item).getUrl());
			}
		}
	}
}
