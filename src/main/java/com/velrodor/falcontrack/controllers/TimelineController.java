/*
 * Drives the timeline screen: it builds one GeoTimelineLoader per followed member plus a synthetic
 * "All" loader, picks one to display, and pushes its activities to the view. Loads start in
 * onDependenciesResolved, and loaders report back through onLoadingComplete, which hands a result
 * to postLoadingResult and then to a foreground ResultDisplayJob. Load-more requests and
 * group-model updates run as background jobs that exclude each other through paired flags and
 * tokens. A request arriving while the other kind of job runs is queued and replayed when that job
 * finishes. Subscriptions must be in place before the base class resolves dependencies.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.AbstractComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.job.FgAsyncJob;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModel;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModelLoadingEvent;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.viewmodel.GeoTimelineLoader;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;
import com.velrodor.falcontrack.views.ITimelineView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModelLoader;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

//_______________________________________________________________
public class TimelineController extends Presenter<ITimelineView> implements GeoTimelineLoader.IGeoTimelineLoaderCallback
{
    public TimelineController(
                ITimelineView view
    )
    {
        super( view );
    }

    //___________________________________________________
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Set only by loadWith; when non-null, onDependenciesResolved hides the spinner and skips
     * building the following list, so only the loader chosen in loadWith is shown.
     */
    private MemberDTO member;
    /**
     * Requires the following-member list for member to have at least one entry, because it
     * displays the loader of entry 0. A null member is ignored and leaves earlier state untouched.
     */
    public void loadWith( MemberDTO member )
    {
        if( member != null )
        {
            this.member = member;
            FollowingMemberModelLoader followingMemberModelLoader = MessengerFactory.getInstance().getFollowingMemberModelLoader();
            IGenericList<TrackMemberModel> followingMembers = followingMemberModelLoader.getFollowingMemberModels( member );
            showingAll = false;
            selectedLoader = new GeoTimelineLoader( followingMembers.get( 0 ), this );
        }
    }

    /**
     * True while the synthetic "All" loader is selected; load-more and group updates then act on
     * every loader, and results are merged into the "All" loader.
     */
    private boolean showingAll;

    //___________________________________________________
    @Override
    protected void onStartSubscribe()
    {
        // Subscribed first: the base class may resolve the dependencies at once, and the load that
        // onDependenciesResolved starts can publish its result before this returns.
        subscribeToEvents();

        super.onStartSubscribe();
    }

    //___________________________________________________
    public void     subscribeToEvents( )
    {
        mEventBus.subscribe( NetResponseProcessingCompletedEvent.CLASS_NAME, this );
        mEventBus.subscribe( FailureResponseDTO.CLASS_NAME, this );

        mEventBus.subscribe( FollowingGeoGroupModelLoadingEvent.CLASS_NAME, this );
    }

    //___________________________________________________
    public void     unsubscribeToEvents( )
    {
        mEventBus.unsubscribe( NetResponseProcessingCompletedEvent.CLASS_NAME, this );
        mEventBus.unsubscribe( FailureResponseDTO.CLASS_NAME, this );

        mEventBus.unsubscribe( FollowingGeoGroupModelLoadingEvent.CLASS_NAME, this );
    }

    /**
     * The loader whose results reach the view; null until loadWith or onDependenciesResolved picks
     * one, and onDependenciesResolved stops early while it is null.
     */
    private GeoTimelineLoader   selectedLoader;
    /**
     * Built once and reused on later dependency resolutions, so loaders keep the data they already
     * hold; index 0 is always the "All" loader.
     */
    private IGenericList<GeoTimelineLoader> followingLoaders;

    //___________________________________________________
    @Override
    public void onDependenciesResolved()
    {
        super.onDependenciesResolved();

        getView().setTitleWith( "TimeLine" );

        if( member != null )
        {
            getView().hideSpinnerView();
        }
        else
        {
            getView().showSpinnerView();
            IGenericList<GeoTimelineLoader> followingList = null;
            if( followingLoaders != null )
            {
                followingList = followingLoaders;
            }
            else
            {
                TopicDTO geoTopic = MessengerFactory.getInstance().getChannelModel().getUserTopic( ChannelModel.TOPIC_TYPE_FOLLOWING );
                MemberDTO allMember = new MemberDTO();
                // The "All" entry is shown under this display name; onFollowingMemberSelected
                // recognises it as the first loader in the list.
                allMember.member_display_name = "All";
                TrackMemberModel all = new TrackMemberModel( allMember, geoTopic );
                FollowingMemberModelLoader followingMemberModelLoader = MessengerFactory.getInstance().getFollowingMemberModelLoader();
                if( followingMemberModelLoader.isEmpty() )
                {
                    followingMemberModelLoader.addAllFollowingMembers();
                }
                followingList = this.mMobilePlatformFactory.newList();
                GeoTimelineLoader allLoader = new GeoTimelineLoader( all, this );
                followingList.add( allLoader );
                IGenericList<TrackMemberModel> members = followingMemberModelLoader.getFollowingMemberModelsIncludingUser();
                for( TrackMemberModel model : members )
                {
                    GeoTimelineLoader loader = new GeoTimelineLoader( model, this );
                    followingList.add( loader );
                }
                followingLoaders = followingList;

                // A loader chosen earlier by loadWith or by a selection is kept; only when none
                // exists does the view default to "All".
                if( selectedLoader == null )
                {
                    selectedLoader = allLoader;
                    showingAll = true;
                }
            }

            getView().setFollowingList( followingList );
        }

        if( selectedLoader == null ) return;

        // An empty day list means nothing is loaded yet, so progress is shown and progressShown
        // recorded, letting ResultDisplayJob hide it once loading completes. The loads that
        // loadAllForToday starts are expected back through onLoadingComplete, the callback given
        // to each loader.
        if( selectedLoader.dayTxnList.size() == 0 )
        {
            getView().showProgress( true );
            progressShown = true;
            GeoTimelineLoader.loadAllForToday();
        }
        else
        {
            // the data has already been pulled
            if( this.getView() != null )
            {
                onLoadingComplete( selectedLoader );
            }
        }
    }

    //___________________________________________________
    public void onFollowingMemberSelected( GeoTimelineLoader loader )
    {
        this.selectedLoader = loader;
        // Whether to merge all loaders depends on the loader being the synthetic "All" loader,
        // which is always first in the list.
        this.showingAll = ( followingLoaders != null ) && ( loader == followingLoaders.get( 0 ) );
        // Passes the loader as both source and display loader, so when "All" is picked it is
        // refilled from every other loader at once.
        postLoadingResult( loader, loader );
    }

    //___________________________________________________
    private void onGroupModelLoaded( FollowingGeoGroupModelLoadingEvent event )
    {
        FollowingGeoGroupModel followingGeoGroupModel = event.followingGeoGroupModel;
        if( ( followingGeoGroupModel == null ) || followingGeoGroupModel.isEmpty() )
        {
            return;
        }

        if( selectedLoader == null )
        {
            return;
        }

        // a load-more round is in progress; handle this event once it finishes
        if( loadMoreRunning || ( loadMoreToken != null ) )
        {
            // Only one event is held; a later event arriving during the same round overwrites this
            // one.
            queuedGroupEvent = event;
            return;
        }

        queuedGroupEvent = null;
        // Set before posting so a load-more request arriving meanwhile is queued;
        // GroupUpdateJob.finish clears it and the token.
        geoGroupRunning = true;

        geoGroupToken = new GroupUpdateJob( event ).post();
    }

    private boolean loadMoreRunning;
    private AsyncToken    loadMoreToken;
    private boolean loadMoreQueued;
    private FollowingGeoGroupModelLoadingEvent queuedGroupEvent;

    /** Ends a load-more round and replays a group event that arrived while it was running. */
    private void endLoadMoreRound()
    {
        loadMoreRunning = false;
        loadMoreToken = null;

        // Replaying goes back through onGroupModelLoaded, which clears queuedGroupEvent before it
        // posts the group job.
        if( queuedGroupEvent != null )
        {
            onGroupModelLoaded( queuedGroupEvent );
        }
    }

    //___________________________________________________
    public void onLoadMoreEvent()
    {
        // a group update is in progress; load more once it finishes
        if( geoGroupRunning || ( geoGroupToken != null ) )
        {
            loadMoreQueued = true;
            return;
        }

        loadMoreQueued = false;
        // These flags are cleared when this job ends, and in ResultDisplayJob.finish.
        loadMoreRunning = true;

        loadMoreToken = new LoadMoreJob().post();
    }

    /**
     * Runs on a background job that may not run in parallel with others; compareTo returns 0, so
     * no job ranks ahead of another.
     */
    private final class LoadMoreJob extends BgAsyncJob
    {
        LoadMoreJob()
        {
            setCanExecuteInParallel( false );
        }

        @Override
        public final void execute()
        {
            if( ( getView() == null ) || mIsDestroying ) return;

            // In "All" mode each loader in the list, the synthetic first one included, fetches its
            // next set.
            if( showingAll )
            {
                for( GeoTimelineLoader followingLoader : followingLoaders )
                {
                    followingLoader.loadNextSetOfTimeLineActivities();
                }
            }
            else
            {
                selectedLoader.loadNextSetOfTimeLineActivities();
            }
        }

        @Override
        public final void finish()
        {
            super.finish();

            // A load-more that went to the network posts no result, so its round ends here.
            endLoadMoreRound();
        }

        @Override
        public final int compareTo( Object o )
        {
            return 0;
        }
    }

    /**
     * Orders activities by descending sortKey, so newer entries come first: keys 5 and 3 give
     * compare -1, placing 5 ahead; equal keys return 0.
     */
    private final class ActivityComparator extends AbstractComparator
    {
        private ActivityComparator()
        {
            // x-hide default constructor..
        }


        @Override
        public final int compare( Object o, Object o1 )
        {
            TimelineActivityModel first = ((TimelineActivityModel) o);
            TimelineActivityModel second = ((TimelineActivityModel) o1);

            if( first.sortKey < second.sortKey )
            {
                return 1;
            }
            else if( first.sortKey > second.sortKey )
            {
                return -1;
            }

            return 0;
        }
    }

    //___________________________________________________
    @Override
    public void onLoadingComplete( GeoTimelineLoader loader)
    {
        // Each loader's own list is sorted before it is shown or merged.
        if( !loader.isEmpty() )
        {
            loader.dayTimelineActivityList.sortBy(new ActivityComparator( ));
        }

        // A result from an unselected loader is dropped unless "All" is shown, where any member's
        // result refreshes the merged view.
        if( !showingAll && ( loader != selectedLoader ) ) return;

        // In "All" mode selectedLoader is the "All" loader, so it becomes the merge target.
        postLoadingResult( loader, selectedLoader );

    }

    //___________________________________________________
    private void postLoadingResult( GeoTimelineLoader loader, GeoTimelineLoader displayLoader )
    {
        // Merged flags: progress is true if any loader still shows progress, while
        // loadingCompleted and reachedEnd hold only if every loader has them. With two members
        // where one has completed and one has not, "All" reports loadingCompleted false and
        // progress stays visible.
        if( showingAll )
        {
            displayLoader.dayTimelineActivityList.clear();
            displayLoader.reachedEnd = true;
            displayLoader.loadingCompleted = true;
            displayLoader.progress = false;
            for( GeoTimelineLoader followingLoader : this.followingLoaders )
            {
                // Skipped so the just-cleared target list is not merged into itself and its reset
                // flags do not feed the result.
                if( followingLoader == displayLoader ) continue;

                displayLoader.progress = displayLoader.progress | followingLoader.progress;
                displayLoader.loadingCompleted = displayLoader.loadingCompleted & followingLoader.loadingCompleted;
                displayLoader.reachedEnd = displayLoader.reachedEnd & followingLoader.reachedEnd;
                if( ( followingLoader.dayTimelineActivityList != null ) && !followingLoader.dayTimelineActivityList.isEmpty() )
                {
                    displayLoader.dayTimelineActivityList.addAll( followingLoader.dayTimelineActivityList );
                }
            }

            // Each source list is sorted alone, so the concatenation is sorted again; a single
            // entry needs no sort.
            if( displayLoader.dayTimelineActivityList.size( ) > 1 )
            {
                displayLoader.dayTimelineActivityList.sortBy(new ActivityComparator( ));
            }
            loader = displayLoader;
        }

        new ResultDisplayJob( loader ).post();
    }

    private final class GroupUpdateJob extends BgAsyncJob
    {
        private FollowingGeoGroupModelLoadingEvent event;

        GroupUpdateJob( FollowingGeoGroupModelLoadingEvent event )
        {
            this.event = event;
            setCanExecuteInParallel( false );
        }

        @Override
        public final void execute()
        {
            if( ( getView() == null ) || mIsDestroying ) return;

            // The updated model is applied to every loader in "All" mode, otherwise only to the
            // selected one.
            if( showingAll )
            {
                for( GeoTimelineLoader followingLoader : followingLoaders )
                {
                    followingLoader.onModelUpdate( this.event.updatedModel );
                }
            }
            else
            {
                selectedLoader.onModelUpdate( this.event.updatedModel );
            }
        }

        @Override
        public final void finish()
        {
            super.finish();

            // Clearing both markers first lets the replayed onLoadMoreEvent pass its guard instead
            // of queueing again.
            geoGroupRunning = false;
            geoGroupToken = null;

            if( loadMoreQueued )
            {
                onLoadMoreEvent( );
            }
        }

        @Override
        public final int compareTo( Object o )
        {
            return 0;
        }
    }

    private boolean geoGroupRunning;
    private AsyncToken    geoGroupToken;
    private boolean progressShown;


    /**
     * Runs on the foreground job and applies one loader's state to the view.
     */
    private final class ResultDisplayJob extends FgAsyncJob
    {
        private GeoTimelineLoader loader;

        ResultDisplayJob( GeoTimelineLoader loader )
        {
            this.loader = loader;
            setCanExecuteInParallel( false );
        }

        @Override
        public final void execute()
        {
            if( ( getView() == null ) || mIsDestroying ) return;

            boolean newProgress = !loader.loadingCompleted;
            // progressShown holds the last state sent, so the view is called only when the state
            // changes.
            if( progressShown != newProgress )
            {
                ITimelineView view = getView();
                progressShown = newProgress;
                view.showProgress( newProgress );
            }

            getView().setLoadingComplete(loader.loadingCompleted);

            IGenericList<TimelineActivityModel> dayTimelineActivityList = loader.dayTimelineActivityList;
            // A null or empty list shows the no-data label instead of the list.
            if( dayTimelineActivityList == null || dayTimelineActivityList.size() == 0 )
            {
                getView().showNoDataLabelAndHideList( );
                getView().setNoDataLabel(
                        "No timeline events available."
                );
            }
            else
            {
                getView().hideNoDataLabelAndShowList( );
                getView().setDataModel( dayTimelineActivityList, loader.reachedEnd );
            }
        }

        @Override
        public final void finish()
        {
            super.finish();

            // Every display ends the load-more round, even when none was running, so a queued
            // group event can still be replayed.
            endLoadMoreRound();
        }

        @Override
        public final int compareTo( Object o )
        {
            return 0;
        }
    }

    //___________________________________________________
    public void onGeoHistoryFabIconClick()
    {
        getView().showCheckInView();
    }

    //___________________________________________________
    @Override
    public void onEvent( IEvent iEvent )
    {
        if( mIsDestroying || getView() == null ) return;

        super.onEvent( iEvent );

        // Only completed responses whose contained id includes the GeoEventDTO class name trigger
        // a load-more.
        if( iEvent.isInstanceOf( NetResponseProcessingCompletedEvent.class ) )
        {
            NetResponseProcessingCompletedEvent event = ( NetResponseProcessingCompletedEvent ) iEvent;
            String caller = event.mContainedObjectUniqueId;
            if( mStringUtils.isXContainsY( caller, GeoEventDTO.CLASS_NAME ) )
            {
                onLoadMoreEvent();
            }
        }
        else if( iEvent.isInstanceOf( FollowingGeoGroupModelLoadingEvent.class ) )
        {
            onGroupModelLoaded( ( FollowingGeoGroupModelLoadingEvent ) iEvent );
        }
    }

    //___________________________________________________
    @Override
    public void onDestroy()
    {
        // Events are dropped before the base teardown; onEvent also ignores events while
        // destroying or without a view.
        unsubscribeToEvents();
        super.onDestroy();
    }

    //___________________________________________________
    @Override
    public void onBackPressed()
    {
        if( getView() == null ) return;

        super.onBackPressed();
        getView().showCallerView();

        // Unsubscribes on leaving so no events reach this controller afterwards; onDestroy
        // unsubscribes again.
        unsubscribeToEvents();
    }
}
