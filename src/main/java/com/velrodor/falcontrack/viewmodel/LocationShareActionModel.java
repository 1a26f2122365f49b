/*
 * Defines the choices offered for a location-sharing relation. Each instance pairs a display label
 * with a numeric action id, and package-level static factories return a ready-made list for one
 * relation state each. Ids 1 to 8 act on the user's own location, 9 to 16 on another member's
 * location, and 17 and 18 combine an accept with a request or a share. Several lists begin with an
 * entry that pairs a state word such as INVITED, PAUSED or SHARING with ACTION_NONE. Binders in
 * the same package pick a list by state and hand it to a view.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class LocationShareActionModel extends DataObject{

    /**
     * Id for an entry that carries no action; the factories use it for the leading state label of
     * a list.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_MY_LOCATION_SEND = 1;
    public static final int ACTION_MY_LOCATION_RESEND = 2;
    public static final int ACTION_MY_LOCATION_CANCEL = 3;
    public static final int ACTION_MY_LOCATION_ACCEPT = 4;
    public static final int ACTION_MY_LOCATION_REJECT = 5;
    public static final int ACTION_MY_LOCATION_REMOVE = 6;
    /**
     * The sharing lists pair this id with the label PAUSE, and the paused lists pair SUBSCRIBE
     * with SHARE or RESUME, so the id names the subscription change rather than the button text.
     */
    public static final int ACTION_MY_LOCATION_UNSUBSCRIBE = 7;
    public static final int ACTION_MY_LOCATION_SUBSCRIBE = 8;
    public static final int ACTION_MEMBER_LOCATION_REQUEST = 9;
    public static final int ACTION_MEMBER_LOCATION_RESEND = 10;
    public static final int ACTION_MEMBER_LOCATION_CANCEL = 11;
    public static final int ACTION_MEMBER_LOCATION_ACCEPT = 12;
    public static final int ACTION_MEMBER_LOCATION_REJECT = 13;
    public static final int ACTION_MEMBER_LOCATION_REMOVE = 14;
    public static final int ACTION_MEMBER_LOCATION_UNSUBSCRIBE = 15;
    public static final int ACTION_MEMBER_LOCATION_SUBSCRIBE = 16;
    /**
     * Offered only in the three-option accept list for the user's own location, ahead of plain
     * ACCEPT and REJECT.
     */
    public static final int ACTION_MY_LOCATION_SHARE_ACCEPT_AND_REQUEST = 17;
    public static final int ACTION_MEMBER_LOCATION_ACCEPT_AND_SHARE = 18;

    /**
     * Text shown for the entry; several lists reuse the same label, such as REMOVE or ACCEPT, with
     * different ids depending on whose location is concerned.
     */
    public String label;
    /**
     * One of the ACTION_ constants above; the label alone cannot tell the own-location REMOVE from
     * the member-location REMOVE, so callers must dispatch on this id.
     */
    public int actionId;

    /**
     * Private, so instances come only from the static factories below.
     */
    private LocationShareActionModel(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    /**
     * Each factory asks the platform factory for a list, appends newly constructed entries in the
     * order written, and returns it, so changing a label or id on one result does not affect
     * entries from later calls.
     */
    static IGenericList<LocationShareActionModel> getMyLocationRemoveActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("REMOVE", ACTION_MY_LOCATION_REMOVE));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMemberLocationRemoveActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("REMOVE", ACTION_MEMBER_LOCATION_REMOVE));

        return list;
    }

    /**
     * Three entries for an invitation still awaiting an answer: the INVITED label with
     * ACTION_NONE, then resend and cancel.
     */
    static IGenericList<LocationShareActionModel> getMyLocationResendCancelActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("INVITED", ACTION_NONE));
        list.add(new LocationShareActionModel("RESEND INVITATION", ACTION_MY_LOCATION_RESEND));
        list.add(new LocationShareActionModel("CANCEL", ACTION_MY_LOCATION_CANCEL));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMyLocationAcceptRejectActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("ACCEPT", ACTION_MY_LOCATION_ACCEPT));
        list.add(new LocationShareActionModel("REJECT", ACTION_MY_LOCATION_REJECT));

        return list;
    }

    /**
     * Same as the two-option accept list, but with ACCEPT & REQUEST LOCATION (id 17) placed first.
     */
    static IGenericList<LocationShareActionModel> getMyLocationAcceptShareRejectActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("ACCEPT & REQUEST LOCATION", ACTION_MY_LOCATION_SHARE_ACCEPT_AND_REQUEST));
        list.add(new LocationShareActionModel("ACCEPT", ACTION_MY_LOCATION_ACCEPT));
        list.add(new LocationShareActionModel("REJECT", ACTION_MY_LOCATION_REJECT));

        return list;
    }

    /**
     * Own-location paused state; the restart entry is labelled SHARE, while the member-location
     * version labels its subscribe entry RESUME.
     */
    static IGenericList<LocationShareActionModel> getMyLocationPausedActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("PAUSED", ACTION_NONE));
        list.add(new LocationShareActionModel("SHARE", ACTION_MY_LOCATION_SUBSCRIBE));
        list.add(new LocationShareActionModel("REMOVE", ACTION_MY_LOCATION_REMOVE));

        return list;
    }

    /**
     * Paused variant without a restart option, leaving only the state label and REMOVE.
     */
    static IGenericList<LocationShareActionModel> getMyLocationPausedRemoveActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("PAUSED", ACTION_NONE));
        list.add(new LocationShareActionModel("REMOVE", ACTION_MY_LOCATION_REMOVE));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMyLocationSharingActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("SHARING", ACTION_NONE));
        list.add(new LocationShareActionModel("PAUSE", ACTION_MY_LOCATION_UNSUBSCRIBE));
        list.add(new LocationShareActionModel("REMOVE", ACTION_MY_LOCATION_REMOVE));

        return list;
    }

    /**
     * Only the SHARING state label, so nothing in the result carries an action; the
     * member-location counterpart also includes PAUSE.
     */
    static IGenericList<LocationShareActionModel> getMyLocationSharingOnlyActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("SHARING", ACTION_NONE));

        return list;
    }

    /**
     * Single-entry list that starts a new share of the user's own location with id 1.
     */
    static IGenericList<LocationShareActionModel> getMyLocationInviteActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("INVITE", ACTION_MY_LOCATION_SEND));

        return list;
    }

    /**
     * Member-location mirror of the invited list: the REQUESTED label, then resend and cancel with
     * ids 10 and 11.
     */
    static IGenericList<LocationShareActionModel> getMemberLocationRequestedActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("REQUESTED", ACTION_NONE));
        list.add(new LocationShareActionModel("RESEND REQUEST", ACTION_MEMBER_LOCATION_RESEND));
        list.add(new LocationShareActionModel("CANCEL", ACTION_MEMBER_LOCATION_CANCEL));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMemberLocationAcceptRejectActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("ACCEPT", ACTION_MEMBER_LOCATION_ACCEPT));
        list.add(new LocationShareActionModel("REJECT", ACTION_MEMBER_LOCATION_REJECT));

        return list;
    }

    /**
     * Accept list that offers ACCEPT & SHARE MY LOCATION (id 18) before plain ACCEPT and REJECT.
     */
    static IGenericList<LocationShareActionModel> getMemberLocationAcceptShareRejectActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("ACCEPT & SHARE MY LOCATION", ACTION_MEMBER_LOCATION_ACCEPT_AND_SHARE));
        list.add(new LocationShareActionModel("ACCEPT", ACTION_MEMBER_LOCATION_ACCEPT));
        list.add(new LocationShareActionModel("REJECT", ACTION_MEMBER_LOCATION_REJECT));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMemberLocationPausedActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("PAUSED", ACTION_NONE));
        list.add(new LocationShareActionModel("RESUME", ACTION_MEMBER_LOCATION_SUBSCRIBE));
        list.add(new LocationShareActionModel("REMOVE", ACTION_MEMBER_LOCATION_REMOVE));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMemberLocationPausedRemoveActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("PAUSED", ACTION_NONE));
        list.add(new LocationShareActionModel("REMOVE", ACTION_MEMBER_LOCATION_REMOVE));

        return list;
    }

    static IGenericList<LocationShareActionModel> getMemberLocationSharingActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("SHARING", ACTION_NONE));
        list.add(new LocationShareActionModel("PAUSE", ACTION_MEMBER_LOCATION_UNSUBSCRIBE));
        list.add(new LocationShareActionModel("REMOVE", ACTION_MEMBER_LOCATION_REMOVE));

        return list;
    }

    /**
     * Unlike getMyLocationSharingOnlyActions, this list keeps a PAUSE entry alongside the SHARING
     * label.
     */
    static IGenericList<LocationShareActionModel> getMemberLocationSharingOnlyActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("SHARING", ACTION_NONE));
        list.add(new LocationShareActionModel("PAUSE", ACTION_MEMBER_LOCATION_UNSUBSCRIBE));

        return list;
    }

    /**
     * Single-entry list that asks another member for their location, with id 9.
     */
    static IGenericList<LocationShareActionModel> getMemberLocationRequestActions() {

        IGenericList<LocationShareActionModel> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        list.add(new LocationShareActionModel("REQUEST", ACTION_MEMBER_LOCATION_REQUEST));

        return list;
    }
}
