/*
 * Passes partno and descr to StringPair; the no-argument form passes two empty strings.
 */
package app.asset;

public class PartPairAlt extends StringPair {

	public PartPairAlt() {
		super("","");
	}

	public PartPairAlt(String partno, String descr) {
		super(partno, descr);
	}


}
