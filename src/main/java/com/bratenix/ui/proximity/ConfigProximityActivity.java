/*
 * Lets a user edit one stored configuration string after passing a password prompt, and start a
 * sync from the same screen. onCreate binds the views, creates the sync presenter and the store,
 * and splits the stored string into a three-character code, a two-character field and two
 * one-character hour codes that fill the inputs and pickers. Saving rebuilds the seven-character
 * string from those inputs, writes it through the store and returns result code 22 with SAVED and
 * ISLOGOUT extras. As the presenter's view, the activity shows a transfer overlay with a
 * percentage during sync and hides it shortly after a fetch step is reported.
 */
package com.bratenix.ui.proximity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.exec.impl.ThreadPoolTaskExecutor;
import handler.MainThreadExecutor;
import app.navigation.PermissionHelper;
import app.ui.MessageDialog;
import app.ui.SyncActions;
import app.ui.repair.RepairPresenter;
import app.ui.repair.RepairPresenter.RepairView;
import app.sync3.SyncPresenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConfigProximityActivity extends AppCompatActivity implements RepairView {
	/**
	 * Request code handed to PermissionHelper along with the storage permission.
	 */
	private static final int PERMISSION_REQUEST = 0x3;

	private TrsnStore dataStore;
	private boolean permissionGranted = false;
	/**
	 * True when the third character of the code is "F"; showDetail reads it to choose between
	 * showWarning and reset after a fast send.
	 */
	private boolean fastMode = false;

	private EditText phyDsInput;
	private EditText rssiInput;

	private Button saveButton;
	private Button closeButton;
	private Button syncButton;
	private Button logoutButton;

	private LinearLayout transferOverlay;
	private ProgressBar transferProgress;
	private TextView transferLabel;

	private String verifyingText;

	/**
	 * One-character hour codes taken from hourOptions, so the saved string stays seven characters;
	 * "0" for both means the timer is off.
	 */
	private String timeOnValue = "0";
	private String timeOffValue = "0";
	private NumberPicker timeOnPicker;
	private NumberPicker timeOffPicker;
	private String[] hourOptions;
	/**
	 * Set once a validated save has been written; together with syncRequested it makes clickClose
	 * save instead of just finishing.
	 */
	private boolean dataValid = false;

	public RepairPresenter syncService;
	/**
	 * Set before validation in clickSync, so closing after a sync attempt still goes through
	 * clickSave.
	 */
	private boolean syncRequested = false;

	private String codePrefix;
	/**
	 * Holds characters 3 to 5 of the stored string, which are shown in rssiInput; it becomes "60"
	 * when the stored string is shorter than five characters.
	 */
	private String timeOffSuffix;
	private TextView timeOnLabel;
	private TextView timeOffLabel;
	private Switch timerSwitch;

	/**
	 * On API 23 and above without the permission, this shows an explanation whose button asks for
	 * it, and permissionGranted stays false, so the current sync click does nothing and a later
	 * click checks again. In every other case the flag is set to true and stays true.
	 */
	private void checkStoragePermission() {
		final PermissionHelper permissionHelper = new PermissionHelper(this);
		boolean hasPermission = permissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST);
		if (!hasPermission && CommonHelper.getSdkVersion() >= Build.VERSION_CODES.M) {
			MessageDialog msg = new MessageDialog(this, "", "Bratenix only uses local STORAGE to store Bratenix data in the Bratenix database while it is offline. Bratenix does not access the device’s photos or any other file on the device.");
			msg.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					permissionHelper.requestPermission();
				}
			});
			msg.getDialog().show();
		} else {
			permissionGranted = true;
		}
	}

	private boolean isWifiOnlyEnabled() {
		// Reads the session setting for screen "Wireless", field "WifiOnly"; after trimming, "Y"
		// in either case counts as enabled.
		return PDroidApp.getSessionManager().findByScreenAndField("Wireless", "WifiOnly").getLabel().trim().equalsIgnoreCase("Y");
	}

	/**
	 * Each view is looked up only while its field is null, so a second call reuses the same views,
	 * but the picker and switch listeners are set again on every call.
	 */
	private void bindViews() {
		if (phyDsInput == null) {
			phyDsInput = (EditText) findViewById(R.id.editTextPHYDS);
		}
		if (rssiInput == null) {
			rssiInput = (EditText) findViewById(R.id.editTextRSSI);
		}

		if (saveButton == null) {
			saveButton = (Button) findViewById(R.id.buttonSave);
			saveButton.setText(CommonHelper.getSettingOrDefault("00267", "SAVE"));
		}
		if (closeButton == null) {
			closeButton = (Button) findViewById(R.id.buttonClose);
			closeButton.setText(CommonHelper.getSettingOrDefault("00079", "BACK"));
		}

		if (syncButton == null) {
			syncButton = (Button) findViewById(R.id.buttonSync);
			syncButton.setText(CommonHelper.getSettingOrDefault("00056", "SYNC"));
		}
		if (logoutButton == null) {
			logoutButton = (Button) findViewById(R.id.buttonLogout);
			logoutButton.setText(CommonHelper.getSettingOrDefault("00270", "LOGOUT"));
		}

		if (transferOverlay == null) {
			transferOverlay = (LinearLayout) findViewById(R.id.LL_DataTransferOverlay);
		}
		if (transferProgress == null) {
			transferProgress = (android.widget.ProgressBar) findViewById(R.id.pbDataTransfer);
		}
		if (transferLabel == null) {
			transferLabel = (TextView) findViewById(R.id.tvDataTransfer);
		}

		if (timeOnLabel == null) {
			timeOnLabel = (TextView) findViewById(R.id.textViewTimeON);
		}
		if (timeOffLabel == null) {
			timeOffLabel = (TextView) findViewById(R.id.textViewTimeOFF);
		}

		if (timeOnPicker == null) {
			timeOnPicker = (NumberPicker) findViewById(R.id.pickerTimeON);
		}
		if (timeOffPicker == null) {
			timeOffPicker = (NumberPicker) findViewById(R.id.pickerTimeOFF);
		}

		timeOnPicker.setMinValue(0);
		// The range 0 to 23 matches the 24 entries of hourOptions, so the picker index is used
		// directly as an index into that array.
		timeOnPicker.setMaxValue(23);
		timeOnPicker.setWrapSelectorWheel(true);
		timeOnPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldIndex, int newIndex) {
				String val = "" + newIndex;
				// Stores the code for the hour, not the number: index 10 stores "a", so each hour
				// fits in one character of the saved string.
				timeOnValue = hourOptions[newIndex];
			}
		});

		timeOffPicker.setMinValue(0);
		timeOffPicker.setMaxValue(23);
		timeOffPicker.setWrapSelectorWheel(true);
		timeOffPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldIndex, int newIndex) {
				String val = "" + newIndex;
				timeOffValue = hourOptions[newIndex];
			}
		});

		verifyingText = CommonHelper.getSettingOrDefault("00577", "Verifying...");

		timeOnLabel.setText(CommonHelper.getSettingOrDefault("00587", "Time ON"));
		timeOffLabel.setText(CommonHelper.getSettingOrDefault("00588", "Time OFF"));

		if (timerSwitch == null) {
			timerSwitch = (Switch) findViewById(R.id.switchTimer);
		}
		// The listener reads dataStore, so the switch must not change state before onCreate has
		// created the store.
		timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Timer enabled: if existing phyds has length 7 use it for times, otherwise default to 0/0
					if (!dataStore.getPhyds().isEmpty() && dataStore.getPhyds().length() == 7) {
						timeOnValue = dataStore.getPhyds().substring(5, 6);
						timeOffValue = dataStore.getPhyds().substring(6, 7);
					} else {
						timeOnValue = "0";
						timeOffValue = "0";
					}
					timeOnPicker.setEnabled(true);
					timeOffPicker.setEnabled(true);
				} else {
					// Timer disabled
					timeOnValue = "0";
					timeOffValue = "0";
					timeOnPicker.setEnabled(false);
					timeOffPicker.setEnabled(false);
				}
				// Update UI to reflect the chosen values
				timeOnPicker.setValue(indexOfHourValue(timeOnValue));
				timeOffPicker.setValue(indexOfHourValue(timeOffValue));
			}
		});
	}

	/**
	 * Reverse lookup from an hour code to a picker index, for example "c" gives 12; a value that
	 * is not in the table, such as a space, gives 0.
	 */
	private int indexOfHourValue(String value) {
		for (int i = 0; i < hourOptions.length; i++) {
			if (hourOptions[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Accepts exactly three characters in the code and two in the second field; any other length,
	 * not only an empty one, shows the blank-fields dialog. For example, code "ABF", field "60"
	 * and hours "3" and "a" are saved as "ABF603a", which also turns fastMode on. The result is
	 * whatever saveOrInsert reports.
	 */
	private boolean validateInputs() {
		boolean valid = false;
		if (phyDsInput.getText().toString().length() != 3 || rssiInput.getText().toString().length() != 2) {
			valid = false;
		} else {
			String phyds = (phyDsInput.getText().toString()) + (rssiInput.getText().toString()) + timeOnValue + timeOffValue;
			dataStore.setPhyds(phyds);
			if (phyDsInput.getText().toString().substring(2, 3).equals("F")) {
				fastMode = true;
			} else {
				fastMode = false;
			}
			valid = true;
		}

		if (valid) {
			// Marked valid before the write, so clickClose will route through clickSave even if
			// saveOrInsert fails.
			dataValid = true;
			valid = dataStore.saveOrInsert();
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("Fields cannot be blank.");
			b.setPositiveButton("Ok", null);
			b.create().show();
		}

		return valid;
	}

	@Override
	public void showError(String message) {
	}

	@Override
	public void showProgress() {
	}

	@Override
	public void hideProgress() {
	}

	@Override
	public void showConfirm(boolean isError, String title, String message) {
	}

	public void showMessage(final String title, final String message) {
		// Posted to the UI thread so presenter callbacks on other threads can show it; a null
		// title is shown as empty.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(ConfigProximityActivity.this);
				b.setTitle(title != null ? title : "");
				b.setMessage(message);
				b.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), null);
				b.show();
			}
		});
	}

	private void setTransferOverlayVisible(boolean visible) {
		if (visible) {
			transferOverlay.setVisibility(View.VISIBLE);
			// A visible, clickable overlay takes the taps that reach it while a transfer runs.
			transferOverlay.setClickable(true);
		} else {
			// The label color is reset on every hide, ready for the next transfer.
			transferLabel.setTextColor(ContextCompat.getColor(this, R.color.theme_white));
			transferOverlay.setVisibility(View.GONE);
			transferOverlay.setClickable(false);
		}
	}

	@Override
	public void hideDialog() {
	}

	@Override
	public void showDetail(final SyncActions.SyncAction action, final OperationResult res) {
		switch (action) {
			case SEND_UPDATES_FAST:
				if (fastMode) {
					// After a fast send, fast mode gets an empty warning and normal mode resets
					// the presenter.
					syncService.showWarning("");
				} else {
					syncService.reset();
				}
				break;
			case SEND_UPDATES:
				syncService.setStatus("", false);
				break;
			case FETCH:
			case FETCH_FAST:
				// Posted to the main looper with a 675 ms delay, so the overlay stays up briefly
				// after a fetch before it disappears.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						setTransferOverlayVisible(false);
					}
				}, 675);
				break;
		}
	}

	@Override
	public void showHeader(SyncActions.SyncAction action) {
		setTransferOverlayVisible(true);
		transferLabel.setText(verifyingText);
	}

	@Override
	public void showStep(SyncActions.SyncAction action, int downloadPercentage, String text) {
		switch (action) {
			case SEND_UPDATES_FAST:
			case SEND_UPDATES:
			case FETCH:
			case FETCH_FAST:
				// A value above 100 clears the label; 0 to 100 shows the verifying text followed
				// by the percentage.
				if (downloadPercentage > 100) {
					transferLabel.setText("");
				} else {
					transferLabel.setText(verifyingText + "... " + downloadPercentage + "%");
				}
				break;
		}
	}

	public void clickClose(View view) {
		// With no validated save and no sync attempt there is nothing to keep, so the activity
		// just finishes. Otherwise it saves, and if validation fails the dialog appears and the
		// screen stays open.
		if (!dataValid && !syncRequested) {
			finish();
		} else {
			clickSave(null);
		}
	}

	public void clickLogout(View view) {
		String riskType = phyDsInput.getText().toString();
		// A code starting with "S" or "K" gets a message and no result; any other code returns
		// ISLOGOUT true and SAVED false under result code 22.
		if ((riskType.startsWith("S") || riskType.startsWith("K"))) {
			showMessage(null, "This mode has no logout function");
		} else {
			Intent iresult = new Intent();
			iresult.putExtra("ISLOGOUT", true);
			iresult.putExtra("SAVED", false);
			setResult(22, iresult);
			finish();
		}
	}

	public void clickSave(View view) {
		// Finishes only when validation and the store write both succeed; on failure the activity
		// stays open.
		if (validateInputs()) {
			Intent iresult = new Intent();
			iresult.putExtra("ISLOGOUT", false);
			iresult.putExtra("SAVED", true);
			setResult(22, iresult);
			finish();

		}
	}

	public void clickSync(View view) {
		checkStoragePermission();
		if (permissionGranted) {
			boolean isDataConnected = true;
			String errorMsg = "";
			// When the Wi-Fi-only setting is on and Wi-Fi is not connected, the user gets a
			// message and nothing else happens.
			if (isWifiOnlyEnabled() && !CommonHelper.isWifiConnected(this)) {
				isDataConnected = false;
				errorMsg = CommonHelper.getSettingOrDefault("00440", "Please connect to Wifi to connect to the Server.");
				showMessage(null, errorMsg);
			}
			if (isDataConnected) {
				syncRequested = true;
				if (validateInputs()) {
					// The presenter is handed control only after the current inputs have been
					// saved.
					syncService.setEditable(true);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_proximity_activity);
		bindViews();
		syncService = new SyncPresenter(ThreadPoolTaskExecutor.getInstance(), MainThreadExecutor.getInstance(), this);
		dataStore = new TrsnStore();
		// Layout of the stored string: characters 0 to 2 are the code, 3 and 4 the second field, 5
		// and 6 the hour codes.
		String data = dataStore.getPhyds();
		// 24 single-character codes, one per hour: "0" to "9", then "a" to "n" for 10 to 23.
		hourOptions = new String[]{"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f","g","h","i","j","k","l","m","n"};
		if (!data.isEmpty()) {
			if (data.length() >= 5) {
				codePrefix = data.substring(0, 3);
				timeOffSuffix = data.substring(3, 5);
			} else {
				codePrefix = data;
				timeOffSuffix = "60";
			}
			if (data.substring(2,3).equals("F")) {
				fastMode = true;
			} else {
				fastMode = false;
			}

			if (data.length() == 7) {
				timeOnValue = data.substring(5, 6);
				timeOffValue = data.substring(6, 7);
				// A space in either hour position is read as "0", which leaves the timer off.
				if (timeOnValue.equals(" ")) {
					timeOnValue = "0";
				}
				if (timeOffValue.equals(" ")) {
					timeOffValue = "0";
				}
			} else {
				timeOnValue = "0";
				timeOffValue = "0";
			}
			// The switch is set after the hour values are known; turning it on fires its listener,
			// which reads the hours from the store again.
			if (timeOnValue.equals("0") && timeOffValue.equals("0")) {
				timerSwitch.setChecked(false);
			} else {
				timerSwitch.setChecked(true);
			}

			timeOnPicker.setValue(indexOfHourValue(timeOnValue));
			timeOffPicker.setValue(indexOfHourValue(timeOffValue));
			phyDsInput.setText(codePrefix);
			rssiInput.setText(timeOffSuffix);
		}
		// Cleared so that loading the screen alone never makes clickClose save.
		dataValid = false;

		// Shown on every creation; wrong entries lead to a retry or finish, so the form is only
		// usable after the right password.
		showPasswordPrompt();
	}

	private String padTwoDigits(int value) {
		String digits = String.valueOf(value);
		// Adds a leading zero below 10, for example 6 gives "06"; values of 100 or more keep all
		// three digits.
		if (value < 10) {
			digits = "0" + String.valueOf(value);
		}
		return digits;
	}

	private void showPasswordPrompt() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View promptView = inflater.inflate(R.layout.prompt_password, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);

		final EditText editText = (EditText) promptView.findViewById(R.id.editTextPassword);
		final TextView textView = (TextView) promptView.findViewById(R.id.txtPassword);
		textView.setText(CommonHelper.getSettingOrDefault("00077", "PASSWORD") + " :");

		// The button labeled OK is the negative button and does the check; the one labeled CANCEL
		// is the positive button and closes the activity.
		alertDialogBuilder
				.setCancelable(false)
				.setNegativeButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
					@Override
			public void onClick(DialogInterface dialog, int id) {
				String passwordText = editText.getText().toString();
				String serverCode = dataStore.getCompanyN();
				Date d = Calendar.getInstance().getTime();
				// The expected password is the store's company value followed by each two-digit
				// year, month and day part doubled and padded, so month 03 adds "06" and day 31
				// adds "62".
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
				String date = sdf.format(d);
				String finalDate = "";
				for (String s : date.split("-")) {
					int i = Integer.parseInt(s) * 2;
					String s1 = padTwoDigits(i);
					finalDate += s1;
				}

				if (!passwordText.equals(serverCode+finalDate)) {
					String msg = CommonHelper.getSettingOrDefault("00533", "Wrong password!");
					AlertDialog.Builder alertDialogBuilderErr = new AlertDialog.Builder(ConfigProximityActivity.this);
					alertDialogBuilderErr.setCancelable(false);
					alertDialogBuilderErr.setMessage(msg);
					alertDialogBuilderErr.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							ConfigProximityActivity.this.finish();
						}
					});
					alertDialogBuilderErr.setNegativeButton(CommonHelper.getSettingOrDefault("00585", "RETRY"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Retry opens a new prompt instead of reusing the closed one.
							showPasswordPrompt();
						}
					});
					alertDialogBuilderErr.create().show();
				} else {
					dialog.dismiss();
				}
			}
		}).setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ConfigProximityActivity.this.finish();
			}
		});

		// create an alert dialog
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
}
