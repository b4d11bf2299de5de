/*
 * Keeps one worker row of the TRWORKER table as string fields, and reads and writes that table
 * with a new DatabaseHelper on each call. Static methods list ids (directly or through
 * AssetQueryTask), check for existing ids, names and numbers, count rows and set the NEW column.
 * Instance methods load a row into the fields, write them back by WID, or insert them under a
 * newly generated id. Database methods close the cursor, database and helper in finally, and on an
 * exception return false, null or zero after printing the stack trace. The static cachedIds array
 * is shared by all instances; loadNumbers fills it and then calls show on the listener, so
 * setListener must come first.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.option.ModelCallback;
import app.db.option.StateListener;
import app.inspection.DatabaseHelper;
import app.sync2.AssetQueryTask;
import app.sync2.ReportData;

import com.bratenix.init.PDroidApp;
import com.bratenix.ui.worker.WorkerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class WorkerRepository {
	/**
	 * Stays empty until load or setId fills it; save uses it as the WID key and hasId tests it.
	 */
	private String id;

	private String number;
	private String first;
	private String last;
	private String tel;
	private String dept;
	private String loc;
	private String desc;
	private String manager;
	/**
	 * Holds the NEW column: add writes "Y", and save writes "M" unless this is "Y".
	 */
	private String isNew;
	private String calcName;

	/**
	 * Static, so it is shared by every instance; loadNumbers and setCachedIds both replace it.
	 */
	private static String[] cachedIds;

	/**
	 * Read by the loadNumbers callback through getListener, so it must be set before that query
	 * finishes.
	 */
	private StateListener listener;

	public WorkerRepository () {
		initFields();

	}
	
	/**
	 * The load result is ignored; if no row matches, the fields keep the empty strings from
	 * initFields.
	 */
	public WorkerRepository (String Id) {
		initFields();
		this.load(Id);

	}

	/**
	 * Every field starts as an empty string, so getters, hasId and save see "" rather than null
	 * until something is set.
	 */
	private void initFields() {
		this.id = "";
		this.number = "";
		this.first = "";
		this.last = "";
		this.tel = "";
		this.dept = "";
		this.loc = "";
		this.desc = "";
		this.manager = "";
		this.isNew = "";
		this.calcName = "";

	}

	/**
	 * Returns the WIDs whose chosen column starts with searchName, or all WIDs when the search is
	 * blank or the sort type is none of the three. Returns null when no row matches or the query
	 * fails. Example: LASTNAME with "sm" binds "sm" to LIKE ? || '%', which matches "Smith", since
	 * SQLite LIKE ignores ASCII case by default.
	 */
	public static String[] queryIds(WorkerActivity.SearchField sortType, String searchName) {
		String [] ids = null;

		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;

		// Used both as the default order and for FIRSTNAME with a blank search.
		String sortby = " ORDER BY UPPER(TRWORKER.WFIRST)";
		if (sortType == WorkerActivity.SearchField.FIRSTNAME) {
			if (!searchName.trim().equalsIgnoreCase("")) {
				sortby = " WHERE TRWORKER.WFIRST LIKE ? || '%' ORDER BY TRWORKER.WFIRST";
			}
		}
		else if (sortType == WorkerActivity.SearchField.LASTNAME) {
			if (searchName.trim().equalsIgnoreCase("")) {
				sortby = " ORDER BY UPPER(TRWORKER.WLAST)";
			}
			else {
				sortby = " WHERE TRWORKER.WLAST LIKE ? || '%' ORDER BY TRWORKER.WLAST";
			}
		}
		else if (sortType == WorkerActivity.SearchField.NUMBER) {
			if (searchName.trim().equalsIgnoreCase("")) {
				sortby = " ORDER BY TRWORKER.WNUMBER";
			}
			else {
				sortby = " WHERE TRWORKER.WNUMBER LIKE ? || '%' ORDER BY TRWORKER.WNUMBER";
			}
		}
		else {
			// any other sort lists all workers without a filter
			searchName = "";
		}

		try {
			// The bound argument must match the placeholder: every blank-search path picks a
			// sortby with no ?, and every non-blank path picks one with a ?.
			if (searchName.trim().equalsIgnoreCase("")) {
				// COLLATE NOCASE is appended after the ORDER BY term, so it applies to that last
				// sort expression.
				cursor = db.rawQuery("SELECT IFNULL(TRWORKER.WID, '') AS ID FROM TRWORKER" +
										sortby +
										" COLLATE NOCASE", null);
			}
			else {
				cursor = db.rawQuery("SELECT IFNULL(TRWORKER.WID, '') AS ID FROM TRWORKER" +
										sortby +
										" COLLATE NOCASE", new String[]{searchName});
			}

			// The array is sized from getCount, and the loop fills one slot per row, stopping
			// early if the cursor runs out.
			if ( cursor.moveToFirst() ) {
				ids = new String[(int)cursor.getCount()];
				for ( int i = 0; i < ids.length; i++ ) {
					ids[i] = cursor.getString(cursor.getColumnIndex("ID"));
					if ( !cursor.moveToNext() ) break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}

		return ids;
	}

	// as task
	public static void queryIdsAsync(WorkerActivity.SearchField sortType, String searchName, ModelCallback listener) {
		boolean searchNameBlank = CommonHelper.isBlank(searchName);
		String sortby = " ORDER BY UPPER(TRWORKER.WFIRST)";

		switch(sortType) {
			case FIRSTNAME:
				sortby = " ORDER BY UPPER(TRWORKER.WFIRST)";
				if (!searchNameBlank)
					sortby = " WHERE TRWORKER.WFIRST LIKE ? || '%' ORDER BY UPPER(TRWORKER.WFIRST)";
				break;
			case LASTNAME:
				sortby = " ORDER BY UPPER(TRWORKER.WLAST)";
				if (!searchNameBlank)
					sortby = " WHERE TRWORKER.WLAST LIKE ? || '%' ORDER BY UPPER(TRWORKER.WLAST)";
				break;
			case NUMBER:
				sortby = " ORDER BY TRWORKER.WNUMBER";
				if (!searchNameBlank)
					sortby = " WHERE TRWORKER.WNUMBER LIKE ? || '%' ORDER BY TRWORKER.WNUMBER";
				break;
			default:
		}

		String sql = "SELECT IFNULL(TRWORKER.WID, '') AS ID FROM TRWORKER" +
									sortby + " COLLATE NOCASE";

		AssetQueryTask task = new AssetQueryTask();
		task.setQueryType(AssetQueryTask.QueryType.STR_ARRAY);
		task.setColumn("ID");
		task.setListener(listener);

		String[] entries = null;
		// The search text is bound only when it is not blank, matching the sortby forms that carry
		// a ?.
		if (searchNameBlank) {
			task.setSelectionArgs(null);
		}
		else {
			entries = new String[]{ searchName };
			task.setSelectionArgs(entries);

		}

		task.execute(sql);
	}

	// returns true if the update succeeded
	public static boolean updateWorkerNew(String id, String n) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getWritableDatabase();
		boolean res = false;

		try {
			ContentValues values = new ContentValues();
			values.put("NEW", n);

			values = CommonHelper.sanitizeValues(values);

			db.beginTransaction();
			int count = db.update("TRWORKER",
					values,
					"WID=?",
					new String[] { id });
			db.setTransactionSuccessful();
			db.endTransaction();

			if (count >= 0 )	res = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}

		return res;

	}

	/**
	 * Returns the same array it stores.
	 */
	public static String[] setCachedIds(String[] cache) {
		cachedIds = cache;
		return cachedIds;
	}

	/**
	 * Static accessor that the anonymous callback in loadNumbers uses to reach this instance's
	 * listener.
	 */
	public static StateListener getListener(WorkerRepository instance) {
		return instance.listener;
	}

	/**
	 * Trims and lowercases id and compares it with LOWER(WID), so "AB1" and "ab1 " count as the
	 * same id. Returns false if the query fails.
	 */
	private boolean existsId(String id) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;
		boolean res = false;

		try {
			cursor = db.rawQuery("SELECT TRWORKER.WID FROM TRWORKER WHERE LOWER(TRWORKER.WID) = ?",
					new String[]{ id.trim().toLowerCase() });

			res = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}

		return res;
	}

	// returns true if a worker with this first and last name exists
	public static boolean existsName(String first, String last) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;
		boolean res = false;

		try {
			cursor = db.rawQuery("SELECT TRWORKER.WNUMBER FROM TRWORKER WHERE LOWER(TRWORKER.WFIRST) = ? AND LOWER(TRWORKER.WLAST) = ?",
					new String[]{ first.trim().toLowerCase(), last.trim().toLowerCase() });

			res = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}

		return res;
	}

	// returns true if a worker with this number exists
	public static boolean existsNumber(String number) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;
		boolean res = false;

		try {
			cursor = db.rawQuery("SELECT TRWORKER.WNUMBER FROM TRWORKER WHERE LOWER(TRWORKER.WNUMBER) = ?",
					new String[]{ number.trim().toLowerCase() });

			res = cursor.moveToFirst();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}

		return res;
	}

	// generates a random worker id that is not used yet
	private String generateId() {
		SimpleDateFormat df = new SimpleDateFormat("HHmmss");
		Date now = new Date();

		String id = "";
		do {
			id = randomNumber(9, "");
		}
		while( existsId(id) );

		return id;
	}

	// random digits of the given length without a leading zero, followed by mask
	private String randomNumber(int length, String mask) {
		int firstDigit;
		char[] a = new char[length];
		Random generator = new Random();

		firstDigit = 1 + generator.nextInt(9);
		a[0] = (char) ('0' + firstDigit);
		for (int i=1; i<length; i++) {
			int c0 = '0';
			a[i] = (char) ( c0 + generator.nextInt(10) );
		}
		return Long.toString(Long.parseLong(new String(a))) + mask ;
	}
	
	public static String[] getCachedIds() {
		return cachedIds;
	}

	// --- STATIC METHODS

	public static int countWorkers() {
		int count = 0;

		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT count(TRWORKER.WID) as TWORKER FROM TRWORKER", null);

			if ( cursor.moveToFirst() ) {
				count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("TWORKER")));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}
		
		return count;
		
	}

	// returns id if exists
	// else NULL
	public static String findIdByNumber(String number) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;
		String id = null;

		try {
			cursor = db.rawQuery("SELECT TRWORKER.WID as TWORKER FROM TRWORKER WHERE TRWORKER.WNumber = ? ",
					new String[]{ number });

			if ( cursor.moveToFirst() ) {
				id = cursor.getString(cursor.getColumnIndex("TWORKER"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}
		
		return id;
	}

	/**
	 * True when the label of the Asset/Worker session field is "y" in either case.
	 */
	public static boolean isWorkerEnabled() {
		return PDroidApp.getSessionManager().findByScreenAndField("Asset", "Worker").getLabel().compareToIgnoreCase("y") == 0 ? true : false;
	}

	// --- INSTANCE METHODS

	public boolean load(String id) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;
		boolean res = true;
		boolean found = false;

		try {
			cursor = db.rawQuery("SELECT IFNULL(WID, '') AS WID, IFNULL(WNUMBER, '') AS WNUMBER, IFNULL(WFIRST, '') AS WFIRST, IFNULL(WLAST, '') AS WLAST, IFNULL(WTEL, '') AS WTEL, IFNULL(WDEPT, '') AS WDEPT, IFNULL(WLOC, '') AS WLOC, IFNULL(WDESC, '') AS WDESC, IFNULL(WMANAGER, '') AS WMANAGER, IFNULL(NEW, '') AS NEW, IFNULL(CALCNAME, '') AS CALCNAME FROM TRWORKER WHERE TRWORKER.WID=?",
					new String[]{ id.trim() });

			found = cursor.moveToFirst();
			if ( found ) {

				this.id = cursor.getString(cursor.getColumnIndex("WID"));
				this.number = cursor.getString(cursor.getColumnIndex("WNUMBER"));
				this.first = cursor.getString(cursor.getColumnIndex("WFIRST"));
				this.last = cursor.getString(cursor.getColumnIndex("WLAST"));
				this.tel = cursor.getString(cursor.getColumnIndex("WTEL"));
				this.dept = cursor.getString(cursor.getColumnIndex("WDEPT"));
				this.loc = cursor.getString(cursor.getColumnIndex("WLOC"));
				this.desc = cursor.getString(cursor.getColumnIndex("WDESC"));
				this.manager = cursor.getString(cursor.getColumnIndex("WMANAGER"));
				this.isNew = cursor.getString(cursor.getColumnIndex("NEW"));
				this.calcName = cursor.getString(cursor.getColumnIndex("CALCNAME"));

			} else {
				res = false;
			}
		} catch (Exception e) {
			// only a failed query counts as a failed load
			if (!found) res = false;
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}
		
		return res;

	}

	// returns a collection of names of workers
	public String[][] listNames(boolean lastFirst) {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getReadableDatabase();
		Cursor cursor = null;
		String sortby = "";

		if (lastFirst) {
			// Sorts by one name uppercased, then by the other case-insensitively.
			sortby = "ORDER BY UPPER(TRWORKER.WLAST), TRWORKER.WFIRST COLLATE NOCASE";
		}
		else {
			sortby = "ORDER BY UPPER(TRWORKER.WFIRST), TRWORKER.WLAST COLLATE NOCASE";
		}
		String[][] workers = null;

		try {
			cursor = db.rawQuery("SELECT TRWORKER.WID AS _id, IFNULL(TRWORKER.WLAST, '') AS LAST, IFNULL(TRWORKER.WFIRST, '') AS FIRST FROM TRWORKER " +
							     sortby, null);

			if ( cursor.moveToFirst() ) {
				workers = new String[(int)cursor.getCount()][2];
				// The loop bound is re-read from getCount; it also stops when moveToNext finds no
				// further row.
				for ( int i = 0; i < cursor.getCount(); i++ ) {
					String first = cursor.getString(cursor.getColumnIndex("FIRST"));
					String last = cursor.getString(cursor.getColumnIndex("LAST"));
					if (lastFirst) {
						workers[i][0] = last + ", " + first;
					}
					else {
						workers[i][0] = first + ", " + last;
					}
					workers[i][1] = cursor.getString(cursor.getColumnIndex("_id"));

					if ( !cursor.moveToNext() ) break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}
		
		return workers;
	}

	public void setCalcName(String calcName) {
		this.calcName = calcName;
	}	

	public void setDept(String dept) {
		this.dept = dept;
	}	
	
	public void setDesc(String desc) {
		this.desc = desc;
	}	
	
	public void setFirst(String first) {
		this.first = first;
	}	

	public void setId(String id) {
		this.id = id;
	}	
	
	public void setLast(String last) {
		this.last = last;
	}	

	public void setLoc(String loc) {
		this.loc = loc;
	}	

	public void setManager(String manager) {
		this.manager = manager;
	}	

	public void setNew(String newWorker) {
		this.isNew = newWorker;
	}	
	
	public void setNumber(String number) {
		this.number = number;
	}	
	
	public void setTel(String tel) {
		this.tel = tel;
	}	

	/**
	 * Updates the row whose WID is this.id; WID itself is not written. Zero matched rows still
	 * pass count >= 0, so only an exception makes this false. saveSetting("WASSET") runs only
	 * after a successful update.
	 */
	public boolean save() {
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getWritableDatabase();
		boolean res = false;

		try {
			ContentValues values = new ContentValues();
			values.put("WNUMBER", this.number);
			values.put("WFIRST", this.first);
			values.put("WLAST", this.last);
			values.put("WTEL", this.tel);
			values.put("WDEPT", this.dept);
			values.put("WLOC", this.loc);
			values.put("WDESC", this.desc);
			values.put("WMANAGER", this.manager);

			values = CommonHelper.sanitizeValues(values);

			// A row marked "Y" (in any case) keeps its NEW value, because NEW is left out of the
			// update; every other row is set to "M".
			if (this.isNew.trim().compareToIgnoreCase("y") != 0) {
				values.put("NEW", "M");
			}

			// NEW and CALCNAME are added after sanitizeValues, so they are written as given.
			values.put("CALCNAME", this.calcName);			
			
			db.beginTransaction();
			int count = db.update("TRWORKER",
								values,
								"WID=?",
								new String[] { this.id });
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (count >= 0 ) res = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}
		
		if (res) PDroidApp.saveSetting("WASSET");
		return res;
		
	}
	
	// inserts this worker under a newly generated id
	public boolean add() {
		String newId = generateId();
		DatabaseHelper wrapper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = wrapper.getWritableDatabase();
		boolean res = false;

		try {
			ContentValues values = new ContentValues();
			values.put("WID", newId);
			values.put("WNUMBER", this.number);
			values.put("WFIRST", this.first);
			values.put("WLAST", this.last);
			values.put("WTEL", this.tel);
			values.put("WDEPT", this.dept);
			values.put("WLOC", this.loc);
			values.put("WDESC", this.desc);
			values.put("WMANAGER", this.manager);
			values.put("NEW", "Y");
			
			values.put("CALCNAME", this.calcName);

			values = CommonHelper.sanitizeValues(values);

			db.beginTransaction();
			// insert returns -1 on failure, which fails count >= 0 and makes the result false.
			int count = (int)db.insert("TRWORKER",
										null,
										values);
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (count >= 0 ) res = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( db.isOpen() ) {
				db.close();
			}
			wrapper.close();
		}
		
		if (res) PDroidApp.saveSetting("WASSET");
		return res;
		
	}

	public String getCalcName() {
		return calcName;
	}	

	public String getDept() {
		return dept;
	}	
	
	public String getDesc() {
		return desc;
	}	
	
	public String getFirst() {
		return first;
	}	

	public String getId() {
		return id;
	}	
	
	public String getLast() {
		return last;
	}	

	public String getLoc() {
		return loc;
	}	
	
	public String getManager() {
		return manager;
	}	

	public String getNew() {
		return isNew;
	}	

	public String getNumber() {
		return number;
	}	
	
	public String getTel() {
		return tel;
	}	
	
	/**
	 * True when id has any character other than surrounding whitespace.
	 */
	public boolean hasId() {
		return id.trim().compareToIgnoreCase("") != 0 ? true : false;
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads every WNumber ordered by the "last, first" string, stores the names from ReportData in
	 * the shared cachedIds, then calls show on this instance's listener. No arguments are bound,
	 * because the query has no placeholder.
	 */
	public void loadNumbers() {

		AssetQueryTask task = new AssetQueryTask();
		task.setQueryType(AssetQueryTask.QueryType.STR_ARRAY);
		task.setColumn("WNumber");
		task.setListener(new ModelCallback() {
					@Override
					public void onModel(ReportData model) {
						String[] ids = model.getNames();
						cachedIds = ids;
						WorkerRepository.getListener(WorkerRepository.this).show();
					}
				});

		String[] entries = null;
		task.setSelectionArgs(entries);

		task.execute("SELECT WNumber FROM TRWORKER ORDER BY TRWORKER.WLAST || ', ' || TRWORKER.WFIRST");

	}

}
