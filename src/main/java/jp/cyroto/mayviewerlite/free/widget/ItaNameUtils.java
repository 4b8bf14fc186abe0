/*
 * Turns board URLs from the 2chan.net image-board family into display names, and turns long names
 * into short labels. Three static HashMaps act as lookup tables. Each is built the first time its
 * own method runs and then reused for all later calls. getItaName gives the full name for a URL,
 * getShortItaName gives a short label for the same URL, and toShortItaNameFromLong turns a full
 * name into that label. No method calls another, so callers can use them in any order. Each method
 * also has its own result for a lookup that finds nothing.
 */
package jp.cyroto.mayviewerlite.free.widget;

import java.util.HashMap;

/**
 * Holds only static state and static methods, so callers use the class name directly rather than
 * an instance.
 */
public class ItaNameUtils {

	/**
	 * Keys are whole board URLs with the scheme, host, path and trailing slash; values are full
	 * board names. The map stays null until getItaName first runs.
	 */
	private static HashMap<String,String> fullItaMap;
	/**
	 * Has the same URL keys as fullItaMap, but the values are short labels, often in half-width
	 * katakana, that take less space. The map stays null until getShortItaName first runs.
	 */
	private static HashMap<String,String> shortItaMap;
	/**
	 * Keys are the full names used as values in fullItaMap; values are short labels. Names without
	 * a short form are not stored, because the lookup falls back to the input.
	 */
	private static HashMap<String,String> nameItaMap;
	
	/**
	 * Gives the short label for a full board name. For example, "二次裏(may)" gives "may" and "サッカー"
	 * gives "ｻｯｶｰ". A name that is not a key, such as "野球", comes back unchanged. So the "" that
	 * getItaName returns for an unknown URL stays "" here; it does not become the "?" that
	 * getShortItaName gives. A null argument also comes back as null, since
	 * HashMap.containsKey(null) is false.
	 */
	public static String toShortItaNameFromLong(String longName){
		// The map is filled only once, on the first call; every later call reuses it.
		if(nameItaMap==null){
			nameItaMap = new HashMap<String, String>();
			nameItaMap.put("原子力発電","原発");
			nameItaMap.put("東日本大震災","大震災");
			
			// Several short labels only swap full-width katakana for half-width forms, so the
			// label takes fewer columns.
			nameItaMap.put("サッカー","ｻｯｶｰ");
			nameItaMap.put("どうぶつ","動物");
			nameItaMap.put("しょくぶつ","植物");
			// This entry maps the name to itself, which gives the same result as the fallback for
			// a missing name.
			nameItaMap.put("虫","虫");
			
			nameItaMap.put("アクア","ｱｸｱ");
			nameItaMap.put("ラーメン","ﾗｰﾒﾝ");
			nameItaMap.put("のりもの","乗物");
			
			// The 二次裏 boards share the same full name on several hosts. Here the label keeps only
			// the text in parentheses, so each board can still be told apart.
			nameItaMap.put("二次裏(dec)","dec");
			nameItaMap.put("二次裏(jun)","jun");
			nameItaMap.put("二次裏(may)","may");
			nameItaMap.put("二次裏(img)","img");
			nameItaMap.put("二次裏(nov)","nov");
			nameItaMap.put("二次裏(dat)","dat");
			nameItaMap.put("二次裏(てすとjun)","てjun");
			
			nameItaMap.put("二次元ID","虹ID");
			
			nameItaMap.put("スピグラ","ｽﾋﾟｸﾞﾗ");
			nameItaMap.put("二次元実況","虹実");
			nameItaMap.put("二次元ネタ","虹ﾈﾀ");
			nameItaMap.put("二次元業界","虹業界");
			
			nameItaMap.put("ネットキャラ","ﾈｯﾄｷｬﾗ");
			nameItaMap.put("なりきり","ﾅﾘｷﾘ");
			nameItaMap.put("自作絵裏","自絵裏");
			nameItaMap.put("二次元グロ","虹ｸﾞﾛ");
			nameItaMap.put("二次元グロ裏","ｸﾞﾛ裏");
			
			nameItaMap.put("おもちゃ","玩具");
			nameItaMap.put("フィギュア","ﾌｨｷﾞｭｱ");
			
			nameItaMap.put("三次実況","三実");
			nameItaMap.put("韓国経済","韓経");
			
			nameItaMap.put("お絵かき","お絵描");
			nameItaMap.put("落書き","落書");
			nameItaMap.put("落書き裏","落書裏");
			
			nameItaMap.put("ニュース表","ﾆｭｰｽ表");
			
			nameItaMap.put("ゲーム","ｹﾞｰﾑ");
			nameItaMap.put("ネトゲ","ﾈﾄｹﾞ");
			nameItaMap.put("カメラ","ｶﾒﾗ");
			nameItaMap.put("自作絵","自絵");

		}
		
		// A missing key returns the argument itself, so an unmapped name still shows as text.
		return (nameItaMap.containsKey(longName)) ? nameItaMap.get(longName) : longName;
	}
	
