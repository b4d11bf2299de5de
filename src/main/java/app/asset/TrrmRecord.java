/*
 * Reads and copies rows of the SQLite table TRRM3 through DatabaseHelper, where each row is keyed
 * by a WHICHTABLE value and an IDLINK value. An instance holds one row's keys, joined text and NEW
 * value after loadRecord fills it. The static methods either update the NEW column or insert a
 * copy of an existing row under a new IDLINK with NEW set to "Y". Each method opens its own helper
 * and database handles and closes them in its finally block, so no connection is kept between
 * calls.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

@SuppressWarnings("WeakerAccess")
public class TrrmRecord {
	private String whichTable;
	private String idLink;
	/**
	 * Holds DATA1 through DATA10 joined into one string by loadRecord.
	 */
	private String data;
	private String newFlag;

	/**
	 * Starts with empty keys and data, so complete() is false until the record is filled.
	 */
	public TrrmRecord() {
		initDefaults();
	}

	/**
	 * Each check is true only for a non-blank value, since after trim() compareToIgnoreCase("") is
	 * zero only for an empty string. For a fresh object, idLink "-1" passes but whichTable ""
	 * fails, so the result is false. newFlag is not checked, and a null stored through a setter
	 * throws NullPointerException here.
	 */
	public boolean complete() {
		return ((idLink.trim().compareToIgnoreCase("") != 0) && (whichTable.trim().compareToIgnoreCase("") != 0) && (data.trim().compareToIgnoreCase("") != 0));
	}

	private void initDefaults() {
		whichTable = "";
		idLink = "-1";
		data = "";
		newFlag = "";
	}

	/**
	 * Sets NEW on every row whose IDLINK equals forIdLink exactly, whatever its WHICHTABLE.
	 * Because update() returns the number of changed rows, result >= 0 is true even when no row
	 * matched, so false comes only from an exception.
	 */
	public static boolean updateNewFlag(String forIdLink, String withThisFlag) {
		boolean success = false;

		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			ContentValues values = new ContentValues();
			values.put("NEW", withThisFlag);
			values = CommonHelper.sanitizeValues(values);

			db.beginTransaction();
			int result = db.update("TRRM3", values, "IDLINK=?", new String[]{forIdLink});
			db.setTransactionSuccessful();
			db.endTransaction();
			if (result >= 0) {
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}

		return success;
	}

	/**
	 * The arguments are trimmed and lower-cased and compared with LOWER() of the columns, so the
	 * match ignores case. If no row matches, data and newFlag keep their earlier values, which are
	 * "" on a fresh object. Only IllegalStateException is caught, and it clears data.
	 */
	public String loadRecord(String whichTable, String idLink) {
		this.whichTable = whichTable;
		this.idLink = idLink;

		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;

		try {
			// IFNULL turns each NULL column into '' because a NULL operand makes an SQLite ||
			// result NULL. The ||''|| pieces put nothing between the fields. For example, DATA1
			// "ab", DATA2 NULL and DATA3 "cd" give "abcd".
			c = db.rawQuery(
					"SELECT (IFNULL(TRRM3.DATA1, '') ||''|| IFNULL(TRRM3.DATA2, '') ||''|| IFNULL(TRRM3.DATA3, '') ||''|| IFNULL(TRRM3.DATA4, '') ||''|| IFNULL(TRRM3.DATA5, '') ||''|| IFNULL(TRRM3.DATA6, '') ||''|| IFNULL(TRRM3.DATA7, '') ||''|| IFNULL(TRRM3.DATA8, '') ||''|| IFNULL(TRRM3.DATA9, '') ||''|| IFNULL(TRRM3.DATA10, '')) AS DATA, " +
					"IFNULL(TRRM3.NEW, '') AS NEW " +
					"FROM TRRM3 " +
					"WHERE LOWER(TRRM3.WHICHTABLE)=? AND LOWER(TRRM3.IDLINK)=?",
					new String[]{this.whichTable.trim().toLowerCase(), this.idLink.trim().toLowerCase()}
			);

			// Only the first matching row is read.
			if (c.moveToFirst()) {
				data = c.getString(c.getColumnIndex("DATA"));
				newFlag = c.getString(c.getColumnIndex("NEW"));
			}
		} catch (IllegalStateException ex) {
			data = "";
		} finally {
			if (c != null) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}

		return data;
	}

	/**
	 * Copies the ten data columns of the first row matching sourceWhichTable exactly and
	 * sourceIdLink case-insensitively, then inserts them under the target keys. If no source row
	 * exists, nothing is inserted and false is returned.
	 */
	public static boolean copyRowToTable(String sourceWhichTable, String targetWhichTable, String sourceIdLink, String targetIdLink) {
		boolean success = false;

		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteDatabase db_w = dbHelper.getWritableDatabase();
		Cursor c = null;

		try {
			ContentValues values;
			c = db.rawQuery(
					"SELECT DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10 " +
						"FROM TRRM3 " +
						"WHERE WHICHTABLE = ? AND LOWER(IDLINK) = ?",
					new String[]{sourceWhichTable, sourceIdLink.trim().toLowerCase()}
			);

			if (c.moveToFirst()) {
				values = new ContentValues();
				values.put("DATA1", c.getString(c.getColumnIndex("DATA1")));
				values.put("DATA2", c.getString(c.getColumnIndex("DATA2")));
				values.put("DATA3", c.getString(c.getColumnIndex("DATA3")));
				values.put("DATA4", c.getString(c.getColumnIndex("DATA4")));
				values.put("DATA5", c.getString(c.getColumnIndex("DATA5")));
				values.put("DATA6", c.getString(c.getColumnIndex("DATA6")));
				values.put("DATA7", c.getString(c.getColumnIndex("DATA7")));
				values.put("DATA8", c.getString(c.getColumnIndex("DATA8")));
				values.put("DATA9", c.getString(c.getColumnIndex("DATA9")));
				values.put("DATA10", c.getString(c.getColumnIndex("DATA10")));
				values.put("WHICHTABLE", targetWhichTable);
				values.put("IDLINK", targetIdLink);

				values = CommonHelper.sanitizeValues(values);
				// NEW is added after sanitizeValues, so it is not passed through that call.
				values.put("NEW", "Y");

				db_w.beginTransaction();
				int result = (int) db_w.insert("TRRM3", null, values);
				db_w.setTransactionSuccessful();
				db_w.endTransaction();
				// insert() returns the new row id, or -1 on error.
				if (result >= 0) {
					success = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			if (db_w.isOpen()) {
				db_w.close();
			}
			dbHelper.close();
		}

		// Runs after every handle is closed, and only after a successful insert.
		if (success) {
			PDroidApp.saveSetting("WTRRM3");
		}
		return success;
	}

	// Returns true when the insert failed
	public static boolean copyToDeleted(String originalIdLink, String deletedIdLink) {
		// Stays false when no row with WHICHTABLE 'B' matches, so a missing source counts as
		// success and still reaches saveSetting. IDLINK is matched exactly here, without trim or
		// lower-casing.
		boolean failed = false;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteDatabase db_w = dbHelper.getWritableDatabase();
		Cursor c = null;

		try {
			c = db.rawQuery(
					"SELECT DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10 " +
						"FROM TRRM3 " +
						"WHERE WHICHTABLE='B' AND IDLINK = ?",
					new String[]{originalIdLink}
			);

			if (c.moveToFirst()) {
				// Unlike the other copy methods, these values are not passed through
				// sanitizeValues before the insert.
				ContentValues values = new ContentValues();
				values.put("DATA1", c.getString(c.getColumnIndex("DATA1")));
				values.put("DATA2", c.getString(c.getColumnIndex("DATA2")));
				values.put("DATA3", c.getString(c.getColumnIndex("DATA3")));
				values.put("DATA4", c.getString(c.getColumnIndex("DATA4")));
				values.put("DATA5", c.getString(c.getColumnIndex("DATA5")));
				values.put("DATA6", c.getString(c.getColumnIndex("DATA6")));
				values.put("DATA7", c.getString(c.getColumnIndex("DATA7")));
				values.put("DATA8", c.getString(c.getColumnIndex("DATA8")));
				values.put("DATA9", c.getString(c.getColumnIndex("DATA9")));
				values.put("DATA10", c.getString(c.getColumnIndex("DATA10")));
				values.put("WHICHTABLE", "D");
				values.put("IDLINK", deletedIdLink);
				values.put("NEW", "Y");

				db_w.beginTransaction();
				int result = (int) db_w.insert("TRRM3", null, values);
				db_w.setTransactionSuccessful();
				db_w.endTransaction();
				// insert() signals an error with -1.
				if (result < 0) {
					failed = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			failed = true;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			if (db_w.isOpen()) {
				db_w.close();
			}
			dbHelper.close();
		}

		if (!failed) {
			PDroidApp.saveSetting("WTRRM3");
		}
		return failed;
	}

	/**
	 * Searches only rows whose WHICHTABLE is "D" or "T" and keeps that WHICHTABLE on the copy. If
	 * both exist for the IDLINK, the row read is whichever the cursor returns first, since the
	 * query has no ORDER BY. Unlike the other copy methods, this one does not call saveSetting.
	 */
	public static boolean copyRowByIdLink(String sourceIdLink, String targetIdLink) {
		boolean success = false;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteDatabase db_w = dbHelper.getWritableDatabase();
		Cursor c = null;

		try {
			c = db.rawQuery(
					"SELECT DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10, WHICHTABLE " +
							"FROM TRRM3 " +
							"WHERE (WHICHTABLE = ? OR WHICHTABLE = ?) AND LOWER(IDLINK) = ?",
					new String[]{"D", "T", sourceIdLink.trim().toLowerCase()}
			);

			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("DATA1", c.getString(c.getColumnIndex("DATA1")));
				values.put("DATA2", c.getString(c.getColumnIndex("DATA2")));
				values.put("DATA3", c.getString(c.getColumnIndex("DATA3")));
				values.put("DATA4", c.getString(c.getColumnIndex("DATA4")));
				values.put("DATA5", c.getString(c.getColumnIndex("DATA5")));
				values.put("DATA6", c.getString(c.getColumnIndex("DATA6")));
				values.put("DATA7", c.getString(c.getColumnIndex("DATA7")));
				values.put("DATA8", c.getString(c.getColumnIndex("DATA8")));
				values.put("DATA9", c.getString(c.getColumnIndex("DATA9")));
				values.put("DATA10", c.getString(c.getColumnIndex("DATA10")));
				// The copied row stays in the same WHICHTABLE as its source.
				values.put("WHICHTABLE", c.getString(c.getColumnIndex("WHICHTABLE")));
				values.put("IDLINK", targetIdLink);

				values = CommonHelper.sanitizeValues(values);
				values.put("NEW", "Y");

				db_w.beginTransaction();
				int result = (int) db_w.insert("TRRM3", null, values);
				db_w.setTransactionSuccessful();
				db_w.endTransaction();
				if (result >= 0) {
					success = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			if (db_w.isOpen()) {
				db_w.close();
			}
			dbHelper.close();
		}

		return success;
	}

	/**
	 * Returns "" until loadRecord finds a row or setData is called.
	 */
	public String getData() {
		return data;
	}

	public String getIdLink() {
		return idLink;
	}

	public String getNewFlag() {
		return newFlag;
	}

	public String getWhichTable() {
		return whichTable;
	}

	/**
	 * Setters store values as given, with no trimming or null check, and complete() then reads
	 * them.
	 */
	public void setData(String data) {
		this.data = data;
	}

	public void setIdLink(String idLink) {
		this.idLink = idLink;
	}

	public void setNewFlag(String newFlag) {
		this.newFlag = newFlag;
	}

	public void setWhichTable(String whichTable) {
		this.whichTable = whichTable;
	}

}
