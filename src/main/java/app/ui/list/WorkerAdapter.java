/*
 * Lists workers given as raw strings, parsing each into a WorkerRepository when its row is bound.
 * Each row shows id, first name, last name and number in the shared font, with a minimum card
 * height. The adapter holds no selection state and sets no click listeners, so a row's look
 * depends only on its string.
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

import app.asset.CommonHelper;
import app.asset.WorkerRepository;

public class WorkerAdapter extends ArrayAdapter<String> {
    public enum WorkerSortKey {
        FIRSTNAME,
        LASTNAME,
        NUMBER;
    }

    public Context context;
    public String[] items;
    public Activity activity;
    public Typeface typeface;

    /**
     * The font is loaded once here and applied to each bound row.
     */
    public WorkerAdapter(Activity activity, Context mContext, int layout, String[] objects) {
        super(mContext, layout, objects);
        this.context = mContext;
        this.items = objects;
        this.activity = activity;
        typeface = ResourcesCompat.getFont(context, R.font.opensans);
    }

    @SuppressLint("ResourceAsColor")
    public View bindView(int position, View view, ViewGroup parent) {
        final WorkerHolder holder;
        // Parsed anew on each bind from the string at this position.
        final WorkerRepository worker = new WorkerRepository(items[position]);

        // Inflates only when there is no view to recycle. The tag carries the holder, so a reused
        // view skips the view lookups.
        if( view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.nd_worker_item, parent, false);
            holder = new WorkerHolder(view);
            view.setTag(holder);
        } else {
            holder = (WorkerHolder) view.getTag();
        }

        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));
        holder.getIdText().setText(worker.getId());
        holder.getFirstNameText().setText(worker.getFirst());
        holder.getLastNameText().setText(worker.getLast());
        holder.getNumberText().setText(worker.getNumber());
        holder.getIdText().setTypeface(typeface);
        holder.getFirstNameText().setTypeface(typeface);
        holder.getLastNameText().setTypeface(typeface);
        holder.getNumberText().setTypeface(typeface);

        return view;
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
