/*
 * Supplies a ViewPager with one page per attachment of a message. Each page is inflated from the
 * gallery item layout and bound through a GalleryItemViewHolder. bindItems stores the list and
 * message, rebinds the pages already attached, then notifies the pager. pagePositions, filled in
 * instantiateItem and cleared in destroyItem, is what lets bindItems know which attachment each
 * attached page shows. Because getItemPosition returns POSITION_NONE, every notification makes the
 * pager drop and re-instantiate its pages. getCount is 0 while no list is bound, so the pager
 * never asks for a page before bindItems has run.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.views.IGalleryItemActionListener;

final class GalleryPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private ViewPager viewPager;
    private IGalleryItemActionListener actionListener;
    private GalleryItemViewHolder.IGalleryItemListener itemListener;
    private IGenericList<AttachmentDTO> items;
    private MessageDTO message;
    /**
     * Maps each attached page view to the adapter position it was created for. Entries live from
     * instantiateItem until destroyItem, so the map only holds pages the pager currently owns.
     */
    private final Map<View, Integer> pagePositions = new HashMap<>();

    GalleryPagerAdapter(LayoutInflater inflater, ViewPager viewPager, IGalleryItemActionListener actionListener, GalleryItemViewHolder.IGalleryItemListener itemListener) {
        this.inflater = inflater;
        this.viewPager = viewPager;
        this.actionListener = actionListener;
        this.itemListener = itemListener;
    }

    public final void bindItems(IGenericList<AttachmentDTO> items, MessageDTO message) {
        this.items = items;
        this.message = message;
        if (items != null && items.size() > 0) {
            // Rebinds the pages currently attached, using the position each page was instantiated at. It
            // relies on each page view's tag being its GalleryItemViewHolder.
            for(int i = 0; i < viewPager.getChildCount(); i++) {
                View pageView = viewPager.getChildAt(i);
                Integer position = pagePositions.get(pageView);
                // A page whose position is unknown, or lies past the end of the new list, is
                // skipped here. For example, the page at position 3 is skipped after the list
                // shrinks to 2 items.
                AttachmentDTO item = position != null && position < items.size() ? items.get(position) : null;
                if(item != null) {
                    GalleryItemViewHolder holder = (GalleryItemViewHolder)pageView.getTag();
                    holder.onBind(item, message);
                }
            }
        }
        // Runs even for a null or empty list. The count then becomes 0 and, through POSITION_NONE,
        // the pager removes its existing pages.
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        if(items != null)
            return items.size();
        return 0;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.messenger_messagetype_gallery_item_view, container, false);
        GalleryItemViewHolder viewHolder = new GalleryItemViewHolder(itemView, actionListener, this.itemListener);
        // The pager only asks for positions 0 to getCount()-1, so items is non-null and the index
        // is in range here.
        viewHolder.onBind(items.get(position), message);
        container.addView(itemView);
        // Recorded after the view is added so that bindItems can map this page back to its
        // attachment on a later rebind.
        pagePositions.put(itemView, position);
        return itemView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        // The key is the page view itself, which is also the object returned by instantiateItem. A
        // destroyed page is therefore never rebound by bindItems.
        pagePositions.remove(object);
    }

    /**
     * Returning POSITION_NONE makes the pager recreate its pages on every
     * notifyDataSetChanged().
     */
    @Override
    public final int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view as the page's
        // key object.
        return view == object;
    }
}
