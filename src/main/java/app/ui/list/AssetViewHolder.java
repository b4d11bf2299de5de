/*
 * Holds lazily found references to the views of an asset row: a card, an id field, eight generic
 * value fields and a main row layout. Each getter searches the root view once, caches the result
 * in its field and returns the cached view afterwards. The value fields carry no fixed meaning
 * here, because the code that binds the row decides what each of the eight shows.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

public class AssetViewHolder {

    /**
     * The row view given at construction; all lookups are scoped to it, so one holder serves
     * exactly one row.
     */
    private View root;
    private CardView cardView;

    /**
     * A null field means the view has not been looked up yet, or that the layout lacks that id, in
     * which case each call searches again and returns null.
     */
    private TextView idText = null;
    private TextView value1 = null;
    private TextView value2= null;
    private TextView value3 = null;
    private TextView value4 = null;
    private TextView value5 = null;
    private TextView value6 = null;
    private TextView value7 = null;
    private TextView value8 = null;

    private LinearLayout mainRow= null;

    public AssetViewHolder(View v){
        root = v;
    }

    public CardView getCardView(){
        if (cardView == null) {
            cardView = (CardView) root.findViewById(R.id.cardView);
        }
        return cardView;
    }

    /**
     * Every getter follows one pattern: look up by id on the first call, cache the view, then
     * return it. Adding a field means adding its id to the row layout and writing a matching
     * getter.
     */
    public TextView getValue1(){
        if(value1 == null){
            value1 = (TextView)root.findViewById(R.id.textAVValue1);
        }
        return value1;
    }

    public TextView getValue2(){
        if(value2 == null){
            value2 = (TextView)root.findViewById(R.id.textAVValue2);
        }
        return value2;
    }

    public TextView getValue3(){
        if(value3 == null){
            value3 = (TextView)root.findViewById(R.id.textAVValue3);
        }
        return value3;
    }

    public TextView getValue4(){
        if(value4 == null){
            value4 = (TextView)root.findViewById(R.id.textAVValue4);
        }
        return value4;
    }

    public TextView getValue5(){
        if(value5 == null){
            value5 = (TextView)root.findViewById(R.id.textAVValue5);
        }
        return value5;
    }

    public TextView getValue6(){
        if(value6 == null){
            value6 = (TextView)root.findViewById(R.id.textAVValue6);
        }
        return value6;
    }

    public TextView getValue7(){
        if(value7 == null){
            value7 = (TextView)root.findViewById(R.id.textAVValue7);
        }
        return value7;
    }

    public TextView getValue8(){
        if(value8 == null){
            value8 = (TextView)root.findViewById(R.id.textAVValue8);
        }
        return value8;
    }

    public TextView getIdText(){
        if(idText == null){
            idText = (TextView)root.findViewById(R.id.textAVIDI);
        }
        return idText;
    }

    public LinearLayout getMainRow(){
        if(mainRow == null){
            mainRow = (LinearLayout)root.findViewById(R.id.linearLayoutAVMAINROW);
        }
        return mainRow;
    }
}
