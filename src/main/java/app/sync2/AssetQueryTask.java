/*
 * Runs one raw SQL query on a background thread against the app's readable SQLite database and
 * turns the rows into a ReportData for a callback. A caller first sets the query type, any
 * selection arguments, and the column name or pair that the chosen reader needs. It then executes
 * the task with the SQL as its first parameter. doInBackground creates a fresh ReportData and
 * picks a reader by QueryType, and each reader fills its own part of that report and marks it
 * enabled when it found rows. The cursor, database and helper are closed afterwards, and
 * onPostExecute hands the report to the listener on the UI thread.
 */
package app.sync2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;
import app.asset.AssetRecord;
import app.asset.CheckInRecord;
import app.asset.CommonHelper;
import app.asset.LocationRecord;
import app.asset.ResultRecord;
import app.asset.UserRecord;
import app.db.option.ModelCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AssetQueryTask extends AsyncTask<String, Void, ReportData> {
    /**
     * Chooses which reader doInBackground uses to map the cursor, and so which part of ReportData
     * gets filled. Each reader has fixed column names, except STR_ARRAY and STR_SINGLE, which use
     * column, and DOUBLE_STR_ARRAY, which uses columnPair.
     */
    public enum QueryType {
        COUNT,
        STR_ARRAY,
        ASSET_ARRAY,
        LOCATION_ARRAY,
        STR_SINGLE,
        DOUBLE_STR_ARRAY,
        TRRESULT_ARRAY,
        TRELOG_ARRAY
    }

    private QueryType queryType;
    private ModelCallback listener;

    /**
     * Created anew at the start of each doInBackground run; readers write into it and it is the
     * value returned to onPostExecute.
     */
    private ReportData result;
    private String[] values;
    /**
     * Passed straight to rawQuery to bind the ? placeholders of the SQL; may stay null when the
     * query has none.
     */
    private String[] selectionArgs;
    private String column;
    private String [] columnPair;
    private String[][] pairs;
    private String countText;
    /**
     * Public so callers can read the parsed COUNT after a COUNT query; set to 0 when that text
     * does not parse.
     */
    public int count;
    private String singleValue;
    private ArrayList<UserRecord> items;

    /**
     * Maps every row to an AssetRecord in cells and also sorts each record into one of four lists.
     * The sort uses the days remaining until the buy date plus the depreciation life, and the
     * asterisks in STATUS. Rows whose STATUS contains "**" stay in cells but go into no list or
     * counter.
     */
    private void readAssets(Cursor cursor) {
        AssetRecord[] cells = new AssetRecord[cursor.getCount()];
        int r = 0, rEnabled = 0, pending = 0, offhire = 0;
        ArrayList<AssetRecord> paList = new ArrayList<>();
        ArrayList<AssetRecord> ohList = new ArrayList<>();
        ArrayList<AssetRecord> selList = new ArrayList<>();
        ArrayList<AssetRecord> histList = new ArrayList<>();

        int it = 0;
        try {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("ID"));
                    String toolnum = cursor.getString(cursor.getColumnIndex("TOOLNUM"));
                    String subcat = cursor.getString(cursor.getColumnIndex("SUBCAT"));
                    String descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                    String office = cursor.getString(cursor.getColumnIndex("OFFICENAME"));
                    String floor = cursor.getString(cursor.getColumnIndex("FLOOR"));
                    String loc = cursor.getString(cursor.getColumnIndex("LOCNAME"));
                    String make = cursor.getString(cursor.getColumnIndex("MAKE"));
                    String model = cursor.getString(cursor.getColumnIndex("MODEL"));
                    String serial = cursor.getString(cursor.getColumnIndex("SERIAL"));
                    String comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));
                    String worker = cursor.getString(cursor.getColumnIndex("WORKER"));
                    String job = cursor.getString(cursor.getColumnIndex("JOBNAME"));
                    String selected = cursor.getString(cursor.getColumnIndex("SELECTED"));
                    String status = cursor.getString(cursor.getColumnIndex("STATUS"));
                    String buydate = cursor.getString(cursor.getColumnIndex("BUYDATEF"));
                    String deprtime = cursor.getString(cursor.getColumnIndex("DEPRLIFE"));
                    String A_lat = cursor.getString(cursor.getColumnIndex("ALAT"));
                    String A_long = cursor.getString(cursor.getColumnIndex("ALONG"));
                    String cat = cursor.getString(cursor.getColumnIndex("CAT"));
                    String currentvalue = cursor.getString(cursor.getColumnIndex("CURRENTVALUE"));
                    String subcatID= cursor.getString(cursor.getColumnIndex("SUBCATID"));
                    String catID= cursor.getString(cursor.getColumnIndex("CATID"));
                    AssetRecord record = new AssetRecord();
                    record.setAsset(id);
                    record.setToolNum(toolnum);
                    // The ids go to setTool and setAssetCategory, while the names SUBCAT and CAT
                    // go to setSubCat and setOriginalName. Several other columns also land on
                    // setters with different names, such as FLOOR on setDraftDescr and LOCNAME on
                    // setPendingToolNum.
                    record.setTool(subcatID);
                    record.setAssetCategory(catID);

                    record.setSubCat(subcat);
                    record.setDescr(descr);
                    record.setOfficeName(office);
                    record.setDraftDescr(floor);
                    record.setPendingToolNum(loc);
                    record.setMake(make);
                    record.setModel(model);
                    record.setSerialAlt(serial);
                    record.setCommentsAlt(comments);
                    record.setWorker(worker);
                    record.setJob(job);
                    record.setSelected(selected);
                    record.setStatus(status);
                    record.setBuyDateAlt(buydate);
                    record.setDeprLifeAlt(deprtime);
                    record.setLatitude(A_lat);
                    record.setLongitude(A_long); record.setCurrentValueAlt(currentvalue); record.setOriginalName(cat);
                    // The record is stored before classification, so a row whose date cannot be
                    // parsed still appears in cells, just in no list.
                    cells[it++] = record;

                    // Sort the asset by days left in its depreciation life and by status markers
                    try {
                        int deprinterval=0;
                        boolean emptydate = false;
                        try {
                            // A non-numeric DEPRLIFE is only logged and leaves the interval at 0
                            // days.
                            deprinterval = Integer.parseInt(deprtime);
                        }
                        catch(NumberFormatException e) {
                            System.out.println("Could not parse "+e);
                        }
                        // 1900-01-01 marks a missing buy date; it only matters for expired rows,
                        // sending them to the off-hire list instead of the selected list.
                        if(buydate.equalsIgnoreCase("1900-01-01"))
                            emptydate = true;
                        String expirytxt = CommonHelper.addDaysToDateString(buydate, deprinterval);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = formatter.parse(expirytxt);
                        Date currentdate = new Date();
                        // Whole days until expiry: the long millisecond difference is divided as
                        // an integer before becoming a float, so it truncates toward zero. For
                        // example, 36 hours ahead gives 1, and 12 hours past gives 0, which still
                        // counts as not expired below.
                        float pct = (date.getTime() - currentdate.getTime()) / (1000 * 60 * 60 * 24);
                        boolean dualflag = false, singleflag = false;
                        // "**" is checked first because any status containing it also contains
                        // "*".
                        if (status.contains("**")) dualflag = true;
                        else if (status.contains("*")) singleflag = true;
                        // Without asterisks, a record that has not yet expired goes to history. An
                        // expired one goes to off-hire when the buy date is the 1900-01-01 marker,
                        // and to selected otherwise.
                        if (pct >= 0 && !dualflag && !singleflag) {
                            ++r;
                            histList.add(record);
                        }
                        if (pct < 0 && !dualflag && !singleflag) {
                            if(emptydate) {
                                ++offhire;
                                ohList.add(record);
                            } else {
                                ++rEnabled;
                                selList.add(record);
                            }
                        }
                        // A single asterisk sends the record to pending regardless of how many
                        // days remain.
                        if (!dualflag && singleflag) {
                            ++pending;
                            paList.add(record);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());

                // Counters go into generic ReportData fields: history count to row count, pending
                // to page, selected to column count, off-hire to offset. These are set only when
                // the loop finishes. Any exception other than ParseException, such as a null
                // BUYDATEF or STATUS, jumps to the outer catch and leaves result without cells or
                // lists.
                result.setEnabled(true);
                result.setCells(cells);
                result.setRowCount(r);
                result.setPage(pending);
                result.setColumnCount(rEnabled);
                result.setOffset(offhire);
                result.setHistory(histList);
                result.setSelected(selList);
                result.setPending(paList);
                result.setArchived(ohList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the COUNT column of the first row as text and parses it. The result is enabled and
     * given the count only when it is above 0, so a zero, unparsable or empty result leaves it
     * disabled.
     */
    private void readCount(Cursor cursor) {
        int i=0;
        if (cursor.moveToFirst()) {
            countText =cursor.getString(cursor.getColumnIndex("COUNT"));
            try {
                i= Integer.parseInt(countText);
                count =i;
                if (count > 0) {
                    result.setEnabled(true);
                    result.setCount(i);
                }
            } catch (NumberFormatException e) {
                count = 0;
            }

        }
    }

    /**
     * Builds a rows-by-2 table from the two columns named in keys, in the order given to
     * setColumnPair, so that setter must be called before a DOUBLE_STR_ARRAY query. With no rows,
     * pairs and the table stay unset and the result stays disabled.
     */
    private void readPairs(Cursor cursor, String[] keys) {
        if (cursor.moveToFirst()) {
            int j = cursor.getCount();
            pairs = new String[j][2];
            // The cursor is already on the first row, so each pass reads and then advances; for 3
            // rows it reads at positions 0, 1 and 2, and the last moveToNext just returns false.
            for(int i =0;i<cursor.getCount();i++) {
                pairs[i][0]=cursor.getString(cursor.getColumnIndex(keys[0]));
                pairs[i][1]=cursor.getString(cursor.getColumnIndex(keys[1]));

                cursor.moveToNext();
            }
            result.setTable(pairs);
            result.setEnabled(true);
        }
    }

    /**
     * Maps each row, joining location and asset columns, to a LocationRecord in cursor order; with
     * no rows the result stays disabled and no columns are set.
     */
    private void readLocations(Cursor cursor) {
        LocationRecord[] columns = new LocationRecord[cursor.getCount()];
        int cur=0;
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("ID"));
                String name = cursor.getString(cursor.getColumnIndex("NAME"));
                String address = cursor.getString(cursor.getColumnIndex("ADDRESS"));
                String city = cursor.getString(cursor.getColumnIndex("CITY"));
                String newflag = cursor.getString(cursor.getColumnIndex("NEW"));
                String postal = cursor.getString(cursor.getColumnIndex("POSTAL"));
                String contact = cursor.getString(cursor.getColumnIndex("LCONTACT1"));
                String phone = cursor.getString(cursor.getColumnIndex("LTEL"));
                String province = cursor.getString(cursor.getColumnIndex("LSTATE"));
                String job = cursor.getString(cursor.getColumnIndex("JOBNUM"));
                String assetnumber = cursor.getString(cursor.getColumnIndex("TOOLNUM"));
                String description = cursor.getString(cursor.getColumnIndex("ASSET_NAME"));

                LocationRecord record = new LocationRecord();
                record.setLocationId(id);
                record.setName(name);
                record.setAddress(address);
                record.setCity(city);
                record.setNewFlag(newflag);
                record.setPostal(postal);
                record.setContact(contact);
                record.setTel(phone);
                record.setState(province);
                record.setJobNum(job);
                record.setToolNum(assetnumber);
                record.setAssetName(description);
                columns[cur++] = record;
            } while (cursor.moveToNext());

            result.setEnabled(true);
            result.setColumns(columns);
        }
    }

    /**
     * Collects one named column from every row into values and the report's names, using the same
     * read-then-advance loop as readPairs.
     */
    private void readValues(Cursor cursor, String key) {
        if (cursor.moveToFirst()) {
            values = new String[cursor.getCount()];
            for(int i =0;i<cursor.getCount();i++) {
                values[i] = cursor.getString(cursor.getColumnIndex(key));
                cursor.moveToNext();
            }
            result.setNames(values);
            result.setEnabled(true);
        }
    }

    /**
     * Only the first row is read. A null value and an empty cursor both yield an empty footer, but
     * only the empty cursor disables the result.
     */
    private void readSingle(Cursor cursor, String key) {
        if (cursor.moveToFirst()) {
            singleValue = cursor.getString(cursor.getColumnIndex(key));
            result.setEnabled(true);
            if (singleValue == null) singleValue = "";
            result.setFooter(singleValue);
        }
        else {
            result.setEnabled(false);
            singleValue = "";
            result.setFooter(singleValue);
        }
    }

    /**
     * Maps each row to a ResultRecord for the report's filters; any exception is logged and leaves
     * filters unset.
     */
    private void readTestResults(Cursor cursor) {
        ResultRecord[] cells = new ResultRecord[cursor.getCount()];
        try {
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    String id = cursor.getString(cursor.getColumnIndex("ID"));
                    String rlist = cursor.getString(cursor.getColumnIndex("RESULTLIST"));
                    String manda = cursor.getString(cursor.getColumnIndex("MANDATORY"));
                    String failedInd = cursor.getString(cursor.getColumnIndex("FAILEDIND"));
                    String noDet = cursor.getString(cursor.getColumnIndex("NoDetails"));
                    String passp = cursor.getString(cursor.getColumnIndex("PassWPart"));
                    String mjrfl = cursor.getString(cursor.getColumnIndex("MajorFail"));
                    String field = cursor.getString(cursor.getColumnIndex("ASSETFIELD"));
                    String rcolour = cursor.getString(cursor.getColumnIndex("RColor"));
                    ResultRecord rec = new ResultRecord();
                    rec.setResultCode(id);
                    rec.setResultList(rlist);
                    rec.setMandatory(manda);
                    rec.setFailedIndicator(failedInd);
                    rec.setNoDetails(noDet);
                    rec.setPassWithPart(passp);
                    rec.setMajorFail(mjrfl);
                    rec.setAssetField(field);
                    rec.setColor(rcolour);
                    cells[index++] = rec;
                } while (cursor.moveToNext());
                result.setEnabled(true);
                result.setFilters(cells);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as readTestResults, producing CheckInRecord objects for the report's sections;
     * date and time columns are copied as strings without parsing.
     */
    private void readTrelogs(Cursor cursor) {
        CheckInRecord[] cells = new CheckInRecord[cursor.getCount()];
        try {
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    String id = cursor.getString(cursor.getColumnIndex("TRLID"));
                    String patron = cursor.getString(cursor.getColumnIndex("PATRON"));
                    String people = cursor.getString(cursor.getColumnIndex("PEOPLE"));
                    String location = cursor.getString(cursor.getColumnIndex("LOCATION"));
                    String phone = cursor.getString(cursor.getColumnIndex("PHONE"));
                    String patron2 = cursor.getString(cursor.getColumnIndex("PATRON2"));
                    String patron3 = cursor.getString(cursor.getColumnIndex("PATRON3"));
                    String patron4 = cursor.getString(cursor.getColumnIndex("PATRON4"));
                    String patron5 = cursor.getString(cursor.getColumnIndex("PATRON5"));
                    String checkindate = cursor.getString(cursor.getColumnIndex("CHECKINDATE"));
                    String checkintime = cursor.getString(cursor.getColumnIndex("CHECKINTIME"));
                    String smsoptin = cursor.getString(cursor.getColumnIndex("SMSOK"));
                    String checkoutdate = cursor.getString(cursor.getColumnIndex("CHECKOUTDATE"));
                    String checkouttime= cursor.getString(cursor.getColumnIndex("CHECKOUTTIME"));
                    CheckInRecord rec = new CheckInRecord();
                    rec.setRecordId(id);
                    rec.setPatronName(patron);
                    rec.setPartyOf(people);
                    rec.setLocName(location);
                    rec.setCellNum(phone);
                    rec.setPatron2(patron2);
                    rec.setPatron3(patron3);
                    rec.setPatron4(patron4);
                    rec.setPatron5(patron5);
                    rec.setSmsOk(smsoptin);
                    rec.setCheckInDate(checkindate);
                    rec.setCheckInTime(checkintime);
                    rec.setCheckOutDate(checkoutdate);
                    rec.setCheckOutTime(checkouttime);
                    cells[index++] = rec;
                } while (cursor.moveToNext());
                result.setEnabled(true);
                result.setSections(cells);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Listener Setter
    public void setListener(ModelCallback listener) {
        this.listener = listener;
    }
    //endregion

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public ReportData doInBackground(String... params) {
        // A fresh report per run, so results of an earlier execution never carry over into this
        // one.
        result = new ReportData();

        // A new helper is opened for each task and closed in finally, so the task owns its
        // connection for the whole query.
        DatabaseHelper databaseHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            // params[0] is the whole SQL text; only selectionArgs are bound as arguments.
            cursor = db.rawQuery(params[0], selectionArgs);
            // queryType must be set before execute; a null value makes the switch throw, which the
            // catch below logs, and the report is returned with nothing filled in.
            switch(queryType) {
                case COUNT:
                    readCount(cursor);
                    break;
                case STR_ARRAY:
                    readValues(cursor, column);
                    break;
                case DOUBLE_STR_ARRAY:
                    readPairs(cursor, columnPair);
                    break;
                case STR_SINGLE:
                    readSingle(cursor, column);
                    break;
                case ASSET_ARRAY:
                    readAssets(cursor);
                    break;
                case TRRESULT_ARRAY:
                    readTestResults(cursor);
                    break;
                case LOCATION_ARRAY:
                    readLocations(cursor);
                    break;
                case TRELOG_ARRAY:
                    readTrelogs(cursor);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is released before the database and the helper that produced it.
            if (cursor != null) cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            databaseHelper.close();
        }

        return result;
    }

    @Override
    public void onPostExecute(ReportData report) {
        // Runs on the UI thread; without a listener the report is dropped.
        if (listener != null) listener.onModel(report);
    }

    /**
     * Used by STR_ARRAY and STR_SINGLE as the column to read, so it must be set before executing
     * those query types.
     */
    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * The first column fills pairs[i][0] and the second fills pairs[i][1].
     */
    public void setColumnPair(String column1, String column2) {
        this.columnPair = new String[2];
        columnPair[0] = column1;
        columnPair[1] = column2;
    }
    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    public void setSelectionArgs(String[] args) {
        this.selectionArgs = args;
    }

}
