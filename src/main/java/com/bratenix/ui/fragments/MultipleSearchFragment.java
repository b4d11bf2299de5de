/*
 * Shows a dialog with two search criteria, each a spinner plus a text field, and returns both to
 * the host activity's SearchListener. newInstance stores the option names and ids, the starting
 * positions and the starting texts as arguments, and onCreate reads them back. onCreateView fills
 * the widgets and wires the spinners so that each change records the chosen item and calls
 * refreshWarnings. The warning views appear while the two chosen items are equal ignoring case,
 * and OK only submits and dismisses when they differ.
 */
package com.bratenix.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import app.asset.CommonHelper;
import app.ui.list.TallSpinnerAdapter;

public class MultipleSearchFragment extends DialogFragment
{
	public interface SearchListener
	{
		/**
		 * @param searchByA - Parameter to be searched for in searchTextA
		 * @param searchByB - Parameter to be searched for in searchTextB
		 * @param searchTextA - Text to search Asset for using criteria chosen in SpinnerA
		 * @param searchTextB - Text to search Asset for using criteria chosen in SpinnerB
		 */
		public void onSearchSubmitted(String searchByA, String searchByB, String searchTextA, String searchTextB);
	}

	/**
	 * warningText3 and warningText are found in the layout but setWarningsVisible does not toggle
	 * them.
	 */
	public TextView warningText1, warningText2, warningText3, warningText, titleText;
	public Group warningGroup;
	public Button okButton, cancelButton;
	public EditText searchEdit1;
	public String[] searchNames, searchNameOptions, searchIds, searchIdOptions;
	/**
	 * Selections stay null until each spinner reports a selected item, and while either is null
	 * setWarningsVisible changes nothing.
	 */
	public String selectedSearch1 = null, selectedSearch2 = null, intialSearchFirst = "", intialSearchSecond = "";
	public int initialPosFirst, initialPosSecond;

	/**
	 * searchEdit1 is assigned in onCreateView, so this only works after the view has been created.
	 */
	public void setSearchText(String text)
	{
		searchEdit1.setText(text);
	}
	
