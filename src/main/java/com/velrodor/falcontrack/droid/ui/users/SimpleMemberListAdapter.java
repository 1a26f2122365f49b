/*
 * Recycler adapter that shows a list of MemberDTO rows, each inflated from one layout and bound by
 * MemberListItemViewHolder. A null list counts as zero items, and setMembers swaps the list and
 * redraws every row.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class SimpleMemberListAdapter extends RecyclerView.Adapter {


    private IGenericList<MemberDTO> members;

    private LayoutInflater inflater;

    private View.OnClickListener itemClickListener;


    /**
     * Assumes each holder came from onCreateViewHolder, so the cast to MemberListItemViewHolder
     * holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ((MemberListItemViewHolder)viewHolder).onBind(members.get(position), true);
    }


    @Override
    public int getItemCount() {

        if(members != null)
            return members.size();
        else
            return 0;
    }

    /**
     * The list is stored as given, and notifyDataSetChanged rebinds every row without computing
     * which rows changed.
     */
    public void setMembers(IGenericList<MemberDTO> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    SimpleMemberListAdapter(LayoutInflater inflater,
                       View.OnClickListener itemClickListener) {
        this.inflater = inflater;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Inflated with no parent, so the root's layout parameters are not applied from a parent.
        // Every row shares the one click listener given to the constructor.
        View itemView = inflater.inflate(R.layout.tracker_more_member_list_item_view, null, false);


        itemView.setOnClickListener(itemClickListener);

        return new MemberListItemViewHolder(itemView);
    }



}
