/*
 * Lets the user search the local part records, narrow them with four linked filters (PartCat,
 * InternalPN, RefNum, SupplierPN), and then either attach a chosen part to the repair detail held
 * in the static partRecord or open that part for viewing. onCreate reads partRecord from the
 * intent, then runs initViews, applyPartRecord, buildSearchBySpinner and applyRecordFields in that
 * order, so views, labels and search codes exist before saved filter and search values are
 * restored into them. Every search goes through searchParts, which turns the filter fields into an
 * SQL fragment, fills the result list and retitles the variable column. In the filter dialog, each
 * spinner reloads the other three option lists through the load*Options methods. Saving runs on
 * SavePartTask, and clickBack then picks the next screen from the top of the navigation history.
 */
package com.bratenix.ui.part;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.ui.repair.EditLineItemActivity;

import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.asset.PartRecord;
import app.asset.Placement;
import app.asset.RepairDetail;
import app.asset.RequestPart;
import app.asset.StringPair3;
import app.asset.Translator;
import app.navigation.ActivitySwitcher;
import app.model.BarcodeResult;
import app.core.scan.barcode.BarcodeScanner;
import app.sync2.MenuBuildTask;
import app.ui.MessageDialog;
import app.ui.list.FindPartAdapter;
import app.ui.list.FindPartAdapter.PartSortField;
import app.ui.list.NavigationHistory;
import app.ui.list.TallSpinnerAdapter;
import app.model.repair.ComplexRepairDetail;
import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Click handlers, spinner listeners and the inner tasks all share the fields below. The filter
 * dialog and both tasks store their orientation-restore value in the same loadingState field.
 */
public class FindPartActivity extends AppCompatActivity {

	public static int savedResultCode = -1163005939;
	public static int savedStateKey = -804392947;

	/**
	 * Action ids for the header popup menu. The listeners in setupMenu and buildMenuAsync switch
	 * on them, and SPACER_ITEM has no case, so choosing it does nothing beyond what the listener
	 * does first.
	 */
	private static final int FILTER_ITEM = 1;
	private static final int SCAN_ITEM = 2;
	private static final int SPACER_ITEM = 50;
	private static final int LOGOUT_ITEM = 99;

	private Spinner searchBySpinner = null;
	private EditText searchText = null;
	private TextView partCatTextView = null, partTextView = null, skuTextView = null;
	private TextView extraTextView = null;

	private ListView resultList = null;
	/**
	 * A single space means "no filter". Every test trims these values, so " " counts as clear.
	 * Index 0 of each dialog option list is also " ", so an unset filter selects the blank entry.
	 */
	private String filterPartCat = " ", filterInternalPn = " ", filterRefNum = " ", filterSupplierPn = " ";

	/**
	 * searchResults holds the part ids shown in resultList. searchByLabels and searchByCodes are
	 * index-aligned, so a spinner position picks the code that parseSearchBy turns into a sort
	 * field.
	 */
	private String[] searchResults, searchByLabels, searchByCodes;

	private  ProgressDialog progressDialog;
	private ActionDialog actionMenu;
	private HashMap<String, Object> intentExtras;
	private LinearLayout menuDisplayLayout;

	/**
	 * clickFilter checks this flag: while it is true, the option lists are not reloaded when the
	 * dialog opens. Both dialog buttons set it back to false.
	 */
	public boolean filterApplying = false;

	/**
	 * Spinners of the filter dialog that is currently open; clickFilter reassigns them each time
	 * it inflates the dialog. Each *Options array matches its spinner's adapter entry for entry,
	 * so a spinner position indexes the array directly.
	 */
	public Spinner partCatSpinner, internalPnSpinner, refNumSpinner, supplierPnSpinner;
	private String[] partCatOptions, internalPnOptions, refNumOptions, supplierPnOptions;

	/**
	 * Restore value returned by CommonHelper.lockOrientation when a lock is taken, and passed back
	 * with false to release it. A new lock overwrites it, so only the latest lock's value is kept.
	 */
	private int loadingState;

	/**
	 * Column, spinner and dialog captions. initViews reads them from settings, each with a fixed
	 * default.
	 */
	private String partLabel
			     , partCatLabel
			     , skuLabel
			     , costLabel
			     , internalPnLabel
			     , supplierPnLabel
			     , refNumLabel
			     , descrLabel
			     , commentsLabel
			     , dim1Label
			     , dim2Label;

	private ImageView filterButton = null;

	/**
	 * Static, so the value survives across instances of this activity. onCreate replaces it only
	 * when the intent carries "complexRDObj". Besides the repair detail id, it carries the saved
	 * filters, the search text and the selected part id between this screen and the part view.
	 */
	private static ComplexRepairDetail partRecord;

	/**
	 * The task's constructor loads the PartRecord on the calling thread; only the insert or update
	 * runs in the background.
	 */
	private void savePart(String selectedPartId) {
		//Save
		SavePartTask task = new SavePartTask(selectedPartId);
		task.execute();
	}

	/**
	 * Restores the four filters that openViewPart stored in partRecord. They are restored only
	 * when the "y" marker is present, so a record arriving from elsewhere keeps the blank
	 * defaults.
	 */
	private void applyPartRecord() {
		// openViewPart sets this date field to "y" as a marker; any other content leaves the
		// filters untouched.
		if (partRecord.getLastRepairDate().trim().compareToIgnoreCase("y") == 0) {
			filterPartCat = partRecord.getRepairStatus();
			filterInternalPn = partRecord.getRepairCode();
			filterRefNum = partRecord.getRepairCause();
			filterSupplierPn = partRecord.getRepairNotes();

			// Stored blanks come back as "", so each one is turned back into " ". That lets the
			// dialog's option lists match it to their blank first entry; for example, a
			// repairStatus of "" gives filterPartCat " ".
			if (filterPartCat.trim().compareToIgnoreCase("") == 0) {
				filterPartCat = " ";
			}
			if (filterInternalPn.trim().compareToIgnoreCase("") == 0) {
				filterInternalPn = " ";
			}
			if (filterRefNum.trim().compareToIgnoreCase("") == 0) {
				filterRefNum = " ";
			}
			if (filterSupplierPn.trim().compareToIgnoreCase("") == 0) {
				filterSupplierPn = " ";
			}
		}
		// Runs even when nothing was restored, so the icon always reflects the current filter
		// fields.
		updateFilterIcon();
	}

	/**
	 * Puts back the search text and search-by code saved by openViewPart; blank values keep the
	 * defaults. It must run after buildSearchBySpinner, because selectSearchBy needs
	 * searchByCodes.
	 */
	private void applyRecordFields() {
		if (!partRecord.getRepairCategory().trim().equalsIgnoreCase("")) {
			searchText.setText(partRecord.getRepairCategory().trim());
		}

		if (!partRecord.getRepairSubtype().trim().equalsIgnoreCase("")) {
			selectSearchBy(partRecord.getRepairSubtype());
		}
	}

