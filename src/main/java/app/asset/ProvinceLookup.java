/*
 * Holds one selected province and its country as four string fields, and answers lookups against
 * the TRPROV table, where each row pairs a province id and name with a country id and name. Every
 * query method opens its own database through DatabaseHelper and closes the cursor, database and
 * helper in a finally block, so nothing stays open between calls. loadProvince fills the fields,
 * while findPosition in province mode and listProvincesOfCountry read countryId from them, so the
 * country must be set first, by loadProvince or setCountryId. Errors are printed and turned into
 * an empty, zero or null result rather than thrown.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

public class ProvinceLookup {
	/**
	 * Each field starts as "" and stays "" until loadProvince finds a row or a setter runs.
	 */
	private String provinceId = "", province = "", countryId = "", country = "";

	public ProvinceLookup(){
		reset();
	}
	private void reset(){
		provinceId = "";
		province = "";
		countryId = "";
		country = "";
	}
	
	/**
	 * Returns the zero-based index of the row whose id equals key, walking the same country query
	 * that listCountries uses, so in country mode the index lines up with listCountries rows. For
	 * example, with countries A, B and C returned in that order and key equal to B's id, the
	 * result is 1. When no row matches, the query throws or lkId is neither 0 nor 1, the result is
	 * 0, which looks the same as a match on the first row.
	 */
	public int findPosition(String key, int lkId){
		//0 = country, 1 = province of the current country
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();
		Cursor c = null;
		int position = 0;
		String [] whereArgs = new String[1];
		// Bound in both modes, but only the province query has a placeholder, so it restricts
		// provinces to rows whose COUNTRYID equals the current countryId.
		whereArgs[0] = getCountryId();
		try {
			if(lkId == 0) { //country
				c = dbTrProv.rawQuery("SELECT DISTINCT COUNTRY, COUNTRYID FROM TRPROV", null);
			} else if(lkId == 1) { //province
				c = dbTrProv.rawQuery("SELECT DISTINCT PROVINCE, PROVID FROM TRPROV WHERE COUNTRYID=?", whereArgs);
			}
			if(c != null) {
				if(c.moveToFirst()){
					// Scanning continues after a match, so when an id appears on several rows the
					// last index wins.
					for(int idx = 0; idx < c.getCount(); idx++) {
						String id = "";
						if(lkId == 0) {
							id = c.getString(c.getColumnIndex("COUNTRYID"));
						} else if(lkId == 1) {
							id = c.getString(c.getColumnIndex("PROVID"));
						}
						if(key.equals(id)) {
							position = idx;
						}
						if(!c.moveToNext()) {
							break;
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null) {
				c.close();
			}
			if(dbTrProv.isOpen()) {
				dbTrProv.close();
			}
			dbHelper.close();
		}

		return position;
	}

	/**
	 * Returns the COUNTRYID of the first row found. Returns "" when key is null or empty, findMode
	 * is neither 0 nor 1, nothing matches or the query throws.
	 */
	public String lookupCountryId(int findMode, String key){
		//0 - key is a province id
		//1 - key is a country name
		String result = "";
		Log.e("provID:", "{" + key + "}");
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();
		Cursor c = null;
		String sql = "";
		String [] whereArgs = new String[1];
		whereArgs[0] = key;
		try{
			if((key!= null) && (key.length()>0)) {
				if(findMode == 0) {
					sql = "SELECT DISTINCT COUNTRY, COUNTRYID FROM TRPROV WHERE TRPROV.PROVID=?";
				} else if(findMode == 1) {
					sql = "SELECT DISTINCT COUNTRY, COUNTRYID FROM TRPROV WHERE COUNTRY=?";		
				}
				if(sql.length() > 0) {
					c = dbTrProv.rawQuery(sql, whereArgs);
				}
			}
			if((c != null) && (c.moveToFirst())){
				result = c.getString(c.getColumnIndex("COUNTRYID"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null) {
				c.close();
			}
			if(dbTrProv.isOpen()) {
				dbTrProv.close();
			}
			dbHelper.close();
		}

		return result;
	}


	
	/**
	 * Compares the trimmed name for exact equality with PROVINCE and returns the first PROVID
	 * found. Returns "" when there is no match or the query throws.
	 */
	public String lookupProvinceId(String stateIs){
		stateIs = stateIs.trim();
		String result = "";
		
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();
		Log.e("stateIs:", "{" + stateIs + "}");

		Cursor c = null;
		String sql = ""; 
		String [] whereArgs = new String[1];
		whereArgs[0] = stateIs; 
		try{
			if(stateIs != null) {
				sql = "SELECT TRPROV.PROVID AS PROVID FROM TRPROV WHERE TRPROV.PROVINCE=?";
				c = dbTrProv.rawQuery(sql, whereArgs);
			}
			
			if((c != null) && (c.moveToFirst())){
				result = c.getString(c.getColumnIndex("PROVID"));
				
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null) {
				c.close();
			}
			if(dbTrProv.isOpen()) {
				dbTrProv.close();
			}
			dbHelper.close();
		}

		return result;
	}

	public String getCountry() {
		return country;
	}
	
	public String getCountryId() {
		return countryId;
	}

	public String getProvince(){
		return province;
	}
	
	public String getProvinceId(){
		return provinceId;
	}
	
	/**
	 * True when provinceId holds any non-whitespace character, so both "" and "  " give false.
	 */
	public boolean hasProvince(){
		return ((this.provinceId.trim().compareToIgnoreCase("")) != 0);
	}

	/**
	 * Returns one [name, id] row per distinct country plus a final row of two empty strings. With
	 * three countries the array has four rows: rows 0 to 2 are filled and row 3 is blank. Returns
	 * null when the table has no rows or the query throws.
	 */
	public String[][] listCountries(){
		String[][] result = null;
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();
		
		
		Cursor c = null;
		try{
			
			c = dbTrProv.rawQuery("SELECT DISTINCT COUNTRY, COUNTRYID FROM TRPROV", null);
			if(c.moveToFirst()){
				result = new String[c.getCount()+1][2 ];
				for(int idx = 0; idx < c.getCount() + 1; idx++){
					String country = "";
					String countryId = "";
					country = c.getString(c.getColumnIndex("COUNTRY"));
					countryId = c.getString(c.getColumnIndex("COUNTRYID"));

					result[idx][0] = country;
					result[idx][1] = countryId;

					if(idx==c.getCount()){
						result[idx][0] = "";
						result[idx][1] = "";
					}
					// Once the cursor runs out after the last country, the extra final row is
					// blanked and the loop stops.
					if(!c.moveToNext()){
						result[c.getCount()][0] = "";
						result[c.getCount()][1] = "";
						break;
					}
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null) {
				c.close();
			}
			if(dbTrProv.isOpen()) {
				dbTrProv.close();
			}
			dbHelper.close();
		}

		return result;
	}

	/**
	 * Copies the first row whose PROVID equals the trimmed argument into all four fields, and
	 * IFNULL turns SQL nulls into "". Returns false and leaves the fields unchanged when no row
	 * matches or the query throws.
	 */
	public boolean loadProvince(String provinceId){
		boolean result = true;

		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();

		Cursor c = null;
		try{
			c = dbTrProv.rawQuery("SELECT IFNULL(TRPROV.PROVID, '') AS PROVINCEID, IFNULL(TRPROV.PROVINCE, '') AS PROVINCE, IFNULL(TRPROV.COUNTRYID, '') AS COUNTRYID, IFNULL(TRPROV.COUNTRY, '') AS COUNTRY FROM TRPROV WHERE TRPROV.PROVID=?", new String[]{provinceId.trim()});
			if(c.moveToFirst()){
				try{
					this.provinceId = c.getString(c.getColumnIndex("PROVINCEID"));
					this.province = c.getString(c.getColumnIndex("PROVINCE"));
					this.countryId = c.getString(c.getColumnIndex("COUNTRYID"));
					this.country= c.getString(c.getColumnIndex("COUNTRY"));

				}catch(Exception ex){
					ex.printStackTrace();
				}

			} else {
				result = false;
			}

		}catch(Exception ex){
			ex.printStackTrace();
			result = false;
		}finally{
			if(c != null) {
				c.close();
			}
			if(dbTrProv.isOpen()) {
				dbTrProv.close();
			}
			dbHelper.close();
		}

		return result;
	}

	/**
	 * filter is compared for equality with PROVID, not used as a pattern, so the result holds only
	 * rows with that exact id, each as [province name, province id], ordered by name. Returns null
	 * when filter is null or empty, nothing matches or the query throws.
	 */
	public String[][] findProvinces(String filter){
		String[][] result = null;
		if((filter == null) && (filter =="")){
			filter = null;
		}
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();

		Cursor c = null;
		String sql = "";
		String [] whereArgs = null;
		int idx = 0;
		try{
			if((filter != null) && (filter.length() > 0)) {
				sql = "SELECT IFNULL(TRPROV.PROVID, '') AS PROVID, IFNULL(TRPROV.PROVINCE, '') AS PROVINCE, IFNULL(TRPROV.COUNTRYID, '') AS COUNTRYID, IFNULL(TRPROV.COUNTRY, '') AS COUNTRY FROM TRPROV  WHERE PROVID=? ORDER BY TRPROV.PROVINCE";
				whereArgs = new String[1];
				whereArgs[0] = filter;
				c = dbTrProv.rawQuery(sql, whereArgs);
			}

			if((c != null) && (c.getCount() > 0) && (c.moveToFirst())){
				result = new String[c.getCount()][2];
				for(idx = 0; idx < c.getCount(); idx++){
					String provinceName = "";
					String provId = "";
					provinceName = c.getString(c.getColumnIndex("PROVINCE"));
					provId = c.getString(c.getColumnIndex("PROVID"));

					result[idx][0] = provinceName;
					result[idx][1] = provId;
					
					if(!c.moveToNext()){
						break;
					}
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(c != null) {
				c.close();
			}
			if(dbTrProv.isOpen()) {
				dbTrProv.close();
			}
			dbHelper.close();
		}
		return result;
	}

	/**
	 * Lists the provinces of the current countryId, ordered by name, with the province name in
	 * both columns. For example, two provinces give a 2-by-2 array whose rows read [name, name].
	 * Returns null when countryId is null or empty, no province matches or the query throws.
	 */
	public String[][] listProvincesOfCountry(){
		String[][] result = null;
		this.country = this.getCountry();
		this.countryId = this.getCountryId();
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());   
		SQLiteDatabase dbTrProv = dbHelper.getReadableDatabase();
		Log.e("CountryID:", "{" + this.countryId + "}");
		Cursor c = null;
		String sql = "";
		String [] whereArgs = null;
		int idx = 0;
		try{
			if((this.countryId != null) && (this.countryId.length() >= 1)){
				sql = "SELECT IFNULL(TRPROV.PROVID, '') AS _id, IFNULL(TRPROV.PROVINCE, '') AS PROVINCE, IFNULL(TRPROV.COUNTRYID, '') AS COUNTRYID, IFNULL(TRPROV.COUNTRY, '') AS COUNTRY FROM TRPROV  WHERE COUNTRYID=? ORDER BY TRPROV.PROVINCE";
				whereArgs = new String[1];
				whereArgs[0] = this.countryId;
				c = dbTrProv.rawQuery(sql, whereArgs);
			}
			if((c != null) && (c.getCount() > 0) && (c.moveToFirst())){
				result = new String[c.getCount()][2];
				for(idx = 0; idx < c.getCount(); idx++){
					String provinceName = "";
					provinceName = c.getString(c.getColumnIndex("PROVINCE"));
					
					result[idx][0] = provinceName;
					result[idx][1] = provinceName;
					
					if(!c.moveToNext()){
						break;
					}
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		 }finally{
			 if((c != null) && (!c.isClosed())) {
				 c.close();
			 }
			 if(dbTrProv.isOpen()) {
				 dbTrProv.close();
			 }
			 dbHelper.close();
		 }

		return result;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	/**
	 * Starts from empty fields and then tries to load the given province. If no row matches, the
	 * fields stay "" and hasProvince returns false.
	 */
	public ProvinceLookup(String provinceId){
		super();
		this.reset();
		this.loadProvince(provinceId);
	}
}
