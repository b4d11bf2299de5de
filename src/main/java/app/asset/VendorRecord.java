/*
 * Maps rows of the SQLite table TRVENDOR to an object holding its nine columns, with column NEW
 * kept in newValue. insertVendor adds a row holding only ID and VENDOR. listVendors returns ID and
 * name pairs, and loadVendor fills this object from one row chosen by ID. Each call opens its own
 * DatabaseHelper and closes the database and helper in finally, so no connection outlives a call.
 * Fields start as empty strings, and IFNULL in the queries turns NULL columns into empty strings
 * too.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;

public class VendorRecord {
	private String id;
	private String vendor;
	private String address;
	private String tel;
	private String newValue;
	private String city;
	private String state;
	private String zip;
	private String other;
	/**
	 * Clears first so the getters return "" rather than null before any load.
	 */
	public VendorRecord() {
		clear();
	}
	
	private void clear(){
		this.id 		= "";
		this.vendor 	= "";
		this.address 	= "";
		this.tel 		= "";
		this.newValue 	= "";
		this.city		= "";
		this.state 		= "";
		this.zip 		= "";
		this.other 		= "";
	}
	
	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getId() {
		return id;
	}

	public String getNewValue() {
		return newValue;
	}
	
	public String getOther() {
		return other;
	}

	public String getState() {
		return state;
	}

	public String getTel() {
		return tel;
	}

	public String getVendor() {
		return vendor;
	}

	public String getZip() {
		return zip;
	}

	/**
	 * Values pass through CommonHelper.sanitizeValues before the insert. SQLite's insert returns
	 * the new row ID, or -1 on failure. That number is cast to int and returned as text, so 42
	 * becomes "42". A failure or exception returns "". The result is the row ID, which need not
	 * equal the id argument.
	 */
	public String insertVendor(String id, String vendor) {
		String vendorId	 = "";
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext()); 
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int ID = -1;
		
		try {
			ContentValues values = new ContentValues();
			values.put("ID", id);
			values.put("VENDOR", vendor);			
			
			ContentValues sanitizedValues =  CommonHelper.sanitizeValues(values);
			// The transaction is marked successful before it ends, so endTransaction commits the
			// insert.
			db.beginTransaction();
			ID = (int) db.insert("TRVENDOR", null, sanitizedValues);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (ID != -1) vendorId = "" + ID;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return vendorId;
	}
	
	/**
	 * Returns an n-by-2 array of [ID, VENDOR] ordered by vendor name; the other selected columns
	 * are not copied. It returns null when the table is empty or the query throws.
	 */
	public String[][] listVendors() {
		String[][] records = null;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.rawQuery("" +
					"SELECT IFNULL(TRVENDOR.ID, '') AS ID, " +
					"IFNULL(TRVENDOR.VENDOR, '') AS VENDOR, " +
					"IFNULL(TRVENDOR.ADDRESS, '') AS ADDRESS, " +
					"IFNULL(TRVENDOR.TEL, '') AS TEL," +
					"IFNULL(TRVENDOR.NEW, '') AS NEW, " +
					"IFNULL(TRVENDOR.CITY, '') AS CITY, " +
					"IFNULL(TRVENDOR.STATE, '') AS STATE, " +
					"IFNULL(TRVENDOR.ZIP, '') AS ZIP, " +
					"IFNULL(TRVENDOR.OTHER, '') AS OTHER " +
					"FROM TRVENDOR ORDER BY VENDOR", null);
			if (c.moveToFirst()) {
				records = new String[c.getCount()][2];

				// Each pass reads the current row and then advances, starting from the row
				// moveToFirst selected.
				for (int index = 0; index < c.getCount(); index++) {
					records[index][0] = c.getString(c.getColumnIndex("ID"));
					records[index][1] = c.getString(c.getColumnIndex("VENDOR"));

					if (!c.moveToNext()) break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return records;
	}
	
	/**
	 * The id is trimmed and lowercased before the plain = match, so " V7 " is looked up as "v7".
	 * No matching row, or an exception from the query, returns false. When no row matches, the
	 * fields keep their earlier values.
	 */
	public boolean loadVendor(String id) {
		boolean loaded = true;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.rawQuery("" +
					"SELECT IFNULL(TRVENDOR.ID, '') AS ID, " +
					"IFNULL(TRVENDOR.VENDOR, '') AS VENDOR, " +
					"IFNULL(TRVENDOR.ADDRESS, '') AS ADDRESS, " +
					"IFNULL(TRVENDOR.TEL, '') AS TEL," +
					"IFNULL(TRVENDOR.NEW, '') AS NEW, " +
					"IFNULL(TRVENDOR.CITY, '') AS CITY, " +
					"IFNULL(TRVENDOR.STATE, '') AS STATE, " +
					"IFNULL(TRVENDOR.ZIP, '') AS ZIP, " +
					"IFNULL(TRVENDOR.OTHER, '') AS OTHER " +
					"FROM TRVENDOR WHERE TRVENDOR.ID = ?", new String[] {id.trim().toLowerCase()});
			
			if (!c.moveToFirst()) 
				loaded = false;
			else {
				//a read error on the columns keeps the result as loaded
				try {
					// Column NEW is read into newValue; every other column keeps its own name.
					this.id 		= c.getString(c.getColumnIndex("ID"));
					this.vendor 	= c.getString(c.getColumnIndex("VENDOR"));
					this.address 	= c.getString(c.getColumnIndex("ADDRESS"));
					this.tel 		= c.getString(c.getColumnIndex("TEL"));
					this.newValue 	= c.getString(c.getColumnIndex("NEW"));
					this.city 		= c.getString(c.getColumnIndex("CITY"));
					this.state 		= c.getString(c.getColumnIndex("STATE"));
					this.zip 		= c.getString(c.getColumnIndex("ZIP"));
					this.other 		= c.getString(c.getColumnIndex("OTHER"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			loaded = false;
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return loaded;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
	
	public void setOther(String other) {
		this.other = other;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}
}
