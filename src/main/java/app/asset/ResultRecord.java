/*
 * Reads TRRESULT settings for asset results: two static methods start asynchronous AssetQueryTask
 * queries, and getResultColorMap reads result colors directly from SQLite. Otherwise, instances
 * are plain holders for one TRRESULT row's values, set and read through the accessors.
 * fetchResultList hands its callback to the task as the listener, and fetchResults binds the list
 * name as the query's only argument. getResultColorMap opens and closes its own database and
 * helper within the call.
 */
package app.asset;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.option.ModelCallback;
import app.inspection.DatabaseHelper;
import app.sync2.AssetQueryTask;
import app.sync2.ReportData;
import com.bratenix.init.PDroidApp;

import java.util.HashMap;

public class ResultRecord {

    public ResultRecord () {}

    /**
     * Asks for the RESULTLIST values set up for the AssetStatus field, as a string array;
     * modelCallback is set as the task's listener.
     */
    public static void fetchResultList(ModelCallback modelCallback) {
        AssetQueryTask assetQueryTask = new AssetQueryTask();
        assetQueryTask.setColumn("RESULTLIST");
        assetQueryTask.setSelectionArgs(null);
        assetQueryTask.setQueryType(AssetQueryTask.QueryType.STR_ARRAY);
        assetQueryTask.setListener(modelCallback);
        assetQueryTask.execute("SELECT RESULTLIST FROM TRRESULT WHERE TRRESULT.ASSETFIELD = 'AssetStatus'");
    }

    /**
     * Binds resultList to the single ?, so the list name is passed as data rather than spliced
     * into the SQL.
     */
    public static void fetchResults(String resultList) {
        final String[] selArgs = { resultList };
        AssetQueryTask assetQueryTask = new AssetQueryTask();
        assetQueryTask.setQueryType(AssetQueryTask.QueryType.TRRESULT_ARRAY);
        assetQueryTask.setListener(new ModelCallback() {
            @Override
            public void onModel(ReportData model) {

            }
        });
        assetQueryTask.setSelectionArgs(selArgs);
        assetQueryTask.execute("SELECT * FROM TRRESULT WHERE TRRESULT.RESULTLIST=?");
    }
	
	/**
	 * Maps each result used in TRRM2 to a color from its TRRESULT list. The first row seen for a
	 * result wins, because later rows with the same key are skipped. A blank RCOLOR falls back to
	 * the FAILEDIND value: RCOLOR " " with FAILED "Y" maps the result to "Y". The map comes back
	 * empty when nothing joins or the query throws.
	 */
	public HashMap<String, String> getResultColorMap(){
		HashMap<String, String> resultColorMap = new HashMap<>();
		
		final DatabaseHelper myDbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = myDbHelper.getReadableDatabase();
		Cursor c = null;

		try {
            String query = "SELECT DISTINCT TRRM2.RESULT AS RESULT, TRRESULT.FAILEDIND AS FAILED, TRRESULT.RCOLOR AS RCOLOR " +
                    "FROM TRRM2 " +
                    "INNER JOIN TRRESULT ON TRRM2.RESULT = TRRESULT.RESULTLIST";



            c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    String result = c.getString(c.getColumnIndex("RESULT"));
                    String color = c.getString(c.getColumnIndex("RCOLOR"));
                    String flag = c.getString(c.getColumnIndex("FAILED"));
                    if(!resultColorMap.containsKey(result)){
						if(color.trim().isEmpty()){
							color = flag;
						}
                        resultColorMap.put(result, color);
                    }
                } while((c.moveToNext()));
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (c != null) {
                c.close();
            }
            if( db.isOpen()){
                db.close();
            }
			myDbHelper.close();
		}

		return resultColorMap;
	}

    public String getResultType() {return resultType;};
    public void setResultType(String resType) {resultType = resType;}
    public String getFailedIndicator(){return failedIndicator;}
    public void setFailedIndicator(String failInd) {failedIndicator = failInd;}
    public String getStatus(){ return status;}
    public void setStatus(String stat) {status = stat;}
    public String getResultCode(){return resultCode;}
    public void setResultCode(String resCode){resultCode = resCode;}
    public String getColor() {return color;}
    public void setColor (String color) {this.color = color;}
    public String getAssetField(){return assetField;}
    public void setAssetField(String field) {assetField = field;}
    public String getResultList() {return resultList;}
    public void setResultList(String list) {resultList = list;}
    public String getLabel(){return label;}
    public void setLabel(String label) {this.label = label;}
    public String getNote() {return note;}
    public void setNote(String note){this.note = note;}
    public void setMandatory(String mand) {mandatory = mand;}
    public void setNoDetails(String noDet) {noDetails = noDet;}
    public void setPassWithPart(String passPart) {passWithPart = passPart;}
    public void setMajorFail(String majorFail) {this.majorFail = majorFail;}

    /**
     * Values of one TRRESULT row; the methods above are their only accessors.
     */
    private String resultType;
    private String status;
    private String resultCode;
    private String failedIndicator;
    private String color;
    private String assetField;
    private String resultList;
    private String label;
    private String note;
    private String mandatory;
    private String noDetails;
    private String passWithPart;
    private String majorFail;
}
