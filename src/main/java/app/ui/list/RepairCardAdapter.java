/*
 * Binds repair records from the local SQLite database to RecyclerView cards, and handles opening a
 * card's detail screen and deleting a card. The id array workOrderIds sets the row count, while
 * items holds the records loaded so far. A RepairLoadTask fills items off the UI thread, either in
 * full after setIds or from a start index after appendIds. It hands the records back through
 * runOnUiThread and then notifies the hosting activity, which must implement VisibilityListener.
 * buildQuery and readRow turn a quoted id list into rows in the fixed column order ItemData is
 * built from, with joins and the grouping column chosen by groupBy.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.repair.ViewRepairActivity;
import com.bratenix.ui.repair.ViewRepairDetailListActivity;

import app.db.option.ProgressDialogCallback;
import app.db.option.Runner;
import app.db.option.VisibilityListener;
import app.inspection.DatabaseHelper;
import app.asset.CommonHelper;
import app.asset.WorkerRepository;
import app.navigation.ActivitySwitcher;
import app.asset.column.DismissCallback;
import app.asset.column.InspectionController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RepairCardAdapter extends RecyclerView.Adapter<RepairCardAdapter.ViewHolder>  {

    public ViewHolder.ItemClickListener clickListener;
    public Runner runner;
    private final String logTag = "RepairCardAdapter";

    /**
     * Filled only by the Context constructor and read only by getSelectedId; the Activity
     * constructor leaves it null.
     */
    private ArrayList<String> selectedIds = null;
    /**
     * Records loaded so far, in load order. It can be shorter than workOrderIds while a load runs,
     * or when an id matches no row.
     */
    private ArrayList<ItemData> items = null;
    private Context context = null;
    private Activity activity = null;
    private int layoutId;
    private int highlightColor;
    /**
     * Ids that define getItemCount and the query order. appendIds grows it and deleteItem shrinks
     * it.
     */
    private String[] workOrderIds = null;
    /**
     * Set by readRow to match the grouping and used only in its log line.
     */
    private String prefix = "";
    /**
     * Set by setIds and cleared by RepairLoadTask after a full load; doInBackground reads it to
     * choose between a full and a partial load.
     */
    private boolean loading = false;
    /**
     * Runs the database reads on a background thread, then reports to callback on the UI thread.
     * callback must be assigned before execute, because onPostExecute calls it without a null
     * check.
     */
    public class RepairLoadTask extends AsyncTask<Void, Void, Void> {

        
        /**
         * Index in workOrderIds where a partial load starts; the full-load branch ignores it.
         */
        public int position;
        public Activity activity;
        public VisibilityListener callback = null;
        /**
         * True after a full reload and false after a partial one; onPostExecute passes it to
         * onToggle.
         */
        public boolean changed = false;
        public RepairLoadTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Void doInBackground(Void... params) {

            // postLoaded posts the new records to the UI thread before this method returns, so
            // they are added ahead of onPostExecute and are in items when the callback fires.
            if (loading){
                //Load them all
                loadAll();
                changed = true;
                loading = false;
            }else  {
                loadRepairAt(position);
                changed = false;
            }

            return null;
        }
        /**
         * Method invoked prior background task
         */
        @Override
        public void onPreExecute() {

        }
        /**
         * Method invoked after background task
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            callback.onToggle(changed);
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }


    private boolean showDelete = false;
    /**
     * Chooses the query shape in buildQuery, the column readRow puts in the OFFICENAME slot, and
     * which text styleColumn bolds.
     */
    private ViewRepairActivity.SortColumn groupBy;


    public Typeface typeface = null;
    /**
     * Extras map reused for every detail launch; openDetail clears it each time so ids from an
     * earlier launch never leak into the next one.
     */
    private HashMap<String, Object> params;

    private androidx.appcompat.app.AlertDialog.Builder dialogBuilder;


    /**
     * Uppercased setting texts, read once in setHeaders, that prefix the priority, tag and
     * scheduled lines of each card.
     */
    private String priorityLabel;
    private String tagLabel;
    private String scheduledLabel;

    // stores and recycles views as they are scrolled off screen
    public static class  ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView assetText;
        private TextView descrText;
        private TextView inspText;
        private TextView tagText;
        private TextView dynaText;
        private TextView priText;
        private TextView schedText;
        private ConstraintLayout background;
        private CardView card;
        private ItemClickListener clickListener;
        private ImageView deleteIcon;
        private View itemView;

        /**
         * The constructor onCreateViewHolder uses. It finds every view, including card,
         * background, deleteIcon and assetText, which onBindViewHolder and applyTypeface touch.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            descrText = (TextView)itemView.findViewById(R.id.descr);
            inspText = (TextView)itemView.findViewById(R.id.insp);
            tagText = (TextView)itemView.findViewById(R.id.tag);
            dynaText = (TextView)itemView.findViewById(R.id.dyna_content);
            priText = (TextView)itemView.findViewById(R.id.pri);
            schedText = (TextView)itemView.findViewById(R.id.sched);
            card = (CardView)itemView.findViewById(R.id.card_view);
            background = (ConstraintLayout)itemView.findViewById(R.id.Background);
            deleteIcon = (ImageView) itemView.findViewById(R.id.delete);
            assetText = (TextView)itemView.findViewById(R.id.assetDescr);
            this.itemView = itemView;

        }
        /**
         * Finds only the six text views and routes item clicks to itemClickListener. card,
         * background, deleteIcon and assetText stay null, so a holder built this way cannot go
         * through onBindViewHolder.
         */
        public ViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.clickListener = itemClickListener;
            descrText = (TextView)itemView.findViewById(R.id.descr);
            inspText = (TextView)itemView.findViewById(R.id.insp);
            tagText = (TextView)itemView.findViewById(R.id.tag);
            dynaText = (TextView)itemView.findViewById(R.id.dyna_content);
            priText = (TextView)itemView.findViewById(R.id.pri);
            schedText = (TextView)itemView.findViewById(R.id.sched);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is not
            // bound to a position.
            clickListener.onItemClick(view, getAdapterPosition());
        }

        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }



    }

    /**
     * Sets every text background to transparent. It reads assetText, so it needs a holder from the
     * private constructor.
     */
    private void clearHighlight(ViewHolder holder)
    {
        int transparentColor =androidx.core.content.ContextCompat.getColor(context, android.R.color.transparent);
        holder.descrText.setBackgroundColor(transparentColor);
        holder.inspText.setBackgroundColor(transparentColor);
        holder.priText.setBackgroundColor(transparentColor);
        holder.schedText.setBackgroundColor(transparentColor);
        holder.tagText.setBackgroundColor(transparentColor);
        holder.dynaText.setBackgroundColor(transparentColor);
        holder.assetText.setBackgroundColor(transparentColor);



    }
    // data is passed into the constructor
    public RepairCardAdapter(Context context, String[] data) {

        // If the theme is null or the attribute does not resolve, resourceId stays 0 and that
        // becomes layoutId.
        TypedValue typedValue = new TypedValue();
        this.context = context;

        if(context.getTheme()!=null){
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        }
        layoutId = typedValue.resourceId;
        // This constructor sets only the context, layoutId and the selected ids. items,
        // workOrderIds and activity stay null, so counting, loading and binding need the Activity
        // constructor.
        selectedIds = new ArrayList<>();

        Collections.addAll(selectedIds, data);
    }

    // data is passed into the constructor
    public RepairCardAdapter(Activity activity,int layoutId,String[] data, ViewRepairActivity.SortColumn column) {
        // activity is kept for dialogs, runOnUiThread and the load-task callback cast; colors are
        // resolved from the application context.
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.layoutId = layoutId;
        this.workOrderIds = data;
        this.groupBy = column;
        this.items = new ArrayList<ItemData>();
        this.params = new HashMap<String, Object>();

        this.highlightColor = androidx.core.content.ContextCompat.getColor(this.context, R.color.highlight);
        // The labels are read once here, so a later settings change shows only in a new adapter.
        setHeaders();

        typeface = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.opensans);

        checkDeletePermission();
    }

    private void checkDeletePermission(){
        if (PDroidApp.getSessionManager().findByScreenAndField("Todo", "DelNew").matchesLabel("y")){
            showDelete = true;
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the layout given to the constructor. Click handling is not set here;
        // onBindViewHolder attaches a fresh ClickListener on each bind.
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
        return new ViewHolder(view);
    }

    public int countItems(){
        // Counts loaded records, unlike getItemCount, which counts ids.
        return items.size();
    }

    /**
     * Appends at most size ids from data and loads them. For example, with 3 current ids, a
     * 5-element data and size 10, the array grows to 8, data[0..4] go to indices 3 to 7, and
     * loading starts at 3. With size 2, it grows to 5 and copies data[0..1].
     */
    public void appendIds(String[] data, int size){
        // The copy keeps the old length as the start index for the new ids.
        String[] temp = Arrays.copyOf(workOrderIds, workOrderIds.length);

        if(size > data.length){
            workOrderIds = Arrays.copyOf(workOrderIds, workOrderIds.length + data.length);
            size = data.length;
        }else{
            workOrderIds = Arrays.copyOf(workOrderIds, workOrderIds.length + size);
        }

        for (int i = 0; i < size; i++) {
            workOrderIds[temp.length + i] = data[i];
        }


        startLoadTask(temp.length);
    }

    /**
     * Does not touch loading, so the task takes the partial branch unless a setIds full load is
     * still pending.
     */
    private void startLoadTask(int start){
        RepairLoadTask iLoad = new RepairLoadTask(activity);
        iLoad.callback = (VisibilityListener) activity;
        iLoad.setPosition(start);
        iLoad.execute();
    }

    /**
     * Replaces all ids and starts a full load. items is not emptied here, so the loaded records
     * are added after any already held; clearItems empties it.
     */
    public void setIds(String[] orders){
        this.workOrderIds = orders;
        loading = true;
        RepairLoadTask iLoad = new RepairLoadTask(activity);
        iLoad.callback = (VisibilityListener) activity;
        iLoad.execute();
    }

    /**
     * Affects the next query, readRow call and bind. Already loaded items keep the group text they
     * were read with.
     */
    public void setGroupBy(ViewRepairActivity.SortColumn groupBy) {
        this.groupBy = groupBy;
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions not yet present in items are skipped, so that row keeps whatever its inflated
        // or recycled view already shows.
        ItemData i = null;
        if(position < items.size()){
            i = items.get(position);
            final ItemData item = i;

            // A new listener on each bind captures this position's item, replacing the one a
            // recycled view carried.
            holder.itemView.setOnClickListener(new RepairCardAdapter.ClickListener(this, item, holder));
            // Both branches set the background and card colors, so a recycled card never keeps the
            // highlight from another item.
            if(item.isEnabled()) {
                holder.background.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.context, R.color.highlight_open_inspection));
                holder.card.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.context, R.color.highlight_open_inspection));
            } else {
                holder.background.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.context, R.color.white));
                holder.card.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.context, R.color.white));
            }


            // For example, with extra "42", subtitle "2" and unit "T7", the card shows "#42",
            // "PRIORITY: 2" and "TAG: (T7)", using the default labels.
            holder.inspText.setText(String.format("#%1$s", item.getExtra()));
            holder.priText.setText( String.format("%1$s: %2$s", priorityLabel, item.getSubtitle()));

            holder.schedText.setText(String.format("%1$s: %2$s", scheduledLabel, item.getKind()));
            holder.tagText.setText(String.format("%1$s: (%2$s)", tagLabel, item.getUnit()));
            holder.descrText.setText(item.getCode());
            holder.assetText.setText(item.getLabel());

            // Both the permission and the item's own flag are needed. loadAll and loadRepairAt
            // already cleared the flag when permission is missing.
            if (showDelete && item.isVisible()) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }

            String label = item.getNote();

            holder.dynaText.setText(label);
            holder.card.setMinimumHeight(CommonHelper.dpToPx(100));
            // The listener is attached only while the icon is visible. A hidden icon is GONE and
            // cannot receive clicks.
            if (holder.deleteIcon.getVisibility() == View.VISIBLE) {
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(item);
                    }
                });
            }

            // applyTypeface resets every text to the regular font before styleColumn bolds one.
            // Without this order, a recycled view would keep bold text from an earlier grouping.
            applyTypeface(holder);
            styleColumn(groupBy, holder);

        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Its texts come from settings with
     * English defaults, and only the positive button deletes.
     */
    private void showDeleteDialog(final ItemData item){

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity,R.style.Theme_AppCompat_Dialog_Alert);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(CommonHelper.getSettingOrDefault("00423", "Delete? Data will be permanently deleted"));
        dialogBuilder.setPositiveButton(CommonHelper.getSettingOrDefault("00112", "OK"),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(item);
                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(CommonHelper.getSettingOrDefault("00016", "CANCEL"),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    private void deleteItem(ItemData item){

        // Runs the deletes in this order and stops at the first one that fails, since &&
        // short-circuits. The card stays in the list unless all three succeed, although earlier
        // deletes may already be done.
        if (deleteRepairRecord(item) && deleteResults(item) && deleteLinks(item)){
            items.remove(item);
            // Removing the id keeps getItemCount equal to the shrunken list, so the row count
            // drops along with the record.
            workOrderIds = removeId(workOrderIds,item.getTitle());
            notifyDataSetChanged();
        }
    }

    /**
     * Like the other two delete helpers, it opens its own helper and connection and closes both.
     * It returns false when execSQL throws SQLException.
     */
    private boolean deleteResults(ItemData item){

        boolean canDeleteResults = false;

        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            // Result rows are matched on their ID column against the repair id held in the item's
            // title.
            db.execSQL("DELETE FROM TRRM2 WHERE TRRM2.ID=? ",new String[]{item.getTitle()});
            canDeleteResults = true;
        }catch (SQLException e){
        }

        if(db.isOpen()){
            db.close();
        }

        openHelper.close();

        return canDeleteResults;
    }

    private boolean deleteLinks(ItemData item){

        boolean linked = false;

        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            // Link rows are matched on IDLINK rather than ID.
            db.execSQL("DELETE FROM TRRM3 WHERE TRRM3.IDLINK=? ",new String[]{item.getTitle()});
            linked = true;
        }catch (SQLException e){
        }

        if(db.isOpen()){
            db.close();
        }

        openHelper.close();

        return linked;
    }

    private boolean deleteRepairRecord(ItemData item){

        boolean canDelete = false;

        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            db.execSQL("DELETE FROM TRRepair WHERE TRRepair.ID=? ",new String[]{item.getTitle()});
            canDelete = true;
        }catch (SQLException e){
        }

        if(db.isOpen()){
            db.close();
        }

        openHelper.close();

        return canDelete;
    }


    /**
     * Sets the regular font on all seven texts and clears the bold applied by an earlier
     * styleColumn call on this holder.
     */
    private void applyTypeface(ViewHolder holder) {
        holder.descrText.setTypeface(typeface);
        holder.inspText.setTypeface(typeface);
        holder.priText.setTypeface(typeface);
        holder.schedText.setTypeface(typeface);
        holder.tagText.setTypeface(typeface);
        holder.dynaText.setTypeface(typeface);
        holder.assetText.setTypeface(typeface);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Rows are counted from ids, not loaded records, so the list can show rows before their
        // data arrives.
        return workOrderIds.length;
    }

    /**
     * ArrayList.remove(Object) drops only the first equal id. For example, ["5","7","5"] minus "5"
     * gives ["7","5"], and an absent id returns the same ids in a new array.
     */
    public String[] removeId(String[] data,String id){
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(data));
        list.remove(id);
        return list.toArray(new String[list.size()]);
    }

    /**
     * For example, ["12","O'B"] gives "'12','O''B'", an empty array gives "", and a null element
     * becomes "'null'" through String.valueOf.
     */
    public static String quoteJoin( String[] ary ) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ary.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            // Single quotes are doubled so an id cannot end the SQL literal
            sb.append("'" + String.valueOf(ary[i]).replace("'", "''") + "'");
        }
        return sb.toString();
    }

    /**
     * Alternates colors by parity: position 3 gets card_bg and position 4 gets theme_white.
     */
    private int getRowColor(int pos){

        if(pos % 2 == 1){
            return androidx.core.content.ContextCompat.getColor(this.context, R.color.card_bg);
        }else{
            return androidx.core.content.ContextCompat.getColor(this.context, R.color.theme_white);
        }
    }

    /**
     * Empties the loaded records but keeps workOrderIds, so getItemCount is unchanged.
     */
    public void clearItems(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Reads the list filled by the Context constructor, and throws IndexOutOfBoundsException for a
     * position outside it.
     */
    public String getSelectedId(int position){
        return  selectedIds.get(position);
    }

    private int getHighlightColor(){
        return this.highlightColor;
    }

    /**
     * Returns "" for -1 (NO_POSITION), for any position past the loaded records, or when the slot
     * holds null.
     */
    private String getIdAt(int position){
        ItemData i = null;
        if(position > -1 && position < items.size()) {
            i = items.get(position);
        }
        String id = "";
        if(i != null){
            id = i.getTitle();
        }
        return id;
    }

    /**
     * Each label falls back to its English default when the setting is missing. For example,
     * "Priority" becomes "PRIORITY".
     */
    private void setHeaders(){
        this.priorityLabel = CommonHelper.getSettingOrDefault("00102", "Priority").toUpperCase();
        this.tagLabel = CommonHelper.getSettingOrDefault("00093", "Tag").toUpperCase();
        this.scheduledLabel = CommonHelper.getSettingOrDefault("00103", "Scheduled").toUpperCase();
    }
    /**
     * Runs on the task's background thread and fetches every id with one query. When workOrderIds
     * is empty, quoteJoin gives "" and buildQuery adds no WHERE, so every joined repair row is
     * returned.
     */
    private void loadAll(){

        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Slot order must match columnName, and both match the value order ItemData is built from.
        // readRow overwrites each slot for every row.
        String[] row = {"-1", "", "", "", "", "", "","0","0",""};
        String[] columnName = {"_id", "PRIORITY", "DESCR", "TOOLNUM", "OFFICENAME", "SDATE", "WORKORDER","HIGHLIGHT","CANDELETE","ASSETDESCR"};

        String results = quoteJoin(workOrderIds);
        final ArrayList<ItemData> loaded = new ArrayList<ItemData>();
        Cursor cursor = null;
        try{

            cursor = db.rawQuery(buildQuery(results), null);

            // The loop is bounded both by getCount and by moveToNext returning false.
            if(cursor.moveToFirst()){
                for (int i = 0; i < cursor.getCount(); i++) {
                    row = readRow(cursor, row, columnName);
                    ItemData item = new ItemData(row);

                    // Clears the delete flag on every item when the user lacks delete permission,
                    // so onBindViewHolder and this load agree.
                    if(showDelete && item.isVisible()){
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }

                    loaded.add(item);

                    if(!cursor.moveToNext()){
                        break;
                    }
                }
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }

            if(db.isOpen()){
                db.close();
            }
            openHelper.close();
        }
        postLoaded(loaded);
    }

    /**
     * items is changed only on the UI thread, which RecyclerView needs. The adapter is not
     * notified here.
     */
    private void postLoaded(final ArrayList<ItemData> loaded){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.addAll(loaded);
            }
        });
    }

    /**
     * Called from click handlers and dismiss callbacks and switches to the UI thread itself. It
     * shows progress through listener if one is set, then launches the detail screen with the
     * tapped record's id.
     */
    void openDetail(final int position){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (listener!=null){
                    listener.onDialogShown(ActivitySwitcher.showProgress());
                }

                // The current activity is unregistered before the new one is launched.
                PDroidApp.unregisterActivity(activity);

                params.clear();
                // An unloaded or -1 position sends "" as the id.
                params.put("id",getIdAt(position));

                ActivitySwitcher.launchWithExtras(ViewRepairDetailListActivity.class, params);
            }
        });
    }

    private ProgressDialogCallback listener;

    /**
     * Marks the item enabled when at least one result row exists for the repair with RTYPE 'MP' or
     * 'RP', a non-blank RESULT and a RESULTDATE whose last four characters, cast to an integer,
     * exceed 2001. For example, a date ending in 2015 qualifies and one ending in 1999 does not.
     */
    public ItemData markHasResults(ItemData item){
        String originalId = item.getTitle();
        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String sql = "SELECT TRRM2.ID AS ID " +
                "FROM TRRM2 INNER JOIN TRRepair ON TRRepair.ID = TRRM2.ID " +
                "WHERE (TRRepair.ID =? AND (TRRepair.RTYPE = 'MP' OR TRRepair.RTYPE = 'RP')) " +
                "AND (CAST(SUBSTR(TRIM(TRRM2.RESULTDATE), -4) as Integer) > 2001 AND TRRM2.RESULT is NOT null AND TRIM(TRRM2.RESULT) is NOT '') LIMIT 1";
        String id = "";
        Cursor cursor = db.rawQuery(sql, new String[] {originalId});
        if(cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndex("ID"));
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        if(db.isOpen()){
            db.close();
        }
        openHelper.close();

        // It only ever sets enabled to true; an item with no matching row keeps its existing flag.
        if(!id.equalsIgnoreCase("")){
            item.setEnabled(true);
        }
        return item;
    }

    public void setListener(ProgressDialogCallback callback){
        this.listener = callback;
    }


    /**
     * Handles taps on a bound card, using the item captured at bind time; taps on items that are
     * not enabled are ignored.
     */
    private class ClickListener implements View.OnClickListener {
        private ItemData item = null;
        private ViewHolder holder = null;
        private RepairCardAdapter adapter = null;
        private int position = -1;
        public ClickListener(RepairCardAdapter adapter, ItemData item, ViewHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if(item.isEnabled()){
                // The position is read when the tap happens, so the detail opened after a delayed
                // inspection dismissal uses that position.
                position = holder.getAdapterPosition();

                // With the "WorkerInspections" label containing "Y" and workers enabled, an
                // inspection is offered first and the detail opens when it is dismissed.
                if (PDroidApp.getSessionManager().findByScreenAndField("Todo", "WorkerInspections").getLabel().contains("Y") && WorkerRepository.isWorkerEnabled()){
                    launchInspection(item.getTitle(),item.getUnit(),new DismissCallback() { @Override public void onDismiss() { openDetail(position); } });
                }else {
                    openDetail(position);
                }
            }
        }
    }

    /**
     * row and columnName must be the same length. Every name except OFFICENAME must be a column of
     * the query, because each slot is read through getColumnIndex.
     */
    public String[] readRow(Cursor cursor,String[] row,String[] columnName){

        for (int j = 0; j < row.length; j++) {

            if (columnName[j].equals("OFFICENAME")) {

                String group = "";

                // Fills the OFFICENAME slot with the column chosen by groupBy. For example,
                // LOCATION_FLOOR stores FLOORNAME and sets prefix to "Floor: ".
                switch (groupBy) {
                    case LOCATION:
                        group = cursor.getString(cursor.getColumnIndex("LOCATIONNAME"));
                        prefix = "Location: ";
                        break;

                    case LOCATION_FLOOR:
                        group = cursor.getString(cursor.getColumnIndex("FLOORNAME"));
                        prefix = "Floor: ";
                        break;

                    case LOCATION_FLOOR_OFFICE:
                        group = cursor.getString(cursor.getColumnIndex("OFFICENAME"));
                        prefix = "Office: ";
                        break;
                    case WORKER:
                        // Both branches read WORKER. Only the enabled branch sets prefix, so
                        // otherwise prefix keeps its earlier value.
                        if (WorkerRepository.isWorkerEnabled()){
                            group = cursor.getString(cursor.getColumnIndex("WORKER"));
                            prefix = "Worker: ";
                        } else {
                            group = cursor.getString(cursor.getColumnIndex("WORKER"));
                        }
                        break;

                    case EMPLOYEE:
                        group = cursor.getString(cursor.getColumnIndex("NAMES"));
                        prefix = "Employee: ";
                        break;

                    default:
                        group = cursor.getString(cursor.getColumnIndex("OFFICENAME"));
                        prefix = "Office: ";
                        break;
                }

                Log.i("DYNA", prefix + " " + group);

                row[j] = group;

            } else {
                row[j] = cursor.getString(cursor.getColumnIndex(columnName[j]));
            }
        }

        return row;
    }

    /**
     * Queries each id from start to the end, one at a time, so the records keep the id order. An
     * id with no matching row is skipped, leaving items shorter than workOrderIds.
     */
    private void loadRepairAt(int start){
        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] row = {"-1", "", "", "", "", "", "","0","0",""};
        String[] columnName = {"_id", "PRIORITY", "DESCR", "TOOLNUM", "OFFICENAME", "SDATE", "WORKORDER","HIGHLIGHT","CANDELETE","ASSETDESCR"};
        Cursor cursor = null;
        // The local reference fixes the loop bound even if workOrderIds is replaced while this
        // runs.
        final String[] ids = this.workOrderIds;
        final ArrayList<ItemData> loaded = new ArrayList<ItemData>();
        for (int i = start; i < ids.length; i++) {
            try{

                cursor = db.rawQuery(buildQuery(quoteJoin(new String[]{ids[i]})), null);

                if (cursor.moveToFirst()) {
                    row = readRow(cursor, row, columnName);

                    ItemData item = new ItemData(row);

                    if(showDelete && item.isVisible()){
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }

                    loaded.add(item);
                }

                if (i == ids.length-1 && !cursor.isClosed()){
                    cursor.close();
                }
            }finally {
                // The finally block closes each per-id cursor before the next query, even when
                // readRow throws.
                if(cursor!=null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        }
        if(db.isOpen()){
            db.close();
        }
        openHelper.close();
        postLoaded(loaded);
    }

    /**
     * Builds one of three SELECTs: worker grouping with workers enabled, worker grouping without,
     * or any other grouping. Each one yields _id, HIGHLIGHT, CANDELETE, PRIORITY, DESCR,
     * ASSETDESCR, TOOLNUM, SDATE, WORKORDER and the grouping columns.
     */
    public String buildQuery(String results){
        String params = "";
        String orderByStatement = "";

        // A null or empty list produces no filter, so the query covers all repairs reachable
        // through the joins.
        if(results != null && !results.equalsIgnoreCase("")){
            params = "WHERE TRRepair.ID IN (" + results + ")";
        }


        String base = "";

        // This branch left-joins TRWORKER, so assets without a worker still appear with a null
        // WORKER. It selects the office as NAME, skips TRNAMES, and adds no ORDER BY.
        if (groupBy == ViewRepairActivity.SortColumn.WORKER){
            if (WorkerRepository.isWorkerEnabled()){
                base = "SELECT TRRepair.ID AS _id,"+
                        "CASE WHEN((TRRepair.RTYPE = 'MP' OR TRRepair.RTYPE = 'RP') AND (TRRepair.New = 'Y' or TRRepair.New = 'M' or TRRepair.New = '3' or TRRepair.New = '4')) THEN '1' ELSE '0' END AS HIGHLIGHT,"+
                        "CASE WHEN (TRRepair.New ='Y') THEN '1' ELSE '0' END AS CANDELETE, " +
                        "TRRepair.Priority AS PRIORITY, " +
                        "TRRepair.Descr AS DESCR, " +
                        "MAsset.Descr AS ASSETDESCR, " +
                        "MAsset.ToolNum AS TOOLNUM, " +
                        "TROffice.Name AS NAME, " +
                        "TRRepair.SDate AS SDATE, " +
                        "TRRepair.WORKORDER AS WORKORDER, \n" +
                        "TRWORKER.CALCNAME AS WORKER " +
                        "FROM MAsset INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " +
                        "INNER JOIN TROffice ON MAsset.Office = TROffice.Label \n" +
                        "INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID " +
                        "INNER JOIN TRLocati ON TRFloor.LOCID = TRLocati.ID " +
                        "INNER JOIN TRTOOL ON MAsset.Tool = TRTool.ID "+
                        "LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "+params;

            } else {
                // Without workers enabled, WORKER comes from MASSET.COMMENTS. The inner join on
                // TRNAMES drops repairs whose EMPLOYEE has no match.
                base = "SELECT TRRepair.ID AS _id,"+
                        "CASE WHEN((TRRepair.RTYPE = 'MP' OR TRRepair.RTYPE = 'RP') AND (TRRepair.New = 'Y' or TRRepair.New = 'M' or TRRepair.New = '3' or TRRepair.New = '4')) THEN '1' ELSE '0' END AS HIGHLIGHT,"+
                        "CASE WHEN (TRRepair.New ='Y') THEN '1' ELSE '0' END AS CANDELETE, " +
                        "TRRepair.Priority AS PRIORITY, " +
                        "TRRepair.Descr AS DESCR, " +
                        "MAsset.Descr AS ASSETDESCR, " +
                        "MAsset.ToolNum AS TOOLNUM, " +
                        "TRRepair.SDate AS SDATE, " +
                        "TRRepair.WORKORDER AS WORKORDER, " +
                        "TRLocati.NAME AS \nLOCATIONNAME, " +
                        "TRFloor.Floor AS FLOORNAME, " +
                        "TROffice.NAME AS OFFICENAME, " +
                        "MASSET.COMMENTS AS WORKER, "+
                        "TRNAMES.NAMES AS NAMES " +
                        "FROM MAsset INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " +
                        "INNER JOIN TRTOOL ON MAsset.Tool = TRTool.ID \n" +
                        "INNER JOIN TROffice ON MAsset.Office = TROffice.Label " +
                        "INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID " +
                        "INNER JOIN TRLocati ON TRFloor.LOCID = TRLocati.ID " +
                        "INNER JOIN TRNAMES \nON TRRepair.EMPLOYEE = TRNAMES.ID " +
                        params;
            }

        } else {
            // For example, "'7','3'" produces "ORDER BY CASE TRRepair.ID  WHEN '7' THEN 1 WHEN '3'
            // THEN 2 END", so row 7 sorts before row 3.
            if(!params.equalsIgnoreCase("")) {
                // Keeps the result rows in the order the ids were given
                List<String> orderedParams = Arrays.asList(results.split("\\s*,\\s*"));
                orderByStatement = "ORDER BY CASE TRRepair.ID ";

                int count = 1;
                for (String param : orderedParams){
                    orderByStatement += " WHEN "+param+" THEN "+count;
                    count ++;
                }

                orderByStatement += " END";
            }

            base = "SELECT TRRepair.ID AS _id,"+
                    "CASE WHEN((TRRepair.RTYPE = 'MP' OR TRRepair.RTYPE = 'RP') AND (TRRepair.New = 'Y' or TRRepair.New = 'M' or TRRepair.New = '3' or TRRepair.New = '4')) THEN '1' ELSE '0' END AS HIGHLIGHT,"+
                    "CASE WHEN (TRRepair.New ='Y') THEN '1' ELSE '0' END AS CANDELETE," +
                    "TRRepair.Priority AS PRIORITY, " +
                    "TRRepair.Descr AS DESCR, " +
                    "MAsset.Descr AS ASSETDESCR, " +
                    "MAsset.ToolNum AS TOOLNUM, " +
                    "TRRepair.SDate AS SDATE, " +
                    "TRRepair.WORKORDER AS WORKORDER, " +
                    "TRLocati.NAME AS LOCATIONNAME, " +
                    "TRFloor.Floor AS FLOORNAME, " +
                    "TROffice.NAME AS OFFICENAME,\n" +
                    "MASSET.COMMENTS AS WORKER, "+
                    "TRNAMES.NAMES AS NAMES "+
                    "FROM MAsset INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " +
                    "INNER JOIN TROffice ON MAsset.Office = TROffice.Label " +
                    "INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID " +
                    "INNER JOIN TRLocati \nON TRFloor.LOCID = TRLocati.ID " +
                    "INNER JOIN TRNAMES ON TRRepair.EMPLOYEE = TRNAMES.ID " +
                    "INNER JOIN TRTOOL ON MAsset.Tool = TRTool.ID " + params + " " + orderByStatement;
        }

        // Logs the full SQL text for every query built.
        Log.i("RepairCardAdapter[SQL]", base);
        return base;
    }

    /**
     * Runs on the calling thread and adds straight to items, without the delete-visibility step or
     * a notify. It uses only the first seven columns, so ItemData gets a shorter array here.
     */
    public void loadRepair(int position){
        DatabaseHelper openHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] row = {"-1", "", "", "", "", "", ""};
        String[] columnName = {"_id", "PRIORITY", "DESCR", "TOOLNUM", "OFFICENAME", "SDATE", "WORKORDER"};
        // An index past workOrderIds throws ArrayIndexOutOfBoundsException before any query runs.
        Cursor cursor = db.rawQuery(buildQuery(quoteJoin(new String[]{workOrderIds[position]})), null);
        if(cursor.moveToFirst()){
            String[] values = readRow(cursor, row, columnName);
            ItemData item = new ItemData(values);
            items.add(item);
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
        if(db.isOpen()){
            db.close();
        }
        openHelper.close();
    }

    /**
     * Bolds the text matching the current grouping. The five location, worker and employee
     * groupings all bold dynaText, which shows the value readRow put in the OFFICENAME slot.
     */
    private void styleColumn(ViewRepairActivity.SortColumn column, ViewHolder holder){

        switch (column) {
            case LOCATION:
            case LOCATION_FLOOR:
            case LOCATION_FLOOR_OFFICE:
            case WORKER:
            case EMPLOYEE:
                holder.dynaText.setTypeface(typeface, Typeface.BOLD);
                break;

            //Bold headers
            case PRIORITY:
                holder.priText.setTypeface(typeface, Typeface.BOLD);
                break;

            case DESCRIPTION:
                holder.descrText.setTypeface(typeface, Typeface.BOLD);
                break;

            case WORKORDER:
                holder.inspText.setTypeface(typeface, Typeface.BOLD);
                break;

            case TOOLNUMBER:
                holder.tagText.setTypeface(typeface, Typeface.BOLD);
                break;

            case SCHEDULEDON:
                holder.schedText.setTypeface(typeface, Typeface.BOLD);
                break;

            case ASSETLINK:
                holder.dynaText.setTypeface(typeface, Typeface.BOLD);
                break;

            default:
                break;
        }
    }

    /**
     * When the controller refuses an inspection, the dismiss callback runs at once, so the click
     * still goes on to the detail screen.
     */
    void launchInspection(String assetId,String workorder,DismissCallback dismissCallback){

        InspectionController controller = new InspectionController(activity,assetId);
        if (controller.canInspect()){
            controller.setDismissCallback(dismissCallback);
            controller.launchInspection(InspectionController.DialogAction.INSPECT, InspectionController.InspectionMode.ADD, assetId, workorder, NavigationHistory.Screen.VIEW_REPAIR);
        }else {
            dismissCallback.onDismiss();
        }

    }

    /**
     * Sorts items in place by the value shown as the scheduled date. Any parse failure makes that
     * pair compare as equal, and the list is not notified.
     */
    private void sortByDate(final boolean desc){
        Collections.sort(items, new Comparator<ItemData>() {
            @Override
            public int compare(ItemData left, ItemData right) {

                try{

                    // A new formatter is built on each comparison, using the app's current date
                    // pattern.
                    DateFormat format = new SimpleDateFormat(CommonHelper.getDateFormatPattern());
                    Date leftDate = format.parse(left.getKind());
                    Date rightDate = format.parse(right.getKind());

                    if(desc){
                        return rightDate.compareTo(leftDate);
                    }else {
                        return leftDate.compareTo(rightDate);
                    }

                }catch (ParseException e){
                    return 0;
                }
            }
        });
    }

}
