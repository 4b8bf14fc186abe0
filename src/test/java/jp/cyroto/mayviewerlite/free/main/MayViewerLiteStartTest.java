/*
 * Launches the board-selection screen once on a small screen and checks what a first start shows.
 * The board list has an adapter, and exactly two dialogs appear: the update notes first and the
 * first-start dialog second. The update notes' close button must be fully on screen and must close
 * its dialog, and FIRST_START_UP must be saved as true.
 */
package jp.cyroto.mayviewerlite.free.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.cyroto.mayviewerlite.free.R;

@RunWith(RobolectricTestRunner.class)
public class MayViewerLiteStartTest {

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void launcherShowsBoardListAndFirstStartDialogs() {
		MayViewerLite activity = Robolectric.setupActivity(MayViewerLite.class);

		ListView list = (ListView) activity.findViewById(R.id.ita_list);
		assertNotNull(list.getAdapter());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		TextView newVer = (TextView) shown.get(0).findViewById(R.id.update_content_dialog_newver);
		assertEquals("2.20", newVer.getText().toString());
		// the change log's 閉じる stays on a small screen and closes it
		View close = shown.get(0).findViewById(R.id.update_content_dialog_close);
		Rect onScreen = new Rect();
		assertTrue(close.getGlobalVisibleRect(onScreen));
		// The visible height equals the button's height only when no part of the button is
		// clipped.
		assertEquals(close.getHeight(), onScreen.height());
		close.performClick();
		assertFalse(shown.get(0).isShowing());
		assertNotNull(shown.get(1).findViewById(R.id.first_start_up_close));
		assertTrue(activity.getSharedPreferences("MayViewerLite", 0).getBoolean("FIRST_START_UP", false));
	}
}
