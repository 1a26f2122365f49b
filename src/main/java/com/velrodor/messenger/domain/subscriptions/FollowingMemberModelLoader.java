/*
 * Keeps one model per followed member, keyed by MemberDTO, plus a separate model for the signed-in
 * user, and routes incoming messages into them. addAllFollowingMembers fills the map from the
 * user's following topic and then builds the user's own model. process accepts messages typed as
 * MessageTypeImLocationDTO from a followed sender and either refreshes the state of a message a
 * model already holds or offers the new message to every member model. Listeners hear of changes
 * through foreground AsyncJob subclasses that walk the listener list when they execute.
 * setFollowingMemberModelFactory must be called before anything that creates models, because
 * modelFactory starts out null.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncJob;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

//==================================================================================================
public class FollowingMemberModelLoader <T extends FollowingMemberModel> extends NewMessageProcessingModel
{
private IMobilePlatformFactory platformFactory;
/**
 * Lookups depend on MemberDTO equality; updateKey and updateKeys also compare keys by reference,
 * so two distinct instances for one member must be equal for those methods to work.
 */
private IGenericMap<MemberDTO, T> memberModelMap;
/**
 * Held outside memberModelMap, so only getFollowingMemberModelsIncludingUser returns it, and
 * clear, loadDataModel and updateDataModel never touch it. It stays null until
 * loadUserAsFollowingMemberModel runs.
 */
private T userFollowingMemberModel;
/**
 * Used without a null check by addMember and loadUserAsFollowingMemberModel.
 */
private IFollowingMemberModelFactory<T> modelFactory;
/**
 * Most jobs read this list when they execute rather than when they are posted; LoaderRemovedAllJob
 * takes its own copy instead.
 */
private IGenericList<IFollowingMemberModelLoaderChangeListener> changeListeners;

public FollowingMemberModelLoader()
{
    super();
    platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    memberModelMap = platformFactory.newMap();
    changeListeners = platformFactory.newList();
}

public void addFollowingMemberModelLoaderChangeListener(IFollowingMemberModelLoaderChangeListener in_listener)
{
    // Duplicates are ignored, so each listener receives an event only once.
    if (changeListeners.contains(in_listener) == false)
    {
        changeListeners.add(in_listener);
    }
}

public void removeFollowingMemberModelLoaderChangeListener(IFollowingMemberModelLoaderChangeListener in_listener)
{
    changeListeners.remove(in_listener);
}

public void setFollowingMemberModelFactory(IFollowingMemberModelFactory<T> in_modelFactory)
{
    modelFactory = in_modelFactory;
}

public void addAllFollowingMembers()
{
    ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
    TopicDTO followTopic = channelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);

    // With no following topic, nothing is added and the user's own model is not built either.
    if (followTopic != null)
    {
        for (MemberDTO subscribedMember : followTopic.subscribed_member_list)
        {
            // Skips the topic owner, so the user never becomes one of their own followed members.
            if (platformFactory.getStringUtils().areXAndYEqual(
                    subscribedMember.member_uuid, followTopic.topic_owner_uuid) == false)
            {
                // Members listed as unsubscribed are left out. For example, with subscribed A, B
                // and owner and unsubscribed B, only A is added.
                if (followTopic.unsubscribed_member_uuid_list.contains(subscribedMember.member_uuid) == false)
                {
                    addMember(subscribedMember);
                }
            }
        }

        // Runs after the member loop, so the user's model is refreshed on every call.
        loadUserAsFollowingMemberModel();
    }
}

public void loadUserAsFollowingMemberModel()
{
    UserModel userModel = MessengerFactory.getInstance().getUserModel();
    MemberDTO userMember = userModel.toMemberDTO(userModel.getUser());
    ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
    TopicDTO chatTopic = channelModel.getMemberChatTopic(userMember);
    // The user's model is built from the chat topic, while member models use the followers topic.
    userFollowingMemberModel = modelFactory.createNewFollowingMemberModel(userMember, chatTopic);
}

