/*
 * Backs a RecyclerView with a list of ItemInfo rows, each showing hint, label and detail text,
 * plus a result cell colored from the item's extra string. Tapping a row toggles it as the single
 * selected row. selectedPosition is the state the click handler and onBindViewHolder share, and
 * each toggle rebinds every row so the old highlight clears.
 */
package app.ui.list;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratenix.R;

import app.navigation.DrawableUtils;

import java.util.ArrayList;
import java.util.List;

public class FailedItemAdapter extends RecyclerView.Adapter<FailedItemAdapter.FailedItemHolder>{

    /**
     * Looks up the three TextViews once per inflated row; rowView keeps the root so binding can
     * set its selected state and click listener.
     */
    static public class FailedItemHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public TextView detailsText;
        public TextView descrText;
        public TextView resultText;

        public FailedItemHolder(View v) {
            super(v);

            descrText = (TextView) v.findViewById(R.id.FLDescr);
            resultText = (TextView) v.findViewById(R.id.FLResult);
            detailsText = (TextView) v.findViewById(R.id.FLDetails);

            rowView = v;
        }

    }

    private List<ItemInfo> items = new ArrayList<>();
    /**
     * Index into items of the highlighted row, or NO_POSITION when no row is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public void setItems(List<ItemInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns an empty string when nothing is selected, otherwise the selected item's hint, the
     * same text its detailsText shows.
     */
    public String getSelectedName() {
        return (selectedPosition == RecyclerView.NO_POSITION)
                ? ""
                : items.get(selectedPosition).getHint();
    }

    @Override
    public void onBindViewHolder(FailedItemHolder holder, int position) {

        ItemInfo item = items.get(position);

        // Selected state is set on every bind because holders are recycled; a reused row would
        // otherwise keep the highlight of the row it showed before.
        if (position == selectedPosition) // true if a row is currently selected
            holder.rowView.setSelected(true);
        else holder.rowView.setSelected(false);

        holder.detailsText.setText(item.getHint());
        holder.descrText.setText(item.getLabel());
        holder.resultText.setText(item.getDetail());

        // An empty or single-space extra gets a red cell with white text.
        if (item.getExtra().equalsIgnoreCase("") || item.getExtra().equalsIgnoreCase(" ")) {
            holder.resultText.setBackgroundColor(Color.RED);
            holder.resultText.setTextColor(Color.WHITE);
        } else
            try {
                // Any other extra is read as three ints for red, green and blue. Any exception,
                // including a result shorter than three values, falls back to the red cell.
                int[] pf_rgb = DrawableUtils.parseIntTriple(item.getExtra());
                holder.resultText.setBackgroundColor(Color.rgb(pf_rgb[0], pf_rgb[1], pf_rgb[2]));
                holder.resultText.setTextColor(Color.BLACK);
            } catch (Exception ex) {
                holder.resultText.setBackgroundColor(Color.RED);
                holder.resultText.setTextColor(Color.WHITE);
            }

        // Captures the bind-time position. Tapping the selected row clears the selection, and
        // tapping another row moves the selection there.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPosition == position) selectedPosition = RecyclerView.NO_POSITION;
                else
                    selectedPosition = position;
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public FailedItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nd_failedlineitem_item, parent, false);
        return new FailedItemHolder(myView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
