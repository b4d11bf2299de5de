/*
 * Attaches text watchers that replace an EditText's input filters with a single length limit,
 * either chosen from the current text's prefix or fixed. Each call adds another watcher. The
 * filter is set from inside onTextChanged, so a limit takes effect only after the text has changed
 * once.
 */
package app.navigation;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class InputLengthLimiter
{
    public InputLengthLimiter()
    {
    }
    public void limitByPrefix(final EditText target)
    {
        target.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                // The text is uppercased first, so "e00" and "E00" both select the 16-character
                // limit; anything else gets 20.
                String value = cs.toString().toUpperCase();
                if (value.startsWith("E00"))
                {
                    // Replaces every filter already on the field, not just the length filter.
                    target.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
                }
                else
                {
                    target.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                }
            }
            @Override
            public void afterTextChanged(Editable s){}
        });
    }
    public void setMaxLength(final EditText target, final int maxLength)
    {
        // A null field is ignored.
        if (target == null)
            return;
        target.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after)
            {}
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count)
            {
                target.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(maxLength)});
            }
            @Override
            public void afterTextChanged(Editable s)
            {}
        });
    }
}