public void addMember(MemberDTO in_member)
{
    // Adding a member that is already present does nothing, so the existing model is neither
    // replaced nor reloaded.
    if (memberModelMap.containsKey(in_member) == false)
    {
        ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
        TopicDTO postsTopic = channelModel.getMemberFollowersTopic(in_member);

        // A member without a followers topic is skipped silently and gets no map entry.
        if (postsTopic == null)
        {
            return;
        }

        T model = modelFactory.createNewFollowingMemberModel(in_member, postsTopic);
        memberModelMap.put(in_member, model);
        // Loading happens after put, so the model is already reachable through the map while it
        // loads.
        model.loadDataModel();
    }

}

public void removeMember(MemberDTO in_member)
{
    T model = memberModelMap.get(in_member);

    if (model != null)
    {
        // The model is cleared before it leaves the map.
        model.clear();
        memberModelMap.remove(in_member);
    }

    // The removal event is posted even when the member had no model.
    if (changeListeners.size() > 0)
    {
        new LoaderRemovedMemberJob(in_member).post();
    }
}

public IGenericList<T> getFollowingMemberModels(MemberDTO in_member)
{
    // A known member gives a one-element list. A null or unknown member gives every member model,
    // ordered by the natural order of its key.
    if (in_member != null && memberModelMap.containsKey(in_member) == true)
    {
        IGenericList<T> list = platformFactory.newList();
        list.add(memberModelMap.get(in_member));
        return list;
    }

    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    keySet.sortByNaturalOrder(true);

    IGenericList<T> list = platformFactory.newList();

    for (MemberDTO member : keySet)
    {
        list.add(memberModelMap.get(member));
    }

    return list;
}

public IGenericList<T> getFollowingMemberModelsIncludingUser()
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    keySet.sortByNaturalOrder(true);

    IGenericList<T> list = platformFactory.newList();

    // The user's model comes first and is null if loadUserAsFollowingMemberModel has not run.
    list.add(userFollowingMemberModel);

    for (MemberDTO member : keySet)
    {
        list.add(memberModelMap.get(member));
    }

    return list;
}

public boolean isEmpty()
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    // No members counts as empty.
    if (keySet == null || keySet.size() == 0)
    {
        return true;
    }

    boolean isEmpty = true;

    // Stops at the first model that is not empty. For example, models that are empty, non-empty
    // and empty give false after the second one.
    for (MemberDTO member : keySet)
    {
        FollowingMemberModel model = getFollowingMemberModel(member);
        isEmpty = model.isEmpty();
        if (isEmpty == false)
        {
            break;
        }
    }

    return isEmpty;
}

public boolean isLoaderEmpty()
{
    // Unlike isEmpty, this checks only whether any member is loaded and ignores what the models
    // contain.
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    if (keySet == null || keySet.size() == 0)
    {
        return true;
    }

    return false;
}

public boolean isContains(MemberDTO in_member)
{
    return memberModelMap.containsKey(in_member);
}

public void loadDataModel()
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    for (MemberDTO member : keySet)
    {
        getFollowingMemberModel(member).loadDataModel();
    }
}

public void updateDataModel(MessageDTO in_message)
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    for (MemberDTO member : keySet)
    {
        getFollowingMemberModel(member).updateDataModel(in_message);
    }
}

public boolean belongsToAnyMember(MessageDTO in_message)
{
    ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
    TopicDTO followTopic = channelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);

    boolean isValid = false;

    // Checks the following topic's subscribed uuids rather than memberModelMap, so a followed
    // sender who has no model yet still counts.
    if (followTopic != null && followTopic.subscribed_member_uuid_list.contains(in_message.from_uuid))
    {
        isValid = true;
    }

    return isValid;
}

