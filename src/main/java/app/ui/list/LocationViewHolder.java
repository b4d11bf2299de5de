/*
 * Keeps references to the card, id, name, address and contact views of a location row, found
 * lazily under the row's root. Each getter searches once and caches the result. LocationAdapter
 * creates one holder per inflated row and retrieves it from the view's tag when the row is
 * recycled.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class LocationViewHolder {

    private View root;
    private CardView cardView;

    /**
     * Each view field is null until its getter first runs; a missing id leaves it null and causes
     * a new search on every call.
     */
    private TextView idText = null;
    private TextView nameText = null;
    private TextView addressText = null;
    private TextView contactText= null;

    private LinearLayout mainRow= null;

    public LocationViewHolder(View v){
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
            mainRow = (LinearLayout)root.findViewById(R.id.linearLayoutLMAINROW);
        }
        return mainRow;
    }

    public TextView getIdText(){
        if(idText == null){
            idText = (TextView)root.findViewById(R.id.textLIDI);
        }
        return idText;
    }

    public TextView getAddress() {
        if (addressText == null) {
            addressText = (TextView) root.findViewById(R.id.textLOCATIONADDRESSI);
        }
        return addressText;
    }

    /**
     * Shows whichever value LocationAdapter selects through its display field, not only a contact.
     */
    public TextView getContact() {
        if (contactText == null) {
            contactText = (TextView) root.findViewById(R.id.textLOCATIONCONTACTI);
        }
        return contactText;
    }

    public TextView getName() {
        if (nameText == null) {
            nameText = (TextView) root.findViewById(R.id.textLOCATIONNAMEI);
        }
        return nameText;
    }
}
