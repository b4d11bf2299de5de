/*
 * Lets a user pick an asset by tool number and reassign its office, employee, job, status and
 * worker (or comments), then save it and optionally go on to the inspection workflow. The tool
 * number can be typed, scanned as a barcode, or read from an NFC tag when RFID is on. Every
 * dropdown is filled from records into parallel name and code arrays, and saveAsset reads the
 * selected code back out by position. Location and floor selections cascade: choosing one reloads
 * the list below it. Saving runs in an AsyncTask whose result either offers inspection (when
 * Inspect started the save) or moves the tool number into the Previous field.
 */
package com.bratenix.ui.asset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.repair.AddInspectionActivity;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;
import com.bratenix.ui.worker.WorkerActivity;

import app.auth.OperationResult;
import app.asset.PAliasList;
import app.asset.AssetRecord;
import app.asset.AssetStatus;
import app.asset.CommonHelper;
import app.asset.FloorRecord;
import app.asset.JobRecord;
import app.asset.LocationRecord;
import app.asset.Office;
import app.asset.RepairRecord;
import app.asset.Placement;
import app.asset.Translator;
import app.asset.UserRecord;
import app.asset.WorkerRepository;
import app.db.option.ActionCallback;
import app.db.option.StateForwarder;
import app.db.option.StateHandler;
import app.db.option.StateListener;
import app.sync2.MenuBuildTask;
import app.model.BarcodeResult;
import app.core.scan.barcode.BarcodeScanner;
import app.ui.MessageDialog;
import app.asset.column.DismissCallback;
import app.asset.column.InspectionController;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import app.navigation.ActivitySwitcher;
import app.navigation.HexCodec;
import app.navigation.InputLengthLimiter;
import app.navigation.StringUtils;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Acts as the StateHandler for its own loading screen through show() and hide(), and listens for
 * header button actions so it can stop NFC dispatch.
 */
public class MoveAssetActivity extends AppCompatActivity implements StateHandler, HeaderLayout.OnHeaderButtonListener {


	/**
	 * Request codes that onActivityResult compares against to route a returned result.
	 */
	public static int nfcRequestCode             = 0xBAADF00D;
	public static int barcodeRequestCode         = 0xD00DF00D;
	/**
	 * Identifies the WorkerActivity result started by clickSearch.
	 */
	public static int workerRequestCode          = 1;

	// Views
    private TextView  toolNumberLabel            = null;
    private TextView  previousToolNumberLabel    = null;
    private TextView  locationLabel              = null;
    private TextView  floorLabel                 = null;
    private TextView  officeLabel                = null;
    private TextView  employeeLabel              = null;
    private TextView  jobLabel                   = null;
    private TextView  workerLabel                = null;
    private TextView  statusLabel                = null;
    private EditText  toolNumberInput            = null;
    private EditText  previousToolNumberInput    = null;
    private EditText  commentsInput              = null;
    private Spinner   locationSpinner            = null;
    private Spinner   floorSpinner               = null;
    private Spinner   officeSpinner              = null;
    private Spinner   employeeSpinner            = null;
    private Spinner   statusSpinner              = null;
    private Spinner   jobSpinner                 = null;
    private Spinner   workerSpinner              = null;
    private ImageView scanJobButton              = null;
    private ImageView scanEmployeeButton         = null;
    private ImageView scanWorkerButton           = null;
    private ImageView inspectButton              = null;
    private ImageView saveButton                 = null;
    /**
     * Set true when the user cancels the inspection action dialog opened from
     * checkInspectionAccess. While true, openInspectionIfAllowed skips launching and runs its
     * callback instead. showOpenInspectionChoice sets it back to false.
     */
    private boolean   inspectionPending          = false;
    private EditText  workerInput                = null;
    private ImageView searchButton               = null;                          // Search button for opening a worker search dlg
    /**
     * Worker chosen by scan or search when workers are entered as text rather than picked from the
     * spinner. saveAsset applies it in that mode, and clearFields sets it back to null.
     */
    private String    workerId                   = null;
	/**
	 * View id of the button that started the last save. SaveTask.onPostExecute compares it with
	 * the Inspect button id.
	 */
	private int       saveButtonId               = 0;
	private ProgressDialog progressDialog;
	private LinearLayout contentLayout;
	private LinearLayout workerLayout;
	private LinearLayout menuDisplayLayout;
	private ProgressBar  progressBar;
	/**
	 * Token from the last CommonHelper.lockOrientation(..., true, 0) call. Each dialog's button
	 * passes it back to unlock, and it is shared, so a click releases whichever lock was stored
	 * most recently.
	 */
	private int          loadingId;

    // Database
    private AssetRecord asset;

    // Settings
    public  PAliasList  settings = null;
    /**
     * Scratch holder for the most recent setting lookup; nearly every visibility check overwrites
     * it.
     */
    public  Placement      currentSetting = null;

    // Lists of values
    private String[] locationNames;
    private String[] locationCodes;
    private String[] floorNames;
    private String[] floorCodes;
    private String[] officeNames;
    private String[] officeCodes;
    private String[] workerNames;
    private String[] workerCodes;
    private String[] spareLabels;
    private String[] employeeNames;
    private String[] employeeCodes;
    private String[] spareValues;
    private String[] jobNames;
    private String[] jobCodes;
    private String[] statusNames;
    private String[] statusCodes;
    /**
     * Chooses which field a barcode result fills in onActivityResult; each clickScan* method sets
     * it before starting the scanner.
     */
    private int      scanTarget = TARGET_ASSET;

	/**
	 * Receives show/hide calls for the progress screen. startDataLoader replaces it, and initViews
	 * may replace it again.
	 */
	private StateListener dataLoader;
	/**
	 * True means worker names are listed last name first; loadSettings sets it.
	 */
	private boolean lastFirstOrder = true;


	/**
	 * Foreground NFC dispatch objects, built in onCreate only when RFID is on and used in onResume
	 * and onPause.
	 */
	private NfcAdapter    nfcAdapter;
	private PendingIntent nfcPendingIntent;
	private IntentFilter[] nfcIntentFilters;
	private String[][]     nfcTechLists;

	/**
	 * Popup menu opened from the header menu button; loadActionMenu builds it.
	 */
	private ActionDialog actionMenu;

    /*
     * Selects the spinner entry matching the code; entries are offset by the blank first item
     */
    private boolean selectSpinnerMatch(Spinner spinner, String[] candidates, String targetCode) {
        // Linear, case-insensitive search. The spinner position is i + 1 because position 0 holds
        // the blank entry, so a match at candidates[2] selects position 3. The loop stops at the
        // first match or after the last element, and a null array returns false without searching.
        boolean found     = false;
        boolean searching = true;
        int     i         = 0;
        while (searching && candidates != null) {
            if (candidates[i].equalsIgnoreCase(targetCode)) {
                spinner.setSelection(i + 1, true);
                searching = false;
                found     = true;
            }
            else if (i == candidates.length - 1) {
                searching = false;
            }

            i++;
        }

        return found;
    }


    /*
     * Selects the worker in the spinner by scanned worker number
     */
    private boolean selectWorkerByCode(String code) {
        // Turns the scanned worker number into a worker id first. workerCodes already includes the
        // blank "-1" at index 0, so the loop index is used as the spinner position directly, with
        // no offset.
        String id = WorkerRepository.findIdByNumber(code);
        boolean found = false;
        if(id != null) {
        	for(int i = 0; i < workerCodes.length; i++) {
        		if(workerCodes[i].equalsIgnoreCase(id)) {
        			workerSpinner.setSelection(i, true);
        			found = true;
        			break;
		        }
	        }
        }

        return found;
    }


    private void updateWorkerDisplay() {
	    // Writes the chosen worker into the text field as last,first or first,last (comma, no
	    // space), following the order loadSettings read from the LastFirst setting.
	    WorkerRepository worker = new WorkerRepository(workerId);
	    if (lastFirstOrder) {
		    workerInput.setText(String.format("%1$s,%2$s", worker.getLast(), worker.getFirst()));
	    }
	    else {
		    workerInput.setText(String.format("%1$s,%2$s", worker.getFirst(), worker.getLast()));
	    }
    }


