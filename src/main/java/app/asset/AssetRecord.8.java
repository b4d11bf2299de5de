package app.asset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bratenix.init.PDroidApp;
import app.inspection.DatabaseHelper;
import java.util.ArrayList;
import java.util.HashMap;

//The class represents an asset record.
public class AssetRecord {

    //Asset field values.
    private String changed;
    private String newLabel;
    private String office, name, job, tool, audit, assetLink, perBatch, descr, toolNum, make, model, serial, buyDate, comments, account, referenceNumber, purchasePrice,
            offRentalNumber, offRentalDate, warrantyExpiryDate, depreciationMethod, salvageValue, currentValue, repairDescription, assetCategory, warrantyDescr,
            draftAssetId, state, fed, repairDate, issueDate, dateDueBack, dateReturned, poNum, rentalRate, purchaseReq, weeklyCost, assetFloor, length, width, height, weight;

    //Values that start out as empty strings.
    private String pendingTool = "", originalName = "", pendingOffice = "", pendingAssetName = "", changeStatus = "", pendingToolNum = "", pendingComments = "", draftDescr = "";

    private String assetName, deprLife, latitude, longitude, dateStart, workerId, asset, effRentDate, assetRef;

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
     * Create one or more copies of an asset but assign each with a unique asset id and tool number.
     * @param quantity An integer value specifying how many copies are to be made.
     * @return An arraylist of all the new copies created. Each element in the list is a key-value map containing the asset ID and associated asset tool number.
     * The keys used for the asset ID and tool number are "assetID" and "toolnum" respectively.
     */
    public ArrayList<HashMap<String, String>> replicate(int quantity){
        char alpha;
        String assetNo, currentTool;
        ArrayList<HashMap<String, String>> assetList = new ArrayList<>();

        for(int counter = 1; counter <= quantity; counter++){

            //Ensure the asset ID is unique relative to records in the database.
            do{
                assetNo = generateAssetId();
            }while(assetExists(assetNo));

            String tempCounter = String.valueOf(counter);
            if(counter < 10){
                tempCounter = "0" + tempCounter;
            }

            //Ensure the new copy's tool number is unique relative to an existing record in the database.
            //The loop is only exited once the newly generated value hasn't been used.
            alpha = 96;

            //Try the next lowercase letter on each pass, staying on 'z' once it is reached.
            do{
                if(alpha < 122){
                    alpha++;
                }

                String toolNumber = toolNum.length() > 16 ? toolNum.substring(0, 16) : toolNum;

                currentTool = toolNumber + "-" + alpha + tempCounter;
            }while(toolNumberExists(currentTool));

            Log.i("REPLICATE", currentTool);

            DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db= dbHelper.getWritableDatabase();
            boolean inserted = false;
            try{
                ContentValues values= new ContentValues();
                values.put("ASSET", assetNo);
                values.put("OFFICE", office);
                values.put("NAME", name);
                values.put("JOB", job);
                values.put("TOOL", tool);
                values.put("DESCR", CommonHelper.sanitizeString(descr.trim()));
                values.put("TOOLNUM", currentTool);
                values.put("PERBATCH", perBatch);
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
                Setting replicateSetting = PDroidApp.getSessionManager().getSetting("Asset", "Replicate");
                Setting replicateSettingW = PDroidApp.getSessionManager().getSetting("Asset", "ReplicateW");

                //Skip the label when a replicate setting matches "y" and its value is "N".
                Boolean createLabel = true;
                if(replicateSetting.hasFlag("y") && replicateSetting.getValue().equalsIgnoreCase("N")){
                    createLabel = false;
                }else if(replicateSettingW.hasFlag("y") && replicateSettingW.getValue().equalsIgnoreCase("N")){
                    createLabel = false;
                }

                if(createLabel){
                    LabelFormatter.writeLabel("S", "S", asset, assetNo);
                }

                //Build a key-value map and save it to the assetList.
                HashMap<String, String> map = new HashMap<>();
                map.put("assetID", assetNo);
                map.put("toolnum", currentTool);
                assetList.add(map);
            }
        }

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
            values.put("OFFICE", getOffice());
            values.put("NAME", getNameAlt());
            values.put("JOB", getJob());
            values.put("TOOL", tool);
            values.put("DESCR", CommonHelper.sanitizeString(getDescr().trim()));
            values.put("PERBATCH", getPerBatch());
            if (changed.compareToIgnoreCase("2") != 0) {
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
            if(changed.compareToIgnoreCase("2") != 0){
                values.put("CHANGED", "1");
            }
            db.beginTransaction();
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

        if(hasAsset()){
            DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try{
                ContentValues contentValues = new ContentValues();
                contentValues.put("BUYDATE", date);

                //Also store the date with its parts reordered as third-first-second.
                String[] dateParts = CommonHelper.splitDate(date, CommonHelper.getDateFormat());
                if(dateParts != null && dateParts.length >= 3){
                    contentValues.put("BUYDATEF", dateParts[2] + "-" + dateParts[0] + "-" + dateParts[1]);
                }

                contentValues = CommonHelper.sanitizeValues(contentValues);

                if (changed.compareToIgnoreCase("2") != 0) {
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
                contentValues.put("TOOLNUM", number.trim().toUpperCase());
                contentValues.put("ASSETNAME", number.trim());

                contentValues = CommonHelper.sanitizeValues(contentValues);

                if (changed.compareToIgnoreCase("2") != 0) {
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
     * Checks if an asset with an entered or supplied tool number exists.
     * @param toolNum A string value specifying the tool number to check for its existence.
     * @return A boolean value which is true if the tool number exists and false otherwise.
     */
    public boolean toolNumExists(String toolNum){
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
            String query = "SELECT IFNULL(TRRepair.ID, '') AS ID FROM" +
                    " TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE" +
                    " LOWER(MASSET.TOOLNUM) = ? AND PWOSTATUS <> '2' ORDER BY TRRepair.SDATE COLLATE NOCASE DESC";

            CR = db.rawQuery(query, new String[]{toolNum.trim().toLowerCase()});

            if(CR.moveToFirst()){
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
        Cursor CR = null; String repairId = "-1";
        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try{
            String query = "SELECT IFNULL(TRRepair.ID, '') AS ID FROM" +
                    " TRRepair INNER JOIN MASSET ON TRRepair.ASSET = MASSET.ASSET WHERE" +
                    " LOWER(MASSET.TOOLNUM) = ? AND PWOSTATUS <> '2' ORDER BY TRRepair.SDATE COLLATE NOCASE DESC";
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
        repairRecord = !repairId.equalsIgnoreCase("-1") ? new RepairRecord(repairId) : null;
        return repairRecord;
    }

    /**
     * Gets the ID of the office record of the currently loaded asset.
     * @return A string value representing the ID of the office, or "-1" if the office has none.
     */
    public String getOfficeCode(){
        Office office = new Office(getOffice());

        if(!office.hasId()){
            return "-1";
        }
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
        this.changed = changed;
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

    public enum AssetStatusFilter {
        RED,
        YELLOW,
        GREEN,
        ORANGE,
        RETIRED
    }

    public enum SearchField {
        LABEL,
        TOOLNUM,
        DESCRIPTION,
        ASSETNAME,
        OTHER
    }

    public enum DropdownMode {
        LOCATION_FLOOR_OFFICE,
        ASSET_SUB_CAT,
        BOTH_DROPDOWN
    }

    public enum AssetAction {
        CHANGE_TOOLNUMBER,
        ADD_ASSET,
        ASSET_LINK,
        ASSET_INFO,
        ADD_INSPECT
    }
}
