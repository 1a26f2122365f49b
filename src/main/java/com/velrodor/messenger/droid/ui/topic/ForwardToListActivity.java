/*
 * A screen for choosing where to forward messages. It shows a list of targets from the controller,
 * a toolbar search box whose text filters that list through the controller, and a bottom preview
 * label with a send button that the controller shows or hides. The messages to forward come from a
 * static field and the topic type from an intent extra, and both are handed to the controller in
 * onCreateController. The controller then drives the screen through the IForwardToListView
 * callbacks. Tapping the send button calls back into the controller, and when the controller calls
 * showCallerView the screen finishes with RESULT_OK.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.droid.widget.NpaLinearLayoutManager;
import com.velrodor.messenger.controllers.ForwardToListController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;
import com.velrodor.messenger.views.IForwardToListView;

public class ForwardToListActivity extends VanilaAppCompatActivity implements View.OnClickListener,IForwardToListView {

    public static final String                  ARG_TOPIC_TYPE                = "ARG_TOPIC_TYPE";
    /**
     * This is read, not copied, when the controller is created, so it has to be set before this
     * activity starts.
     */
    public static       IGenericList<MessageDTO> sStaticallyInjectedMessageList;
    private ForwardToListController controller;
    private ForwardToListAdapter adapter;
    private FloatingActionButton fab;
    private TextView             selectedListLabel;
    private HorizontalScrollView bottomLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup lives in onNewIntent, so the first launch and any later intent delivered
        // to a running instance build the same layout.
        onNewIntent(getIntent());
    }

    @Override
    protected void onCreateController(String ID, Bundle savedInstanceState) {
        super.onCreateController(ID, savedInstanceState);
        controller = (ForwardToListController) mController;
        // When the extra is missing, the topic type sent to the controller is 1.
        int topicType = getIntent().getIntExtra(ARG_TOPIC_TYPE,1);
        controller.loadWith(topicType,sStaticallyInjectedMessageList);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setContentView(R.layout.messenger_forward_to_list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.forward_to_toolbar_actionbar);
        // This is the custom title inside the toolbar, and setTitleWith writes to it. The search
        // callbacks hide it and show it again.
        titleView = (TextView) toolbar.findViewById(R.id.forward_to_toolbar_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow goes through the controller rather than finishing here, so the
                // controller decides what leaving means.
                mController.onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.messenger_forward_to_recycler_view);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getApplicationContext()));
        // This activity is passed as the row click listener, but onClick acts only on the send
        // button's id, so row taps do nothing here. The controller is also passed to every view
        // holder.
        adapter = new ForwardToListAdapter(getLayoutInflater(),this,controller);
        recyclerView.setAdapter(adapter);

        fab = (FloatingActionButton)findViewById(R.id.messenger_forward_to_fab);
        fab.setOnClickListener(this);

        bottomLayout = (HorizontalScrollView)findViewById(R.id.forward_to_bottom_layout);
        selectedListLabel = (TextView)findViewById(R.id.forward_to_list_selected_list);

    }

    TextView                        titleView;
    SearchView                      searchView;

    @Override
    public void setTitleWith(String title) {
        // Clearing the built-in action bar title keeps it from showing next to the custom title
        // view.
        setTitle("");
        titleView.setText(title);
    }

    @Override
    public void setDataModel(IGenericList<ForwardToListItemModel> items) {
        // The adapter swaps in the whole list and redraws every row, so the controller sends the
        // full, already filtered list each time.
        adapter.onDataSetChanged(items);
    }

    @Override
    public void showInfoMessage(String message) {
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showForwardToPreviewLabelAndSendButton() {
        bottomLayout.setVisibility(View.VISIBLE);
        fab.show();
    }

    @Override
    public void hideForwardToPreviewLabelAndSendButton() {
        bottomLayout.setVisibility(View.GONE);
        fab.hide();
    }

    @Override
    public void setForwardToPreviewLabel(String value) {
        selectedListLabel.setText(value);
    }

    @Override
    public void showCallerView() {
        // RESULT_OK tells the launching screen that forwarding went ahead before this one closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void showMessengerHomeView() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_forward_to_search, menu);

        MenuItem searchViewItem = menu.findItem(R.id.forward_to_search);
        searchView = (SearchView) searchViewItem.getActionView();
        SpannableStringBuilder stopHint = new SpannableStringBuilder("Search...");
        // The span covers all 9 characters of the hint, so the whole placeholder text is drawn in
        // white.
        stopHint.setSpan(new ForegroundColorSpan(Color.WHITE),0,"Search...".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        searchView.setQueryHint(stopHint);
        // Expanding search hides the title so the two do not overlap, and closing it shows the
        // title again. Returning false from onClose lets the SearchView carry out its own
        // collapse.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleView.setVisibility(View.INVISIBLE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                titleView.setVisibility(View.VISIBLE);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting does nothing extra, because filtering already happens on every text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every edit is sent, including the empty string when the field is cleared, so the
                // controller can restore the full list.
                controller.onFilterForwardListBySearchPhrase(newText);
                return true;
            }
        });
        // Tapping the title opens the search field directly. setIconified(false) expands it just
        // as tapping the search icon would.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchView != null) {
                    titleView.setVisibility(View.INVISIBLE);
                    searchView.setIconified(false);
                }

            }
        });
        // The title is made visible whenever the menu is built, so it starts out shown next to the
        // collapsed search icon.
        titleView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.messenger_forward_to_fab)
            controller.onForwardToButtonClick();
    }
}