	/**
	 * Open inspection workflow if permissions allow; otherwise run callback.
	 */
	private void openInspectionIfAllowed(String assetId, String toolNumber,
	                                      final DismissCallback callback) {
		// Runs the callback right away when the user cannot inspect or an inspection prompt was
		// cancelled earlier, so the caller's follow-up step happens on both paths. Otherwise the
		// controller calls it when the inspection UI is dismissed.
		InspectionController controller = new InspectionController(this, assetId);
		if (controller.canInspect() && !inspectionPending) {
			controller.setDismissCallback(callback);
			controller.launchInspection(
				InspectionController.DialogAction.INSPECT,
				InspectionController.InspectionMode.ADD,
				assetId, toolNumber,
				NavigationHistory.Screen.MOVE_ASSET);
		}
		else {
			callback.onDismiss();
		}
	}


	/**
	 * Navigate to the repair view for the asset's existing inspection.
	 */
	private void openExistingRepair(String toolNumber) {
		// Does not clear intentExtras, so existingToolNumber is added to whatever keys earlier
		// launches left in the map. The progress dialog is kept so onPause can dismiss it.
		PDroidApp.unregisterActivity(this);
		intentExtras.put("existingToolNumber", toolNumber);
		ActivitySwitcher.launchWithExtras(ViewRepairActivity.class, intentExtras);
		progressDialog = ActivitySwitcher.showProgress();
	}


