/*
 * Shows one asset per row in a list or a drop-down, where each item is an asset id and the row
 * text comes from a database lookup. Both getView and getDropDownView go through buildView.
 * buildView queries the asset table, joined to the job, tool and worker tables, for the id at the
 * given position. It then writes five of the returned columns into a recycled or newly inflated
 * row through AssetLinkHolder. The database is opened and closed on every row build, so no handle
 * is held between calls.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.inspection.DatabaseHelper;

public class AssetLinkAdapter extends ArrayAdapter<String> {

    /**
     * Asset ids, one per row; buildView passes items[position] as the query parameter, so the
     * position must lie within this array.
     */
    public String[] items;
    public Activity activity;
    public Context context;
    public Typeface typeface;

    public AssetLinkAdapter(Activity activity, Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.activity = activity;
        // Loaded once here and then applied to every text field of each row, rather than loaded
        // per row.
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @SuppressLint("ResourceAsColor")
    public View buildView(int position, View convertView, ViewGroup parent) {

        // Values shown when no asset matches the id: the id and selected fields read "-1" and the
        // other fields are blank.
        String id = "-1";
        String tool = "";
        String subcat = "";
        String descr = "";
        String selected = "-1";

        // A helper and a database handle are created for this one row and closed below, so each
        // rebind of a row costs one open, one query and one close.
        SQLiteOpenHelper dbHelper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // IFNULL turns missing values into empty strings, so the getString calls below get ""
        // rather than null for those columns. The left joins keep the asset even when it has no
        // job, tool or worker. An asset linked to several workers can yield several result rows.
        Cursor c = db.rawQuery("SELECT MASSET.ASSET as _id, " +
                "IFNULL(MASSET.TOOLNUM, '') as TOOLNUM, " +
                "IFNULL(TRTool.SUBTOOL, '') as SUBCAT, " +
                "IFNULL(MASSET.DESCR, '') as DESCR, " +
                "IFNULL(MASSET.MAKE, '') as MAKE, " +
                "IFNULL(MASSET.MODEL, '') as MODEL, " +
                "IFNULL(MASSET.SERIAL, '') as SERIAL, " +
                "IFNULL(MASSET.COMMENTS, '') as COMMENTS, " +
                "IFNULL(TRWORKER.CalcName, '') as WORKER, " +
                "IFNULL(MASSET.SELECTED, '') as SELECTED, " +
                "IFNULL(TRJOB.JOBNAME, '') as JOBNAME " +
                "FROM MAsset " +
                "LEFT OUTER JOIN TRJOB ON MAsset.JOB = TRJOB.JOB " +
                "LEFT OUTER JOIN TRTool ON MAsset.Tool = TRTool.ID " +
                "LEFT OUTER JOIN MASSETW ON MASSET.ASSET = MASSETW.ASSET " +
                "LEFT OUTER JOIN TRWORKER ON MASSETW.WCalcName = TRWORKER.CalcName " +
                "WHERE MASSET.ASSET = ?", new String[]{ items[position] });
        // Only the first result row is read, so extra rows from the worker join are ignored; of
        // the eleven columns selected, five are displayed.
        if (c.moveToFirst()) {
            id = c.getString(c.getColumnIndex("_id"));
            tool = c.getString(c.getColumnIndex("TOOLNUM"));
            subcat = c.getString(c.getColumnIndex("SUBCAT"));
            descr = c.getString(c.getColumnIndex("DESCR"));
            selected = c.getString(c.getColumnIndex("SELECTED"));
        }
        // The cursor, then the database, then the helper are closed, so every value must be read
        // from the cursor before this point.
        if (!c.isClosed()) c.close();
        if (db.isOpen()) db.close();
        dbHelper.close();

        View viewRow = convertView;
        AssetLinkHolder holder = null;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is stored as the tag for later reuse. Otherwise the tag set here earlier is read back,
        // which requires every recycled view to come from this layout.
        if (viewRow == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewRow = inflater.inflate(R.layout.nd_asset_link_item, parent, false);
            holder = new AssetLinkHolder(viewRow);
            viewRow.setTag(holder);
        } else {
            holder = (AssetLinkHolder) viewRow.getTag();
        }
        holder.getIdText().setText(id);
        holder.getToolNumber().setText(tool);
        holder.getSubcategory().setText(subcat);
        holder.getDescription().setText(descr);
        holder.getSelected().setText(selected);
        // dpToPx converts 50 density-independent pixels into device pixels for the card's minimum
        // height.
        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));
        holder.getIdText().setTypeface(typeface);
        holder.getToolNumber().setTypeface(typeface);
        holder.getSubcategory().setTypeface(typeface);
        holder.getDescription().setTypeface(typeface);
        holder.getSelected().setTypeface(typeface);

        return viewRow;
    }
}
