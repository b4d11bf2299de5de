/*
 * Collects menu entries into parallel arrays and then builds an ActionDialog from them in
 * doInBackground. allocateItems must run first, since the add methods write at count into arrays
 * it creates. The build loop runs itemCodes.size()+2 times and reads itemCodes and itemLabels at
 * the same index as itemIds for every entry other than id 50 or 99. So the addItem entries must
 * fill positions 0 onward in order, and the two extra slots must hold ids 50 or 99. For example,
 * allocateItems(3), three addItem calls, addSeparatorId(50) and addItemId(99) give a five-row
 * grid.
 */
package app.sync2;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.bratenix.R;

import app.asset.Translator;
import app.navigation.BitmapCache;

import widget.popup.action.ActionMenuItem;
import widget.popup.action.ActionDialog;

import java.util.ArrayList;

public class MenuBuildTask extends AsyncTask<Void, Void, ActionDialog> {

    private BitmapCache imageCache;

    /**
     * Next free slot, shared by all three add methods.
     */
    private int count;

    private Activity activity;

    private ActionDialog grid;

    private int lastItemId;

    private int[] itemIds;

    private Translator strings;

    private String[][] itemLabels;

    private String lastLabel;

    private String labelKey;

    private String lastIconKey;

    /**
     * Drawable resource id as a string, used as the cache key for the logout icon.
     */
    private String defaultIcon = Integer.toString(R.drawable.ic_ic_power);

    private ArrayList<Integer> itemCodes;


    public MenuBuildTask(Activity activity) {
        this.activity = activity;

        this.itemCodes = new ArrayList<Integer>();
        this.strings = new Translator();
        this.count = 0;
        this.imageCache = new BitmapCache(this.activity);

        Log.e("Activity:", this.activity.getLocalClassName());
    }

    public void addItemId(int id) {
        this.itemIds[count] = id;
        count++;
    }

    public void addSeparatorId(int id) {
        this.itemIds[count] = id;
        count++;
    }

    public void addItem(int id, int iconId, String label, String key) {
        this.lastItemId = iconId;
        this.labelKey = key;
        this.lastLabel = label;


        this.itemCodes.add(iconId);
        this.itemIds[count] = id;
        this.itemLabels[count][0] = this.labelKey;
        this.itemLabels[count][1] = this.lastLabel;

        count++;
    }

    @Override
    public ActionDialog doInBackground(Void... voids) {
        grid = new ActionDialog(activity, 1);


        for (int i = 0; i < (itemCodes.size()+2); i++) {
            // id 50 is a blank spacer, id 99 the logout entry
            if(itemIds[i] == 50){
                // Id 50 becomes a row with a blank label and no icon.
                grid.addItem(new ActionMenuItem(itemIds[i], " ", null));
            }else {
                Drawable draw;
                if(itemIds[i] == 99 ){
                    // The logout icon comes from the cache or, if absent, is loaded from resources
                    // at 85 by 85. The label falls back to "Logout" when key 00270 has no
                    // translation.
                    if(imageCache.get(defaultIcon) != null){
                        draw = imageCache.toDrawable(imageCache.get(defaultIcon));
                    }else{
                        draw = imageCache.toDrawable(imageCache.loadResource(this.activity.getResources(), R.drawable.ic_ic_power, 85, 85));
                    }
                    grid.addItem(new ActionMenuItem(itemIds[i], (strings.translate("00270").equalsIgnoreCase("")) ? "Logout" : strings.translate("00270"), draw));
                }else {
                    lastIconKey = Integer.toString(itemCodes.get(i));
                    if (imageCache.get(lastIconKey) != null) {
                        draw = imageCache.toDrawable(imageCache.get(lastIconKey));
                    } else {
                        draw = imageCache.toDrawable(imageCache.loadResource(this.activity.getResources(), itemCodes.get(i), 85, 85));
                    }
                    // The label is the translation of the stored key, or the stored label when
                    // that translation is empty.
                    grid.addItem(new ActionMenuItem(itemIds[i], (strings.translate(itemLabels[i][0])).equalsIgnoreCase("") ? itemLabels[i][1] : strings.translate(itemLabels[i][0]),
                            androidx.core.content.ContextCompat.getDrawable(this.activity, itemCodes.get(i))));


                }
            }


        }
        return grid;
    }

    /**
     * Labels get count rows; ids get two extra slots, matching the two extra loop passes in
     * doInBackground.
     */
    public void allocateItems(int count) {
        this.itemLabels = new String[count][2];
        this.itemIds = new int[count + 2];
    }

}
