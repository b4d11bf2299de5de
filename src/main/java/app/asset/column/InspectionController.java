/*
 * Gates inspection of one asset record behind a status confirmation dialog. Both constructors load
 * the AssetRecord for the given id and build an AssetStatus from its audit. canInspect then allows
 * the dialogs only when the record exists and its status is pending. showActionDialog and
 * launchInspection each lock the screen orientation and keep the returned code in a shared field,
 * which every button handler passes back to unlock. On CONTINUE, launchInspection either opens an
 * inspection screen with extras or, once setDismissCallback has been called, hands control to that
 * callback.
 */
package app.asset.column;

import android.app.Activity;
import android.content.DialogInterface;

import app.asset.AssetRecord;
import app.asset.AssetStatus;
import app.asset.CommonHelper;
import app.db.option.ActionCallback;
import app.model.repair.EditLocation;
import app.navigation.ActivitySwitcher;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;

import com.bratenix.init.PDroidApp;
import com.bratenix.ui.repair.AddInspectionActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import java.util.HashMap;

public class InspectionController {
    /**
     * EDIT shows an OK-only notice; INSPECT offers CONTINUE and CANCEL.
     */
    public enum DialogAction {EDIT, INSPECT}

    /**
     * Chooses which screen launchInspection opens after CONTINUE.
     */
    public enum InspectionMode {ADD, EDIT}

    private EditLocation editLocation;
    /**
     * confirmed records that CONTINUE was pressed in showActionDialog; callbackSet moves both
     * dialogs from their default handling to the DismissCallback path.
     */
    private boolean confirmed = false, callbackSet = false;
    private AssetRecord asset = null;
    private AssetStatus assetStatus = null;
    private Activity activity = null;
    /**
     * Value returned by lockOrientation, kept so each button handler can release the same lock;
     * each dialog shown overwrites it.
     */
    private int requestCode = 0;

    private DismissCallback dismissCallback;

    /**
     * Receives onCancel from showActionDialog's dismiss listener; only the three-argument
     * constructor assigns it.
     */
    public ActionCallback inspectionListener;

    public InspectionController(Activity activity, String alAssetId) {
        this.activity = activity;
        asset = new AssetRecord(alAssetId);
        assetStatus = new AssetStatus(asset.getAudit());
    }

    public InspectionController(Activity activity, String alAssetId, ActionCallback callback) {
        this.activity = activity;
        asset = new AssetRecord(alAssetId);
        assetStatus = new AssetStatus(asset.getAudit());
        inspectionListener = callback;
    }

    /**
     * Also sets callbackSet, so later CONTINUE clicks in launchInspection call this callback
     * rather than launching a screen, and showActionDialog's dismiss listener skips onCancel.
     */
    public void setDismissCallback(DismissCallback callback) {
        dismissCallback = callback;
        callbackSet = true;
    }

    public void setEditLocation(EditLocation obj) {
        editLocation = obj;
    }

    /**
     * False whenever the record has no asset, whatever its status.
     */
    public boolean canInspect() {
        if (asset.hasAsset()) {
            return assetStatus.isPending();
        }
        return false;
    }

    public void showActionDialog(DialogAction action) {
        // Reset so a CONTINUE from an earlier dialog does not trigger onCancel for this one.
        confirmed = false;
        // When inspection isn't allowed, nothing is shown and the orientation is not locked.
        if (canInspect()) {
            // Settings lookups with fallback text; with the defaults the message reads "Asset
            // status is: " plus the status, because the default suffix carries its own leading
            // space.
            String asText = CommonHelper.getSettingOrDefault("00070", " status is");
            String stXt = CommonHelper.getSettingOrDefault("00055", "Asset");
            String message = stXt + " " + asText + ": " + assetStatus.getStatus();

            // Lock before showing; each button below passes requestCode back to release it.
            requestCode = CommonHelper.lockOrientation(activity, true, 0);
            MessageDialog confirmDialog = new MessageDialog(activity, "", message);
            if (action == DialogAction.EDIT) {
                confirmDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(activity, false, requestCode);
                    }
                });
            }
            else if (action == DialogAction.INSPECT) {
                confirmDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00053", "CONTINUE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(activity, false, requestCode);
                        confirmed = true;
                    }
                });

                confirmDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(activity, false, requestCode);
                    }
                });

                // Calls onCancel only when CONTINUE was chosen and no DismissCallback is set;
                // CANCEL leaves confirmed false, so it triggers nothing.
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (confirmed && !callbackSet) {
                            inspectionListener.onCancel();
                        }
                    }
                });
            }
            confirmDialog.show();
        }
    }

    /**
     * Shows the same status dialog as showActionDialog, but its CONTINUE button performs the
     * navigation itself; param1 and param2 are read per mode as shown below.
     */
    public void launchInspection(final DialogAction action, final InspectionMode mode, final String param1, final String param2, final NavigationHistory.Screen navigationId) {
        if (canInspect()) {
            String asText = CommonHelper.getSettingOrDefault("00070", " status is");
            String stXt = CommonHelper.getSettingOrDefault("00055", "Asset");
            String message = stXt + " " + asText + ": " + assetStatus.getStatus();

            requestCode = CommonHelper.lockOrientation(activity, true, 0);
            MessageDialog confirmDialog = new MessageDialog(activity, "", message);
            if (action == DialogAction.EDIT) {
                confirmDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(activity, false, requestCode);
                    }
                });
                // EDIT only informs; nothing is launched.
                confirmDialog.show();
            }
            else if (action == DialogAction.INSPECT) {
                confirmDialog.setNeutralButton(CommonHelper.getSettingOrDefault("00053", "CONTINUE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(activity, false, requestCode);
                        // The activity is unregistered and the switcher initialised with
                        // navigationId before either branch, so both steps happen even when a
                        // DismissCallback takes over.
                        PDroidApp.unregisterActivity(activity);
                        ActivitySwitcher.init(activity, navigationId);

                        final HashMap<String, Object> map = new HashMap<>();
                        map.clear();
                        if (!callbackSet) {
                            // ADD puts param1 as labelCode and param2 as toolnum and opens
                            // AddInspectionActivity.
                            if (mode == InspectionMode.ADD) {
                                map.put("labelCode", param1);
                                map.put("toolnum", param2);

                                if (editLocation != null) {
                                    // The edit location is sent as an extra only if
                                    // setEditLocation supplied one.
                                    map.put("editLocObj", editLocation);
                                }
                                ActivitySwitcher.launchWithExtras(AddInspectionActivity.class, map);
                            }
                            else if (mode == InspectionMode.EDIT) {
                                if (editLocation != null) {
                                    map.put("editLocObj", editLocation);
                                }
                                // EDIT treats param1 as the repair id and ignores param2.
                                map.put("id", param1);
                                ActivitySwitcher.launchWithExtras(ViewRepairDetailListActivity.class, map);
                            }
                            else {
                                // Reached only for a null mode, since InspectionMode has just ADD
                                // and EDIT; it behaves like ADD.
                                if (editLocation != null) {
                                    map.put("editLocObj", editLocation);
                                }
                                map.put("labelCode", param1);
                                map.put("toolnum", param2);
                                ActivitySwitcher.launchWithExtras(AddInspectionActivity.class, map);
                            }
                        }
                        else {
                            // The callback replaces the launch; the caller decides what follows.
                            dismissCallback.onDismiss();
                        }
                    }
                });

                confirmDialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CommonHelper.lockOrientation(activity, false, requestCode);
                    }
                });
                confirmDialog.show();
            }
        }
    }
}
