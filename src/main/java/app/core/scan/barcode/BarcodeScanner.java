package app.core.scan.barcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import app.model.BarcodeResult;

/**
 * Scans a barcode with the ZXing Barcode Scanner app (as ZXing's IntentIntegrator): the SCAN intent is
 * started for result with request code 0xC0DE, and its answer becomes a BarcodeResult(contents, format name).
 */
public class BarcodeScanner {
    public static final int REQUEST_CODE = 0xC0DE; // 49374

    public static void startScan(Activity activity) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Barcode Scanner (ZXing) is not installed", Toast.LENGTH_LONG).show();
        }
    }

    // null for another request code; contents and format are null when the scan was cancelled
    public static BarcodeResult parseResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new BarcodeResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        }
        return new BarcodeResult(null, null);
    }
}
