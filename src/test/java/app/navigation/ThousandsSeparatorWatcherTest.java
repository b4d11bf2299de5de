package app.navigation;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThousandsSeparatorWatcherTest {

    @Test
    public void groupsThousandsKeepsTheSignAndCutsDecimalsToTwo() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new ThousandsSeparatorWatcher(edit));

        edit.setText("1234567");
        assertEquals("1,234,567", edit.getText().toString());
        edit.setText("-9876.549");
        assertEquals("-9,876.54", edit.getText().toString());
    }
}
