/*
 * Authenticates a user role on a background thread and then, on the UI thread, sends the user to
 * the configuration, proximity, e-log, sync or landing screen, or shows a blocking dialog.
 * onPostExecute chooses the path: admins go to configuration, account codes starting with O, S, K
 * or R go straight to checkVersionAndRoute, and every other code passes through checkVersion,
 * which tests subscription expiry and the saved version code first. The routing helpers read the
 * shared TrsnStore singleton (tracking version, account code, dis flag, login state, last sync
 * date). Most branches finish the current activity and start another. dialogToken carries the
 * orientation-lock token from each lock call to its matching unlock in a dialog button.
 */
package app.sync2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.ConfigurationActivity;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.WirelessActivity;
import com.bratenix.ui.elog.ELogActivity;
import com.bratenix.ui.proximity.ProximityActivity;

import app.auth.Authenticator;
import app.auth.ResultEntry;
import app.asset.CommonHelper;
import app.asset.PAliasList;
import app.asset.Placement;
import app.asset.Translator;
import app.asset.TrsnStore;
import app.db.option.StateHandler;
import app.db.option.ViewActions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LoginFlowTask extends AsyncTask<String, Void, ResultEntry> {

	/**
	 * Built lazily by buildCancelDialog on the first showSyncPrompt and then reused. Each prompt
	 * branch overwrites its message and positive button, while its CANCEL button always leads to
	 * the landing screen.
	 */
	private androidx.appcompat.app.AlertDialog.Builder alertDialog;

	private Activity activity;

	/**
	 * Token returned by CommonHelper.lockOrientation when locking and handed back when unlocking.
	 * Each new lock overwrites it.
	 */
	private int dialogToken;

	private UserType userRole;

	private Authenticator service;

	/**
	 * Set only by the five-argument constructor. Every use is null-checked, so without it the
	 * must-sync and failed-login callbacks do nothing.
	 */
	private ViewActions sessionActions;

	/**
	 * Hidden in onPreExecute and shown again at the start of onPostExecute.
	 */
	private StateHandler progressListener;

	
	/**
	 * Routes by tracking version. For example, "6.4" parses to 6.4, which is at least 6.384, so
	 * the login-state path applies. "6.38", an unparsable value (-1.0) or a null version falls
	 * back to routeByPrefix.
	 */
	private void checkVersionAndRoute() {
		// Reset is called on the shared store before any value is read from it, the same order
		// isExpired uses.
		TrsnStore.getInstance().reset();
		TrsnStore store =  TrsnStore.getInstance();
			
		if(store.getITrackVer() != null){
			double version;
			try{
				version = Double.parseDouble(store.getITrackVer());
			} catch (NumberFormatException e){
				version = -1.0;
			}
			// from version 6.384 on, routing also depends on the login state
			if(version >= 6.384){
				// When a sync is required, the only action is onRefresh; there is no navigation
				// and no dialog here.
				if(store.isMustSync()) {
					if (this.sessionActions != null) {
						this.sessionActions.onRefresh();
					}
				}else{

					String phyds = store.getPhyds();
					if(!phyds.isEmpty()){
						// A dis flag of "1" shows a non-cancelable error dialog and leaves the
						// user on the current activity. Orientation stays locked until OK is
						// pressed.
						if (store.getDis().equals("1")){
							this.dialogToken = CommonHelper.lockOrientation(this.activity, true, 0); //lock orientation
							String message = CommonHelper.getSettingOrDefault("00596", "Error 756 has occurred. Please contact system administrator.");
							androidx.appcompat.app.AlertDialog.Builder errorDialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity,R.style.Theme_AppCompat_Dialog_Alert);
							errorDialog.setCancelable(false);
							errorDialog.setMessage(message);
							errorDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int id) {
									dialogInterface.dismiss();
									CommonHelper.lockOrientation(activity, false, dialogToken); //unlock orientation
								}
							});
							if(!this.activity.isFinishing()){
								errorDialog.show();
							};
						}else{
								// substring(0,1) is the first character. It is reached only after
								// the isEmpty check above.
								if(phyds.substring(0,1).equals("O") || phyds.substring(0,1).equals("S") || phyds.substring(0,1).equals("K")){  //first character O, S or K = proximity module
									Intent intent = new Intent(PDroidApp.getAppContext(), ProximityActivity.class);
									// The activity is unregistered and finished before the new one
									// is started, and the intent uses the application context.
									PDroidApp.unregisterActivity(this.activity);
									this.activity.finish();
									this.activity.startActivity(intent);
								}else if(phyds.substring(0,1).equals("R")){  //first character R = e-log module

									Intent intent = new Intent(PDroidApp.getAppContext(), ELogActivity.class);
									PDroidApp.unregisterActivity(this.activity);
									this.activity.finish();
									this.activity.startActivity(intent);
								}else{
									// Account codes with any other first character fall through to
									// the login-state prompt.
									showSyncPrompt(store);
								}
						}

					}else{
						showSyncPrompt(store);
					}

				}

			}else{  //earlier version where the prefix determined the processing module
				routeByPrefix(store);

			}

		}else{
			routeByPrefix(store);

		}

	}



	/**
	 * Creates the non-cancelable prompt with only its CANCEL button. Its message and positive
	 * button are filled in later by showSyncPrompt.
	 */
	private void buildCancelDialog(){
		this.alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity, R.style.Theme_AppCompat_Dialog_Alert);
		this.alertDialog.setCancelable(false);
		this.alertDialog.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
				PDroidApp.unregisterActivity(activity);
				activity.finish();
				activity.startActivity(intent);
				dialogInterface.dismiss();
			}
		});


	}

	
	
	/**
	 * Chooses a prompt from the stored login state. Both positive buttons in each branch open
	 * WirelessActivity; only the message and label depend on whether work is pending.
	 */
	private void showSyncPrompt(TrsnStore store){
		UserType status = store.getLoginState();
		
		
		
		if(this.alertDialog == null){
			buildCancelDialog();
		}
		switch (status){
			
		case DIFFUSER: // different user
			
			if(store.hasPendingWork(true)){
				this.alertDialog.setMessage(CommonHelper.getSettingOrDefault("00427",PDroidApp.getAppContext().getResources().getString(R.string.CurrentLoginDifferentWithData)));
				// This button label is a literal, unlike the other labels, which are read through
				// getSettingOrDefault.
				this.alertDialog.setPositiveButton("Send Data", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int i) {
						PDroidApp.unregisterActivity(activity);

						Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
						activity.finish();
						activity.startActivity(intent);

						dialogInterface.dismiss();
					}
				});

			}else{ //different user without pending data
				this.alertDialog.setMessage(CommonHelper.getSettingOrDefault("00428",PDroidApp.getAppContext().getResources().getString(R.string.CurrentLoginDifferentWithoutData)));
				this.alertDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00056", "SYNC"), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int i) {
						PDroidApp.unregisterActivity(activity);

						Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
						activity.finish();
						activity.startActivity(intent);

						dialogInterface.dismiss();
					}
				});
				
			}
			
			if(!this.activity.isFinishing() && this.alertDialog !=null){
				this.alertDialog.show();
			}
			
			
			// Called right after the dialog is shown, regardless of which button is later pressed.
			store.stampLastLogin();

			break;
		// Unlike the other cases, this one never calls stampLastLogin.
		case SAMEUSER: //same user

			//same user whose last sync is more than 3 days old ==> prompt to sync
			Date today = Calendar.getInstance().getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
			String strToday = dateFormat.format(today);
			String datelast = store.fetchLastSync();
			Date dateLast = null;
			// An empty or unparsable last-sync date leaves dateLast null, so daysDiff stays 0 and
			// the user is routed without a prompt.
			if (!datelast.equalsIgnoreCase("")){
				try {
					dateLast = dateFormat.parse(datelast);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			int daysDiff = 0;
			if ((strToday != null) && (dateLast != null)){
				// Today includes the time of day while the parsed date is midnight, and the
				// integer division drops partial days. A sync 3 days and 15 hours ago gives 3,
				// which does not prompt, while 4 days gives 4, which does.
				daysDiff = (int) ((today.getTime()-dateLast.getTime())/(1000*60*60*24));
			};

			if (daysDiff > 3){
				if(store.hasPendingWork(true)){
					this.alertDialog.setMessage(CommonHelper.getSettingOrDefault("00429",PDroidApp.getAppContext().getResources().getString(R.string.LastSyncWithData)));
					this.alertDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00013", "Send date"), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							PDroidApp.unregisterActivity(activity);

							Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
							activity.finish();
							activity.startActivity(intent);

							dialogInterface.dismiss();
						}
					});

				}else{
					this.alertDialog.setMessage(CommonHelper.getSettingOrDefault("00434",PDroidApp.getAppContext().getString(R.string.LastSyncWithOutData)));
					this.alertDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00056", "SYNC"), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							PDroidApp.unregisterActivity(activity);

							Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
							activity.finish();
							activity.startActivity(intent);

							dialogInterface.dismiss();
						}
					});
				}
				if(!this.activity.isFinishing() && this.alertDialog != null){
					this.alertDialog.show();
				}

			}else{
				routeByPrefix(store);

			}

			break;
		// Routes first, then records this login; the default branch below does the same for any
		// other state, such as ADMIN or USER.
		case FIRSTTIME: //account code not used on this device before
			routeByPrefix(store);

			store.stampLastLogin();

			break;
		default:
			routeByPrefix(store);

			store.stampLastLogin();
			
			break;
		}

	}
	
	/**
	 * Locks orientation while the error is shown. OK dismisses the dialog, unlocks with the saved
	 * token and opens WirelessActivity.
	 */
	private void showVersionError(String err){
		//show alert and restore orientation
		this.dialogToken  = CommonHelper.lockOrientation(this.activity, true, 0);
		androidx.appcompat.app.AlertDialog.Builder errorDialog  = new androidx.appcompat.app.AlertDialog.Builder(this.activity,R.style.Theme_AppCompat_Dialog_Alert);
		errorDialog.setCancelable(false);
		errorDialog.setMessage(err);
		errorDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				CommonHelper.lockOrientation(activity, false, dialogToken);
				Intent intent = new Intent(activity, WirelessActivity.class);
				activity.finish();
				activity.startActivity(intent);
			}
		});	
		if(!this.activity.isFinishing()){
			errorDialog.show();    
		};				
	}
	
	private void openConfiguration(){
		//open configuration activity
		Intent intent = new Intent(PDroidApp.getAppContext(), ConfigurationActivity.class);
		this.activity.finish();
		this.activity.startActivity(intent);
	}
	
	
	/**
	 * Expiry is tested before the version code, so an expired subscription goes to
	 * WirelessActivity with the isExpired extra even when the version is current.
	 */
	private void checkVersion(){
		Translator strings = new Translator(); 
		int buildCode = CommonHelper.getVersionCode(this.activity);
		int storedCode = -1;
		try{
			storedCode = Integer.parseInt(CommonHelper.readSavedVersion(this.activity));
		}catch(NumberFormatException nfe){
			storedCode = -1;
		}
		//determine subscription status
		if(isExpired()){
			Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
			intent.putExtra("isExpired", true);
			PDroidApp.unregisterActivity(this.activity);
			this.activity.finish();
			this.activity.startActivity(intent);
			return;
		} 
		
		// Routing needs a saved code of at least 0 that is also no lower than the installed build
		// code. For example, build 120 with saved 120 routes, saved 119 shows the error, and a
		// non-numeric saved value becomes -1 and shows the error.
		if((storedCode > -1) && (storedCode >= buildCode)){
			this.checkVersionAndRoute();
		} else {
			String err = strings.translate("00335");
			// An empty translation for key 00335 falls back to the built-in English message.
			err = (err.equalsIgnoreCase("")) ? "Please send your data then perform a sync, your version is out of date." : strings.translate("00335");
			showVersionError(err);
		}  

	}
	
	
	/**
	 * Only tracking versions of 6.384 or above can expire. The subscription expires when the whole
	 * days since the last sync exceed the allowed days, and an empty last-sync date never expires.
	 */
	private boolean isExpired(){
		TrsnStore.getInstance().reset();
		TrsnStore store =  TrsnStore.getInstance();
		boolean isExpired = false;
		
		if(store.getITrackVer() != null){
			double version;
			try{
				version = Double.parseDouble(store.getITrackVer());
			} catch (NumberFormatException e){
				version = -1.0;
			}
			if(version >= 6.384){
				Date today = Calendar.getInstance().getTime();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
				String strToday = dateFormat.format(today);
				String datelast = store.fetchLastSync();
				Date dateLast = null;
				if (!datelast.equalsIgnoreCase("")){
					try {
						dateLast = dateFormat.parse(datelast);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				};

				int daysDiff = 0;
				if ((strToday != null) && (dateLast != null)){
					daysDiff = (int) ((today.getTime()-dateLast.getTime())/(1000*60*60*24));
				};
				
				PAliasList vocab = PDroidApp.getSessionManager();
				Placement label;
				// Default allowance. A LogicC entry whose label is "y" in any case and whose
				// category is non-blank replaces it. For example, category "14" with a sync 15
				// days ago gives 15 > 14, so the subscription is expired. A parsed value of 0 or
				// less reverts to 30.
				int daysAllowed = 30;
				if(vocab != null){
					//get subscription expiration from resources
					label = vocab.findByScreenAndField("All", "LogicC");
					if((label.getLabel().compareToIgnoreCase("y") == 0) && (label.getCategory() != null) && (!label.getCategory().isEmpty()) && (!label.getCategory().equals(" "))){
						daysAllowed = Integer.parseInt(label.getCategory());
						if(daysAllowed <= 0){
							daysAllowed = 30;
						}
					} 
				}
				
				if(daysDiff > daysAllowed){
					isExpired = true;
				}
			}
		}

		return isExpired;
	}
	
	
	/**
	 * O, S and K codes open the proximity module and R opens e-log, setting stop. Any other case
	 * falls to the block at the end.
	 */
	private void routeByPrefix(TrsnStore store){

		boolean stop = false;

		String phyds = store.getPhyds();
		String dis = store.getDis();
		if(!phyds.isEmpty()){
			// Here the error dialog is shown but stop stays false, so the block below also runs
			// and starts WirelessActivity with isExpiredUser.
			if (dis.equals("1")){
				this.dialogToken = CommonHelper.lockOrientation(this.activity, true, 0); //lock orientation
				String message = CommonHelper.getSettingOrDefault("00596", "Error 756 has occurred. Please contact system administrator.");
				androidx.appcompat.app.AlertDialog.Builder errorDialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity,R.style.Theme_AppCompat_Dialog_Alert);
				errorDialog.setCancelable(false);
				errorDialog.setMessage(message);
				errorDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						dialogInterface.dismiss();
						CommonHelper.lockOrientation(activity, false, dialogToken); //unlock orientation
					}
				});
				if(!this.activity.isFinishing()){
					errorDialog.show();
				};

			}else{
				if(phyds.substring(0,1).equals("O") || phyds.substring(0,1).equals("S") || phyds.substring(0,1).equals("K")){  //first character O, S or K = proximity module
					Intent intent = new Intent(PDroidApp.getAppContext(), ProximityActivity.class);
					PDroidApp.unregisterActivity(this.activity);
					this.activity.finish();
					this.activity.startActivity(intent);
					stop = true;
				}else if(phyds.substring(0,1).equals("R")){  //first character R = e-log module

					Intent intent = new Intent(PDroidApp.getAppContext(), ELogActivity.class);
					PDroidApp.unregisterActivity(this.activity);
					this.activity.finish();
					this.activity.startActivity(intent);
					stop = true;
				}
			}

		}

		// An empty or unmatched account code ends here: dis "1" opens WirelessActivity with the
		// isExpiredUser extra, anything else opens the landing screen.
		if (!stop){
			if (dis.equals("1")){
				Intent intent = new Intent(PDroidApp.getAppContext(), WirelessActivity.class);
				intent.putExtra("isExpiredUser", true);
				PDroidApp.unregisterActivity(this.activity);
				this.activity.finish();
				this.activity.startActivity(intent);
			}else{
				//route to landing page
				Intent intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
				PDroidApp.unregisterActivity(this.activity);
				this.activity.finish();
				this.activity.startActivity(intent);
			}
		}

	}

	/**
	 * Leaves sessionActions null.
	 */
	public LoginFlowTask(Activity activity, UserType userType, Authenticator service, StateHandler progressListener) {
		this.activity = activity;
		this.userRole = userType;
		this.service = service;
		this.progressListener = progressListener;
	}
	

	/**
	 * params are ignored; the role given to the constructor decides what is authenticated.
	 */
	@Override
	public ResultEntry doInBackground(String... params) {
		return this.service.authenticate(this.userRole);
	}

 
	@Override
	public void onPostExecute(ResultEntry loginResponse) {
		this.progressListener.show();
		// Admins go to configuration without the version or expiry checks.
		if(loginResponse.isActive()){
			if(loginResponse.getResult() == UserType.ADMIN){
				this.openConfiguration();
			}else{  //route by account code prefix
					String phyds = TrsnStore.getInstance().getPhyds();
					if(!phyds.isEmpty()){
						// These four prefixes skip checkVersion, so no expiry or saved-version
						// test runs for them.
						if((phyds.substring(0,1).equals("O")) || (phyds.substring(0,1).equals("S")) || 
								(phyds.substring(0,1).equals("K")) || (phyds.substring(0,1).equals("R"))){

							checkVersionAndRoute();

						}else{
							checkVersion();
						}
					}else{
						checkVersion();

					}					
					
			}
		}else{
			Translator strings  = new Translator(); 
			String invalid = strings.translate("00018");
			// The expected text is the translation of 00018, or "Invalid login." when that is
			// empty. A matching response only resets the session; any other failure text stops it
			// and shows an error dialog.
			invalid = (invalid.equalsIgnoreCase("")) ? "Invalid login." : strings.translate("00018");
			if(loginResponse.getText().equals(invalid)){
				if (sessionActions != null) {
					sessionActions.onReset();
				}
			} else {
				if (sessionActions != null) {
					sessionActions.onStop();
				}
				this.dialogToken = CommonHelper.lockOrientation(this.activity, true, 0);
				androidx.appcompat.app.AlertDialog.Builder errorDialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity,R.style.Theme_AppCompat_Dialog_Alert);
				errorDialog.setCancelable(false);
				errorDialog.setTitle("ERROR");
				errorDialog.setMessage(loginResponse.getText());
				errorDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {

					// The OK click only unlocks orientation; an AlertDialog button also dismisses
					// the dialog itself.
					public void onClick(DialogInterface dialogInterface, int i) {
						CommonHelper.lockOrientation(activity, false, dialogToken);
					}
				});	
				if(!this.activity.isFinishing()){
					errorDialog.show();    
				};
				
			}
		}
	}

	
@Override
public void onPreExecute() {
	// Runs on the UI thread before doInBackground starts.
	this.progressListener.hide();
}
	
	public LoginFlowTask(Activity activity, UserType userRole, Authenticator service, StateHandler progressListener, ViewActions sessionActions) {
		this.activity = activity;
		this.userRole = userRole;
		this.service = service;
		this.progressListener = progressListener;
		this.sessionActions = sessionActions;
	}

	// ── Inner types ─────────────────────────────────────────────

	public enum UserType {
		/**
		 * ADMIN is compared against the authentication result in onPostExecute, while DIFFUSER,
		 * SAMEUSER and FIRSTTIME are read from the store's login state in showSyncPrompt.
		 */
		ADMIN,
		USER,
		DIFFUSER,
		SAMEUSER,
		FIRSTTIME
	}
}
