package com.bratenix.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.asset.JobRecord;
import app.asset.LocationRecord;
import app.asset.UserRecord;
import app.asset.WorkerRepository;
import app.navigation.ActivitySwitcher;
import app.sync2.MenuBuildTask;
import app.sync2.NavigationTask;
import app.ui.list.NavigationHistory;

import widget.popup.action.ActionDialog;

import java.util.concurrent.ExecutionException;

/**
 * Main menu after the login. The entries are built by MenuBuildTask, shown by the PALIAS
 * feature flags, and each opens its screen through a NavigationTask action.
 */
public class LandingNewActivity extends AppCompatActivity {
    // Menu constants
    private final static int menuRepairsId = 1;
    private final static int menuAssetsId = 2;
    private final static int menuAddAssetId = 3;
    private final static int menuMoveAssetId = 4;
    private final static int menuWorkerId = 5;
    private final static int menuJobsId = 6;
    private final static int menuLocationsId = 7;
    private final static int menuWirelessId = 8;
    private final static int menuSeparatorId = 50;
    private final static int menuLogoutId = 99;

    private ActionDialog popupMenu = null;

    private LinearLayout menuDisplay;

    private ImageView logoImage = null;

    private TextView userText = null;

    private boolean menuShown = false;

    // - for ProgressDialog
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_new_activity);

        setupToolbar();

        PDroidApp.registerActivity(this);

        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // - for ProgressDialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        ActivitySwitcher.reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivitySwitcher.init(this, NavigationHistory.Screen.LANDING);
    }

    // Opens the menu once the screen is shown
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && !menuShown) {
            menuShown = true;
            clickMenu(logoImage);
        }
    }

    private void bindViews() {
        if (logoImage == null) {
            logoImage = (ImageView) findViewById(R.id.imgLandingLogo);
            logoImage.setImageBitmap(CommonHelper.loadLogoBitmap(getApplicationContext()));
        }

        if (userText == null) {
            userText = (TextView) findViewById(R.id.textLandingUser);
            userText.setText(UserRecord.getCurrentUserName());
        }

        if (menuDisplay == null) {
            menuDisplay = (LinearLayout) findViewById(R.id.Menu_Display);
        }

        loadMenuAsync();

        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
        View menuButton = header.getMenu();
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickMenu(view);
            }
        });

        popupMenu.setDismissListener(new ActionDialog.DismissListener() {
            @Override
            public void onDismiss() {
                setMenuDisplayVisible(false);
            }
        });
    }

    private void loadMenuAsync() {
        boolean canAddAsset = AssetRecord.canPerform(AssetRecord.AssetAction.ADD_ASSET);
        boolean canWorker = WorkerRepository.isWorkerEnabled();
        boolean canJobs = JobRecord.canPerform(JobRecord.JobAction.ASSET_JOB);
        boolean canLocations = LocationRecord.canPerform(LocationRecord.LocationAction.VIEW_LOCATIONS);

        int count = 4;
        if (canAddAsset) count++;
        if (canWorker) count++;
        if (canJobs) count++;
        if (canLocations) count++;

        MenuBuildTask menuBuilder = new MenuBuildTask(this);
        menuBuilder.allocateItems(count);

        menuBuilder.addItem(menuRepairsId, R.drawable.inspect, "Inspections", "00054");
        menuBuilder.addItem(menuAssetsId, R.drawable.ic_ic_barcode, "Asset List", "00262");
        if (canAddAsset) {
            menuBuilder.addItem(menuAddAssetId, R.drawable.ic_ic_add_black, "Add Asset", "00269");
        }
        menuBuilder.addItem(menuMoveAssetId, R.drawable.ic_ic_move_check, "Move", "00060");
        if (canWorker) {
            menuBuilder.addItem(menuWorkerId, R.drawable.ic_ic_flag, "Worker", "00085");
        }
        if (canJobs) {
            menuBuilder.addItem(menuJobsId, R.drawable.site, "Cust", "00388");
        }
        if (canLocations) {
            menuBuilder.addItem(menuLocationsId, R.drawable.ic_ic_domain, "Location", "00057");
        }
        menuBuilder.addItem(menuWirelessId, R.drawable.ic_ic_loop, "SYNC", "00056");

        menuBuilder.addItemId(menuSeparatorId);
        menuBuilder.addSeparatorId(menuLogoutId);

        menuBuilder.execute();

        try {
            popupMenu = menuBuilder.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        popupMenu.setActionListener(new ActionDialog.ActionListener() {
            @Override
            public void onItemClick(ActionDialog dialog, int position, int actionId) {
                setMenuDisplayVisible(false);
                switch (actionId) {
                    case menuRepairsId:
                        navigate(NavigationTask.Action.REPAIR_LIST);
                        break;
                    case menuAssetsId:
                        navigate(NavigationTask.Action.VIEW_ASSETS);
                        break;
                    case menuAddAssetId:
                        navigate(NavigationTask.Action.ADD_ASSET);
                        break;
                    case menuMoveAssetId:
                        navigate(NavigationTask.Action.MOVE_ASSET);
                        break;
                    case menuWorkerId:
                        navigate(NavigationTask.Action.WORKER);
                        break;
                    case menuJobsId:
                        navigate(NavigationTask.Action.JOBS);
                        break;
                    case menuLocationsId:
                        navigate(NavigationTask.Action.LOCATIONS);
                        break;
                    case menuWirelessId:
                        navigate(NavigationTask.Action.WIRELESS);
                        break;
                    case menuLogoutId:
                        HeaderLayout header = (HeaderLayout) findViewById(R.id.rmain_menuheader);
                        header.showLogoutPrompt(LandingNewActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void navigate(NavigationTask.Action action) {
        PDroidApp.unregisterActivity(this);

        new NavigationTask(this, action, NavigationHistory.Screen.LANDING).execute();
    }

    private void setMenuDisplayVisible(boolean show) {
        if (show) {
            menuDisplay.setVisibility(View.VISIBLE);
            menuDisplay.setClickable(true);
        } else {
            menuDisplay.setVisibility(View.GONE);
            menuDisplay.setClickable(false);
        }
    }

    public void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.atoolbar);
        setSupportActionBar(mToolbar);
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
        }

        final TextView tv = (TextView) findViewById(R.id.txtAppName);
        if (tv != null) {
            tv.setText(PDroidApp.getSettings().getCompanyN().toUpperCase());
        }
    }

    public void clickMenu(View view) {
        if (popupMenu != null && !isFinishing()) {
            setMenuDisplayVisible(true);
            popupMenu.show(view);
        }
    }
}
