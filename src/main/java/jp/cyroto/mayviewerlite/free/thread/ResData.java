/*
 * Holds one post of a thread and prepares it for display. Each constructor fills the fields from
 * its own input form, collects URLs from the email field and then the body into links through
 * checkLinks, and ends by building the colored body through onMatchingText, which also adds
 * shiokara file links and may set have_relation. The constructors that take a raw date string
 * split it on spaces into date, an optional ID and the number, and the number with "No." removed
 * becomes resId. modifyText and modifyDeleted change only fields, so reloadSpannable must follow
 * them for the display to match.
 */
package jp.cyroto.mayviewerlite.free.thread;

import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.SubscriptSpan;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

public class ResData {
	private String author = null;
	private String title = null;
	private String text = null;
	private String img_url = null;
	private String thumbnail_url = null;
	/** -1 : unknown */
	private int[] thumbnailSize = new int[]{-1, -1};
	private String img_name = null;
	private String date = null;
	private String num = null;
	private String DELETE_TIME = null;
	private String email_content = null;//メール欄の内容
	private boolean ReadingFalse = false;
	private String ID = null;
	/**
	 * Stays -1 until a constructor sets it from the parsed number.
	 */
	private int resId = -1;
	public boolean have_relation = false;//本文にリプライ表記があればtrue
	/**
	 * Insertion-ordered, so links keep the order they were found in: email URLs, body URLs, then
	 * shiokara links.
	 */
	public LinkedHashSet<LinkData> links = new LinkedHashSet<LinkData>();
	private Spannable textSpannable = null;
	private boolean isDeleted = false;
	private int item_position = -1;
	/**
	 * Stays null until addRelation is first called; getRelation returns it as is.
	 */
	private Set<Integer> relations;
	
	public ResData(String _author, String _title, String _text, String _img_url, String _thumbnail_url, String _date,
			String _delete_time, String _email){
		this.author = _author;
		this.title = _title;
		// The body is HTML-decoded only when it contains "&"; otherwise the only change is that
		// each <br> becomes a newline.
		if (_text.indexOf("&") != -1) {
			this.text = Html.fromHtml(_text).toString();
		} else {
			this.text = _text.replaceAll("<br>", "\n");
		}
		// null date is replaced with a placeholder (number 0)
		if(_date == null){
			_date = "--- 0";
		}
		// For example "d No.12" gives date "d" and num "No.12", and "d x No.12" also puts "x" into
		// ID; other part counts leave num unset.
		String[] split = _date.split(" ");
		// get date, number
		switch (split.length){
		case 2:
			this.date = split[0];
			this.num = split[1];
			break;
		case 3:
			this.date = split[0];
			this.num = split[2];
			this.ID = split[1];
			break;
		}
		// Removing "No." leaves only digits, so "No.12" gives resId 12 and the placeholder gives
		// 0; anything else left over makes parseInt throw NumberFormatException.
		this.num = this.num.replaceAll("No.", "");
		this.resId = Integer.parseInt(this.num);
		System.out.println(_date);
		img_url = _img_url;
		thumbnail_url = _thumbnail_url;
		if(img_url != null){
			// The name is the text after the last '/', so "a/b/c.jpg" gives "c.jpg"; with no '/'
			// lastIndexOf returns -1 and the whole URL is kept.
			img_name = img_url.substring(img_url.lastIndexOf("/")+1);
		}
		if(_email != null){
			email_content = _email;
			checkLinks(email_content, "[メル欄]");
		}
		DELETE_TIME = _delete_time;
		// リンクのチェック
		checkLinks(this.text, "[リンク]");
		// Runs last because it reads text and isDeleted, which must already be set.
		onMatchingText(this.text);
	}
	
