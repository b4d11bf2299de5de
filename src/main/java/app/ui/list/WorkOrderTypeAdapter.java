/*
 * Shows work order type ids as list and drop-down rows of nd_add_inspection_item, each with the id
 * and name read from the TRWOT table. getItemView opens its own DatabaseHelper and readable
 * database for every row it binds and queries by ids[position]. It then closes the cursor,
 * database and helper and fills a WorkOrderItemHolder kept in the view tag.
 */
package app.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.asset.CommonHelper;
import app.inspection.DatabaseHelper;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

public class WorkOrderTypeAdapter extends ArrayAdapter<String> {
    public Context context;
    public String[] ids;
    public Typeface typeface;

    public WorkOrderTypeAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.context = context;
        ids = objects;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    /**
     * The query runs on each bind, including recycled rows and drop-down rows, so scrolling
     * repeats the database work.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        String id = "", name = "";
        SQLiteOpenHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
        SQLiteDatabase dbase = helper.getReadableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append("TRWOT.IDWOT AS _id, TRWOT.TNAME ");
        // The id is bound as a parameter, not concatenated into the SQL; the id column is aliased
        // as _id.
        builder.append("FROM TRWOT WHERE TRWOT.IDWOT = ?");
        Cursor cursor = dbase.rawQuery(builder.toString(), new String[]{ids[position]});
        // No matching row: the resources are closed and the row shows id "-1" with an empty name.
        if (!cursor.moveToFirst()) {
            if (!cursor.isClosed()) {
                cursor.close();
            }

            if (dbase.isOpen()) {
                dbase.close();
            }

            helper.close();
            id = "-1";
            name = "";
        }
        else {
            // Values are read before closing, since the cursor can't be read afterwards.
            id = cursor.getString(cursor.getColumnIndex("_id"));
            name = cursor.getString(cursor.getColumnIndex("TNAME"));

            if (!cursor.isClosed()) {
                cursor.close();
            }

            if (dbase.isOpen()) {
                dbase.close();
            }
            helper.close();
        }
        WorkOrderItemHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nd_add_inspection_item, parent, false);
            holder = new WorkOrderItemHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (WorkOrderItemHolder) convertView.getTag();
        }

        holder.getIdView().setText(id);
        holder.getNameView().setText(name);

        holder.getIdView().setTypeface(typeface);
        holder.getNameView().setTypeface(typeface);

        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));

        return convertView;
    }
}
