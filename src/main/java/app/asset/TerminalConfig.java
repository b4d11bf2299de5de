/*
 * Holds terminal settings read from the first row of table TRSN, with NULL columns read as empty
 * strings. getInstance creates one shared object lazily. The constructor clears the fields and
 * then loads them, so a new object reflects the table at the moment it is built. Setters change
 * memory only.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;

public class TerminalConfig {
	public static TerminalConfig instance = null;
	private String sn;
	private String unit;
	private String palmName;
	private String wireless;
	private String rfidOn;
	
	public static TerminalConfig getInstance() {
		if (instance == null) instance = new TerminalConfig();
		return instance;
	}
	public TerminalConfig() {
		clear();
		loadSettings();
	}
	
	public String getPalmName() {
		return palmName;
	}
	
	public String getRfidOn() {
		return rfidOn;
	}
	
	public String getSn() {
		return sn;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public String getWireless() {
		return wireless;
	}
	
	public boolean hasUnit() {
		return this.unit.trim().compareToIgnoreCase("") != 0;
	}
	
	/**
	 * Only "1" after trimming counts as on; "0", "" or "yes" are off.
	 */
	public boolean isRfidOn() {
		return rfidOn.trim().compareToIgnoreCase("1") == 0;
	}
	
	/**
	 * loaded is set before the column reads, so an exception during them still returns true with
	 * some fields filled. With no rows the fields keep their earlier values.
	 */
	public boolean loadSettings(){
		boolean loaded = false;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
		c = db.rawQuery("" +
				"SELECT IFNULL(TRSN.UNIT, '') AS UNIT, " +
				"IFNULL(TRSN.SN, '') AS SN, " +
				"IFNULL(TRSN.PALMNAME, '') AS PALMNAME, " +
				"IFNULL(TRSN.WIRELESS, '') AS WIRELESS, " +
				"IFNULL(TRSN.RFIDON, '') AS RFIDON " +
				"FROM TRSN", null);
		
			if (c.moveToFirst()) {
				loaded = true;
				
				this.sn = c.getString(c.getColumnIndex("SN"));
				this.unit = c.getString(c.getColumnIndex("UNIT"));
				this.palmName = c.getString(c.getColumnIndex("PALMNAME"));
				this.wireless = c.getString(c.getColumnIndex("WIRELESS"));
				this.rfidOn = c.getString(c.getColumnIndex("RFIDON"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return loaded;
	}
	
	/**
	 * Replaces the shared static instance with a freshly loaded one; references to the old object
	 * keep its values.
	 */
	public void resetInstance(){
		instance = new TerminalConfig();
	}
	
	public void setPalmName(String palmName) {
		this.palmName = palmName;
	}
	
	public void setRfidOn(String rfidOn) {
		this.rfidOn = rfidOn;
	}
	
	public void setSn(String sn) {
		this.sn = sn;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setWireless(String wireless) {
		this.wireless = wireless;
	}
	
	public void clear(){
		this.sn = "";
		this.unit = "";
		this.palmName = "";
		this.wireless = "";
		this.rfidOn = "";
	}

}
