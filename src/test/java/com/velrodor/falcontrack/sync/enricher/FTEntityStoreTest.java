/*
 * Checks that FTEntityStore keeps the client list a sync delivers, leaves out clients marked for
 * deletion, can filter to the clients the user administers, and replaces the whole stored list on
 * the next update. MessengerTestWorld.open must run first, because the store and the list helper
 * need the platform factory and database it sets up.
 */
package com.velrodor.falcontrack.sync.enricher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.domain.MessengerTestApp;
import com.velrodor.messenger.domain.MessengerTestWorld;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The clients that the sync brings are kept as JSON rows of the EntityJson table and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessengerTestApp.class)
public class FTEntityStoreTest {

    @Test
    public void theSyncedClientListIsStoredReplacedAndReadBackInOrder() {
        MessengerTestWorld.open((MessengerTestApp) RuntimeEnvironment.getApplication());
        // Expects null, not an empty list, while nothing has been stored.
        assertNull(FTEntityStore.loadMultiTenantClientList());

        // Three clients go in: c1 with is_admin 1, c2 with 0, and c3 marked "D"; a stored size of
        // 2 shows that the deleted one is not kept.
        FTEntityStore.updateMultiTenantClientList(listOf(client("c1", "Acme", 1), client("c2", "Globex", 0), deleted("c3")));
        IGenericList<MultiTenantClientDTO> stored = FTEntityStore.loadMultiTenantClientList();
        assertEquals(2, stored.size());
        assertEquals("Acme", stored.get(0).client_name);
        assertEquals("Globex", stored.get(1).client_name);
        // the choosers offer only the clients that the user administers
        IGenericList<MultiTenantClientDTO> administered = FTEntityStore.loadMultiTenantClientList(true);
        // Only c1 has is_admin 1, so the filtered load holds exactly one client.
        assertEquals(1, administered.size());
        assertEquals("c1", administered.get(0).client_uuid);

        // the next sync's list replaces the group
        FTEntityStore.updateMultiTenantClientList(listOf(client("c2", "Globex Corp", 1)));
        stored = FTEntityStore.loadMultiTenantClientList();
        // c1 is no longer there after this update, so an update replaces the earlier rows rather
        // than merging with them.
        assertEquals(1, stored.size());
        assertEquals("Globex Corp", stored.get(0).client_name);
    }

    private static IGenericList<MultiTenantClientDTO> listOf(MultiTenantClientDTO... clients) {
        // The list comes from the platform factory, so this only works after
        // MessengerTestWorld.open has registered one.
        IGenericList<MultiTenantClientDTO> list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        for (MultiTenantClientDTO client : clients) list.add(client);
        return list;
    }

    private static MultiTenantClientDTO client(String uuid, String name, int isAdmin) {
        MultiTenantClientDTO client = new MultiTenantClientDTO();
        client.client_uuid = uuid;
        client.client_name = name;
        client.is_admin = isAdmin;
        return client;
    }

    private static MultiTenantClientDTO deleted(String uuid) {
        // is_admin is 1, so the admin-filtered load would count this client if the deletion marker
        // were ignored.
        MultiTenantClientDTO client = client(uuid, "gone", 1);
        client.CRUDOperation = "D";
        return client;
    }
}
