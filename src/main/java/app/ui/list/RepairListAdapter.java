package app.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.repair.ViewRepairActivity;

import app.inspection.DatabaseHelper;
import app.asset.RepairRecord;
import app.asset.WorkerRepository;

/**
 * The RepairListAdapter class displays the array of work order records.
 */
public class RepairListAdapter extends ArrayAdapter<String> {
	public String[] values;
	public Context context;

	/**
	 * Selects both the query used and which column fills the office view of each row.
	 */
	public ViewRepairActivity.SortColumn mode;

	/**
	 * Initializes this object with an array of strings and a sort mode
	 * 
	 * @param context		Context to load from
	 * @param resource		Resource to set
	 * @param objects		String object array to set
	 * @param sortMode		Mode that selects the column shown for each row
	 */
	public RepairListAdapter(Context context, int resource, String[] objects, ViewRepairActivity.SortColumn sortMode) {
		super(context, resource, objects);

		this.context = context;
		this.values = objects;
		this.mode = sortMode;
	}

	/**
	 * Constructs the work order query selection string
	 * 
	 * @return		Work order query statement
	 */
	private String buildQuery() {
		String queryString = "";

		// Inner joins throughout, so a repair without a matching asset, office, floor, location or
		// employee returns no row, and the row shows defaults.
		String baseQuery = "SELECT " + "TRRepair.ID AS _id, " + "TRRepair.Priority AS PRIORITY, " + "TRRepair.Descr AS DESCR, " + "MAsset.ToolNum AS TOOLNUM, " + "TRRepair.SDate AS SDATE, " + "TRRepair.WORKORDER AS WORKORDER, " + "TRLocati.NAME AS LOCATIONNAME, "
				+ "TRFloor.Floor AS FLOORNAME, " + "TROffice.NAME AS OFFICENAME, " + "MASSET.COMMENTS AS WORKER, " + "TRNAMES.NAMES AS NAMES " + "FROM MAsset " + "INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " + "INNER JOIN TROffice ON MAsset.Office = TROffice.Label "
				+ "INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID " + "INNER JOIN TRLocati ON TRFloor.LOCID = TRLocati.ID " + "INNER JOIN TRNAMES ON TRRepair.EMPLOYEE = TRNAMES.ID " + "WHERE TRRepair.ID = ?";

		queryString = baseQuery;

		// the WORKER column may need its own query
		if (mode == ViewRepairActivity.SortColumn.WORKER)
		{
			if (WorkerRepository.isWorkerEnabled())
			{
				// The LEFT OUTER JOIN keeps assets with no matching worker, and WORKER is then
				// null. This query has no employee join, so a missing employee does not drop the
				// row.
				String workerQuery = "SELECT " + "TRRepair.ID AS _id, " + "TRRepair.Priority AS PRIORITY, " + "TRRepair.Descr AS DESCR, " + "MAsset.ToolNum AS TOOLNUM, " + "TROffice.Name AS NAME, " + "TRRepair.SDate AS SDATE, " + "TRRepair.WORKORDER AS WORKORDER, "
						+ "TRWORKER.CALCNAME AS WORKER " + "FROM MAsset " + "INNER JOIN TRRepair ON MAsset.Asset = TRRepair.Asset " + "INNER JOIN TROffice ON MAsset.Office = TROffice.Label "
						+ "INNER JOIN TRFloor ON TROffice.FLOOR = TRFloor.ID " + "INNER JOIN TRLocati ON TRFloor.LOCID = TRLocati.ID " + "LEFT OUTER JOIN TRWORKER ON MASSET.WORKERID = TRWORKER.WID "
						+ "WHERE TRRepair.ID = ?";

				queryString = workerQuery;
			}
			else if (!PDroidApp.getSettings().hasDefaultUnitOrNoExtra())
				queryString = baseQuery;
		}

		return queryString;
	}

