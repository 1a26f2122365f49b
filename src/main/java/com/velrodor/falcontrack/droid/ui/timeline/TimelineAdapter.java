/*
 * Feeds the timeline list. It holds the current item list and a more-available flag, creates a
 * TimelineDayViewHolder for each row, and binds each with its item, the previous item, whether it
 * is the last row and the flag. updateItems swaps the whole list and redraws every row.
 */
package com.velrodor.falcontrack.droid.ui.timeline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;

final class TimelineAdapter extends RecyclerView.Adapter {
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private IGenericList<TimelineActivityModel> items;
	private boolean hasMore;
	/**
	 * Keeps the click listener so that every holder it creates wires its load-more button to it.
	 */
	TimelineAdapter(Context ctx,View.OnClickListener clickListener) {
		inflater =LayoutInflater.from(ctx);
		this.clickListener =clickListener;
	}

	@Override
	public final int getItemCount() {
		// Until the first updateItems, items is null and the list shows no rows.
		if(items!=null){
			return items.size();
		}
		return 0;
	}

	public final void updateItems(IGenericList<TimelineActivityModel> items,boolean hasMore){
		this.items=items;
		this.hasMore=hasMore;
		notifyDataSetChanged();
	}

	private final TimelineActivityModel getItemAt(int pos){
		// For the first row the predecessor index is -1, which fails pos>=0, so row 0 gets null as
		// its previous item.
		if(pos<=getItemCount() && pos>=0) {
			return items.get(pos);
		}
		return null;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same day layout, so viewType is not used.
		View view=inflater.inflate(R.layout.geo_history_timeline_day_view,null,false);
		return new TimelineDayViewHolder(view,this.clickListener);
	}



	/**
	 * Example: with 5 items, row 4 gets item 4, item 3, true and hasMore, while row 0 gets item 0,
	 * null, false and hasMore.
	 */
	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// binds the item together with its predecessor; the last row also gets the "more available" flag
		((TimelineDayViewHolder)holder).onBind(getItemAt(position),getItemAt(position-1),(position ==(items.size()-1)),hasMore);
	}


}
