/*
 * Lists request parts given as raw strings, parsing each into a RequestPart when its row is bound.
 * Quantity and text appear in both plain and editable fields. selectedIndex marks one row with the
 * selected background and its right arrow. Tapping that row's quantity or text area asks the
 * activity for a dialog, selects the row, and hands the raw string back. The activity is cast to
 * ViewTRRM2PartActivity only when a click happens.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.ui.part.ViewTRRM2PartActivity;

import app.asset.CommonHelper;
import app.asset.RequestPart;

public class ViewTrrmPartAdapter extends ArrayAdapter<String> {

    public Context context;
    public String[] items;
    public Activity activity;
    public Typeface typeface;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;

    public ViewTrrmPartAdapter(Activity activity, Context mContext, int layout, String[] objects) {
        super(mContext, layout, objects);
        this.context = mContext;
        this.items = objects;
        this.activity = activity;
        selectedIndex = -1;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    @SuppressLint("ResourceAsColor")
    public View bindView(int position, View view, ViewGroup parent) {
        final RepairPartHolder holder;
        final RequestPart row = new RequestPart(items[position]);

        if( view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.nd_view_trrm2_part_item, parent, false);
            holder = new RepairPartHolder(view);
            view.setTag(holder);
        } else {
            holder = (RepairPartHolder) view.getTag();
        }

        // Both branches are needed, because a recycled row may still show the previous row's
        // selection.
        if(selectedIndex != -1 && position == selectedIndex) {
            holder.getMainRow().setBackgroundResource(R.drawable.card_selected);
            holder.getRightArrow().setVisibility(View.VISIBLE);
        } else {
            holder.getMainRow().setBackgroundResource(R.drawable.card_unselected);
            holder.getRightArrow().setVisibility(View.GONE);
        }

        View.OnClickListener viewPartClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ((ViewTRRM2PartActivity) activity).clickViewPart(v);
            }
        };

        // Order per tap: open the dialog for this row's part row id, select the tapped row, which
        // rebinds the list, then pass the activity the unparsed string at the bind-time position.
        View.OnClickListener selectPartClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ((ViewTRRM2PartActivity) activity).showQtyTextDialog(row.getPartRowId());
                setSelectedIndex(position);
                ((ViewTRRM2PartActivity) activity).setSelectedId(items[position]);

            }
        };

        // The same listener serves both areas, so either one starts the dialog for the row.
        holder.getQtyRow().setOnClickListener(selectPartClickListener);
        holder.getTextRow().setOnClickListener(selectPartClickListener);
        holder.getRightArrow().setOnClickListener(viewPartClickListener);
        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));
        holder.getIdText().setText(row.getPartRowId());
        holder.getPartIdText().setText(row.getPartId());
        holder.getSkuText().setText(row.getSku());
        holder.getQtyText().setText(row.getQty());
        holder.getItemText().setText(row.getText());
        // Editable fields start from the same values as the plain text above them.
        holder.getQtyEdit().setText(row.getQty());
        holder.getTextEdit().setText(row.getText());

        holder.getIdText().setTypeface(typeface);
        holder.getPartIdText().setTypeface(typeface);
        holder.getSkuText().setTypeface(typeface);
        holder.getQtyText().setTypeface(typeface);
        holder.getItemText().setTypeface(typeface);
        holder.getQtyEdit().setTypeface(typeface);
        holder.getTextEdit().setTypeface(typeface);

        return view;
    }

    /**
     * A value matching no row, such as -1, clears the highlight; every row is then rebound.
     */
    public void setSelectedIndex(int ind) {
        selectedIndex = ind;
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return bindView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return bindView(pos, cnvtView, prnt);
    }
}