	/**
	 * Builds a two-entry menu (Filter and Logout, with a spacer between them) directly on this
	 * thread. Each caption falls back to an English literal when the translation comes back empty.
	 */
	private void setupMenu() {
		Translator translator = new Translator();
		actionMenu = new ActionDialog(this, 1);
		actionMenu.addItem(new ActionMenuItem(FILTER_ITEM, translator.translate("00220").equalsIgnoreCase("")?"Filter":translator.translate("00220"), getResources().getDrawable(R.drawable.advanced)));
		actionMenu.addItem(new ActionMenuItem(SPACER_ITEM, " ", null));
		actionMenu.addItem(new ActionMenuItem(LOGOUT_ITEM, translator.translate("00270").equalsIgnoreCase("")?"Logout":translator.translate("00270"), getResources().getDrawable(R.drawable.exit), Color.RED));
		actionMenu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog dialog, int position, int actionId) {
				switch (actionId) {
					case FILTER_ITEM:
						clickFilter(null);
						break;
					case LOGOUT_ITEM:
						HeaderLayout headerLayout = findViewById(R.id.rmain_menuheader);
						headerLayout.showLogoutPrompt(FindPartActivity.this);
						break;
				}
			}
		});

		// Dismissing this menu needs no cleanup, unlike the menu from buildMenuAsync, which also
		// hides the overlay.
		actionMenu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}


	/**
	 * Builds the header menu (Filter, Scan, spacer, logout separator) through MenuBuildTask and
	 * routes its actions to the same handlers as the screen buttons.
	 */
	private void buildMenuAsync() {
		MenuBuildTask task = new MenuBuildTask(this);
		task.allocateItems(2);
		task.addItem(FILTER_ITEM, R.drawable.ic_ic_folder_plus, "Filter", "00220");
		task.addItem(SCAN_ITEM, R.drawable.ic_ic_barcode, "Scan", "00061");
		task.addItemId(SPACER_ITEM);
		task.addSeparatorId(LOGOUT_ITEM);
		task.execute();

		try {
			// get() blocks the calling thread until the task returns the menu. This is what makes
			// actionMenu usable when initViews attaches its click and dismiss listeners right
			// after.
			actionMenu = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		actionMenu.setActionListener(new ActionDialog.ActionListener() {
			@Override
			public void onItemClick(ActionDialog dialog, int position, int actionId) {
				// Hides the grey overlay before acting on any item, including the spacer.
				setMenuDisplayVisible(false);

				switch (actionId) {
					case FILTER_ITEM:
						clickFilter(null);
						break;
					case SCAN_ITEM:
						clickScanSKU(null);
						break;
					case LOGOUT_ITEM:
						HeaderLayout headerLayout = findViewById(R.id.rmain_menuheader);
						headerLayout.showLogoutPrompt(FindPartActivity.this);
						break;
				}
			}
		});
	}

	/**
	 * Rebuilds the result list for searchWhat, limited by the four filter fields, and selects the
	 * row of the last opened part.
	 */
	private void searchParts(PartSortField sortField, String searchWhat) {
		// filter values are embedded in SQL, so single quotes are doubled
		String filter = "";
		// Each non-blank filter adds one AND clause. For example, filterPartCat "O'Ring" adds  AND
		// TRPARTCA.PARTCAT = 'O''Ring'. With all four blank, filter stays "" and only searchWhat
		// restricts the query.
		if (filterPartCat.trim().compareToIgnoreCase("") != 0) {
			filter += " AND TRPARTCA.PARTCAT = '" + filterPartCat.replace("'", "''") + "'";
		}
		if (filterInternalPn.trim().compareToIgnoreCase("") != 0) {
			filter += " AND TRPART.INTERNPN = '" + filterInternalPn.replace("'", "''") + "'";
		}
		if (filterRefNum.trim().compareToIgnoreCase("") != 0) {
			filter += " AND TRPART.PREFNUM = '" + filterRefNum.replace("'", "''") + "'";
		}
		if (filterSupplierPn.trim().compareToIgnoreCase("") != 0) {
			filter += " AND TRPART.SUPPPN = '" + filterSupplierPn.replace("'", "''") + "'";
		}

		// The sort field is also mapped to the search column, so the column the list shows is the
		// one the text is matched against.
		String[] ids = PartRecord.searchIdsWithFilter(toSearchType(sortField, searchWhat),searchWhat, filter);

		// A null result becomes an empty array, so the adapter and the highlight loop below always
		// get a non-null list.
		if (ids != null) {
			searchResults = new String[ids.length];
			searchResults = Arrays.copyOf(ids, ids.length);
		} else {
			searchResults = new String[0];
		}

		// A new adapter is created for every search; sortField tells it which value to show in the
		// variable column.
		FindPartAdapter resultAdapter = new FindPartAdapter(this, PDroidApp.getAppContext(), R.layout.nd_find_part_item, searchResults, sortField);

		resultList.setAdapter(resultAdapter);

		// highlight the previously selected record, if it is in the results
		if (partRecord.getRepairNote().trim().compareToIgnoreCase("") != 0 || partRecord.getRepairNote().trim().compareToIgnoreCase("-1") != 0) {
			// Finds the first id equal, after trimming and ignoring case, to the part saved in
			// partRecord. For example, with results {"12","47"} and a saved note " 47", row 1 is
			// highlighted and scrolled to.
			int selectedRecord = -1;
			for (int i = 0; i < searchResults.length; i++) {
				if (searchResults[i].trim().compareToIgnoreCase(partRecord.getRepairNote().trim()) == 0) {
					selectedRecord = i;
					break;
				}
			}

			if (selectedRecord >= 0) {
				resultAdapter.setSelectedPosition(selectedRecord);
				resultList.setSelection(selectedRecord);
			}
		}

		// The third column header follows the sort field. PART, PARTCAT and AUTO fall to the
		// default and keep the SKU caption.
		switch (sortField) {
			case SKU:
				skuTextView.setText(skuLabel);
				break;
			case COST:
				skuTextView.setText(costLabel);
				break;
			case INTERNALPN:
				skuTextView.setText(internalPnLabel);
				break;
			case SUPPLIERPN:
				skuTextView.setText(supplierPnLabel);
				break;
			case REFNUM:
				skuTextView.setText(refNumLabel);
				break;
			case DESCR:
				skuTextView.setText(descrLabel);
				break;
			case COMMENTS:
				skuTextView.setText(commentsLabel);
				break;
			case DIM1:
				skuTextView.setText(dim1Label);
				break;
			case DIM2:
				skuTextView.setText(dim2Label);
				break;
			default:
				skuTextView.setText(skuLabel);
		}
	}


	/**
	 * The filter icon turns green when at least one of the four filters is non-blank after
	 * trimming, and stays plain otherwise.
	 */
	private void updateFilterIcon() {
		boolean filterApplied = false;
		if (filterPartCat.trim().compareToIgnoreCase("") != 0 || filterInternalPn.trim().compareToIgnoreCase("") != 0 || filterRefNum.trim().compareToIgnoreCase("") != 0
				|| filterSupplierPn.trim().compareToIgnoreCase("") != 0) {
			filterApplied = true;
		}
		if (filterApplied) {
			filterButton.setImageResource(R.drawable.ic_ic_folder_plus_green);
		} else {
			filterButton.setImageResource(R.drawable.ic_ic_folder_plus);
		}
	}

	/**
	 * Maps a search-by code to a sort field, ignoring case; for example, "INTERNALPN" and
	 * "internalpn" both give INTERNALPN. Unknown codes, and the "" that getSelectedSearchCode
	 * returns on failure, give PART.
	 */
	private PartSortField parseSearchBy(String onWhat) {
		PartSortField sortField;

		if (onWhat.compareToIgnoreCase("partcat") == 0) {
			sortField = PartSortField.PARTCAT;
		} else if (onWhat.compareToIgnoreCase("part") == 0) {
			sortField = PartSortField.PART;
		} else if (onWhat.compareToIgnoreCase("sku") == 0) {
			sortField = PartSortField.SKU;
		} else if (onWhat.compareToIgnoreCase("cost") == 0) {
			sortField = PartSortField.COST;
		} else if (onWhat.compareToIgnoreCase("internalpn") == 0) {
			sortField = PartSortField.INTERNALPN;
		} else if (onWhat.compareToIgnoreCase("supplierpn") == 0) {
			sortField = PartSortField.SUPPLIERPN;
		} else if (onWhat.compareToIgnoreCase("refnum") == 0) {
			sortField = PartSortField.REFNUM;
		} else if (onWhat.compareToIgnoreCase("descr") == 0) {
			sortField = PartSortField.DESCR;
		} else if (onWhat.compareToIgnoreCase("comments") == 0) {
			sortField = PartSortField.COMMENTS;
		} else if (onWhat.compareToIgnoreCase("dim1") == 0) {
			sortField = PartSortField.DIM1;
		} else if (onWhat.compareToIgnoreCase("dim2") == 0) {
			sortField = PartSortField.DIM2;
		} else  {
			sortField = PartSortField.PART;
		}

		return sortField;
	}

	/**
	 * Translates a PartSortField into the same-named PartRecord.SearchField. The ALL starting
	 * value survives only when sortField matches none of the listed constants.
	 */
	private PartRecord.SearchField toSearchType(PartSortField sortField, String searchWhat) {
		PartRecord.SearchField searchType = PartRecord.SearchField.ALL;

		if (sortField == PartSortField.PARTCAT) {
			searchType = PartRecord.SearchField.PARTCAT;
		} else if (sortField == PartSortField.PART) {
			searchType = PartRecord.SearchField.PART;
		} else if (sortField == PartSortField.SKU) {
			searchType = PartRecord.SearchField.SKU;
		} else if (sortField == PartSortField.COST) {
			searchType = PartRecord.SearchField.COST;
		} else if (sortField == PartSortField.INTERNALPN) {
			searchType = PartRecord.SearchField.INTERNALPN;
		} else if (sortField == PartSortField.SUPPLIERPN) {
			searchType = PartRecord.SearchField.SUPPLIERPN;
		} else if (sortField == PartSortField.REFNUM) {
			searchType = PartRecord.SearchField.REFNUM;
		} else if (sortField == PartSortField.DESCR) {
			searchType = PartRecord.SearchField.DESCR;
		} else if (sortField == PartSortField.COMMENTS) {
			searchType = PartRecord.SearchField.COMMENTS;
		} else if (sortField == PartSortField.DIM1) {
			searchType = PartRecord.SearchField.DIM1;
		} else if (sortField == PartSortField.DIM2) {
			searchType = PartRecord.SearchField.DIM2;
		} else if (sortField == PartSortField.AUTO) {
			searchType = PartRecord.SearchField.AUTO;
		}
		return searchType;
	}

	/**
	 * Loads captions, looks up the views, applies the PartSearchAll setting, wires the search-by
	 * spinner and the header menu, and sizes the header. It must run after partRecord is set,
	 * because the immediate AUTO search reads it.
	 */
	private void initViews() {
		// Each caption comes from a settings key, with the literal as its default when the setting
		// is missing.
		partCatLabel = CommonHelper.getSettingOrDefault("00211", "PartCat");
		partLabel = CommonHelper.getSettingOrDefault("00210", "Part");
		skuLabel = CommonHelper.getSettingOrDefault("00212", "SKU");
		costLabel = CommonHelper.getSettingOrDefault("00242", "Cost");
		internalPnLabel = CommonHelper.getSettingOrDefault("00243", "InternalPN");
		supplierPnLabel = CommonHelper.getSettingOrDefault("00244", "SupplierPN");
		refNumLabel = CommonHelper.getSettingOrDefault("00245", "RefNum");
		descrLabel = CommonHelper.getSettingOrDefault("00246", "Descr");
		commentsLabel = CommonHelper.getSettingOrDefault("00247", "Comments");
		dim1Label = CommonHelper.getSettingOrDefault("00248", "Dim1");
		dim2Label = CommonHelper.getSettingOrDefault("00249", "Dim2");

		// Views are looked up only while their field is still null, so a repeated call keeps the
		// existing references and captions.
		if (partTextView == null) {
			partTextView = (TextView) findViewById(R.id.textFPPart);
			partTextView.setText(partLabel);
		}

		if (partCatTextView == null) {
			partCatTextView = (TextView) findViewById(R.id.textFPPartCat);
			partCatTextView.setText(partCatLabel);
		}

		if (skuTextView == null) {
			skuTextView = (TextView) findViewById(R.id.textFPSKU);
			skuTextView.setText(skuLabel);
		}

		if (searchText == null) {
			searchText = (EditText) findViewById(R.id.editFPSearchText);
		}

		if (searchBySpinner == null) {
			searchBySpinner = (Spinner) findViewById(R.id.spinnerFPSearchBy);
		}

		if (resultList == null) {
			resultList = (ListView) findViewById(R.id.findPartList);
			// Rows are separated by a transparent drawable instead of a visible line.
			Drawable divider = getResources().getDrawable(R.drawable.transperent_color);
			resultList.setDivider(divider);
		}

		if (filterButton == null) {
			filterButton = (ImageView) findViewById(R.id.imgBtnFPFilter);
		}

		if (menuDisplayLayout == null) {
			menuDisplayLayout = findViewById(R.id.Menu_Display);
		}

		// When the Part/PartSearchAll placement is "y", the search runs in AUTO mode, so the
		// search-by choice is hidden and disabled.
		Placement settingPlacement = PDroidApp.getSessionManager().findByScreenAndField("Part","PartSearchAll");

		if (settingPlacement != null) {
			if (settingPlacement.getLabel().compareToIgnoreCase("y") == 0) {
				//hide the search by spinner
				searchBySpinner.setVisibility(View.GONE);
				searchBySpinner.setEnabled(false);

				// Runs a search at once with the current text, which is empty on first creation,
				// so the list is filled before the user types.
				searchParts(PartSortField.AUTO, searchText.getText().toString());
			}
		}

		// Every change of search-by choice runs the search again with the current text.
		// PartSearchAll is re-read on each selection, so AUTO mode still wins even if a selection
		// event arrives.
		searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, final View item, int position, long id) {
				// A null item view means there is no real row behind the event, so no search is
				// run.
				if (item != null) {
					Placement settingPlace = PDroidApp.getSessionManager().findByScreenAndField("Part","PartSearchAll");

					if (settingPlace.getLabel().compareToIgnoreCase("y") == 0) {
						searchParts(PartSortField.AUTO, searchText.getText().toString());
					} else {
						searchParts(parseSearchBy(getSelectedSearchCode()), searchText.getText().toString());
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Must come before the setDismissListener call below, because this call is what assigns
		// actionMenu.
		buildMenuAsync();



		HeaderLayout headerLayout = findViewById(R.id.rmain_menuheader);
		// The header's menu button shows the overlay and opens the popup anchored to the tapped
		// view.
		headerLayout.getMenu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuDisplayVisible(true);
				actionMenu.show(v);
			}
		});
		// Replaces any dismiss listener the menu had, so every way of closing the popup also hides
		// the overlay.
		actionMenu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {
				setMenuDisplayVisible(false);
			}
		});


		// Applied last, after every header view has been found.
		adjustHeaderHeight();
	}

	/**
	 * Returns the code for the current spinner position. Any failure, for example searchByCodes
	 * still null or no selection (position -1), is swallowed and yields "", which parseSearchBy
	 * treats as PART.
	 */
	private String getSelectedSearchCode() {
		String selectedSearchCode = "";

		try {
			selectedSearchCode = searchByCodes[searchBySpinner.getSelectedItemPosition()];
		} catch (Exception e) {

		}

		return selectedSearchCode;
	}

	/**
	 * Hides the soft keyboard, then searches in AUTO mode or by the chosen column, according to
	 * PartSearchAll. The dialog buttons and the barcode result call it as well, with a null view.
	 */
	public void clickSearch(View v) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (mgr != null) {
			mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}

		Placement settingPlacement = PDroidApp.getSessionManager().findByScreenAndField("Part","PartSearchAll");

		if (settingPlacement.getLabel().compareToIgnoreCase("y") == 0) {
			searchParts(PartSortField.AUTO, searchText.getText().toString());
		} else {
			searchParts(parseSearchBy(getSelectedSearchCode()), searchText.getText().toString());
		}
	}

	/**
	 * Clears only the text; the list keeps its results until the next search.
	 */
	public void clickClearSearch(View v) {
		searchText.setText("");
	}

	/**
	 * The scan result comes back through onActivityResult under BarcodeScanner.REQUEST_CODE.
	 */
	public void clickScanSKU(View v) {
		BarcodeScanner.startScan(this);
	}

	/**
	 * Opens the filter dialog. Its four spinners offer only the values that still exist alongside
	 * the other current filters, and either button commits the choices and searches again.
	 */
	public void clickFilter(View v) {
		LayoutInflater factory = LayoutInflater.from(this);
		View alertView = factory.inflate(R.layout.nd_find_part_filter, null);

		// Orientation is locked while the dialog is open; the buttons and the dismiss listener
		// release the lock with the saved loadingState.
		loadingState = CommonHelper.lockOrientation(this, true,  0);

		final MessageDialog alertDialog = new MessageDialog(this, alertView, R.style.PickerDialog);

		partCatSpinner = (Spinner)alertView.findViewById(R.id.spinnerFPFilterPartCat);
		internalPnSpinner = (Spinner)alertView.findViewById(R.id.spinnerFPFilterInternalPN);
		refNumSpinner = (Spinner)alertView.findViewById(R.id.spinnerFPFilterRefNum);
		supplierPnSpinner = (Spinner)alertView.findViewById(R.id.spinnerFPFilterSupplierPN);
		TextView partCatLabelTextView = (TextView) alertView.findViewById(R.id.textFPFilterPartCat);
		TextView internalPnLabelTextView = (TextView) alertView.findViewById(R.id.textFPFilterInternalPN);
		TextView refNumLabelTextView = (TextView) alertView.findViewById(R.id.textFPFilterRefNum);
		TextView supplierPnLabelTextView = (TextView) alertView.findViewById(R.id.textFPFilterSupplierPN);



		TextView titleView = (TextView) alertView.findViewById(R.id.Title);
		Button okButton = (Button) alertView.findViewById(R.id.OK);
		Button cancelButton = (Button) alertView.findViewById(R.id.Cancel);

		// Each dialog caption is the column label followed by " :"; for example, "PartCat" becomes
		// "PartCat :".
		partCatLabelTextView.setText(String.format("%1$s :", partCatLabel));
		internalPnLabelTextView.setText(String.format("%1$s :", internalPnLabel));
		refNumLabelTextView.setText(String.format("%1$s :", refNumLabel));
		supplierPnLabelTextView.setText(String.format("%1$s :", supplierPnLabel));

		titleView.setText(CommonHelper.getSettingOrDefault("00220", "Filter").toUpperCase());
		okButton.setText(CommonHelper.getSettingOrDefault("00112", "OK"));
		cancelButton.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));

		// Each list is filtered by the other three current filters and preselects its own current
		// value. The listeners are attached only afterwards, so filling the lists does not start a
		// cascade.
		if (!filterApplying) {
			loadPartCatOptions(filterInternalPn, filterRefNum, filterSupplierPn);
			loadInternalPnOptions(filterPartCat, filterRefNum, filterSupplierPn);
			loadRefNumOptions(filterPartCat, filterInternalPn, filterSupplierPn);
			loadSupplierPnOptions(filterPartCat, filterRefNum, filterInternalPn);
		}

		partCatSpinner.setOnItemSelectedListener(new PartCatSelectionListener());
		internalPnSpinner.setOnItemSelectedListener(new InternalPnSelectionListener());
		refNumSpinner.setOnItemSelectedListener(new RefNumSelectionListener());
		supplierPnSpinner.setOnItemSelectedListener(new SupplierPnSelectionListener());

		final AlertDialog dialog;
		dialog = alertDialog.getDialog();

		dialog.show();

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies each spinner's selection into its filter field. A position of -1 keeps
				// the previous value.
				if (partCatSpinner.getSelectedItemPosition() != -1) {
					filterPartCat = partCatOptions[partCatSpinner.getSelectedItemPosition()];
				}

				if (internalPnSpinner.getSelectedItemPosition() != -1) {
					filterInternalPn = internalPnOptions[internalPnSpinner.getSelectedItemPosition()];
				}

				if (refNumSpinner.getSelectedItemPosition() != -1) {
					filterRefNum = refNumOptions[refNumSpinner.getSelectedItemPosition()];
				}

				if (supplierPnSpinner.getSelectedItemPosition() != -1) {
					filterSupplierPn = supplierPnOptions[supplierPnSpinner.getSelectedItemPosition()];
				}

				// Releases the orientation lock taken when the dialog opened.
				CommonHelper.lockOrientation(FindPartActivity.this, false, loadingState);

				dialog.cancel();
				updateFilterIcon();
				// The search text is cleared before searching, so the new results are limited by
				// the filters alone.
				searchText.getText().clear();
				clickSearch(null);
				filterApplying = false;
			}
		});

		// Cancel commits the spinner selections exactly as OK does. It differs only in closing the
		// dialog with dismiss instead of cancel.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (partCatSpinner.getSelectedItemPosition() != -1) {
					filterPartCat = partCatOptions[partCatSpinner.getSelectedItemPosition()];
				}

				if (internalPnSpinner.getSelectedItemPosition() != -1) {
					filterInternalPn = internalPnOptions[internalPnSpinner.getSelectedItemPosition()];
				}

				if (refNumSpinner.getSelectedItemPosition() != -1) {
					filterRefNum = refNumOptions[refNumSpinner.getSelectedItemPosition()];
				}

				if (supplierPnSpinner.getSelectedItemPosition() != -1) {
					filterSupplierPn = supplierPnOptions[supplierPnSpinner.getSelectedItemPosition()];
				}

				CommonHelper.lockOrientation(FindPartActivity.this, false, loadingState);

				dialog.dismiss();
				updateFilterIcon();
				searchText.getText().clear();
				clickSearch(null);
				filterApplying = false;
			}
		});

		// Releases the orientation lock for any closing of the dialog, including closings that do
		// not come through the two buttons.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CommonHelper.lockOrientation(FindPartActivity.this, false, loadingState);
			}
		});
	}

	/**
	 * Fills the InternalPN spinner with a blank entry followed by the distinct values that exist
	 * alongside the given PartCat, RefNum and SupplierPN. Then it selects the current
	 * filterInternalPn, or the blank entry if that value is not in the list.
	 */
	private void loadInternalPnOptions(String withPartCat, String withRefNum, String withSupplierPn) {
		PartRecord tempRecord = new PartRecord();
		// This list's own column is passed as "", so its current value does not narrow its own
		// choices; only the other three do.
		String[][] values = tempRecord.listDistinctValues(withPartCat, "", withRefNum, withSupplierPn, PartRecord.DistinctField.INTERNALPN);
		boolean found = false;

		if (values != null) {
			// The blank entry always comes first. For example, values {{"A"},{"B"}} give {"
			// ","A","B"}, and a filter of "b" then selects index 2, since matching ignores case.
			internalPnOptions = new String[values.length + 1];
			internalPnOptions[0] = " ";
			for (int i = 0; i < values.length; i++) {
				internalPnOptions[i + 1] = values[i][0];
			}

			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, internalPnOptions, internalPnOptions);
			tallSpinnerAdapter.useAlertLayout();

			internalPnSpinner.setAdapter(tallSpinnerAdapter);

			if (internalPnOptions != null) {
				for (int i = 0; i < internalPnOptions.length; i++) {
					if (internalPnOptions[i].equalsIgnoreCase(filterInternalPn)) {
						// The listener is detached around the programmatic selection. Otherwise
						// the selection would trigger InternalPnSelectionListener, which reloads
						// the other lists again.
						internalPnSpinner.setOnItemSelectedListener(null);
						internalPnSpinner.setSelection(i, true);
						internalPnSpinner.setOnItemSelectedListener(new InternalPnSelectionListener());
						found = true;
						break;
					}
				}
			}

			// When the current filter is not among the values, the blank entry is shown, but
			// filterInternalPn itself is not changed here.
			if (!found) {
				internalPnSpinner.setOnItemSelectedListener(null);
				internalPnSpinner.setSelection(0, true);
				internalPnSpinner.setOnItemSelectedListener(new InternalPnSelectionListener());
			}
		} else {
			// With no rows, the only option is the blank entry, selected without firing the
			// listener.
			internalPnOptions = new String[1];
			internalPnOptions[0] = " ";
			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, internalPnOptions, internalPnOptions);
			internalPnSpinner.setAdapter(tallSpinnerAdapter);

			internalPnSpinner.setOnItemSelectedListener(null);
			internalPnSpinner.setSelection(0, true);
			internalPnSpinner.setOnItemSelectedListener(new InternalPnSelectionListener());
		}
	}

	/**
	 * Same scheme as loadInternalPnOptions for the PartCat spinner. PartCat is passed as "" so it
	 * does not restrict itself, and the current filterPartCat is preselected when present.
	 */
	private void loadPartCatOptions(String withInternalPn, String withRefNum, String withSupplierPn) {
		PartRecord tempRecord = new PartRecord();
		String[][] values = tempRecord.listDistinctValues("", withInternalPn, withRefNum, withSupplierPn, PartRecord.DistinctField.PARTCAT);
		boolean found = false;

		if (values != null) {
			partCatOptions = new String[values.length + 1];
			partCatOptions[0] = " ";
			for (int i = 0; i < values.length; i++) {
				partCatOptions[i + 1] = values[i][0];
			}

			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, partCatOptions, partCatOptions);
			tallSpinnerAdapter.useAlertLayout();

			partCatSpinner.setAdapter(tallSpinnerAdapter);

			if (partCatOptions != null) {
				for (int i = 0; i < partCatOptions.length; i++) {
					if (partCatOptions[i].equalsIgnoreCase(filterPartCat)) {
						partCatSpinner.setOnItemSelectedListener(null);
						partCatSpinner.setSelection(i, true);
						partCatSpinner.setOnItemSelectedListener(new PartCatSelectionListener());
						found = true;
						break;
					}
				}
			}

			if (!found) {
				partCatSpinner.setOnItemSelectedListener(null);
				partCatSpinner.setSelection(0, true);
				partCatSpinner.setOnItemSelectedListener(new PartCatSelectionListener());
			}
		} else {
			partCatOptions = new String[1];
			partCatOptions[0] = " ";
			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, partCatOptions, partCatOptions);
			partCatSpinner.setAdapter(tallSpinnerAdapter);

			partCatSpinner.setOnItemSelectedListener(null);
			partCatSpinner.setSelection(0, true);
			partCatSpinner.setOnItemSelectedListener(new PartCatSelectionListener());
		}
	}

	/**
	 * Same scheme for the RefNum spinner. RefNum is passed as "", and filterRefNum is preselected
	 * when it appears in the list.
	 */
	private void loadRefNumOptions(String withPartCat, String withInternalPn, String withSupplierPn) {
		PartRecord tempRecord = new PartRecord();
		String[][] values = tempRecord.listDistinctValues(withPartCat, withInternalPn, "", withSupplierPn, PartRecord.DistinctField.REFNUM);
		boolean found = false;

		if (values != null) {
			refNumOptions = new String[values.length + 1];
			refNumOptions[0] = " ";
			for (int i = 0; i < values.length; i++) {
				refNumOptions[i + 1] = values[i][0];
			}

			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, refNumOptions, refNumOptions);
			tallSpinnerAdapter.useAlertLayout();

			refNumSpinner.setAdapter(tallSpinnerAdapter);

			if (refNumOptions != null) {
				for (int i = 0; i < refNumOptions.length; i++) {
					if (refNumOptions[i].equalsIgnoreCase(filterRefNum)) {
						refNumSpinner.setOnItemSelectedListener(null);
						refNumSpinner.setSelection(i, true);
						refNumSpinner.setOnItemSelectedListener(new RefNumSelectionListener());
						found = true;
						break;
					}
				}
			}

			if (!found) {
				refNumSpinner.setOnItemSelectedListener(null);
				refNumSpinner.setSelection(0, true);
				refNumSpinner.setOnItemSelectedListener(new RefNumSelectionListener());
			}
		} else {
			refNumOptions = new String[1];
			refNumOptions[0] = " ";
			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, refNumOptions, refNumOptions);
			refNumSpinner.setAdapter(tallSpinnerAdapter);

			refNumSpinner.setOnItemSelectedListener(null);
			refNumSpinner.setSelection(0, true);
			refNumSpinner.setOnItemSelectedListener(new RefNumSelectionListener());
		}
	}

	/**
	 * Same scheme for the SupplierPN spinner. The parameters come in the order PartCat, RefNum,
	 * InternalPN, which differs from listDistinctValues, and the callers follow this order.
	 */
	private void loadSupplierPnOptions(String withPartCat, String withRefNum, String withInternalPn) {
		PartRecord tempRecord = new PartRecord();
		String[][] values = tempRecord.listDistinctValues(withPartCat, withInternalPn, withRefNum, "", PartRecord.DistinctField.SUPPLIERPN);
		boolean found = false;

		if (values != null) {
			supplierPnOptions = new String[values.length + 1];
			supplierPnOptions[0] = " ";
			for (int i = 0; i < values.length; i++) {
				supplierPnOptions[i + 1] = values[i][0];
			}

			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, supplierPnOptions, supplierPnOptions);
			tallSpinnerAdapter.useAlertLayout();

			supplierPnSpinner.setAdapter(tallSpinnerAdapter);

			if (supplierPnOptions != null) {
				for (int i = 0; i < supplierPnOptions.length; i++) {
					if (supplierPnOptions[i].equalsIgnoreCase(filterSupplierPn)) {
						supplierPnSpinner.setOnItemSelectedListener(null);
						supplierPnSpinner.setSelection(i, true);
						supplierPnSpinner.setOnItemSelectedListener(new SupplierPnSelectionListener());
						found = true;
						break;
					}
				}
			}

			if (!found) {
				supplierPnSpinner.setOnItemSelectedListener(null);
				supplierPnSpinner.setSelection(0, true);
				supplierPnSpinner.setOnItemSelectedListener(new SupplierPnSelectionListener());
			}
		} else {
			supplierPnOptions = new String[1];
			supplierPnOptions[0] = " ";
			TallSpinnerAdapter tallSpinnerAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), R.layout.tall_spinner_layout, supplierPnOptions, supplierPnOptions);
			supplierPnSpinner.setAdapter(tallSpinnerAdapter);

			supplierPnSpinner.setOnItemSelectedListener(null);
			supplierPnSpinner.setSelection(0, true);
			supplierPnSpinner.setOnItemSelectedListener(new SupplierPnSelectionListener());
		}
	}

	/**
	 * A tap on a row only moves the highlight. Saving and viewing go through clickSavePart and
	 * clickViewPart, which read the id from the row.
	 */
	public class ResultItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
			((FindPartAdapter)resultList.getAdapter()).setSelectedPosition(position);
		}
	}

	/**
	 * When the user picks a PartCat, this stores it and rebuilds the other three lists so they
	 * show only values that exist with it. For example, choosing category "X" narrows the
	 * InternalPN, RefNum and SupplierPN lists to parts in "X". The reloads detach their listeners
	 * while selecting, so the cascade stops after one level.
	 */
	public class PartCatSelectionListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, final View item, int position, long id) {
			if (item != null) {

				filterPartCat = partCatOptions[position];

				loadInternalPnOptions(filterPartCat, filterRefNum, filterSupplierPn);
				loadRefNumOptions(filterPartCat, filterInternalPn, filterSupplierPn);
				loadSupplierPnOptions(filterPartCat, filterRefNum, filterInternalPn);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Stores the picked InternalPN and rebuilds the PartCat, RefNum and SupplierPN lists under the
	 * new combination.
	 */
	public class InternalPnSelectionListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, final View item, int position, long id) {
			if (item != null) {

				filterInternalPn = internalPnOptions[position];

				loadPartCatOptions(filterInternalPn, filterRefNum, filterSupplierPn);

				loadRefNumOptions(filterPartCat, filterInternalPn, filterSupplierPn);
				loadSupplierPnOptions(filterPartCat, filterRefNum, filterInternalPn);

			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Stores the picked RefNum and rebuilds the PartCat, InternalPN and SupplierPN lists under the
	 * new combination.
	 */
	public class RefNumSelectionListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, final View item, int position, long id) {
			if (item != null) {

				filterRefNum = refNumOptions[position];

				loadPartCatOptions(filterInternalPn, filterRefNum, filterSupplierPn);

				loadInternalPnOptions(filterPartCat, filterRefNum, filterSupplierPn);
				loadSupplierPnOptions(filterPartCat, filterRefNum, filterInternalPn);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Stores the picked SupplierPN and rebuilds the PartCat, InternalPN and RefNum lists under the
	 * new combination.
	 */
	public class SupplierPnSelectionListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, final View item, int position, long id) {
			if (item != null) {

				filterSupplierPn = supplierPnOptions[position];

				loadPartCatOptions(filterInternalPn, filterRefNum, filterSupplierPn);

				loadInternalPnOptions(filterPartCat, filterRefNum, filterSupplierPn);
				loadRefNumOptions(filterPartCat, filterInternalPn, filterSupplierPn);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Builds the search-by choices from the part fields enabled in PartRecord, pairing each
	 * caption with a code that parseSearchBy understands.
	 */
	private void buildSearchBySpinner() {
		List<StringPair3> labels = new ArrayList<StringPair3>();

		//create a list of tuples to hold the search labels and codes

		if (PartRecord.isFieldEnabled(PartRecord.PartField.SKU)) {
			labels.add(new StringPair3(skuLabel, "SKU"));
		}

		// PART is the only choice added unconditionally. If SKU is disabled, PART becomes index 0,
		// the default selection.
		labels.add(new StringPair3(partLabel, "PART"));

		if (PartRecord.isFieldEnabled(PartRecord.PartField.PARTCAT)) {
			labels.add(new StringPair3(partCatLabel, "PARTCAT"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.COST)) {
			labels.add(new StringPair3(costLabel, "COST"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.INTERNALPN)) {
			labels.add(new StringPair3(internalPnLabel, "INTERNALPN"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.SUPPLIERPN)) {
			labels.add(new StringPair3(supplierPnLabel, "SUPPLIERPN"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.REFNUM)) {
			labels.add(new StringPair3(refNumLabel, "REFNUM"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.DESCR)) {
			labels.add(new StringPair3(descrLabel, "DESCR"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.COMMENTS)) {
			labels.add(new StringPair3(commentsLabel, "COMMENTS"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.DIM1)) {
			labels.add(new StringPair3(dim1Label, "DIM1"));
		}

		if (PartRecord.isFieldEnabled(PartRecord.PartField.DIM2)) {
			labels.add(new StringPair3(dim2Label, "DIM2"));
		}

		// Captions and codes are split into two arrays that keep the same order, so one spinner
		// position indexes both.
		searchByLabels = new String[labels.size()];
		searchByCodes = new String[labels.size()];

		for (int i = 0; i < labels.size(); i++) {
			StringPair3 pair = labels.get(i);
			searchByLabels[i] = pair.getFirst();
			searchByCodes[i] = pair.getSecond();
		}

		// Captions are displayed, and the codes are handed to the adapter alongside them; taller
		// rows are used for the drop-down.
		ArrayAdapter<String> tempSpinAdapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), android.R.layout.simple_spinner_item, searchByLabels, searchByCodes);

		tempSpinAdapter.setDropDownViewResource(R.layout.tall_spinner_layout);
		searchBySpinner.setAdapter(tempSpinAdapter);
		searchBySpinner.setSelection(0);
	}

	/**
	 * Selects the first entry whose code matches searchBy, ignoring case. If nothing matches, or
	 * the codes are not built yet, the current selection is left as it is.
	 */
	private void selectSearchBy(String searchBy) {
		if (searchByCodes != null) {
			for (int i = 0; i < searchByCodes.length; i++) {
				if (searchByCodes[i].equalsIgnoreCase(searchBy)) {
					searchBySpinner.setSelection(i, true);
					break;
				}
			}
		}
	}

	/**
	 * Shows or hides the overlay behind the popup menu. While it is visible and clickable, it
	 * takes the touches meant for the screen below.
	 */
	private void setMenuDisplayVisible(boolean visible) {
		if (visible) {
			menuDisplayLayout.setVisibility(View.VISIBLE);
			menuDisplayLayout.setClickable(true);
		} else {
			menuDisplayLayout.setVisibility(View.GONE);
			menuDisplayLayout.setClickable(false);
		}
	}

	/**
	 * Attaches the chosen part to the repair detail in partRecord: a new part request when the
	 * previous screen was the part view, otherwise an update of the detail's part. It returns to
	 * the previous screen on success.
	 */
	public class SavePartTask extends AsyncTask<String, Void, OperationResult> {
		private ProgressDialog progressDialog;
		private String recordValue;
		private String recordKey;

		/**
		 * Loads the part by id on the creating thread and keeps its name for a detail update and
		 * its id for a part request.
		 */
		public SavePartTask(String partId) {
			PartRecord tempPart = new PartRecord(partId);
			recordValue = tempPart.getPart();
			recordKey = tempPart.getPartId();
		}

		public void onPreExecute() {
			Translator translator = new Translator();
			//Prepare UI for saving
			loadingState = CommonHelper.lockOrientation(FindPartActivity.this, true,  0);

			progressDialog = new ProgressDialog(FindPartActivity.this);
			progressDialog.setMessage(translator.translate("00213").equalsIgnoreCase("")?"Saving, please wait...":translator.translate("00213"));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		public OperationResult doInBackground(String... args) {
			Translator translator = new Translator();
			OperationResult opResult = new OperationResult(true, "");

			// The top of the navigation history decides which kind of write is done; an empty
			// history counts as not coming from the part view.
			NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();
			boolean fromViewPart = false;

			if (lastScreen != null) {
				if (lastScreen == NavigationHistory.Screen.VIEW_TRRM2_PART) {
					fromViewPart = true;
				}
			}

			if (fromViewPart) {

				// Links the repair detail to the part id through a new RequestPart row; a failed
				// insert produces a failure result with a translated message.
				RequestPart tempPart = new RequestPart();
				tempPart.setDetailsId(partRecord.getRepairDetailId());
				tempPart.setPartId(recordKey);

				if (!tempPart.insert()) {
					opResult = new OperationResult(false, !translator.translate("00214").equalsIgnoreCase("")?translator.translate("00214"):"Cannot update record, please try again.");
				}

			} else {
				// Writes the part name, not its id, into the existing repair detail.
				RepairDetail tempDetail = new RepairDetail(partRecord.getRepairDetailId());

				if (!tempDetail.updatePart(recordValue)) {
					opResult = new OperationResult(false, !translator.translate("00214").equalsIgnoreCase("")?translator.translate("00214"):"Cannot update record, please try again.");
				}
			}

			return opResult;
		}

		/**
		 * Closes the progress dialog and releases the lock. A failure result is shown in a message
		 * dialog; a success result leaves through clickBack.
		 */
		public void onPostExecute(final OperationResult opResult) {
			progressDialog.dismiss();
			CommonHelper.lockOrientation(FindPartActivity.this, false,  loadingState);

			if (!opResult.isSuccess()) {
				// Locks the orientation again while the error dialog is shown, and its OK button
				// releases the lock.
				CommonHelper.lockOrientation(FindPartActivity.this, true,  0);
				MessageDialog alertDialog = new MessageDialog(FindPartActivity.this, "", opResult.getMessage());

				alertDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CommonHelper.lockOrientation(FindPartActivity.this, false,  loadingState);
					}
				});

				alertDialog.show();
			} else {
				// After a successful save, the screen leaves by the same route as the back button.
				clickBack(null);
			}
		}
	}

	/**
	 * Opens the part view for selectedPartId. Before that, it saves the current filters, search
	 * text and search-by code into partRecord, so applyPartRecord and applyRecordFields can
	 * restore them when this screen opens again.
	 */
	private void openViewPart(String selectedPartId) {
		partRecord.setRepairNote(selectedPartId);
		// The "y" marker tells applyPartRecord that the four stored filters are valid.
		partRecord.setLastRepairDate("y");
		partRecord.setRepairStatus(filterPartCat);
		partRecord.setRepairCode(filterInternalPn);
		partRecord.setRepairCause(filterRefNum);
		partRecord.setRepairNotes(filterSupplierPn);
		partRecord.setRepairCategory(searchText.getText().toString().trim());
		// Stores the code, not the caption, of the current search-by choice, because
		// selectSearchBy matches against codes.
		partRecord.setRepairSubtype(searchByCodes[searchBySpinner.getSelectedItemPosition()]);

		PDroidApp.unregisterActivity(this);

		intentExtras.clear();
		// Passed under the same "complexRDObj" key that onCreate reads.
		intentExtras.put("complexRDObj", partRecord);
		ActivitySwitcher.launchWithExtras(ViewPartActivity.class, intentExtras);
		progressDialog = ActivitySwitcher.showProgress();
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback and emptying
	 * every group, so the drawables no longer point back at the destroyed views.
	 */
	private void releaseViews(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				releaseViews(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses such as ListView throw UnsupportedOperationException from
			// removeAllViews; that exception is ignored and the walk goes on.
			try {
				((ViewGroup)view).removeAllViews();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Shows a loading dialog with the orientation locked, does no background work, and then leaves
	 * through clickBack.
	 */
	public class PartLoadTask extends AsyncTask<String, Void, OperationResult> {
		private ProgressDialog progressDialog;

		public void onPreExecute() {
			loadingState = CommonHelper.lockOrientation(FindPartActivity.this, true,  0);

			progressDialog = new ProgressDialog(FindPartActivity.this);
			progressDialog.setMessage(CommonHelper.getSettingOrDefault("00514", "Loading, please wait..."));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		public OperationResult doInBackground(String... args) {
			// Returns a default result; onPostExecute never reads it.
			return new OperationResult();
		}

		public void onPostExecute(final OperationResult opResult) {
			progressDialog.dismiss();
			CommonHelper.lockOrientation(FindPartActivity.this, false,  loadingState);
			clickBack(null);
		}
	}

	/**
	 * Goes back by way of PartLoadTask, so the loading dialog is shown before clickBack runs.
	 */
	public void clickBack2(View v) {
		PartLoadTask task = new PartLoadTask();

		task.execute();
	}

	/**
	 * Leaves this screen for the one recorded on top of the navigation history: the part view
	 * receives partRecord, and any other screen receives the fields needed to reopen the line item
	 * editor.
	 */
	public void clickBack(View v) {
		PDroidApp.unregisterActivity(this);

		NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();

		boolean fromViewPart = false;

		intentExtras.clear();

		if (lastScreen != null) {
			if (lastScreen == NavigationHistory.Screen.VIEW_TRRM2_PART) {
				fromViewPart = true;
			}
		}

		if (fromViewPart) {
			//If it from ViewPartActivity
			partRecord.setRepairNote("");
			partRecord.setRepairCategory("");
			partRecord.setRepairSubtype("");

			intentExtras.put("complexRDObj", partRecord);
			ActivitySwitcher.launchDefaultWithExtras(intentExtras);
			progressDialog = ActivitySwitcher.showProgress();
		} else {
			//If it from EditLineItemActivity
			Intent intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);
			intentExtras.clear();
			// The line item editor receives the detail id and its list state (action, last
			// description, filter flag, limit), all taken from partRecord.
			intentExtras.put("id", partRecord.getRepairDetailId());
			intentExtras.put("action", partRecord.getAction());
			intentExtras.put("lastDescr", partRecord.getLastDescr());
			intentExtras.put("actionFiltered", partRecord.isActionFiltered());
			intentExtras.put("limit", partRecord.getLimit());
			ActivitySwitcher.launchDefaultWithExtras(intentExtras);
			progressDialog = ActivitySwitcher.showProgress();
		}


	}
	/**
	 * Unregisters this activity and opens the landing screen; onPause dismisses the progress
	 * dialog when the activity leaves.
	 */
	public void clickHome(View v) {
		PDroidApp.unregisterActivity(this);
		ActivitySwitcher.launch(LandingNewActivity.class);
		progressDialog = ActivitySwitcher.showProgress();

	}

	/**
	 * The tapped view's parent must sit inside a LinearLayout row that contains the hidden
	 * textFPIDI TextView, which holds the part id to save.
	 */
	public void clickSavePart(View v) {
		ViewParent firstParent = v.getParent();
		LinearLayout secondParent = (LinearLayout) firstParent.getParent();
		TextView hiddenIDI = (TextView) secondParent.findViewById(R.id.textFPIDI);

		savePart((String) hiddenIDI.getText());
	}

	/**
	 * Uses the same row layout as clickSavePart to find the part id, then opens the part view.
	 */
	public void clickViewPart(View v) {
		ViewParent firstParent = v.getParent();
		LinearLayout secondParent = (LinearLayout) firstParent.getParent();
		TextView hiddenIDI = (TextView) secondParent.findViewById(R.id.textFPIDI);

		openViewPart((String) hiddenIDI.getText());
	}

	/**
	 * Installs the toolbar as the action bar with an empty title, and shows the translated "Part"
	 * caption in upper case in txtAppName when that view exists.
	 */
	public void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.atoolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setTitle("");
		}

		TextView txtAppName = findViewById(R.id.txtAppName);
		if(txtAppName != null) {
			txtAppName.setText(CommonHelper.getSettingOrDefault("00210", "Part").toUpperCase());
		}
	}

	/**
	 * Handles the barcode scanner result by putting the scanned text into the search box and
	 * searching by SKU when SKU is a choice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		int yes = savedResultCode;

		switch (requestCode) {
			case BarcodeScanner.REQUEST_CODE:
				BarcodeResult barcodeResult = BarcodeScanner.parseResult(requestCode,
						resultCode, intent);

				if (barcodeResult != null) {
					// A result without a scanned value leaves the search untouched.
					if (barcodeResult.getFirst() == null) {
						return;
					}

					String barcodeResultValue = barcodeResult.getFirst();
					searchText.setText(barcodeResultValue);

					// Index 0 is SKU whenever SKU is enabled, so the search can run at once.
					// Otherwise the code switches to SKU, and the change of selection lets the
					// spinner listener run the search.
					if (searchBySpinner.getSelectedItemPosition() == 0) {
						clickSearch(null);
					} else {
						int previousPosition = searchBySpinner.getSelectedItemPosition();
						selectSearchBy("SKU");
						// An unchanged position means SKU was not found, so nothing triggered a
						// search; the search runs here instead.
						if (searchBySpinner.getSelectedItemPosition() == previousPosition) {
							clickSearch(null);
						}
					}
				}
				break;
		}
	}

	/**
	 * Closes the popup menu so it is not left anchored to the layout from before the configuration
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionMenu.dismiss();
	}

	/**
	 * The call order matters: partRecord must be read before initViews (which may search), the
	 * views must exist before applyPartRecord updates the filter icon, and the search-by codes
	 * must exist before applyRecordFields selects one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nd_find_part);
		setupToolbar();
		intentExtras = new HashMap<String, Object>();
		this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		PDroidApp.registerActivity(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("complexRDObj")) {
				// Without the extra, partRecord keeps the value left by an earlier instance,
				// because the field is static.
				partRecord = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
			}
		}

		initViews();

		// Attached after initViews, which is where resultList is looked up.
		resultList.setOnItemClickListener(new ResultItemClickListener());

		applyPartRecord();
		buildSearchBySpinner();
		applyRecordFields();
	}

	/**
	 * Frees the view tree's drawable callbacks and children once the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseViews(findViewById(R.id.FPLinearLayout));
	}

	/**
	 * The hardware back key is swallowed, so this screen is left only through clickBack,
	 * clickBack2, clickHome or a successful save.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//If back button is pressed in this activity
		//then don't do anything
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dismisses any progress dialog from ActivitySwitcher.showProgress so it does not outlive the
	 * activity's window, then resets the switcher.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		ActivitySwitcher.reset();
	}

	/**
	 * Registers this activity with ActivitySwitcher as the FIND_PART screen each time it returns
	 * to the foreground, pairing with the reset in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();

		ActivitySwitcher.init(this, NavigationHistory.Screen.FIND_PART);
	}

	/**
	 * On tablets, the controls row gets a fixed height of 60dp, converted to pixels. Phones keep
	 * the layout's own height.
	 */
	public void adjustHeaderHeight() {
		if (CommonHelper.isTablet(this)) {
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.linearLayoutFPControls);
			headerLayout.getLayoutParams().height = CommonHelper.dpToPx(60);
		}
	}
}
