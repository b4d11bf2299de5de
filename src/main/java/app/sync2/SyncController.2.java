package app.sync2;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import app.asset.CommonHelper;
import app.asset.AssetRecord;
import app.asset.RepairRecord;
import app.asset.TrsnStore;
import app.inspection.DatabaseHelper;
import app.auth.OperationResult;

public class SyncController {

	private static final String UPLOAD_FILE_METHOD = "UploadFile";
	private static String SERVICE_URL = "http://127.0.0.1/itrackw/SampleWebService/SampleService.asmx";
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private static final int TIMEOUT_MS = 10 * 60 * 1000;
	
	private Activity activity = null;
	private TrsnStore settings = null;
	// Value returned by lockOrientation, handed back when the dialog closes
	private int mode;
	
	public interface SyncListener { public void onSyncStarted( SyncController.RequestType type );
 public void onSyncFinished( SyncController.RequestType type, OperationResult result, boolean flag );
 public void onSyncProgress( SyncController.RequestType type, int progress, String progressText ); }
	public static enum Stage {
		Configuration,
		Wireless,
		Initalization,
		FetchDBI,
		FetchCount,
		ViewRepairDetail,
		RequestToActivate,
		Proximity,
		Elog
		}
	private OperationResult uploadRepairs (String baseUrl, String scriptName, String account, String password, String userKey, String authUser, String authPassword, String reserved) {
	
	OperationResult result = new OperationResult();
	
	SQLiteOpenHelper helper = DatabaseHelper.getInstance();
	SQLiteDatabase db = helper.getReadableDatabase();
	
	Cursor cursor = db.rawQuery("SELECT IFNULL(ID, '') AS ID, IFNULL(WORKORDER, '') AS WORKORDER " +
			"FROM TRREPAIR WHERE (NEW='3' or NEW='4') and (RTYPE='RC' or RTYPE='MC') ", null);
	
	try {
		
		if ( cursor.moveToFirst() ) {
			
			for ( int i = 0; i < cursor.getCount(); i++) {
				
				String fields = CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("WORKORDER")));
				String url =  (baseUrl + scriptName) + ".asp?sU=" + userKey +"~" + CommonHelper.escapeParam(account) + "~" + CommonHelper.escapeParam(password) + "~" + "&s1=" + (fields + "~");
				result = httpGet(url, TIMEOUT_MS, authUser, authPassword);
				if (result.isSuccess() == true) {
					
					RepairRecord.updateNewFlag(cursor.getString(cursor.getColumnIndex("ID")),"5");
				} else {
					
					break;
				}
				if (cursor.moveToNext() == false) {
					break;
				}
			}
			
		} else {
			
			result = new OperationResult(true, "");
		} 
		
	} catch (SQLiteException e) {
		result = new OperationResult(false, e.getLocalizedMessage());
		
	} finally {
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (db.isOpen()) {
			db.close();
		}
		helper.close();
	}
	return result;
	}
	
	private void confirmDiscardUnsent () {
	
	this.mode = CommonHelper.lockOrientation(this.activity, true, 0);
	
	String message = CommonHelper.getSettingOrDefault("00341", "New data and/or images still exist on this device. \n\nClick CONTINUE " +
			"to DELETE this data, or click CANCEL to go back and transmit the data.");
	b.c.b.d_2.a_2 builder = new b.c.b.d_2.a_2(this.activity, R.style.AlertDialog_Red_Theme);
	
	builder.d(false);
	builder.n(message);
	builder.C(CommonHelper.getSettingOrDefault("00053","CONTINUE"), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SyncController.clearPendingData(SyncController.this);
			dialog.dismiss();
			CommonHelper.lockOrientation(SyncController.activityOf(SyncController.this), false, SyncController.modeOf(SyncController.this));
		}
	});
	builder.s(CommonHelper.getSettingOrDefault("00016","CANCEL"), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			CommonHelper.lockOrientation(SyncController.activityOf(SyncController.this), false, SyncController.modeOf(SyncController.this));
		}
	});
	
	if (!this.activity.isFinishing()) {
		builder.O();
	}
	}
	
	private OperationResult uploadAssets (String baseUrl, String scriptName, String account, String password, String userKey, String authUser, String authPassword, String reserved) {
	
	OperationResult result = new OperationResult();
	
	SQLiteOpenHelper helper = DatabaseHelper.getInstance();
	SQLiteDatabase db = helper.getReadableDatabase();
	
	Cursor cursor = null;
	boolean hasFailure = false;
	try {
		if (PDroidApp.isVersionSupported()) {
			cursor = db.rawQuery("SELECT IFNULL("+"MASSET.ASSET"+", '') AS ASSET," +
					" IFNULL("+"MASSET.OFFICE"+", '') AS OFFICE," +
					" IFNULL("+"MASSET.NAME"+", '') AS NAME," +
					" IFNULL("+"MASSET.JOB"+", '') AS JOB," +
					" IFNULL("+"MASSET.TOOL"+", '') AS TOOL," +
					" IFNULL("+"MASSET.DESCR"+", '') AS DESCR," +
					" IFNULL("+"MASSET.TOOLNUM"+", '') AS TOOLNUM," +
					" IFNULL("+"MASSET.PERBATCH"+", '') AS PERBATCH," +
					" IFNULL("+"MASSET.CHANGED"+", '') AS CHANGED," +
					" IFNULL("+"MASSET.AUDIT"+", '') AS AUDIT," +
					" IFNULL("+"MASSET.ASSETLINK"+", '') AS ASSETLINK," +
					" IFNULL("+"MASSET.NEWLABEL"+", '') AS NEWLABEL," +
					" IFNULL("+"MASSET.MAKE"+", '') AS MAKE," +
					" IFNULL("+"MASSET.MODEL"+", '') AS MODEL," +
					" IFNULL("+"MASSET.SERIAL"+", '') AS SERIAL," +
					" IFNULL("+"MASSET.BUYDATE"+", '') AS BUYDATE," +
					" IFNULL("+"MASSET.COMMENTS"+", '') AS COMMENTS," +
					" IFNULL("+"MASSET.ASSETNAME"+", '') AS ASSETNAME," +
					" IFNULL("+"MASSET.DEPRLIFE"+", '') AS DEPRLIFE," +
					" IFNULL("+"MASSET.ALAT"+", '') AS ALAT," +
					" IFNULL("+"MASSET.ALONG"+", '') AS ALONG," +
					" IFNULL("+"MASSET.DATESTART"+", '') AS DATESTART," +
					" IFNULL("+"MASSET.WORKERID"+", '') AS WORKERID," +
					" IFNULL("+"MASSET.EFFRENTDATE"+", '') AS EFFRENTDATE,"+
					" IFNULL("+"MASSET.STATE"+", '') AS STATE," +
					" IFNULL("+"MASSET.FED"+", '') AS FED," +
					" IFNULL("+"MASSET.ACCOUNT"+", '') AS ACCOUNT," +
					" IFNULL("+"MASSET.REFERENCENUMBER"+", '') AS REFERENCENUMBER," +
					" IFNULL("+"MASSET.PURCHASEPRICE"+", '') AS PURCHASEPRICE," +
					" IFNULL("+"MASSET.OFFRENTALNUMBER"+", '') AS OFFRENTALNUMBER," +
					" IFNULL("+"MASSET.OFFRENTALDATE"+", '') AS OFFRENTALDATE," +
					" IFNULL("+"MASSET.WARRANTYDESCR"+", '') AS WARRANTYDESCR," +
					" IFNULL("+"MASSET.WARRANTYEXPIRYDATE"+", '') AS WARRANTYEXPIRYDATE," +
					" IFNULL("+"MASSET.DEPRECIATIONMETHOD"+", '') AS DEPRECIATIONMETHOD," +
					" IFNULL("+"MASSET.SALVAGEVALUE"+", '') AS SALVAGEVALUE," +
					" IFNULL("+"MASSET.CURRENTVALUE"+", '') AS CURRENTVALUE," +
					" IFNULL("+"MASSET.REPAIRDESCRIPTION"+", '') AS REPAIRDESCRIPTION," +
					" IFNULL("+"MASSET.REPAIRDATE"+", '') AS REPAIRDATE," +
					" IFNULL("+"MASSET.ISSUEDATE"+", '') AS ISSUEDATE," +
					" IFNULL("+"MASSET.DATEDUEBACK"+", '') AS DATEDUEBACK," +
					" IFNULL("+"MASSET.DATERETURNED"+", '') AS DATERETURNED," +
					" IFNULL("+"MASSET.PONUM"+", '') AS PONUM," +
					" IFNULL("+"MASSET.WEEKLYCOST"+", '') AS WEEKLYCOST," +
					" IFNULL("+"MASSET.RENTALRATE"+", '') AS RENTALRATE," +
					" IFNULL("+"MASSET.PURCHASEREQ"+", '') AS PURCHASEREQ," +
					" IFNULL("+"MASSET.LENGTH"+", '') AS LENGTH," +
					" IFNULL("+"MASSET.WIDTH"+", '') AS WIDTH," +
					" IFNULL("+"MASSET.HIGHT"+", '') AS HIGHT," +
					" IFNULL("+"MASSET.WEIGHT"+", '') AS WEIGHT" +
					" FROM MASSET WHERE CHANGED = '1' or CHANGED = '2'", null);
		}
		else {
			cursor = db.rawQuery("SELECT IFNULL("+"MASSET.ASSET"+", '') AS ASSET," +
					" IFNULL("+"MASSET.OFFICE"+", '') AS OFFICE," +
					" IFNULL("+"MASSET.NAME"+", '') AS NAME," +
					" IFNULL("+"MASSET.JOB"+", '') AS JOB," +
					" IFNULL("+"MASSET.TOOL"+", '') AS TOOL," +
					" IFNULL("+"MASSET.DESCR"+", '') AS DESCR," +
					" IFNULL("+"MASSET.TOOLNUM"+", '') AS TOOLNUM," +
					" IFNULL("+"MASSET.PERBATCH"+", '') AS PERBATCH," +
					" IFNULL("+"MASSET.CHANGED"+", '') AS CHANGED," +
					" IFNULL("+"MASSET.AUDIT"+", '') AS AUDIT," +
					" IFNULL("+"MASSET.ASSETLINK"+", '') AS ASSETLINK," +
					" IFNULL("+"MASSET.NEWLABEL"+", '') AS NEWLABEL," +
					" IFNULL("+"MASSET.MAKE"+", '') AS MAKE," +
					" IFNULL("+"MASSET.MODEL"+", '') AS MODEL," +
					" IFNULL("+"MASSET.SERIAL"+", '') AS SERIAL," +
					" IFNULL("+"MASSET.BUYDATE"+", '') AS BUYDATE," +
					" IFNULL("+"MASSET.COMMENTS"+", '') AS COMMENTS," +
					" IFNULL("+"MASSET.ASSETNAME"+", '') AS ASSETNAME," +
					" IFNULL("+"MASSET.DEPRLIFE"+", '') AS DEPRLIFE," +
					" IFNULL("+"MASSET.ALAT"+", '') AS ALAT," +
					" IFNULL("+"MASSET.ALONG"+", '') AS ALONG," +
					" IFNULL("+"MASSET.DATESTART"+", '') AS DATESTART," +
					" IFNULL("+"MASSET.WORKERID"+", '') AS WORKERID," +
					" IFNULL("+"MASSET.EFFRENTDATE"+", '') AS EFFRENTDATE" +
					" FROM MASSET WHERE CHANGED = '1' or CHANGED = '2'",null);
		}
		if (cursor.moveToFirst()) {
			
			for (int i = 0; i < cursor.getCount(); i++) {
				
				String buyDate = "01/01/1900";
				
				String startDate = "01/01/1900";
				
				String effRentDate = "01/01/1900";
				
				if (cursor.getString(cursor.getColumnIndex("BUYDATE")).trim().equalsIgnoreCase("") == false && (cursor.getString(cursor.getColumnIndex("BUYDATE")).length() >= 10)) {
					buyDate = cursor.getString(cursor.getColumnIndex("BUYDATE"));
				}
				if (cursor.getString(cursor.getColumnIndex("DATESTART")).trim().equalsIgnoreCase("") == false && (cursor.getString(cursor.getColumnIndex("DATESTART")).length() >= 10)) {
					startDate = cursor.getString(cursor.getColumnIndex("DATESTART"));
				}
				if (cursor.getString(cursor.getColumnIndex("EFFRENTDATE")).trim().equalsIgnoreCase("") == false && (cursor.getString(cursor.getColumnIndex("EFFRENTDATE")).length() >= 10)) {
					effRentDate = cursor.getString(cursor.getColumnIndex("EFFRENTDATE"));
				}
				String fields = CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("ASSET"))) + "~" +
						CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("OFFICE"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("NAME"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("JOB"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("TOOL"))) + "~" +
								CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("DESCR"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("TOOLNUM"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("PERBATCH"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("CHANGED"))) + "~" +
								CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("AUDIT"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("ASSETLINK"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("NEWLABEL"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("MAKE"))) + "~" +
								CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("MODEL"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("SERIAL"))) + "~" + CommonHelper.escapeField(buyDate) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("COMMENTS")))
								+ "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("ASSETNAME"))) + "~" +
								CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("DEPRLIFE"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("ALAT"))) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("ALONG"))) + "~" + CommonHelper.escapeField(startDate) + "~" + CommonHelper.escapeField(cursor.getString(cursor.getColumnIndex("WORKERID")))
								+ "~" + CommonHelper.escapeField(effRentDate) + "~";
				if (PDroidApp.isVersionSupported()) {
					fields = fields +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("STATE")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("FED")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("ACCOUNT")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("REFERENCENUMBER")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("PURCHASEPRICE")).trim())+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("OFFRENTALNUMBER")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("OFFRENTALDATE"))) + "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("WARRANTYDESCR")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("WARRANTYEXPIRYDATE")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("DEPRECIATIONMETHOD")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("SALVAGEVALUE")).trim())+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("CURRENTVALUE")).trim())+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("REPAIRDESCRIPTION")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("REPAIRDATE"))) + "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("ISSUEDATE")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("DATEDUEBACK"))) + "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("DATERETURNED")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("PONUM")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("WEEKLYCOST")).trim())+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("RENTALRATE")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("PURCHASEREQ")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("LENGTH")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("WIDTH")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("HIGHT")))+ "~" +
							CommonHelper.escapeExtendedField(cursor.getString(cursor.getColumnIndex("WEIGHT")))+ "~";
				}
				String url =  (baseUrl + scriptName) + ".asp?sU=" + userKey +"~" + CommonHelper.escapeParam(account) + "~" + CommonHelper.escapeParam(password) + "~" + "&s1=" + fields;

				// The query string carries the credentials, so only the page is logged
				Log.i("CALL STEP 8",(baseUrl + scriptName) + ".asp");
				result = httpGet(url, TIMEOUT_MS, authUser, authPassword);
				if (result.isSuccess() == true) {
					
					if (cursor.getString(cursor.getColumnIndex("CHANGED")).compareToIgnoreCase("1") == 0) {
						
						AssetRecord.setChangedFlag(cursor.getString(cursor.getColumnIndex("ASSET")), "3");
					} else if (cursor.getString(cursor.getColumnIndex("CHANGED")).compareToIgnoreCase("2") == 0) {
						
						AssetRecord.setChangedFlag(cursor.getString(cursor.getColumnIndex("ASSET")), "4");
					}
				} else {
					
					hasFailure = true;
				}
				
				if (cursor.moveToNext() == false) {
					break;
				}
			} 
			
		} else {
			result = new OperationResult(true, "");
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
	if (hasFailure == true) {
		return new OperationResult(false, "isAlert");
	}
	return result;
	}
}
