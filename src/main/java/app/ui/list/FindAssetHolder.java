/*
 * Holds one asset row's root view and finds its child views on demand. Each getter calls
 * findViewById on first use and caches the result, so later binds of a recycled row skip the
 * lookup. FindAssetAdapter creates one per inflated row and stores it in the view tag.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class FindAssetHolder {

    private TextView idText = null;
    private TextView toolNumberText = null;
    private TextView subcatText = null;
    private TextView descrText = null;
    private TextView serialText = null;
    private TextView field1Text = null;
    private TextView selectedText = null;
    private LinearLayout mainRow = null;
    private CardView cardView;
    private View rootView;

    /**
     * v must be the inflated row layout that contains the ids used below; no lookup happens until
     * a getter is called.
     */
    public FindAssetHolder(View v){
        rootView = v;
    }

    /**
     * If the id is absent from the layout, findViewById returns null, the field stays null, and
     * every later call repeats the lookup.
     */
    public CardView getCardView() {
        if (cardView == null) {
            cardView = rootView.findViewById(R.id.cardView);
        }
        return cardView;
    }

    public TextView getDescrText() {
        if( descrText == null )
            this.descrText = rootView.findViewById(R.id.textFADESCRI);
        return descrText;
    }

    public TextView getField1Text() {
        if( field1Text == null )
            this.field1Text = rootView.findViewById(R.id.textFAFIELD1I);
        return field1Text;
    }

    public TextView getIdText() {
        if( idText == null )
            this.idText = rootView.findViewById(R.id.textFAIDI);
        return idText;
    }

    public TextView getSelectedText() {
        if( selectedText == null )
            this.selectedText =  rootView.findViewById(R.id.textFASELECTEDI);
        return selectedText;
    }

    public TextView getSerialText() {
        if( serialText == null )
            this.serialText = rootView.findViewById(R.id.textFASERIALI);
        return serialText;
    }
    public TextView getSubcatText() {
        if( subcatText == null )
            this.subcatText =  rootView.findViewById(R.id.textFASUBCATI);
        return subcatText;
    }
    public TextView getToolNumberText() {
        if( toolNumberText == null )
            this.toolNumberText =  rootView.findViewById(R.id.textFATOOLNUMBERI);
        return toolNumberText;
    }
    public LinearLayout getMainRow() {
        if( mainRow == null )
            this.mainRow = rootView.findViewById(R.id.linearLayoutFAMAINROW);
        return mainRow;
    }
}
