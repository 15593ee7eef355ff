package com.pelvora.wnam;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that need the application context: one context for all of them, against an
 * in-process mongo-java-server on a free port of 127.0.0.1, and a Hazelcast member of its own group
 * (so it never joins a running WNAM).
 */
@SpringBootTest(classes = WNAM.class, properties = {"hazelcast.group_name=wnam-test", "hazelcast.port_auto-increment=true"})
@AutoConfigureMockMvc
public abstract class WnamContextTest {

    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    private static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/wnam");
    }
}
