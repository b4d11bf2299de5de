package com.bratenix.ui.location;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.asset.ViewAssetsActivity;

import app.asset.CommonHelper;
import app.asset.FloorRecord;
import app.asset.LocationRecord;
import app.asset.Office;
import app.model.repair.EditLocation;
import app.navigation.ActivitySwitcher;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;

import java.util.HashMap;

/**
 * Adds or edits a location (TRLOCATI, LocationRecord) with its floors (FloorRecord) and offices (Office); the
 * location comes as "editLocObj" (EditLocation: location id, job number, new, opened from a job).
 */
public class EditLocationActivity extends AppCompatActivity {

	// The location last shown, for callers that come back without extras
	private static EditLocation lastEditLocation = null;

	private int progressToken;

	private ProgressDialog progressDialog;

	private HashMap<String, Object> params;

	private TextView nameLabel, addressLabel, cityLabel, stateLabel, postalLabel, contactLabel, telLabel;
	private TextView floorLabel, officeLabel;
	private EditText nameInput, addressInput, cityInput, stateInput, postalInput, contactInput, telInput;
	private EditText floorInput, officeInput;
	private Spinner floorSpinner, officeSpinner;

	private EditLocation editLocation;
	private LocationRecord location;

	private String[] floorIds;

	private void bindViews() {
		nameLabel = this.findViewById(R.id.textViewELName);
		addressLabel = this.findViewById(R.id.textViewELAddress);
		cityLabel = this.findViewById(R.id.textViewELCity);
		stateLabel = this.findViewById(R.id.textViewELState);
		postalLabel = this.findViewById(R.id.textViewELPostal);
		contactLabel = this.findViewById(R.id.textViewELContact);
		telLabel = this.findViewById(R.id.textViewELTel);
		floorLabel = this.findViewById(R.id.textViewELFloor);
		officeLabel = this.findViewById(R.id.textViewELOffice);

		nameInput = this.findViewById(R.id.editTextELName);
		addressInput = this.findViewById(R.id.editTextELAddress);
		cityInput = this.findViewById(R.id.editTextELCity);
		stateInput = this.findViewById(R.id.editTextELState);
		postalInput = this.findViewById(R.id.editTextELPostal);
		contactInput = this.findViewById(R.id.editTextELContact);
		telInput = this.findViewById(R.id.editTextELTel);
		floorInput = this.findViewById(R.id.editTextELFloor);
		officeInput = this.findViewById(R.id.editTextELOffice);
		floorSpinner = this.findViewById(R.id.spinnerELFloor);
		officeSpinner = this.findViewById(R.id.spinnerELOffice);

		nameLabel.setText(CommonHelper.getSettingOrDefault("00126", "Location Name") + ":");
		addressLabel.setText(CommonHelper.getSettingOrDefault("00127", "Address") + ":");
		cityLabel.setText(CommonHelper.getSettingOrDefault("00241", "City") + ":");
		stateLabel.setText(CommonHelper.getSettingOrDefault("00232", "State") + ":");
		postalLabel.setText(CommonHelper.getSettingOrDefault("00231", "Zip") + ":");
		contactLabel.setText(CommonHelper.getSettingOrDefault("00229", "Contact") + ":");
		telLabel.setText(CommonHelper.getSettingOrDefault("00189", "Telephone") + ":");
		floorLabel.setText(CommonHelper.getSettingOrDefault("00129", "Floor") + ":");
		officeLabel.setText(CommonHelper.getSettingOrDefault("00140", "Office") + ":");

		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.setTitleText(CommonHelper.getSettingOrDefault(editLocation.isNewLocation() ? "00272" : "00057",
					editLocation.isNewLocation() ? "Add Location" : "Location"));
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader)).getMenu().setVisibility(View.GONE);

		floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				loadOffices();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void populateFields() {
		location = new LocationRecord(editLocation.getLocId());

		nameInput.setText(location.getName());
		addressInput.setText(location.getAddress());
		cityInput.setText(location.getCity());
		stateInput.setText(location.getState());
		postalInput.setText(location.getPostal());
		contactInput.setText(location.getContact());
		telInput.setText(location.getTel());

		loadFloors();
	}

	private void loadFloors() {
		String[][] floors = null;
		if (location.hasLocationId()) {
			floors = new FloorRecord().listFloorsByLocation(false, location.getLocationId());
		}
		if (floors == null) {
			floors = new String[0][2];
		}

		String[] labels = new String[floors.length];
		floorIds = new String[floors.length];
		for (int i = 0; i < floors.length; i++) {
			labels[i] = floors[i][0];
			floorIds[i] = floors[i][1];
		}
		floorSpinner.setAdapter(new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, labels, floorIds));
		loadOffices();
	}

	private void loadOffices() {
		String[][] offices = null;
		String floorId = getSelectedFloorId();
		if (!floorId.equalsIgnoreCase("")) {
			offices = new Office().listByFloor(false, floorId);
		}
		if (offices == null) {
			offices = new String[0][2];
		}

		String[] labels = new String[offices.length];
		String[] ids = new String[offices.length];
		for (int i = 0; i < offices.length; i++) {
			labels[i] = offices[i][0];
			ids[i] = offices[i][1];
		}
		officeSpinner.setAdapter(new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, labels, ids));
	}

	private String getSelectedFloorId() {
		int position = floorSpinner.getSelectedItemPosition();
		return (position >= 0 && floorIds != null && position < floorIds.length) ? floorIds[position] : "";
	}

	private void showErrorDialog(String message) {
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(EditLocationActivity.this, false, progressToken);
			}
		});

		dialog.show();
	}

	/** Saves the location; a new one gets its id, which the EditLocation then carries. */
	private boolean saveLocation() {
		String name = nameInput.getText().toString().trim();

		if (name.equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00126", "Location Name") + ")");
			return false;
		}
		if (!location.hasLocationId() && LocationRecord.nameExists(name)) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00118", "Error: Already exists.")
					+ "(" + CommonHelper.getSettingOrDefault("00126", "Location Name") + ")");
			return false;
		}

		location.setName(name);
		location.setAddress(addressInput.getText().toString());
		location.setCity(cityInput.getText().toString());
		location.setState(stateInput.getText().toString());
		location.setPostal(postalInput.getText().toString());
		location.setContact(contactInput.getText().toString());
		location.setTel(telInput.getText().toString());

		boolean saved = location.hasLocationId() ? location.updateRecord() : location.insertRecord();
		if (!saved) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
			return false;
		}

		editLocation.setLocId(location.getLocationId());
		editLocation.setNewLocation(false);
		editLocation.setSaved(true);
		return true;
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
			txt.setText(CommonHelper.getSettingOrDefault("00057", "Location").toUpperCase());
		}
	}

	public void clickBack(View sender) {
		PDroidApp.unregisterActivity(this);

		params.clear();
		String jobNum = editLocation.getJobNum() == null ? "" : editLocation.getJobNum();
		if (!jobNum.trim().equalsIgnoreCase("")) {
			// Locations list of the job, or the job itself
			params.put("jobNum", jobNum);
			params.put("id", jobNum);
			params.put("new", false);
		}
		progressDialog = ActivitySwitcher.showProgress();
		ActivitySwitcher.launchDefaultWithExtras(params);
	}

	public void clickSave(View sender) {
		if (saveLocation()) {
			clickBack(null);
		}
	}

	public void clickAddFloor(View sender) {
		String floor = floorInput.getText().toString().trim();

		if (floor.equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00129", "Floor") + ")");
		} else if (location.hasLocationId() || saveLocation()) {
			FloorRecord floorRecord = new FloorRecord();
			floorRecord.setFloor(floor);
			floorRecord.setLocId(location.getLocationId());

			if (floorRecord.insert()) {
				floorInput.setText("");
				loadFloors();
			} else {
				showErrorDialog(CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
			}
		}
	}

	public void clickAddOffice(View sender) {
		String office = officeInput.getText().toString().trim();
		String floorId = getSelectedFloorId();

		if (office.equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00140", "Office") + ")");
		} else if (floorId.equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00129", "Floor") + ")");
		} else {
			Office officeRecord = new Office();
			officeRecord.setName(office);
			officeRecord.setNumber("");
			officeRecord.setDescription("");
			officeRecord.setFloor(floorId);

			if (officeRecord.create()) {
				officeInput.setText("");
				loadOffices();
			} else {
				showErrorDialog(CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
			}
		}
	}

	/** The assets at this location (ViewAssetsActivity filtered by "locationID"). */
	public void clickAssets(View sender) {
		if (location.hasLocationId() || saveLocation()) {
			PDroidApp.unregisterActivity(this);

			params.clear();
			params.put("locationID", location.getLocationId());
			// the list searches by location (its name) when it gets one
			params.put("searchTextSent", location.getName());
			progressDialog = ActivitySwitcher.showProgress();
			ActivitySwitcher.launchWithExtras(ViewAssetsActivity.class, params);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_edit_location);
		setupToolbar();

		params = new HashMap<>();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		PDroidApp.registerActivity(this);

		Bundle arguments = this.getIntent().getExtras();
		if (arguments != null && arguments.containsKey("editLocObj")) {
			lastEditLocation = (EditLocation) arguments.getSerializable("editLocObj");
		}
		if (lastEditLocation == null) {
			lastEditLocation = new EditLocation("", "", true, false);
		}
		editLocation = lastEditLocation;

		bindViews();
		populateFields();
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

		ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_LOCATION);
	}
}
