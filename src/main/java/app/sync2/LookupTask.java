/*
 * Loads pick-list data for one of three lookups (floors, makes or models) on a background thread
 * and hands the result to a LookupListener on the UI thread. The constructor chosen decides which
 * fields are set: the floor lookup needs floorFilter, selectedId, extras and idKey, while make and
 * model lookups need dataSource and, for models, the model value. doInBackground picks a loader by
 * lookupType to fill a fresh LookupResult, and onPostExecute uses the same lookupType to call the
 * matching listener method.
 */
package app.sync2;

import android.os.AsyncTask;
import android.os.Bundle;

import app.asset.AssetRecord;
import app.asset.FloorRecord;

public class LookupTask extends AsyncTask<Void, Void, AssetLookup.LookupResult>{
    private AssetLookup.LookupType lookupType;
    private LookupListener listener;
    private AssetRecord dataSource;
    private String model;
    private String floorFilter;
    private String selectedId;
    private Bundle extras;
    private String idKey;
    private AssetLookup.Picker picker;

    public interface LookupListener{
        void onMakesLoaded(AssetLookup.LookupResult result);
        void onFloorsLoaded(AssetLookup.LookupResult result);
        void onModelsLoaded(AssetLookup.LookupResult result);
    }

    /**
     * Sets only the data source and leaves model null; loadMakes reads nothing else.
     */
    public LookupTask(LookupListener listener, AssetLookup.LookupType lookupType, AssetRecord dataSource){
        this.listener = listener;
        this.lookupType = lookupType;
        this.dataSource = dataSource;
    }
    public LookupTask(LookupListener listener, AssetLookup.LookupType lookupType, AssetRecord dataSource, String model){
        this.listener = listener;
        this.lookupType = lookupType;
        this.dataSource = dataSource;
        this.model = model;
    }

    /**
     * Leaves dataSource null, so it fits only LOAD_FLOOR, whose loader never reads dataSource.
     */
    public LookupTask(LookupListener listener, AssetLookup.LookupType lookupType, String floorFilter, String selectedId, Bundle extras, String idKey){
        this.listener = listener;
        this.lookupType = lookupType;
        this.floorFilter = floorFilter;
        this.selectedId = selectedId;
        this.extras = extras;
        this.idKey = idKey;
    }

    @Override
    public AssetLookup.LookupResult doInBackground(Void... params) {
        AssetLookup.LookupResult result = new AssetLookup.LookupResult();

        // A lookupType outside the three cases returns the empty LookupResult unchanged.
        switch(lookupType){
            case LOAD_FLOOR:
                loadFloors(result);
                break;
            case LOAD_MAKE:
                loadMakes(result);
                break;
            case LOAD_MODEL:
               loadModels(result);
                break;
        }
        return result;

    }

    @Override
    public void onPostExecute(AssetLookup.LookupResult lookupResult) {
        super.onPostExecute(lookupResult);
        // Runs on the UI thread; the listener must be non-null and gets at most one callback, the
        // one matching lookupType.
        switch(lookupType){
            case LOAD_FLOOR:
                listener.onFloorsLoaded(lookupResult);
                break;
            case LOAD_MAKE:
                listener.onMakesLoaded(lookupResult);
                break;
            case LOAD_MODEL:
                listener.onModelsLoaded(lookupResult);
                break;
        }
    }

    private void loadFloors(AssetLookup.LookupResult result){
        //Floors may be filtered to a specific location
        String[][] rows = new FloorRecord()
                .listFloorsByLocation(true, this.floorFilter);
        if(rows != null){
            result.labels = new String[rows.length];// desc
            result.values = new String[rows.length];// code

            // Each row is a [description, code] pair. The loop does not stop on a match, so when
            // several codes match, selectedIndex ends on the last one.
            for(int i=0;i<rows.length;i++){
                result.labels[i] = rows[i][0];
                result.values[i] = rows[i][1];

                // A selectedId other than "-1" (after trimming) means an existing asset, and its
                // office code is compared with each row's code, ignoring case. Otherwise idKey is
                // matched exactly, but only when extras has an "id" entry; with neither,
                // selectedIndex keeps its default.
                if(!this.selectedId.trim().equalsIgnoreCase("-1")){
                    //Find default location from record
                    AssetRecord selected = new AssetRecord(this.selectedId);
                    String office = selected.getOfficeCode().trim();

                    if(office.equalsIgnoreCase(result.values[i]))
                        result.selectedIndex = i;
                }else{
                    if(this.extras.containsKey("id")){
                        String id = this.idKey;
                        if(id.equals(result.values[i]))
                            result.selectedIndex = i;
                    }
                }
            }
            result.loaded = true;
        }else{
            // With no rows, a single blank entry with code "-1" is offered and preselected, and
            // the result still counts as loaded.
            result.labels = new String[1];// desc
            result.values = new String[1];// code

            result.labels[0] = " ";
            result.values[0] = "-1";
            result.selectedIndex = 0;

            result.loaded = true;
        }

    }

    private void loadMakes(AssetLookup.LookupResult result){
        // loaded is left at its default here, unlike the floor and model loaders.
        String[] labels = dataSource.listDistinctValues("MAKE", null);
        result.labels = labels;
    }

    private void loadModels(AssetLookup.LookupResult result){
        String[] labels = dataSource.listDistinctValues("MODEL", this.model);
        // loaded is set only when the data source returned a list; a null list is still stored in
        // labels.
        if(labels != null)
            result.loaded = true;
        result.labels = labels;
    }
}
