/*
 * One link found in a post, compared and hashed by its title and URL together.
 */
package jp.cyroto.mayviewerlite.free.thread;

/**
 * レス中のリンク(表示名とURL)
 */
public class LinkData {

	public final String TITLE;
	public final String URL;

	public LinkData(String title, String url){
		TITLE = title;
		URL = url;
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof LinkData)) return false;
		LinkData other = (LinkData)o;
		// String.valueOf lets null fields compare and hash without throwing; two null titles or
		// two null URLs count as equal.
		return String.valueOf(TITLE).equals(String.valueOf(other.TITLE))
				&& String.valueOf(URL).equals(String.valueOf(other.URL));
	}

	@Override
	public int hashCode(){
		return String.valueOf(TITLE).hashCode() * 31 + String.valueOf(URL).hashCode();
	}
}
