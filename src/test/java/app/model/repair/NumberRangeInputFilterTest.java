package app.model.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberRangeInputFilterTest {

    private CharSequence type(NumberRangeInputFilter filter, String typed, String next) {
        return filter.filter(next, 0, next.length(), new SpannedString(typed), typed.length(), typed.length());
    }

    @Test
    public void acceptsDigitsInsideTheBoundsInEitherOrderAndRefusesTheRest() {
        NumberRangeInputFilter filter = new NumberRangeInputFilter("100", "1");
        assertNull(type(filter, "1", "0"));
        assertNull(type(filter, "10", "0"));
        assertEquals("", type(filter, "10", "1"));
        assertEquals("", type(filter, "", "-"));
    }
}
