/*
 * Static string and data helpers: width counting and prefix cutting that weigh printable ASCII and
 * half-width katakana as 1 and every other char as 2, Shift_JIS file writing, bitmap compression
 * to bytes, and an ASCII letter test.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.graphics.Bitmap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class AnotherSupportUtil {

	/**
	 * 文字列の byte 単位での長さを返す
	 * 
	 * @param text
	 *            文字列
	 * @return byte 単位の長さ
	 */
	public static int getByteLength(String text) {
		// Example: "aア" gives 1 for 'a' plus 2 for the full-width katakana, total 3; a tab, or
		// each half of a surrogate pair, also counts 2.
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 0x0020) && (c <= 0x007e)) { // 半角文字
				length++;
			} else if ((c >= 0xff61) && (c <= 0xff9f)) { // 半角カタカナ
				length++;
			} else { // 全角文字
				length += 2;
			}
		}
		return length;
	}

	public static String getSubstringBasedOnByte(int mbyte, String text) {
		int length = 0;
		for(int i = 0 ;i < text.length(); i++){
			char c = text.charAt(i);

			if ((c >= 0x0020) && (c <= 0x007e)) { // 半角文字
				length++;
			} else if ((c >= 0xff61) && (c <= 0xff9f)) { // 半角カタカナ
				length++;
			} else { // 全角文字
				length += 2;
			}

			// Cuts before the char that overflows, so the result is the longest prefix within
			// mbyte; with mbyte 3, "abあ" reaches 4 at 'あ' and returns "ab".
			if(length > mbyte){
				return text.substring(0,i);
			}
		}

		return text;
	}

	/**
	 * 文字列のファイルに出力する
	 * 
	 * @param data
	 *            書き込む文字列
	 * @param filepath
	 *            ファイルの出力先
	 * @throws IOException
	 */
	public static void writeData(String data, String filepath)
			throws IOException {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			fos = new FileOutputStream(filepath);
			// The file is overwritten and encoded as Shift_JIS regardless of the platform default.
			osw = new OutputStreamWriter(fos, "Shift_JIS");
			bw = new BufferedWriter(osw);
			bw.write(data, 0, data.length());
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	public static byte[] bmp2data(Bitmap bitmap, Bitmap.CompressFormat cf, int quality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(cf, quality, stream);
		return stream.toByteArray();
	}
	
	/**
	 * 文字列にアルファベットが含まれるかを調べる
	 * 
	 * @return　アルファベットの有無
	 */
	public static boolean checkAlphabet(String str){
		
		for(int i=0;i<str.length();i++){
			char c = str.charAt(i);
			
			// Only ASCII letters match, so a string of full-width letters returns false.
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')){
				return true;
			}
		}
		
		return false;
	}

}
