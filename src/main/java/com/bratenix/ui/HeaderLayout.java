/*
 * Header bar view holding a title, a menu button and a logout button. The session manager's alias
 * list decides which button is visible and which dialog the logout button opens. When the
 * "All"/"Logout" entry matches "y", a three-choice sign-off dialog opens; otherwise an exit
 * confirmation opens. Each confirming choice clears user data and settings fields and then calls
 * PDroidApp.exitApp through resetAppState. The exit dialog's OK first notifies any registered
 * OnHeaderButtonListener.
 */
package com.bratenix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.PAliasList;

public class HeaderLayout extends LinearLayout {
	private ImageButton logoutButton;
	private ImageButton menuButton;
	private TextView titleText;
	/**
	 * Optional callback that the exit dialog's OK runs before app state is cleared; null means
	 * none.
	 */
	private OnHeaderButtonListener headerListener;
	
	/**
	 * Stores the value returned by CommonHelper.lockOrientation in showLogoutPrompt.
	 */
	private int themeResId;
	
	public HeaderLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor preview, inflation and session lookups are skipped and the view
		// fields stay null.
		if (isInEditMode())
			return;

		LayoutInflater inflater = LayoutInflater.from(context);		
		inflater.inflate(R.layout.header, this, true);

		logoutButton = (ImageButton)findViewById(R.id.header_logout_button);
		menuButton = (ImageButton)findViewById(R.id.header_menu_button);
		titleText = (TextView)findViewById(R.id.header_title);

		logoutButton.setOnClickListener(new View.OnClickListener() {				

			@Override
			public void onClick(View v) {
				onLogoutClicked(context);				
			}
		});
		
		// Sets the initial button visibility from the session; call it again when the session
		// changes.
		updateButtons();
	}

	public interface OnHeaderButtonListener{
		void onHeaderAction();
	}
	
	public void setOnHeaderButtonListener(OnHeaderButtonListener listener){		
		this.headerListener = listener;
	}
	
	/**
	 * True only when a session manager exists and its "All"/"Logout" entry matches "y"; with no
	 * session, the exit dialog is used.
	 */
	private boolean isLogoutEnabled(){
		 boolean visible = false;
		 PAliasList pSessionML = PDroidApp.getSessionManager();
		 
		 if(pSessionML != null && pSessionML.findByScreenAndField("All", "Logout").matchesLabel("y")){
			 visible = true;
		 }
		 
		 return visible;
	}
	
	public static void resetAppState(){
    	PDroidApp.exitApp();
    }
	
	private void showSignOffDialog(Context context)
    {
    	// Not cancelable, so the user must choose one of the three buttons.
    	AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Mustard_Theme);
		builder.setCancelable(false);
		builder.setMessage(CommonHelper.getSettingOrDefault("00435", 
				"Do you want to SIGN OFF and clear all data from this device?"));
		// LOGOUT runs checkVersionUpdate, then clears user data and settings fields before
		// exiting.
		builder.setNegativeButton(CommonHelper.getSettingOrDefault("00270", "LOGOUT"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				PDroidApp.checkVersionUpdate();
				
				PDroidApp.updateUserData("");
				
				PDroidApp.getSettings().resetFields();
				
				resetAppState();					
			}
		});
		
		builder.setNeutralButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		
		// Sign Off/Clear calls flagLegacyVersion and updateFlags where LOGOUT calls
		// checkVersionUpdate; both then clear the same data and exit.
		builder.setPositiveButton(CommonHelper.getSettingOrDefault("00436", "Sign Off/Clear"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				PDroidApp.flagLegacyVersion();				
				PDroidApp.updateFlags();
				
				PDroidApp.updateUserData("");
				
				PDroidApp.getSettings().resetFields();
				
				resetAppState();
				
			}
		});

		builder.show();
    }
	
	public void showExitDialog(Context context){		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Dark_Theme);
		
		builder.setMessage(CommonHelper.getSettingOrDefault("00067", "Are you sure you wish to EXIT?"));
		builder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The listener runs before user data and settings are cleared, so it still sees
				// the current state.
				if(headerListener != null){
					headerListener.onHeaderAction();
				}
				
				PDroidApp.checkVersionUpdate();
				PDroidApp.updateUserData("");
				
				PDroidApp.getSettings().resetFields();
				
				HeaderLayout.resetAppState();
				
				// exit the app
			}
		});
		
		builder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		
			
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void setLogoutButtonVisibility(int visibility) {
		logoutButton.setVisibility(visibility);
	} 

	public void setTitleText(String title) {
		titleText.setText(title);
	} 
	
	/**
	 * A "Menu" label equal to "y" ignoring case, such as "Y", shows the menu and hides logout; any
	 * other label does the reverse. With no session manager the menu is hidden and logout keeps
	 * its current visibility.
	 */
	public void updateButtons(){
		PAliasList sessionManager = PDroidApp.getSessionManager();
		if(sessionManager != null){
			 if(sessionManager.findByScreenAndField("All", "Menu").getLabel().compareToIgnoreCase("y")  == 0){
				 this.menuButton.setVisibility(View.VISIBLE);
				 this.logoutButton.setVisibility(View.GONE);
			 }else{
				 this.menuButton.setVisibility(View.GONE);
				 this.logoutButton.setVisibility(View.VISIBLE);
			 }
		}else{
			this.menuButton.setVisibility(View.GONE);
		}
		 
	}
	
	/**
	 * Locks orientation first, then picks the same dialog as onLogoutClicked.
	 */
	public void showLogoutPrompt(Activity context){
		themeResId = CommonHelper.lockOrientation(context, true, 0);
		
		if(isLogoutEnabled()){
			showSignOffDialog(context);
		}else{
			showExitDialog(context);
		}
	}
	
	public ImageButton getMenu() {
		return menuButton;
	} 
	
	/**
	 * Used by the logout button's listener. It makes the same choice as showLogoutPrompt but
	 * without the orientation lock.
	 */
	public void onLogoutClicked(Context context){
		if(isLogoutEnabled()){
			showSignOffDialog(context);
		}else{
			showExitDialog(context);
		}
	}
	
}
