/*
 * A StringPair whose no-argument form sets both values to empty strings.
 */
package app.asset;

public class StringPair2 extends StringPair {

	public StringPair2() {
		super("", "");
	}
	
	public StringPair2(String v1, String v2) {
		super(v1, v2);
	}

}
