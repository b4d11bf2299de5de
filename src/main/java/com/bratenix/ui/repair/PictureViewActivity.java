/*
 * Displays the image attached to one repair detail and lets the user save and go back, take a new
 * picture, or delete it after confirmation. onCreate copies a ComplexRepairDetail from the
 * "complexRDObj" extra into a static holder and shows the image only when AttachmentDao reports an
 * attachment; with no record at all it routes away at once. The save, new-image and routing paths
 * unregister the activity with PDroidApp and peek at the navigation history. When the top screen
 * is EDIT_RECOMMENDATION they launch through ActivitySwitcher with the record in sessionParams;
 * otherwise they start an activity with explicit extras and finish.
 */
package com.bratenix.ui.repair;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.AttachmentDao;
import app.asset.CommonHelper;
import app.navigation.ActivitySwitcher;
import app.ui.MessageDialog;
import app.ui.list.NavigationHistory;
import app.model.repair.ComplexRepairDetail;

import java.io.File;
import java.util.HashMap;

public class PictureViewActivity extends Activity {
    /**
     * Static, so it outlives one instance and is read by the delete dialog through
     * getRecordHolder; onCreate only overwrites it when the extra is present, so an earlier record
     * stays when the key is missing.
     */
    private static ComplexRepairDetail recordHolder = null;
    /**
     * Created in onCreate and reused for every ActivitySwitcher launch; it is cleared first, so
     * only the "complexRDObj" entry is passed.
     */
    private HashMap<String, Object> sessionParams = null;
    /**
     * Keeps the dialog returned by ActivitySwitcher.showProgress so onPause can dismiss it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Holds the flags returned when a dialog locks the orientation; the dialog's buttons pass them
     * back to release the lock.
     */
    public int uiFlags = 0;

    public static ComplexRepairDetail getRecordHolder() {
        return recordHolder;
    }

