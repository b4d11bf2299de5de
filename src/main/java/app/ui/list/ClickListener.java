/*
 * Handles a click on a repair card by resolving the card's asset and asking the adapter to launch
 * an inspection for it.
 */
package app.ui.list;

import android.view.View;

import app.asset.AssetRecord;

public class ClickListener implements View.OnClickListener{


	public final RepairCardAdapter adapter;
	public final ItemData item;
	public final RepairCardAdapter.ViewHolder holder;


	public ClickListener(RepairCardAdapter adapter, ItemData item, RepairCardAdapter.ViewHolder viewHolder) {
		this.adapter = adapter;
		this.item = item;
		this.holder = viewHolder;
	}


	@Override
	public void onClick(View v) {
		// Looks up the asset by the item's unit, then builds an AssetRecord from the result to get
		// its id and tool number.
		String basic= app.asset.AssetRecord.findAssetByToolNumber(item.getUnit());
		AssetRecord record= new AssetRecord(basic);
		// The DismissHandler wraps this listener so the card's detail can open after the
		// inspection closes.
		adapter.launchInspection(record.getAssetId(), record.getToolNum(), new DismissHandler(this));
	}
}
