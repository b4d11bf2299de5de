package com.bratenix.ui.asset;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.auth.OperationResult;
import app.navigation.ActivitySwitcher;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;

import java.util.HashMap;

/** Changes the tool number (barcode) of an asset (extra "id"); allowed by PALIAS All/ChangeBarcode. */
public class ChangeAssetActivity extends AppCompatActivity {

	private int progressToken;

	private ProgressDialog progressDialog;

	private HashMap<String, Object> params;

	private TextView currentLabel = null;
	private TextView currentValue = null;
	private TextView newLabel = null;
	private EditText newInput = null;

	private AssetRecord asset;

	private String assetId = "";

	private void bindViews() {
		if (currentLabel == null) {
			currentLabel = this.findViewById(R.id.textViewCACurrent);
		}
		if (currentValue == null) {
			currentValue = this.findViewById(R.id.textViewCACurrentValue);
		}
		if (newLabel == null) {
			newLabel = this.findViewById(R.id.textViewCANew);
		}
		if (newInput == null) {
			newInput = this.findViewById(R.id.editTextCANew);
		}

		String toolLabel = CommonHelper.getSettingOrDefault("00093", "ToolNumber");
		currentLabel.setText(toolLabel + ":");
		newLabel.setText(CommonHelper.getSettingOrDefault("00268", "Change Toolnumber") + ":");

		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.setTitleText(CommonHelper.getSettingOrDefault("00268", "Change Toolnumber"));
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader)).getMenu().setVisibility(View.GONE);
	}

	private void populateFields() {
		asset = new AssetRecord(assetId);

		if (asset.hasAsset()) {
			currentValue.setText(asset.getToolNum());
		} else {
			currentValue.setText("");
		}
		newInput.setText("");
	}

	private void showErrorDialog(String message, final boolean goBack) {
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(ChangeAssetActivity.this, false, progressToken);

				if (goBack)
					clickBack(null);
			}
		});

		dialog.show();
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

	public void clickBack(View sender) {
		PDroidApp.unregisterActivity(this);

		params.clear();
		params.put("id", assetId);
		progressDialog = ActivitySwitcher.showProgress();
		ActivitySwitcher.launchDefaultWithExtras(params);
	}

	public void clickSave(View sender) {
		String toolNum = newInput.getText().toString().trim();

		if (!AssetRecord.canPerform(AssetRecord.AssetAction.CHANGE_TOOLNUMBER) || !asset.hasAsset()
				|| asset.getToolNum().trim().compareToIgnoreCase("0000000") == 0) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00475", "Error: Unauthorized to change this toolnumber."), false);
		} else if (toolNum.equalsIgnoreCase("")) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00215", "Error: Cannot not be blank.")
					+ "(" + CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ")", false);
		} else if (asset.toolNumExists(toolNum)) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00118", "Error: Already exists.")
					+ "(" + CommonHelper.getSettingOrDefault("00093", "ToolNumber") + ")", false);
		} else {
			new ChangeToolNumTask().execute(toolNum);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_change_asset);
		setupToolbar();

		params = new HashMap<>();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		PDroidApp.registerActivity(this);

		Bundle arguments = this.getIntent().getExtras();
		if (arguments != null && arguments.getString("id") != null) {
			assetId = arguments.getString("id");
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

		ActivitySwitcher.init(this, NavigationHistory.Screen.CHANGE_ASSET);
	}

	public class ChangeToolNumTask extends AsyncTask<String, Void, OperationResult> {

		private ProgressDialog progressDialog;

		@Override
		public OperationResult doInBackground(String... toolNum) {
			OperationResult result = new OperationResult(true, "");

			if (!asset.updateToolNum(toolNum[0])) {
				result = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
			}

			return result;
		}

		@Override
		public void onPostExecute(OperationResult result) {
			progressDialog.dismiss();
			CommonHelper.lockOrientation(ChangeAssetActivity.this, false, progressToken);

			if (!result.isSuccess()) {
				showErrorDialog(result.getMessage(), false);
			} else {
				clickBack(null);
			}
		}

		@Override
		public void onPreExecute() {
			progressToken = CommonHelper.lockOrientation(ChangeAssetActivity.this, true, 0);

			progressDialog = new ProgressDialog(ChangeAssetActivity.this);
			progressDialog.setMessage(CommonHelper.getSettingOrDefault("00213", "Saving, please wait..."));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
