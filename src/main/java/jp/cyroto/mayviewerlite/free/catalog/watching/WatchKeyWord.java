/*
 * Holds one watch keyword: its id, its text, a case-match flag, and whether
 * AnotherSupportUtil.checkAlphabet accepted the text.
 */
package jp.cyroto.mayviewerlite.free.catalog.watching;

import jp.cyroto.mayviewerlite.free.support.utils.AnotherSupportUtil;

public class WatchKeyWord{
	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;

	private String name = "";
	private boolean check_case = false;
	private boolean alphabet = false;

	public void setName(String str){
		name = str;
		// Only setName assigns name or alphabet, so the flag is recomputed with every new name and
		// always belongs to the current one.
		alphabet = AnotherSupportUtil.checkAlphabet(name);
	}
	public void setId(int i){
		id = i;
	}
	/**
	 * 0 turns case matching off; any other value, such as 1 or -1, turns it on.
	 */
	public void setMatchCase(int i){
		if(i == 0){
			check_case = false;
		}else{
			check_case = true;
		}
	}

	public boolean getAlphabet(){
		return alphabet;
	}
	public boolean getMatchCase(){
		return check_case;
	}
	public String getName(){
		return name;
	}
	public int getId(){
		return id;
	}
}
