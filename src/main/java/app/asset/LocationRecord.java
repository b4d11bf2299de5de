/*
 * Reads and writes location rows in the TRLOCATI table of the app's SQLite database, as both a
 * per-record model and a set of static search and lookup helpers. Instance methods keep one row's
 * columns in string fields: the constructors clear them and can fill them through loadById, the
 * setters change them, and updateRecord or insertRecord writes them back. Every database method
 * opens its own DatabaseHelper, runs one statement and closes the cursor, database and helper in
 * its finally block, so no connection is held between calls. Locations reach assets through
 * TRFLOOR.LOCID, then TROFFICE.FLOOR, then MASSET.OFFICE matched to TROFFICE.LABEL, and the
 * asset-aware queries all use that chain. searchLocations differs from the other searches: it
 * hands its query to an AssetQueryTask, and the results go to a listener instead of being
 * returned.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import app.db.option.ModelCallback;
import app.search.SearchField;
import app.sync2.AssetQueryTask;

import com.bratenix.init.PDroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Holds one location's columns as strings; empty string rather than null marks a missing value for
 * every field that resetFields or loadById sets.
 */
public class LocationRecord {	
	private String locationId;
	private String name;
	private String address;
	private String city;
	/**
	 * Mirrors TRLOCATI.NEW; insertRecord stores "Y", and updateRecord stores "M" unless this field
	 * already reads "y" in any case.
	 */
	private String newFlag;
	private String postal;
	private String lastDate;
	private String numWos;
	private String topPri;
	private String numWireless;
	private String contact;
	private String tel;
	private String state;
	private String notes;
	/**
	 * building, notes, region, jobNum, toolNum and assetName are neither cleared by resetFields
	 * nor filled by loadById, so they start as null and change only through their setters.
	 */
	private String building;
	private String region;
	private String jobNum;
	private String toolNum;
	private String assetName;
	
	/**
	 * Builds an empty record whose fields are all "", ready for setters and insertRecord.
	 */
	public LocationRecord() {
		resetFields();
	}
	
	/**
	 * Loads the row whose id matches, ignoring case and surrounding spaces; if none matches, the
	 * fields stay "" and hasLocationId returns false.
	 */
	public LocationRecord(String locationId) {
		resetFields();
		loadById(locationId);
	}
	
