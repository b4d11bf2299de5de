package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.inspection.DatabaseHelper;
import app.asset.AssetStatus;
import app.asset.CommonHelper;
import app.asset.Placement;
import app.asset.RepairDetail;
import app.asset.ResultRecord;
import app.asset.PAliasList;
import app.navigation.DrawableUtils;
import app.db.option.RefreshListener;
import app.db.option.RowListener;
import app.db.option.TwoStepCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The RepairDetailAdapter class displays the rows in the Repair Details screen.
 */
public class RepairDetailAdapter extends ArrayAdapter<String> {
	public String[] values;
	public Context context;
	public Activity activity;

	public Typeface typeface;

	private LoadDetailsTask loadTask;
	private boolean largeScreen;
	private boolean showT3inQ = false;
	private boolean hasSelection = false;
	private ArrayList<RepairDetail> items;
	private HashMap<String, String> labelColors;
	private String selectedValue;

	private boolean prefixLines = false;

	private RowListener callback;
	private TwoStepCallback loadCallback;

	/**
	 * The activity must be assigned before computeLargeScreen runs, since it reads resources from
	 * the activity.
	 */
	public RepairDetailAdapter(Activity activity, Context context, int resource, String[] objects, boolean prefixLines) {
		super(context, resource, objects);

		this.context = context;
		this.values = objects;
		this.activity = activity;
		this.largeScreen = computeLargeScreen();
		this.showT3inQ = computeShowT3inQ();
		typeface = ResourcesCompat.getFont(context, R.font.opensans);
		this.prefixLines = prefixLines;
	}

	/**
	 * This determines if a result value is marked as failed.
	 * 
	 * @param string	Result value to look up
	 * @return		True if the result is marked as failed, false otherwise
	 */
	private boolean isFailed(String string) {
		// The argument must not be null. Blank or whitespace-only values skip the query and count
		// as not failed.
		boolean ret = false;

		// only look up non-blank values
		if (!string.trim().equalsIgnoreCase(""))
		{
			DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
			SQLiteDatabase database = helper.getReadableDatabase();
			// Each call opens its own helper and database and closes both before returning. Only
			// the first matching row is read.
			Cursor cursor = database.rawQuery("SELECT FAILEDIND FROM TRResult WHERE TRResult.RESULTLIST=?", new String[] { string });
			if (cursor.moveToFirst())
			{
				// A null FAILEDIND counts as "0". Only the value "1" marks a result as failed.
				String failedind = cursor.isNull(cursor.getColumnIndex("FAILEDIND")) ? "0" : cursor.getString(cursor.getColumnIndex("FAILEDIND"));
				if (failedind.equalsIgnoreCase("1"))
				{
					ret = true;
				}
			}
			if (!cursor.isClosed())
				cursor.close();
			if (database.isOpen())
				database.close();
			helper.close();
		}
		return ret;
	}

	/**
	 * Gets the label color list
	 * 
	 * @return		Label color list
	 */
	private HashMap<String, String> getLabelColors() {
		return labelColors;
	}

	/**
	 * Sets the selected value and marks that a selection exists
	 * 
	 * @param value		Value to select
	 */
	private void setSelectedValue(String value) {
		this.hasSelection = true;
		this.selectedValue = value;
	}

	/**
	 * Sets the label color list for the results list
	 * 
	 * @param labelColors	Color list to set as active
	 */
	private void setLabelColors(HashMap<String, String> labelColors) {
		this.labelColors = labelColors;
	}

