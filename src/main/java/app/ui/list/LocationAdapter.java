/*
 * Lists location records, one card each, showing the id, name, address and one more value selected
 * by a SearchField. The adapter reads its own locations array through overridden getCount and
 * getItem, so setLocations can replace both the array and the chosen field and redraw in one step.
 * buildView inflates or recycles a row, fills the fixed fields and applies the font. It then picks
 * the fourth value with a switch on displayField.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.asset.LocationRecord;
import app.search.SearchField;

public class LocationAdapter extends ArrayAdapter<LocationRecord> {

    public LocationRecord[] locations;
    public Activity activity;
    public Context context;
    public SearchField displayField;
    public Typeface typeface;
    public String[] names;

    public LocationAdapter(int textViewResourceId, LocationRecord[] locations, SearchField displayField) {
        // The application context backs inflation and the font. No activity is passed in, so the
        // activity field is not set here.
        super(PDroidApp.getAppContext(), textViewResourceId, locations);
        this.context = PDroidApp.getAppContext();
        this.locations = locations;
        this.displayField = displayField;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    /**
     * The count and the items come from the locations field, which setLocations may replace, not
     * from the array first given to the superclass.
     */
    @Override
    public int getCount() {
        return locations.length;
    }

    @Override
    public LocationRecord getItem(int position) {
        return locations[position];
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

        LocationRecord lrec = locations[position];

        View viewRow = convertView;
        LocationViewHolder holder = null;
        if (viewRow == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewRow = inflater.inflate(R.layout.nd_view_location_item, parent, false);
            holder = new LocationViewHolder(viewRow);
            viewRow.setTag(holder);
        } else {
            holder = (LocationViewHolder) viewRow.getTag();
        }

        holder.getIdText().setText(lrec.getLocationId());
        holder.getName().setText(lrec.getName());
        holder.getAddress().setText(lrec.getAddress());
        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));

        holder.getIdText().setTypeface(typeface);
        holder.getName().setTypeface(typeface);
        holder.getAddress().setTypeface(typeface);
        // The contact view receives the font here but its text only after the switch below.
        holder.getContact().setTypeface(typeface);

        String contact = "";

        // With displayField CITY, the contact view shows getCity(). Any SearchField value not
        // listed falls to the default branch and shows getContact(). A null displayField throws a
        // NullPointerException at the switch.
        switch(displayField) {
            case CONTACT:
                contact = lrec.getContact();
                break;
            case PHONE:
                contact = lrec.getTel();
                break;
            case CITY:
                contact = lrec.getCity();
                break;
            case POSTAL:
                contact = lrec.getPostal();
                break;
            case CUSTOMER:
                contact = lrec.getCustomer();
                break;
            case TOOLNUMBER:
                contact = lrec.getToolNumber();
                break;
            case ASSET_NAME:
                contact = lrec.getAssetName();
                break;
            default:
                contact = lrec.getContact();
                break;
        }

        holder.getContact().setText(contact);

        return viewRow;
    }

    /**
     * Swaps the data and the display field together; notifyDataSetChanged makes the list call
     * getCount and buildView again with the new values.
     */
    public void setLocations(LocationRecord[] locations, SearchField displayField) {
        this.locations = locations;
        this.displayField = displayField;
        notifyDataSetChanged();
    }
}
