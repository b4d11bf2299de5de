/*
 * Passes partno and descr to StringPair; the no-argument form passes two empty strings.
 */
package app.asset;

public class PartPairSimple extends StringPair {

	public PartPairSimple() {
		super("","");
	}

	public PartPairSimple(String partno, String descr) {
		super(partno, descr);
	}

}
