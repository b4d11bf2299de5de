/*
 * Compound view built from the asset_info layout: a text field holding an asset identifier and a
 * button. A button click or refresh() reads that text, queries the local SQLite database by
 * joining the asset to its office, floor and location, and shows the result as multi-line text in
 * a MessageDialog. If the identifier is blank or no row matches, a fixed failure message is shown
 * instead. Each lookup opens its own DatabaseHelper and closes the cursor, database and helper
 * before the dialog appears.
 */
package com.bratenix.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratenix.R;

import app.inspection.DatabaseHelper;
import app.asset.CommonHelper;
import app.ui.MessageDialog;

public class AssetInfoLayout  extends LinearLayout{

	/**
	 * Captured at the end of initView; used to build dialogs, database helpers and the view
	 * intent.
	 */
	private Context hostContext;
	private Button assetButton;
	private TextView assetText;
	
	/**
	 * Builds a MessageDialog with an empty title and a neutral button that dismisses it. The
	 * button label comes from CommonHelper settings, with "OK" as the fallback. When showMap is
	 * true, a second button launches a view intent.
	 */
	private void showInfoDialog(String msg, boolean showMap)
    {
    	MessageDialog dialog = new MessageDialog(hostContext, "", msg);
		
		dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		if(showMap ){
			// put an option for map
			dialog.setNegativeButton("See Map", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Uri address = Uri.parse("http://www.yahoo.com");
					Intent mapsIntent = new Intent(Intent.ACTION_VIEW, address);
					try{
						// ActivityNotFoundException is swallowed, so the dialog still closes when
						// no app handles the intent.
						hostContext.startActivity(mapsIntent);
						
					}catch(ActivityNotFoundException ex){
					}
					
					dialog.dismiss();
				}
			});
		}
		
		dialog.show();
    }
	
	
	public AssetInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

		
	public AssetInfoLayout(Context context) {
		super(context);
		
		initView(context);
	}

	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this LinearLayout
	 * and findViewById on this finds them.
	 */
	private void initView(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		inflater.inflate(R.layout.asset_info, this, true);
		
		assetText = (TextView)findViewById(R.id.textPUAssetInfo);
		assetButton = (Button)findViewById(R.id.buttonAssetInfo);
		assetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View source) {
				// load asset info from the database
				String asset = getAsset();
				loadAssetInfo(asset);	
			}
		});
		
		
	
		hostContext = this.getContext();
	}

	public void refresh(){
		String asset = getAsset();
		loadAssetInfo(asset);
	}
	
	/**
	 * Starts with the failure text, which is replaced only when the query returns a row. Blank
	 * input such as "   " trims to "" and skips the database entirely.
	 */
	public void loadAssetInfo(String asset){
		String assetInfo = "Asset information could not be loaded at this time.";
		if(!asset.trim().equals("")){
			
			// IFNULL turns a null column into "-", so every output line has a value. Because the
			// joins are inner joins, an asset without a matching office, floor or location returns
			// no row.
			String strSQL = "SELECT IFNULL(TRLOCATI.NAME, '-') AS LOCATION, IFNULL(TRFLOOR.FLOOR, '-') AS FLOOR, IFNULL(TROFFICE.NAME, '-') AS OFFICE, IFNULL(TRLOCATI.ADDRESS, '-') AS ADDRESS, IFNULL(TRLOCATI.CITY, '-') AS CITY, IFNULL(TRLOCATI.POSTAL, '-') AS POSTAL, \n" +
			"IFNULL(MASSET.ALAT, '-') AS LATITUDE, IFNULL(MASSET.ALONG, '-') AS LONGITUDE, IFNULL(MASSET.SERIAL, '-') AS SERIAL, IFNULL(MASSET.MODEL, '-') AS MODEL, IFNULL(MASSET.MAKE, '-') AS MAKE, \n" +
			"IFNULL(MASSET.DESCR, '-') AS ADESCR FROM MASSET INNER JOIN TROFFICE ON MASSET.OFFICE = TROFFICE.LABEL \n" +
			"INNER JOIN TRFLOOR ON TROFFICE.Floor = TRFLOOR.ID INNER JOIN TRLOCATI ON TRFLOOR.LOCID = TRLOCATI.ID WHERE MASSET.ASSET = ?";
			
			String[] params = new String[] { asset };
	        DatabaseHelper localDB=new DatabaseHelper(hostContext);
	        SQLiteDatabase db_x=localDB.getReadableDatabase();
	        Cursor cur_x=null;
	        try{
	        	cur_x=db_x.rawQuery(strSQL, params);
	        	// Only the first row is read. The text is eight location lines, a dashed
	        	// separator, then description, serial, model and make.
	        	if (cur_x.moveToFirst() ) {
	        		
	        		assetInfo = cur_x.getString( cur_x.getColumnIndex("LOCATION"));
	        		assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("FLOOR"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("OFFICE"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("ADDRESS"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("CITY"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("POSTAL"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("LATITUDE"));  
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("LONGITUDE"));
	            	assetInfo += "\n----------";
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("ADESCR"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("SERIAL"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("MODEL"));
	            	assetInfo += "\n" + cur_x.getString( cur_x.getColumnIndex("MAKE"));
	        	}
	        }finally{
	        	if(cur_x != null){
	        		cur_x.close();
	        	}
	        	
	        	if(db_x.isOpen()){
	        		db_x.close();
	        	}
	        	
	        	localDB.close();
	        }
		}
		
		// Passes false, so this path never offers the map button.
		showInfoDialog(assetInfo, false);
	}
	
	/**
	 * The field's current text is the lookup key for loadAssetInfo.
	 */
	public String getAsset(){
		return assetText.getText().toString();
	
	}
	
	/**
	 * Writes the same field getAsset reads, so a following refresh() looks up this value.
	 */
	public void setAssetInfo(String assetInfo){
		assetText.setText(assetInfo);
	}
}
