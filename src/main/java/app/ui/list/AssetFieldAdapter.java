/*
 * Shows a list of string maps as spinner or list rows. Each row has a "title" text and a "field"
 * text, and the field is tinted by a named color. Both getView and getDropDownView go through
 * bindView. bindView inflates a row only when no recycled view is passed in; otherwise it reuses
 * the AssetFieldHolder kept in the view's tag. The application context from PDroidApp supplies the
 * inflater, the colors and the font.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bratenix.R;
import com.bratenix.init.PDroidApp;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetFieldAdapter extends ArrayAdapter<HashMap<String, String>> {

	public Activity activity;
	public ArrayList<HashMap<String, String>> items;
	public Context context;
	public Typeface tf;
	
	/**
	 * Takes the application context instead of a caller's, so building the adapter needs no
	 * activity; the activity field is not set here.
	 */
	public AssetFieldAdapter(int textViewResourceId,
			ArrayList<HashMap<String, String>> objects) {
		super(PDroidApp.getAppContext(), textViewResourceId, objects);
		context = PDroidApp.getAppContext();
		this.items = objects;
		this.tf = ResourcesCompat.getFont(this.context, R.font.opensans);
	}
	
	@Override 
	public int getCount() {
		// Counts from items, the same list that was handed to super.
		return items.size();
	}
	
	public View bindView(int position, View item, ViewGroup parent){
		AssetFieldHolder holder;
		HashMap<String, String> data = items.get(position);
		// A recycled row already carries its holder in its tag, so the id lookups happen only once
		// for each inflated row.
		if(item==null){
			final LayoutInflater inflater = LayoutInflater.from(context);
			item = inflater.inflate(R.layout.nd_newbluei_asset_item, parent,false);
			holder = new AssetFieldHolder(item);
			item.setTag(holder);
		}else{
			holder = (AssetFieldHolder)item.getTag();
		}
		
		// Only the exact upper-case names ORANGE, GREEN, RED and YELLOW pick a color. Null, empty
		// or any other value, such as "orange", sets 0, which is fully transparent. Every branch
		// sets the background, so a color left on a recycled row is always overwritten.
		String color = data.get("color");
		if(color ==null || color.equals("")){
			holder.getFieldView().setBackgroundColor(0);
		}else if (color.equals("ORANGE")) {
			holder.getFieldView().setBackgroundColor(
					ContextCompat.getColor(context, R.color.orange));
		} else if (color.equals("GREEN")) {
			holder.getFieldView().setBackgroundColor(
					ContextCompat.getColor(context, R.color.icon_green));
		} else if (color.equals("RED")) {
			holder.getFieldView().setBackgroundColor(
					ContextCompat.getColor(context, R.color.error_red));
		} else  if (color.equals("YELLOW")) {
			holder.getFieldView().setBackgroundColor(
					ContextCompat.getColor(context, R.color.yellow));
		} else {
			holder.getFieldView().setBackgroundColor(0);
		}
		holder.getTitleView().setText(data.get("title"));
		holder.getFieldView().setText(data.get("field"));
		return item;
	}

	@Override
	public android.view.View getDropDownView(int position,
			android.view.View convertView, android.view.ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	@Override
	public View getView(int pos, View item, ViewGroup parent) {
		return bindView(pos, item, parent);
	}
}
