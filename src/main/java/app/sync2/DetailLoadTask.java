/*
 * Loads one asset's detail on an AsyncTask background thread and hands it to a DetailCallback on
 * the UI thread. doInBackground builds an AssetRecord for productId, then either copies its fields
 * (existing asset not opened as new) or fills blanks for a draft, guided by the Bundle keys 'new',
 * 'toolNum' and 'id'. Lookup values such as location and office are sent one by one through
 * publishProgress, and onProgressUpdate routes each to the matching callback method by its type.
 * All other values are gathered in instance fields, copied into one AssetDetail.Data, and
 * delivered through onDetailLoaded from onPostExecute.
 */
package app.sync2;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.os.AsyncTask;
import android.os.Bundle;

import app.asset.AssetRecord;
import app.asset.AttachmentStore;
import app.asset.CommonHelper;
import app.asset.ToolRepository;

/**
 * Type arguments: no input params, FieldValue items as progress, and a Data object as the result.
 */
public class DetailLoadTask extends AsyncTask<Void, AssetDetail.FieldValue, AssetDetail.Data> {

    /**
     * Id the record is loaded by; read once, at the start of doInBackground.
     */
    public String productId;
    private String state;
    private String fed;
    private String account;
    private String referenceNumber;
    private String purchasePrice;
    private String offRentalNumber;
    private String warrantyDescr;
    private String depreciationMethod;
    private String salvageValue;
    private String floor;
    private String repairDescr;
    private String poNum;
    private String weeklyCost;
    private String rentalRate;
    private String purchaseReq;
    private String length;
    private String width;
    private String height;
    private String weight;
    /**
     * Options Bundle; it must not be null, since every run of doInBackground reads its 'new' key,
     * and a missing key reads as false.
     */
    public Bundle arguments;
    private String[] offRentalParts;
    private String[] warrantyParts;
    private String[] repairParts;
    private String[] issueParts;
    private String[] dueBackParts;
    private String[] returnedParts;
    /**
     * Result object created once in the constructor, then filled and returned by doInBackground.
     */
    private AssetDetail.Data detail;
    private DetailLoadTask.DetailCallback callback;
    /**
     * Record for productId, set in doInBackground and also attached to the result.
     */
    public AssetRecord productInfo;
    private String toolNum;
    private String description;
    private String make;
    private String model;
    private String serial;
    private String deprLife;
    private String comments;
    private String latitude;
    private String longitude;
    private String dateStart;
    private String effRentDate;
    private String[] buyParts;
    private String[] startParts;
    private String[] effRentParts;
    /**
     * Flag fields; the constructor sets each to FALSE, so none reaches the result as null.
     */
    private Boolean hasWorker;
    private Boolean hasAttachment;
    private Boolean newRecord;
    private Boolean isDraft;
    private Boolean dbiCategory;
    private Boolean emptyRecord;
    private Boolean hasAsset;

    /**
     * The listener receives both the per-field updates and the finished result.
     */
    public DetailLoadTask(String productId, Bundle args, DetailLoadTask.DetailCallback listener) {
        super();
        hasWorker = FALSE;
        hasAttachment = FALSE;
        newRecord = FALSE;
        isDraft = FALSE;
        dbiCategory = FALSE;
        emptyRecord = FALSE;
        hasAsset = FALSE;
        this.productId = productId;
        this.arguments = args;
        detail = new AssetDetail.Data();
        this.callback = listener;
    }

