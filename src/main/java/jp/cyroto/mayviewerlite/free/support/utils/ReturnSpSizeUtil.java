/*
 * Maps a stored text-size setting string to a dimension resource id by testing the string against
 * a fixed list of keys, falling back to a default for anything unlisted. The returned int is a
 * resource id, not a pixel or sp value, and must be resolved through Resources to get a size.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import jp.cyroto.mayviewerlite.free.R;

/**
 * Stateless; its single method holds the whole key-to-resource table as one chained conditional
 * expression.
 */
public class ReturnSpSizeUtil {
	/**
	 * setting_size must not be null, since the first test calls equals on it and would throw
	 * NullPointerException. Matching is exact and case-sensitive, so "12TS4" or "12ts4 " falls
	 * through to the default. To add a size, insert a key and resource pair anywhere before the
	 * final fallback; the resource name must also exist as a dimen entry, or the R.dimen reference
	 * will not compile.
	 */
	public static int getResourceId(String setting_size){
		// Each key is digits, "ts" and one digit, and selects the resource whose name ends in
		// those digits joined: "12ts4" gives text_size_124, and "9ts0" gives text_size_90. For
		// each leading number 9 to 23 the last digit runs 0, 2, 4, 6, 8, then comes 24ts0, plus
		// the single extra key 10ts5 for text_size_105: 77 keys in all. Tests run in order and the
		// first match wins, so a lookup costs up to 77 string comparisons. Unknown keys return
		// text_size_140, the same resource as "14ts0".
		return	setting_size.equals("9ts0") ? R.dimen.text_size_90 : setting_size.equals("9ts2") ? R.dimen.text_size_92 : setting_size.equals("9ts4") ? R.dimen.text_size_94 :
				setting_size.equals("9ts6") ? R.dimen.text_size_96 : setting_size.equals("9ts8") ? R.dimen.text_size_98 : setting_size.equals("10ts0") ? R.dimen.text_size_100 :
				setting_size.equals("10ts2") ? R.dimen.text_size_102 : setting_size.equals("10ts4") ? R.dimen.text_size_104 : setting_size.equals("10ts5") ? R.dimen.text_size_105 :
				setting_size.equals("10ts6") ? R.dimen.text_size_106 : setting_size.equals("10ts8") ? R.dimen.text_size_108 : setting_size.equals("11ts0") ? R.dimen.text_size_110 :
				setting_size.equals("11ts2") ? R.dimen.text_size_112 : setting_size.equals("11ts4") ? R.dimen.text_size_114 : setting_size.equals("11ts6") ? R.dimen.text_size_116 :
				setting_size.equals("11ts8") ? R.dimen.text_size_118 : setting_size.equals("12ts0") ? R.dimen.text_size_120 : setting_size.equals("12ts2") ? R.dimen.text_size_122 :
				setting_size.equals("12ts4") ? R.dimen.text_size_124 : setting_size.equals("12ts6") ? R.dimen.text_size_126 : setting_size.equals("12ts8") ? R.dimen.text_size_128 :
				setting_size.equals("13ts0") ? R.dimen.text_size_130 : setting_size.equals("13ts2") ? R.dimen.text_size_132 : setting_size.equals("13ts4") ? R.dimen.text_size_134 :
				setting_size.equals("13ts6") ? R.dimen.text_size_136 : setting_size.equals("13ts8") ? R.dimen.text_size_138 : setting_size.equals("14ts0") ? R.dimen.text_size_140 :
				setting_size.equals("14ts2") ? R.dimen.text_size_142 : setting_size.equals("14ts4") ? R.dimen.text_size_144 : setting_size.equals("14ts6") ? R.dimen.text_size_146 :
				setting_size.equals("14ts8") ? R.dimen.text_size_148 : setting_size.equals("15ts0") ? R.dimen.text_size_150 : setting_size.equals("15ts2") ? R.dimen.text_size_152 :
				setting_size.equals("15ts4") ? R.dimen.text_size_154 : setting_size.equals("15ts6") ? R.dimen.text_size_156 : setting_size.equals("15ts8") ? R.dimen.text_size_158 :
				setting_size.equals("16ts0") ? R.dimen.text_size_160 : setting_size.equals("16ts2") ? R.dimen.text_size_162 : setting_size.equals("16ts4") ? R.dimen.text_size_164 :
				setting_size.equals("16ts6") ? R.dimen.text_size_166 : setting_size.equals("16ts8") ? R.dimen.text_size_168 : setting_size.equals("17ts0") ? R.dimen.text_size_170 :
				setting_size.equals("17ts2") ? R.dimen.text_size_172 : setting_size.equals("17ts4") ? R.dimen.text_size_174 : setting_size.equals("17ts6") ? R.dimen.text_size_176 :
				setting_size.equals("17ts8") ? R.dimen.text_size_178 : setting_size.equals("18ts0") ? R.dimen.text_size_180 : setting_size.equals("18ts2") ? R.dimen.text_size_182 :
				setting_size.equals("18ts4") ? R.dimen.text_size_184 : setting_size.equals("18ts6") ? R.dimen.text_size_186 : setting_size.equals("18ts8") ? R.dimen.text_size_188 :
				setting_size.equals("19ts0") ? R.dimen.text_size_190 : setting_size.equals("19ts2") ? R.dimen.text_size_192 : setting_size.equals("19ts4") ? R.dimen.text_size_194 :
				setting_size.equals("19ts6") ? R.dimen.text_size_196 : setting_size.equals("19ts8") ? R.dimen.text_size_198 : setting_size.equals("20ts0") ? R.dimen.text_size_200 :
				setting_size.equals("20ts2") ? R.dimen.text_size_202 : setting_size.equals("20ts4") ? R.dimen.text_size_204 : setting_size.equals("20ts6") ? R.dimen.text_size_206 :
				setting_size.equals("20ts8") ? R.dimen.text_size_208 : setting_size.equals("21ts0") ? R.dimen.text_size_210 : setting_size.equals("21ts2") ? R.dimen.text_size_212 :
				setting_size.equals("21ts4") ? R.dimen.text_size_214 : setting_size.equals("21ts6") ? R.dimen.text_size_216 : setting_size.equals("21ts8") ? R.dimen.text_size_218 :
				setting_size.equals("22ts0") ? R.dimen.text_size_220 : setting_size.equals("22ts2") ? R.dimen.text_size_222 : setting_size.equals("22ts4") ? R.dimen.text_size_224 :
				setting_size.equals("22ts6") ? R.dimen.text_size_226 : setting_size.equals("22ts8") ? R.dimen.text_size_228 : setting_size.equals("23ts0") ? R.dimen.text_size_230 :
				setting_size.equals("23ts2") ? R.dimen.text_size_232 : setting_size.equals("23ts4") ? R.dimen.text_size_234 : setting_size.equals("23ts6") ? R.dimen.text_size_236 :
				setting_size.equals("23ts8") ? R.dimen.text_size_238 : setting_size.equals("24ts0") ? R.dimen.text_size_240 : R.dimen.text_size_140;
	}
}
