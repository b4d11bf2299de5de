/*
 * Displays the fields of one part, taken from the repair detail that arrives in the launching
 * intent, together with its image and a small popup menu. onCreate inflates the layout, sets up
 * the toolbar, reads the detail into the static part field, then calls initViews to find views,
 * label them and build the menu, and bindPartData to fill and show or hide each field. The menu
 * overlay in menuLayout is shown while the popup is open and hidden when it closes or an item is
 * picked. Leaving goes through clickBack or clickHome, which unregister the activity and hand
 * control to ActivitySwitcher.
 */
package com.bratenix.ui.part;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;
import com.bratenix.util.LoaderImageView;

import app.asset.CommonHelper;
import app.asset.PartRecord;
import app.asset.Translator;
import app.navigation.ActivitySwitcher;
import app.sync2.MenuBuildTask;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.model.repair.ComplexRepairDetail;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * This activity holds all part field values for viewing
 *
 */
public class ViewPartActivity extends AppCompatActivity {
	
	/** Menu Options **/

	private static final int MENU_ID_BLANK = 50;
	/**
	 * Item ids shared by setupMenuItems and loadMenu; the item listeners compare the clicked id
	 * only against MENU_ID_LOGOUT, so the blank item does nothing when picked.
	 */
	private static final int MENU_ID_LOGOUT	= 99;
	
	/**
	 * Static, so it outlives this instance: if a later intent lacks the "complexRDObj" extra, the
	 * part received earlier is still shown.
	 */
	private static ComplexRepairDetail part;

	/**
	 * Map handed to ActivitySwitcher by clickBack; onCreate creates it, and its local Bundle of
	 * the same name hides this field inside that method.
	 */
	private HashMap<String, Object> extras;
		
	// Progress dialog
	private ProgressDialog progressDialog;

	// Menu
	private ActionDialog menu;
	/**
	 * Overlay view shown while the popup menu is open, toggled by setMenuVisible.
	 */
	private LinearLayout menuLayout;
  /**
   * Read by getMenuState when the orientation lock is released in showMessageDialog.
   */
  private int menuState;
	

	// Labels
	private TextView partLabel 			= null;
	private TextView partCatLabel 		= null;
	private TextView internalPnLabel 	= null;
	private TextView refNumLabel 		= null;
	private TextView supplierPnLabel	= null;
	private TextView skuLabel 			= null;
	private TextView descrLabel 		= null;
	private TextView commentsLabel 		= null;
	private TextView costLabel 			= null;
	private TextView dim1Label 			= null;
	private TextView dim2Label 			= null;
	
	// Edit Texts
	private EditText partEdit 		= null;
	private EditText partCatEdit 	= null;
	private EditText internalPnEdit = null;
	private EditText refNumEdit 	= null;
	private EditText supplierPnEdit	= null;
	private EditText skuEdit 		= null;
	private EditText descrEdit 		= null;
	private EditText commentsEdit 	= null;
	private EditText costEdit 		= null;
	private EditText dim1Edit 		= null;
	
	private LoaderImageView partImage				  = null;
	
	/**
	 * Only on tablets: the control bar becomes 60dp tall and the part image 300dp square. It runs
	 * at the end of initViews because partImage must already be found.
	 */
	private void resizeLayouts() {
    if (CommonHelper.isTablet(this)) {
			RelativeLayout pvcontrols = (RelativeLayout) findViewById(R.id.LayoutVPControls);
			pvcontrols.getLayoutParams().height = CommonHelper.dpToPx(60);
			partImage.getLayoutParams().height = CommonHelper.dpToPx(300);
			partImage.getLayoutParams().width = CommonHelper.dpToPx(300);
		}
	}

