/*
 * One row of the board list: a display name, the board URL and a favourite flag, which is the only
 * field that can change after construction.
 */
package jp.cyroto.mayviewerlite.free.main;

/**
 * 板一覧の1行分のデータ
 */
public class ItaData {

	private String name;
	private String url;
	private boolean fav;

	public ItaData(String name, String url, boolean fav){
		this.name = name;
		this.url = url;
		this.fav = fav;
	}

	public String getName(){
		return name;
	}

	public String getUrl(){
		return url;
	}

	public boolean getFav(){
		return fav;
	}

	public void setFav(boolean fav){
		this.fav = fav;
	}
}