	/**
	 * initPosOne is a position in searchList for the first spinner; initPosTwo is also a
	 * searchList position, which onCreateView shifts past the blank entry of the second spinner.
	 */
	public static MultipleSearchFragment newInstance(String[] searchList, String[] idList, int initPosOne, int initPosTwo, String initTxtOne, String initTxtTwo)
	{
		MultipleSearchFragment f = new MultipleSearchFragment();
		
		Bundle b = new Bundle();
		b.putStringArray("searchList", searchList);
		b.putStringArray("searchIDList", idList);
		b.putInt("posA", initPosOne);
		b.putInt("posB", initPosTwo);
		b.putString("searchA", initTxtOne);
		b.putString("searchB", initTxtTwo);
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		searchNames = getArguments().getStringArray("searchList");
		searchIds = getArguments().getStringArray("searchIDList");
		initialPosFirst = getArguments().getInt("posA");
		initialPosSecond = getArguments().getInt("posB");
		intialSearchFirst = getArguments().getString("searchA");
		intialSearchSecond = getArguments().getString("searchB");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.asset_search_fragment, container, false);
		this.getDialog().setCanceledOnTouchOutside(false);
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Spinner searchSpinner1 = (Spinner) view.findViewById(R.id.AVspinner1);
		Spinner searchSpinner2 = (Spinner) view.findViewById(R.id.AVspinner2);
		searchEdit1 = (EditText) view.findViewById(R.id.editAVSearchText1);
		EditText searchEdit2 = (EditText) view.findViewById(R.id.editAVSearchText2);
		warningText1 = (TextView) view.findViewById(R.id.AVWarning1);
		warningText2 = (TextView) view.findViewById(R.id.AVWarning2);
		warningText3 = (TextView) view.findViewById(R.id.AVWarning3);
		warningText = (TextView) view.findViewById(R.id.AVWarningText);
		warningGroup = (Group) view.findViewById(R.id.AVgroup);
		okButton = (Button) view.findViewById(R.id.AVDone);
		cancelButton = (Button) view.findViewById(R.id.AVCancel);
		titleText = (TextView) view.findViewById(R.id.AVTitle);
		titleText.setText(CommonHelper.getSettingOrDefault("00496", "Search Criteria:"));
		((TextView)view.findViewById(R.id.andDiv)).setText(CommonHelper.getSettingOrDefault("00495", "AND"));
		okButton.setText(CommonHelper.getSettingOrDefault("00112", "OK"));
		cancelButton.setText(CommonHelper.getSettingOrDefault("00016", "CANCEL"));
		searchEdit1.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));
		searchEdit2.setHint(CommonHelper.getSettingOrDefault("00194", "Search"));

		// Without both arrays the spinners stay empty and the starting texts are not applied.
		if(searchNames != null && searchIds != null)
		{
			// Option lists with a leading blank entry, used by the second spinner
			searchNameOptions = new String[searchNames.length + 1];
			searchIdOptions = new String[searchIds.length + 1];
			searchNameOptions[0] = "";
			searchIdOptions[0] = "";
			System.arraycopy(searchNames, 0, searchNameOptions, 1, searchNames.length);
			System.arraycopy(searchIds, 0, searchIdOptions, 1, searchIds.length);
			
			searchEdit1.setText(intialSearchFirst);
			searchEdit2.setText(intialSearchSecond);
			
			ArrayAdapter<String> adapter = new TallSpinnerAdapter(PDroidApp.getAppContext(), android.R.layout.simple_spinner_item, searchNames, searchIds);
			adapter.setDropDownViewResource(R.layout.tall_spinner_layout);
			searchSpinner1.setAdapter(adapter);
			// The first spinner has no blank entry, so initialPosFirst is used unchanged.
			searchSpinner1.setSelection(initialPosFirst);
			
			ArrayAdapter<String> adapter2 = new TallSpinnerAdapter(PDroidApp.getAppContext(), android.R.layout.simple_spinner_item, searchNameOptions, searchIdOptions);
			adapter2.setDropDownViewResource(R.layout.tall_spinner_layout);
			searchSpinner2.setAdapter(adapter2);

			// Adds one to skip the leading blank, so 2 selects position 3, which holds
			// searchNames[2]. A value of 0 leaves the blank selected, so searchNames[0] cannot be
			// preselected here.
			if(initialPosSecond != 0)
				searchSpinner2.setSelection(initialPosSecond + 1);
		}
		
		searchSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if(selectedItemView != null)
				{
					// Records the item's string form rather than an id; the warning check and the
					// OK check both compare these strings.
					selectedSearch1 = searchSpinner1.getSelectedItem().toString();
					refreshWarnings(MultipleSearchFragment.this, selectedSearch1, selectedSearch2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
				return;
			}
		});
		
		searchSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if(selectedItemView != null)
				{
					selectedSearch2 = searchSpinner2.getSelectedItem().toString();
					refreshWarnings(MultipleSearchFragment.this, selectedSearch1, selectedSearch2);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
				return;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When both criteria match ignoring case, nothing happens and the dialog stays
				// open with the warning showing. If the host activity does not implement
				// SearchListener, the cast below throws ClassCastException.
				if(!(selectedSearch1.equalsIgnoreCase(selectedSearch2)))
				{
					SearchListener listener = (SearchListener) getActivity();
					listener.onSearchSubmitted(selectedSearch1, selectedSearch2, searchEdit1.getText().toString(), searchEdit2.getText().toString());
					MultipleSearchFragment.this.dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MultipleSearchFragment.this.dismiss();
			}
		});
		
		return view;
	}
	
	/**
	 * Static entry point that the anonymous spinner listeners use to reach the private
	 * setWarningsVisible.
	 */
	public static void refreshWarnings(MultipleSearchFragment obj, String text1, String text2)
	{
		obj.setWarningsVisible(text1, text2);
	}
	
	private void setWarningsVisible(String text1, String text2)
	{
		// If either selection is still null, the warnings keep whatever visibility they already
		// have.
		if(text1 != null && text2 != null)
		{
			if(!(text1.equalsIgnoreCase(text2)))
			{
				warningGroup.setVisibility(View.GONE);
				warningText1.setVisibility(View.GONE);
				warningText2.setVisibility(View.GONE);
			}
			else
			{
				warningGroup.setVisibility(View.VISIBLE);
				warningText1.setVisibility(View.VISIBLE);
				warningText2.setVisibility(View.VISIBLE);
			}
		}
	}
}
