package app.sync2;

import app.asset.AssetRecord;

/**
 * What DetailLoadTask loads for the asset form: the field values it publishes one by one
 * (FieldValue with its FieldType) and the whole record (Data).
 */
public class AssetDetail {

    public enum FieldType {
        LOCATION,
        FLOOR,
        OFFICE,
        EMPLOYEE,
        JOB,
        WORKER,
        SUBCAT,
        STATUS
    }

    public static class FieldValue {
        public String value;
        public FieldType type;

        public FieldValue(String value, FieldType type) {
            this.value = value;
            this.type = type;
        }
    }

    public static class Data {
        public String toolNum;
        public String description;
        public String make;
        public String model;
        public String serial;
        public String deprLife;
        public String comments;
        public String latitude;
        public String longitude;
        public String dateStart;
        public String effRentDate;
        public String[] buyParts;
        public String[] startParts;
        public String[] effRentParts;
        public Boolean hasWorker;
        public Boolean hasAttachment;
        public Boolean newRecord;
        public Boolean isDraft;
        public Boolean dbiCategory;
        public Boolean emptyRecord;
        public Boolean hasAsset;
        public String state;
        public String fed;
        public String account;
        public String referenceNumber;
        public String purchasePrice;
        public String offRentalNumber;
        public String[] offRentalParts;
        public String warrantyDescr;
        public String[] warrantyParts;
        public String depreciationMethod;
        public String salvageValue;
        public String floor;
        public String repairDescr;
        public String[] repairParts;
        public String[] issueParts;
        public String[] dueBackParts;
        public String[] returnedParts;
        public String poNum;
        public String weeklyCost;
        public String rentalRate;
        public String purchaseReq;
        public String length;
        public String width;
        public String height;
        public String weight;
        public AssetRecord productInfo;

        public Data() {
        }
    }
}
