/*
 * Caches the card, id and name views of one work order type row, looking each up with findViewById
 * on first request and reusing it afterwards. WorkOrderTypeAdapter keeps it as the row view's tag.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class WorkOrderItemHolder {
    private CardView cardView = null;
    public TextView idView = null, nameView = null;
    public View itemView;

    public WorkOrderItemHolder(View view) {
        itemView = view;
    }

    public CardView getCardView() {
        if (cardView == null)
            cardView = itemView.findViewById(R.id.cardView);
        return cardView;
    }

    public TextView getNameView() {
        if (nameView == null)
            nameView = itemView.findViewById(R.id.textWOTName);
        return nameView;
    }

    public TextView getIdView() {
        if (idView == null)
            idView = itemView.findViewById(R.id.textWOTID);
        return idView;
    }
}
