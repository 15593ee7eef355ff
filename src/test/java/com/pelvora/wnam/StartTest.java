/*
 * Startup smoke test on the shared test context. It checks that the Hazelcast member is running,
 * that three UDP ports are already held, and that the login page answers 200.
 */
package com.pelvora.wnam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.HazelcastInstance;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The program's start: the context comes up and the services that bind at start are bound. */
class StartTest extends WnamContextTest {

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Test
    void servicesAreBoundAtStart() {
        assertTrue(hazelcastInstance.getLifecycleService().isRunning());
        // Binding a DatagramSocket to a port that is already held throws SocketException, so the
        // throw proves the port is in use. A bind that succeeds is closed at once and fails the
        // assertion.
        for (int port : new int[]{1812, 1813, 20001}) {
            assertThrows(SocketException.class, () -> new DatagramSocket(port).close(), "udp " + port);
        }
        assertEquals(200, http.getForEntity("/login", String.class).getStatusCodeValue());
    }
}