	public ResData(String _author, String _title, String _text, String _img_url
			, String _thumbnail_url, String _date, String _email
			, String _ID, int _res_id, int delete_num, String thumbSizesStr){
		this.author = _author;
		this.title = _title;
		this.text = _text;
		this.img_url = _img_url;
		if(img_url != null){
			img_name = img_url.substring(img_url.lastIndexOf("/")+1);
		}
		this.thumbnail_url = _thumbnail_url;
		this.date = _date;
		this.email_content = _email;
		this.ID = _ID;
		this.num = Integer.toString(_res_id);
		this.resId = _res_id;
		// 0 means not deleted and any other value means deleted, the inverse of getDeletedNum.
		if(delete_num == 0){
			this.isDeleted = false;
		}else{
			this.isDeleted = true; 
		}
		if(this.email_content != null){
			checkLinks(this.email_content, "[メル欄]");
		}
		if(thumbSizesStr != null){
			// The string holds "width,height", so "250,188" gives {250, 188}; without a comma
			// spl[1] throws ArrayIndexOutOfBoundsException.
			String[] spl = thumbSizesStr.split(",");
			this.thumbnailSize[0] = Integer.parseInt(spl[0]);
			this.thumbnailSize[1] = Integer.parseInt(spl[1]);
		}
		// リンクのチェック
		checkLinks(this.text, "[リンク]");
		onMatchingText(this.text);
	}
	
	/**
	 * Differs from the constructor above only by keeping a delete time string instead of a deleted
	 * count, so isDeleted stays false.
	 */
	public ResData(String _author, String _title, String _text, String _img_url
			, String _thumbnail_url, String _date, String _email
			, String _ID, int _res_id, String _delete_time, String thumbSizesStr){
		this.author = _author;
		this.title = _title;
		this.text = _text;
		this.img_url = _img_url;
		if(img_url != null){
			img_name = img_url.substring(img_url.lastIndexOf("/")+1);
		}
		this.thumbnail_url = _thumbnail_url;
		this.date = _date;
		this.email_content = _email;
		this.ID = _ID;
		this.num = Integer.toString(_res_id);
		this.resId = _res_id;
		DELETE_TIME = _delete_time;
		if(this.email_content != null){
			checkLinks(this.email_content, "[メル欄]");
		}
		if(thumbSizesStr != null){
			final String[] spl = thumbSizesStr.split(",");
			this.thumbnailSize[0] = Integer.parseInt(spl[0]);
			this.thumbnailSize[1] = Integer.parseInt(spl[1]);
		}
		// リンクのチェック
		checkLinks(this.text, "[リンク]");
		onMatchingText(this.text);
	}
	
	public ResData(String _author, String _title, String _text, String _img_url, String _thumbnail_url, String _date,
			String _email, boolean _del){
		// null date is replaced with a placeholder (number 0)
		if(_date == null){
			_date = "--- 0";
		}
		this.author = _author;
		this.title = _title;
		// Unlike the first constructor, HTML decoding happens only for numeric entities starting
		// with "&#".
		if (_text.indexOf("&#") != -1) {
			this.text = Html.fromHtml(_text).toString();
		} else {
			this.text = _text.replaceAll("<br>", "\n");
		}
		
		// drop one leading space
		if(!_date.substring(0, 1).equals(" ")){
			_date = " " + _date;
		}
		_date = _date.substring(1);
		Log.v("date", "date:(" + _date + ")");
		String[] _split = _date.split(" ");
		// get date, number
		switch (_split.length){
		case 2:
			this.date = _split[0];
			this.num = _split[1];
			break;
		case 3:
			this.date = _split[0];
			this.num = _split[2];
			this.ID = _split[1];
			break;
		}
		this.num = this.num.replaceAll("No.", "");
		this.resId = Integer.parseInt(this.num);
		
		// Set before onMatchingText so a deleted post gets its red first line.
		this.isDeleted = _del;
		System.out.println(_date);
		if(_email != null){
			email_content = _email;
			checkLinks(email_content, "[メル欄]");
		}
		img_url = _img_url;
		thumbnail_url = _thumbnail_url;
		if(img_url != null){
			img_name = img_url.substring(img_url.lastIndexOf("/")+1);
		}
		// リンクのチェック
		checkLinks(text, "[リンク]");
		onMatchingText(this.text);
	}
	
