/*
 * Holds one row of the TReLog check-in table in memory and moves it to and from a local SQLite
 * database. Each database method opens its own DatabaseHelper from the application context and
 * closes the connection and helper before it returns, so no connection is held between calls. A
 * record is built through setters and saved with insertRecord, which picks a fresh id and stores
 * it on the object, or it is filled by loadRecord. updateCheckOut, updateSmsOk and deleteRecord
 * then act on the row named by the stored recordId. searchRecords hands its SQL to an
 * AssetQueryTask, which reports to a callback, while the other queries return their results
 * directly.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;
import app.db.option.ModelCallback;
import app.sync2.AssetQueryTask;

import java.util.Calendar;

public   class CheckInRecord {
	/**
	 * Null until insertRecord, loadRecord or setRecordId sets it, and reset leaves it alone, so
	 * the object keeps pointing at the same row after a reset.
	 */
	private String recordId;
	private String patronName;
	private String partyOf;
	private String locName;
	private String cellNum;
	private String patron2;
	private String patron3;
	private String patron4;
	private String patron5;
	private String checkInDate;
	private String checkInTime;
	/**
	 * Only updateSmsOk writes this value to the database; insertRecord and updateRecord never
	 * write the SMSOK column.
	 */
	private String smsOk;
	private String checkOutDate;
	private String checkOutTime;
	
	public void setCheckInTime(String checkInTime) {
		this.checkInTime = checkInTime;
	}
	
	public void setCheckOutDate(String checkOutDate) {
		this.checkOutDate = checkOutDate;
	}
	
	public void setCheckOutTime(String checkOutTime) {
		this.checkOutTime = checkOutTime;
	}
	
	public void setLocName(String locName) {
		this.locName = locName;
	}
	
	public void setPartyOf(String partyOf) {
		this.partyOf = partyOf;
	}
	
	public void setPatron2(String patron2) {
		this.patron2 = patron2;
	}

	public void setPatron3(String patron3) {
		this.patron3 = patron3;
	}

	public void setPatron4(String patron4) {
		this.patron4 = patron4;
	}
	

	public void setPatron5(String patron5) {
		this.patron5 = patron5;
	}

	
	public void setPatronName(String patronName) {
		this.patronName = patronName;
	}
	
	public void setSmsOk(String smsOk) {
		this.smsOk = smsOk;
	}
	
	/**
	 * Every data field starts as an empty string, while recordId stays null.
	 */
	public CheckInRecord() {
		reset();
	}
	
	/**
	 * The boolean from loadRecord is dropped, so if no row matches, getRecordId() stays null and
	 * the data fields stay empty; callers can test that.
	 */
	public CheckInRecord(String recordId) {
		reset();
		loadRecord(recordId);
	}
	
	/**
	 * The comparison lowercases both the stored id and the trimmed argument, so ids differing only
	 * in case count as the same. insertRecord uses this to reject a generated id that is already
	 * taken. A null id throws.
	 */
	private boolean hasRecord(String id) {
		boolean status = false;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			String sql = "SELECT " +
						"IFNULL(TReLog.TRLID, '') AS TRLID" + 
						" FROM TReLog" + 
						" WHERE LOWER(TReLog.TRLID)=?";
			cursor = db.rawQuery(sql, new String[] {id.trim().toLowerCase()});
			if (cursor.moveToFirst()) {
				status = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}
		
		return status;
	}
	
	/**
	 * A null string throws rather than counting as blank, and a string of only whitespace counts
	 * as blank.
	 */
	private static boolean isBlank(String string) {
		if (string.trim().equals("")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds an id of at most seven characters: one day character, up to two device-key characters
	 * and up to four time digits. Example: on a Tuesday (DAY_OF_WEEK 3) with an odd random digit,
	 * the first character is "3"; a device key ending in "k9" adds "K9" after uppercasing; a clock
	 * ending in 4821 adds "4821", giving "3K94821". The ids are not guaranteed unique, so
	 * insertRecord checks each one.
	 */
	private String generateId() {
		String id = "";
		Calendar c = Calendar.getInstance();
		
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		// A one-digit random number decides the first character: even gives the first letter of
		// the day name, odd gives the day number 1 to 7.
		int random = Integer.parseInt(CommonHelper.generateRandomCode(CommonHelper.CodeType.Number, 1));
		if (random%2==0) {
			id += CommonHelper.getDayName(dayOfWeek).substring(0,  1);
		} else {
			id += Integer.toString(dayOfWeek);
		}
		
		String temp = PDroidApp.getDeviceKey();
		// A device key of two characters or fewer is used whole.
		if (PDroidApp.getDeviceKey().length() > 2) {
			temp = temp.substring(PDroidApp.getDeviceKey().length() - 2);
		}
		
		id += temp;
		temp = Long.toString(System.currentTimeMillis());
		if (temp.length() > 4) {
			temp = temp.substring(temp.length() - 4);
		}
		
		id += temp;
		id = id.toUpperCase();
		// Each replace call swaps every occurrence of that letter for one random letter, so two
		// O's become the same letter.
		id = id.replace("O", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1)).toUpperCase();	// remove letter 'O'
		id = id.replace("U", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1)).toUpperCase();	// remove letter 'U'
		id = id.replace("I", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1)).toUpperCase();	// remove letter 'I'

		return id;
	}
	
	/**
	 * With a blank name every row is returned. Otherwise the trimmed name is bound as a parameter
	 * and matched anywhere inside PatronName, and any % or _ in it act as LIKE wildcards. Rows
	 * come back sorted by patron name. This method returns nothing itself; results reach the
	 * listener through the query task.
	 */
	public static void searchRecords(String name, ModelCallback listener) {
		String where = "";
		String[] selectionArgs = null;
		
		if (!CheckInRecord.isBlank(name)) {
			where += " WHERE TReLog.PatronName LIKE '%' || ? || '%'";
			selectionArgs = new String[] {name.trim()};
		}
		
		String orderBy = " ORDER BY TReLog.PatronName";
		
		// IFNULL turns missing values into empty strings, and the aliases are the names that
		// loadRecord reads. The column names must match those used by insertRecord and
		// updateRecord, including Parton3 and Parton4.
		String sql = "SELECT " +
						"IFNULL(TReLog.TRLID, '') AS TRLID, " +
						"IFNULL(TReLog.PatronName, '') AS PATRON, " +
						"IFNULL(TReLog.Partyof, '') AS PEOPLE, " +
						"IFNULL(TReLog.LocName, '') AS LOCATION, " +
						"IFNULL(TReLog.Patron2, '') AS PATRON2, " +
						"IFNULL(TReLog.Parton3, '') AS PATRON3, " +
						"IFNULL(TReLog.Parton4, '') AS PATRON4, " +
						"IFNULL(TReLog.Patron5, '') AS PATRON5, " +
						"IFNULL(TReLog.CellNum, '') AS PHONE, " +
						"IFNULL(TReLog.CheckInDate, '') AS CHECKINDATE, " +
						"IFNULL(TReLog.CheckInTime, '') AS CHECKINTIME, " +
						"IFNULL(TReLog.CheckOutDate, '') AS CHECKOUTDATE, " +
						"IFNULL(TReLog.CheckOutTime, '') AS CHECKOUTTIME, " +
						"IFNULL(TReLog.SMSOK, '') AS SMSOK" + 
					" FROM TReLog" + where + orderBy;
		
		AssetQueryTask query = new AssetQueryTask();
		query.setQueryType(AssetQueryTask.QueryType.TRELOG_ARRAY);
		query.setListener(listener);
		query.setSelectionArgs(selectionArgs);
		query.execute(sql);
	}
	
	/**
	 * Clears only the in-memory copy; the database row is not touched.
	 */
	public void reset() {
		patronName = "";
		partyOf = "";
		locName = "";
		patron2 = "";
		patron3 = "";
		patron4 = "";
		patron5 = "";
		cellNum = "";
		checkInDate = "";
		checkInTime = "";
		smsOk = "";
		checkOutDate = "";
		checkOutTime = "";
	}
	
	/**
	 * Writes the check-in fields to the row with the given id, not to the stored recordId, and
	 * leaves the check-out and SMSOK columns as they are. The result is true whenever update runs
	 * without an exception, because zero matched rows still passes the >= 0 test.
	 */
	public boolean updateRecord(String id) {
		boolean status = false;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			int updateStatus = -1;
			ContentValues values = new ContentValues();
			
			values.put("PatronName", this.patronName);
			values.put("Partyof", this.partyOf);
			values.put("LocName", this.locName);
			values.put("Patron2", this.patron2);
			values.put("Parton3", this.patron3);
			values.put("Parton4", this.patron4);
			values.put("Patron5", this.patron5);
			values.put("CellNum", this.cellNum);
			values.put("CheckInDate", this.checkInDate);
			values.put("CheckInTime", this.checkInTime);
			// The map returned by CommonHelper.sanitizeValues is what gets written, not the map
			// built above.
			ContentValues clean = CommonHelper.sanitizeValues(values);

			db.beginTransaction();
			updateStatus = db.update("TReLog", clean, "TRLID=?", new String[] {id});
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (updateStatus >= 0) {
				status = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}

		return status;
	}
	
	/**
	 * Relies on recordId being set by insertRecord, loadRecord or setRecordId, and on the
	 * check-out setters being called first. Writing an empty checkOutDate keeps the row in the
	 * results of findOpenRecordIds.
	 */
	public boolean updateCheckOut() {
		boolean status = false;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			int updateStatus = -1;
			ContentValues values = new ContentValues();
			
			values.put("CheckOutDate", this.checkOutDate);
			values.put("CheckOutTime", this.checkOutTime);
			ContentValues clean = CommonHelper.sanitizeValues(values);
			db.beginTransaction();
			updateStatus = db.update("TReLog", clean, "TRLID=?", new String[] {recordId});
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (updateStatus >= 0) {
				status = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}
		return status;
	}
	
	/**
	 * The field is set before the write, so the in-memory value changes even if the database
	 * update then fails.
	 */
	public boolean updateSmsOk(String status) {
		boolean result = false;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			int updateStatus = -1;
			ContentValues values = new ContentValues();
			
			setSmsOk(status);
			
			values.put("SMSOK", status);
			ContentValues clean = CommonHelper.sanitizeValues(values);

			db.beginTransaction();
			updateStatus = db.update("TReLog", clean, "TRLID=?", new String[] {recordId});
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (updateStatus >= 0) {
				result = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}
		
		return result;
	}
	
	/**
	 * Returns true if at least one row has an empty or null SMSOK. All columns are selected, but
	 * only the existence of a first row matters. The row count is logged at error level, and any
	 * exception gives false.
	 */
	public boolean hasUnsentData() {
		boolean status = false;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = null;
		try {
			String sql = "SELECT " +
							"IFNULL(TReLog.TRLID, '') AS TRLID, " +
							"IFNULL(TReLog.PatronName, '') AS PATRON, " +
							"IFNULL(TReLog.Partyof, '') AS PEOPLE, " +
							"IFNULL(TReLog.LocName, '') AS LOCATION, " +
							"IFNULL(TReLog.Patron2, '') AS PATRON2, " +
							"IFNULL(TReLog.Parton3, '') AS PATRON3, " +
							"IFNULL(TReLog.Parton4, '') AS PATRON4, " +
							"IFNULL(TReLog.Patron5, '') AS PATRON5, " +
							"IFNULL(TReLog.CellNum, '') AS PHONE, " +
							"IFNULL(TReLog.CheckInDate, '') AS CHECKINDATE, " +
							"IFNULL(TReLog.CheckInTime, '') AS CHECKINTIME, " +
							"IFNULL(TReLog.CheckOutDate, '') AS CHECKOUTDATE, " +
							"IFNULL(TReLog.CheckOutTime, '') AS CHECKOUTTIME, " +
							"IFNULL(TReLog.SMSOK, '') AS SMSOK" + 
						" FROM TReLog WHERE (TReLog.SMSOK = '' OR TReLog.SMSOK IS NULL)";
			cursor = db.rawQuery(sql, null);
			Log.e("EXIST DATA TO SEND", cursor.getCount()+"");
			if (cursor.moveToFirst()) {
				status = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}
		
		return status;
	}
	
	/**
	 * Deletes by the stored recordId and returns true whenever execSQL does not throw, even if no
	 * row matched. The in-memory fields and recordId are kept.
	 */
	public boolean deleteRecord() {
		boolean status = false;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			String sql = "DELETE FROM TReLog" +
						" WHERE TReLog.TRLID=?";
			db.execSQL(sql, new String[] {recordId});
			status = true;
		} catch (SQLException exc) {
			// a failed delete is reported through the return value
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}

		return status;
	}
	
	public String getRecordId() {
		return recordId;
	}
	
	public String getCellNum() {
		return cellNum;
	}
	public String getCheckInDate() {
		return checkInDate;
	}
	
	public String getCheckInTime() {
		return checkInTime;
	}
	
	public String getCheckOutDate() {
		return checkOutDate;
	}
	
	public String getCheckOutTime() {
		return checkOutTime;
	}
	
	public String getLocName() {
		return locName;
	}
	
	public String getPartyOf() {
		return partyOf;
	}
	
	public String getPatron2() {
		return patron2;
	}

	public String getPatron3() {
		return patron3;
	}

	public String getPatron4() {
		return patron4;
	}

	public String getPatron5() {
		return patron5;
	}

	public String getPatronName() {
		return patronName;
	}

	public String getSmsOk() {
		return smsOk;
	}
	
	/**
	 * The new row's id is chosen here, and any id set earlier is ignored. Only the check-in fields
	 * are written. recordId is updated only when the insert succeeds, and exceptions give false.
	 */
	public boolean insertRecord() {
		boolean status = false;
		String id;

		// Each attempt opens and closes its own connection through hasRecord. Retries can produce
		// a different id because the time digits and random choices change.
		do {
			id = this.generateId();
		} while (this.hasRecord(id));
		
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		
		try {
			int rowId = -1;
			ContentValues values = new ContentValues();

			values.put("TRLID", id);
			values.put("PatronName", this.patronName);
			values.put("Partyof", this.partyOf);
			values.put("LocName", this.locName);
			values.put("Patron2", this.patron2);
			values.put("Parton3", this.patron3);
			values.put("Parton4", this.patron4);
			values.put("Patron5", this.patron5);
			values.put("CellNum", this.cellNum);
			values.put("CheckInDate", this.checkInDate);
			values.put("CheckInTime", this.checkInTime);
			ContentValues clean = CommonHelper.sanitizeValues(values);

			db.beginTransaction();
			// insert returns -1 on failure, which the rowId >= 0 test below treats as not saved.
			rowId = (int) db.insert("TReLog", null, clean);
			db.setTransactionSuccessful();
			db.endTransaction();

			if (rowId >= 0) {
				this.setRecordId(id);
				status = true;
			}

		} catch (Exception exc) {
			// a failed insert is reported through the return value
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}

		return status;
	}
	
	/**
	 * A row counts as open when CheckOutDate is empty or null. When no row is open, or when an
	 * exception occurs, the result is null rather than an empty array.
	 */
	public String[] findOpenRecordIds() {
		String[] ids = null;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			String sql = "SELECT " +
						"IFNULL(TReLog.TRLID, '') AS TRLID" + 
						" FROM TReLog" + 
						" WHERE TReLog.CheckOutDate = '' OR TReLog.CheckOutDate IS NULL";
			cursor = db.rawQuery(sql, null);
			
			if (cursor.moveToFirst()) {
				ids = new String[cursor.getCount()];
				// The loop stops at the row count or when moveToNext reports no further row,
				// whichever comes first.
				for (int i = 0; i < cursor.getCount(); i++) {
					ids[i] = cursor.getString(cursor.getColumnIndex("TRLID"));
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}
		
		return ids;
	}
	
	/**
	 * Returns false when no row matches, and in that case the current field values are left
	 * unchanged. There is no catch here, so a database error propagates after the cursor,
	 * connection and helper are closed. IFNULL guarantees the fields read here are never null.
	 */
	public boolean loadRecord(String id) {
		boolean status = true;
		SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		
		try {
			String sql = "SELECT " +
							"IFNULL(TReLog.TRLID, '') AS TRLID, " +
							"IFNULL(TReLog.PatronName, '') AS PATRON, " +
							"IFNULL(TReLog.Partyof, '') AS PEOPLE, " +
							"IFNULL(TReLog.LocName, '') AS LOCATION, " +
							"IFNULL(TReLog.Patron2, '') AS PATRON2, " +
							"IFNULL(TReLog.Parton3, '') AS PATRON3, " +
							"IFNULL(TReLog.Parton4, '') AS PATRON4, " +
							"IFNULL(TReLog.Patron5, '') AS PATRON5, " +
							"IFNULL(TReLog.CellNum, '') AS PHONE, " +
							"IFNULL(TReLog.CheckInDate, '') AS CHECKINDATE, " +
							"IFNULL(TReLog.CheckInTime, '') AS CHECKINTIME, " +
							"IFNULL(TReLog.CheckOutDate, '') AS CHECKOUTDATE, " +
							"IFNULL(TReLog.CheckOutTime, '') AS CHECKOUTTIME, " +
							"IFNULL(TReLog.SMSOK, '') AS SMSOK" + 
						" FROM TReLog" +
						" WHERE TReLog.TRLID = ?";
			// The match is exact, so the id is uppercased to match the uppercase ids that
			// generateId produces. hasRecord compares lowercased values instead.
			cursor = db.rawQuery(sql, new String[] {id.trim().toUpperCase()});
			
			if (cursor.moveToFirst()) {
				this.setRecordId(cursor.getString(cursor.getColumnIndex("TRLID")));
				patronName = cursor.getString(cursor.getColumnIndex("PATRON"));
				partyOf = cursor.getString(cursor.getColumnIndex("PEOPLE"));
				locName = cursor.getString(cursor.getColumnIndex("LOCATION"));
				cellNum = cursor.getString(cursor.getColumnIndex("PHONE"));
				patron2 = cursor.getString(cursor.getColumnIndex("PATRON2"));
				patron3 = cursor.getString(cursor.getColumnIndex("PATRON3"));
				patron4 = cursor.getString(cursor.getColumnIndex("PATRON4"));
				patron5 = cursor.getString(cursor.getColumnIndex("PATRON5"));
				checkInDate = cursor.getString(cursor.getColumnIndex("CHECKINDATE"));
				checkInTime = cursor.getString(cursor.getColumnIndex("CHECKINTIME"));
				smsOk = cursor.getString(cursor.getColumnIndex("SMSOK"));
				checkOutDate = cursor.getString(cursor.getColumnIndex("CHECKOUTDATE"));
				checkOutTime = cursor.getString(cursor.getColumnIndex("CHECKOUTTIME"));
			} else {
				status = false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			helper.close();
		}

		return status;
	}
	
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	
	public void setCellNum(String cellNum) {
		this.cellNum = cellNum;
	}
	public void setCheckInDate(String checkInDate) {
		this.checkInDate = checkInDate;
	}
}
