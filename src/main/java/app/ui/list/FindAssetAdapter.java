/*
 * Lists AssetRecord entries for both a spinner's drop-down and its main view, with both paths
 * going through bindView. bindView reuses a FindAssetHolder kept in the view tag. Each row shows
 * id, tool number, subcategory, description and serial, plus one extra field whose text depends on
 * sortField and on screen size. On screens smaller than large, description and serial are hidden,
 * so for some sort keys the extra field shows those values instead.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.AssetRecord;
import app.asset.CommonHelper;
import app.asset.column.InfoField;

public class FindAssetAdapter extends ArrayAdapter<AssetRecord> {

    public Context context;
    public AssetRecord[] assets;
    public String[] labels;
    public Activity activity;
    public Typeface typeface;
    public InfoField sortField;

    /**
     * The adapter and its inflater use the application context; the activity is read only for the
     * screen configuration. The font is loaded once here and shared by every row.
     */
    public FindAssetAdapter(Activity activity, int layout, AssetRecord[] objects, InfoField field) {
        super(PDroidApp.getAppContext(), layout, objects);
        this.context = PDroidApp.getAppContext();
        this.activity = activity;
        this.assets = objects;
        this.sortField = field;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    @Override
    public int getCount() {
        return assets.length;
    }

    public View bindView(int position, View view, ViewGroup parent) {
        FindAssetHolder holder;
        final AssetRecord asset = assets[position];
        String txt1;
        // Masks out the size bits of screenLayout. Large and xlarge screens compare at or above
        // SCREENLAYOUT_SIZE_LARGE, so only those get true.
        boolean checkScreenEx = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        // Inflates only when there is no view to recycle. The tag carries the holder, so a reused
        // view skips the view lookups.
        if( view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.nd_find_asset_item, parent, false);
            holder = new FindAssetHolder(view);
            view.setTag(holder);
        } else {
            holder = (FindAssetHolder) view.getTag();
        }

        holder.getIdText().setText(asset.getAssetId());
        holder.getToolNumberText().setText(asset.getToolNum());
        holder.getSubcatText().setText(asset.getSubCat());
        holder.getDescrText().setText(asset.getDescr());
        holder.getSerialText().setText(asset.getSerial());
        holder.getIdText().setTypeface(typeface);
        holder.getToolNumberText().setTypeface(typeface);
        holder.getSubcatText().setTypeface(typeface);
        holder.getDescrText().setTypeface(typeface);
        holder.getSerialText().setTypeface(typeface);
        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));

        // Sets visibility in both branches. Views marked GONE take no space, so a small screen
        // shows three text columns plus the extra field.
        if(checkScreenEx) {
            holder.getToolNumberText().setVisibility(View.VISIBLE);
            holder.getSubcatText().setVisibility(View.VISIBLE);
            holder.getDescrText().setVisibility(View.VISIBLE);
            holder.getSerialText().setVisibility(View.VISIBLE);
            holder.getField1Text().setVisibility(View.VISIBLE);
        } else {
            holder.getToolNumberText().setVisibility(View.VISIBLE);
            holder.getSubcatText().setVisibility(View.VISIBLE);
            holder.getField1Text().setVisibility(View.VISIBLE);
            holder.getDescrText().setVisibility(View.GONE);
            holder.getSerialText().setVisibility(View.GONE);
        }

        // sortField must be non-null, or the switch throws NullPointerException. For example,
        // SERIAL on a normal-size phone shows the serial, because its own column is hidden there;
        // on a large screen it shows the alternate make. Any sort key not listed shows the
        // description.
        switch (this.sortField) {
            case TOOLNUMBER:
            case DESCRIPTION:
            case SUBCATEGORY:
                if(checkScreenEx) txt1 = asset.getMakeAlt();
                else txt1 = asset.getDescr();
                break;
            case MAKE:
                txt1 = asset.getMakeAlt();
                break;
            case SERIAL:
                if(checkScreenEx) txt1 = asset.getMakeAlt();
                else txt1 = asset.getSerial();
                break;
            case MODEL:
                txt1 = asset.getModelAlt();
                break;
            case COMMENTS:
                txt1 = asset.getComments();
                break;
            case WORKER:
                txt1 = asset.getWorker();
                break;
            case JOB:
                txt1 = asset.getPendingTool();
                break;
            default:
                txt1 = asset.getDescr();
                break;
        }

        holder.getField1Text().setText(txt1);

        return view;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        // Drop-down and main views share the same binding and layout.
        return bindView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return bindView(pos, cnvtView, prnt);
    }

}
