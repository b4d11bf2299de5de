/*
 * Models one MASSET asset row and gathers the asset queries the app runs against the local SQLite
 * store. Static search methods build SELECT text from a search field, a typed key and an optional
 * age filter, then hand the text and its bound arguments to an AssetQueryTask whose listener
 * receives the rows. The other static helpers each open a DatabaseHelper, run one read or update,
 * and close cursor, database and helper in finally. Instance methods work on the fields that
 * clearFields resets and loadAsset fills from a row, write them back through saveAsset,
 * updateAsset or the single-column updaters, or insert new rows with a fresh generated code. The
 * insert paths write CHANGED "2", and the field updaters write "1" only when the loaded flag is
 * not "2".
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bratenix.init.PDroidApp;

import app.asset.column.InfoField;
import app.asset.column.WorkStatus;
import app.auth.GpsTracker;
import app.db.option.ModelCallback;
import app.inspection.DatabaseHelper;
import app.navigation.StringUtils;
import app.sync2.AssetQueryTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Represents a row in the asset table, together with the static queries
 * that read assets from the MAsset table.
 */
public class AssetRecord {
   private String toolNumber;
   private String subcategoryId;
   private String categoryId;
   private String subcategory;
   private String category;
   private String description;
   private String make;
   private String model;
   private String serial;
   private String currentValue;
   private String comments;
   private String workerName;
   private String jobName;
   private String officeName;
   private String floor;
   private String locationName;
   private String status;
   /**
    * Holds the SELECTED column read by loadAsset or set by setSelected; the static setSelected,
    * getSelectedAsset and clearSelection work on the column directly and never read this field.
    */
   private String selected;
   /**
    * Read only by prefixedAssetId; it is a separate field from asset, which loadAsset fills and
    * getAssetId returns.
    */
   private String assetId;
   private String latitude;
   private String longitude;
   private String buyDate;
   private String depreciationLife;
   private String workerId;
   private String jobId;
   private String officeLabel;
   private String floorId;
   private String locationId;
   private String statusId;
   private String toolId;
   private String purchasePrice;
   private String salvageValue;
   private String warrantyExpiry;
   private String depreciationMethod;
   private String orderNumber;
   private String labelNumber;
   private String oldBarcode;
   private String rentalRate;
   private String dailyRent;
   private String weeklyCost;
   private String totalRent;
   private String rentDate;
   private String rentNote;
   private String repairDescription;
   private String repairDate;
   private String issuedDate;
   private String dueBack;
   private String unitType;
   private String province;
   private String owner;
   private String projectManager;
   private String account;
   /**
    * Holds the row's CHANGED flag rather than a code: loadAsset reads CHANGED into it, getChanged
    * and setChanged expose it, and every field updater compares it with "2" before adding CHANGED
    * "1" to its write.
    */
   private String assetCode;
   /**
    * Written as ASSETNAME by insertAsset and updateAsset; when it is blank after trimming, the
    * trimmed tool number is written in its place.
    */
   private String assetName = "";
   private String building = "";
   private String area = "";
   private String room = "";
   private String remark = "";
   private String authorizedBy = "";
   private String checker = "";
   private String constructionNote = "";

	/**
	 * Asset ID of the loaded row; the updaters bind it as the ASSET=? key, hasAsset tests it for
	 * text, and getEndOfLifeDate uses it for its lookup.
	 */
	private String asset;
	private String office;
	private String name;
	private String job;
	private String tool;
	private String descr;
	private String toolNum;
	/**
	 * clearFields sets this to "1", so a record built without loading writes PERBATCH "1" when
	 * inserted.
	 */
	private String perBatch;
	private String audit;
	private String assetLink;
	private String newLabel;
	private String dateStart;
	/**
	 * Set at the end of loadAsset to the worker's calculated name through getLabel, and returned
	 * by getWorkerName.
	 */
	private String assetRemark;
	/**
	 * Filled from TRTOOL.CATID through the tool join in loadAsset, so it is "" when the asset's
	 * tool has no TRTOOL row.
	 */
	private String assetCategory;

	private String assetDescription;
	private String state;
	private String fed;
	private String referenceNumber;
	private String offRentalNumber;
	private String offRentalDate;
	private String repairNumber;
	private String issueDate;
	private String dateDueBack;
	private String dateReturned;
	private String poNum;
	private String purchaseReq;
	private String assetFloor;
	private String length;
	private String width;
	private String height;
	private String weight;
	private String warrantyExpiryDate;
	private String effRentDate;
	/**
	 * Depreciation life as text; loadAsset reads it with an empty-string default, while
	 * getEndOfLifeDate re-reads DEPRLIFE from the row instead of using this field.
	 */
	private String deprLife;

    private String additionalInfo;
    /**
     * Not reset by clearFields, so it stays null until loadAsset reads it under the version test
     * or setWarrantyDescrAlt sets it; an insert made while it is null writes NULL to
     * WARRANTYDESCR.
     */
    private String warrantyDescr;
    /**
     * List-row display values: setSubCat, setOfficeName, setWorker and setStatus fill these, and
     * getSubCat, getOfficeName, getWorker and getStatus return them; loadAsset and clearFields
     * leave them alone.
     */
    private String subCat = "";
    private String emptySlotC = "";
    private String worker = "";
    private String emptySlotE = "";
    private String listOfficeName = "";
    private String draftDescr = "";
    private String emptySlotH = "";
    private String listStatus = "";

    //Asset Variables.
    //Asset Details.
    private String buyDateF;
    private String alat;
    private String along;

    //Asset field values.
    private String changed;
    private String draftAssetId;

    //Values that start out as empty strings.
    private String pendingTool = "", originalName = "", pendingOffice = "", pendingAssetName = "", changeStatus = "", pendingToolNum = "", pendingComments = "";

    private String assetRef;

   /**
    * Both constructors run clearFields first, so every field it lists starts as "" and perBatch as
    * "1", and getters for those fields return text rather than null before any load; fields it
    * does not list keep their declared values.
    */
   public AssetRecord() {
      clearFields();
   }

    /**
     * Creates an instance of the asset record data model using a valid asset ID.
     * @param asset A string value representing a valid asset ID in the database.
     */
    public AssetRecord(String asset){
        //Reset all local instance variables.
        clearFields();
        //Load the asset with the specified ID.
        loadAsset(asset);
    }
   
   /**
    * Builds the first entry of a dropdown list. "make" and "model", in any case, take configured
    * text from CommonHelper.getSettingOrDefault with "Select Make" or "Select Model" as fallback;
    * any other name gives "Select a " plus the lowercased name, so "SERIAL" yields "Select a
    * serial".
    */
   private String selectPrompt(String searchBy) {
	      String searchFilter = "Select a " + searchBy.toLowerCase();
	      
	      if (searchBy.toLowerCase().equals("model")) {
	    	  searchFilter = CommonHelper.getSettingOrDefault("00619", "Select Model");
	      } else if (searchBy.toLowerCase().equals("make")) {
	    	  searchFilter = CommonHelper.getSettingOrDefault("00394", "Select Make");
	      }
	      
	      return searchFilter;
	}

   /**
    * Hands the code "S" and the assetId field to ReferenceFormatter.format and returns its result;
    * assetId here is not the asset field that loadAsset fills.
    */
   private String prefixedAssetId() {
      return new ReferenceFormatter().format("S", assetId);
   }
   
   /**
    * Looks up TOOLNUM for one asset ID, trimming and lowercasing the argument and comparing it
    * with LOWER(ASSET), so " a12 " finds the row "A12". Returns "" when no row matches or the tool
    * number is null. A null assetId throws inside the try, and the finally block still closes
    * cursor, database and helper.
    */
   public static String getToolNumber(String assetId) {
		String toolNumber;
		SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			final String SQL_SELECT = "SELECT IFNULL(MASSET.TOOLNUM, '') AS TOOLNUMBER FROM MASSET WHERE LOWER(MASSET.ASSET)=?";
			c = db.rawQuery(SQL_SELECT, new String[]{ assetId.trim().toLowerCase() });
			
			toolNumber = c.moveToFirst() ? c.getString(c.getColumnIndex("TOOLNUMBER")) : "";
		} finally {
			if(c != null) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			dbHelper.close();
		}
		
