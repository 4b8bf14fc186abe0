/*
 * Downloads one thread page and turns each post in it into a ResData in res_list. The constructor
 * does all the work synchronously. run fetches the HTML with getHtmlText, parses the first post
 * with create0res from the block that RES_0_PATTERN matches, then parses every table that
 * RES_PATTERN matches with createRes, in page order. Both parsers pull each field with its own
 * pattern, and a field whose pattern finds nothing stays null instead of dropping the post. A
 * failed fetch, or a first post that cannot be found, sets res_list to null.
 */
package jp.cyroto.mayviewerlite.free.thread;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyroto.mayviewerlite.free.support.HttpHelper;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReadThreadDataUsingPattern {
	/**
	 * Each later post is a border=0 table, with or without class=deleted; the non-greedy body
	 * stops at the first </table>.
	 */
	static final Pattern RES_PATTERN =				Pattern.compile("((<table border=0>)|(<table border=0 class=deleted>))(.*?)</table>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * The first post runs from a fixed marker text to the first </blockquote>, and DOTALL lets the
	 * match span lines.
	 */
	static final Pattern RES_0_PATTERN =			Pattern.compile("広告:::(.*?)</blockquote>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	static final Pattern TITLE_PATTERN =			Pattern.compile("<font color='#cc1105'><b>(.*?)</b></font>", Pattern.CASE_INSENSITIVE);
	static final Pattern AUTHOR_PATTERN =			Pattern.compile("<font color='#117743'><b>(.*?)</b></font>", Pattern.CASE_INSENSITIVE);
	static final Pattern CONTENT_PATTERN =			Pattern.compile("<blockquote.*?>(.*)</blockquote>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Not DOTALL; group 1 is the text between the last > and " No.", and group 2 runs up to the
	 * next <.
	 */
	static final Pattern DATE_PATTERN = 			Pattern.compile(".*>(.*?) No.(.*?)(<|<blockquote>)", Pattern.CASE_INSENSITIVE);
	static final Pattern IMAGE_PATTERN = 			Pattern.compile("<a href=('|\")(http:.*?)('|\").*?>(.*?)</a>", Pattern.CASE_INSENSITIVE);
	static final Pattern EMAIL_PATTERN =			Pattern.compile("<a href=\"mailto:(.*?)\">(.*?)</a>", Pattern.CASE_INSENSITIVE);
	static final Pattern DELETE_TIME_PATTERN = 		Pattern.compile("<small>(.*?)</small>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	static final Pattern THUMB_PATTERN = 			Pattern.compile("<img src=('|\")(.*?)('|\")(.*?)>", Pattern.CASE_INSENSITIVE);
	static final Pattern FONT_PATTERN =				Pattern.compile("<font.*?>", Pattern.CASE_INSENSITIVE);
	static final Pattern SLA_FONT_PATTERN =			Pattern.compile("</font>", Pattern.CASE_INSENSITIVE);
	static final Pattern FOR_MAIL =					Pattern.compile("<a href=.*?>(.*?)</a>");
	/**
	 * Needs a space after the height value; for " width=250 height=188 alt=x", group 1 is 250 and
	 * group 2 is 188.
	 */
	static final Pattern THUMBNAIL_SIZE = 			Pattern.compile("width=(.*?) height=(.*?) ");

	private String read_url = null;

	public ArrayList<ResData> res_list = new ArrayList<ResData>();

	/**
	 * Fetches and parses before returning, so the network round trip happens on the calling
	 * thread.
	 */
	public ReadThreadDataUsingPattern(String url) {
		this.read_url = url;
		run();
	}

	private void run() {
		try {
		String html = getHtmlText(read_url);

		// find() is unchecked: with no match, group() throws, and the catch below ends the whole
		// load.
		Matcher matcher = RES_0_PATTERN.matcher(html);
		matcher.find();
		create0res(matcher.group()); //0スレは別処理

		matcher = RES_PATTERN.matcher(html);
		// Parses every post table on the page, in page order.
		while(matcher.find()) {
			createRes(matcher.group());
		}
		} catch(Exception e) {
			e.printStackTrace();
			// The caller reads null as a failed load.
			res_list = null;
		}
	}
	/**
	 * Returns the body only for status 200; an unparsable URL, any other status or an exception
	 * gives null.
	 */
	private String getHtmlText(String url) {
		String html = null;
		HttpClient http = new DefaultHttpClient();
		try {

			HttpGet get = null;
			try {
				get = new HttpGet(url);
			} catch (Exception e) { e.printStackTrace(); return html; }

			// リクエストヘッダ付加
			get.setHeader("User-Agent", "MayViewer/1.00");
			get.setHeader("Accept-Encoding", "gzip");
			get.setHeader("Keep-Alive", "115");
			get.setHeader("Connection", "keep-alive");

			HttpResponse response = http.execute(get);

			// Statusコードを取得
			StatusLine status = response.getStatusLine();

			// 通信に成功したら文字列取得
			if (status != null && status.getStatusCode() == 200) {

				html = HttpHelper.readTextStream(response);
				http.getConnectionManager().shutdown();
			} else {
				return null;
			}

		} catch (Exception e) { e.printStackTrace(); return html; }
		return html;
	}
	/**
	 * Parses the first post like createRes, except that it keeps the last image link instead of
	 * the first and records the text of the last <small> element as the deletion time.
	 */
	private void create0res(final String str) {
		String title = null, author = null, content = null, date = null, image = null, thumb_image = null, email = null, delete = null;

		String s = str.replaceAll("<!--AnimationGIF-->", ""); //アニメーションGIF対策
		Matcher matcher = TITLE_PATTERN.matcher(s);
		// When find() fails, group(1) throws IllegalStateException, and the empty catch leaves the
		// field null; each field below works the same way.
		matcher.find();
		try {
			title = matcher.group(1);
		} catch(Exception e) { }

		matcher = AUTHOR_PATTERN.matcher(s);
		matcher.find();
		try {
			author = matcher.group(1);
			// An author wrapped in a link is reduced to the link text.
			if(author.indexOf("</a>") != -1) {
				matcher = FOR_MAIL.matcher(author);
				matcher.find();
				author = matcher.group(1);
			}
		} catch(Exception e) { }

		matcher = CONTENT_PATTERN.matcher(s);
		matcher.find();
		try {
			content = matcher.group(1);
		} catch(Exception e) { }

		// Searching only before the first <blockquote keeps date-like text in the body from
		// matching; "</b>12:00 No.345<" gives "12:00 No.345".
		int block_pos = s.indexOf("<blockquote");
		if(block_pos != -1) {
			matcher = DATE_PATTERN.matcher(s.substring(0, block_pos));
		} else {
			matcher = DATE_PATTERN.matcher(s);
		}
		matcher.find();
		try {
			date = matcher.group(1) + " No." + matcher.group(2);
		} catch(Exception e) { }

		matcher = IMAGE_PATTERN.matcher(s);
		String thumbInfo = null, height = null, width = null;
		try {
			while(matcher.find()) {
				image = matcher.group(2);
			}

			matcher = THUMB_PATTERN.matcher(s);
			while(matcher.find()) {
				thumb_image = matcher.group(2);
				thumbInfo  = matcher.group(4);
			}
			if(thumbInfo != null) {
				matcher = THUMBNAIL_SIZE.matcher(thumbInfo);
				while(matcher.find()) {
					height = matcher.group(2);
					width = matcher.group(1);
				}
			}

		} catch(Exception e) { }

		// When no author was found, the mailto link text is put in front of date.
		matcher = EMAIL_PATTERN.matcher(s);
		matcher.find();
		try {
			email = matcher.group(1);
			if(author == null) date = matcher.group(2) + date;
		} catch(Exception e) { }

		matcher = DELETE_TIME_PATTERN.matcher(s);
		try {
			while(matcher.find()) {
				delete = matcher.group(1);
			}
		} catch(Exception e) { }

		System.out.println("title:"+title);
		System.out.println("author:"+author);
		System.out.println("content:"+content);
		System.out.println("date:"+date);
		System.out.println("image:"+image);
		System.out.println("thumb["+width+"x"+height+"]:"+thumb_image);
		System.out.println("email:"+email);
		System.out.println("delete time:"+delete);
		System.out.println("===========");

		// A post whose date or content was not found is kept, with ResData's placeholder date.
		if(date != null) date = date.trim();
		// Content falls back to an empty string before font tags are stripped, so the replace
		// chain below never receives null.
		if(content == null) content = "";
		content = FONT_PATTERN.matcher(content).replaceAll("");
		content = SLA_FONT_PATTERN.matcher(content).replaceAll("");

		// &amp; is decoded last, so "&amp;gt;" ends up as the literal text "&gt;" rather than ">".
		ResData rd = new ResData(
						author, title,
						content.replaceAll("&gt;", ">").replaceAll("&#44;", ",").replaceAll("&lt;", "<").replaceAll("&quot;", "\"").replaceAll("&#39;", "'").replaceAll("&amp;", "&"),
						image, thumb_image, date, delete, email
		);
		// The thumbnail size is set only when both dimensions were found.
		if(height != null && width != null) rd.setThumbnailSize(width, height);

		res_list.add(rd);
	}
	/**
	 * Parses one later post; a red font tag in its body marks it as deleted, and only the first
	 * image link is kept.
	 */
	private void createRes(final String str) {
		String title = null, author = null, content = null, date = null, image = null, thumb_image = null, email = null;
		boolean del = false;

		String s = str.replaceAll("<!--AnimationGIF-->", ""); //アニメーションGIF対策
		Matcher matcher = TITLE_PATTERN.matcher(s);
		matcher.find();
		try {
			title = matcher.group(1);
		} catch(Exception e) { }

		matcher = AUTHOR_PATTERN.matcher(s);
		matcher.find();
		try {
			author = matcher.group(1);
			if(author.indexOf("</a>") != -1) {
				matcher = FOR_MAIL.matcher(author);
				matcher.find();
				author = matcher.group(1);
			}
		} catch(Exception e) { }

		matcher = CONTENT_PATTERN.matcher(s);
		matcher.find();
		try {
			content = matcher.group(1);
			// The red-font check runs on the raw body, before font tags are stripped below.
			if(content.indexOf("<font color=\"#ff0000\">") != -1) del = true;
		} catch(Exception e) { }

		int block_pos = s.indexOf("<blockquote");
		if(block_pos != -1) {
			matcher = DATE_PATTERN.matcher(s.substring(0, block_pos));
		} else {
			matcher = DATE_PATTERN.matcher(s);
		}
		matcher.find();
		try {
			date = matcher.group(1) + " No." + matcher.group(2);
		} catch(Exception e) { }

		matcher = IMAGE_PATTERN.matcher(s);
		// With no link, group(2) throws, and the thumbnail lookup in the same try is skipped too.
		matcher.find();
		String thumbInfo = null, height = null, width = null;
		try {
			image = matcher.group(2);
			matcher = THUMB_PATTERN.matcher(s);

			while(matcher.find()) {
				thumb_image = matcher.group(2);
				thumbInfo  = matcher.group(4);
			}
			if(thumbInfo != null) {
				matcher = THUMBNAIL_SIZE.matcher(thumbInfo);
				while(matcher.find()) {
					height = matcher.group(2);
					width = matcher.group(1);
				}
			}

		} catch(Exception e) { }

		matcher = EMAIL_PATTERN.matcher(s);
		matcher.find();
		try {
			email = matcher.group(1);
			if(author == null) date = matcher.group(2) + date;
		} catch(Exception e) { }

		System.out.println("title:"+title);
		System.out.println("author:"+author);
		System.out.println("content:"+content);
		System.out.println("date:"+date);
		System.out.println("image:"+image);
		System.out.println("thumb["+width+"x"+height+"]:"+thumb_image);
		System.out.println("email:"+email);
		System.out.println("===========");

		if(date != null) date = date.trim();
		if(content == null) content = "";
		content = FONT_PATTERN.matcher(content).replaceAll("");
		content = SLA_FONT_PATTERN.matcher(content).replaceAll("");

		// This constructor takes the deleted flag, while the first post's constructor takes the
		// deletion-time string.
		ResData rd = new ResData(
						author, title,
						content.replaceAll("&gt;", ">").replaceAll("&#44;", ",").replaceAll("&lt;", "<").replaceAll("&quot;", "\"").replaceAll("&#39;", "'").replaceAll("&amp;", "&"),
						image, thumb_image, date, email, del
		);
		if(height != null && width != null) rd.setThumbnailSize(width, height);

		res_list.add(rd);
	}
}
