/*
 * Shows a labels array as spinner rows. An ids array and per-row colors can be paired with it and
 * must index the same as labels. getView builds the closed view through buildView with layoutResId
 * and records the first position it is asked for as selectedPosition. getDropDownView always uses
 * the default layout, highlights selectedPosition and clears positionSet, so the next getView
 * records its position again.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.asset.CommonHelper;
import app.navigation.DrawableUtils;
import com.bratenix.R;

public class TallSpinnerAdapter extends ArrayAdapter<String>{
	
	public int mode=0;
	public String[] labels;
	public String[] ids;

	public Context context;
	public Typeface tf;
	public int selectedPosition=0;
	/**
	 * True once getView has recorded a position; getDropDownView sets it back to false.
	 */
	public boolean positionSet=false;
	public String[] colorHexes = null;
	public int layoutResId = R.layout.tall_spinner_layout; // default

	public void setColorHexes(String[] hexes) { this.colorHexes = hexes; }

	/**
	 * Entries that are empty, or that throw NumberFormatException when parsed, fall back to
	 * theme_white. Any other entry is turned into three ints that become an opaque RGB color.
	 * colorHexes needs an entry at position, and only NumberFormatException is caught.
	 */
	private int colorAt(int position) {
		int color = ContextCompat.getColor(this.context, R.color.theme_white); // raw default
		try {
			if (!colorHexes[position].isEmpty()) {
				int[] rgb = DrawableUtils.parseIntTriple(colorHexes[position]);
				color = Color.rgb(rgb[0], rgb[1], rgb[2]);
			}
		} catch (NumberFormatException e) {
			color = ContextCompat.getColor(this.context, R.color.theme_white);
		}
		return color;
	}


	/**
	 * With exactly one id, returns 0 without comparing. Otherwise both sides are trimmed before
	 * comparing, so ids {"7","8","9"} with " 8 " give 1. The result is 0 both when nothing matches
	 * and when the match is at index 0.
	 */
	public int indexOfId(String id){
		if(ids.length==1)return 0;
		int index=0;
		for(int i=0;i<ids.length;i++){
			if(index==0 && id.trim().equals(ids[i].trim())){
				index=i;
			}
		}
		return index;
	}

	/**
	 * Compares ignoring case but without trimming, so labels {"Red","Blue"} with "blue" give 1.
	 * When no label matches, the result is 0.
	 */
	public int indexOfLabel(String title){
		int index=0;
		for(int i=0;i<labels.length;i++){
			if(index==0 && title.compareToIgnoreCase(labels[i])==0){
				index=i;
			}
		}
		return index;
	}

	
	/**
	 * Leaves ids null, so both row builders take the label-only branch, and idAt and idAtSafe
	 * cannot be used.
	 */
	public TallSpinnerAdapter(Context context, int layoutId, String[] labels){
		super(context, layoutId, labels);
		this.context = context;
		this.labels = labels;
		this.tf = ResourcesCompat.getFont(context, R.font.opensans);
	}

	
	/**
	 * The only constructor that sets mode; the others leave it 0.
	 */
	public TallSpinnerAdapter(Context context, int layoutId, String[] labels, String[] ids, int mode){
		super(context, layoutId, labels);
		this.context = context;
		this.labels = labels;
		this.ids = ids;
		this.mode = mode;
		this.tf = ResourcesCompat.getFont(context, R.font.opensans);
	}
	
	
	public TallSpinnerAdapter(Context context, int layoutId, String[] labels, String[] ids){
		super(context, layoutId, labels);
		this.context = context;
		this.labels = labels;
		this.ids = ids;
		this.tf = ResourcesCompat.getFont(context, R.font.opensans);
	}



	/**
	 * Inflates a fresh row on every call and never reuses the row argument. With ids, the label is
	 * one line at 15sp, the id fills the second text view, and the label's container is tinted
	 * from colorAt when colors are set.
	 */
	public View buildView(int position, View row, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(this.context);
		View resultSetRow = li.inflate(layoutResId, parent, false);
		TextView label = null;
		label = (TextView) resultSetRow
				.findViewById(R.id.textviewTallSpinner);
		label.setTypeface(tf);

		if (ids != null && ids.length != 0) {
			label.setMaxLines(1);
			label.setTextSize(15);
			label.setText(labels[position]);
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			if (colorHexes != null) {
				LinearLayout ll = (LinearLayout) resultSetRow
						.findViewById(R.id.LL_spinner_layout_label);
				ll.setBackgroundColor(colorAt(position));
			}
			TextView value = null;
			value = (TextView) resultSetRow
					.findViewById(R.id.textviewTallSpinnerID);
			value.setText(ids[position]);
			value.setTypeface(this.tf);
		} else {
			label.setText(labels[position]);
			label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		// The cast requires the label's parent in the inflated layout to be a LinearLayout. The
		// height is fixed at 40dp, with 5dp of left padding and 12dp of right padding.
		LayoutParams layoutParams = (LayoutParams) label.getLayoutParams();
		layoutParams.height = CommonHelper.dpToPixels(40);
		label.setLayoutParams(layoutParams);
		int padding_in_dp = 12;  // 12 dps
		int px = CommonHelper.dpToPixels(padding_in_dp);
		label.setPadding(CommonHelper.dpToPixels(5), 0, px, 0);
		return resultSetRow;
	}
	
	
	public String idAtSafe(int position){
		// Returns "" for positions such as -1 or ids.length, where idAt would throw
		// ArrayIndexOutOfBoundsException.
		if(position<0 || position >= ids.length)return "";
		return ids[position];
	}
	
	public String idAt(int position){
		return ids[position];
	}

	@Override
	public View getDropDownView(int position, View row, ViewGroup parent) {

		LayoutInflater lytInflater = LayoutInflater.from(this.context);
		// Ignores layoutResId, so useAlertLayout changes only the closed view and never the
		// drop-down rows.
		View resultSetRow = lytInflater.inflate(R.layout.tall_spinner_layout, parent, false);
		TextView label = null;
		label = (TextView) resultSetRow
				.findViewById(R.id.textviewTallSpinner);
		label.setTypeface(tf);


		if(ids!=null && ids.length!=0){
			label.setText(labels[position]);
			label.setGravity(Gravity.CENTER);
			TextView value = null;
			value = (TextView) resultSetRow
					.findViewById(R.id.textviewTallSpinnerID);
			value.setText(ids[position]);
		}else{
			label.setText(labels[position]);
			label.setGravity(Gravity.CENTER);
		}

		// Only the selected row gets a background. Rows are freshly inflated each time, so no row
		// keeps an old highlight.
		if(position==selectedPosition) {
			resultSetRow.setBackgroundColor(ContextCompat.getColor(context, R.color.selected));
		}
		// Drop-down labels wrap to as many as five lines, sized to their content with 10dp of
		// padding on each side.
		LayoutParams layoutParams = (LayoutParams) label.getLayoutParams();
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		label.setLayoutParams(layoutParams);
		label.setMaxLines(5);
		int padding_in_dp = 10;  // 10 dps
		int px = CommonHelper.dpToPixels(padding_in_dp);
		label.setPadding(px, px, px, px);
		label.setSingleLine(false);

		// Lets the next getView record its position as the selection again.
		positionSet=false;




	return resultSetRow;

	}
	
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Only the first call after a reset records its position; later calls leave
		// selectedPosition unchanged until the next drop-down row is built.
		if(!positionSet) {
			selectedPosition=position;
			positionSet=true;
		}
		return buildView(position, row, parent);
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition=position;	
		// Makes the spinner rebuild its views, so the highlight moves to the new position.
		this.notifyDataSetChanged();
	}

	/** Switches the selected-item view to the alert layout. */
	public void useAlertLayout() {
		this.layoutResId = R.layout.tall_spinner_layout_alert;
	}
}
