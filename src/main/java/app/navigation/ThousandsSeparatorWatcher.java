/*
 * Reformats a numeric EditText with comma thousands separators after each edit, keeping a leading
 * minus and at most two typed decimals. afterTextChanged strips signs and commas, and skips the
 * work when the digits match the last pass. It then sets the formatted text with the watcher
 * detached, so setText does not recurse, and moves the cursor to the end, capped at 15.
 */
package app.navigation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ThousandsSeparatorWatcher implements TextWatcher
{
    public DecimalFormat format = new DecimalFormat("#,###.##", new DecimalFormatSymbols(Locale.US));
    private String lastValue;
    /**
     * Held weakly so the watcher does not keep the field alive.
     */
    private final WeakReference<EditText> editRef;
    private boolean negative = false;

    private static String MINUS_SIGN = "-";

    //cursor position will be limited to 15 characters
    private static final int MAX_INTEGER_LENGTH = 15;
    private static final int MAX_DECIMAL_DIGITS = 2;

    public ThousandsSeparatorWatcher(EditText text)
    {
        editRef = new WeakReference<EditText>(text);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    private String formatDecimal(String s) {
        if (s.equals("."))
        {
            return ".";
        }

        // Text that is not a number, such as "1.2.3", makes BigDecimal throw
        // NumberFormatException, which is not caught here.
        BigDecimal value = new BigDecimal(s);
        // The pattern keeps as many fraction digits as were typed, up to two, and DOWN truncates
        // the rest; for example, "1234.567" becomes "1,234.56".
        DecimalFormat decimalFormat = new DecimalFormat("#,###."+decimalZeros(s), new DecimalFormatSymbols(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        String formatted = decimalFormat.format(value);
        return formatted;
    }

    private String formatInteger(String s) {
        BigDecimal number = new BigDecimal(s);
        String formatted = format.format(number);

        return formatted;
    }

    private String formatNumber(String s) {
        if(s.contains(".")) {
            return formatDecimal(s);
        } else {
            return formatInteger(s);
        }
    }

    private String decimalZeros(String s) {
        // Counts the digits after the first dot, for example 3 for "1234.567".
        int decimalDigits = s.length() - s.indexOf(".")-1;

        StringBuilder builder = new StringBuilder();
        for(int i=0;i<decimalDigits && i<MAX_DECIMAL_DIGITS;i++) {
            builder.append("0");
        }
        return builder.toString();
    }

    private void moveCursorToLimit() {
        EditText editText = editRef.get();
        if(editText.getText().length() <= MAX_INTEGER_LENGTH) {
            editText.setSelection(editText.getText().length());
        }
        else {
            editText.setSelection(MAX_INTEGER_LENGTH);
        }        
    }

    @Override
    public void afterTextChanged(Editable s)
    {

        EditText editText = editRef.get();
        String value = s.toString();

        // A minus anywhere marks the value negative, and every minus is removed below.
        if(value.contains("-")) {
            negative = true;
        }
        else {
            negative = false;
        }

        //removing chars for easier processing
        String cleanString = value.replace(MINUS_SIGN,"").replaceAll("[,]","");

        //don't keep running same thing on looping for certain points
        if(cleanString.equals(lastValue) || cleanString.isEmpty()) {
            // Toggling only the minus sign leaves the clean digits unchanged, so that edit returns
            // here without reformatting.
            return;
        }

        lastValue = cleanString;

        String formattedValue;
        if (negative) {
            formattedValue = MINUS_SIGN + formatNumber(cleanString);
        } else {
            formattedValue = formatNumber(cleanString);
        }

        editText.removeTextChangedListener(this); //clear listener to change text value
        editText.setText(formattedValue);

        moveCursorToLimit(); //fix cursor placement
        editText.addTextChangedListener(this); //re-add listener
    }
}
