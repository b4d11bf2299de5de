package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

/**
 * Class to translate a term from english to the currently set
 * language
 *
 */
public class Translator {
	/**
	 * getLanguageName parses this as a number, and anything null, unparsable or unmapped selects
	 * ENGLISH.
	 */
	private String languageCode;
	
	/**
	 * Setup translator class using the language digit stored in
	 * the database, falling back to 1 on a disk error
	 */
	public Translator(){
		try {
			languageCode = this.getLanguageDigit();
		} catch (SQLiteDiskIOException e) {
			// Only a disk I/O error falls back to "1". Other exceptions from the lookup reach the
			// caller.
			languageCode = "1";
		}
	}
	
	/**
	 * Translates a string into the currently set language
	 */
	public String translate(String term){
		String translatedTerm = "";
		
		/* Get the language field name from the language code */
		String languageField = getLanguageName();
		
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		// The column name is concatenated because SQL parameters cannot name columns.
		// getLanguageName only returns one of its fixed names.
		String SQL = "SELECT TRLang." + languageField + " AS Msg FROM TRLang WHERE LOWER(MSGID) = ?";				
		
		try {
			// The lookup ignores case and surrounding spaces in the term.
			cursor = database.rawQuery(SQL, new String[] {term.trim().toLowerCase()});
			
			if (cursor.moveToFirst()){
				translatedTerm = cursor.getString(cursor.getColumnIndex("Msg"));
			}
		} catch (Exception e) {
			// Any failure, including a null term, yields "" instead of an exception, and a missing
			// row also yields "".
			e.printStackTrace();
			translatedTerm = "";
		} finally {
			if (cursor != null){
				cursor.close();
			}
			
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}
		
		/* If no field set found then return empty string */
		
		return translatedTerm;
	}
	
	public String translateToFrench(String term){
		String translatedTerm = "";
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		// This always reads the FRENCH column, whatever languageCode holds.
		String SQL = "SELECT TRLang.FRENCH AS Msg FROM TRLang WHERE LOWER(MSGID) = ?";						
		
		try {

			cursor = database.rawQuery(SQL,  new String[] {term.trim().toLowerCase()});
			
			if (cursor.moveToFirst()){
				translatedTerm = cursor.getString(cursor.getColumnIndex("Msg"));
			}
		} catch (Exception e) {	
			e.printStackTrace();
			translatedTerm = "";
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}
		
		
		return translatedTerm;
	}

	/**
	 * returns the set language digit
	 * @return The third character of the unit's Extra1 field, or 1 if none
	 */
	public String getLanguageDigit(){
		String languageDigit = "";
		final DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		
		
		String SQL = "SELECT TRSN2.UNIT as UNIT FROM TRSN2";
		
		/* Get the unit whose Extra1 field holds the language */		
		try {
			String unit;
			cursor = database.rawQuery(SQL, null);
			
			if (cursor.moveToFirst()){
				if (cursor.isNull(cursor.getColumnIndex("UNIT"))){
					unit = "";
				} else {
					unit = cursor.getString(cursor.getColumnIndex("UNIT"));
				}
				
				// An empty or "-1" unit counts as no unit, and the next query then matches rows
				// whose UNIT equals ''.
				if (unit.compareToIgnoreCase("") == 0 || unit.compareToIgnoreCase("-1") == 0){
					unit = "";
				}
			} else {
				unit = "";
			}
					
			SQL = "SELECT IFNULL(TRSN2.EXTRA1, '') AS Extra1 FROM TRSN2 WHERE UNIT = ?";
			
			cursor = database.rawQuery(SQL, new String[] {unit});
			
			/* If a field is found then return its value */
			if (cursor.moveToFirst()){
				languageDigit = cursor.getString(cursor.getColumnIndex("Extra1"));			
			}
		} catch (IllegalStateException e){
			e.printStackTrace();
			languageDigit = "";
		} finally {
			if (cursor != null){
				cursor.close();
			}
			if (database.isOpen()){
				database.close();
			}
			databaseHelper.close();
		}
		
		/* If no Language in Extra1 then default to 1 */
		if (languageDigit.length() >= 3){
			// Only the third character of Extra1 is used, so "ab4" gives "4", which
			// getLanguageName maps to GERMAN. Shorter values give "1", including the '' left by a
			// missing row.
			languageDigit = String.valueOf(languageDigit.charAt(2));
		} else {
			languageDigit = "1";
		}
		
		return languageDigit;
	}
	
	public String getLanguageName(){
		String languageField = "ENGLISH";
		if (languageCode != null){
			try {
				// Code 1 and any unlisted number keep ENGLISH.
				switch(Integer.parseInt(languageCode)){
					case 2:
						languageField = "FRENCH";
						break;
					case 3:
						languageField = "ITALIAN";
						break;
					case 4:
						languageField = "GERMAN";
						break;
					case 5:
						languageField = "SWEDISH";
						break;
					case 6:
						languageField = "SPANISH";
						break;
					case 7:
						languageField = "PORTOGESE";
						break;
					case 8:
						languageField = "UK";
				}
			}
			catch (NumberFormatException e) {
				languageField = "ENGLISH";
			}
		}
		return languageField;
	}
	
	
	/**
	 * The argument is a language code such as "2", not a column name, and no database lookup is
	 * made.
	 */
	public Translator(String language){
		super();
		languageCode = language;
	}
}
