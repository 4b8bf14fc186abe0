/*
 * Result of a reply post: the response message and a success flag.
 */
package jp.cyroto.mayviewerlite.free.postdata;

public class WritingResultData {
	public String text;
	public boolean result;

	public WritingResultData(String t, boolean r) {
		text = t;
		result = r;
	}
}
