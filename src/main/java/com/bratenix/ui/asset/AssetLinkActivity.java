package com.bratenix.ui.asset;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;

import app.inspection.DatabaseHelper;
import app.asset.AssetRecord;
import app.asset.Translator;
import app.asset.CommonHelper;
import app.sync2.MenuBuildTask;
import app.ui.list.AssetLinkAdapter;
import app.ui.list.NavigationHistory;
import app.ui.MessageDialog;
import app.navigation.ActivitySwitcher;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Shows asset links in a list and use it to do updates.
 * 
 */
public class AssetLinkActivity extends AppCompatActivity
{
  private TextView toolNumberView = null;
  private TextView subcategoryView = null;
  private TextView descrView = null;
  private TextView noteView = null;
  private TextView assetDetailsView = null;
  private EditText parentAssetView = null;
  private ListView assetList = null;  
  private ActionDialog menu;
  private LinearLayout menuDisplay;
  
  /**
   * "-1" is the sentinel for no link selected or no session captured yet.
   */
  private String selectedLinkId = "-1";
  private String sessionId = "-1";
  private String assetId = "";
  private String rootAssetId = "";
  private ProgressDialog progressDialog;
  /**
   * Action IDs must stay distinct, because the listeners switch on them.
   */
  private static final int MENU_REMOVE = 1;
  private static final int MENU_ADD = 2;
  private static final int MENU_SEPARATOR = 50;
  private static final int MENU_LOGOUT = 99;
  
  private int progressId;
  private HashMap<String, Object> params;
  private String toolNumberLabel, subcategoryLabel, descrLabel;
  

  /**
   * Builds the menu programmatically.
   */
  private void buildLegacyMenu() {
    Translator tracetran = new Translator();

    menu = new ActionDialog(this, 1);

    // An empty translation falls back to the built-in English label.
    menu.addItem(new ActionMenuItem(MENU_REMOVE, tracetran.translate("00122").equalsIgnoreCase("") ? "Remove" : tracetran.translate("00122"), getResources().getDrawable(R.drawable.minus_red)));
    menu.addItem(new ActionMenuItem(MENU_ADD, tracetran.translate("00269").equalsIgnoreCase("") ? "Add Asset" : tracetran.translate("00269"), getResources().getDrawable(R.drawable.plus_blue)));
    menu.addItem(new ActionMenuItem(MENU_SEPARATOR, " ", null));
    // The logout item is drawn in red, below a blank separator entry.
    menu.addItem(new ActionMenuItem(MENU_LOGOUT, tracetran.translate("00270").equalsIgnoreCase("") ? "Logout" : tracetran.translate("00270"), getResources().getDrawable(R.drawable.exit), Color.RED));
    menu.setActionListener(new ActionDialog.ActionListener()
    {
      @Override
      public void onItemClick(ActionDialog dialog, int position, int actionId) {
        // On selection of a menu item, we perform the action or switch screens
        switch (actionId) {
        case MENU_ADD:
          clickAdd(null);
          break;
        case MENU_REMOVE:
          clickRemove(null);
          break;
        case MENU_LOGOUT:
          ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(AssetLinkActivity.this);
          break;
        }
      }
    });

    menu.setDismissListener(new ActionDialog.DismissListener()
    {
      @Override
      public void onDismiss() {}
    });
  }


