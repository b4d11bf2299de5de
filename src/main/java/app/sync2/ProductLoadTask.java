/*
 * Makes sure a vendor product has local tool and vendor records, inserting any that are missing on
 * a background thread, then returns the product to the calling Activity as its result and closes
 * that Activity. The product id may be replaced by the id the tool insert returns.
 */
package app.sync2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import app.asset.ToolRepository;
import app.asset.VendorRecord;
import com.bratenix.db.data.obj.VendorProduct;
import com.bratenix.init.PDroidApp;

public class ProductLoadTask extends AsyncTask <String, Void, String> {

    public Activity activity = null;
    public String data1 = null;
    public String data2 = null;
    public String data3 = null;
    public String data4 = null;
    public String data5 = null;
    public String data6 = null;
    public String server = null;

    public String[] images = null;

    public boolean loadToolRec = false;
    public boolean loadVendorRec = false;
    public VendorProduct vProduct = null;


    public ProductLoadTask(Activity activity, String[] images, String server) {
        super();
        this.activity = activity;
        this.images = images;
        this.server = server;
    }

    /**
     * This constructor sets vProduct, which both doInBackground and onPostExecute read.
     */
    public ProductLoadTask(Activity activity, VendorProduct vProduct) {
        super();
        this.activity = activity;
        this.vProduct = vProduct;
    }

    @Override
    public String doInBackground(String... params) {

        ToolRepository toolRec = new ToolRepository();
        String productId = vProduct.getProductId();

        loadToolRec = toolRec.loadTool(vProduct.getProductId());
        if (!loadToolRec)
            productId = toolRec.insertTool(vProduct.getProductId(), vProduct.getProductCode(), vProduct.getVendorId(), vProduct.getVendorName());

        VendorRecord vendorInfo = new VendorRecord();

        // The vendor is looked up and, if missing, inserted under the product's stock value,
        // together with the product's image URL.
        loadVendorRec = vendorInfo.loadVendor(vProduct.getStock());
        String vendorId = vProduct.getStock();

        if (!loadVendorRec)
            vendorInfo.insertVendor(vendorId, vProduct.getImageUrl());

        return productId;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);

        // Keeps the original id when the result is blank or '-1'; for example '57' replaces it,
        // while ' ' or '-1' does not.
        if (result.trim().length() > 0 && !result.equals("-1"))
            vProduct.setProductId(result);
        // The Activity returns RESULT_OK with the product in the 'vProduct' extra, then finishes
        // and is unregistered from the app.
        Intent data = new Intent();
        data.putExtra("vProduct", vProduct);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
        PDroidApp.unregisterActivity(activity);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
