package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

import java.util.HashMap;

/**
 * This class is used to read/store global disk preferences
 */
public class GlobalSettings {
	private SQLiteDatabase database;
	private final String tableName = "TRGlobal";
	private Cursor cursor;
	/**
	 * Keys are the column names SQLite reports for SELECT *, and HashMap keys are case-sensitive.
	 * The getters only find values whose column names are spelled exactly "F01" and so on. Keys
	 * never loaded or set return null.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	
	/**
	 * Writes one column from the in-memory map. It rethrows SQLiteException, while any other
	 * exception is printed and swallowed.
	 */
	private void persistSetting(String field) throws SQLiteException{
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getWritableDatabase();
		
		try {
			ContentValues contentValues = new ContentValues();			
			contentValues.put(field, values.get(field));
			
			database.beginTransaction();
			// The bound argument is the column name, not a value, so the condition is true for
			// every row whenever the name is non-empty. The update therefore sets this column in
			// all existing rows.
			final int amountChanged = database.update(tableName, contentValues, "LENGTH(?) > 0", new String[] {field});
				// Inserts only when nothing was updated, which means the table was empty. The new
				// row holds just this one column.
				if (amountChanged == 0){
					database.insert(tableName, null, contentValues);
				}	
			database.setTransactionSuccessful();
			database.endTransaction();
			
		} catch (Exception e){
			e.printStackTrace();
			if (e instanceof SQLiteException){
				throw (SQLiteException) e;
			}
		} finally {
			// This is true only if an exception skipped the endTransaction above, so the write is
			// rolled back rather than ended twice.
			if (database.inTransaction()){
				database.endTransaction();
			}
			// The helper and database are opened per call, and nothing stays open between
			// settings.
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}		
	}
	
	/**
	 * Count the number of rows in the TRGLOBAL table of the database
	 * @return - The number of rows in the TRGLOBAL table
	 */
	public static int countRows(){
		int rowCount = 0;
		
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			
			cursor = database.rawQuery("SELECT COUNT(*) FROM " + "TRGlobal", null);
			// Both an empty cursor and any exception yield 0, so the result cannot tell an empty
			// table from a failed query.
			rowCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			
		} catch (Exception e) {
			e.printStackTrace();
			rowCount = 0;
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}
		
