/*
 * Maps a board name to the drawable resource id of its icon, which the board list rows use. The
 * lookup is one chain of conditional expressions rather than a table, so supporting another board
 * means adding one more name-and-drawable pair before the final fallback.
 */
package jp.cyroto.mayviewerlite.free.main;

import jp.cyroto.mayviewerlite.free.R;

/**
 * Has only a static method and keeps no state.
 */
public class ItaImageResponseUtil{
	/**
	 * Compares ita_name with each known board name using String.equals, top to bottom, and returns
	 * the drawable paired with the first exact match; if none match, it returns
	 * R.drawable.ic_ita_not_exist. Matching is exact and case-sensitive. For example, "ねこ" gives
	 * ic_ita_neko, while "Flash" misses "flash" and gets the fallback. "二次元裏" does not match the
	 * "二次元" entry, because no prefix test is done. Because equals is called on ita_name itself, a
	 * null name throws NullPointerException instead of reaching the fallback.
	 */
	public static int getImageId(String ita_name){
		// 板の名前に対応するアイコン画像のリソースIDを返す
		return ita_name.equals("二次裏(may)") ? R.drawable.ic_ita_may :
		ita_name.equals("二次裏(dec)") ? R.drawable.ic_ita_dec :
		ita_name.equals("二次裏(jun)") ? R.drawable.ic_ita_jun : 
		ita_name.equals("二次裏(img)") ? R.drawable.ic_ita_img :
		ita_name.equals("二次裏(nov)") ? R.drawable.ic_ita_nov :
		ita_name.equals("二次裏(dat)") ? R.drawable.ic_ita_dat :
		ita_name.equals("野球") ? R.drawable.ic_ita_baseball :
		ita_name.equals("サッカー") ? R.drawable.ic_ita_soccer :
		ita_name.equals("麻雀") ? R.drawable.ic_ita_mj :
		ita_name.equals("うま") ? R.drawable.ic_ita_uma :
		ita_name.equals("ねこ") ? R.drawable.ic_ita_neko :
		ita_name.equals("どうぶつ") ? R.drawable.ic_ita_doubutu :
		ita_name.equals("しょくぶつ") ? R.drawable.ic_ita_syokubutu :
		ita_name.equals("虫") ? R.drawable.ic_ita_musi :
		ita_name.equals("料理") ? R.drawable.ic_ita_ryouri :
		ita_name.equals("甘味") ? R.drawable.ic_ita_kanmi :
		ita_name.equals("ラーメン") ? R.drawable.ic_ita_ramen :
		ita_name.equals("悩み相談") ? R.drawable.ic_ita_nayami :
		ita_name.equals("のりもの") ? R.drawable.ic_ita_norimono :
		ita_name.equals("二輪") ? R.drawable.ic_ita_nirin :
		ita_name.equals("自転車") ? R.drawable.ic_ita_ziten :
		ita_name.equals("カメラ") ? R.drawable.ic_ita_camera :
		ita_name.equals("家電") ? R.drawable.ic_ita_kaden :
		ita_name.equals("鉄道") ? R.drawable.ic_ita_train :
		ita_name.equals("二次元") ? R.drawable.ic_ita_niji :
		ita_name.equals("二次元裏") ? R.drawable.ic_ita_nijiura :
		ita_name.equals("二次元ID") ? R.drawable.ic_ita_niji_id :
		ita_name.equals("スピグラ") ? R.drawable.ic_ita_spigra :
		ita_name.equals("二次元実況") ? R.drawable.ic_ita_nijijitu :
		ita_name.equals("二次元実況裏") ? R.drawable.ic_ita_nijijitu_ura :
		ita_name.equals("二次元ネタ") ? R.drawable.ic_ita_nijineta :
		ita_name.equals("二次元業界") ? R.drawable.ic_ita_nijigyoukai :
		ita_name.equals("ゲーム") ? R.drawable.ic_ita_game :
		ita_name.equals("ネトゲ") ? R.drawable.ic_ita_netoge :
		ita_name.equals("ネットキャラ") ? R.drawable.ic_ita_netchar :
		ita_name.equals("なりきり") ? R.drawable.ic_ita_narikiri :
		ita_name.equals("自作絵") ? R.drawable.ic_ita_jisakue :
		ita_name.equals("自作絵裏") ? R.drawable.ic_ita_jisakue_ura :
		ita_name.equals("女装") ? R.drawable.ic_ita_zyosou :
		ita_name.equals("ばら") ? R.drawable.ic_ita_bara :
		ita_name.equals("ゆり") ? R.drawable.ic_ita_yuri :
		ita_name.equals("やおい") ? R.drawable.ic_ita_yaoi :
		ita_name.equals("二次元グロ") ? R.drawable.ic_ita_nijiguro :
		ita_name.equals("二次元グロ裏") ? R.drawable.ic_ita_nijiguro_ura :
		ita_name.equals("えろげ") ? R.drawable.ic_ita_eroge :
		ita_name.equals("あぷ") ? R.drawable.ic_ita_up :
		ita_name.equals("あぷ小") ? R.drawable.ic_ita_up_small :
		ita_name.equals("自作PC") ? R.drawable.ic_ita_zisakupc :
		ita_name.equals("特撮") ? R.drawable.ic_ita_tokusatu :
		ita_name.equals("ろぼ") ? R.drawable.ic_ita_robo :
		ita_name.equals("おもちゃ") ? R.drawable.ic_ita_omotya :
		ita_name.equals("模型") ? R.drawable.ic_ita_mokei :
		ita_name.equals("模型裏") ? R.drawable.ic_ita_mokei_ura :
		ita_name.equals("フィギュア") ? R.drawable.ic_ita_figi :
		ita_name.equals("人形") ? R.drawable.ic_ita_ningyo :
		ita_name.equals("3DCG") ? R.drawable.ic_ita_3dcg :
		ita_name.equals("感染症") ? R.drawable.ic_ita_kansen :
		ita_name.equals("政治") ? R.drawable.ic_ita_seiji :
		ita_name.equals("経済") ? R.drawable.ic_ita_keizai :
		ita_name.equals("三次実況") ? R.drawable.ic_ita_3jijitu :
		ita_name.equals("韓国経済") ? R.drawable.ic_ita_kankoku_keizai :
		ita_name.equals("軍") ? R.drawable.ic_ita_gun :
		ita_name.equals("軍裏") ? R.drawable.ic_ita_gunura :
		ita_name.equals("数学") ? R.drawable.ic_ita_math :
		ita_name.equals("flash") ? R.drawable.ic_ita_flash :
		ita_name.equals("壁紙") ? R.drawable.ic_ita_kabegami :
		ita_name.equals("壁紙二") ? R.drawable.ic_ita_kabegami2 :
		ita_name.equals("東方") ? R.drawable.ic_ita_toho :
		ita_name.equals("お絵かき") ? R.drawable.ic_ita_oekaki :
		ita_name.equals("落書き") ? R.drawable.ic_ita_rakugaki :
		ita_name.equals("落書き裏") ? R.drawable.ic_ita_rakugaki_ura :
		ita_name.equals("アクア") ? R.drawable.ic_ita_aqua :
		ita_name.equals("ニュース表") ? R.drawable.ic_ita_new_omote :
		ita_name.equals("雑談") ? R.drawable.ic_ita_zatsudan :
		ita_name.equals("東日本大震災") ? R.drawable.ic_ita_daishinsai :
		ita_name.equals("原子力発電") ? R.drawable.ic_ita_genpatsu :
		ita_name.equals("二次裏(てすとjun)") ? R.drawable.ic_ita_test_jun :
		ita_name.equals("発電") ? R.drawable.ic_ita_hatsuden :
		R.drawable.ic_ita_not_exist;
	}
}