    /**
     * Delete invalid attachment.
     *
     * @return void
     */
    private void deleteInvalidFile() {
        // Acts only when the DAO reports no attachment for the record's detail id, comment and
        // type, and deletes the file only if it exists.
        AttachmentDao attachmentDao = new AttachmentDao();

        // check referential integrity before removing file
        if (!attachmentDao.isAttached(
                recordHolder.getRepairDetailId(), recordHolder.getRepairComment(), recordHolder.getRepairType())) {

            // get file name
            String filePath = getImagePath(recordHolder.getRepairDetailId(), recordHolder.getRepairComment(), recordHolder.getRepairType());

            File file = new File(filePath);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Load bitmap and rotating it as needed.
     *
     * @param constValue int
     * @return BitmapDrawable
     */
    private BitmapDrawable loadRotatedBitmap(int constValue) throws java.lang.OutOfMemoryError {
        // Returns null when decoding fails: BitmapFactory.decodeFile gives null for a missing or
        // unreadable file, getWidth then throws NullPointerException, and that is caught here.
        // OutOfMemoryError is not caught and reaches showImage.
        BitmapDrawable newBitmap = null;

        try {
            String path = getImagePath(
                    recordHolder.getRepairDetailId(), recordHolder.getRepairComment(), recordHolder.getRepairType());

            Bitmap myBitmap = BitmapFactory.decodeFile(path);

            int width = myBitmap.getWidth();
            int height = myBitmap.getHeight();

            Matrix matrix = new Matrix();
            // The bitmap is rotated by the given number of degrees; showImage always passes 0, so
            // the result keeps the source orientation and size.
            matrix.postRotate(constValue);

            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);

            newBitmap = new BitmapDrawable(resizedBitmap);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return newBitmap;
    }

    /**
     * Get and return existing image path if there is one.
     *
     * @return String
     */
    private String getImagePath(String repairDetailId, String repairComment, String type) {
        // Empty text means there is no attachment; onCreate checks for it before calling
        // showImage.
        String path = "";

        AttachmentDao attachmentDao = new AttachmentDao();

        if (attachmentDao.isAttached(repairDetailId, repairComment, type))
            path = attachmentDao.getFileName(repairDetailId, repairComment, type);

        return path;
    }

    /**
     * Check last activity and go back to it.
     *
     * @return void
     */
    private void routeAfterCapture() {
        // nothing to route without a record
        if (recordHolder == null) {
            // Without a record there is nothing to pass on, so the activity just unregisters and
            // closes.
            PDroidApp.unregisterActivity(this);
            finish();
            return;
        }

        // remove file if by any chance it is invalid
        deleteInvalidFile();

        // unregister activity
        PDroidApp.unregisterActivity(this);

        // check whether the last screen is the edit recommendation screen
        NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();

        // The default path starts EditLineItemActivity directly; only an EDIT_RECOMMENDATION entry
        // on top of the history switches to ActivitySwitcher, which passes the whole record and
        // does not call finish here.
        boolean routeWithSubActivity = true;

        if (lastScreen != null && lastScreen == NavigationHistory.Screen.EDIT_RECOMMENDATION)
            routeWithSubActivity = false;

        if (routeWithSubActivity) {
            // The extras pass the record's detail id, repair id, action, last description,
            // action-filter flag and limit to the line-item screen.
            Intent intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);

            intent.putExtra("id", recordHolder.getRepairDetailId());
            intent.putExtra("repairID", recordHolder.getRepairId());
            intent.putExtra("action", recordHolder.getAction());
            intent.putExtra("lastDescr", recordHolder.getLastDescr());
            intent.putExtra("actionFiltered", recordHolder.isActionFiltered());
            intent.putExtra("limit", recordHolder.getLimit());

            startActivity(intent);

            // finish current activity
            finish();
        } else {
            sessionParams.clear();
            sessionParams.put("complexRDObj", recordHolder);

            ActivitySwitcher.launchDefaultWithExtras(sessionParams);
            progressDialog = ActivitySwitcher.showProgress();
        }
    }

    /**
     * Show bitmap on screen.
     *
     * @return void
     */
    private void showImage() {
        ImageView imageView = (ImageView) findViewById(R.id.imgView);

        try {
            // A first OutOfMemoryError triggers System.gc() and one retry; a second shows the
            // error dialog. A null drawable from a failed decode just leaves the view empty.
            imageView.setImageDrawable(loadRotatedBitmap(0));
        } catch (OutOfMemoryError ex1) {
            ex1.printStackTrace();
            System.gc();
            try {
                imageView.setImageDrawable(loadRotatedBitmap(0));
            } catch (OutOfMemoryError ex2) {
                ex2.printStackTrace();
                showError(CommonHelper.getSettingOrDefault("00510", "Unable to load image, please try again."));
            }
        }
    }

    /**
     * Show confirmation message before deleting image.
     *
     * @return void
     */
    private void confirmDelete() {
        // Locks orientation while the dialog is open; both buttons pass uiFlags back with false to
        // unlock it, so each exit restores the previous setting.
        uiFlags = CommonHelper.lockOrientation(PictureViewActivity.this, true, 0);

        MessageDialog dialog =
                new MessageDialog(this, "", CommonHelper.getSettingOrDefault("00509", "Are you sure you wish to DELETE this image?"));

        // delete button
        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00121", "DELETE"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // disable dialog
                dialog.dismiss();
                CommonHelper.lockOrientation(PictureViewActivity.this, false, uiFlags);

                // create attachment DAO
                AttachmentDao attachmentDao = new AttachmentDao();

                // The file name is read before the database row is removed. The file is deleted
                // only when removeAttachment reports success, and routing follows in either case.
                String fileName = AttachmentDao.getFileName(
                        PictureViewActivity.getRecordHolder().getRepairDetailId(), PictureViewActivity.getRecordHolder().getRepairComment(),
                        PictureViewActivity.getRecordHolder().getRepairType());

                // remove attachment from the database.
                if (attachmentDao.removeAttachment(PictureViewActivity.getRecordHolder().getRepairDetailId(), PictureViewActivity.getRecordHolder().getRepairType())) {
                    File file = new File(fileName);
                    // delete file from storage
                    if (file.exists())
                        file.delete();
                }

                // check for screen where to route
                PictureViewActivity.this.routeAfterCapture();

            }
        });

        // cancel button
        dialog.setPositiveButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int which) {
                                         // disable dialog
                                         dialog.dismiss();
                                         CommonHelper.lockOrientation(PictureViewActivity.this, false, uiFlags);
                                     }
                                 }
        );

        // show dialog box
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Show error dialog message.
     *
     * @param message String
     * @return void
     */
    private void showError(String message) {
        // Uses the same orientation lock as confirmDelete; OK unlocks and then clicks
        // imgBtnPictureBack, so leaving the error follows that view's click handler.
        uiFlags = CommonHelper.lockOrientation(PictureViewActivity.this, true, 0);

        MessageDialog dialog = new MessageDialog(this, "", message);

        dialog.setNeutralButton(CommonHelper.getSettingOrDefault("00112", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // disable dialog
                dialog.dismiss();
                CommonHelper.lockOrientation(PictureViewActivity.this, false, uiFlags);

                // back
                ImageView button = (ImageView) findViewById(R.id.imgBtnPictureBack);
                button.performClick();
            }
        });

        // show dialog box
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Release layout background images and resource.
     *
     * @param parent View
     * @return void
     */
    private void releaseViews(View parent) {
        // layout
        if (parent.getBackground() != null)
            parent.getBackground().setCallback(null);

        // Recurses depth-first, detaching each child's background callback before the parent
        // empties itself with removeAllViews; on a leaf view only its own background is detached.
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
                releaseViews(((ViewGroup) parent).getChildAt(i));
            try {
                ((ViewGroup) parent).removeAllViews();
            } catch (Exception ex) { // ignored: not every ViewGroup supports removeAllViews
            }
        }
    }

    public void clickBack(View v) {
        return;
    }

    /**
     * Save image & go back to previous screen.
     *
     * @param v View
     * @return void
     */
    public void clickSaveBack(View v) {
        // unregister activity
        PDroidApp.unregisterActivity(this);

        // check whether the last screen is the edit recommendation screen
        NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();

        // Routes like routeAfterCapture but without its null-record check and invalid-file
        // cleanup, so recordHolder must be set when this runs.
        boolean routeWithSubActivity = true;

        if (lastScreen != null && lastScreen == NavigationHistory.Screen.EDIT_RECOMMENDATION)
            routeWithSubActivity = false;

        if (routeWithSubActivity) {
            Intent intent = new Intent(PDroidApp.getAppContext(), EditLineItemActivity.class);

            intent.putExtra("id", recordHolder.getRepairDetailId());
            intent.putExtra("repairID", recordHolder.getRepairId());
            intent.putExtra("action", recordHolder.getAction());
            intent.putExtra("lastDescr", recordHolder.getLastDescr());
            intent.putExtra("actionFiltered", recordHolder.isActionFiltered());
            intent.putExtra("limit", recordHolder.getLimit());

            startActivity(intent);

            // finish current activity
            finish();
        } else {
            sessionParams.clear();
            sessionParams.put("complexRDObj", recordHolder);

            ActivitySwitcher.launchDefaultWithExtras(sessionParams);
            progressDialog = ActivitySwitcher.showProgress();
        }
    }

    /**
     * Create new image.
     *
     * @param v View
     * @return void
     */
    public void createNew(View v) {
        // unregister current activity
        PDroidApp.unregisterActivity(this);

        // check whether the last screen is the edit recommendation screen
        NavigationHistory.Screen lastScreen = PDroidApp.getNavigationHistory().peek();

        boolean routeWithSubActivity = true;

        if (lastScreen != null && lastScreen == NavigationHistory.Screen.EDIT_RECOMMENDATION)
            routeWithSubActivity = false;

        // access to camera
        if (routeWithSubActivity) {
            // On the direct path SimpleCamera gets the record's fields as extras, with the last
            // repair date under the "path" key.
            Intent intent = new Intent(PDroidApp.getAppContext(), SimpleCamera.class);
            String path = PDroidApp.dataDirectory + "/pics/" + getIntent().getExtras().getString("recordid") + ".jpg";

            intent.putExtra("path", recordHolder.getLastRepairDate());
            intent.putExtra("recordid", recordHolder.getRepairDetailId());
            intent.putExtra("recordType", recordHolder.getRepairType());
            intent.putExtra("repairID", recordHolder.getRepairId());
            intent.putExtra("action", recordHolder.getAction());
            intent.putExtra("lastDescr", recordHolder.getLastDescr());
            intent.putExtra("actionFiltered", recordHolder.isActionFiltered());
            intent.putExtra("limit", recordHolder.getLimit());

            startActivity(intent);

            // finish current activity
            finish();
        } else {
            // record is the same object as recordHolder, so setting type "D" also changes the
            // static holder, and later reads of it in this process see the new type.
            ComplexRepairDetail record = recordHolder;
            record.setRepairType("D");
            record.setLastRepairDate(recordHolder.getLastRepairDate());

            // launch SimpleCamera with session params
            sessionParams.clear();
            sessionParams.put("complexRDObj", record);

            ActivitySwitcher.launchWithExtras(SimpleCamera.class, sessionParams);

            progressDialog = ActivitySwitcher.showProgress();
        }
    }

    /**
     * Delete image.
     *
     * @param v View
     * @return void
     */
    public void deleteBack(View v) {
        confirmDelete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nd_picture_view);

        // register current activity
        PDroidApp.registerActivity(this);

        // parameters passed when switching activities
        sessionParams = new HashMap<String, Object>();

        // get image data passed from previous activity
        Bundle extras = getIntent().getExtras();

        if (null != extras) {
            if (extras.containsKey("complexRDObj"))
                recordHolder = (ComplexRepairDetail) extras.getSerializable("complexRDObj");
        }

        if (recordHolder != null) {
            // make sure that image exists, then show
            String path = getImagePath(recordHolder.getRepairDetailId(), recordHolder.getRepairComment(), recordHolder.getRepairType());

            // An empty path means no attachment; the screen then stays open with an empty image
            // view and no routing.
            if (path.compareToIgnoreCase("") != 0) {
                showImage();
            }
        } else {
            // check for screen where to route
            routeAfterCapture();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy and releases the whole view tree under
        // linearLayoutPictureView.
        View masterLayout = (View) findViewById(R.id.linearLayoutPictureView);

        releaseViews(masterLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and does nothing, so leaving goes through the screen's own
        // buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null)
            progressDialog.dismiss();

        // Pairs with init in onResume, so the switcher is set up with this activity only between
        // onResume and onPause.
        ActivitySwitcher.reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivitySwitcher.init(this, NavigationHistory.Screen.EDIT_RECOMMENDATION);
    }
}
