package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Tells the user about a change in a member's state: an InAppNotification on the event bus for
 * the screens in front, and a system notification opening the notification view while the app is
 * in the background. States 2 to 10 have texts here; the app names its own states above 10.
 */
public abstract class DomainMessageBroadCaster {

    private String notificationViewName;

    public void setNotificationViewName(String viewName) {
        this.notificationViewName = viewName;
    }

    /**
     * The text for a state above 10, or null when that state is not announced.
     */
    public abstract String getDomainSpecificStateMessage(int state, String memberName);

    /**
     * States without a text are not announced. topic is the user's topic the change came through,
     * null when there is none.
     */
    public void showInAppNotification(MemberDTO member, TopicDTO topic, int state) {
        String memberName = member.toString();
        String message = getStateMessage(state, memberName);
        if (message == null) return;

        InAppNotification notification = new InAppNotification();
        notification.dataObject = member;
        notification.message = message;
        notification.notificationState = state;
        notification.topic = topic;

        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        platformFactory.getEventBus().publish(notification);

        IApplication application = platformFactory.getApplication();
        if (!application.isApplicationRunningInForeground()) {
            application.postNotification(message, notificationViewName, null);
        }
    }

    private String getStateMessage(int state, String memberName) {
        switch (state) {
            case 2:
                return memberName + " sent you a request";
            case 3:
                return memberName + " is now connected with you";
            case 4:
                return memberName + " accepted your request";
            case 5:
                return memberName + " stopped sharing with you";
            case 6:
                return memberName + " removed you";
            case 7:
                return memberName + " left";
            case 8:
                return memberName + " is no longer connected with you";
            case 9:
                return memberName + " joined";
            case 10:
                return memberName + " is online";
            default:
                return getDomainSpecificStateMessage(state, memberName);
        }
    }
}
