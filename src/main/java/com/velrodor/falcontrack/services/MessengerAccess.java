/*
 * Links the app's logged-in user to the messenger module through one shared instance. setup
 * registers this object as the module bridge, resets the user and conversation models, writes the
 * user to the lookup store and subscribes to events. setMessengerContext stores the user uuid and
 * auth token. autoConnect and isAccessible both depend on that uuid being present. Other methods
 * turn a user into a messenger member record and check a user's roles.
 */
package com.velrodor.falcontrack.services;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.IMessengerModuleBridge;
import com.velrodor.messenger.domain.MqttAutoConnectHelper;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.dtos.UserRoleDTO;

public class MessengerAccess  implements IMessengerModuleBridge {

    /**
     * Created eagerly when the class loads, so the platform factory is read once at that point;
     * the locator must already be set up by then.
     */
    private static MessengerAccess sharedInstance = new MessengerAccess();
    private IMobilePlatformFactory mobilePlatformFactory;

    public static MessengerAccess getInstance() {
        return sharedInstance;
    }

    private MessengerAccess() {
        this.mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    }


    public void setup(UserDTO userDTO){

        // The bridge is registered before any model is reset or reloaded.
        ActiveSessionManager.getInstance().setMessengerModuleBridge(this);
        MessengerFactory.getInstance().getUserModel().reset();

        ((MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory())
                .getLookUpDAO(UserDTO.CLASS_NAME, null).write(userDTO, null);

        // The returned user is discarded; only the call itself is needed here.
        MessengerFactory.getInstance().getUserModel().getUser();
        ConversationListModel.getInstance().reset();


        MqttAutoConnectHelper.getInstance().subscribeToEvents();
        ConversationListModel.getInstance().subscribeToEvents();


    }

    public void setMessengerContext(UserDTO userDTO){

        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        // With no stored token, the null default is stored under the user token key.
        String authToken = keyValueStore.getString("flag_AUTH_TOKEN", null);

        // Storing the uuid is what lets autoConnect and isAccessible pass.
        keyValueStore.putString("flag_USER_UUID",userDTO.user_uuid);
        keyValueStore.putString("flag_USER_AUTH_TOKEN",authToken);


    }


    public void convertUserToMessengerUserIfRequired(UserDTO userToBeConverted){

        // forceUpdate is true, so the member record is always rewritten from the user.
        MemberDTO memberDTO = this.updateUserMemberRecord(userToBeConverted,true);

        // The session's current context becomes this member, with topic and message cleared.
        ActiveSessionManager.getInstance().getCurrentContext().withUser(memberDTO).withTopic(null).withMessage(null);
    }

    public MemberDTO updateUserMemberRecord(UserDTO userDTO,boolean forceUpdate){

        MemberDTO memberDTO;

        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory)this.mobilePlatformFactory.getDAOFactory();
        memberDTO = messagingDAOFactory.getMemberDAO().getRecord(userDTO.user_uuid);

        // An existing record is kept only when it exists and forceUpdate is false. Otherwise a new
        // member copied from the user's uuid, name, email, mobile and image is written inside a
        // transaction.
        if(memberDTO == null || forceUpdate){ //convert the user to a messenger member
            messagingDAOFactory.getMemberDAO().startTransaction();

            memberDTO = new MemberDTO();
            memberDTO.member_uuid = userDTO.user_uuid;
            memberDTO.member_display_name = userDTO.display_name;
            memberDTO.member_email = userDTO.email;
            memberDTO.member_mobile = userDTO.mobile;
            memberDTO.member_image_attachment = userDTO.image_attachment;

            // Marked "C" even when it overwrites an existing record under forceUpdate.
            memberDTO.CRUDOperation = "C";

            messagingDAOFactory.getMemberDAO().updateRecord(memberDTO);

            messagingDAOFactory.getMemberDAO().commitTransaction();

        }

        // Returns either the stored record or the newly written one.
        return memberDTO;
    }


    public void autoConnect() {

        // only connects once a user uuid has been stored
        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        String userUUID = keyValueStore.getString("flag_USER_UUID", null);
        if(userUUID != null){

            ActiveSessionManager.getInstance().autoConnect();
        }

    }

    public void disconnect() {
        ActiveSessionManager.getInstance().disconnect();
    }

    public boolean isAccessible() {
        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        String userUUID = keyValueStore.getString("flag_USER_UUID", null);
        // True exactly when a user uuid has been stored, as setMessengerContext does.
        return userUUID != null;
    }

    public boolean onNetResponseProcessingCompletedEvent(NetResponseProcessingCompletedEvent event) {


        // The event is handed to the session manager, and its result is returned unchanged.
        return ActiveSessionManager.getInstance().onNetResponseProcessingCompletedEvent(event);
    }

    @Override
    public void sendCommand(Object... command) {

    }


    /**
     * True unless some role has role_id 5. The loop stops at the first such role, and an empty
     * role list gives true.
     */
    @Override
    public boolean isOnlyMessengerUser(UserDTO user) {
        boolean onlyMessengerUser = true;
        for(UserRoleDTO userRoleDTO : user.role_list){

            if(userRoleDTO.role_id == 5){
                onlyMessengerUser = false;
                break;
            }
        }

        return onlyMessengerUser;
    }

    @Override
    public boolean isHavingTopicCreateAccess(UserDTO user) {
        boolean isTopicCreate = false;
        for(UserRoleDTO userRoleDTO : user.role_list){

            if(userRoleDTO.role_acl == 7){
                isTopicCreate = true;
                break;
            }
        }
        return isTopicCreate;
    }
}