		return rowCount;
	}
	
	/**
	 * Deletes all the rows in the TRGlobal table
	 */
	public static void clearTable(){
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getWritableDatabase();
		
		try {
			
			// Removes every row. The next setter call then inserts a fresh row holding only the
			// column it sets.
			database.execSQL("DELETE FROM TRGlobal");
			
		} catch(SQLException e) {
			// Failures are only logged, and the caller gets no signal.
			Log.i("DELETE TRGlobal", e.getMessage());
		} finally {
			if (database.isOpen()){
				database.close();
			}
			
			databaseHelper.close();
		}
	}
	
	/**
	 * Sets the 01 global preference
	 * @param value - The value to store for preference 01
	 */
	public void setSetting01(String value) {
		try {
			// The map is updated before saving, so the getter returns the new value even when
			// persisting fails and only a log line is written. Every setter follows this order.
			values.put("F01", value);
			this.persistSetting("F01");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
	}

	
	/**
	 * Sets the 09 global setting
	 * @param value - The value to store for preference 09
	 */
	public void setSetting09(String value) {
		try {
			values.put("F09", value);
			this.persistSetting("F09");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Sets the 08 global setting
	 * @param value - The value to store for preference 08
	 */
	public void setSetting08(String value) {
		try {
			values.put("F08", value);
			this.persistSetting("F08");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Sets the 06 global setting
	 * @param value - The value to store for preference 06
	 */
	public void setSetting06(String value) {
		try {
			values.put("F06", value);
			this.persistSetting("F06");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
	}
	
	/**
	 * Sets the 05 global setting
	 * @param value - The value to store for preference 05
	 */
	public void setSetting05(String value) {
		try {
			values.put("F05", value);
			this.persistSetting("F05");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
	}
	
	/**
	 * Sets the 04 global setting
	 * @param value - The value to store for preference 04
	 */
	public void setSetting04(String value) {
		try {
			values.put("F04", value);
			this.persistSetting("F04");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
	}
	
	/**
	 * Sets the 10 global setting
	 * @param value - The value to store for preference 10
	 */
	public void setSetting10(String value) {
		try {
			values.put("F10", value);
			this.persistSetting("F10");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
	}
	
	/**
	 * Sets the 02 global setting
	 * @param value - The value to store for preference 02
	 */
	public void setSetting02(String value) {
		try {
			values.put("F02", value);
			this.persistSetting("F02");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
	}
	
	
	/**
	 * Sets the 03 global setting
	 * @param value - The value to store for preference 03
	 */
	public void setSetting03(String value) {
		try {
			values.put("F03", value);
			this.persistSetting("F03");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}		
		
	}
	
	/**
	 * Sets the 11 global setting
	 * @param value - The value to store for preference 11
	 */
	public void setSetting11(String value) {
		try {
			values.put("F11", value);
			this.persistSetting("F11");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
		
	}
	
	/**
	 * Sets the 15 global setting
	 * @param value - The string value to store for preference 15
	 */
	public void setSetting15(String value) {
		try {
			values.put("F15", value);
			this.persistSetting("F15");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Sets the 12 global setting
	 * @param value - The string value to store for preference 12
	 */
	public void setSetting12(String value) {
		try {
			values.put("F12", value);
			this.persistSetting("F12");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Sets the 14 global setting
	 * @param value - The string value to store for preference 14
	 */
	public void setSetting14(String value) {
		try {
			values.put("F14", value);
			this.persistSetting("F14");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Sets the 13 global setting
	 * @param value - The string value to store for preference 13
	 */
	public void setSetting13(String value) {
		try {
			values.put("F13", value);
			this.persistSetting("F13");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Sets the 07 global setting
	 * @param value - The string value to store for preference 07
	 */
	public void setSetting07(String value) {
		try {
			values.put("F07", value);
			this.persistSetting("F07");
		} catch (SQLiteException e){
			Log.e("TRGlobal", "Unable to save preferences");	
		}
	}
	
	/**
	 * Gets the global preference for 11
	 * @return Global Preference 11
	 */
	public String getSetting11(){
		return values.get("F11");
	}
	
	/**
	 * Gets the global preference for 15
	 * @return Global Preference 15
	 */
	public String getSetting15(){
		return values.get("F15");
	
	}
	
	/**
	 * Gets the global preference for 12
	 * @return Global Preference 12
	 */
	public String getSetting12(){
		return values.get("F12");
	}
	
	/**
	 * Gets the global preference for 14
	 * @return Global Preference 14
	 */
	public String getSetting14(){
		return values.get("F14");
	}
	
	public String getSetting13(){
		return values.get("F13");
	}
	
	/**
	 * Gets the global preference for 07
	 * @return Global Preference 07
	 */
	public String getSetting07(){
		return values.get("F07");
	}
	
	/**
	 * Gets the global preference for 01
	 * @return Global Preference 01
	 */
	public String getSetting01(){
		return values.get("F01");	
	}
	
	public String getSetting09(){
		return values.get("F09");
	}
	
	/**
	 * Gets the global preference for 08
	 * @return Global Preference 08
	 */
	public String getSetting08(){
		return values.get("F08");
	}
	
	/**
	 * Gets the global preference for 06
	 * @return Global Preference 06
	 */
	public String getSetting06(){
		return values.get("F06");
	}
	
	/**
	 * Gets the global preference for 05
	 * @return Global Preference 05
	 */
	public String getSetting05(){
		return values.get("F05");
	}
	
	/**
	 * Gets the global preference for 04
	 * @return Global Preference 04
	 */
	public String getSetting04(){
		return values.get("F04");
	}
	
	/**
	 * Gets the global preference for 10
	 * @return Global Preference 10
	 */
	public String getSetting10(){
		return values.get("F10");
	}
	
	/**
	 * Gets the global preference for 02
	 * @return Global Preference 02
	 */
	public String getSetting02(){
		return values.get("F02");
	}
	
	/**
	 * Gets the global preference for 03
	 * @return Global Preference 03
	 */
	public String getSetting03(){
		return values.get("F03");
	}
	
	/**
	 * Loads all settings setting up the class with the preference
	 * values
	 */
	public void loadAll() {
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
		
			// SQLite table names ignore case, so TRGLOBAL is the same table as TRGlobal. Only the
			// first row is read. An empty table or an SQLiteException leaves the map unchanged.
			cursor = database.rawQuery("SELECT * FROM "+"TRGLOBAL", null);
			
			if (cursor.moveToFirst()){
				for (int i = 0; i < cursor.getColumnCount(); i++){
					// Keys already in the map are overwritten, and nothing is cleared beforehand.
					values.put(cursor.getColumnName(i), cursor.getString(i));
				}			
			}
			
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}
		

	}
	
	/**
	 * Refreshes the class preference and values
	 */
	public void refresh(){
		// This only calls the onRefresh hook and does not reload from the database. Fresh values
		// need loadAll.
		this.onRefresh();
	}
	
	/**
	 * Called when a refresh of settings is requested; does nothing by default
	 * and may be overridden by subclasses
	 */
	public void onRefresh(){
		
	}
	

}