    @Override
    public AssetDetail.Data doInBackground(Void... params) {
        this.productInfo = new AssetRecord(productId);

        // Existing-record path: the record must report an asset and 'new' must be false or absent.
        // Because of short-circuit evaluation, 'new' is not read here when there is no asset.
        if (productInfo.hasAsset() && !arguments.getBoolean("new")) {
            toolNum = this.productInfo.getToolNum();
            description = productInfo.getDescr();
            make = productInfo.getMakeAlt();
            model = productInfo.getModelAlt();
            serial = this.productInfo.getSerial();
            deprLife = this.productInfo.getDeprLifeAlt();
            comments = productInfo.getComments();
            latitude = productInfo.getLatitude();
            longitude = productInfo.getLongitude();
            // Each lookup value is published on its own as a FieldValue tagged with its type,
            // which onProgressUpdate uses to choose the callback.
            publishProgress(new AssetDetail.FieldValue(productInfo.getAccountId(), AssetDetail.FieldType.LOCATION));
            publishProgress(new AssetDetail.FieldValue(productInfo.getOfficeCode(), AssetDetail.FieldType.FLOOR));
            publishProgress(new AssetDetail.FieldValue(productInfo.getOffice(), AssetDetail.FieldType.OFFICE));
            publishProgress(new AssetDetail.FieldValue(productInfo.getNameAlt(), AssetDetail.FieldType.EMPLOYEE));
            publishProgress(new AssetDetail.FieldValue(productInfo.getJob(), AssetDetail.FieldType.JOB));
            publishProgress(new AssetDetail.FieldValue(productInfo.getWorkerId(), AssetDetail.FieldType.WORKER));
            publishProgress(new AssetDetail.FieldValue(productInfo.getAudit(), AssetDetail.FieldType.STATUS));

            // Each date string is split with the date order CommonHelper supplies; the raw start
            // and effective-rent strings are kept alongside their parts.
            buyParts = CommonHelper.splitDate(productInfo.getBuyDateAlt(), CommonHelper.getDateOrder());
            startParts = CommonHelper.splitDate(productInfo.getDateStart(), CommonHelper.getDateOrder());
            dateStart = productInfo.getDateStart();
            effRentParts = CommonHelper.splitDate(productInfo.getEffRentDate(), CommonHelper.getDateOrder());
            effRentDate = productInfo.getEffRentDate();

            // compareToIgnoreCase against an empty string is zero only for an empty name, so any
            // non-empty worker name, e.g. 'Lee' (which compares as 3), sets hasWorker.
            if (productInfo.getWorkerName().compareToIgnoreCase("") != 0) {
                hasWorker = TRUE;
            }

            // hasAttachment is set only if the attachment store, looked up by the asset id,
            // reports an id.
            AttachmentStore pa = new AttachmentStore(this.productInfo.getAssetId(), "B");
            if (pa.hasId()) {
                this.hasAttachment = TRUE;
            }

            //Finance
            state = this.productInfo.getState();
            fed = this.productInfo.getFed();
            account = this.productInfo.getAccount();
            referenceNumber = this.productInfo.getReferenceNumber();
            // Purchase price, salvage value, floor and weekly cost are the only values trimmed
            // before use.
            purchasePrice = this.productInfo.getPurchasePrice().trim();

            //Rental Management
            offRentalNumber = this.productInfo.getOffRentalNumberAlt();
            // Rental, warranty and ancillary dates use splitCompactDate rather than splitDate,
            // with the same date order.
            offRentalParts = CommonHelper.splitCompactDate(this.productInfo.getOffRentalAlt(), CommonHelper.getDateOrder());
            warrantyDescr = this.productInfo.getWarrantyDescr();
            warrantyParts = CommonHelper.splitCompactDate(this.productInfo.getWarrantyExpiryDate(), CommonHelper.getDateOrder());

            //Depreciation
            depreciationMethod = this.productInfo.getDepreciationAlt();
            salvageValue = this.productInfo.getSalvageValue().trim();

            //Ancillary
            floor = this.productInfo.getFloor().trim();
            repairDescr = this.productInfo.getRepairDescrValue();
            repairParts = CommonHelper.splitCompactDate(this.productInfo.getRepairDate(), CommonHelper.getDateOrder());
            issueParts = CommonHelper.splitCompactDate(this.productInfo.getIssueDateAlt(), CommonHelper.getDateOrder());
            dueBackParts = CommonHelper.splitCompactDate(this.productInfo.getDateDueBackAlt(), CommonHelper.getDateOrder());
            returnedParts = CommonHelper.splitCompactDate(this.productInfo.getDateReturned(), CommonHelper.getDateOrder());
            poNum = this.productInfo.getPoNum();
            weeklyCost = this.productInfo.getWeeklyCost().trim();
            rentalRate = this.productInfo.getRentalRateAlt();
            purchaseReq = this.productInfo.getPurchaseReq();

            //Mass
            length = this.productInfo.getLengthAlt();
            width = this.productInfo.getWidth();
            height = this.productInfo.getHeightAlt();
            weight = this.productInfo.getWeight();
        } else {
            // Draft path, taken when there is no asset or 'new' is set: text fields start empty
            // and the flags mark an empty draft.
            toolNum = "";
            // A new record may carry a preset tool number from the 'toolNum' argument; otherwise
            // it stays empty.
            if (arguments.getBoolean("new") && arguments.getString("toolNum") != null) {
                toolNum = arguments.getString("toolNum");
            }
            //Description
            description = "";
            //Make
            make = "";
            //Model
            model = "";
            //Serial
            serial = "";
            //Depreciation life
            deprLife = "";
            //Comments
            comments = "";
            //Latitude
            latitude = "";
            //Longitude
            longitude = "";
            // newRecord is set true here and cleared below only when an 'id' argument comes with
            // 'new'.
            newRecord = true;
            this.emptyRecord = TRUE;

            // With both 'new' and 'id' set, the lookup values (including SUBCAT, which the other
            // branch does not send) and the description and model are taken from productInfo, so
            // the form starts filled rather than blank.
            if (arguments.getBoolean("new") && arguments.getString("id") != null) {

                new AssetRecord(arguments.getString("id"));
                publishProgress(new AssetDetail.FieldValue(productInfo.getAccountId(), AssetDetail.FieldType.LOCATION));
                publishProgress(new AssetDetail.FieldValue(productInfo.getOfficeCode(), AssetDetail.FieldType.FLOOR));
                publishProgress(new AssetDetail.FieldValue(productInfo.getOffice(), AssetDetail.FieldType.OFFICE));
                publishProgress(new AssetDetail.FieldValue(productInfo.getNameAlt(), AssetDetail.FieldType.EMPLOYEE));
                publishProgress(new AssetDetail.FieldValue(productInfo.getJob(), AssetDetail.FieldType.JOB));
                publishProgress(new AssetDetail.FieldValue(productInfo.getWorkerId(), AssetDetail.FieldType.WORKER));
                publishProgress(new AssetDetail.FieldValue(productInfo.getTool(), AssetDetail.FieldType.SUBCAT));
                publishProgress(new AssetDetail.FieldValue(productInfo.getAudit(), AssetDetail.FieldType.STATUS));


                //Description
                description = this.productInfo.getDescr();
                //Model
                model = this.productInfo.getModelAlt();

                newRecord = false;
            }
            // Every record that reaches this branch is a draft, whatever the 'id' argument holds.
            this.isDraft = TRUE;

            //Finance
            state = "";
            fed = "";
            account = "";
            referenceNumber = "";
            purchasePrice = "";

            //Rental Management
            offRentalNumber = "";
            // offRentalNumber and warrantyDescr are blanked, but their date-part arrays, like
            // every date value in this branch, stay unassigned and reach the result as null.
            warrantyDescr = "";

            //Depreciation
            depreciationMethod = "";
            salvageValue = "";

            //Ancillary
            floor = "";
            repairDescr = "";
            poNum = "";
            weeklyCost = "";
            rentalRate = "";
            purchaseReq = "";

            //Mass
            length = "";
            width = "";
            height = "";
            weight = "";
        }
        // Checked again after both branches, so a record opened with 'new' that does have an asset
        // still gets hasAsset and the category check even though its fields were blanked.
        if (this.productInfo.hasAsset()) {
            // The category flag comes from the tool record for productInfo.getTool().
            ToolRepository toolRecord = new ToolRepository(productInfo.getTool());
            if (toolRecord.isDbiCategory()) {
                this.dbiCategory = TRUE;
            }
            this.hasAsset = TRUE;

        }
        // Copies every gathered value into the result; any field not assigned on the chosen path
        // is copied as null.
        detail.toolNum = toolNum;
        detail.description = description;
        detail.make = make;
        detail.model = model;
        detail.serial = serial;
        detail.deprLife = deprLife;
        detail.comments = comments;
        detail.latitude = latitude;
        detail.longitude = longitude;
        detail.dateStart = dateStart;
        detail.effRentDate = effRentDate;
        detail.buyParts = buyParts;
        detail.startParts = startParts;
        detail.effRentParts = effRentParts;
        detail.hasWorker = hasWorker;
        detail.hasAttachment = hasAttachment;
        detail.newRecord = newRecord;
        detail.isDraft = isDraft;
        detail.dbiCategory = dbiCategory;
        detail.emptyRecord = emptyRecord;
        detail.hasAsset = hasAsset;
        detail.state = state;
        detail.fed = fed;
        detail.account = account;
        detail.referenceNumber = referenceNumber;
        detail.purchasePrice = purchasePrice;
        detail.offRentalNumber = offRentalNumber;
        detail.offRentalParts = offRentalParts;
        detail.warrantyDescr = warrantyDescr;
        detail.warrantyParts = warrantyParts;
        detail.depreciationMethod = depreciationMethod;
        detail.salvageValue = salvageValue;
        detail.floor = floor;
        detail.repairDescr = repairDescr;
        detail.repairParts = repairParts;
        detail.issueParts = issueParts;
        detail.dueBackParts = dueBackParts;
        detail.returnedParts = returnedParts;
        detail.poNum = poNum;
        detail.weeklyCost = weeklyCost;
        detail.rentalRate = rentalRate;
        detail.purchaseReq = purchaseReq;
        detail.length = length;
        detail.width = width;
        detail.height = height;
        detail.weight = weight;

        // The record itself is attached as well, giving the callback access to its other getters.
        detail.productInfo = this.productInfo;
        return detail;
    }

