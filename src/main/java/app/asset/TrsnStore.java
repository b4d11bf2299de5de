/*
 * Holds one row of the TRSN2 table as cached string fields and offers direct SQL reads and writes
 * against that table. The constructor clears every field to an empty string and then calls load(),
 * which copies the first row into the fields, so getters reflect the database as of the last load
 * or setter call. Most database methods open their own DatabaseHelper, run one query or update and
 * close both the database and the helper before returning. Many writes select the row by UNIT=?
 * using the cached unit, while saveOrInsert, saveUnit and updateAllWorkFlags update every row.
 * Columns that may be absent in an older schema are probed with hasColumn or columnExists before
 * they are written.
 */
package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.inspection.DatabaseHelper;
import app.sync2.LoginFlowTask;

import com.bratenix.init.PDroidApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Table: TRSN2
 */


public class TrsnStore {
    /**
     * Shared instance, built lazily by getInstance and replaced by reset; it stays null until one
     * of those runs.
     */
    public static TrsnStore instance;

    /**
     * Each field mirrors the TRSN2 column of the same name in upper case, for example wDir for
     * WDIR; resetFields sets them all to "" before load fills them.
     */
    private String unit;
    private String dTime;
    private String dDate;
    private String pTime;
    private String pDate;
    private String palmName;
    private String wireless;
    private String wDir;
    private String msgToPalm;
    private String msgToTrig;
    private String tax1;
    private String tax2;
    private String levelOn;
    private String companyN;
    private String wos;
    private String wPart;
    private String wVendor;
    private String wJob;
    private String wLocation;
    private String wFloor;
    private String wOffice;
    private String wAsset;
    private String wRepair;
    private String wTrrm3;
    private String wTrrm2;
    private String lastId;
    private String extra1;
    private String fDir;
    private String lastSync;
    private String iTrackVer;
    private String mustSync;


    /**
     * Because resetFields runs first, every field is "" rather than null when TRSN2 has no row, so
     * hasUnit and isSetupBlank can call trim() without a null check in that case.
     */
    public TrsnStore() {
        resetFields();
        load();
    }

    /**
     * Creates the store, and so reads TRSN2 once, on the first call only; later calls return the
     * same object until reset replaces it.
     */
    public static TrsnStore getInstance() {
        if (instance == null) {
            instance = new TrsnStore();
        }
        return instance;
    }

    public String getWDir() {
        return wDir;
    }

    public void setWDir(String wDir) {
        this.wDir = wDir;
    }

    /**
     * Looks up the id for the cached userOn through UserRecord.getIdByLogin and returns whatever
     * that call yields.
     */
    public String getEncodedUserOn() {
        String uon = getUserOn();
        String result = UserRecord.getIdByLogin(uon);
        return result;
    }

    public void setFDir(String fDir) {
        this.fDir = fDir;
    }

