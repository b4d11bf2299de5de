/*
 * Merges rows from another SQLite database file into the app database. The file is attached under
 * the alias POLD, and its rows are copied table by table in one transaction, on a connection that
 * mergeDatabase opens and closes itself.
 */
package app.auth;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.inspection.DatabaseHelper;

import java.io.File;

public class DatabaseMerger {

	private final String TAG = "DBFileManager";

	public void deleteFile(File fp) {
		if (fp != null && fp.exists()) {
			if (fp.delete())
				Log.i(fp.getName(), "Deleted");
			else
				Log.i(fp.getName(), "Not deleted");
		}
	}

	// Copies the TRATTACH and TRGLOBAL rows of the given database file into the current database.
	public boolean mergeDatabase(File backupFile) {
		boolean anyChange = false;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.openDatabase();
			Log.e("CHANGE DATABASE", "OPENED");
			// ATTACH must run before beginTransaction, since SQLite cannot attach a database
			// inside a transaction.
			db.execSQL("ATTACH DATABASE ? AS POLD", new String[]{backupFile.getAbsolutePath()});
			db.beginTransaction();
			c = db.rawQuery("SELECT * FROM POLD.TRATTACH", null);
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				for (int i = 0; i < c.getColumnCount(); i++) {
					cv.put(c.getColumnName(i), c.getString(i));
				}
				// insert returns -1 when a row fails, for example on a duplicate key; that row is
				// skipped and does not count as a change.
				if (db.insert("TRATTACH", null, cv) < 0) {
					continue;
				}
				anyChange = true;
			}
			try {
				c = db.rawQuery("SELECT * FROM POLD.TRGLOBAL", null);
				while (c.moveToNext()) {
					ContentValues cv = new ContentValues();
					for (int i = 0; i < c.getColumnCount(); i++) {
						cv.put(c.getColumnName(i), c.getString(i));
					}
					if (db.insert("TRGLOBAL", null, cv) < 0) {
						continue;
					}
					anyChange = true;
				}
			} catch (SQLiteException ex) {
				Log.e(TAG, ex.getMessage());
			} finally {
				c.close();
			}
			// When no row was inserted the transaction is never marked successful, so
			// endTransaction rolls it back.
			if (anyChange)
				db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			Log.e("DB could not be opened", e.getMessage());
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				try {
					// DETACH follows endTransaction because SQLite cannot detach a database while
					// a transaction is open.
					db.execSQL("DETACH DATABASE POLD");
				} catch (SQLiteException ex) {
					Log.e(TAG, ex.getMessage());
				}
				db.releaseReference();
				db.close();
				Log.e("CHANGE DATABASE", "CLOSED");
			}
		}
		return anyChange;
	}
}
