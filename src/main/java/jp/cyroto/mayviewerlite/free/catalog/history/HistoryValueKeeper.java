/*
 * Stores one static date string; the getter returns the last value set, or null before the first
 * set.
 */
package jp.cyroto.mayviewerlite.free.catalog.history;

/**
 * このファイルでは履歴画面のみで扱うデータを保持するファイル
 *
 */
public class HistoryValueKeeper {
	private static String lastDate;
	public static void setLastDate(String str){
		lastDate=str;
	}
	public static String getLastDateStr(){
		return lastDate;
	}
}
