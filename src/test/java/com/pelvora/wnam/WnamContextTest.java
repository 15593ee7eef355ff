package com.pelvora.wnam;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Base of the tests that need the application context: one context for all of them, against an
 * in-process mongo-java-server on a free port of 127.0.0.1, and a Hazelcast member of its own group
 * (so it never joins a running WNAM). The server listens on a random port, so JSP pages render.
 */
@SpringBootTest(classes = WNAM.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"hazelcast.group_name=wnam-test", "hazelcast.port_auto-increment=true"})
@AutoConfigureMockMvc
public abstract class WnamContextTest {

    private static final MongoServer MONGO = new MongoServer(new MemoryBackend() {
        // MongoDB's serverStatus gives uptime as a double and carries opcounters (the home page reads both)
        @Override
        public Document getServerStatus() {
            Document status = super.getServerStatus();
            status.put("uptime", ((Number) status.get("uptime")).doubleValue());
            status.put("opcounters", new Document("insert", 0).append("query", 0).append("update", 0).append("delete", 0));
            return status;
        }
    });
    private static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected TestRestTemplate http;

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/wnam");
    }

    /** Logs in through the login form (the first login as admin creates the account). */
    protected MockHttpSession login(String user, String password) throws Exception {
        return (MockHttpSession) mvc.perform(post("/login").param("username", user).param("password", password))
                .andReturn().getRequest().getSession();
    }

    /** Logs in over HTTP and returns the session cookie, for pages that must render their JSP. */
    protected String httpLogin(String user, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", user);
        form.add("password", password);
        ResponseEntity<String> res = http.postForEntity("/login", form, String.class);
        return res.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
    }

    /** GETs a page over HTTP with the given session cookie. */
    protected ResponseEntity<String> page(String cookie, String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        return http.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }
}
