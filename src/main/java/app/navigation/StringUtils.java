package app.navigation;

import android.util.Log;

/** ユーティリティクラス
*/
public class StringUtils
{
    /**文字列参照, nullの場合，空文字であるかを判定する
	@param s チェック対象の文字列
	@return 入力の文字列が空文字の場合，null参照の場合trueを返す
	*/
	public static boolean isEmpty(String s)
    {
		// Null or zero length counts as empty. Whitespace does not.
		Log.e("checkEmptyStr:", "[" + s + "]");
		if(s == null || s.length() <= 0)
        {
            return true;
        }
        return false;
    }
    
    /**入力の文字列が整数値を示すかを判定する
	@param s チェック対象の文字列
	@return 入力の文字列が整数値を示すかを判定し，
	「整数値を示す」場合trueを返す
	*/
    public static boolean isInteger(String s)
    {
		try
		{
    		// parseInt(null) throws NumberFormatException, so null gives false, as do whitespace
    		// and values outside the int range.
    		Integer.parseInt(s);
    	} 
		catch(NumberFormatException e)
		{
    		return false;
    	}
    	return true;
    }
	/**バイト配列値をお互いに入れ替えれる(逆転する)
   	@param data 配列値
   	*/
	public static void reverse(byte[] data)
	{
	   // Reverses in place. A null array is ignored, and the middle byte of an odd length stays
	   // put.
	   if (data == null)
	   {
		  return;
	   }
	   byte swap = 0x00;
		 int right =  data.length - 1;
	   int left = 0;
	   while (right > left)
	   {
			swap = data[right];
			data[right--] = data[left];
			data[left++] = swap;
	   }
	}	
}
