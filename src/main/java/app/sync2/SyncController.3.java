package app.sync2;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.CompanyStore;
import app.asset.FloorRecord;
import app.asset.JobRecord;
import app.asset.LocationRecord;
import app.asset.Office;
import app.asset.TrsnStore;
import app.auth.OperationResult;
import app.inspection.DatabaseHelper;

public class SyncController {
	private static final int TIMEOUT_MS = 10 * 60 * 1000;
	private static final String UPLOAD_FILE = "UploadFile";
	private static final String UPLOAD_FILE2 = "UploadFile2";
	private static String SERVICE_URL = "http://127.0.0.1/itrackw/BrightfieldWebService/BrightfieldService.asmx";

	private boolean done;
	private Activity activity = null;
	private TrsnStore settings = null;
	private int mode;

	public enum RequestType {
		FETCH,
		SEND_UPDATE,
		SEND_IMAGES,
		SEND_ONE_IMAGE,
		CONFIG,
		FETCH_REF,
		FETCH_DBI,
		FETCH_CHANGE_DB,
		FETCH_WAITING_COUNT,
		SEND_UPDATE_FAST,
		FETCH_FAST,
		REQUEST_ACTIVATE,
		ELOG_CHECKIN,
		ELOG_CHECKOUT,
		ELOG_SENDALL
	}

	public enum CallerScreen {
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

	public interface SyncListener {
		void onSyncStarted(RequestType type);

		void onSyncFinished(RequestType type, OperationResult result, boolean completed);

		void onSyncProgress(RequestType type, int progress, String message);
	}

	////
	// Sending/Receiving for geodatabase update
	////
	private OperationResult sendFloors(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
			
		String sF = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
		
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    String dl = "~";
	    
	    //Send a list of floors
	    sF = "SELECT " +
			"TRFLOOR.ID AS ID, " +
			"IFNULL(TRFLOOR.FLOOR, '') AS FLOOR, " +
			"IFNULL(TRFLOOR.LOCID, '') AS LOCID, " +
			"IFNULL(TRFLOOR.NEW, '') AS NEW " +
			"FROM TRFLOOR " + 
			"WHERE NEW = 'Y' or NEW = 'M'";
		
		c0 = db.rawQuery(sF, null);
	    
	    try{
	    	
	    	if(c0.moveToFirst()) {
		    	for(i=0; i<c0.getCount(); i++){
		    		
		    		//Check the location.  If not found, then ignore the data
		    		LocationRecord loc = new LocationRecord(c0.getString(c0.getColumnIndex("LOCID")));
		    		String serverID = loc.getServerId();
		    		
		    		if (loc.exists()) {
	    				
		    			sF = 	
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("ID"))) + dl +
				    		CommonHelper.formatField(c0.getString(c0.getColumnIndex("FLOOR"))) + dl +
				    		CommonHelper.formatField(serverID) + dl +
				    		CommonHelper.formatField(c0.getString(c0.getColumnIndex("NEW"))) + dl +
				    		CommonHelper.formatField(c0.getString(c0.getColumnIndex("LOCID"))) + dl;
					    
					    //Call the web service
					    opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.formatParam(deviceID) +"~" + CommonHelper.formatParam(deviceName) + "~&s1=" + sF, TIMEOUT_MS, password, session_id);
					    
					    if (!opRes.isSuccess())
					    	errorsFound = true;
					    else{
					    	//The server returns the ID to be used !!!
					    	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
					    		FloorRecord.updateNewStatus (c0.getString(c0.getColumnIndex("ID")), "3");
					    	}
					    	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
					    		FloorRecord.updateNewStatus (c0.getString(c0.getColumnIndex("ID")), "4");
					    	}

				    		//Get the server ID
				    		String[] aRes = opRes.getMessage().split("~");
				    		String s = "-1";
				    		
				    		if (aRes.length >= 3){
				    			if (aRes[1] != null){
				    				s = aRes[1];
				    			}
				    			if (FloorRecord.updateServerId(c0.getString(c0.getColumnIndex("ID")), s)) {
		    						Office.updateFloorId (c0.getString(c0.getColumnIndex("ID")), s);
				    			}
				    		}
					    }	    		
					}
		    		