	@Override
	public int getCount() {
		// The count follows values, not items. While a load is running, items can be shorter,
		// which bindView guards against.
		return values.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	/**
	 * Loads the description of a detail row from the database
	 * 
	 * @param rd		Detail to load as a model
	 * @param mode		True to append the T3 data to the description
	 * 
	 * @return		Updated model, with data loaded from the database
	 */
	public RepairDetail loadDetails(RepairDetail rd, boolean mode) {
		DatabaseHelper helper = new DatabaseHelper(PDroidApp.getAppContext());
		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = null;
		String t3Data = "";

		try
		{
			// IFNULL turns null columns into '', so the concatenation below never appends the text
			// "null". Only rows for table "D" with this detail id match.
			cursor = database.rawQuery("SELECT IFNULL(TRRM3.DATA1,'') AS DATA1," + "IFNULL(TRRM3.DATA2,'') AS DATA2," + "IFNULL(TRRM3.DATA3,'') AS DATA3," + "IFNULL(TRRM3.DATA4,'') AS DATA4," + "IFNULL(TRRM3.DATA5,'') AS DATA5," + "IFNULL(TRRM3.DATA6,'') AS DATA6," + "IFNULL(TRRM3.DATA7,'') AS DATA7,"
					+ "IFNULL(TRRM3.DATA8,'') AS DATA8," + "IFNULL(TRRM3.DATA9,'') AS DATA9," + "IFNULL(TRRM3.DATA10,'') AS DATA10" + " FROM TRRM3 WHERE TRRM3.WHICHTABLE=? AND TRRM3.IDLINK=?", new String[] { "D", rd.getDetailId() });

			if (cursor.moveToFirst())
			{
				// The leading space separates the appended text from the description. With no row,
				// t3Data stays "" and the description is unchanged. Example: "Pump" with DATA1 "A"
				// and DATA2 "B", the rest empty, gives "Pump AB".
				t3Data = " "; // add space to description

				t3Data += cursor.getString(cursor.getColumnIndex("DATA1"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA2"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA3"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA4"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA5"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA6"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA7"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA8"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA9"));
				t3Data += cursor.getString(cursor.getColumnIndex("DATA10"));
			}

		}
		finally
		{

			// Runs even if the query throws, so the cursor and database are always released.
			if (cursor != null) cursor.close();
			if (database.isOpen()) database.close();
			helper.close();
		}

		String transValue = rd.getDescription();

		if (mode)
		{
			transValue += t3Data;
		}
		String action = rd.getAction();
		// Prefix the action line, or mark inspections with a leading dot
		if (prefixLines)
		{
			if (!action.startsWith("Inspect"))
			{
				transValue = action + "\n" + transValue;
				rd.setDescription(transValue);
			}
			else
				rd.setDescription("." + transValue);
		}
		else
		{
			rd.setDescription(transValue);
		}
		return rd;
	}

	/**
	 * Computes if the screen is currently allowed as "large screen"
	 * 
	 * @return		True if large screen is allowed, false otherwise
	 */
	public boolean computeLargeScreen() {
		Configuration configuration = activity.getResources().getConfiguration();
		// Both large and xlarge size classes count as large.
		int screenSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Binds views to the passed in view, so that when clicked, it can be displayed accordingly.
	 * 
	 * @param position		Position in the list to bind views to 
	 * @param convertView	View to bind views to
	 * @param parent		Parent ViewGroup of the passed in view
	 * @return			View, with updated values
	 */
	public View bindView(final int position, View convertView, ViewGroup parent) {
		// The callback must be set through setCallback before the first bind. onFinish here and
		// onLoadStarted at the end bracket each bind.
		callback.onFinish();

		RepairDetail rd = null;

		String rdId = "-1";
		String rdDescription = "";
		String rdEntryType = "";
		String rdEntryValue = "";

		// Positions past the loaded items show id "-1" and blank text until the load finishes.
		if (position < items.size())
			rd = items.get(position);

		if (rd != null && rd.hasDetailId())
		{
			rdId = rd.getDetailId();
			rdDescription = rd.getDescription();
			rdEntryType = rd.getResult();
			rdEntryValue = rd.getDetails();
		}

		DetailViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.nd_view_repairdetail_item, parent, false);

			holder = new DetailViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (DetailViewHolder) convertView.getTag();
			// A recycled row would otherwise keep the previous row's background when the new
			// result has no color entry.
			holder.getResultView().setBackgroundColor(Color.TRANSPARENT);
		}

		holder.getIdView().setText(rdId);
		holder.getDescView().setText(rdDescription);
		holder.getIdView().setTypeface(typeface);
		holder.getDescView().setTypeface(typeface);
		holder.getResultView().setTypeface(typeface);

		holder.getResultView().setText(rdEntryType);

		// Colors are keyed by result text. A one-character value is a flag: "1" gives red with
		// white text, anything else transparent with black text. Longer values are parsed as an
		// RGB triple.
		String labelColor = labelColors != null ? labelColors.get(rdEntryType) : null;
		if (labelColor != null)
		{
			if (labelColor.length() == 1)
			{
				holder.getResultView().setBackgroundColor((labelColor.equals("1") ? Color.RED : Color.TRANSPARENT));
				holder.getResultView().setTextColor((labelColor.equals("1") ? Color.WHITE : Color.BLACK));
			}
			else
			{
				int rgb[] = DrawableUtils.parseIntTriple(labelColor);
				holder.getResultView().setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
				holder.getResultView().setTextColor(Color.BLACK);
			}
		}

		View.OnClickListener clickHandler = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				callback.highlightRow(view, position);
			}
		};

		holder.getResultLayout().setOnClickListener(clickHandler);
		holder.getCardView().setMinimumHeight(CommonHelper.dpToPx(50));
		holder.getDetailsView().setText(rdEntryValue);
		if (RepairDetail.isDescriptionLimited(RepairDetail.LimitMode.MULTI_LINE))
		{
			TextUtils.TruncateAt style = TextUtils.TruncateAt.END;
			holder.getDescView().setSingleLine();
			holder.getDescView().setEllipsize(style);

			holder.getResultView().setSingleLine();
			holder.getResultView().setEllipsize(style);
			holder.getDetailsView().setSingleLine();
			holder.getDetailsView().setEllipsize(style);
		}

		callback.onLoadStarted();

		return convertView;
	}

	/**
	 * Gets a selected value
	 * 
	 * @return		Selected value, or null if none was selected
	 */
	public String getSelectedValue() {
		// Null until the load task finds a result whose status maps to a label.
		return hasSelection ? selectedValue : null;
	}

	/**
	 * Reloads value array with new local pointer
	 * 
	 * @param objects		Objects set to put into the values array
	 */
	public void reload(String[] objects) {
		values = objects;
		// Starts a full reload. The task constructor empties items at once, so rows show
		// placeholders until it finishes.
		loadTask = new LoadDetailsTask(values, callback);
		loadTask.execute();
	}

	/**
	 * Releases the context and activity references held by this object
	 */
	public void release() {
		context = null;
		activity = null;
	}

	/**
	 * Computes if the list can show t3 messages
	 * 
	 * @return		True if t3 messages can be allowed, false otherwise
	 */
	public boolean computeShowT3inQ() {
		boolean ret = false;

		// screen 3P, field ShowT3inQ
		int phase = 3;
		String form = "P";
		String alias = "ShowT3inQ";

		PAliasList manager = PDroidApp.getSessionManager();
		if (manager != null)
		{
			// The screen key is "3P". Only a label of "y" or "Y" enables the T3 text.
			Placement placement = manager.findByScreenAndField(phase + form, alias);
			if (placement != null)
			{
				String label = placement.getLabel();
				if (label.compareToIgnoreCase("y") == 0)
					ret = true;
			}
		}

		return ret;
	}

	/**
	 * Sets the callback for this view
	 * 
	 * @param callback		Row callback to set
	 */
	public void setCallback(RowListener callback) {
		this.callback = callback;
	}

	/**
	 * Sets the callback used when loading a single item
	 * 
	 * @param callback		Load callback to set
	 */
	public void setLoadCallback(TwoStepCallback callback) {
		this.loadCallback = callback;
	}

	/**
	 * Loads a single id into the list view
	 * 
	 * @param id			Detail Id to load
	 * @param position		Position in the list to load to
	 */
	public void loadSingle(String id, int position) {
		// The position must be within the currently loaded items, because the task replaces the
		// entry with list.set. setLoadCallback must have been called first.
		new LoadDetailsTask(id, position).execute();
	}

	public class LoadDetailsTask extends AsyncTask<Void, Void, ArrayList<RepairDetail>> {
		public String[] values;
		public boolean singleMode = false;
		public boolean flagged = false;
		public RefreshListener rowCallback;
		public View theView;
		public HashMap<String, String> bColors;
		public ViewGroup theParent;
		public int position;

		/**
		 * Basic load task
		 * 
		 * @param objects	Values to set for this task
		 * @param callback	Loading callback to attach to this object
		 */
		public LoadDetailsTask(String[] objects, RefreshListener callback) {
			values = objects;
			// The field is always null in a new task, so the passed callback is always taken.
			if (rowCallback == null)
				rowCallback = callback;

			items = new ArrayList<RepairDetail>();
		}

		/**
		 * Constructor for loading a single item
		 * 
		 * @param id		Id of the item
		 * @param position	Position location of the item
		 */
		public LoadDetailsTask(String id, int position) {
			values = new String[] { id };
			this.position = position;
			singleMode = true;
		}

		@Override
		public ArrayList<RepairDetail> doInBackground(Void... params) {
			// Works on a copy so items is only swapped on the UI thread. In full mode items was
			// just emptied, so each added row lands at index counter.
			ArrayList<RepairDetail> list = new ArrayList<RepairDetail>(items);
			if (values.length == 1 && singleMode)
			{
				if (largeScreen && showT3inQ)
					list.set(position, loadDetails(new RepairDetail(values[0]), true));
				else
					list.set(position, loadDetails(new RepairDetail(values[0]), false));
			}
			else
			{
				for (int counter = 0; counter < values.length; counter++)
				{
					if (largeScreen && showT3inQ)
						list.add(loadDetails(new RepairDetail(values[counter]), true));
					else
						list.add(loadDetails(new RepairDetail(values[counter]), false));

					// Reads the row just added at index counter.
					String result = list.size() > 0 && counter <= list.size() ? list.get(counter).getResult() : "";
					// Only the first row whose result maps to a status label sets the selection.
					// Later rows are ignored once hasSelection is true.
					if (!hasSelection && !result.isEmpty())
					{
						if (bColors == null)
							bColors = AssetStatus.getStatusMap();
								
						String label = bColors.get(result);
						if (label != null)
							setSelectedValue(label);
					}
				}
			}
			
			ResultRecord colors = new ResultRecord();
			// The color map is rebuilt on every load, including single-item loads.
			setLabelColors(colors.getResultColorMap());
			
			// Sorting happens while Inspect rows still carry their leading ".", which keeps them
			// ahead of the others.
			Collections.sort(list, new Comparator<RepairDetail>() {
				@Override
				public int compare(RepairDetail lhs, RepairDetail rhs) {
					return lhs.getDescription().compareToIgnoreCase(rhs.getDescription());
				}
			});

			for (RepairDetail detail : list)
			{
				String description = detail.getDescription();
				// Only one leading "." is removed, and only after sorting, so the order stays but
				// the dot is not shown.
				if (description.startsWith("."))
					description = description.substring(1);
				detail.setDescription(description);
			}

			return list;
		}

		@Override
		public void onPostExecute(ArrayList<RepairDetail> result) {
			super.onPostExecute(result);
			// Items are replaced on the UI thread before the list is told to redraw.
			items = result;
			notifyDataSetChanged();

			// Full loads report to rowCallback and single loads to loadCallback, matching the
			// calls in onPreExecute.
			if (!singleMode)
				rowCallback.onLoadStarted();
			else
				loadCallback.onSecond();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (!singleMode)
			{
				rowCallback.onFinish();
				items = new ArrayList<RepairDetail>();
			}
			else
				loadCallback.onFirst();
		}
	}
}
