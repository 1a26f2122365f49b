/*
 * Data object that carries several entity lists in one message, namely members, member states,
 * client member team associations, user clients and geo nodes, together with a last sync time, a
 * terms version and user info.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.ClientMemberAssociationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

public class EntityListSyncInDTO extends DataObject {
    private static final String TAG = "EntityListSyncInDTO";
    public static final String CLASS_NAME = EntityListSyncInDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public IGenericList<MemberDTO> member_list;
    public IGenericList<MemberStateDTO> member_state_list;
    public IGenericList<ClientMemberAssociationDTO> client_member_team_list;
    public IGenericList<MultiTenantClientDTO> user_client_list;
    public IGenericList<GeoNodeDTO> geo_node_list;

    /**
     * Because this is a primitive long, it reads 0 until it is set.
     */
    public long last_synced_datetime;
    public int terms_version;
    public com.velrodor.messenger.sync.dtos.UserDTO user_info;

    public String CRUDOperation = "U";
}
