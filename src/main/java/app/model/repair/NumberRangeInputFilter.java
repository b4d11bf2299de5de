package app.model.repair;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeInputFilter implements InputFilter {

	private int min, max;
	
	public NumberRangeInputFilter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		
		try {
			int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString());
			if (isInRange(min, max, input)) return null;
		}  
		catch (NumberFormatException nfe)  {
			nfe.printStackTrace();
		
		}
		
		return "";
		
	}
	
	public NumberRangeInputFilter(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
		
	}
	

	// bounds may be given in either order
	private boolean isInRange(int a, int b, int c) {
		return b > a ? c >= a && c <= b : c >= b && c <= a; 
	}
}
