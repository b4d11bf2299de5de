package app.asset;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.inspection.DatabaseHelper;
import com.bratenix.init.PDroidApp;

public class AssetRecord {

    //Asset Variables.
    //Asset Details.
    private String asset;
    private String office;
    private String name;
    private String job;
    private String tool;
    private String descr;
    private String toolNum;
    private String perBatch;
    private String assetCode;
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
    private String buyDateF;
    private String alat;
    private String along;
    private String dateStart;
    private String workerId;
    private String effRentDate;
    private String selected;
    // Extended details, only loaded when PDroidApp.h() is set.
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
    private String dateReturned;
    private String poNum;
    private String weeklyCost;
    private String rentalRate;
    private String purchaseReq;
    private String length;
    private String width;
    private String height;
    private String weight;
    private String emptySlotI = "";

    private String assetCategory;
    private String assetRemark;

    public boolean loadAsset(String assetNumber){
        SQLiteDatabase database;
        SQLiteOpenHelper mh = new DatabaseHelper(PDroidApp.n());
        database = mh.getReadableDatabase();
        boolean assetLoaded = true;
        String tempQuery;
        String assetQuery = "SELECT " +
                "IFNULL(MASSET.ASSET, '') AS ASSET, " +
                "IFNULL(MASSET.OFFICE, '') AS OFFICE, " +
                "IFNULL(MASSET.NAME, '') AS NAME, " +
                "IFNULL(MASSET.JOB, '') AS JOB, " +
                "IFNULL(MASSET.TOOL, '') AS TOOL, " +
                "IFNULL(TRTOOL.ID, '') AS SUBCATEGORY, " +
                "IFNULL(TRTOOL.CATID, '') AS CATEGORY, " +
                "IFNULL(MASSET.DESCR, '') AS DESCR, " +
                "IFNULL(MASSET.TOOLNUM, '') AS TOOLNUM, " +
                "IFNULL(MASSET.PERBATCH, '') AS PERBATCH, " +
                "IFNULL(MASSET.CHANGED, '') AS CHANGED, " +
                "IFNULL(MASSET.AUDIT, '') AS AUDIT, " +
                "IFNULL(MASSET.ASSETLINK, '') AS ASSETLINK, " +
                "IFNULL(MASSET.NEWLABEL, '') AS NEWLABEL, " +
                "IFNULL(MASSET.MAKE, '') AS MAKE, " +
                "IFNULL(MASSET.MODEL, '') AS MODEL, " +
                "IFNULL(MASSET.SERIAL, '') AS SERIAL, " +
                "IFNULL(MASSET.BUYDATE, '01/01/1900') AS BUYDATE, " +
                "IFNULL(MASSET.COMMENTS, '') AS COMMENTS, " +
                "IFNULL(MASSET.ASSETNAME, '') AS ASSETNAME, " +
                "IFNULL(MASSET.DEPRLIFE, '') AS DEPRLIFE, " +
                "IFNULL(MASSET.BUYDATEF, '1900-01-01') AS BUYDATEF, " +
                "IFNULL(MASSET.ALAT, '') AS ALAT, " +
                "IFNULL(MASSET.ALONG, '') AS ALONG, " +
                "IFNULL(MASSET.DATESTART, '01/01/1900') AS DATESTART, " +
                "IFNULL(MASSET.WORKERID, '') AS WORKERID, " +
                "IFNULL(MASSET.EFFRENTDATE, '01/01/1900') AS EFFRENTDATE, " +
                "IFNULL(MASSET.SELECTED, '') AS SELECTED";

        tempQuery = assetQuery +
                " FROM MASSET " +
                "LEFT OUTER JOIN TRTOOL ON MASSET.Tool = TRTOOL.ID " +
                "WHERE LOWER(MASSET.ASSET)=?";

        if (PDroidApp.h()) {
            assetQuery = assetQuery + ", " +
                    "IFNULL(MASSET.STATE, '') AS STATE, " +
                    "IFNULL(MASSET.FED, '') AS FED, " +
                    "IFNULL(MASSET.ACCOUNT, '') AS ACCOUNT, " +
                    "IFNULL(MASSET.REFERENCENUMBER, '') AS REFERENCENUMBER, " +
                    "IFNULL(MASSET.PURCHASEPRICE, '') AS PURCHASEPRICE, " +
                    "IFNULL(MASSET.OFFRENTALNUMBER, '') AS OFFRENTALNUMBER, " +
                    "IFNULL(MASSET.OFFRENTALDATE, '') AS OFFRENTALDATE, " +
                    "IFNULL(MASSET.WARRANTYDESCR, '') AS WARRANTYDESCR, " +
                    "IFNULL(MASSET.WARRANTYEXPIRYDATE, '') AS WARRANTYEXPIRYDATE, " +
                    "IFNULL(MASSET.DEPRECIATIONMETHOD, '') AS DEPRECIATIONMETHOD, " +
                    "IFNULL(MASSET.SALVAGEVALUE, '') AS SALVAGEVALUE, " +
                    "IFNULL(MASSET.CURRENTVALUE, '') AS CURRENTVALUE, " +
                    "IFNULL(MASSET.REPAIRDESCRIPTION, '') AS REPAIRDESCRIPTION, " +
                    "IFNULL(MASSET.REPAIRDATE, '') AS REPAIRDATE, " +
                    "IFNULL(MASSET.ISSUEDATE, '') AS ISSUEDATE, " +
                    "IFNULL(MASSET.DATEDUEBACK, '') AS DATEDUEBACK, " +
                    "IFNULL(MASSET.DATERETURNED, '') AS DATERETURNED, " +
                    "IFNULL(MASSET.PONUM, '') AS PONUM, " +
                    "IFNULL(MASSET.WEEKLYCOST, '') AS WEEKLYCOST, " +
                    "IFNULL(MASSET.RENTALRATE, '') AS RENTALRATE, " +
                    "IFNULL(MASSET.PURCHASEREQ, '') AS PURCHASEREQ, " +
                    "IFNULL(MASSET.LENGTH, '') AS LENGTH, " +
                    "IFNULL(MASSET.WIDTH, '') AS WIDTH, " +
                    "IFNULL(MASSET.HIGHT, '') AS HIGHT, " +
                    "IFNULL(MASSET.WEIGHT, '') AS WEIGHT";
            tempQuery = assetQuery +
                    " FROM MASSET " +
                    "LEFT OUTER JOIN TRTOOL ON MASSET.Tool = TRTOOL.ID " +
                    "WHERE LOWER(MASSET.ASSET)=?";
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(tempQuery, new String[] {assetNumber.trim().toLowerCase()});

            if (cursor.moveToFirst()) {
                asset = cursor.getString(cursor.getColumnIndex("ASSET"));
                office = cursor.getString(cursor.getColumnIndex("OFFICE"));
                name = cursor.getString(cursor.getColumnIndex("NAME"));
                job = cursor.getString(cursor.getColumnIndex("JOB"));
                tool = cursor.getString(cursor.getColumnIndex("SUBCATEGORY"));
                descr = cursor.getString(cursor.getColumnIndex("DESCR"));
                toolNum = cursor.getString(cursor.getColumnIndex("TOOLNUM"));
                perBatch = cursor.getString(cursor.getColumnIndex("PERBATCH"));
                assetCode = cursor.getString(cursor.getColumnIndex("CHANGED"));
                audit = cursor.getString(cursor.getColumnIndex("AUDIT"));
                assetLink = cursor.getString(cursor.getColumnIndex("ASSETLINK"));
                newLabel = cursor.getString(cursor.getColumnIndex("NEWLABEL"));
                make = cursor.getString(cursor.getColumnIndex("MAKE"));
                model = cursor.getString(cursor.getColumnIndex("MODEL"));
                serial = cursor.getString(cursor.getColumnIndex("SERIAL"));
                buyDate = cursor.getString(cursor.getColumnIndex("BUYDATE"));
                comments = cursor.getString(cursor.getColumnIndex("COMMENTS"));
                assetName = cursor.getString(cursor.getColumnIndex("ASSETNAME"));
                deprLife = cursor.getString(cursor.getColumnIndex("DEPRLIFE"));
                alat = cursor.getString(cursor.getColumnIndex("ALAT"));
                along = cursor.getString(cursor.getColumnIndex("ALONG"));
                dateStart = cursor.getString(cursor.getColumnIndex("DATESTART"));
                workerId = cursor.getString(cursor.getColumnIndex("WORKERID"));
                effRentDate = cursor.getString(cursor.getColumnIndex("EFFRENTDATE"));
                selected = cursor.getString(cursor.getColumnIndex("SELECTED"));
                buyDateF = cursor.getString(cursor.getColumnIndex("BUYDATEF"));
                assetCategory = cursor.getString(cursor.getColumnIndex("CATEGORY"));


                if (PDroidApp.h()) {

                    state = cursor.getString(cursor.getColumnIndex("STATE"));
                    fed = cursor.getString(cursor.getColumnIndex("FED"));
                    account = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
                    referenceNumber = cursor.getString(cursor.getColumnIndex("REFERENCENUMBER"));
                    purchasePrice = cursor.getString(cursor.getColumnIndex("PURCHASEPRICE"));
                    offRentalNumber = cursor.getString(cursor.getColumnIndex("OFFRENTALNUMBER"));
                    offRentalDate = cursor.getString(cursor.getColumnIndex("OFFRENTALDATE"));
                    warrantyDescr = cursor.getString(cursor.getColumnIndex("WARRANTYDESCR"));
                    warrantyExpiryDate = cursor.getString(cursor.getColumnIndex("WARRANTYEXPIRYDATE"));
                    depreciationMethod = cursor.getString(cursor.getColumnIndex("DEPRECIATIONMETHOD"));
                    salvageValue = cursor.getString(cursor.getColumnIndex("SALVAGEVALUE"));
                    currentValue = cursor.getString(cursor.getColumnIndex("CURRENTVALUE"));
                    repairDescription = cursor.getString(cursor.getColumnIndex("REPAIRDESCRIPTION"));
                    repairDate = cursor.getString(cursor.getColumnIndex("REPAIRDATE"));
                    issueDate = cursor.getString(cursor.getColumnIndex("ISSUEDATE"));
                    dateDueBack = cursor.getString(cursor.getColumnIndex("DATEDUEBACK"));
                    dateReturned = cursor.getString(cursor.getColumnIndex("DATERETURNED"));
                    poNum = cursor.getString(cursor.getColumnIndex("PONUM"));
                    weeklyCost = cursor.getString(cursor.getColumnIndex("WEEKLYCOST"));
                    rentalRate = cursor.getString(cursor.getColumnIndex("RENTALRATE"));
                    purchaseReq = cursor.getString(cursor.getColumnIndex("PURCHASEREQ"));
                    length = cursor.getString(cursor.getColumnIndex("LENGTH"));
                    width = cursor.getString(cursor.getColumnIndex("WIDTH"));
                    height = cursor.getString(cursor.getColumnIndex("HIGHT"));
                    weight = cursor.getString(cursor.getColumnIndex("WEIGHT"));
                }
            } else {
                assetLoaded = false;
            }
        }
            finally {
            if (cursor != null)
                cursor.close();
            if (database.isOpen())
                database.close();
            mh.close();
        }

        assetRemark = getLabel();

        return assetLoaded;
    }


    public void setRepairDate(String repairDate) {
        this.repairDate = repairDate;
    }


    public String getChanged() {
        return assetCode;
    }
}
