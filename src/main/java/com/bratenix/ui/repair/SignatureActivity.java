package com.bratenix.ui.repair;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.customviews.SignatureView2;

import app.asset.AttachmentDao;
import app.asset.CommonHelper;
import app.asset.RepairDetail;
import app.asset.RepairRecord;
import app.imagesave.ImageManager;
import app.model.repair.ComplexRepairDetail;
import app.navigation.ActivitySwitcher;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;

import java.io.File;

/**
 * Captures a signature into <dataDirectory>/signatures and attaches it (TRATTACH) to the line item (repair type "D")
 * or to the inspection (repair type "K"); for "K" it completes the inspection and returns RESULT_OK.
 */
public class SignatureActivity extends AppCompatActivity {

	private int progressToken;

	private ProgressDialog progressDialog;

	private SignatureView2 signatureView = null;
	private TextView signatureLabel = null;

	private ComplexRepairDetail complexRd;
	private String selectedValue = null;

	private boolean isInspectionSignature() {
		return complexRd.getRepairType() != null && complexRd.getRepairType().equalsIgnoreCase("K");
	}

	private String getRecordId() {
		return isInspectionSignature() ? complexRd.getRepairId() : complexRd.getRepairDetailId();
	}

	private void bindViews() {
		if (signatureView == null) {
			signatureView = this.findViewById(R.id.signatureViewSG);
		}
		if (signatureLabel == null) {
			signatureLabel = this.findViewById(R.id.textViewSGTitle);
		}

		signatureLabel.setText(CommonHelper.getSettingOrDefault("00288", "Sign & Finish"));

		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.setTitleText(CommonHelper.getSettingOrDefault("00054", "INSPECTION"));
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader)).getMenu().setVisibility(View.GONE);
	}

	private void showErrorDialog(String message) {
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(SignatureActivity.this, false, progressToken);
			}
		});

		dialog.show();
	}

	private void onSignatureSaved(String fileName) {
		new AttachmentDao().upsertAttachment("/signatures/" + fileName, getRecordId(), complexRd.getRepairType());

		if (isInspectionSignature()) {
			RepairRecord inspection = new RepairRecord(complexRd.getRepairId());
			if (selectedValue != null) {
				inspection.setExtraInfo(selectedValue);
			}

			if (inspection.commit()) {
				PDroidApp.unregisterActivity(this);
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				showErrorDialog(CommonHelper.getSettingOrDefault("00503", "Inspection could not be completed. Please reload and try again."));
			}
		} else {
			// Line items not flagged as new are marked as modified
			if (new RepairDetail(complexRd.getRepairDetailId()).getNewFlag().trim().compareToIgnoreCase("y") != 0
					&& RepairDetail.updateNewFlag(complexRd.getRepairDetailId(), "M")) {
				PDroidApp.saveSetting("WTRRM2");
			}
			clickBack(null);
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
			txt.setText(CommonHelper.getSettingOrDefault("00054", "INSPECTION").toUpperCase());
		}
	}

	public void clickBack(View sender) {
		PDroidApp.unregisterActivity(this);

		if (isInspectionSignature()) {
			setResult(RESULT_CANCELED, new Intent());
		} else {
			Intent intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);
			intent.putExtra("id", complexRd.getRepairDetailId());
			intent.putExtra("repairID", complexRd.getRepairId());
			intent.putExtra("action", complexRd.getAction());
			intent.putExtra("lastDescr", complexRd.getLastDescr());
			intent.putExtra("actionFiltered", complexRd.isActionFiltered());
			intent.putExtra("limit", complexRd.getLimit());
			startActivity(intent);
		}

		finish();
	}

	public void clickClear(View sender) {
		signatureView.clear();
	}

	public void clickSave(View sender) {
		Bitmap image = signatureView.getImage();

		if (image == null) {
			showErrorDialog(CommonHelper.getSettingOrDefault("00630", "Required signature is missing."));
			return;
		}

		File folder = new File(PDroidApp.dataDirectory, "signatures");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		final String fileName = getRecordId() + "_" + complexRd.getRepairType() + ".jpg";

		progressToken = CommonHelper.lockOrientation(this, true, 0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(CommonHelper.getSettingOrDefault("00213", "Saving, please wait..."));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		ImageManager.saveImage(image.copy(Bitmap.Config.RGB_565, false), new File(folder, fileName).getPath(), 90,
				new ImageManager.SaveCallback() {
					@Override
					public void onSaved(String saveReport) {
						progressDialog.dismiss();
						CommonHelper.lockOrientation(SignatureActivity.this, false, progressToken);
						onSignatureSaved(fileName);
					}

					@Override
					public void onFailed() {
						progressDialog.dismiss();
						CommonHelper.lockOrientation(SignatureActivity.this, false, progressToken);
						showErrorDialog(CommonHelper.getSettingOrDefault("00521", "Could not save image!"));
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_signature);
		setupToolbar();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		PDroidApp.registerActivity(this);

		Bundle arguments = this.getIntent().getExtras();
		if (arguments != null) {
			if (arguments.containsKey("complexRDObj")) {
				complexRd = (ComplexRepairDetail) arguments.getSerializable("complexRDObj");
			}
			selectedValue = arguments.getString("mID");
		}
		if (complexRd == null) {
			complexRd = new ComplexRepairDetail();
		}

		bindViews();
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

		ActivitySwitcher.init(this, NavigationHistory.Screen.SIGNATURE);
	}
}