	public static String getItaName(String itaUrl){
		// The table is built on the first call only.
		if(fullItaMap==null){

			fullItaMap = new HashMap<String, String>();
			
			fullItaMap.put("http://dec.2chan.net/53/","原子力発電");
			fullItaMap.put("http://dec.2chan.net/52/","東日本大震災");			
			
			fullItaMap.put("http://zip.2chan.net/1/","野球");
			fullItaMap.put("http://zip.2chan.net/12/","サッカー");
			
			fullItaMap.put("http://may.2chan.net/25/","麻雀");
			fullItaMap.put("http://may.2chan.net/26/","うま");
			fullItaMap.put("http://may.2chan.net/27/","ねこ");

			fullItaMap.put("http://up.2chan.net/d/","どうぶつ");
			fullItaMap.put("http://zip.2chan.net/z/","しょくぶつ");
			fullItaMap.put("http://up.2chan.net/w/","虫");
			
			fullItaMap.put("http://dat.2chan.net/49/","アクア");

			fullItaMap.put("http://up.2chan.net/t/","料理");
			fullItaMap.put("http://dat.2chan.net/20/","甘味");
			fullItaMap.put("http://dat.2chan.net/21/","ラーメン");

			fullItaMap.put("http://up.2chan.net/e/","のりもの");
			fullItaMap.put("http://up.2chan.net/j/","二輪");
			fullItaMap.put("http://nov.2chan.net/37/","自転車");
			fullItaMap.put("http://dat.2chan.net/45/","カメラ");
			fullItaMap.put("http://dat.2chan.net/48/","家電");
			fullItaMap.put("http://up.2chan.net/r/","鉄道");
			
			// The b/ boards on different hosts get distinct names with the host in parentheses,
			// because the path alone repeats across hosts.
			fullItaMap.put("http://tmp.2chan.net/img2/","二次元");
			fullItaMap.put("http://dec.2chan.net/b/","二次裏(dec)");
			fullItaMap.put("http://jun.2chan.net/b/","二次裏(jun)");
			fullItaMap.put("http://may.2chan.net/b/","二次裏(may)");
			fullItaMap.put("http://img.2chan.net/b/","二次裏(img)");
			fullItaMap.put("http://nov.2chan.net/b/","二次裏(nov)");
			fullItaMap.put("http://dat.2chan.net/b/","二次裏(dat)");
			fullItaMap.put("http://jun.2chan.net/30/","二次裏(てすとjun)");

			fullItaMap.put("http://may.2chan.net/id/","二次元ID");
			
			fullItaMap.put("http://dat.2chan.net/23/","スピグラ");
			fullItaMap.put("http://dec.2chan.net/18/","二次元実況");
			fullItaMap.put("http://dat.2chan.net/16/","二次元ネタ");
			fullItaMap.put("http://dat.2chan.net/43/","二次元業界");
			
			fullItaMap.put("http://jun.2chan.net/31/","ゲーム");
			fullItaMap.put("http://nov.2chan.net/28/","ネトゲ");
			
			fullItaMap.put("http://dat.2chan.net/10/","ネットキャラ");
			fullItaMap.put("http://nov.2chan.net/34/","なりきり");
			
			fullItaMap.put("http://zip.2chan.net/11/","自作絵");
			fullItaMap.put("http://zip.2chan.net/14/","自作絵裏");
			fullItaMap.put("http://zip.2chan.net/32/","女装");
			
			fullItaMap.put("http://zip.2chan.net/15/","ばら");
			fullItaMap.put("http://zip.2chan.net/7/","ゆり");
			fullItaMap.put("http://zip.2chan.net/8/","やおい");
			fullItaMap.put("http://cgi.2chan.net/o/","二次元グロ");
			fullItaMap.put("http://jun.2chan.net/51/","二次元グロ裏");
			fullItaMap.put("http://zip.2chan.net/5/","えろげ");
			
			fullItaMap.put("http://dec.2chan.net/up/","あぷ");
			fullItaMap.put("http://dec.2chan.net/up2/","あぷ小");
			
			fullItaMap.put("http://zip.2chan.net/3/","自作PC");
			fullItaMap.put("http://cgi.2chan.net/g/","特撮");
			fullItaMap.put("http://zip.2chan.net/2/","ろぼ");
			
			fullItaMap.put("http://dat.2chan.net/44/","おもちゃ");
			fullItaMap.put("http://up.2chan.net/v/","模型");
			fullItaMap.put("http://nov.2chan.net/y/","模型裏");
			fullItaMap.put("http://dat.2chan.net/46/","フィギュア");
			
			fullItaMap.put("http://dat.2chan.net/22/","人形");
			fullItaMap.put("http://up.2chan.net/x/","3DCG");
			
			fullItaMap.put("http://nov.2chan.net/35/","政治");
			fullItaMap.put("http://nov.2chan.net/36/","経済");
			fullItaMap.put("http://dec.2chan.net/50/","三次実況");
			fullItaMap.put("http://dat.2chan.net/38/","韓国経済");
			
			fullItaMap.put("http://cgi.2chan.net/f/","軍");
			fullItaMap.put("http://may.2chan.net/39/","軍裏");
			
			fullItaMap.put("http://cgi.2chan.net/m/","数学");
			
			fullItaMap.put("http://cgi.2chan.net/i/","flash");
			fullItaMap.put("http://cgi.2chan.net/k/","壁紙");
			fullItaMap.put("http://dat.2chan.net/l/","壁紙二");
			
			fullItaMap.put("http://may.2chan.net/40/","東方");
			
			fullItaMap.put("http://zip.2chan.net/p/","お絵かき");
			fullItaMap.put("http://nov.2chan.net/q/","落書き");
			fullItaMap.put("http://cgi.2chan.net/u/","落書き裏");
			
			fullItaMap.put("http://www.2chan.net/ascii/","半角");
			fullItaMap.put("http://www.2chan.net/script/","配布");
			fullItaMap.put("http://www.2chan.net/oe/","お絵sql");
			
			fullItaMap.put("http://zip.2chan.net/6/","ニュース表");
			
			fullItaMap.put("http://img.2chan.net/9/","雑談");
			
			// This key is put again as the last entry below. HashMap.put replaces the value, so
			// the root URL resolves to "規約" and this value is never returned.
			fullItaMap.put("http://www.2chan.net/","接続テスト");
			fullItaMap.put("http://www.2chan.net/junbi/","準備");
			fullItaMap.put("http://www.2chan.net/","規約");

		}
		// An unknown URL gives an empty string rather than null, so the caller always gets a
		// String it can display.
		return fullItaMap.containsKey(itaUrl) ? fullItaMap.get(itaUrl) : "";
	}