  /**
   * Builds the menu directly from a blank item and a red logout item, whose title falls back to
   * "Logout" when the translation comes back blank; loadMenu builds the menu through MenuBuildTask
   * instead.
   */
  private void setupMenuItems() {
    Translator translator = new Translator();
    menu = new ActionDialog(this, 1);
    menu.addItem(new ActionMenuItem(MENU_ID_BLANK, " ", null));
    menu.addItem(new ActionMenuItem(MENU_ID_LOGOUT,
        translator.translate("00270").equalsIgnoreCase("")
            ? "Logout"
            : translator.translate("00270"),
        getResources().getDrawable(R.drawable.exit), Color.RED));
    menu.setActionListener(new ActionDialog.ActionListener() {
      @Override
      public void onItemClick(ActionDialog actionDialog, int position, int mnuId) {
        // Logout is handed to the header layout, which shows the confirmation prompt.
        if (mnuId == MENU_ID_LOGOUT)
          ((HeaderLayout) ViewPartActivity.this.findViewById(R.id.rmain_menuheader))
              .showLogoutPrompt(ViewPartActivity.this);
      }
    });
    menu.setDismissListener(new ActionDialog.DismissListener() {
      @Override
      public void onDismiss() {
      }
    });
  }

	/**
	 * Builds the popup menu for function id 0 with the blank id and a separator id for logout.
	 * get() waits for the task's result, so menu is set before initViews attaches its listeners;
	 * if the wait throws, the trace is printed and menu keeps whatever value it had.
	 */
	private void loadMenu() {
    MenuBuildTask menuBuildTask = new MenuBuildTask(this);

    int functionId = 0;

    menuBuildTask.allocateItems(functionId);

    menuBuildTask.addItemId(MENU_ID_BLANK);
    menuBuildTask.addSeparatorId(MENU_ID_LOGOUT);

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
			public void onItemClick(ActionDialog actionDialog, int position, int mnuId) {
        // The overlay is hidden first, so it is gone for any item, including ones other than
        // logout.
        setMenuVisible(false);

        if (mnuId == MENU_ID_LOGOUT)
          ((HeaderLayout) findViewById(R.id.rmain_menuheader)).showLogoutPrompt(ViewPartActivity.this);
			}
		});
	}

	/**
	 * Each lookup is guarded by a null check, so calling this again reuses the views already
	 * found. Label texts come from settings with the shown defaults plus a colon. loadMenu must
	 * run before the header click listener and the dismiss listener are attached, because both use
	 * menu.
	 */
	private void initViews() {
    if (partLabel == null)
			partLabel = (TextView) findViewById(R.id.textViewVPPart);

    if (partCatLabel == null)
			partCatLabel = (TextView) findViewById(R.id.textViewVPPartCat);

    if (internalPnLabel == null)
			internalPnLabel = (TextView) findViewById(R.id.textViewVPInternalPN);

    if (refNumLabel == null)
			refNumLabel = (TextView) findViewById(R.id.textViewVPRefNum);

    if (supplierPnLabel == null)
			supplierPnLabel = (TextView) findViewById(R.id.textViewVPSupplierPN);

    if (skuLabel == null)
			skuLabel = (TextView) findViewById(R.id.textViewVPSku);

    if (descrLabel == null)
			descrLabel = (TextView) findViewById(R.id.textViewVPDescr);

    if (commentsLabel == null)
			commentsLabel = (TextView) findViewById(R.id.textViewVPComments);

    if (costLabel == null)
			costLabel = (TextView) findViewById(R.id.textViewVPCost);

    if (dim1Label == null)
			dim1Label = (TextView) findViewById(R.id.textViewVPDim1);

    if (dim2Label == null)
			dim2Label = (TextView) findViewById(R.id.textViewVPDim2);

		partCatLabel.setText(CommonHelper.getSettingOrDefault("00211", "PartCat") + ":");
		partLabel.setText(CommonHelper.getSettingOrDefault("00210", "Part") + ":");
		skuLabel.setText(CommonHelper.getSettingOrDefault("00212", "SKU") + ":");
		costLabel.setText(CommonHelper.getSettingOrDefault("00242", "Cost") + ":");
		internalPnLabel.setText(CommonHelper.getSettingOrDefault("00243", "InternalPN") + ":");
		supplierPnLabel.setText(CommonHelper.getSettingOrDefault("00244", "SupplierPN") + ":");
		refNumLabel.setText(CommonHelper.getSettingOrDefault("00245", "RefNum") + ":");
		descrLabel.setText(CommonHelper.getSettingOrDefault("00246", "Descr") + ":");
		commentsLabel.setText(CommonHelper.getSettingOrDefault("00247", "Comments") + ":");
		dim1Label.setText(CommonHelper.getSettingOrDefault("00248", "Dim1") + ":");
		dim2Label.setText(CommonHelper.getSettingOrDefault("00249", "Dim2") + ":");
		
    if (partEdit == null)
			partEdit = (EditText) findViewById(R.id.editTextVPPart);

    if (partCatEdit == null)
			partCatEdit = (EditText) findViewById(R.id.editTextVPPartCat);

    if (internalPnEdit == null)
			internalPnEdit = (EditText) findViewById(R.id.editTextVPInternalPN);

    if (refNumEdit == null)
			refNumEdit = (EditText) findViewById(R.id.editTextVPRefNum);

    if (supplierPnEdit == null)
			supplierPnEdit = (EditText) findViewById(R.id.editTextVPSupplierPN);

    if (skuEdit == null)
			skuEdit = (EditText) findViewById(R.id.editTextVPSku);

    if (descrEdit == null)
			descrEdit = (EditText) findViewById(R.id.editTextVPDescr);

    if (commentsEdit == null)
			commentsEdit = (EditText) findViewById(R.id.editTextVPComments);

    if (costEdit == null)
			costEdit = (EditText) findViewById(R.id.editTextVPCost);

    if (dim1Edit == null)
			dim1Edit = (EditText) findViewById(R.id.editTextVPDim1);

    if (partImage == null)
			partImage = (LoaderImageView) findViewById(R.id.imgVPDim2);

    if (menuLayout == null)
      menuLayout = (LinearLayout) findViewById(R.id.Menu_Display);

		loadMenu();
		
		HeaderLayout menuHeader = (HeaderLayout) findViewById(R.id.rmain_menuheader);
		menuHeader.getMenu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        // The overlay is shown before the popup so it sits behind the open menu; the dismiss
        // listener below hides it again.
        setMenuVisible(true);
				menu.show(v);
			}
		});
		
		menu.setDismissListener(new ActionDialog.DismissListener() {
			@Override
			public void onDismiss() {
        setMenuVisible(false);
			}
		});
		
		resizeLayouts();
	}
	
	/**
	 * Parses the part's repair note into a PartRecord. If it loads, each field is copied into its
	 * view, with the Dim2 value shown as the image; otherwise every field and the image are
	 * blanked. Each optional field then has its label and value shown or set to GONE, so disabled
	 * fields take no space. The part name row has no such check and is never hidden here.
	 */
	private void bindPartData() {
		PartRecord partRec = new PartRecord(part.getRepairNote());
		if (partRec.isLoaded()) {
			partEdit.setText(partRec.getPart());
			partCatEdit.setText(partRec.getPartCat());
			internalPnEdit.setText(partRec.getInternalPn());
			refNumEdit.setText(partRec.getRefNum());
			supplierPnEdit.setText(partRec.getSupplierPn());
			skuEdit.setText(partRec.getSku());
			descrEdit.setText(partRec.getDescription());
			commentsEdit.setText(partRec.getComments());
			costEdit.setText(partRec.getCost());
			dim1Edit.setText(partRec.getDim1());
			partImage.setImageDrawable(partRec.getDim2());
		} else {
			partEdit.setText("");
			partCatEdit.setText("");
			internalPnEdit.setText("");
			refNumEdit.setText("");
			supplierPnEdit.setText("");
			skuEdit.setText("");
			descrEdit.setText("");
			commentsEdit.setText("");
			costEdit.setText("");
			dim1Edit.setText("");
			partImage.setImageDrawable("");
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.PARTCAT)) {
			partCatLabel.setVisibility(View.VISIBLE);
			partCatEdit.setVisibility(View.VISIBLE);
		} else {
			partCatLabel.setVisibility(View.GONE);
			partCatEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.SKU)) {
			skuLabel.setVisibility(View.VISIBLE);
			skuEdit.setVisibility(View.VISIBLE);
		} else {
			skuLabel.setVisibility(View.GONE);
			skuEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.COST)) {
			costLabel.setVisibility(View.VISIBLE);
			costEdit.setVisibility(View.VISIBLE);
		} else {
			costLabel.setVisibility(View.GONE);
			costEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.INTERNALPN)) {
			internalPnLabel.setVisibility(View.VISIBLE);
			internalPnEdit.setVisibility(View.VISIBLE);
		} else {
			internalPnLabel.setVisibility(View.GONE);
			internalPnEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.SUPPLIERPN)) {
			supplierPnLabel.setVisibility(View.VISIBLE);
			supplierPnEdit.setVisibility(View.VISIBLE);
		} else {
			supplierPnLabel.setVisibility(View.GONE);
			supplierPnEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.REFNUM)) {
			refNumLabel.setVisibility(View.VISIBLE);
			refNumEdit.setVisibility(View.VISIBLE);
		} else {
			refNumLabel.setVisibility(View.GONE);
			refNumEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.DESCR)) {
			descrLabel.setVisibility(View.VISIBLE);
			descrEdit.setVisibility(View.VISIBLE);
		} else {
			descrLabel.setVisibility(View.GONE);
			descrEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.COMMENTS)) {
			commentsLabel.setVisibility(View.VISIBLE);
			commentsEdit.setVisibility(View.VISIBLE);
		} else {
			commentsLabel.setVisibility(View.GONE);
			commentsEdit.setVisibility(View.GONE);
		}
		
		if (PartRecord.isFieldEnabled(PartRecord.PartField.DIM1)) {
			dim1Label.setVisibility(View.VISIBLE);
			dim1Edit.setVisibility(View.VISIBLE);
		} else {
			dim1Label.setVisibility(View.GONE);
			dim1Edit.setVisibility(View.GONE);
		}
		
		// The Dim2 field is shown as the image rather than as text, so its label is paired with
		// partImage.
		if (PartRecord.isFieldEnabled(PartRecord.PartField.DIM2)) {
			dim2Label.setVisibility(View.VISIBLE);
			partImage.setVisibility(View.VISIBLE);
		} else {
			dim2Label.setVisibility(View.GONE);
			partImage.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Locks the orientation while the dialog is open and releases it when OK is pressed. When
	 * gotoMENUScreen is true, OK also leaves through clickBack, which ignores its view argument,
	 * so null is passed.
	 */
	private void showMessageDialog(final String message, final boolean gotoMENUScreen) {
		CommonHelper.lockOrientation(this, true, 0);

		MessageDialog notify = new MessageDialog(this, "", message);
		notify.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CommonHelper.lockOrientation(ViewPartActivity.this, false, getMenuState(ViewPartActivity.this));
						if (gotoMENUScreen) {
							clickBack(null);
						}
					}
				});
		notify.show();
	}
		
	/**
	 * Clickability follows visibility so the hidden overlay cannot take touches.
	 */
	private void setMenuVisible(boolean show) {
		if (show) {
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.setClickable(true);
		} else {
			menuLayout.setVisibility(View.GONE);
			menuLayout.setClickable(false);
		}
	}
	
	/**
	 * Walks the tree depth first, clearing each background drawable's callback so it no longer
	 * refers to its view, then empties each group. AdapterView subclasses throw on removeAllViews;
	 * the empty catch lets the walk go on.
	 */
	private void releaseViews(View holder) {
		if (holder.getBackground() != null) {
			holder.getBackground().setCallback(null);
		}
		if (holder instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) holder).getChildCount(); i++) {
				releaseViews(((ViewGroup) holder).getChildAt(i));
			}
			try {
				((ViewGroup) holder).removeAllViews();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The action bar title is cleared and the upper-cased part label goes into the layout's own
	 * title view, which may be missing, hence the null check.
	 */
	public void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
		this.setSupportActionBar(toolbar);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {			
			ab.setTitle("");
		}
		
		TextView title = (TextView) findViewById(R.id.txtAppName);
		if (title != null) {
			title.setText(CommonHelper.getSettingOrDefault("00210", "Part").toUpperCase());
		}
	}
	
	/**
	 * Opens the full image only when one has loaded and its URL is not blank after trimming;
	 * otherwise shows a message that keeps the user on this screen. The dialog shows a 300 by 300
	 * scaled copy, and tapping it closes the dialog.
	 */
	public void showFullImage() {
		if (partImage.hasLoadedImage()
				&& partImage.getURL().trim().compareToIgnoreCase("") != 0) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.mfg_asset_image);
			final ImageView imgView = (ImageView) dialog
					.findViewById(R.id.iV_mfg_image_full);
			
			imgView.setImageDrawable(partImage.getScaledDrawable(
					partImage.getDrawableFromImage(), 300, 300, partImage.getURL() + "fSZ"));
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			showMessageDialog(CommonHelper.getSettingOrDefault("00500",
					"Error: No image to view."), false);
		}
	}
	
	/**
	 * Puts the part back under "complexRDObj", the key onCreate reads, so the default screen
	 * receives it. The progress dialog is kept so onPause can dismiss it once this activity leaves
	 * the foreground.
	 */
	public void clickBack(View view) {
		PDroidApp.unregisterActivity(this);
		extras.clear();
		extras.put("complexRDObj", part);
		ActivitySwitcher.launchDefaultWithExtras(extras);
		progressDialog = ActivitySwitcher.showProgress();
	}
	
	/**
	 * Goes to the landing screen without passing the part.
	 */
	public void clickHome(View view) {
		PDroidApp.unregisterActivity(this);
		ActivitySwitcher.launch(LandingNewActivity.class);
		progressDialog = ActivitySwitcher.showProgress();
	}
	
	public void clickImage(View view) {
		showFullImage();
	}

	/**
	 * Called only for changes the activity handles itself; the open popup is closed rather than
	 * left in place across the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		menu.dismiss();
	}
	
	/**
	 * The content view must be set before setupToolbar and initViews look up views, and extras
	 * must exist before clickBack can run. registerActivity is paired with the unregister calls in
	 * clickBack and clickHome.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nd_view_part);
		
		setupToolbar();
		
		extras = new HashMap<String, Object>();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		PDroidApp.registerActivity(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("complexRDObj")) {
			part = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
		}
		
		initViews();
		bindPartData();
	}
	
	/**
	 * Releases the view tree under the root layout once the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseViews(findViewById(R.id.VPLinearLayout));
	}

	/**
	 * The back key is consumed and does nothing, so leaving this screen goes through clickBack or
	 * clickHome; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		} else return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Dismisses any progress dialog from clickBack or clickHome and resets the switcher; onResume
	 * sets it up again for this screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		ActivitySwitcher.reset();
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivitySwitcher.init(this, NavigationHistory.Screen.VIEW_PART);
	}

	/**
	 * Static accessors give outside code access to this activity's private overlay toggle, popup
	 * menu and menu state.
	 */
	public static void setMenuVisibleOf(ViewPartActivity viewPartActivity,
			boolean show) {
		viewPartActivity.setMenuVisible(show);
	}

	public static ActionDialog getPopupMenu(
			ViewPartActivity viewPartActivity) {
		return viewPartActivity.menu;
	}

	public static int getMenuState(ViewPartActivity viewPartActivity) {
		return viewPartActivity.menuState;
	}

}
