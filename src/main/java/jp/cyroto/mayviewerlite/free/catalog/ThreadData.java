/*
 * Holds one catalog thread entry: title, reply count kept as text, URLs, board names and a numeric
 * id. The constructors differ mainly in how they get the id. Some take it directly, and others
 * parse it from the thread URL's file name.
 */
package jp.cyroto.mayviewerlite.free.catalog;

public class ThreadData {
	private String title;
	private String res_num;
	private String thread_url, itaShortName;
	private String thumb_url;
	private int thread_id;
	/**
	 * These public flags are changed directly; CatalogAdapter reads on_watching and on_search to
	 * choose row colors.
	 */
	public boolean on_img = false;
	public boolean on_watching = false;
	public boolean on_search = false;
	private String ita_name , ita_url;

	/**
	 * Leaves every string null, the id 0 and all flags false.
	 */
	public ThreadData() {

	}

	public ThreadData(int thread_id, String title, String res_num, String thread_url,
			String thumb_url, String ita_name) {
		this.thread_id = thread_id;
		this.res_num = res_num;
		this.title = title;
		this.thread_url = thread_url;
		this.thumb_url = thumb_url;
		this.ita_name = ita_name;
	}

	public ThreadData(String title, String res_num, String thread_url,
			String thumb_url, boolean on_w) {
		this.title = title;
		this.res_num = res_num;
		this.thread_url = thread_url;
		this.thumb_url = thumb_url;
		this.on_watching = on_w;
		// The id is the text between the last '/' and the last '.'; for example
		// ".../res/12345.htm" gives 12345. A null URL, a missing '.' or a non-numeric name throws.
		thread_id = Integer
				.parseInt(thread_url.substring(
						thread_url.lastIndexOf("/") + 1,
						thread_url.lastIndexOf(".")));
	}

	public ThreadData(String title, String res_num, String thread_url,
			String thumb_url, boolean on_w, String itaName) {
		this.title = title;
		this.res_num = res_num;
		this.thread_url = thread_url;
		this.thumb_url = thumb_url;
		this.on_watching = on_w;
		this.ita_name = itaName;
		thread_id = Integer
				.parseInt(thread_url.substring(
						thread_url.lastIndexOf("/") + 1,
						thread_url.lastIndexOf(".")));
	}

	/**
	 * The reply count arrives as an int and is stored as a string, so getResNum returns "57" for
	 * 57.
	 */
	public ThreadData(String title, int resNum, String threadUrl,
			int threadId, boolean on_w,String thumbnail_url) {
		this.title = title;
		this.res_num = ""+resNum;
		this.thread_url = threadUrl;
		this.thread_id = threadId;
		this.thumb_url = thumbnail_url;
		this.on_watching = on_w;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setResNum(String res_num) {
		this.res_num = res_num;
	}

	public void setThumbUrl(String thumburl) {
		this.thumb_url = thumburl;
	}

	/**
	 * The id is not parsed again here, so thread_id keeps its earlier value.
	 */
	public void setUrl(String Url){
		this.thread_url=Url;
	}
	public void setItaName(String itaName){
		this.ita_name=itaName;
	}

	public String getTitle() {
		return title;
	}

	public String getResNum() {
		return res_num;
	}

	public String getThreadUrl() {
		return thread_url;
	}

	public String getThumbUrl() {
		return thumb_url;
	}

	public int getThreadId(){
		return thread_id;
	}

	public String getItaName() {
		return this.ita_name;
	}

	public void setItaUrl(String itaUrl) {
		this.ita_url = itaUrl;
	}

	public String getItaUrl(){
		return ita_url;
	}

	public void setShortItaName(String sin) {
		this.itaShortName = sin;
	}

	public String getShortItaName(){
		return itaShortName;
	}
}
