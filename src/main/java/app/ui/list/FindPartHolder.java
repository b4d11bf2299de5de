/*
 * Holds one part row's root view and finds its text fields, main row, card and arrow images on
 * demand. Each getter looks up its view on first call and caches it, so recycled rows skip the
 * search. FindPartAdapter keeps one per row in the view tag.
 */
package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;


public class FindPartHolder {
    private TextView idText = null;
    private TextView partText = null;
    private TextView partCatText = null;
    private TextView skuText = null;
    private LinearLayout partRow = null;
    private LinearLayout skuRow = null;

    private LinearLayout mainRow = null;
    private ImageView leftArrow = null;
    private CardView cardView;
    private ImageView rightArrow = null;
    private View rootView;

    /**
     * v must be the inflated part row layout that holds the ids below.
     */
    public FindPartHolder(View v){
        rootView = v;
    }

    /**
     * A missing id leaves the field null, so each later call searches again.
     */
    public CardView getCardView() {
        if (cardView == null) {
            cardView = rootView.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public TextView getIdText() {
        if( idText == null )
            this.idText = rootView.findViewById(R.id.textFPIDI);
        return idText;
    }

    public TextView getPartText() {
        if( partText == null )
            this.partText = rootView.findViewById(R.id.textFPPartI);
        return partText;
    }
    public TextView getPartCatText() {
        if( partCatText == null )
            this.partCatText = rootView.findViewById(R.id.textFPPartCatI);
        return partCatText;
    }
    public TextView getSkuText() {
        if( skuText == null )
            this.skuText = rootView.findViewById(R.id.textFPSKUI);
        return skuText;
    }
    public LinearLayout getMainRow() {
        if( mainRow == null )
            this.mainRow = rootView.findViewById(R.id.linearLayoutFPMAINROW);
        return mainRow;
    }
    /**
     * The adapter shows this arrow only on the selected row and binds it to the save action.
     */
    public ImageView getLeftArrow() {
        if( leftArrow == null )
            this.leftArrow = rootView.findViewById(R.id.imgBtnFPLeftArrow);
        return leftArrow;
    }
    /**
     * Shown with the left arrow on the selected row; clicks open the part view.
     */
    public ImageView getRightArrow() {
        if( rightArrow == null )
            this.rightArrow = rootView.findViewById(R.id.imgBtnFPRightArrow);
        return rightArrow;
    }
}