public IGenericList<Object> isMessageExists(MessageDTO in_message)
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();

    // Empty when no model holds the message; otherwise it holds exactly the index and then the
    // stored message from the first model that has it, and process reads these by position.
    IGenericList<Object> messageQueryResult = platformFactory.newList();

    for (MemberDTO member : keySet)
    {
        FollowingMemberModel model = getFollowingMemberModel(member);
        int index = model.indexOfMessage(in_message);
        if (index >= 0)
        {
            MessageDTO existingMessage = model.getMessage(index);
            messageQueryResult.add(index);//result[0]
            messageQueryResult.add(existingMessage);//result[1]
            break;
        }
    }

    return messageQueryResult;
}

public void updateKeys()
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    for (MemberDTO existingMember : keySet)
    {
        // A reference comparison follows, so only a different instance returned for the member
        // swaps the key.
        MemberDTO updatedMember = MessengerFactory.getInstance().getFollowTypeModel().getExistingMember(existingMember);
        if (existingMember != updatedMember)
        {
            T model = getFollowingMemberModel(existingMember);
            model.setMember(updatedMember);
            memberModelMap.put(updatedMember, model);
        }
    }

    // Listeners are notified even when no key changed.
    if (changeListeners.size() > 0)
    {
        new LoaderUpdatedAllJob().post();
    }
}

public void updateKey(MemberDTO in_updatedMember)
{
    IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
    // indexOf matches by equality, finding the stored key that stands for the same member as the
    // update.
    int index = keySet.indexOf(in_updatedMember);

    if (index == -1)
    {
        return;
    }

    MemberDTO existingMember = keySet.get(index);
    // Same instance: nothing to replace and no event is posted.
    if (in_updatedMember == existingMember)
    {
        return;
    }

    T model = getFollowingMemberModel(existingMember);
    model.setMember(in_updatedMember);

    memberModelMap.put(in_updatedMember, model);

    if (changeListeners.size() > 0)
    {
        new LoaderUpdatedMemberJob(in_updatedMember).post();
    }
}

public T getFollowingMemberModel(MemberDTO in_member)
{
    return memberModelMap.get(in_member);
}

public void clear()
{
    // Clears each member model before emptying the map; the user's model is left as it is.
    System.out.println("DayModelDebug : loader : clear");
    if (memberModelMap != null)
    {
        IGenericList<MemberDTO> keySet = memberModelMap.getKeys();
        for (MemberDTO member : keySet)
        {
            getFollowingMemberModel(member).clear();
        }
        memberModelMap.clear();
    }

    if (changeListeners.size() > 0)
    {
        // The job copies the listeners in its constructor, so they still receive
        // onLoaderRemovedAll after the next line empties changeListeners.
        new LoaderRemovedAllJob().post();
    }

    changeListeners.clear();
}

@Override
public void process(MessageDTO messageDTO)
{
    if (messageDTO == null)
    {
        return;
    }

    //region is it FollowTopic Message..
    boolean isFollowTopicMessage = false;
    // Only messages typed as MessageTypeImLocationDTO can be follow messages; all others are
    // ignored.
    if (messageDTO.typedDTO.isInstanceOf(MessageTypeImLocationDTO.class) == true)
    {
        MessageTypeImLocationDTO typeDTO = (MessageTypeImLocationDTO) messageDTO.typedDTO;
        if (typeDTO.to_recipient_list != null)
        {
            UserModel userModel = MessengerFactory.getInstance().getUserModel();
            // With a recipient list, the message counts only when the user's uuid is on it;
            // without a list, it is accepted as is.
            isFollowTopicMessage = typeDTO.to_recipient_list.contains(userModel.getUser().user_uuid);
        }
        else
        {
            isFollowTopicMessage = true;//-passed the face value
        }
    }
    //endregion is it FollowTopic Message..

    if (isFollowTopicMessage == true)
    {// is it follow type message
        if (belongsToAnyMember(messageDTO) == true)//-followable member
        {// is the message already known

            IGenericList<Object> queryResult = isMessageExists(messageDTO);

            int messageIndex = -1; //default state..

            // A message that is already known only has its message_state overwritten by the
            // incoming copy; no update job is posted.
            if (queryResult.size() > 0)
            {
                messageIndex = (int) queryResult.get(0);
                MessageDTO existingMessage = (MessageDTO) queryResult.get(1);
                existingMessage.message_state = messageDTO.message_state;
            }

            if (messageIndex == -1)
            {
                // A new message is offered to every member model, and each model decides whether
                // it applies.
                updateDataModel(messageDTO);

                //-now participate
                final MemberDTO member = MessengerFactory.getInstance().getFollowTypeModel().getExistingMemberByUuid(messageDTO.from_uuid);
                if (member != null)
                {
                    T memberModel = getFollowingMemberModel(member);

                    // If the sender is followed but has no model yet, one is created on demand
                    // through addMember.
                    if (memberModel == null)
                    {
                        addMember(member);
                        memberModel = getFollowingMemberModel(member);
                    }

                    // Listeners receive the sender's model on a foreground job.
                    new FollowingMemberModelUpdateJob(memberModel).post();
                }// of member exists ?


            }// of message index
        }// of belongs to any member?
    }// of isFollowMessage ?

}