  /**
   * Create the menu asynchronously and save it in @{menu} for later use.
   */
  private void createMenu() {
    MenuBuildTask menuBuilder = new MenuBuildTask(this);
    menuBuilder.allocateItems(2);
    menuBuilder.addItem(MENU_REMOVE, R.drawable.ic_ic_remove, "Remove", "00122");
    menuBuilder.addItem(MENU_ADD, R.drawable.ic_ic_add_black, "Add Asset", "00269");
    menuBuilder.addItemId(MENU_SEPARATOR);
    menuBuilder.addSeparatorId(MENU_LOGOUT);
    menuBuilder.execute();
    try {
      // get() blocks until the build task finishes, so the listeners below are attached to the
      // finished menu.
      menu = menuBuilder.get();

    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }

    menu.setActionListener(new ActionDialog.ActionListener()
    {
      @Override
      public void onItemClick(ActionDialog dialog, int position, int actionId) {
        // The menu overlay is hidden before the action runs, because the action may open a dialog
        // or leave the screen.
        applyMenuVisibility(false);
        // On selection of a menu item, we perform the action or switch screens
        switch (actionId) {
        case MENU_ADD:
          clickAdd(null);
          break;
        case MENU_REMOVE:
          clickRemove(null);
          break;
        case MENU_LOGOUT:
          ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(AssetLinkActivity.this);
          break;
        }
      }
    });
  }


  /**
   * Load a list of links belonging to the specified asset, into the @{assetList}.
   * 
   * @param id The ID of the asset whose links needs to be shown.
   */
  private void loadLinks(String id) {
    final DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
    final SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = null;
    String[] links = null;

    // Read all the asset links
    try {
      // Only the asset IDs are read from this query; the adapter gets nothing else. IFNULL turns
      // missing values into empty strings, and the LEFT OUTER JOIN keeps assets with no matching
      // TRTool row.
      cursor = db.rawQuery("SELECT MASSET.ASSET as _id, IFNULL(MASSET.TOOLNUM, '') as TOOLNUM, " + "IFNULL(TRTool.SUBTOOL, '') as SUBCAT, IFNULL(MASSET.DESCR, '') as DESCR FROM " + "MAsset LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID WHERE ASSETLINK=? " + "ORDER BY TOOLNUM", new String[] { id });

      // Collect the IDs of the linked assets
      if (cursor.moveToFirst()) {
        // The array is sized from the row count. The loop stops at that count or when moveToNext
        // reports no further row, whichever comes first.
        links = new String[cursor.getCount()];
        for (int i = 0; i < cursor.getCount(); i++) {
          links[i] = cursor.getString(cursor.getColumnIndex("_id"));
          if (!cursor.moveToNext())
            break;
        }
      }
    } finally {
      // Closing order is cursor, then database, then helper. The finally block runs even if the
      // query throws.
      if (cursor != null) cursor.close();
      if (db.isOpen()) db.close();

      dbHelper.close();
    }

    // Set the adapter only if the cursor has valid content
    if (links != null) {
      AssetLinkAdapter adapter = new AssetLinkAdapter(this, PDroidApp.getAppContext(), R.layout.asset_link_item, links);
      assetList.setAdapter(adapter);
    }
  }


