package com.bratenix.ui.repair;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.bratenix.ui.components.ImageEditView;

import app.asset.AttachmentDao;
import app.asset.CommonHelper;
import app.asset.RepairDetail;
import app.imagecache.MemoryImageCache;
import app.imagesave.ImageManager;
import app.model.repair.ComplexRepairDetail;
import app.navigation.ActivitySwitcher;
import app.ui.MessageDialog;
import app.ui.list.EditCallback;
import app.ui.list.ImageEditPresenter;
import app.ui.list.NavigationHistory;

import java.util.Date;
import java.util.HashMap;

/**
 * Annotates a picture of a line item (ImageEditView through ImageEditPresenter), stamps the date/GPS when asked
 * ("picDate", "picGPS"), saves it (ImageManager) and attaches it (TRATTACH). The picture comes as "complexRDObj"
 * (file in lastRepairDate, type in repairType) or, from the camera screens, as "path"/"recordid"/"recordType"/….
 */
public class PictureEditActivity extends AppCompatActivity implements EditCallback {

	private int progressToken;

	private ProgressDialog progressDialog;

	private HashMap<String, Object> sessionParams;

	private ImageEditView imageEditView = null;
	private ImageEditPresenter presenter;

	private ComplexRepairDetail recordHolder;
	private String imagePath = "";
	private boolean picDateEnabled = false;
	private String picGps = "";

	private void readArguments() {
		Bundle extras = this.getIntent().getExtras();

		if (extras != null && extras.containsKey("complexRDObj")) {
			recordHolder = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
		}
		if (recordHolder == null) {
			recordHolder = new ComplexRepairDetail();
		}

		if (extras != null) {
			if (extras.containsKey("path")) {
				imagePath = extras.getString("path");
				recordHolder.setLastRepairDate(imagePath);
			}
			if (extras.containsKey("recordid")) {
				recordHolder.setRepairDetailId(extras.getString("recordid"));
			}
			if (extras.containsKey("recordType")) {
				recordHolder.setRepairType(extras.getString("recordType"));
			}
			if (extras.containsKey("repairID")) {
				recordHolder.setRepairId(extras.getString("repairID"));
			}
			if (extras.containsKey("action")) {
				recordHolder.setAction(extras.getString("action"));
			}
			if (extras.containsKey("lastDescr")) {
				recordHolder.setLastDescr(extras.getString("lastDescr"));
			}
			if (extras.containsKey("actionFiltered")) {
				recordHolder.setActionFiltered(extras.getBoolean("actionFiltered"));
			}
			if (extras.containsKey("limit")) {
				recordHolder.setLimit(extras.getString("limit"));
			}
			picDateEnabled = extras.containsKey("picDate");
			if (extras.getString("picGPS") != null) {
				picGps = extras.getString("picGPS");
			}
		}

		if (imagePath.equalsIgnoreCase("")) {
			String fileName = recordHolder.getLastRepairDate();
			imagePath = fileName.contains("/") ? fileName : PDroidApp.dataDirectory + "/pics/" + fileName;
		}
		if (recordHolder.getRepairType().equalsIgnoreCase("")) {
			recordHolder.setRepairType("D");
		}
	}