	/**
	 * links is not cleared first, so the shiokara links found here are added again on top of the
	 * existing entries.
	 */
	public void reloadSpannable(){
		onMatchingText(this.text);
	}
	
	/**
	 * 本文から色付けしたSpannableを作り、塩辛リンクを追加する
	 * @param base_text
	 */
	private void onMatchingText(String base_text){
		if(this.links == null){
			this.links = new LinkedHashSet<LinkData>();
		}
		//塩辛のファイル名の後ろに[塩辛]を付ける
		Matcher shiokara_replacer = PatternKeeper.SHIOKARA_MATCH_PATTERN.matcher(base_text);
		// "$0" puts the whole match back, followed by the tag; every span below is placed on this
		// longer string, so its offsets fit the spannable and not the stored text.
		base_text = shiokara_replacer.replaceAll("$0[塩辛]");
		final Spannable.Factory factory = Spannable.Factory.getInstance();
		final Spannable spannable = factory.newSpannable(base_text);
		final Matcher matcherReply = PatternKeeper.REPRLY_PATTERN.matcher(base_text);
		while(matcherReply.find()){
			this.have_relation = true;
			// getSpanFlags on a span that was never attached returns 0, so every span in this
			// method uses flags 0.
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#789922"))
					, matcherReply.start(), matcherReply.end(), spannable.getSpanFlags(new SubscriptSpan()));
		}
		
