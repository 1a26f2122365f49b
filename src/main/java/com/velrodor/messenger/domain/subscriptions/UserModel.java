/*
 * Holds the signed-in user and derives role, client and member views from it. getUser reads the
 * user from a lookup DAO once, enriches its image attachment and caches it in mUser until reset.
 * saveUser writes mUser back, runs the subclass hook and then passes this model to the
 * subscription manager. The role and client filters read mUser.role_list directly, so the user
 * must already be loaded. Subclasses can override saveUserHandleDomainSpecific and
 * isAutoAcceptOnFor.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.LookUpDAO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.dtos.UserRoleDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;

public class UserModel extends VanilaObject {
    protected IMobilePlatformFactory mMobilePlatformFactory;
    protected UserDTO mUser;
    /**
     * This flag is not written by saveUser and is not cleared by reset.
     */
    private boolean selfListening;

    public UserModel() {
        mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    }

    public UserDTO getUser() {
        // The read runs only while the cache is empty. A failed read prints the exception and
        // leaves mUser null, so the next call reads again.
        if (mUser == null) {
            MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
            LookUpDAO userLookUpDAO = messagingDAOFactory.getLookUpDAO(UserDTO.CLASS_NAME, null);
            try {
                mUser = (UserDTO) userLookUpDAO.read(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The attachment is enriched once, when the user is first loaded, not on every call.
            if ((mUser != null) && (mUser.image_attachment != null)) {
                AttachmentEnricher.enrich(mUser.image_attachment);
            }
        }
        return mUser;
    }

    public void saveUser() {
        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        LookUpDAO userLookUpDAO = messagingDAOFactory.getLookUpDAO(UserDTO.CLASS_NAME, null);
        // mUser is written as it stands. The domain hook runs next, and only then is the
        // subscription manager given this model.
        userLookUpDAO.write(mUser, null);
        saveUserHandleDomainSpecific();
        MessengerFactory.getInstance().getUserSubscriptionManager().setUser(this);
    }

    /**
     * Collects the roles whose client uuid matches into a new list, which is empty when none
     * match. It uses mUser directly rather than getUser.
     */
    public IGenericList<UserRoleDTO> getRoleList(String clientUuid) {
        IGenericList<UserRoleDTO> roleDTOs = mMobilePlatformFactory.newList();
        IStringUtils stringUtils = mMobilePlatformFactory.getStringUtils();
        for (UserRoleDTO userRoleDTO : mUser.role_list) {
            if (stringUtils.areXAndYEqual(userRoleDTO.client_uuid, clientUuid)) {
                roleDTOs.add(userRoleDTO);
            }
        }
        return roleDTOs;
    }

    /**
     * Keeps the first role for each label in input order. For labels A, B, A, the result holds the
     * first A and then B.
     */
    public IGenericList<UserRoleDTO> filterRoleListByUniqueRoleLabel(IGenericList<UserRoleDTO> roleList) {
        IGenericList<UserRoleDTO> filteredList = mMobilePlatformFactory.newList();
        IGenericList<String> uniqueList = mMobilePlatformFactory.newList();
        for (UserRoleDTO userRoleDTO : roleList) {
            if (!uniqueList.contains(userRoleDTO.role_label)) {
                uniqueList.add(userRoleDTO.role_label);
                filteredList.add(userRoleDTO); //as label not present
            }
        }
        return filteredList;
    }

    /**
     * Returns each client that matches a role whose role_acl equals 7. The result follows input
     * order, and it is empty when the user has no such role.
     */
    public IGenericList<MultiTenantClientDTO> filterMultiTenantClientListByRWAccess(IGenericList<MultiTenantClientDTO> multiTenantClientList) {
        IGenericList<UserRoleDTO> rwRoles = mMobilePlatformFactory.newList();
        for (UserRoleDTO userRoleDTO : mUser.role_list) {
            if (userRoleDTO.role_acl == 7) {
                rwRoles.add(userRoleDTO);
            }
        }
        IGenericList<MultiTenantClientDTO> result = mMobilePlatformFactory.newList();
        if (rwRoles.size() > 0) {
            for (MultiTenantClientDTO multiTenantClientDTO : multiTenantClientList) {
                IStringUtils stringUtils = mMobilePlatformFactory.getStringUtils();
                for (UserRoleDTO rwRole : rwRoles) {
                    if (stringUtils.areXAndYEqual(rwRole.client_uuid, multiTenantClientDTO.client_uuid)){
                        // This check keeps a client to one entry even when several matching roles
                        // share its uuid.
                        if (!result.contains(multiTenantClientDTO)){
                            result.add(multiTenantClientDTO);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Field-by-field mapping. The image attachment reference is assigned to the member as is.
     */
    public MemberDTO toMemberDTO(UserDTO userDTO) {
        MemberDTO memberDTO = new MemberDTO();
        memberDTO.member_uuid = userDTO.user_uuid;
        memberDTO.member_mobile = userDTO.mobile;
        memberDTO.member_email = userDTO.email;
        memberDTO.member_display_name = userDTO.display_name;
        memberDTO.member_image_attachment = userDTO.image_attachment;
        memberDTO.member_status_message = userDTO.status_message;
        return memberDTO;
    }

    /**
     * Builds a create ("C") short-info record linking the member to the given topic under the
     * member's display name.
     */
    static MemberShortInfoDTO toMemberShortInfo(MemberDTO memberDTO, TopicDTO forTopicDTO) {
        MemberShortInfoDTO memberShortInfoDTO = new MemberShortInfoDTO();
        memberShortInfoDTO.topic_uuid = forTopicDTO.topic_uuid;
        memberShortInfoDTO.member_uuid = memberDTO.member_uuid;
        memberShortInfoDTO.CRUDOperation = "C";
        memberShortInfoDTO.member_display_name_in_topic = memberDTO.member_display_name;
        return memberShortInfoDTO;
    }

    protected void saveUserHandleDomainSpecific() {

    }

    /**
     * The default is false for every topic type; subclasses override it.
     */
    public boolean isAutoAcceptOnFor(int topicType) {
        return false;
    }

    public void setSelfListening(boolean selfListening) {
        this.selfListening = selfListening;
    }

    public boolean isSelfListening() {
        return this.selfListening;
    }

    /**
     * Only the cached user is cleared, so the next getUser reads it again from storage.
     */
    public void reset() {
        mUser = null;
    }
}
