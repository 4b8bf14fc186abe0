/*
 * Reads this app's versionCode from the package manager; a NameNotFoundException is wrapped in an
 * unchecked IllegalStateException so callers need no try block.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class VersionCodeGetter {

	/** マニフェストのversionCode(DBのバージョンとして使う) */
	public static int getVersionCode(Context context){
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
