/*
 * Shows the request parts attached to one repair detail and lets the user select, remove or edit
 * them, or move to other screens. The detail arrives in the intent extras under "complexRDObj".
 * onCreate builds the views and menu, then loadPartList fills the list. A row click stores the
 * part id in selectedId, which clickDelete and openPart read. Navigation methods unregister the
 * activity, put the detail into the shared extras map and launch the next screen through
 * ActivitySwitcher, which onResume sets up and onPause resets. While a dialog is open, the screen
 * orientation is locked using the id kept in dialogId.
 */
package com.bratenix.ui.part;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.AddTRRM3Activity;
import com.bratenix.ui.HeaderLayout;

import app.asset.CommonHelper;
import app.asset.RequestPart;
import app.asset.Translator;
import app.auth.OperationResult;
import app.model.repair.ComplexRepairDetail;
import app.navigation.ActivitySwitcher;
import app.sync2.MenuBuildTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.ui.list.ViewTrrmPartAdapter;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Activity for the list of request parts on a repair detail; selection, menu actions and edit
 * dialogs all act on the static complexRd.
 */
public class ViewTRRM2PartActivity extends AppCompatActivity {

	/**
	 * Overlay layout shown while the popup menu is open; setMenuVisible toggles it.
	 */
	private LinearLayout menuDisplay;
	private ActionDialog menu;
	/**
	 * Action ids matched by the menu listeners in buildMenu and loadMenu; MENU_SPACER has no case
	 * and does nothing when picked.
	 */
	private static final int MENU_RECOMMENDATIONS = 1;
	private static final int MENU_REMOVE = 2;
	private static final int MENU_ADD = 3;
	private static final int MENU_SPACER = 50;
	private static final int MENU_LOGOUT = 99;


	/**
	 * Id returned by CommonHelper.lockOrientation when a dialog locks orientation; the same id
	 * must be passed back to unlock it. Each new dialog overwrites it.
	 */
	private int dialogId;
	private ProgressDialog progressDialog;
	/**
	 * One map reused for every launch; each navigation method clears it before putting
	 * "complexRDObj", so no stale extras leak to the next screen.
	 */
	private HashMap<String, Object> extras;

	private TextView qtyLabel = null;
	private TextView skuLabel = null;
	private TextView textLabel = null;
	private ListView partListView = null;
	/**
	 * Static, so it is shared by all instances; onCreate replaces it only when the intent carries
	 * "complexRDObj", otherwise the previous value stays. Its lastRepairDate field carries the
	 * selected part id between screens.
	 */
	private static ComplexRepairDetail complexRd;
	private String[] partIds;
	/**
	 * "-1" means nothing is selected; clickDelete checks for this value before deleting.
	 */
	private String selectedId = "-1";

	public Drawable removeIcon;

