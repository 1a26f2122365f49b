/*
 * Keeps the user's multi-tenant clients and client member associations as JSON rows in the
 * messenger's entity JSON table, one group per DTO class name. The update methods drop records
 * marked "D" and build two parallel lists, uuids and entities, which replaceGroup writes after
 * deleting every stored row of the group. The load methods read a group back through loadGroup,
 * and the filtered overloads narrow that list by admin flag or client uuid.
 */
package com.velrodor.falcontrack.sync.enricher;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.EntityJsonDAO;
import com.velrodor.messenger.sync.dtos.ClientMemberAssociationDTO;
import com.velrodor.messenger.sync.dtos.EntityJsonDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

/**
 * Keeps the user's multi-tenant clients and their member teams as JSON rows grouped by class
 * name, as the messenger's EntityStore does for its entities. Each update replaces the whole
 * group. The loads return null when nothing is stored.
 */
public class FTEntityStore {

    /**
     * Reached through the platform factory on each call; the cast holds only while that factory is
     * a MessagingDAOFactory.
     */
    private static EntityJsonDAO getEntityJsonDAO() {
        return ((MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getDAOFactory()).getEntityJsonDAO();
    }

    /**
     * The cast to T is unchecked: a row whose entity is of another type fails only where the
     * caller reads it as T.
     */
    @SuppressWarnings("unchecked")
    private static <T> IGenericList<T> loadGroup(String group) {
        IGenericList<EntityJsonDTO> rows = getEntityJsonDAO().getRecordListByEntityGroup(group);
        // A null from the DAO is passed on unchanged, so callers tell "nothing stored" apart from
        // an empty result only by what the DAO returns.
        if (rows == null) return null;
        IGenericList<T> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        for (EntityJsonDTO row : rows) {
            // Each row's entity field is taken as it is; entity_json is not parsed here.
            list.add((T) row.entity);
        }
        return list;
    }

    /**
     * uuids and entities are parallel: uuids.get(i) becomes the entity_uuid of entities.get(i), so
     * uuids must be at least as long as entities.
     */
    private static void replaceGroup(String group, IGenericList<String> uuids, IGenericList<? extends DataObject> entities) {
        EntityJsonDAO dao = getEntityJsonDAO();
        IGenericList<EntityJsonDTO> oldRows = dao.getRecordListByEntityGroup(group);
        if (oldRows != null) {
            for (EntityJsonDTO row : oldRows) {
                // Each old row is deleted by its uuid and class before any new row is written, so
                // rows dropped from the new list don't remain.
                dao.deleteRecordBy(row.entity_uuid, row.entity_class);
            }
        }
        for (int i = 0; i < entities.size(); i++) {
            EntityJsonDTO row = new EntityJsonDTO();
            // sort_by keeps the list order: three kept clients are written with sort_by 0, 1 and
            // 2.
            row.entity_uuid = uuids.get(i);
            // Class and group are both the group name, so the next replaceGroup finds and deletes
            // these rows by that name.
            row.entity_class = group;
            row.entity_group = group;
            row.sort_by = i;
            row.entity_json = JSONUtils.toJson(entities.get(i));
            dao.createRecord(row);
        }
    }

    public static IGenericList<MultiTenantClientDTO> loadMultiTenantClientList() {
        return loadGroup(MultiTenantClientDTO.CLASS_NAME);
    }

    /**
     * With onlyAdministered, only the clients that the user administers.
     */
    public static IGenericList<MultiTenantClientDTO> loadMultiTenantClientList(boolean onlyAdministered) {
        IGenericList<MultiTenantClientDTO> clients = loadMultiTenantClientList();
        if (clients == null || !onlyAdministered) return clients;
        IGenericList<MultiTenantClientDTO> administered = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        for (MultiTenantClientDTO client : clients) {
            // Only is_admin equal to 1 counts; any other value leaves the client out.
            if (client.is_admin == 1) administered.add(client);
        }
        return administered;
    }

    public static IGenericList<ClientMemberAssociationDTO> loadClientMemberList() {
        return loadGroup(ClientMemberAssociationDTO.CLASS_NAME);
    }

    /**
     * The member teams of one client.
     */
    public static IGenericList<ClientMemberAssociationDTO> loadClientMemberList(String clientUuid) {
        IGenericList<ClientMemberAssociationDTO> teams = loadClientMemberList();
        if (teams == null) return null;
        IGenericList<ClientMemberAssociationDTO> clientTeams = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        for (ClientMemberAssociationDTO team : teams) {
            // A null clientUuid matches no team, so the result is then an empty list rather than
            // null.
            if (clientUuid != null && clientUuid.equals(team.client_uuid)) clientTeams.add(team);
        }
        return clientTeams;
    }

    /**
     * Records marked "D" are left out.
     */
    public static void updateMultiTenantClientList(IGenericList<MultiTenantClientDTO> clientList) {
        IMobilePlatformFactory factory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        IGenericList<String> uuids = factory.newList();
        IGenericList<MultiTenantClientDTO> kept = factory.newList();
        for (MultiTenantClientDTO client : clientList) {
            if ("D".equals(client.CRUDOperation)) continue;
            // uuids grows in step with kept, so index i of both lists names the same client.
            uuids.add(client.client_uuid);
            kept.add(client);
        }
        replaceGroup(MultiTenantClientDTO.CLASS_NAME, uuids, kept);
    }

    public static void updateClientMemberList(IGenericList<ClientMemberAssociationDTO> clientMemberList) {
        IMobilePlatformFactory factory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        IGenericList<String> uuids = factory.newList();
        IGenericList<ClientMemberAssociationDTO> kept = factory.newList();
        for (ClientMemberAssociationDTO team : clientMemberList) {
            if ("D".equals(team.CRUDOperation)) continue;
            // Teams are keyed by client_uuid, so every team of one client gets the same
            // entity_uuid.
            uuids.add(team.client_uuid);
            kept.add(team);
        }
        replaceGroup(ClientMemberAssociationDTO.CLASS_NAME, uuids, kept);
    }
}
