/*
 * Drives the help screens under Robolectric. The main screen's help button opens a version dialog.
 * That dialog leads both to a shortcut-key dialog and to the help topic list, and picking a topic
 * starts the image viewer. No activity is really launched: each step reads the intent the previous
 * screen started through its shadow and builds the next activity from it, so openTopic needs a
 * set-up HelpActivity. The viewer checks then click next and before and compare which drawable
 * resource is shown and which arrow views are GONE or VISIBLE.
 */
package jp.cyroto.mayviewerlite.free.main.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.MayViewerLite;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** ヘルプ一覧の pos 番目の項目を押して開いたビューア */
	private static HelpViewerActivity openTopic(HelpActivity help, int pos) {
		// The list must be the one the HelpActivity inflated, since its click listener decides
		// which viewer intent gets started.
		ListView lv = (ListView) help.findViewById(R.id.help_main_list);
		// Position and id are both pos and the row view is null, so the click handler sees only
		// the position.
		lv.performItemClick(null, pos, pos);
		Intent intent = shadowOf(help).getNextStartedActivity();
		// setup() runs create, start and resume, so the first image is already on screen when the
		// viewer is returned.
		return Robolectric.buildActivity(HelpViewerActivity.class, intent).setup().get();
	}

	private static int shownImage(HelpViewerActivity v) {
		// Reads back the resource id Robolectric recorded when the drawable was created; this is
		// how every assertion tells which help image is displayed.
		return shadowOf(((ImageView) v.findViewById(R.id.help_viewer_next_image)).getDrawable()).getCreatedFromResId();
	}

	private static void assertArrows(HelpViewerActivity v, int left, int right) {
		assertEquals(left, v.findViewById(R.id.help_viewer_left).getVisibility());
		assertEquals(right, v.findViewById(R.id.help_viewer_right).getVisibility());
	}

	@Test
	public void helpButtonShowsVersionShortcutsAndHelpTopics() {
		MayViewerLite main = Robolectric.setupActivity(MayViewerLite.class);
		main.findViewById(R.id.main_help_image).performClick();
		Dialog version = ShadowDialog.getLatestDialog();
		assertEquals("2.20", ((TextView) version.findViewById(R.id.version_dialog_ver)).getText().toString());
		assertEquals("7/09", ((TextView) version.findViewById(R.id.version_dialog_date)).getText().toString());

		version.findViewById(R.id.version_dialog_open_short_cut_key).performClick();
		Dialog shortcut = ShadowDialog.getLatestDialog();
		// The shortcut list must be a new dialog, not the version dialog reported again by
		// getLatestDialog.
		assertNotSame(version, shortcut);
		assertEquals("ショートカットキー一覧", shadowOf(shortcut).getTitle().toString());

		// The click goes to the version dialog still held in the variable, even though the
		// shortcut dialog is now the latest one.
		version.findViewById(R.id.version_dialog_open_help_activity).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		ListView lv = (ListView) help.findViewById(R.id.help_main_list);
		assertEquals(5, lv.getAdapter().getCount());
		// getView is called on the adapter directly with no recycled view, so row 2 is inflated on
		// its own rather than taken from the laid-out list.
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("閲覧履歴機能", ((TextView) row.findViewById(R.id.help_row_title)).getText().toString());

		HelpViewerActivity viewer = openTopic(help, 2);
		// Topic 2 passes two drawable ids in IMAGE_IDS; the viewer starts at index 0, and one next
		// click moves it to index 1.
		assertArrayEquals(new int[]{R.drawable.help_history0, R.drawable.help_history1},
				viewer.getIntent().getIntArrayExtra("IMAGE_IDS"));
		assertEquals(R.drawable.help_history0, shownImage(viewer));
		viewer.findViewById(R.id.help_viewer_next).performClick();
		assertEquals(R.drawable.help_history1, shownImage(viewer));
	}

	@Test
	public void arrowsHideAtEndsAndComeBack() {
		HelpActivity help = Robolectric.setupActivity(HelpActivity.class);

		// 2枚: 次へ→戻るの後も2枚目へ行ける
		HelpViewerActivity v = openTopic(help, 2);
		// With two images the left arrow is GONE on the first and the right arrow on the last; one
		// next and one before must restore the starting state.
		assertArrows(v, View.GONE, View.VISIBLE);
		v.findViewById(R.id.help_viewer_next).performClick();
		assertArrows(v, View.VISIBLE, View.GONE);
		v.findViewById(R.id.help_viewer_before).performClick();
		assertArrows(v, View.GONE, View.VISIBLE);
		assertEquals(R.drawable.help_history0, shownImage(v));

		// 4枚: 途中は両方、最後は右が消え、それ以上は進まない
		v = openTopic(help, 0);
		// Topic 0 has four images. After one next the viewer is at index 1 with both arrows shown,
		// and after two more it reaches index 3, where the right arrow hides.
		v.findViewById(R.id.help_viewer_next).performClick();
		assertArrows(v, View.VISIBLE, View.VISIBLE);
		v.findViewById(R.id.help_viewer_next).performClick();
		v.findViewById(R.id.help_viewer_next).performClick();
		assertArrows(v, View.VISIBLE, View.GONE);
		// A further next on the last image leaves it at help_watch3; one before then moves to
		// index 2 with both arrows visible again.
		v.findViewById(R.id.help_viewer_next).performClick();
		assertEquals(R.drawable.help_watch3, shownImage(v));
		v.findViewById(R.id.help_viewer_before).performClick();
		assertArrows(v, View.VISIBLE, View.VISIBLE);
		assertEquals(R.drawable.help_watch2, shownImage(v));
	}
}
