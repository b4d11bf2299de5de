package com.bratenix.ui.asset;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.db.data.obj.VendorProduct;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.auth.OperationResult;
import app.navigation.ActivitySwitcher;
import app.sync2.AssetDetail;
import app.sync2.AssetLookup;
import app.sync2.DetailLoadTask;
import app.sync2.LookupTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;

import java.util.HashMap;

/**
 * Adds (extra "new" true, optional "toolNum", or "id" of an asset to copy location/job/worker from) or edits
 * (extra "id") an asset: DetailLoadTask fills the form, LookupTask the make and model lists, MfgAssetsActivity
 * looks up the product (extras "vendor"/"model", result "vProduct"); AssetRecord inserts or updates MASSET.
 */
public class EditAssetActivity extends AppCompatActivity implements DetailLoadTask.DetailCallback, LookupTask.LookupListener {

	private static final int REQUEST_PRODUCT = 1;

	private int progressToken;

	private ProgressDialog progressDialog;

	private HashMap<String, Object> params;

	private Bundle arguments;

	private TextView toolNumLabel, descriptionLabel, makeLabel, modelLabel, serialLabel, commentsLabel;
	private EditText toolNumInput, descriptionInput, serialInput, commentsInput;
	private AutoCompleteTextView makeInput, modelInput;

	private AssetRecord asset;

	private String assetId = "-1";
	private boolean isNew = true;

