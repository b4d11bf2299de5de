package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratenix.R;

/**
 * This class stores each of the detail rows inside it.
 * 
 * Usage:
 * generally instantiated through the adapter class
 * 
 */
public class DetailViewHolder {

	/**
	 * The row's root view. Every getter resolves its child view against it, so it must be the
	 * inflated row layout.
	 */
	public View itemView;
	
	private CardView cardView;
	
	private TextView idView = null;
	private TextView descView = null;
	private TextView resultView = null;
	private TextView detailsView = null;
	private LinearLayout resultLayout = null;
	
	/**
	 * Only stored here. Nothing in this class changes the layout when the flag changes.
	 */
	private boolean expanded = false;
	
	/**
	 * Constructor, does nothing other than set the item View of the object
	 * 
	 * @param itemView		View to set in the object
	 */
	public DetailViewHolder(View itemView) {
		this.itemView = itemView;
	}
	
	/**
	 * Returns the cardView for this view
	 * 
	 * @return		Card view, looked up once and cached
	 */
	public CardView getCardView() {
		// Looked up once and kept for later binds of a recycled row. If the id is not in the
		// layout, the result stays null and the lookup repeats on every call.
		if (cardView == null) cardView = (CardView) itemView.findViewById(R.id.cardView);
		return cardView;
	}
	
	/**
	 * Determines if the view is currently expanded
	 * 
	 * @return		True if the view is expanded, false otherwise
	 */
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * Returns the description view
	 * 
	 * @return		Description view, looked up once and cached
	 */
	public TextView getDescView() {
		if (descView == null) descView = (TextView) itemView.findViewById(R.id.textRDDESC);
		return descView;
	}
	
	/**
	 * Returns the details view
	 * 
	 * @return		Details view, looked up once and cached
	 */
	public TextView getDetailsView() {
		if (detailsView == null) detailsView = (TextView) itemView.findViewById(R.id.textRDDETAILS);
		return detailsView;
	}
	
	/**
	 * Returns the id view
	 * 
	 * @return		Id view, looked up once and cached
	 */
	public TextView getIdView() {
		if (idView == null) idView = (TextView) itemView.findViewById(R.id.textRDID);
		return idView;
	}

	/**
	 * Returns the results view
	 * 
	 * @return		Result view, looked up once and cached
	 */
	public TextView getResultView() {
		if (resultView == null) resultView = (TextView) itemView.findViewById(R.id.textRDRESULT);
		return resultView;
	}
	
	/**
	 * Returns the result layout
	 * 
	 * @return		Result layout, looked up once and cached
	 */
	public LinearLayout getResultLayout() {
		if (resultLayout == null) resultLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutRDRESULT);
		return resultLayout;
	}
	
	/**
	 * Determines if the description has contents
	 * 
	 * @return		True if the description is empty, false otherwise
	 */
	public boolean isDescEmpty() {
		// Reads the cached field rather than calling getDescView, so this is true until
		// getDescView has run at least once, as well as when the text is empty.
		return descView == null || (descView.getText().length() <= 0);
	}
	
	/**
	 * Sets whether or not this view is expanded
	 * 
	 * @param expanded		Value to set the expanded state equal to
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
