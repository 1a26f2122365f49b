package com.velrodor.falcontrack.droid.ui.contacts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.controllers.ContactListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.OtpApi;
import com.velrodor.falcontrack.droid.util.ContactCursorLoader;
import com.velrodor.falcontrack.droid.util.ContactUtil;
import com.velrodor.falcontrack.droid.util.ImageLoader;
import com.velrodor.falcontrack.views.IContactListView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lists phone-number rows from the contacts provider, lets the user pick several of them, and
 * hands the picks to the controller together with the share and request location flags.
 */
public class ContactsListActivity extends VanilaAppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, IContactListView {

    private ContactListController controller;
    private ContactsAdapter contactsAdapter;
    private ListView contactListView;
    private String searchQuery;
    private int selectedItem = 0;
    private CardView bottomLayoutCard;
    SearchView searchView;

    private ImageLoader imageLoader;

    private CheckedTextView requestLocCheckbox;
    private CheckedTextView shareLocCheckbox;
    private Button numberIconButton;
    private Button sendButton;

    private boolean queryChanged;
    private boolean searchActive = false;

    @Override
    protected void onCreateController(String name, Bundle extras) {
        super.onCreateController(name, extras);
        // The base class fills mController in super.onCreateController, so the cast must come
        // after that call.
        controller = (ContactListController) mController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list_view);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);


        final TextView  searchToolBarTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        //TODO Move to Resource File
        searchToolBarTextView.setText("Contact List");
        setSupportActionBar(toolbar);

        // Expands the search view when the toolbar title is clicked
        searchToolBarTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchView.onActionViewExpanded();
                    }
                }
        );

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setSubtitle(null);
        }

        if( getSupportActionBar() != null ) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (savedInstanceState != null) {
            // If we're being restored from a previous state, restore the loader state and list selection
            searchQuery = savedInstanceState.getString("query");
            // This key is written in onSaveInstanceState only when a search query was set, so a
            // selection comes back only together with a query.
            selectedItem = savedInstanceState.getInt("com.velrodor.falcontrack.droid.ui.SELECTED_ITEM", 0);
        }


        // Sets up a fragment to manage image loading and caching
        // Gets a standard list preferred item height value to use in the calculation of the height
        // for contact images
        final TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        // Converts a dip value to pixels using the current display density to determine height for
        // contact photo ImageView
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The theme's preferred list row height, converted to pixels, sets the thumbnail size. For
        // example, 64dp at a density of 2.0 gives 128 pixels.
        int height =  (int) typedValue.getDimension(metrics);

        imageLoader = new ImageLoader(this, height) {
            @Override
            protected final Bitmap processBitmap(Object data) {
                // This runs on the loader's worker thread. data is the photo column string stored
                // by the adapter: a thumbnail URI, or a contact ID on older platforms.
                return loadContactThumbnail((String) data, getImageSize());
            }
        };


        // Sets a default thumbnail image to display before contact thumbnail images are loaded
        imageLoader.setLoadingImage(R.drawable.ic_guardian_default);

        // Adds an image cache
        imageLoader.addImageCache(getSupportFragmentManager(), 0.1f);
        contactsAdapter = new ContactsAdapter(this, imageLoader, this);
        contactListView = (ListView) findViewById(R.id.contact_list);
        contactListView.setAdapter(contactsAdapter);
        contactListView.setOnItemClickListener(this);
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int previousFirstVisible = 0;
            private int previousTotal = 0;
            private boolean loading = true;
            private int visibleThreshold = 5;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                    System.out.println("scrollState - " + scrollState);
                }
                // Thumbnail decoding pauses while the list is dragged or flung and resumes once it
                // is idle, so decoding doesn't compete with scrolling.
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        imageLoader.setPauseWork(true);
                        break;
                    case SCROLL_STATE_FLING:
                        imageLoader.setPauseWork(true);
                        break;
                    case SCROLL_STATE_IDLE:
                        imageLoader.setPauseWork(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                    System.out.println("onScroll()");
                }

            }
        });

        // Initialize the loader with a special ID and the defined callbacks
        if(selectedItem==0){
            getSupportLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
        }

        this.bottomLayoutCard = (CardView)findViewById(R.id.contacts_bottom_layout_card_view);
        // Hidden until at least one contact is selected; updateSelection shows and hides it.
        this.bottomLayoutCard.setVisibility(View.GONE);

        this.requestLocCheckbox=(CheckedTextView)findViewById(R.id.request_loc_checkbox);
        this.requestLocCheckbox.setOnClickListener(ContactsListActivity.this);

        this.shareLocCheckbox = (CheckedTextView)findViewById(R.id.share_loc_checkbox);
        this.shareLocCheckbox .setOnClickListener(ContactsListActivity.this);

        this.numberIconButton=(Button)findViewById(R.id.contacts_number_icon);
        this.numberIconButton.setOnClickListener(ContactsListActivity.this);

        this.sendButton=(Button)findViewById(R.id.contacts_send_icon);
        ViewCompatUtil.setCompoundDrawablesWithIntrinsicBounds(this.getApplicationContext(),this.sendButton, -1, R.color.white, -1, -1);
        this.sendButton.setOnClickListener(ContactsListActivity.this);




    }

    @Override
    public void onPause() {
        super.onPause();
        // Resumes image work, so a pause set during a fling is not carried past this point.
        imageLoader.setPauseWork(false);
    }



    /**
     * This method, which is run in a background thread, extracts the thumbnail from the contact
     * photo based on the provided photo data.
     *
     * @param photoData The photo data ID or lookup URI
     * @param imageSize The desired target width and height of the output image in pixels
     * @return A bitmap containing the contact's thumbnail, or null if no thumbnail exists
     */
    private Bitmap loadContactThumbnail(String photoData, int imageSize) {
        // Declared outside the try so the finally block can close it on every path.
        AssetFileDescriptor afd = null;
        try {
            Uri original;
            Uri clone;

            // If Android 3.0 or later, converts the photo data into an image URI
            if (ContactUtil.hasHoneycomb()) {
                // On Honeycomb and later, the photo column holds the thumbnail URI itself (see
                // ContactsQuery.PROJECTION).
                original = Uri.parse(photoData);

            } else {
        /*
         * Retrieves a content provider URI using the Contacts.CONTENT_URI
         * with the ID of the contact data to build the image URI
         */
                original = Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData), "photo");
            }

            clone =Uri.parse(original.toString());
            if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                System.out.println("Fetching image for contact thumb uri " + original+" clone == original " + clone.equals(original));
            }


            // Retrieves an AssetFileDescriptor object for the thumbnail, using the URI
            afd = getContentResolver().openAssetFileDescriptor(original,"r");

            // Gets a FileDescriptor from the AssetFileDescriptor. A BitmapFactory object can
            // decode the contents of a file pointed to by a FileDescriptor into a Bitmap.
            FileDescriptor fd = afd.getFileDescriptor();

            // A null descriptor falls through to the final return null.
            if (fd != null) {
                // Decodes a Bitmap from the image pointed to by the FileDescriptor, and scales it
                // to the specified width and height
                return ImageLoader.decodeSampledBitmapFromDescriptor(fd, imageSize, imageSize);
            }
        } catch (FileNotFoundException e) {
            // If the file pointed to by the thumbnail URI doesn't exist, or the file can't be
            // opened in "read" mode, ContentResolver.openAssetFileDescriptor throws a
            // FileNotFoundException.

            new StringBuilder().append("Contact photo thumbnail not found for contact ").append(photoData).append(": ").append(e.toString());
        } finally {
            // If an AssetFileDescriptor was returned, try to close it
            if (afd != null) {
                try {
                    // Closing is attempted whether decoding returned a bitmap or an exception was
                    // thrown.
                    afd.close();
                } catch (IOException e) {
                    // Closing a file descriptor might cause an IOException if the file is
                    // already closed. Nothing extra is needed to handle this.
                }
            }
        }
        // If the decoding failed, returns null
        return null;
    }


    /**
     * Sets the query term to use to filter the Cursor data being displayed in the list.
     *
     * @param query A query term to supply to the data provider for use in sorting and filtering
     *              the data from the provider.
     */
    public void setSearchQuery(String query) {
        // Don't do anything if the filter is empty
        if (TextUtils.isEmpty(query)) {
            // An empty query only clears searchActive. searchQuery and the adapter's phrase keep
            // their previous values, and the loader is not restarted.
            searchActive = false;
            return;
        }

        // Updates current filter to new filter
        this.searchQuery = query;

        // Sets filter in the adapter
        contactsAdapter.setSearchPhrase(searchQuery);

        // searchActive is read only in onCreateOptionsMenu, so it affects the search icon only
        // when the menu is next built.
        searchActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current query to the bundle.
        if (!TextUtils.isEmpty(this.searchQuery)) {
            // Nothing is saved when the query is empty, so the checked position is lost on
            // recreation in that case.
            outState.putString("query", this.searchQuery);
            outState.putInt("com.velrodor.falcontrack.droid.ui.SELECTED_ITEM", this.contactListView.getCheckedItemPosition());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem searchItem;

        // Inflate the main menu
        getMenuInflater().inflate(R.menu.contact_list_menu, menu);



        searchItem = menu.findItem(R.id.menu_search);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Drawable.setTint exists only from Lollipop on. Earlier versions keep the icons' own
            // colours.
            searchItem.getIcon().setTint(Color.parseColor("#757575"));
            menu.findItem(R.id.menu_add_contact).getIcon().setTint(Color.parseColor("#757575"));
        }


        if(this.searchActive){
            // While a search set through setSearchQuery is active, the search icon is not offered.
            searchItem.setVisible(false);
        }

        if(ContactUtil.hasHoneycomb()){
            // Retrieves a system-level Search Manager instance
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // This is the Android framework's interface to the search widget.
            searchView = (SearchView)searchItem.getActionView();

            // Sets new color for "Search" label
            SpannableStringBuilder spannable = new SpannableStringBuilder();

            //TOD: Move String values to resource file
            spannable.append("Search...").setSpan(new ForegroundColorSpan(Color.parseColor("#757575")),
                    0, "Search...".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);


            // Sets the hint for the query field
            searchView.setQueryHint(spannable);

            // Assign searchable info to SearchView
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Set listeners for SearchView
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Called when the action bar search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.

                    final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                    // Don't do anything if the filter hasn't changed, and neither
                    // has the search query.
                    //
                    // Important: The initial query for any activity or loader.
                    // Always has to be done. This is because the callers
                    // initialize the loader in their onCreate() methods, which is
                    // guaranteed to run before any call to this method.
                    if ( null == searchQuery && null == newFilter) {
                        // Empty text has been turned into null above, so clearing an empty field
                        // reaches here and skips a needless loader restart.
                        return true;
                    }

                    // The same filter again, for example when the restored query is set back into
                    // the view below, does not restart the loader.
                    if( null != searchQuery && searchQuery.equals(newFilter)) {
                        return true;
                    }
                    // Updates current filter to new filter
                    searchQuery = newFilter;

                    // Update Adapter
                    contactsAdapter.setSearchPhrase(searchQuery);

                    queryChanged = true;

                    // Restarts the loader. This triggers onCreateLoader(), which builds the
                    // necessary content Uri from search term.
                    getSupportLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListActivity.this);

                    return true;
                }
            });

            if (ContactUtil.hasICS()) {
                MenuItemCompat.setOnActionExpandListener(searchItem, new  MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
            /*
             * When the action bar search UI is top-most ('expanded' in the UI), and the user clicks
             * the 'back' button, the UI will be 'collapsed'. If there was an active search filter in
             * place when that occurs, clear it.
             */
                        if (!TextUtils.isEmpty(searchQuery)) {
                            // Checked rows are cleared only when a filter was in place, because
                            // those positions refer to the filtered list.
                            contactListView.clearChoices();
                        }
                        // With a null query, onCreateLoader goes back to the unfiltered phone URI.
                        searchQuery = null;
                        contactsAdapter.setSearchPhrase(searchQuery);
                        // Restarts the loader. This triggers onCreateLoader(), which builds the
                        // necessary content Uri from the search term.
                        getSupportLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListActivity.this);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Do nothing
                        return true;
                    }
                });

            }


            if(this.searchQuery != null) {
                // Copied first because expanding the action view empties the text field. The
                // resulting onQueryTextChange sets searchQuery to null.
                final String originalText = this.searchQuery;

                if(ContactUtil.hasICS()) {
                    searchItem.expandActionView();

                }
                // Puts the saved text back without submitting. The text-change listener then
                // re-applies it as the filter and restarts the loader.
                this.searchView.setQuery(originalText, false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case R.id.menu_add_contact:
                // Opens the system screen for adding a new contact
                final Intent intent = new Intent(
                        ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);
                break;
            case R.id.menu_search:
                if (!ContactUtil.hasHoneycomb()) {
                    // Before Honeycomb there is no action-bar SearchView, so the framework's
                    // search dialog is used instead.
                    onSearchRequested();
                }
                break;

            case android.R.id.home:
                // The controller decides what Up does. The call still falls through to the super
                // implementation below.
                controller.onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Callback used when a new loader needs to be created
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        if (loaderID == ContactsQuery.QUERY_ID) {

            final Uri contentUri;

            // If there is no search string, use the regular data URI,
            // otherwise use the content filter URI.
            if (this.searchQuery == null) {
                contentUri = ContactsQuery.CONTENT_URI;
            } else {
                // The query is encoded as one path segment, so "a b" becomes "a%20b".
                contentUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI,
                        Uri.encode(this.searchQuery));
            }

            // Returns a new CursorLoader for querying the Phone table
            return new ContactCursorLoader(this, contentUri, ContactsQuery.PROJECTION, ContactsQuery.SELECTION,
                    null, ContactsQuery.SORT_ORDER,ContactsQuery.DISTINCT_COLUMNS,ContactsQuery.PHONE_NUMBER);
        }

        // Any other loader ID gets no loader.
        Log.e("ContactsListFragment", "onCreateLoader - incorrect ID provided (" + loaderID + ")");
        return null;
    }

    // Called when a previously created loader has finished loading, and provides access to data
    @Override
    public void onLoadFinished(Loader<Cursor> objectCursorLoader, Cursor cursor) {
        // Gets the ID of the loader that finished loading
        final int id = objectCursorLoader.getId();

        if (id == ContactsQuery.QUERY_ID) {
            // The cursor is used only for this activity's query ID.
            this.contactsAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectCursorLoader) {
        final int id = objectCursorLoader.getId();
        if(id == ContactsQuery.QUERY_ID) {
            // Drops the adapter's reference, because the loader's cursor is no longer valid after
            // a reset.
            this.contactsAdapter.swapCursor(null);
        }
    }

    @Override
    public void showCallerView() {
        this.finish();
    }

    /**
     * Supplies the OTP API
     */
    @Override
    public IOtpApi getOtpApi() {
        return new OtpApi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.contact_add_button:
                // The add button's tag must hold the row position as an Integer. A missing tag
                // fails on unboxing.
                updateSelection((int) v.getTag());
                break;

            case R.id.request_loc_checkbox:
                // A CheckedTextView does not change its own state on click, so the toggle is done
                // here.
                if (requestLocCheckbox.isChecked()) {
                    requestLocCheckbox.setChecked(false);
                } else {
                    requestLocCheckbox.setChecked(true);
                }
                break;

            case R.id.share_loc_checkbox:
                if (shareLocCheckbox.isChecked()) {
                    shareLocCheckbox.setChecked(false);
                } else {
                    shareLocCheckbox.setChecked(true);
                }
                break;

            case R.id.contacts_send_icon:
                // Each stored position is resolved against the adapter's current cursor, so it
                // must be a valid row index there.
                IGenericList<Integer> selectedContacts =  this.contactsAdapter.getSelectedContactPositions();
                IGenericList list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
                for(Integer obj:selectedContacts){
                    Cursor contacts = this.contactsAdapter.getCursor();
                    contacts.moveToPosition(obj);
                    MemberDTO m=new MemberDTO();
                    m.native_id=contacts.getString(ContactsQuery.ID);
                    m.native_lookup_key=contacts.getString(ContactsQuery.LOOKUP_KEY);
                    m.member_display_name=contacts.getString(ContactsQuery.DISPLAY_NAME);
                    m.member_mobile=contacts.getString(ContactsQuery.PHONE_NUMBER);
                    m.CRUDOperation="R";
                    list.add(m);
                }
                // The location flags are read at send time, not when the contacts were picked.
                controller.onContactSelected(list, shareLocCheckbox.isChecked(), requestLocCheckbox.isChecked());
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Toggles the selection of the clicked contact
        updateSelection(position);

    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The card shows the number of selected contacts. For example, 3 selected shows "3". At 0 the
     * card is hidden and the button keeps its last text.
     */
    private void updateSelection(int pos) {
        contactsAdapter.setSelectedPosition(pos);
        int selectedCount = contactsAdapter.getSelectedContactSize();

        if (selectedCount > 0) {
            this.bottomLayoutCard.setVisibility(View.VISIBLE);
            this.numberIconButton.setText(Integer.toString(selectedCount));
        } else {
            this.bottomLayoutCard.setVisibility(View.GONE);
        }
    }


}
