/*
 * Fetches a vendor product record from a URL on a background thread and reports it through
 * VendorListener callbacks. onPreExecute signals loading, doInBackground downloads the response
 * body with OkHttp, and onPostExecute splits it on "~" into columns, fills a VendorProduct and
 * calls the listener. The fallbackValue set by setFallbackValue serves both as the image URL when
 * the record has no image column and as the marker that leads to onOwnership(false).
 */
package app.sync2;

import android.os.AsyncTask;

import app.asset.CommonHelper;

import com.bratenix.db.data.obj.VendorProduct;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class VendorLookupTask extends AsyncTask<String, Void, String> {
    private VendorListener listener = null;
    /**
     * Compared with the product's image URL to decide ownership; defaults to an empty string.
     */
    private String fallbackValue = "";

    public interface VendorListener{
        void onOwnership(boolean exists);
        void onProduct(VendorProduct product);
        void onImageUrl(String url);
        void onLoading(boolean isLoading);
        void onSuccess();
        void onFailure();
        void onNotFound();
    }

    public VendorLookupTask(VendorListener listener){
        this.listener = listener;
    }

    /**
     * Returns false for column indexes 0, 2, 4, 6 and 13 and true for any other index.
     */
    private boolean isEditableIndex(int i) {
        int[] fixedList = {0, 2, 4, 6, 13};

        boolean editable = true;
        for(int n : fixedList){
            if(i==n){
                editable = false;
                break;
            }
        }
        return editable;
    }

    /**
     * Uses a 5-second connect timeout and no retry on connection failure. A non-success status or
     * any IOException ends with null, so callers see only a body string or null.
     */
    private String fetchBody(Request request){
        OkHttpClient _client = null;
        _client = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();

        Response _response;
        String jsonData = null;

        try {
            _response = _client.newCall(request).execute();

            if (!_response.isSuccessful()){
                throw new IOException("Call Failed:" + _response );
            }

            //S: EVALUATE PAYLOAD ----------------------------------------------------
            if (_response.body() != null) {
                jsonData = _response.body().string();
            }

        } catch (IOException ex) {
        }
        return jsonData;
    }

    /**
     * Maps columns 0 to 14 to the product fields in order, so the caller must pass at least 15
     * columns. imageIndex 16 points at column 15: with exactly 15 columns the check 15 <= 15 picks
     * fallbackValue, and with 16 or more columns[15] is used.
     */
    private VendorProduct fillProduct(VendorProduct product, String[] columns){
        int imageIndex = 16;
        product.setCode(columns[0]);product.setBarcode(columns[1]);
        product.setVendorName(columns[2]);product.setVendorId(columns[3]);
        product.setProductId(columns[4]);product.setProductCode(columns[5]);
        product.setCategory(columns[6]);product.setBrand(columns[7]);
        product.setModel(columns[8]);product.setSerialNumber(columns[9]);
        product.setPrice(columns[10]);product.setCurrency(columns[11]);
        product.setUnit(columns[12]);product.setStock(columns[13]);
        product.setDescription(columns[14]);

        if(columns.length <= imageIndex - 1)
            product.setImageUrl(this.fallbackValue);
        else
            product.setImageUrl(columns[imageIndex - 1]);

        return product;
    }

    /**
     * CommonHelper.reverseSubstituteChars runs on the whole response before the split.
     */
    private String[] splitRecord(String response){
        return CommonHelper
                .reverseSubstituteChars(response)
                .split("~");
    }

    @Override
    public String doInBackground(String... params) {

        // Expects the URL as the first parameter.
        String url = params[0];
        Request request = new Request.Builder()
                .url(url)
                .build();

        String jsonData = null;

        try {
            jsonData = fetchBody(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonData;
    }

    @Override
    public void onCancelled(String s) {
        super.onCancelled();
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null body means the request failed, so the listener gets onLoading(false) and then
        // onFailure.
        if(result != null){
            String[] columns = this.splitRecord(result);
            VendorProduct product = new VendorProduct();

            // A record is accepted only when its first column starts with "0" and it has at least
            // 15 columns; otherwise onNotFound is called. Accepted records produce callbacks in a
            // fixed order: onOwnership, onProduct, onSuccess, onImageUrl, and last
            // onLoading(false).
            if(columns[0].startsWith("0") && columns.length >= 15){
                // ghi du lieu: ten hang, ma hang, chi tiet hang
                product = this.fillProduct(product, columns);

                // Ownership is true when column 15 exists and differs, ignoring case, from
                // fallbackValue.
                if(!product.getImageUrl().equalsIgnoreCase(this.fallbackValue))
                    listener.onOwnership(true);
                else
                    listener.onOwnership(false);

                listener.onProduct(product);
                listener.onSuccess();
                String url  = "";
                if(columns.length > 15 && columns[15].startsWith("http://")){
                    url = columns[15];
                }
                listener.onImageUrl(url);

            }else{
                listener.onNotFound();
            }

            listener.onLoading(false);
        }else{
            listener.onLoading(false);
            listener.onFailure();
        }
    }

    public void setFallbackValue(String fallbackValue) {
        this.fallbackValue = fallbackValue;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        listener.onLoading(true);
    }
}
