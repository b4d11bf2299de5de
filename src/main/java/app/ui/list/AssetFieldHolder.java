/*
 * Caches the title view, the field view and the row layout of one inflated row. Each is looked up
 * by id on first request and kept for later calls.
 */
package app.ui.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratenix.R;

public class AssetFieldHolder {

	public View rootView;
	public TextView titleView = null;
	public TextView fieldView = null;
	private LinearLayout rowLayout = null;
	
	 
	public AssetFieldHolder(View rootView) {
        this.rootView = rootView;
	}

	public TextView getFieldView() {
		// If the id is absent from the row, findViewById gives null, so the lookup runs again on
		// each call.
		if(fieldView == null) {
			fieldView = (TextView) rootView.findViewById(R.id.textField);
		}
		return fieldView;
	}

	public TextView getTitleView() {
		if(titleView == null) {
			titleView = (TextView) rootView.findViewById(R.id.textTitle);
		}
		return titleView;
	}

	public LinearLayout getRowLayout(){
		if(rowLayout==null){
			rowLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutLMAINROW);
		}
		return rowLayout; 
	}
	
}
