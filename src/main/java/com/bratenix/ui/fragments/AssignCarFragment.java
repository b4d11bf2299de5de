/*
 * Shows a dialog where the user can choose an employee from a spinner and a date, each turned on
 * by its own checkbox, and hands both strings back to the host activity. newInstance packs the
 * lists and starting values into arguments, and onCreate unpacks them. onCreateView then builds
 * the widgets, sets each control's starting enabled state and wires listeners that keep
 * selectedEmployee and selectedDate in step with them. setDate opens a second dialog holding a
 * platform date picker seeded from the current text, and that dialog's buttons write back to the
 * custom DatePicker. On OK the current values go to the activity's AssignCarListener.
 */
package com.bratenix.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.annotation.Nullable;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;
import com.bratenix.ui.components.DatePicker;

import app.asset.CommonHelper;
import app.ui.MessageDialog;
import app.ui.list.TallSpinnerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AssignCarFragment extends DialogFragment
{
	/**
	 * The host activity must implement this, because the OK handler casts getActivity() to it.
	 */
	public interface AssignCarListener
	{
		/**
		 * @param assignee - String id of employee
		 * @param carDate - String date of carDate assignee to
		 */
		public void onCarAssigned(String assignee, String carDate);
	}

	/**
	 * Set each time setDate shows a picker and read by that picker's buttons through
	 * getPickerDialog, so they can dismiss it.
	 */
	private Dialog pickerDialog = null;
	/**
	 * Created in onCreateView from CommonHelper's pattern; setDate parses with it and the today
	 * button formats with it, so setDate must not run before onCreateView.
	 */
	private SimpleDateFormat dateFormat;
	private LinearLayout todayDeleteLayout;
	
	/**
	 * An empty string means no choice; onCreateView also treats an employee id of "-1" as no
	 * choice.
	 */
	public String selectedEmployee = "", selectedDate = "";
	/**
	 * employeeEnabled starts null and dateEnabled starts false; onCreateView and the checkbox
	 * handlers then set both to match whether each control is usable.
	 */
	public Boolean employeeEnabled, dateEnabled = false;
	public Button okButton, cancelButton;
	public DatePicker datePicker;
	public String[] employeeNames, employeeNameOptions, employeeIds, employeeIdOptions;
	public Spinner employeeSpinner;
	public boolean hasCarDate = false;
	/**
	 * Working date for the picker dialog, with a zero-based month as Calendar uses; the starting
	 * value matches the fallback in setDate.
	 */
	public int pickerYear = 1900, pickerMonth = 0, pickerDay = 1;
	
	/**
	 * The third argument is stored under "dateSelected" and so becomes selectedDate, and the
	 * fourth becomes selectedEmployee; hasCarD hides the employee controls.
	 */
	public static AssignCarFragment newInstance(String[] employees, String[] empIds, String selectedE, String selectedD, boolean hasCarD)
	{
		AssignCarFragment f = new	AssignCarFragment();
		
		Bundle b = new Bundle();
		b.putStringArray("employeeList", employees);
		b.putStringArray("employeeListID", empIds);
		b.putString("dateSelected", selectedE);
		b.putString("employeeSelected", selectedD);
		b.putBoolean("hasCarDate", hasCarD);
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Either array may be null; the spinner is only filled when both are present.
		employeeNames = getArguments().getStringArray("employeeList");
		employeeIds = getArguments().getStringArray("employeeListID");
		selectedDate = getArguments().getString("dateSelected");
		selectedEmployee = getArguments().getString("employeeSelected");
		hasCarDate = getArguments().getBoolean("hasCarDate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.view_assign_car, container, false);
		this.getDialog().setCanceledOnTouchOutside(false);
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		dateFormat = new SimpleDateFormat(CommonHelper.getDateFormatPattern());
		
		employeeSpinner = (Spinner) view.findViewById(R.id.AVspinnerEmp);
		datePicker = (DatePicker) view.findViewById(R.id.AVdatePicker);
		datePicker.setDateFormat(dateFormat);
		datePicker.setText(selectedDate);
		CheckBox empCheckBox = (CheckBox) view.findViewById(R.id.AVcheckBoxEmp);
		CheckBox dateCheckBox = (CheckBox) view.findViewById(R.id.AVcheckBoxDate);
		empCheckBox.setText(CommonHelper.getSettingOrDefault("00543", "Assign CAR to:"));
		dateCheckBox.setText(CommonHelper.getSettingOrDefault("00544", "Set CAR Date:"));
		okButton = (Button) view.findViewById(R.id.AVDone);
		cancelButton = (Button) view.findViewById(R.id.AVCancel);
		okButton.setText(CommonHelper.getSettingOrDefault("00112", "OK"));
		cancelButton.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));
		
		// An empty id or "-1" leaves the employee checkbox unchecked and the spinner dimmed to
		// half alpha and inert.
		if(selectedEmployee.equals("") || selectedEmployee.equals("-1"))
		{
			employeeSpinner.setEnabled(false);
			employeeSpinner.setClickable(false);
			employeeSpinner.setAlpha(0.5f);
			employeeEnabled = false;
		}
		else
		{
			empCheckBox.setChecked(true);
			employeeSpinner.setEnabled(true);
			employeeSpinner.setClickable(true);
			employeeSpinner.setAlpha(1f);
			employeeEnabled = true;
		}
		
		if(selectedDate.equals(""))
		{
			datePicker.setEnabled(false);
			datePicker.setAlpha(0.5f);
			dateEnabled = false;
		}
		else
		{
			dateCheckBox.setChecked(true);
			datePicker.setEnabled(true);
			datePicker.setAlpha(1f);
			dateEnabled = true;
		}
		
		// Unchecking also clears selectedEmployee and resets the spinner to position 0, so OK then
		// reports an empty assignee.
		empCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(((CompoundButton)v).isChecked())
				{
					employeeSpinner.setEnabled(true);
					employeeSpinner.setClickable(true);
					employeeSpinner.setAlpha(1f);
					employeeEnabled = true;
				}
				else
				{
					employeeSpinner.setEnabled(false);
					employeeSpinner.setClickable(false);
					employeeSpinner.setAlpha(0.5f);
					employeeEnabled = false;
					selectedEmployee = "";
					employeeSpinner.setSelection(0);
				}
			}
		});
		
		dateCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(((CompoundButton)v).isChecked())
				{
					datePicker.setEnabled(true);
					datePicker.setAlpha(1f);
					dateEnabled = true;
					// Checking the date box opens the picker dialog at once.
					setDate(v);
				}
				else
				{
					datePicker.setEnabled(false);
					datePicker.setAlpha(0.5f);
					dateEnabled = false;
					// Clearing the text matters because OK reads the date from the picker text,
					// not from selectedDate.
					selectedDate = "";
					datePicker.setText("");
				}
			}
		});
		
		if(employeeNames != null && employeeIds != null)
		{
			// Option lists with a leading blank entry
			employeeNameOptions = new String[employeeNames.length + 1];
			// For example, names {A, B} become {"", A, B}. The adapter below is built from the
			// unshifted arrays, so spinner positions match the employeeNames and employeeIds
			// indexes.
			employeeIdOptions = new String[employeeIds.length + 1];
			employeeNameOptions[0] = "";
			employeeIdOptions[0] = "";
			System.arraycopy(employeeNames, 0, employeeNameOptions, 1, employeeNames.length);
			System.arraycopy(employeeIds, 0, employeeIdOptions, 1, employeeIds.length);
			
			ArrayAdapter<String> adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), android.R.layout.simple_spinner_item, employeeNames, employeeIds);
			adapter.setDropDownViewResource(R.layout.tall_spinner_layout);
			employeeSpinner.setAdapter(adapter);
			if(selectedEmployee.equals("") || selectedEmployee.equals("-1"))
				employeeSpinner.setSelection(0);
			else
			{
				// Finds the position of the saved id in employeeIds through CommonHelper.
				int selPos = CommonHelper.findSpinnerIndex(selectedEmployee, employeeIds);
				employeeSpinner.setSelection(selPos);
			}
		}
		
		employeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Callbacks with a null view are skipped. The position indexes employeeIds
				// directly, and an id of "-1" is stored as an empty selection.
				if(selectedItemView != null)
				{
					int cPos = employeeSpinner.getSelectedItemPosition();
					if(!employeeIds[cPos].equals("-1"))
						selectedEmployee = employeeIds[cPos];
					else
						selectedEmployee = "";

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
				return;
			}
		});

		datePicker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setDate(v);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the host activity does not implement AssignCarListener, this cast throws
				// ClassCastException.
				AssignCarListener listener = (AssignCarListener) getActivity();
				// Reading the text here picks up any change made through the picker dialog,
				// including its clear and today buttons.
				selectedDate = datePicker.getText().toString();
				listener.onCarAssigned(selectedEmployee, selectedDate);
				AssignCarFragment.this.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AssignCarFragment.this.dismiss();
			}
		});
		
		// With hasCarDate set, only the date controls stay visible.
		if(hasCarDate)
		{
			empCheckBox.setVisibility(View.GONE);
			employeeSpinner.setVisibility(View.GONE);
		}
		else
		{
			empCheckBox.setVisibility(View.VISIBLE);
			employeeSpinner.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Builds a date dialog from date_time_dialog, with the time picker hidden and the today and
	 * clear buttons shown. The set button passes the tracked picker values to the custom
	 * DatePicker. Today writes the current date formatted with dateFormat, clear writes empty
	 * text, and cancel leaves the text as it was.
	 */
	public void setDate(View v)
	{
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.date_time_dialog, null);
		final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.tp_dialog);
		final android.widget.DatePicker dp = (android.widget.DatePicker) dialogView.findViewById(R.id.dp_dialog);
		todayDeleteLayout = (LinearLayout) dialogView.findViewById(R.id.LL_dt_today_delete);
		
		Button cancelBtn = (Button) dialogView.findViewById(R.id.btnCancel);
		Button deleteBtn = (Button) dialogView.findViewById(R.id.btnDeleteDate);
		Button todayBtn = (Button) dialogView.findViewById(R.id.btnSetToday);
		Button nowBtn = (Button) dialogView.findViewById(R.id.btnSet);
		
		deleteBtn.setText(CommonHelper.getSettingOrDefault("00399", "Clear Date"));
		todayBtn.setText(CommonHelper.getSettingOrDefault("00400", "Set Todays Date"));
		
		timePicker.setVisibility(View.GONE);
		todayDeleteLayout.setVisibility(View.VISIBLE);

		// Text that is empty or cannot be parsed throws ParseException, and the picker then starts
		// at 1 January 1900.
		Calendar c = Calendar.getInstance();
		try
		{
			c.setTime(dateFormat.parse(datePicker.getText().toString()));
		}
		catch (ParseException e)
		{
			c.set(1900, 0, 1);
		}
		pickerYear = c.get(Calendar.YEAR);
		pickerMonth = c.get(Calendar.MONTH);
		pickerDay = c.get(Calendar.DAY_OF_MONTH);
		
		// Each change in the platform picker is copied into pickerYear, pickerMonth and pickerDay,
		// so the set button uses the last date shown.
		dp.init(pickerYear, pickerMonth, pickerDay, new android.widget.DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(android.widget.DatePicker datePicker, int year, int month, int dayOfMonth)
			{
				pickerDay = dayOfMonth;
				pickerMonth = month;
				pickerYear = year;
			}
		});
		
		MessageDialog md = new MessageDialog(this.getActivity(), dialogView, R.style.PickerDialog);
		md.setButtonClickListener(nowBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// pickerMonth is the platform picker's zero-based month, for example 2 for March.
				datePicker.setDate(pickerYear, pickerMonth, pickerDay);
				getPickerDialog(AssignCarFragment.this).dismiss();
			}
		});
		
		md.setButtonClickListener(todayBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar cal = Calendar.getInstance();
				datePicker.setText(getDateFormat(AssignCarFragment.this).format(cal.getTime()));
				getPickerDialog(AssignCarFragment.this).dismiss();
			}
		});
		
		md.setButtonClickListener(deleteBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				datePicker.setText("");
				getPickerDialog(AssignCarFragment.this).dismiss();
			}
		});
		
		md.setButtonClickListener(cancelBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getPickerDialog(AssignCarFragment.this).dismiss();
			}
		});
		
		// Stored before show so that the button handlers, which run later, find this dialog
		// through getPickerDialog.
		pickerDialog = md.getDialog();
		pickerDialog.show();
	}
	
	/**
	 * Static accessors that the anonymous listeners use to read this fragment's private fields.
	 */
	public static Dialog getPickerDialog(AssignCarFragment obj)
	{
		return obj.pickerDialog;
	}

	public static SimpleDateFormat getDateFormat(AssignCarFragment obj)
	{
		return obj.dateFormat;
	}
}
