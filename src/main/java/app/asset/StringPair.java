package app.asset;

/**
 * Generic class to hold two strings which will be called first and second
 */
public class StringPair {
	private String first;
	private String second;
	/**
	 * The default constructor gives empty strings, never null.
	 */
	public StringPair(){
		first = "";
		second = "";
	}
	
	public String getFirst(){
		return first;
	}
	
	public String getSecond(){
		return second;
	}
	
	public StringPair(String one, String two){
		first = one;
		second = two;
	}
}
