package app.asset;

import app.asset.column.InfoField;
import app.db.option.ModelCallback;
import app.sync2.AssetQueryTask;

public class AssetRecord {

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
		case Job:
			order1 = " TRJOB.JOB";
			where1 = isSearchKey1Null ? null : " TRJOB.JOB LIKE '%' || ? || '%'";
			break;
		case Person:
			order1 = " TRWORKER.CalcName";
			where1 = isSearchKey1Null ? null : " TRWORKER.CalcName LIKE '%' || ? || '%'";
			break;
		case Location:
			order1 = " TRLOCATI.NAME";
			where1 = isSearchKey1Null ? null : " TRLOCATI.NAME LIKE '%' || ? || '%' ";
			break;
		case Building:
			order1 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
			where1 = isSearchKey1Null ? null : " TROFFICE.NAME LIKE '%' || ? || '%'";
			break;
		case Floor:
			order1 = " TRFLOOR.FLOOR, TROFFICE.NAME";
			where1 = isSearchKey1Null ? null : " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
			break;
		case Category:
			order1 = " TRTool.CATTOOL";
			where1 = isSearchKey1Null ? null : " TRTool.CATTOOL LIKE '%' || ? || '%'";
			break;
		case Description:
			order1 = " MASSET.DESCR";
			where1 = isSearchKey1Null ? null : " MASSET.DESCR LIKE '%' || ? || '%'";
			break;
		case ToolNumber:
			order1 = " MASSET.TOOLNUM";
			where1 = isSearchKey1Null ? null : " MASSET.TOOLNUM LIKE '%' || ? || '%'";
			break;
		case SubCategory:
			order1 = " TRTool.SUBTOOL";
			where1 = isSearchKey1Null ? null : " TRTool.SUBTOOL LIKE '%' || ? || '%'";
			break;
		case AtLatitude:
			order1 = " MASSET.ALAT";
			where1 = isSearchKey1Null ? null : " MASSET.ALAT LIKE ? || '%'";
			break;
		case AtLongitude:
			order1 = " MASSET.ALONG";
			where1 = isSearchKey1Null ? null : " MASSET.ALONG LIKE ? || '%'";
			break;
		case Comments:
			order1 = isSearchKey1Null ? "MASSET.COMMENTS" : " MASSET.COMMENTS";
			where1 = isSearchKey1Null ? null : " MASSET.COMMENTS LIKE '%' || ? || '%'";
			break;
		case CurrentValue:
			order1 = " MASSET.CURRENTVALUE";
			where1 = isSearchKey1Null ? null : " MASSET.CURRENTVALUE LIKE ? || '%'";
			break;
		case Make:
			order1 = " MASSET.MAKE";
			where1 = isSearchKey1Null ? null : " MASSET.MAKE LIKE '%' || ? || '%'";
			break;
		case Model:
			order1 = " MASSET.MODEL";
			where1 = isSearchKey1Null ? null : " MASSET.MODEL LIKE '%' || ? || '%'";
			break;
		case Serial:
			order1 = " MASSET.SERIAL";
			where1 = isSearchKey1Null ? null : " MASSET.SERIAL LIKE '%' || ? || '%'";
			break;
		case AuditStatus:
			order1 = " MASSETST.MSTATUS";
			where1 = isSearchKey1Null ? null : " MASSETST.MSTATUS LIKE '%' || ? || '%'";
			break;
		default:
			break;
		}
		if (infoType2 != null) {
			switch (infoType2) {
			case Job:
				order2 = " TRJOB.JOB";
				where2 = isSearchKey2Null ? null : " TRJOB.JOB LIKE '%' || ? || '%'";
				break;
			case Person:
				order2 = " TRWORKER.CalcName";
				where2 = isSearchKey2Null ? null : " TRWORKER.CalcName LIKE '%' || ? || '%'";
				break;
			case Location:
				order2 = " TRLOCATI.NAME";
				where2 = isSearchKey2Null ? null : " TRLOCATI.NAME LIKE '%' || ? || '%' ";
				break;
			case Building:
				order2 = " TRLOCATI.NAME, TRFLOOR.FLOOR, TROFFICE.NAME";
				where2 = isSearchKey2Null ? null : " TROFFICE.NAME LIKE '%' || ? || '%'";
				break;
			case Floor:
				order2 = " TRFLOOR.FLOOR, TROFFICE.NAME";
				where2 = isSearchKey2Null ? null : " TRFLOOR.FLOOR LIKE '%' || ? || '%'";
				break;
			case Category:
				order2 = " TRTool.CATTOOL";
				where2 = isSearchKey2Null ? null : " TRTool.CATTOOL LIKE '%' || ? || '%'";
				break;
			case Description:
				order2 = " MASSET.DESCR";
				where2 = isSearchKey2Null ? null : " MASSET.DESCR LIKE '%' || ? || '%'";
				break;
			case ToolNumber:
				order2 = " MASSET.TOOLNUM";
				where2 = isSearchKey2Null ? null : " MASSET.TOOLNUM LIKE '%' || ? || '%'";
				break;
			case SubCategory:
				order2 = " TRTool.SUBTOOL";
				where2 = isSearchKey2Null ? null : " TRTool.SUBTOOL LIKE '%' || ? || '%'";
				break;
			case AtLatitude:
				order2 = " MASSET.ALAT";
				where2 = isSearchKey2Null ? null : " MASSET.ALAT LIKE ? || '%'";
				break;
			case AtLongitude:
				order2 = " MASSET.ALONG";
				where2 = isSearchKey2Null ? null : " MASSET.ALONG LIKE ? || '%'";
				break;
			case Comments:
				order2 = isSearchKey2Null ? "MASSET.COMMENTS" : " MASSET.COMMENTS";
				where2 = isSearchKey2Null ? null : " MASSET.COMMENTS LIKE '%' || ? || '%'";
				break;
			case CurrentValue:
				order2 = " MASSET.CURRENTVALUE";
				where2 = isSearchKey2Null ? null : " MASSET.CURRENTVALUE LIKE ? || '%'";
				break;
			case Make:
				order2 = " MASSET.MAKE";
				where2 = isSearchKey2Null ? null : " MASSET.MAKE LIKE '%' || ? || '%'";
				break;
			case Model:
				order2 = " MASSET.MODEL";
				where2 = isSearchKey2Null ? null : " MASSET.MODEL LIKE '%' || ? || '%'";
				break;
			case Serial:
				order2 = " MASSET.SERIAL";
				where2 = isSearchKey2Null ? null : " MASSET.SERIAL LIKE '%' || ? || '%'";
				break;
			case AuditStatus:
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
					selArgs = new String[] { searchKey1, searchKey2 };
				}
			} else {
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
					selArgs = new String[] { searchKey2 };
				}
			}
		}
		mAssetQry.setSelectionArgs(selArgs);
		mAssetQry.execute(sqlStatement);
	}

}
