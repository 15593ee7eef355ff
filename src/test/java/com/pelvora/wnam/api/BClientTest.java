/*
 * Drives the business-client endpoints through MockMvc with an admin session, and through real
 * HTTP logins via the inherited httpLogin and page helpers. The first test posts a root client and
 * one subdivision to /lk/bclients and reads them back as the JSON tree. It then checks name
 * lookup, select and clear, and deletes the child before the parent, because deleting a parent
 * that still has a subdivision answers 500. The second test creates a client and a SITEOWNER user
 * bound to it directly through the managers. It then checks that the owner's cabinet pages and the
 * admin's /wnam page render.
 */
package com.pelvora.wnam.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.WebInterfaceUser;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.documents.BClient;
import com.pelvora.wnam.manager.BClientManager;
import com.pelvora.wnam.manager.WebInterfaceUserManager;
import com.pelvora.wnam.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;

/** Business clients: the tree kept through /lk/bclients and a client's cabinet after login. */
class BClientTest extends WnamContextTest {

    @Autowired
    private BClientManager clients;
    @Autowired
    private WebInterfaceUserManager users;

    @Test
    void clientTreeIsKeptThroughTheCabinet() throws Exception {
        MockHttpSession admin = login("admin", "admin");
        // The random suffix makes the name unique, so the filter over getRootClients finds this
        // test's client among any other root clients in the store.
        String root = "Сеть " + UUID.randomUUID();
        // An empty id and parent create a new root client; the response is not checked, and the
        // manager lookup that follows is what proves the client exists.
        mvc.perform(post("/lk/bclients").session(admin).param("id", "").param("name", root).param("parent", ""));
        // get() throws if the post stored nothing, so the test fails here rather than later.
        BClient parent = clients.getRootClients().stream().filter(c -> root.equals(c.getName())).findFirst().get();
        // Passing the root's id as parent makes this client its subdivision.
        mvc.perform(post("/lk/bclients").session(admin).param("id", "").param("name", root + " / кафе").param("parent", parent.getId()));

        JsonNode tree = new ObjectMapper().readTree(mvc.perform(get("/lk/bclients/root").session(admin))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        // The tree is a JSON array of root nodes; the loop keeps the one with the root's id, and
        // node stays null (so the next get throws) if it is missing.
        JsonNode node = null;
        for (JsonNode n : tree) {
            if (parent.getId().equals(n.get("id").asText())) {
                node = n;
            }
        }
        assertEquals(root, node.get("text").asText());
        // The root has exactly one subdivision, so it sits at index 0 of nodes; its id is reused
        // below for select and delete.
        String child = node.at("/nodes/0/id").asText();
        assertEquals(root + " / кафе", node.at("/nodes/0/text").asText());

        // The name lookup returns the bare name as the response body, not JSON, so it compares
        // directly with the string.
        assertEquals(root, mvc.perform(get("/wnam/bclients/name/" + parent.getId()).session(admin)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        // An unknown id answers 404 on name lookup, while select with an unknown id answers 500.
        assertEquals(404, mvc.perform(get("/lk/bclients/name/no-such-client").session(admin)).andReturn().getResponse().getStatus());
        assertEquals(200, mvc.perform(get("/wnam/bclients/select/" + child).session(admin)).andReturn().getResponse().getStatus());
        assertEquals(500, mvc.perform(get("/lk/bclients/select/no-such-client").session(admin)).andReturn().getResponse().getStatus());
        assertEquals(200, mvc.perform(get("/lk/bclients/clear").session(admin)).andReturn().getResponse().getStatus());

        // a client with subdivisions stays; the subdivision goes first
        assertEquals(500, mvc.perform(delete("/lk/bclients/" + parent.getId()).session(admin)).andReturn().getResponse().getStatus());
        // The subdivision is deleted first; find returns null once it is gone, which then lets the
        // parent's delete succeed.
        mvc.perform(delete("/lk/bclients/" + child).session(admin));
        assertEquals(null, clients.find(child));
        mvc.perform(delete("/lk/bclients/" + parent.getId()).session(admin));
        assertEquals(null, clients.find(parent.getId()));
    }

    @Test
    void businessClientCabinetAfterLogin() {
        BClient client = new BClient();
        client.setName("Клиент " + UUID.randomUUID());
        // create returns the stored client, whose id is needed to bind the owner and to build the
        // page URLs.
        client = clients.create(client);
        String login = "owner-" + UUID.randomUUID().toString().substring(0, 8);
        WebInterfaceUser owner = new WebInterfaceUser();
        owner.setLogin(login);
        // The password is stored as the MD5 of "login:password", so the plain password httpLogin
        // uses below is "admin".
        owner.setPassword(Utils.printMD5(login + ":admin"));
        owner.setRole(WebInterfaceUser.Role.SITEOWNER);
        owner.setEnabled(true);
        owner.setBclient(client.getId());
        users.create(owner);

        // httpLogin gives a cookie for a real HTTP session, unlike the MockHttpSession that login
        // returns.
        String cookie = httpLogin(login, "admin");
        ResponseEntity<String> cabinet = page(cookie, "/lk/bclients?bclient=" + client.getId());
        // The body is the assertion message, so a failed status shows the rendered error page.
        assertEquals(200, cabinet.getStatusCodeValue(), cabinet.getBody());
        // The cabinet must carry its heading and the tree endpoint URL that the page loads its
        // data from.
        assertTrue(cabinet.getBody().contains("Бизнес-клиенты") && cabinet.getBody().contains("/lk/bclients/root"));
        ResponseEntity<String> inner = page(cookie, "/lk/bclients_inner/sites?bclient=" + client.getId());
        assertEquals(200, inner.getStatusCodeValue(), inner.getBody());
        assertTrue(inner.getBody().contains("Площадки клиента"));

        String admin = httpLogin("admin", "admin");
        ResponseEntity<String> adminPage = page(admin, "/wnam/bclients?category=AUTH");
        assertEquals(200, adminPage.getStatusCodeValue(), adminPage.getBody());
        // The admin page under /wnam writes that prefix into its script as the base for its
        // requests.
        assertTrue(adminPage.getBody().contains("var base = '/wnam'"));
        // An inner page named "a+b" answers 500.
        assertEquals(500, page(admin, "/wnam/bclients_inner/a+b").getStatusCodeValue());
    }
}
