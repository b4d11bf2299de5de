/*
 * Looks up a product by make and model and shows what a server returns. The user picks a make from
 * the spinner or types it, enters a model, and a fetch either posts a SOAP call through the inner
 * FetchProductTask or hands a query URL to VendorLookupTask, depending on two session alias flags.
 * Results come back through the VendorListener callbacks, which FetchProductTask also calls on the
 * UI thread. Those callbacks update the shared product field, the info text, the ownership notice,
 * the image and the use-this button. Use-this passes the stored product to ProductLoadTask, and
 * cancel finishes with RESULT_CANCELED.
 */
package com.bratenix.ui.asset;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.db.data.obj.VendorProduct;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.util.LoaderImageView;

import app.auth.LogoDownloader;
import app.asset.CommonHelper;
import app.asset.PAliasList;
import app.asset.VendorRecord;
import app.sync2.MenuBuildTask;
import app.sync2.ProductLoadTask;
import app.sync2.VendorLookupTask;
import app.ui.list.TallSpinnerAdapter;

import widget.popup.action.ActionDialog;

import java.util.concurrent.ExecutionException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MfgAssetsActivity extends AppCompatActivity implements VendorLookupTask.VendorListener {

    /**
     * These hold the same values as the ids given to the Save and Reset menu items in
     * setupHeaderMenu, but the action listener compares against the literals 1 and 2.
     */
    private static final int ACTION_USE_THIS = 1;
    private static final int ACTION_RESET = 2;
    /**
     * MENU_BACK_ID is added as a plain item id and MENU_HEADER_ID as a separator id; only
     * MENU_HEADER_ID is handled by the action listener, where it opens the logout prompt.
     */
    private static final int MENU_BACK_ID = 0x32;
    private static final int MENU_HEADER_ID = 0x63;
    /**
     * Holds only the VendorLookupTask started by clickFetchProduct; FetchProductTask is never
     * stored here, so isFetchRunning and clickCancel see only the lookup task.
     */
    private AsyncTask fetchTask;
    private ActionDialog menuDialog;
    private LinearLayout menuDisplay;
    private ImageView fetchMfgButton = null;
    private ImageView resetMfgButton = null;
    private EditText vendorEdit = null;
    private EditText partNumberEdit = null;
    private Spinner vendorSpinner = null;
    private TextView vendorLabel = null;
    private TextView enterVendorLabel = null;
    private TextView partNumberLabel = null;
    private TextView productTitle = null;
    private TextView searchNotify = null;
    private ImageView useThisButton = null;
    private ImageView cancelButton = null;

    private LoaderImageView assetImage = null;

    /**
     * Parallel arrays filled by loadVendorSpinner; index 0 is the placeholder entry ("-1" and the
     * "Select Make" label), and real vendors start at index 1.
     */
    public String[] vendorCodes = null;
    public String[] vendorNames = null;
    /**
     * Created empty by bindViews and replaced by onProduct; onSuccess formats it and clickUseThis
     * sends it on.
     */
    public VendorProduct product = null;

    private ProgressBar progressBar = null;
    private EditText productInfo;
    private RelativeLayout imageViewer;

    /**
     * These static accessors return the instance's private views, dialog and helpers to the
     * anonymous listeners and FetchProductTask.
     */
    public static EditText getVendorEdit(MfgAssetsActivity instance) {
        return instance.vendorEdit;
    }

    public static LoaderImageView getAssetImage(MfgAssetsActivity instance) {
        return instance.assetImage;
    }

    public static EditText getPartNumberEdit(MfgAssetsActivity instance) {
        return instance.partNumberEdit;
    }

    public static VendorProduct buildProduct(MfgAssetsActivity instance, VendorProduct product, String[] response, String vendor) {
        return instance.fillProduct(product, response, vendor);
    }

    public static ProgressBar getProgressBar(MfgAssetsActivity instance) {
        return instance.progressBar;
    }

    public static void setMenuShown(MfgAssetsActivity instance, boolean enabled) {
        instance.setMenuVisible(enabled);
    }

    public static ActionDialog getMenuDialog(MfgAssetsActivity instance) {
        return instance.menuDialog;
    }

    public static ImageView getUseThisButton(MfgAssetsActivity instance) {
        return instance.useThisButton;
    }

    /**
     * The layout must be set before setupToolbar and bindViews look views up, and bindViews must
     * run before loadVendorSpinner uses vendorSpinner; registerActivity is paired with
     * unregisterActivity in clickCancel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_mfg_assets);
        setupToolbar();
        PDroidApp.registerActivity(this);
        bindViews();
        loadVendorSpinner();
        vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position 0 is the placeholder, so choosing it clears the typed make; any other
                // position copies the vendor name, e.g. picking the second vendor at position 2
                // writes that vendor's name into vendorEdit.
                if (position != 0) {
                    String newSelectedText = arg0.getSelectedItem().toString();
                    MfgAssetsActivity.getVendorEdit(MfgAssetsActivity.this).setText(newSelectedText);
                    return;
                }
                MfgAssetsActivity.getVendorEdit(MfgAssetsActivity.this).setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // When the caller passes "vendor" and "model" extras, the fields are prefilled and the
        // fetch button is clicked programmatically, so the lookup starts with no tap;
        // fetchMfgButton is already bound by bindViews.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            vendorEdit.setText(bundle.getString("vendor"));
            partNumberEdit.setText(bundle.getString("model"));
            fetchMfgButton.performClick();
        }
        if (assetImage != null) {
            assetImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog mfgDlg = new Dialog(MfgAssetsActivity.this);
                    // 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView
                    // on the dialog.
                    mfgDlg.requestWindowFeature(1);
                    mfgDlg.setContentView(R.layout.mfg_asset_image);
                    ImageView imgView = (ImageView) mfgDlg.findViewById(R.id.iV_mfg_image_full);
                    // With no drawable loaded yet, the dialog shows the layout's default image;
                    // otherwise a copy scaled to 300 by 300 is shown, and a tap on it dismisses
                    // the dialog.
                    if (MfgAssetsActivity.getAssetImage(MfgAssetsActivity.this).getDrawableFromImage() != null) {
                        imgView.setImageDrawable(MfgAssetsActivity.getAssetImage(MfgAssetsActivity.this).getScaledDrawable(MfgAssetsActivity.getAssetImage(MfgAssetsActivity.this).getDrawableFromImage(), 300, 300, MfgAssetsActivity.getAssetImage(MfgAssetsActivity.this).getURL() + "fSZ"));
                    }
                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            mfgDlg.dismiss();
                        }
                    });
                    mfgDlg.show();
                }
            });
        }
    }

    /**
     * Runs only on tablets, enlarging the controls bar and the image; it needs assetImage bound,
     * so bindViews calls it after its lookups.
     */
    private void resizeImageViews() {
        if (CommonHelper.isTablet(this)) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.LayoutEWControls);
            layout.getLayoutParams().height = CommonHelper.dpToPx(60);
            assetImage.getLayoutParams().height = CommonHelper.dpToPx(300);
            assetImage.getLayoutParams().width = CommonHelper.dpToPx(300);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void bindViews() {
        // Each view is looked up only while its field is null, so a repeat call keeps the
        // references already held; product is created once the same way.
        if (vendorLabel == null) {
            vendorLabel = (TextView) findViewById(R.id.tvVendor);
        }
        if (enterVendorLabel == null) {
            enterVendorLabel = (TextView) findViewById(R.id.tvEnterVendor);
        }
        if (partNumberLabel == null) {
            partNumberLabel = (TextView) findViewById(R.id.tvPartNumber);
        }
        if (searchNotify == null) {
            searchNotify = (TextView) findViewById(R.id.tvMfgAssetsSearchNotify);
        }
        if (productTitle == null) {
            productTitle = (TextView) findViewById(R.id.tvMfgAssetsProductTitle);
        }
        if (useThisButton == null) {
            useThisButton = (ImageView) findViewById(R.id.btnUseThis);
        }
        if (cancelButton == null) {
            cancelButton = (ImageView) findViewById(R.id.btnCancel);
        }
        if (menuDisplay == null) {
            menuDisplay = (LinearLayout) findViewById(R.id.Menu_Display);
        }
        if (fetchMfgButton == null) {
            fetchMfgButton = (ImageView) findViewById(R.id.iV_fetchMfg);
        }
        if (resetMfgButton == null) {
            resetMfgButton = (ImageView) findViewById(R.id.iV_resetMfg);
        }
        if (vendorEdit == null) {
            vendorEdit = (EditText) findViewById(R.id.edtEnterVendor);
        }
        if (partNumberEdit == null) {
            partNumberEdit = (EditText) findViewById(R.id.edtEnterPartNumber);
        }
        if (vendorSpinner == null) {
            vendorSpinner = (Spinner) findViewById(R.id.spnVendors);
        }
        if (product == null) {
            product = new VendorProduct();
        }
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.pb_product_info);
        }
        if (productInfo == null) {
            productInfo = (EditText) findViewById(R.id.tvMfgAssetsProductInfo);
        }
        if (imageViewer == null) {
            imageViewer = (RelativeLayout) findViewById(R.id.Mfg_imageViewer);
        }
        if (assetImage == null) {
            assetImage = (LoaderImageView) findViewById(R.id.imgAssetDim2);
        }
        // setupHeaderMenu assigns menuDialog, so it must come before setDismissListener below;
        // setLabels needs the four labels bound above.
        resizeImageViews();
        setupHeaderMenu();
        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        header.getMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is shown while the menu dialog is open and hidden again by the
                // dismiss listener or by the action listener.
                MfgAssetsActivity.setMenuShown(MfgAssetsActivity.this, true);
                MfgAssetsActivity.getMenuDialog(MfgAssetsActivity.this).show(v);
            }
        });
        menuDialog.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                MfgAssetsActivity.setMenuShown(MfgAssetsActivity.this, false);
            }
        });
        setLabels();
    }

    public void setupToolbar() {
        Toolbar actionBar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(actionBar);
        // The support action bar title is blanked so that only the app-name text view shows a
        // title.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
        }
        TextView toolbarTextView = (TextView) findViewById(R.id.txtAppName);
        if (toolbarTextView != null) {
            toolbarTextView.setText(CommonHelper.getSettingOrDefault("00397", "Fetch").toUpperCase());
        }
    }

    private void setupHeaderMenu() {
        // Builds the header menu from two items, ids 1 and 2, each with an icon, a default label
        // and a settings key, plus the back id and the separator id.
        MenuBuildTask menuTask = new MenuBuildTask(this);
        menuTask.allocateItems(2);
        menuTask.addItem(1, R.drawable.ic_ic_save_back, "Save", "00267");
        menuTask.addItem(2, R.drawable.ic_ic_loop, "Reset", "00282");
        menuTask.addItemId(MENU_BACK_ID);
        menuTask.addSeparatorId(MENU_HEADER_ID);
        menuTask.execute(new Void[0]);
        // get() blocks the UI thread until MenuBuildTask finishes, so menuDialog is assigned
        // before the listeners below are attached.
        try {
            this.menuDialog = menuTask.get();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } catch (ExecutionException e2) {
            e2.printStackTrace();
        }
        this.menuDialog.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int actionId) {
                MfgAssetsActivity.setMenuShown(MfgAssetsActivity.this, false);
                if (actionId != 1) {
                    if (actionId != 2) {
                        if (actionId == MfgAssetsActivity.MENU_HEADER_ID) {
                            HeaderLayout header = (HeaderLayout) MfgAssetsActivity.this.findViewById(R.id.rmain_menuheader);
                            header.showLogoutPrompt(MfgAssetsActivity.this);
                            return;
                        }
                        return;
                    }
                    MfgAssetsActivity.this.clickResetFields(null);
                    return;
                }
                if (MfgAssetsActivity.getUseThisButton(MfgAssetsActivity.this).isEnabled()) {
                    MfgAssetsActivity.this.clickUseThis(null);
                }
            }
        });
    }

    /**
     * Maps the '~'-separated response by position into the product: 0 code, 1 barcode, 2 vendor
     * name, up to 14 description. The array needs at least 15 elements, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private VendorProduct fillProduct(VendorProduct product, String[] responseParts, String vendor) {
        product.setCode(responseParts[0]);
        product.setBarcode(responseParts[1]);
        product.setVendorName(responseParts[2]);
        product.setVendorId(responseParts[3]);
        product.setProductId(responseParts[4]);
        product.setProductCode(responseParts[5]);
        product.setCategory(responseParts[6]);
        product.setBrand(responseParts[7]);
        product.setModel(responseParts[8]);
        product.setSerialNumber(responseParts[9]);
        product.setPrice(responseParts[10]);
        product.setCurrency(responseParts[11]);
        product.setUnit(responseParts[12]);
        product.setStock(responseParts[13]);
        product.setDescription(responseParts[14]);
        // With exactly 15 parts, the image URL falls back to the vendor argument; with 16 or more,
        // parts[15] is used.
        if (responseParts.length <= 15) {
            product.setImageUrl(vendor);
        } else {
            product.setImageUrl(responseParts[15]);
        }
        return product;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the header menu when the configuration changes.
        this.menuDialog.dismiss();
    }

    private boolean isFetchRunning() {
        // Stays false before the first lookup and once the task has finished or been cancelled.
        return this.fetchTask != null && this.fetchTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void setLabels() {
        // Label texts come from settings keyed by code, with English defaults when a setting is
        // absent.
        vendorLabel.setText(CommonHelper.getSettingOrDefault("00394", "Select Make"));
        enterVendorLabel.setText(CommonHelper.getSettingOrDefault("00395", "Enter Make"));
        partNumberLabel.setText(CommonHelper.getSettingOrDefault("00180", "Model"));
        productTitle.setText(CommonHelper.getSettingOrDefault("00398", "Product Information"));
    }

    private void setFetchTask(AsyncTask task) {
        this.fetchTask = task;
    }

    /**
     * The overlay is both visible and clickable while the menu is shown, and both gone and
     * non-clickable otherwise.
     */
    private void setMenuVisible(boolean visible) {
        if (visible) {
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
            return;
        }
        menuDisplay.setVisibility(View.GONE);
        menuDisplay.setClickable(false);
    }

    @Override
    public void onProduct(VendorProduct product) {
        // This listener callback replaces the product that onSuccess formats and clickUseThis
        // sends to ProductLoadTask.
        this.product = product;
    }

    /**
     * Runs the SOAP lookup on a background thread and posts every view change back with
     * runOnUiThread; its methods reach the activity through MfgAssetsActivity.this rather than
     * outer.
     */
    public class FetchProductTask extends AsyncTask<Void, Void, Void> {
        public MfgAssetsActivity outer;

        public FetchProductTask(MfgAssetsActivity mfgFragment) {
            this.outer = mfgFragment;
        }

        @Override
        public void onPreExecute() {
            // Shown before doInBackground starts and hidden by onPostExecute on every path.
            MfgAssetsActivity.getProgressBar(MfgAssetsActivity.this).setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            LogoDownloader downloader = new LogoDownloader();
            downloader.loadSettings();
            String vendor = MfgAssetsActivity.getVendorEdit(MfgAssetsActivity.this).getText().toString();
            String model = MfgAssetsActivity.getPartNumberEdit(MfgAssetsActivity.this).getText().toString();
            // For report "R", vendor "X" and model "M1", s1 is "R~X~M1~". Only companyName, header
            // and footer go through substituteChars; vendor and model are sent as typed.
            String serviceUrl = downloader.getBaseUrl() + "InventoryWebService/InventoryService.asmx";
            String userArgs = "37~" + CommonHelper.substituteChars(downloader.getHeaderText()) + "~" + CommonHelper.substituteChars(downloader.getFooterText()) + "~";
            String args = downloader.getReportName() + "~" + vendor + "~" + model + "~";
            try {
                SoapObject request = new SoapObject("http://tempuri.org/", "iTrackW");
                request.addProperty("companyName", CommonHelper.substituteChars(downloader.getReportName()));
                request.addProperty("sU", userArgs);
                request.addProperty("s1", args);
                // 110 is the ksoap2 version constant for SOAP 1.1, and dotNet makes the envelope
                // serialize in the style a .NET service expects.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                // The timeout is 600000 ms, ten minutes, during which this background thread
                // blocks on the call.
                new HttpTransportSE(serviceUrl, 600000).call("http://tempuri.org/iTrackW", envelope);
                Object response = envelope.getResponse();
                Log.i("RESULT", response.toString());
                String result = response.toString();
                if (result != null) {
                    // The reply is un-substituted and split on '~'. A first field starting with
                    // "0" means found, e.g. "0~..." fills a product, while "1~..." goes to
                    // onNotFound.
                    String[] parts = CommonHelper.reverseSubstituteChars(result).split("~");
                    VendorProduct newProduct = new VendorProduct();
                    if (parts[0].startsWith("0")) {
                        final VendorProduct filled = MfgAssetsActivity.buildProduct(MfgAssetsActivity.this, newProduct, parts, vendor);
                        // Views may only be touched on the UI thread
                        final boolean vendorDiffers = !filled.getVendorName().equalsIgnoreCase(vendor);
                        // vendorDiffers is true when the returned vendor name differs from the
                        // typed make ignoring case: typed "abc" and returned "ABC" gives false, so
                        // the notice stays hidden.
                        MfgAssetsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MfgAssetsActivity.this.onOwnership(vendorDiffers);
                            }
                        });
                        // onProduct and onSuccess share one runnable because onSuccess formats
                        // this.product, which must already be the new product; runnables posted
                        // from this thread run in posting order.
                        MfgAssetsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MfgAssetsActivity.this.onProduct(filled);
                                MfgAssetsActivity.this.onSuccess();
                            }
                        });
                        final String imageUrl = parts.length > 15 && parts[15].startsWith("http://") ? parts[15] : "";
                        MfgAssetsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MfgAssetsActivity.this.onImageUrl(imageUrl);
                            }
                        });
                    } else {
                        // When nothing is found, the use-this button is disabled and the info text
                        // reads "Not Found"; the progress bar is hidden by onPostExecute.
                        MfgAssetsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MfgAssetsActivity.this.onNotFound();
                            }
                        });
                    }
                } else {
                    MfgAssetsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MfgAssetsActivity.this.onLoading(false);
                            MfgAssetsActivity.this.onFailure();
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception, including a network error or a reply with fewer than 15 fields,
                // hides the progress bar and shows the error dialog.
                e.printStackTrace();
                MfgAssetsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MfgAssetsActivity.this.onLoading(false);
                        MfgAssetsActivity.this.onFailure();
                    }
                });
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            MfgAssetsActivity.getProgressBar(MfgAssetsActivity.this).setVisibility(View.GONE);
        }
    }

    @Override
    public void onImageUrl(String url) {
        // May receive an empty string; enabling and un-dimming the button here is what lets the
        // menu's Save item call clickUseThis.
        assetImage.setImageDrawable(url);
        useThisButton.setEnabled(true);
        useThisButton.setAlpha(1.0f);
    }

    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure() {
        // The title, message and button text come from settings with defaults, and OK only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(CommonHelper.getSettingOrDefault("00449", "ERROR"));
        builder.setMessage(CommonHelper.getSettingOrDefault("00444", "Could not retrieve product information. Please try again"));
        builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Showing is skipped once the activity is finishing, because its window may already be
        // gone.
        if (!isFinishing()) {
            builder.show();
        }
    }

    @Override
    public void onNotFound() {
        useThisButton.setEnabled(false);
        productInfo.setText("Not Found");
    }

    @Override
    public void onSuccess() {
        // Writes nine lines in this fixed order: vendor id, product code, description, currency,
        // unit, brand, model, serial number, price.
        productInfo.setText(String.format("%1$s\n%2$s\n%3$s\n%4$s\n%5$s\n%6$s\n%7$s\n%8$s\n%9$s", product.getVendorId(), product.getProductCode(), product.getDescription(), product.getCurrency(), product.getUnit(), product.getBrand(), product.getModel(), product.getSerialNumber(), product.getPrice()));
    }

    public void loadVendorSpinner() {
        // Each row from listVendors is read as [code, name]; the arrays are one longer and the
        // rows are copied from index 1, e.g. two vendors give arrays of length 3 with the
        // placeholder at 0.
        String[][] pVendors = new VendorRecord().listVendors();
        if (pVendors != null) {
            this.vendorCodes = new String[pVendors.length + 1];
            this.vendorNames = new String[pVendors.length + 1];
            String[] arrVendorCodes = new String[pVendors.length];
            String[] arrVendorNames = new String[pVendors.length];
            for (int i = 0; i < pVendors.length; i++) {
                arrVendorCodes[i] = pVendors[i][0];
                arrVendorNames[i] = pVendors[i][1];
            }
            System.arraycopy(arrVendorCodes, 0, this.vendorCodes, 1, arrVendorCodes.length);
            System.arraycopy(arrVendorNames, 0, this.vendorNames, 1, arrVendorNames.length);
        } else {
            // With no vendor list, the spinner holds only the placeholder.
            this.vendorCodes = new String[1];
            this.vendorNames = new String[1];
        }
        this.vendorCodes[0] = "-1";
        this.vendorNames[0] = CommonHelper.getSettingOrDefault("00394", "Select Make");
        TallSpinnerAdapter vendorAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, this.vendorNames, this.vendorCodes);
        this.vendorSpinner.setAdapter(vendorAdapter);
        // Starts on the placeholder, which the selection listener treats as "no make chosen".
        this.vendorSpinner.setSelection(0, true);
        this.vendorSpinner.setPrompt("Select a vendor");
    }

    private boolean isPicsDisabled() {
        // True only when the "All"/"NoASP" alias reads "y" and the "Wireless"/"PSSPics" alias
        // reads "n"; clickFetchProduct then takes the SOAP path.
        PAliasList aliases = PDroidApp.getSessionManager();
        return aliases.findByScreenAndField("All", "NoASP").matchesLabel("y")
                && aliases.findByScreenAndField("Wireless", "PSSPics").matchesLabel("n");
    }

    @Override
    public void onOwnership(boolean owned) {
        // Set by FetchProductTask when the returned vendor name differs from the typed make, and
        // cleared by clickResetFields.
        if (owned) {
            searchNotify.setVisibility(View.VISIBLE);
        } else {
            searchNotify.setVisibility(View.GONE);
        }
    }

    public void clickCancel(View v) {
        // Only the lookup task stored in fetchTask is cancelled; the result is RESULT_CANCELED
        // with an empty intent, and the activity is unregistered after finish.
        if (isFetchRunning()) {
            this.fetchTask.cancel(true);
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
        PDroidApp.unregisterActivity(this);
    }

    public void clickFetchProduct(View v) {
        // v supplies the window token for hiding the keyboard, so it must be a real view; the
        // programmatic click from onCreate passes the fetch button.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // When pictures are disabled, the lookup goes through FetchProductTask; otherwise it goes
        // through VendorLookupTask with a query URL.
        if (isPicsDisabled()) {
            new FetchProductTask(this).execute(new Void[0]);
            return;
        }
        LogoDownloader downloader = new LogoDownloader();
        downloader.loadSettings();
        String vendor = vendorEdit.getText().toString();
        String model = partNumberEdit.getText().toString();
        // Vendor and model are percent-encoded by Uri.encode, so for report "R", vendor "X" and
        // model "M 1" the s1 value is "R~X~M%201~"; header and footer only pass through
        // substituteChars.
        String serviceBaseUrl = downloader.getBaseUrl() + downloader.getReportName() + ".asp?sU=37~" + CommonHelper.substituteChars(downloader.getHeaderText()) + "~" + CommonHelper.substituteChars(downloader.getFooterText()) + "~&s1=";
        String args = downloader.getReportName() + "~" + Uri.encode(vendor) + "~" + Uri.encode(model) + "~";
        String serviceUrl = serviceBaseUrl + args;
        // Stored through setFetchTask so that clickCancel can cancel it; the typed make is handed
        // over as its fallback value.
        VendorLookupTask task = new VendorLookupTask(this);
        setFetchTask(task);
        task.setFallbackValue(vendor);
        task.execute(serviceUrl);
    }

    public void clickResetFields(View v) {
        // Moving the spinner to the placeholder also makes its listener clear vendorEdit; the
        // stored product and the use-this button state are left as they are.
        vendorSpinner.setSelection(0);
        vendorEdit.setText("");
        partNumberEdit.setText("");
        onOwnership(false);
        productInfo.setText("");
        if (assetImage != null) {
            assetImage.removeAllViews();
            assetImage.clearImage();
        }
    }

    public void clickUseThis(View v) {
        // Proceeds only when the product code is exactly "0": "0" passes, "01" does not. The
        // menu's Save item and the use-this button both lead here.
        if (this.product != null && this.product.getCode().equals("0")) {
            if (assetImage != null) {
                assetImage.clearImage();
            }
            // The image is cleared before ProductLoadTask receives the stored product.
            new ProductLoadTask(this, this.product).execute(new String[0]);
        }
    }
}
