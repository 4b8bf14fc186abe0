/*
 * Reads an HTML string one tag at a time. pos always holds the index of the next '<', or -1 when
 * none is left, and each next() cuts out one tag and the text that follows it before moving pos
 * on.
 */
package jp.cyroto.mayviewerlite.free.support;

/**
 * HTMLを先頭から順にタグ単位で読み出すクラス
 * 閉じタグは"/a"のような名前で返し、名前の大文字小文字はそのまま
 */
public class HTMLParser {

	private final String html;
	private int pos;

	public HTMLParser(String html){
		this.html = html;
		this.pos = html.indexOf('<');
	}

	/** 次のタグがあるか(読み進めない) */
	public boolean hasNext(){
		return pos != -1 && html.indexOf('>', pos) != -1;
	}

	/** 次のタグを返す */
	public Tag next(){
		// Call this only after hasNext() returned true: with no '>' left, end is -1 and the
		// substring calls fail.
		int end = html.indexOf('>', pos);
		String tagStr = html.substring(pos, end + 1);
		String inner = html.substring(pos + 1, end);
		int nameEnd = 0;
		// The name runs up to the first whitespace, so "<a href=x>" gives the name "a" and the
		// rest " href=x" with its leading space kept.
		while(nameEnd < inner.length() && !Character.isWhitespace(inner.charAt(nameEnd))){
			nameEnd++;
		}
		pos = html.indexOf('<', end + 1);
		// After the last tag, the text runs to the end of the string.
		String text = html.substring(end + 1, pos == -1 ? html.length() : pos);
		return new Tag(tagStr, inner.substring(0, nameEnd), inner.substring(nameEnd), text);
	}
}
