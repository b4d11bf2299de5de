package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.inspection.DatabaseHelper;

import com.bratenix.init.PDroidApp;

public class AssetRecord {
    private String additionalInfo;
    private String assetDescription;
    private String state;
    private String fed;
    private String account;
    private String referenceNumber;
    private String purchasePrice;
    private String offRentalNumber;
    private String offRentalDate;
    private String warrantyDescr;
    private String warrantyExpiryDate;
    private String depreciationMethod;
    private String salvageValue;
    private String currentValue;
    private String repairDescription;
    private String repairDate;
    private String issueDate;
    private String dateDueBack;
    private String asset;
    private String dateReturned;
    private String office;
    private String poNum;
    private String name;
    private String weeklyCost;
    private String job;
    private String rentalRate;
    private String tool;
    private String purchaseReq;
    private String assetFloor;
    private String length;
    private String descr;
    private String width;
    private String toolNum;
    private String height;
    private String perBatch;
    private String weight;
    private String audit;
    private String assetLink;
    private String newLabel;
    private String make;
    private String model;
    private String serial;
    private String buyDate;
    private String comments;
    private String assetName;
    private String deprLife;
    private String latitude;
    private String longitude;
    private String dateStart;
    private String workerId;
    private String assetRemark;
    private String effRentDate;
    private String emptySlotB = "";
    private String emptySlotC = "";
    private String emptySlotD = "";
    private String emptySlotE = "";
    private String emptySlotF = "";
    private String draftDescr = "";
    private String emptySlotH = "";
    private String emptySlotI = "";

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
        String sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                " FROM MASSET LEFT OUTER JOIN MASSETST" +
                " ON MAsset.AUDIT = MASSETST.MID" +
                " WHERE (NOT(MASSETST.MSTATUS LIKE '%*')) AND" +
                " (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01')))+IFNULL(DEPRLIFE, 0))>=date(julianday(date('now'))))" +
                " ORDER BY BUYDATEF";
        switch (statusFilter) {
            case RED:
                sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                        " FROM MASSET LEFT OUTER JOIN MASSETST" +
                        " ON MAsset.AUDIT = MASSETST.MID" +
                        " WHERE ((NOT(MASSETST.MSTATUS LIKE '%*')) AND" +
                        " (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01'))))<>'1900-01-01'))" +
                        " AND (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01')))+IFNULL(DEPRLIFE, 0))<date('now'))" +
                        " ORDER BY BUYDATEF";
                break;
            case YELLOW:
                sql = "SELECT COUNT(ASSET) AS ASSETCOUNT" +
                        " FROM MASSET LEFT OUTER JOIN MASSETST" +
                        " ON MAsset.AUDIT = MASSETST.MID" +
                        " WHERE (NOT(MASSETST.MSTATUS LIKE '%*')) AND" +
                        " (date(julianday(date(IFNULL(BUYDATEF, '1900-01-01')))+IFNULL(DEPRLIFE, 0))<date(julianday(date('1990-01-01'))))" +
                        " ORDER BY BUYDATEF";
                break;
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
        Office session = new Office(office);
        if (!session.exists()) {
            return null;
        }
        return session.getUser().getLocation();
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getAccountId() {
        Office session = new Office(office);
        if (!session.exists()) {
            return "-1";
        }
        return session.getUser().getLocation().getId();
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
        String endOfLifeDate = "01/01/1900";
        if (buyDate.trim().length() > 0) {
            if (buyDate.trim().compareToIgnoreCase("01/01/1900") != 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = null;
                try {
                    String selectionArgs[] = new String[1];
                    selectionArgs[0] = asset.trim().toLowerCase();
                    cursor = db.rawQuery("SELECT IFNULL(BUYDATE, '01/01/1900') AS BUYDATE, IFNULL(DEPRLIFE, '0') AS DEPRLIFE FROM MASSET WHERE LOWER(MASSET.ASSET)=?", selectionArgs);
                    if (cursor.moveToFirst()) {
                        String deprLife = cursor.getString(cursor.getColumnIndex("DEPRLIFE"));
                        endOfLifeDate = cursor.getString(cursor.getColumnIndex("BUYDATE"));
                        try {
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
            selectionArgs[0] = toolNum.trim();
            cursor = db.rawQuery("SELECT TRRepair.ID AS _id FROM TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE MASSET.TOOLNUM = ? AND PWOSTATUS <> '2' ORDER BY TRRepair.SDATE DESC", selectionArgs);
            if (cursor.moveToFirst()) {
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

    public Office getSession() {
        Office session = new Office(office);
        return !session.exists() ? null : session;
    }

    public String getToolNum() {
        return toolNum;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getSearchValue() {
        return emptySlotF;
    }

    public String getWorkerName() {
        return assetRemark;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getSortKey() {
        return emptySlotB;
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

    public String getSearchText() {
        return emptySlotD;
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

    public String getSearchKind() {
        return emptySlotI;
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
            contentValues.put("TOOLNUM", toolNum.trim().toUpperCase());
            contentValues.put("PERBATCH", perBatch);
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
                contentValues.put("HIGHT", height);
                contentValues.put("WEIGHT", weight);
            }
            int rowId;
            contentValues = CommonHelper.sanitizeValues(contentValues);
            db.beginTransaction();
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
            contentValues.put("TOOLNUM", generatedCode);
            contentValues.put("PERBATCH", perBatch);
            contentValues.put("CHANGED", "2");
            contentValues.put("AUDIT", audit);
            contentValues.put("ASSETNAME", generatedCode);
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
        return asset.trim().compareToIgnoreCase("") != 0;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getAssetTag() {
        return assetDescription;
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
        String[] records;
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String sql = "SELECT DISTINCT TRIM(" + columnName + ") COLLATE NOCASE AS " + columnName + " FROM MASSET WHERE TRIM(" + columnName + ") != '' ORDER BY " + columnName + " ASC";
        try {
            UserSettings settings = PDroidApp.getSettings();
            if (null != make && make.trim().length() > 0 && !make.toUpperCase().startsWith("SELECT") && !settings.isNotFlaggedF()) {
                sql = "SELECT DISTINCT TRIM(" + columnName + ") COLLATE NOCASE AS " + columnName + " FROM MASSET WHERE UPPER(TRIM(MAKE)) = UPPER((?)) and TRIM(" + columnName + ") != '' ORDER BY " + columnName + " ASC";
                cursor = db.rawQuery(sql, new String[]{make});
            } else {
                cursor = db.rawQuery(sql, null);
            }
            if (cursor.moveToFirst()) {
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

    // ------------------------------------------------------------------ //
    //  Inner enum
    // ------------------------------------------------------------------ //

    /** Asset status filter used by countAssets. */
    public enum AssetStatusFilter {
        RED,
        YELLOW,
        GREEN,
        ORANGE,
        RETIRED;

    }
}
