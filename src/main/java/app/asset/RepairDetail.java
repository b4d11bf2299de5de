/*
 * Reads and writes repair detail rows in the SQLite table TRRM2, each joined by ID to a TRRepair
 * row, with extra text held in TRRM3. An instance holds one detail's columns as strings.
 * loadDetail fills them by IDDETAILS, the setters change them, and updateDetail,
 * updateDetailNoDescr, updateSecondary, updateResults23 and updatePart write chosen subsets back
 * to the row keyed by the loaded detailId. insertDetail copies the current row under a fresh
 * random id, and loadNextDetail and loadPreviousDetail step through a repair's details in
 * description order, reloading this same object. Static helpers import work-order lines into TRRM2
 * and look up actions, attachments and classifications. Most methods open a new DatabaseHelper per
 * call and close it in finally, so no connection is shared between calls.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import app.inspection.DatabaseHelper;
import app.db.option.ModelCallback;
import app.sync2.AssetQueryTask;
import app.sync2.ReportData;

import com.bratenix.init.PDroidApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class RepairDetail
{
	/**
	 * Chooses which admin flag isDescriptionLimited reads; MULTI_LINE is the only mode and maps to
	 * the LimitRDDesc field of screen "4P".
	 */
	public enum LimitMode
	{
		MULTI_LINE
	}

	/**
	 * Every TRRM2 query, insert and update in this class uses this name, and the setting written
	 * after most changes is "W" followed by it, giving "WTRRM2".
	 */
	private static final String tableName = "TRRM2";
	private String detailId;
	private String repairId;
	private String assetLabel;
	private String description;
	private String details;
	private String qty;
	private String result;
	private String action;
	private String resultList;
	private String cost;
	private String part;
	private String newFlag;
	private String minVal;
	private String maxVal;
	private String lineCost;
	/**
	 * Set by loadDetail to whether the loaded DESCR came back empty, and cleared by resetFields.
	 */
	private boolean descEmpty = false;
	private String empId;
	private String estQty;
	private String resultDate;
	private String resultTime;
	private String qtyIssued;
	private String dateIssued;
	private String timeIssued;
	private String rdAsset;
	private String part2;
	private String part3;
	private String result2;
	private String result3;
	private String carEmpId;
	private String carDate;
	private String resultList2;
	private String resultList3;
	private String classify;
	private String pdaId;
	/**
	 * Recomputed at the start of each loadDetail call from the table schema. updateDetail and
	 * updateDetailNoDescr write CAREMPID and CARDate only when it is true, so those writes depend
	 * on loadDetail having run on this object.
	 */
	private boolean hasCarColumns = false;

	/**
	 * Reads nothing from the database, so detailId stays empty and hasDetailId returns false until
	 * setDetailId or loadDetail supplies one.
	 */
	public RepairDetail()
	{
		resetFields();
	}

	/**
	 * Maps one WorkOrderDetail onto a new TRRM2 row for the import methods. ESTQTY and QTYISSUED
	 * start at "0", NEW at "Y" and EMPID at the current user, while DESCR is left for the caller
	 * to add. The MAXVAL checks call startsWith on wod.getMaxVal(), so that value must not be
	 * null.
	 */
	private static ContentValues buildValues(final String id, final String detailsId, final String partRdAsset, final WorkOrderDetail wod)
	{
		final ContentValues cv = new ContentValues();
		cv.put("IDDETAILS", detailsId);
		cv.put("ID", id);
		cv.put("COST", wod.getCost());
		cv.put("QTY", wod.getQty());
		cv.put("PART", wod.getPart());
		cv.put("ACTION", wod.getAction());
		cv.put("DETAILS", wod.getDetails());
		cv.put("NEW", "Y");
		cv.put("ESTQTY", "0");
		cv.put("MINVAL", wod.getMinVal());
		cv.put("MAXVAL", wod.getMaxVal());
		cv.put("QTYISSUED", "0");
		cv.put("RDASSET", partRdAsset);
		cv.put("EMPID", PDroidApp.getCurrentUserId());
		cv.put("RESULT", wod.getResult());
		cv.put("RESULT2", wod.getResult2());
		cv.put("RESULT3", wod.getResult3());
		cv.put("RESULTLIST", wod.getResultList());
		cv.put("RESULTLIST2", wod.getResultList2());
		cv.put("RESULTLIST3", wod.getResultList3());

		// A MAXVAL starting with "-88" or "-77" is moved into LINECOST as a positive value and
		// MAXVAL is overwritten with zero. For example, a MAXVAL of "-88.5" yields LINECOST
		// "88.000" and MAXVAL "0.000", while "12.0" keeps its MAXVAL and gets LINECOST "0".
		if (wod.getMaxVal().startsWith("-88"))
		{
			cv.put("LINECOST", "88.000");
			cv.put("MAXVAL", "0.000");
		}
		else if (wod.getMaxVal().startsWith("-77"))
		{
			cv.put("LINECOST", "77.000");
			cv.put("MAXVAL", "0.000");
		}
		else
		{
			cv.put("LINECOST", "0");
		}

		// CLASSIFY is written only when the version check passes; otherwise the column is left out
		// of the insert entirely.
		if (TrsnStore.getInstance().isVersionAtLeast634())
		{
			cv.put("CLASSIFY", wod.getClassify());
		}

		return cv;
	}

	/**
	 * Clears the string fields to empty so that trim, equals and isEmpty calls elsewhere do not
	 * meet null. part3, result3, resultList3 and classify are not set here, so on a new object
	 * they stay null until loadDetail or a setter assigns them.
	 */
	private void resetFields()
	{
		detailId = "";
		repairId = "";
		assetLabel = "";
		description = "";
		details = "";
		qty = "";
		result = "";
		action = "";
		resultList = "";
		cost = "";
		part = "";
		newFlag = "";
		minVal = "";
		maxVal = "";
		lineCost = "";
		empId = "";
		estQty = "";
		resultDate = "";
		resultTime = "";
		qtyIssued = "";
		dateIssued = "";
		timeIssued = "";
		rdAsset = "";
		part2 = "";
		result2 = "";
		resultList2 = "";
		carEmpId = "";
		carDate = "";
		descEmpty = false;
		pdaId = "";
	}

	/**
	 * The boolean from loadDetail is discarded, so when no row has detId the object silently keeps
	 * the empty values from resetFields; check hasDetailId afterwards.
	 */
	public RepairDetail(final String detId)
	{
		resetFields();
		loadDetail(detId);
	}

	/**
	 * Returns the new row id cast to int, or -1 when the insert fails or throws.
	 * SQLiteDatabase.insert itself reports failure as -1, and the import methods treat only
	 * results above 0 as success.
	 */
	public static int insertRow(final ContentValues cv)
	{
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowId = -1;
		try
		{
			db.beginTransaction();
			rowId = (int) db.insert(RepairDetail.tableName, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return rowId;
	}

	/**
	 * Changes only the NEW column of the row with this IDDETAILS. db.update returns the count of
	 * changed rows, so r is 0 when no row matches and the method still returns true; false comes
	 * only from an exception.
	 */
	public static boolean updateNewFlag(final String detailId, final String newFlag)
	{
		boolean isUpdated = false;
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			final ContentValues cv = new ContentValues();
			cv.put("NEW", newFlag);
			db.beginTransaction();
			final int r = db.update(RepairDetail.tableName, cv, "IDDETAILS=?", new String[] {detailId});
			db.setTransactionSuccessful();
			db.endTransaction();
			if (r >= 0)
			{
				isUpdated = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return isUpdated;
	}

	public String getAssetLabel()
	{
		return assetLabel;
	}

	public void setAssetLabel(final String assetLabel)
	{
		this.assetLabel = assetLabel;
	}

	public void setMinVal(final String minVal)
	{
		this.minVal = minVal;
	}

	public String getLineCost()
	{
		return lineCost;
	}

	public void setLineCost(final String lineCost)
	{
		this.lineCost = lineCost;
	}

	public void setNewFlag(final String newFlag)
	{
		this.newFlag = newFlag;
	}

	public String getMaxVal()
	{
		return maxVal;
	}

	public void setMaxVal(final String maxVal)
	{
		this.maxVal = maxVal;
	}

	public void setPart(final String part)
	{
		this.part = part;
	}

	public String getMinVal()
	{
		return minVal;
	}

	public void setPart2(final String part2)
	{
		this.part2 = part2;
	}

	public String getNewFlag()
	{
		return newFlag;
	}

	public void setPart3(final String part3)
	{
		this.part3 = part3;
	}

	public String getPart()
	{
		return part;
	}

	public void setQty(final String qty)
	{
		this.qty = qty;
	}

	public String getPart2()
	{
		return part2;
	}

	public void setQtyIssued(final String qtyIssued)
	{
		this.qtyIssued = qtyIssued;
	}

	public String getPart3()
	{
		return part3;
	}

	public void setRdAsset(final String rdAsset)
	{
		this.rdAsset = rdAsset;
	}

	public String getQty()
	{
		return qty;
	}

	public void setRepairId(final String repairId)
	{
		this.repairId = repairId;
	}

	public String getQtyIssued()
	{
		return qtyIssued;
	}

	public void setResult(final String result)
	{
		this.result = result;
	}

	public String getRdAsset()
	{
		return rdAsset;
	}

	public void setResult2(final String result2)
	{
		this.result2 = result2;
	}

	public String getRepairId()
	{
		return repairId;
	}

	public void setResult3(final String result3)
	{
		this.result3 = result3;
	}

	public String getResult()
	{
		return result;
	}

	public void setResultDate(final String resultDate)
	{
		this.resultDate = resultDate;
	}

	public String getResult2()
	{
		return result2;
	}

	public void setResultList(final String resultList)
	{
		this.resultList = resultList;
	}

	public String getResult3()
	{
		return result3;
	}

	public void setResultList2(final String resultList2)
	{
		this.resultList2 = resultList2;
	}

	public String getResultDate()
	{
		return resultDate;
	}

	public void setResultList3(final String resultList3)
	{
		this.resultList3 = resultList3;
	}

	public String getResultList()
	{
		return resultList;
	}

	public void setResultTime(final String resultTime)
	{
		this.resultTime = resultTime;
	}

	public void setTimeIssued(final String timeIssued)
	{
		this.timeIssued = timeIssued;
	}

	public String getResultList2()
	{
		return resultList2;
	}

	public String getResultList3()
	{
		return resultList3;
	}

	public String getResultTime()
	{
		return resultTime;
	}

	public String getTimeIssued()
	{
		return timeIssued;
	}

	/**
	 * Writes the sanitized argument to PART for the row matching this object's detailId; the part
	 * field itself is left unchanged.
	 */
	public boolean updatePart(final String updPart)
	{
		boolean isUpdated = false;
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		try
		{
			final ContentValues cv = new ContentValues();
			cv.put("PART", sanitize(updPart));
			// The setting is saved before the transaction begins, so it is recorded even when the
			// update that follows throws.
			PDroidApp.saveSetting("W" + RepairDetail.tableName);
			db.beginTransaction();
			final int r = db.update(RepairDetail.tableName, cv, "IDDETAILS=?", new String[] {detailId});
			db.setTransactionSuccessful();
			db.endTransaction();
			if (r >= 0)
			{
				isUpdated = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return isUpdated;
	}

	/**
	 * Check if a column exist in a given table
	 *
	 * @param tableName
	 *            Table Name
	 * @param columnToCheck
	 *            Column to Check
	 */
	public boolean hasColumn(final String tableName, final String columnToCheck)
	{
		boolean gotColumn = false;
		Cursor mCursor = null;

		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		try
		{
			mCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			mCursor.moveToFirst();
			do
			{
				// The comparison is case-sensitive, so callers must pass the column name exactly
				// as the schema spells it, as loadDetail does with "CARDate".
				if (mCursor.getString(1).equals(columnToCheck))
				{
					gotColumn = true;
				}
			} while (mCursor.moveToNext());

		}
		catch (final SQLiteException e)
		{
			return false;
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}

			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		return gotColumn;

	}

	public boolean isDescEmpty()
	{
		return descEmpty;
	}

	/**
	 * True when detailId holds anything other than whitespace; insertDetail and nextNumber refuse
	 * to work without it.
	 */
	public boolean hasDetailId()
	{
		return detailId.trim().compareToIgnoreCase("") != 0;
	}

	/**
	 * Finds the detail that follows this object's detailId in one of three row orders and reloads
	 * this object with it. desc and action choose the query, maxRows caps one variant, and the
	 * return is true only when a following id was found and passed to loadDetail. The result of
	 * that reload is not checked.
	 */
	public boolean loadNextDetail(final String desc, final boolean action, final String maxRows)
	{
		final Translator trans = new Translator();
		String moveToNext = "";

		// The translated text is the placeholder that, in action mode, means no filter; an empty
		// translation falls back to "Select Topic".
		String failedResultDescr = trans.translate("00420");
		if (failedResultDescr.equalsIgnoreCase(""))
		{
			failedResultDescr = "Select Topic";
		}

		// Default set: every detail of this repair, joined to TRRepair and ordered by DESCR. It is
		// used when desc is null or a filter value is blank or a placeholder.
		String sql = "SELECT TRRM2.IDDETAILS AS _id, TRRM2.DESCR as descr, TRRM2.DETAILS as details "
				+ "FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID=TRRepair.ID "
				+ "WHERE LOWER(TRRepair.ID)=? " + "ORDER BY TRRM2.DESCR";
		String whereArgs[] =
		{repairId.trim().toLowerCase()};
		if (desc != null)
		{
			if (!action)
			{
				// A desc of "-1" or blank counts as no filter, so the default query stays in
				// place.
				if ((desc.trim().compareToIgnoreCase("-1") != 0) && (!desc.trim().equalsIgnoreCase("")))
				{
					// Lists details whose lowercased DESCR sorts at or after desc, for example
					// everything from "brakes" onward. maxRows is concatenated into the LIMIT
					// clause, so it must be a numeric string.
					sql = "SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS"
							+ " FROM TRRM2"
							+ " WHERE LOWER(ID) = ?"
							+ " AND LOWER(DESCR) >= ? "
							+ " ORDER BY DESCR"
							+ " LIMIT " + maxRows;
					whereArgs = new String[] {repairId.trim().toLowerCase(), desc.trim().toLowerCase()};
				}
			}
			else
			{
				// In action mode desc is matched against ACTION exactly, ignoring case, unless it
				// equals the placeholder text or is blank.
				if ((desc.trim().compareToIgnoreCase(failedResultDescr) != 0) && (!desc.trim().equalsIgnoreCase("")))
				{
					whereArgs = new String[] {repairId.trim().toLowerCase(), desc.trim().toLowerCase()};
					sql = "SELECT TRRM2.IDDETAILS AS _id "
							+ "FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID=TRRepair.ID "
							+ "WHERE LOWER(TRRepair.ID)=? "
							+ "AND LOWER(ACTION)=? "
							+ "ORDER BY TRRM2.DESCR";
				}
			}
		}
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor mCursor = null;
		try
		{
			// Manage the next element ------------------------------------
			mCursor = db.rawQuery(sql, whereArgs);
			boolean moved = mCursor.moveToFirst();

			// Both an empty cursor and a single-row cursor skip the search, since with at most one
			// row there is no next detail to move to.
			if (moved && (mCursor.getCount() != 1))
			{
				// Loop around the cursor until the current detId is found
				for (int i = 0; i < mCursor.getCount(); i++)
				{

					// Walks forward until the row whose _id equals detailId ignoring case. The row
					// after it supplies the next id, and if the current row is last, moveToNext
					// fails and moveToNext stays empty.
					if (mCursor.getString(mCursor.getColumnIndex("_id")).compareToIgnoreCase(detailId) == 0)
					{
						// Current record found. Move to the next record to get its id.
						if ((i != mCursor.getCount()) && mCursor.moveToNext())
						{
							moveToNext = mCursor.getString(mCursor.getColumnIndex("_id"));
						}
						break;
					}
					if (mCursor.moveToNext())
					{
						// Move to the next cursor
					}
					else
					{
						break;
					}
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		boolean retVal = false;
		// The reload runs only after the cursor and database are closed, because loadDetail opens
		// its own connections.
		if (!moveToNext.equals(""))
		{
			retVal = true;
			// Initialize this detail with the new information
			loadDetail(moveToNext);
		}

		return retVal;

	}

	/**
	 * Mirror of loadNextDetail that steps back one row. The default and filtered queries add _id
	 * as a second sort key, so rows sharing a DESCR keep a fixed order and the step back is
	 * repeatable.
	 */
	public boolean loadPreviousDetail(final String desc, final boolean action, final String maxRows)
	{
		final Translator trans = new Translator();
		String lastRecId = "";

		String failedResultDescr = trans.translate("00420");
		if (failedResultDescr.equalsIgnoreCase(""))
		{
			failedResultDescr = "Select Topic";
		}

		// Sorting on DESCR and then _id breaks ties between equal descriptions.
		String sql = "SELECT TRRM2.IDDETAILS AS _id "
				+ "FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID=TRRepair.ID "
				+ "WHERE LOWER(TRRepair.ID)=? "
				+ "ORDER BY TRRM2.DESCR,"
				+ " _id";
		String whereArgs[] =
		{repairId.trim().toLowerCase()};
		if (desc != null)
		{
			if (!action)
			{
				if ((desc.trim().compareToIgnoreCase("-1") != 0) && (!desc.trim().equalsIgnoreCase("")))
				{
					sql = "SELECT IDDETAILS AS _id, DESCR, IFNULL(RESULT, '') AS RESULT, DETAILS"
							+ " FROM TRRM2"
							+ " WHERE LOWER(ID) = ?"
							+ " AND LOWER(DESCR) >= ? "
							+ " ORDER BY DESCR, _id"
							+ " LIMIT " + maxRows;
					whereArgs = new String[] {repairId.trim().toLowerCase(), desc.trim().toLowerCase()};
				}
			}
			else
			{
				if ((desc.trim().compareToIgnoreCase(failedResultDescr) != 0) && (!desc.trim().equalsIgnoreCase("")))
				{
					whereArgs = new String[] {repairId.trim().toLowerCase(), desc.trim().toLowerCase()};
					sql = "SELECT TRRM2.IDDETAILS AS _id "
							+ "FROM TRRM2 INNER JOIN TRRepair ON TRRM2.ID=TRRepair.ID "
							+ "WHERE LOWER(TRRepair.ID)=? "
							+ "AND LOWER(ACTION)=? "
							+ "ORDER BY TRRM2.DESCR, _id";
				}
			}
		}

		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor mCursor = null;
		try
		{
			// Manage the previous element ------------------------------------
			mCursor = db.rawQuery(sql, whereArgs);
			mCursor.moveToFirst();

			if (mCursor.getCount() != 1)
			{
				// Loop around the cursor until the current detId is found
				for (int i = 0; i < mCursor.getCount(); i++)
				{

					if (mCursor.getString(mCursor.getColumnIndex("_id")).compareToIgnoreCase(detailId) == 0)
					{
						// Current record found. Move back to get the previous record.
						if ((i != 0) && (mCursor.moveToPrevious()))
						{
							lastRecId = mCursor.getString(mCursor.getColumnIndex("_id"));
						}
						break;
					}
					if (mCursor.moveToNext())
					{
					}
					else
					{
						break;
					}
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		boolean retVal = false;
		if (!lastRecId.equals(""))
		{
			retVal = true;
			loadDetail(lastRecId);
		}

		return retVal;

	}

	/**
	 * Fills every field from the TRRM2 row whose IDDETAILS equals detId after trimming, joined to
	 * its TRRepair row for the ID and the asset label. The SELECT list depends on three schema and
	 * version checks, so only columns that exist are requested. It returns true when a row was
	 * read and false when none matched or a SQLiteException occurred; fields keep their earlier
	 * values on false.
	 */
	public boolean loadDetail(final String detId)
	{
		boolean loadSuccess = false;
		hasCarColumns = false;

		// Each hasColumn call opens and closes its own database, so the schema is probed before
		// the main read connection is opened.
		if (hasColumn(RepairDetail.tableName, "CARDate") && hasColumn(RepairDetail.tableName, "CAREMPID"))
		{
			hasCarColumns = true;
		}

		String sqlClassify;
		String sqlNoClassify;
		if (hasCarColumns)
		{
			sqlClassify =
					"SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAIL, IFNULL(TRREPAIR.ID, '') AS ID,"
							+ " IFNULL(TRREPAIR.ASSET, '') AS LABELCODE, IFNULL(TRRM2.DESCR, '') AS RDDESCR,"
							+ " IFNULL(TRRM2.DETAILS, '') AS DETAIL,"
							+ " IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.RESULT, '') AS RESULT,"
							+ " IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.ACTION, '') AS ACTION,"
							+ " IFNULL(TRRM2.New, '') AS NEWTRRM2, IFNULL(TRRM2.PART, '') AS PART,"
							+ " IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL,"
							+ " IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.COST, '') AS COST,"
							+ " IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.EMPID, '') AS EMPID,"
							+ " IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE,"
							+ " IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED,"
							+ " IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED,"
							+ " IFNULL(TRRM2.RDASSET, '') AS RDASSET,"
							+ " IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.RESULT2, '') AS RESULT2,"
							+ " IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2,"
							+ " IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3,"
							+ " IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY,"
							+ " IFNULL(TRRM2.CAREMPID, '') AS CAREMPID,"
							+ " IFNULL(TRRM2.CARDate, '') AS CARDATE"
							+ " FROM TRRepair"
							+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID"
							+ " WHERE TRRM2.IDDETAILS=?";
			sqlNoClassify =
					"SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAIL, IFNULL(TRREPAIR.ID, '') AS ID,"
							+ " IFNULL(TRREPAIR.ASSET, '') AS LABELCODE, IFNULL(TRRM2.DESCR, '') AS RDDESCR,"
							+ " IFNULL(TRRM2.DETAILS, '') AS DETAIL,"
							+ " IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.RESULT, '') AS RESULT,"
							+ " IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.ACTION, '') AS ACTION,"
							+ " IFNULL(TRRM2.New, '') AS NEWTRRM2, IFNULL(TRRM2.PART, '') AS PART,"
							+ " IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL,"
							+ " IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.COST, '') AS COST,"
							+ " IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.EMPID, '') AS EMPID,"
							+ " IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE,"
							+ " IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED,"
							+ " IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED,"
							+ " IFNULL(TRRM2.RDASSET, '') AS RDASSET,"
							+ " IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.RESULT2, '') AS RESULT2,"
							+ " IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2,"
							+ " IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3,"
							+ " IFNULL(TRRM2.CAREMPID, '') AS CAREMPID,"
							+ " IFNULL(TRRM2.CARDate, '') AS CARDATE"
							+ " FROM TRRepair"
							+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID "
							+ " WHERE TRRM2.IDDETAILS=?";
		}
		else
		{
			sqlClassify =
					"SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAIL, IFNULL(TRREPAIR.ID, '') AS ID,"
							+ " IFNULL(TRREPAIR.ASSET, '') AS LABELCODE, IFNULL(TRRM2.DESCR, '') AS RDDESCR,"
							+ " IFNULL(TRRM2.DETAILS, '') AS DETAIL,"
							+ " IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.RESULT, '') AS RESULT,"
							+ " IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.ACTION, '') AS ACTION,"
							+ " IFNULL(TRRM2.New, '') AS NEWTRRM2, IFNULL(TRRM2.PART, '') AS PART,"
							+ " IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL,"
							+ " IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.COST, '') AS COST,"
							+ " IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.EMPID, '') AS EMPID,"
							+ " IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE,"
							+ " IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED,"
							+ " IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED,"
							+ " IFNULL(TRRM2.RDASSET, '') AS RDASSET,"
							+ " IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.RESULT2, '') AS RESULT2,"
							+ " IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2,"
							+ " IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3,"
							+ " IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY"
							+ " FROM TRRepair"
							+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID"
							+ " WHERE TRRM2.IDDETAILS=?";
			sqlNoClassify =
					"SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAIL, IFNULL(TRREPAIR.ID, '') AS ID,"
							+ " IFNULL(TRREPAIR.ASSET, '') AS LABELCODE, IFNULL(TRRM2.DESCR, '') AS RDDESCR,"
							+ " IFNULL(TRRM2.DETAILS, '') AS DETAIL,"
							+ " IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.RESULT, '') AS RESULT,"
							+ " IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.ACTION, '') AS ACTION,"
							+ " IFNULL(TRRM2.New, '') AS NEWTRRM2, IFNULL(TRRM2.PART, '') AS PART,"
							+ " IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL,"
							+ " IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.COST, '') AS COST,"
							+ " IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.EMPID, '') AS EMPID,"
							+ " IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE,"
							+ " IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED,"
							+ " IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED,"
							+ " IFNULL(TRRM2.RDASSET, '') AS RDASSET,"
							+ " IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.RESULT2, '') AS RESULT2,"
							+ " IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2,"
							+ " IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3"
							+ " FROM TRRepair"
							+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID "
							+ " WHERE TRRM2.IDDETAILS=?";
		}

		// When PDAID exists, both queries are rebuilt with PDAID added and the CAR columns
		// included only if hasCarColumns, replacing whichever pair was built above.
		final boolean hasPdaId = hasColumn(RepairDetail.tableName, "PDAID");
		if (hasPdaId)
		{
			sqlClassify =
					"SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAIL, IFNULL(TRREPAIR.ID, '') AS ID,"
							+ " IFNULL(TRREPAIR.ASSET, '') AS LABELCODE, IFNULL(TRRM2.DESCR, '') AS RDDESCR,"
							+ " IFNULL(TRRM2.DETAILS, '') AS DETAIL,"
							+ " IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.RESULT, '') AS RESULT,"
							+ " IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.ACTION, '') AS ACTION,"
							+ " IFNULL(TRRM2.New, '') AS NEWTRRM2, IFNULL(TRRM2.PART, '') AS PART,"
							+ " IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL,"
							+ " IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.COST, '') AS COST,"
							+ " IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.EMPID, '') AS EMPID,"
							+ " IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE,"
							+ " IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED,"
							+ " IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED,"
							+ " IFNULL(TRRM2.RDASSET, '') AS RDASSET,"
							+ " IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.RESULT2, '') AS RESULT2,"
							+ " IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2,"
							+ " IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3,"
							+ " IFNULL(TRRM2.CLASSIFY, '') AS CLASSIFY,"
							+ (hasCarColumns ? " IFNULL(TRRM2.CAREMPID, '') AS CAREMPID, IFNULL(TRRM2.CARDate, '') AS CARDATE," : "")
							+ " IFNULL(TRRM2.PDAID, '') AS PDAID"
							+ " FROM TRRepair"
							+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID"
							+ " WHERE TRRM2.IDDETAILS=?";
			sqlNoClassify =
					"SELECT IFNULL(TRRM2.IDDETAILS, '') AS IDDETAIL, IFNULL(TRREPAIR.ID, '') AS ID,"
							+ " IFNULL(TRREPAIR.ASSET, '') AS LABELCODE, IFNULL(TRRM2.DESCR, '') AS RDDESCR,"
							+ " IFNULL(TRRM2.DETAILS, '') AS DETAIL,"
							+ " IFNULL(TRRM2.QTY, '') AS QTY, IFNULL(TRRM2.RESULT, '') AS RESULT,"
							+ " IFNULL(TRRM2.RESULTLIST, '') AS RESULTLIST, IFNULL(TRRM2.ACTION, '') AS ACTION,"
							+ " IFNULL(TRRM2.New, '') AS NEWTRRM2, IFNULL(TRRM2.PART, '') AS PART,"
							+ " IFNULL(TRRM2.MINVAL, '') AS MINVAL, IFNULL(TRRM2.MAXVAL, '') AS MAXVAL,"
							+ " IFNULL(TRRM2.LINECOST, '') AS LINECOST, IFNULL(TRRM2.COST, '') AS COST,"
							+ " IFNULL(TRRM2.ESTQTY, '') AS ESTQTY, IFNULL(TRRM2.EMPID, '') AS EMPID,"
							+ " IFNULL(TRRM2.RESULTDATE, '') AS RESULTDATE,"
							+ " IFNULL(TRRM2.RESULTTIME, '') AS RESULTTIME, IFNULL(TRRM2.QTYISSUED, '') AS QTYISSUED,"
							+ " IFNULL(TRRM2.DATEISSUED, '') AS DATEISSUED, IFNULL(TRRM2.TIMEISSUED, '') AS TIMEISSUED,"
							+ " IFNULL(TRRM2.RDASSET, '') AS RDASSET,"
							+ " IFNULL(TRRM2.PART2, '') AS PART2, IFNULL(TRRM2.PART3, '') AS PART3, IFNULL(TRRM2.RESULT2, '') AS RESULT2,"
							+ " IFNULL(TRRM2.RESULT3, '') AS RESULT3, IFNULL(TRRM2.RESULTLIST2, '') AS RESULTLIST2,"
							+ " IFNULL(TRRM2.RESULTLIST3, '') AS RESULTLIST3,"
							+ (hasCarColumns ? " IFNULL(TRRM2.CAREMPID, '') AS CAREMPID, IFNULL(TRRM2.CARDate, '') AS CARDATE," : "")
							+ " IFNULL(TRRM2.PDAID, '') AS PDAID"
							+ " FROM TRRepair"
							+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID "
							+ " WHERE TRRM2.IDDETAILS=?";
		}

		// The same version check as buildValues and insertDetail decides whether CLASSIFY is
		// selected at all.
		final boolean insertClassify = TrsnStore.getInstance().isVersionAtLeast634();
		final String sql = !insertClassify ? sqlNoClassify : sqlClassify;

		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The query runs before the try block, so an exception thrown by rawQuery reaches the
		// caller instead of producing a false return.
		final Cursor mCursor = db.rawQuery(sql, new String[] {detId.trim()});
		try
		{
			// Load the details
			if (mCursor.moveToFirst())
			{
				detailId = mCursor.getString(mCursor.getColumnIndex("IDDETAIL"));
				repairId = mCursor.getString(mCursor.getColumnIndex("ID"));
				assetLabel = mCursor.getString(mCursor.getColumnIndex("LABELCODE"));
				description = mCursor.getString(mCursor.getColumnIndex("RDDESCR"));
				details = mCursor.getString(mCursor.getColumnIndex("DETAIL"));
				qty = mCursor.getString(mCursor.getColumnIndex("QTY"));
				// Only RESULT is trimmed on load; the IFNULL wrappers guarantee a non-null string
				// for every column read here.
				result = mCursor.getString(mCursor.getColumnIndex("RESULT")).trim();
				resultList = mCursor.getString(mCursor.getColumnIndex("RESULTLIST"));
				action = mCursor.getString(mCursor.getColumnIndex("ACTION"));
				part = mCursor.getString(mCursor.getColumnIndex("PART"));
				newFlag = mCursor.getString(mCursor.getColumnIndex("NEWTRRM2"));
				minVal = mCursor.getString(mCursor.getColumnIndex("MINVAL"));
				maxVal = mCursor.getString(mCursor.getColumnIndex("MAXVAL"));
				lineCost = mCursor.getString(mCursor.getColumnIndex("LINECOST"));
				cost = mCursor.getString(mCursor.getColumnIndex("COST"));
				estQty = mCursor.getString(mCursor.getColumnIndex("ESTQTY"));
				empId = mCursor.getString(mCursor.getColumnIndex("EMPID"));
				resultDate = mCursor.getString(mCursor.getColumnIndex("RESULTDATE"));
				resultTime = mCursor.getString(mCursor.getColumnIndex("RESULTTIME"));
				qtyIssued = mCursor.getString(mCursor.getColumnIndex("QTYISSUED"));
				dateIssued = mCursor.getString(mCursor.getColumnIndex("DATEISSUED"));
				timeIssued = mCursor.getString(mCursor.getColumnIndex("TIMEISSUED"));
				rdAsset = mCursor.getString(mCursor.getColumnIndex("RDASSET"));
				part2 = mCursor.getString(mCursor.getColumnIndex("PART2"));
				part3 = mCursor.getString(mCursor.getColumnIndex("PART3"));
				result2 = mCursor.getString(mCursor.getColumnIndex("RESULT2"));
				resultList2 = mCursor.getString(mCursor.getColumnIndex("RESULTLIST2"));
				result3 = mCursor.getString(mCursor.getColumnIndex("RESULT3"));
				resultList3 = mCursor.getString(mCursor.getColumnIndex("RESULTLIST3"));

				if (description.isEmpty())
				{
					descEmpty = true;
				}
				else
				{
					descEmpty = false;
				}

				// The optional columns are read only when both the flag and the cursor column are
				// present. When skipped, carEmpId, carDate, classify and pdaId keep whatever they
				// held before this call.
				if (hasCarColumns && (mCursor.getColumnIndex("CAREMPID") != -1))
				{
					carEmpId = mCursor.getString(mCursor.getColumnIndex("CAREMPID"));
				}

				if (hasCarColumns && (mCursor.getColumnIndex("CARDATE") != -1))
				{
					carDate = mCursor.getString(mCursor.getColumnIndex("CARDATE"));
				}

				if (insertClassify && (mCursor.getColumnIndex("CLASSIFY") != -1))
				{
					classify = mCursor.getString(mCursor.getColumnIndex("CLASSIFY"));
				}

				if (hasPdaId && (mCursor.getColumnIndex("PDAID") != -1))
				{
					pdaId = mCursor.getString(mCursor.getColumnIndex("PDAID"));
				}

				loadSuccess = true;
			}

		}
		catch (final SQLiteException e)
		{
			return false;
		}
		finally
		{
			// End Loading the details	
			if (!mCursor.isClosed())
			{
				mCursor.close();
			}

			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		return loadSuccess;

	}

	/**
	 * For example, "[A~1]\t" becomes "(A1)".
	 */
	private String sanitize(String str)
	{
		// Brackets become parentheses; ~, ` and tabs are dropped.
		return str.replace("[", "(").replace("]", ")").replace("~", "").replace("`", "").replace("\t", "");
	}

	/**
	 * Inserts a copy of the current detail under a new random IDDETAILS and copies its 'D' extra
	 * row from TRRM3. COST and QTY restart at "0" and NEW at "Y", while DETAILS, RESULT,
	 * RESULTDATE and RESULTTIME are not copied. It returns the new id on success, or "-1" when
	 * nothing was inserted or this object has no detailId.
	 */
	public String insertDetail(final boolean numbering)
	{
		// The id is generated, and checked against TRRM2, before hasDetailId is tested, so even a
		// call that writes nothing runs that lookup.
		final String newDetailId = RepairDetail.newDetailId();
		boolean success = false;
		final boolean ver634OrAbove = TrsnStore.getInstance().isVersionAtLeast634();

		if (hasDetailId())
		{
			final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			try
			{
				final ContentValues cv = new ContentValues();

				// With numbering, the description is replaced by the number that nextNumber
				// derives, for example "03. Brakes" becoming "04.". A result starting with "-1"
				// clears the description, and so does an empty result, since it is assigned as is.
				if (numbering)
				{
					String numberStr = nextNumber();
					if (!numberStr.trim().startsWith("-1"))
					{
						description = numberStr;
					}
					else
					{
						description = "";
					}
				}

				cv.put("IDDETAILS", newDetailId);
				cv.put("ID", repairId);
				cv.put("COST", "0");
				cv.put("QTY", "0");
				cv.put("PART", part);
				cv.put("ACTION", action);
				cv.put("DESCR", description);
				cv.put("NEW", "Y");
				cv.put("ESTQTY", estQty);
				cv.put("EMPID", empId);
				cv.put("RESULTLIST", resultList);
				cv.put("QTYISSUED", qtyIssued);
				cv.put("DATEISSUED", dateIssued);
				cv.put("TIMEISSUED", timeIssued);
				cv.put("RESULT2", result2);
				cv.put("RESULT3", result3);
				cv.put("RESULTLIST2", resultList2);
				cv.put("RESULTLIST3", resultList3);
				cv.put("PART2", part2);
				cv.put("PART3", part3);
				cv.put("MINVAL", minVal);
				cv.put("MAXVAL", maxVal);
				cv.put("RDASSET", rdAsset);
				cv.put("LINECOST", lineCost);

				if (ver634OrAbove)
				{
					cv.put("CLASSIFY", classify);
				}

				// The CAR columns are included only when they hold text, so an empty value leaves
				// the columns out of the insert instead of writing "".
				if (!carEmpId.equalsIgnoreCase(""))
				{
					cv.put("CAREMPID", carEmpId);
				}
				if (!carDate.equalsIgnoreCase(""))
				{
					cv.put("CARDate", carDate);
				}

				// The row is inserted from the ContentValues returned by
				// CommonHelper.sanitizeValues, not from cv itself.
				final ContentValues cvs = CommonHelper.sanitizeValues(cv);

				db.beginTransaction();
				final long lastId = db.insert(RepairDetail.tableName, null, cvs);
				db.setTransactionSuccessful();
				db.endTransaction();
				if (lastId >= 0)
				{
					success = true;
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (db.isOpen())
				{
					db.close();
				}
				dbHelper.close();
			}
			// The extra row is copied and the setting saved only after a successful insert.
			// copyExtraRow's result is not used, so a failed copy still returns the new id.
			if (success)
			{
				PDroidApp.saveSetting("W" + RepairDetail.tableName);
				copyExtraRow(detailId, newDetailId);
			}
		}

		return success ? newDetailId : "-1";
	}

	/**
	 * Check if this maintenance record has an attachment
	 * 
	 * @param detportalId
	 *            - Detail Maintenance Record ID.
	 * @param portalType
	 *            - Type of Attachment.
	 * @return true - has attachment / false - no attachment.
	 */
	public static boolean hasAttachment(final String detportalId, final String portalType)
	{
		// Relies on findAttachmentId returning "-1" when no attachment row matches.
		return !RepairDetail.findAttachmentId(detportalId, portalType).trim().equalsIgnoreCase("-1");
	}

	/**
	 * Returns true only when the alias label for the mode equals "y", ignoring case; a mode
	 * without a case returns false.
	 */
	public static boolean isDescriptionLimited(final LimitMode mode)
	{
		final PAliasList aLst = PDroidApp.getSessionManager();
		boolean limited = false;
		switch (mode)
		{
			case MULTI_LINE:
				limited = aLst.findByScreenAndField("4P", "LimitRDDesc").getLabel().compareToIgnoreCase("y") == 0;
				break;
			default:
				break;
		}
		return limited;
	}

	/**
	 * Writes the editable fields of the loaded detail back to its row, with EMPID overwritten by
	 * the current user. Text fields are trimmed and passed through sanitize, and the dates are
	 * written as they are. CLASSIFY and the CAR columns join the update only when the session's
	 * admin aliases enable them.
	 */
	public boolean updateDetail()
	{
		boolean isUpdated = false;
		final boolean ver634OrAbove = TrsnStore.getInstance().isVersionAtLeast634();
		final PAliasList aLst = PDroidApp.getSessionManager();

		boolean adminClassify = false;
		// CLASSIFY is written only when both the "3P" Classify alias is "y" and the version check
		// passes.
		adminClassify = aLst.findByScreenAndField("3P", "Classify").matchesLabel("y");

		boolean insertClassify = true;
		insertClassify = adminClassify && ver634OrAbove;

		final boolean adminAssignCar = aLst.findByScreenAndField("All", "AssignCAR").matchesLabel("y");
		final boolean adminCarDate1 = aLst.findByScreenAndField("3P", "CarDate1").matchesLabel("y");

		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			final ContentValues cv = new ContentValues();
			cv.put("EMPID", PDroidApp.getCurrentUserId());
			cv.put("RESULT", sanitize(result.trim()));
			cv.put("PART", sanitize(part.trim()));
			cv.put("DETAILS", sanitize(details.trim()));
			cv.put("QTY", sanitize(qty.trim()));
			cv.put("COST", sanitize(cost.trim()));
			cv.put("DESCR", sanitize(description.trim()));
			cv.put("RESULTDATE", resultDate);
			cv.put("RESULTTIME", resultTime);
			cv.put("NEW", newFlag.trim());

			if (insertClassify)
			{
				cv.put("CLASSIFY", classify);
			}

			// Unlike insertDetail, these CAR values are written even when empty, which overwrites
			// stored values with "". They are skipped only when hasCarColumns is false.
			if (adminAssignCar)
			{
				if (hasCarColumns)
				{
					cv.put("CAREMPID", carEmpId);
				}
				if (hasCarColumns)
				{
					cv.put("CARDate", carDate);
				}
			}

			if (adminCarDate1)
			{
				if (hasCarColumns)
				{
					cv.put("CARDate", carDate);
				}
			}

			// The setting is saved before the update runs.
			PDroidApp.saveSetting("W" + RepairDetail.tableName);
			db.beginTransaction();

			final int r = db.update(RepairDetail.tableName, cv, "IDDETAILS=?", new String[] {detailId});

			db.setTransactionSuccessful();
			db.endTransaction();
			// A zero row count still counts as updated, so true means only that no exception
			// occurred.
			if (r >= 0)
			{
				isUpdated = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return isUpdated;

	}

	/**
	 * Same as updateDetail except that DESCR is never written and each CAR value is written only
	 * when it is non-empty, so blank fields leave existing CAR data untouched.
	 */
	public boolean updateDetailNoDescr()
	{
		boolean isUpdated = false;
		final boolean ver634OrAbove = TrsnStore.getInstance().isVersionAtLeast634();
		final PAliasList aLst = PDroidApp.getSessionManager();

		boolean adminClassify = false;
		adminClassify = aLst.findByScreenAndField("3P", "Classify").matchesLabel("y");

		boolean insertClassify = true;
		insertClassify = adminClassify && ver634OrAbove;

		final boolean adminAssignCar = aLst.findByScreenAndField("All", "AssignCAR").matchesLabel("y");
		final boolean adminCarDate1 = aLst.findByScreenAndField("3P", "CarDate1").matchesLabel("y");

		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			final ContentValues cv = new ContentValues();
			cv.put("EMPID", PDroidApp.getCurrentUserId());
			cv.put("RESULT", sanitize(result.trim()));
			cv.put("PART", sanitize(part.trim()));
			cv.put("DETAILS", sanitize(details.trim()));
			cv.put("QTY", sanitize(qty.trim()));
			cv.put("COST", sanitize(cost.trim()));
			cv.put("RESULTDATE", resultDate);
			cv.put("RESULTTIME", resultTime);
			cv.put("NEW", newFlag.trim());

			if (insertClassify)
			{
				cv.put("CLASSIFY", classify);
			}

			if (adminAssignCar)
			{
				if (!carEmpId.equalsIgnoreCase("") && hasCarColumns)
				{
					cv.put("CAREMPID", carEmpId);
				}

				if (!carDate.equalsIgnoreCase("") && hasCarColumns)
				{
					cv.put("CARDate", carDate);
				}
			}

			if (adminCarDate1 && !carDate.equalsIgnoreCase("") && hasCarColumns)
			{
				cv.put("CARDate", carDate);
			}

			PDroidApp.saveSetting("W" + RepairDetail.tableName);
			db.beginTransaction();

			final int r = db.update(RepairDetail.tableName, cv, "IDDETAILS=?", new String[] {detailId});

			db.setTransactionSuccessful();
			db.endTransaction();
			if (r >= 0)
			{
				isUpdated = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return isUpdated;

	}

	/**
	 * Writes the primary and second result and part columns with the other editable fields. It
	 * does not check admin aliases or write CLASSIFY or CAR columns.
	 */
	public boolean updateSecondary()
	{
		boolean isUpdated = false;
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			final ContentValues cv = new ContentValues();
			cv.put("EMPID", PDroidApp.getCurrentUserId());
			cv.put("RESULT", sanitize(result.trim()));
			cv.put("RESULT2", sanitize(result2.trim()));
			cv.put("PART", sanitize(part.trim()));
			cv.put("PART2", sanitize(part2.trim()));
			cv.put("DETAILS", sanitize(details.trim()));
			cv.put("QTY", sanitize(qty.trim()));
			cv.put("COST", sanitize(cost.trim()));
			cv.put("DESCR", sanitize(description.trim()));
			cv.put("RESULTDATE", resultDate);
			cv.put("RESULTTIME", resultTime);
			cv.put("NEW", newFlag.trim());

			PDroidApp.saveSetting("W" + RepairDetail.tableName);
			db.beginTransaction();
			final int r = db.update(RepairDetail.tableName, cv, "IDDETAILS=?", new String[] {detailId});
			db.setTransactionSuccessful();
			db.endTransaction();
			if (r >= 0)
			{
				isUpdated = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return isUpdated;
	}

	/**
	 * Updates only the second and third result and part columns and NEW. result3 and part3 are
	 * trimmed here, so they must have been set by loadDetail or a setter, because resetFields
	 * leaves them null.
	 */
	public boolean updateResults23()
	{
		boolean isUpdated = false;
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			final ContentValues cv = new ContentValues();
			cv.put("RESULT2", sanitize(result2.trim()));
			cv.put("RESULT3", sanitize(result3.trim()));
			cv.put("PART2", sanitize(part2.trim()));
			cv.put("PART3", sanitize(part3.trim()));
			cv.put("NEW", newFlag.trim());

			PDroidApp.saveSetting("W" + RepairDetail.tableName);
			db.beginTransaction();
			final int r = db.update(RepairDetail.tableName, cv, "IDDETAILS=?", new String[] {detailId});
			db.setTransactionSuccessful();
			db.endTransaction();
			if (r >= 0)
			{
				isUpdated = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return isUpdated;
	}

	/**
	 * Returns the id and DESCR of the detail that sorts last by description for the repair, or
	 * null when the repair has no details or the query fails.
	 */
	public static String[] findLastDetail(final String repairId)
	{
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String sql = "SELECT TRRM2.IDDETAILS AS _id, IFNULL(TRRM2.DESCR, '') AS DESCR FROM TRRM2"
				+ " INNER JOIN TRRepair ON TRRM2.ID=TRRepair.ID"
				+ " WHERE LOWER(TRRepair.ID)=?" +
				" ORDER BY TRRM2.DESCR";
		final String whereArgs[] =
		{repairId.trim().toLowerCase()};
		Cursor mCursor = null;
		String[] detideattechno = null;
		try
		{
			mCursor = db.rawQuery(sql, whereArgs);
			// Ordering is ascending, so moveToLast picks the greatest DESCR, and ties fall to
			// whatever order SQLite returns.
			if (mCursor.moveToLast())
			{
				detideattechno = new String[2];
				detideattechno[0] = mCursor.getString(mCursor.getColumnIndex("_id"));
				detideattechno[1] = mCursor.getString(mCursor.getColumnIndex("DESCR"));
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}
		return detideattechno;
	}

	/**
	 * Copies the first TRRM3 row of kind 'D' linked to detIdFrom into a new row linked to detIdTo.
	 * It returns true only when the insert reported failure, and false when it succeeded, when
	 * there was no source row, or when an exception was caught.
	 */
	private boolean copyExtraRow(final String detIdFrom, final String detIdTo)
	{
		final String sql = "SELECT DATA1, DATA2, DATA3, DATA4, "
				+ "DATA5, DATA6, DATA7, DATA8, DATA9, DATA10 "
				+ "FROM TRRM3 "
				+ "WHERE WHICHTABLE='D' "
				+ "AND LOWER(IDLINK) = ?";
		final String whereArgs[] =
		{detIdFrom.trim().toLowerCase()};

		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean isErrored = false;
		Cursor mCursor = null;
		try
		{
			mCursor = db.rawQuery(sql, whereArgs);
			// When the source detail has no extra row, nothing is inserted and the setting is
			// still saved, because isErrored stays false.
			if (mCursor.moveToFirst())
			{
				final ContentValues cv = new ContentValues();
				cv.put("DATA1", mCursor.getString(mCursor.getColumnIndex("DATA1")));
				cv.put("DATA2", mCursor.getString(mCursor.getColumnIndex("DATA2")));
				cv.put("DATA3", mCursor.getString(mCursor.getColumnIndex("DATA3")));
				cv.put("DATA4", mCursor.getString(mCursor.getColumnIndex("DATA4")));
				cv.put("DATA5", mCursor.getString(mCursor.getColumnIndex("DATA5")));
				cv.put("DATA6", mCursor.getString(mCursor.getColumnIndex("DATA6")));
				cv.put("DATA7", mCursor.getString(mCursor.getColumnIndex("DATA7")));
				cv.put("DATA8", mCursor.getString(mCursor.getColumnIndex("DATA8")));
				cv.put("DATA9", mCursor.getString(mCursor.getColumnIndex("DATA9")));
				cv.put("DATA10", mCursor.getString(mCursor.getColumnIndex("DATA10")));

				cv.put("WHICHTABLE", "D");
				cv.put("IDLINK", detIdTo);

				final ContentValues cvs = CommonHelper.sanitizeValues(cv);

				// NEW is added after sanitizeValues has produced cvs, so it is not part of what
				// that helper processes.
				cvs.put("NEW", "Y");
				final String tableName = "TRRM3";
				db.beginTransaction();
				final long lastInsertId = db.insert(tableName, null, cvs);
				db.setTransactionSuccessful();
				db.endTransaction();
				if (lastInsertId < 0)
				{
					isErrored = true;
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		if (!isErrored)
		{
			PDroidApp.saveSetting("W" + "TRRM3");
		}
		return isErrored;
	}

	/**
	 * Returns the RecID of an attachment whose type matches portalType, ignoring case. The
	 * attachment must belong to the template line of this detail's repair whose description equals
	 * the detail's DESCR, ignoring case. The result is "-1" when nothing matches or the query
	 * throws.
	 */
	public static String findAttachmentId(final String detportalId, final String portalType)
	{
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The chain runs from repair to template (TemplateID to IDWOT), from template to its
		// lines, and from line IDDETAILS to the attachment RecID. Only lines whose DESCR matches
		// the repair detail's DESCR survive.
		final String sql = "SELECT (TRAttach2.RecID) AS ID"
				+ " FROM (((TRRepair"
				+ " INNER JOIN TRWOT ON TRRepair.TemplateID = TRWOT.IDWOT)"
				+ " INNER JOIN TRWOTD ON TRWOT.IDWOT = TRWOTD.ID)"
				+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID)"
				+ " INNER JOIN TRAttach2 ON TRWOTD.IDDETAILS = TRAttach2.RecID"
				+ " WHERE (LOWER(TRRM2.IDDETAILS)=?)"
				+ " AND (LOWER(TRWOTD.DESCR)=LOWER(TRRM2.DESCR))"
				+ " AND (LOWER(TRAttach2.Type)=?) ";
		final String whereArgs[] =
		{detportalId, portalType.trim().toLowerCase()};

		Cursor mCursor = null;
		String portalRecId = "-1";
		try
		{
			mCursor = db.rawQuery(sql, whereArgs);
			// Get first record.
			if (mCursor.moveToFirst())
			{
				portalRecId = mCursor.getString(mCursor.getColumnIndex("ID"));
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		return portalRecId;

	}

	/**
	 * Kind "D" in TRRM3 is the same kind that copyExtraRow duplicates when insertDetail copies a
	 * detail.
	 */
	public String getDescriptionExtra()
	{
		return loadExtraRows("D");
	}

	public String getTextExtra()
	{
		return loadExtraRows("T");
	}

	public String getAction()
	{
		return action;
	}

	public String getCarDate()
	{
		return carDate;
	}

	public String getCarEmpId()
	{
		return carEmpId;
	}

	public String getCost()
	{
		return cost;
	}

	public String getDateIssued()
	{
		return dateIssued;
	}

	public String getDescription()
	{
		return description;
	}

	public String getDetails()
	{
		return details;
	}

	public String getEmpId()
	{
		return empId;
	}

	public String getEstQty()
	{
		return estQty;
	}

	public String getDetailId()
	{
		return detailId;
	}

	public void setAction(final String action)
	{
		this.action = action;
	}

	public void setCarDate(final String carDate)
	{
		this.carDate = carDate;
	}

	public void setCarEmpId(final String carEmpId)
	{
		this.carEmpId = carEmpId;
	}

	public void setCost(final String cost)
	{
		this.cost = cost;
	}

	public void setDateIssued(final String dateIssued)
	{
		this.dateIssued = dateIssued;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public void setDetails(final String details)
	{
		this.details = details;
	}

	public void setEmpId(final String empId)
	{
		this.empId = empId;
	}

	public void setEstQty(final String estQty)
	{
		this.estQty = estQty;
	}

	public void setDetailId(final String detailId)
	{
		this.detailId = detailId;
	}

	/**
	 * Returns the ten DATA columns of the TRRM3 row with this kind and this object's detailId,
	 * joined into one string. Kind and id are matched ignoring case, and the result is "" when no
	 * row exists or the query throws.
	 */
	private String loadExtraRows(final String whichTable)
	{
		String data = "";
		// Each column is wrapped in IFNULL so that a single null part does not make the whole
		// concatenation null. The parts are joined with nothing between them.
		final String sql = "SELECT (IFNULL(TRRM3.DATA1, '')" +
				" ||''|| IFNULL(TRRM3.DATA2, '')" +
				" ||''|| IFNULL(TRRM3.DATA3, '')" +
				" ||''|| IFNULL(TRRM3.DATA4, '')" +
				" ||''|| IFNULL(TRRM3.DATA5, '')" +
				" ||''|| IFNULL(TRRM3.DATA6, '')" +
				" ||''|| IFNULL(TRRM3.DATA7, '')" +
				" ||''|| IFNULL(TRRM3.DATA8, '')" +
				" ||''|| IFNULL(TRRM3.DATA9, '')" +
				" ||''|| IFNULL(TRRM3.DATA10, '')" +
				") AS DATA FROM TRRM3" +
				" WHERE LOWER(TRRM3.WHICHTABLE)=? AND LOWER(TRRM3.IDLINK)=?";
		// Only the first matching row is read, so any further TRRM3 rows of the same kind for this
		// detail are ignored.
		final String whereArgs[] =
		{whichTable.trim().toLowerCase(), detailId.trim().toLowerCase()};
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor mCursor = null;
		try
		{
			mCursor = db.rawQuery(sql, whereArgs);
			if (mCursor.moveToFirst())
			{
				data = mCursor.getString(mCursor.getColumnIndex("DATA"));
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		return data;
	}

	/**
	 * Builds a decimal string of length digits with a non-zero first digit, then appends startWith
	 * after it. With length 9 the number lies between 100000000 and 999999999, and the Long round
	 * trip leaves it unchanged because there is no leading zero to strip.
	 */
	private static String randomNumber(final int length, final String startWith)
	{
		final Random r = new Random();
		final char[] randomnumber = new char[length];
		// 49 plus a value from 0 to 8 gives a character from '1' to '9'; the later digits use 48
		// plus 0 to 9, giving '0' to '9'.
		randomnumber[0] = (char) (49 + r.nextInt(9));
		for (int i = 1; i < length; i++)
		{
			randomnumber[i] = (char) (48 + r.nextInt(10));
		}
		return Long.toString(Long.parseLong(new String(randomnumber))) + startWith;
	}

	/**
	 * Draws 9-digit ids until detailExists finds no TRRM2 row with that id. The loop has no
	 * attempt limit, and each try opens a database connection.
	 */
	private static String newDetailId()
	{
		final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		final Date dt = new Date();
		while (true)
		{
			final String newDetailId = RepairDetail.randomNumber(9, "");
			if (!RepairDetail.detailExists(newDetailId))
			{
				return newDetailId;
			}
		}
	}

	/**
	 * Compares lowercase ids, so for the numeric ids from newDetailId this is a plain equality
	 * test; query errors are caught and read as not existing.
	 */
	private static boolean detailExists(final String detailId)
	{
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String sql = "SELECT TRRM2.IDDETAILS FROM TRRM2 WHERE LOWER(TRRM2.IDDETAILS) = ?";
		final String whereArgs[] =
		{detailId.trim().toLowerCase()};

		Cursor mCursor = null;
		boolean doesExist = false;
		try
		{
			mCursor = db.rawQuery(sql, whereArgs);
			if (mCursor.moveToFirst())
			{
				doesExist = true;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		return doesExist;
	}

	/**
	 * Returns the ACTION of the given detail, "" when the column is null or no detail matches, and
	 * "" after a caught query error.
	 */
	public static String findAction(final String repairDetailId)
	{
		String action = "";
		final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String sql = "SELECT IFNULL(TRRM2.ACTION, '') AS ACTION"
				+ " FROM TRRepair"
				+ " INNER JOIN TRRM2 ON TRRepair.ID = TRRM2.ID"
				+ " WHERE TRRM2.IDDETAILS=?";
		final String whereArgs[] =
		{repairDetailId.trim()};

		Cursor mCursor = null;
		try
		{
			mCursor = db.rawQuery(sql, whereArgs);
			if (mCursor.moveToFirst())
			{
				action = mCursor.getString(mCursor.getColumnIndex("ACTION"));
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (mCursor != null)
			{
				mCursor.close();
			}
			if (db.isOpen())
			{
				db.close();
			}
			dbHelper.close();
		}

		return action;
	}

	/**
	 * Imports every work-order line loaded from the from argument into repair id. Each line gets a
	 * new detail id, and its DESCR is prefixed with the first word of prefixText. After each
	 * successful insert, TrrmRecord.copyToDeleted runs with the source and new detail ids. The
	 * return value is the negation of the last copyToDeleted result, so an empty list or a batch
	 * with no successful insert returns false.
	 */
	public static boolean importItemsFirst(final String id, final String from, final String partRdAsset, @Nullable final String prefixText)
	{
		boolean success = false;
		String prefix = "";
		boolean copied = true;
		final List<WorkOrderDetail> list = WorkOrderDetailLoader.loadDetails(from);

		for (final WorkOrderDetail wod : list)
		{
			final String detailsId = newDetailId();
			final ContentValues cv = buildValues(id, detailsId, partRdAsset, wod);
			if (prefixText != null)
			{
				// A null prefixText leaves the prefix empty, so the line's own description is
				// stored unchanged.
				prefix = firstWord(prefixText);
			}
			// The prefix and description are joined with no space; prefixText "A12 Front axle" and
			// description "Wheel" give "A12Wheel".
			cv.put("DESCR", prefix + wod.getDescr());
			Log.e("TRWOD", "" + wod.getResultList2());

			final boolean inserted = RepairDetail.insertRow(CommonHelper.sanitizeValues(cv)) > 0;

			if (inserted)
			{
				copied = TrrmRecord.copyToDeleted(wod.getDetailsId(), detailsId);
				success = true;
			}

		}

		if (success)
		{
			PDroidApp.saveSetting("W" + RepairDetail.tableName);
		}

		return !copied;
	}

	/**
	 * Imports every work-order line loaded from the from argument into repair id. It returns the
	 * id generated for the first line once any insert has succeeded, or "-1" when the list is
	 * empty or every insert failed.
	 */
	public static String importItems(final String id, final String from, final String partRdAsset, final boolean useRepairDescription)
	{
		boolean success = false;
		final List<WorkOrderDetail> list = WorkOrderDetailLoader.loadDetails(from);

		String resultId = "-1";
		String firstDetailId = "-1";
		int count = 0;
		for (final WorkOrderDetail wod : list)
		{
			final String newDetailId = newDetailId();
			if (count == 0)
			{
				// The first generated id is remembered even if its own insert later fails, so the
				// returned id may not exist when only later lines were inserted.
				firstDetailId = newDetailId;
			}
			count++;

			final ContentValues cv = buildValues(id, newDetailId, partRdAsset, wod);
			if (useRepairDescription)
			{
				// With useRepairDescription, every imported line takes the repair's description,
				// and a RepairRecord is constructed for each line.
				cv.put("DESCR", new RepairRecord(id).getDescr());
			}
			else
			{
				cv.put("DESCR", wod.getDescr());
			}

			final boolean inserted = RepairDetail.insertRow(CommonHelper.sanitizeValues(cv)) > 0;

			if (inserted)
			{
				TrrmRecord.copyToDeleted(wod.getDetailsId(), newDetailId);
				success = true;
			}
		}

		if (success)
		{
			PDroidApp.saveSetting("W" + RepairDetail.tableName);
			resultId = firstDetailId;
		}

		return resultId;
	}

	/**
	 * Returns text up to its first space, for example "Front axle" gives "Front". Text without a
	 * space comes back whole, and a leading space gives "".
	 */
	private static String firstWord(final String text)
	{
		String word = text;
		if (text.contains(" "))
		{
			word = text.substring(0, text.indexOf(" "));
		}
		return word;
	}

	/**
	 * Derives the next line number from this detail's description. It takes the digits before the
	 * first '.', or the whole label when it has at most 3 characters, or the text before the first
	 * space. That number plus one becomes a two-digit-or-more prefix ending in '.'. It returns
	 * "-1" without a detailId and "" when the number cannot be parsed.
	 */
	private String nextNumber()
	{
		boolean error = false;
		String finalStr = "";
		String replaced = "";
		if (hasDetailId())
		{
			try
			{
				final String label = getDescription();
				int labelNumber = 0;

				// Examples: "03. Brakes" parses "03" as 3, "7" parses as 7, and "12 Check" parses
				// "12". A label longer than 3 characters with neither '.' nor a space makes
				// indexOf return -1, substring throws, and the method returns "".
				if (label.contains("."))
				{
					labelNumber = Integer.parseInt(label.substring(0, label.indexOf('.')));
				}
				else if (label.length() <= 3)
				{
					labelNumber = Integer.parseInt(label.substring(0, label.length()));
				}
				else
				{
					labelNumber = Integer.parseInt(label.substring(0, label.indexOf(' ')));
				}

				final int labelNextNumber = labelNumber + 1;

				try
				{
					final String labelSearch = Integer.toString(labelNumber);
					final String prefix;

					if (labelNextNumber < 10)
					{
						prefix = "0" + Integer.toString(labelNextNumber) + ".";
					}
					else
					{
						prefix = Integer.toString(labelNextNumber) + ".";
					}

					// The first occurrence of the old number, with an optional leading zero and
					// trailing dot, is swapped for the new prefix. "03. Brakes" with prefix "04."
					// becomes "04. Brakes", and "7" with prefix "08." becomes "08.".
					replaced = label.replaceFirst("[0]?" + labelSearch + "\\.?", prefix);

					// Only the new number is returned: "04. Brakes" cut to the prefix length of 3
					// gives "04.", and "12 Check" gives "13.".
					return replaced.substring(0, prefix.length());
				}
				catch (final Exception e)
				{
					// Fall back to the replaced text when it cannot be cut to the new number
				}
			}
			catch (final Exception e)
			{
				error = true;
			}

			// This point is reached only when the inner cut threw, and then the full replaced text
			// is returned instead of just the number.
			if (!error)
			{
				finalStr = replaced;
			}
		}
		else
		{
			finalStr = "-1";
		}

		return finalStr;
	}

	/**
	 * Fetches the CLASSIFY and RESULT pairs for a repair's details whose RESULT matches a TRRESULT
	 * row flagged FAILEDIND 1 and whose CLASSIFY is not blank. The call waits on the query task's
	 * result and returns its table, or null when anything throws. mc is also set as the task's
	 * listener.
	 */
	public static String[][] loadClassifications(final String repairId, final ModelCallback mc)
	{
		String[][] table = null;

		final AssetQueryTask aqt = new AssetQueryTask();
		aqt.setSelectionArgs(new String[] {repairId});
		aqt.setColumnPair("CLASSIFY", "RESULT");
		aqt.setQueryType(AssetQueryTask.QueryType.DOUBLE_STR_ARRAY);
		aqt.setListener(mc);

		// The trailing semicolon is part of the statement text; the single placeholder is bound to
		// repairId exactly as passed, without trimming or lowercasing.
		final String sql = "SELECT TRRM2.CLASSIFY AS CLASSIFY, TRRM2.RESULT AS RESULT"
				+ " FROM TRRM2"
				+ " INNER JOIN TRRESULT ON TRRM2.RESULT = TRRESULT.RESULTLIST"
				+ " WHERE TRRESULT.FAILEDIND = 1 and CLASSIFY IS NOT NULL AND LENGTH(TRIM(CLASSIFY)) > 0 AND TRRM2.ID = ?;";

		try
		{
			final ReportData data = aqt.execute(
					sql)
					.get();
			table = data.getTable();
		}
		catch (final Exception e)
		{
			// Log.e is given e.getMessage() directly, and that value can be null for some
			// exceptions.
			Log.e("LoadQA", e.getMessage());
			table = null;
		}

		return table;
	}

	public String getClassify()
	{
		return classify;
	}

	public void setClassify(final String classify)
	{
		this.classify = classify;
	}

	public void setPdaId(final String pdaId)
	{
		this.pdaId = pdaId;
	}

	public String getPdaId()
	{
		return pdaId;
	}

}
