/*
 * Holds one worker row's root view and finds its id, name, number, main row and card views on
 * demand. Each getter calls findViewById on first use and caches the result for later binds of the
 * same recycled view.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;


public class WorkerHolder {
    private TextView idText = null;
    private TextView firstNameText = null;
    private TextView lastNameText = null;
    private TextView numberText = null;
    private LinearLayout mainRow = null;
    private CardView cardView;
    private View rootView;

    /**
     * v must be the inflated worker row that contains the ids below.
     */
    public WorkerHolder(View v){
        rootView = v;
    }

    /**
     * If an id is absent, the field stays null and each call searches again.
     */
    public CardView getCardView() {
        if (cardView == null) {
            cardView = rootView.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public TextView getFirstNameText() {
        if( firstNameText == null )
            this.firstNameText = rootView.findViewById(R.id.textWFirstNameI);
        return firstNameText;
    }

    public TextView getIdText() {
        if( idText == null )
            this.idText = rootView.findViewById(R.id.textWIDI);
        return idText;
    }
    public TextView getLastNameText() {
        if( lastNameText == null )
            this.lastNameText = rootView.findViewById(R.id.textWLastNameI);
        return lastNameText;
    }
    public TextView getNumberText() {
        if( numberText == null )
            this.numberText = rootView.findViewById(R.id.textWNumberI);
        return numberText;
    }
    public LinearLayout getMainRow() {
        if( mainRow == null )
            this.mainRow = rootView.findViewById(R.id.linearLayoutWMAINROW);
        return mainRow;
    }
}
