/*
 * Holds one repair part row's root view and finds its views on demand: read-only texts for ids,
 * SKU, quantity and text, editable quantity and text fields, the row containers, the card and the
 * right arrow. Each getter calls findViewById on first use and caches the result, so a recycled
 * row reuses its lookups. ViewTrrmPartAdapter creates one per inflated row and keeps it in the
 * view tag.
 */
package app.ui.list;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;


public class RepairPartHolder {
    private TextView idText = null;
    private TextView partIdText = null;
    private TextView skuText = null;
    private TextView qtyText = null;
    private TextView itemText = null;
    /**
     * ViewTrrmPartAdapter fills these with the same quantity and text it puts in qtyText and
     * itemText.
     */
    private EditText qtyEdit = null;
    private EditText textEdit = null;
    private LinearLayout partSkuRow = null;
    /**
     * qtyRow and textRow are the tap targets the adapter uses to start editing a row.
     */
    private LinearLayout qtyRow = null;
    private LinearLayout textRow = null;
    private LinearLayout mainRow = null;
    private ImageView rightArrow = null;
    private CardView cardView;

    private View rootView;

    /**
     * v must be the inflated row layout containing the ids below; nothing is looked up until a
     * getter runs.
     */
    public RepairPartHolder(View v){
        rootView = v;
    }

    /**
     * If the id is absent, the field stays null and every call searches again.
     */
    public CardView getCardView() {
        if (cardView == null) {
            cardView = rootView.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public EditText getQtyEdit() {
        if( qtyEdit == null )
            this.qtyEdit = rootView.findViewById(R.id.editTextRPQty);
        return qtyEdit;
    }

    public EditText getTextEdit() {
        if( textEdit == null )
            this.textEdit = rootView.findViewById(R.id.editTextRPText);
        return textEdit;
    }

    /**
     * Visible only on the selected row; clicks open the part view.
     */
    public ImageView getRightArrow() {
        if( rightArrow == null )
            this.rightArrow = rootView.findViewById(R.id.imgBtnRPRightArrow);
        return rightArrow;
    }

    public TextView getIdText() {
        if( idText == null )
            this.idText = rootView.findViewById(R.id.textRPIDI);
        return idText;
    }
    public TextView getSkuText() {
        if( skuText == null )
            this.skuText = rootView.findViewById(R.id.textRPSKUI);
        return skuText;
    }
    public TextView getPartIdText() {
        if( partIdText == null )
            this.partIdText = rootView.findViewById(R.id.textRPPARTIDI);
        return partIdText;
    }
    public TextView getQtyText() {
        if( qtyText == null )
            this.qtyText = rootView.findViewById(R.id.textRPQtyI);
        return qtyText;
    }
    public TextView getItemText() {
        if( itemText == null )
            this.itemText = rootView.findViewById(R.id.textRPTextI);
        return itemText;
    }
    public LinearLayout getPartSkuRow() {
        if( partSkuRow == null )
            this.partSkuRow = rootView.findViewById(R.id.linearLayoutRPPARTSKUI);
        return partSkuRow;
    }
    public LinearLayout getQtyRow() {
        if( qtyRow == null )
            this.qtyRow = rootView.findViewById(R.id.linearLayoutRPQtyI);
        return qtyRow;
    }
    public LinearLayout getTextRow() {
        if( textRow == null )
            this.textRow = rootView.findViewById(R.id.linearLayoutRPTextI);
        return textRow;
    }
    public LinearLayout getMainRow() {
        if( mainRow == null )
            this.mainRow = rootView.findViewById(R.id.linearLayoutRPMAINROW);
        return mainRow;
    }
}
