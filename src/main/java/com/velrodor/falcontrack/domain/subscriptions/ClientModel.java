/*
 * Holds one process-wide snapshot of multi-tenant clients and their member associations, which
 * prepare() loads from the entity store and clear() drops. prepare() groups the associations by
 * client uuid and collects two deduplicated uuid lists: one from every association's managed-by
 * list and one from its manageable list. The permission queries answer only from those two lists.
 * Call prepare() before querying, because until then both lists are empty and every query returns
 * false.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.enricher.FTEntityStore;
import com.velrodor.messenger.sync.dtos.ClientMemberAssociationDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

public class ClientModel {

    /**
     * Eagerly created singleton; the private constructor makes getInstance() the only way to reach
     * it.
     */
    private static ClientModel instance = new ClientModel();

    private IGenericList<MultiTenantClientDTO> clientList;
    private IGenericList<ClientMemberAssociationDTO> clientMemberList;
    private IGenericMap<String, IGenericList<ClientMemberAssociationDTO>> clientMembersByClient;

    private final IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private final IStringUtils stringUtils = platformFactory.getStringUtils();

    /**
     * Only prepare() adds to this list and the one below, and only clear() empties them, so
     * calling prepare() twice without clear() in between keeps the uuids from the earlier load.
     */
    private IGenericList<String> managedByUuids = platformFactory.newList();
    private IGenericList<String> manageableUuids = platformFactory.newList();

    public static ClientModel getInstance() {
        return instance;
    }

    private ClientModel() {}

    public void prepare() {
        clientList = FTEntityStore.loadMultiTenantClientList();
        clientMemberList = FTEntityStore.loadClientMemberList();
        // A new map is made on every prepare(), so the per-client grouping reflects only the
        // latest load, unlike the two uuid lists.
        clientMembersByClient = platformFactory.newMap();

        // A null association list from the store leaves the map empty and adds no uuids.
        if(clientMemberList != null) {
            for(ClientMemberAssociationDTO clientMember : clientMemberList) {
                // The bucket for a client uuid is created the first time that uuid is seen; for
                // example, associations for clients A, B, A give A two entries and B one.
                IGenericList<ClientMemberAssociationDTO> clientMembers = clientMembersByClient.get(clientMember.client_uuid);
                if(clientMembers == null) {
                    clientMembers = platformFactory.newList();
                    clientMembersByClient.put(clientMember.client_uuid, clientMembers);
                }

                clientMembers.add(clientMember);

                if(clientMember.managed_by_uuid_list != null) {
                    for(String uuid : clientMember.managed_by_uuid_list) {
                        // The contains check keeps each uuid once, however many associations name
                        // it; the manageable list below follows the same rule.
                        if(managedByUuids.contains(uuid) == false) {
                            managedByUuids.add(uuid);
                        }
                    }
                }
                if(clientMember.manageable_uuid_list != null) {
                    for(String uuid : clientMember.manageable_uuid_list) {
                        if(manageableUuids.contains(uuid) == false) {
                            manageableUuids.add(uuid);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the uuid is in either list, while canMemberAlwaysView and canMemberAlwaysShare
     * each test only one of the two lists.
     */
    public boolean isClientMember(String memberUuid) {
        return isManagedBy(memberUuid) || isManageable(memberUuid);
    }

    private boolean isManagedBy(String memberUuid) {
        return managedByUuids.contains(memberUuid);
    }
    private boolean isManageable(String memberUuid) {
        return manageableUuids.contains(memberUuid);
    }

    public boolean canMemberAlwaysView(String memberUuid) {
        return isManagedBy(memberUuid);
    }

    public boolean canMemberAlwaysShare(String memberUuid) {
        return isManageable(memberUuid);
    }

    /**
     * The loaded data is set to null, but the uuid lists are cleared in place because the next
     * prepare() adds to those same list objects.
     */
    public void clear() {
        clientList = null;
        clientMemberList = null;
        clientMembersByClient = null;

        managedByUuids.clear();
        manageableUuids.clear();
    }
}