//=================================================================================================

private final class LoaderUpdatedMemberJob extends AsyncJob
{
private MemberDTO member;

LoaderUpdatedMemberJob(MemberDTO in_member)
    {
    member = in_member;
    // Runs as a foreground job, like every other job in this class.
    setIsForegroundJob(true);
    }

@Override
public final void execute()
    {
    // Reads changeListeners at execution time, so listeners added or removed after posting are
    // taken into account.
    if (changeListeners.size() > 0)
        {
        for (IFollowingMemberModelLoaderChangeListener listener : changeListeners)
            {
            listener.onLoaderUpdatedMember(member);
            }
        }
    }

@Override
public final void finish()
    {
    }
}

private final class LoaderRemovedMemberJob extends AsyncJob
{
private MemberDTO member;

LoaderRemovedMemberJob(MemberDTO in_member)
{
    member = in_member;
    setIsForegroundJob(true);
}

@Override
public final void execute()
{
    // Reads the live listener list when it runs, with no size check, so an empty list simply loops
    // zero times.
    for (IFollowingMemberModelLoaderChangeListener listener : changeListeners)
    {
        listener.onLoaderRemovedMember(member);
    }
}

@Override
public final void finish()
{
}
}

private final class LoaderUpdatedAllJob extends AsyncJob
{

LoaderUpdatedAllJob()
    {
    setIsForegroundJob(true);
    }

@Override
public final void execute()
    {
    if (changeListeners.size() > 0)
        {
        for (IFollowingMemberModelLoaderChangeListener listener : changeListeners)
            {
            listener.onLoaderUpdatedAll();
            }
        }
    }

@Override
public final void finish()
    {
    }
}

private final class LoaderRemovedAllJob extends AsyncJob
{
/**
 * A snapshot taken at construction, so the clear() that follows the post does not leave this job
 * with no one to notify.
 */
private IGenericList<IFollowingMemberModelLoaderChangeListener> listeners = platformFactory.newList();

LoaderRemovedAllJob()
{
    listeners.addAll(changeListeners);
    setIsForegroundJob(true);
}

@Override
public final void execute()
{
    if (listeners.size() > 0)
    {
        for (IFollowingMemberModelLoaderChangeListener listener : listeners)
        {
            listener.onLoaderRemovedAll();
        }
    }
}

@Override
public final void finish()
{
}
}

/**
 * Carries the model of the message's sender to onFollowingMemberModelUpdate on every current
 * listener.
 */
private final class FollowingMemberModelUpdateJob<M extends FollowingMemberModel> extends AsyncJob
{
private M model;

FollowingMemberModelUpdateJob(M in_model)
{
    model = in_model;
    setIsForegroundJob(true);
}

@Override
public final void execute()
{
    if (changeListeners.size() > 0)
    {
        for (IFollowingMemberModelLoaderChangeListener listener : changeListeners)
        {
            listener.onFollowingMemberModelUpdate(model);
        }
    }
}

@Override
public final void finish()
{
}
}

//=================================================================================================
}
//==================================================================================================
