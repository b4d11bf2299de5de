/*
 * Caches the child views of one asset-link row so that rebinding the row avoids repeated
 * findViewById searches. The holder keeps the row's root view, and each getter looks its child up
 * on first use and stores it in the matching field. Later calls return the stored reference.
 * AssetLinkAdapter creates one holder per inflated row and keeps it in the view's tag.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class AssetLinkHolder {

    /**
     * Root of the inflated row; every lookup searches only under this view.
     */
    private View root;
    private CardView cardView;

    /**
     * Each view field stays null until its getter runs. If the id is absent from the layout,
     * findViewById keeps returning null and the search repeats on every call.
     */
    private TextView idText = null;
    private TextView toolNumber = null;
    private TextView subcategory = null;
    private TextView description = null;
    private TextView selected = null;

    private LinearLayout mainRow= null;

    public AssetLinkHolder(View v){
        root = v;
    }

    public CardView getCardView(){
        if (cardView == null) {
            cardView = (CardView) root.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public TextView getDescription() {
        if (description == null) {
            description = (TextView) root.findViewById(R.id.textALDESCRI);
        }
        return description;
    }

    public TextView getIdText(){
        if(idText == null) {
            idText = (TextView) root.findViewById(R.id.textALIDI);
        }
        return idText;
    }

    public TextView getSelected() {
        if (selected == null) {
            selected = (TextView) root.findViewById(R.id.textALSELECTEDI);
        }
        return selected;
    }

    public TextView getSubcategory() {
        if (subcategory == null) {
            subcategory = (TextView) root.findViewById(R.id.textALSUBCATI);
        }
        return subcategory;
    }

    public TextView getToolNumber() {
        if (toolNumber == null) {
            toolNumber = (TextView) root.findViewById(R.id.textALTOOLNUMBERI);
        }
        return toolNumber;
    }

    public LinearLayout getMainRow(){
        if(mainRow == null){
            mainRow = (LinearLayout)root.findViewById(R.id.linearLayoutALMAINROW);
        }
        return mainRow;
    }
}
