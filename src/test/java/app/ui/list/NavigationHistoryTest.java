package app.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.ui.list.NavigationHistory.Screen;

public class NavigationHistoryTest {

    @Test
    public void backStackPopsInReverseOrderAndSkipsARepeatedTop() {
        NavigationHistory history = new NavigationHistory();
        history.push(Screen.LANDING);
        history.push(Screen.VIEW_ASSETS);
        history.push(Screen.VIEW_ASSETS);
        history.push(Screen.BLUEI_ASSET);

        assertEquals(Screen.BLUEI_ASSET, history.pop());
        assertEquals(Screen.VIEW_ASSETS, history.pop());
        assertEquals(Screen.LANDING, history.pop());
        assertNull(history.pop());
    }
}
