/*
 * Network and file helpers built on HttpURLConnection and MediaStore: a 404 probe that retries on
 * timeout, an HTML fetch handed to HTMLParser, and gallery registration that picks a MIME type
 * from the file extension via getSuffix.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.cyroto.mayviewerlite.free.support.HTMLParser;

public class HttpUtil {

	/**
	 * 404エラーかどうかを確認する
	 *
	 * @param read_url
	 *            リンク
	 * @return 404エラーだったらfalse
	 */
	public static boolean check404(String read_url){
		// Three attempts in all: the first, plus up to two retries after socket timeouts.
		return check404(read_url, 3);
	}

	private static boolean check404(String read_url, int tries){
		// Returns false for a 404 or any exception other than a timeout; every other status,
		// including other errors, and a timeout on every try, returns true.
		boolean check_flag = true;
		HttpURLConnection http = null;
		try {
			URL url = new URL(read_url);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			// Only connecting is bounded by this limit; a slow response after the connection opens
			// is not cut off here.
			http.setConnectTimeout(5000);
			http.connect();
			if(http.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){//404かどうか
				check_flag = false;//404だった場合
			}
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			// Disconnects before recursing so each retry opens its own connection; finally
			// disconnects again once the recursive result returns.
			if(http != null){
				http.disconnect();
			}
			// Each timeout starts a fresh attempt, up to tries attempts in all.
			if(tries > 1) return check404(read_url, tries - 1);//再帰呼び出し
		} catch(Exception e){
			e.printStackTrace();
			check_flag = false;
		} finally {
			if(http != null){
				http.disconnect();
			}
		}
		return check_flag;
	}

	/**
	 * HTMLを取得し、HTMLParserクラスのオブジェクトとして取得する
	 *
	 * @param read_url
	 *            リンク
	 * @return HTMLParserオブジェクト
	 */
	public static HTMLParser getHTML(String read_url){
		StringBuffer sb = new StringBuffer();
		try {
			URL url = new URL(read_url);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setConnectTimeout(5000);
			http.connect();
			InputStreamReader isr
			= new InputStreamReader(http.getInputStream(), "SJIS");
			BufferedReader br = new BufferedReader(isr);
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				// readLine drops line terminators, so lines are joined with no separator: "a\nb"
				// becomes "ab".
				sb.append(line);
			}
			br.close();
			http.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a malformed URL or an error status that makes getInputStream
			// throw, gives null instead of a parser.
			return null;
		}
		return new HTMLParser(sb.toString());
	}

	/**
	 * ファイルを拡張子チェックしつつギャラリーに登録する
	 *
	 * @param con
	 *            Context
	 * @param file
	 *            ファイル
	 */
	public static void setGallery(Context con, File file){
		String filepath = file.getPath();
		String filename = file.getName();
		String suffix = HttpUtil.getSuffix(file);
		String mimetype = "";
		// The comparison is case-sensitive, so "photo.JPG" gets no MIME type and is not inserted.
		if(suffix.equals("jpg") || suffix.equals("jpeg")){
			mimetype = "image/jpeg";
		} else if(suffix.equals("gif")){
			mimetype = "image/gif";
		} else if(suffix.equals("png")){
			mimetype = "image/png";
		}

		if(mimetype != ""){
			ContentResolver contentresolver = con.getContentResolver();
			ContentValues contentvalues = new ContentValues();
			contentvalues.put(MediaStore.Images.Media.MIME_TYPE, mimetype);
			contentvalues.put(MediaStore.Images.Media.DATA, filepath);
			contentvalues.put(MediaStore.Images.Media.TITLE, filename);
			contentvalues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			contentresolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);
		}
	}

	/**
	 * ファイルの拡張子を取得する ディレクトリの場合は空文字列を返す
	 *
	 * @param file
	 *            拡張子取得対象ファイル
	 * @return suffix 拡張子
	 */
	public static String getSuffix(File file){
		String filename;
		String suffix = "";
		int last_dot_position;
		// Directories, and names without a dot, keep the empty default.
		if(!file.isDirectory()){
			filename = file.getName();
			last_dot_position = filename.lastIndexOf(".");
			if(last_dot_position != -1){
				// Takes the text after the last dot of the name only: "a.tar.gz" gives "gz",
				// "name." gives "", and a dot in a parent folder is ignored.
				suffix = filename.substring(last_dot_position + 1);
			}
		}
		return suffix;
	}
}
