/*
 * Tracks whether the left and right Shift and Alt keys are held. Callers pass each down event to
 * keyPressed and each up event to keyReleased, then query isPressing while handling another key.
 * Every method ignores other key codes, and isPressing reports them as false. A release that is
 * never passed on leaves the flag set until that key is released again.
 */
package jp.cyroto.mayviewerlite.free.support;

import android.view.KeyEvent;

/**
 * 複数キーの同時押しに確実に対応するためのクラス
 *
 */
public class KeyInput {
	private boolean isSHIFT_L = false;
	private boolean isSHIFT_R = false;
	private boolean isALT_L = false;
	private boolean isALT_R = false;

	/**
	 * 指定のキーが現在押されているかどうかを返す。
	 */
	public boolean isPressing(int keyCode){
		boolean ret = false;
		// Unlisted codes fall through to default and keep ret false.
		switch(keyCode){
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				ret = isSHIFT_L;
				break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				ret = isSHIFT_R;
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
				ret = isALT_L;
				break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				ret = isALT_R;
				break;
			default:
		};
		return ret;
	}

	/**
	 * キーを押した際に呼び出す。
	 */
	public void keyPressed(KeyEvent keyevent){
		switch(keyevent.getKeyCode()){
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				isSHIFT_L = true;
				break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				isSHIFT_R = true;
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
				isALT_L = true;
				break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				isALT_R = true;
				break;
			default:
		};
		return;
	}

	/**
	 * キーを放した際に呼び出す。
	 */
	public void keyReleased(KeyEvent keyevent){
		switch(keyevent.getKeyCode()){
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				isSHIFT_L = false;
				break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				isSHIFT_R = false;
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
				isALT_L = false;
				break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				isALT_R = false;
				break;
			default:
		}
		return;
	}

	/**
	 * Does the same as the KeyEvent overload but takes the code directly, so a flag can be cleared
	 * without an event object.
	 */
	public void keyReleased(int keycode){
		switch(keycode){
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				isSHIFT_L = false;
				break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				isSHIFT_R = false;
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
				isALT_L = false;
				break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				isALT_R = false;
				break;
			default:
		}
		return;
	}

}