		    		if (!c0.moveToNext()){ break; }
		    	}
	    	}else{
	    		opRes = new OperationResult(true, "");
	    	}

	    }finally{
	    	if (!c0.isClosed()){ c0.close(); }
		    if(db.isOpen()) { db.close();}
		    db_helper.close();
	    }
	    
	    // Set if there was any error sending the floors
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
	    return opRes;
	}

	private OperationResult postSimple(String serviceURL, String functionName, String deviceID, String deviceName, String userName) {
		OperationResult res = httpGet(serviceURL + functionName + ".asp?sU=50~" + CommonHelper.formatParam(deviceID) + "~" + CommonHelper.formatParam(deviceName) + "~&S1=" + userName + "~", TIMEOUT_MS, userName, "");
		return res;
	}

	private OperationResult sendJobs(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
	    
		String sJ = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
	    
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    //Send a list of jobs
	    String dl = "~";
	    
	    sJ = "SELECT " +
	    		"IFNULL(TRJOB.JOB, '') AS JOB, " +
	    		"IFNULL(TRJOB.NAMES, '') AS NAMES, " +
	    		"IFNULL(TRJOB.JOBNAME, '') AS JOBNAME, " +
	    		"IFNULL(TRJOB.JOBADDR, '') AS JOBADDR, " +
	    		"IFNULL(TRJOB.JOBPHONE, '') AS JOBPHONE, " +
	    		"IFNULL(TRJOB.JOBCONTACT, '') AS JOBCONTACT, " +
	    		"IFNULL(TRJOB.BILLNOTES, '') AS BILLNOTES, " +
	    		"IFNULL(TRJOB.JOBZIP, '') AS JOBZIP, " +
	    		"IFNULL(TRJOB.NEW, '') AS NEW, " +
	    		"IFNULL(TRJOB.BILLTEL, '') AS BILLTEL, " +
	    		"IFNULL(TRJOB.BILLADDR, '') AS BILLADDR, " +
	    		"IFNULL(TRJOB.BILLCITY, '') AS BILLCITY, " +
	    		"IFNULL(TRJOB.BILLSTATE, '') AS BILLSTATE, " +
	    		"IFNULL(TRJOB.BILLZIP, '') AS BILLZIP, " +
	    		"IFNULL(TRJOB.BILLCOUNTR, '') AS BILLCOUNTR " +
	    		"FROM TRJOB " +
			    "WHERE NEW = 'Y' or NEW = 'M'";
	    
	    c0 = db.rawQuery(sJ, null);
	    
	    try{
		    
		    //Process all the jobs that have to be updated on the server
		    if (c0.moveToFirst()) {
			    for(i=0; i<c0.getCount(); i++){
			    	
			    	sJ = CommonHelper.formatField(c0.getString(c0.getColumnIndex("JOB"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("NAMES"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("JOBNAME"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("JOBADDR"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("JOBPHONE"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("JOBCONTACT"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLNOTES"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("JOBZIP"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("NEW"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLTEL"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLADDR"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLCITY"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLSTATE"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLZIP"))) + dl +
			    			CommonHelper.formatField(c0.getString(c0.getColumnIndex("BILLCOUNTR"))) + dl;
				    
				    //Call the web service
				    opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.formatParam(deviceID) +"~" + CommonHelper.formatParam(deviceName) + "~&s1=" + sJ, TIMEOUT_MS, password, session_id);
				    if (!opRes.isSuccess()){
				    	errorsFound = true;
				    }else{
				    	//The server returns the ID to be used !!!
				    	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
				    		JobRecord.updateNewStatus (c0.getString(c0.getColumnIndex("JOB")), "3");
				    	}
				    	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
				    		JobRecord.updateNewStatus (c0.getString(c0.getColumnIndex("JOB")), "4");
				    	}
				    }
				    
			    	if (!c0.moveToNext()){ break; }
			    }
			}else{
				opRes = new OperationResult(true, "");
			}	    
	    }finally{
	    	if (!c0.isClosed()){ c0.close(); }
		    if(db.isOpen()) { db.close();}
		    db_helper.close();
	    }
	    
	    // Set if there was any error sending the jobs
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
	    return opRes;
	    
	}


	private void confirmErase() {
		settings = PDroidApp.getSettings();

		mode = CommonHelper.lockOrientation(activity, true, 0);

	    AlertDialog.Builder diag = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
	    diag.setCancelable(false);
	    diag.setMessage(CommonHelper.getSettingOrDefault("00340", "Are you sure? This will erase all Brightfield data from this device."));

	    diag.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"),
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {

				    SyncController.getAppState(SyncController.this).updateAllWorkFlags("");

	            	dialog.dismiss();

	            	SyncController.resetOperationResult(SyncController.this);
					SyncController.setDone(SyncController.this, true);
					CommonHelper.lockOrientation(SyncController.getActivity(SyncController.this), false, SyncController.getProgressId(SyncController.this));

              		new FetchTask(RequestType.FETCH).execute("");
	            }
	          });

        diag.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
	               new DialogInterface.OnClickListener() {
	                   @Override
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                       dialog.dismiss();
		            		CommonHelper.lockOrientation(SyncController.getActivity(SyncController.this), false, SyncController.getProgressId(SyncController.this));
	                   }
	               });

	    if (!activity.isFinishing()) {
            diag.show();
        }
	}
	
	
	private OperationResult sendLocations(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
			
		CompanyStore companyInfo;
		String sL = "";
		String sCompanyId = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
		
		//Get the ID of the company
		companyInfo = new CompanyStore();
		if (companyInfo.exists())
			sCompanyId = companyInfo.getId();
		
		
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    String dl = "~";
	    
	    //Send a list of locations
	    sL = "SELECT " + 
			"TRLOCATI.ID AS ID, " +
			"IFNULL(TRLOCATI.NAME, '') AS NAME, " +
			"IFNULL(TRLOCATI.ADDRESS, '') AS ADDRESS, " +
			"IFNULL(TRLOCATI.CITY, '') AS CITY, " +
			"IFNULL(TRLOCATI.NEW, '') AS NEW, " +
			"IFNULL(TRLOCATI.POSTAL, '') AS POSTAL, " +
			"IFNULL(TRLOCATI.LASTDATE, '') AS LASTDATE, " +
			"IFNULL(TRLOCATI.NUMWOS, '') AS NUMWOS, " +
			"IFNULL(TRLOCATI.TOPPRI, '') AS TOPPRI, " +
			"IFNULL(TRLOCATI.NUMWLESS, '') AS NUMWIRELESS, " +
			"IFNULL(TRLOCATI.LCONTACT1, '') AS LCONTACT1, " +
			"IFNULL(TRLOCATI.LTEL, '') AS LTEL, " +
			"IFNULL(TRLOCATI.LSTATE, '') AS LSTATE " +
			"FROM TRLOCATI " + 
			"WHERE NEW = 'Y' or NEW = 'M'";
			
		c0 = db.rawQuery(sL, null);
	    
	    try{
			
			//Process all the locations that have to be updated on the server
			if (c0.moveToFirst()) {
			    for(i=0; i<c0.getCount(); i++){
			    	
			    	//Create a string with the location data
			    	sL = CommonHelper.formatField(c0.getString(c0.getColumnIndex("ID"))) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("NAME"))) + dl + 
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("ADDRESS"))) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("CITY"))) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("NEW"))) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("POSTAL"))) + dl +
			    		 CommonHelper.formatField(sCompanyId) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("LCONTACT1"))) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("LTEL"))) + dl +
			    		 CommonHelper.formatField(c0.getString(c0.getColumnIndex("LSTATE"))) + dl;
			    	
			    	//Call the web service
					opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.formatParam(deviceID) +"~" + CommonHelper.formatParam(deviceName) + "~&s1=" + sL, TIMEOUT_MS, password, session_id);

					if (!opRes.isSuccess()){
					 	errorsFound = true;
					}else{
					 	//The server returns the ID to be used!!!
					 	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
					 		LocationRecord.updateNewStatus (c0.getString(c0.getColumnIndex("ID")), "3");
					 	}
					 	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
					 		LocationRecord.updateNewStatus (c0.getString(c0.getColumnIndex("ID")), "4");
					 	}

					 	//The server ID is in the second part of the string 
					 	String[] aRes = opRes.getMessage().split("~");
					 	
					 	String s = "-1";
					 	if (aRes.length >= 3){
					 		if (aRes[1] != null){
					 			s = aRes[1];
					 		}
					 		
	                        if (LocationRecord.updateServerId (c0.getString(c0.getColumnIndex("ID")), s)) {
	                        	FloorRecord.updateLocationId (c0.getString(c0.getColumnIndex("ID")), s);
	                        }
					 	}				 	
					}	
					
			    	if (!c0.moveToNext()){ break; }
			    }
			}else{
				opRes = new OperationResult(true, "");
			}
	
		}finally{
			if (!c0.isClosed()){ c0.close(); }
			if(db.isOpen()) { db.close();}
			db_helper.close();
		}
		
	    // Set if there was any error sending the locations
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
		return opRes;
	}
	
	private OperationResult sendOffices(String serviceURL, String functionName, String deviceID, String deviceName, String userName, String password, String session_id, String custom_filter){
		
		String sO = "";
		OperationResult opRes = new OperationResult();
		boolean errorsFound = false;
		
		SQLiteOpenHelper db_helper = DatabaseHelper.getInstance();
	    SQLiteDatabase db = db_helper.getReadableDatabase();
	    Cursor c0;
	    int i;
	    
	    String dl = "~";
	    
	    //Send a list of offices
	    sO = "SELECT " +
    		 "IFNULL(TROFFICE.LABEL, '') AS ID, " +
    		 "IFNULL(TROFFICE.NAME, '') AS NAME, " +
    		 "IFNULL(TROFFICE.ONUMBER, '') AS ONUMBER, " +
    		 "IFNULL(TROFFICE.DESCR, '') AS DESCR, " +
    		 "IFNULL(TROFFICE.FLOOR, '') AS FLOOR, " +
    		 "IFNULL(TROFFICE.LABEL, '') AS LABEL, " +
    		 "IFNULL(TROFFICE.NEW, '') AS NEW " +
    		 "FROM TROFFICE " + 
    		 "WHERE NEW = 'Y' or NEW = 'M'";
		
		c0 = db.rawQuery(sO, null);
	    
	    try{
			
			//Process all the offices that have to be updated on the server
			if (c0.moveToFirst()) {
			    for(i=0; i<c0.getCount();i++){
			    	
			    	//Check the floor.  If not found, then ignore the data
			    	FloorRecord floor = new FloorRecord(c0.getString(c0.getColumnIndex("FLOOR")));
		    		String serverID = floor.getServerId();
	    		
		    		if (floor.exists()) {
		    			sO = 	
		    				CommonHelper.formatField(c0.getString(c0.getColumnIndex("NAME"))) + dl +
		    				CommonHelper.formatField(c0.getString(c0.getColumnIndex("ONUMBER"))) + dl +
		    				CommonHelper.formatField(c0.getString(c0.getColumnIndex("DESCR"))) + dl +
		    				CommonHelper.formatField(serverID) + dl +
				    		CommonHelper.formatField(c0.getString(c0.getColumnIndex("LABEL"))) + dl +
		    				CommonHelper.formatField(c0.getString(c0.getColumnIndex("NEW"))) + dl +
				    		CommonHelper.formatField(c0.getString(c0.getColumnIndex("FLOOR"))) + dl;
					    
					    //Call the web service
					    opRes = httpGet(serviceURL + functionName + ".asp?sU=" + userName + "~"+ CommonHelper.formatParam(deviceID) +"~" + CommonHelper.formatParam(deviceName) + "~&s1=" + sO, TIMEOUT_MS, password, session_id);
					    if (!opRes.isSuccess()){
					    	errorsFound = true;
					    }else{
					    	if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("Y") == 0) {
					    		Office.updateNewStatus (c0.getString(c0.getColumnIndex("ID")), "3");
					    	}
					    	else if (c0.getString(c0.getColumnIndex("NEW")).compareToIgnoreCase("M") == 0) {
					    		Office.updateNewStatus (c0.getString(c0.getColumnIndex("ID")), "4");
					    	}
					    }	    		
		    		}
		    		
		    		if (!c0.moveToNext()){ break; }
			    }
			}else{
				opRes = new OperationResult(true, "");
			}
	
	    }finally{
	    	if (!c0.isClosed()){ c0.close(); }
		    if(db.isOpen()) { db.close();}
		    db_helper.close();
	    }
	    
	    // Set if there was any error sending the offices
	    if (errorsFound){
		    opRes = new OperationResult(false, "isAlert");
	    }
	    
		return opRes;
	}
	
}