  /**
   * Initializes the views and loads labels from translations.
   */
  private void initViews() {
    toolNumberLabel = CommonHelper.getSettingOrDefault("00093", "Toolnumber").toUpperCase();
    subcategoryLabel = CommonHelper.getSettingOrDefault("00154", "Subcategory").toUpperCase();
    descrLabel = CommonHelper.getSettingOrDefault("00182", "Descr").toUpperCase();

    // Initialise the tools number and description fields
    if (toolNumberView == null) {
      toolNumberView = (TextView) findViewById(R.id.textALToolNumber);
      toolNumberView.setText(toolNumberLabel);
    }

    if (subcategoryView == null) {
      subcategoryView = (TextView) findViewById(R.id.textALSubCat);
      subcategoryView.setText(subcategoryLabel);
    }

    if (descrView == null) {
      descrView = (TextView) findViewById(R.id.textALDESCR);
      descrView.setText(descrLabel);
    }

    if (noteView == null) {
      noteView = (TextView) findViewById(R.id.textViewALNote);
    }

    if (assetDetailsView == null) {
      assetDetailsView = (TextView) findViewById(R.id.textViewALAssetDetails);
    }

    if (parentAssetView == null) {
      parentAssetView = (EditText) findViewById(R.id.editTextALParentAsset);
    }

    // Initialise assetList view
    if (assetList == null) {
      assetList = (ListView) findViewById(R.id.assetLinkList);
      assetList.setDivider(getResources().getDrawable(R.drawable.transperent_color));
    }
    
    if (menuDisplay == null) menuDisplay = (LinearLayout) findViewById(R.id.Menu_Display);
    
    createMenu();
    HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
    // The menu layout is made visible while the popup is open. The dismiss listener below hides it
    // again.
    header.getMenu().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        applyMenuVisibility(true);
        menu.show(view);
      }
    });
    
    menu.setDismissListener(new ActionDialog.DismissListener()
    {
      @Override
      public void onDismiss() {
        applyMenuVisibility(false);
      }
    });
  }
  
  /**
   * Listens to item click events on the link list and selects the clicked link.
   */
  public class ItemClickListener implements AdapterView.OnItemClickListener
  {
    private ItemClickListener() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Find the IDI number from the clicked on list item and re-select it
      TextView row = (TextView) view.findViewById(R.id.textALIDI);

      // The selection is kept in AssetRecord rather than in the list. Clearing it first leaves
      // exactly one row marked, which the adapter shows on redraw.
      selectedLinkId = row.getText().toString();
      AssetRecord.clearSelection();
      AssetRecord.setSelected(selectedLinkId, "1");

      // Inform the adapter of the change to highlight the correct item
      ((AssetLinkAdapter) assetList.getAdapter()).notifyDataSetChanged();
    }
  };


  /**
   * Display the specified asset's information in the header.
   * 
   * @param id Id of the asset to show info for.
   */
  private void showAssetDetails(String id) {
    AssetRecord asset = new AssetRecord(id);
    if (asset.hasAsset()) {
      parentAssetView.setText(asset.getToolNum());
      // Two lines of text. For example: the description, then "name,floor,session" underneath,
      // with no spaces after the commas.
      assetDetailsView.setText(String.format("%1$s%n%2$s,%3$s,%4$s", asset.getDescr(), asset.getUserAccount().getName(), asset.getFloorRecord().getFloor(), asset.getSession().getName()));
      
    } else {
      assetDetailsView.setText("N/A");
    }
  }


  /**
   * Display a message dialog with the specified message, make the screen non-rotatable.
   * 
   * @param message Message to display on the dialog.
   * @param finishOnClose True to finish the activity and return to previous screen. False otherwise.
   */
  private void showConfirmDialog(String message, final boolean finishOnClose) {
    // progressId is a single shared field. Opening a second locking dialog before the first is
    // closed replaces the stored handle.
    progressId = CommonHelper.lockOrientation(this, true, 0);

    AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
    dialog.setCancelable(false).setMessage(message).setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CommonHelper.lockOrientation(AssetLinkActivity.this, false, progressId);
        if (finishOnClose) clickBack(null);
      }
    });

    dialog.show();
  }


  /**
   * Toggles the display visibility of the menu linear layout.
   * 
   * @param visible True to click and show visible. False to unclick and hide.
   */
  private void applyMenuVisibility(boolean visible) {
    if (visible) {
      menuDisplay.setVisibility(View.VISIBLE);
      menuDisplay.setClickable(true);
      
    } else {
      menuDisplay.setVisibility(View.GONE);
      menuDisplay.setClickable(false);
    }
  }
  
  
  /**
   * Initialise the toolbar.
   */
  public void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
    setSupportActionBar(toolbar);
    
    ActionBar actionbar = getSupportActionBar();
    if (actionbar != null) {
      actionbar.setTitle("");
    }
    
    TextView appName = (TextView) findViewById(R.id.txtAppName);
    if (appName != null) {
      appName.setText("ASSET LINK");
    }
  }

  /**
   * This walks the view tree and detaches background drawable callbacks, so the drawables no
   * longer hold references to the views.
   */
  public void unbindViews(View view) {
    if (view.getBackground() != null) view.getBackground().setCallback(null);
    
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindViews(((ViewGroup) view).getChildAt(i));
      }
      
      // removeAllViews throws for AdapterView subclasses such as ListView. The exception is
      // swallowed so the rest of the tree is still unbound.
      try {
        ((ViewGroup) view).removeAllViews();
        
      } catch (Exception e) {
        // ignored
      }
    }
  }

  /* --------------------------------------------------------------------------------------- */
  /*
   * Button events
   */
  /* --------------------------------------------------------------------------------------- */

  /**
   * This event is used when the user selects the add button. It opens the asset search screen
   * for the current asset.
   * 
   * @param view the clicked view, may be null
   */
  public void clickAdd(View view) {
    // The selection remembered when the screen opened is restored before leaving, so the next
    // screen sees the session's asset.
    AssetRecord.clearSelection();
    AssetRecord.setSelected(sessionId, "1");

    PDroidApp.unregisterActivity(this);
    
    // Open the asset search screen.
    params.clear();
    params.put("id", assetId);
    ActivitySwitcher.launchWithExtras(FindAssetActivity.class, params);
    progressDialog = ActivitySwitcher.showProgress();
  }


  /**
   * This event is used when the user selects the back button. It returns the user to the previous
   * screen.
   * 
   * @param view the clicked view, may be null
   */
  public void clickBack(View view) {
    AssetRecord.clearSelection();
    AssetRecord.setSelected(sessionId, "1");

    PDroidApp.unregisterActivity(this);
    // finish() runs before the next activity is started, so this screen does not stay on the back
    // stack.
    finish();

    // Launch the previous screen
    NavigationHistory.Screen prevScreen = PDroidApp.getNavigationHistory().pop();
    Intent intent;
    if (prevScreen == null) {
      intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
      
    } else if (prevScreen == NavigationHistory.Screen.LANDING) {
      intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);

    } else if (prevScreen == NavigationHistory.Screen.READONLY_ASSET || prevScreen == NavigationHistory.Screen.ASSET_LINK) {
      intent = new Intent(PDroidApp.getAppContext(), ReadOnlyAssetActivity.class);
      intent.putExtra("id", assetId);
      
    } else if (prevScreen == NavigationHistory.Screen.BLUEI_ASSET) {
      intent = new Intent(PDroidApp.getAppContext(), NewBlueIAssetActivity.class);
      intent.putExtra("id", assetId);
      
    } else {
      // Launch the previous screen
      intent = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
    }
    
    startActivity(intent);
  }


  /**
   * This event is used when the user selects the remove button. It removes the currently selected
   * asset from the link. If the selected/removed asset was the root asset, it clears the root of the
   * tree
   * 
   * @param view the clicked view, may be null
   */
  public void clickRemove(View view) {
    // The "-1" sentinel, or an empty string, means no row has been picked. In that case only a
    // prompt is shown.
    if (!selectedLinkId.equalsIgnoreCase("") && !selectedLinkId.equalsIgnoreCase("-1")) {
      AssetRecord.clearSelection();
      AssetRecord.setSelected(sessionId, "1");

      // lockOrientation returns a handle. Each dialog button passes it back to unlock, so every
      // path that closes the dialog must do the same.
      progressId = CommonHelper.lockOrientation(AssetLinkActivity.this, true, 0);

      MessageDialog remAssetConfirmDialog = new MessageDialog(AssetLinkActivity.this, "", CommonHelper.getSettingOrDefault("00491","Are you sure you wish to remove this asset link?"));
      remAssetConfirmDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112","OK"), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          // The ID is copied because selectedLinkId is reset to the "-1" sentinel straight after
          // the link is cleared.
          String removedLinkId = selectedLinkId;
          // An empty link value detaches the selected asset from its parent.
          AssetRecord.updateAssetLink(selectedLinkId, "");
          selectedLinkId = "-1";

          // Unlink the asset(s)
          if (AssetRecord.isUnlinkedAssetLink(assetId)) {
            showAssetDetails(assetId);
            loadLinks(assetId);
            noteView.setText(CommonHelper.getSettingOrDefault("00493", "This Asset has components linked"));
            
          } else if (removedLinkId.trim().equalsIgnoreCase(assetId)) {
            assetId = rootAssetId;
            showAssetDetails(assetId);
            loadLinks(assetId);
            noteView.setText(CommonHelper.getSettingOrDefault("00493", "This Asset has components linked"));
            
          } else {
            showAssetDetails(rootAssetId);
            loadLinks(rootAssetId);
            noteView.setText(CommonHelper.getSettingOrDefault("00493","This Asset has components linked"));
          }

          dialog.dismiss();
          CommonHelper.lockOrientation(AssetLinkActivity.this, false, progressId);
        }
      });

      remAssetConfirmDialog.setNegativeButton(CommonHelper.getSettingOrDefault("00016","CANCEL"), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          CommonHelper.lockOrientation(AssetLinkActivity.this, false, progressId);
        }
      });

      remAssetConfirmDialog.show();

    } else {
      progressId = CommonHelper.lockOrientation(this, true, 0);

      MessageDialog linkSeletedDialog = new MessageDialog(this, "", CommonHelper.getSettingOrDefault("00492","Please select a link to delete"));
      linkSeletedDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00112","OK"), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          CommonHelper.lockOrientation(AssetLinkActivity.this, false, progressId);
        }
      });

      linkSeletedDialog.show();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Any open menu popup is closed when the configuration changes.
    menu.dismiss();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nd_asset_link);
    setupToolbar();

    // Allocate objects
    params = new HashMap<String, Object>();
    
    // Register this activity with the application
    PDroidApp.registerActivity(this);
    
    // Get the parameters
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("id")) {
        assetId = extras.getString("id");
      }
    }

    // Remember the currently selected asset and clear the selection
    if (sessionId.compareTo("-1") == 0) {
      sessionId = AssetRecord.getSelectedAsset();
      AssetRecord.clearSelection();
    }
    
    // initViews assigns assetList, so it must run before the list listener and settings below.
    initViews();
    assetList.setOnItemClickListener(new ItemClickListener());
    assetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    assetList.setCacheColorHint(0);
    
    // Get The selected Asset
    if (AssetRecord.isUnlinkedAssetLink(assetId)) {
      // Show the root asset's details
      showAssetDetails(assetId);

      // Load in the list of assets linked to the root asset
      loadLinks(assetId);
      noteView.setText(CommonHelper.getSettingOrDefault("00493", "This Asset has components linked"));
      
    } else if (AssetRecord.hasAssetLookup(assetId)) {
      // Get the root of the session's asset tree.
      String root = AssetRecord.getAssetLink(assetId);

      // Show the root asset's details
      showAssetDetails(root);

      // Load in the list of assets linked to the root asset
      loadLinks(root);
      noteView.setText(CommonHelper.getSettingOrDefault("00493", "This Asset has components linked"));

    } else {
      // Show the root asset's details
      showAssetDetails(assetId);

      // Load in the list of assets linked to the root asset
      loadLinks(assetId);
      noteView.setText(CommonHelper.getSettingOrDefault("00493", "This Asset has components linked"));
    }
    
    // rootAssetId is set only while it is still empty. It stays fixed as the fallback used after a
    // removal.
    if (rootAssetId.compareTo("") == 0) {
      // Get details on the root asset
      if (AssetRecord.isUnlinkedAssetLink(assetId) || AssetRecord.hasNoAssetLink(assetId)) {
        rootAssetId = assetId;
        
      } else {
        rootAssetId = AssetRecord.getAssetLink(assetId);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unbindViews(findViewById(R.id.linearAssetLink));
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The hardware back key is consumed. Leaving this screen goes only through clickBack, which
    // keeps the navigation history in step.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // This closes the progress dialog opened by clickAdd when the next screen takes over.
    if (progressDialog != null) progressDialog.dismiss();
    ActivitySwitcher.reset();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The switcher is bound to this screen while resumed and reset in onPause.
    ActivitySwitcher.init(this, NavigationHistory.Screen.ASSET_LINK);
  }
  
}
