package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratenix.init.PDroidApp;

import app.asset.column.InfoField;
import app.asset.column.WorkStatus;
import app.db.option.ModelCallback;
import app.inspection.DatabaseHelper;
import app.sync2.AssetQueryTask;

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
   private String selected;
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
   private String assetCode;
   private String assetName = "";
   private String building = "";
   private String area = "";
   private String room = "";
   private String remark = "";
   private String authorizedBy = "";
   private String checker = "";
   private String constructionNote = "";

   public AssetRecord() {
      initialize();
   }
   
   private String selectPrompt(String searchBy) {
	      String searchFilter = "Select a " + searchBy.toLowerCase();
	      
	      if (searchBy.toLowerCase().equals("model")) {
	    	  searchFilter = ContentValuesHelper.getSettingOrDefault("00619", "Select Model");
	      } else if (searchBy.toLowerCase().equals("make")) {
	    	  searchFilter = ContentValuesHelper.getSettingOrDefault("00394", "Select Make");
	      }
	      
	      return searchFilter;
	}

   private String prefixedAssetId() {
      return new ReferenceFormatter().format("S", assetId);
   }
   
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
   
   public static void queryAssets(InfoField field, String query, ModelCallback callback) {
      boolean blankQuery = isBlank(query);
      // Searching by worker is the default
      String sql = " WHERE TRWORKER.CalcName LIKE '%' || ? || '%'  ORDER BY TRWORKER.CalcName";

	  switch (field) {
	  	 case TOOLNUMBER:
	  		 if (blankQuery)
	  			sql = " ORDER BY MASSET.TOOLNUM";
	  		 else 
	  			sql = " WHERE MASSET.TOOLNUM LIKE '%' || ? || '%' ORDER BY MASSET.TOOLNUM";
	  		 break;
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
		case JOB:
			if (blankQuery)
				sql = " ORDER BY TRJOB.JOB";
			else
				sql = " WHERE TRJOB.JOB LIKE '%' || ? || '%'  ORDER BY TRJOB.JOB";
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
				sql = " WHERE MASSETST.MSTATUS LIKE '%' || ? || '%'  ORDER BY MASSETST.MSTATUS";
			break;
		default:
			break;
		}

      String statement = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.DEPRLIFE, '0') AS DEPRLIFE, IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, IFNULL(MASSET.ALAT, '') AS ALAT, IFNULL(MASSET.ALONG, '') AS ALONG, IFNULL(TRTOOL.TOOL, '') AS SUBCATID, IFNULL(TRTOOL.CATID, '') AS CATID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(TRTOOL.CATTOOL, '') AS CAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOB, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID "
            + sql + " COLLATE NOCASE";
      
      AssetQueryTask task = new AssetQueryTask();
      task.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
      task.setListener(callback);
      
      if (blankQuery) {
         task.setSelectionArgs(null);
      } else {
         task.setSelectionArgs(new String[]{query});
      }

      task.execute(new String[] { statement });
   }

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
      switch (filter) {
      	case OUTSTANDING:
      		// Assets bought more than the given number of days ago
      		filterSql = " WHERE DATE(JULIANDAY(DATE(IFNULL(BUYDATEF, '1900-01-01')))) <= DATE(JULIANDAY(DATE('NOW')) - ?)";
      		break;
      	default:
      		filterSql = "";
      		break;
      }

      String select = "SELECT MASSET.ASSET as ID, IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, IFNULL(TRTOOL.SUBTOOL, '') AS SUBCAT, IFNULL(MASSET.DESCR, '') AS DESCR, IFNULL(MASSET.MAKE, '') AS MAKE, IFNULL(MASSET.MODEL, '') AS MODEL, IFNULL(MASSET.SERIAL, '') AS SERIAL, IFNULL(MASSET.COMMENTS, '') AS COMMENTS, IFNULL(TRWORKER.CALCNAME, '') AS WORKER, IFNULL(TRJOB.JOBNAME, '') AS JOBNAME, IFNULL(TROFFICE.NAME, '') AS OFFICENAME, IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, IFNULL(MASSET.SELECTED, '') AS SELECTED, IFNULL(TRLOCATI.NAME, '') AS LOCNAME, IFNULL(MASSETST.MSTATUS, '') AS STATUS FROM MAsset LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID  LEFT OUTER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL LEFT OUTER JOIN TRFLOOR ON TROFFICE.FLOOR = TRFLOOR.ID LEFT OUTER JOIN MASSETST ON MAsset.AUDIT = MASSETST.MID LEFT OUTER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID "
            + filterSql;

      AssetQueryTask task = new AssetQueryTask();
      task.setQueryType(AssetQueryTask.QueryType.ASSET_ARRAY);
      task.setListener(callback);
      
      String[] selection = null;
      
      if (blankQuery == false && blankFilter == false) {
    	  selection = new String[]{filterId, query};
    	  select += " AND ";
      } else if (blankQuery == true && blankFilter == false) {
    	  selection = new String[]{ filterId };
      } else if (blankQuery == false) {
    	  selection = new String[]{query};
    	  select += " AND ";
      }
      
      String statement = select + sql;
      
      task.setSelectionArgs(selection);

      task.execute(new String[] { statement });
   }

}
