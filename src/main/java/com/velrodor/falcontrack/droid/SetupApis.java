/*
 * Configures crash reporting, data access, file storage, location tracking and the messenger layer
 * at app start. setup needs only the platform factory, and when a stored user is found it calls
 * setupOnUserAvailable, which is public so it can also be called later with a user. That method
 * fills the MessengerFactory singleton with the tracking app's models, processors and IO classes
 * before anything reads from it. It then points the pub-sub transceiver and the message loader at
 * the factory's peer-to-peer IO, creates disk caches, registers chat views and finishes with
 * MessengerAccess setup.
 */
package com.velrodor.falcontrack.droid;

import android.os.Environment;

import com.amazonaws.regions.Regions;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaApplication;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.location.geofence.GeoDetectionManager;
import com.velrodor.falcontrack.domain.subscriptions.FTDomainMessageBroadcaster;
import com.velrodor.falcontrack.domain.subscriptions.FTMemberAddRemoveMessageProcessor;
import com.velrodor.falcontrack.domain.subscriptions.FTMemberModel;
import com.velrodor.falcontrack.domain.subscriptions.FTMemberStateChangeMessageProcessor;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.domain.subscriptions.FTPrivateTopicMessageProcessor;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserSubscriptionManager;
import com.velrodor.falcontrack.domain.subscriptions.FTUserSubscriptionsIO;
import com.velrodor.falcontrack.domain.track.TrackMemberModelFactory;
import com.velrodor.falcontrack.droid.services.LocationUpdateService;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.services.MessengerAccess;
import com.velrodor.falcontrack.services.UserAccess;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.messenger.domain.DomainMessageTypes;
import com.velrodor.messenger.domain.MessageBroadCaster;
import com.velrodor.messenger.domain.MessageCacheKey;
import com.velrodor.messenger.domain.MessageLoader;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.domain.UserMessageActionManager;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModelLoader;
import com.velrodor.messenger.domain.subscriptions.GroupTopicMessageProcessor;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.ui.chat.ChatActivity;
import com.velrodor.messenger.droid.ui.messagetypes.MessageTypeGalleryViewHolder;
import com.velrodor.messenger.droid.ui.messagetypes.MessageTypeViewFactory;
import com.velrodor.messenger.droid.util.ObjectCache;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;
import com.velrodor.messenger.sync.util.AmazonS3Gateway;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;

public class SetupApis {

    private VanilaApplication application;

    public SetupApis(IApplication vanilaApplication) {
        // The cast accepts only a VanilaApplication; any other IApplication throws
        // ClassCastException.
        this.application = (VanilaApplication) vanilaApplication;
    }

    final void setup(IMobilePlatformFactory mobilePlatformFactory) {
        // Fabric and Crashlytics start first, so setupCrashlyticsUserDetails can set user fields
        // later.
        Fabric.with(application, new Crashlytics());
        // The DAO factory is installed before the user lookup below reads through getDAOFactory.
        mobilePlatformFactory.setDAOFactory(new FalconTrackDAOFactory());
        setupAmazonS3Api();
        // The tracker gets its update service and is then stopped, so startup does not leave
        // tracking running.
        LocationTracker.getInstance().initWith(new LocationUpdateService(application));
        LocationTracker.getInstance().stop();
        // Reads the stored user; when there is none, messenger setup is skipped here.
        UserDTO userDTO = (UserDTO) mobilePlatformFactory.getDAOFactory().getLookUpDAO(UserDTO.CLASS_NAME, null).read(null);
        if (userDTO != null) {
            setupOnUserAvailable(userDTO);
        }
    }

