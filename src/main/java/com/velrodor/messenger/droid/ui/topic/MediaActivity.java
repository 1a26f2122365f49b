/*
 * Shows a topic's attachments in three tabs, Photos, Videos and Documents, each one a
 * MediaListFragment. The attachments come from a static field and go to the controller in
 * onCreateController. The controller groups them into a map keyed by file extension and hands it
 * back through setMimeTypeMediaListModel, which feeds the lists for "jpg", "mp4" and "pdf" into
 * tabs 0, 1 and 2. The page-change listener pushes the same lists again while swiping.
 * showAttachmentView opens a single attachment in another app, and showCallerView or the home
 * arrow closes the screen.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.messenger.controllers.MediaController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.MimeUtils;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaModel;
import com.velrodor.messenger.views.IMediaView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaActivity extends VanilaAppCompatActivity implements IMediaView {

    public static final String                ARG_ATTACHMENT_LIST = "ARG_ATTACHMENT_LIST";
    /**
     * This is read, not copied, in onCreateController, so it has to be set before the activity
     * starts.
     */
    public static       IGenericList<AttachmentDTO> attachmentList;

    private Toolbar toolbar;
    private MediaController controller;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    MediaPagerAdapter pagerAdapter;
    /**
     * This is null until the controller calls setMimeTypeMediaListModel.
     */
    IGenericMap<String, IGenericList<MediaModel>> mimeTypeMediaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_media_view);
        toolbar = (Toolbar) findViewById(R.id.media_list_tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Media");
        }

        viewPager = (ViewPager)findViewById(R.id.messenger_media_viewpager);
        tabLayout = (TabLayout)findViewById(R.id.messenger_media_tab_view);
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        // The order of addFragment calls fixes the tab indices, and those indices are matched to
        // the keys "jpg", "mp4" and "pdf" in the listener and in setMimeTypeMediaListModel.
        MediaListFragment photosFragment = MediaListFragment.newInstance(false);
        pagerAdapter.addFragment(photosFragment, "Photos");
        MediaListFragment videosFragment = MediaListFragment.newInstance(false);
        pagerAdapter.addFragment(videosFragment, "Videos");

        MediaListFragment documentsFragment = MediaListFragment.newInstance(false);
        pagerAdapter.addFragment(documentsFragment, "Documents");
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // This must come after setupWithViewPager, which creates one tab per page. Each tab's
        // default label is then replaced by a custom view carrying the same title.
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            tabLayout.getTabAt(index).setCustomView(pagerAdapter.createTabView(index, getLayoutInflater()));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This fires many times during a swipe, with position set to the left-hand page.
                // Swiping from tab 0 to tab 1, for example, keeps re-sending the "jpg" list to
                // fragment 0 until position becomes 1.
                if(position == 0)
                    pagerAdapter.getFragment(0).setDataModel(mimeTypeMediaList.get("jpg"));
                else if(position == 1)
                    pagerAdapter.getFragment(1).setDataModel(mimeTypeMediaList.get("mp4"));
                else if(position == 2)
                    pagerAdapter.getFragment(2).setDataModel(mimeTypeMediaList.get("pdf"));
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0)
                    pagerAdapter.getFragment(0).setDataModel(mimeTypeMediaList.get("jpg"));
                else if(position == 1)
                    pagerAdapter.getFragment(1).setDataModel(mimeTypeMediaList.get("mp4"));
                else if(position == 2)
                    pagerAdapter.getFragment(2).setDataModel(mimeTypeMediaList.get("pdf"));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onCreateController(String ID, Bundle savedInstanceState) {
        super.onCreateController(ID, savedInstanceState);
        controller = (MediaController) mController;
        controller.loadWith(attachmentList);
    }

    @Override
    public void setMimeTypeMediaListModel(IGenericMap<String, IGenericList<MediaModel>> mediaList) {
        mimeTypeMediaList = mediaList;
        // Each tab gets only the list stored under its key. A key missing from the map passes
        // whatever the map returns for it, unchecked, to that fragment.
        pagerAdapter.getFragment(0).setDataModel(this.mimeTypeMediaList.get("jpg"));
        pagerAdapter.getFragment(1).setDataModel(this.mimeTypeMediaList.get("mp4"));
        pagerAdapter.getFragment(2).setDataModel(this.mimeTypeMediaList.get("pdf"));
    }

    @Override
    public void showAttachmentView(AttachmentDTO attachment) {
        // An attachment with no mime type is treated as "jpg". MimeUtils.getType then turns this
        // key into the MIME type set on the intent.
        if(attachment.mime_type == null)
            attachment.mime_type = "jpg";

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(attachment.attachment_path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = getApplicationContext().getPackageName();
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), packageName + ".provider", file);
            intent.setDataAndType(contentUri, MimeUtils.getType(attachment.mime_type));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), MimeUtils.getType(attachment.mime_type));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home arrow goes through the controller, which ends in showCallerView. Every item
        // returns true, which marks it as handled.
        if (i == android.R.id.home) {
            controller.onBackPressed();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Toolbar, tabs and pager have their references released before the base class finishes
        // destroying the activity.
        ViewUtils.unbindReferences(toolbar);
        ViewUtils.unbindReferences(tabLayout);
        ViewUtils.unbindReferences(viewPager);
        super.onDestroy();
    }

    /**
     * Fragments and titles are kept in two parallel lists whose index is the tab position.
     */
    private static final class MediaPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        final View createTabView(final int position, LayoutInflater inflater) {
            // Inflating with no parent means the root's layout params are not applied until the
            // tab attaches the view.
            View tabView = inflater.inflate(R.layout.messenger_topic_tab_view, null);
            ((TextView) tabView.findViewById(R.id.topic_tab_title)).setText(titles.get(position));
            // The notification badge in the shared tab layout is hidden on every media tab.
            tabView.findViewById(R.id.messenger_topic_tab_notification_view).setVisibility(View.GONE);
            return tabView;
        }
        final MediaListFragment getFragment(int pos){
            // The cast holds for every fragment added in onCreate, since all three are
            // MediaListFragment instances.
            return (MediaListFragment) fragments.get(pos);
        }
    }

}
