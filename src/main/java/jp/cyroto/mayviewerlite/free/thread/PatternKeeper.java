/*
 * Precompiled regular expressions kept as shared constants for matching post text.
 */
package jp.cyroto.mayviewerlite.free.thread;

import java.util.regex.Pattern;

public class PatternKeeper {

	public static final Pattern REPRLY_PATTERN = Pattern.compile("(>.*?\\n)|(>.*$)", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches http, https or ttp, then a run of characters other than control codes, space,
	 * parentheses, quotes, angle brackets and 0x7F-0xFF.
	 */
	public static final Pattern GREEDY_URL_MATCH_PATTERN = Pattern.compile("(http|https|ttp):([^\\x00-\\x20()\"<>\\x7F-\\xFF])*", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches names such as "ss12345.jpg": a prefix, any character, digits, any character, a dot,
	 * then one of the listed extensions.
	 */
	public static final Pattern SHIOKARA_MATCH_PATTERN = Pattern.compile("((ss)|(sp)|(sq)|(su)).[0-9]+.\\.((jpg)|(png)|(gif)|(bmp)|(tif)|(tiff)|(sai)|(psd)|(pdf)|(eps)|(ai)|(mht)|(lzh)|(zip)|(7z)|(rar)|(gca)|(txt)|(xls)|(doc)|(ppt)|(swf)|(flv)|(f4v)|(mid)|(wav)|(wma)|(wmv)|(avi)|(mpg)|(mp3)|(mp4)|(m4a)|(ogg)|(webm)|(3g2)|(3gp)|(mmf)|(aif)|(pls)|(asf)|(rpy))", Pattern.CASE_INSENSITIVE);

	public static final Pattern DELETE_TEXT_PATTERN = Pattern.compile("((スレッドを立てた人によって削除されました)|(書き込みをした人によって削除されました))");
}
