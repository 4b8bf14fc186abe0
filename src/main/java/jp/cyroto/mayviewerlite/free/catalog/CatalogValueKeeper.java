/*
 * Two public static strings, shared across the whole process.
 */
package jp.cyroto.mayviewerlite.free.catalog;

/**
 * カタログ画面だけで持つ必要のある値を保持するファイル
 *
 */
public class CatalogValueKeeper {
	public static String nowItaName;
	public static String nowReadUrl;
}
