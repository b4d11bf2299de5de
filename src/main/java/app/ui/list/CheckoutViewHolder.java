/*
 * Caches the views of one check-in row: a card, the check-in, location, name and party-size text
 * fields, and a main row layout. Each getter finds its view under the root on the first call and
 * reuses the stored reference afterwards. CheckoutAdapter stores one holder in each row's tag.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class CheckoutViewHolder {

    private View root;
    private CardView cardView;

    /**
     * Fields start null and are filled lazily; a lookup that finds nothing leaves the field null,
     * and the next call searches again.
     */
    private TextView checkInText = null;
    private TextView locationText = null;
    private TextView nameText = null;
    private TextView peopleText = null;

    private LinearLayout mainRow= null;

    public CheckoutViewHolder(View v){
        root = v;
    }

    public CardView getCardView(){
        if (cardView == null) {
            cardView = (CardView) root.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public TextView getCheckIn(){
        if(checkInText == null){
            checkInText = (TextView)root.findViewById(R.id.textCheckIn);
        }
        return checkInText;
    }

    public TextView getLocation(){
        if(locationText == null){
            locationText = (TextView)root.findViewById(R.id.textLocation);
        }
        return locationText;
    }

    public TextView getName(){
        if(nameText == null){
            nameText = (TextView)root.findViewById(R.id.textName);
        }
        return nameText;
    }

    public TextView getPeople(){
        if(peopleText == null){
            peopleText = (TextView)root.findViewById(R.id.textPeople);
        }
        return peopleText;
    }

    /**
     * Looks up linearLayoutAVMAINROW, the same id name AssetViewHolder uses, so the check-in row
     * layout must declare that id for this to return a view.
     */
    public LinearLayout getMainRow(){
        if(mainRow == null){
            mainRow = (LinearLayout)root.findViewById(R.id.linearLayoutAVMAINROW);
        }
        return mainRow;
    }
}
