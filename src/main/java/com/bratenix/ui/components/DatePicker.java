package com.bratenix.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A date field: shows the date chosen in a picker dialog as text, in the given date format.
 */
public class DatePicker extends AppCompatTextView {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    // month is 0-based, as in android.widget.DatePicker
    public void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        setText(dateFormat.format(calendar.getTime()));
    }
}
