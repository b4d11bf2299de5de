package app.sync2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.bratenix.init.PDroidApp;
import app.inspection.DatabaseHelper;
import app.auth.LogoDownloader;
import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.asset.RequestPart;
import app.asset.TrrmRecord;
import app.core.data.model.records.UserSettings;

public class SyncController {

	private final static String SAVE_FILE_TO_DATABASE2_METHOD = "SaveFileToDatabase2";
	private final static String DELETE_FILE_METHOD = "DeleteFile";
	private final static String DELETE_FILE2_METHOD = "DeleteFile2";

	private final static int TIMEOUT_MS = 600 * 1000;


	public enum RequestType {
		FETCH, SEND_UPDATE, SEND_IMAGES, SEND_ONE_IMAGE, CONFIG, FETCH_REF,
		FETCH_DBI, FETCH_CHANGE_DB, FETCH_WAITING_COUNT, SEND_UPDATE_FAST, FETCH_FAST,
		REQUEST_ACTIVATE, ELOG_CHECKIN, ELOG_CHECKOUT, ELOG_SENDALL
	}



	private UserSettings settings = null;
	private boolean done = false;

	private OperationResult sendPartChanges(String baseUrl, String reportName, String headerText, String footerText,
											   String userId, String description, String tag, String extraData) {
		SQLiteDatabase db;
		SQLiteOpenHelper dbHelper;
		Cursor cursor;

		OperationResult result = new OperationResult();
		dbHelper = DatabaseHelper.getInstance();
		db = dbHelper.getReadableDatabase();


		cursor = db.rawQuery("SELECT IFNULL(TRRM2PART.T2PID, '') AS ID, "
				+ "IFNULL(TRRM2PART.T2PIDDETAILS, '') AS IDDETAILS, "
				+ "IFNULL(TRRM2PART.T2PPARTID, '') AS PARTID, "
				+ "IFNULL(TRRM2PART.T2PQTY, '') AS QTY, "
				+ "IFNULL(TRRM2PART.T2PTEXT, '') AS TEXT,  "
				+ "IFNULL(TRRM2PART.T2PNEW, '') AS NEW "
				+ "FROM TRRM2PART "
				+ "WHERE UPPER(TRRM2PART.T2PNEW) = 'Y' or UPPER(TRRM2PART.T2PNEW) = 'M' or UPPER(TRRM2PART.T2PNEW) = 'D'", null);

		boolean alert=false;

		try {


			if (cursor.moveToFirst()){
				for (int i = 0; i < cursor.getCount(); i++) {
					String cageIdSubst = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("ID")));

					String Sub1 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("IDDETAILS")));
					String Sub2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("PARTID")));
					String Sub3 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("QTY")));
					String Sub4 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("TEXT")));
					String Sub5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("NEW")));



					String url = baseUrl
							+ reportName
							+ ".asp?sU="
							+ userId
							+ "~"
							+ CommonHelper.substituteChars(headerText)
							+ "~"
							+ CommonHelper.substituteChars(footerText)
							+ "~&s1="
							+ cageIdSubst + "~" + Sub1 + "~" + Sub2 + "~" + Sub3 + "~" + Sub4
							+ "~" + Sub5 + "~";


						result = httpGet(url, TIMEOUT_MS,
								description, tag);


						if (result.isSuccess()) {

							if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y")==0)
								RequestPart.updateStatus(cursor.getString(cursor
										.getColumnIndex("ID")), "1");
							else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M")==0)
								RequestPart.updateStatus(cursor.getString(cursor
										.getColumnIndex("ID")), "2");
							else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("D")==0)
								RequestPart.updateStatus(cursor.getString(cursor
										.getColumnIndex("ID")), "7");
						} else {
							//SE FALLISCE UN RECORD INVIO ALERT ALL UTENTE

							alert=true;
						}

					if (!cursor.moveToNext())
						break;

				}
			}else {
				result = new OperationResult(true,"");
			}
		} catch (SQLiteException e) {
			result = new OperationResult(false, e.getLocalizedMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();

			if (db.isOpen())
				db.close();

			dbHelper.close();
		}
		if (alert) {
			return new OperationResult(false,
					"isAlert");
		} else {
			return result;
		}
	}

	private OperationResult sendDataChanges(String baseUrl, String reportName, String headerText, String footerText,
											   String userId, String description, String tag, String extraData) {
		SQLiteDatabase db;
		SQLiteOpenHelper dbHelper;
		Cursor cursor;



		OperationResult result = new OperationResult();
		dbHelper = DatabaseHelper.getInstance();
		db = dbHelper.getReadableDatabase();


		cursor = db.rawQuery("SELECT IFNULL(TRRM3.DATA1, '') AS DATA1, "
				+ "IFNULL(TRRM3.DATA2, '') AS DATA2, IFNULL(TRRM3.DATA3, '') AS DATA3, IFNULL(TRRM3.DATA4, '') AS DATA4, IFNULL(TRRM3.DATA5, '') AS DATA5, " +
				"IFNULL(TRRM3.DATA6, '') AS DATA6, IFNULL(TRRM3.DATA7, '') AS DATA7, IFNULL(TRRM3.DATA8, '') AS DATA8, IFNULL(TRRM3.DATA9, '') AS DATA9, " +
				"IFNULL(TRRM3.DATA10, '') AS DATA10, "
				+ "IFNULL(TRRM3.IDLINK, '-1') AS IDLINK, "
				+ "IFNULL(TRRM3.WHICHTABLE, '') AS WHICHTABLE, "
				+ "IFNULL(TRRM3.NEW, '') AS NEW, "
				+ "IFNULL(TRRM2.PART, '') AS PART, "
				+ "IFNULL(TRRM2.ACTION, '') AS ACTION, "
				+ "IFNULL(TRRM2.DESCR, '') AS DESCR FROM TRRM3 "
				+ "INNER JOIN TRRM2 ON TRRM3.IDLINK = TRRM2.IDDETAILS "
				+ "WHERE (TRRM3.WHICHTABLE = 'D' OR TRRM3.WHICHTABLE = 'T') AND (TRRM3.NEW = 'Y' or TRRM3.NEW = 'M')", null);

		String Cmd2;
		String Sub1;
		String Sub2;
		String Sub3;
		String Sub4;
		String Sub5;
		String Sub6;
		String Sub7;
		String Sub8;
		String Sub9;
		String Sub10;
		String Sub11;
		String Sub12;
		String Cmd8;
		String Cmd9;
		String Cmd10;


		boolean alert=false;

		try {
			if (cursor.moveToFirst()){
				Boolean sendProgress=false;
				if (cursor.getCount() > 100)
					sendProgress=true;
				for (int i = 0; i < cursor.getCount(); i++) {
					if (sendProgress)
						reportProgress(70,
								"(" + i + "/" + cursor.getCount() + ")");

					Cmd8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("WHICHTABLE")));

					Cmd9 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("PART")));

					Cmd10 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("ACTION")));

					Cmd2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DESCR")));


					String cageIdSubst = Cmd8 + "~" + Cmd9 + "~"
							+ Cmd10 + "~"
							+ Cmd2 + "~";

					Sub1 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA1")));
					Sub2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA2")));
					Sub3 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA3")));
					Sub4 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA4")));
					Sub5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA5")));
					Sub6 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA6")));
					Sub7 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA7")));
					Sub8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA8")));
					Sub9 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA9")));
					Sub10 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA10")));

					Sub11 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("NEW")));
					Sub12 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("IDLINK")));

					String url = baseUrl + reportName + ".asp?sU=" + userId
							+ "~" + CommonHelper.substituteChars(headerText)
							+ "~" + CommonHelper.substituteChars(footerText) + "~"
							+ "&s1=" +  cageIdSubst + Sub1 + "~" + Sub2 + "~"
							+ Sub3 + "~" + Sub4 + "~" + Sub5 + "~"
							+ Sub6 + "~" + Sub7 + "~" + Sub8 + "~"
							+ Sub9 + "~" + Sub10 + "~" +Sub11+ "~"+ Sub12 + "~";




						result = httpGet(url, TIMEOUT_MS,
								description, tag);



					if (result.isSuccess()) {

						if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "3");
						else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "4");

					} else  {
						//SE FALLISCE UN RECORD INVIO ALERT ALL UTENTE
						alert=true;
					}

					if (!cursor.moveToNext())
						break;

				}

			}else {
				result = new OperationResult(true,"");
			}
		} catch (SQLiteException e) {
			result = new OperationResult(false, e.getLocalizedMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();

			if (db.isOpen())
				db.close();

			dbHelper.close();
		}
		if (alert) {
			return new OperationResult(false,
					"isAlert");
		} else {
			return result;
		}
	}

	private OperationResult fetchDbiSala(String cageId) {
		final LogoDownloader userSettings = new LogoDownloader();

		userSettings.loadSettings();


		OperationResult result = fetchDbiData(userSettings.getBaseUrl(),
				userSettings.getReportName(), userSettings.getHeaderText(),
				userSettings.getFooterText());

		if (!result.isSuccess())
			return result;



		String url = userSettings.getBaseUrl()
				+ userSettings.getReportName()
				+ ".asp?sU="+ 50
				+ "~" + CommonHelper.substituteChars(userSettings.getHeaderText())
				+ "~" + ""
				+ CommonHelper.substituteChars(userSettings.getFooterText()) + 		  "~" +
				"&s1=" + 95 + "~" + CommonHelper.substituteChars(cageId) + "~";



		result = httpGetRaw(url, TIMEOUT_MS,
				"Server Fetch DBI Sala data error", "Fetch DBI Sala - ");


		return result;
	}

	private OperationResult sendRepairChanges(String baseUrl, String reportName, String headerText, String footerText,
											   String userId, String description, String tag, String extraData) {
		SQLiteDatabase db;
		SQLiteOpenHelper dbHelper;
		Cursor cursor;



		OperationResult result = new OperationResult();
		dbHelper = DatabaseHelper.getInstance();
		db = dbHelper.getReadableDatabase();


		cursor = db.rawQuery("SELECT IFNULL(TRRM3.DATA1, '') AS DATA1, "
				+ "IFNULL(TRRM3.DATA2, '') AS DATA2, IFNULL(TRRM3.DATA3, '') AS DATA3, IFNULL(TRRM3.DATA4, '') AS DATA4, IFNULL(TRRM3.DATA5, '') AS DATA5, " +
				"IFNULL(TRRM3.DATA6, '') AS DATA6, IFNULL(TRRM3.DATA7, '') AS DATA7, IFNULL(TRRM3.DATA8, '') AS DATA8, IFNULL(TRRM3.DATA9, '') AS DATA9, " +
				"IFNULL(TRRM3.DATA10, '') AS DATA10, "
				+ "IFNULL(TRRM3.IDLINK, '-1') AS IDLINK, "
				+ "IFNULL(TRRM3.WHICHTABLE, '') AS WHICHTABLE, "
				+ "IFNULL(TRRM3.NEW, '') AS NEW, "
				+ "IFNULL(TRREPAIR.WORKORDER, '') AS WORKORDER "
				+ "FROM TRRM3 "
				+ "INNER JOIN TRREPAIR ON TRRM3.IDLINK = TRREPAIR.ID "
				+ "WHERE (TRRM3.WHICHTABLE = 'R') AND (TRRM3.NEW = 'Y' or TRRM3.NEW = 'M')", null);


		String Cmd8;
		String Sub1;
		String Sub2;
		String Sub3;
		String Sub4;
		String Sub5;
		String Sub6;
		String Sub7;
		String Sub8;
		String Sub9;
		String Sub10;
		String Sub11;



		boolean alert=false;

		try {
			if (cursor.moveToFirst()){
				Boolean sendProgress=false;
				if (cursor.getCount() > 100)
					sendProgress=true;
				for (int i = 0; i < cursor.getCount(); i++) {
					if (sendProgress)
						reportProgress(75,
								"(" + i + "/" + cursor.getCount() + ")");

					Cmd8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("WHICHTABLE")));



					String Cmd5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("WORKORDER")));


					String cageIdSubst = Cmd8 + "~" +  Cmd5;

					Sub1 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA1")));
					Sub2 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA2")));
					Sub3 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA3")));
					Sub4 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA4")));
					Sub5 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA5")));
					Sub6 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA6")));
					Sub7 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA7")));
					Sub8 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA8")));
					Sub9 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA9")));
					Sub10 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("DATA10")));

					Sub11 = CommonHelper
							.urlEncodeSafe(cursor.getString(cursor
									.getColumnIndex("NEW")));

					String url = baseUrl + reportName + ".asp?sU=" + userId
							+ "~" + CommonHelper.substituteChars(headerText)
							+ "~" + CommonHelper.substituteChars(footerText) + "~"
							+ "&s1=" +  cageIdSubst + "~" + Sub1 + "~" + Sub2 + "~"
							+ Sub3 + "~" + Sub4 + "~" + Sub5 + "~"
							+ Sub6 + "~" + Sub7 + "~" + Sub8 + "~"
							+ Sub9 + "~" + Sub10 + "~" +Sub11+ "~";



						result = httpGet(url, TIMEOUT_MS,
								description, tag);



					if (result.isSuccess()) {

						if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("Y")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "3");
						else if (cursor.getString(cursor.getColumnIndex("NEW")).compareToIgnoreCase("M")==0)
							TrrmRecord.updateNewFlag( cursor.getString(cursor
									.getColumnIndex("IDLINK")), "4");

					} else  {
						//SE FALLISCE UN RECORD INVIO ALERT ALL UTENTE
						alert=true;
					}

					if (!cursor.moveToNext())
						break;

				}

			}else {
				result = new OperationResult(true,"");
			}
		} catch (SQLiteException e) {
			result = new OperationResult(false, e.getLocalizedMessage());
		} finally {
			if (!cursor.isClosed())
				cursor.close();

			if (db.isOpen())
				db.close();

			dbHelper.close();
		}
		if (alert) {
			return new OperationResult(false,
					"isAlert");
		} else {
			return result;
		}
	}

	private void startSync() {
		settings = PDroidApp.getSettings();

		if (settings.hasPendingWork(true))
			confirmDiscardUnsent();
		else {
			done = false;

			new FetchTask(RequestType.FETCH).execute("");
		}
	}
}
