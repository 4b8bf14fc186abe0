package jp.cyroto.mayviewerlite.free.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.cyroto.mayviewerlite.free.R;

@RunWith(RobolectricTestRunner.class)
public class MayViewerLiteStartTest {

	@Test
	public void launcherShowsBoardListAndFirstStartDialogs() {
		MayViewerLite activity = Robolectric.setupActivity(MayViewerLite.class);

		ListView list = (ListView) activity.findViewById(R.id.ita_list);
		assertNotNull(list.getAdapter());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		TextView newVer = (TextView) shown.get(0).findViewById(R.id.update_content_dialog_newver);
		assertEquals("2.20", newVer.getText().toString());
		assertNotNull(shown.get(1).findViewById(R.id.first_start_up_close));
		assertTrue(activity.getSharedPreferences("MayViewerLite", 0).getBoolean("FIRST_START_UP", false));
	}
}
