/*
 * An Android screen for editing the second and third result and part fields of one repair detail
 * record. onCreate reads a ComplexRepairDetail from the launching intent and loads the
 * RepairDetail by its id. It then fills four spinners from ItemKinds and PartRecord lookups and
 * reselects the values already stored on the record. Saving copies the spinner choices back into
 * the shared static recommendation and runs SaveRecommendationTask in the background. On success
 * that task returns to EditLineItemActivity; on failure it shows the error message. A header menu
 * built by MenuBuildTask offers save-and-back and logout, with a full-screen overlay shown while
 * the menu is open.
 */
package com.bratenix.ui.repair;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;
import com.bratenix.ui.LandingNewActivity;

import app.auth.OperationResult;
import app.asset.CommonHelper;
import app.asset.ItemKinds;
import app.asset.PAliasList;
import app.asset.Placement;
import app.asset.PartRecord;
import app.asset.RepairDetail;
import app.asset.Translator;
import app.sync2.MenuBuildTask;
import app.ui.MessageDialog;
import app.ui.list.TallSpinnerAdapter;
import app.model.repair.ComplexRepairDetail;

import widget.popup.action.ActionDialog;
import widget.popup.action.ActionMenuItem;

import java.util.concurrent.ExecutionException;

/**
 * Field visibility depends on per-session alias flags, and the option lists depend on the alias
 * category and on the repair detail's action, so the same layout can show anywhere from zero to
 * four spinners.
 */