	public static String getShortItaName(String itaUrl){
		// The table is built on the first call only, apart from the other two maps.
		if(shortItaMap==null){
			shortItaMap = new HashMap<String, String>();

			shortItaMap.put("http://dec.2chan.net/53/","原発");
			shortItaMap.put("http://dec.2chan.net/52/","大震災");			
			
			shortItaMap.put("http://zip.2chan.net/1/","野球");
			shortItaMap.put("http://zip.2chan.net/12/","ｻｯｶｰ");
			
			shortItaMap.put("http://may.2chan.net/25/","麻雀");
			shortItaMap.put("http://may.2chan.net/26/","うま");
			shortItaMap.put("http://may.2chan.net/27/","ねこ");

			shortItaMap.put("http://up.2chan.net/d/","動物");
			shortItaMap.put("http://zip.2chan.net/z/","植物");
			shortItaMap.put("http://up.2chan.net/w/","虫");
			
			shortItaMap.put("http://dat.2chan.net/49/","ｱｸｱ");

			shortItaMap.put("http://up.2chan.net/t/","料理");
			shortItaMap.put("http://dat.2chan.net/20/","甘味");
			shortItaMap.put("http://dat.2chan.net/21/","ﾗｰﾒﾝ");

			shortItaMap.put("http://up.2chan.net/e/","乗物");
			shortItaMap.put("http://up.2chan.net/j/","二輪");
			shortItaMap.put("http://nov.2chan.net/37/","自転車");
			shortItaMap.put("http://dat.2chan.net/45/","ｶﾒﾗ");
			shortItaMap.put("http://dat.2chan.net/48/","家電");
			shortItaMap.put("http://up.2chan.net/r/","鉄道");
			
			shortItaMap.put("http://tmp.2chan.net/img2/","二次元");
			// Each b/ board is labelled only by its host name, the same label
			// toShortItaNameFromLong makes from the parenthesised full name.
			shortItaMap.put("http://dec.2chan.net/b/","dec");
			shortItaMap.put("http://jun.2chan.net/b/","jun");
			shortItaMap.put("http://may.2chan.net/b/","may");
			shortItaMap.put("http://img.2chan.net/b/","img");
			shortItaMap.put("http://nov.2chan.net/b/","nov");
			shortItaMap.put("http://dat.2chan.net/b/","dat");
			shortItaMap.put("http://jun.2chan.net/30/","てjun");

			shortItaMap.put("http://may.2chan.net/id/","虹ID");
			
			shortItaMap.put("http://dat.2chan.net/23/","ｽﾋﾟｸﾞﾗ");
			shortItaMap.put("http://dec.2chan.net/18/","虹実");
			shortItaMap.put("http://dat.2chan.net/16/","虹ﾈﾀ");
			shortItaMap.put("http://dat.2chan.net/43/","虹業界");
			
			shortItaMap.put("http://jun.2chan.net/31/","ｹﾞｰﾑ");
			shortItaMap.put("http://nov.2chan.net/28/","ﾈﾄｹﾞ");
			
			shortItaMap.put("http://dat.2chan.net/10/","ﾈｯﾄｷｬﾗ");
			shortItaMap.put("http://nov.2chan.net/34/","ﾅﾘｷﾘ");
			
			shortItaMap.put("http://zip.2chan.net/11/","自絵");
			shortItaMap.put("http://zip.2chan.net/14/","自絵裏");
			shortItaMap.put("http://zip.2chan.net/32/","女装");
			
			shortItaMap.put("http://zip.2chan.net/15/","ばら");
			shortItaMap.put("http://zip.2chan.net/7/","ゆり");
			shortItaMap.put("http://zip.2chan.net/8/","やおい");
			shortItaMap.put("http://cgi.2chan.net/o/","虹ｸﾞﾛ");
			shortItaMap.put("http://jun.2chan.net/51/","ｸﾞﾛ裏");
			shortItaMap.put("http://zip.2chan.net/5/","えろげ");
			
			shortItaMap.put("http://dec.2chan.net/up/","あぷ");
			shortItaMap.put("http://dec.2chan.net/up2/","あぷ小");
			
			shortItaMap.put("http://zip.2chan.net/3/","自作PC");
			shortItaMap.put("http://cgi.2chan.net/g/","特撮");
			shortItaMap.put("http://zip.2chan.net/2/","ろぼ");
			
			shortItaMap.put("http://dat.2chan.net/44/","玩具");
			shortItaMap.put("http://up.2chan.net/v/","模型");
			shortItaMap.put("http://nov.2chan.net/y/","模型裏");
			shortItaMap.put("http://dat.2chan.net/46/","ﾌｨｷﾞｭｱ");
			
			shortItaMap.put("http://dat.2chan.net/22/","人形");
			shortItaMap.put("http://up.2chan.net/x/","3DCG");
			
			shortItaMap.put("http://nov.2chan.net/35/","政治");
			shortItaMap.put("http://nov.2chan.net/36/","経済");
			shortItaMap.put("http://dec.2chan.net/50/","三実");
			shortItaMap.put("http://dat.2chan.net/38/","韓経");
			
			shortItaMap.put("http://cgi.2chan.net/f/","軍");
			shortItaMap.put("http://may.2chan.net/39/","軍裏");
			
			shortItaMap.put("http://cgi.2chan.net/m/","数学");
			
			shortItaMap.put("http://cgi.2chan.net/i/","flash");
			shortItaMap.put("http://cgi.2chan.net/k/","壁紙");
			shortItaMap.put("http://dat.2chan.net/l/","壁紙二");
			
			shortItaMap.put("http://may.2chan.net/40/","東方");
			
			shortItaMap.put("http://zip.2chan.net/p/","お絵描");
			shortItaMap.put("http://nov.2chan.net/q/","落書");
			shortItaMap.put("http://cgi.2chan.net/u/","落書裏");
			
			shortItaMap.put("http://www.2chan.net/ascii/","半角");
			shortItaMap.put("http://www.2chan.net/script/","配布");
			shortItaMap.put("http://www.2chan.net/oe/","お絵sql");
			
			shortItaMap.put("http://zip.2chan.net/6/","ﾆｭｰｽ表");
			
			shortItaMap.put("http://img.2chan.net/9/","雑談");
			
			// As in fullItaMap, the root URL is put twice. The later put at the end of this block
			// wins, so the lookup returns "規約".
			shortItaMap.put("http://www.2chan.net/","接続ﾃｽﾄ");
			shortItaMap.put("http://www.2chan.net/junbi/","準備");
			shortItaMap.put("http://www.2chan.net/","規約");
		}
		// An unknown URL gives "?" here instead of the "" that getItaName returns, so a
		// short-label slot is never left blank.
		return shortItaMap.containsKey(itaUrl) ? shortItaMap.get(itaUrl) : "?";
	}
}
