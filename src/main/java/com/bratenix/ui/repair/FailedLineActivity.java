/*
 * Shows the failed line items of one repair record and lets the user pick one to hand back to the
 * caller. onCreate inflates the layout, then initViews reads the "RepairID" extra and starts
 * loadLineItems. loadLineItems runs queryFailedLineItems on an RxJava io thread and delivers the
 * list to the adapter on the main thread, or shows a one-button dialog when nothing comes back.
 * When the site code is "DFO", CAR/DMC actions are excluded, and failed rows sharing their DETAILS
 * text with a CAR/DMC row are dropped. Back presses are ignored, so the OK and Cancel buttons are
 * the only way out.
 */
package com.bratenix.ui.repair;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.HeaderLayout;

import app.inspection.DatabaseHelper;
import app.asset.CommonHelper;
import app.ui.list.FailedItemAdapter;
import app.ui.list.ItemInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FailedLineActivity extends AppCompatActivity {
    public RecyclerView recyclerView;

    public Button okButton;
    public Button cancelButton;

    /**
     * Starts as empty text but is replaced by the extra, which is null when the key is absent;
     * loading only starts for a non-null value.
     */
    public String repairId = "";

    /**
     * Set in onSubscribe; it is disposed in onComplete, or in onDestroy if the activity ends
     * before the query finishes.
     */
    public Disposable disposable;
    public Bundle extras;
    /**
     * Built lazily by buildDialog the first time an empty or failed load needs it, then reused;
     * each show() call creates a fresh dialog from it.
     */
    public AlertDialog.Builder dialogBuilder;

    private FailedItemAdapter adapter;
    private ProgressBar progressBar;

    /**
     * The dialog cannot be dismissed by back or an outside tap; the negative button, labelled from
     * a setting with "CANCEL" as fallback, is its only way out.
     */
    private void buildDialog() {
        this.dialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        this.dialogBuilder.setCancelable(false);
        this.dialogBuilder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }


    /**
     * defer postpones the database query until subscription, so with subscribeOn(io) in
     * loadLineItems the query runs on a background thread rather than when this method is called.
     */
    private Observable<List<ItemInfo>> loadLineItemsAsync(final String id) {
        return Observable.defer(new Callable<ObservableSource<List<ItemInfo>>>() {
            @Override
            public ObservableSource<List<ItemInfo>> call() throws Exception {
                List<ItemInfo> failedItemList = queryFailedLineItems(id);
                return Observable.just(failedItemList);
            }
        });
    }

    /**
     * Returns every row of this repair whose upper-cased ACTION ends in CAR or DMC, whatever its
     * FAILEDIND; its only use is filtering the DFO result in queryFailedLineItems.
     */
    private List<ItemInfo> queryCarLineItems(String id) {
        List<ItemInfo> list = new ArrayList<>();

        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // IFNULL turns NULL columns into empty text, so the getString calls below never return
        // null, which the hint comparison in queryFailedLineItems relies on. INNER JOIN drops rows
        // whose RESULT has no match in TRResult.
        String sqlQuery = "SELECT IFNULL(TRRM2.IDDETAILS,'') AS IDDETAILS,IFNULL(TRRM2.DESCR,'') AS DESCR , IFNULL(TRRM2.RESULT,'') AS RESULT,IFNULL(TRRESULT.RCOLOR,'') AS RColor,IFNULL(TRRM2.DETAILS,'') AS DETAILS\n" +
                "FROM TRRM2 INNER JOIN TRResult ON TRRM2.RESULT == TRResult.RESULTLIST \n" +
                "WHERE TRRM2.ID=? AND (SUBSTR(UPPER(TRRM2.ACTION),-3) =='CAR' OR SUBSTR(UPPER(TRRM2.ACTION),-3) =='DMC')";

        // The bound id is trimmed, while each ItemInfo keeps the untrimmed id that was passed in.
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{id.trim()});
        ItemInfo item;

        if (cursor.moveToFirst()) {
            do {
                item = new ItemInfo(id, cursor.getString(cursor.getColumnIndex("IDDETAILS")));
                item.setLabel(cursor.getString(cursor.getColumnIndex("DESCR")));
                item.setDetail(cursor.getString(cursor.getColumnIndex("RESULT")));
                item.setHint(cursor.getString(cursor.getColumnIndex("DETAILS")));
                item.setExtra(cursor.getString(cursor.getColumnIndex("RColor")));
                list.add(item);
            } while (cursor.moveToNext());
        }

        // Closes the cursor, then the database, then the helper, so each call leaves no connection
        // open.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        if (db.isOpen()) db.close();

        dbHelper.close();

        return list;
    }

    private void initViews() {
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setItemAnimator(null);

        this.adapter = new FailedItemAdapter();
        this.recyclerView.setAdapter(this.adapter);

        this.okButton = findViewById(R.id.btnOk);
        this.cancelButton = findViewById(R.id.btnCancel);

        this.progressBar = findViewById(R.id.FailedProgress);

        // Without extras or a "RepairID" value no load starts, so the list stays empty and no
        // dialog appears.
        this.extras = getIntent().getExtras();
        if (this.extras != null) {
            this.repairId = this.extras.getString("RepairID");

            if (this.repairId != null) {
                // Load data
                loadLineItems(this.repairId);
            }
        }

        this.okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Get selected item
                intent.putExtra("Details", adapter.getSelectedName());
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel also reports RESULT_OK, but its intent carries no "Details" extra.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void loadLineItems(String id) {
        Observable<List<ItemInfo>> listObservable = loadLineItemsAsync(id);

        // subscribeOn(io) runs the deferred query off the UI thread; observeOn(mainThread)
        // delivers onNext, onError and onComplete on the UI thread, where they touch views.
        listObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<ItemInfo>>() {
                    // Runs on the subscribing thread at subscribe time, here the UI thread from
                    // onCreate, hiding the list behind the progress bar until a result or error
                    // arrives.
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        progressBar.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }

                    public void onNext(List<ItemInfo> list) {
                        progressBar.setVisibility(View.GONE);
                        // An empty list and a query error end the same way: the list is hidden and
                        // the non-cancelable dialog shows the setting text, with "No Deficiencies
                        // found" as fallback.
                        if (list.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.setItems(list);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            if (dialogBuilder == null) {
                                FailedLineActivity.this.buildDialog();
                            }
                            FailedLineActivity.this.dialogBuilder.setMessage(CommonHelper.getSettingOrDefault("00437", "No Deficiencies found"));
                            FailedLineActivity.this.dialogBuilder.show();
                        }
                    }

                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);

                        if (dialogBuilder == null) {
                            FailedLineActivity.this.buildDialog();
                        }
                        FailedLineActivity.this.dialogBuilder.setMessage(CommonHelper.getSettingOrDefault("00437", "No Deficiencies found"));
                        FailedLineActivity.this.dialogBuilder.show();
                    }

                    public void onComplete() {
                        // just() emits one list and then completes, so the subscription is
                        // released right after onNext.
                        disposable.dispose();
                    }
                });
    }

    /**
     * Builds the list of failed items (FAILEDIND '1') for one repair; the site code from settings
     * chooses between two queries and an extra filtering step.
     */
    public List<ItemInfo> queryFailedLineItems(String id) {
        List<ItemInfo> list = new ArrayList<>();

        DatabaseHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Add filter for DFO by removing the condition where CAR and DMC
        String sqlQuery;
        String siteCode = PDroidApp.getSettings().getCompanyN();
        // SUBSTR(...,-3) takes the last three characters of the upper-cased ACTION, and a row is
        // kept only if they are neither CAR nor DMC; a NULL ACTION makes both comparisons NULL, so
        // such rows are dropped as well.
        if(siteCode.equalsIgnoreCase("DFO")) {
            sqlQuery = "SELECT IFNULL(TRRM2.IDDETAILS,'') AS IDDETAILS," +
                    "IFNULL(TRRM2.DESCR,'') AS DESCR , IFNULL(TRRM2.RESULT,'') AS RESULT," +
                    "IFNULL(TRRESULT.RCOLOR,'') AS RColor,IFNULL(TRRM2.DETAILS,'') AS DETAILS\n" +
                    "FROM TRRM2 INNER JOIN TRResult ON TRRM2.RESULT == TRResult.RESULTLIST \n" +
                    "WHERE TRRM2.ID=? AND TRResult.FAILEDIND='1'\n" +
                    "AND SUBSTR(UPPER(TRRM2.ACTION),-3) !='CAR' AND SUBSTR(UPPER(TRRM2.ACTION),-3) !='DMC'"; // Added DFO Filter
        } else {
            sqlQuery = "SELECT IFNULL(TRRM2.IDDETAILS,'') AS IDDETAILS," +
                    "IFNULL(TRRM2.DESCR,'') AS DESCR , IFNULL(TRRM2.RESULT,'')" +
                    "AS RESULT,IFNULL(TRRESULT.RCOLOR,'') AS RColor,IFNULL(TRRM2.DETAILS,'') AS DETAILS\n" +
                    "FROM TRRM2 INNER JOIN TRResult ON TRRM2.RESULT == TRResult.RESULTLIST \n" +
                    "WHERE TRRM2.ID=? AND TRResult.FAILEDIND='1'";
        }

        Cursor cursor = db.rawQuery(sqlQuery, new String[]{id.trim()});
        ItemInfo item;

        if (cursor.moveToFirst()) {
            do {
                item = new ItemInfo(id, cursor.getString(cursor.getColumnIndex("IDDETAILS")));
                item.setLabel(cursor.getString(cursor.getColumnIndex("DESCR")));
                item.setDetail(cursor.getString(cursor.getColumnIndex("RESULT")));
                item.setHint(cursor.getString(cursor.getColumnIndex("DETAILS")));
                item.setExtra(cursor.getString(cursor.getColumnIndex("RColor")));
                list.add(item);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        // The connection is closed before the DFO step, which opens its own helper inside
        // queryCarLineItems.
        if (db.isOpen()) db.close();

        dbHelper.close();

        // Override usual implementation by removing Car details from Failed Line Items
        if(siteCode.equalsIgnoreCase("DFO")) {
            // Example: failed hints "A", "", "B" against CAR/DMC hints "B", "" leave "A" and ""; a
            // row is removed only when its non-empty hint equals some CAR/DMC hint, so an empty
            // hint never removes it.
            List<ItemInfo> carList = queryCarLineItems(id);
            Log.i("LINEITEMS", list.size() + "" );
            List<ItemInfo> failedItemList = new ArrayList<>();
            ItemInfo temp;
            for (int i = 0; i < list.size(); i++) {
                temp = list.get(i);
                String isFailed = temp.getHint();
                Log.i("FAILED", isFailed );
                boolean isCar = false;
                for (ItemInfo carItem : carList) {
                    String isCarString = carItem.getHint();
                    Log.i("CAR", isCarString );
                    if (!isFailed.isEmpty() && isCarString.equals(isFailed)) {
                        isCar = true;
                        break;
                    }
                }
                if (isCar == false) {
                    failedItemList.add(temp);
                }
            }
            Log.i("LINEITEMS NEW", failedItemList.size() + "" );
            return failedItemList;
        }
        return list;
    }

    /**
     * Clears the action bar title and hides the shared header. When the layout has txtAppName,
     * that view gets the upper-cased setting text, with "DEFICIENCIES" as fallback.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.atoolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        HeaderLayout headerLayout = findViewById(R.id.rmain_menuheader);
        headerLayout.setVisibility(View.GONE);

        TextView textView = findViewById(R.id.txtAppName);
        if (textView != null) {
            textView.setText(CommonHelper.getSettingOrDefault("00073", "DEFICIENCIES").toUpperCase());
        }
    }

    /**
     * Not calling super swallows the press, so the activity ends only through the OK or Cancel
     * button.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews and setupToolbar, since both look up views in this layout.
        setContentView(R.layout.activity_failed_line);
        initViews();
        setupToolbar();
    }

    @Override
    public void onDestroy() {
        // After onComplete the disposable is already disposed and this is skipped; it matters when
        // the activity dies mid-query.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
