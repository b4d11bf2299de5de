/*
 * Lets the user create a new worker record or edit an existing one through a form of text fields.
 * onCreate binds the views and header action menu, reads the intent extras to choose new or
 * existing mode, then fills the form from a WorkerRepository. Saving runs clickSave's blank and
 * duplicate checks, then collectWorkerData copies the fields into a WorkerRepository, then
 * SaveWorkerTask calls add or save off the main thread and on success leaves through clickBack.
 * The progressToken field carries the value returned by CommonHelper.lockOrientation when locking,
 * so the matching unlock call can pass it back.
 */
package com.bratenix.ui.worker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.asset.CommonHelper;
import app.asset.Translator;
import app.asset.WorkerRepository;
import app.auth.OperationResult;
import app.navigation.ActivitySwitcher;
import app.sync2.MenuBuildTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;

import widget.popup.action.ActionMenuItem;
import widget.popup.action.ActionDialog;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class EditWorkerActivity extends AppCompatActivity {

	/**
	 * Action ids shared by the item lists and the listeners' switch statements; SPACER_MENU_ID has
	 * no case, so clicking it does nothing.
	 */
	private final static int SAVE_MENU_ID = 1;
	private final static int SPACER_MENU_ID = 50;
	private final static int LOGOUT_MENU_ID = 99;

	/**
	 * Overwritten by each new lock, whether from showErrorDialog or SaveWorkerTask, so an unlock
	 * always passes back the latest token.
	 */
	private int progressToken;

	/**
	 * Intent extras read in onCreate; the boolean keys new and fromMoveAsset decide the mode and
	 * where clickBack goes.
	 */
	public Bundle arguments;
	private HashMap<String, Object> params;

	private ActionDialog actionMenu;

	private LinearLayout menuOverlay;

	private TextView numberLabel = null;
	private TextView firstNameLabel = null;
	private TextView lastNameLabel = null;
	private TextView telephoneLabel = null;
	private TextView departmentLabel = null;
	private TextView locationLabel = null;
	private TextView descriptionLabel = null;
	private TextView managerLabel = null;

	private EditText numberInput = null;
	private EditText firstNameInput = null;
	private EditText lastNameInput = null;
	private EditText telephoneInput = null;
	private EditText departmentInput = null;
	private EditText locationInput = null;
	private EditText descriptionInput = null;
	private EditText managerInput = null;

	private WorkerRepository worker;

	private ProgressDialog progressDialog;

	/**
	 * Passed to WorkerRepository; onCreate sets it to "-1" for a new worker or to the id extra
	 * otherwise.
	 */
	private String workerId = "";
	/**
	 * Selects add over save, enables the duplicate checks in clickSave and keeps the number and
	 * name fields editable.
	 */
	private boolean isNew = true;

	private void buildActionMenu() {
		Translator translator;
		translator = new Translator();

		this.actionMenu = new ActionDialog(this, 1);
		
		// Each label falls back to an English default when the translator returns an empty string
		// for its key.
		this.actionMenu.addItem(new ActionMenuItem(SAVE_MENU_ID, translator.translate("00267").equalsIgnoreCase("") ? "Save" : translator.translate("00267"), getResources().getDrawable(R.drawable.save)));

	    this.actionMenu.addItem(new ActionMenuItem(SPACER_MENU_ID, " ", null));
		
		this.actionMenu.addItem(new ActionMenuItem(LOGOUT_MENU_ID, translator.translate("00270").equalsIgnoreCase("") ? "Logout" : translator.translate("00270"), getResources().getDrawable(R.drawable.exit), Color.RED));
		
		this.actionMenu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog dialog, int position, int actionId) {
				switch (actionId) {
					case SAVE_MENU_ID: {
						clickSave(null);
						break;
					}
					case LOGOUT_MENU_ID: {
						((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(EditWorkerActivity.this);
						break;
					}
				}
			}
		});
		
		this.actionMenu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	private void loadActionMenu() {
		// Build menu async task
		MenuBuildTask menuBuilder = new MenuBuildTask(this);
		// Allocate number of menu items
		menuBuilder.allocateItems(1);
		// Add items to the menu
		menuBuilder.addItem(SAVE_MENU_ID, R.drawable.ic_ic_save_back,
			"Save",  "00267");
		// The spacer and logout ids are registered without text or icon, unlike the save item, yet
		// the listener below still handles LOGOUT_MENU_ID.
		menuBuilder.addItemId(SPACER_MENU_ID);
		menuBuilder.addSeparatorId(LOGOUT_MENU_ID);

		// get blocks until the builder finishes, so actionMenu holds the built dialog before
		// listeners are attached; if get throws, the trace is printed and actionMenu keeps its
		// previous value.
		menuBuilder.execute();
		try {
			actionMenu = menuBuilder.get();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Each click hides the grey overlay before acting, so it does not stay over the screen
		// when a logout prompt or save follows.
		actionMenu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog dialog, int position, int actionId) {
				//end grey background
				EditWorkerActivity.setMenuOverlayVisibleOf(EditWorkerActivity.this, false);

				switch(actionId) {
					case SAVE_MENU_ID:
						clickSave(null);
						break;

					case LOGOUT_MENU_ID:
						((HeaderLayout) findViewById(R.id.rmain_menuheader))
							.showLogoutPrompt(EditWorkerActivity.this);
						break;
				}
			}
		});
	}
	/** Screen initialization */
	private void bindViews()
	{
		// Each lookup runs only while its field is still null, so a repeated bindViews reuses the
		// views already found.
		if (numberLabel == null) {
			numberLabel = this.findViewById(R.id.textViewEWNumber);
		}
		if (firstNameLabel == null) {
			firstNameLabel = this.findViewById(R.id.textViewEWFirstName);
		}
		if (lastNameLabel == null) {
			lastNameLabel = this.findViewById(R.id.textViewEWLastName);
		}
		if (telephoneLabel == null) {
			telephoneLabel = this.findViewById(R.id.textViewEWTelephone);
		}
		if (departmentLabel == null) {
			departmentLabel = this.findViewById(R.id.textViewEWDepartment);
		}
		if (locationLabel == null) {
			locationLabel = this.findViewById(R.id.textViewEWLocation);
		}
		if (descriptionLabel == null) {
			descriptionLabel = this.findViewById(R.id.textViewEWDescription);
		}
		if (managerLabel == null) {
			managerLabel = this.findViewById(R.id.textViewEWManager);
		}

		if (menuOverlay == null) {
			menuOverlay = this.findViewById(R.id.Menu_Display);
		}

		// Label texts come from settings keys with English fallbacks plus a colon, e.g. "Number"
		// becomes "Number:"; the location label gets no text here.
		numberLabel.setText(CommonHelper.getSettingOrDefault("00173", "Number") + ":");
		firstNameLabel.setText(CommonHelper.getSettingOrDefault("00174", "FirstName") + ":");
		lastNameLabel.setText(CommonHelper.getSettingOrDefault("00175", "LastName") + ":");
		telephoneLabel.setText(CommonHelper.getSettingOrDefault("00189", "Telephone") + ":");
		departmentLabel.setText(CommonHelper.getSettingOrDefault("00190", "Department") + ":");
		descriptionLabel.setText(CommonHelper.getSettingOrDefault("00182", "Description") + ":");
		managerLabel.setText(CommonHelper.getSettingOrDefault("00191", "Manager") + ":");
		
		if (numberInput == null) {
			numberInput = this.findViewById(R.id.editTextEWNumber);	
		}
		if (firstNameInput == null) {
			firstNameInput = this.findViewById(R.id.editTextEWFirstName);
		}
		if (lastNameInput == null) {
			lastNameInput = this.findViewById(R.id.editTextEWLastName);
		}
		if (telephoneInput == null) {
			telephoneInput = this.findViewById(R.id.editTextEWTelephone);
		}
		if (departmentInput == null) {
			departmentInput = this.findViewById(R.id.editTextEWDepartment);
		}
		if (locationInput == null) {
			locationInput = this.findViewById(R.id.editTextEWLocation);
		}
		if (descriptionInput == null) {
			descriptionInput = this.findViewById(R.id.editTextEWDescription);
		}
		if (managerInput == null) {
			managerInput = this.findViewById(R.id.editTextEWManager);
		}

		//Initialize the action menu when showing the activity
		loadActionMenu();

		//Show the action menu when the header menu button is clicked
		((HeaderLayout) this.findViewById(R.id.rmain_menuheader))
			.getMenu().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//Grey background
					EditWorkerActivity.setMenuOverlayVisibleOf(EditWorkerActivity.this, true);

					//Show the action menu anchored to the button
					EditWorkerActivity.getActionMenu(EditWorkerActivity.this).show(view);
				}
			});

		// Set after loadActionMenu has replaced actionMenu, so it attaches to the dialog the
		// header button actually shows.
		actionMenu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {
				//end grey background
				EditWorkerActivity.setMenuOverlayVisibleOf(EditWorkerActivity.this, false);
			}
		});

		adjustControlsLayout();
	}

	private void populateFields()
	{
		// Loads by workerId; when hasId reports false, as can happen for the new-worker id "-1",
		// every input is cleared instead.
		worker = new WorkerRepository(workerId);

		if (worker.hasId()) {
			numberInput.setText(worker.getNumber());

			firstNameInput.setText(worker.getFirst());
			lastNameInput.setText(worker.getLast());
			telephoneInput.setText(worker.getTel());
			departmentInput.setText(worker.getDept());
			locationInput.setText(worker.getLoc());

			descriptionInput.setText(worker.getDesc());
			managerInput.setText(worker.getManager());

			// Number and name stay editable only in new mode, so an existing worker's identity
			// fields are locked while the others can change.
			numberInput.setEnabled(isNew);

			firstNameInput.setEnabled(isNew);
			lastNameInput.setEnabled(isNew);
		} else {
			numberInput.setText("");

			firstNameInput.setText("");
			lastNameInput.setText("");
			telephoneInput.setText("");
			departmentInput.setText("");
			locationInput.setText("");

			descriptionInput.setText("");
			managerInput.setText("");
		}
	}

	private boolean collectWorkerData()
	{
		boolean result = true;

		try
		{
			// A new worker gets an empty repository object; an existing one is built from workerId
			// as in populateFields, so the setters below overwrite its fields.
			if (this.isNew)
				worker = new WorkerRepository();
			else
				worker = new WorkerRepository(workerId);

			worker.setNumber(numberInput.getText().toString());

			worker.setFirst(firstNameInput.getText().toString());
			worker.setLast(lastNameInput.getText().toString());
			// Joins the untrimmed first and last name with one space, e.g. "Ann" and "Lee" give
			// "Ann Lee".
			worker.setCalcName(firstNameInput.getText().toString() + " " + lastNameInput.getText().toString());
			worker.setTel(telephoneInput.getText().toString());
			worker.setDept(departmentInput.getText().toString());
			worker.setLoc(locationInput.getText().toString());

			worker.setDesc(descriptionInput.getText().toString());

			worker.setManager(managerInput.getText().toString());
			
		} catch (Exception ex) {
			// Any exception from the views or the repository makes the method return false, and
			// clickSave then starts no save task.
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	private boolean isWorkerValid()
	{
		// Performs the write itself: add for a new worker, save for an existing one, returning its
		// success flag; SaveWorkerTask calls it on a background thread.
		return this.isNew ? worker.add() : worker.save();
	}

	private void showErrorDialog(String message, final boolean goBack)
	{
		// Orientation stays locked while the dialog is open; the OK handler passes this token back
		// to unlock.
		progressToken = CommonHelper.lockOrientation(this, true, 0);

		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				CommonHelper.lockOrientation(EditWorkerActivity.this, false, progressToken);

				// With goBack true, closing the dialog also leaves the screen; clickSave passes
				// false so the user stays on the form.
				if (goBack)
					clickBack(null);
			}
		});

		dialog.show();
	}
	
	private void setMenuOverlayVisible(boolean visible) {
		if (visible) {
			// Making the overlay clickable lets it take touches meant for the form underneath
			// while the menu is open.
			this.menuOverlay.setVisibility(View.VISIBLE);
			this.menuOverlay.setClickable(true);
		} else {
			this.menuOverlay.setVisibility(View.GONE);
			this.menuOverlay.setClickable(false);
		}
	}

	/**
	 * Walks the tree depth first, clearing each background drawable's callback and emptying every
	 * ViewGroup after its children; exceptions from removeAllViews are ignored.
	 */
	private void releaseViewTree(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				releaseViewTree(((ViewGroup) v).getChildAt(i));

			try {
				((ViewGroup) v).removeAllViews();
			} catch(Exception e) { }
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
			// The title is upper-cased, e.g. "Worker" becomes "WORKER".
			txt.setText(CommonHelper.getSettingOrDefault("00085", "Worker").toUpperCase());
		}
	}

	//Taller control bar on tablets
	public void adjustControlsLayout() {
		if(CommonHelper.isTablet(this)) {
			RelativeLayout layout = this.findViewById(R.id.LayoutEWControls);
			// 60 dp is converted to pixels before it becomes the control bar height.
			layout.getLayoutParams().height = CommonHelper.dpToPx(60);
		}
	}

	public void clickBack(View sender) {
		//Un/Register activity
		PDroidApp.unregisterActivity(this);

		// Only a new worker opened from the move-asset flow finishes with RESULT_OK for the
		// caller; otherwise it switches to the default activity and keeps the progress dialog so
		// onPause can dismiss it.
		if(arguments.getBoolean("new") && arguments.getBoolean("fromMoveAsset")) {
			setResult(RESULT_OK, new Intent());
			EditWorkerActivity.this.finish();
		} else {
			ActivitySwitcher.launchDefault();
			progressDialog = ActivitySwitcher.showProgress();
		}
	}

	public void clickSave(View sender) {
		String msg;
		Translator translator;
		boolean valid = true;
		translator = new Translator();
		// msg starts as the blank-field message and the first empty field's name is appended; the
		// else-if chain reports only the first blank of number, first name and last name.
		msg = translator.translate("00215").equalsIgnoreCase("") ? "Error: Cannot not be blank." : translator.translate("00215");

		// Field stuff
		if (numberInput.getText().toString().trim().equalsIgnoreCase("")) {
			msg += "(" + (translator.translate("00173").equalsIgnoreCase("") ? "Number" : translator.translate("00173")) + ")";
			valid = false;
		} else if (firstNameInput.getText().toString().trim().equalsIgnoreCase("")) {
			msg += " (" + (translator.translate("00174").equalsIgnoreCase("") ? "FirstName" : translator.translate("00174")) + ")";
			valid = false;
		} else if (lastNameInput.getText().toString().trim().equalsIgnoreCase("")) {
			msg += " (" + (translator.translate("00175").equalsIgnoreCase("") ? "LastName" : translator.translate("00175")) + ")";
			valid = false;
		}

		// Duplicate lookups run only for new, otherwise valid input and replace msg entirely;
		// number is checked before the name pair, e.g. an existing number reports only Number.
		if (isNew && valid && WorkerRepository.existsNumber(numberInput.getText().toString().trim())) {
			msg = (translator.translate("00118").equalsIgnoreCase("") ? "Error: Already exists." : translator.translate("00118"));
			msg += "(" + (translator.translate("00173").equalsIgnoreCase("") ? "Number" : translator.translate("00173")) + ")";
			valid = false;
		} else if (isNew && valid && WorkerRepository.existsName(firstNameInput.getText().toString().trim(), lastNameInput.getText().toString().trim())) {
			msg = (translator.translate("00118").equalsIgnoreCase("") ? "Error: Already exists." : translator.translate("00118"));
			msg += "(" + (translator.translate("00174").equalsIgnoreCase("") ? "FirstName" : translator.translate("00174")) + ", ";
			msg += (translator.translate("00175").equalsIgnoreCase("") ? "LastName" : translator.translate("00175")) + ")";
			valid = false;
		}

		//Save variables
		if (valid) {
			// Only save if the data is successfully collected
			if (collectWorkerData()) {
				// The write happens in the background; if collecting fails, no task starts and the
				// form stays open.
				new SaveWorkerTask().execute();
			}
		} else {
			this.showErrorDialog(msg, false);
		}
	}

	/**
	 * These static helpers let the anonymous listeners and SaveWorkerTask reach private state and
	 * methods through an explicit activity reference.
	 */
	public static ActionDialog getActionMenu(EditWorkerActivity act) {
		return act.actionMenu;
	}

	public static void setMenuOverlayVisibleOf(EditWorkerActivity act, boolean visible) {
		act.setMenuOverlayVisible(visible);
	}

	public static boolean canSaveWorker(EditWorkerActivity act) {
		return act.isWorkerValid();
	}

	public static int getProgressToken(EditWorkerActivity act) {
		return act.progressToken;
	}

	/**
	 * Returns the stored value so one call can both store and pass on a token.
	 */
	public static int setProgressToken(EditWorkerActivity act, int v) {
		act.progressToken = v;
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the open menu when the configuration changes while the activity stays alive.
		actionMenu.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_edit_worker);
		setupToolbar();

		params = new HashMap<>();

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		//Un/Register activity
		PDroidApp.registerActivity(this);

		// Get the arguments passed of the intent
		arguments = this.getIntent().getExtras();

		// bindViews runs before the mode is read, but populateFields must wait until workerId and
		// isNew are set.
		bindViews();

		if (arguments.getBoolean("new")) {
			workerId = "-1";
			isNew = true;
		} else {
			workerId = arguments.getString("id");
			isNew = false;
		}

		populateFields();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Free resources
		releaseViewTree(this.findViewById(R.id.EWLinearLayout));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // Disable Back key
		// Consuming the back key disables it; leaving the screen goes through clickBack instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismisses the dialog returned by ActivitySwitcher.showProgress in clickBack, if one was
		// shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		ActivitySwitcher.reset();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers this screen as EDIT_WORKER on each resume, paired with ActivitySwitcher.reset
		// in onPause.
		ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_WORKER);
	}

	public class SaveWorkerTask extends AsyncTask<String, Void, OperationResult> {

		/**
		 * Separate from the activity's field of the same name; shown in onPreExecute and dismissed
		 * in onPostExecute.
		 */
		private ProgressDialog progressDialog;

		@Override
		public OperationResult doInBackground(String... params)
		{
			Translator translator;
			OperationResult result = new OperationResult(true, "");
			String msg;
			translator = new Translator();

			// Writes through canSaveWorker; a false result becomes a failure carrying a translated
			// message, otherwise the initial success result is returned.
			if (!canSaveWorker(EditWorkerActivity.this)) {
				msg = (translator.translate("00214").equalsIgnoreCase("") ? "Cannot save, please try again." : translator.translate("00214"));
				result = new OperationResult(false, msg);
			}

			return result;
		}

		@Override
		public void onPostExecute(OperationResult result)
		{
			progressDialog.dismiss();
			// Unlocks with the token stored in onPreExecute; on failure it locks again for the
			// error dialog and stores that token for the OK handler.
			CommonHelper.lockOrientation(EditWorkerActivity.this, false, getProgressToken(EditWorkerActivity.this));

			if (!result.isSuccess()) {
				setProgressToken(EditWorkerActivity.this, CommonHelper.lockOrientation(EditWorkerActivity.this, true, 0));
				MessageDialog dialog = new MessageDialog(EditWorkerActivity.this, "", result.getMessage());

				dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CommonHelper.lockOrientation(EditWorkerActivity.this, false, getProgressToken(EditWorkerActivity.this));
					}
				});

				dialog.show();
			} else {
				// A successful write leaves the screen the same way as clickBack.
				clickBack(null);
			}
		}

		@Override
		public void onPreExecute()
		{
			Translator translator;
			translator = new Translator();
			// Orientation is locked and the dialog cannot be cancelled, so the form stays
			// untouched until the write finishes.
			setProgressToken(EditWorkerActivity.this, CommonHelper.lockOrientation(EditWorkerActivity.this, true, 0));

			progressDialog = new ProgressDialog(EditWorkerActivity.this);
			progressDialog.setMessage(translator.translate("00213").equalsIgnoreCase("") ? "Saving, please wait..." : translator.translate("00213"));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
