/*
 * Binds an array of AssetRecord objects to list and drop-down rows of the nd_view_asset_item
 * layout. Both getView and getDropDownView go through getItemView, which reuses row views via an
 * AssetViewHolder stored in the view tag. Each row shows the trimmed asset id and up to eight
 * value cells. If displayFields is set, cell i shows what getFieldValue picks for field i;
 * otherwise a fixed layout chosen by screen size is filled, and one cell is overwritten according
 * to displayField. containsAsset searches the same array.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.asset.column.InfoField;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

//list adapter showing assets with their selected field values
public class AssetListAdapter extends ArrayAdapter<AssetRecord> {
    /**
     * Inflation and the font use the application context; activity is read only for the screen
     * size configuration.
     */
    public Context context;
    public Activity activity;
    /**
     * Key field: used only when displayFields is null, to choose the text of the last visible
     * cell.
     */
    public InfoField displayField;
    /**
     * Optional per-cell fields; index i fills value cell i, so only eight cells can be addressed.
     */
    public InfoField[] displayFields;

    public String[] labels;
    public AssetRecord[] assets;

    public Typeface typeface;

    /**
     * The assets array is both passed to ArrayAdapter and kept in the assets field, which getCount
     * and getItemView read.
     */
    public AssetListAdapter(Activity activity, int resource, AssetRecord[] assets, InfoField key, InfoField[] optionalValues) {
        super(PDroidApp.getAppContext(), resource, assets);
        this.activity = activity;
        context = PDroidApp.getAppContext();
        this.assets = assets;
        displayField = key;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
        displayFields = optionalValues;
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
     * The count comes from the kept array, so it matches the indexes getItemView reads.
     */
    @Override
    public int getCount() {
        return this.assets.length;
    }

    /**
     * Maps a field to a record getter; several fields read getters with other names, e.g. LOCATION
     * reads getPendingToolNum, CATEGORY reads getOriginalName and CURRENTVALUE reads getFloor.
     * Fields without a case yield an empty string.
     */
    private String getFieldValue(AssetRecord asset, InfoField field) {
        switch (field) {
            case DESCRIPTION:
                return asset.getDescr();
            case FLOOR:
                return asset.getDraftDescr();
            case COMMENTS:
                return asset.getComments();
            case MAKE:
                return asset.getMakeAlt();
            case MODEL:
                return asset.getModelAlt();
            case JOB:
                return asset.getJob();
            case WORKER:
                return asset.getWorker();
            case LOCATION:
                return asset.getPendingToolNum();
            case TOOLNUMBER:
                return asset.getToolNum();
            case OFFICE:
                return asset.getOfficeName();
            case SERIAL:
                return asset.getSerial();
            case STATUS:
                return asset.getStatus();
            case SUBCATEGORY:
                return asset.getSubCat();
            case CATEGORY:
                return asset.getOriginalName();
            case LATITUDE:
                return asset.getLatitude();
            case LONGITUDE:
                return asset.getLongitude();
            case CURRENTVALUE:
                return asset.getFloor();
            default:
                return "";
        }
    }

    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Screens of size class LARGE or above get the wider five-cell fallback layout; smaller
        // ones get three cells.
        int screenSize = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        boolean isLarge = false;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            isLarge = true;
        }
        AssetRecord asset = assets[position];

        //List item
        AssetViewHolder holder = null;
        // First use inflates the row and stores its holder in the tag; recycled views reuse the
        // stored holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nd_view_asset_item, parent, false);
            holder = new AssetViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (AssetViewHolder) convertView.getTag();
        }

        holder.getIdText().setText(asset.getAssetId().trim());
        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));
        
        holder.getIdText().setTypeface(typeface);
        TextView[] valueViews = new TextView[]{holder.getValue1(), holder.getValue2(), holder.getValue3(), holder.getValue4(), holder.getValue5(), holder.getValue6(), holder.getValue7(), holder.getValue8()};
        // Every cell is hidden first, because a recycled row may still show cells from its
        // previous asset.
        for (int i = 0; i < valueViews.length; i++) {
            valueViews[i].setTypeface(typeface);
            valueViews[i].setVisibility(View.GONE);
        }
        // The shown cells are exactly the first displayFields.length ones; e.g. three fields show
        // cells 1 to 3 and leave cells 4 to 8 hidden.
        if (displayFields != null) {
            for (int i = 0; i < displayFields.length; i++) {
                valueViews[i].setVisibility(View.VISIBLE);
                valueViews[i].setText(getFieldValue(asset, displayFields[i]));
            }
        }
        else {
            TextView valueView;
            // Large fallback: tool number, subcategory, serial, model alt and description go in
            // cells 1 to 5, with cell 5 as the key column.
            if (isLarge) {
                holder.getValue1().setVisibility(View.VISIBLE);//tool num
                holder.getValue2().setVisibility(View.VISIBLE);
                holder.getValue3().setVisibility(View.VISIBLE);//sn
                holder.getValue4().setVisibility(View.VISIBLE);//model
                holder.getValue5().setVisibility(View.VISIBLE);//description
                holder.getValue5().setGravity(Gravity.LEFT);
                valueView = holder.getValue5();

                holder.getValue1().setText(asset.getToolNum().trim());
                holder.getValue2().setText(asset.getSubCat().trim());
                holder.getValue3().setText(asset.getSerial().trim());
                holder.getValue4().setText(asset.getModelAlt().trim());
                holder.getValue5().setText(asset.getDescr().trim());
            }
            else {
                // Small fallback: tool number, subcategory and description, with cell 3 as the key
                // column.
                holder.getValue1().setVisibility(View.VISIBLE);//tool number
                holder.getValue2().setVisibility(View.VISIBLE);
                holder.getValue3().setVisibility(View.VISIBLE);//description
                holder.getValue3().setGravity(Gravity.LEFT);
                valueView = holder.getValue3();

                holder.getValue1().setText(asset.getToolNum().trim());
                holder.getValue2().setText(asset.getSubCat().trim());
                holder.getValue3().setText(asset.getDescr().trim());
            }
            // The key column's text is then replaced according to displayField, without the trim
            // applied to the values set above.
            String columnValue = "";
            switch (displayField) {
                // On large screens the serial already has cell 3, so the key column keeps the
                // description; small screens replace the description with the serial.
                case SERIAL:
                    if (isLarge)
                        columnValue = asset.getDescr();
                    else
                        columnValue = asset.getSerial();
                    break;
                // Both branches read the description, so these fields leave the key column showing
                // the description, now untrimmed.
                case SUBCATEGORY:
                case DESCRIPTION:
                case TOOLNUMBER:
                    if (isLarge)
                        columnValue = asset.getDescr();
                    else
                        columnValue = asset.getDescr();
                    break;
                // Joins the pending tool number, draft description and office name with hyphens,
                // e.g. "P1-F2-OfficeA".
                case OFFICE:
                case FLOOR:
                    columnValue = asset.getPendingToolNum() + "-" + asset.getDraftDescr() + "-" + asset.getOfficeName();
                    break;
                case LOCATION:
                    columnValue = asset.getPendingToolNum();
                    break;
                case MAKE:
                    columnValue = asset.getMakeAlt();
                    break;
                case MODEL:
                    columnValue = asset.getModelAlt();
                    break;
                case COMMENTS:
                    columnValue = asset.getComments();
                    break;
                case WORKER:
                    columnValue = asset.getWorker();
                    break;
                case JOB:
                    columnValue = asset.getJob();
                    break;
                case STATUS:
                    columnValue = asset.getStatus();
                    break;
                case LATITUDE:
                    columnValue = asset.getLatitude();
                    break;
                case LONGITUDE:
                    columnValue = asset.getLongitude();
                    break;
                // Fields without a case here, such as CATEGORY or CURRENTVALUE, fall back to the
                // description.
                default:
                    columnValue = asset.getDescr();
                    break;
            }
            valueView.setText(columnValue);
        }
        return convertView;
    }

    /**
     * Case-insensitive match on the raw ids, without the display trim, stopping at the first hit;
     * an empty array gives false.
     */
    public boolean containsAsset(String alAssetId) {
        boolean assetsContain = false;
        for (int i = 0; i < assets.length && !assetsContain; i++) {
            if (assets[i].getAssetId().equalsIgnoreCase(alAssetId)) {
                assetsContain = true;
            }
        }
        return assetsContain;
    }
}