		//塩辛チェッカー
		final Matcher matcher = PatternKeeper.SHIOKARA_MATCH_PATTERN.matcher(base_text);
		//重複チェック用セット
		final Set<String> exist_shiokara = new HashSet<String>();
		while(matcher.find()){
			//set link
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#EE00EE"))
					, matcher.start(), matcher.end(), spannable.getSpanFlags(new SubscriptSpan()));
			// Group 1 is the prefix that picks the link target; a prefix other than the four
			// handled below is colored but gets no link.
			final String head = base_text.substring(matcher.start(1), matcher.end(1));
			Log.d("Shiokara --hit ->","----" + head);
			if(!exist_shiokara.contains(matcher.group())){
				exist_shiokara.add(matcher.group());
				if(head.equals("sq")){
					final LinkData linkData = new LinkData("塩辛瓶[中瓶]:" + matcher.group(),
							"http://www.nijibox6.com/futabafiles/mid/src/" + matcher.group());
					this.links.add(linkData);
				}else if(head.equals("su")){
					final LinkData linkData = new LinkData("塩辛瓶[塩粒]:" + matcher.group(),
							"http://www.nijibox5.com/futabafiles/tubu/src/" + matcher.group());
					this.links.add(linkData);
				}else if(head.equals("sp")){
					final LinkData linkData = new LinkData("塩辛瓶[3ml]:" + matcher.group(),
							"http://www.nijibox2.com/futabafiles/003/src/" + matcher.group());
					this.links.add(linkData);
				}else if(head.equals("ss")){
					final LinkData linkData = new LinkData("塩辛瓶[小瓶]:" + matcher.group(),
							"http://www.nijibox5.com/futabafiles/kobin/src/" + matcher.group());
					this.links.add(linkData);
				}
			}
		}

		// URLs are colored after the shiokara names, so where the two overlap, both spans are
		// applied.
		final Matcher matcherUrl = PatternKeeper.GREEDY_URL_MATCH_PATTERN.matcher(base_text);
		while(matcherUrl.find()){
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0000EE"))
					, matcherUrl.start(), matcherUrl.end(), spannable.getSpanFlags(new SubscriptSpan()));
		}
		
		if(isDeleted){
			// Only the first line is marked red: up to the first newline, or the whole text when
			// there is none.
			int end_pos = base_text.indexOf("\n");
			if(end_pos == -1){
				end_pos = base_text.length();
			}
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000"))
					, 0, end_pos, spannable.getSpanFlags(new SubscriptSpan()));
		}
		this.textSpannable = spannable;
	}
	
	/**
	 * 文字列中のURLをリンクに加える。"ttp"で始まるURLには"h"を補う
	 * @param option 
	 */
	private void checkLinks(String str, String option){
		Matcher matcherUrl = PatternKeeper.GREEDY_URL_MATCH_PATTERN.matcher(str);
		while(matcherUrl.find()){
			String url = matcherUrl.group();
			String ttp = str.substring(matcherUrl.start(1), matcherUrl.end(1));
			if(ttp.equals("ttp")){
				url = "h" + url;
			}
			links.add(new LinkData(option + url, url));
		}
	}
	
	
	
	
	public String returnAllData(){
		return "著者：" + author +"\nタイトル："+ title +"\n本文:"+ text +"\nimg_URL:"+ img_url +"\nサムネimg_URL:"+ thumbnail_url +"\n書き込み時間:"+ date +"\nNo."+ num;
	}
	
	public String getDeleteTime(){
		return this.DELETE_TIME;
	}
	
	
	public String getImgUrl(){
		return img_url;
	}
	
	public String getThumbnailUrl(){
		return thumbnail_url;
	}
	
	public String getDate(){
		return date;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getText(){
		return this.text;
	}
	
	public String getAuthor(){
		return this.author;
	}
	
	public String getNum(){
		return this.num;
	}
	
	public int getResId(){
		return this.resId;
	}
	
	public String getEmail(){
		return this.email_content;
	}
	
	public boolean isDeleted(){
		return this.isDeleted;
	}
	
	public int getDeletedNum(){
		return this.isDeleted ? 1 : 0;
	}
	
	
	/**
	 * Rebuilds neither textSpannable nor links; call reloadSpannable afterwards.
	 */
	public void modifyText(String str){
		this.text = str;
	}
	
	public void modifyDeleted(boolean del){
		this.isDeleted = del;
	}
	
	public boolean getReadingFalse(){
		return this.ReadingFalse;
	}
	
	/**
	 * Repeated ids are kept once and the first-added order is kept; the elements are copied into
	 * this object's own set.
	 */
	public void addRelation(final Set<Integer> integers){
		if(this.relations == null){
			this.relations = new LinkedHashSet<Integer>();
		}
		this.relations.addAll(integers);
	}
	
	public int getRelationSize(){
		return this.relations == null 
				? 0 : this.relations.size();
	}
	
	/**
	 * @return
	 *   リプライ先が追加されていない場合はnull
	 */
	public Set<Integer> getRelation(){
		return this.relations;
	}
	
	
	public String getId(){
		return this.ID;
	}
	
	public void setReadingFalse(boolean _b){
		ReadingFalse = _b;
	}
	
	public boolean existEmailContent(){
		return email_content != null;
	}
	
	public Spannable getSpannableText(){
		return textSpannable;
	}
	
	public String getImageName(){
		return img_name;
	}
	
	public void setPosition(int position){
		item_position = position;
	}
	
	public int getPosition(){
		return item_position;
	}
	
	public String getImgId(){
		return img_url == null ? null
				: img_url.substring(img_url.lastIndexOf("/") + 1);
	}
	
	/**
	 * A value that fails to parse is ignored; if w parses and h does not, only the width changes.
	 */
	public void setThumbnailSize(final String w, final String h){
		try{
			this.thumbnailSize[0] = Integer.parseInt(w);
			
			this.thumbnailSize[1] = Integer.parseInt(h);
		}catch(Exception e){
		}
	}
	
	/**
	 * 画像サイズが無い時はnullを返すので注意
	 */
	public int[] getThumbnailSize(){
		// Returns the internal array itself, so a caller's writes change this object; a single -1
		// still counts as a size.
		return thumbnailSize == null ||
				(thumbnailSize[0] == -1
				&& thumbnailSize[1] == -1) ? null : thumbnailSize;
	}
	
}