public class EditRecommendationItemActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this screen; loadRecommendation replaces it
     * each time the screen is created, and the save task and clickBack read it afterwards.
     */
    public static RepairDetail recommendation;
    /**
     * Static and set only when the intent carries "complexRDObj"; without that extra it keeps
     * whatever an earlier instance stored, or stays null.
     */
    private static ComplexRepairDetail complexRd;

    private TextView resultLabel2, resultLabel3;
    private TextView partLabel2, partLabel3;
    private Spinner resultSpinner2, resultSpinner3;
    private Spinner partSpinner2, partSpinner3;
    /**
     * Each labels array runs parallel to its ids array and to its spinner's positions, so a
     * spinner position indexes both arrays directly. Index 0 holds a blank placeholder whose id is
     * "-1".
     */
    private String[] result2Labels, result3Labels;
    private String[] result2Ids, result3Ids;
    private String[] part2Labels, part3Labels;
    private String[] part2Ids, part3Ids;
    /**
     * Set by initFormFields from the alias flags; loadResult2Options and loadResult3Options can
     * later clear a result flag when no options exist. Disabled fields are neither restored nor
     * saved.
     */
    private boolean result2Enabled, result3Enabled;
    private boolean part2Enabled, part3Enabled;
    /**
     * Alias category for each part field: empty or a single space picks a default category,
     * "ACTION" filters by the detail's action, and any other value is used as the category name.
     */
    private String part2Type = "", part3Type = "";
    private int lastSelectedIndex;
    /**
     * Holds the repair detail's action once a part field of type ACTION has been loaded. While it
     * starts with "Inspect", saveRecommendation leaves both part fields untouched.
     */
    private String actionFilter = "";

    private ActionDialog actionMenu;
    /**
     * Overlay view shown while the action menu is open and hidden again when it closes or an item
     * is picked.
     */
    private LinearLayout menuDisplay;
    /**
     * Item ids compared in the menu listeners' switch; the separator id has no case, so tapping it
     * only hides the overlay.
     */
    private static final int SAVE_ACTION_ID =       1;
    private static final int SEPARATOR_ID =         50;
    private static final int LOGOUT_ACTION_ID =     99;

    /**
     * Static accessors let the anonymous listeners reach the menu and the overlay through an
     * explicit activity reference.
     */
    public static ActionDialog getActionMenu(EditRecommendationItemActivity activity) {
        return activity.actionMenu;
    }
    public static void setMenuVisible(EditRecommendationItemActivity activity, boolean visible) {
        activity.setMenuDisplayVisible(visible);
    }

    /**
     * Builds the menu directly: an empty translation for the text key falls back to the English
     * label, and the logout entry is drawn in red. Tapping an item first hides the overlay, then
     * saves or asks the header to show the logout prompt.
     */
    private void setupActionMenu() {
        Translator translator = new Translator();
        actionMenu = new ActionDialog(this, 1);
        actionMenu.addItem(new ActionMenuItem(SAVE_ACTION_ID,
                translator.translate("00274").equalsIgnoreCase("")
                        ? "Save & Back"
                        : translator.translate("00274"),
                getResources().getDrawable(R.drawable.saveback)));
        actionMenu.addItem(new ActionMenuItem(SEPARATOR_ID, " ", null));
        actionMenu.addItem(new ActionMenuItem(LOGOUT_ACTION_ID,
                translator.translate("00270").equalsIgnoreCase("")
                        ? "Logout"
                        : translator.translate("00270"),
                getResources().getDrawable(R.drawable.exit),
                Color.RED));
        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int id) {
                setMenuVisible(EditRecommendationItemActivity.this, false);
                switch (id) {
                    case SAVE_ACTION_ID:
                        clickSave(null);
                        break;
                    case LOGOUT_ACTION_ID:
                        HeaderLayout headerLayout =
                                (HeaderLayout)findViewById(R.id.rmain_menuheader);
                        headerLayout.showLogoutPrompt(EditRecommendationItemActivity.this);
                        break;
                }
            }
        });
    }

    /**
     * Builds the menu through MenuBuildTask and waits for its result on the calling thread, then
     * attaches the same save and logout handling used in setupActionMenu.
     */
    private void loadActionMenu() {
        MenuBuildTask buildTask = new MenuBuildTask(this);
        buildTask.allocateItems(1);
        buildTask.addItem(SAVE_ACTION_ID, R.drawable.ic_ic_save_back, "Save & Back", "00274");
        buildTask.addItemId(SEPARATOR_ID);
        buildTask.addSeparatorId(LOGOUT_ACTION_ID);

        // get() blocks until the task has finished, so actionMenu is assigned before the listener
        // is set below; on interruption or failure the stack trace is printed and actionMenu keeps
        // its previous value.
        buildTask.execute();
        try {
            actionMenu = buildTask.get();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            e1.printStackTrace();
        }
        actionMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int id) {
                setMenuVisible(EditRecommendationItemActivity.this, false);
                switch (id) {
                    case SAVE_ACTION_ID:
                        clickSave(null);
                        break;
                    case LOGOUT_ACTION_ID:
                        HeaderLayout headerLayout =
                                (HeaderLayout)findViewById(R.id.rmain_menuheader);
                        headerLayout.showLogoutPrompt(EditRecommendationItemActivity.this);
                        break;
                }
            }
        });
    }

    private void setFieldVisible(TextView lblField, Spinner fldField, boolean visible) {
        if (visible) {
            lblField.setVisibility(View.VISIBLE);
            fldField.setVisibility(View.VISIBLE);
        } else {
            lblField.setVisibility(View.GONE);
            fldField.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each view only on the first call, sets the label texts from settings with English
     * defaults, and shows or hides each field pair from the session alias flags. It must run
     * before the option loaders, because they read the part types and fill the spinners found
     * here.
     */
    private void initFormFields() {
        if (resultLabel2 == null)
            resultLabel2 = findViewById(R.id.textViewERLResult2);

        if (resultLabel3 == null)
            resultLabel3 = findViewById(R.id.textViewERLResult3);

        if (partLabel2 == null)
            partLabel2 = findViewById(R.id.textViewERLPart2);

        if (partLabel3 == null)
            partLabel3 = findViewById(R.id.textViewERLPart3);

        if (resultSpinner2 == null)
            resultSpinner2 = findViewById(R.id.spinnerERLResult2);

        if (resultSpinner3 == null)
            resultSpinner3 = findViewById(R.id.spinnerERLResult3);

        if (partSpinner2 == null)
            partSpinner2 = findViewById(R.id.spinnerERLPart2);

        if (partSpinner3 == null)
            partSpinner3 = findViewById(R.id.spinnerERLPart3);

        if (menuDisplay == null)
            menuDisplay = findViewById(R.id.Menu_Display);

        resultLabel2.setText(CommonHelper.getSettingOrDefault("00225", "Result2") + ":");
        resultLabel3.setText(CommonHelper.getSettingOrDefault("00226", "Result3") + ":");
        partLabel2.setText(CommonHelper.getSettingOrDefault("00223", "Part2") + ":");
        partLabel3.setText(CommonHelper.getSettingOrDefault("00224", "Part3") + ":");

        // Spinner prompts reuse the label just set, upper-cased; for example "Result2:" becomes
        // "RESULT2:".
        resultSpinner2.setPrompt(resultLabel2.getText().toString().toUpperCase());
        resultSpinner3.setPrompt(resultLabel3.getText().toString().toUpperCase());
        partSpinner2.setPrompt(partLabel2.getText().toString().toUpperCase());
        partSpinner3.setPrompt(partLabel3.getText().toString().toUpperCase());

        // A field is shown only when its alias entry is flagged "y"
        PAliasList asl = PDroidApp.getSessionManager();
        if (asl.findByScreenAndField("All", "Result2").getLabel().compareToIgnoreCase("y") == 0) {
            result2Enabled = true;
            setFieldVisible(resultLabel2, resultSpinner2, true);
        } else {
            result2Enabled = false;
            setFieldVisible(resultLabel2, resultSpinner2, false);
        }

        if (asl.findByScreenAndField("All", "Result3").getLabel().compareToIgnoreCase("y") == 0) {
            result3Enabled = true;
            setFieldVisible(resultLabel3, resultSpinner3, true);
        } else {
            result3Enabled = false;
            setFieldVisible(resultLabel3, resultSpinner3, false);
        }

        // The alias category is only recorded for an enabled part field; a disabled field keeps
        // its type as "", so its loader falls back to the default category.
        Placement part2Alias = asl.findByScreenAndField("All", "Part2");
        if (part2Alias.getLabel().compareToIgnoreCase("y") == 0) {
            part2Enabled = true;
            part2Type = part2Alias.getCategory();
            setFieldVisible(partLabel2, partSpinner2, true);
        } else {
            part2Enabled = false;
            setFieldVisible(partLabel2, partSpinner2, false);
        }

        Placement part3Alias = asl.findByScreenAndField("All", "Part3");
        if (part3Alias.getLabel().compareToIgnoreCase("y") == 0) {
            part3Enabled = true;
            part3Type = part3Alias.getCategory();
            setFieldVisible(partLabel3, partSpinner3, true);
        } else {
            part3Enabled = false;
            setFieldVisible(partLabel3, partSpinner3, false);
        }

        HeaderLayout headerLayout = (HeaderLayout)findViewById(R.id.rmain_menuheader);
        headerLayout.setTitleText(CommonHelper.getSettingOrDefault("00230", "Recommendations"));

        // loadActionMenu must come before setDismissListener below, because it is what assigns
        // actionMenu.
        loadActionMenu();
        ((HeaderLayout)findViewById(R.id.rmain_menuheader)).getMenu().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMenuVisible(EditRecommendationItemActivity.this, true);
                        getActionMenu(EditRecommendationItemActivity.this).show(v);
                    }
                });
        actionMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuVisible(EditRecommendationItemActivity.this, false);
            }
        });
    }

    /**
     * Runs after all option lists are filled, so these matches override the default selections the
     * loaders made. Nothing is restored when the record has no detail id.
     */
    private void restoreSelections() {
        if (recommendation.hasDetailId()) {
            if (result2Enabled)
                selectResult2(recommendation.getResult2());

            if (result3Enabled)
                selectResult3(recommendation.getResult3());

            if (part2Enabled)
                selectPart2(recommendation.getPart2());

            if (part3Enabled)
                selectPart3(recommendation.getPart3());
        }
    }

    /**
     * A failed load still leaves a fresh RepairDetail in place, so later calls never see null.
     * hasDetailId() then decides whether restore, save and back do anything.
     */
    private void loadRecommendation(String recDtlId) {
        recommendation = new RepairDetail();
        if (!recommendation.loadDetail(recDtlId)) {
            recommendation = new RepairDetail();
        }
    }

    /**
     * Copies each enabled spinner choice into the shared record and starts the background save.
     * Navigation after a successful save is done by SaveRecommendationTask.onPostExecute.
     */
    private boolean saveRecommendation() {
        boolean success = false;
        if (recommendation.hasDetailId()) {
            if (result2Enabled) {
                if (resultSpinner2.getSelectedItemPosition() >= 0) {
                    // The trimmed label text at the selected position is stored, not the parallel
                    // id; a position of -1 (nothing selected) leaves the field unchanged.
                    String result2Id = result2Labels[resultSpinner2.getSelectedItemPosition()];
                    recommendation.setResult2(result2Id.trim());
                }
            }
            if (result3Enabled) {
                if (resultSpinner3.getSelectedItemPosition() >= 0) {
                    String result3Id = result3Labels[resultSpinner3.getSelectedItemPosition()];
                    recommendation.setResult3(result3Id.trim());
                }
            }
            if (part2Enabled) {
                if (!actionFilter.startsWith("Inspect")) {
                    if (partSpinner2.getSelectedItemPosition() >= 0) {
                        // Choosing the placeholder at index 0, whose id is "-1", stores an empty
                        // string and so clears the part. Any other position stores its trimmed
                        // label.
                        String part2Id = "-1".equals(part2Ids[partSpinner2.getSelectedItemPosition()])
                                ? "" : part2Labels[partSpinner2.getSelectedItemPosition()];
                        recommendation.setPart2(part2Id.trim());
                    }
                }
            }
            if (part3Enabled) {
                if (!actionFilter.startsWith("Inspect")) {
                    if (partSpinner3.getSelectedItemPosition() >= 0) {
                        String part3Id = "-1".equals(part3Ids[partSpinner3.getSelectedItemPosition()])
                                ? "" : part3Labels[partSpinner3.getSelectedItemPosition()];
                        recommendation.setPart3(part3Id.trim());
                    }
                }
            }
            // Records not flagged as new are marked as modified
            if (recommendation.getNewFlag().trim().compareToIgnoreCase("y") != 0) {
                recommendation.setNewFlag("M");
            }
            SaveRecommendationTask saveTask = new SaveRecommendationTask(recommendation);
            saveTask.execute();
        }
        return success;
    }

    /**
     * Matches the stored value against the labels case-insensitively and selects the first hit;
     * with no match the loader's default selection stays. The null check on the ids guards the
     * labels too, because the loaders always allocate both together.
     */
    private void selectPart2(String part2Id) {
        if (part2Ids != null) {
            for (int index = 0; index < part2Labels.length; index++) {
                if (part2Labels[index].equalsIgnoreCase(part2Id)) {
                    partSpinner2.setSelection(index, true);
                    return;
                }
            }
        }
    }

    private void selectPart3(String part3Id) {
        if (part3Ids != null) {
            for (int index = 0; index < part3Labels.length; index++) {
                if (part3Labels[index].equalsIgnoreCase(part3Id)) {
                    partSpinner3.setSelection(index, true);
                    return;
                }
            }
        }
    }

    private void selectResult2(String result2Id) {
        if (result2Labels != null) {
            for (int index = 0; index < result2Labels.length; index++) {
                if (result2Labels[index].equalsIgnoreCase(result2Id)) {
                    resultSpinner2.setSelection(index, true);
                    return;
                }
            }
        }
    }

    private void selectResult3(String result3Id) {
        if (result3Labels != null) {
            for (int index = 0; index < result3Labels.length; index++) {
                if (result3Labels[index].equalsIgnoreCase(result3Id)) {
                    resultSpinner3.setSelection(index, true);
                    return;
                }
            }
        }
    }

    /**
     * Saves off the UI thread: onPreExecute locks the orientation and shows a progress dialog,
     * doInBackground writes the record, and onPostExecute unlocks and either returns to the line
     * screen or shows the error.
     */
    public class SaveRecommendationTask extends AsyncTask<String, Void, OperationResult> {
        private RepairDetail recommendation;
        private ProgressDialog progressDialog;
        /**
         * Holds the status returned when the orientation is locked; it is passed back when
         * unlocking.
         */
        public int lastStatus = 0;

        public SaveRecommendationTask() {
            recommendation = new RepairDetail();
        }

        public SaveRecommendationTask(RepairDetail recommendation) {
            this.recommendation = recommendation;
        }

        /**
         * The params are not read. Success carries an empty message, and a failed
         * updateResults23() carries the configured failure text (setting "00214").
         */
        @Override
        public OperationResult doInBackground(String... params) {
            OperationResult result = new OperationResult(true, "");
            if (!recommendation.updateResults23()) {
                result = new OperationResult(false,
                        CommonHelper.getSettingOrDefault("00214",
                                "Unable to save, please try again."));
                return result;
            }
            return result;
        }

        @Override
        public void onPostExecute(OperationResult result) {
            progressDialog.dismiss();
            // Unlock happens before branching, so the failure path below locks again to hold the
            // screen still while the message dialog is up, and unlocks on OK.
            CommonHelper.lockOrientation(EditRecommendationItemActivity.this, false, lastStatus);
            if (result.isSuccess()) {
                clickBack(null);
            }
            if (!result.isSuccess()) {
                lastStatus =
                        CommonHelper.lockOrientation(EditRecommendationItemActivity.this, true, 0);
                MessageDialog msgDlg =
                        new MessageDialog(EditRecommendationItemActivity.this,"", result.getMessage());
                msgDlg.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CommonHelper.lockOrientation(
                                        EditRecommendationItemActivity.this, false, lastStatus);
                            }
                        });
                msgDlg.show();
            }
        }

        /**
         * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so the user
         * cannot leave during the save.
         */
        @Override
        public void onPreExecute() {
            lastStatus = CommonHelper.lockOrientation(EditRecommendationItemActivity.this, true, 0);
            progressDialog = new ProgressDialog(EditRecommendationItemActivity.this);
            progressDialog.setMessage("Saving data, please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Making the overlay clickable lets it take taps while the menu is open; clearing the flag
     * with GONE releases them.
     */
    private void setMenuDisplayVisible(boolean state) {
        if (state) {
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
        } else {
            menuDisplay.setVisibility(View.GONE);
            menuDisplay.setClickable(false);
        }
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and then
     * emptying each group.
     */
    private void releaseViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                releaseViews(childView);
            }
            // removeAllViews is unsupported on AdapterView subclasses such as Spinner and throws
            // there, so the exception is swallowed and the walk goes on.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The toolbar's own title is blanked, and the screen name is shown upper-cased in the separate
     * app-name text view when the layout has one.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        TextView appName = (TextView) findViewById(R.id.txtAppName);
        if (appName != null) {
            appName.setText(
                CommonHelper.getSettingOrDefault("00230", "Recommendations").toUpperCase()
            );
        }
    }

    /**
     * The order matters: fields and part types first, then the record, then the result lists that
     * need its detail id, then the part lists, and restoreSelections last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_edit_recommendation_item);
        setupToolbar();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        PDroidApp.registerActivity(this);
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("complexRDObj")) {
                complexRd = (ComplexRepairDetail) extra.getSerializable("complexRDObj");
            }
        }
        initFormFields();
        // complexRd is read without a null check, so the screen relies on the launching intent (or
        // an earlier instance) having supplied it.
        loadRecommendation(complexRd.getRepairDetailId());
        loadResult2Options();
        loadResult3Options();
        loadPart2Options();
        loadPart3Options();
        restoreSelections();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the form's view tree after super.onDestroy so drawables drop their references
        // to these views.
        releaseViews(findViewById(R.id.ERLLinearLayout));
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed; the screen is left through save or home
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * The action menu is closed on any configuration change this activity handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionMenu.dismiss();
    }

    /**
     * Builds the Part2 option list from the alias type: blank or a single space uses category
     * "HAZARD", "ACTION" uses the parts matching the detail's action exactly, and anything else
     * lists that category as given.
     */
    public void loadPart2Options() {
        PartRecord part2Rec = new PartRecord();
        String[][] part2Items = null;
        if (!part2Type.equalsIgnoreCase("") && !part2Type.equalsIgnoreCase(" ")) {
            if (part2Type.equalsIgnoreCase("ACTION")) {
                // Sets the shared actionFilter; loadPart3Options may set it again, from the same
                // repair detail id.
                actionFilter = RepairDetail.findAction(complexRd.getRepairDetailId());
                // An action starting with "Inspect" yields no parts, which leads to the single "No
                // Part2" entry below.
                if (!actionFilter.startsWith("Inspect")) {
                    part2Items = part2Rec.findPartsByCatExact(actionFilter);
                } else {
                    part2Items = null;
                }
            } else {
                part2Items = part2Rec.listPartsByCat(part2Type);
            }
        } else {
            part2Items = part2Rec.listPartsByCat("HAZARD");
        }
        if (part2Items != null) {
            // One slot is added for the placeholder; for example 3 rows give arrays of length 4,
            // with rows shifted to indexes 1 to 3.
            part2Labels = new String[part2Items.length + 1];
            part2Ids = new String[part2Items.length + 1];
            part2Labels[0] = " ";
            part2Ids[0] = "-1";
            for (int i = 0; i < part2Items.length; i++) {
                part2Labels[i+1] = part2Items[i][0];
                part2Ids[i+1] = part2Items[i][1];
            }
            TallSpinnerAdapter mSpec =
                    new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout,
                            part2Labels,
                            part2Ids);
            partSpinner2.setAdapter(mSpec);
            partSpinner2.setSelection(0, true);
        } else {
            // The fallback list has only the "No …" entry with id "-1"; saving it stores an empty
            // part.
            part2Labels = new String[1];
            part2Ids = new String[1];
            part2Labels[0] = "No " + CommonHelper.getSettingOrDefault("00223", "Part2");
            part2Ids[0] = "-1";
            TallSpinnerAdapter mSpec =
                    new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout,
                            part2Labels,
                            part2Ids);
            partSpinner2.setAdapter(mSpec);
            partSpinner2.setSelection(0, true);
        }
    }

    /**
     * Same as loadPart2Options, except that the default category is "SURVEY" and a named type is
     * upper-cased before the lookup.
     */
    public void loadPart3Options() {
        PartRecord part3Rec = new PartRecord();
        String[][] part3Items = null;
        if (!part3Type.equalsIgnoreCase("") && !part3Type.equalsIgnoreCase(" ")) {
            if (part3Type.equalsIgnoreCase("ACTION")) {
                actionFilter = RepairDetail.findAction(complexRd.getRepairDetailId());
                if (!actionFilter.startsWith("Inspect")) {
                    part3Items = part3Rec.findPartsByCatExact(actionFilter);
                } else {
                    part3Items = null;
                }
            } else {
                part3Items = part3Rec.listPartsByCat(part3Type.toUpperCase());
            }
        } else {
            part3Items = part3Rec.listPartsByCat("SURVEY");
        }
        if (part3Items != null) {
            part3Labels = new String[part3Items.length + 1];
            part3Ids = new String[part3Items.length + 1];
            part3Labels[0] = " ";
            part3Ids[0] = "-1";
            for (int i = 0; i < part3Items.length; i++) {
                part3Labels[i+1] = part3Items[i][0];
                part3Ids[i+1] = part3Items[i][1];
            }
            TallSpinnerAdapter mSpec =
                    new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout,
                            part3Labels,
                            part3Ids);
            partSpinner3.setAdapter(mSpec);
            partSpinner3.setSelection(0, true);
        } else {
            part3Labels = new String[1];
            part3Ids = new String[1];
            part3Labels[0] = "No " + CommonHelper.getSettingOrDefault("00224", "Part3");
            part3Ids[0] = "-1";
            TallSpinnerAdapter mSpec =
                    new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout,
                            part3Labels,
                            part3Ids);
            partSpinner3.setAdapter(mSpec);
            partSpinner3.setSelection(0, true);
        }
    }

    public void morePartInfo(View v) {
    }

    /**
     * Options depend on the loaded record's detail id, so loadRecommendation must run first. A
     * null list disables and hides the field, which overrides the alias flag set earlier.
     */
    public void loadResult2Options() {
        ItemKinds itemKind = new ItemKinds();
        String[][] itemKinds = itemKind.listResult2Kinds(recommendation.getDetailId());
        if (itemKinds != null) {
            result2Labels = new String[itemKinds.length + 1];
            result2Ids = new String[itemKinds.length + 1];
            result2Labels[0] = " ";
            result2Ids[0] = "-1";
            for (int i = 0; i < itemKinds.length; i++) {
                result2Labels[i+1] = itemKinds[i][0];
                result2Ids[i+1] = itemKinds[i][1];
            }
            TallSpinnerAdapter mSpec =
                    new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout,
                            result2Labels, result2Ids);
            // A single option is preselected unless its label ends with "!"
            int selectionIndex = 0;
            // Example: one row ["Pass", …] gives labels [" ", "Pass"], length 2, so index 1 is
            // preselected; a lone label "Fail!" keeps the blank at index 0.
            if (result2Labels.length == 2) {
                if (result2Labels[1] != null) {
                    if (!result2Labels[1].endsWith("!")) {
                        selectionIndex = 1;
                    }
                }
            }
            resultSpinner2.setAdapter(mSpec);
            resultSpinner2.setSelection(selectionIndex, true);
        } else {
            result2Enabled = false;
            setFieldVisible(resultLabel2, resultSpinner2, false);
        }
    }

    /**
     * Mirrors loadResult2Options for the Result3 field and spinner.
     */
    public void loadResult3Options() {
        ItemKinds itemKind = new ItemKinds();
        String[][] itemKinds = itemKind.listResult3Kinds(recommendation.getDetailId());
        if (itemKinds != null) {
            result3Labels = new String[itemKinds.length + 1];
            result3Ids = new String[itemKinds.length + 1];
            result3Labels[0] = " ";
            result3Ids[0] = "-1";
            for (int i = 0; i < itemKinds.length; i++) {
                result3Labels[i+1] = itemKinds[i][0];
                result3Ids[i+1] = itemKinds[i][1];
            }
            TallSpinnerAdapter mSpec =
                    new TallSpinnerAdapter(PDroidApp.getAppContext(),
                            R.layout.tall_spinner_layout,
                            result3Labels, result3Ids);
            int selectionIndex = 0;
            if (result3Labels.length == 2) {
                if (result3Labels[1] != null) {
                    if (!result3Labels[1].endsWith("!")) {
                        selectionIndex = 1;
                    }
                }
            }
            resultSpinner3.setAdapter(mSpec);
            resultSpinner3.setSelection(selectionIndex, true);
        } else {
            result3Enabled = false;
            setFieldVisible(resultLabel3, resultSpinner3, false);
        }
    }

    /**
     * Does nothing when the record has no detail id. Otherwise it finishes this screen and reopens
     * the line editor, passing back the ids, action, last description, filter flag and limit from
     * complexRd.
     */
    public void clickBack(View v) {
        if (recommendation.hasDetailId()) {
            PDroidApp.unregisterActivity(this);
            finish();
            Intent lineScreen = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);
            lineScreen.putExtra("id", complexRd.getRepairDetailId());
            lineScreen.putExtra("repairID", complexRd.getRepairId());
            lineScreen.putExtra("action", complexRd.getAction());
            lineScreen.putExtra("lastDescr", complexRd.getLastDescr());
            lineScreen.putExtra("actionFiltered", complexRd.isActionFiltered());
            lineScreen.putExtra("limit", complexRd.getLimit());
            startActivity(lineScreen);
        }
    }

    /**
     * Leaves for the landing screen without saving anything.
     */
    public void clickHome(View v) {
        PDroidApp.unregisterActivity(this);
        finish();
        Intent main = new Intent(PDroidApp.getAppContext(), LandingNewActivity.class);
        startActivity(main);
    }

    /**
     * Entry point for the save button and the menu's save item; the return from
     * EditLineItemActivity is started by the save task on success.
     */
    public void clickSave(View v) {
        if (saveRecommendation()) {
            clickBack(v);
        }
    }
    /**
     * Same as clickSave, but the save is only attempted when the record has a detail id;
     * saveRecommendation checks this as well.
     */
    public void saveChangesBack(View v) {
        if (recommendation.hasDetailId()) {
            if (saveRecommendation()) {
                clickBack(v);
            }
        }
    }
}
