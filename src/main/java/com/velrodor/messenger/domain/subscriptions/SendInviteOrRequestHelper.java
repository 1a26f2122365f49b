/*
 * Looks up the members behind phone numbers and sends an invite SMS to numbers that have no
 * member. Each number is converted to E.164 through the injected OTP api and appended to the
 * caller's list. It is then looked up locally: first in the follow-type model, then by phone in
 * the member model. A member found locally goes straight to processMembers. Otherwise a
 * member-check request is fired, and its result arrives later through onEvent. setOtpApi must be
 * called before numbers are added or responses handled, and subscribeToEvents must be called for
 * responses to arrive.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetRequestFailedForMaxTimesEvent;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.sync.dtos.MemberCheckListDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberVerifiedListSyncInDTO;
import com.velrodor.messenger.sync.gateways.MemberCheckSyncGateway;

public class SendInviteOrRequestHelper extends VanilaObject implements IEventSubscriber {

	private IMobilePlatformFactory mobilePlatformFactory;
	private IStringUtils stringUtils;
    /**
     * Request type put on the completion event published for each number that gets an SMS, so
     * listeners can tell these events from network responses.
     */
    public static final String REQUEST_TYPE_SEND_VIA_OTHER_APP = "SEND_VIA_OTHER_APP";

	/**
	 * Created eagerly, so the constructor reads the platform factory locator when the class is
	 * loaded.
	 */
	private static SendInviteOrRequestHelper instance = new SendInviteOrRequestHelper();

    /**
     * Null until setOtpApi is called. Both add methods and onEvent use it.
     */
    private IOtpApi otpApi;

	public static SendInviteOrRequestHelper getInstance() {
		return instance;
	}

	private SendInviteOrRequestHelper() {
		mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		stringUtils = mobilePlatformFactory.getStringUtils();
	}

    /*
     * The OTP api is injected after construction.
     */
    public void setOtpApi(IOtpApi api){
        this.otpApi = api;
    }

	/**
	 * The converted number is used both in the caller's list and for the lookup, so both see the
	 * same E.164 form.
	 */
	final void addE164NumberToList(String number, IGenericList<String> numberListE164) {
		String e164Number = this.otpApi.getE164Number(number);
		numberListE164.add(e164Number);
		fetchMemberForNumber(e164Number);
	}

	/**
	 * Does the same as addE164NumberToList: it converts, appends and looks up.
	 */
	final void addE164NumberToListSecondary(String number, IGenericList<String> numberListE164) {
		String e164Number = this.otpApi.getE164Number(number);
		numberListE164.add(e164Number);
		fetchMemberForNumber(e164Number);
	}

    private void fetchMemberForNumber(String phoneNumberE164) {
        MemberDTO existingMember = MessengerFactory.getInstance().getFollowTypeModel().getExistingMember(phoneNumberE164);
        // A member from the follow-type model counts only if it has a uuid; otherwise the member
        // model is searched by phone number.
        if(existingMember == null || existingMember.member_uuid == null) {
            existingMember = MessengerFactory.getInstance().getMemberModel().loadMemberByPhoneNumber(phoneNumberE164);
        }
        // A locally known member is processed at once with no network request. An unknown number
        // becomes a single-number member-check request whose result comes back through onEvent.
        if (existingMember != null) {
            IGenericList<MemberDTO> members = mobilePlatformFactory.newList();
            members.add(existingMember);
            MessengerFactory.getInstance().getUserSubscriptionsIO().processMembers(members);
        } else {
            MemberCheckSyncGateway checkSyncGateway = (MemberCheckSyncGateway) mobilePlatformFactory.getSyncAdapter().getSyncGateway(MemberCheckSyncGateway.CLASS_NAME);
            MemberCheckListDTO memberCheckListDTO = new MemberCheckListDTO();
            memberCheckListDTO.e164_phone_number_list = mobilePlatformFactory.newList();
            memberCheckListDTO.e164_phone_number_list.add(phoneNumberE164);
            checkSyncGateway.fireReadMemberListRequest(memberCheckListDTO);
        }
    }

    /**
     * The bus holds this singleton as a subscriber until unsubscribeFromEvents removes the same
     * three event types.
     */
    final void subscribeToEvents() {
        IEventBus eventBus = mobilePlatformFactory.getEventBus();
        eventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        eventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        eventBus.subscribe(NetRequestFailedForMaxTimesEvent.CLASS_NAME, this);
    }

    final void unsubscribeFromEvents() {
        IEventBus eventBus = mobilePlatformFactory.getEventBus();
        eventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        eventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        eventBus.unsubscribe(NetRequestFailedForMaxTimesEvent.CLASS_NAME, this);
    }

    @Override
    public void onEvent(IEvent event) {
        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent e = (NetResponseProcessingCompletedEvent) event;
            // Completion events from other request types, including the ones this class publishes
            // itself, fail this check and are ignored.
            if (stringUtils.areXAndYEqual(e.mRequestType, MemberCheckListDTO.CLASS_NAME)) {
                // The processed result of a member-check request is cast to the verified-list DTO.
                MemberVerifiedListSyncInDTO verifiedMembersDTO = (MemberVerifiedListSyncInDTO) e.mProcessedResultDTO;
                IGenericList<MemberDTO> verifiedMemberList = verifiedMembersDTO.member_list;//list of dtos
                if (verifiedMembersDTO.member_list != null) {
                    MessengerFactory.getInstance().getUserSubscriptionsIO().processMembers(verifiedMemberList);
                }
                // For each number with no record, an invite SMS is sent and a completion event is
                // published with REQUEST_TYPE_SEND_VIA_OTHER_APP and the number as its id. With no
                // such numbers, nothing is published.
                if (verifiedMembersDTO.no_record_list != null) {
                    for (String number : verifiedMembersDTO.no_record_list) {
                        otpApi.sendThirdPartySmsTo(number,
                                "Hey! Download LocationShare free app, to share and view locations in real time, download from https://www.app-download.example/dl");
                        NetResponseProcessingCompletedEvent notifyProcessDone = new NetResponseProcessingCompletedEvent();
                        notifyProcessDone.mRequestType = REQUEST_TYPE_SEND_VIA_OTHER_APP;
                        notifyProcessDone.mContainedObjectUniqueId = number;
                        mobilePlatformFactory.getEventBus().publish(notifyProcessDone);
                    }
                }
            }
        } else if (event.isInstanceOf(FailureResponseDTO.class)) {
            FailureResponseDTO failureResponseDTO = (FailureResponseDTO) event;
            int failureType = failureResponseDTO.type;
        }
    }
}
