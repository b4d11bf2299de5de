/*
 * Launcher screen that shows a layout, picks the first real screen from stored settings and then
 * finishes itself. openFirstScreen registers with the app, builds the intent and unregisters just
 * before starting it, so the app's activity list does not keep this short-lived screen.
 */
package com.bratenix.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bratenix.R;
import com.bratenix.ui.LoginActivity;
import com.bratenix.ui.appstore.FirstUseActivity;
import com.bratenix.ui.elog.ELogActivity;
import com.bratenix.ui.proximity.ProximityActivity;

import app.asset.TrsnStore;

public class PDroidActivity extends Activity {
	
    private static final String TAG = "PDroidActivity";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        
        PDroidApp.registerActivity(this);
        
        openFirstScreen();
    }
    
    /**
     * Rules: blank setup goes to first use; otherwise login, unless the level starts with O, S or
     * K and the disable flag is not "1" (proximity), or with R, no disable flag and a signed-in
     * user (event log). Example: level "O2", dis "0", no user gives proximity with needLogin true.
     */
    private void openFirstScreen() {
    	Boolean disable = false;
    	TrsnStore settings = PDroidApp.getSettings();
    	String level = settings.getPhyds();
    	
    	Intent i;
    	if (settings.isSetupBlank()){
    		i = new Intent(this, FirstUseActivity.class);
    	} else {
	    	i = new Intent(this, LoginActivity.class);
	    	if (settings.getDis().equals("1"))
	    		disable = true;

	    	// An empty level skips all letter checks and keeps the login intent.
	    	if (!level.isEmpty()){
	    		
		    	if ((level.substring(0, 1).equals("O"))
		    		|| (level.substring(0, 1).equals("S"))
		    		|| (level.substring(0, 1).equals("K"))){
		    		Log.e("LOG IN", settings.getUserOn());					
		    		if (!disable){
			    		i = new Intent(this, ProximityActivity.class);
				    	if (settings.getUserOn().isEmpty())
				    	{	
					    	if (level.substring(0, 1).equals("O")){
					    		i.putExtra("needLogin",  true);
		    			}
		    		}
		    		}
		    				    		
		    	} else if ((level.substring(0, 1).equals("R"))
			    		&& (!disable)
		    			&& (!settings.getUserOn().isEmpty())){
			    		i = new Intent(this, ELogActivity.class);
		    	}
            }
	    }

    	// If the target already runs in this task, the screens above it are closed.
    	i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	PDroidApp.unregisterActivity(this);
        startActivity(i);    	
        finish();
    	
    }
    
    @Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}
	
        
}
