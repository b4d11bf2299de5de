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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.db.data.obj.VendorProduct;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.asset.AssetRecord;
import app.asset.AssetStatus;
import app.asset.CommonHelper;
import app.asset.JobRecord;
import app.asset.LocationRecord;
import app.asset.Office;
import app.asset.ToolRepository;
import app.asset.UserRecord;
import app.asset.WorkerRepository;
import app.auth.OperationResult;
import app.navigation.ActivitySwitcher;
import app.sync2.AssetDetail;
import app.sync2.AssetLookup;
import app.sync2.DetailLoadTask;
import app.sync2.LookupTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;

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
	private Spinner locationPicker, floorPicker, officePicker, subcatPicker, statusPicker, jobPicker, workerPicker, employeePicker;

	// The record's location, floor and office, selected once their lists are loaded
	private String locationCode, floorCode = "-1", officeCode = "";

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
		locationPicker = this.findViewById(R.id.spinnerEALocation);
		floorPicker = this.findViewById(R.id.spinnerEAFloor);
		officePicker = this.findViewById(R.id.spinnerEAOffice);
		subcatPicker = this.findViewById(R.id.spinnerEASubcat);
		statusPicker = this.findViewById(R.id.spinnerEAStatus);
		jobPicker = this.findViewById(R.id.spinnerEAJob);
		workerPicker = this.findViewById(R.id.spinnerEAWorker);
		employeePicker = this.findViewById(R.id.spinnerEAEmployee);

		toolNumLabel.setText(CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ":");
		descriptionLabel.setText(CommonHelper.getSettingOrDefault("00156", "Description") + ":");
		makeLabel.setText(CommonHelper.getSettingOrDefault("00179", "Make") + ":");
		modelLabel.setText(CommonHelper.getSettingOrDefault("00180", "Model") + ":");
		serialLabel.setText(CommonHelper.getSettingOrDefault("00181", "Serial") + ":");
		commentsLabel.setText(CommonHelper.getSettingOrDefault("00139", "Comments") + ":");
		((TextView) this.findViewById(R.id.textViewEALocation)).setText(CommonHelper.getSettingOrDefault("00057", "Location") + ":");
		((TextView) this.findViewById(R.id.textViewEAFloor)).setText(CommonHelper.getSettingOrDefault("00129", "Floor") + ":");
		((TextView) this.findViewById(R.id.textViewEAOffice)).setText(CommonHelper.getSettingOrDefault("00140", "Office") + ":");
		((TextView) this.findViewById(R.id.textViewEASubcat)).setText(CommonHelper.getSettingOrDefault("00154", "Category") + ":");
		((TextView) this.findViewById(R.id.textViewEAStatus)).setText(CommonHelper.getSettingOrDefault("00070", "Status") + ":");
		((TextView) this.findViewById(R.id.textViewEAJob)).setText(CommonHelper.getSettingOrDefault("00059", "Job") + ":");
		((TextView) this.findViewById(R.id.textViewEAWorker)).setText(CommonHelper.getSettingOrDefault("00085", "Worker") + ":");
		((TextView) this.findViewById(R.id.textViewEAEmployee)).setText(CommonHelper.getSettingOrDefault("00183", "Employee") + ":");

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

		// The floors of the chosen location
		locationPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				new LookupTask(EditAssetActivity.this, AssetLookup.LookupType.LOAD_FLOOR, pickedCode(locationPicker, "-1"),
						assetId, arguments, floorCode).execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing for now
			}
		});

		// The offices of the chosen floor
		floorPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fillPicker(officePicker, new Office().listByFloor(true, pickedCode(floorPicker, "-1")), officeCode, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing for now
			}
		});

		locationCode = arguments.getString("locationID", "-1");
		fillPicker(locationPicker, new LocationRecord().getNameIdPairs(true), locationCode, true);
		fillPicker(subcatPicker, new ToolRepository().getSubToolList(), "-1", true);
		fillPicker(statusPicker, new AssetStatus().getStatusIdsByLang(), "-1", true);
		fillPicker(jobPicker, new JobRecord().listJobs(""), "-1", true);
		fillPicker(workerPicker, new WorkerRepository().listNames(
				!PDroidApp.getSessionManager().findByScreenAndField("Worker", "LastFirst").matchesLabel("n")), "-1", true);
		fillPicker(employeePicker, new UserRecord().queryNameTable(true), "-1", true);
	}

	/** Fills a picker with the {name, code} rows, after a blank entry when asked or when there are none, and selects the code. */
	private void fillPicker(Spinner picker, String[][] rows, String code, boolean blank) {
		int first = (blank || rows == null) ? 1 : 0;
		String[] names = new String[(rows == null ? 0 : rows.length) + first];
		String[] codes = new String[names.length];
		if (first == 1) {
			names[0] = " ";
			codes[0] = "-1";
		}
		for (int i = first; i < names.length; i++) {
			names[i] = rows[i - first][0];
			codes[i] = rows[i - first][1];
		}
		picker.setAdapter(new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, names, codes));
		selectCode(picker, code);
	}

	private void selectCode(Spinner picker, String code) {
		picker.setSelection(((TallSpinnerAdapter) picker.getAdapter()).indexOfId(code));
	}

	/** The code chosen in a picker, or the current one when the blank entry is chosen. */
	private String pickedCode(Spinner picker, String current) {
		String code = picker.getAdapter() == null ? "-1" : ((TallSpinnerAdapter) picker.getAdapter()).idAtSafe(picker.getSelectedItemPosition());
		return code.equals("-1") ? current : code;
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
		if (!isNew) {
			// DetailLoadTask publishes no category for a record being edited: the record's own
			selectCode(subcatPicker, asset.getTool());
		}

		new LookupTask(this, AssetLookup.LookupType.LOAD_MAKE, asset).execute();
		new LookupTask(this, AssetLookup.LookupType.LOAD_MODEL, asset, detail.make).execute();

		// The floors of the record's location, now that its floor and office are known
		selectCode(locationPicker, locationCode);
	}

	@Override
	public void onLocation(AssetDetail.FieldValue value) {
		locationCode = value.value;
	}

	@Override
	public void onOffice(AssetDetail.FieldValue value) {
		officeCode = value.value;
	}

	@Override
	public void onSubcat(AssetDetail.FieldValue value) {
		selectCode(subcatPicker, value.value);
	}

	@Override
	public void onStatus(AssetDetail.FieldValue value) {
		selectCode(statusPicker, value.value);
	}

	@Override
	public void onFloor(AssetDetail.FieldValue value) {
		floorCode = value.value;
	}

	@Override
	public void onWorker(AssetDetail.FieldValue value) {
		selectCode(workerPicker, value.value);
	}

	@Override
	public void onJob(AssetDetail.FieldValue value) {
		selectCode(jobPicker, value.value);
	}

	@Override
	public void onEmployee(AssetDetail.FieldValue value) {
		selectCode(employeePicker, value.value);
	}

	@Override
	public void onMakesLoaded(AssetLookup.LookupResult result) {
		setSuggestions(makeInput, result.labels);
	}

	@Override
	public void onFloorsLoaded(AssetLookup.LookupResult result) {
		floorPicker.setAdapter(new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, result.labels, result.values));
		floorPicker.setSelection(result.selectedIndex);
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
			asset.setOffice(pickedCode(officePicker, asset.getOffice()));
			asset.setTool(pickedCode(subcatPicker, asset.getTool()));
			asset.setAuditAlt(pickedCode(statusPicker, asset.getAudit()));
			asset.setJob(pickedCode(jobPicker, asset.getJob()));
			asset.setWorkerId(pickedCode(workerPicker, asset.getWorkerId()));
			asset.setNameAlt(pickedCode(employeePicker, asset.getNameAlt()));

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
				fillPicker(subcatPicker, new ToolRepository().getSubToolList(), product.getProductId(), true);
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
