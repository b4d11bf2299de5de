package com.bratenix.ui.repair;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.asset.RepairWorkOrders;
import app.auth.OperationResult;
import app.inspection.CreateInspectionTask;
import app.model.repair.EditLocation;
import app.navigation.ActivitySwitcher;
import app.sync2.PassCreateTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.ui.list.WorkOrderTypeAdapter;

import java.util.HashMap;

/**
 * Creates a new inspection for an asset (extras "labelCode" = asset id, "toolnum", "editLocObj") from a work order
 * template (RepairWorkOrders, CreateInspectionTask), then opens its line items; with RepairT/AutoT a passing
 * inspection can be added and closed at once (PassCreateTask).
 */
public class AddInspectionActivity extends AppCompatActivity {

	private int progressToken;

	private ProgressDialog progressDialog;

	private HashMap<String, Object> params;

	private TextView toolNumLabel = null;
	private TextView toolNumValue = null;
	private ListView templateList = null;
	private Button addButton = null;
	private Button passButton = null;

	private String assetId = "";
	private String toolNum = "";
	private EditLocation editLocation = null;

	private String[] templateIds;
	private String selectedTemplateId = "-1";

	private void bindViews() {
		if (toolNumLabel == null) {
			toolNumLabel = this.findViewById(R.id.textViewAITool);
		}
		if (toolNumValue == null) {
			toolNumValue = this.findViewById(R.id.textViewAIToolValue);
		}
		if (templateList == null) {
			templateList = this.findViewById(R.id.listViewAITemplates);
		}
		if (addButton == null) {
			addButton = this.findViewById(R.id.buttonAIAdd);
		}
		if (passButton == null) {
			passButton = this.findViewById(R.id.buttonAIPass);
		}

		toolNumLabel.setText(CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ":");
		addButton.setText(CommonHelper.getSettingOrDefault("00030", "Add"));
		passButton.setText(CommonHelper.getSettingOrDefault("00111", "Pass"));
		passButton.setVisibility(RepairWorkOrders.isAutoRepair() ? View.VISIBLE : View.GONE);

		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.setTitleText(CommonHelper.getSettingOrDefault("00152", "Inspection"));
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader)).getMenu().setVisibility(View.GONE);

		templateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedTemplateId = templateIds[position];
				templateList.setItemChecked(position, true);
			}
		});
	}

	private void populateFields() {
		AssetRecord asset = new AssetRecord(assetId);

		if (toolNum.equalsIgnoreCase("") && asset.hasAsset()) {
			toolNum = asset.getToolNum();
		}
		toolNumValue.setText(toolNum);

		templateIds = RepairWorkOrders.loadWorkOrderIds(false, asset.getTool(), "0", "");
		if (templateIds == null) {
			templateIds = new String[0];
		}
		templateList.setAdapter(new WorkOrderTypeAdapter(this, R.layout.nd_add_inspection_item, templateIds));

		if (templateIds.length == 1) {
			selectedTemplateId = templateIds[0];
			templateList.setItemChecked(0, true);
		}
	}

	private void showErrorDialog(String message) {
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(AddInspectionActivity.this, false, progressToken);
			}
		});

		dialog.show();
	}

	/** Opens the line items of the new inspection. */
	private void openInspection(String repairId) {
		PDroidApp.unregisterActivity(this);

		Intent intent = new Intent(PDroidApp.getAppContext(), ViewRepairDetailListActivity.class);
		intent.putExtra("id", repairId);
		if (editLocation != null) {
			intent.putExtra("editLocObj", editLocation);
		}
		startActivity(intent);

		finish();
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
			txt.setText(CommonHelper.getSettingOrDefault("00054", "INSPECTION").toUpperCase());
		}
	}

	public void clickBack(View sender) {
		PDroidApp.unregisterActivity(this);

		params.clear();
		params.put("id", assetId);
		progressDialog = ActivitySwitcher.showProgress();
		ActivitySwitcher.launchDefaultWithExtras(params);
	}

	public void clickAdd(View sender) {
		if (selectedTemplateId.equalsIgnoreCase("-1")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00042", "ERROR: Template not found."));
			return;
		}

		new CreateInspectionTask(this, this, selectedTemplateId, assetId) {
			@Override
			public void onPostExecute(OperationResult result) {
				super.onPostExecute(result);

				if (result.isSuccess()) {
					// The message holds the id of the new inspection
					openInspection(result.getMessage());
				}
			}
		}.execute();
	}

	public void clickPass(View sender) {
		if (selectedTemplateId.equalsIgnoreCase("-1")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00042", "ERROR: Template not found."));
			return;
		}

		PassCreateTask passTask = new PassCreateTask(assetId, this) {
			@Override
			public void onPostExecute(OperationResult result) {
				super.onPostExecute(result);

				if (result.isSuccess()) {
					clickBack(null);
				}
			}
		};
		passTask.setRemarks(selectedTemplateId);
		passTask.setToolNumber(toolNum);
		passTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_add_inspection);
		setupToolbar();

		params = new HashMap<>();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		PDroidApp.registerActivity(this);

		Bundle arguments = this.getIntent().getExtras();
		if (arguments != null) {
			if (arguments.getString("labelCode") != null) {
				assetId = arguments.getString("labelCode");
			}
			if (arguments.getString("toolnum") != null) {
				toolNum = arguments.getString("toolnum");
			}
			if (arguments.containsKey("editLocObj")) {
				editLocation = (EditLocation) arguments.getSerializable("editLocObj");
			}
		}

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

		ActivitySwitcher.init(this, NavigationHistory.Screen.ADD_REPAIR);
	}
}
