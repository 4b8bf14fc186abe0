/*
 * Tests WidgetUtils' keyword matching over a single catalog from the board server. matches() reads
 * the watch keywords from the app database and collects the matching threads of the may board, and
 * titles() joins their titles with a trailing comma for compact comparison. One test flips a
 * keyword's match_case flag in the database; the other checks which catalog cells carry on_search.
 */
package jp.cyroto.mayviewerlite.free.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import jp.cyroto.mayviewerlite.free.catalog.ThreadData;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class WidgetUtilsTest extends WidgetHost {

	private ArrayList<ThreadData> matches() {
		return WidgetUtils.getWatchThreadList(WidgetUtils.getWatchKeyWordList(app), new ArrayList<String>(Arrays.asList(MAY)), 4);
	}

	private static String titles(ArrayList<ThreadData> list) {
		StringBuilder sb = new StringBuilder();
		for (ThreadData td : list) sb.append(td.getTitle()).append(',');
		return sb.toString();
	}

	@Test
	public void titlesMatchAKeywordExactlyOrIgnoringCaseAsItsMatchCaseSays() throws Exception {
		int no = thread(MAY, "AND1", true);
		thread(MAY, "and2", false);
		thread(MAY, "xAnd", false);
		thread(MAY, "ねこ", false);
		// the default keyword And matches case
		ArrayList<ThreadData> list = matches();
		// AND1 and and2 differ from And only in case, and ねこ matches no default word.
		assertEquals("xAnd,", titles(list));

		SQLiteDatabase db = new DatabaseHelper(app, 25).getWritableDatabase();
		// Makes And case-insensitive, after which all three match in catalog order.
		db.execSQL("update WatchList set match_case = 0 where name = ?", new Object[] {"And"});
		db.close();
		list = matches();
		assertEquals("AND1,and2,xAnd,", titles(list));
		ThreadData td = list.get(0);
		assertEquals(MAY + "res/" + no + ".htm", td.getThreadUrl());
		assertEquals(no, td.getThreadId());
		// The thumbnail URL is the catalog's cat/<No.>s.jpg image; a thread posted without an
		// image has none.
		assertEquals(MAY + "cat/" + no + "s.jpg", td.getThumbUrl());
		assertEquals("may", td.getShortItaName());
		assertNull(list.get(1).getThumbUrl());
	}

	@Test
	public void onlyTheFirstFiftyOneCatalogCellsAreMarked() throws Exception {
		thread(MAY, "咲0", false);
		for (int i = 1; i < 51; i++) thread(MAY, "x" + i, false);
		thread(MAY, "咲51", false);
		ArrayList<ThreadData> list = matches();
		// With 52 threads, 咲0 and 咲51 sit at the two ends of the catalog, and only 咲0 is marked.
		assertEquals("咲0,咲51,", titles(list));
		assertTrue(list.get(0).on_search);
		assertFalse(list.get(1).on_search);
	}
}
