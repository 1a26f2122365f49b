/*
 * Base for a per-member model that holds a list of messages for one member and topic, ordered
 * against other members by display name. Subclasses fill and extend the list in
 * loadDataModelInternal and updateDataModelInternal. The public load and update wrappers run these
 * while holding mLock and then call notifyAll on it, so threads waiting on that lock wake once the
 * data has changed. Equality and hash depend only on the member and the exact class.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IComparable;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public abstract class FollowingMemberModel extends ComparableObject implements IComparable<MemberDTO> {
    
    /**
     * Filled by subclasses; it stays null until then, and isEmpty and indexOfMessage treat null as
     * empty.
     */
    protected IGenericList<MessageDTO> mRawLocationMessageList;
    protected long mModelCreatedTime;
    /**
     * Guards load, update and clear; threads waiting on it are woken after each load and update.
     */
    protected final Object mLock = new Object();
    protected IMobilePlatformFactory mMobilePlatformFactory;
    protected IStringUtils mStringUtils;

    public MemberDTO member;
    public TopicDTO topic;
    
    public FollowingMemberModel(MemberDTO member, TopicDTO topic) {
        mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        mStringUtils = mMobilePlatformFactory.getStringUtils();
        this.member = member;
        this.topic = topic;
        this.mModelCreatedTime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
    }

    public void setMember(MemberDTO member) {
        this.member = member;
    }

    public void loadDataModel() {
        synchronized (mLock) {
            loadDataModelInternal();
            mLock.notifyAll();
        }
    }
    
    public void updateDataModel(MessageDTO aMessage) {
        synchronized (mLock) {
            updateDataModelInternal(aMessage);
            mLock.notifyAll();
        }
    }
    
    protected abstract void loadDataModelInternal();

    /**
     * Takes the last element as the newest, so an empty list gives -1.
     */
    protected int getIndexOfLatestMessage() {
        return mRawLocationMessageList.size()-1;
    }
    
    public boolean isEmpty() {
        return (mRawLocationMessageList == null) || mRawLocationMessageList.isEmpty();
    }
    
    public int indexOfMessage(MessageDTO element) {
        if(mRawLocationMessageList == null) {
            return -1;
        }
        return mRawLocationMessageList.indexOf(element);
    }
    
    public MessageDTO getMessage(int i) {
        return mRawLocationMessageList.get(i);
    }
    
    protected abstract void updateDataModelInternal(MessageDTO aMessage);
    
    @Override
    public int compareTo(MemberDTO comparable) {
        return mStringUtils.compareToIgnoreCaseOfYWithX(member.member_display_name, comparable.member_display_name);
    }
    
    @Override
    public String toString() {
        return member.member_display_name;
    }

    @Override
    public boolean isEqualsTo(IComparableObject obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        FollowingMemberModel other = (FollowingMemberModel)obj;
        if (member != null)
            return member.equals(other.member);
        else
            return (other.member == null);
    }
    
    @Override
    public int hashOfObject() {
        final int prime = 31;
        int result = 0;
        result = (member == null) ? 0 : member.hashCode();
        return prime + result;
    }

    /**
     * Empties the list in place under the lock, keeping the list object, and wakes no waiters.
     */
    public void clear() {
        synchronized (mLock) {
            if (mRawLocationMessageList != null) {
                mRawLocationMessageList.clear();
            }
        }
    }
}
