/*
 * Holds one shared registry of the messenger's models, processors and IO objects, reached through
 * getInstance. Each slot starts with a default, most of them private no-op subclasses, and each
 * with method swaps one in and returns the factory so calls can be chained. Getters cast to
 * whatever subtype the caller asks for. Consumers such as the member state processor fetch
 * collaborators from getInstance on every call, so a replacement made later is seen on their next
 * call.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MemberStateDAO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

public class MessengerFactory {
    
    /**
     * Created when the class is initialized. The public constructor can make further instances,
     * but code that goes through getInstance always gets this one.
     */
    private static MessengerFactory instance = new MessengerFactory();

    public static MessengerFactory getInstance() {
        return instance;
    }
    
    /**
     * Field initializers run before this body, so the listener registered here is the default
     * Peer2PeerIO declared below.
     */
    public MessengerFactory() {
        MessageTypeEnricher.setMqttMessageIOListener(peer2PeerIO);
    }

    /**
     * Also re-registers the new object with MessageTypeEnricher, so the enricher's listener and
     * getPeer2PeerIO keep pointing at the same object.
     */
    public MessengerFactory withPeer2PeerIO(Peer2PeerIO peer2PeerIO) {
        this.peer2PeerIO = peer2PeerIO;
        MessageTypeEnricher.setMqttMessageIOListener(this.peer2PeerIO);
        return this;
    }

    public MessengerFactory withMemberModel(MemberModel memberModel) {
        this.memberModel = memberModel;
        return this;
    }

    public MessengerFactory withMemberStateChangeMessageProcessor(MemberStateChangeMessageProcessor memberStateChangeMessageProcessor) {
        this.memberStateChangeMessageProcessor = memberStateChangeMessageProcessor;
        return this;
    }

    public MessengerFactory withTopicChangeMessageProcessorList(IGenericList<TopicChangeMessageProcessor> topicChangeMessageProcessorList) {
        this.topicChangeMessageProcessorList = topicChangeMessageProcessorList;
        return this;
    }

    public MessengerFactory withMemberAddRemoveMessageProcessor(MemberAddRemoveMessageProcessor memberAddRemoveMessageProcessor) {
        this.memberAddRemoveMessageProcessor = memberAddRemoveMessageProcessor;
        return this;
    }

    public MessengerFactory withNewMessageProcessingModelList(IGenericList<NewMessageProcessingModel> newMessageProcessingModelList) {
        this.newMessageProcessingModelList = newMessageProcessingModelList;
        return this;
    }

    public MessengerFactory withUserModel(UserModel userModel) {
        this.userModel = userModel;
        return this;
    }

    public MessengerFactory withUserSubscriptionManager(UserSubscriptionManager userSubscriptionManager) {
        this.userSubscriptionManager = userSubscriptionManager;
        return this;
    }

    public MessengerFactory withUserSubscriptionsIO(UserSubscriptionsIO userSubscriptionsIO) {
        this.userSubscriptionsIO = userSubscriptionsIO;
        return this;
    }

    public MessengerFactory withFollowTypeModel(FollowTypeModel followTypeModel) {
        this.followTypeModel = followTypeModel;
        return this;
    }
    
    public MessengerFactory withChannelModel(ChannelModel channelModel) {
        this.channelModel = channelModel;
        return this;
    }

    public MessengerFactory withDomainMessageBroadCaster(DomainMessageBroadCaster domainMessageBroadCaster) {
        this.domainMessageBroadCaster = domainMessageBroadCaster;
        return this;
    }

    /**
     * The type parameter only constrains the argument; it is stored under a wildcard type and
     * recast on the way out.
     */
    public <T extends FollowingMemberModel> MessengerFactory withFollowingMemberModelLoader(FollowingMemberModelLoader<T> followingMemberModelLoader) {
        this.followingMemberModelLoader = followingMemberModelLoader;
        return this;
    }
    

    
    
    
    
       

    private ChannelModel channelModel = new ChannelModel();
    
    /**
     * Default is the no-op subclass below until withMemberModel replaces it.
     */
    private MemberModel memberModel = new NoOpMemberModel();
    
    private UserModel userModel = new UserModel();
    private Peer2PeerIO peer2PeerIO = new Peer2PeerIO();
    private FollowTypeModel followTypeModel = new FollowTypeModel();
    
    
    private MemberStateChangeMessageProcessor memberStateChangeMessageProcessor = new NoOpMemberStateChangeMessageProcessor();
    /**
     * No default: this stays null until withTopicChangeMessageProcessorList is called, and
     * newMessageProcessingModelList likewise stays null until its setter runs, while
     * onClientDisconnected iterates that second list.
     */
    private IGenericList<TopicChangeMessageProcessor> topicChangeMessageProcessorList;
    private MemberAddRemoveMessageProcessor memberAddRemoveMessageProcessor = new NoOpMemberAddRemoveMessageProcessor();
    private IGenericList<NewMessageProcessingModel> newMessageProcessingModelList;


    private UserSubscriptionsIO userSubscriptionsIO = new NoOpUserSubscriptionsIO();

    
    /**
     * Declared after userModel, so the constructor receives an already initialized UserModel. A
     * later withUserModel only replaces the field and does not hand the new model to this default
     * manager.
     */
    private UserSubscriptionManager userSubscriptionManager = new NoOpUserSubscriptionManager(userModel);
    
    private DomainMessageBroadCaster domainMessageBroadCaster = new NoOpDomainMessageBroadCaster();
    private FollowingMemberModelLoader<? extends FollowingMemberModel> followingMemberModelLoader = new FollowingMemberModelLoader<>();

    
    /**
     * The cast is unchecked. A wrong T only fails with ClassCastException where the caller uses
     * the result.
     */
    public <T extends Peer2PeerIO> T getPeer2PeerIO() {
        return (T) peer2PeerIO;
    }

    
    /**
     * Unchecked like getPeer2PeerIO: asking for the wrong MemberModel subtype fails only where the
     * caller uses the result.
     */
    public <T extends MemberModel> T getMemberModel() {
        return (T) memberModel;
    }

    public <T extends MemberStateChangeMessageProcessor> T getMemberStateChangeMessageProcessor() {
        return (T)memberStateChangeMessageProcessor;
    }

    public IGenericList<TopicChangeMessageProcessor> getTopicChangeMessageProcessorList() {
        return topicChangeMessageProcessorList;
    }

    public IGenericList<NewMessageProcessingModel> getNewMessageProcessingModelList() {
        return newMessageProcessingModelList;
    }

    public <T extends MemberAddRemoveMessageProcessor> T getMemberAddRemoveMessageProcessor() {
        return (T)memberAddRemoveMessageProcessor;
    }    

    public <T extends UserModel> T getUserModel() {
        return (T)userModel;
    }

    public <T extends UserSubscriptionManager> T getUserSubscriptionManager() {
        return (T)userSubscriptionManager;
    }

    public <T extends UserSubscriptionsIO> T getUserSubscriptionsIO() {
        return (T)userSubscriptionsIO;
    }
    
    public ChannelModel getChannelModel() {
        return channelModel;
    }

    public <T extends DomainMessageBroadCaster> T getDomainMessageBroadCaster() {
        return (T)domainMessageBroadCaster;
    }

    public <T extends FollowTypeModel> T  getFollowTypeModel() {
        return (T)followTypeModel;
    }

    public <T extends FollowingMemberModel> FollowingMemberModelLoader<T> getFollowingMemberModelLoader() {
        // The cast through the raw type is unchecked, so any T is accepted here whatever loader
        // was actually stored.
        return (FollowingMemberModelLoader<T>) (FollowingMemberModelLoader) followingMemberModelLoader;
    }

    
    /**
     * Default MemberModel that leaves both domain-specific hooks empty; everything else is
     * MemberModel's own behavior.
     */
    private final class NoOpMemberModel extends MemberModel {

        @Override
        public final void onUnsubscribeDeleteDomainSpecificNoneTypeStates(int removeTypes, MessagingDAOFactory messagingDAOFactory, String memberUuid) {}
        
        @Override
        protected final void onAddStateToggleDomainSpecificStates(MemberStateDAO memberStateDAO, MemberStateDTO stateDTO) {}
    }
    
    private final class NoOpUserSubscriptionManager extends UserSubscriptionManager {
        public NoOpUserSubscriptionManager(UserModel userModel) {
            super(userModel);
        }
        
        @Override
        public final void sendUserDomainSpecificStates(MemberDTO memberDTO, int domainTopicType, MessagingDAOFactory messagingDAOFactory){}
    }

    private final class NoOpUserSubscriptionsIO extends UserSubscriptionsIO {
        @Override
        protected final void onAcceptedRequestHandleDomainSpecificStates() {}
    }
    
    private final class NoOpMemberStateChangeMessageProcessor extends MemberStateChangeMessageProcessor {
        @Override
        protected final MemberStateDTO handleDomainSpecificStateMessage(MemberStateDTO memberStateDTO, MemberDTO memberDTO, MessagingDAOFactory messagingDAOFactory) {
            // Null here means processStateChange returns null for a state above 10 that falls
            // through to its final branch, while this default processor is installed.
            return null;
        }
    }
    
    
    private final class NoOpMemberAddRemoveMessageProcessor extends MemberAddRemoveMessageProcessor {
        @Override
        protected final void onNewFollowerAddedHandleDomainSpecificStates() {}
    }
    
    private final class NoOpDomainMessageBroadCaster extends DomainMessageBroadCaster {
        
        @Override
        public final String getDomainSpecificStateMessage(int state, String nickName) {
            // Gives no text for any state or nickname.
            return null;
        }
    }
}
