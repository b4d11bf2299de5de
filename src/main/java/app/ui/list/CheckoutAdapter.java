/*
 * Lists check-in records, one card per record, in both the list and the drop-down. The adapter
 * keeps its own array and overrides getCount and getItem to read it, so setItems can swap the
 * whole array and trigger a redraw. buildView reuses or inflates a row, applies the font and fills
 * in the name, party size and location. It then writes the check-in date, reformatted from
 * yyyyMMdd to MM/dd/yyyy, above the check-in time.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CheckInRecord;
import app.asset.CommonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckoutAdapter extends ArrayAdapter<CheckInRecord> {

    public CheckInRecord[] items;
    public Activity activity;
    public Context context;
    public Typeface typeface;

    public CheckoutAdapter(Activity activity, int textViewResourceId, CheckInRecord[] objects) {
        // The application context backs the superclass and inflation; the activity passed in is
        // only stored.
        super(PDroidApp.getAppContext(), textViewResourceId, objects);
        this.activity = activity;
        this.context = PDroidApp.getAppContext();
        typeface = ResourcesCompat.getFont(this.context, R.font.opensans);
        this.items = objects;
    }

    /**
     * Reads the local array rather than the one handed to the superclass, so after setItems the
     * count follows the new array.
     */
    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public CheckInRecord getItem(int position) {
        return items[position];
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    public View buildView(int position, View convertView, ViewGroup parent) {

        CheckInRecord row = items[position];

        View viewRow = convertView;
        CheckoutViewHolder holder = null;

        if (viewRow == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewRow = inflater.inflate(R.layout.nd_elog_checkout_item, parent, false);
            holder = new CheckoutViewHolder(viewRow);
            viewRow.setTag(holder);
        } else {
            holder = (CheckoutViewHolder) viewRow.getTag();
        }

        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));

        TextView[] textViews = {
            holder.getName(),
            holder.getPeople(),
            holder.getLocation(),
            holder.getCheckIn()
        };
        // The font is set on all four text views each time a row is bound, so recycled rows keep
        // it.
        for (TextView tv : textViews) { tv.setTypeface(typeface); }

        holder.getName().setText(row.getPatronName());
        holder.getPeople().setText(row.getPartyOf());
        holder.getLocation().setText(row.getLocName());

        // The stored date must be eight digits: year, then month, then day. On failure a
        // ParseException is printed and date stays null.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = null;
        try {
            date = format.parse(row.getCheckInDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        // an unparsable check-in date leaves the date part empty
        String dateString = date != null ? formatter.format(date) : "";

        // Date and time share one text view on two lines; when parsing failed, the first line is
        // empty and only the time shows.
        holder.getCheckIn().setText(dateString + "\n" + row.getCheckInTime());

        return viewRow;
    }

    /**
     * Replaces the array reference directly, without copying it, and notifyDataSetChanged makes
     * the list rebuild its rows from the new array.
     */
    public void setItems(CheckInRecord[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

}