	private void bindViews() {
		if (imageEditView == null) {
			imageEditView = this.findViewById(R.id.imageEditViewPE);
		}

		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.setTitleText(CommonHelper.getSettingOrDefault("00054", "INSPECTION"));
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader)).getMenu().setVisibility(View.GONE);

		presenter = new ImageEditPresenter(imageEditView, this);
		new MemoryImageCache().displayImage(imagePath, imageEditView);
	}

	/** Draws the date and GPS stamps into the lower left corner. */
	private void stamp(Bitmap bitmap) {
		String text = "";
		if (picDateEnabled) {
			text = CommonHelper.formatDate(new Date(), CommonHelper.getDateFormatPattern() + " HH:mm");
		}
		if (!picGps.trim().equalsIgnoreCase("")) {
			text = (text + " " + picGps).trim();
		}
		if (!text.equalsIgnoreCase("")) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.YELLOW);
			paint.setTextSize(Math.max(12, bitmap.getHeight() / 30));
			new Canvas(bitmap).drawText(text, 10, bitmap.getHeight() - 10, paint);
		}
	}

	private void showErrorDialog(String message) {
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(PictureEditActivity.this, false, progressToken);
			}
		});

		dialog.show();
	}

	private void onPictureSaved() {
		String recordId = recordHolder.getRepairDetailId();

		new AttachmentDao().upsertAttachment(imagePath.replace(PDroidApp.dataDirectory, ""), recordId, recordHolder.getRepairType());

		// Line items not flagged as new are marked as modified
		if (new RepairDetail(recordId).getNewFlag().trim().compareToIgnoreCase("y") != 0
				&& RepairDetail.updateNewFlag(recordId, "M")) {
			PDroidApp.saveSetting("WTRRM2");
		}

		clickBack(null);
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

	/** Back to the line item: the recommendation screen when it opened the picture, else EditLineItemActivity. */
	public void clickBack(View sender) {
		PDroidApp.unregisterActivity(this);

		NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();

		if (lastScreen != null && lastScreen == NavigationHistory.Screen.EDIT_RECOMMENDATION) {
			sessionParams.clear();
			sessionParams.put("complexRDObj", recordHolder);

			ActivitySwitcher.launchDefaultWithExtras(sessionParams);
			progressDialog = ActivitySwitcher.showProgress();
		} else {
			Intent intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);
			intent.putExtra("id", recordHolder.getRepairDetailId());
			intent.putExtra("repairID", recordHolder.getRepairId());
			intent.putExtra("action", recordHolder.getAction());
			intent.putExtra("lastDescr", recordHolder.getLastDescr());
			intent.putExtra("actionFiltered", recordHolder.isActionFiltered());
			intent.putExtra("limit", recordHolder.getLimit());
			startActivity(intent);

			finish();
		}
	}

	public void clickUndo(View sender) {
		presenter.onUndo();
	}

	public void clickSave(View sender) {
		if (!presenter.canSave() && !picDateEnabled && picGps.trim().equalsIgnoreCase("")) {
			onPictureSaved();
			return;
		}

		presenter.save();

		Bitmap picture = Bitmap.createBitmap(imageEditView.getWidth(), imageEditView.getHeight(), Bitmap.Config.ARGB_8888);
		imageEditView.draw(new Canvas(picture));
		stamp(picture);

		progressToken = CommonHelper.lockOrientation(this, true, 0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(CommonHelper.getSettingOrDefault("00213", "Saving, please wait..."));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		ImageManager.saveImage(picture, imagePath, 90, new ImageManager.SaveCallback() {
			@Override
			public void onSaved(String saveReport) {
				progressDialog.dismiss();
				CommonHelper.lockOrientation(PictureEditActivity.this, false, progressToken);
				onPictureSaved();
			}

			@Override
			public void onFailed() {
				progressDialog.dismiss();
				CommonHelper.lockOrientation(PictureEditActivity.this, false, progressToken);
				showErrorDialog(CommonHelper.getSettingOrDefault("00521", "Could not save image!"));
			}
		});
	}

	@Override
	public void onChangeSize(int from, int to) {
	}

	@Override
	public void onChangeIndex(int from) {
	}

	@Override
	public void onSelect(int i, boolean b) {
	}

	@Override
	public void onBusyChanged(boolean busy) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_picture_edit);
		setupToolbar();

		sessionParams = new HashMap<>();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		PDroidApp.registerActivity(this);

		readArguments();
		bindViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Free the image of the edit view
		if (presenter != null) {
			presenter.onRedo();
		}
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

		ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_PHOTO);
	}
}
