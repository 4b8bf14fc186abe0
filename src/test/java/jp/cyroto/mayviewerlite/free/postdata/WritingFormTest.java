/*
 * Checks the reply form's rules that run before anything is sent: blank and over-long comments, a
 * missing thread number, and the back-key confirmation. open builds WritingResActivity with the
 * extras the thread screen passes, leaving FOCUS_THREAD out when thread is 0.
 * checkBackKeyConfirmation is shared with CreateThreadActivityTest. It needs two fresh activities,
 * because the first one is finished during the check.
 */
package jp.cyroto.mayviewerlite.free.postdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.cyroto.mayviewerlite.free.R;

/** 書きこみフォームの入力チェックと戻る確認 (サーバに送らない部分) */
@RunWith(RobolectricTestRunner.class)
public class WritingFormTest {

	static WritingResActivity open(int thread) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WritingResActivity.class);
		i.putExtra("DEFAULT_EMAIL", "sage");
		// With 0 the extra is absent, and the form then shows エラー発生 and finishes.
		if (thread != 0) i.putExtra("FOCUS_THREAD", thread);
		i.putExtra("ITA_URL", "http://may.2chan.net/b/");
		i.putExtra("DEFAULT_PASSWORD", "key1");
		return Robolectric.buildActivity(WritingResActivity.class, i).setup().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyAndOver15RowCommentsAreRefused() {
		WritingResActivity a = open(100);
		TextView comment = (TextView) a.findViewById(R.id.write_comment);
		// A normal space and a full-width space count as empty.
		comment.setText(" 　");
		a.findViewById(R.id.write_button).performClick();
		assertEquals("何か書いてください", ShadowToast.getTextOfLatestToast());

		// Sixteen lines, one over the limit: the counter shows 16行 and the warning turns visible
		// before any click.
		comment.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16");
		assertEquals("16行", text(a, R.id.write_row_num));
		assertEquals(View.VISIBLE, a.findViewById(R.id.write_over_15).getVisibility());
		a.findViewById(R.id.write_button).performClick();
		assertEquals("行が多すぎます.15行まで", ShadowToast.getTextOfLatestToast());
		// Both refusals keep the form open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void withoutThreadNumberTheFormCloses() {
		WritingResActivity a = open(0);
		assertEquals("エラー発生", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	static void back(android.app.Activity a) {
		// The back key is sent as a down and up pair, as a real press delivers it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** 本文があれば戻るで確認し、チェックを入れると以後は確認しない */
	static void checkBackKeyConfirmation(android.app.Activity a, android.app.Activity b, int commentId) {
		((TextView) a.findViewById(commentId)).setText("text");
		// With text present, back must raise the dialog and leave the activity running.
		back(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertFalse(a.isFinishing());
		((CheckBox) d.findViewById(R.id.finish_check_checkbox)).setChecked(true);
		// With a default of true, this reads false only if ticking the box has already written
		// finish_checked as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("finish_checked", true));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's effect goes through the main looper, so it is idled before
		// checking that the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		((TextView) b.findViewById(commentId)).setText("text");
		// After the reset, a null latest dialog proves the second back press showed none and
		// finished at once.
		ShadowAlertDialog.reset();
		back(b);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(b.isFinishing());
	}

	@Test
	public void backKeyWithTextAsksUntilTurnedOff() {
		checkBackKeyConfirmation(open(100), open(100), R.id.write_comment);
	}
}