    public String getFDir() {
        return fDir;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDTime() {
        return dTime;
    }

    public void setDTime(String dTime) {
        this.dTime = dTime;
    }

    public String getDDate() {
        return dDate;
    }

    public void setDDate(String dDate) {
        this.dDate = dDate;
    }

    public String getPTime() {
        return pTime;
    }

    public void setPTime(String pTime) {
        this.pTime = pTime;
    }

    public String getPDate() {
        return pDate;
    }

    public void setPDate(String pDate) {
        this.pDate = pDate;
    }

    public void setPalmName(String p) {
        this.palmName = p;
    }

    public String getPalmName() {
        return palmName;
    }

    public void setWireless(String wireless) {
        this.wireless = wireless;
    }

    public String getWireless() {
        return wireless;
    }

    public String getMsgToPalm() {
        return msgToPalm;
    }

    public void setMsgToPalm(String msgToPalm) {
        this.msgToPalm = msgToPalm;
    }

    public String getMsgToTrig() {
        return msgToTrig;
    }

    public void setMsgToTrig(String msgToTrig) {
        this.msgToTrig = msgToTrig;
    }

    public String getTax1() {
        return tax1;
    }

    public void setTax1(String tax1) {
        this.tax1 = tax1;
    }

    public String getTax2() {
        return tax2;
    }

    public void setTax2(String tax2) {
        this.tax2 = tax2;
    }

    public String getLevelOn() {
        return levelOn;
    }

    public void setLevelOn(String levelOn) {
        this.levelOn = levelOn;
    }

    public String getCompanyN() {
        return companyN;
    }

    public void setCompanyN(String companyN) {
        this.companyN = companyN;
    }

    public String getWos() {
        return wos;
    }

    public void setWos(String wos) {
        this.wos = wos;
    }

    public String getWPart() {
        return wPart;
    }

    public void setWPart(String wPart) {
        this.wPart = wPart;
    }

    public String getWVendor() {
        return wVendor;
    }

    public void setWVendor(String wVendor) {
        this.wVendor = wVendor;
    }

    public String getWJob() {
        return wJob;
    }

    public void setWJob(String wJob) {
        this.wJob = wJob;
    }

    public String getWLocation() {
        return wLocation;
    }

    public void setWLocation(String wLocation) {
        this.wLocation = wLocation;
    }

    public String getWFloor() {
        return wFloor;
    }

    public void setWFloor(String wFloor) {
        this.wFloor = wFloor;
    }

    public String getWOffice() {
        return wOffice;
    }

    public void setWOffice(String wOffice) {
        this.wOffice = wOffice;
    }

    public String getWAsset() {
        return wAsset;
    }

    public void setWAsset(String wAsset) {
        this.wAsset = wAsset;
    }

    public String getWRepair() {
        return wRepair;
    }

    public void setWRepair(String wRepair) {
        this.wRepair = wRepair;
    }

    public String getWTrrm3() {
        return wTrrm3;
    }

    public void setWTrrm3(String wTrrm3) {
        this.wTrrm3 = wTrrm3;
    }

    public String getWTrrm2() {
        return wTrrm2;
    }

    public void setWTrrm2(String wTrrm2) {
        this.wTrrm2 = wTrrm2;
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public void setUserOn(String s) {
        this.userOn = s;
    }

    public String getUserOn() {
        return userOn;
    }

    public String getPriText() {
        return this.priText;
    }

    public void setPriText(String p) {
        this.priText = p;
    }

    // LOAD UNIT
    public String findUnit() {
        // Reads UNIT straight from the database instead of the cached field, so the answer can
        // differ from getUnit() after an unsaved setUnit.
        String sql = "SELECT TRSN2.UNIT as UNIT FROM TRSN2";
        String result = "";
        // A helper is opened per call and closed in the finally block, so no connection is held
        // between calls.
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            // Only the first row is read; with no row the method returns "".
            if (c.moveToFirst()) {
                String unit = "";
                // A NULL UNIT is kept as "" so the comparisons below never see null.
                if (!c.isNull(c.getColumnIndex("UNIT"))) {
                    unit = c.getString(c.getColumnIndex("UNIT"));
                }
                // The result stays "" for an empty value and also for "-1", so for example a
                // stored "-1" makes findUnit return "" while "U7" is returned as is.
                if (unit.compareToIgnoreCase("") != 0) {
                    if (unit.compareToIgnoreCase("-1") != 0) {
                        result = unit;
                    }
                }
            }
        } catch (SQLiteException e) {
            // A query failure is logged and the method falls through to return "".
            Log.e("LOOOHUPDEVICE", "ERROR " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Works on the cached field only; whitespace counts as blank, so a unit of "  " gives false
     * and " U7 " gives true.
     */
    public boolean hasUnit(){
        boolean result;
        if (unit.trim().compareToIgnoreCase("") == 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    // True when WDIR, WIRELESS, COMPANYN and EXTRA1 are all blank
    public boolean isSetupBlank() {
        // Reads the cached fields from the last load, not the database; a value of only spaces
        // still counts as blank because of trim().
        return wDir.trim().compareToIgnoreCase("") == 0 && wireless.trim().compareToIgnoreCase("") == 0
                && companyN.trim().compareToIgnoreCase("") == 0 && extra1.trim().compareToIgnoreCase("") == 0;
    }


    /**
     * Builds an id of "DR" followed by ten characters, all derived from the current time of day to
     * the second, so two calls in the same second return the same value.
     */
    public String generateId() {
        String result = "";
        String localId = "0";
        // With the time 14:25:37 this pattern gives "3725142537", that is seconds, minutes, hours,
        // minutes, seconds.
        SimpleDateFormat smf = new SimpleDateFormat("ssmmHHmmss");
        Date date01 = new Date();
        String formattedDate01 = smf.format(date01);
        Long dat1 = Long.valueOf(formattedDate01);
        Long vendorSeed = 2345678923L;
        // For the same 14:25:37 this gives "372537".
        smf = new SimpleDateFormat("ssmmss");
        formattedDate01 = smf.format(date01);
        Long secAndMinutes = Long.valueOf(formattedDate01);
        // Continuing the example, 3725142537 + 2345678923 - 372537 * 987 = 6070821460 - 367694019
        // = 5703127441. Over all times of day the sum stays between 1757467390 and 8304914882, so
        // udid always has exactly ten digits.
        Long udid = dat1 + vendorSeed - secAndMinutes * 987;
        String baseVal = udid.toString();
        // Since udid has ten digits the cut to ten characters leaves baseVal unchanged; it is the
        // fixed ten-character base that the letter replacement below indexes into.
        if (baseVal.length() >= 10) {
            baseVal = baseVal.substring(0, 10);
        }
        smf = new SimpleDateFormat("ssmmHHmmss");
        formattedDate01 = smf.format(date01);
        Long seed = Long.valueOf(formattedDate01);
        // The generator is seeded from the same time string as dat1, so the letters chosen below
        // are fixed by the time as well.
        Random randomseed1 = new Random(seed);
        int randomrange_01 = 10;
        // Between zero and nine positions are overwritten, so the id may contain no letters at
        // all.
        int randStrLength = randomseed1.nextInt(randomrange_01);
        StringBuilder randStrLocalId = new StringBuilder(baseVal);
        String char_ids = "ABCDEFGHJKLMNPQRSTVWXYZ";
        for (int i = 0; i < randStrLength; i++) {
            // nextInt(1000) / 100 yields 0 to 9, always a valid index into the ten-character base;
            // the same index may be picked twice, and then the later letter wins.
            int insert_at = randomseed1.nextInt(1000) / 100;
            char pos = (char_ids.charAt(randomseed1.nextInt(char_ids.length())));
            randStrLocalId.setCharAt(insert_at, pos);
        }
        // Every remaining digit '0' becomes '1'; the letters cannot be affected since the letter
        // set holds no '0'. For example "5703127441" with no letters becomes "5713127441" and the
        // id "DR5713127441".
        String ridreplacer = randStrLocalId.toString().replace(localId, "1");
        String prefijo = "DR";
        result = prefijo + ridreplacer;
        return result;
    }

    // LOAD TRSN
    public boolean load() {
        // Returns true when a row exists, even if a later read in the block throws and leaves some
        // fields at their previous values.
        boolean result = false;
        SQLiteOpenHelper dHlp = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase dB = dHlp.getReadableDatabase();
        Cursor c = null;
        try {
            // SELECT * with moveToFirst means only the first row of TRSN2 is loaded.
            c = dB.rawQuery("SELECT * FROM TRSN2", null);
            if (c.moveToFirst()) {
                result = true;
                // These columns are read without a guard; if one is missing from the table the
                // read throws, the outer catch prints it, and the fields after it keep their
                // earlier values.
                unit = getStringOrEmpty(c, "UNIT");
                dTime = getStringOrEmpty(c, "DTIME");
                dDate = getStringOrEmpty(c, "DDATE");
                pTime = getStringOrEmpty(c, "PTIME");
                pDate = getStringOrEmpty(c, "PDATE");
                palmName = getStringOrEmpty(c, "PALMNAME");
                wireless = getStringOrEmpty(c, "WIRELESS");// TODO Convert to boolean
                wDir = getStringOrEmpty(c, "WDIR");
                msgToPalm = getStringOrEmpty(c, "MSGTOPALM");
                msgToTrig = getStringOrEmpty(c, "MSGTOTRIG");
                tax1 = getStringOrEmpty(c, "TAX1");
                tax2 = getStringOrEmpty(c, "TAX2");
                // priText and userOn are declared near the end of the class but are loaded here in
                // column order with the rest.
                priText = getStringOrEmpty(c, "PRITEXT");
                userOn = getStringOrEmpty(c, "USERON");
                levelOn = getStringOrEmpty(c, "LEVELON");
                companyN = getStringOrEmpty(c, "COMPANYN");
                wos = getStringOrEmpty(c, "WOS");
                wPart = getStringOrEmpty(c, "WPART");
                wVendor = getStringOrEmpty(c, "WVENDOR");
                wJob = getStringOrEmpty(c, "WJOB");
                wLocation = getStringOrEmpty(c, "WLOCATION");
                wFloor = getStringOrEmpty(c, "WFLOOR");
                wOffice = getStringOrEmpty(c, "WOFFICE");
                wAsset = getStringOrEmpty(c, "WASSET");
                wRepair = getStringOrEmpty(c, "WREPAIR");
                wTrrm3 = getStringOrEmpty(c, "WTRRM3");
                wTrrm2 = getStringOrEmpty(c, "WTRRM2");
                lastId = getStringOrEmpty(c, "LASTID");
                extra1 = getStringOrEmpty(c, "EXTRA1");
                fDir = getStringOrEmpty(c, "FDIR");
                // Each column from here on is read inside its own try block, so a missing column
                // only leaves that one field null instead of stopping the load; a missing column
                // gives index -1 and the cursor read throws IllegalStateException.
                try {
                    // Read with getString directly, so a SQL NULL stays null here, whereas
                    // getStringOrEmpty would turn it into "".
                    iVersion = c.getString(c.getColumnIndex("IVERSION"));
                } catch (IllegalStateException ise) {
                    iVersion = null;
                }
                try {
                    // PHYDS, UU and BEACON go through getStringOrEmpty, so NULL becomes "" and
                    // only a missing column gives null.
                    this.phyds = getStringOrEmpty(c, "PHYDS");
                }catch (IllegalStateException ise) {
                    this.phyds = null;
                }
                try {
                    this.uu = getStringOrEmpty(c, "UU");
                }catch (IllegalStateException ise) {
                    this.uu = null;
                }
                try {
                    this.beacon = getStringOrEmpty(c, "BEACON");
                }catch (IllegalStateException ise) {
                    this.beacon = null;
                }
                try {
                    // WEBSERVICE, LASTLOGIN, LASTSYNC, ITRACKVER and MUSTSYNC are read like
                    // IVERSION, keeping NULL as null.
                    webService = c.getString(c.getColumnIndex("WEBSERVICE"));
                } catch (IllegalStateException ise) {
                    webService = null;
                }
                try {
                    lastLogin = c.getString(c.getColumnIndex("LASTLOGIN"));
                } catch (IllegalStateException ise) {
                    lastLogin = null;
                }
                try {
                    lastSync = c.getString(c.getColumnIndex("LASTSYNC"));
                } catch (IllegalStateException ise) {
                    lastSync = null;
                }
                try {
                    iTrackVer = c.getString(c.getColumnIndex("ITRACKVER"));
                } catch (IllegalStateException ise) {
                    iTrackVer = null;
                }
                try {
                    mustSync = c.getString(c.getColumnIndex("MUSTSYNC"));
                } catch (IllegalStateException ise) {
                    mustSync = null;
                }
                try {
                    // FAM1 through FAM5, DIS, LIMITS, NEXTSEND, NEXTSYNC and PCHIME use
                    // getStringOrEmpty, so NULL gives "" and a missing column gives null.
                    fam1 = getStringOrEmpty(c,"FAM1");
                } catch (IllegalStateException ise) {
                    fam1 = null;
                }
                try {
                    fam2 = getStringOrEmpty(c,"FAM2");
                } catch (IllegalStateException ise) {
                    fam2 = null;
                }
                try {
                    fam3 = getStringOrEmpty(c,"FAM3");
                } catch (IllegalStateException ise) {
                    fam3 = null;
                }
                try {
                    fam4 = getStringOrEmpty(c,"FAM4");
                } catch (IllegalStateException ise) {
                    fam4= null;
                }
                try {
                    fam5 = getStringOrEmpty(c,"FAM5");
                } catch (IllegalStateException ise) {
                    fam5= null;
                }

                try {
                    dis = getStringOrEmpty(c,"DIS");
                } catch (IllegalStateException ise) {
                    dis= null;
                }

                try {
                    limits = getStringOrEmpty(c,"LIMITS");
                } catch (IllegalStateException ise) {
                    limits= null;
                }

                try {
                    nextSend = getStringOrEmpty(c,"NEXTSEND");
                } catch (IllegalStateException ise) {
                    nextSend= null;
                }

                try {
                    nextSync = getStringOrEmpty(c,"NEXTSYNC");
                } catch (IllegalStateException ise) {
                    nextSync= null;
                }

                try {
                    pcChime = getStringOrEmpty(c,"PCHIME");
                } catch (IllegalStateException ise) {
                    pcChime= null;
                }

            }
        } catch (Exception e) {
            // Any other failure, such as a missing TRSN2 table, is printed and the method returns
            // whatever result held at that point.
            e.printStackTrace();
        } finally {
            // The cursor, database and helper are closed on every path, including after an
            // exception.
            if (c != null) c.close();
            if (dB.isOpen()) dB.close();
            dHlp.close();
        }
        return result;
    }

    /**
     * Chooses insert when the table is empty and update otherwise, so the table is kept to a
     * single row as long as callers go through this method.
     */
    public boolean saveOrInsert() {
        long rcount = rowCount();
        boolean result = false;
        // rowCount returns 0 when its query fails, so a failing count also leads to an insert.
        if (rcount <= 0) {
            result = insertRecord();
        } else {
            result = updateRecord();
        }
        return result;
    }

    /**
     * Counts rows by running SELECT * and reading the cursor count; any exception leaves the
     * result at 0.
     */
    private long rowCount() {
        long result = 0;
        Cursor cursor = null;
        DatabaseHelper dH = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = dH.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM TRSN2", null);
            result = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            db.close();
            dH.close();
        }
        return result;
    }

    /**
     * Writes only UNIT, WDIR, WIRELESS, COMPANYN, EXTRA1 and USERON plus the optional columns
     * below; other cached fields are not stored by an insert.
     */
    public boolean insertRecord() {
        boolean result = false;
        final DatabaseHelper dH = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase writableDatabase = dH.getWritableDatabase();
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("UNIT", unit);
            initialValues.put("WDIR", wDir);
            initialValues.put("WIRELESS", wireless);
            initialValues.put("COMPANYN", companyN);
            initialValues.put("EXTRA1", extra1);
            initialValues.put("USERON", userOn);
            // Optional columns are probed on the same open database before being added, so
            // inserting into a table without PHYDS, UU or BEACON still works.
            if (columnExists(writableDatabase, "TRSN2","PHYDS")) {
                initialValues.put("PHYDS",this.phyds);
            }
            if (columnExists(writableDatabase,"TRSN2","UU")){
                initialValues.put("UU", this.uu);
            }
            if (columnExists(writableDatabase,"TRSN2","BEACON")){
                initialValues.put("BEACON", this.beacon);
            }
            // The values pass through CommonHelper.sanitizeValues before the insert and the
            // returned set is the one written.
            initialValues = CommonHelper.sanitizeValues(initialValues);
            writableDatabase.beginTransaction();
            // insert returns the new row id or -1 on failure, so the check below gives true only
            // for a stored row.
            long lr = writableDatabase.insert("TRSN2", null, initialValues);
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writableDatabase != null) {
                if (writableDatabase.isOpen()) writableDatabase.close();
                dH.close();
            }
        }
        return result;
    }

    /**
     * Updates every row in TRSN2, as no WHERE clause is passed, with the same columns as
     * insertRecord plus NEXTSEND and NEXTSYNC when those exist.
     */
    public boolean updateRecord() {
        boolean result = false;
        final DatabaseHelper dH = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase writableDatabase = dH.getWritableDatabase();
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("UNIT", unit);
            updateValues.put("WDIR", wDir);
            updateValues.put("WIRELESS", wireless);
            updateValues.put("COMPANYN", companyN);
            updateValues.put("EXTRA1", extra1);
            updateValues.put("USERON", userOn);
            if (columnExists(writableDatabase, "TRSN2","PHYDS")) {
                updateValues.put("PHYDS",this.phyds);
            }
            if (columnExists(writableDatabase, "TRSN2","UU")) {
                updateValues.put("UU", this.uu);
            }
            if (columnExists(writableDatabase, "TRSN2","BEACON")) {
                updateValues.put("BEACON", this.beacon);
            }
            if (columnExists(writableDatabase, "TRSN2","NEXTSEND")) {
                updateValues.put("NEXTSEND",this.nextSend);
            }
            if (columnExists(writableDatabase, "TRSN2","NEXTSYNC")) {
                updateValues.put("NEXTSYNC", this.nextSync);
            }
            updateValues=CommonHelper.sanitizeValues(updateValues);
            writableDatabase.beginTransaction();
            // update returns the number of changed rows, so 0 still counts as success below; only
            // an exception gives false.
            long lr = writableDatabase.update("TRSN2", updateValues, null, null);
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writableDatabase != null) {
                if (writableDatabase.isOpen()) writableDatabase.close();
                dH.close();
            }
        }
        return result;
    }

    // SAVE UNIT
    public boolean saveUnit(String unit) {
        // The argument is sanitized through CommonHelper.sanitizeString before it is stored; the
        // cached unit field is not changed by this method.
        String s = CommonHelper.sanitizeString(unit);
        // The row count is taken on a separate connection before the writable database is opened.
        long rcount = rowCount();
        boolean result = false;
        final DatabaseHelper dH = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase writableDatabase = dH.getWritableDatabase();
        try {
            // An empty table gets a new row holding only UNIT; otherwise UNIT is overwritten on
            // every existing row.
            if (rcount == 0) {
                ContentValues values = new ContentValues();
                values.put("UNIT",s);
                writableDatabase.beginTransaction();
                long lr = writableDatabase.insert("TRSN2",null,values);
                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();
                if ((int)lr >= 0) result = true;
                else result = false;
            } else {
                ContentValues values = new ContentValues();
                values.put("UNIT",s);
                writableDatabase.beginTransaction();
                long lr = writableDatabase.update("TRSN2",values,null,null);
                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();
                if ((int)lr >= 0) result = true;
                else result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // getLocalizedMessage may be null for some exceptions; the stack trace printed above
            // carries the detail either way.
            Log.e("SAVE ID", e.getLocalizedMessage());
        } finally {
            if (writableDatabase != null) {
                if (writableDatabase.isOpen()) writableDatabase.close();
                dH.close();
            }
        }
        return result;
    }

    /**
     * Returns "" for a NULL column value and the stored text otherwise, for example NULL gives ""
     * and "Y" gives "Y". A missing column is not handled here; the read throws and callers in load
     * catch it.
     */
    private String getStringOrEmpty(Cursor c, String key) {
        String r = "";
        if (c.isNull(c.getColumnIndex(key))) {
            r = "";
        } else {
            r = c.getString(c.getColumnIndex(key));
        }
        return r;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public String getMustSync() {
        return mustSync;
    }

    public void setMustSync(String mustSync) {
        this.mustSync = mustSync;
    }

    /**
     * Despite its name this reads USERON, the current user, for the row whose UNIT equals the
     * cached unit; it returns "" when no row matches or the query fails.
     */
    private String fetchUserLastLogin() {
        String result = "";
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        String query = "SELECT USERON AS currentUser FROM TRSN2 WHERE TRSN2.UNIT=?";
        Cursor cursor = null;
        try {
            String [] unitPar = new String[1];
            unitPar[0] = this.unit;
            cursor = rdb.rawQuery(query,unitPar);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("currentUser"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (rdb.isOpen()) rdb.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Copies the current USERON into LASTLOGIN for this unit's row, which makes a later
     * getLoginState report SAMEUSER until USERON changes.
     */
    public void stampLastLogin() {
        String login = this.fetchUserLastLogin();
        // hasColumn returns true when its probe fails, so the update is still tried in that case
        // and any error is caught below.
        if (hasColumn("TRSN2","LASTLOGIN")) {
            final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues cv = new ContentValues();
                cv.put("LASTLOGIN", login);
                db.beginTransaction();
                db.update("TRSN2", cv, "UNIT=?", new String[]{this.unit});
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db.isOpen()) db.close();
                dbHelper.close();
            }
        }
    }

    /**
     * Writing "" rather than NULL makes the next getLoginState return FIRSTTIME for this unit.
     */
    public void clearLastLogin() {
        if (hasColumn("TRSN2","LASTLOGIN")) {
            final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues cv = new ContentValues();
                cv.put("LASTLOGIN", "");
                db.beginTransaction();
                db.update("TRSN2", cv, "UNIT=?", new String[]{this.unit});
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db.isOpen()) db.close();
                dbHelper.close();
            }
        }
    }


    // Check if user has changed
    public LoginFlowTask.UserType getLoginState() {
        // Both strings start as "", so when no row matches the unit or the query fails the result
        // is FIRSTTIME.
        LoginFlowTask.UserType result = LoginFlowTask.UserType.FIRSTTIME;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        // IFNULL turns a NULL LASTLOGIN into "" so the blank test below covers both cases.
        String query = "SELECT USERON AS currentUser , IFNULL(TRSN2.LASTLOGIN,'') AS lastLogin FROM TRSN2 WHERE TRSN2.UNIT=? ";
        Cursor cursor = null;
        String currentUser = "";
        String lastLogin = "";
        try {
            String [] unitPar = new String[1];
            unitPar[0] = this.unit;
            cursor = rdb.rawQuery(query,unitPar);
            if (cursor.moveToFirst()) {
                currentUser = cursor.getString(cursor.getColumnIndex("currentUser"));
                lastLogin = cursor.getString(cursor.getColumnIndex("lastLogin"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (rdb.isOpen()) rdb.close();
            dbHelper.close();
        }
        // Empty LASTLOGIN means FIRSTTIME; otherwise a case-insensitive match decides, so USERON
        // "abc" with LASTLOGIN "ABC" gives SAMEUSER and "abc" with "xyz" gives DIFFUSER.
        if (lastLogin.equalsIgnoreCase("")) {
            result = LoginFlowTask.UserType.FIRSTTIME;
        } else {
            if (currentUser.equalsIgnoreCase(lastLogin)) result = LoginFlowTask.UserType.SAMEUSER;
            else result=LoginFlowTask.UserType.DIFFUSER;
        }
        return result;
    }

    /**
     * True only when the first row has WIRELESS equal to "2" and a non-empty WDIR; no row or a
     * failed query gives false.
     */
    public boolean isWirelessWithDir(){
        boolean result = false;
        String query = "SELECT WIRELESS, WDIR FROM TRSN2";
        final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query,null);
            if (cursor.moveToFirst()) {
                String wirelessFlag = cursor.getString(cursor.getColumnIndex("WIRELESS"));
                // A NULL WIRELESS makes getString return null and the comparison throw, which the
                // catch below turns into a false result.
                if (wirelessFlag.compareToIgnoreCase("2")==0) {
                    String wdir = cursor.getString(cursor.getColumnIndex("WDIR"));
                    if (!wdir.equals("")) result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return result;
    }

    // Returns false only when the row has a non-blank WREPAIR value missing
    public boolean hasWRepair() {
        // Starts at true, so an empty table or a failed query both report true.
        boolean result = true;
        String query = "SELECT IFNULL(WREPAIR, '') AS WREPAIR FROM TRSN2";
        final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                String repair = cursor.getString(cursor.getColumnIndex("WREPAIR"));
                // NULL, "" and a single space all give false; any other value, including two
                // spaces, leaves true.
                if (repair.equals(" ") || repair.equals("") || repair.isEmpty()) {
                    result = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Runs any statement on a writable database and reports false only for SQLException; other
     * runtime errors propagate to the caller after the finally block closes the database.
     */
    public Boolean executeSql(String sql){
        Boolean result = true;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            result = false;
        } finally {
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return result;
    }

    // Check if column exists in table; assumes it does when the lookup fails
    private boolean hasColumn(@NonNull String tableName, @NonNull String column) {
        // Starts at true, so when the probe query fails the column is reported as present.
        boolean result = true;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbInstance = dbHelper.getReadableDatabase();
        Cursor c=null;
        try {
            // LIMIT 1 still returns the column names even when the table has no rows, which is
            // what getColumnIndex checks.
            c = dbInstance.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
            if (c.getColumnIndex(column) < 0) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
            if (dbInstance.isOpen()) dbInstance.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Sets every work flag column to the same value on every row; WOS is included here although
     * isWorkClear and hasPendingWork do not test it.
     */
    public boolean updateAllWorkFlags(String value) {
        boolean result=false;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dB = dbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        try {
            initialValues.put("WOS",value);
            initialValues.put("WPART",value);
            initialValues.put("WVENDOR",value);
            initialValues.put("WJOB",value);
            initialValues.put("WVENDOR",value);
            initialValues.put("WJOB",value);
            initialValues.put("WLOCATION",value);
            initialValues.put("WFLOOR",value);
            initialValues.put("WOFFICE",value);
            initialValues.put("WASSET",value);
            initialValues.put("WREPAIR",value);
            initialValues.put("WTRRM2",value);
            initialValues.put("WTRRM3",value);
            dB.beginTransaction();
            // Success means no exception; an update that matches no rows still returns true.
            long lr = dB.update("TRSN2", initialValues, null, null);
            dB.setTransactionSuccessful();
            dB.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dB.isOpen()) {
                dB.close();
            }
            dbHelper.close();
        }
        return result;
    }

    /**
     * The name is used as a column key, so it must be a TRSN2 column; only the row whose UNIT
     * matches the cached unit gets "Y".
     */
    public boolean setFlag(String name) {
        boolean result = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dB = dbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        try {
            initialValues.put(name,"Y");
            dB.beginTransaction();
            String whereClause = "UNIT=?";
            String [] whereArgs = new String[1];
            whereArgs[0]=this.unit;
            long lr = dB.update("TRSN2", initialValues, whereClause, whereArgs);
            dB.setTransactionSuccessful();
            dB.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dB.isOpen()) {
                dB.close();
            }
            dbHelper.close();
        }
        return result;
    }

    /**
     * Generic single-column write for this unit's row; the cached field of the same column is not
     * updated, so call load or the matching setter to keep them in step.
     */
    public boolean updateColumn(String columnName, String val) {
        boolean result = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dB = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        try {
            v.put(columnName,val);
            dB.beginTransaction();
            String sel = "UNIT=?";
            String selArgs[] = new String[1];
            selArgs[0] = unit;
            long lr = dB.update("TRSN2", v, sel, selArgs);
            dB.setTransactionSuccessful();
            dB.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dB.isOpen()) {
                dB.close();
            }
            dbHelper.close();
        }
        return result;
    }

    // Returns true when no row exists, a work flag is set, or the query fails
    public boolean isWorkClear() {
        // Starts at true, so an empty table or a failed query reports true.
        boolean clear = true;
        // IFNULL makes each flag "" instead of NULL, so toUpperCase below never runs on null.
        String query = "SELECT WIRELESS, WDIR, USERON, UNIT, COMPANYN, EXTRA1, IFNULL(WPART, \'\') AS WPART," +
                " IFNULL(WVENDOR, \'\') AS WVENDOR, IFNULL(WJOB, \'\') AS WJOB, IFNULL(WLOCATION, \'\') AS WLOCATION," +
                " IFNULL(WFLOOR, \'\') AS WFLOOR, IFNULL(WOFFICE, \'\') AS WOFFICE, IFNULL(WASSET, \'\') AS WASSET, " +
                "IFNULL(WREPAIR, \'\') AS WREPAIR, IFNULL(WTRRM3, \'\') AS WTRRM3, IFNULL(WTRRM2, \'\') AS WTRRM2 FROM TRSN2";
        final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                String wPart = cursor.getString(cursor.getColumnIndex("WPART"));
                String wVendor = cursor.getString(cursor.getColumnIndex("WVENDOR"));
                String wJob = cursor.getString(cursor.getColumnIndex("WJOB"));
                String wLocation = cursor.getString(cursor.getColumnIndex("WLOCATION"));
                String wFloor = cursor.getString(cursor.getColumnIndex("WFLOOR"));
                String wOffice = cursor.getString(cursor.getColumnIndex("WOFFICE"));
                String wAsset = cursor.getString(cursor.getColumnIndex("WASSET"));
                String wRepair = cursor.getString(cursor.getColumnIndex("WREPAIR"));
                String wTrrm3 = cursor.getString(cursor.getColumnIndex("WTRRM3"));
                String wTrrm2 = cursor.getString(cursor.getColumnIndex("WTRRM2"));
                // Any flag equal to "Y" in either case makes the result true, for example WPART
                // "n" with WJOB "y" gives true; only when all ten are something else is it false.
                if (wPart.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wVendor.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wJob.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wLocation.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wFloor.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wOffice.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wAsset.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wRepair.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wTrrm3.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wTrrm2.toUpperCase().equals("Y")) {
                    clear = true;
                } else {
                    clear = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return clear;
    }

    /**
     * Same result as isWorkClear, with an extra early true when checkImages is set and
     * AttachmentDao.hasUnsentImages() reports true; the database is not opened in that case.
     */
    public boolean hasPendingWork(boolean checkImages) {
        boolean clear = true;
        if (checkImages) if (AttachmentDao.hasUnsentImages()) return true;
        String query = "SELECT WIRELESS, WDIR, USERON, UNIT, COMPANYN, EXTRA1, IFNULL(WPART, \'\') AS WPART," +
                " IFNULL(WVENDOR, \'\') AS WVENDOR, IFNULL(WJOB, \'\') AS WJOB, IFNULL(WLOCATION, \'\') AS WLOCATION," +
                " IFNULL(WFLOOR, \'\') AS WFLOOR, IFNULL(WOFFICE, \'\') AS WOFFICE, IFNULL(WASSET, \'\') AS WASSET, " +
                "IFNULL(WREPAIR, \'\') AS WREPAIR, IFNULL(WTRRM3, \'\') AS WTRRM3, IFNULL(WTRRM2, \'\') AS WTRRM2 FROM TRSN2";
        final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                String wPart = cursor.getString(cursor.getColumnIndex("WPART"));
                String wVendor = cursor.getString(cursor.getColumnIndex("WVENDOR"));
                String wJob = cursor.getString(cursor.getColumnIndex("WJOB"));
                String wLocation = cursor.getString(cursor.getColumnIndex("WLOCATION"));
                String wFloor = cursor.getString(cursor.getColumnIndex("WFLOOR"));
                String wOffice = cursor.getString(cursor.getColumnIndex("WOFFICE"));
                String wAsset = cursor.getString(cursor.getColumnIndex("WASSET"));
                String wRepair = cursor.getString(cursor.getColumnIndex("WREPAIR"));
                String wTrrm3 = cursor.getString(cursor.getColumnIndex("WTRRM3"));
                String wTrrm2 = cursor.getString(cursor.getColumnIndex("WTRRM2"));
                // The chain stops at the first "Y", in either case, and otherwise ends false when
                // no flag is set; an empty table or a failed query keeps the starting true.
                if (wPart.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wVendor.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wJob.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wLocation.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wFloor.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wOffice.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wAsset.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wRepair.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wTrrm3.toUpperCase().equals("Y")) {
                    clear = true;
                } else if (wTrrm2.toUpperCase().equals("Y")) {
                    clear = true;
                } else {
                    clear = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return clear;
    }

    public void setLimits(String limits) {
        this.limits=limits;
    }

    public String getLimits() {
        return this.limits;
    }

    public void setDis(String dis) {
        this.dis=dis;
    }

    public String getDis() {
        return this.dis;
    }

    public void setITrackVer(String iTrackVer) {
        this.iTrackVer=iTrackVer;
    }

    public String getITrackVer() {
        return this.iTrackVer;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin=lastLogin;
    }

    public String getLastLogin() {
        return this.lastLogin;
    }

    /**
     * Returns false without querying when the MUSTSYNC column is missing; otherwise true only for
     * a value of "Y" in either case on this unit's row.
     */
    public boolean isMustSync() {
        if (!hasColumn("TRSN2","MUSTSYNC")) return false;
        boolean result=false;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        String query = "SELECT IFNULL(TRSN2.MUSTSYNC,'') AS mustSync FROM TRSN2 WHERE TRSN2.UNIT=? ";
        Cursor cursor = null;
        String mustSync = "";
        try {
            String [] unitPar = new String[1];
            unitPar[0] = this.unit;
            cursor = rdb.rawQuery(query,unitPar);
            if (cursor.moveToFirst()) {
                mustSync = cursor.getString(cursor.getColumnIndex("mustSync"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (rdb.isOpen()) rdb.close();
            dbHelper.close();
        }
        // No matching row or a query failure leaves mustSync as "", which gives false.
        if (mustSync.equalsIgnoreCase("Y")) result=true;
        return result;
    }

    /**
     * Returns "" when the column is missing, when no row matches the cached unit, or when LASTSYNC
     * is NULL.
     */
    public String fetchLastSync() {
        if (!hasColumn("TRSN2","LASTSYNC")) return "";
        String result = "";
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        String query = "SELECT IFNULL(LASTSYNC,'') AS lastSync FROM TRSN2 WHERE TRSN2.UNIT=?";
        Cursor cursor = null;
        try {
            String [] unitPar = new String[1];
            unitPar[0] = this.unit;
            cursor = rdb.rawQuery(query,unitPar);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("lastSync"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (rdb.isOpen()) rdb.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Does nothing when MUSTSYNC is absent; otherwise writes the flag to this unit's row without
     * touching the cached mustSync field.
     */
    public void updateMustSync(String flag) {
        if (!hasColumn("TRSN2","MUSTSYNC")) return;
        final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("MUSTSYNC", flag);
            db.beginTransaction();
            db.update("TRSN2", cv, "UNIT=?", new String[]{this.unit});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
    }

    /**
     * Stores today's local date as a four-digit year, two-digit month and two-digit day separated
     * by hyphens; the English locale keeps the digits ASCII whatever the device language.
     */
    public void updateLastSync() {
        if (!hasColumn("TRSN2","LASTSYNC")) return;
        final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            java.util.Date date = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String today = formatter.format(date);
            ContentValues cv = new ContentValues();
            cv.put("LASTSYNC", today);
            db.beginTransaction();
            // Only the row whose UNIT equals the cached unit is updated, so a unit changed in the
            // database but not reloaded will match nothing.
            db.update("TRSN2", cv, "UNIT=?", new String[]{this.unit});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
    }

    /**
     * Writes LEVELON for this unit's row only in the database; the cached levelOn keeps its old
     * value until load or setLevelOn.
     */
    public boolean updateLevelOn(String value) {
        boolean result = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dB = dbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        try {
            initialValues.put("LEVELON",value);
            dB.beginTransaction();
            long lr = dB.update("TRSN2", initialValues, "UNIT=?", new String[]{ this.unit });
            dB.setTransactionSuccessful();
            dB.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dB.isOpen()) {
                dB.close();
            }
            dbHelper.close();
        }
        return result;
    }

    /**
     * Writes USERON for this unit's row in the database only; getUserOn still returns the old
     * value until load or setUserOn, and getLoginState reads the new one straight away.
     */
    public boolean updateUserOn(String value) {
        boolean result = false;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dB = dbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        try {
            initialValues.put("USERON",value);
            dB.beginTransaction();
            long lr = dB.update("TRSN2", initialValues, "UNIT=?", new String[]{ this.unit });
            dB.setTransactionSuccessful();
            dB.endTransaction();
            if ((int) lr >= 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dB.isOpen()) {
                dB.close();
            }
            dbHelper.close();
        }
        return result;
    }

    /**
     * Sets every field except iVersion and webService to "", which stay as they were; the
     * constructor relies on this to avoid nulls before load.
     */
    public void resetFields() {
        unit = "";
        dTime = "";
        dDate = "";
        pTime = "";
        pDate = "";
        palmName = "";
        wireless = "";
        wDir = "";
        msgToPalm = "";
        msgToTrig = "";
        tax1 = "";
        tax2 = "";
        priText = "";
        userOn = "";
        levelOn = "";
        companyN = "";
        wos = "";
        wPart = "";
        wVendor = "";
        wJob = "";
        wLocation = "";
        wFloor = "";
        wOffice = "";
        wAsset = "";
        wRepair = "";
        wTrrm3 = "";
        wTrrm2 = "";
        lastId = "";
        extra1 = "";
        fDir = "";
        lastLogin = "";
        lastSync = "";
        iTrackVer = "";
        mustSync = "";
        phyds = "";
        uu = "";
        beacon = "";
        fam1 = "";
        fam2 = "";
        fam3 = "";
        fam4 = "";
        fam5 = "";
        dis = "";
        limits = "";
        nextSend = "";
        nextSync = "";
        pcChime = "";
    }



    /**
     * These fields are declared after the methods but are part of the same row mirror and are
     * cleared by resetFields and filled by load.
     */
    private String priText;
    private String userOn;
    private String lastLogin;
    private String iVersion;
    private String phyds;
    private String uu;
    private String beacon;
    private String webService;
    private final String tableName="TRSN2";
    private String fam1;
    private String fam2;
    private String fam3;
    private String fam4;
    private String fam5;
    private String dis;
    private String limits;
    private String nextSend;
    private String nextSync;
    private String pcChime;


    public String getWebService() {
        return webService;
    }

    /**
     * Probes with LIMIT 0 on the caller's open database, so no rows are read and the connection is
     * not closed here; unlike hasColumn, a failed probe reports the column as missing.
     */
    private boolean columnExists(SQLiteDatabase dB, String tableName, String columnName){
        boolean result = false;
        Cursor cursor=null;
        try {
            cursor =  dB.rawQuery("SELECT * FROM "+tableName+" LIMIT 0",null);
            if (cursor.getColumnIndex(columnName)!=-1) result=true;
        } catch (Exception Exp) {
            if (cursor!=null) {
                cursor.close();
            }
            // Returning from the catch still runs the finally block, which closes the cursor a
            // second time; closing an already closed cursor has no further effect.
            return false;
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return result;
    }

    public String getIVersion() {
        return this.iVersion;
    }

    /**
     * A null iVersion always counts as different. A null or blank argument is replaced by "634",
     * and the test is exact string equality, so "0634" differs from "634" and "634" with "634"
     * gives false.
     */
    public boolean isVersionDifferentFrom(@Nullable String versionNumber) {
        boolean result;
        if (this.iVersion==null) return true;
        String minVersion = "634";
        if (versionNumber==null) {
            minVersion = "634";
        } else if (versionNumber.trim().isEmpty()) {
            minVersion = "634";
        } else {
            minVersion = versionNumber;
        }
        if (iVersion.compareTo(minVersion)==0) {
            result=false;
        } else {
            result=true;
        }
        return result;
    }

    /**
     * Parses iVersion as an integer; null or non-numeric text gives false, so "700" gives true and
     * "6.34" gives false.
     */
    public boolean isVersionAtLeast634() {
        if (iVersion ==null) return false;
        int iVersion634 = 634;
        int current;
        try {
            current = Integer.parseInt(iVersion);
            if (current>=iVersion634) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rule as the 634 check with 740 as the threshold; for example "741" gives true and "739"
     * gives false.
     */
    public boolean isVersionAtLeast740() {
        if (iVersion ==null) return false;
        int iVersion740 = 740;
        int current;
        try {
            current = Integer.parseInt(iVersion);
            if (current>=iVersion740) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Threshold 741, inclusive; "741" gives true and "740" gives false.
     */
    public boolean isVersionAtLeast741() {
        if (iVersion ==null) return false;
        int iVersion741 = 741;
        int current;
        try {
            current = Integer.parseInt(iVersion);
            if (current>=iVersion741) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Threshold 743, inclusive; "741" gives false here while the 740 and 741 checks give true.
     */
    public boolean isVersionAtLeast743() {
        if (iVersion ==null) return false;
        int iVersion743 = 743;
        int current;
        try {
            current = Integer.parseInt(iVersion);
            if (current>=iVersion743) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Strictly greater than 706, unlike the other checks, so "706" gives false and "707" gives
     * true.
     */
    public boolean isVersionAbove706() {
        if (iVersion ==null) return false;
        int iVersion706 = 706;
        int current;
        try {
            current = Integer.parseInt(iVersion);
            if (current>iVersion706) return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the cached userOn against TRNAMES.LOGIN1 ignoring case and surrounding spaces, so "
     * ABC " is sent as "abc"; returns "" when no login matches, NAMES is NULL or the query fails.
     */
    public String lookupUserName() {
        String result="";
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbInstance = dbHelper.getReadableDatabase();
        Cursor cursor=null;
        final String sql = "SELECT IFNULL(TRNAMES.NAMES, '') AS NAME FROM TRNAMES WHERE LOWER(TRNAMES.LOGIN1)=?";
        try {
            String par[] = new String[1];
            par[0] = userOn.trim().toLowerCase();
            cursor = dbInstance.rawQuery(sql, par);
            if (cursor.moveToFirst()) {
                String col = "NAME";
                result = cursor.getString(cursor.getColumnIndex(col));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (dbInstance.isOpen()) dbInstance.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Replaces the shared instance with a freshly loaded one and returns null, so callers must
     * fetch the new store through getInstance rather than use the return value.
     */
    public TrsnStore reset() {
        instance = new TrsnStore();
        return null;
    }

    /**
     * Returns false only when EXTRA1 on the first row has an upper-case 'F' as its fourth
     * character, for example "ABCF12"; a shorter value such as "ABC", a NULL, an empty table or a
     * failed query all give true.
     */
    public boolean hasDefaultUnitOrNoExtra() {
        boolean result=true;
        String sql = "SELECT EXTRA1 FROM TRSN2";
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                String e1;
                if (c.isNull(c.getColumnIndex("EXTRA1"))) {
                    e1 = "";
                } else {
                    e1 = c.getString(c.getColumnIndex("EXTRA1"));
                }
                if (e1.length() >= 4) {
                    // The test is case-sensitive, so "ABCf" leaves the result true.
                    if (e1.charAt(3)=='F') {
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
            if (db.isOpen()) db.close();
            dbHelper.close();
        }
        return result;
    }

    public String getBeacon() {
        return beacon;
    }

    public void setPcChime(String value) {
        this.pcChime=value;
    }

    public String getPcChime() {
        return pcChime;
    }

    public void setNextSync(String s) {
        this.nextSync=s;
    }

    public String getNextSync() {
        return nextSync;
    }

    public void setNextSend(String s) {
        this.nextSend=s;
    }

    public String getNextSend() {
        return nextSend;
    }

    public String getFam1() {
        return this.fam1;
    }

    public void setFam1(String fam1) {
        this.fam1 = fam1;
    }

    public String getFam2() {
        return this.fam2;
    }

    public void setFam2(String fam2) {
        this.fam2 = fam2;
    }

    public void setFam3(String fam3) {
        this.fam3 = fam3;
    }

    public String getFam3() {
        return this.fam3;
    }

    public String getFam4() {
        return this.fam4;
    }

    public void setFam4(String fam4) {
        this.fam4 = fam4;
    }

    public String getFam5() {
        return this.fam5;
    }

    public void setFam5(String fam5) {
        this.fam5 = fam5;
    }

    public String getPhyds() {
        return phyds;
    }

    public void setPhyds(String s) {
        this.phyds = s;
    }

    public void setUu(String uString) {
        this.uu = uString;
    }

    public String getUu() {
        return uu;
    }

    public void setBeacon(String beaconString) {
        this.beacon = beaconString;
    }
}
