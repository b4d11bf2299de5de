/*
 * Stores the child views of a job row so that JobAdapter can rebind a recycled row without
 * searching the view tree each time. The root is fixed at construction. Each getter searches it
 * once for its id, keeps the found view and returns that view on later calls.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class JobViewHolder {

    private View root;
    private CardView cardView;

    /**
     * Null until first looked up; the field stays null, and the search repeats, if the layout
     * lacks the id.
     */
    private TextView idText = null;
    private TextView jobNumber = null;
    private TextView jobName = null;
    private TextView address = null;

    private LinearLayout mainRow= null;

    public JobViewHolder(View v){
        root = v;
    }

    public CardView getCardView(){
        if (cardView == null) {
            cardView = (CardView) root.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public LinearLayout getMainRow(){
        if(mainRow == null){
            mainRow = (LinearLayout)root.findViewById(R.id.linearLayoutWMAINROW);
        }
        return mainRow;
    }

    public TextView getIdText(){
        if(idText == null){
            idText = (TextView)root.findViewById(R.id.textJIDI);
        }
        return idText;
    }

    /**
     * Despite its name, this view shows whichever detail JobAdapter selects through its display
     * field.
     */
    public TextView getAddress() {
        if (address == null) {
            address = (TextView) root.findViewById(R.id.textJOBADDRESSI);
        }
        return address;
    }

    public TextView getJobName() {
        if (jobName == null) {
            jobName = (TextView) root.findViewById(R.id.textJOBNAMEI);
        }
        return jobName;
    }

    public TextView getJobNumber() {
        if (jobNumber == null) {
            jobNumber = (TextView) root.findViewById(R.id.textJOBNUMBERI);
        }
        return jobNumber;
    }
}
