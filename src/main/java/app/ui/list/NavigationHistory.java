/*
 * Records visited screens as a stack, with the most recent screen at the end of a list. push
 * appends unless the new screen would repeat the top entry, peek reads the top, and pop reads and
 * removes it. clear and removeTop discard entries. A shared instance is created on the first
 * getInstance call, though the public constructor also allows separate histories.
 */
package app.ui.list;

import java.util.ArrayList;

public class NavigationHistory {

    public enum Screen {
        LANDING,
        VIEW_REPAIR,
        VIEW_REPAIRDETAIL,
        EDIT_REPAIRDETAIL,
        EDIT_RECOMMENDATION,
        ADD_REPAIR,
        VIEW_PHOTO,
        EDIT_PHOTO,
        SIGNATURE,
        VIEW_ASSETS,
        EDIT_ASSET,
        CHANGE_ASSET,
        READONLY_ASSET,
        BLUEI_ASSET,
        MOVE_ASSET,
        ASSET_LINK,
        WIRELESS,
        CONFIGURATION,
        WORKER,
        EDIT_WORKER,
        JOB,
        EDIT_JOB,
        LOCATIONS,
        EDIT_LOCATION,
        FIND_PART,
        VIEW_PART,
        VIEW_TRRM2_PART,
        LOGIN,
        ASSET_LIST
    };

    private ArrayList<Screen> screens = new ArrayList<Screen>();
    /**
     * Created lazily by getInstance; because the field is public, assigning it directly replaces
     * the shared history.
     */
    public static NavigationHistory instance;

    public static NavigationHistory getInstance() {
        if (instance == null) {
            instance = new NavigationHistory();
        }
        return instance;
    }

    public NavigationHistory() {
    }

    /**
     * A repeat is detected only when two or more screens are stored. With one entry, pushing that
     * same screen adds a second copy; with [LANDING, JOB], pushing JOB is ignored.
     */
    private boolean isRepeat(Screen newScreen) {
        boolean isScreenRepeat = false;
        if (screens.size() > 1) {
            if (screens.get(screens.size() - 1) == newScreen) {
                isScreenRepeat = true;
            }
        }
        return isScreenRepeat;
    }

    public void push(Screen screen) {
        if (!isRepeat(screen)) {
            screens.add(screen);
        }
    }

    /**
     * On an empty history, peek gives null and removeTop does nothing, so pop returns null and
     * leaves the list unchanged.
     */
    public Screen pop() {

        Screen screen = peek();
        removeTop();
        return screen;
    }

    public Screen peek() {

        Screen screen = null;
        if (!screens.isEmpty()) {
            screen = screens.get(screens.size() - 1);
        }
        return screen;
    }

    public void clear(){
        screens.clear();
    }

    public void removeTop(){
        if(!screens.isEmpty()){
            screens.remove(screens.size() -1);
        }
    }
}