    @Override
    public void onPostExecute(AssetDetail.Data result) {
        super.onPostExecute(result);
        if (callback != null)
            callback.onDetailLoaded(result);
    }

    @Override
    public void onProgressUpdate(AssetDetail.FieldValue... values) {
        super.onProgressUpdate(values);

        switch (values[0].type){
            case LOCATION:
                callback.onLocation(values[0]);
                break;
            case FLOOR:
                callback.onFloor(values[0]);
                break;
            case OFFICE:
                callback.onOffice(values[0]);
                break;
            case EMPLOYEE:
                callback.onEmployee(values[0]);
                break;
            case JOB:
                callback.onJob(values[0]);
                break;
            case WORKER:
                callback.onWorker(values[0]);
                break;
            case SUBCAT:
                callback.onSubcat(values[0]);
                break;
            case STATUS:
               callback.onStatus(values[0]);
                break;
            // Any type without a case here is ignored.
            default:
                break;
        }

    }

    /**
     * Receiver of load results: one method per lookup type, called as values are published, plus
     * onDetailLoaded with the finished data.
     */
    public  interface DetailCallback {
        void onDetailLoaded(AssetDetail.Data detail);
        void onLocation(AssetDetail.FieldValue stringvalue);
        void onOffice(AssetDetail.FieldValue stringvalue);
        void onSubcat(AssetDetail.FieldValue stringvalue);
        void onStatus(AssetDetail.FieldValue stringvalue);
        void onFloor(AssetDetail.FieldValue stringvalue);
        void onWorker(AssetDetail.FieldValue stringvalue);
        void onJob(AssetDetail.FieldValue stringvalue);
        void onEmployee(AssetDetail.FieldValue stringValue);

    }

}
