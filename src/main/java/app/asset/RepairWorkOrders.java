/*
 * Manages repair work orders in the local SQLite store: it lists work-order templates from TRWOT,
 * turns a chosen template into a new TRRepair row with a matching TRROUTE row, and reads session
 * settings that switch repair features on or off. Every database method builds its own
 * DatabaseHelper, runs its queries, and closes the cursor, the database and the helper in a
 * finally block, so no connection is shared between calls. Creating a repair runs in a fixed
 * order: pick an unused random ID, insert the repair row from the template, record a write
 * setting, copy template data, then insert the route. Instances hold one template's fields, filled
 * by loadWorkOrder.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class RepairWorkOrders {

	/**
	 * Template ID, empty until loadWorkOrder finds a row; hasId relies on this being blank when
	 * nothing is loaded.
	 */
	private String id;
	private String tname;
	private String recType;
	private String workDone;
	private String vendor;
	private String employee;
	private String descr;
	private String priority;

	private boolean loaded = false;
	private boolean saved = false;

	public RepairWorkOrders() {
		this.resetFields();
	}

	/**
	 * Loads the template straight away but ignores whether the load succeeded, so callers should
	 * check hasId afterwards.
	 */
	public RepairWorkOrders(String workOrderID) {
		this.resetFields();
		loadWorkOrder(workOrderID);
	}

	/**
	 * Returns template IDs ordered by name, or null when nothing matches or a query throws. With
	 * includeAll every template except selectedId is listed. Otherwise templates already
	 * referenced by a result list ending in "!" are dropped, and the rest are filtered by
	 * sub-category, or by sub-category or the TemplateALL type on supported server versions. If
	 * that filtered query is empty, it falls back to every non-referenced template.
	 */
	public static String[] loadWorkOrderIds(boolean includeAll, String subCatId, String isSubCatId,
			String selectedId) {

		boolean supportedVersion = isSupportedVersion();

		DatabaseHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();

		Cursor c = null;
		String[] workOrderArray = null;

		String sql = "";

		try {
			if (includeAll) {
				// Only the ID column is read later, so TNAME here is not used in the result.
				sql = "SELECT TRWOT.IDWOT AS ID, TRWOT.TNAME FROM TRWOT WHERE TRWOT.IDWOT != ? ORDER BY TRWOT.TNAME";
				c = db.rawQuery(sql, new String[] { selectedId });
			} else {
				if (supportedVersion) {
					// SQLite's SUBSTR starting at 0 returns one character fewer than the length
					// given, so a ResultList of "Pump!" (length 5) yields "Pump", which is then
					// matched against TNAME; the LIKE '%!' limits this to lists ending in "!".
					sql = "SELECT TRWOT.IDWOT AS ID FROM TRWOT "
							+ "WHERE TRWOT.IDWOT NOT IN (SELECT TRWOT.IDWOT FROM TRWOT INNER "
							+ "JOIN TRRESULT ON TRWOT.TNAME = (SUBSTR(TRRESULT.ResultList,0, LENGTH(TRRESULT.ResultList))) "
							+ " AND TRRESULT.RESULTLIST LIKE '%!') "
							+ "AND ((TRWOT.SUBCATID = ? AND TRWOT.ISCATID = ?) "
							+ "OR TRWOT.TTYPE = 'TemplateALL') AND TRWOT.IDWOT != ? ORDER BY TRWOT.TNAME";

					c = db.rawQuery(sql, new String[] { subCatId, isSubCatId,
							selectedId });

				} else {
					// Older server versions do not get the TemplateALL alternative, so only exact
					// sub-category matches qualify.
					sql = "SELECT TRWOT.IDWOT AS ID FROM TRWOT "
							+ "WHERE TRWOT.IDWOT NOT IN (SELECT TRWOT.IDWOT FROM TRWOT INNER "
							+ "JOIN TRRESULT ON TRWOT.TNAME = (SUBSTR(TRRESULT.ResultList,0, LENGTH(TRRESULT.ResultList))) "
							+ " AND TRRESULT.RESULTLIST LIKE '%!') "
							+ "AND TRWOT.SUBCATID = ? AND TRWOT.ISCATID = ? AND TRWOT.IDWOT != ? ORDER BY TRWOT.TNAME";

					c = db.rawQuery(sql, new String[] { subCatId, isSubCatId,
							selectedId });
				}
			}

			// check to see if no data was returned, if so, get normal
			// work orders without regard to the sub category
			if (!c.moveToFirst() && !includeAll) {
				// Fallback: the same exclusion of referenced templates, but without any
				// sub-category filter.
				sql = "SELECT TNAME, TRWOT.IDWOT AS ID FROM TRWOT "
						+ "WHERE TRWOT.IDWOT NOT IN (SELECT TRWOT.IDWOT FROM TRWOT INNER "
						+ "JOIN TRRESULT ON TRWOT.TNAME = (SUBSTR(TRRESULT.ResultList,0, LENGTH(TRRESULT.ResultList))) AND TRRESULT.RESULTLIST LIKE '%!') "
						+ "AND TRWOT.IDWOT != ? ORDER BY TRWOT.TNAME";

				// The empty cursor is closed before reassigning c so it is not left open.
				c.close();
				c = db.rawQuery(sql, new String[] { selectedId });
			}

			// Loads returned data into work order array
			if (c.moveToFirst()) {
				// The array is sized from the row count, so the loop fills every slot unless
				// moveToNext ends early.
				workOrderArray = new String[c.getCount()];

				// moves cursor
				for (int i = 0; i < c.getCount(); i++) {
					workOrderArray[i] = c.getString(c.getColumnIndex("ID"));

					if (!c.moveToNext()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
				c.close();
			}

			// Each call opened its own helper, so both the database and the helper are closed here
			// before returning.
			if (db.isOpen()) {
				db.close();
			}
			dbh.close();
		} // END     try {} catch () {} finally {}

		return workOrderArray;

	}

	private void resetFields() {
		this.id = "";
		this.tname = "";
		this.recType = "";
		this.workDone = "";
		this.vendor = "";
		this.employee = "";
		this.descr = "";
		this.priority = "";
	}


	/**
	 * Delegates to RepairDetail.importItems with firstRun set to true.
	 */
	public static String lookupPrimary(String selectedID, String assetLabel, String descrStr) {
		String retVal = "";

		retVal = lookup(selectedID, assetLabel, descrStr, true);

		return retVal;
	}

	/**
	 * Same as lookupPrimary but with firstRun set to false.
	 */
	public static String lookupSecondary(String selectedID, String assetLabel, String descrStr) {
		String retVal = "";

		retVal = lookup(selectedID, assetLabel, descrStr, false);

		return retVal;
	}

	/**
	 * Creates the repair first, then imports its items; returns the new repair ID, or "-1" if
	 * creation failed or the import reported "-1".
	 */
	public static String lookupChecked(String selectedID, String assetLabel, String descrStr) {
		String retVal = "";

		retVal = createRepair(selectedID, assetLabel, descrStr);

		if (!retVal.equals("-1")) {
            // Passes the new repair ID, the template ID and the asset label to lookup with
            // firstRun false; a trimmed result of "-1", in any case, turns the overall return into
            // "-1".
            if (lookup(retVal, selectedID, assetLabel, false).trim().compareToIgnoreCase("-1") == 0) {
                retVal = "-1";
            }
		}

		return retVal;
	}
	
	/**
	 * Inserts one TRRepair row copied from the template selectedID and returns its new ID, or "-1"
	 * when the template is not found or the insert fails. There is no catch block here, so a query
	 * or insert exception propagates to the caller after the finally block has closed the
	 * resources.
	 */
	private static String createRepair( String selectedID, String assetLabel, String descrStr ) {
		String retVal = "-1";
		
		int rowID = -1;
		
		AssetRecord repObj = new AssetRecord(assetLabel);

		// The ID is chosen before any insert and is used both as the row ID and as the WORKORDER
		// value.
		String tempID = newRepairId();
		
		DatabaseHelper repDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase repDb = repDbh.getReadableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		
		String templateID = "";
		
		SQLiteDatabase updDb = repDbh.getWritableDatabase();
		ContentValues contentValues;
		Cursor c = null;

		String sql = "";
		
		try {
			
			//Query Template
			sql = "SELECT TRWOT.IDWOT AS _id, TRWOT.TNAME AS TNAME, TRWOT.RECTYPE as RECTYPE, TRWOT.WORKDONE AS WORKDONE, " +
					"TRWOT.VENDOR AS VENDOR, TRWOT.EMPLOYEE AS EMPLOYEE, TRWOT.DESCR AS DESCR, TRWOT.PRIORITY AS PRIORITY " +
					"FROM TRWOT WHERE TRWOT.IDWOT =? COLLATE NOCASE";
	
			// The template lookup is case-insensitive, so an ID differing only in letter case
			// still finds the template.
			c = repDb.rawQuery(sql, new String[] { selectedID });
			
			if ( c.moveToFirst() ) {
				
				contentValues = new ContentValues();
					
				contentValues.put("ID", tempID);
				contentValues.put("ASSET", assetLabel);
				contentValues.put("JOBNO", repObj.getJob());
				contentValues.put("PWOSTATUS", "0");
				contentValues.put("RTYPE", c.getString(c.getColumnIndex("RECTYPE")));
				contentValues.put("WORKDONE", c.getString(c.getColumnIndex("WORKDONE")));
				contentValues.put("VENDOR", c.getString(c.getColumnIndex("VENDOR")));
				contentValues.put("EMPLOYEE", PDroidApp.getCurrentUserId());
				contentValues.put("WORKORDER", tempID);
				// The caller's text is appended only when it is not blank, e.g. template "Replace
				// filter" with descrStr "leaking" gives "Replace filter - leaking", while descrStr
				// "  " leaves "Replace filter".
				contentValues.put("DESCR", c.getString(c.getColumnIndex("DESCR")) + (descrStr.trim().equals("") ? "" : " - " + descrStr) );
				
				Date date = new Date();
				// Start time uses HH:mm:ss, while the start date uses the app's configured date
				// pattern.
				contentValues.put("STIME", sdf.format(date));
				SimpleDateFormat dateTDF = new SimpleDateFormat(PDroidApp.getDateFormatPattern());
				contentValues.put("SDATE", dateTDF.format(date));
				
				contentValues.put("CDATE", "");
				contentValues.put("ETIME", "");
				contentValues.put("PONUM", "");
				contentValues.put("READING", "0"); // 0 is default
				contentValues.put("PRIORITY",c.getString(c.getColumnIndex("PRIORITY")));
				// The template ID is kept so copyRowToTable can copy template data after the
				// insert.
				templateID = c.getString(c.getColumnIndex("_id"));
				contentValues.put("TEMPLATEID", templateID);
				// NEW is added after sanitizing, so the "Y" flag is stored exactly as given.
				contentValues = CommonHelper.sanitizeValues(contentValues);
				
				//Flag the record as new
				contentValues.put("NEW", "Y");
				
				// Store contact values in the TRRepair table.
				updDb.beginTransaction();
				
				// SQLiteDatabase.insert returns -1 on failure, which leaves rowID negative and the
				// method returning "-1".
				rowID = (int) updDb.insert("TRRepair", null, contentValues);
				
				updDb.setTransactionSuccessful();
				updDb.endTransaction();
				
			} //END	if ( c.moveToFirst() ) {

		} // END		try {
		finally {
			/*-------- Close Resources --------*/
			if (c != null) {
                c.close();
            }

			if (repDb.isOpen()) {
                repDb.close();
            }

			if (updDb.isOpen()) {
                updDb.close();
            }

			repDbh.close();
		} // END		try { } finally { }
		
		// check database insert
		if (rowID >= 0) {
			// Runs only after the resources above are closed, so later steps open their own
			// connections.
			PDroidApp.saveSetting("WREPAIR");

			// Copy data from the template to the work order if necessary
			TrrmRecord.copyRowToTable("A", "R", templateID, tempID);
			
			// createRoute returns true when the route could not be stored
			if ( !createRoute(tempID) ) {
				// createRoute also returns false when its joined query finds no row, so a repair
				// whose asset has no office, floor or location chain still returns its ID without
				// a route.
				retVal = tempID;
			}
			
		} // END if (rowID >= 0) {
		
		return retVal;
	}

	
	/**
	 * Thin wrapper over RepairDetail.importItems; the result string is passed back unchanged.
	 */
	private static String lookup(String selectedID, String assetLabel, String descrStr, boolean firstRun) {
		
		return RepairDetail.importItems(selectedID, assetLabel, descrStr, firstRun);
		
	}

	
	/**
	 * Copies every TRWOTD detail of template selectedID into TRRM2 under repair aNewId, each with
	 * a freshly generated detail ID, and returns the first new detail ID or "-1".
	 */
	private static String copyDetails(String aNewId, String selectedID, String aAssetLabel, boolean aRunNextItem) {
	
		String retVal = "-1";
		boolean copyFailed = false;
		
		DatabaseHelper detailDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase updDb = detailDbh.getReadableDatabase();
		
		SQLiteDatabase writeDb = detailDbh.getWritableDatabase();
		ContentValues contentValues;
		
		Cursor c = null;
		
		String detailID = "";
		
		//query TRWOTD
		String sql = "SELECT TRWOTD.IDDETAILS AS WODID, TRWOTD.COST AS COST, " +
				"TRWOTD.QTY AS QTY, TRWOTD.PART AS PART, TRWOTD.ACTION AS ACTION, " +
				"TRWOTD.DETAILS AS DETAILS, TRWOTD.DESCR AS DESC, TRWOTD.ESTQTY AS ESTQTY, " +
				"TRWOTD.RESULT AS RESULT, TRWOTD.RESULTLIST AS RESULTLIST, TRWOTD.MINVAL AS MINVAL, " +
				"TRWOTD.MAXVAL AS MAXVAL, TRWOTD.RESULT2 AS RESULT2, TRWOTD.RESULTLIST2 AS RESULTLIST2, " +
				"TRWOTD.RESULT3 AS RESULT3, TRWOTD.RESULTLIST3 AS RESULTLIST3, TRWOTD.PART2 AS PART2, " +
				"TRWOTD.PART3 AS PART3 " +
				"FROM TRWOTD WHERE ID = ? COLLATE NOCASE";
		
		try {

			c = updDb.rawQuery(sql, new String[] { selectedID });

			if (c.moveToFirst()) {  
				
				//Begin TRWOTD detail set loop
				for (int i = 0; i < c.getCount(); i++) {
					contentValues = new ContentValues();
					
					detailID = newDetailId();
					
					//Captures the ID of the first detail record for retval
					if ( i == 0 ) {
						retVal = detailID;
					}

					// MAXVAL is read once so the marker checks below can inspect it.
					String maxvalStr = c.getString(c.getColumnIndex("MAXVAL"));
					String minvalStr = c.getString(c.getColumnIndex("MINVAL"));
					
					contentValues.put("IDDETAILS", detailID);
					contentValues.put("ID", aNewId);
					contentValues.put("COST", c.getString(c.getColumnIndex("COST")));
					contentValues.put("QTY", c.getString(c.getColumnIndex("QTY")));
					contentValues.put("PART", c.getString(c.getColumnIndex("PART")));
					contentValues.put("ACTION", c.getString(c.getColumnIndex("ACTION")));
					contentValues.put("DETAILS", c.getString(c.getColumnIndex("DETAILS")));
					
					//Load repair with descr from original or sequence number
					if (!aRunNextItem) {
						// DESC is the alias given to TRWOTD.DESCR in the query above.
						contentValues.put("DESCR", c.getString(c.getColumnIndex("DESC")));
					} else {
						//Get sequence number for description
						contentValues.put("DESCR", nextSequenceLabel(aNewId));
					}
					
					contentValues.put("NEW", "Y");
					contentValues.put("ESTQTY", "0");
					contentValues.put("RESULT", c.getString(c.getColumnIndex("RESULT")));
					contentValues.put("EMPID", PDroidApp.getCurrentUserId());
					contentValues.put("RESULTLIST", c.getString(c.getColumnIndex("RESULTLIST")));
					contentValues.put("MINVAL", minvalStr);
					contentValues.put("MAXVAL", maxvalStr);
					contentValues.put("QTYISSUED", "0");
					contentValues.put("RDASSET", aAssetLabel);
					contentValues.put("RESULT2", c.getString(c.getColumnIndex("RESULT2")));
					contentValues.put("RESULT3", c.getString(c.getColumnIndex("RESULT3")));
					contentValues.put("RESULTLIST2", c.getString(c.getColumnIndex("RESULTLIST2")));
					contentValues.put("RESULTLIST3", c.getString(c.getColumnIndex("RESULTLIST3")));
					contentValues.put("PART2", c.getString(c.getColumnIndex("PART2")));
					contentValues.put("PART3", c.getString(c.getColumnIndex("PART3")));

					//MAXVAL markers -88 and -77 are moved into LINECOST and MAXVAL is zeroed
					if ( maxvalStr.startsWith("-88") ) {
						contentValues.put("LINECOST", "88.000");
						// ContentValues.put replaces the earlier MAXVAL entry, so the marker value
						// never reaches the table; e.g. "-88.5" stores LINECOST "88.000" and
						// MAXVAL "0.000".
						contentValues.put("MAXVAL", "0.000");
					} else if ( maxvalStr.startsWith("-77") ) {
						contentValues.put("LINECOST", "77.000");
						contentValues.put("MAXVAL", "0.000");
					} else {
						// Any MAXVAL without a marker keeps its value and gets a LINECOST of "0".
						contentValues.put("LINECOST", "0");
					}
					contentValues = CommonHelper.sanitizeValues(contentValues);
					
					// Store contact values in the TRRM2 table.
					writeDb.beginTransaction();

					int rowID = (int) writeDb.insert("TRRM2", null, contentValues);

					writeDb.setTransactionSuccessful();
					writeDb.endTransaction();

					// check database insert
					if (rowID < 0) {
						copyFailed = true;
					} else {
						PDroidApp.saveSetting("WTRRM2");

						// copyLinkedData returns true when the linked data could not be copied
						copyFailed = copyLinkedData(c.getString(c.getColumnIndex("WODID")), detailID);
					}
					
					// Ends the loop once the cursor has no next row, so at most getCount rows are
					// copied.
					if ( !c.moveToNext() ) {
						break;
					}
					
				} //END	for ( int i=0 ; i<c.getCount() ; i++ ) {
				
			} // END if ( c.moveToFirst() ) {
			
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
                c.close();
            }

			if (updDb.isOpen()) {
                updDb.close();
            }

			if (writeDb.isOpen()) {
                writeDb.close();
            }

			detailDbh.close();
		} // END try catch finally
		
		// A recorded failure overrides the first detail ID captured in the loop.
		if ( copyFailed ) {
			retVal = "-1";
		}
		
		return retVal;
		
	} // END private static String copyDetails(...) {


	/**
	 * Copies the first TRRM3 row linked to the old detail (WHICHTABLE 'B') into a new TRRM3 row
	 * linked to the new detail with WHICHTABLE 'D'. Returns true only when that insert fails; no
	 * source row, or an exception, leaves it false.
	 */
	private static boolean copyLinkedData(String detailID, String newDetailID) {
		
		boolean retVal = false;
		
		int rowID = -1;
		
		DatabaseHelper cLDDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase cLD = cLDDbh.getWritableDatabase();
		String sql = "";
		
		Cursor c = null;
		
		
		try {
			sql = "SELECT DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, DATA8, DATA9, DATA10 " +
					"FROM TRRM3 WHERE WHICHTABLE='B' AND IDLINK = ? COLLATE NOCASE";
			
			c = cLD.rawQuery( sql, new String[] {detailID});
			
			// Only the first matching row is copied, even if several share the link.
			if ( c.moveToFirst() ) {
				
				ContentValues contentValues = new ContentValues();
				
				contentValues.put("DATA1", c.getString(c.getColumnIndex("DATA1")));
				contentValues.put("DATA2", c.getString(c.getColumnIndex("DATA2")));
				contentValues.put("DATA3", c.getString(c.getColumnIndex("DATA3")));
				contentValues.put("DATA4", c.getString(c.getColumnIndex("DATA4")));
				contentValues.put("DATA5", c.getString(c.getColumnIndex("DATA5")));
				contentValues.put("DATA6", c.getString(c.getColumnIndex("DATA6")));
				contentValues.put("DATA7", c.getString(c.getColumnIndex("DATA7")));
				contentValues.put("DATA8", c.getString(c.getColumnIndex("DATA8")));
				contentValues.put("DATA9", c.getString(c.getColumnIndex("DATA9")));
				contentValues.put("DATA10", c.getString(c.getColumnIndex("DATA10")));
				contentValues.put("WHICHTABLE", "D");
				contentValues.put("IDLINK", newDetailID);
				contentValues = CommonHelper.sanitizeValues(contentValues);
				
				//Flag the record as new
				contentValues.put("NEW", "Y");
				
				// Store contact values in the TRRM3 table.
				cLD.beginTransaction();

				rowID = (int) cLD.insert("TRRM3", null, contentValues);

				cLD.setTransactionSuccessful();
				cLD.endTransaction();

				// check database insert
				if (rowID < 0) {
					//Error copying data
					retVal = true;					
				}

			} // END	if ( c.moveToFirst() ) {
			
		} //END try {
		catch ( Exception e) {
			e.printStackTrace();
		}finally {
			/*-------- Close Resources --------*/
			if (c != null) {
                c.close();
            }

			if (cLD.isOpen()) {
                cLD.close();
            }

			cLDDbh.close();
		}// END try { } finally { }
		
		// The write setting is saved whenever no insert failure was seen, including when there was
		// nothing to copy.
		if ( !retVal ) {
			PDroidApp.saveSetting("WTRRM3");
		}
		
		
		return retVal;
	}// END private static boolean copyLinkedData() {
	
	// Returns true when the route record could not be inserted
	private static boolean createRoute( String workOrderID ) {
		
		// Defaults to false, so no matching row or an exception counts as success to the caller.
		boolean retVal = false;
		
		int rowID = -1;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		DatabaseHelper crDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase crDb = crDbh.getReadableDatabase();
		SQLiteDatabase xDb = crDbh.getWritableDatabase();
		
		Cursor c = null;
		
		String sql = "";
		
		try {
			
			// Every join is INNER, so the route row is built only when the repair's asset, office,
			// floor and location all link up.
			sql = "SELECT MASSET.ASSET AS ASSET_LABELCODE, MASSET.OFFICE AS OFFICE_LABEL, " +
					"TRREPAIR.DESCR AS DESCR, TRREPAIR.PRIORITY AS PRIORITY, TRREPAIR.RTYPE AS RTYPE, MASSET.JOB AS JOB, " +
					"TROFFICE.FLOOR AS FLOOR, TRFLOOR.LOCID AS LOCATION " +
					"FROM MAsset INNER JOIN TRREPAIR ON MASSET.ASSET = TRREPAIR.ASSET " +
					"INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL " +
					"INNER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID " +
					"INNER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID " +
					"WHERE TRREPAIR.ID = ? COLLATE NOCASE";
			
			c = crDb.rawQuery( sql, new String[] { workOrderID });
			
			if ( c.moveToFirst() ) {
				
				ContentValues contentValues = new ContentValues();
				
				Date todaysDate = new Date();
				
				contentValues.put("WOID", workOrderID);
				contentValues.put("ASSETLAB", c.getString(c.getColumnIndex("ASSET_LABELCODE")));
				contentValues.put("ROUTENAME", "No-Route");
				contentValues.put("PRIORITY", c.getString(c.getColumnIndex("PRIORITY")));
				contentValues.put("ROUTEPRI", "000000");
				contentValues.put("RECEIVED", sdf.format(todaysDate));
				// Descriptions longer than 25 characters are cut to their first 24, e.g. a
				// 30-character text keeps 24 characters, while one of exactly 25 is stored whole.
				contentValues.put("WODESCR", (c.getString(c.getColumnIndex("DESCR")).length() > 25) ? c.getString(c.getColumnIndex("DESCR")).substring(0, 24) : c.getString(c.getColumnIndex("DESCR")) );
				// RRTYPE is the first character of the asset label, e.g. "P1234" gives "P".
				contentValues.put("RRTYPE", String.valueOf(c.getString(c.getColumnIndex("ASSET_LABELCODE")).charAt(0)));
				contentValues.put("OFFICELAB", c.getString(c.getColumnIndex("OFFICE_LABEL")));
				contentValues.put("FLOORID", c.getString(c.getColumnIndex("FLOOR")));
				contentValues.put("LOCID", c.getString(c.getColumnIndex("LOCATION")));
				contentValues = CommonHelper.sanitizeValues(contentValues);
				
				// Store contact values in the TRROUTE table.
				xDb.beginTransaction();

				rowID = (int) xDb.insert("TRROUTE", null, contentValues);

				xDb.setTransactionSuccessful();
				xDb.endTransaction();

				// check database insert
				if (rowID < 0) {
					//Error creating route
					retVal = true;
				}
				
			} // END if ( c.moveToFirst() ) {
			
		} // END	try {
		catch ( Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
                c.close();
            }

			if (crDb.isOpen()) {
                crDb.close();
            }

			if (xDb.isOpen()) {
                xDb.close();
            }

			crDbh.close();
		}// END	try { } finally{ }
		
		return retVal;
		
	} // END private static boolean createRoute( String workOrderID ) {

	/**
	 * Returns true only when the RepairT/AutoT setting label is "y" in either case; any other
	 * label, including blank, gives false.
	 */
	public static boolean isAutoRepair() {
		boolean retval = false;

		// Look for a settings with area RepairT and field AutoT
		Placement tPlace = PDroidApp.getSessionManager().findByScreenAndField("RepairT", "AutoT");
		if (tPlace.getLabel().compareToIgnoreCase("y") == 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Case-insensitive lookup in TRRM2; a query exception is printed and reported as not found.
	 */
	private static boolean detailIdExists(String idToCheck) {
		boolean recordExists = false;
		String sql = "";

		DatabaseHelper idDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = idDbh.getReadableDatabase();
		Cursor c = null;

		try {
			sql = "SELECT TRRM2.IDDETAILS FROM TRRM2 WHERE TRRM2.IDDETAILS = ? COLLATE NOCASE";

			c = db.rawQuery(sql, new String[] { idToCheck });

			if (c.moveToFirst()) {
				// Record was found
				recordExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
	            c.close();
	        }

			if (db.isOpen()) {
	            db.close();
	        }
			
			idDbh.close();
		}

		return recordExists;
	}

	/**
	 * Case-insensitive lookup in TRRepair; a query exception is printed and reported as not found.
	 */
	private static boolean repairIdExists(String idToCheck) {
		boolean recordExists = false;
		String sql = "";

		DatabaseHelper idDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = idDbh.getReadableDatabase();
		Cursor c = null;

		try {
			sql = "SELECT TRRepair.ID FROM TRRepair WHERE TRRepair.ID = ? COLLATE NOCASE";

			c = db.rawQuery(sql, new String[] { idToCheck });

			if (c.moveToFirst()) {
				// Record was found
				recordExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
	            c.close();
	        }
			
			if (db.isOpen()) {
	            db.close();
	        }

			idDbh.close();
		}

		return recordExists;
	}

	public static boolean isSiteInspHazardEnabled() {
		boolean retval = false;

		// Look for a settings with area 3P and field SiteInspHazard
		// If the area is blank, then assume the hazard option is enabled
		// If an entry exists and the value 'y', then enable hazard option
		Placement tPlace = PDroidApp.getSessionManager().findByScreenAndField("3P", "SiteInspHazard");

		// A blank label after trimming counts as enabled, e.g. "  " returns true, "Y" returns
		// true, "N" returns false.
		if (tPlace.getLabel().trim().compareToIgnoreCase("") == 0) {
			retval = true;
		} else if (tPlace.getLabel().compareToIgnoreCase("y") == 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Returns true only when the stored track version parses to at least 6.4 and the stored
	 * version string parses to at least 692, e.g. "6.5" and "700" pass while "6.3" and "700" do
	 * not. A missing track version returns false at once.
	 */
	public static boolean isSupportedVersion() {
		boolean serverVersionSupported = false;
		String sform = "";
		int iform = -1;

		TrsnStore uTS = TrsnStore.getInstance();
		// The shared store is reset before the version strings are read from the instance returned
		// by the next getInstance call.
		uTS.reset();

		TrsnStore updatedTS = TrsnStore.getInstance();
		if (updatedTS.getITrackVer() == null) {

		} else {

			Double trackVersion;

			try {
				trackVersion = Double.parseDouble(updatedTS.getITrackVer());
			} catch (NumberFormatException e) {
				// An unparsable track version becomes -1.0, which fails the 6.4 threshold.
				trackVersion = -1.0;
			}

			sform = updatedTS.getIVersion();
			if (sform != null) {
				try {
					// If the version string is null or not an integer, iform stays -1 and fails
					// the 692 threshold.
					iform = Integer.parseInt(sform);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (trackVersion >= 6.4 && iform >= 692) {
				serverVersionSupported = true;
			}
		}

		return serverVersionSupported;
	}

	/**
	 * Returns the ID of the first template whose name matches case-insensitively, or "-1" when
	 * none does or the query throws.
	 */
	public static String findWorkOrderIdByName(String workOrderName) {
		String workOrderID = "-1";
		String sql = "";

		DatabaseHelper idDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = idDbh.getReadableDatabase();
		Cursor c = null;

		if(workOrderName.length() > 50){
			String temp = workOrderName.substring(0, 50);
		}
		try {
			// The query uses the name exactly as passed in.
			sql = "SELECT TRWOT.IDWOT AS IDWOT FROM TRWOT WHERE TRWOT.TNAME = ? COLLATE NOCASE";

			c = db.rawQuery(sql, new String[] { workOrderName });

			if (c.moveToFirst()) {
				// Record was found
				workOrderID = c.getString(c.getColumnIndex("IDWOT"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
	            c.close();
	        }

			if (db.isOpen()) {
	            db.close();
	        }
			
			idDbh.close();
		}

		return workOrderID;
	}

	/**
	 * Returns the template name for a case-insensitive ID match, or an empty string when none is
	 * found or the query throws.
	 */
	public static String findWorkOrderNameById(String workOrderID) {
		String workOrderName = "";
		String sql = "";

		DatabaseHelper idDbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = idDbh.getReadableDatabase();
		Cursor c = null;

		try {
			sql = "SELECT TRWOT.TNAME AS NAME FROM TRWOT WHERE TRWOT.IDWOT = ? COLLATE NOCASE";

			c = db.rawQuery(sql, new String[] { workOrderID });

			if (c.moveToFirst()) {
				// Record was found
				workOrderName = c.getString(c.getColumnIndex("NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
	            c.close();
	        }

			if (db.isOpen()) {
	            db.close();
	        }
			
			idDbh.close();
		}

		return workOrderName;
	}

	// Builds a random number of digitCount digits without a leading zero, followed by empId
	private static String randomNumericId(int digitCount, String empId) {
		// A new Random is created per call, so each ID draws from a freshly seeded generator.
		Random rnd = new Random();

		char[] digits = new char[digitCount];

		// The first digit is 1 to 9, so parsing to long keeps every digit; with 9 digits the
		// number lies between 100000000 and 999999999, well within long range.
		digits[0] = (char) (rnd.nextInt(9) + '1');

		for (int i = 1; i < digits.length; i++) {
			digits[i] = (char) (rnd.nextInt(10) + '0');
		}

		long l = Long.parseLong(new String(digits));
		// The employee ID is appended as text after the digits; both callers pass an empty string.
		String returnID = Long.toString(l) + empId;

		return returnID;
	}

	private static String newDetailId() {
		String newID = "";
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		Date date = new Date();
	
		int digitCount = 9;

		// Draws again until the ID is absent from TRRM2; each check opens and closes its own
		// database connection.
		do {
			newID = randomNumericId(digitCount, "");
		} while (detailIdExists(newID));

		return newID;
	}

	private static String newRepairId() {
		String newID = "";
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		Date date = new Date();
	
		int digitCount = 9;

		// Draws again until the ID is absent from TRRepair; each check opens and closes its own
		// database connection.
		do {
			newID = randomNumericId(digitCount, "");
		} while (repairIdExists(newID));

		return newID;
	}

	/**
	 * Builds the next two-digit sequence label from the last detail's description prefix, e.g.
	 * "07. Check belts" gives "08." and "09. Oil" gives "10."; a prefix of "99" gives "100.".
	 * Returns an empty string when there is no last detail, the text is shorter than two
	 * characters, or the first two characters are not a number.
	 */
	public static String nextSequenceLabel(String aRepairId) {
		String retVal = "";

		// loads the last work order detail's sequence number, then increments
		// this one
		String[] tempStr = RepairDetail.findLastDetail(aRepairId);

		if (tempStr != null) {
			int tempInt = 10000;

			try {
				// only if the length of the string is at least 2 will
				// Substring be called without an error
				if (tempStr[1].trim().length() >= 2) {
					// The second element of the returned array holds the text whose first two
					// characters are parsed.
					tempInt = Integer.parseInt(tempStr[1].substring(0, 2)) + 1;
					if (tempInt < 10) {
						// Values below 10 get a leading zero so labels keep two digits, e.g. 5
						// becomes "05.".
						retVal = "0" + Integer.toString(tempInt) + ".";
					} else {
						retVal = Integer.toString(tempInt) + ".";
					}
				}
			} catch (NumberFormatException e) {
				// there is no next sequence number
			}
		}

		return retVal;
	}

	public static String getHazardLabel() {
		String retval = "";

		// Look for a settings with area 3P and field SiteInspHazard
		// If the area is blank, then assume the hazard option is enabled and return the default label
		// If an entry exists, then use the label for the button
		Placement tPlace = PDroidApp.getSessionManager().findByScreenAndField("3P", "SiteInspHazard");

		// A blank setting gives the default label, matching isSiteInspHazardEnabled treating blank
		// as enabled.
		if (tPlace.getLabel().trim().compareToIgnoreCase("") == 0) {
			retval = "Site Inspection Hazard";
		} else {
			retval = tPlace.getLabel();
		}

		return retval;
	}

	public String getVendor() {
		return vendor;
	}

	public String getWorkDone() {
		return workDone;
	}

	/**
	 * True when the ID is not blank after trimming; spaces alone count as no ID.
	 */
	public boolean hasId() {
		boolean retval = false;

		if (id.trim().compareToIgnoreCase("") != 0) {
			retval = true;
		}

		return retval;
	}

	/**
	 * Fills this object's fields from the template with the trimmed ID and returns whether a row
	 * was found. Unlike the other lookups, the ID match here is case-sensitive. When no row is
	 * found or the query throws, the fields keep their previous values.
	 */
	public boolean loadWorkOrder(String workOrderId) {
		boolean loadStatus = false;

		String sql = "";

		DatabaseHelper dbh = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = null;

		try {
			// IFNULL turns every NULL column into an empty string, so the fields are never set to
			// null by a load.
			sql = "SELECT IFNULL(TRWOT.IDWOT, '') AS ID, IFNULL(TRWOT.TNAME, '') AS TNAME, "
					+ "IFNULL(TRWOT.RECTYPE, '') AS RECTYPE, IFNULL(TRWOT.WORKDONE, '') AS WORKDONE, "
					+ "IFNULL(TRWOT.VENDOR, '') AS VENDOR, IFNULL(TRWOT.EMPLOYEE, '') AS EMPLOYEE, "
					+ "IFNULL(TRWOT.DESCR, '') AS DESCR, IFNULL(TRWOT.PRIORITY, '') AS PRIORITY FROM TRWOT "
					+ "WHERE TRWOT.IDWOT=?";

			c = db.rawQuery(sql, new String[] { workOrderId.trim() });

			// once a row is found the load counts as successful
			loadStatus = c.moveToFirst();

			if (loadStatus) {
				this.id = c.getString(c.getColumnIndex("ID"));
				this.tname = c.getString(c.getColumnIndex("TNAME"));
				this.recType = c.getString(c.getColumnIndex("RECTYPE"));
				this.workDone = c.getString(c.getColumnIndex("WORKDONE"));
				this.vendor = c.getString(c.getColumnIndex("VENDOR"));
				this.employee = c.getString(c.getColumnIndex("EMPLOYEE"));
				this.descr = c.getString(c.getColumnIndex("DESCR"));
				this.priority = c.getString(c.getColumnIndex("PRIORITY"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			/*-------- Close Resources --------*/
			if (c != null) {
	            c.close();
	        }

			if (db.isOpen()) {
	            db.close();
	        }
			
			dbh.close();
		}

		return loadStatus;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public void setEmployee(String employee) {
		this.employee = employee;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setRecType(String recType) {
		this.recType = recType;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setWorkDone(String workDone) {
		this.workDone = workDone;
	}

	public String getDescr() {
		return descr;
	}

	public String getEmployee() {
		return employee;
	}

	public String getId() {
		return id;
	}

	public String getPriority() {
		return priority;
	}

	public String getRecType() {
		return recType;
	}

	public String getTname() {
		return tname;
	}

	
}