	//Search methods
	public static String[] searchIds(SearchField sf, String key) {
		// Returns the ids of locations whose chosen column starts with key, sorted by that column
		// without regard to case. A fresh helper is opened for this single query.
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		String[] ids = null;
		String qry = "";
		String[] args = null;
		
		// True when key has any non-space character; a null key throws here, before the try block.
		boolean searchBy = (key.trim().compareToIgnoreCase("") != 0); 
		
		if (sf == SearchField.LOCATION_NAME) {
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI";
			if (searchBy) {
				// Prefix match: key "Ma" matches "Main St" and "marina", since SQLite LIKE ignores
				// ASCII case. The key is bound untrimmed, so a leading space becomes part of the
				// pattern.
				qry += " WHERE TRLOCATI.NAME LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			// args is filled even when no WHERE was added; the rawQuery call below passes null in
			// that case, so the bound arguments always match the placeholders.
			args = new String[1];
			args[0] = key;
		
		} else if (sf == SearchField.ADDRESS) {
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI";
			if (searchBy) {
				qry += " WHERE TRLOCATI.ADDRESS LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.ADDRESS COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CONTACT) {
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI";
			if (searchBy) {
				qry += " WHERE TRLOCATI.LCONTACT1 LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.LCONTACT1 COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.PHONE) {
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI";
			if (searchBy) {
				qry += " WHERE TRLOCATI.LTEL LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.LTEL COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CITY) {
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI";
			if (searchBy) {
				qry += " WHERE TRLOCATI.CITY LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.CITY COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.POSTAL) {
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI";
			if (searchBy) {
				qry += " WHERE TRLOCATI.POSTAL LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.POSTAL COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else {
			// Any other field, such as CUSTOMER, TOOLNUMBER or ASSET_NAME, lists every location by
			// name and ignores key.
			qry = "SELECT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			args = null;
		}
		
		try {
			if (searchBy) {
				cursor = db.rawQuery(qry, args);	
			} else {
				cursor = db.rawQuery(qry, null);
			}

			// ids stays null when no row matches, so callers get null rather than an empty array.
			if (cursor.moveToFirst()) {
				ids = new String[cursor.getCount()];
				
				// getCount bounds the loop and moveToNext ends it early, so the array is filled
				// from the first row to the last in query order.
				for (int i=0; i<cursor.getCount(); i++) {
					ids[i] = cursor.getString(cursor.getColumnIndex("ID"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception ex) {
			// On a failed query the error is printed and whatever ids holds at that point is
			// returned, usually null.
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		return ids;
	}
	
public static void searchLocations(SearchField sf, String key, ModelCallback listener) {
		
		// Left joins keep locations that have no floor, office or asset; their asset columns come
		// back as '' through IFNULL.
		String qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID, " +
					 "IFNULL(TRLOCATI.NAME, '') AS NAME, " +
					 "IFNULL(TRLOCATI.ADDRESS, '') AS ADDRESS, " +
					 "IFNULL(TRLOCATI.CITY, '') AS CITY, " +
					 "IFNULL(TRLOCATI.NEW, '') AS NEW, " +
					 "IFNULL(TRLOCATI.POSTAL, '') AS POSTAL, " +
					 "IFNULL(TRLOCATI.LASTDATE, '') AS LASTDATE, " +
					 "IFNULL(TRLOCATI.NUMWOS, '') AS NUMWOS, " +
					 "IFNULL(TRLOCATI.TOPPRI, '') AS TOPPRI, " +
					 "IFNULL(TRLOCATI.NUMWLESS, '') AS NUMWIRELESS, " +
					 "IFNULL(TRLOCATI.LCONTACT1, '') AS LCONTACT1, " +
					 "IFNULL(TRLOCATI.LTEL, '') AS LTEL, " +
					 "IFNULL(TRLOCATI.LSTATE, '') AS LSTATE, " +
				 	 "IFNULL(MASSET.JOB, '') AS JOBNUM, " +
				 	 "IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, " +
				 	 "IFNULL(MASSET.ASSETNAME, '') AS ASSET_NAME FROM TRLOCATI " +
					 "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
					 "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
					 "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
		
		String orderBy = null;
		// The floor, office and asset joins give one row per asset; grouping by id folds them to
		// one row per location, and the asset columns then come from one of that location's rows.
		String groupBy = " GROUP BY (TRLOCATI.ID)";
		String where = "";
		// Default column for any SearchField value not named in the switch.
		String field = "TRLOCATI.NAME";
		
		// isBlank trims key, so a null key throws here and an all-space key means no filter.
		boolean bSearch = !isBlank(key);
		
		// A null sf makes this enum switch throw NullPointerException.
		switch (sf) {
			case LOCATION_NAME: 
				field = "TRLOCATI.NAME";
				break;
			case ADDRESS:
				field = "TRLOCATI.ADDRESS";
				break;
			case CONTACT: 
				field = "TRLOCATI.LCONTACT1";
				break;
			case PHONE: 
				field = "TRLOCATI.LTEL";
				break;
			case CITY: 
				field = "TRLOCATI.CITY";
				break;
			case POSTAL: 
				field = "TRLOCATI.POSTAL";
				break;
			case CUSTOMER: 
				field = "MASSET.JOB";
				break;
			case TOOLNUMBER: 
				field = "MASSET.TOOLNUM";
				break;
			case ASSET_NAME:
				// Refers to the ASSET_NAME alias of the select list rather than a table column.
				field = "ASSET_NAME";
				break;
		}

		// No COLLATE NOCASE here, unlike the id searches, so the sort uses SQLite's default binary
		// collation.
		orderBy = " ORDER BY " + field;

		String[] selArgs = null;
		// Contains match on the trimmed key: " 12 " becomes "12" and matches "A120" as well as "12
		// Oak".
		if (bSearch) { 
			where = " WHERE " + field + " LIKE '%' || ? || '%'";
			selArgs = new String[1];
			selArgs[0] = key.trim();
		}

		// Clauses must go in this order: WHERE, then GROUP BY, then ORDER BY.
		qry += where + groupBy + orderBy;
		
		// The query runs on the task and the result goes to listener as a location array; this
		// method returns before the data is read.
		AssetQueryTask task = new AssetQueryTask();
		task.setQueryType(AssetQueryTask.QueryType.LOCATION_ARRAY);
		task.setListener(listener);
		task.setSelectionArgs(selArgs);
		task.execute(new String[]{qry});
	}
	
	/**
	 * Like searchIds, but through left joins to floors, offices and assets, with DISTINCT and an
	 * added CUSTOMER search on MASSET.JOB.
	 */
	public static String[] searchIdsDistinct(SearchField sf, String key) {
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		String[] ids = null;
		String qry = "";
		String[] args = null;
		
		boolean searchBy = (key.trim().compareToIgnoreCase("") != 0); 
		
		if (sf == SearchField.LOCATION_NAME) {
			// DISTINCT is needed because the joins repeat a location once per asset; left joins
			// still keep locations that have no asset.
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE TRLOCATI.NAME LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		
		} else if (sf == SearchField.ADDRESS) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE TRLOCATI.ADDRESS LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.ADDRESS COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CONTACT) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE TRLOCATI.LCONTACT1 LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.LCONTACT1 COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.PHONE) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE TRLOCATI.LTEL LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.LTEL COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CITY) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE TRLOCATI.CITY LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.CITY COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.POSTAL) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE TRLOCATI.POSTAL LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.POSTAL COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CUSTOMER) {
			// With a key, only locations that have an asset whose JOB starts with it remain, since
			// a NULL JOB from the left join fails the LIKE.
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office";
			if (searchBy) {
				qry += " WHERE MASSET.JOB LIKE ? || '%'";
			}
			qry += " ORDER BY MASSET.JOB COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "LEFT JOIN TRFloor ON TRLocati.ID = TRFloor.LOCID " +
				  "LEFT JOIN TROffice ON TRFloor.ID = TROffice.Floor " +
				  "LEFT JOIN MAsset ON TROffice.Label = MAsset.Office " +
				  "ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			args = null;
		}
		
		try {
			if (searchBy) {
				cursor = db.rawQuery(qry, args);	
			} else {
				cursor = db.rawQuery(qry, null);
			}

			// As in searchIds, the result is null when no row matches.
			if (cursor.moveToFirst()) {
				ids = new String[cursor.getCount()];
				
				for (int i=0; i<cursor.getCount(); i++) {
					ids[i] = cursor.getString(cursor.getColumnIndex("ID"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} finally {
			// With no catch in this method, a query error reaches the caller after this cleanup
			// has run.
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		return ids;
	}
	
	/**
	 * Same choices of column and match as searchIdsDistinct, but inner joins keep only locations
	 * that have at least one floor, office and asset.
	 */
	public static String[] searchIdsJoined(SearchField sf, String key) {
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor cursor = null;
		String[] ids = null;
		String qry = "";
		String[] args = null;
		
		boolean searchBy = (key.trim().compareToIgnoreCase("") != 0); 
		
		if (sf == SearchField.LOCATION_NAME) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
				  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
				  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
				  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE TRLOCATI.NAME LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		
		} else if (sf == SearchField.ADDRESS) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE TRLOCATI.ADDRESS LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.ADDRESS COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CONTACT) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE TRLOCATI.LCONTACT1 LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.LCONTACT1 COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.PHONE) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE TRLOCATI.LTEL LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.LTEL COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CITY) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE TRLOCATI.CITY LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.CITY COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.POSTAL) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE TRLOCATI.POSTAL LIKE ? || '%'";
			}
			qry += " ORDER BY TRLOCATI.POSTAL COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else if (sf == SearchField.CUSTOMER) {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL";
			if (searchBy) {
				qry += " WHERE MASSET.JOB LIKE ? || '%'";
			}
			qry += " ORDER BY MASSET.JOB COLLATE NOCASE";
			args = new String[1];
			args[0] = key;
		} else {
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.ID, '') AS ID FROM TRLOCATI " +
					  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					  "INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL " +
					  "ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			args = null;
		}
		
		try {
			if (searchBy) {
				cursor = db.rawQuery(qry, args);	
			} else {
				cursor = db.rawQuery(qry, null);
			}

			// null when no location has a chain down to an asset, or when none passes the filter.
			if (cursor.moveToFirst()) {
				ids = new String[cursor.getCount()];
				
				for (int i=0; i<cursor.getCount(); i++) {
					ids[i] = cursor.getString(cursor.getColumnIndex("ID"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		return ids;
	}
	
	/**
	 * Clears the thirteen columns that loadById reads; the other six fields are left as they are.
	 */
	private void resetFields() {
		locationId = "";
		name = "";
		address = "";
		city = "";
		newFlag = "";
		postal = "";
		lastDate = "";
		numWos = "";
		topPri = "";
		numWireless = "";
		contact = "";
		tel = "";
		state = "";
	}
	
	/**
	 * Changes a row's id in TRLOCATI only; rows in other tables that hold oldId are left as they
	 * are.
	 */
	public static boolean updateId(String oldId, String newId) {
		boolean success = false;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		try {
			ContentValues cv = new ContentValues();
			cv.put("ID", newId);
			cv = CommonHelper.sanitizeValues(cv);
			db.beginTransaction();
			
			// The update runs in its own transaction, marked successful before it is ended.
			int records = db.update("TRLOCATI", cv, "ID=?", new String[]{oldId});
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			// update returns the number of rows changed, so 0 when oldId is absent still counts as
			// success; only an exception leaves success false.
			if (records >= 0) {
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// If an exception left the transaction open, ending it here without the success mark
			// rolls it back.
			if (db.inTransaction()) db.endTransaction();
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		return success;
	}
	
	/**
	 * Writes newVal into the NEW column of the row with id thId; success follows the same rule as
	 * updateId.
	 */
	public static boolean updateNewFlag(String thId, String newVal) {
		boolean success = false;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		try {
			ContentValues cv = new ContentValues();
			cv.put("NEW", newVal);
			cv = CommonHelper.sanitizeValues(cv);
			db.beginTransaction();
			
			int records = db.update("TRLOCATI", cv, "ID=?", new String[]{thId});
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (records >= 0) {
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		return success;
	}
	
	//Security
	public static boolean canPerform(LocationAction operation) {
		// Denies by default; an action is allowed only when its setting's label equals "y" in any
		// case.
		boolean canPerform = false;
		String tmpValue = "";

		// Each case looks up a setting by screen and field name in the session's alias list and
		// compares its label.
		PAliasList appSettings = PDroidApp.getSessionManager();
		
		switch(operation) {
			// VIEW_LOCATIONS and BY_LOCATION read the same "All"/"ByLocation" setting, so they
			// always agree.
			case VIEW_LOCATIONS:
				tmpValue = appSettings.findByScreenAndField("All", "ByLocation").getLabel();
				if (tmpValue.compareToIgnoreCase("y") == 0) {
					canPerform = true;
				}
				break;
			case BY_LOCATION:
				tmpValue = appSettings.findByScreenAndField("All", "ByLocation").getLabel();
				if (tmpValue.compareToIgnoreCase("y") == 0) {
					canPerform = true;
				}
				break;
			case BY_FINDLOCATION:
				tmpValue = appSettings.findByScreenAndField("Repair0Insp", "cmdFindLoc").getLabel();
				if (tmpValue.compareToIgnoreCase("y") == 0) {
					canPerform = true;
				}
				break;
			case BY_NEWLOCATION:
				tmpValue = appSettings.findByScreenAndField("All", "CanAddLoc").getLabel();
				if (tmpValue.compareToIgnoreCase("y") == 0) {
					canPerform = true;
				}
				break;
			case ADD_INSPECT:
				// ADD_INSPECT needs ByLocation set to "y" and SiteInsp not set to "y": "Y" and "n"
				// give true, while "Y" and "y" give false.
				tmpValue = appSettings.findByScreenAndField("All", "ByLocation").getLabel();
				canPerform = tmpValue.compareToIgnoreCase("y") == 0;
				tmpValue = appSettings.findByScreenAndField("3P", "SiteInsp").getLabel();
				canPerform = !(tmpValue.compareToIgnoreCase("y") == 0) && canPerform;
				break;
		}
		
		return canPerform;
	}
	
	//Conditions
	private boolean idExists(String lid) {
		// Checks for an id equal to lid, ignoring case and surrounding spaces; generateId uses it
		// to reject ids that are taken. A query error reads as false.
		boolean exists = false;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor cursor = null;

		try {
			lid = lid.trim();
			String qry = "SELECT TRLOCATI.ID FROM TRLOCATI WHERE LOWER(TRLOCATI.ID) = ?";
			cursor = db.rawQuery(qry, new String[]{lid.toLowerCase()});

			exists = cursor.moveToFirst();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}

		return exists;
	}

	/**
	 * Exact name match, ignoring case and surrounding spaces: "  Main Office " matches a stored
	 * "main office", but "Main" does not.
	 */
	public static boolean nameExists(String lname) {
		boolean exists = false;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor cursor = null;
		try {
			lname = lname.trim();
			String qry = "SELECT IFNULL(TRLOCATI.ID, '') AS _id FROM TRLOCATI WHERE LOWER(TRLOCATI.NAME)=?";
			cursor = db.rawQuery(qry, new String[]{lname.toLowerCase()});

			exists = cursor.moveToFirst();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}

		return exists;
	}
	
	//Helpers
	private static boolean isBlank(final String stringValue) {
		// Callers must not pass null, since trim is called directly.
		return (stringValue.trim().equals("")); 
	}
	
	/**
	 * Draws 9-digit numbers until one is not already an id in TRLOCATI. Each try opens and closes
	 * the database through idExists.
	 */
	private String generateId() {
		String newId = "";
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		Date today = new Date();
		boolean ok = true;
		
		do {
			newId = randomNumber(9, "");
			ok = !idExists(newId);
		} while (!ok);
		
		return newId;
	}
	
	/**
	 * Returns a string of length decimal digits whose first digit is never zero, followed by
	 * prefix.
	 */
	private String randomNumber(int length, String prefix) {
		Random rg = new Random();
		String val = "";
		
		char[] chars = new char[length];
		// Here rg.nextInt(('9' - '1') + 1) gives 0 to 8, and adding '1' yields a character from
		// '1' to '9'.
		char upper = '1';
		char lower = '9';
		
		int index = 0;
		int val2;
		
		// The first digit is never zero so the number keeps its length
		val2 = (rg.nextInt((lower - upper) + 1)) + upper;
		chars[index] = (char) val2;
		
		// The remaining digits use the range '0' to '9', ten values each.
		upper = '0';
		lower = '9';
		
		for (int i=1; i<length;) {
			val2 = (rg.nextInt((lower - upper) + 1)) + upper;
			chars[i] = (char) val2;
			i++;
		}
		
		//Create a copy of the actual array so it can be converted
		String valName = new String(chars);
		
		// Because the first digit is not zero, parsing and printing give back the same digits,
		// such as "305118427"; a Long holds any length up to 18 digits.
		Long valNumber = Long.parseLong(valName);
		
		// prefix is appended after the digits; generateId passes "", so the id is the bare number.
		val = valNumber.toString() + prefix;
		return val;
	}
	
	/**
	 * Returns a MASSET.ASSET value linked to location tid through floor and office, or "" when
	 * there is none or the query fails.
	 */
	public static String findAsset(String tid) {
		String asset = "";
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		Cursor cursor = null;
		
		try {
			String query = "SELECT DISTINCT IFNULL(MASSET.ASSET, '') AS ID FROM TRLOCATI " +
					"INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
					"INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
					"INNER JOIN MASSET ON MASSET.OFFICE = TROFFICE.LABEL " +
					"WHERE TRLOCATI.ID = ? ORDER BY TRLOCATI.NAME COLLATE NOCASE";
			cursor = db.rawQuery(query, new String[]{tid});
			
			// Only the first row is read.
			if (cursor.moveToFirst()) {
				asset = cursor.getString(cursor.getColumnIndex("ID"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		return asset;
	}

	
	/**
	 * Returns [name, id] pairs sorted by name, or null when there are no rows. With distinct true,
	 * only locations that have a floor with an office are listed; with false, all locations are.
	 */
	public String[][] getNameIdPairs(boolean distinct) {
		String[][] valueid = null;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor cursor = null;

		try {
			// This query stops at offices and does not join MASSET, so a location can appear
			// without any asset.
			String qry = "SELECT DISTINCT TRLOCATI.ID AS _id, " +
							  "IFNULL(TRLOCATI.NAME, '') AS NAME " +
							  "FROM TRLOCATI " +
							  "INNER JOIN TRFLOOR ON TRFLOOR.LOCID = TRLOCATI.ID " +
							  "INNER JOIN TROFFICE ON TROFFICE.FLOOR = TRFLOOR.ID " +
							  "ORDER BY TRLOCATI.NAME";

			if (distinct) {
				cursor = db.rawQuery(qry, null);
			} else {
				qry = "SELECT TRLOCATI.ID AS _id, " +
				"IFNULL(TRLOCATI.NAME, '') AS NAME " +
				"FROM TRLOCATI " +
				"ORDER BY TRLOCATI.NAME";
				
				cursor = db.rawQuery(qry, null);
			}
			 

			if (cursor.moveToFirst()) {
				valueid = new String[cursor.getCount()][2];

				for (int i=0; i<cursor.getCount(); i++) {
					valueid[i][0] = cursor.getString(cursor.getColumnIndex("NAME"));
					valueid[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}

		return valueid;
	}
	
	/**
	 * Returns [name, id] pairs for locations that hold at least one asset. filtered adds a status
	 * and age filter, and a tool id other than "-1" limits the list to assets of that tool.
	 */
	public String[][] getFilteredNameIds(Boolean filtered, String deprAudit, String id) {
		String qry = "";
		
		String[][] valueid = null;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		Cursor cursor = null;
		
		String statusFilter = "";
		Boolean tool = false;
		Boolean dates = false;
		
		//MASSETST is joined only when filtering
		String addTable = "";
		// MASSETST is joined, and the WHERE built, only when filtering; the unfiltered query has
		// no WHERE at all.
		if (filtered){
			addTable = "LEFT JOIN MASSETST ON MASSET.AUDIT = MASSETST.MID ";   
			
			//Filter by dates
			if (deprAudit.equals("-1")) {
				// With deprAudit "-1", each asset uses its own DEPRLIFE in days, or 1 when
				// DEPRLIFE is 0 or less, and must have been bought on or before today minus that.
				// A missing BUYDATEF counts as 1900-01-01. Rows whose status ends in "**" are
				// dropped, and so are rows with no MASSETST match, whose NULL status fails the
				// comparison.
				statusFilter = "WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
				dates = true;
			} else {
				// Otherwise deprAudit is bound as a day count: "365" keeps assets bought on or
				// before one year ago.
				statusFilter = "WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
			}
		}
		
		try{
			
			qry = "SELECT DISTINCT IFNULL(TRLOCATI.NAME, '') AS NAME, TRLOCATI.ID AS _id FROM MASSET " +
				  "INNER JOIN TROFFICE ON MASSET.Office = TROFFICE.Label " +
				  "INNER JOIN TRFLOOR ON TROFFICE.Floor = TRFLOOR.ID " +
				  "INNER JOIN TRLOCATI ON TRFLOOR.LocID = TRLOCATI.ID " +
				  addTable + statusFilter +
				  " ORDER BY TRLOCATI.NAME ASC";
			
			
			// The tool filter is appended after statusFilter with AND, so it relies on filtered
			// having built a WHERE clause.
			if (filtered && id != null && !id.equals("-1")){
			 	tool = true;
			 	qry = "SELECT DISTINCT IFNULL(TRLOCATI.NAME, '') AS NAME, TRLOCATI.ID AS _id FROM MASSET " +
			 			"INNER JOIN TROFFICE ON MASSET.Office = TROFFICE.Label " +
			 			"INNER JOIN TRFLOOR ON TROFFICE.Floor = TRFLOOR.ID " +
			 			"INNER JOIN TRLOCATI ON TRFLOOR.LocID = TRLOCATI.ID " +
			 			"INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID " +
			 			addTable + statusFilter + " AND TRTOOL.ID = ?" +
			 			" ORDER BY TRLOCATI.NAME ASC";
			}
			
			// Arguments follow the order of the placeholders in the SQL, so the day count comes
			// before the tool id.
			if (filtered && !dates){
				if (tool){
					cursor = db.rawQuery(qry, new String[] {deprAudit, id});
				}
				else{
					cursor = db.rawQuery(qry, new String[] {deprAudit});
				}
			}
			else{
				// tool can be true here only in the "-1" dates mode, where the day count has no
				// placeholder and only the tool id is bound.
				if (tool){
					cursor = db.rawQuery(qry, new String[] {id});
				}
				else{
					cursor = db.rawQuery(qry, null);
				}
			}
			
			//Load array
			if (cursor.moveToFirst()){
				// null when no location passes the filters.
				valueid = new String[cursor.getCount()][2];
				
				for (int i = 0; i < cursor.getCount(); i++){
					valueid[i][0] = cursor.getString(cursor.getColumnIndex("NAME"));
					valueid[i][1] = cursor.getString(cursor.getColumnIndex("_id"));
					
					if (!cursor.moveToNext()){
						break;
					}
				}
			}
			
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		finally{
			if (cursor != null){cursor.close();}
			if (db.isOpen()){db.close();}
			dbh.close();
		}
		
		return valueid;
	}
	
	//Setter
	public void setBuilding(String building) {
		this.building = building;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public void setJobNum(String jobNum) {
		this.jobNum = jobNum;
	}
	
	public void setToolNum(String toolNum) {
		this.toolNum = toolNum;
	}
	
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setCity(String city) {
		this.city = city;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Changes what updateRecord writes to NEW.
	 */
	public void setNewFlag(String newFlag) {
		this.newFlag = newFlag;
	}

	public void setNumWos(String numWos) {
		this.numWos = numWos;
	}

	public void setNumWireless(String numWireless) {
		this.numWireless = numWireless;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public void setTopPri(String topPri) {
		this.topPri = topPri;
	}	
	
	//Save transactions
	public boolean updateRecord() {
		// Writes the editable columns to the row with id locationId, then records a "WLOCATION"
		// setting on success.
		boolean success = false;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		try {
			ContentValues cv = new ContentValues();
			cv.put("NAME", name);
			cv.put("ADDRESS", address);
			cv.put("LCONTACT1", contact);
			cv.put("LTEL", tel);
			cv.put("CITY", city);
			cv.put("POSTAL", postal);
			cv.put("LSTATE", state);
			cv = CommonHelper.sanitizeValues(cv);
			
			// NEW is added after sanitizeValues, so it is not passed through it. A flag of "Y"
			// leaves the column untouched, while "" or "M" gives "M".
			if (newFlag.trim().compareToIgnoreCase("y") != 0) {
				cv.put("NEW", "M");
			}
			
			db.beginTransaction();
			
			int records = db.update("TRLOCATI", cv, "ID=?", new String[]{locationId});
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			// As in updateId, 0 matched rows still counts as success.
			if (records>=0) {
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		// saveSetting runs only after the database has been closed and the update did not throw.
		if (success) {
			PDroidApp.saveSetting("WLOCATION");
		}
		
		return success;
	}

	
	//Getter
	public String getBuilding() {
		return building;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public String getRegion() {
		return region;
	}
	
	// the search's customer column is the asset's job (MASSET.JOB)
	public String getCustomer() {
		return jobNum;
	}
	
	public String getToolNumber() {
		return toolNum;
	}
	
	public String getAssetName() {
		return assetName;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getCity() {
		return city;
	}

	public String getLocationId() {
		return locationId;
	}

	public String getContact() {
		return contact;
	}

	public String getState() {
		return state;
	}

	public String getTel() {
		return tel;
	}

	public String getLastDate() {
		return lastDate;
	}

	public String getName() {
		return name;
	}

	public String getNewFlag() {
		return newFlag;
	}

	public String getNumWos() {
		return numWos;
	}

	public String getNumWireless() {
		return numWireless;
	}

	public String getPostal() {
		return postal;
	}

	public String getTopPri() {
		return topPri;
	}	
	
	public boolean insertRecord() {
		boolean success = false;
		
		// generateId opens and closes its own connections through idExists before this method
		// opens the writable database.
		String newId = generateId();
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		try {
			ContentValues cv = new ContentValues();
			// locationId takes the new id before the insert, so the object keeps it even if the
			// insert fails.
			locationId = newId;
			cv.put("ID", newId);
			cv.put("NAME", name);
			cv.put("ADDRESS", address);
			cv.put("LCONTACT1", contact);
			cv.put("LTEL", tel);
			cv.put("CITY", city);
			cv.put("POSTAL", postal);
			cv.put("LSTATE", state);
			cv = CommonHelper.sanitizeValues(cv);
			
			// New rows are always marked "Y"; updateRecord later preserves that mark.
			cv.put("NEW", "Y");
			
			db.beginTransaction();
			
			int rowId = (int) db.insert("TRLOCATI", null, cv);
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			// insert returns -1 on failure, so any row id of 0 or more counts as success.
			if (rowId>=0) {
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db.isOpen()) db.close();
			dbh.close();
		}
		
		if (success) {
			PDroidApp.saveSetting("WLOCATION");
		}
		
		return success;
	}
	
	/**
	 * An id of only spaces counts as absent.
	 */
	public boolean hasLocationId() {
		return (locationId.trim().compareToIgnoreCase("") != 0);
	}
	
	/**
	 * Fills the thirteen TRLOCATI columns from the first row whose id matches lid, ignoring case
	 * and surrounding spaces, and returns whether one was found. When none matches, or the query
	 * fails, the current field values stay as they are.
	 */
	public boolean loadById(String lid) {
		boolean found = false;
		SQLiteOpenHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor cursor = null;
		
		try {
			lid = lid.trim();
			String qry = "SELECT TRLOCATI.ID AS ID, " +
						  "IFNULL(TRLOCATI.NAME, '') AS NAME, " +
						  "IFNULL(TRLOCATI.ADDRESS, '') AS ADDRESS, " +
						  "IFNULL(TRLOCATI.CITY, '') AS CITY, " +
						  "IFNULL(TRLOCATI.NEW, '') AS NEW, " +
						  "IFNULL(TRLOCATI.POSTAL, '') AS POSTAL, " +
						  "IFNULL(TRLOCATI.LASTDATE, '') AS LASTDATE, " +
						  "IFNULL(TRLOCATI.NUMWOS, '') AS NUMWOS, " +
						  "IFNULL(TRLOCATI.TOPPRI, '') AS TOPPRI, " +
						  "IFNULL(TRLOCATI.NUMWLESS, '') AS NUMWIRELESS, " +
						  "IFNULL(TRLOCATI.LCONTACT1, '') AS LCONTACT1, " +
						  "IFNULL(TRLOCATI.LTEL, '') AS LTEL, " +
						  "IFNULL(TRLOCATI.LSTATE, '') AS LSTATE " +
			 			  "FROM TRLOCATI WHERE LOWER(TRLOCATI.ID)=?";
			cursor = db.rawQuery(qry, new String[]{lid.toLowerCase()});

			if (!cursor.moveToFirst()) {
				found = false;
			} else {
				found = true;
				// The stored spelling is kept: loading "ab12" for a stored "AB12" sets locationId
				// to "AB12".
				locationId = cursor.getString(cursor.getColumnIndex("ID"));
				name = cursor.getString(cursor.getColumnIndex("NAME"));
				address = cursor.getString(cursor.getColumnIndex("ADDRESS"));
				city = cursor.getString(cursor.getColumnIndex("CITY"));
				newFlag = cursor.getString(cursor.getColumnIndex("NEW"));
				postal = cursor.getString(cursor.getColumnIndex("POSTAL"));
				lastDate = cursor.getString(cursor.getColumnIndex("LASTDATE"));
				numWos = cursor.getString(cursor.getColumnIndex("NUMWOS"));
				topPri = cursor.getString(cursor.getColumnIndex("TOPPRI"));
				numWireless = cursor.getString(cursor.getColumnIndex("NUMWIRELESS"));
				contact = cursor.getString(cursor.getColumnIndex("LCONTACT1"));
				tel = cursor.getString(cursor.getColumnIndex("LTEL"));
				state = cursor.getString(cursor.getColumnIndex("LSTATE"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {cursor.close();}
			if (db.isOpen()) db.close();
			dbh.close();
		}

		return found;
	}
	
	/**
	 * Actions checked by canPerform, which has a case for each constant.
	 */
	public enum LocationAction {
		VIEW_LOCATIONS,
		ADD_INSPECT,
		BY_LOCATION,
		BY_NEWLOCATION,
		BY_FINDLOCATION,
	}
}