	/**
	 * Clears the action bar title and shows the translated "Recommendations" label, upper-cased,
	 * in the txtAppName view when the layout has one.
	 */
	public void setupToolbar() {
		Toolbar tb = (Toolbar) findViewById(R.id.atoolbar);
		setSupportActionBar(tb);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle("");
		}
		TextView txtAppName= (TextView) findViewById(R.id.txtAppName);
		if(txtAppName != null)
			txtAppName.setText(CommonHelper.getSettingOrDefault("00230", "Recommendations").toUpperCase());
	}

	/**
	 * Handles a row tap: highlights the row through the adapter and stores the id shown in the
	 * row's textRPIDI view as selectedId.
	 */
	public class ItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
			ListView partLV = getPartListView(ViewTRRM2PartActivity.this);
			ViewTrrmPartAdapter adapter = (ViewTrrmPartAdapter) partLV.getAdapter();
			adapter.setSelectedIndex(pos);
			TextView ci = (TextView) view.findViewById(R.id.textRPIDI);
			selectItem(ViewTRRM2PartActivity.this, ci.getText().toString());
		}
	}

	public static  ListView getPartListView(ViewTRRM2PartActivity masterActivity){
		return masterActivity.partListView;
	}

	/**
	 * Sets selectedId on the given activity and returns the same string unchanged.
	 */
	public static String selectItem(ViewTRRM2PartActivity masterActivity, String textContainer){
		masterActivity.selectedId = textContainer;
		return textContainer;
	}

	/**
	 * This is called to save changes in a part using an asynchronous request
	 */
	public class SaveTask extends AsyncTask<String, Void, OperationResult> {

		/**
		 * The part whose update() runs in the background; the no-argument constructor uses a fresh
		 * RequestPart().
		 */
		private RequestPart partDao;
		private ProgressDialog progressDialog;
		public int dialogId = 0;

		public SaveTask() {
			partDao = new RequestPart();
		}

		public SaveTask(RequestPart p) {
			partDao = p;
		}

		/**
		 * Runs partDao.update() off the UI thread and ignores params. Success gives an empty
		 * message; failure gives the translated "Unable to save" text.
		 */
		@Override
		public OperationResult doInBackground(String... params) {
			boolean updateOk = partDao.update();
			OperationResult ores = new OperationResult(true, "");
			if (!updateOk) {
				ores = new OperationResult(false, CommonHelper.getSettingOrDefault("00214", "Unable to save, please try again."));
			}
			return ores;
		}

		/**
		 * Runs on the UI thread after doInBackground. It dismisses the progress dialog created in
		 * onPreExecute and unlocks orientation. On failure it locks orientation again for the
		 * error dialog and unlocks it when OK is pressed.
		 */
		@Override
		public void onPostExecute(OperationResult result){
			progressDialog.dismiss();
			CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, false, dialogId);
			if (!result.isSuccess()) {
				dialogId = CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, true, 0);
				MessageDialog md = new MessageDialog(ViewTRRM2PartActivity.this, "", result.getMessage());
				md.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, false, dialogId);
					}
				});
				md.show();
			}

		}

		@Override
		public void onPreExecute() {
			// shows a progress dialog while the save runs in the background
			dialogId = CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, true, 0);
			progressDialog = new ProgressDialog(ViewTRRM2PartActivity.this);
			progressDialog.setMessage("Saving data, please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * Closes the popup menu on rotation so it is not left anchored to views from the old layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		menu.dismiss();
	}

	/**
	 * Builds the five-item popup directly. Each label comes from Translator and falls back to the
	 * English text when the translation is empty; logout is drawn in red.
	 */
	private void buildMenu(){

		Translator t = new Translator();

		menu = new ActionDialog(this,1);

		menu.addItem(new ActionMenuItem(MENU_RECOMMENDATIONS, (t.translate("00230").equalsIgnoreCase("")?"Recommendations":t.translate("00230")),
				getResources().getDrawable(R.drawable.recommendations)));

		menu.addItem(new ActionMenuItem(MENU_REMOVE, (t.translate("00122").equalsIgnoreCase("")?"Remove":t.translate("00122")),
				removeIcon));

		menu.addItem(new ActionMenuItem(MENU_ADD, (t.translate("00030").equalsIgnoreCase("")?"Add":t.translate("00030")),
				getResources().getDrawable(R.drawable.plus_blue)));

		menu.addItem(new ActionMenuItem(MENU_SPACER, " ", null));

		menu.addItem(new ActionMenuItem(MENU_LOGOUT, (t.translate("00270").equalsIgnoreCase("")?"Logout":t.translate("00270")),
				getResources().getDrawable(R.drawable.exit), 0xFFFF0000));

		menu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog actionDialog, int cnt, int item) {
				switch (item) {
					case MENU_RECOMMENDATIONS:
						clickAddTRRM3T(null);
						break;
					case MENU_REMOVE:
						clickDelete(null);
						break;
					case MENU_ADD:
						clickAdd(null);
						break;
					case MENU_LOGOUT:
						((HeaderLayout)findViewById(R.id.rmain_menuheader)).showLogoutPrompt(ViewTRRM2PartActivity.this);
						break;
				}
			}
		});

		menu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {

			}
		});

	}

	/**
	 * This loads the repair menu.
	 */
	private void loadMenu() {
		// The menu is built by MenuBuildTask. get() below blocks until the task finishes, so menu
		// is assigned before listeners are attached to it.
		MenuBuildTask mbt = new MenuBuildTask(this);

		mbt.allocateItems(3);
		mbt.addItem(MENU_RECOMMENDATIONS, R.drawable.ic_ic_add_blue, "Recommendations","00230");
		mbt.addItem(MENU_REMOVE, R.drawable.ic_ic_remove, "Remove","00122");
		mbt.addItem(MENU_ADD, R.drawable.ic_ic_add_black, "Add","00030");
		mbt.addItemId(MENU_SPACER);

		mbt.addSeparatorId(MENU_LOGOUT);
		mbt.execute();

		try {
			menu = mbt.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		//register listener
		menu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog actionDialog, int cnt, int action) {
				setMenuVisibleFor(ViewTRRM2PartActivity.this,false);
				switch (action) {
					case MENU_RECOMMENDATIONS:
						clickAddTRRM3T(null);
						break;
					case MENU_REMOVE:
						clickDelete(null);
						break;
					case MENU_ADD:
						clickAdd(null);
						break;
					case MENU_LOGOUT:
						((HeaderLayout)findViewById(R.id.rmain_menuheader)).showLogoutPrompt(ViewTRRM2PartActivity.this);
						break;
				}
			}
		});

	}

	public static void setMenuVisibleFor(ViewTRRM2PartActivity masterActivity, boolean visible){
		masterActivity.setMenuVisible(visible);
	}

	public static ActionDialog getMenu(ViewTRRM2PartActivity masterActivity){
		return masterActivity.menu ;
	}

	public static  int getDialogId(ViewTRRM2PartActivity masterActivity){
		return masterActivity.dialogId;
	}

	public static void showMessage(ViewTRRM2PartActivity masterActivity, String msg){
		masterActivity.showAlert(msg);
	}

	/**
	 * This loads the list of request parts of the current repair detail. The list can be
	 * browsed to view the requested parts and modify them.
	 */
	private void loadPartList() {
		// A null result becomes an empty array, so the adapter always gets a non-null list.
		String[] rawIds = RequestPart.findIdsByDetails(complexRd.getRepairDetailId());
		if (rawIds != null) {
			partIds = new String[rawIds.length];
			partIds = Arrays.copyOf(rawIds, rawIds.length);
		} else partIds = new String[0];

		ViewTrrmPartAdapter vtpa = new ViewTrrmPartAdapter(ViewTRRM2PartActivity.this, PDroidApp.getAppContext(),
				R.layout.nd_view_trrm2_part_item, partIds);
		partListView.setAdapter(vtpa);

		// Restores the highlight after returning from a part screen: openPart stored the selected
		// id in lastRepairDate. The loop finds that id by trimmed, case-insensitive match; for
		// example, ids {"12","15","20"} with "15" give sel = 1. With no match, nothing is
		// highlighted and selectedId is unchanged.
		if (complexRd.getLastRepairDate().trim().compareToIgnoreCase("") != 0
				|| complexRd.getLastRepairDate().trim().compareToIgnoreCase("-1") != 0
				){
			// we have a selected item in case we return from editing a part
			Log.e("IN!",complexRd.getLastRepairDate());
			int sel = -1;
			for (int i = 0; i < partIds.length; i++) {
				if (partIds[i].trim().compareToIgnoreCase(complexRd.getLastRepairDate().trim()) == 0) {
					Log.e("FOUND!", Integer.toString(i));
					sel = i;
					break;
				}
			}
			if (sel >= 0) {
				vtpa.setSelectedIndex(sel);
				selectedId = complexRd.getLastRepairDate();
			}
		}
	}

	/**
	 * Clickability follows visibility, so the overlay only catches taps while the menu is open.
	 */
	private void setMenuVisible(boolean state){
		if(state){
			menuDisplay.setVisibility(View.VISIBLE);
			menuDisplay.setClickable(true);
		}else{
			menuDisplay.setVisibility(View.GONE);
			menuDisplay.setClickable(false);
		}
	}

	/**
	 * Each view is looked up and labelled only while its field is null, so repeated calls do not
	 * redo that work. loadMenu must run before menu.setDismissListener below, because it assigns
	 * menu.
	 */
	private void initViews() {
		if (skuLabel == null) {
			skuLabel = (TextView)findViewById(R.id.textRecPartSku);
			skuLabel.setText(CommonHelper.getSettingOrDefault("00212", "Part"));
		}
		if (qtyLabel == null) {
			qtyLabel = (TextView)findViewById(R.id.textRecPartQty);
			qtyLabel.setText(CommonHelper.getSettingOrDefault("00253", "Qty"));
		}
		if (textLabel == null) {
			textLabel = (TextView)findViewById(R.id.textRecPartText);
			textLabel.setText(CommonHelper.getSettingOrDefault("00254", "Text"));
		}
		if (partListView == null) {
			partListView = (ListView) findViewById(R.id.trrm2PartList);
			partListView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
		}

		if(menuDisplay == null) {
			menuDisplay = (LinearLayout) findViewById(R.id.Menu_Display);
		}
		loadMenu();

		//register click to menu button
		((HeaderLayout)findViewById(R.id.rmain_menuheader)).getMenu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMenuVisibleFor(ViewTRRM2PartActivity.this,true);
				getMenu(ViewTRRM2PartActivity.this).show(view);
			}
		});
		menu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {
				setMenuVisibleFor(ViewTRRM2PartActivity.this,false);
			}
		});
		adjustFooter();
	}


	/**
	 * This opens a dialog displayed with a single message.
	 *
	 * @param msg message
	 */
	private void showAlert(String msg) {
		// Locks orientation while the message is shown and keeps the id so the OK button can
		// unlock with it.
		dialogId = CommonHelper.lockOrientation(ViewTRRM2PartActivity.this,true, 0);
		MessageDialog md = new MessageDialog(ViewTRRM2PartActivity.this, "", msg);

		md.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, false, dialogId);
			}
		});
		md.show();
	}

	/**
	 * This saves the data of a RequestPart DAO.
	 * @param partId ID of the processed request part DAO
	 * @param qty provided quantity
	 * @param text text for the resquested part
	 * @return true if data saved successfully
	 */
	public boolean savePart(String partId, String qty, String text) {
		// Loads the part by id and overwrites qty and text. A part whose status is "y" (any case)
		// keeps that status; any other status becomes "M", e.g. "N" becomes "M". Returns
		// update()'s result synchronously on the calling thread.
		RequestPart part = new RequestPart(partId);
		part.setQty(qty);
		part.setText(text);
		if (part.getNewStatus().trim().compareToIgnoreCase("y") != 0)
			part.setNewStatus("M");
		return part.update();
	}

	/**
	 * This sets the footer height to 60 dp on tablets.
	 */
	public void adjustFooter() {
		// On tablets only, the footer height is set to 60 dp converted to pixels; phones keep the
		// layout height.
		boolean isTablet = CommonHelper.isTablet(this);
		if (isTablet) {
			LinearLayout lin = (LinearLayout)findViewById(R.id.footer);
			lin.getLayoutParams().height = CommonHelper.dpToPx(60);
		}
	}

	/**
	 * This shows a dialog allowing to edit the values in a RequestPart DAO.
	 * @param partId ID of the request part to be edited
	 */
	public void showQtyTextDialog(String partId) {
		// The dialog is pre-filled from the stored part, and the cursor is put at the end of the
		// quantity text.
		final RequestPart part = new RequestPart(partId);
		LayoutInflater factory = LayoutInflater.from(this);
		View edITTRLView = factory.inflate(R.layout.nd_trrm2_part_qty_text, null);

		final AlertDialog dialog;

		dialogId = CommonHelper.lockOrientation(ViewTRRM2PartActivity.this,true, 0);
		MessageDialog md = new MessageDialog(ViewTRRM2PartActivity.this, edITTRLView, R.style.PickerDialog);
		final EditText qty = (EditText) edITTRLView.findViewById(R.id.editTextRPEditQty);
		final EditText texttr = (EditText) edITTRLView.findViewById(R.id.editTextRPEditText);

		TextView qtyL = (TextView) edITTRLView.findViewById(R.id.textRPEditQty);
		TextView textL = (TextView) edITTRLView.findViewById(R.id.textRPEditText);
		TextView partR = (TextView) edITTRLView.findViewById(R.id.textRPEditRecID);

		TextView lbl = (TextView) edITTRLView.findViewById(R.id.EditSKUTitle);
		lbl.setText(CommonHelper.getSettingOrDefault("00144", "Edit").toUpperCase());

		qty.setText(part.getQty());
		qty.setSelection(qty.getText().length());
		texttr.setText(part.getText());
		qtyL.setText(CommonHelper.getSettingOrDefault("00253", "Qty"));
		textL.setText(CommonHelper.getSettingOrDefault("00254", "Text"));
		partR.setText(CommonHelper.getSettingOrDefault("00212", "Part"));


		final Button b1 = (Button) edITTRLView.findViewById(R.id.SKUChangeOK);
		b1.setText(CommonHelper.getSettingOrDefault("00112", "OK"));
		final Button b2 = (Button) edITTRLView.findViewById(R.id.SKUChangeCancel);
		b2.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));

		dialog = md.getDialog();
		dialog.show();

		// OK saves with savePart on the UI thread and shows an error if it fails. It then hides
		// the keyboard, unlocks orientation with the current dialogId and closes the dialog
		// whether the save succeeded or not.
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String qstr = qty.getText().toString().trim();
				String txt = texttr.getText().toString().trim();
				boolean ok =  savePart(partId, qstr, txt);
				if (!ok)
					showMessage( ViewTRRM2PartActivity.this, CommonHelper.getSettingOrDefault("00214", "Cannot save, please try again."));
				qty.clearFocus();
				texttr.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(texttr.getWindowToken(), 0);
				CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, false, getDialogId(ViewTRRM2PartActivity.this));
				dialog.cancel();
			}
		});
		// Cancel discards the edits and does the same cleanup as OK without saving.
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				qty.clearFocus();
				texttr.clearFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(texttr.getWindowToken(), 0);
				CommonHelper.lockOrientation(ViewTRRM2PartActivity.this, false, getDialogId(ViewTRRM2PartActivity.this));
				dialog.cancel();
			}
		});
	}

	public void setSelectedId(String id) {
		selectedId = id;
	}

	/**
	 * This opens the array of parts in the add mode to accept input parts.
	 * @param v button being clicked
	 */
	public void clickAdd(View v) {
		// Blanks status, code, cause, notes and lastRepairDate on the shared detail before
		// FindPartActivity receives it. With lastRepairDate empty, no earlier selection is
		// restored here on return.
		PDroidApp.unregisterActivity(this);
		complexRd.setRepairStatus("");
		complexRd.setRepairCode("");
		complexRd.setRepairCause("");
		complexRd.setRepairNotes("");
		complexRd.setLastRepairDate("");

		extras.clear();
		extras.put("complexRDObj", complexRd);

		progressDialog = ActivitySwitcher.showProgress();
		ActivitySwitcher.launchWithExtras(FindPartActivity.class, extras);
	}

	/**
	 * This opens the screen to add a recommendation of type "T" for the same repair detail.
	 *
	 * @param v Button being clicked
	 */
	public void clickAddTRRM3T(View v) {

		// Builds a separate detail with the same ids, description, limit, action and filter flag,
		// typed "T"; complexRd itself is left unchanged.
		ComplexRepairDetail rd = new ComplexRepairDetail(complexRd.getRepairId(), complexRd.getRepairDetailId(),
				complexRd.getLastDescr(), complexRd.getLimit(), complexRd.getAction(), complexRd.isActionFiltered(),
				false);
		rd.setRepairType("T");

		PDroidApp.unregisterActivity(this);
		//add repair detail
		extras.clear();
		extras.put("complexRDObj", rd);
		ActivitySwitcher.launchWithExtras(AddTRRM3Activity.class, extras);
		progressDialog = ActivitySwitcher.showProgress();
	}

	/**
	 * This returns to the default screen with the current repair detail.
	 * @param v button being clicked
	 */
	public void clickBack(View v) {
		PDroidApp.unregisterActivity(this);
		// Clearing lastRepairDate stops a later visit from restoring the current highlight.
		complexRd.setLastRepairDate("");
		extras.clear();
		extras.put("complexRDObj", complexRd);
		ActivitySwitcher.launchDefaultWithExtras(extras);
		progressDialog = ActivitySwitcher.showProgress();
	}

	/**
	 * This launches the deletion of a RequestPart DAO when the button is pressed.
	 *
	 * @param v Button being clicked
	 */
	public void clickDelete(View v) {
		// Without a selection only an alert is shown. Otherwise the part is marked deleted and the
		// list is rebuilt from RequestPart.findIdsByDetails.
		if (selectedId.trim().compareToIgnoreCase("-1") == 0) {
			showAlert("Please select an item to remove.");
		}
		else {
			RequestPart.markDeleted(selectedId);

			complexRd.setLastRepairDate("");
			loadPartList();
		}
	}

	/**
	 * This opens the view of the part in the clicked row.
	 * @param v Button being clicked
	 */
	public void clickViewPart(View v) {
		// Finds the row layout that holds the tapped button and reads the part id from its
		// textRPPARTIDI view.
		LinearLayout ll = (LinearLayout) v.getParent();
		ll = (LinearLayout)ll.getChildAt(0).getParent();
		TextView cellid = (TextView) ll.findViewById(R.id.textRPPARTIDI);
		openPart((String) cellid.getText());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the hardware back key, so it does nothing; leaving the screen goes through
		// clickBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This opens the parts array starting with a specific ID.
	 *
	 * @param selectedId the ID of the selected part
	 */
	private void openPart(String selectedId) {
		// The parameter shadows the field. The list selection (this.selectedId) goes into
		// lastRepairDate so loadPartList can restore the highlight, and the opened part's id
		// travels in repairNote.
		complexRd.setLastRepairDate(this.selectedId);
		complexRd.setRepairNote(selectedId);
		PDroidApp.unregisterActivity(this);

		//add repair detail
		extras.clear();
		extras.put("complexRDObj", complexRd);
		ActivitySwitcher.launchWithExtras(ViewPartActivity.class, extras);
		progressDialog = ActivitySwitcher.showProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the progress dialog that the navigation methods show while the next screen
		// starts.
		if (progressDialog != null)
			progressDialog.dismiss();
		ActivitySwitcher.reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this activity with ActivitySwitcher under the VIEW_TRRM2_PART screen; onPause
		// resets it.
		ActivitySwitcher.init(this, NavigationHistory.Screen.VIEW_TRRM2_PART);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PDroidApp.unregisterActivity(this);

		View parent = findViewById(R.id.RPLinearLayout);
		unbindViews(parent);
	}

	/**
	 * Depth-first: detaches each background drawable's callback so drawables stop referencing
	 * views, then empties each group. Exceptions from removeAllViews are swallowed because
	 * AdapterView subclasses such as ListView throw UnsupportedOperationException there.
	 */
	private void unbindViews(View v) {
		if (v.getBackground() != null)
			v.getBackground().setCallback(null);
		if (v instanceof ViewGroup) {
			for(int i=0; i < ((ViewGroup)v).getChildCount(); i++) {
				unbindViews(((ViewGroup)v).getChildAt(i));
			}
			try {
				((ViewGroup)v).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before setupToolbar and initViews, because both look up views in
		// it.
		setContentView(R.layout.nd_view_trrm2_part);
		setupToolbar();

		extras = new HashMap<String, Object>();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		PDroidApp.registerActivity(this);

		// This local Bundle shadows the extras map field, which is created just above for later
		// navigation.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("complexRDObj")) {
				complexRd = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
			}
		}
		initViews();
		// partListView is found in initViews, so the listener is attached only after it.
		// loadPartList runs last because it needs complexRd.
		partListView.setOnItemClickListener(new ItemClickListener());
		partListView.setItemsCanFocus(true);

		loadPartList();
	}


}
