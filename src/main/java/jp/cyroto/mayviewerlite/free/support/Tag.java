/*
 * Holds one parsed tag: its raw string, name, attribute text and inner text. Accessors return
 * these unchanged, except that the attribute's first character is dropped at construction.
 */
package jp.cyroto.mayviewerlite.free.support;

/**
 * タグ情報を保持するクラス
 *
 */
public class Tag {

	private String tagStr  = null;
	private String tagName = null;
	private String tagAttribute = null;
	private String tagText = null;

	public Tag (String tStr,String tName,String tAttri,String tText){
		tagStr  = tStr;
		tagName = tName;
		// For example, "ab" becomes "b", while a one-character attribute is kept as is. tAttri
		// must not be null.
		tagAttribute = tAttri.length() > 1 ? tAttri.substring(1) : tAttri; //先頭1文字の削除
		tagText = tText;
	}

	public String returnName(){
		//名前を返す
		return tagName;
	}

	public boolean checkName(String compare_string){
		boolean boo;
		//名前の一致を確認する
		boo = tagName.equals(compare_string) ? true : false;
		return boo;
	}


	public String returnAttribute(){
		return tagAttribute;
	}

	public String returnText(){
		return tagText;
	}

	public boolean checkDelRes(){
		boolean boo = false;
		try {
			// True when the attribute text contains "ff0000". A null attribute throws inside the
			// try and is caught, giving false.
			boo = tagAttribute.indexOf("ff0000") != -1 ? true : false;
		} catch (Exception e) {
			boo = false;
		}
		return boo;
	}

}
