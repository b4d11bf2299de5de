/*
 * Displays jobs from an array of strings, turning each string into a JobRecord while its row is
 * built. Each row shows the original job value in the id field, the job number, the job name, and
 * one extra detail chosen by displayField. getView and getDropDownView share buildView, which
 * recycles rows through their JobViewHolder tag.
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
import app.asset.JobRecord;

public class JobAdapter extends ArrayAdapter<String> {

    /**
     * Chooses the detail shown in the row's address slot; JOBNUMBER and JOBNAME fall through to
     * the default branch and show the address.
     */
    public enum JobDisplayField {
        JOBNUMBER,
        JOBNAME,
        ADDRESS,
        PHONE,
        CONTACT
    }

    public String[] items;
    public Activity activity;
    public Context context;
    public JobDisplayField displayField;
    public Typeface typeface;

    public JobAdapter(Activity activity, Context context, int textViewResourceId, String[] objects, JobDisplayField displayField) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.activity = activity;
        this.displayField = displayField;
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

        // A new JobRecord is built from the string on every bind, so any parsing it does is
        // repeated each time the row is rebound.
        JobRecord job = new JobRecord(items[position]);

        View viewRow = convertView;
        JobViewHolder holder = null;
        if (viewRow == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewRow = inflater.inflate(R.layout.nd_view_job_item, parent, false);
            holder = new JobViewHolder(viewRow);
            viewRow.setTag(holder);
        } else {
            holder = (JobViewHolder) viewRow.getTag();
        }

        // The id field shows getOriginalJob, while the number field shows getJob; the two values
        // come from separate getters on the record.
        holder.getIdText().setText(job.getOriginalJob());
        holder.getJobNumber().setText(job.getJob());
        holder.getJobName().setText(job.getJobName());

        holder.getIdText().setTypeface(typeface);
        holder.getJobNumber().setTypeface(typeface);
        holder.getJobName().setTypeface(typeface);

        holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));

        String addr = "";
        // With displayField PHONE, the address view shows getJobPhone(). With JOBNAME, control
        // falls to the default branch and the view shows getJobAddress(). A null displayField
        // throws a NullPointerException at the switch.
        switch (displayField) {
            case ADDRESS:
                addr = job.getJobAddress();
                break;
            case PHONE:
                addr = job.getJobPhone();
                break;
            case CONTACT:
                addr = job.getJobContact();
                break;
            default:
                addr = job.getJobAddress();
        }

        holder.getAddress().setText(addr);

        return viewRow;
    }
}
