/*
 * Holds the outcome of a thread or reply post: a success flag and optional text; the one-argument
 * constructor leaves text null.
 */
package jp.cyroto.mayviewerlite.free.postdata;

/**
 * スレ立て/レス書き込みをしたときのデータの処理
 *
 */
public class CreateThreadResultData
{
    public CreateThreadResultData(String t,boolean re)
    {
        text = t;
        result = re;
    }

    public CreateThreadResultData(boolean re)
    {
        result = re;
    }

    /**
     * 成功/失敗ともに帰ってくるデータ
     */
    public String text;

    /**
     * スレ立て成功なら true 失敗なら false
     */
    public boolean result;
}
