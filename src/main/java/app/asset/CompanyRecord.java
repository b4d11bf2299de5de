/*
 * Reads company rows from the SQLite table TRSN3 and copies a chosen company into the app
 * settings. The static helpers check that the table exists, count its rows and list their names.
 * Each helper opens its own DatabaseHelper and closes the cursor, database and helper in finally.
 * An instance holds one row's WDIR, COMPANYN and EXTRA1. loadCompany fills these fields, and
 * switchCompany writes them into the TrsnStore from PDroidApp.getSettings(), restoring the earlier
 * values if the update fails.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;

public class CompanyRecord {
	
	private String wdir;
	private String companyName;
	private String extra1;
	
	public CompanyRecord() {
		clear();
	}
	
	/**
	 * Asks sqlite_master for a table named TRSN3. The cursor then has one row if the table exists
	 * and none if it does not. An exception leaves count at 0, so it also yields false.
	 */
	public static boolean hasCompanyTable() {
		int count = 0;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='TRSN3'", null);
			
			if (c.moveToFirst()) count = c.getCount();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return (count >= 1) ? true : false;
	}
	
	/**
	 * Runs the full sorted select and uses the cursor size as the row count. An empty table or an
	 * exception gives 0.
	 */
	public static int getCompanyCount() {
		int count = 0;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.rawQuery("" +
					"SELECT IFNULL(TRSN3.WDIR, '') AS WDIR, " +
					"IFNULL(TRSN3.COMPANYN, '') AS COMPANYN, " +
					"IFNULL(TRSN3.EXTRA1, '') AS EXTRA1 " +
					"FROM TRSN3 ORDER BY TRSN3.COMPANYN COLLATE NOCASE", null);
			
			if (c.moveToFirst()) count = c.getCount();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return count;
	}
	
	/**
	 * Returns COMPANYN values sorted without regard to case, so "beta" and "Alpha" come back as
	 * "Alpha", "beta". It returns null, not an empty array, when there are no rows or the query
	 * throws.
	 */
	public static String[] getCompanyNames() {
		
		String[] names = null;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.rawQuery("" +
					"SELECT IFNULL(TRSN3.WDIR, '') AS WDIR, " +
					"IFNULL(TRSN3.COMPANYN, '') AS COMPANYN, " +
					"IFNULL(TRSN3.EXTRA1, '') AS EXTRA1 " +
					"FROM TRSN3 ORDER BY TRSN3.COMPANYN COLLATE NOCASE", null);
			
			if (c.moveToFirst()) {
				names = new String[c.getCount()];
				
				// The cursor already sits on the first row, so each pass reads the current row and
				// then advances.
				for (int i = 0; i < c.getCount(); i++) {
					names[i] = c.getString(c.getColumnIndex("COMPANYN"));
					if (!c.moveToNext()) break;
				}
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
			if (db.isOpen()) db.close();
			dbHelper.close();
		}
		
		return names;
	}
	
	public String getCompanyName() {
		return this.companyName;
	}
	
	public String getExtra1() {
		return this.extra1;
	}
	
	public String getWdir() {
		return this.wdir;
	}
	
	/**
	 * True when the name holds any non-blank character; "  " counts as no name.
	 */
	public boolean hasCompanyName() {
		return this.companyName.trim().compareToIgnoreCase("") != 0;
	}
	
	/**
	 * The name is trimmed and lowercased, and COLLATE NOCASE compares without regard to case, so "
	 * ACME " finds a stored "Acme". With no matching row it returns false and leaves the fields as
	 * they were. If several rows match, only the first is copied.
	 */
	public boolean loadCompany(String name) {
		boolean loaded = true;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			c = db.rawQuery("" +
					"SELECT IFNULL(TRSN3.WDIR, '') AS WDIR, " +
					"IFNULL(TRSN3.COMPANYN, '') AS COMPANYN, " +
					"IFNULL(TRSN3.EXTRA1, '') AS EXTRA1 " +
					"FROM TRSN3 " +
					"WHERE TRSN3.COMPANYN = ? COLLATE NOCASE", new String[] {name.trim().toLowerCase()});
			
			if (!c.moveToFirst()) 
				loaded = false;
			else {
				//a read error on the columns keeps the result as loaded
				try {
					this.wdir = c.getString(c.getColumnIndex("WDIR"));
					this.companyName = c.getString(c.getColumnIndex("COMPANYN"));
					this.extra1 = c.getString(c.getColumnIndex("EXTRA1"));
				}
				catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
		}
		catch (SQLiteException e) {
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
	
	/**
	 * Switch company to selected company by updating the unit info table
	 * If there is no company name loaded, can't switch company
	 * If there is no unit record loaded, can't switch company
	 * If unit info can't be update successfully, switch failed
	 */
	public boolean switchCompany(String name) {
		// Stays false, and nothing is written, when the name is blank after the load or the
		// settings have no unit.
		boolean isSwitched = false;
		TrsnStore settings = PDroidApp.getSettings();
		
		//load the company first
		loadCompany(name);
		
		//if there is not a unit record, switch company will fail
		if (hasCompanyName() && settings.hasUnit()) {
			//backup current company info
			String prevCompanyName = settings.getCompanyN();
			String prevWdir = settings.getWDir();
			String prevExtra1 = settings.getExtra1();
			//install new company info in the unit info
			settings.setCompanyN(this.companyName);
			settings.setWDir(this.wdir);;
			settings.setExtra1(this.extra1);
			// The result of this first update is what is returned. The update inside the restore
			// branch is not checked.
			isSwitched = settings.updateRecord();
			
			//revert back old company here if failed
			if (!isSwitched) {
				settings.setCompanyN(prevCompanyName);
				settings.setWDir(prevWdir);
				settings.setExtra1(prevExtra1);
				settings.updateRecord();
			}
		}
		
		return isSwitched;
	}
	
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}
	
	public void setWdir(String wdir) {
		this.wdir = wdir;
	}
	
	public void clear() {
		this.wdir 			= "";
		this.companyName = "";
		this.extra1 = "";
	}
	/**
	 * clear runs first, so a failed load leaves empty strings rather than nulls.
	 */
	public CompanyRecord(String name) {
		clear();
		loadCompany(name);
	}
	

}
