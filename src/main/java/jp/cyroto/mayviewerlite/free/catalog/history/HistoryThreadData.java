/*
 * A history entry. Its constructor turns a "Y-M-D h:m..." timestamp into "M月D日 h:m". Month and day
 * go through parseInt, so "03" becomes "3", while the hour and minute stay text, so "09" stays
 * "09".
 */
package jp.cyroto.mayviewerlite.free.catalog.history;

public class HistoryThreadData {

	/**
	 * Set to true by DownloadTaskForHistory when no thumbnail file exists.
	 */
	public boolean isNotImage = false;
	private int thread_id, res_count;

	private boolean isFavorited=false;
	private boolean isChecked=false;
	private String ita_name, thread_url, date, title, itaUrl;
	private int onTab;

	public HistoryThreadData(int ti, String d, String t, int rc,String iu , String in, String tu, int ot, int isF) {
		thread_id = ti;
		// A null timestamp leaves date null; setDate has no such check and throws on null or on a
		// string with no space.
		if (d != null) {
			String[] sp = d.split(" ");

			String[] date_sp = sp[0].split("-");
			String[] time_sp = sp[1].split(":");
			date = "" + Integer.parseInt(date_sp[1]) + "月" + Integer.parseInt(date_sp[2]) + "日 " + time_sp[0] + ":" + time_sp[1];
		}
		title = t;
		res_count = rc;
		itaUrl = iu;
		ita_name = in;
		thread_url = tu;
		onTab = ot;
		// Only a value of exactly 1 marks the entry favorited; any other value leaves it false.
		if (isF == 1) isFavorited = true;
	}

	public int getThreadId() {
		return thread_id;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public int getResCount() {
		return res_count;
	}

	public String getItaName() {
		return ita_name;
	}

	public String getThreadUrl() {
		return thread_url;
	}

	public void setFavorited(boolean b) {
		isFavorited = b;
	}

	public boolean isFavorited() {
		return isFavorited;
	}

	public void setChecked(boolean b) {
		isChecked = b;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public String getItaUrl() {
		return itaUrl;
	}

	public int getOnTab() {
		return onTab;
	}

	public void setDate(String d) {
		String[] sp = d.split(" ");

		String[] date_sp = sp[0].split("-");
		String[] time_sp = sp[1].split(":");
		date = "" + Integer.parseInt(date_sp[1]) + "月" + Integer.parseInt(date_sp[2]) + "日 " + time_sp[0] + ":" + time_sp[1];
	}

}
