package com.bratenix.ui.repair;

import android.content.Intent;
import android.os.Bundle;

import com.bratenix.init.PDroidApp;

import app.model.repair.ComplexRepairDetail;

/**
 * The camera the line items use: takes the picture through CameraPreviewActivity (system camera, backup of the
 * previous file) into <dataDirectory>/pics, then goes on to PictureEditActivity. Callers pass the line item as
 * "complexRDObj" (file name in lastRepairDate, picture type in repairType) plus "picDate"/"picGPS", or the
 * path/recordid/recordType/repairID/action/lastDescr/actionFiltered/limit extras that CameraPreviewActivity reads.
 */
public class SimpleCamera extends CameraPreviewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("complexRDObj") && !extras.containsKey("path")) {
            ComplexRepairDetail detail = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
            String fileName = detail.getLastRepairDate();

            intent.putExtra("path", fileName.contains("/") ? fileName : PDroidApp.dataDirectory + "/pics/" + fileName);
            intent.putExtra("recordid", detail.getRepairDetailId());
            intent.putExtra("recordType", detail.getRepairType().equalsIgnoreCase("") ? "D" : detail.getRepairType());
            intent.putExtra("repairID", detail.getRepairId());
            intent.putExtra("action", detail.getAction());
            intent.putExtra("lastDescr", detail.getLastDescr());
            intent.putExtra("actionFiltered", detail.isActionFiltered());
            intent.putExtra("limit", detail.getLimit());
        }

        super.onCreate(savedInstanceState);
    }

    /** Forwards the line item and the date/GPS stamp options to PictureEditActivity. */
    @Override
    public void startActivity(Intent next) {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("complexRDObj")) {
                next.putExtra("complexRDObj", extras.getSerializable("complexRDObj"));
            }
            if (extras.containsKey("picDate")) {
                next.putExtra("picDate", extras.getString("picDate"));
            }
            if (extras.containsKey("picGPS")) {
                next.putExtra("picGPS", extras.getString("picGPS"));
            }
        }

        super.startActivity(next);
    }
}
