/*
 * Fills a contacts list from a cursor whose columns are read through ContactsQuery's index
 * constants, adding alphabetical sections, search highlighting and single selection. The cursor
 * arrives through swapCursor, which also re-points the AlphabetIndexer so sections and rows stay
 * in step. newView inflates a row with a ViewHolder. bindView sets the name and number with any
 * search match highlighted, the photo or a cached letter tile, and either the add button or the
 * check mark. Selection lives in a map from phone number to the row position last bound for it;
 * setSelectedPosition changes it and getSelectedContactPositions reads it back.
 */
package com.velrodor.falcontrack.droid.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericMap;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.ImageLoader;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Cursor Adapter for Contacts returned by Content Resolver.
 */
public class ContactsAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Static, so it is shared by every adapter instance. Keyed by display name and emptied only by
     * release().
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private LayoutInflater inflater;
    private AlphabetIndexer alphabetIndexer;
    private TextAppearanceSpan highlightSpan;
    /**
     * Starts empty, so nothing is highlighted until setSearchPhrase; a null phrase also counts as
     * empty for TextUtils.isEmpty.
     */
    private String searchPhrase = "";
    private ImageLoader imageLoader;
    private LetterTileProvider letterTileProvider;
    private final int tileSize;
    private Context context;
    private View.OnClickListener clickListener;
    /**
     * Keyed by phone number. Each value is refreshed to the current row position whenever that row
     * is bound, so positions follow the cursor in use.
     */
    private GenericMap<String, Integer> selectedContacts = new GenericMap<String,Integer>();

    public ContactsAdapter(Context context, ImageLoader imageLoader, View.OnClickListener clickListener) {
        // No cursor and no flags at construction; getCount, getPositionForSection and
        // getSectionForPosition return 0 until swapCursor supplies one.
        super(context, null, 0);
        this.context = context;
        this.imageLoader = imageLoader;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
        String alphabet = context.getString(R.string.alphabet);
        // The indexer groups rows by the SORT_KEY column. It receives its cursor in swapCursor.
        alphabetIndexer = new AlphabetIndexer(null, ContactsQuery.SORT_KEY, alphabet);

        highlightSpan = new TextAppearanceSpan(this.context, R.style.searchTextHiglight);
        letterTileProvider = new LetterTileProvider(context);
        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
    }

    public void setSearchPhrase(String phrase) {
        this.searchPhrase = phrase;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View item = inflater.inflate(R.layout.contact_list_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) item.findViewById(android.R.id.text1);
        holder.subtitle = (TextView) item.findViewById(android.R.id.text2);
        holder.photo = (QuickContactBadge) item.findViewById(android.R.id.icon);
        holder.checkImage = (ImageView) item.findViewById(R.id.checkImage);
        ViewCompatUtil.setDrawableTintByFix(holder.checkImage.getDrawable(), this.context, R.color.white);
        holder.checkImage.setVisibility(View.INVISIBLE);
        holder.addButton = (Button) item.findViewById(R.id.contact_add_button);
        item.setTag(holder);

        // Cursor columns are read by ContactsQuery's index constants.
        String mobileNumber = cursor.getString(ContactsQuery.PHONE_NUMBER);
        int position = cursor.getPosition();
        // CursorAdapter calls bindView right after newView, and bindView applies this selection
        // state and tag again.
        if(selectedContacts.containsKey(mobileNumber)){
            selectedContacts.put(mobileNumber, position);
            holder.addButton.setVisibility(View.INVISIBLE);
            holder.checkImage.setVisibility(View.VISIBLE);
        }
        else{
            holder.addButton.setVisibility(View.VISIBLE);
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        // The add button's tag carries the row position, which bindView resets when a view is
        // reused for another row. The click listener is attached only once per inflated view.
        holder.addButton.setTag(position);
        holder.addButton.setOnClickListener(clickListener);
        return item;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Null when the contact has no thumbnail, which selects the letter-tile path below.
        final String imageUri = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);

        // Load the contact's display name
        final String displayname = cursor.getString(ContactsQuery.DISPLAY_NAME);

        // Load the phone number if available
        final String phoneNumber = cursor.getString(ContactsQuery.PHONE_NUMBER);

        // Highlight the search text in the title view
        final int startIndex = TextUtils.isEmpty(searchPhrase) ? -1
                : indexOfIgnoreCase(displayname, searchPhrase);

        /* If the start index is -1, then either the start phrase is empty or
         * it isn't in the name. Hence display as is.
         */
        if (startIndex == -1) {
            // The phrase is matched against the number with every non-digit removed, so a phrase
            // holding spaces or dashes never matches there.
            holder.title.setText(displayname);

            // Highlight the search text among the digits of the phone number
            int numberIndex = TextUtils.isEmpty(searchPhrase) ? -1
                    : phoneNumber.replaceAll("\\D", "").trim().toLowerCase(Locale.getDefault())
                    .indexOf(searchPhrase.toLowerCase(Locale.getDefault()));
            if (numberIndex >= 0) {
                // map the match start from the digits-only string back to the formatted number
                int spanStart = 0;
                int digitsBefore = 0;
                // Example: number "+1 (987) 555" and phrase "98" give digits "1987555" and
                // numberIndex 1. The walk skips '+', counts '1', skips ' ' and '(' and stops at
                // the '9', so spanStart is 4.
                for (; spanStart < phoneNumber.length(); spanStart++) {
                    char c = phoneNumber.charAt(spanStart);
                    if (c >= '0' && c <= '9') {
                        if (digitsBefore == numberIndex) {
                            break;
                        }
                        digitsBefore++;
                    }
                }
                int matchCount = 0;
                // lastEndIndex first holds the count of digits to cover, then becomes the
                // exclusive span end. Continuing the example, '9' and '8' reach count 2 at index
                // 5, giving end 6 and a span over "98".
                int lastEndIndex = searchPhrase.length();
                for (int i = spanStart; i < phoneNumber.length(); i++) {
                    char c = phoneNumber.charAt(i);
                    if (c >= '0' && c <= '9') {
                        matchCount++;
                    }
                    if (matchCount == lastEndIndex) {
                        lastEndIndex = i + 1;
                        break;
                    }
                }
                final SpannableString span = new SpannableString(phoneNumber);
                span.setSpan(highlightSpan, spanStart, lastEndIndex, 0);
                holder.subtitle.setText(span);
            } else {
                holder.subtitle.setText(phoneNumber);
            }

        } else {
            // Indices come from a case-insensitive match on the original name.
            final SpannableString span = new SpannableString(displayname);
            // Example: name "Anna Smith" and phrase "smi" match at 5, so the span covers indexes 5
            // to 8, the "Smi".
            span.setSpan(highlightSpan, startIndex,
                    startIndex + searchPhrase.length(), 0);
            holder.title.setText(span);
            holder.subtitle.setText(phoneNumber);
        }

        // The lookup URI built from the row's ID and LOOKUP_KEY lets the badge open that contact
        // when tapped.
        final Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID), cursor.getString(ContactsQuery.LOOKUP_KEY));
        holder.photo.assignContactUri(contactUri);

        if (imageUri != null) {
            imageLoader.loadImage(imageUri, holder.photo);
        } else {
            // Tiles are cached by display name, so rows that share a name share one tile.
            Bitmap tile = bitmapCache.get(displayname);
            if(tile == null) {
                tile = letterTileProvider.getLetterTile(displayname, tileSize, tileSize);
                bitmapCache.put(displayname, tile);
            }
            holder.photo.setImageBitmap(tile);
        }

        int position = cursor.getPosition();
        if(selectedContacts.containsKey(phoneNumber)){
            selectedContacts.put(phoneNumber, position);
            holder.addButton.setVisibility(View.INVISIBLE);
            holder.checkImage.setVisibility(View.VISIBLE);
        }
        else{
            holder.addButton.setVisibility(View.VISIBLE);
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        holder.addButton.setTag(position);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The indexer gets the new cursor, null included, before the adapter swaps, so both read
        // the same rows.
        alphabetIndexer.setCursor(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public int getCount() {
        if (getCursor() == null) {
            return 0;
        }
        return super.getCount();
    }

    @Override
    public Object[] getSections() {
        return alphabetIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Without a cursor, every section maps to row 0 and every row to section 0.
        if (getCursor() == null) {
            return 0;
        }
        return alphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (getCursor() == null) {
            return 0;
        }
        return alphabetIndexer.getSectionForPosition(position);
    }

    /**
     * Toggles one row: selecting row 3 gives {number: 3}, selecting it again empties the map, and
     * selecting row 5 instead replaces the entry. mCursor must be set and the position valid,
     * since the column is read right after the move. notifyDataSetChanged rebinds the rows to
     * redraw the check marks.
     */
    public void setSelectedPosition(int position){
        mCursor.moveToPosition(position);
        String mobileNumber = mCursor.getString(ContactsQuery.PHONE_NUMBER);
        if(selectedContacts.containsKey(mobileNumber)){
            selectedContacts.remove(mobileNumber);
        }
        else{
            // only one contact can be selected at a time
            selectedContacts.clear();
            selectedContacts.put(mobileNumber, position);
        }
        notifyDataSetChanged();
    }

    /**
     * At most 1, because setSelectedPosition keeps one key and the bind methods only update keys
     * already present.
     */
    public int getSelectedContactSize(){
        return selectedContacts.size();
    }

    /**
     * Tries each start where the whole phrase still fits. A phrase longer than the text returns -1
     * without comparing, and an empty phrase returns 0.
     */
    private static int indexOfIgnoreCase(String text, String phrase) {
        for (int i = 0; i + phrase.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, phrase, 0, phrase.length())) {
                return i;
            }
        }
        return -1;
    }

    public IGenericList<Integer> getSelectedContactPositions(){
        // The values are the row positions last bound for the selected numbers.
        return selectedContacts.getValues();
    }

    /**
     * Caches the row's child views so bindView avoids findViewById.
     */
    public class ViewHolder {
        TextView title;
        TextView subtitle;
        QuickContactBadge photo;
        Button addButton;
        ImageView checkImage;
    }

    /**
     * Clears the cache shared by every instance, so other adapters rebuild their tiles too.
     */
    public void release() {
        if(bitmapCache != null) {
            bitmapCache.clear();
        }
    }
}