	/**
	 * Binds a view to the passed in view, so that it can be displayed in the work order list.
	 * 
	 * @param position		Position in the list to bind the view to
	 * @param convertView	View to bind the work order details to
	 * @param parent		ViewGroup to get the view to bind from
	 * @return			View with the work order details on it
	 */
	public View bindView(int position, View convertView, ViewGroup parent) {
		String rId = "-1";
		String rPriority = "";
		String rDescr = "";
		String rTool = "";
		String rLocation = "";
		String rDate = "";
		String rWorkOrder = "";

		Boolean workerEnabled = WorkerRepository.isWorkerEnabled() ? true : false;
		// True exactly when hasDefaultUnitOrNoExtra returns true.
		Boolean thisBuilding = !PDroidApp.getSettings().hasDefaultUnitOrNoExtra() ? false : true;

		DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase database = helper.getReadableDatabase();

		// One query per row on every bind, with a fresh database that is closed below.
		// values[position] is the repair id. With no match, the id shows as "-1" and the other
		// fields stay blank.
		Cursor cursor = database.rawQuery(buildQuery(), new String[] { values[position] });
		if (cursor.moveToFirst())
		{
			rId = cursor.getString(cursor.getColumnIndex("_id"));
			rPriority = cursor.getString(cursor.getColumnIndex("PRIORITY"));
			rDescr = cursor.getString(cursor.getColumnIndex("DESCR"));
			rTool = cursor.getString(cursor.getColumnIndex("TOOLNUM"));
			if (mode == ViewRepairActivity.SortColumn.LOCATION)
				rLocation = cursor.getString(cursor.getColumnIndex("LOCATIONNAME"));
			else if (mode == ViewRepairActivity.SortColumn.LOCATION_FLOOR)
				rLocation = cursor.getString(cursor.getColumnIndex("FLOORNAME"));
			else if (mode == ViewRepairActivity.SortColumn.LOCATION_FLOOR_OFFICE)
				rLocation = cursor.getString(cursor.getColumnIndex("OFFICENAME"));
			else if (mode == ViewRepairActivity.SortColumn.EMPLOYEE)
				rLocation = cursor.getString(cursor.getColumnIndex("NAMES"));
			else if (mode == ViewRepairActivity.SortColumn.WORKER)
			{
				// With the worker feature off, WORKER comes from the base query, where it holds
				// MASSET.COMMENTS. If neither flag is set, the column stays blank.
				if (workerEnabled)
					rLocation = cursor.getString(cursor.getColumnIndex("WORKER"));
				else if (thisBuilding)
					rLocation = cursor.getString(cursor.getColumnIndex("WORKER"));
			}
			else
				rLocation = cursor.getString(cursor.getColumnIndex("OFFICENAME"));
			rDate = cursor.getString(cursor.getColumnIndex("SDATE"));
			rWorkOrder = cursor.getString(cursor.getColumnIndex("WORKORDER"));
		}

		if (!cursor.isClosed()) cursor.close();
		if (database.isOpen()) database.close();
		helper.close();

		WorkOrderViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.view_repair_item, parent, false);
			holder = new WorkOrderViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
			holder = (WorkOrderViewHolder) convertView.getTag();

		holder.getIdView().setText(rId);
		holder.getPriorityView().setText(rPriority);
		holder.getDescriptionView().setText(rDescr);
		// Work order "W12" with tool "T7" shows as "W12 (T7)". With no matching row it shows "
		// ()".
		holder.getToolNumberView().setText(rWorkOrder + " (" + rTool + ")");
		holder.getOfficeView().setText(rLocation);
		holder.getScheduledOnView().setText(rDate);

		if (RepairRecord.isMultiLineAllowed(RepairRecord.InputMode.MULTI_LINE))
		{
			TextUtils.TruncateAt style = TextUtils.TruncateAt.END;
			holder.getDescriptionView().setSingleLine();
			holder.getDescriptionView().setEllipsize(style);
			holder.getToolNumberView().setSingleLine();
			holder.getToolNumberView().setEllipsize(style);
			holder.getOfficeView().setSingleLine();
			holder.getOfficeView().setEllipsize(style);
			holder.getScheduledOnView().setSingleLine();
			holder.getScheduledOnView().setEllipsize(style);
		}

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}
}