	/**
	 * Prompt user to view existing inspection or add a new one.
	 */
	private void showOpenInspectionChoice(final AssetRecord asset,
	                                       final RepairRecord repair,
	                                       final int openCount) {
		// Builds a two-way choice: Add New opens a blank inspection, and the other button opens
		// the repair detail when exactly one repair is open or the repair list by tool number when
		// several are.
		inspectionPending = false;
		loadingId = CommonHelper.lockOrientation(this, true, 0);

		// Each dialog string is fetched by code with an English fallback when no translated
		// setting exists.
		String message = CommonHelper.getSettingOrDefault("00377",
			"An open inspection exists for this Asset. \n\n" +
			"Add a NEW inspection or VIEW the existing inspection?");
		final MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(
			CommonHelper.getSettingOrDefault("00378", "Add New"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAddInspectionScreen(asset.getAssetId(), asset.getToolNum());
					dialog.dismiss();
				}
			});
		dialog.setPositiveButton(
			CommonHelper.getSettingOrDefault("00379", "Open existing inspection"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (openCount == 1) {
						openRepairDetail(repair.getId());
					}
					else {
						openExistingRepair(asset.getToolNum());
					}
				}
			});

		// An empty InspectAsk label or "y" (any case) routes through checkInspectionAccess, which
		// may show an action dialog before this choice. Any other value skips both dialogs and
		// navigates at once, using the same one-versus-many rule as the button.
		Placement inspectAskSetting = PDroidApp.getSessionManager().findByScreenAndField("All", "InspectAsk");
		if (inspectAskSetting.getLabel().equals("") || inspectAskSetting.getLabel().compareToIgnoreCase("y") == 0) {
			checkInspectionAccess(dialog, asset.getAssetId());
		}
		else {
			if (openCount == 1) {
				openRepairDetail(repair.getId());
			}
			else {
				openExistingRepair(asset.getToolNum());
			}
		}
	}


	/**
	 * Ask the user to confirm saving an overdue asset.
	 */
	private void confirmOverdueSave(String message, final int buttonId) {
		// The neutral button (labelled OK) goes ahead with the save and the positive button
		// (labelled CANCEL) only closes the dialog. Both release the orientation lock before
		// anything else happens.
		loadingId = CommonHelper.lockOrientation(this, true, 0);
		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(
			CommonHelper.getSettingOrDefault("00112", "OK"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
					// buttonId is passed on so SaveTask can tell later whether Inspect started
					// this save.
					saveAsset(buttonId);
				}
			});

		dialog.setPositiveButton(
			CommonHelper.getSettingOrDefault("00016", "CANCEL"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
				}
			});

		dialog.show();
	}


	/**
	 * Show a simple OK message dialog.
	 */
	private void showMessage(String message) {
		// Locks orientation while the message is shown and unlocks it on OK.
		loadingId = CommonHelper.lockOrientation(this, true, 0);
		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(
			CommonHelper.getSettingOrDefault("00112", "OK"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
				}
			});

		dialog.show();
	}


	/**
	 * Prompt user to create a new inspection record for an asset.
	 */
	private void confirmCreateInspection(final String assetId, final String toolNumber, String message) {
		// OK opens the add-inspection screen for this asset, and CANCEL just closes the dialog.
		// Both release the orientation lock.
		loadingId = CommonHelper.lockOrientation(this, true, 0);
		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(
			CommonHelper.getSettingOrDefault("00112", "OK"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAddInspectionScreen(assetId, toolNumber);
					dialog.dismiss();
					CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
				}
			});

		dialog.setPositiveButton(
			CommonHelper.getSettingOrDefault("00016", "CANCEL"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
				}
			});

		dialog.show();
	}


	/**
	 * Show an error dialog.
	 */
	private void showErrorMessage(String message, final boolean reset) {
		// reset decides whether OK also leaves for the landing screen. The tool number field is
		// cleared in both cases, so the next entry or scan starts from an empty field.
		loadingId = CommonHelper.lockOrientation(this, true, 0);
		MessageDialog dialog = new MessageDialog(this, "", message);

		dialog.setNeutralButton(
			CommonHelper.getSettingOrDefault("00112", "OK"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
					if (reset) {
						clickBack(null);
					}
					toolNumberInput.setText("");
				}
			});

		dialog.show();
	}


	/**
	 * Toggle the menu overlay visibility.
	 */
	private void setMenuButtonsVisible(boolean visible) {
		// The overlay is clickable only while it is visible, so when it is hidden it does not
		// block touches on the form beneath.
		if (visible) {
			menuDisplayLayout.setVisibility(View.VISIBLE);
			menuDisplayLayout.setClickable(true);
		}
		else {
			menuDisplayLayout.setVisibility(View.GONE);
			menuDisplayLayout.setClickable(false);
		}
	}


	/**
	 * Open the add inspection screen for an asset.
	 */
	private void openAddInspectionScreen(String assetId, String toolNumber) {
		// Clears the shared extras map first, so only labelCode and toolnum reach
		// AddInspectionActivity.
		PDroidApp.unregisterActivity(this);
		intentExtras.clear();
		intentExtras.put("labelCode", assetId);
		intentExtras.put("toolnum", toolNumber);
		ActivitySwitcher.launchWithExtras(AddInspectionActivity.class, intentExtras);
		progressDialog = ActivitySwitcher.showProgress();
	}


	/**
	 * Set column position and horizontal fill gravity in a GridLayout child.
	 */
	private void setGridPosition(View view, int column, int width) {
		// The cast requires view to be a direct child of a GridLayout. A span of 0 is used for
		// hidden scan buttons so that their row's input can take their column.
		GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
		params.columnSpec = GridLayout.spec(column, width);
		params.setGravity(Gravity.FILL_HORIZONTAL);
		view.setLayoutParams(params);
	}


	/**
	 * Check if user can open inspection dialog, show it or fallback.
	 */
	private void checkInspectionAccess(final MessageDialog dialog, String assetId) {
		// If the user cancels the controller's action dialog, the open-inspection choice is shown
		// instead and inspectionPending is set, so openInspectionIfAllowed will not relaunch an
		// inspection for that prompt.
		InspectionController controller = new InspectionController(this, assetId, new ActionCallback() {
			@Override
			public void onCancel() {
				dialog.show();
				MoveAssetActivity.this.inspectionPending = true;
			}
		});
		if (controller.canInspect()) {
			controller.showActionDialog(InspectionController.DialogAction.INSPECT);
		}
		else {
			// Without inspect permission the choice dialog appears straight away.
			dialog.show();
		}
	}


	/**
	 * Apply worker code, returns true if found.
	 */
	private boolean applyWorkerCode(String wId) {
		// The local variable shadows the field. The field is changed only when the scanned number
		// resolves to an id, so a failed scan keeps the previously chosen worker.
		String workerId = WorkerRepository.findIdByNumber(wId);
		boolean found = false;
		if(workerId != null) {
			this.workerId = workerId;
			found  = true;
		}

		return found;
	}


	/**
	 * After a successful save, offer the inspection workflow for the asset.
	 */
	private void promptInspectionAfterSave() {
		// Runs only when the saved record holds an asset. The inspection is offered first, and its
		// dismissal (or being skipped) leads to handleAssetLookup, which deals with any open
		// repairs.
		if (asset.hasAsset()) {
			openInspectionIfAllowed(asset.getAssetId(), asset.getToolNum(),
				new DismissCallback() {
					@Override
					public void onDismiss() {
						handleAssetLookup(asset);
					}
				});
		}
	}


	/*
	 * Show/hide scan buttons
	 */
	private void updateScanButtons() {
        // Employee
        currentSetting = settings.findByScreenAndField("Move", "CanScanEmp");
        // When a scan button is shown, its input spans columns 1 and 2 and the button sits in
        // column 3. When it is hidden, the input spans three columns and the button gets a span of
        // 0.
        if(currentSetting.getLabel().compareToIgnoreCase("y") == 0) {
            scanEmployeeButton.setVisibility(View.VISIBLE);
            setGridPosition(employeeSpinner, 1, 2);
			setGridPosition(scanEmployeeButton, 3, 1);
		}
        else {
            scanEmployeeButton.setVisibility(View.GONE);
            setGridPosition(employeeSpinner, 1, 3);
			setGridPosition(scanEmployeeButton, 3, 0);
        }

        // Worker
        currentSetting = settings.findByScreenAndField("Move", "CanScanWorker");
        if(currentSetting.getLabel().compareToIgnoreCase("y") == 0) {
            scanWorkerButton.setVisibility(View.VISIBLE);
			setGridPosition(workerLayout, 1, 2);
			setGridPosition(scanWorkerButton, 3, 1);
		}
        else {
            scanWorkerButton.setVisibility(View.GONE);
			setGridPosition(workerLayout, 1, 3);
			// The hidden worker button is put at column 2 with span 0, not column 3 like the other
			// hidden buttons.
			setGridPosition(scanWorkerButton, 2, 0);
		}

        // Job
        if(scanJobButton.getVisibility() == View.GONE) {
            setGridPosition(scanJobButton, 3, 0);
            setGridPosition(jobSpinner, 1, 3);
        }
        else {
            setGridPosition(scanJobButton, 3, 1);
            setGridPosition(jobSpinner, 1, 2);
        }
	}


	/**
	 * Check if search worker is enabled
	 *
	 * @return  true if searching for a worker is allowed
	 */
	private boolean canSearchWorker() {
		Boolean ret = false;
		// Only a CanSearchWorker label equal to "y", ignoring case, allows the search button. Any
		// other value, empty included, returns false.
		currentSetting = settings.findByScreenAndField("Move", "CanSearchWorker");
		if(currentSetting.getLabel().compareToIgnoreCase("y") == 0){
			ret = true;
		}

		return ret;
	}


    /**
     * Action ids given to menu items and matched in the menu listeners; MENU_SEPARATOR is the id
     * of a blank spacer entry.
     */
    private static final int MENU_SAVE      = 1;
    private static final int MENU_CLEAR     = 2;
    private static final int MENU_INSPECT   = 3;
	private static final int MENU_SCAN 		= 4;
    private static final int MENU_SEPARATOR = 50;
    private static final int MENU_LOGOUT    = 99;
		private void setupActionMenu() {

		// Builds the menu directly: each label uses the translation for its code, or the English
		// text when the translation is empty. The logout entry is drawn in red.
		Translator translator = new Translator();

		// Load the menu
		actionMenu = new ActionDialog(this, 1);
		actionMenu.addItem(new ActionMenuItem(MENU_SAVE,
			                                  (translator.translate("00267").equalsIgnoreCase("")) ? "Save" : translator.translate("00267"),
			                                  getResources().getDrawable(R.drawable.save)));
		actionMenu.addItem(new ActionMenuItem(MENU_CLEAR,
			                                  (translator.translate("00282").equalsIgnoreCase("")) ? "Clear All" : translator.translate("00282"),
			                                  getResources().getDrawable(R.drawable.reset)));
		actionMenu.addItem(new ActionMenuItem(MENU_SEPARATOR,
			                                  " ",
			                                  null));
		actionMenu.addItem(new ActionMenuItem(MENU_LOGOUT,
			                                  (translator.translate("00270").equalsIgnoreCase("")) ? "Logout" : translator.translate("00270"),
			                                  getResources().getDrawable(R.drawable.exit),
			                                  Color.RED));
		// Set action listener
		actionMenu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog dialog, int position, int actionId) {
				switch (actionId) {
					case MENU_SAVE:
						clickSave(null);
						break;
					case MENU_CLEAR:
						clickReset(null);
						break;
					case MENU_LOGOUT:
						// Logout is handed to the header so that it shows its own confirmation.
						HeaderLayout header = (HeaderLayout)MoveAssetActivity.this.findViewById(R.id.rmain_menuheader);
						header.showLogoutPrompt(MoveAssetActivity.this);
						break;
				}
			}
		});

		// Set on dismiss listener
		actionMenu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {}
		});
	}


	private void loadActionMenu() {

		// Room is allocated for four items, then Save and Clear, Inspect only when the
		// SavenInspect setting is "y", Scan, and the separator and logout ids.
		MenuBuildTask menuBuildTask = new MenuBuildTask(this);
		menuBuildTask.allocateItems(4);
		menuBuildTask.addItem(MENU_SAVE, R.drawable.ic_ic_zoom, "Save", "00267");
		menuBuildTask.addItem(MENU_CLEAR, R.drawable.ic_ic_loop, "Clear All", "00282");

		if (PDroidApp.getSessionManager().findByScreenAndField("Move", "SavenInspect").matchesLabel("y")) {
			menuBuildTask.addItem(MENU_INSPECT, R.drawable.ic_ic_move_check, "Inspect", "00064");
		}

		menuBuildTask.addItem(MENU_SCAN, R.drawable.ic_ic_barcode, "Scan", "00061");
		menuBuildTask.addItemId(MENU_SEPARATOR);
		menuBuildTask.addSeparatorId(MENU_LOGOUT);

		menuBuildTask.execute();

		try {
			// get() blocks the calling thread until the task has built the dialog. On either
			// exception the trace is only printed and actionMenu keeps the value it had before
			// this call.
			actionMenu = menuBuildTask.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		actionMenu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog dialog, int position, int actionId) {
				// The overlay is hidden before the action runs, because some actions start another
				// screen or dialog.
				setMenuButtonsVisible(false);
				switch (actionId) {
					case MENU_SAVE:
						// Passing the real button views gives clickSave a view id. Passing
						// inspectButton is how a menu Inspect ends up in promptInspectionAfterSave
						// after the save.
						clickSave(saveButton);
						break;
					case MENU_CLEAR:
						clickReset(null);
						break;
					case MENU_INSPECT:
						clickSave(inspectButton);
						break;
					case MENU_SCAN:
						clickScanToolNumber(null);
						break;
					case MENU_LOGOUT:
						// headerLayout is assigned in initViews just after this listener is built,
						// and before the menu can be opened.
						headerLayout.onLogoutClicked(MoveAssetActivity.this);
						break;
				}

			}
		});
	}

	private HeaderLayout headerLayout;
	private void initViews() {

        // Get views
        if(toolNumberLabel == null) {
            // Each view is looked up only while its field is still null, so calling initViews
            // again reuses the views it already found.
            toolNumberLabel = (TextView)findViewById(R.id.textViewMAToolNumber);
        }

        if(previousToolNumberLabel == null) {
            previousToolNumberLabel = (TextView)findViewById(R.id.textViewMAPreviousToolNumber);
        }

        if(locationLabel == null) {
            locationLabel = (TextView)findViewById(R.id.textViewMALocation);
        }

        if(floorLabel == null) {
            floorLabel = (TextView)findViewById(R.id.textViewMAFloor);
        }

        if(officeLabel == null) {
            officeLabel = (TextView)findViewById(R.id.textViewMAOffice);
        }

        if(employeeLabel == null) {
            employeeLabel = (TextView)findViewById(R.id.textViewMAEmployee);
        }

        if(jobLabel == null) {
            jobLabel = (TextView)findViewById(R.id.textViewMAJob);
        }

        if(statusLabel == null) {
            statusLabel = (TextView)findViewById(R.id.textViewMAStatus);
        }

        if(workerLabel == null) {
            workerLabel = (TextView)findViewById(R.id.textViewMAWorker);
        }

        if(toolNumberInput == null) {
            toolNumberInput = (EditText)findViewById(R.id.editTextMAToolNumber);
        }

        if(previousToolNumberInput == null) {
            previousToolNumberInput = (EditText)findViewById(R.id.editTextMAPreviousToolNumber);
            // extras is read in onCreate before initViews runs, which is what makes this prefill
            // work.
            if(extras != null && extras.containsKey("previouslySelectedAsset")) {
                previousToolNumberInput.setText(extras.getString("previouslySelectedAsset"));
            }
        }

        if(commentsInput == null) {
            commentsInput = (EditText)findViewById(R.id.editTextMAComments);
        }

        if(scanJobButton == null) {
            scanJobButton = (ImageView)findViewById(R.id.imgBtnMAScanJob);
        }

        if(scanEmployeeButton == null) {
            scanEmployeeButton = (ImageView)findViewById(R.id.imgBtnMAScanEmployee);
        }

        if(scanWorkerButton == null) {
            scanWorkerButton = (ImageView)findViewById(R.id.imgBtnMAScanWorker);
        }

        if(inspectButton == null) {
            inspectButton = (ImageView)findViewById(R.id.imgBtnMAInspect);
            // The Inspect button is shown only when SavenInspect is "y", ignoring case, the same
            // rule loadActionMenu uses for its Inspect item.
            currentSetting = settings.findByScreenAndField("Move", "SavenInspect");
            if(currentSetting.getLabel().compareToIgnoreCase("y") == 0) {
                inspectButton.setVisibility(View.VISIBLE);
            }
            else {
                inspectButton.setVisibility(View.GONE);
            }
        }

        if(saveButton == null) {
            saveButton = (ImageView)findViewById(R.id.imgBtnMASave);
        }

        if(searchButton == null) {
            searchButton = (ImageView)findViewById(R.id.imgBtnMASearch);
        }

        if(workerInput == null) {
            workerInput = (EditText)findViewById(R.id.editTextworker);
        }

        if(contentLayout == null) {
            contentLayout = (LinearLayout)findViewById(R.id.GL_MA);
        }

        if(workerLayout == null) {
            workerLayout = (LinearLayout)findViewById(R.id.LL_MAWorker);
        }

		if(progressBar == null) {
			progressBar = (ProgressBar)findViewById(R.id.MA_ProgressBar);
		}

		if(menuDisplayLayout == null) {
			menuDisplayLayout = (LinearLayout)findViewById(R.id.Menu_Display);
		}

		// Hides the form behind the progress bar before the dropdowns are filled.
		startDataLoader();

        // Set labels
        toolNumberLabel.setText(CommonHelper.getSettingOrDefault("00093", "Toolnumber") + ":");
        previousToolNumberLabel.setText(CommonHelper.getSettingOrDefault("00106", "Previous") + ":");
        locationLabel.setText(CommonHelper.getSettingOrDefault("00057", "Location") + ":");
        floorLabel.setText(CommonHelper.getSettingOrDefault("00129", "Floor") + ":");
        officeLabel.setText(CommonHelper.getSettingOrDefault("00140", "Office") + ":");
        employeeLabel.setText(CommonHelper.getSettingOrDefault("00183", "Employee") + ":");
        jobLabel.setText(CommonHelper.getSettingOrDefault("00059", "Job") + ":");
        workerLabel.setText(CommonHelper.getSettingOrDefault("00085", "Worker") + ":");
        statusLabel.setText(CommonHelper.getSettingOrDefault("00070", "Status") + ":");

        // Load location spinner locations
        if(locationSpinner == null) {
            locationSpinner = (Spinner)findViewById(R.id.spinnerMALocation);
        }
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view != null) {
                    // Spinner rows use the tall spinner layout, whose hidden id TextView holds the
                    // code. The floor list is reloaded from the code of the row that was picked.
                    TextView idTV = (TextView)view.findViewById(R.id.textviewTallSpinnerID);
                    if(idTV != null) {
	                    MoveAssetActivity.this.loadFloors(idTV.getText().toString());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing for now
            }
        });

        // Load floor spinner locations
        if(floorSpinner == null) {
            floorSpinner = (Spinner)findViewById(R.id.spinnerMAFloor);
        }
        floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view != null) {
                    TextView idTV = (TextView)view.findViewById(R.id.textviewTallSpinnerID);
                    if(idTV != null) {
	                    // Choosing a floor reloads the offices the same way, which completes the
	                    // location, floor and office cascade.
	                    MoveAssetActivity.this.loadOffices(idTV.getText().toString());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing for now
            }
        });

        // Office spinner listener
        if(officeSpinner == null) {
            officeSpinner = (Spinner)findViewById(R.id.spinnerMAOffice);
        }
        officeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        // Do nothing for now
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
		        // Do nothing for now
            }
        });

        // Listeners are attached before the first load, so selecting item 0 here can start the
        // floor and office reloads.
        loadLocations();

        // Employee spinner
        if(employeeSpinner == null) {
            employeeSpinner = (Spinner)findViewById(R.id.spinnerMAEmployee);
        }
        loadEmployees();

        // Job spinner
        if(jobSpinner == null) {
            jobSpinner = (Spinner)findViewById(R.id.spinnerMAJob);
        }
        loadJobs();

        // Status spinner
        if(statusSpinner == null) {
            statusSpinner = (Spinner)findViewById(R.id.spinnerMAStatus);
        }
        loadStatuses();

        // Worker spinner
        if(workerSpinner == null) {
            workerSpinner = (Spinner)findViewById(R.id.spinnerMAWorker);
        }
        // With fewer than 300 workers they are loaded into the spinner now, through the loader
        // that startDataLoader hid. With 300 or more, a new loader is created and shown at once,
        // because workers are then entered as text.
        if (isNarrowScreen()) {
            loadWorkers();
        }
		else {
            dataLoader = new StateForwarder(this); // Prepare async loader
			dataLoader.show();
        }

        PDroidApp.getSettings();
	    // With workers enabled, comments are hidden, and either the spinner or the text field is
	    // shown depending on the worker count. With workers disabled, the comments field is shown
	    // when CommentsWorker is "y"; otherwise the whole worker row and its label are hidden.
	    if (WorkerRepository.isWorkerEnabled()) {
		    commentsInput.setVisibility(View.GONE);
		    if (isNarrowScreen()) {
			    workerSpinner.setVisibility(View.VISIBLE);
			    workerInput.setVisibility(View.GONE);
		    }
		    else {
			    workerSpinner.setVisibility(View.GONE);
			    workerInput.setVisibility(View.VISIBLE);
		    }

		    if (canSearchWorker()) {
			    searchButton.setVisibility(View.VISIBLE);
		    }
	    }
	    else {
		    workerSpinner.setVisibility(View.GONE);
		    workerInput.setVisibility(View.GONE);
		    if (settings.findByScreenAndField("Move", "CommentsWorker").getLabel().compareToIgnoreCase("y") == 0) {
			    commentsInput.setVisibility(View.VISIBLE);
		    }
		    else {
			    workerLabel.setVisibility(View.GONE);
			    LinearLayout layout = (LinearLayout) MoveAssetActivity.this.findViewById(R.id.LL_MAWorker);
			    layout.setVisibility(View.GONE);
		    }
	    }

	    loadActionMenu();

        // The header is wired only once. Its menu button opens the popup anchored to the button
        // and shows the overlay, and the dismiss listener below hides the overlay again.
        if(headerLayout == null){
          headerLayout = (HeaderLayout)findViewById(R.id.rmain_menuheader);
	        headerLayout.getMenu().setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
			        actionMenu.show(view);
			        setMenuButtonsVisible(true);
		        }
	        });
	        headerLayout.setOnHeaderButtonListener(this);
        }

	    actionMenu.setDismissListener(new ActionDialog.DismissListener() {
		    @Override
		    public void onDismiss() {
			    setMenuButtonsVisible(false);
		    }
	    });
    }

    private void loadSettings() {
    	// Check if worker first, or last name first
	    if (settings == null) {
		    // Settings are fetched from the session manager only once and then kept.
		    settings = PDroidApp.getSessionManager();
	    }
		currentSetting = settings.findByScreenAndField("Worker", "LastFirst");
	    // Only "n" (any case) switches to first-name-first; every other value, empty included,
	    // keeps last-name-first.
	    if (currentSetting.getLabel().compareToIgnoreCase("n") == 0) {
		    lastFirstOrder = false;
	    }
	    else {
		    lastFirstOrder = true;
	    }
    }

	private void startDataLoader() {
		// A hidden loader means the progress bar is showing and the form is hidden until show() is
		// called.
		dataLoader = new StateForwarder(this); // Prepare async loader
		dataLoader.hide();
	}

    /*
     * Display the possible open repairs for this asset
     */
    private void handleAssetLookup(final AssetRecord asset) {
        // If a repair exists, the user chooses between it and a new inspection, and the count of
        // open repairs decides whether one detail screen or the list opens. Otherwise the
        // inspection is offered first and then a prompt to create one.
        RepairRecord repair = asset.getLatestRepair();
		if (repair != null) {
			showOpenInspectionChoice(asset, repair, asset.countOpenRepairs());
		}
        else {
	        final Translator translator = new Translator();
	        openInspectionIfAllowed(asset.getAssetId(), asset.getToolNum(),
		        new DismissCallback() {
			        @Override
			        public void onDismiss() {
				        confirmCreateInspection(asset.getAssetId(), asset.getToolNum(),
					        (translator.translate("00235").equalsIgnoreCase("")) ?
					        "There are no inspections for this barcode. Would you like to create one?" :
						        translator.translate("00235"));
			        }
		        });
        }
    }

    /*
     * Load and display employees
     */
    private void loadEmployees() {
        // Get stuff from database
        UserRecord employee     = new UserRecord();
        // Position 0 of the spinner is a blank entry with code "-1", so n employees give arrays of
        // n + 1. If the query returns null, the arrays and the adapter stay as they were.
        String[][] peopleReturn = employee.queryNameTable(true);   // Get all employees
        employee.loadEmployeeNumbers();                            // Load the employee codes

        // Send stuff to spinner
        if(peopleReturn != null) {
            employeeNames = new String[peopleReturn.length + 1];
            employeeCodes = new String[peopleReturn.length + 1];

            employeeNames[0] = " ";
            employeeCodes[0] = "-1";
            for(int i = 0; i < peopleReturn.length; i++) {
                employeeNames[i + 1] = peopleReturn[i][0];
                employeeCodes[i + 1] = peopleReturn[i][1];
            }

            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                                                                R.layout.tall_spinner_layout,
	                                                            employeeNames,
	                                                            employeeCodes);
            employeeSpinner.setAdapter(adapter);
            employeeSpinner.setSelection(0, true);
        }
    }


    /**
     * Display the repair detail list for an existing repair.
     */
    private void openRepairDetail(String existingId) {
	    // Clears the shared extras so that only the repair id is sent.
	    PDroidApp.unregisterActivity(this);
	    intentExtras.clear();
	    intentExtras.put("id", existingId);
	    ActivitySwitcher.launchWithExtras(ViewRepairDetailListActivity.class, intentExtras);
	    progressDialog = ActivitySwitcher.showProgress();
    }


    /*
     * Load and display floors
     */
    private void loadFloors(String locationID) {
        // Get stuff from database
        FloorRecord floorRecord = new FloorRecord();
        // Floors have no blank entry when some are found, and the first floor is selected, which
        // through its listener loads that floor's offices.
        String[][] floorReturn = floorRecord.listFloorsByLocation(true, locationID);

        // Send stuff to spinner
        if(floorReturn != null) {
            floorNames = new String[floorReturn.length];
            floorCodes = new String[floorReturn.length];

            for(int i = 0; i < floorReturn.length; i++) {
                floorNames[i] = floorReturn[i][0];
                floorCodes[i] = floorReturn[i][1];
            }

            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
	                                                            R.layout.tall_spinner_layout,
	                                                            floorNames,
	                                                            floorCodes);
            floorSpinner.setAdapter(adapter);
            floorSpinner.setSelection(0, true);
        }
        else {
            // Send empty list to spinner
            floorNames    = new String[1];
            floorCodes    = new String[1];
            floorNames[0] = " ";
            floorCodes[0] = "-1";
            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, floorNames, floorCodes);
            floorSpinner.setAdapter(adapter);
            floorSpinner.setSelection(0, true);

            // Clear the offices too, since there are no floors
            loadOffices("-1");
        }
    }

    /*
     * Load and display jobs
     */
    private void loadJobs() {
        // Get stuff from database
        JobRecord jobRecord  = new JobRecord();
        String byValue = "";
        // JobList "y" with category "1" passes "JOB" and category "2" passes "JOBNAME" to
        // listJobs. Anything else, including a missing setting, passes an empty string.
        Placement jobList = PDroidApp.getSessionManager().findByScreenAndField("Asset", "JobList");
        if (jobList != null && jobList.getLabel().compareToIgnoreCase("y") == 0) {
	        String lookup = jobList.getCategory().trim();
	        if (lookup.equalsIgnoreCase("1")) {
		        byValue = "JOB";
	        }
	        else if (lookup.equalsIgnoreCase("2")) {
		        byValue = "JOBNAME";
	        }
        }

        String[][] jobsReturn = jobRecord.listJobs(byValue);

        // Send stuff to spinner
        if(jobsReturn != null) {
            jobNames = new String[jobsReturn.length + 1];
            jobCodes = new String[jobsReturn.length + 1];

            jobNames[0] = " ";
            jobCodes[0] = "-1";
            for(int i = 0; i < jobsReturn.length; i++) {
                jobNames[i + 1] = jobsReturn[i][0];
                jobCodes[i + 1] = jobsReturn[i][1];
            }

            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                    R.layout.tall_spinner_layout,
                    jobNames,
                    jobCodes);
            jobSpinner.setAdapter(adapter);
            jobSpinner.setSelection(0, true);
        }
    }

    /*
     * Load and display locations
     */
    private void loadLocations() {
        // Get stuff from database
        LocationRecord location      = new LocationRecord();
        // As with employees, a blank "-1" entry is put in front of the locations.
        String[][]     locationReturn = location.getNameIdPairs(true);

        // Send stuff to spinner
        if(locationReturn != null) {
            locationNames = new String[locationReturn.length + 1];
            locationCodes = new String[locationReturn.length + 1];

            locationNames[0] = " ";
            locationCodes[0] = "-1";
            for(int i = 0; i < locationReturn.length; i++) {
                locationNames[i + 1] = locationReturn[i][0];
                locationCodes[i + 1] = locationReturn[i][1];
            }

            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, locationNames, locationCodes);
            locationSpinner.setAdapter(adapter);
            locationSpinner.setSelection(0, true);
        }
    }


    /*
     * Load and display offices
     */
    private void loadOffices(String floorID) {
        // Get stuff from database
        Office office = new Office();
        // Offices are laid out like floors: no blank entry when some exist, and a single blank
        // "-1" entry when the lookup returns null.
        String[][] officeReturn = office.listByFloor(true, floorID);

        // Send stuff to spinner
        if(officeReturn != null) {
            officeNames = new String[officeReturn.length];
            officeCodes = new String[officeReturn.length];

            for(int i = 0; i < officeReturn.length; i++) {
                officeNames[i] = officeReturn[i][0];
                officeCodes[i] = officeReturn[i][1];
            }

            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, officeNames, officeCodes);
            officeSpinner.setAdapter(adapter);
            officeSpinner.setSelection(0, true);
        }
        else {
            // Send empty list to spinner
            officeNames    = new String[1];
            officeCodes    = new String[1];
            officeNames[0] = " ";
            officeCodes[0] = "-1";
            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, officeNames, officeCodes);
            officeSpinner.setAdapter(adapter);
            officeSpinner.setSelection(0, true);
        }
    }

    /*
    * Load and display statuses
    */
    private void loadStatuses() {
        // Get stuff from database
        AssetStatus assetStatus = new AssetStatus();
        // Statuses get the blank "-1" entry at position 0 like the other optional fields.
        String[][] statusesReturn = assetStatus.getStatusIdsByLang();

        // Send stuff to spinner
        if(statusesReturn != null) {
            statusNames = new String[statusesReturn.length + 1];
            statusCodes = new String[statusesReturn.length + 1];

            statusNames[0] = " ";
            statusCodes[0] = "-1";
            for(int i = 0; i < statusesReturn.length; i++) {
                statusNames[i + 1] = statusesReturn[i][0];
                statusCodes[i + 1] = statusesReturn[i][1];
            }

            TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
                    R.layout.tall_spinner_layout,
                    statusNames,
                    statusCodes);
            statusSpinner.setAdapter(adapter);
            statusSpinner.setSelection(0, true);
        }
    }

    /*
     * Load and display worker names and numbers
     */
    private void loadWorkers() {
	    // Worker data source
	    WorkerRepository worker = new WorkerRepository();
	    // The repository reports progress through dataLoader, so that loader must be set before
	    // listing.
	    worker.setListener(dataLoader);                         // Allow the worker object to modify the progress screen

	    // Get the dropdown in worker spinner
	    String[][] workerNames = worker.listNames(lastFirstOrder); // Get all worker names
	    worker.loadNumbers();                                      // Get all worker numbers (to match with the dropdown)

	    // No list of workers available, so make one
	    if(workerNames == null) {
		    // With no workers listed, a placeholder worker with id "-1" is added and the load is
		    // tried again by recursion.
		    WorkerRepository noWorker = new WorkerRepository();
		    noWorker.setId("-1");
		    noWorker.setNew("Y");
		    noWorker.add();

		    loadWorkers();          // Try to load it again, this might cause a loop
	    }
	    else {
		    // Send all names to spinner
		    this.workerNames = new String[workerNames.length + 1];
		    this.workerCodes = new String[workerNames.length + 1];

		    this.workerNames[0] = " ";
		    this.workerCodes[0] = "-1";
		    for(int i = 0; i < workerNames.length; i++) {
			    this.workerNames[i + 1] = workerNames[i][0];
			    this.workerCodes[i + 1] = workerNames[i][1];
		    }

		    TallSpinnerAdapter adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(),
				    R.layout.tall_spinner_layout,
				    this.workerNames,
				    this.workerCodes);
		    workerSpinner.setAdapter(adapter);
		    workerSpinner.setSelection(0, true);
	    }
    }

    /*
     * Save asset
     */
    private void saveAsset(int buttonID) {

	    // Becomes true when any field holds a non-blank choice, even one equal to the asset's
	    // current value. Only differing values are written to the asset.
	    boolean updateAsset = false;

        // Check if office has been changed
        if(officeSpinner.getSelectedItemPosition() != -1) {
            // A position of -1 means nothing is selected. The code at the position is looked up in
            // the parallel array, and "-1" is the blank entry, which leaves the field as it was.
            String office = officeCodes[officeSpinner.getSelectedItemPosition()];
            if(!office.equals("-1")) {
                if(asset.getOffice().compareToIgnoreCase(office) != 0) {
                    asset.setOffice(office);
                }
                updateAsset = true;
            }
        }

        // Check if employee has been changed
        if(employeeSpinner.getSelectedItemPosition() != -1) {
            String employee = employeeCodes[employeeSpinner.getSelectedItemPosition()];
            if(!employee.equals("-1")) {
                if(asset.getNameAlt().compareToIgnoreCase(employee) != 0) {
                    asset.setNameAlt(employee);
                }
                updateAsset = true;
            }
        }

        // Check if job has been changed
        if(jobSpinner.getSelectedItemPosition() != -1) {
            String job = jobCodes[jobSpinner.getSelectedItemPosition()];
            if(!job.equals("-1")) {
                if(asset.getJob().compareToIgnoreCase(job) != 0) {
                    asset.setJob(job);
                }
                updateAsset = true;
            }
        }

        // Check if status has been changed
        if(statusSpinner.getSelectedItemPosition() != -1) {
            String status = statusCodes[statusSpinner.getSelectedItemPosition()];
            if(!status.equals("-1")) {
                // The current status is read with getAudit and written with setAuditAlt.
                if(asset.getAudit().compareToIgnoreCase(status) != 0) {
                    asset.setAuditAlt(status);
                }
                updateAsset = true;
            }
        }

        // Check if worker has been changed
        PDroidApp.getSettings();
	    if (WorkerRepository.isWorkerEnabled()) {
		    // In spinner mode (fewer than 300 workers) the selected code is used; otherwise the
		    // workerId set by a scan or search is used.
		    if (isNarrowScreen()) {
			    if (this.workerSpinner.getSelectedItemPosition() != -1) {
				    String worker = this.workerCodes[this.workerSpinner.getSelectedItemPosition()];
				    if (!worker.equals("-1")) {
					    if (asset.getWorkerId().compareToIgnoreCase(worker) != 0) {
						    asset.setWorkerId(worker);
					    }
					    updateAsset = true;
				    }
			    }
		    }
		    else {
			    if (this.workerId != null) {
				    if(asset.getWorkerId().compareToIgnoreCase(this.workerId) != 0) {
					    asset.setWorkerId(this.workerId);
				    }
				    updateAsset = true;
			    }
		    }
	    }
	    else {
		    // Comments are compared ignoring case. A changed but empty comment still counts as an
		    // update, but is not written to the asset.
		    if(settings.findByScreenAndField("Move", "CommentsWorker").getLabel().compareToIgnoreCase("y") == 0) {
			    String co = this.commentsInput.getText().toString();
			    if(asset.getComments().compareToIgnoreCase(co) != 0) {
				    if(co.compareToIgnoreCase("") != 0) {
					    asset.setCommentsAlt(co);
				    }
				    updateAsset = true;
			    }
		    }
	    }

        // If anything has changed, then save the asset
        if(updateAsset) {
            // Write to the database
	        asset.saveAsset();
            // saveButtonId is set before execute so onPostExecute, which runs later on the UI
            // thread, can tell an Inspect save from a plain save.
            SaveTask saveTask = new SaveTask(asset);
	        saveButtonId = buttonID;
	        saveTask.execute();

        }
        else {
            // Nothing was changed - show an error and dont save!
            Translator translator = new Translator();
            // Shown when every field is blank, so nothing is written.
            String message = CommonHelper.getSettingOrDefault("00419", "Please select at least one field");
            showMessage(message);
        }
    }

	// Workers are listed in a spinner only when there are fewer than 300 of them
	private boolean isNarrowScreen() {
		// The count is fetched on every call, so the spinner-or-text choice can change between
		// calls: 299 workers gives true (spinner), 300 gives false (text entry).
		boolean iswide = WorkerRepository.countWorkers() < 300;
		return iswide;
	}

    /*
     * Clear fields
     */
    private void clearFields() {
        // Only the top of the location cascade is reset here; floor and office follow through the
        // location listener.
        toolNumberInput.setText("");
        locationSpinner.setSelection(0);
        employeeSpinner.setSelection(0);
        jobSpinner.setSelection(0);
        statusSpinner.setSelection(0);

        PDroidApp.getSettings();
	    if (WorkerRepository.isWorkerEnabled()) {
		    workerSpinner.setSelection(0);
		    workerInput.setText("");
		    // Clearing workerId stops saveAsset from applying a worker left over from an earlier
		    // scan or search.
		    workerId = null;
	    }
	    else {
	    	if(settings.findByScreenAndField("Move", "CommentsWorker").getLabel().compareToIgnoreCase("y") == 0) {
	    		commentsInput.setText("");
		    }
	    }
    }

    private void selectCurrentWorker() {
	    // workerCodes includes the blank entry, so the index is the spinner position. Called right
	    // after loadWorkers rebuilds the list, so the chosen worker is present when it is listed.
	    for (int i = 0; i < workerCodes.length; i++) {
		    if (workerCodes[i].equalsIgnoreCase(workerId)) {
			    workerSpinner.setSelection(i, true);
				break;
		    }
	    }
    }


    private void updateScanVisibility() {
        // Employee and worker scan buttons follow their settings, and the job button follows
        // JobRecord's permission check. updateScanButtons reads the resulting job visibility.
        currentSetting = settings.findByScreenAndField("Move", "CanScanEmp");
	    scanEmployeeButton.setVisibility(currentSetting.getLabel().compareToIgnoreCase("y") == 0 ?
		                                     View.VISIBLE : View.GONE);

        currentSetting = settings.findByScreenAndField("Move", "CanScanWorker");
	    scanWorkerButton.setVisibility(currentSetting.getLabel().compareToIgnoreCase("y") == 0 ?
		                                   View.VISIBLE : View.GONE);

	    scanJobButton.setVisibility(JobRecord.canPerform(JobRecord.JobAction.SCAN_JOB) ?
		                                    View.VISIBLE : View.GONE);
    }


    /*
     * Select a job
     */
    private boolean selectJobByCode(String jobCode) {
        boolean found = false;
        // jobCodes starts with the blank entry, so the loop index is the spinner position. A null
        // list simply returns false.
        if(this.jobCodes != null) {
            for(int i = 0; i < this.jobCodes.length; i++) {
                if(jobCodes[i].equalsIgnoreCase(jobCode)) {
                    jobSpinner.setSelection(i, true);
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

	@Override
	public void onHeaderAction() {
		// A header action stops NFC foreground dispatch so tags are no longer routed to this
		// screen.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

    //////////////////////////////////////
    // Buttons
    //////////////////////////////////////
    public void clickBack(View v) {
	    // The activity unregisters before the landing screen starts. The progress dialog is kept
	    // so onPause can dismiss it.
	    PDroidApp.unregisterActivity(this);
	    ActivitySwitcher.launch(LandingNewActivity.class);
	    progressDialog = ActivitySwitcher.showProgress();
    }

    public void clickHome(View v) {
        clickBack(v);
    }

    public void clickReset(View v) {
	    clearFields();
    }

    public void clickSave(View v) {
	    Translator translator = new Translator();

	    // The typed text is resolved to a tool number through AssetRecord. A blank result means no
	    // usable number and shows the error without leaving the screen.
	    String toolNum = toolNumberInput.getText().toString();
	    toolNum = AssetRecord.findAssetByToolNumber(toolNum);

	    if (toolNum.trim().equals("")) {
		    showErrorMessage((translator.translate("00037").equalsIgnoreCase("")) ?
			                          "Please enter a valid toolnumber." :
			                          translator.translate("00037"), false);
	    }
	    else {
		    // A new record replaces the previous asset, so later steps always act on the asset
		    // that was just loaded.
		    asset = new AssetRecord();
		    if (asset.loadAsset(toolNum)) {
			    // Prompt user if asset is overdue for activity
			    Date sqlCurDate = CommonHelper.parseDate(asset.getEndOfLifeDate());
			    String endOfLifeDate = CommonHelper.formatDateCompact(sqlCurDate);
			    String curDate = CommonHelper.formatDateCompact(new Date());

			    if (endOfLifeDate.compareToIgnoreCase(curDate) < 0) {
				    final String message = (translator.translate("00091").equalsIgnoreCase("")) ?
					    "The asset is OVERDUE. Continue?" :
					    translator.translate("00091");

				    // v's id is passed on because SaveTask later uses it to decide whether to
				    // start inspection.
				    confirmOverdueSave(message, v.getId());
			    }
			    else {
				    saveAsset(v.getId());
			    }
		    }
		    else {
			    showErrorMessage((translator.translate("00037").equalsIgnoreCase("")) ?
				                          "Please enter a valid toolnumber." :
				                          translator.translate("00037"), false);
		    }
	    }
    }

    /*
     * Scan the employee number
     */
    public void clickScanEmployee(View v) {
        // scanTarget must be set before the scan starts, because onActivityResult uses it to
        // decide which field receives the value.
        scanTarget = TARGET_EMPLOYEE;
		BarcodeScanner.startScan(this);
    }


    /*
     * Scan a job
     */
    public void clickScanJob(View v) {
        scanTarget = TARGET_JOB;
		BarcodeScanner.startScan(this);
    }


    /*
     * Scan a tool number
     */
    public void clickScanToolNumber(View v) {
        scanTarget = TARGET_ASSET;
		BarcodeScanner.startScan(this);
    }


    /*
     * Scan a worker number
     */
    public void clickScanWorker(View v) {
        scanTarget = TARGET_WORKER;
		BarcodeScanner.startScan(this);
    }

	/**
	 * Values for scanTarget.
	 */
	private static final int TARGET_ASSET = 0;
	private static final int TARGET_JOB = 1;
	private static final int TARGET_EMPLOYEE = 2;
	private static final int TARGET_WORKER = 3;

    /*
    * Search for a worker name
    */
    public void clickSearch(View v) {
	    // fromMoveAsset tells WorkerActivity who opened it. Its result comes back under
	    // workerRequestCode with a Worker_id extra.
	    Intent intent = new Intent(PDroidApp.getAppContext(), WorkerActivity.class);
	    intent.putExtra("fromMoveAsset", true);
	    startActivityForResult(intent, workerRequestCode);
    }


	@Override
	public void show() {
		// show() reveals the form, and hide() brings back the progress bar.
		progressBar.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void hide() {
		progressBar.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
	}

	public void setupToolbar() {
		// The ActionBar title is blanked, and the screen name is shown in the app name view
		// instead, in upper case.
		Toolbar toolbar=(Toolbar)findViewById(R.id.atoolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null){
			actionBar.setTitle("");            //Disable ActionBar title
		}

		TextView t = (TextView) findViewById(R.id.txtAppName);
		if(t!=null){
			t.setText(CommonHelper.getSettingOrDefault("00060", "Move").toUpperCase());
		}
	}

    //////////////////////////////////////
    // Activity event hooks
    //////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode ==  nfcRequestCode) {
        }

	    // 0xC0DE is the request code used by the barcode scanner
	    if (requestCode == BarcodeScanner.REQUEST_CODE) {
		    // A null parse result, or one with no second value, ends handling without changing any
		    // field.
		    BarcodeResult barcodeResult = BarcodeScanner.parseResult(requestCode, resultCode, data);
		    if (barcodeResult != null) {
			    if (barcodeResult.getSecond() == null) {
				    return;
			    }

			    String value = barcodeResult.getFirst();
			    // Signal result from barcode activity, so get the value of the scan (for Move, this is the tool number)
			    if (scanTarget == TARGET_ASSET) {
				    toolNumberInput.setText(value);
			    }
			    else if (scanTarget == TARGET_JOB) {
				    // An unknown job code shows an error and puts the job spinner back on the
				    // blank entry.
				    boolean found = this.selectJobByCode(value);
				    if (!found) {
					    String message = CommonHelper.getSettingOrDefault("00480", "Job number not found.");
					    message += " (" + value + ")";
					    showErrorMessage(message, false);
					    jobSpinner.setSelection(0);
				    }
			    }
			    else if (scanTarget == TARGET_EMPLOYEE) {
				    // Matching uses UserRecord.getSharedNames() with the one-place offset for the
				    // blank entry, not the employeeCodes array.
				    boolean    found = selectSpinnerMatch(employeeSpinner, UserRecord.getSharedNames(), value);
				    if (!found) {
					    String message = CommonHelper.getSettingOrDefault("00479", "Employee not found.");
					    message += " (" + value + ")";
					    showErrorMessage(message, false);
				    }
			    }
			    else if (scanTarget == TARGET_WORKER) {
				    // In spinner mode the scanned worker is selected in the list. In text mode it
				    // is stored in workerId and written into the text field.
				    if (isNarrowScreen()) {
					    boolean found = selectWorkerByCode(value);
					    if (!found) {
						    String message = CommonHelper.getSettingOrDefault("00478", "Worker not found.");
						    message += " (" + value + ")";
						    showErrorMessage(message, false);
					    }
				    }
				    else {
					    boolean found = applyWorkerCode(value);
					    if(!found) {
						    String message = CommonHelper.getSettingOrDefault("00478", "Worker not found.");
						    message += " (" + value + ")";
						    showErrorMessage(message, false);
					    }
					    else {
						    updateWorkerDisplay();
					    }
				    }
			    }
		    }
	    }

	    if(requestCode == workerRequestCode){
		    if(resultCode== Activity.RESULT_OK){
			    // Just return if worker number is not found
			    if(data.getStringExtra("Worker_id") == null){
				    return;
			    }
			    // A missing Worker_id ends handling without any change. In spinner mode the list
			    // is reloaded before the worker is selected.
			    workerId = data.getStringExtra("Worker_id");

			    // Show selection and update
			    if(isNarrowScreen()) {
				    loadWorkers();
				    selectCurrentWorker();
			    }
			    else {
					updateWorkerDisplay();
			    }
		    }
	    }
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the popup menu when the configuration changes.
		actionMenu.dismiss();

	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_new_move_asset);
        setupToolbar();

	    // intentExtras is created before anything that navigates, since every launch helper writes
	    // to it.
	    intentExtras = new HashMap<>();

	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	    PDroidApp.registerActivity(this);
	    // SINGLE_TOP sends a tag to this running instance through onNewIntent rather than starting
	    // a new one. The filters match NDEF of any MIME type and plain tag discovery, for NfcV,
	    // NfcF, NfcA and NfcB tags.
	    if (PDroidApp.getTerminalConfig().isRfidOn()) {
		    nfcAdapter         = NfcAdapter.getDefaultAdapter(this);
		    nfcPendingIntent   = PendingIntent.getActivity(this,
		                                                   0,
		                                                   new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		    IntentFilter ndef  = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		    try {
			    ndef.addDataType("*/*");
		    }
		    catch (IntentFilter.MalformedMimeTypeException e) {
			    throw new RuntimeException("fail", e);
		    }
		    nfcIntentFilters   = new IntentFilter[] {
			    ndef,
			    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
		    };
		    nfcTechLists       = new String[][] { new String[] { NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName() } };
	    }

        // Order matters: extras and settings must be ready before initViews reads them, and the
        // views must exist before updateScanVisibility and the input limiter use them.
        extras = getIntent().getExtras();

        loadSettings();
        initViews();
        updateScanVisibility();
        initToolNumberScanner();
    }

    private void initToolNumberScanner() {
	    InputLengthLimiter tempLimit = new InputLengthLimiter();
	    // Hands the tool number field to InputLengthLimiter's prefix-based limit.
	    tempLimit.limitByPrefix(toolNumberInput);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Disable system Back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware Back key is consumed, so leaving this screen goes through clickBack.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private Bundle extras;
	@SuppressLint("DefaultLocale") @Override
	public void onNewIntent(Intent intent) {
		if (PDroidApp.getTerminalConfig().isRfidOn()) {
			// The tag id is written into the tool number field in upper case. NfcV ids go through
			// StringUtils.reverse before they are encoded.
			Tag    tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			byte[] id  = tag.getId();
			if (NfcV.get(tag) != null) {
				StringUtils.reverse(id);
			}
			String hex = new String(HexCodec.encode(id));
			toolNumberInput.setText(hex.toUpperCase());
		}
	}

	/**
	 * Shared extras map for screen launches; openAddInspectionScreen and openRepairDetail clear it
	 * first.
	 */
	private HashMap<String, Object> intentExtras;

	@Override
    public void onPause() {
        super.onPause();
	    // Dismisses any navigation progress dialog and resets the switcher. NFC foreground
	    // dispatch is stopped here, matching the enable call in onResume, as Android requires.
	    if (progressDialog != null)
	    {
		    progressDialog.dismiss();
	    }
	    ActivitySwitcher.reset();
		if (PDroidApp.getTerminalConfig().isRfidOn()) {
			if (nfcAdapter != null) {
				nfcAdapter.disableForegroundDispatch(this);
			}
		}

    }

	@Override
    public void onResume() {
        super.onResume();
	    if (PDroidApp.getTerminalConfig().isRfidOn()) {
		    if (nfcAdapter != null) {
			    // Foreground dispatch is turned back on every time the screen resumes, using the
			    // objects built in onCreate.
			    nfcAdapter.enableForegroundDispatch(this,
			                                        nfcPendingIntent,
			                                        nfcIntentFilters,
			                                        nfcTechLists);
		    }
	    }
		ActivitySwitcher.init(this,NavigationHistory.Screen.MOVE_ASSET);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }



	// =========================================================
	//                  A S Y N C    T A S K S
	// =========================================================



    /**
     * Used for saving the asset to separate thread
     */
    public class SaveTask extends AsyncTask<String, Void, OperationResult> {

	    /**
	     * Holds its own asset reference and its own progress dialog, separate from the activity's
	     * fields with the same names.
	     */
	    private AssetRecord  asset;
	    private ProgressDialog progressDialog;

	    public SaveTask(AssetRecord asset) {
		    this.asset = asset;
	    }

	    @Override
        public OperationResult doInBackground(String... textToSave) {

            Translator translator = new Translator();
		    // Starts as a success with an empty message and becomes a failure carrying the
		    // translated or English retry text only when saveAsset returns false.
		    OperationResult result = new OperationResult(true, "");

		    boolean success = asset.saveAsset();
		    if (! success) {

			    String message = translator.translate("00214");
			    message = (message.equalsIgnoreCase("")) ? "Cannot save, please try again." : message;
			    result = new OperationResult(false, message);
		    }

            return result;
        }

        @Override
        public void onPostExecute(OperationResult result) {
	        // Runs on the UI thread. Closes the progress dialog and releases the lock taken in
	        // onPreExecute.
	        progressDialog.dismiss();
	        CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);

	        if (!result.isSuccess()) {

		        // A failure locks orientation again and shows the message, and OK unlocks it.
		        CommonHelper.lockOrientation(MoveAssetActivity.this, true, 0);

		        MessageDialog dlg = new MessageDialog(MoveAssetActivity.this, "", result.getMessage());
		        dlg.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
		                             new DialogInterface.OnClickListener() {
			                             @Override
			                             public void onClick(DialogInterface dialog, int which) {
				                             dialog.dismiss();
				                             CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
			                             }
		                             });
		        dlg.show();
	        }
	        else {
		        // If the user clicked inspection, open inspection dialog
		        if (saveButtonId == R.id.imgBtnMAInspect) {
			        // An Inspect save opens the inspection flow. Any other save moves the tool
			        // number into Previous and clears the input for the next asset.
			        promptInspectionAfterSave();
		        }
		        else {
			        previousToolNumberInput.setText(toolNumberInput.getText().toString());
			        toolNumberInput.setText("");
		        }
	        }
        }

        @Override
        public void onPreExecute()
        {
            Translator translator = new Translator();

	        // Orientation stays locked while the non-cancelable dialog is up, and the token is
	        // stored in the activity's loadingId for onPostExecute.
	        loadingId = CommonHelper.lockOrientation(MoveAssetActivity.this, true, 0);

	        progressDialog = new ProgressDialog(MoveAssetActivity.this);
	        String message = translator.translate("00213");
	        message = ((message.equalsIgnoreCase("")) ? "Saving, please wait..." : message);
	        progressDialog.setMessage(message);
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
        }
    }

    public class ResetTask extends AsyncTask<String, String, OperationResult>
    {
        private ProgressDialog progressDialog;

		@Override
		public OperationResult doInBackground(String... resetText) {
			// Does no work in the background. It publishes one progress update so that clearFields
			// runs on the UI thread, where views may be changed.
			OperationResult result = new OperationResult();
			publishProgress("");
			return result;
		}

		@Override
		public void onPostExecute(OperationResult result ) {

			progressDialog.dismiss();
			// Closes the dialog and releases the lock taken in onPreExecute.
			CommonHelper.lockOrientation(MoveAssetActivity.this, false, loadingId);
		}

		@Override
		public void onProgressUpdate(String... resetText) {
			clearFields();
		}



		@Override
        public void onPreExecute()
        {
            // Locks orientation and shows a non-cancelable dialog while the fields are reset.
            loadingId = CommonHelper.lockOrientation(MoveAssetActivity.this, true, 0);
            progressDialog = new ProgressDialog(MoveAssetActivity.this);
	        String message = CommonHelper.getSettingOrDefault("00445", "Resetting fields, please wait...");
	        progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


    }

}