	private void bindViews() {
		toolNumLabel = this.findViewById(R.id.textViewEATool);
		descriptionLabel = this.findViewById(R.id.textViewEADescr);
		makeLabel = this.findViewById(R.id.textViewEAMake);
		modelLabel = this.findViewById(R.id.textViewEAModel);
		serialLabel = this.findViewById(R.id.textViewEASerial);
		commentsLabel = this.findViewById(R.id.textViewEAComments);

		toolNumInput = this.findViewById(R.id.editTextEATool);
		descriptionInput = this.findViewById(R.id.editTextEADescr);
		makeInput = this.findViewById(R.id.editTextEAMake);
		modelInput = this.findViewById(R.id.editTextEAModel);
		serialInput = this.findViewById(R.id.editTextEASerial);
		commentsInput = this.findViewById(R.id.editTextEAComments);

		toolNumLabel.setText(CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ":");
		descriptionLabel.setText(CommonHelper.getSettingOrDefault("00156", "Description") + ":");
		makeLabel.setText(CommonHelper.getSettingOrDefault("00179", "Make") + ":");
		modelLabel.setText(CommonHelper.getSettingOrDefault("00180", "Model") + ":");
		serialLabel.setText(CommonHelper.getSettingOrDefault("00181", "Serial") + ":");
		commentsLabel.setText(CommonHelper.getSettingOrDefault("00139", "Comments") + ":");

		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.setTitleText(isNew ? CommonHelper.getSettingOrDefault("00269", "Add Asset") : CommonHelper.getSettingOrDefault("00275", "Edit Asset"));
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader)).getMenu().setVisibility(View.GONE);

		// The models of the chosen make
		makeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new LookupTask(EditAssetActivity.this, AssetLookup.LookupType.LOAD_MODEL, asset,
						makeInput.getText().toString()).execute();
			}
		});
	}

	private void showErrorDialog(String message) {
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(EditAssetActivity.this, false, progressToken);
			}
		});

		dialog.show();
	}

	private void setSuggestions(AutoCompleteTextView view, String[] labels) {
		if (labels != null) {
			view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, labels));
		}
	}

	public void setupToolbar() {
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.atoolbar);
		this.setSupportActionBar(toolbar);
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setTitle("");
		}

		TextView txt = this.findViewById(R.id.txtAppName);
		if (txt != null) {
			txt.setText(CommonHelper.getSettingOrDefault("00055", "Asset").toUpperCase());
		}
	}

	@Override
	public void onDetailLoaded(AssetDetail.Data detail) {
		asset = detail.productInfo;

		toolNumInput.setText(detail.toolNum);
		descriptionInput.setText(detail.description);
		makeInput.setText(detail.make);
		modelInput.setText(detail.model);
		serialInput.setText(detail.serial);
		commentsInput.setText(detail.comments);

		toolNumInput.setEnabled(isNew);

		new LookupTask(this, AssetLookup.LookupType.LOAD_MAKE, asset).execute();
		new LookupTask(this, AssetLookup.LookupType.LOAD_MODEL, asset, detail.make).execute();
	}

	// Location, floor, office, employee, job, worker, category and status stay as the record holds them
	@Override
	public void onLocation(AssetDetail.FieldValue value) {
	}

	@Override
	public void onOffice(AssetDetail.FieldValue value) {
	}

	@Override
	public void onSubcat(AssetDetail.FieldValue value) {
	}

	@Override
	public void onStatus(AssetDetail.FieldValue value) {
	}

	@Override
	public void onFloor(AssetDetail.FieldValue value) {
	}

	@Override
	public void onWorker(AssetDetail.FieldValue value) {
	}

	@Override
	public void onJob(AssetDetail.FieldValue value) {
	}

	@Override
	public void onEmployee(AssetDetail.FieldValue value) {
	}

	@Override
	public void onMakesLoaded(AssetLookup.LookupResult result) {
		setSuggestions(makeInput, result.labels);
	}

	@Override
	public void onFloorsLoaded(AssetLookup.LookupResult result) {
	}

	@Override
	public void onModelsLoaded(AssetLookup.LookupResult result) {
		setSuggestions(modelInput, result.labels);
	}

	public void clickBack(View sender) {
		PDroidApp.unregisterActivity(this);

		params.clear();
		if (!assetId.equalsIgnoreCase("-1")) {
			params.put("id", assetId);
			params.put("previouslySelectedAsset", assetId);
		}
		progressDialog = ActivitySwitcher.showProgress();
		ActivitySwitcher.launchDefaultWithExtras(params);
	}

	/** Product information of the make and model (MfgAssetsActivity). */
	public void clickProduct(View sender) {
		Intent intent = new Intent(PDroidApp.getAppContext(), MfgAssetsActivity.class);
		intent.putExtra("vendor", makeInput.getText().toString());
		intent.putExtra("model", modelInput.getText().toString());
		startActivityForResult(intent, REQUEST_PRODUCT);
	}

	public void clickSave(View sender) {
		String toolNum = toolNumInput.getText().toString().trim();

		if (asset == null) {
			return;
		}

		if (toolNum.equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ")");
		} else if (descriptionInput.getText().toString().trim().equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00156", "Description") + ")");
		} else if (isNew && asset.toolNumExists(toolNum)) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00118", "Error: Already exists.")
					+ "(" + CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ")");
		} else {
			asset.setToolNum(toolNum);
			asset.setDescr(descriptionInput.getText().toString());
			asset.setMake(makeInput.getText().toString());
			asset.setModel(modelInput.getText().toString());
			asset.setSerialAlt(serialInput.getText().toString());
			asset.setCommentsAlt(commentsInput.getText().toString());

			new SaveAssetTask().execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PRODUCT && resultCode == RESULT_OK && data != null && asset != null) {
			VendorProduct product = data.getParcelableExtra("vProduct");

			if (product != null) {
				// The product is the asset's category (TRTOOL)
				asset.setTool(product.getProductId());
				makeInput.setText(product.getVendorName());
				modelInput.setText(product.getModel());
				if (descriptionInput.getText().toString().trim().equalsIgnoreCase("")) {
					descriptionInput.setText(product.getDescription());
				}
				if (serialInput.getText().toString().trim().equalsIgnoreCase("")) {
					serialInput.setText(product.getSerialNumber());
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_edit_asset);
		setupToolbar();

		params = new HashMap<>();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		PDroidApp.registerActivity(this);

		arguments = this.getIntent().getExtras();
		if (arguments == null) {
			arguments = new Bundle();
		}

		isNew = arguments.getBoolean("new");
		if (!isNew && arguments.getString("id") != null) {
			assetId = arguments.getString("id");
		}

		bindViews();

		new DetailLoadTask(arguments.getString("id") != null ? arguments.getString("id") : "-1", arguments, this).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // Disable Back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		ActivitySwitcher.reset();
	}

	@Override
	public void onResume() {
		super.onResume();

		ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_ASSET);
	}

	public class SaveAssetTask extends AsyncTask<String, Void, OperationResult> {

		private ProgressDialog progressDialog;

		@Override
		public OperationResult doInBackground(String... params) {
			OperationResult result = new OperationResult(true, "");

			if (isNew) {
				String newId = asset.insertAsset();
				if (newId.equalsIgnoreCase("")) {
					result = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
				} else {
					assetId = newId;
				}
			} else if (!asset.updateAsset()) {
				result = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
			}

			return result;
		}

		@Override
		public void onPostExecute(OperationResult result) {
			progressDialog.dismiss();
			CommonHelper.lockOrientation(EditAssetActivity.this, false, progressToken);

			if (!result.isSuccess()) {
				showErrorDialog(result.getMessage());
			} else {
				clickBack(null);
			}
		}

		@Override
		public void onPreExecute() {
			progressToken = CommonHelper.lockOrientation(EditAssetActivity.this, true, 0);

			progressDialog = new ProgressDialog(EditAssetActivity.this);
			progressDialog.setMessage(CommonHelper.getSettingOrDefault("00213", "Saving, please wait..."));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
