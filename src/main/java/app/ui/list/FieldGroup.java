/*
 * Holds four strings and writes them into the app's TrsnStore settings record.
 */
package app.ui.list;

import app.asset.TrsnStore;
import com.bratenix.init.PDroidApp;

public class FieldGroup {
	private String partA;
	private String partB;
	private String partC;
	private String partD;
	
	public FieldGroup(String field1, String field2, String field3, String field4){
		this.partA=field1;
		this.partB=field2;
		this.partC=field3;
		this.partD=field4;
	}

	/**
	 * Sets every part to empty, so a later save returns false without writing anything.
	 */
	public void clear(){
		this.partA="";
		this.partB="";
		this.partC="";
		this.partD="";
	}
	
	public String getPartB(){
		return this.partB;
	}
        
       
	/**
	 * Returns false without touching the store when all four parts are blank after trimming.
	 * Otherwise A goes to the working dir, B to the company, C to extra1 and D to the user, and
	 * the result is whatever updateRecord returns.
	 */
	public boolean save(){
		boolean ok=false;
		if( this.partA.trim().equalsIgnoreCase("")
			&& this.partB.trim().equalsIgnoreCase("")
			&& this.partC.trim().equalsIgnoreCase("")
			&& this.partD.trim().equalsIgnoreCase("")){
			return ok;
		}
		TrsnStore ts= PDroidApp.getSettings();
		ts.setCompanyN(this.partB);
		ts.setWDir(this.partA);
		ts.setExtra1(this.partC);
		ts.setUserOn(this.partD);
		ok=ts.updateRecord();
		return ok;
	}	
}
