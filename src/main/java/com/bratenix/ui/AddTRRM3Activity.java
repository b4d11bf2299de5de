/*
 * Shows and edits one block of free text stored across the ten DATA columns of a TRRM3 row. For
 * repair type "S" the row is linked to the repair owner, and for other types to the repair detail
 * id. onCreate reads the shared ComplexRepairDetail and flags from the intent, and initViews
 * applies session placements to decide which save controls, spinner and header appear. loadData
 * then fills the editor and sets statusText to "M" for an existing row or "Y" for a new one;
 * saveData splits the text into 255-character chunks and inserts or updates according to that
 * marker. Leaving may prompt to save before navigateBack picks the previous screen.
 */
package com.bratenix.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.repair.EditLineItemActivity;

import app.inspection.DatabaseHelper;
import app.asset.Translator;
import app.asset.CommonHelper;
import app.asset.TrsnStore;
import app.asset.Placement;
import app.asset.PAliasList;
import app.sync2.MenuBuildTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import app.model.repair.ComplexRepairDetail;
import app.navigation.ActivitySwitcher;
import app.navigation.InputLengthLimiter;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class AddTRRM3Activity extends AppCompatActivity {
	/**
	 * Static, so the value is shared by every instance and kept between launches. onCreate
	 * replaces it only when the intent carries "complexRDObj", and most methods read its repair
	 * type and ids without a null check.
	 */
	private static ComplexRepairDetail complexRdObj;
	private static final int SAVE_BACK_ID = 1;
	private static final int SAVE_ID = 2;
	private static final int SEPARATOR_ID = 50;
	private static final int LOGOUT_ID = 99;
	/**
	 * Reused as the extras map for ActivitySwitcher when navigating back, and cleared before each
	 * use.
	 */
	private HashMap<String, Object> params;
	/**
	 * Kept so that onPause can dismiss the progress shown while switching screens.
	 */
	private ProgressDialog progressDialog;
	
	private ImageView saveButton;
	private ImageView saveBackButton;
	/**
	 * Holds the edited text; limitInputLength caps its length at 2530 and countWatcher mirrors
	 * that length in countText.
	 */
	private EditText dataEditText;
	/**
	 * Acts as the insert or update marker: "Y" or blank makes saveData insert and "M" makes it
	 * update. Its text is also written to the NEW column.
	 */
	private TextView statusText;
	private TextView countText;
	private Spinner priTextSpinner;
	/**
	 * Index 0 holds defaultPriText as a prompt and later entries are PRITEXT values; stays null if
	 * the query returns no rows.
	 */
	private String[] priTextOptions;
	private String defaultPriText;
	private ActionDialog menu;
	private LinearLayout menuDisplay;

	/**
	 * Set only from the presence of the "PHYDS" extra, whatever its value. It controls header
	 * hiding and is passed on to EditLineItemActivity.
	 */
	private boolean phydsMode = false;
	private final TextWatcher countWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// For example, 12 characters show as "12/2530", which is the same cap that
			// limitInputLength applies.
			countText.setText(String.format("%1$s/%2$s", String.valueOf(s.length()), "2530"));
		}
	};
	/**
	 * Set from the outcome of saveData and by the No answer in confirmBack; while true,
	 * confirmBack goes back without prompting.
	 */
	private boolean saved = false;
	/**
	 * Null when no TRRM3 row exists, so any text then counts as changed in confirmBack.
	 */
	private String originalData = null;

	/**
	 * Action for Pritext names
	 */
	private String action = "";

	/**
	 * Finds the views and applies the settings that control them
	 */
	private void initViews() {
		priTextSpinner = findViewById(R.id.spnPriTextTRRM3);
		if (saveButton == null)
			saveButton = findViewById(R.id.imgBtnLISave);
		if (saveBackButton == null)
			saveBackButton = findViewById(R.id.imgBtnLISaveBack);
		if (menuDisplay == null)
			menuDisplay = findViewById(R.id.Menu_Display);
		if (countText == null) 
			countText = findViewById(R.id.TVCount);
		// Registered before loadData sets the stored text, so the counter already reflects the
		// loaded data.
		dataEditText.addTextChangedListener(countWatcher);
		// Prompt shown at spinner index 0, with an English fallback.
		defaultPriText = CommonHelper.getSettingOrDefault("00203", "Select PriText");
		TextView appName = findViewById(R.id.txtAppName);
		if (appName != null){
			appName.setText(CommonHelper.getSettingOrDefault("00198", "Additional Details").toUpperCase());
		}

		// Must run before the listeners below, because it assigns menu.
		buildMenu();
		HeaderLayout header = findViewById(R.id.rmain_menuheader);
		header.getMenu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showMenu(true);
				menu.show(v);
			}
		});
		menu.setDismissListener(new ActionDialog.DismissListener() {

			@Override
			public void onDismiss() {
				showMenu(false);				
			}
		});
		PAliasList aliasList = PDroidApp.getSessionManager();
		// In PHYDS mode the whole header, menu button included, is hidden when the
		// "All"/"HideShutButton" placement label is "y".
		if (phydsMode) {
			Placement hidePlacement = aliasList.findByScreenAndField("All", "HideShutButton");
			if (hidePlacement != null) {
				if (hidePlacement.getLabel().compareToIgnoreCase("y") == 0) {
					header.setVisibility(View.GONE);
				}
			}
		}
		
		
		//To handle PriTextClassify
		if(TrsnStore.getInstance().isVersionAtLeast634()){
			Placement pritextPlacement = aliasList.findByScreenAndField("3P", "PriTextClassify");
			if(pritextPlacement!=null){
				if(pritextPlacement.matchesLabel("y")){
					action = loadClassify();
					
				}
			}
		}
		
		// For type "S", the "3P"/"AssetTRRM3Edit" placement decides whether the text is editable
		// and savable, and a missing placement counts as not editable. Other types keep the
		// layout's save buttons and only toggle the spinner by "TRRM3"/"PRITEXT3"; that visibility
		// then decides whether onCreate loads PRITEXT entries.
		if (complexRdObj.getRepairType().trim().equalsIgnoreCase("S")) {
			Placement savePlacement = aliasList.findByScreenAndField("3P", "AssetTRRM3Edit");
			if (savePlacement != null) {
				if (savePlacement.getLabel().trim().equalsIgnoreCase("y")) {
					saveButton.setVisibility(View.VISIBLE);
					saveBackButton.setVisibility(View.VISIBLE);
					dataEditText.setFocusable(true);
				} else {
					saveButton.setVisibility(View.GONE);
					saveBackButton.setVisibility(View.GONE);
					dataEditText.setFocusable(false);
				}
			} else {
				saveButton.setVisibility(View.GONE);
				saveBackButton.setVisibility(View.GONE);
				dataEditText.setFocusable(false);
			}
		} else {
			Placement savePlacement = aliasList.findByScreenAndField("TRRM3", "PRITEXT3");
			if (savePlacement != null) {
				if (savePlacement.getLabel().trim().equalsIgnoreCase("y")) {
					priTextSpinner.setVisibility(View.VISIBLE);
				} else {
					priTextSpinner.setVisibility(View.GONE);
				}
			} else {
				priTextSpinner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the quick action menu directly with translated titles
	 */
	private void buildQuickActionMenu() {
		Translator translator = new Translator();
		menu = new ActionDialog(this, 1);
		PAliasList aliasList = PDroidApp.getSessionManager();
		boolean isAsset = complexRdObj.getRepairType().trim().equalsIgnoreCase("S");
		String saveBackTitle = "Save & Back";
		String saveTitle = "Save";
		// Uses the same rule as buildMenu: for type "S", save items appear only when the
		// "AssetTRRM3Edit" label is "y". Each title falls back to the English text when translate
		// returns an empty string.
		if (isAsset) {
			Placement placement = aliasList.findByScreenAndField("3P", "AssetTRRM3Edit");
			if (placement != null && placement.getLabel().trim().equalsIgnoreCase("y")) {
				menu.addItem(new ActionMenuItem(SAVE_ID, !translator.translate("00267").equalsIgnoreCase("") ? translator.translate("00267") : saveTitle,
						getResources().getDrawable(R.drawable.save)));
				menu.addItem(new ActionMenuItem(SAVE_BACK_ID, !translator.translate("00274").equalsIgnoreCase("") ? translator.translate("00274") : saveBackTitle,
						getResources().getDrawable(R.drawable.saveback)));
			}
		} else {
			menu.addItem(new ActionMenuItem(SAVE_ID, !translator.translate("00267").equalsIgnoreCase("") ? translator.translate("00267") : saveTitle,
					getResources().getDrawable(R.drawable.save)));
			menu.addItem(new ActionMenuItem(SAVE_BACK_ID, !translator.translate("00274").equalsIgnoreCase("") ? translator.translate("00274") : saveBackTitle,
					getResources().getDrawable(R.drawable.saveback)));
		}
		// The separator and the red logout entry are added in every case.
		menu.addItem(new ActionMenuItem(SEPARATOR_ID, " ", null));
		menu.addItem(new ActionMenuItem(LOGOUT_ID, translator.translate("00270").equalsIgnoreCase("") ? "Logout" : translator.translate("00270"),
				getResources().getDrawable(R.drawable.exit), Color.RED));
		menu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog source, int pos, int actionId) {
				switch (actionId) {
					case LOGOUT_ID:
						HeaderLayout header = findViewById(R.id.rmain_menuheader);
						header.showLogoutPrompt(AddTRRM3Activity.this);
						break;
					case SAVE_BACK_ID:
						clickSaveBack(null);
						break;
					case SAVE_ID:
						clickSave(null);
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
     * Builds the header's action menu through MenuBuildTask. It reserves two item slots, adds save
     * entries under the same placement rule as initViews, then adds the separator and logout ids.
     * get() waits for the task's result so that menu is assigned when this returns; interrupts and
     * execution errors are printed.
     */
    private void buildMenu() {
        MenuBuildTask menuBuildTask = new MenuBuildTask(this);
        menuBuildTask.allocateItems(2);

        PAliasList aliasList = PDroidApp.getSessionManager();
        if (complexRdObj.getRepairType().trim().equalsIgnoreCase("S")) {
            Placement placement = aliasList.findByScreenAndField("3P", "AssetTRRM3Edit");
            if (placement != null) {
                if (placement.getLabel().trim().equalsIgnoreCase("y")) {
                    menuBuildTask.addItem(SAVE_ID, R.drawable.ic_ic_save, "Save", "00267");
                    menuBuildTask.addItem(SAVE_BACK_ID, R.drawable.ic_ic_save_back, "Save & Back", "00274");
                }
            }
        } else {
            menuBuildTask.addItem(SAVE_ID, R.drawable.ic_ic_save, "Save", "00267");
            menuBuildTask.addItem(SAVE_BACK_ID, R.drawable.ic_ic_save_back, "Save & Back", "00274");
        }

        menuBuildTask.addSeparatorId(SEPARATOR_ID);
        menuBuildTask.addItemId(LOGOUT_ID);
        menuBuildTask.execute();
        try {
            menu = menuBuildTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        menu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog source, int pos, int actionId) {
            	// The overlay shown for the open menu is hidden before any action runs.
            	showMenu(false);
                switch (actionId) {
                    case LOGOUT_ID:
                        HeaderLayout header = findViewById(R.id.rmain_menuheader);
                        header.showLogoutPrompt(AddTRRM3Activity.this);
                        break;
                    case SAVE_BACK_ID:
                    	// Passes a null view; neither clickSaveBack nor clickBack reads it.
                    	clickSaveBack(null);
                        break;
                    case SAVE_ID:
                        clickSave(null);
                        break;
                }
            }
        });
    }
	
	/**
	 * Loads the PRITEXT entries for the current action into priTextOptions, then sets them in priTextSpinner
	 */
	private void loadPriTexts() {
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT PRI as _id, PRITEXT " +
					"FROM PRITEXT " +
					"WHERE ACTION IS NULL OR ACTION =? OR ACTION ='' OR ACTION =' ' " +
					"ORDER BY PRI", new String[]{this.action});

			// With no rows, priTextOptions keeps its previous value (null on first load), and no
			// adapter is set below.
			if (cursor.moveToFirst()) {
				// One extra slot holds the prompt, so three rows give {defaultPriText, r1, r2,
				// r3}.
				priTextOptions = new String[cursor.getCount() + 1];
				priTextOptions[0] = defaultPriText;
				for (int i = 0; i < cursor.getCount(); i++) {
					priTextOptions[i + 1] = cursor.getString(cursor.getColumnIndex("PRITEXT"));
					// Reads the current row first and then advances; the break stops after the
					// last row.
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
		} finally {
			if (cursor != null) cursor.close();
			if (database.isOpen()) database.close();
			dbHelper.close();
		}

		if (priTextOptions != null) {
			@SuppressWarnings("unchecked")
			final ArrayAdapter<String> locationAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, priTextOptions, priTextOptions);
			// Normally 0, the prompt, so the screen opens with no PRITEXT chosen and the selection
			// listener ignores that position.
			int indexOfPriText = locationAdapter.getPosition(defaultPriText);
			priTextSpinner.setAdapter(locationAdapter);
			priTextSpinner.setSelection(indexOfPriText);
		}

	}


	/**
	 * Loads the stored TRRM3 data and sets it to dataEditText
	 */
	private void loadData() {
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Type "S" rows are keyed by the repair owner and other types by the repair detail id;
			// saveData uses the same keys.
			if (complexRdObj.getRepairType().trim().equalsIgnoreCase("S")) {
				// Rejoins DATA1 through DATA10 in order, treating null columns as empty, which
				// reverses the chunking done in saveData.
				cursor = database.rawQuery("SELECT (IFNULL(TRRM3.DATA1, '') ||''|| IFNULL(TRRM3.DATA2, '') ||''|| IFNULL(TRRM3.DATA3, '') ||''|| IFNULL(TRRM3.DATA4, '') ||''|| IFNULL(TRRM3.DATA5, '') ||''|| IFNULL(TRRM3.DATA6, '') ||''|| IFNULL(TRRM3.DATA7, '') ||''|| IFNULL(TRRM3.DATA8, '') ||''|| IFNULL(TRRM3.DATA9, '') ||''|| IFNULL(TRRM3.DATA10, '')) AS DATA FROM TRRM3 WHERE TRRM3.WHICHTABLE=? AND TRRM3.IDLINK=?" , new String[]{complexRdObj.getRepairType(), complexRdObj.getRepairOwner()});
			} else {
				cursor = database.rawQuery("SELECT (IFNULL(TRRM3.DATA1, '') ||''|| IFNULL(TRRM3.DATA2, '') ||''|| IFNULL(TRRM3.DATA3, '') ||''|| IFNULL(TRRM3.DATA4, '') ||''|| IFNULL(TRRM3.DATA5, '') ||''|| IFNULL(TRRM3.DATA6, '') ||''|| IFNULL(TRRM3.DATA7, '') ||''|| IFNULL(TRRM3.DATA8, '') ||''|| IFNULL(TRRM3.DATA9, '') ||''|| IFNULL(TRRM3.DATA10, '')) AS DATA FROM TRRM3 WHERE TRRM3.WHICHTABLE=? AND TRRM3.IDLINK=?" , new String[]{complexRdObj.getRepairType(), complexRdObj.getRepairDetailId()});
			}
	
			// Only the first matching row is read.
			if(cursor.moveToFirst()) {
				originalData = cursor.getString(cursor.getColumnIndex("DATA"));
				dataEditText.setText(cursor.getString(cursor.getColumnIndex("DATA")));
				// "M" tells saveData that the row exists and must be updated; "Y" below makes the
				// next save insert.
				statusText.setText("M");
			} else {
				dataEditText.setText("");
				statusText.setText("Y");
			}
		} finally {
			if (cursor != null) cursor.close();
			if (database.isOpen()) database.close();
			dbHelper.close(); 
		}
	}
	
	/**
	 * Splits the text into ten parts of at most 255 characters; anything beyond is dropped
	 */
	private String[] splitIntoChunks(String arrVal){
		
		// Each step takes up to 255 characters from what is left. A remainder under 256 goes whole
		// into the slot; otherwise 255 go in and the rest carries on. For 600 characters the slots
		// are 255, 255, 90 and seven empty strings, while exactly 255 characters fill slot 0
		// alone.
		String[] arrStr = {"","","","","","","","","",""}; 
		int length=0;
		int div=0;
		String tmpStr="";
		// An empty string leaves all ten slots empty.
		length = arrVal.length();
		if(length > 0 && length < 256){
			arrStr[0] = arrVal.substring(0, length);
			
			div = 0; // no remainder
		} else if (length > 0){
			arrStr[0] = arrVal.substring(0, 255);
			tmpStr = arrVal.substring(255);
			div = tmpStr.length();
		}else{
			arrStr[0] = "";
		}
		
		// div holds the length still to place; 0 means nothing remains, and every later slot stays
		// empty.
		if(div > 0 && div < 256){
			arrStr[1] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[1] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			//now check for length again
			div = tmpStr.length();
		}else
			arrStr[1] = "";
		
		
		if(div > 0 && div < 256){
			arrStr[2] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[2] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[2]="";
		
		if(div > 0 && div < 256){
			arrStr[3] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[3] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[3]="";
		
		if(div > 0 && div < 256){
			arrStr[4] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[4] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[4]="";
		
		if(div > 0 && div < 256){
			arrStr[5] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[5] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[5]="";
		
		if(div > 0 && div < 256){
			arrStr[6] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[6] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[6]="";
		
		if(div > 0 && div < 256){
			arrStr[7] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[7] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[7]="";
		
		if(div > 0 && div < 256){
			arrStr[8] = tmpStr.substring(0, div);
			
			div = 0; // no remainder
		} else if (div > 0){
			arrStr[8] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[8]="";
		
		// Last slot: anything beyond its 255 characters is not stored.
		if(div > 0 && div < 256){
			arrStr[9] = tmpStr.substring(0, div);
		} else if (div > 0){
			arrStr[9] = tmpStr.substring(0, 255);
			tmpStr = tmpStr.substring(255);
			div = tmpStr.length();
		}else
			arrStr[9]="";
		
		return arrStr;
		
	}
	/**
	 * Saves the TRRM3 data
	 * @return whether the data was saved
	 */
	private boolean saveData() {
		boolean isSaved = false;
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		// Chunks are cleaned after splitting, so removed characters can leave a chunk shorter than
		// 255; loadData joins the chunks back without gaps.
		String[] arrDataVal1 = splitIntoChunks(dataEditText.getText().toString());
		values.put("Data1",sanitize(arrDataVal1[0]));
		values.put("Data2",sanitize(arrDataVal1[1]));
		values.put("Data3",sanitize(arrDataVal1[2]));
		values.put("Data4",sanitize(arrDataVal1[3]));
		values.put("Data5",sanitize(arrDataVal1[4]));
		values.put("Data6",sanitize(arrDataVal1[5]));
		values.put("Data7",sanitize(arrDataVal1[6]));
		values.put("Data8",sanitize(arrDataVal1[7]));
		values.put("Data9",sanitize(arrDataVal1[8]));
		values.put("Data10",sanitize(arrDataVal1[9]));
		// WHICHTABLE and IDLINK are set even on update, with the same values as the WHERE clause.
		values.put("WHICHTABLE", complexRdObj.getRepairType());
		if (complexRdObj.getRepairType().trim().equalsIgnoreCase("S")) {
			values.put("IDLINK",complexRdObj.getRepairOwner());
		} else {
			values.put("IDLINK",complexRdObj.getRepairDetailId());
		}
		// Records the marker before it changes, so a first insert stores "Y" and later updates
		// store "M".
		values.put("NEW", statusText.getText().toString().trim());
		
		try {
			boolean written = true;
			try {
				database.beginTransaction();
				// Inserts when the marker is "Y" or blank. The insert counts as saved when the
				// returned row id is not negative, and the marker flips to "M" so the next save
				// updates.
				if(statusText.getText().toString().compareToIgnoreCase("y")==0 || statusText.getText().toString().trim().compareToIgnoreCase("")==0)  {
					if(((int) database.insert("TRRM3", null, values)) >= 0) {
						isSaved = true;
						statusText.setText("M");
					}
				}
				else {
					if (complexRdObj.getRepairType().trim().equalsIgnoreCase("S")) {
						database.update("TRRM3", values, "IDLINK=? AND WHICHTABLE=?", new String[] {complexRdObj.getRepairOwner(), complexRdObj.getRepairType()});
					} else {
						database.update("TRRM3", values, "IDLINK=? AND WHICHTABLE=?", new String[] {complexRdObj.getRepairDetailId(), complexRdObj.getRepairType()});
					}
					
					// An update counts as saved once it returns without throwing, whatever number
					// of rows it matched.
					isSaved = true;
				}
			} catch (Exception e) {
				// a failed write is reported as not saved and the transaction is not committed
				isSaved = false;
				written = false;
				e.printStackTrace();
			}
			if (written) {
				try {
					database.setTransactionSuccessful();
					database.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (database.isOpen()) database.close();
			dbHelper.close(); 
		}

		if (isSaved) {
			// Recorded only after a successful write.
			PDroidApp.saveSetting("WTRRM3");
		}

		this.saved = isSaved;

		return isSaved;
	}

	// Replaces square brackets with parentheses and strips '~', '`' and tabs
	private String sanitize(String str){
		str=str.replace("[","(");
		str=str.replace("]",")");
		str=str.replace("~","");
		str=str.replace("`","");
		str=str.replace("\t","");
		return str;
	}
	
	/**
	 * Shows or hides the overlay behind the open menu; it is clickable only while shown.
	 */
	private void showMenu(boolean show) {
		if (show) {
			menuDisplay.setVisibility(View.VISIBLE);
			menuDisplay.setClickable(true);
		} else {
			menuDisplay.setVisibility(View.GONE);
			menuDisplay.setClickable(false);
		}		
	}

	
	/**
	 * Walks the tree depth first, detaching each background drawable's callback so it no longer
	 * refers to its view. Each group is emptied after its children are handled, and errors from
	 * removeAllViews are ignored.
	 */
	private void unbindViews(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindViews(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception ex) {
				//No operation here
			}
		}
	}
	
	/**
	 * Returns CLASSIFY from the TRRM2 row for the repair detail id, with null mapped to an empty
	 * string. Returns an empty string when no row exists.
	 */
	public String loadClassify() {
		String classify = "";
		DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT IFNUll(TRRM2.CLASSIFY,'') AS ACTION FROM TRRM2 WHERE TRRM2.IDDETAILS=?" , new String[]{complexRdObj.getRepairDetailId()});
			if (cursor.moveToFirst()) classify = cursor.getString(cursor.getColumnIndex("ACTION"));
			
		} finally {
			if (cursor != null) cursor.close();
			if (database.isOpen()) database.close();
			dbHelper.close();
		}
		
		return classify;
	}

	/**
	 * Sets page title for action bar
	 */
    public void setupToolbar() {
		// Uses the layout toolbar as the action bar and blanks its title; the visible title is set
		// on txtAppName in initViews.
		Toolbar appToolBar = this.findViewById(R.id.atoolbar);
		setSupportActionBar(appToolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
		}				
	}

    /**
	 * Switch to EDIT_RECOMMENDATION or EDIT_LINE_ITEM, depending on origin of screen
	 */
	@SuppressWarnings("unchecked")
	public void navigateBack() {
		// Pops the last screen, so each call consumes one history entry.
		NavigationHistory navManager = PDroidApp.getNavigationHistory();
		NavigationHistory.Screen previousScreen = navManager.pop();
		boolean goToRecommendation = false;
		
		// Returning to EDIT_RECOMMENDATION or VIEW_TRRM2_PART goes through ActivitySwitcher with
		// the repair detail as the only extra. Any other or empty history opens
		// EditLineItemActivity with the ids and action, then finishes this screen.
		if (previousScreen != null && (previousScreen == NavigationHistory.Screen.EDIT_RECOMMENDATION || previousScreen == NavigationHistory.Screen.VIEW_TRRM2_PART)) {
			goToRecommendation = true;
		}

		PDroidApp.unregisterActivity(this);
		if (goToRecommendation) {
			params.clear();
			params.put("complexRDObj", complexRdObj);
			// Stored in progressDialog so that onPause can dismiss it.
			progressDialog = ActivitySwitcher.showProgress();
			ActivitySwitcher.launchDefaultWithExtras(params);
		} else {
			Intent intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);
			intent.putExtra("id", complexRdObj.getRepairDetailId());
			intent.putExtra("repairID", complexRdObj.getRepairId());
			intent.putExtra("action", complexRdObj.getAction());
			if (phydsMode) {
				intent.putExtra("PHYDS", true);
			}
			startActivity(intent);
			this.finish();
			
		}
		
	}
    
	/**
	 * When the back button handler, checks whether there are new information, and show dialog asking if
	 * they want to save, or closes without saving on clickBack.
	 */
	public void confirmBack() {
		// Unchanged text goes straight back. Changed text prompts only when it is not empty and
		// saved is false. Yes navigates only if saveData succeeds, and No sets saved and leaves.
		if(!dataEditText.getText().toString().equals(originalData)) {
			if (dataEditText.getText().length() > 0 && !this.saved) {
				final MessageDialog pMessageDialog = new MessageDialog(this, "", CommonHelper.getSettingOrDefault("00499", "Your data has not been saved. Do you want to save now?"));

				pMessageDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00110", "Yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								if (saveData()) {
									navigateBack();
								}
							}
						});
				pMessageDialog.setNegativeButton(CommonHelper.getSettingOrDefault("00222", "No"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								saved = true;
								navigateBack();
							}
						});
				pMessageDialog.show();
			} else navigateBack();
		} else {
			navigateBack();
		}
	}
	/**
	 * The save prompt applies only when the save button is visible and the "All"/"BackSaveW" label
	 * is "y"; otherwise the screen leaves at once without saving.
	 */
	public void clickBack(View view) {
		boolean willPromptToSave = false;
		if (saveButton.getVisibility() == View.VISIBLE) {
			PAliasList aliasList = PDroidApp.getSessionManager();
			Placement hidePlacement = aliasList.findByScreenAndField("All", "BackSaveW");
			if (hidePlacement != null) {
				if (hidePlacement.getLabel().compareToIgnoreCase("y") == 0) {
					willPromptToSave = true;
				}
			}
		}

		if (willPromptToSave) {
			confirmBack();
		} else {
			navigateBack();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nd_add_trrm3);
		setupToolbar();

		params = new HashMap<>();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		PDroidApp.registerActivity(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("complexRDObj")){
				complexRdObj = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
			}
			if (extras.containsKey("txtAction")) {
				action=extras.getString("txtAction");
			}
			
			

			if (extras.containsKey("PHYDS")) {
				phydsMode = true;
			} else {
				phydsMode = false;
			}
			
		}


		// Both views must be found before initViews, which attaches the counter to dataEditText,
		// and before loadData, which writes statusText.
		dataEditText = findViewById(R.id.editTextTRRM3);
		statusText = findViewById(R.id.textTRRM3EXISTS);
		// Order matters here. initViews sets action and spinner visibility, limitInputLength caps
		// input and loadData fills the text; PRITEXT entries then load only if the spinner ended
		// up visible.
		initViews();
		limitInputLength();
		loadData();
		if (priTextSpinner.getVisibility() == View.VISIBLE) {
			loadPriTexts();
		}


		// Position 0 is the prompt and is ignored, which also covers the initial selection. Any
		// other entry is appended to the current text, followed by a newline: "abc" plus "Leak"
		// gives "abcLeak\n". When the text is blank, the entry replaces it.
		priTextSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				String txt = dataEditText.getText().toString();
				if (position != 0) {
					String source = "";
					if (parentView.getItemAtPosition(position).toString().trim().compareToIgnoreCase("") != 0) {
						if (dataEditText.getText().toString().trim().compareToIgnoreCase("") != 0) {
							source = txt+parentView.getItemAtPosition(position).toString().trim();
						} else {
							source = parentView.getItemAtPosition(position).toString().trim();
						}
						dataEditText.setText("");
						dataEditText.append(source);
						dataEditText.append("\n");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PDroidApp.unregisterActivity(this);
		View view = findViewById(R.id.LayoutAddTRRM3);
		// Releases drawable callbacks across the screen's layout as the activity is destroyed.
		this.unbindViews(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for the back key so the system does not finish the activity; other keys get
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void clickSave(View view) {
		// The result is ignored; the outcome shows only through statusText and the saved flag.
		saveData();
	}
	public void clickSaveBack(View view) {
		// Back runs only after a successful save. Because saveData has just set saved, confirmBack
		// then goes back without asking again.
		boolean saveBackSuccess =  saveData();
		if (saveBackSuccess) {
			clickBack(view);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		// ActivitySwitcher is reset here and initialised again in onResume with
		// EDIT_RECOMMENDATION.
		ActivitySwitcher.reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_RECOMMENDATION);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the action menu on configuration changes that this activity handles itself.
		menu.dismiss();
	}

	private void limitInputLength() {
		InputLengthLimiter limiter = new InputLengthLimiter();
		// 2530 stays under the 2550 characters that ten 255-character columns can hold.
		limiter.setMaxLength(dataEditText, 2530);
	}
}