		return toolNumber;
   }
   
   /**
    * Lists assets through an AssetQueryTask, filtering one field with a contains match (LIKE '%'
    * || ? || '%') or, for a blank query, returning every asset ordered by that field. The typed
    * query is bound as an argument, never spliced into the SQL text. Fields without a case keep
    * the worker-name clause assigned before the switch.
    */
   public static void queryAssets(InfoField field, String query, ModelCallback callback) {
      // isBlank trims, so a query of only spaces counts as blank and lists everything; a null
      // query throws.
      boolean blankQuery = isBlank(query);
      // Searching by worker is the default
      String sql = " WHERE TRWORKER.CalcName LIKE '%' || ? || '%'  ORDER BY TRWORKER.CalcName";

	  // Each case replaces the whole WHERE and ORDER BY tail. OFFICE and FLOOR also order by the
	  // enclosing location or floor, so offices sort within their location and floor rather than
	  // alphabetically across the whole list.
	  switch (field) {
	  	 case TOOLNUMBER:
	  		 if (blankQuery)
	  			sql = " ORDER BY MASSET.TOOLNUM";
	  		 else 
	  			sql = " WHERE MASSET.TOOLNUM LIKE '%' || ? || '%' ORDER BY MASSET.TOOLNUM";
	  		 break;
	  	// SUBCATEGORY searches TRTool.SUBTOOL through the tool join; assets without a tool row
	  	// have NULL there, and LIKE on NULL is not true, so they drop out of a non-blank search.
	  	case SUBCATEGORY:
	  		if (blankQuery)
	  			sql = " ORDER BY TRTool.SUBTOOL";
		  	else
		  		sql = " WHERE TRTool.SUBTOOL LIKE '%' || ? || '%' ORDER BY TRTool.SUBTOOL";
		  	break;
	  	case DESCRIPTION:
	  		if (blankQuery)
	  			sql = " ORDER BY MASSET.DESCR";
	  		else
	  			sql = " WHERE MASSET.DESCR LIKE '%' || ? || '%'  ORDER BY MASSET.DESCR";
	  		break;
	  	case OFFICE:
	  		if (blankQuery)
	  			sql = " ORDER BY TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
	  		else 
	  			sql = " WHERE TROFFICE.NAME LIKE '%' || ? || '%' ORDER BY TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
	  		break;
	  	case LOCATION:
	  		if (blankQuery)
	  			sql = " ORDER BY TRLOCATI.NAME";
	  		else 
	  			sql = " WHERE TRLOCATI.NAME LIKE '%' || ? || '%' ORDER BY TRLOCATI.NAME";
	  		break;
	  	case FLOOR:
	  		if (blankQuery)
	  			sql = " ORDER BY TRFLOOR.FLOOR, TROFFICE.NAME";
	  		else 
	  			sql = " WHERE TRFLOOR.FLOOR LIKE '%' || ? || '%' ORDER BY TRFLOOR.FLOOR, TROFFICE.NAME";
	  		break;
		case SERIAL:
			if (blankQuery)
				sql = "  ORDER BY MASSET.SERIAL";
			else
				sql = " WHERE MASSET.SERIAL LIKE '%' || ? || '%'  ORDER BY MASSET.SERIAL";
			break;
		case MAKE:
			if (blankQuery)
				sql = " ORDER BY MASSET.MAKE";
			else
				sql = " WHERE MASSET.MAKE LIKE '%' || ? || '%'  ORDER BY MASSET.MAKE";
			break;
		case MODEL:
			if (blankQuery)
				sql = " ORDER BY MASSET.MODEL";
			else
				sql = " WHERE MASSET.MODEL LIKE '%' || ? || '%'  ORDER BY MASSET.MODEL";
			break;
	  	case COMMENTS:
	  		if (blankQuery)
	  			sql = " ORDER BY MASSET.COMMENTS";
	  		else 
	  			sql = " WHERE MASSET.COMMENTS LIKE '%' || ? || '%'  ORDER BY MASSET.COMMENTS";
	  		break;
		// JOB matches TRJOB.JOB, the column MASSET.JOB joins on; queryAssetsFiltered searches
		// TRJOB.JOBNAME instead.
		case JOB:
			if (blankQuery)
				sql = " ORDER BY TRJOB.JOB";
			else
				sql = " WHERE TRJOB.JOB LIKE '%' || ? || '%'  ORDER BY TRJOB.JOB";
			break;
		// A non-blank worker query keeps the default tail assigned above, which already filters
		// and orders by TRWORKER.CalcName.
		case WORKER:
			if (blankQuery) {
				sql = " ORDER BY TRWORKER.CalcName";
			}
			break;
		// STATUS matches MASSETST.MSTATUS, joined through MASSET.AUDIT, so assets with no status
		// row never match a non-blank status query.
		case STATUS:
			if (blankQuery)
				sql = " ORDER BY MASSETST.MSTATUS";
			else
				sql = " WHERE MASSETST.MSTATUS LIKE '%' || ? || '%'  ORDER BY MASSETST.MSTATUS";
			break;
		default:
			break;
		}

      // Every LEFT OUTER JOIN keeps assets that lack a job, tool, worker, office, floor, status or
      // location, and IFNULL turns each missing value into "" (or a fixed fallback for DEPRLIFE
      // and BUYDATEF), so the listener does not meet NULL in these columns. COLLATE NOCASE is
      // appended after the tail, so it binds to the last ORDER BY term only.
      String statement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID "
            + sql + " COLLATE NOCASE";
      
      // The task is set up for an ASSET_ARRAY result and given the caller's listener; when and
      // where the statement runs is decided by AssetQueryTask.
      AssetQueryTask task = new AssetQueryTask();
      task.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
      task.setListener(callback);
      
      // A blank query leaves the SQL without a placeholder, so no arguments are bound; otherwise
      // the single ? receives the query exactly as typed, untrimmed.
      if (blankQuery) {
         task.setSelectionArgs(null);
      } else {
         task.setSelectionArgs(new String[]{query});
      }

      task.execute(new String[] { statement });
   }

   /**
    * Same single-field search as queryAssets, with an optional WorkStatus filter placed first in
    * the WHERE clause. Each field tail here omits the WHERE keyword, because the method later
    * decides whether the tail opens the clause or follows the filter with AND. JOB searches
    * TRJOB.JOBNAME here, and the SELECT returns fewer columns than queryAssets.
    */
   public static void queryAssetsFiltered(InfoField field, String query, WorkStatus filter, String filterId, ModelCallback callback) {

      boolean blankQuery = isBlank(query);
      // A missing filter id or "-1" means no filter value is bound
      boolean blankFilter = filterId == null ? true : filterId.compareTo("-1") == 0;
      String sql = " TRWORKER.CalcName LIKE '%' || ? || '%'  ORDER BY TRWORKER.CalcName";
      
	  switch (field) {
	  	 case TOOLNUMBER:
	  		 if (blankQuery)
	  			sql = " ORDER BY MASSET.TOOLNUM";
	  		 else 
	  			sql = " MASSET.TOOLNUM LIKE '%' || ? || '%' ORDER BY MASSET.TOOLNUM";
	  		 break;
	  	case SUBCATEGORY:
	  		if (blankQuery)
	  			sql = " ORDER BY TRTool.SUBTOOL";
		  	else
		  		sql = " TRTool.SUBTOOL LIKE '%' || ? || '%' ORDER BY TRTool.SUBTOOL";
		  	break;
	  	case DESCRIPTION:
	  		if (blankQuery)
	  			sql = " ORDER BY MASSET.DESCR";
	  		else
	  			sql = " MASSET.DESCR LIKE '%' || ? || '%'  ORDER BY MASSET.DESCR";
	  		break;
	  	case OFFICE:
	  		if (blankQuery)
	  			sql = " ORDER BY TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
	  		else 
	  			sql = " TROFFICE.NAME LIKE '%' || ? || '%' ORDER BY TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
	  		break;
	  	case LOCATION:
	  		if (blankQuery)
	  			sql = " ORDER BY TRLOCATI.NAME";
	  		else 
	  			sql = " TRLOCATI.NAME LIKE '%' || ? || '%' ORDER BY TRLOCATI.NAME";
	  		break;
	  	case FLOOR:
	  		if (blankQuery)
	  			sql = " ORDER BY TRFLOOR.FLOOR, TROFFICE.NAME";
	  		else 
	  			sql = " TRFLOOR.FLOOR LIKE '%' || ? || '%' ORDER BY TRFLOOR.FLOOR, TROFFICE.NAME";
	  		break;
		case SERIAL:
			if (blankQuery)
				sql = "  ORDER BY MASSET.SERIAL";
			else
				sql = " MASSET.SERIAL LIKE '%' || ? || '%'  ORDER BY MASSET.SERIAL";
			break;
		case MAKE:
			if (blankQuery)
				sql = " ORDER BY MASSET.MAKE";
			else
				sql = " MASSET.MAKE LIKE '%' || ? || '%'  ORDER BY MASSET.MAKE";
			break;
		case MODEL:
			if (blankQuery)
				sql = " ORDER BY MASSET.MODEL";
			else
				sql = " MASSET.MODEL LIKE '%' || ? || '%'  ORDER BY MASSET.MODEL";
			break;
	  	case COMMENTS:
	  		if (blankQuery)
	  			sql = " ORDER BY MASSET.COMMENTS";
	  		else 
	  			sql = " MASSET.COMMENTS LIKE '%' || ? || '%'  ORDER BY MASSET.COMMENTS";
	  		break;
		case JOB:
			if (blankQuery)
				sql = " ORDER BY TRJOB.JOBNAME";
			else
				sql = " TRJOB.JOBNAME LIKE '%' || ? || '%'  ORDER BY TRJOB.JOBNAME";
			break;
		case WORKER:
			if (blankQuery) {
				sql = " ORDER BY TRWORKER.CalcName";
			}
			break;
		case STATUS:
			if (blankQuery)
				sql = " ORDER BY MASSETST.MSTATUS";
			else
				sql = "  MASSETST.MSTATUS LIKE '%' || ? || '%'  ORDER BY MASSETST.MSTATUS";
			break;
		default:
			break;
		}
      
      String filterSql;
      // Only OUTSTANDING adds SQL, and its ? takes a day count. With filterId "30", an asset whose
      // BUYDATEF lies 45 days back passes and one 10 days back does not; a null BUYDATEF falls
      // back to the fixed default written in the SQL, far in the past, so such assets pass.
      switch (filter) {
      	case OUTSTANDING:
      		// Assets bought more than the given number of days ago
      		filterSql = " WHERE DATE(JULIANDAY(DATE(IFNULL(BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?)";
      		break;
      	default:
      		filterSql = "";
      		break;
      }
      // A filter that produced no SQL binds nothing even when filterId is set, so filterId is
      // bound only when the filter text carries its placeholder.
      blankFilter = blankFilter || filterSql.isEmpty();

      // Unlike queryAssets this SELECT has no DEPRLIFE, BUYDATEF, coordinates, category IDs or
      // CURRENTVALUE, and JOBNAME comes from TRJOB.JOBNAME rather than TRJOB.JOB.
      String select = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOBNAME, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID "
            + filterSql;

      AssetQueryTask task = new AssetQueryTask();
      task.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
      task.setListener(callback);
      
      // Placeholders appear filter first, then query, so the argument array follows that order:
      // OUTSTANDING with filterId "30" and query "acme" binds {"30", "acme"} and the SQL reads
      // WHERE age test AND field LIKE, then ORDER BY.
      String[] selection = null;
      
      if (blankQuery == false && blankFilter == false) {
    	  selection = new String[]{filterId, query};
    	  select += " AND ";
      } else if (blankQuery == true && blankFilter == false) {
    	  selection = new String[]{ filterId };
      } else if (blankQuery == false) {
    	  selection = new String[]{query};
    	  select += filterSql.isEmpty() ? " WHERE " : " AND ";
      }
      
      // The field tail always goes last, after the joins and any filter clause the branches above
      // added.
      String statement = select + sql;
      
      task.setSelectionArgs(selection);

      task.execute(new String[] { statement });
   }

	/**
	 * Builds a one- or two-field asset search and hands it to an AssetQueryTask. Each field
	 * contributes an ORDER BY term and, when its key is non-blank, a LIKE test; a null infoType2
	 * means a single-field search. Both keys go through isBlank, which trims them, so both must be
	 * non-null even when infoType2 is null.
	 */
	public static void buildSearchQuery(InfoField infoType1, InfoField infoType2, String searchKey1, String searchKey2,
			ModelCallback callback) {
		String sqlStatement = "";
		String[] selArgs = null;
		String order1 = "TRWORKER.CalcName";
		String order2 = " TRTool.CATTOOL";
		String where1 = null;
		String where2 = null;

		boolean isSearchKey1Null = isBlank(searchKey1);
		boolean isSearchKey2Null = isBlank(searchKey2);

		// order fields and where in the query statement depends on searching criteria
		// selected by user
		switch (infoType1) {
		case JOB:
			order1 = " TRJOB.JOB";
			where1 = isSearchKey1Null ? null : " TRJOB.JOB LIKE '%' || ? || '%'";
			break;
		case WORKER:
			order1 = " TRWORKER.CalcName";
			where1 = isSearchKey1Null ? null : " TRWORKER.CalcName LIKE '%' || ? || '%'";
			break;
		case LOCATION:
			order1 = " TRLOCATI.NAME";
			where1 = isSearchKey1Null ? null : " TRLOCATI.NAME LIKE '%' || ? || '%' ";
			break;
		case OFFICE:
			order1 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
			where1 = isSearchKey1Null ? null : " TROFFICE.NAME LIKE '%' || ? || '%'";
			break;
		case FLOOR:
			order1 = " TRFLOOR.FLOOR, TROFFICE.NAME";
			where1 = isSearchKey1Null ? null : " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
			break;
		case CATEGORY:
			order1 = " TRTool.CATTOOL";
			where1 = isSearchKey1Null ? null : " TRTool.CATTOOL LIKE '%' || ? || '%'";
			break;
		case DESCRIPTION:
			order1 = " MASSET.DESCR";
			where1 = isSearchKey1Null ? null : " MASSET.DESCR LIKE '%' || ? || '%'";
			break;
		case TOOLNUMBER:
			order1 = " MASSET.TOOLNUM";
			where1 = isSearchKey1Null ? null : " MASSET.TOOLNUM LIKE '%' || ? || '%'";
			break;
		case SUBCATEGORY:
			order1 = " TRTool.SUBTOOL";
			where1 = isSearchKey1Null ? null : " TRTool.SUBTOOL LIKE '%' || ? || '%'";
			break;
		case LATITUDE:
			order1 = " MASSET.ALAT";
			where1 = isSearchKey1Null ? null : " MASSET.ALAT LIKE ? || '%'";
			break;
		case LONGITUDE:
			order1 = " MASSET.ALONG";
			where1 = isSearchKey1Null ? null : " MASSET.ALONG LIKE ? || '%'";
			break;
		case COMMENTS:
			order1 = isSearchKey1Null ? "MASSET.COMMENTS" : " MASSET.COMMENTS";
			where1 = isSearchKey1Null ? null : " MASSET.COMMENTS LIKE '%' || ? || '%'";
			break;
		case CURRENTVALUE:
			order1 = " MASSET.CURRENTVALUE";
			where1 = isSearchKey1Null ? null : " MASSET.CURRENTVALUE LIKE ? || '%'";
			break;
		case MAKE:
			order1 = " MASSET.MAKE";
			where1 = isSearchKey1Null ? null : " MASSET.MAKE LIKE '%' || ? || '%'";
			break;
		case MODEL:
			order1 = " MASSET.MODEL";
			where1 = isSearchKey1Null ? null : " MASSET.MODEL LIKE '%' || ? || '%'";
			break;
		case SERIAL:
			order1 = " MASSET.SERIAL";
			where1 = isSearchKey1Null ? null : " MASSET.SERIAL LIKE '%' || ? || '%'";
			break;
		case STATUS:
			order1 = " MASSETST.MSTATUS";
			where1 = isSearchKey1Null ? null : " MASSETST.MSTATUS LIKE '%' || ? || '%'";
			break;
		default:
			break;
		}
		// The second field's term follows the first in ORDER BY, so it only orders rows that tie
		// on the first field; its default case sorts by worker name.
		if (infoType2 != null) {
			switch (infoType2) {
			case JOB:
				order2 = " TRJOB.JOB";
				where2 = isSearchKey2Null ? null : " TRJOB.JOB LIKE '%' || ? || '%'";
				break;
			case WORKER:
				order2 = " TRWORKER.CalcName";
				where2 = isSearchKey2Null ? null : " TRWORKER.CalcName LIKE '%' || ? || '%'";
				break;
			case LOCATION:
				order2 = " TRLOCATI.NAME";
				where2 = isSearchKey2Null ? null : " TRLOCATI.NAME LIKE '%' || ? || '%' ";
				break;
			case OFFICE:
				order2 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
				where2 = isSearchKey2Null ? null : " TROFFICE.NAME LIKE '%' || ? || '%'";
				break;
			case FLOOR:
				order2 = " TRFLOOR.FLOOR, TROFFICE.NAME";
				where2 = isSearchKey2Null ? null : " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
				break;
			case CATEGORY:
				order2 = " TRTool.CATTOOL";
				where2 = isSearchKey2Null ? null : " TRTool.CATTOOL LIKE '%' || ? || '%'";
				break;
			case DESCRIPTION:
				order2 = " MASSET.DESCR";
				where2 = isSearchKey2Null ? null : " MASSET.DESCR LIKE '%' || ? || '%'";
				break;
			case TOOLNUMBER:
				order2 = " MASSET.TOOLNUM";
				where2 = isSearchKey2Null ? null : " MASSET.TOOLNUM LIKE '%' || ? || '%'";
				break;
			case SUBCATEGORY:
				order2 = " TRTool.SUBTOOL";
				where2 = isSearchKey2Null ? null : " TRTool.SUBTOOL LIKE '%' || ? || '%'";
				break;
			case LATITUDE:
				order2 = " MASSET.ALAT";
				where2 = isSearchKey2Null ? null : " MASSET.ALAT LIKE ? || '%'";
				break;
			case LONGITUDE:
				order2 = " MASSET.ALONG";
				where2 = isSearchKey2Null ? null : " MASSET.ALONG LIKE ? || '%'";
				break;
			case COMMENTS:
				order2 = isSearchKey2Null ? "MASSET.COMMENTS" : " MASSET.COMMENTS";
				where2 = isSearchKey2Null ? null : " MASSET.COMMENTS LIKE '%' || ? || '%'";
				break;
			case CURRENTVALUE:
				order2 = " MASSET.CURRENTVALUE";
				where2 = isSearchKey2Null ? null : " MASSET.CURRENTVALUE LIKE ? || '%'";
				break;
			case MAKE:
				order2 = " MASSET.MAKE";
				where2 = isSearchKey2Null ? null : " MASSET.MAKE LIKE '%' || ? || '%'";
				break;
			case MODEL:
				order2 = " MASSET.MODEL";
				where2 = isSearchKey2Null ? null : " MASSET.MODEL LIKE '%' || ? || '%'";
				break;
			case SERIAL:
				order2 = " MASSET.SERIAL";
				where2 = isSearchKey2Null ? null : " MASSET.SERIAL LIKE '%' || ? || '%'";
				break;
			case STATUS:
				order2 = " MASSETST.MSTATUS";
				where2 = isSearchKey2Null ? null : " MASSETST.MSTATUS LIKE '%' || ? || '%'";
				break;
			default:
				order2 = "TRWORKER.CalcName";
				break;
			}
		}
		AssetQueryTask mAssetQry = new AssetQueryTask();
		mAssetQry.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
		mAssetQry.setListener(callback);
		// Six statements are possible: one field with or without a key, and two fields with both
		// keys, only the first, only the second, or neither. Each binds its keys in the order
		// their placeholders appear.
		if (infoType2 == null) {
			if (!isSearchKey1Null) {
				sqlStatement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, "
						+ "IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, "
						+ "IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, "
						+ "IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, "
						+ "IFNULL(MASSET.MAKE, '') AS MAKE, " + "IFNULL(MASSET.MODEL, '') AS MODEL, "
						+ "IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, "
						+ "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " + "IFNULL(TRWORKER.CALCNAME, '') AS WORKER, "
						+ "IFNULL(TRJOB.JOB, '') AS JOBNAME, " + "IFNULL(TROFFICE.NAME, '') AS OFFICENAME, "
						+ "IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED,"
						+ " IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN "
						+ "TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  "
						+ "LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID "
						+ "LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID "
						+ "LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID WHERE " + where1 + "ORDER BY "
						+ order1 + " COLLATE NOCASE";
				// One placeholder, one argument: the raw first key, untrimmed.
				selArgs = new String[] { searchKey1 };
			} else {
				sqlStatement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, "
						+ "IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, "
						+ "IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, "
						+ "IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, "
						+ "IFNULL(MASSET.MAKE, '') AS MAKE, " + "IFNULL(MASSET.MODEL, '') AS MODEL, "
						+ "IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, "
						+ "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " + "IFNULL(TRWORKER.CALCNAME, '') AS WORKER, "
						+ "IFNULL(TRJOB.JOB, '') AS JOBNAME, " + "IFNULL(TROFFICE.NAME, '') AS OFFICENAME, "
						+ "IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED,"
						+ " IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN "
						+ "TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  "
						+ "LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID "
						+ "LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID "
						+ "LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID ORDER BY " + order1
						+ " COLLATE NOCASE";
			}
		} else {
			if (!isSearchKey1Null) {
				if (isSearchKey2Null) {
					sqlStatement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, "
							+ "IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, "
							+ "IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, "
							+ "IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, "
							+ "IFNULL(MASSET.MAKE, '') AS MAKE, " + "IFNULL(MASSET.MODEL, '') AS MODEL, "
							+ "IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, "
							+ "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " + "IFNULL(TRWORKER.CALCNAME, '') AS WORKER, "
							+ "IFNULL(TRJOB.JOB, '') AS JOBNAME, " + "IFNULL(TROFFICE.NAME, '') AS OFFICENAME, "
							+ "IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED,"
							+ " IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN "
							+ "TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  "
							+ "LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID "
							+ "LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID "
							+ "LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID WHERE " + where1 + "ORDER BY "
							+ order1 + "," + order2 + " COLLATE NOCASE";
					// The second field has no key here but still orders rows that tie on the first
					// field.
					selArgs = new String[] { searchKey1 };
				} else {
					sqlStatement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, "
							+ "IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, "
							+ "IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, "
							+ "IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, "
							+ "IFNULL(MASSET.MAKE, '') AS MAKE, " + "IFNULL(MASSET.MODEL, '') AS MODEL, "
							+ "IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, "
							+ "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " + "IFNULL(TRWORKER.CALCNAME, '') AS WORKER, "
							+ "IFNULL(TRJOB.JOB, '') AS JOBNAME, " + "IFNULL(TROFFICE.NAME, '') AS OFFICENAME, "
							+ "IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED,"
							+ " IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN "
							+ "TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  "
							+ "LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID "
							+ "LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID "
							+ "LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID WHERE " + where1 + "AND"
							+ where2 + "ORDER BY " + order1 + "," + order2 + " COLLATE NOCASE";
					// Both tests join with AND, so a row must match both keys; WORKER "smi" with
					// MAKE "acme" binds {"smi", "acme"} in that order.
					selArgs = new String[] { searchKey1, searchKey2 };
				}
			} else {
				// With neither key the statement lists every asset sorted by both fields and
				// leaves selArgs null.
				if (isSearchKey2Null) {
					sqlStatement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, "
							+ "IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, "
							+ "IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, "
							+ "IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, "
							+ "IFNULL(MASSET.MAKE, '') AS MAKE, " + "IFNULL(MASSET.MODEL, '') AS MODEL, "
							+ "IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, "
							+ "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " + "IFNULL(TRWORKER.CALCNAME, '') AS WORKER, "
							+ "IFNULL(TRJOB.JOB, '') AS JOBNAME, " + "IFNULL(TROFFICE.NAME, '') AS OFFICENAME, "
							+ "IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED,"
							+ " IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN "
							+ "TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  "
							+ "LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID "
							+ "LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID "
							+ "LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID ORDER BY "
							+ order1 + "," + order2 + " COLLATE NOCASE";
				} else {
					sqlStatement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, "
							+ "IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, "
							+ "IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, "
							+ "IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, "
							+ "IFNULL(MASSET.MAKE, '') AS MAKE, " + "IFNULL(MASSET.MODEL, '') AS MODEL, "
							+ "IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, "
							+ "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " + "IFNULL(TRWORKER.CALCNAME, '') AS WORKER, "
							+ "IFNULL(TRJOB.JOB, '') AS JOBNAME, " + "IFNULL(TROFFICE.NAME, '') AS OFFICENAME, "
							+ "IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED,"
							+ " IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN "
							+ "TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  "
							+ "LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID "
							+ "LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID "
							+ "LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID WHERE " + where2 + "ORDER BY "
							+ order1 + "," + order2 + " COLLATE NOCASE";
					// Only the second key filters here, while the first field still leads the sort
					// order.
					selArgs = new String[] { searchKey2 };
				}
			}
		}
		// selArgs stays null in the no-key branches, giving the task nothing to bind.
		mAssetQry.setSelectionArgs(selArgs);
		mAssetQry.execute(sqlStatement);
	}

    /**
     * Queries all assets matching the criteria and delivers them to the listener.
     *
     * @param infoField1 first field
     * @param infoField2 second field
     * @param columnText1 first field value
     * @param columnText2 second field value
     */
    public static void searchAssets(InfoField infoField1,
                                    InfoField infoField2,
                                    String columnText1,
                                    String columnText2,
                                    WorkStatus status,
                                    String intervalDate,
                                    ModelCallback listener) {

        // Both checks trim, so columnText1 and columnText2 must be non-null even when infoField2
        // is null; intervalDate alone accepts null.
        boolean isColumn1Empty = AssetRecord.isBlank(columnText1);
        boolean isColumn2Empty = AssetRecord.isBlank(columnText2);
        // An interval of null or "-1" makes the OUTSTANDING test use each asset's own DEPRLIFE
        // instead of a bound day count.
        boolean isToEmpty = intervalDate == null || (intervalDate.compareTo("-1") == 0);

        String filterCondition1 = null;
        String filterCondition2 = null;
        // Holds the OUTSTANDING age test and stays empty for other statuses. Wherever it appears
        // it comes first in the WHERE clause, so intervalDate, when bound, is always the first
        // argument.
        String filterCondition3 = "";
        String orderCondition1;
        String orderCondition2 = null;

        // Each case sets the field's ORDER BY term, and a non-blank key also adds its LIKE test.
        // LATITUDE and LONGITUDE match by prefix, while CURRENTVALUE uses a contains match here,
        // unlike buildSearchQuery.
        switch (infoField1) {
            case TOOLNUMBER:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.TOOLNUM";
                } else {
                    orderCondition1 = " MASSET.TOOLNUM";
                    filterCondition1 = " MASSET.TOOLNUM LIKE '%' || ? || '%'";
                }
                break;

            case SUBCATEGORY:
                if (isColumn1Empty) {
                    orderCondition1 = " TRTool.SUBTOOL";
                } else {
                    filterCondition1 = " TRTool.SUBTOOL LIKE '%' || ? || '%'";
                    orderCondition1 = " TRTool.SUBTOOL";
                }
                break;

            case DESCRIPTION:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.DESCR";
                } else {
                    filterCondition1 = " MASSET.DESCR LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.DESCR";
                }
                break;

            case OFFICE:
                if (isColumn1Empty) {
                    orderCondition1 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                } else {
                    filterCondition1 = " TROFFICE.NAME LIKE '%' || ? || '%'";
                    orderCondition1 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                }
                break;

            case LOCATION:
                if (isColumn1Empty) {
                    orderCondition1 = " TRLOCATI.NAME";
                } else {
                    filterCondition1 = " TRLOCATI.NAME LIKE '%' || ? || '%' ";
                    orderCondition1 = " TRLOCATI.NAME";
                }
                break;

            case FLOOR:
                if (isColumn1Empty) {
                    orderCondition1 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                } else {
                    filterCondition1 = " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
                    orderCondition1 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                }
                break;

            case SERIAL:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.SERIAL";
                } else {
                    filterCondition1 = " MASSET.SERIAL LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.SERIAL";
                }
                break;

            case MAKE:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.MAKE";
                } else {
                    filterCondition1 = " MASSET.MAKE LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.MAKE";
                }
                break;

            case MODEL:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.MODEL";
                } else {
                    filterCondition1 = " MASSET.MODEL LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSET.MODEL";
                }
                break;

            case COMMENTS:
                if (isColumn1Empty) {
                    orderCondition1 = "MASSET.COMMENTS";
                } else {
                    orderCondition1 = " MASSET.COMMENTS";
                    filterCondition1 = " MASSET.COMMENTS LIKE '%' || ? || '%'";
                }
                break;

            case JOB:
                if (isColumn1Empty) {
                    orderCondition1 = " TRJOB.JOB";
                } else {
                    filterCondition1 = " TRJOB.JOB LIKE '%' || ? || '%'";
                    orderCondition1 = " TRJOB.JOB";
                }
                break;

            case WORKER:
                if (isColumn1Empty) {
                    orderCondition1 = " TRWORKER.CalcName";
                } else {
                    filterCondition1 = " TRWORKER.CalcName LIKE '%' || ? || '%'";
                    orderCondition1 = " TRWORKER.CalcName";
                }
                break;

            case STATUS:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSETST.MSTATUS";
                } else {
                    filterCondition1 = " MASSETST.MSTATUS LIKE '%' || ? || '%'";
                    orderCondition1 = " MASSETST.MSTATUS";
                }
                break;

            case LATITUDE:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.ALAT";
                } else {
                    filterCondition1 = " MASSET.ALAT LIKE ? || '%'";
                    orderCondition1 = " MASSET.ALAT";
                }
                break;

            case LONGITUDE:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.ALONG";
                } else {
                    orderCondition1 = " MASSET.ALONG";
                    filterCondition1 = " MASSET.ALONG LIKE ? || '%'";
                }
                break;

            case CATEGORY:
                if (isColumn1Empty) {
                    orderCondition1 = " TRTool.CATTOOL";
                } else {
                    orderCondition1 = " TRTool.CATTOOL";
                    filterCondition1 = " TRTool.CATTOOL LIKE '%' || ? || '%'";
                }
                break;

            case CURRENTVALUE:
                if (isColumn1Empty) {
                    orderCondition1 = " MASSET.CURRENTVALUE";
                } else {
                    orderCondition1 = " MASSET.CURRENTVALUE";
                    filterCondition1 = " MASSET.CURRENTVALUE LIKE '%' || ? || '%'";
                }
                break;

            // Fields without a case sort by worker name and never add a filter test.
            default:
                orderCondition1 = "TRWORKER.CalcName";
                break;
        }

        // A null infoField2 skips this switch and leaves orderCondition2 and filterCondition2
        // null; the single-field branches below never read them.
        if (infoField2 != null) {
            switch (infoField2) {
                case TOOLNUMBER:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.TOOLNUM";
                    } else {
                        filterCondition2 = " MASSET.TOOLNUM LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.TOOLNUM";
                    }
                    break;

                case SUBCATEGORY:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRTool.SUBTOOL";
                    } else {
                        filterCondition2 = " TRTool.SUBTOOL LIKE '%' || ? || '%'";
                        orderCondition2 = " TRTool.SUBTOOL";
                    }
                    break;

                case DESCRIPTION:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.DESCR";
                    } else {
                        filterCondition2 = " MASSET.DESCR LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.DESCR";
                    }
                    break;

                case OFFICE:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                    } else {
                        filterCondition2 = " TROFFICE.NAME LIKE '%' || ? || '%'";
                        orderCondition2 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
                    }
                    break;

                case LOCATION:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRLOCATI.NAME";
                    } else {
                        filterCondition2 = " TRLOCATI.NAME LIKE '%' || ? || '%' ";
                        orderCondition2 = " TRLOCATI.NAME";
                    }
                    break;

                case FLOOR:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                    } else {
                        filterCondition2 = " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
                        orderCondition2 = " TRFLOOR.FLOOR, TROFFICE.NAME";
                    }
                    break;

                case SERIAL:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.SERIAL";
                    } else {
                        filterCondition2 = " MASSET.SERIAL LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.SERIAL";
                    }
                    break;

                case MAKE:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.MAKE";
                    } else {
                        filterCondition2 = " MASSET.MAKE LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.MAKE";
                    }
                    break;

                case MODEL:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.MODEL";
                    } else {
                        filterCondition2 = " MASSET.MODEL LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSET.MODEL";
                    }
                    break;

                case COMMENTS:
                    if (isColumn2Empty) {
                        orderCondition2 = "MASSET.COMMENTS";
                    } else {
                        orderCondition2 = " MASSET.COMMENTS";
                        filterCondition2 = " MASSET.COMMENTS LIKE '%' || ? || '%'";
                    }
                    break;

                case JOB:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRJOB.JOB";
                    } else {
                        filterCondition2 = " TRJOB.JOB LIKE '%' || ? || '%'";
                        orderCondition2 = " TRJOB.JOB";
                    }
                    break;

                case WORKER:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRWORKER.CalcName";
                    } else {
                        filterCondition2 = " TRWORKER.CalcName LIKE '%' || ? || '%'";
                        orderCondition2 = " TRWORKER.CalcName";
                    }
                    break;

                case STATUS:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSETST.MSTATUS";
                    } else {
                        filterCondition2 = " MASSETST.MSTATUS LIKE '%' || ? || '%'";
                        orderCondition2 = " MASSETST.MSTATUS";
                    }
                    break;

                case LATITUDE:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.ALAT";
                    } else {
                        filterCondition2 = " MASSET.ALAT LIKE ? || '%'";
                        orderCondition2 = " MASSET.ALAT";
                    }
                    break;

                case LONGITUDE:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.ALONG";
                    } else {
                        orderCondition2 = " MASSET.ALONG";
                        filterCondition2 = " MASSET.ALONG LIKE ? || '%'";
                    }
                    break;

                case CATEGORY:
                    if (isColumn2Empty) {
                        orderCondition2 = " TRTool.CATTOOL";
                    } else {
                        orderCondition2 = " TRTool.CATTOOL";
                        filterCondition2 = " TRTool.CATTOOL LIKE '%' || ? || '%'";
                    }
                    break;

                case CURRENTVALUE:
                    if (isColumn2Empty) {
                        orderCondition2 = " MASSET.CURRENTVALUE";
                    } else {
                        orderCondition2 = " MASSET.CURRENTVALUE";
                        filterCondition2 = " MASSET.CURRENTVALUE LIKE '%' || ? || '%'";
                    }
                    break;

                default:
                    orderCondition2 = "TRWORKER.CalcName";
                    break;
            }
        }

        // Set only when the outstanding filter carries no interval parameter.
        Boolean haveStatusFilter = false;

        // OUTSTANDING keeps assets bought at least N days ago whose status does not end in "**".
        // With an interval, N is bound; without one, each row uses its own DEPRLIFE, with zero or
        // less counted as one day. DEPRLIFE 90 keeps an asset bought 100 days ago and drops one
        // bought 60 days ago. A NULL status or DEPRLIFE makes the test NULL, dropping the row.
        switch (status) {
            case OUTSTANDING:
                if (!isToEmpty){
                    filterCondition3 += " DATE(JULIANDAY(DATE(IFNULL(BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
                } else{
                    haveStatusFilter = true;
                    filterCondition3 += " DATE(JULIANDAY(DATE(IFNULL(BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
                }
                break;

            default:
                break;
        }

        // Every branch rebuilds the same SELECT and joins; the branches differ only in the WHERE
        // and ORDER BY tail and in which arguments they bind.
        String finalQuery = null;
        AssetQueryTask queryTask = new AssetQueryTask();
        queryTask.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
        queryTask.setListener(listener);

        // Single-field search: ORDER BY uses only orderCondition1, and at most the first key and
        // the interval are bound.
        if (infoField2 == null) {
            if (isColumn1Empty) {
                if (isToEmpty) {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";


                    // haveStatusFilter is true only for OUTSTANDING without an interval, whose
                    // DEPRLIFE-based age test has no placeholder, so the argument array stays
                    // null.
                    if (haveStatusFilter) {
                        finalQuery += " WHERE" + filterCondition3 + " ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(null);
                    } else {
                        finalQuery += "  ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(null);
                    }
                } else {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                    finalQuery += " WHERE" + filterCondition3 + " ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                    // The interval is the only value here, bound to the age test's placeholder.
                    queryTask.setSelectionArgs(new String[]{intervalDate});
                }
            } else {
                if (isToEmpty) {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                    if (haveStatusFilter) {
                        // Age test first, then the field test; only the field key is bound because
                        // the DEPRLIFE form of the age test binds nothing.
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                                + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{columnText1});
                    } else {
                        finalQuery += " WHERE " + filterCondition1 + " ORDER BY " + orderCondition1 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{columnText1});
                    }
                } else {
                    finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                            + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                    finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                            + orderCondition1 + " COLLATE NOCASE";
                    // Arguments mirror the WHERE clause from left to right: the day count, then
                    // the field key, for example {"30", "acme"}.
                    queryTask.setSelectionArgs(new String[]{intervalDate, columnText1});
                }
            }
        }else {
            // Two-field search: ORDER BY lists the first field's term, then the second's, and each
            // non-blank key adds its own test after any age test.
            if (isColumn1Empty) {
                if (isColumn2Empty) {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            finalQuery += " WHERE" + filterCondition3 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(null);
                        } else {
                            finalQuery += "  ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(null);
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE" + filterCondition3 + " ORDER BY "
                                + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        // Only the interval is bound; both fields here just sort.
                        queryTask.setSelectionArgs(new String[]{intervalDate});
                    }
                } else {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        // Only the second key filters, after the age test; the first field still
                        // sorts first.
                        if (haveStatusFilter) {
                            finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition2 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText2});
                        } else {
                            finalQuery += " WHERE " + filterCondition2 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText2});
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition2 + " ORDER BY "
                                + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        // Day count first, then the second key, matching the placeholder order.
                        queryTask.setSelectionArgs(new String[]{intervalDate, columnText2});
                    }
                }
            } else {
                if (isColumn2Empty) {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            // First key filters after the age test; the second field, with no key,
                            // only orders ties.
                            finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1});
                        } else {
                            finalQuery += " WHERE " + filterCondition1 + " ORDER BY "
                                    + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1});
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + " ORDER BY "
                                + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        queryTask.setSelectionArgs(new String[]{intervalDate, columnText1});
                    }
                } else {
                    if (isToEmpty) {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        if (haveStatusFilter) {
                            // All three tests are joined with AND and bind the first key then the
                            // second, for example {"smi", "acme"}.
                            finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + "AND" + filterCondition2
                                    + " ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1, columnText2});
                        } else {
                            finalQuery += " WHERE " + filterCondition1 + "AND" + filterCondition2
                                    + " ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                            queryTask.setSelectionArgs(new String[]{columnText1, columnText2});
                        }
                    } else {
                        finalQuery = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
                                + " LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID";
                        finalQuery += " WHERE " + filterCondition3 + "AND" + filterCondition1 + "AND" + filterCondition2
                                + " ORDER BY " + orderCondition1 + "," + orderCondition2 + " COLLATE NOCASE";
                        // Full form: {interval, key1, key2}, matching the three placeholders from
                        // left to right.
                        queryTask.setSelectionArgs(new String[]{intervalDate, columnText1, columnText2});
                    }
                }
            }
        }

        // Runs the one statement chosen above; the listener gets the rows through the task as an
        // ASSET_ARRAY result.
        queryTask.execute(new String[]{finalQuery});

    }

	/**
	 * Returns the ID of the first row whose SELECTED is "1", or "-1" when none is; with several
	 * selected rows, which one comes back depends on SQLite's scan order, since the query has no
	 * ORDER BY.
	 */
	public static String getSelectedAsset()
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		String asset = "-1";

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '-1') AS ASSET FROM MASSET WHERE MASSET.SELECTED='1'";
			assetValues = readableDatabase.rawQuery(query, null);

			if (assetValues.moveToFirst())
				asset = assetValues.getString(assetValues.getColumnIndex("ASSET"));
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return asset;
	}

	/**
	 * Writes SELECTED for one asset, matched exactly by ASSET with no trimming or case folding,
	 * unlike the lookups. Returns true whenever the update runs without an exception, including
	 * when no row matches, because update then returns 0; an exception is printed and gives false.
	 */
	public static boolean setSelected(String assetCode, String Selected)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("SELECTED", Selected);

			newValues = CommonHelper.sanitizeValues(newValues);

			String where = "ASSET=?";

			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, new String[]{assetCode});
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}
		return result;
	}

	/**
	 * Blanks SELECTED on every MASSET row, since a null where clause makes the update apply to the
	 * whole table. Calling it before setSelected leaves only the newly set row selected. The
	 * result follows the same rule as setSelected.
	 */
	public static boolean clearSelection()
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("SELECTED", "");

			String where = null;
			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, null);
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}
		return result;
	}

	/**
	 * Stores any value in CHANGED for one asset, without the "2" check the field updaters make;
	 * the row is matched exactly and no match still returns true.
	 */
	public static boolean setChangedFlag(String assetCode, String Changed)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("CHANGED", Changed);

			newValues = CommonHelper.sanitizeValues(newValues);

			String where = "ASSET=?";

			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, new String[]{assetCode});
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}
		return result;
	}

	/**
	 * Returns ASSETLINK for the asset whose ID matches the trimmed, lowercased argument
	 * case-insensitively, or "" when there is no such asset or its link is null.
	 */
	public static String getAssetLink(String asset)
	{
		String link = "";

		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK FROM MASSET WHERE LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{asset.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				link = assetValues.getString(assetValues.getColumnIndex("ASSETLINK"));
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return link;
	}

	/**
	 * Sets ASSETLINK on one asset after first loading it through the AssetRecord constructor to
	 * read its CHANGED flag. The load and this update use separate helpers opened one after the
	 * other. The update matches ASSET exactly with the argument as given, while the load trims and
	 * lowercases it.
	 */
	public static boolean updateAssetLink(String asset, String assetLink)
	{
		AssetRecord asbestos = new AssetRecord(asset);
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase writableDatabase = database.getWritableDatabase();

		boolean result;

		try {
			ContentValues newValues = new ContentValues();

			newValues.put("ASSETLINK", assetLink);

			newValues = CommonHelper.sanitizeValues(newValues);

			// A row whose flag is "2" keeps it instead of being overwritten with "1". If the load
			// found no row, getChanged returns the "" that clearFields set, so CHANGED "1" is
			// added.
			if (asbestos.getChanged().trim().compareToIgnoreCase("2") != 0)
				newValues.put("CHANGED", "1");

			String where = "ASSET=?";

			writableDatabase.beginTransaction();
			int row = writableDatabase.update("MASSET", newValues, where, new String[]{asset});
			writableDatabase.setTransactionSuccessful();
			writableDatabase.endTransaction();
			result = (row >= 0);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (writableDatabase.isOpen()) {
				writableDatabase.close();
			}
			database.close();
		}

		// saveSetting runs only after the update returned without an exception.
		if (result == true) {
			PDroidApp.saveSetting("WASSET");
		}
		return result;
	}

	/**
	 * True when any row has this value, trimmed and case-folded, as its ASSET or as its ASSETLINK;
	 * the same string is bound to both placeholders.
	 */
	public static boolean assetOrLinkExists(String asset)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK " +
					"FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=? OR LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{asset.trim().toLowerCase(), asset.trim().toLowerCase()});

			exists = assetValues.moveToFirst();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	// Returns the assets carrying this link as a quoted, comma-separated list.
	public static String buildAssetList(String link)
	{
		// Walks the cursor by index: the first ID is quoted alone and each later one is appended
		// after ", ", so rows A1 and A2 give "'A1', 'A2'", and no matching rows give "". The order
		// follows the scan, as the query has no ORDER BY.
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;

		String assetList = "";

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{link.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				for (int i = 0; i < assetValues.getCount(); i++) {
					if (i == 0)
						assetList = "'" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					else
						assetList = assetList + ", '" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					assetValues.moveToNext();
				}
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException while reading is printed, and the list built up to that
			// point is returned.
			e.printStackTrace();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return assetList;
	}

	/**
	 * Same quoted, comma-separated format as buildAssetList, but matches rows whose ASSET or
	 * ASSETLINK equals the key, so a parent ID returns the parent and every asset that carries it
	 * as link.
	 */
	public static String buildAssetListByAny(String key)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		String assetList = "";

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK " +
					"FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=? OR LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{key.trim().toLowerCase(), key.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				for (int i = 0; i < assetValues.getCount(); i++) {
					if (i == 0)
						assetList = "'" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					else
						assetList = assetList + ", '" + assetValues.getString(assetValues.getColumnIndex("ASSET")) + "'";
					assetValues.moveToNext();
				}
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return assetList;
	}

	/**
	 * The link counts as invalid when it is not an unlinked parent, or when the asset with that ID
	 * has no link value of its own; each check opens its own connections.
	 */
	public static boolean isLinkInvalid(String link)
	{
		return (!isUnlinkedAssetLink(link)) || (!hasAssetLookup(link));
	}

	/**
	 * True when the asset with this ID has a blank link or does not exist at all.
	 */
	public static boolean hasNoAssetLink(String link)
	{
		return (getAssetLink(link).trim().compareToIgnoreCase("") == 0);
	}

	/**
	 * Complement of hasNoAssetLink: true only when the asset exists and its ASSETLINK is non-blank
	 * after trimming.
	 */
	public static boolean hasAssetLookup(String link)
	{
		return (getAssetLink(link).trim().compareToIgnoreCase("") != 0);
	}

	// True when some asset carries this link and the value itself has no link of its own.
	public static boolean isUnlinkedAssetLink(String link)
	{
		// getAssetLink runs first on its own connection, and its result only matters once this
		// second query finds at least one row carrying the link. If rows B and C carry link "A"
		// and A's own link is blank, the result is true; if A itself links to "Z", it is false;
		// with no carriers it is false.
		String value = getAssetLink(link);
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET, IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK FROM MASSET WHERE LOWER(MASSET.ASSETLINK)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{link.trim().toLowerCase()});

			exists = assetValues.moveToFirst();

			if (exists) {
				if (value.trim().compareTo("") != 0) {
					exists = false;
				}
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	/**
	 * Reads flags from the session's alias list: each action maps to one screen and field pair,
	 * and its label is compared case-insensitively. Four actions are allowed when their label is
	 * "y"; ADD_INSPECT is allowed when HideInspect is "n". Any other label, blank included, gives
	 * false.
	 */
	public static boolean canPerform(AssetAction action)
	{
		PAliasList args = PDroidApp.getSessionManager();
		boolean result = false;

		switch (action) {
			case CHANGE_TOOLNUMBER:
				result = args.findByScreenAndField("All", "ChangeBarcode").getLabel().compareToIgnoreCase("y") == 0;
				break;
			case ADD_ASSET:
				result = args.findByScreenAndField("All", "AddAsset").getLabel().compareToIgnoreCase("y") == 0;
				break;
			case ASSET_LINK:
				result = args.findByScreenAndField("pDroid", "AssetLinks").getLabel().compareToIgnoreCase("y") == 0;
				break;
			case ASSET_INFO:
				result = args.findByScreenAndField("Repair0Insp", "BlueAssi").getLabel().compareToIgnoreCase("y") == 0;
				break;
			case ADD_INSPECT:
				result = args.findByScreenAndField("Asset", "HideInspect").getLabel().compareToIgnoreCase("n") == 0;
				break;
		}
		return result;
	}

	/**
	 * Trims before testing, so " " counts as blank; a null argument throws NullPointerException,
	 * so every caller must pass non-null text.
	 */
	private static boolean isBlank(String expected)
	{
		return (expected.trim().equalsIgnoreCase(""));
	}

	/**
	 * Case-insensitive check of ASSET, used by the code-generation loops to reject a code already
	 * taken; "ab12" collides with "AB12".
	 */
	private boolean assetNameExists(String asset)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET FROM MASSET WHERE LOWER(MASSET.ASSET)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{asset.trim().toLowerCase()});

			exists = assetValues.moveToFirst();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	/**
	 * Case-insensitive check of TOOLNUM after trimming, used by replicate while it probes
	 * tool-number suffixes.
	 */
	private boolean toolNumberExists(String toolNum)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		boolean exists;

		try {
			String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET FROM MASSET WHERE LOWER(MASSET.TOOLNUM)=?";
			assetValues = readableDatabase.rawQuery(query, new String[]{toolNum.trim().toLowerCase()});

			exists = assetValues.moveToFirst();
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return exists;
	}

	// Builds a short code from the weekday, the device key and the clock,
	// with O, U and I swapped for random letters.
	private String generateCode()
	{
		String code = "";
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		// A one-character numeric code from CommonHelper.generateRandomCode picks the first
		// character: even gives the first character of CommonHelper.getDayName(day), odd gives the
		// day number, such as "3".
		if (Integer.parseInt(CommonHelper.generateRandomCode(CommonHelper.CodeType.Number, 1)) % 2 == 0)
			code = CommonHelper.getDayName(day).substring(0, 1);
		else
			code = Integer.toString(day);

		// A device key of two characters or fewer is used whole, so a short key gives a shorter
		// code.
		if (PDroidApp.getDeviceKey().length() > 2)
			code += PDroidApp.getDeviceKey().substring(PDroidApp.getDeviceKey().length() - 2);
		else
			code += PDroidApp.getDeviceKey();

		// Only the last four digits of the millisecond clock are kept, so this part repeats every
		// ten seconds; the callers loop on assetNameExists to skip codes already in use.
		String timer = Long.toString(System.currentTimeMillis());

		if (timer.length() > 4)
			code += timer.substring(timer.length() - 4);
		else
			code += timer;

		// Example: day 3 with an odd digit, device key "X7K42" and a clock ending in 5831 gives
		// "3425831" before the swaps; the code has at most seven characters at this point.
		code = code.toUpperCase();
		// Each replace swaps every occurrence of that letter for one random letter, and the
		// toUpperCase after it keeps the result upper case whatever case generateRandomCode
		// returns. The swaps run in order O, then U, then I.
		code = code
				.replace("O", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1))
				.toUpperCase()
				.replace("U", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1))
				.toUpperCase()
				.replace("I", CommonHelper.generateRandomCode(CommonHelper.CodeType.Letter, 1))
				.toUpperCase();

		return code;
	}

	/**
	 * Resets the fields used by loads and inserts to "" and perBatch to "1"; fields not listed
	 * here, such as warrantyDescr, selected or the list display values, keep what they held. The
	 * constructors call it first, so a loadAsset that finds no row leaves these reset values in
	 * place.
	 */
	private void clearFields()
	{
		asset = "";
		office = "";
		name = "";
		job = "";
		tool = "";
		descr = "";
		toolNum = "";
		perBatch = "1";
		assetCode = "";
		audit = "";
		assetLink = "";
		newLabel = "";
		make = "";
		model = "";
		serial = "";
		assetDescription = "";
		assetCategory = "";
		state = "";
		fed = "";
		account = "";
		referenceNumber = "";
		purchasePrice = "";
		offRentalNumber = "";
		offRentalDate = "";
		repairNumber = "";
		repairDescription = "";
		repairDate = "";
		issueDate = "";
		dateDueBack = "";
		dateReturned = "";
		poNum = "";
		weeklyCost = "";
		rentalRate = "";
		purchaseReq = "";
		assetFloor = "";
		length = "";
		width = "";
		height = "";
		weight = "";
		buyDate = "";
		warrantyExpiryDate = "";
		depreciationMethod = "";
		salvageValue = "";
		currentValue = "";
		effRentDate = "";
		assetName = "";
		deprLife = "";
		latitude = "";
		longitude = "";
		workerId = "";
		dateStart = "";
		assetRemark = "";
		comments = "";
	}

	/**
	 * Counts TRRepair rows of type "MP" for every asset whose ASSET or ASSETLINK matches the key,
	 * so a parent key also counts the repairs of assets linked to it. The count is read back
	 * through the alias ASSET; with no matches COUNT yields 0.
	 */
	public static int countMaintenanceRepairs(String key)
	{
		SQLiteOpenHelper database = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase readableDatabase = database.getReadableDatabase();
		Cursor assetValues = null;
		int count = 0;

		try {
			String query = "SELECT COUNT(*) AS ASSET FROM MASSET, TRRepair WHERE TRRepair.ASSET = MASSET.ASSET AND (LOWER(MASSET.ASSETLINK)=? OR LOWER(MASSET.ASSET)=?) AND TRRepair.RTYPE = 'MP'";
			assetValues = readableDatabase.rawQuery(query, new String[]{key.trim().toLowerCase(), key.trim().toLowerCase()});

			if (assetValues.moveToFirst()) {
				count = assetValues.getInt(assetValues.getColumnIndex("ASSET"));
			}
		} finally {
			if (assetValues != null) {
				assetValues.close();
			}
			if (readableDatabase.isOpen()) {
				readableDatabase.close();
			}
			database.close();
		}
		return count;
	}

    // ------------------------------------------------------------------ //
    //  Static query / utility methods
    // ------------------------------------------------------------------ //

    /**
     * Counts assets matching the given status filter.
     *
     * @param statusFilter the status category to count
     * @return number of matching assets; 0 on error
     */
    public static int countAssets(AssetStatusFilter statusFilter) {
        int count = 0;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        // The default, used for GREEN and any filter without a case, counts unstarred assets still
        // inside their life: buy date plus DEPRLIFE days on or after today. With DEPRLIFE 365, an
        // asset bought 200 days ago counts and one bought 400 days ago does not. NOT(MSTATUS LIKE
        // '%*') is NULL for assets with no status row, so those are left out.
        String sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                " FROM MASSET LEFT OUTER JOIN MASSETST" +
                " ON MAsset.AUDIT = MASSETST.MID" +
                " WHERE (NOT(MASSETST.MSTATUS LIKE '%*')) AND" +
                " (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01')))+IFNULL(DEPRLIFE, 0))>=date(julianday(date('now'))))" +
                " ORDER BY BUYDATEF";
        switch (statusFilter) {
            // RED counts unstarred assets with a real buy date, not the fallback, whose buy date
            // plus DEPRLIFE is already before today.
            case RED:
                sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                        " FROM MASSET LEFT OUTER JOIN MASSETST" +
                        " ON MAsset.AUDIT = MASSETST.MID" +
                        " WHERE ((NOT(MASSETST.MSTATUS LIKE '%*')) AND" +
                        " (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01'))))<>'1900-01-01'))" +
                        " AND (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01')))+IFNULL(DEPRLIFE, 0))<date('now'))" +
                        " ORDER BY BUYDATEF";
                break;
            // YELLOW compares the end-of-life date with a fixed date written into the SQL rather
            // than with today.
            case YELLOW:
                sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                        " FROM MASSET LEFT OUTER JOIN MASSETST" +
                        " ON MAsset.AUDIT = MASSETST.MID" +
                        " WHERE (NOT(MASSETST.MSTATUS LIKE '%*')) AND" +
                        " (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01')))+IFNULL(DEPRLIFE, 0))<date(julianday(date('1990-01-01'))))" +
                        " ORDER BY BUYDATEF";
                break;
            // ORANGE counts statuses ending in a single "*" but not "**"; RETIRED, below, counts
            // those ending in "**".
            case ORANGE:
                sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                        " FROM MASSET LEFT OUTER JOIN MASSETST" +
                        " ON MAsset.AUDIT = MASSETST.MID" +
                        " WHERE (NOT(MASSETST.MSTATUS LIKE '%**')) AND MASSETST.MSTATUS LIKE '%*' ORDER BY BUYDATEF";
                break;
            case RETIRED:
                sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                        " FROM MASSET LEFT OUTER JOIN MASSETST" +
                        " ON MAsset.AUDIT = MASSETST.MID" +
                        " WHERE (MASSETST.MSTATUS LIKE '%**')";
                break;
            default:
                break;
        }
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // The count is read as text and parsed through CommonHelper.parseIntOrZero; any
                // exception is printed and leaves count at 0.
                count = CommonHelper.parseIntOrZero(cursor.getString(cursor.getColumnIndex("ASSETCOUNT")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        return count;
    }

    /**
     * Finds an asset by its tool number. Returns the ASSET id if found, or an empty string.
     */
    public static String findAssetByToolNumber(String toolNum) {
        String assetNum = "";
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String selectionArgs[] = new String[1];
            selectionArgs[0] = toolNum.trim().toLowerCase();
            // With several rows sharing a tool number, the first one the scan returns wins, since
            // there is no ORDER BY.
            cursor = db.rawQuery("SELECT IFNULL(MASSET.ASSET, '') AS ASSET FROM MASSET WHERE LOWER(MASSET.TOOLNUM)=?", selectionArgs);
            if (cursor.moveToFirst()) {
                assetNum = cursor.getString(cursor.getColumnIndex("ASSET"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        return assetNum;
    }

    // ------------------------------------------------------------------ //
    //  Public instance methods
    // ------------------------------------------------------------------ //

    /** Returns the location (account) record associated with this asset. */
    public LocationRecord getUserAccount() {
        // The Office is built from the raw OFFICE value; without an ID there is no account and
        // null is returned, otherwise the parsed floor info builds the LocationRecord.
        Office session = new Office(office);
        if (!session.hasId()) {
            return null;
        }
        return session.parseFloorInfo().buildResult();
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Same path as getUserAccount, but returns the result value, or "-1" when the office has no
     * ID.
     */
    public String getAccountId() {
        Office session = new Office(office);
        if (!session.hasId()) {
            return "-1";
        }
        return session.parseFloorInfo().getResultValue();
    }

    public String getSerial() {
        return serial;
    }

    public String getState() {
        return state;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    /** Returns the end-of-life date (buy date + depreciation days). */
    public String getEndOfLifeDate() {
        // Starts from the placeholder default date text and returns it unchanged, without touching
        // the database, when buyDate is blank or equals that placeholder.
        String endOfLifeDate = "01/01/1900";
        if (buyDate.trim().length() > 0) {
            if (buyDate.trim().compareToIgnoreCase("01/01/1900") != 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = null;
                try {
                    String selectionArgs[] = new String[1];
                    selectionArgs[0] = asset.trim().toLowerCase();
                    // BUYDATE and DEPRLIFE are re-read from the row, so a buyDate set on this
                    // object but not saved only decides whether the lookup runs; the asset ID is
                    // trimmed and lowercased for the LOWER(ASSET) match.
                    cursor = db.rawQuery("SELECT IFNULL(BUYDATE, '01/01/1900') AS BUYDATE, IFNULL(DEPRLIFE, '0') AS DEPRLIFE FROM MASSET WHERE LOWER(MASSET.ASSET)=?", selectionArgs);
                    if (cursor.moveToFirst()) {
                        String deprLife = cursor.getString(cursor.getColumnIndex("DEPRLIFE"));
                        endOfLifeDate = cursor.getString(cursor.getColumnIndex("BUYDATE"));
                        try {
                            // The stored BUYDATE plus DEPRLIFE "30" gives the date 30 days later,
                            // formatted with the app's date pattern. A value shorter than eight
                            // characters, one that fails to parse, or a non-numeric DEPRLIFE
                            // leaves the raw BUYDATE text as the result; no matching row leaves
                            // the default.
                            if (endOfLifeDate.length() >= 8) {
                                endOfLifeDate = CommonHelper.formatDate(CommonHelper.addDays(CommonHelper.parseDate(endOfLifeDate), Integer.parseInt(deprLife)), CommonHelper.getDateFormatPattern());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db.isOpen()) {
                        db.close();
                    }
                    dbHelper.close();
                }
            }
        }
        return endOfLifeDate;
    }

    public String getAudit() {
        return audit;
    }

    public void setJob(String job) {
        this.job = job;
    }

    /** Counts repair orders for this asset's tool number whose PWOSTATUS is not '2'. */
    public int countOpenRepairs() {
        int open = 0;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String selectionArgs[] = new String[1];
            // Unlike getRepairIds, the tool number is only trimmed and compared with plain =,
            // without LOWER on either side.
            selectionArgs[0] = toolNum.trim();
            cursor = db.rawQuery("SELECT TRRepair.ID AS _id FROM TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE MASSET.TOOLNUM = ? AND PWOSTATUS <> '2' ORDER BY TRRepair.SDATE DESC", selectionArgs);
            if (cursor.moveToFirst()) {
                // getCount gives the number of open repairs; an empty result leaves 0.
                open = cursor.getCount();
            }
            return open;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
    }

    public String getTool() {
        return tool;
    }

    // ------------------------------------------------------------------ //
    //  Getters / setters
    // ------------------------------------------------------------------ //

    public void setAsset(String asset) {
        this.asset = asset;
    }

    /**
     * Returns the Office wrapper for the OFFICE value, or null when it has no ID.
     */
    public Office getSession() {
        Office session = new Office(office);
        return !session.hasId() ? null : session;
    }

    public String getToolNum() {
        return toolNum;
    }

    public void setLength(String length) {
        this.length = length;
    }

    /**
     * Returns listOfficeName, the list display value set by setOfficeName, not the OFFICE column
     * value that getOffice returns.
     */
    public String getOfficeName() {
        return listOfficeName;
    }

    /**
     * Returns assetRemark, which loadAsset fills with the worker's calculated name; a record never
     * loaded returns the "" from clearFields.
     */
    public String getWorkerName() {
        return assetRemark;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getSubCat() {
        return subCat;
    }

    public String getWarrantyDescr() {
        return warrantyDescr;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getWarrantyExpiryDate() {
        return warrantyExpiryDate;
    }

    public void setNewLabel(String newLabel) {
        this.newLabel = newLabel;
    }

    public String getWeeklyCost() {
        return weeklyCost;
    }

    public void setOffrentalDate(String offRentalDate) {
        this.offRentalDate = offRentalDate;
    }

    public String getWeight() {
        return weight;
    }

    public void setOffrentalNumber(String offRentalNumber) {
        this.offRentalNumber = offRentalNumber;
    }

    public String getWidth() {
        return width;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getWorker() {
        return worker;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setPerBatch(String perBatch) {
        this.perBatch = perBatch;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Returns the list display status set by setStatus; state, set by setStatusAlt, is a separate
     * field.
     */
    public String getStatus() {
        return listStatus;
    }

    public void setPoNum(String poNum) {
        this.poNum = poNum;
    }

    public String getAccount() {
        return account;
    }

    public void setPurchasePrice(String purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    // ------------------------------------------------------------------ //
    //  Data access
    // ------------------------------------------------------------------ //

    /**
     * Inserts this asset (with a freshly generated code) into the local database.
     *
     * @return the generated ASSET code on success, or an empty string on failure
     */
    public String insertAsset() {
        // Draws codes until assetNameExists reports one unused; each check opens and closes its
        // own connection.
        String generatedCode = "";
        do {
            generatedCode = generateCode();
        } while (assetNameExists(generatedCode));
        boolean inserted = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            // The new row takes the generated code as ASSET, while this object's asset field is
            // left unchanged; the code reaches the caller only as the return value.
            contentValues.put("ASSET", generatedCode);
            contentValues.put("OFFICE", office);
            contentValues.put("NAME", name);
            contentValues.put("JOB", job);
            contentValues.put("TOOL", tool);
            contentValues.put("DESCR", CommonHelper.sanitizeString(descr.trim()));
            // TOOLNUM is stored trimmed and upper-cased, while ASSETNAME falls back to the trimmed
            // tool number in its original case when assetName is blank.
            contentValues.put("TOOLNUM", toolNum.trim().toUpperCase());
            contentValues.put("PERBATCH", perBatch);
            // CHANGED "2" is what every insert path writes; the field updaters keep it instead of
            // writing "1".
            contentValues.put("CHANGED", "2");
            contentValues.put("AUDIT", audit);
            contentValues.put("ASSETLINK", assetLink);
            contentValues.put("NEWLABEL", newLabel);
            contentValues.put("MAKE", CommonHelper.sanitizeString(make));
            contentValues.put("MODEL", CommonHelper.sanitizeString(model));
            contentValues.put("SERIAL", CommonHelper.sanitizeString(serial));
            contentValues.put("BUYDATE", buyDate);
            contentValues.put("COMMENTS", CommonHelper.sanitizeString(comments.trim()));
            contentValues.put("ASSETNAME", (assetName.trim().equalsIgnoreCase("")) ? toolNum.trim() : CommonHelper.sanitizeString(assetName));
            contentValues.put("DEPRLIFE", CommonHelper.sanitizeString(deprLife));
            contentValues.put("ALAT", CommonHelper.sanitizeString(latitude));
            contentValues.put("ALONG", CommonHelper.sanitizeString(longitude));
            contentValues.put("DATESTART", dateStart);
            contentValues.put("WORKERID", workerId);
            contentValues.put("EFFRENTDATE", effRentDate);
            // The extra columns are written only when PDroidApp.isVersionSupported() is true;
            // loadAsset reads them under the same test, so both sides agree on the column set.
            if(PDroidApp.isVersionSupported()) {
                contentValues.put("STATE", state);
                contentValues.put("FED", fed);
                contentValues.put("ACCOUNT", account);
                contentValues.put("REFERENCENUMBER", referenceNumber);
                contentValues.put("PURCHASEPRICE", purchasePrice);
                contentValues.put("OFFRENTALNUMBER", offRentalNumber);
                contentValues.put("OFFRENTALDATE", offRentalDate);
                contentValues.put("WARRANTYDESCR", warrantyDescr);
                contentValues.put("WARRANTYEXPIRYDATE", warrantyExpiryDate);
                contentValues.put("DEPRECIATIONMETHOD", depreciationMethod);
                contentValues.put("SALVAGEVALUE", salvageValue);
                contentValues.put("CURRENTVALUE", currentValue);
                contentValues.put("REPAIRDESCRIPTION", repairDescription);
                contentValues.put("REPAIRDATE", repairDate);
                contentValues.put("ISSUEDATE", issueDate);
                contentValues.put("DATEDUEBACK", dateDueBack);
                contentValues.put("DATERETURNED", dateReturned);
                contentValues.put("PONUM", poNum);
                contentValues.put("WEEKLYCOST", weeklyCost);
                contentValues.put("RENTALRATE", rentalRate);
                contentValues.put("PURCHASEREQ", purchaseReq);
                contentValues.put("LENGTH", length);
                contentValues.put("WIDTH", width);
                // The table's column is spelled HIGHT; loadAsset and updateAsset use the same
                // spelling.
                contentValues.put("HIGHT", height);
                contentValues.put("WEIGHT", weight);
            }
            int rowId;
            contentValues = CommonHelper.sanitizeValues(contentValues);
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 on failure, so rowId >= 0 means the row was
            // written.
            rowId = (int)db.insert("MASSET", null, contentValues);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (rowId >= 0) {
                inserted = true;
            }
        }
        catch (Exception e) {
        } finally {
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        // An insert that failed or threw leaves inserted false, so "" is returned and saveSetting
        // is skipped; callers can test for "" to detect failure.
        if (inserted) {
            PDroidApp.saveSetting("WASSET");
            return generatedCode;
        } else {
            return "";
        }
    }

    public void setPurchaseReq(String purchaseReq) {
        this.purchaseReq = purchaseReq;
    }

    public String getAssetLink() {
        return assetLink;
    }

    /**
     * Inserts a minimal asset record whose tool number and name are a freshly generated code.
     *
     * @return true if the insert succeeded
     */
    public boolean insertMinimalAsset() {
        String generatedCode = "";
        do {
            generatedCode = generateCode();
        } while (assetNameExists(generatedCode));
        boolean inserted = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("ASSET", generatedCode);
            contentValues.put("OFFICE", office);
            contentValues.put("NAME", name);
            contentValues.put("JOB", job);
            contentValues.put("TOOL", tool);
            contentValues.put("DESCR", CommonHelper.sanitizeString(descr.trim()));
            // TOOLNUM and ASSETNAME both reuse the generated code, so the row has a non-blank tool
            // number and name from the start.
            contentValues.put("TOOLNUM", generatedCode);
            contentValues.put("PERBATCH", perBatch);
            contentValues.put("CHANGED", "2");
            contentValues.put("AUDIT", audit);
            contentValues.put("ASSETNAME", generatedCode);
            // Only these core columns are written; make, model, buy date, link and the
            // version-gated columns are not.
            int rowId;
            contentValues = CommonHelper.sanitizeValues(contentValues);
            db.beginTransaction();
            rowId = (int)db.insert("MASSET", null, contentValues);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (rowId >= 0) {
                inserted = true;
            }
        } catch(Exception e) {
            e.getMessage();
        }
        finally {
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        // Returns only success or failure; unlike insertAsset, the generated code is not handed
        // back.
        if (inserted) {
            PDroidApp.saveSetting("WASSET");
        }
        return inserted;
    }

    public String getAssetName() {
        return assetName;
    }

    /**
     * Checks whether an asset code has been set on this asset record.
     */
    public boolean hasAsset() {
        // After clearFields the asset is "", so a record that was never loaded returns false.
        return asset.trim().compareToIgnoreCase("") != 0;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * Returns the tool number, the same value as getToolNum.
     */
    public String getAssetTag() {
        return toolNum;
    }

    // ------------------------------------------------------------------ //
    //  Search / result helpers
    // ------------------------------------------------------------------ //

    /**
     * Returns a list of distinct values for a column, optionally filtered by a make value.
     *
     * @param columnName the column to query
     * @param make       optional make filter (can be null or empty)
     * @return an array starting with the column's prompt, followed by the distinct values
     */
    public String[] listDistinctValues(String columnName, String make) {
        // columnName goes into the SQL text as written and must name a MASSET column; only the
        // make value is bound as an argument.
        String[] records;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        // TRIM plus DISTINCT under COLLATE NOCASE folds values that differ only in case or
        // surrounding spaces, so "Acme " and "ACME" give one entry; blank values are skipped.
        String sql = "SELECT DISTINCT TRIM(" + columnName + ") COLLATE NOCASE AS " + columnName + " FROM MASSET WHERE TRIM(" + columnName + ") != '' ORDER BY " + columnName + " ASC";
        try {
            TrsnStore settings = PDroidApp.getSettings();
            // The make filter applies only when make has text, does not start with "SELECT" once
            // upper-cased, and settings.hasDefaultUnitOrNoExtra() is false. Passing back the
            // default prompt "Select Make" therefore lists every value.
            if (null != make && make.trim().length() > 0 && !make.toUpperCase().startsWith("SELECT") && !settings.hasDefaultUnitOrNoExtra()) {
                sql = "SELECT DISTINCT TRIM(" + columnName + ") COLLATE NOCASE AS " + columnName + " FROM MASSET WHERE UPPER(TRIM(MAKE)) = UPPER((?)) and TRIM(" + columnName + ") != '' ORDER BY " + columnName + " ASC";
                cursor = db.rawQuery(sql, new String[]{make});
            } else {
                cursor = db.rawQuery(sql, null);
            }
            if (cursor.moveToFirst()) {
                // Index 0 holds the prompt from selectPrompt and indexes 1 to count hold the
                // values in order, so three models give an array of four.
                records = new String[cursor.getCount() + 1];
                records[0] = selectPrompt(columnName);
                for (int kk = 1; kk < (cursor.getCount() + 1); kk++) {
                    records[kk] = cursor.getString(cursor.getColumnIndex(columnName));
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } else {
                records = new String[1];
                records[0] = selectPrompt(columnName);
            }
        } catch (SQLiteException e) {
            // A SQLite error still returns a one-element array holding the prompt, so the dropdown
            // keeps its first entry.
            records = new String[1];
            records[0] = selectPrompt(columnName);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        return records;
    }

    public void setRentalRate(String rentalRate) {
        this.rentalRate = rentalRate;
    }

    public String getAssetFloor() {
        return assetFloor;
    }

    /**
     * Fills this object from the MASSET row whose ID matches the trimmed, lowercased argument and
     * returns false when no row matches, leaving the other fields as they were. The tool join
     * supplies the subcategory ID into tool and the category ID into assetCategory.
     */
    public boolean loadAsset(String assetNumber){
        SQLiteDatabase database;
        SQLiteOpenHelper mh = new DatabaseHelper(PDroidApp.getAppContext());
        database = mh.getReadableDatabase();
        boolean assetLoaded = true;
        String tempQuery;
        // IFNULL defaults keep every getString result non-null: "" for text, a placeholder date
        // string for BUYDATE, DATESTART and EFFRENTDATE, and the fallback for BUYDATEF; DEPRLIFE
        // defaults to "" here, not the "0" the list queries use.
        String assetQuery = "SELECT " +
                "IFNULL(MASSET.ASSET, '') AS ASSET, " +
                "IFNULL(MASSET.OFFICE, '') AS OFFICE, " +
                "IFNULL(MASSET.NAME, '') AS NAME, " +
                "IFNULL(MASSET.JOB, '') AS JOB, " +
                "IFNULL(MASSET.TOOL, '') AS TOOL, " +
                "IFNULL(TRTOOL.ID, '') AS SUBCATEGORY, " +
                "IFNULL(TRTOOL.CATID, '') AS CATEGORY, " +
                "IFNULL(MASSET.DESCR, '') AS DESCR, " +
                "IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, " +
                "IFNULL(MASSET.PERBATCH, '') AS PERBATCH, " +
                "IFNULL(MASSET.CHANGED, '') AS CHANGED, " +
                "IFNULL(MASSET.AUDIT, '') AS AUDIT, " +
                "IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK, " +
                "IFNULL(MASSET.NEWLABEL, '') AS NEWLABEL, " +
                "IFNULL(MASSET.MAKE, '') AS MAKE, " +
                "IFNULL(MASSET.MODEL, '') AS MODEL, " +
                "IFNULL(MASSET.SERIAL, '') AS SERIAL, " +
                "IFNULL(MASSET.BUYDATE, '01/01/1900') AS BUYDATE, " +
                "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " +
                "IFNULL(MASSET.ASSETNAME, '') AS ASSETNAME, " +
                "IFNULL(MASSET.DEPRLIFE, '') AS DEPRLIFE, " +
                "IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, " +
                "IFNULL(MASSET.ALAT, '') AS ALAT, " +
                "IFNULL(MASSET.ALONG, '') AS ALONG, " +
                "IFNULL(MASSET.DATESTART, '01/01/1900') AS DATESTART, " +
                "IFNULL(MASSET.WORKERID, '') AS WORKERID, " +
                "IFNULL(MASSET.EFFRENTDATE, '01/01/1900') AS EFFRENTDATE, " +
                "IFNULL(MASSET.SELECTED, '') AS SELECTED";

        // The base statement is built first and, when the version is supported, rebuilt from the
        // longer column list, so the columns read below match the statement.
        tempQuery = assetQuery +
                " FROM MASSET " +
                "LEFT OUTER JOIN TRTOOL ON MASSET.Tool = TRTOOL.ID " +
                "WHERE LOWER(MASSET.ASSET)=?";

        if (PDroidApp.isVersionSupported()) {
            assetQuery = assetQuery + ", " +
                    "IFNULL(MASSET.STATE, '') AS STATE, " +
                    "IFNULL(MASSET.FED, '') AS FED, " +
                    "IFNULL(MASSET.ACCOUNT, '') AS ACCOUNT, " +
                    "IFNULL(MASSET.REFERENCENUMBER, '') AS REFERENCENUMBER, " +
                    "IFNULL(MASSET.PURCHASEPRICE, '') AS PURCHASEPRICE, " +
                    "IFNULL(MASSET.OFFRENTALNUMBER, '') AS OFFRENTALNUMBER, " +
                    "IFNULL(MASSET.OFFRENTALDATE, '') AS OFFRENTALDATE, " +
                    "IFNULL(MASSET.WARRANTYDESCR, '') AS WARRANTYDESCR, " +
                    "IFNULL(MASSET.WARRANTYEXPIRYDATE, '') AS WARRANTYEXPIRYDATE, " +
                    "IFNULL(MASSET.DEPRECIATIONMETHOD, '') AS DEPRECIATIONMETHOD, " +
                    "IFNULL(MASSET.SALVAGEVALUE, '') AS SALVAGEVALUE, " +
                    "IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, " +
                    "IFNULL(MASSET.REPAIRDESCRIPTION, '') AS REPAIRDESCRIPTION, " +
                    "IFNULL(MASSET.REPAIRDATE, '') AS REPAIRDATE, " +
                    "IFNULL(MASSET.ISSUEDATE, '') AS ISSUEDATE, " +
                    "IFNULL(MASSET.DATEDUEBACK, '') AS DATEDUEBACK, " +
                    "IFNULL(MASSET.DATERETURNED, '') AS DATERETURNED, " +
                    "IFNULL(MASSET.PONUM, '') AS PONUM, " +
                    "IFNULL(MASSET.WEEKLYCOST, '') AS WEEKLYCOST, " +
                    "IFNULL(MASSET.RENTALRATE, '') AS RENTALRATE, " +
                    "IFNULL(MASSET.PURCHASEREQ, '') AS PURCHASEREQ, " +
                    "IFNULL(MASSET.LENGTH, '') AS LENGTH, " +
                    "IFNULL(MASSET.WIDTH, '') AS WIDTH, " +
                    "IFNULL(MASSET.HIGHT, '') AS HIGHT, " +
                    "IFNULL(MASSET.WEIGHT, '') AS WEIGHT";
            tempQuery = assetQuery +
                    " FROM MASSET " +
                    "LEFT OUTER JOIN TRTOOL ON MASSET.Tool = TRTOOL.ID " +
                    "WHERE LOWER(MASSET.ASSET)=?";
        }

        Cursor cursor = null;
        try {
            // A null assetNumber throws inside the try, and the finally block still closes the
            // cursor, database and helper.
            cursor = database.rawQuery(tempQuery, new String[] {assetNumber.trim().toLowerCase()});

            if (cursor.moveToFirst()) {
                asset = cursor.getString(cursor.getColumnIndex("ASSET"));
                office = cursor.getString(cursor.getColumnIndex("OFFICE"));
                name = cursor.getString(cursor.getColumnIndex("NAME"));
                job = cursor.getString(cursor.getColumnIndex("JOB"));
                // tool takes TRTOOL.ID from the join, so it is "" when MASSET.TOOL has no matching
                // TRTOOL row.
                tool = cursor.getString(cursor.getColumnIndex("SUBCATEGORY"));
                descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                toolNum = cursor.getString(cursor.getColumnIndex("TOOLNUM"));
                perBatch = cursor.getString(cursor.getColumnIndex("PERBATCH"));
                // The CHANGED column lands in assetCode, the field that getChanged, setChanged and
                // the updaters' "2" check use.
                assetCode = cursor.getString(cursor.getColumnIndex("CHANGED"));
                audit = cursor.getString(cursor.getColumnIndex("AUDIT"));
                assetLink = cursor.getString(cursor.getColumnIndex("ASSETLINK"));
                newLabel = cursor.getString(cursor.getColumnIndex("NEWLABEL"));
                make = cursor.getString(cursor.getColumnIndex("MAKE"));
                model = cursor.getString(cursor.getColumnIndex("MODEL"));
                serial = cursor.getString(cursor.getColumnIndex("SERIAL"));
                buyDate = cursor.getString(cursor.getColumnIndex("BUYDATE"));
                comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));
                assetName = cursor.getString(cursor.getColumnIndex("ASSETNAME"));
                deprLife = cursor.getString(cursor.getColumnIndex("DEPRLIFE"));
                latitude = cursor.getString(cursor.getColumnIndex("ALAT"));
                longitude = cursor.getString(cursor.getColumnIndex("ALONG"));
                dateStart = cursor.getString(cursor.getColumnIndex("DATESTART"));
                workerId = cursor.getString(cursor.getColumnIndex("WORKERID"));
                effRentDate = cursor.getString(cursor.getColumnIndex("EFFRENTDATE"));
                selected = cursor.getString(cursor.getColumnIndex("SELECTED"));
                buyDateF = cursor.getString(cursor.getColumnIndex("BUYDATEF"));
                assetCategory = cursor.getString(cursor.getColumnIndex("CATEGORY"));


                // The extra columns are read under the same version test that added them to the
                // statement; a column absent from the cursor would make getColumnIndex return -1.
                if (PDroidApp.isVersionSupported()) {

                    state = cursor.getString(cursor.getColumnIndex("STATE"));
                    fed = cursor.getString(cursor.getColumnIndex("FED"));
                    account = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
                    referenceNumber = cursor.getString(cursor.getColumnIndex("REFERENCENUMBER"));
                    purchasePrice = cursor.getString(cursor.getColumnIndex("PURCHASEPRICE"));
                    offRentalNumber = cursor.getString(cursor.getColumnIndex("OFFRENTALNUMBER"));
                    offRentalDate = cursor.getString(cursor.getColumnIndex("OFFRENTALDATE"));
                    warrantyDescr = cursor.getString(cursor.getColumnIndex("WARRANTYDESCR"));
                    warrantyExpiryDate = cursor.getString(cursor.getColumnIndex("WARRANTYEXPIRYDATE"));
                    depreciationMethod = cursor.getString(cursor.getColumnIndex("DEPRECIATIONMETHOD"));
                    salvageValue = cursor.getString(cursor.getColumnIndex("SALVAGEVALUE"));
                    currentValue = cursor.getString(cursor.getColumnIndex("CURRENTVALUE"));
                    repairDescription = cursor.getString(cursor.getColumnIndex("REPAIRDESCRIPTION"));
                    repairDate = cursor.getString(cursor.getColumnIndex("REPAIRDATE"));
                    issueDate = cursor.getString(cursor.getColumnIndex("ISSUEDATE"));
                    dateDueBack = cursor.getString(cursor.getColumnIndex("DATEDUEBACK"));
                    dateReturned = cursor.getString(cursor.getColumnIndex("DATERETURNED"));
                    poNum = cursor.getString(cursor.getColumnIndex("PONUM"));
                    weeklyCost = cursor.getString(cursor.getColumnIndex("WEEKLYCOST"));
                    rentalRate = cursor.getString(cursor.getColumnIndex("RENTALRATE"));
                    purchaseReq = cursor.getString(cursor.getColumnIndex("PURCHASEREQ"));
                    length = cursor.getString(cursor.getColumnIndex("LENGTH"));
                    width = cursor.getString(cursor.getColumnIndex("WIDTH"));
                    height = cursor.getString(cursor.getColumnIndex("HIGHT"));
                    weight = cursor.getString(cursor.getColumnIndex("WEIGHT"));
                }
            } else {
                assetLoaded = false;
            }
        }
            finally {
            if (cursor != null)
                cursor.close();
            if (database.isOpen())
                database.close();
            mh.close();
        }

        // The worker name is looked up after the database is closed and runs even when no row
        // matched, using whatever workerId then holds.
        assetRemark = getLabel();

        return assetLoaded;
    }


    public void setRepairDate(String repairDate) {
        this.repairDate = repairDate;
    }


    /**
     * Returns assetCode, where loadAsset stores the CHANGED column and setChanged writes.
     */
    public String getChanged() {
        return assetCode;
    }

    /**
     * Builds rows for an asset picker as {display text, tool number} pairs, or returns null when
     * nothing matches or SQLite throws. param2 filters by tool ID and param3 by office label, each
     * "-1" when unset; param1 only decides whether either filter is used and is never bound
     * itself. label limits the list to assets with an RP or MP repair, and desc adds the age
     * filter.
     */
    public String[][] queryAssets(String param1, String param2, String param3, SearchField sortBy, DropdownMode allowNoColumn, Boolean label, Boolean desc, String physFrom) {
        var context = PDroidApp.getAppContext();
        var dbhelper = new DatabaseHelper(context);
        var db = dbhelper.getReadableDatabase();

        // colmap is indexed by ColLocList digit minus one: digit 1 is TOOLNUM, 4 is ADESCR, 8 and
        // 9 are ALAT and ALONG; each name is an alias in the SELECT below.
        var colmap = new String[]{"TOOLNUM", "CATEGORY", "SUBCATEGORY", "ADESCR", "MAKE", "MODEL", "SERIAL", "ALAT", "ALONG"};

        var where = "";
        var opts_in_name = false;
        var use_location_as_name = false;
        // true when the age filter uses each asset's own DEPRLIFE and binds no argument
        var allow_nulls = false;
        // Holds the ORDER BY list and, outside the ColLocList layout, the column used as display
        // text.
        var preview_column = "";
        var collocIntList = new int[0];

        // OTHER reads the ColLocList setting: a string of digits picks both the sort order and the
        // columns joined into each row's display text; a non-numeric setting falls back to
        // TOOLNUM.
        if (sortBy == SearchField.OTHER) {
            var collocList = PDroidApp.getSessionManager().findByScreenAndField("Repair0Insp", "ColLocList").getCategory();
            if (StringUtils.isInteger(collocList)) {
                use_location_as_name = true;
                var collocListInt = collocList.toCharArray();
                var collocListIntLen = collocList.length();
                collocIntList = new int[collocListIntLen];
                for (var i = 0; i < collocList.length(); i++)
                    collocIntList[(i) + (0)] = collocListInt[i] - 48;

                // When GpsTracker reports latitude and longitude as configured, ALAT and ALONG
                // parts are gathered into a trailing parenthesised group instead of being joined
                // with dashes.
                opts_in_name = (GpsTracker.isLatLongConfigured());
                preview_column = "";
                for (var i = 0; i < collocListIntLen; i++) {
                    preview_column = preview_column + colmap[collocIntList[i] - 1] + " ASC, ";
                }

                // Drops the final ", " so the list ends on a column, giving "SUBCATEGORY ASC,
                // TOOLNUM ASC" for "31".
                if (preview_column.endsWith(", ")) {
                    preview_column = preview_column.substring(0, preview_column.length() - 2);
                }
            } else {
                preview_column = "TOOLNUM";
            }
        } else {
            // The other sort fields pick one column for both sorting and display: LABEL shows the
            // asset ID, ASSETNAME the NAME column, DESCRIPTION a tool-number-and-description pair
            // built in the loop below.
            switch (sortBy) {
                case LABEL:
                    preview_column = "_id";
                    break;
                case DESCRIPTION:
                    preview_column = "ADESCR";
                    break;
                case ASSETNAME:
                    preview_column = "NAME";
                    break;
                case TOOLNUM:
                default:
                    preview_column = "TOOLNUM";
                    break;
            }
        }

        var bothDropDown = false;
        var physPeriod = "";
        var physJoin = "";
        // This first age clause opens with WHERE because the unfiltered statement has no other
        // condition. With physFrom "-1" it uses each asset's DEPRLIFE, counting zero or less as
        // one day, and binds nothing; otherwise physFrom is the day count. MASSETST is joined only
        // in this mode, for the "**" status test.
        if (desc) {
            if (physFrom.equals("-1")) {
                allow_nulls = true;
                physPeriod = " WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
            } else {
                physPeriod = " WHERE DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
            physJoin = " LEFT JOIN MASSETST ON MASSET.AUDIT = MASSETST.MID";
        }
        where = String.format(Locale.US, "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID %s ORDER BY %s", physJoin + physPeriod, preview_column);
        // label switches to an inner join on TRRepair limited to types RP and MP, so only assets
        // with such a repair remain; DISTINCT keeps one row per asset when it has several repairs.
        if (label) {
            where = String.format(Locale.US, "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.ASSET AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') %s ORDER BY %s", physJoin + physPeriod, preview_column);
        }

        // Rebuilds the age clause with AND for the filtered statements below, which open their
        // WHERE with the tool or office test.
        if (desc) {
            if (physFrom.equals("-1")) {
                allow_nulls = true;
                physPeriod = " AND DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - (CASE WHEN MASSET.DEPRLIFE <= 0 THEN '1' ELSE MASSET.DEPRLIFE END)) AND substr(MASSETST.MSTATUS, -2) != '**'";
            } else {
                physPeriod = " AND DATE(JULIANDAY(DATE(IFNULL(MASSET.BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?) AND substr(MASSETST.MSTATUS, -2) != '**'";
            }
        }
        String queryString;
        // BOTH_DROPDOWN with both IDs set filters by tool ID and office label together, binding
        // param2, param3 and, for a numeric day count, physFrom.
        if (allowNoColumn == DropdownMode.BOTH_DROPDOWN && param2.trim().compareToIgnoreCase("-1") != 0 && param3.trim().compareToIgnoreCase("-1") != 0) {
            bothDropDown = true;
            queryString = "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY";
            if (label)
                queryString += " FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.ASSET ";
            else
                queryString += " FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID ";

            queryString = queryString + " INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL";

            // For inner joins a condition filters the same whether it sits in this office ON
            // clause or in the TRRepair one, so appending it here still limits rows to RP and MP
            // repairs.
            if (label) {
                queryString = queryString + " AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') ";
            }
            queryString += physJoin;
            queryString += " WHERE TRTOOL.ID = ? AND TROFFICE.LABEL = ? ";
            queryString += physPeriod;
            queryString += " ORDER BY " + preview_column;
            where = queryString;
        }

        var _param1 = param1;
        // Without both dropdowns, a set param1 selects one filter. The office filter is used when
        // the mode is not ASSET_SUB_CAT and no tool ID is set, provided the mode is
        // LOCATION_FLOOR_OFFICE or an office label is set; otherwise _param1 becomes "-1" and the
        // unfiltered statement stays.
        if (!bothDropDown && param1.trim().compareToIgnoreCase("-1") != 0) {
            if (allowNoColumn != DropdownMode.ASSET_SUB_CAT && (param2.trim().compareToIgnoreCase("-1") == 0)) {
                if (allowNoColumn == DropdownMode.LOCATION_FLOOR_OFFICE || param3.trim().compareToIgnoreCase("-1") != 0) {
                    queryString = "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET ";

                    if (label) {
                        queryString += "INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.Asset AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') ";
                    } else {
                        queryString += "INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID ";
                    }

                    queryString = queryString + physJoin;
                    queryString = queryString + " WHERE TROFFICE.LABEL = ? " + physPeriod + " ORDER BY " + preview_column;
                    where = queryString;
                    // The office label replaces _param1, so the binding step below treats it as
                    // the single filter value.
                    _param1 = param3;
                } else {
                    _param1 = "-1";
                }
            } else {
                // Tool filter: ASSET_SUB_CAT mode, or any mode with a tool ID set, binds param2
                // against TRTOOL.ID.
                queryString = "SELECT DISTINCT MASSET.ASSET AS _id, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(MASSET.DESCR, '') AS ADESCR, IFNULL(MASSET.NAME, '') AS NAME, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.CATTOOL, '') AS CATEGORY, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCATEGORY FROM MASSET INNER JOIN TRTOOL ON MASSET.TOOL = TRTOOL.ID ";
                if (label) {
                    queryString += "INNER JOIN TRRepair ON MASSET.ASSET = TRRepair.ASSET AND (TRRepair.RType = 'RP' OR TRRepair.RType = 'MP') ";
                }
                queryString = queryString + physJoin;
                queryString = queryString + " WHERE TRTOOL.ID = ? " + physPeriod + " ORDER BY " + preview_column;
                where = queryString;
                _param1 = param2;
            }
        }


        Cursor c = null;
        String[][] assets = null;
        try {
            if (bothDropDown) {
                // Arguments follow placeholder order, filter values before the day count:
                // ASSET_SUB_CAT with param2 "17" and desc with physFrom "30" binds {"17", "30"},
                // and with physFrom "-1" only {"17"}.
                c = (desc && !allow_nulls) ? db.rawQuery(where, new String[]{param2, param3, physFrom}) : db.rawQuery(where, new String[]{param2, param3});
            } else if (_param1.trim().compareToIgnoreCase("-1") != 0) {
                c = (desc && !allow_nulls) ? db.rawQuery(where, new String[]{_param1, physFrom}) : db.rawQuery(where, new String[]{_param1});
            } else {
                c = (desc && !allow_nulls) ? db.rawQuery(where, new String[]{physFrom}) : db.rawQuery(where, null);
            }


            if (c.moveToFirst()) {
                // Each row becomes a two-element array: index 0 is the display text and index 1
                // the tool number used to pick the asset.
                assets = new String[c.getCount()][2];
                for (var i = 0; i < c.getCount(); i++) {
                    // ColLocList layout: chosen columns are joined with " - ", and with GPS
                    // configured latitude and longitude go into a trailing group, so digits "18"
                    // with tool number T100 and latitude 12.5 give "T100 - (12.5)".
                    if (use_location_as_name && collocIntList.length > 0) {
                        var tmpStr = "";
                        var portion = "";
                        for (int p = 0; p < collocIntList.length; p++) {
                            var column = colmap[collocIntList[p] - 1];
                            var nameParts = c.getString(c.getColumnIndex(column));
                            if (opts_in_name && (column.equalsIgnoreCase("ALAT") || column.equalsIgnoreCase("ALONG"))) {
                                portion = portion + nameParts + ", ";
                            } else {
                                tmpStr = tmpStr + nameParts + " - ";
                            }
                        }

                        if (opts_in_name) {
                            if (portion.endsWith(", ")) {
                                portion = portion.substring(0, portion.length() - 2);
                            }
                            if (!portion.equals("")) {
                                portion = "(" + portion + ")";
                                tmpStr = tmpStr + portion;
                            }
                        }

                        // Removes the trailing dash left after the last joined column.
                        if (tmpStr.endsWith("- ")) {
                            tmpStr = tmpStr.substring(0, tmpStr.length() - 2);
                        }

                        var toolNum = c.getString(c.getColumnIndex("TOOLNUM"));
                        assets[i][0] = tmpStr;
                        assets[i][1] = toolNum;
                    } else {
                        // Description sorting shows tool number and description together, such as
                        // "T100 - Pump".
                        if (preview_column.equalsIgnoreCase("ADESCR")) {
                            var col = c.getString(c.getColumnIndex(preview_column));
                            var col1 = c.getString(c.getColumnIndex("TOOLNUM"));
                            assets[i][0] = col1 + " - " + col;
                            assets[i][1] = col1;
                        } else {
                            assets[i][0] = c.getString(c.getColumnIndex(preview_column));
                            assets[i][1] = c.getString(c.getColumnIndex("TOOLNUM"));
                        }
                    }

                    // Stops early if the cursor runs out before getCount rows are filled.
                    var moved = c.moveToNext();
                    if (!moved) break;
                }
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db.isOpen()) {
                db.close();
            }
            dbhelper.close();
        }
        return assets;
    }

    /**
     * Stores the text in repairDescription, so updateAsset and the insert paths write it as
     * REPAIRDESCRIPTION when the version is supported.
     */
    public void setFilter(String repairPartSearch) {
        repairDescription = repairPartSearch;
    }

    /**
     * Writes only office, name, job and audit plus one mode-dependent column: WORKERID when worker
     * mode is enabled, otherwise COMMENTS when settings.hasDefaultUnitOrNoExtra() is true.
     * updateAsset writes the full field set.
     */
    public boolean saveAsset() {
        var settings = PDroidApp.getSettings();

        var success = false;
        // Worker mode is read once per save and decides which extra column is written.
        var websiteMode = WorkerRepository.isWorkerEnabled();
        var context = PDroidApp.getAppContext();
        var dbhelper = new DatabaseHelper(context);
        var db = dbhelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("OFFICE", office);
            values.put("NAME", name);
            values.put("JOB", job);
            values.put("AUDIT", audit);

            if (websiteMode) {
                values.put("WORKERID", workerId);
            } else if (settings.hasDefaultUnitOrNoExtra()) {
                values.put("COMMENTS", CommonHelper.sanitizeString(comments.trim()));
            }

            // CHANGED is added after sanitizeValues has run on the other values.
            values = CommonHelper.sanitizeValues(values);

            if (assetCode.compareToIgnoreCase("2") != 0) {
                values.put("CHANGED", "1"); //add changed flag
            }

            db.beginTransaction();
            // Matches ASSET exactly with the ID loadAsset stored; a record never loaded binds ""
            // and so updates no asset with a real ID, yet still reports success.
            var affectedRows = db.update("MASSET", values, "ASSET=?", new String[]{asset});
            db.setTransactionSuccessful();
            db.endTransaction();

            if (affectedRows >= 0) {
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) {
                db.close();
            }
            dbhelper.close();
        }

        if (success) {
            PDroidApp.saveSetting("WASSET");
        }
        return success;
    }

    public void setLocation(String location) {
        locationName = location;
    }

    /**
     * Returns currentValue, the field that setCurrentValueAlt sets and the CURRENTVALUE column
     * fills, not a floor value.
     */
    public String getFloor() {
        return currentValue;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Create one or more copies of an asset but assign each with a unique asset id and tool number.
     * @param quantity An integer value specifying how many copies are to be made.
     * @return An arraylist of all the new copies created. Each element in the list is a key-value map containing the asset ID and associated asset tool number.
     * The keys used for the asset ID and tool number are "assetID" and "toolnum" respectively.
     */
    public ArrayList<HashMap<String, String>> replicate(int quantity){
        char alpha;
        String assetNo, currentTool;
        ArrayList<HashMap<String, String>> assetList = new ArrayList<>();

        // Each pass makes one copy: a fresh asset ID, a tool number unused in MASSET, an insert,
        // and on success an optional label copy and a result entry. A quantity of zero or less
        // returns an empty list without calling saveSetting.
        for(int counter = 1; counter <= quantity; counter++){

            //Ensure the asset ID is unique relative to records in the database.
            do{
                assetNo = generateCode();
            }while(assetNameExists(assetNo));

            // The counter is padded to two digits, so copy 3 gets "03", copy 12 stays "12" and
            // copy 100 has three digits.
            String tempCounter = String.valueOf(counter);
            if(counter < 10){
                tempCounter = "0" + tempCounter;
            }

            //Ensure the new copy's tool number is unique relative to an existing record in the database.
            //The loop is only exited once the newly generated value hasn't been used.
            alpha = 96;

            //Try the next lowercase letter on each pass, staying on 'z' once it is reached.
            do{
                // alpha starts at 96, the character just before 'a', so the first pass tries 'a'.
                if(alpha < 122){
                    alpha++;
                }

                // The source tool number is cut to its first 16 characters before the suffix is
                // added: "PUMP-7" and copy 3 try "PUMP-7-a03", then "PUMP-7-b03" if that one
                // exists.
                String toolNumber = toolNum.length() > 16 ? toolNum.substring(0, 16) : toolNum;

                currentTool = toolNumber + "-" + alpha + tempCounter;
            }while(toolNumberExists(currentTool));

            Log.i("REPLICATE", currentTool);

            // Each copy opens and closes its own helper, so a failed copy leaves the loop running
            // for the rest.
            DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db= dbHelper.getWritableDatabase();
            boolean inserted = false;
            try{
                ContentValues values= new ContentValues();
                // The copy takes the fresh ID and tool number and uses the tool number as
                // ASSETNAME; the remaining columns come from this object's fields.
                values.put("ASSET", assetNo);
                values.put("OFFICE", office);
                values.put("NAME", name);
                values.put("JOB", job);
                values.put("TOOL", tool);
                values.put("DESCR", CommonHelper.sanitizeString(descr.trim()));
                values.put("TOOLNUM", currentTool);
                values.put("PERBATCH", perBatch);
                // CHANGED "2", as on the other insert paths.
                values.put("CHANGED", "2");
                values.put("AUDIT", audit);
                values.put("ASSETLINK", assetLink);
                values.put("NEWLABEL", newLabel);
                values.put("MAKE", CommonHelper.sanitizeString(make));
                values.put("MODEL", CommonHelper.sanitizeString(model));
                values.put("SERIAL", CommonHelper.sanitizeString(serial));
                values.put("COMMENTS", CommonHelper.sanitizeString(comments.trim()));
                values.put("ASSETNAME", currentTool); //Asset Name
                values.put("DEPRLIFE", CommonHelper.sanitizeString(deprLife));
                values.put("ALAT", CommonHelper.sanitizeString(latitude));
                values.put("ALONG", CommonHelper.sanitizeString(longitude));
                values.put("DATESTART", dateStart);
                values.put("WORKERID", workerId);
                values.put("EFFRENTDATE", effRentDate);
                if(PDroidApp.isVersionSupported()){
                    values.put("STATE", state);
                    values.put("FED", fed);
                    values.put("ACCOUNT", account);
                    values.put("REFERENCENUMBER", referenceNumber);
                    values.put("PURCHASEPRICE", purchasePrice);
                    values.put("OFFRENTALNUMBER", offRentalNumber);
                    values.put("OFFRENTALDATE", offRentalDate);
                    values.put("WARRANTYDESCR", warrantyDescr);
                    values.put("WARRANTYEXPIRYDATE", warrantyExpiryDate);
                    values.put("DEPRECIATIONMETHOD", depreciationMethod);
                    values.put("SALVAGEVALUE", salvageValue);
                    values.put("CURRENTVALUE", currentValue);
                    values.put("REPAIRDESCRIPTION", repairDescription);
                    values.put("REPAIRDATE", repairDate);
                    values.put("ISSUEDATE", issueDate);
                    values.put("DATEDUEBACK", dateDueBack);
                    values.put("DATERETURNED", dateReturned);
                    values.put("PONUM", poNum);
                    values.put("WEEKLYCOST", weeklyCost);
                    values.put("RENTALRATE", rentalRate);
                    values.put("PURCHASEREQ", purchaseReq);
                    values.put("LENGTH", length);
                    values.put("WIDTH", width);
                    values.put("HIGHT", height);
                    values.put("WEIGHT", weight);
                }

                values = CommonHelper.sanitizeValues(values);
                db.beginTransaction();
                int result = (int) db.insert("MASSET", null, values);
                db.setTransactionSuccessful();
                db.endTransaction();
                // A negative result from insert leaves inserted false, so this copy gets no label
                // and no entry in the result.
                if(result >= 0){
                    inserted = true;
                }
            }catch (Exception e){
                //A failed insert leaves this copy out of the returned list.
            }finally{
                if (db.isOpen())
                    db.close();
                dbHelper.close();
            }

            if(inserted){
                Placement replicateSetting = PDroidApp.getSessionManager().findByScreenAndField("Asset", "Replicate");
                Placement replicateSettingW = PDroidApp.getSessionManager().findByScreenAndField("Asset", "ReplicateW");

                //Skip the label when a replicate setting matches "y" and its value is "N".
                Boolean createLabel = true;
                if(replicateSetting.matchesLabel("y") && replicateSetting.getCategory().equalsIgnoreCase("N")){
                    createLabel = false;
                }else if(replicateSettingW.matchesLabel("y") && replicateSettingW.getCategory().equalsIgnoreCase("N")){
                    createLabel = false;
                }

                if(createLabel){
                    // copyRowToTable receives the loaded asset's ID as source and the new copy's
                    // ID as target, with "S" for both tables.
                    TrrmRecord.copyRowToTable("S", "S", asset, assetNo);
                }

                //Build a key-value map and save it to the assetList.
                HashMap<String, String> map = new HashMap<>();
                map.put("assetID", assetNo);
                map.put("toolnum", currentTool);
                assetList.add(map);
            }
        }

        // saveSetting runs once after the loop, only if at least one copy was inserted.
        if(assetList.size() > 0){
            PDroidApp.saveSetting("WASSET");
        }
        return assetList;
    }

    /**
     * Saves the fields of the currently loaded asset to its MASSET record. CHANGED is set to "1" unless the record's changed value is "2".
     * @return A boolean value which returns true if the update was successful or false otherwise.
     */
    public boolean updateAsset(){
        boolean saveStatus = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            // Writes the full field set through the getters except TOOLNUM, which updateToolNum
            // handles; ASSETNAME still falls back to the trimmed tool number when blank.
            values.put("OFFICE", getOffice());
            values.put("NAME", getNameAlt());
            values.put("JOB", getJob());
            values.put("TOOL", tool);
            values.put("DESCR", CommonHelper.sanitizeString(getDescr().trim()));
            values.put("PERBATCH", getPerBatch());
            if (assetCode.compareToIgnoreCase("2") != 0) {
                values.put("CHANGED", "1");
            }
            values.put("AUDIT", audit);
            values.put("ASSETLINK", assetLink);
            values.put("NEWLABEL", getNewLabelAlt());
            values.put("MAKE", CommonHelper.sanitizeString(getMakeAlt()));
            values.put("MODEL", CommonHelper.sanitizeString(getModelAlt()));
            values.put("SERIAL", CommonHelper.sanitizeString(serial));
            values.put("BUYDATE", getBuyDateAlt());
            values.put("COMMENTS", CommonHelper.sanitizeString(comments.trim()));
            values.put("ASSETNAME", assetName.trim().equalsIgnoreCase("") ? toolNum.trim() : CommonHelper.sanitizeString(assetName)); //Asset Name
            values.put("DEPRLIFE", CommonHelper.sanitizeString(getDeprLifeAlt()));
            values.put("ALAT", CommonHelper.sanitizeString(latitude));
            values.put("ALONG", CommonHelper.sanitizeString(longitude));
            values.put("DATESTART", getDateStart());
            values.put("WORKERID", workerId);
            values.put("EFFRENTDATE", effRentDate);
            if (PDroidApp.isVersionSupported()) {
                values.put("STATE", state);
                values.put("FED", getFed());
                values.put("ACCOUNT", account);
                values.put("REFERENCENUMBER", getReferenceNumber());
                values.put("PURCHASEPRICE", getPurchasePrice());
                values.put("OFFRENTALNUMBER", getOffRentalNumberAlt());
                values.put("OFFRENTALDATE", getOffRentalAlt());
                values.put("WARRANTYDESCR", warrantyDescr);
                values.put("WARRANTYEXPIRYDATE", warrantyExpiryDate);
                values.put("DEPRECIATIONMETHOD", getDepreciationAlt());
                values.put("SALVAGEVALUE", getSalvageValue());
                values.put("CURRENTVALUE", currentValue);
                values.put("REPAIRDESCRIPTION", getRepairDescrValue());
                values.put("REPAIRDATE", getRepairDate());
                values.put("ISSUEDATE", getIssueDateAlt());
                values.put("DATEDUEBACK", getDateDueBackAlt());
                values.put("DATERETURNED", getDateReturned());
                values.put("PONUM", getPoNum());
                values.put("WEEKLYCOST", weeklyCost);
                values.put("RENTALRATE", getRentalRateAlt());
                values.put("PURCHASEREQ", getPurchaseReq());
                values.put("LENGTH", getLengthAlt());
                values.put("WIDTH", width);
                values.put("HIGHT", getHeightAlt());
                values.put("WEIGHT", weight);
            }

            db.beginTransaction();
            // Keyed by getAssetId, the exact loaded ID; zero matched rows is not negative, so a
            // record never loaded still reports success.
            int result = db.update("MASSET", values, "ASSET=?", new String[]{getAssetId()});
            db.setTransactionSuccessful();
            db.endTransaction();
            if (result >= 0) {
                saveStatus = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        if(saveStatus) {
            PDroidApp.saveSetting("WASSET");
        }
        return saveStatus;
    }

    /**
     * Updates the audit field of the currently loaded asset.
     * @param value A string value specifying the new audit value of the asset.
     */
    public void updateAudit(String value){
        //Starts out true; only a negative update result clears it.
        boolean success = true;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db= dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("AUDIT", value);
            if(assetCode.compareToIgnoreCase("2") != 0){
                values.put("CHANGED", "1");
            }
            db.beginTransaction();
            // Matches ASSET exactly like the other updaters; zero matched rows is not negative, so
            // saveSetting still runs.
            int updateStatus = db.update("MASSET", values, "ASSET=?", new String[]{getAssetId()});
            db.setTransactionSuccessful();
            db.endTransaction();
            if (updateStatus < 0) {
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()){
                db.close();
            }
            dbHelper.close();
        }
        if (success) {
            PDroidApp.saveSetting("WASSET");
        }
    }

    /**
     * Sets the buy date of the currently loaded record. The changes are persisted in the database.
     * @param date A string value representing the new buy date to assign to the record.
     * @return A boolean value which equals true if the operation succeeds and false otherwise.
     */
    public boolean updateBuyDate(String date){
        boolean saveStat = false;

        // Nothing is written and false is returned when no asset ID is loaded.
        if(hasAsset()){
            DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try{
                ContentValues contentValues = new ContentValues();
                contentValues.put("BUYDATE", date);

                //Also store the date with its parts reordered as third-first-second.
                String[] dateParts = CommonHelper.splitDate(date, CommonHelper.getDateOrder());
                // When the split yields month, day and year in that order, BUYDATEF becomes
                // year-month-day, the form SQLite's DATE() reads in the list filters. A split with
                // fewer than three parts leaves BUYDATEF unchanged in the row.
                if(dateParts != null && dateParts.length >= 3){
                    contentValues.put("BUYDATEF", dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1]);
                }

                contentValues = CommonHelper.sanitizeValues(contentValues);

                if (assetCode.compareToIgnoreCase("2") != 0) {
                    contentValues.put("CHANGED", "1");
                }

                db.beginTransaction();
                int result = db.update("MASSET", contentValues, "ASSET=?", new String[]{getAssetId()});
                db.setTransactionSuccessful();
                db.endTransaction();

                if(result >= 0){
                    saveStat = true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(db.isOpen()){
                    db.close();
                }
                dbHelper.close();
            }

            if(saveStat){
                PDroidApp.saveSetting("WASSET");
            }
        }
        return saveStat;
    }

    /**
     * Sets the tool number of the currently loaded record. The changes are persisted in the database.
     * @param number A string value representing the new tool number to assign to the record.
     * @return A boolean value which equals true if the operation succeeds and false otherwise.
     */
    public boolean updateToolNum(String number){
        boolean saveStat = false;

        if(hasAsset()){
            DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try{
                ContentValues contentValues = new ContentValues();
                // TOOLNUM is stored upper-cased while ASSETNAME keeps the typed case, so " ab-12 "
                // gives TOOLNUM "AB-12" and ASSETNAME "ab-12".
                contentValues.put("TOOLNUM", number.trim().toUpperCase());
                contentValues.put("ASSETNAME", number.trim());

                contentValues = CommonHelper.sanitizeValues(contentValues);

                if (assetCode.compareToIgnoreCase("2") != 0) {
                    contentValues.put("CHANGED", "1");
                }

                db.beginTransaction();
                // The in-memory toolNum is not changed, so getToolNum returns the old value until
                // the record is reloaded or setToolNum is called.
                int result = db.update("MASSET", contentValues, "ASSET=?", new String[]{getAssetId()});
                db.setTransactionSuccessful();
                db.endTransaction();

                if(result >= 0){
                    saveStat = true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(db.isOpen()){
                    db.close();
                }
                dbHelper.close();
            }

            if(saveStat){
                PDroidApp.saveSetting("WASSET");
            }
        }
        return saveStat;
    }

    /**
     * Checks if an asset with an entered or supplied tool number exists.
     * @param toolNum A string value specifying the tool number to check for its existence.
     * @return A boolean value which is true if the tool number exists and false otherwise.
     */
    public boolean toolNumExists(String toolNum){
        // Public form of the case-insensitive TOOLNUM check that replicate uses through
        // toolNumberExists; a null argument throws inside the try and the finally still closes the
        // helper.
        Cursor CR = null; DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "SELECT IFNULL(MASSET.ASSET, '') AS ASSET FROM MASSET WHERE LOWER(MASSET.TOOLNUM)=?";
        boolean result;

        try{
            String value = toolNum.trim().toLowerCase();
            CR = db.rawQuery(query, new String[]{value});
            result = CR.moveToFirst();
        }finally{
            if(CR != null){
                CR.close();
            }
            if(db.isOpen()) {
                db.close();
            }
            dbHelper.close();
        }
        return result;
    }

    /**
     * Get the IDs of the repairs for the currently loaded asset whose PWOSTATUS isn't '2', newest first.
     * @return An array of string values with each value representing the ID of a repair, or null if there are none.
     */
    public String[] getRepairIds(){
        Cursor CR = null; String[] records = null; int counter;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try{
            // Finds repairs through the asset's tool number, case-insensitively, skipping
            // PWOSTATUS "2"; SDATE is compared under NOCASE, so the newest-first order follows the
            // stored text.
            String query = "SELECT IFNULL(TRRepair.ID, '') AS ID FROM" +
                    " TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE" +
                    " LOWER(MASSET.TOOLNUM) = ? AND PWOSTATUS <> '2' ORDER BY TRRepair.SDATE COLLATE NOCASE DESC";

            CR = db.rawQuery(query, new String[]{toolNum.trim().toLowerCase()});

            if(CR.moveToFirst()){
                // The array is sized from getCount and filled in cursor order; an empty result
                // returns null rather than an empty array.
                records = new String[CR.getCount()];

                for(counter = 0; counter < CR.getCount(); counter++){
                    records[counter] = CR.getString(CR.getColumnIndex("ID"));

                    if(!CR.moveToNext()){
                        break;
                    }
                }
            }
        }finally {
            if(CR != null){
                CR.close();
            }
            if (db.isOpen()){
                db.close();
            }
            dbHelper.close();
        }
        return records;
    }

    /**
     * Get the latest repair for this asset.
     * @return A RepairRecord object representing the asset's latest repair. A null value is returned if the asset has no repairs.
     */
    public RepairRecord getLatestRepair(){
        RepairRecord repairRecord;
        // repairId starts at "-1", so a query with no rows leaves the sentinel that the null check
        // below tests.
        Cursor CR = null; String repairId = "-1";
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try{
            String query = "SELECT IFNULL(TRRepair.ID, '') AS ID FROM" +
                    " TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE" +
                    " LOWER(MASSET.TOOLNUM) = ? AND PWOSTATUS <> '2' ORDER BY TRRepair.SDATE COLLATE NOCASE DESC";
            // Same query as getRepairIds; only the first row, the newest by SDATE text order, is
            // read.
            CR = db.rawQuery(query, new String[]{toolNum.trim().toLowerCase()});
            if(CR.moveToFirst()){
                repairId = CR.getString(CR.getColumnIndex("ID"));
            }
        }finally {
            if(CR != null){
                CR.close();
            }
            if (db.isOpen()){
                db.close();
            }
            dbHelper.close();
        }
        // A RepairRecord is built from the ID only when a row was found; otherwise null is
        // returned.
        repairRecord = !repairId.equalsIgnoreCase("-1") ? new RepairRecord(repairId) : null;
        return repairRecord;
    }

    /**
     * Gets the ID of the office record of the currently loaded asset.
     * @return A string value representing the ID of the office, or "-1" if the office has none.
     */
    public String getOfficeCode(){
        // The local office shadows the field of the same name and is built from getOffice().
        Office office = new Office(getOffice());

        if(!office.hasId()){
            return "-1";
        }
        // The floor info parsed from the office supplies the ID returned to the caller.
        FloorRecord officeRec = office.parseFloorInfo();
        return officeRec.getId();
    }

    /**
     * Gets the floor record of the currently loaded asset's office.
     * @return A FloorRecord object for the asset's office, or null if the office has no ID.
     */
    public FloorRecord getFloorRecord(){
        Office office = new Office(getOffice());

        if(!office.hasId()){
            return null;
        }
        return office.parseFloorInfo();
    }

    /**
     * Checks if an office is set for the currently loaded record.
     * @return A boolean value which is true if the office field is neither null nor empty and false otherwise.
     */
    public boolean hasOffice(){
        return !(getOffice() == null || getOffice().isEmpty());
    }

    /**
     * Gets the id of the MASSET record's currently loaded asset.
     * @return A string value representing the id of the currently loaded asset.
     */
    public String getAssetId(){
        return this.asset;
    }

    /**
     * Assign value of the changed flag of the asset record.
     * @param changed A string value representing the value to be used as the changed flag.
     */
    public void setChanged(String changed) {
        this.assetCode = changed;
    }

    /**
     * Get value of the new label field of the currently loaded asset record.
     * @return A string value representing the value of the new label field.
     */
    public String getNewLabelAlt() {
        return newLabel;
    }

    /**
     * Get value of the office field of the currently loaded asset record.
     * @return A string value representing the value of the office field.
     */
    public String getOffice() {
        return office;
    }

    /**
     * Get value of the name field of the currently loaded asset record.
     * @return A string value representing the value of the name field.
     */
    public String getNameAlt() {
        return name;
    }

    /**
     * Assign value of the name field of the asset record.
     * @param name A string value representing the value to be used as the value of the name field's value.
     */
    public void setNameAlt(String name) {
        this.name = name;
    }

    /**
     * Get value of the job field of the currently loaded asset record.
     * @return A string value representing the value of the job field.
     */
    public String getJob() {
        return job;
    }

    /**
     * Assign value of the tool field of the asset record.
     * @param tool A string value representing the value to be used as the value of the tool field's value.
     */
    public void setTool(String tool) {
        this.tool = tool;
    }

    /**
     * Get value of the description field of the currently loaded asset record.
     * @return A string value representing the value of the description field.
     */
    public String getDescr() {
        return descr;
    }

    /**
     * Assign value of the description field of the asset record.
     * @param descr A string value representing the value to be used as the value of the description field's value.
     */
    public void setDescr(String descr) {
        this.descr = descr;
    }

    /**
     * Assign value of the tool number field of the asset record.
     * @param toolNum A string value representing the value to be used as the value of the tool number field's value.
     */
    public void setToolNum(String toolNum) {
        this.toolNum = toolNum;
    }

    /**
     * Assign value of the asset link field of the asset record.
     * @param assetLink A string value representing the value to be used as the value of the asset link field's value.
     */
    public void setAssetLinkAlt(String assetLink) {
        this.assetLink = assetLink;
    }

    /**
     * Get value of the make field of the currently loaded asset record.
     * @return A string value representing the value of the make field.
     */
    public String getMakeAlt() {
        return make;
    }

    /**
     * Get value of the model field of the currently loaded asset record.
     * @return A string value representing the value of the model field.
     */
    public String getModelAlt() {
        return model;
    }

    /**
     * Assign value of the serial field of the asset record.
     * @param serial A string value representing the value to be used as the value of the serial field's value.
     */
    public void setSerialAlt(String serial) {
        this.serial = serial;
    }

    /**
     * Get value of the buy date field of the currently loaded asset record.
     * @return A string value representing the value of the buy date field.
     */
    public String getBuyDateAlt() {
        return buyDate;
    }

    /**
     * Assign value of the buy date field of the asset record.
     * @param buyDate A string value representing the value to be used as the value of the buy date field's value.
     */
    public void setBuyDateAlt(String buyDate) {
        this.buyDate = buyDate;
    }

    /**
     * Assign value of the comments field of the asset record.
     * @param comments A string value representing the value to be used as the value of the comments field's value.
     */
    public void setCommentsAlt(String comments) {
        this.comments = comments;
    }

    /**
     * Assign value of the assetName field of the asset record.
     * @param assetName A string value representing the value to be used as the value of the assetName field's value.
     */
    public void setAssetNameAlt(String assetName) {
        this.assetName = assetName;
    }

    /**
     * Get value of the deprLife field of the currently loaded asset record.
     * @return A string value representing the value of the deprLife field.
     */
    public String getDeprLifeAlt() {
        return deprLife;
    }

    public void setDeprLifeAlt(String deprLife) {
        this.deprLife = deprLife;
    }

    /**
     * Assign value of the latitude field of the asset record.
     * @param latitude A string value representing the value to be used as the value of the latitude field's value.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * Assign value of the longitude field of the asset record.
     * @param longitude A string value representing the value to be used as the value of the longitude field's value.
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Get value of the date start field of the currently loaded asset record.
     * @return A string value representing the value of the date start field.
     */
    public String getDateStart() {
        return dateStart;
    }

    /**
     * Assign value of the date start field of the asset record.
     * @param dateStart A string value representing the value to be used as the value of the date start field's value.
     */
    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    /**
     * Assign value of the worker id field of the asset record.
     * @param workerId A string value representing the value to be used as the value of the worker id field's value.
     */
    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    /**
     * Get value of the assetCategory field of the currently loaded asset record.
     * @return A string value representing the value of the assetCategory field.
     */
    public String getAssetCategory() {
        return assetCategory;
    }

    /**
     * Assign value of the assetCategory field of the asset record.
     * @param assetCategory A string value representing the value to be used as the value of the assetCategory field's value.
     */
    public void setAssetCategory(String assetCategory) {
        this.assetCategory = assetCategory;
    }

    /**
     * Writes state, the value stored as STATE, not the list status that setStatus sets.
     */
    public void setStatusAlt(String status) {
        this.state = status;
    }

    /**
     * Get value of the fed field of the currently loaded asset record.
     * @return A string value representing the value of the fed field.
     */
    public String getFed() {
        return fed;
    }

    /**
     * Assign value of the fed field of the asset record.
     * @param fed A string value representing the value to be used as the value of the fed field's value.
     */
    public void setFed(String fed) {
        this.fed = fed;
    }

    /**
     * Assign value of the account field of the asset record.
     * @param account A string value representing the value to be used as the value of the account field's value.
     */
    public void setAccountAlt(String account) {
        this.account = account;
    }

    /**
     * Get value of the referenceNumber field of the currently loaded asset record.
     * @return A string value representing the value of the referenceNumber field.
     */
    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    /**
     * Get value of the purchasePrice field of the currently loaded asset record.
     * @return A string value representing the value of the purchasePrice field.
     */
    public String getPurchasePrice() {
        return this.purchasePrice;
    }

    /**
     * Get value of the depreciationMethod field of the currently loaded asset record.
     * @return A string value representing the value of the depreciationMethod field.
     */
    public String getDepreciationAlt() {
        return depreciationMethod;
    }

    /**
     * Assign value of the depreciation method field of the asset record.
     * @param depreciationMethod A string value representing the value to be used as the value of the depreciationMethod field's value.
     */
    public void setDepreciationAlt(String depreciationMethod) {
        this.depreciationMethod = depreciationMethod;
    }

    /**
     * Assign value of the currentValue field of the asset record.
     * @param currentValue A string value representing the value to be used as the value of the currentValue field's value.
     */
    public void setCurrentValueAlt(String currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * Get value of the offRentalNumber field of the currently loaded asset record.
     * @return A string value representing the value of the offRentalNumber field.
     */
    public String getOffRentalNumberAlt() {
        return this.offRentalNumber;
    }

    /**
     * Get value of the off rental date field of the currently loaded asset record.
     * @return A string value representing the value of the off rental date field.
     */
    public String getOffRentalAlt() {
        return offRentalDate;
    }

    /**
     * Get value of the date issued field of the currently loaded asset record.
     * @return A string value representing the value of the date issued field.
     */
    public String getIssueDateAlt() {
        return issueDate;
    }

    /**
     * Assign value of the dateDueBack field of the asset record.
     * @param dateDueBack A string value representing the value to be used as the value of the dateDueBack field's value.
     */
    public void setDateDueBackAlt(String dateDueBack) {
        this.dateDueBack = dateDueBack;
    }

    /**
     * Get value of the description of the current repair field of the currently loaded asset record.
     * @return A string value representing the value of the repair description field.
     */
    public String getRepairDescrValue() {
        return repairDescription;
    }

    /**
     * Get value of the rentalRate field of the currently loaded asset record.
     * @return A string value representing the value of the rentalRate field.
     */
    public String getRentalRateAlt() {
        return this.rentalRate;
    }

    /**
     * Get value of the salvageValue field of the currently loaded asset record.
     * @return A string value representing the value of the salvageValue field.
     */
    public String getSalvageValue(){
        return this.salvageValue;
    }

    /**
     * Assign value of the weeklyCost field of the asset record.
     * @param weeklyCost A string value representing the value to be used as the value of the weeklyCost field's value.
     */
    public void setWeeklyCost(String weeklyCost) {
        this.weeklyCost = weeklyCost;
    }

    /**
     * Assign value of the warranty description field of the asset record.
     * @param warrantyDescr A string value representing the value to be used as the value of the warrantyDescription field's value.
     */
    public void setWarrantyDescrAlt(String warrantyDescr) {
        this.warrantyDescr = warrantyDescr;
    }

    /**
     * Assign value of the warranty expiry date field of the asset record.
     * @param warrantyExpiry A string value representing the value to be used as the value of the warrantyExpiryDate field's value.
     */
    public void setWarrantyExpiry(String warrantyExpiry) {
        this.warrantyExpiryDate = warrantyExpiry;
    }

    /**
     * Assign value of the audit flag field of the asset record.
     * @param audit A string value representing the value to be used as the value of the audit flag field's value.
     */
    public void setAuditAlt(String audit) {
        this.audit = audit;
    }

    /**
     * Get value of the dateDueBack field of the currently loaded asset record.
     * @return A string value representing the value of the dateDueBack field.
     */
    public String getDateDueBackAlt() {
        return this.dateDueBack;
    }

    /**
     * Get value of the date of the most recent repair field of the currently loaded asset record.
     * @return A string value representing the value of the repairDate field.
     */
    public String getRepairDate() {
        return repairDate;
    }

    /**
     * Get value of the dateReturned field of the currently loaded asset record.
     * @return A string value representing the value of the dateReturned field.
     */
    public String getDateReturned() {
        return this.dateReturned;
    }

    /**
     * Assign value of the date returned field of the asset record.
     * @param dateReturned A string value representing the value to be used as the value of the dateReturned field's value.
     */
    public void setDateReturned(String dateReturned) {
        this.dateReturned = dateReturned;
    }

    /**
     * Get value of the poNum field of the currently loaded asset record.
     * @return A string value representing the value of the poNum field.
     */
    public String getPoNum() {
        return this.poNum;
    }

    /**
     * Get value of the purchaseReq field of the currently loaded asset record.
     * @return A string value representing the value of the purchaseReq field.
     */
    public String getPurchaseReq() {
        return this.purchaseReq;
    }

    /**
     * Assign value of the assetFloor field of the asset record.
     * @param assetFloor A string value representing the value to be used as the value of the assetFloor field's value.
     */
    public void setAssetFloorAlt(String assetFloor) {
        this.assetFloor = assetFloor;
    }

    /**
     * Get value of the length field of the currently loaded asset record.
     * @return A string value representing the value of the length field.
     */
    public String getLengthAlt() {
        return this.length;
    }

    /**
     * Assign value of the width field of the asset record.
     * @param width A string value representing the value to be used as the value of the width field's value.
     */
    public void setWidthAlt(String width) {
        this.width = width;
    }

    /**
     * Get value of the height field of the currently loaded asset record.
     * @return A string value representing the value of the height field.
     */
    public String getHeightAlt() {
        return this.height;
    }

    /**
     * Assign value of the weight field of the asset record.
     * @param weight A string value representing the value to be used as the value of the weight field's value.
     */
    public void setWeightValue(String weight) {
        this.weight = weight;
    }

    public void setAssetRef(String assetRef){
        this.assetRef = assetRef;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setPendingOffice(String pendingOffice) {
        this.pendingOffice = pendingOffice;
    }

    public String getPendingAssetName() {
        return pendingAssetName;
    }

    public void setPendingAssetName(String pendingAssetName) {
        this.pendingAssetName = pendingAssetName;
    }

    public void setChangeStatus(String changeStatus) {
        this.changeStatus = changeStatus;
    }

    public String getPendingToolNum() {
        return pendingToolNum;
    }

    public void setPendingToolNum(String pendingToolNum) {
        this.pendingToolNum = pendingToolNum;
    }

    public String getPendingComments() {
        return pendingComments;
    }

    public void setPendingComments(String pendingComments) {
        this.pendingComments = pendingComments;
    }

    public void setDraftDescr(String draftDescr) {
        this.draftDescr = draftDescr;
    }

    public void setDraftAssetId(String draftAssetId) {
        this.draftAssetId = draftAssetId;
    }

    public void setPendingTool(String pendingTool) {
        this.pendingTool = pendingTool;
    }

    public String getEffRentDate() {
        return effRentDate;
    }

    public void setEffRentDate(String effRentDate) {
        this.effRentDate = effRentDate;
    }

    public String getPerBatch() {
        return perBatch;
    }
    // Worker name shown for the loaded asset (TRWORKER.CalcName of its worker id).
    private String getLabel() {
        return new WorkerRepository(workerId).getCalcName();
    }

    // True when the asset is the parent of an asset link or a child linked to one.
    public static boolean isLinked(String asset) {
        // isUnlinkedAssetLink is tried first, and hasAssetLookup runs only when it returns false;
        // each opens its own connections.
        return isUnlinkedAssetLink(asset) || hasAssetLookup(asset);
    }

    public String getDraftDescr() {
        return draftDescr;
    }

    public String getPendingTool() {
        return pendingTool;
    }

    // Buy date as stored in BUYDATEF (yyyy-MM-dd).
    public String getInspectionDate() {
        return buyDateF;
    }

    public void setSubCat(String subCat) {
        this.subCat = subCat;
    }

    public void setOfficeName(String officeName) {
        this.listOfficeName = officeName;
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    public void setStatus(String status) {
        this.listStatus = status;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

	/**
	 * Each constant maps in canPerform to one session flag read by screen and field name.
	 */
	public enum AssetAction {
		CHANGE_TOOLNUMBER,
		ADD_ASSET,
		ASSET_LINK,
		ASSET_INFO,
		ADD_INSPECT,
	}

	/** Asset status filter used by countAssets. */
	public enum AssetStatusFilter {
		RED,
		YELLOW,
		/**
		 * GREEN has no case in countAssets and uses its default query of assets still within their
		 * depreciation life.
		 */
		GREEN,
		ORANGE,
		RETIRED
	}

    /**
     * Chooses the sort and display column in the instance queryAssets; OTHER defers to the
     * ColLocList setting.
     */
    public enum SearchField {
        LABEL,
        TOOLNUM,
        DESCRIPTION,
        ASSETNAME,
        OTHER
    }

    /**
     * Tells the instance queryAssets which filter param2 and param3 feed: office only, tool only,
     * or both together when both IDs are set.
     */
    public enum DropdownMode {
        LOCATION_FLOOR_OFFICE,
        ASSET_SUB_CAT,
        BOTH_DROPDOWN
    }
}