    public void setupOnUserAvailable(UserDTO userDTO) {

        System.out.println("SetupApis - setupOnUserAvailable 0");
        setupCrashlyticsUserDetails(userDTO);
        System.out.println("SetupApis - setupOnUserAvailable 1");
        System.out.println("SetupApis - setupMessengerAccess 0");
        // Without messenger access, only the crash report details are set.
        if (!UserAccess.getInstance().isHavingMessengerAccess(userDTO)) {
            System.out.println("SetupApis - setupMessengerAccess 1");
            System.out.println("SetupApis - setupOnUserAvailable 2");
            return;
        }
        // The S3 gateway is created again with the same arguments as in setup.
        setupAmazonS3Api();
        System.out.println("SetupApis - setupMessengerAccess - setupAmazonS3Api - DONE");
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        FollowingMemberModelLoader followingMemberModelLoader = new FollowingMemberModelLoader();
        // Models for followed members are built by TrackMemberModelFactory.
        followingMemberModelLoader.setFollowingMemberModelFactory(new TrackMemberModelFactory());
        // One user model instance is shared by withUserModel and by the FTUserSubscriptionManager.
        FTUserModel userModel = new FTUserModel();
        IGenericList topicChangeMessageProcessorList = platformFactory.newList();
        topicChangeMessageProcessorList.add(new FTPrivateTopicMessageProcessor());
        topicChangeMessageProcessorList.add(new GroupTopicMessageProcessor());
        // Models that take part in new message processing: the following member loader, the
        // conversation list model and GeoDetectionManager.
        IGenericList newMessageProcessingModelList = platformFactory.newList();
        newMessageProcessingModelList.add(followingMemberModelLoader);
        newMessageProcessingModelList.add(ConversationListModel.getInstance());
        newMessageProcessingModelList.add(GeoDetectionManager.getInstance());
        MessengerFactory.getInstance()
                .withUserModel(userModel)
                .withChannelModel(new ChannelModel())
                .withMemberModel(new FTMemberModel())
                .withPeer2PeerIO(new FTPeer2PeerIO())
                .withTopicChangeMessageProcessorList(topicChangeMessageProcessorList)
                .withNewMessageProcessingModelList(newMessageProcessingModelList)
                .withMemberAddRemoveMessageProcessor(new FTMemberAddRemoveMessageProcessor())
                .withFollowingMemberModelLoader(followingMemberModelLoader)
                .withDomainMessageBroadCaster(new FTDomainMessageBroadcaster())
                .withMemberStateChangeMessageProcessor(new FTMemberStateChangeMessageProcessor())
                .withUserSubscriptionsIO(new FTUserSubscriptionsIO())
                .withUserSubscriptionManager(new FTUserSubscriptionManager(userModel));
        // getPeer2PeerIO reads what the builder chain just set, so this step must follow it. The
        // cast requires the application's transceiver to be a PubSubTransceiver.
        PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver();
        pubSubTransceiver.setMqttMessageIOListener(MessengerFactory.getInstance().getPeer2PeerIO());
        System.out.println("SetupApis - setupMessengerAccess - setupMessengerFactory - DONE");
        DomainMessageTypes.config();
        System.out.println("SetupApis - setupMessengerAccess - setupCustomMessageTypes - DONE");
        // The anonymous TypeToken subclasses keep the generic list types at runtime for Gson,
        // which a plain class literal would lose.
        Type type = new TypeToken<IGenericList<MessageDTO>>() {}.getType();
        Type key_list_type = new TypeToken<IGenericList<MessageCacheKey>>() {}.getType();
        // The numeric cache arguments evaluate to 16,777,216 and 167,772,160 for the message list
        // caches and to 1,048,576 and 2,097,152 for the key list caches. All four caches pass 14.
        ObjectCache<IGenericList<MessageDTO>, MessageDTO> messages_cache = new ObjectCache<>(application.getApplicationContext(), type, "messages", 16 * 1024 * 1024, 10 * 16 * 1024 * 1024, 14);
        ObjectCache<IGenericList<MessageCacheKey>, MessageCacheKey> messages_cache_keys = new ObjectCache<>(application.getApplicationContext(), key_list_type, "messages_cache_keys", 1024 * 1024, 2 * 1024 * 1024, 14);
        MessageLoader.getInstance().setupCache(messages_cache, messages_cache_keys);
        // History sync is switched off, and the loader gets the same peer-to-peer IO as the
        // transceiver.
        MessageLoader.getInstance().suppressHistorySync(true);
        MessageLoader.getInstance().setMqttMessageIOListener(MessengerFactory.getInstance().getPeer2PeerIO());
        ObjectCache<IGenericList<MessageCacheKey>, MessageCacheKey> future_ack_messages_cache_keys = new ObjectCache<>(application.getApplicationContext(), key_list_type, "future_ack_messages_cache_keys", 1024 * 1024, 2 * 1024 * 1024, 14);
        ObjectCache<IGenericList<MessageDTO>, MessageDTO> future_ack_messages_cache = new ObjectCache<>(application.getApplicationContext(), type, "future_ack_messages", 16 * 1024 * 1024, 10 * 16 * 1024 * 1024, 14);
        // Messages awaiting acknowledgement get a second, separate cache pair, with the message
        // cache passed before the key cache.
        UserMessageActionManager.getInstance().setupCache(future_ack_messages_cache, future_ack_messages_cache_keys);
        System.out.println("SetupApis - setupMessengerAccess - setupMessageLoader - DONE");
        // Type 0 message notifications and the chat view both name ChatActivity, while the domain
        // broadcaster's notifications name MemberListActivity.
        MessageBroadCaster.getInstance().registerMessageTypeNotificationViewName(0, ChatActivity.class.getName());
        MessageBroadCaster.getInstance().setChatViewName(ChatActivity.class.getName());
        MessengerFactory.getInstance().getDomainMessageBroadCaster().setNotificationViewName(MemberListActivity.class.getName());
        // Message type 101 is drawn with the gallery view holder.
        MessageTypeViewFactory.put(101, MessageTypeGalleryViewHolder.class);
        System.out.println("SetupApis - setupMessengerAccess - setupMessengerSpecificToDroid - DONE");
        // MessengerAccess is set up last, once the factory, caches and views are in place.
        MessengerAccess.getInstance().setup(userDTO);
        System.out.println("SetupApis - setupMessengerAccess - DONE");
        System.out.println("SetupApis - setupOnUserAvailable 2");
    }

    /**
     * Copies the user's email, uuid and first name into Crashlytics. Fabric must already be
     * started, which setup does first.
     */
    public void setupCrashlyticsUserDetails(UserDTO userDTO) {
        Crashlytics.setUserEmail(userDTO.email);
        Crashlytics.setUserIdentifier(userDTO.user_uuid);
        Crashlytics.setUserName(userDTO.first_name);
    }

    private void setupAmazonS3Api() {
        // Local files go in a falcontrack folder under the Pictures directory of external storage,
        // and the gateway uses the US_EAST_1 region.
        String file_path = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_PICTURES + "/falcontrack";
        Regions region = Regions.US_EAST_1;
        AmazonS3Gateway.createInstance(application.getApplicationContext(), file_path, "us-east-1:YOUR_IDENTITY_POOL_ID", "YOUR_S3_BUCKET", region, S3FileSyncGateway.CLASS_NAME);
    }
}
