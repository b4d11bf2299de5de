/*
 * Lists parts given as raw strings, parsing each into a PartRecord whenever its row is bound. A
 * row shows id, part, category and one field chosen by sortField. One selected position gets the
 * selected card background and both arrow buttons. The left arrow forwards clicks to the
 * activity's clickSavePart, and the right arrow to clickViewPart. The activity is cast to
 * FindPartActivity only when an arrow is clicked.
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
import com.bratenix.ui.part.FindPartActivity;

import app.asset.CommonHelper;
import app.asset.PartRecord;

public class FindPartAdapter  extends ArrayAdapter<String> {

    public Context context;
    public String[] items;
    public Activity activity;
    public Typeface typeface;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    public PartSortField sortField;

    /**
     * PARTCAT, PART, SKU and AUTO have no case in bindView, so they fall to the default and show
     * the SKU.
     */
    public enum PartSortField {
        PARTCAT,
        PART,
        SKU,
        COST,
        INTERNALPN,
        SUPPLIERPN,
        REFNUM,
        DESCR,
        COMMENTS,
        DIM1,
        DIM2,
        AUTO;
    }

    public FindPartAdapter(Activity activity, Context mContext, int layout, String[] objects, PartSortField sortBy) {
        super(mContext, layout, objects);
        this.context = mContext;
        this.items = objects;
        this.activity = activity;
        this.sortField = sortBy;
        selectedPosition = -1;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    @SuppressLint("ResourceAsColor")
    public View bindView(int position, View view, ViewGroup parent) {
        final FindPartHolder holder;
        // Parsed anew on each bind, so the row always reflects the current string at that
        // position.
        final PartRecord part = new PartRecord(items[position]);

        if( view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.nd_find_part_item, parent, false);
            holder = new FindPartHolder(view);
            view.setTag(holder);
        } else {
            holder = (FindPartHolder) view.getTag();
        }

        // Both branches set background and arrow visibility, because a recycled row may still
        // carry the previous row's selected look.
        if(selectedPosition != -1 && position == selectedPosition) {
            holder.getMainRow().setBackgroundResource(R.drawable.card_selected);
            holder.getLeftArrow().setVisibility(View.VISIBLE);
            holder.getRightArrow().setVisibility(View.VISIBLE);
        }else{
            holder.getMainRow().setBackgroundResource(R.drawable.card_unselected);

            holder.getLeftArrow().setVisibility(View.GONE);
            holder.getRightArrow().setVisibility(View.GONE);
        }

        // The listeners pass the clicked arrow view, not the position. They are rebuilt on every
        // bind, and the cast fails with ClassCastException at click time if the activity is of
        // another type.
        View.OnClickListener savePartClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ((FindPartActivity) activity).clickSavePart(v);
            }
        };

        View.OnClickListener viewPartClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ((FindPartActivity) activity).clickViewPart(v);
            }
        };

        holder.getLeftArrow().setOnClickListener(savePartClickListener);
        holder.getRightArrow().setOnClickListener(viewPartClickListener);
        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));
        holder.getIdText().setText(part.getPartId());
        holder.getPartText().setText(part.getPart());
        holder.getPartCatText().setText(part.getPartCat());
        // This SKU text is replaced below by the sort-dependent value.
        holder.getSkuText().setText(part.getSku());

        holder.getIdText().setTypeface(typeface);
        holder.getPartText().setTypeface(typeface);
        holder.getPartCatText().setTypeface(typeface);
        holder.getSkuText().setTypeface(typeface);

        holder.getSkuText().setTypeface(typeface);

        // set text on sort list
        String txt1;

        // For example, sortField COST puts the part's cost in the SKU slot, while the default
        // shows the SKU.
        switch (this.sortField) {
            case COST:
                txt1 = part.getCost();
                break;
            case INTERNALPN:
                txt1 = part.getInternalPn();
                break;
            case SUPPLIERPN:
                txt1 = part.getSupplierPn();
                break;
            case REFNUM:
                txt1 = part.getRefNum();
                break;
            case DESCR:
                txt1 = part.getDescription();
                break;
            case COMMENTS:
                txt1 = part.getComments();
                break;
            case DIM1:
                txt1 = part.getDim1();
                break;
            case DIM2:
                txt1 = part.getDim2();
                break;
            default:
                txt1 = part.getSku();
        }

        holder.getSkuText().setText(txt1);

        return view;
    }

    /**
     * Any value not matching a row, such as -1, clears the highlight. Every row is then rebound.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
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
