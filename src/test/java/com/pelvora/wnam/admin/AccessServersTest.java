/*
 * Drives the access server and access point endpoints through MockMvc as admin, then checks stored
 * state through the managers and the database. The server test runs create, list, reachability,
 * edit, statistics, flush and delete in that order, and each step reuses the id found after the
 * create. The access point test registers a point through the manager, as live traffic would, then
 * lists it, fails to rename it, fails an import and deletes it.
 */
package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.AccessServer;
import com.pelvora.wnam.WirelessAccessPoint;
import com.pelvora.wnam.documents.AccessServerReachable;
import com.pelvora.wnam.manager.AccessServerManager;
import com.pelvora.wnam.manager.WirelessAccessPointManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.mock.web.MockHttpSession;

/** Access servers and access points screens. */
class AccessServersTest extends AdminTest {

    @Autowired
    private AccessServerManager servers;
    @Autowired
    private WirelessAccessPointManager waps;
    @Autowired
    private MongoOperations mongo;

    @Test
    void accessServerIsCreatedEditedAndDeleted() throws Exception {
        MockHttpSession admin = admin();
        mvc.perform(post("/wnam/access_servers/update").session(admin).param("id", "").param("type", "Generic")
                .param("ip", "127.0.0.55").param("place", "sampleplace").param("enabled", "true")).andExpect(status().isOk());
        // The id is generated on save, so the new server is found by its unique place; get() fails
        // the test if no such server was stored.
        AccessServer server = servers.findAll().stream().filter(s -> "sampleplace".equals(s.getPlace())).findFirst().get();

        // With no reachability mark stored yet, the page reports lastReachableMin as -1.
        mvc.perform(get("/wnam/access_servers/page").session(admin))
                .andExpect(jsonPath("$.data[?(@.id == '" + server.getId() + "')].place").value("sampleplace"))
                .andExpect(jsonPath("$.data[?(@.id == '" + server.getId() + "')].lastReachableMin").value(-1));
        // Stores a mark 10 minutes and 5 seconds in the past. The extra 5 seconds keep the age off
        // a minute boundary, so the whole-minute value on the page comes out as 10.
        mongo.save(new AccessServerReachable(server.getId(), System.currentTimeMillis() - 10 * 60_000L - 5_000L));
        mvc.perform(get("/wnam/access_servers/page").session(admin))
                .andExpect(jsonPath("$.data[?(@.id == '" + server.getId() + "')].lastReachableMin").value(10));
        // The edit omits the enabled parameter, and the read-back shows enabled false, so a
        // missing enabled parameter switches the server off.
        mvc.perform(post("/wnam/access_servers/update").session(admin).param("id", server.getId()).param("type", "Generic")
                .param("ip", "127.0.0.56").param("place", "sampleplace2")).andExpect(status().isOk());
        mvc.perform(get("/wnam/access_servers/" + server.getId()).session(admin))
                .andExpect(jsonPath("$.place").value("sampleplace2")).andExpect(jsonPath("$.enabled").value(false));
        mvc.perform(get("/wnam/access_servers/stat/" + server.getId()).session(admin)).andExpect(jsonPath("$.radiusCounter").value(0));
        // A freshly created server has a RADIUS counter of 0 and a flush body of 0.
        mvc.perform(post("/wnam/access_servers/flush").session(admin).param("serverId", server.getId())).andExpect(content().string("0"));

        mvc.perform(post("/wnam/access_servers/delete").session(admin).param("serverId", server.getId())).andExpect(status().isOk());
        assertNull(servers.find(server.getId()));
        // A second delete of the same id answers 500, so deleting a server that no longer exists
        // is an error rather than a no-op.
        mvc.perform(post("/wnam/access_servers/delete").session(admin).param("serverId", server.getId()))
                .andExpect(status().isInternalServerError());
    }

    @Test
    void accessPointIsListedUpdateStopsAtTheLicenceAndDeleted() throws Exception {
        // an access point as the RADIUS/accounting traffic registers it
        waps.updateActive("aa:bb:cc:55:00:01", "11:22:33:44:55:66", "127.0.0.55", "sampleap", null);
        // The point was registered with a lower-case MAC and is found by an upper-case one; every
        // later step uses the upper-case form.
        WirelessAccessPoint wap = waps.findByMac("AA:BB:CC:55:00:01");
        MockHttpSession admin = admin();

        // After the single updateActive call, the page counts one customer for this point.
        mvc.perform(post("/wnam/waps/page").session(admin))
                .andExpect(jsonPath("$.data[?(@.mac == 'AA:BB:CC:55:00:01')].totalCustomers").value(1));
        // With no valid licence installed, the rename is refused and the reply body is the licence
        // message.
        mvc.perform(post("/wnam/waps/update").session(admin).param("id", wap.getId()).param("name", "sampleap2"))
                .andExpect(content().string("Лицензия не установлена или не действительна"));
        // An import that names a server id that does not exist answers 500.
        mvc.perform(post("/wnam/waps/import").session(admin).param("serverId", "samplenone").param("serverKey", ""))
                .andExpect(status().isInternalServerError());
        mvc.perform(get("/wnam/waps/sites").session(admin)).andExpect(status().isOk());

        mvc.perform(post("/wnam/waps/delete").session(admin).param("mac", "AA:BB:CC:55:00:01")).andExpect(status().isOk());
        assertEquals(null, waps.findByMac("AA:BB:CC:55:00:01"));
    }
}
