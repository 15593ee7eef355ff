/*
 * Checks the logs screen's live feed end to end over a real websocket. It logs in over HTTP for a
 * session cookie, opens a STOMP session that carries that cookie, subscribes to /topic/logs and
 * puts every frame into a blocking queue. It first sends /app/log-data until a reply arrives
 * holding a line that was logged before connecting. Then it adds an event through LogManager and
 * waits for that event to be pushed without asking. The queue is the only state shared between the
 * STOMP client's thread and the test thread.
 */
package com.pelvora.wnam.screens;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;

import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.logging.LogManager;

import java.lang.reflect.Type;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/** The logs screen's live feed: STOMP over the SockJS raw websocket /wnam/ws/websocket. */
class LiveLogsTest extends WnamContextTest {

    @LocalServerPort
    private int port;
    @Autowired
    private LogManager logManager;

    @Test
    void logDataAnswersAndNewEventsArePushed() throws Exception {
        String cookie = httpLogin("admin", "admin");
        // Logged before the socket opens: the reply to the first /app/log-data request is expected
        // to include it.
        LoggerFactory.getLogger(getClass()).warn("ws-before line");
        // each message carries the whole log buffer (up to 1000 lines), far above the clients' 8K/64K defaults
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // 1 << 20 is 1,048,576 bytes; both this container limit and the STOMP inbound limit below
        // are raised, since each applies to the frames received.
        container.setDefaultMaxTextMessageBufferSize(1 << 20);
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient(container));
        client.setInboundMessageSizeLimit(1 << 20);
        // Payloads are decoded as plain strings, matching the String.class returned by
        // getPayloadType below.
        client.setMessageConverter(new StringMessageConverter());
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.add("Cookie", cookie);
        headers.setOrigin("http://127.0.0.1:" + port);  // as the browser sends it (the endpoint takes its own origin)
        StompSession session = client.connect("ws://127.0.0.1:" + port + "/wnam/ws/websocket", headers,
                new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        session.subscribe("/topic/logs", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders h) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders h, Object payload) {
                // Runs on the client's thread; the blocking queue hands each frame over to the
                // test thread, which polls it.
                got.add((String) payload);
            }
        });
        // the server may take the SEND before the SUBSCRIBE (no receipts on the simple broker): ask until answered
        String answer = null;
        // At most 20 attempts of up to 500 ms each, so about 10 seconds before assertNotNull
        // fails.
        for (int i = 0; i < 20 && answer == null; i++) {
            session.send("/app/log-data", "");
            answer = got.poll(500, TimeUnit.MILLISECONDS);
        }
        assertNotNull(answer);
        assertTrue(answer.contains("ws-before line"));

        // a new event through LogManager goes out on /topic/logs within its one-second round, unasked
        Thread.sleep(1000);
        // Drops the frames received so far, so the wait below only looks at later ones.
        got.clear();
        Logger log = LoggerFactory.getLogger("wnam.test.livelogs");
        ((ch.qos.logback.classic.Logger) log).setLevel(Level.DEBUG);
        logManager.add(log, "aa:bb:cc:00:66:01", "10.66.0.1", null, null, "ws-pushed line");
        String pushed = "";
        // Keeps the latest non-null frame and stops once it holds the new line or after 5 seconds;
        // a poll started just before the deadline can wait up to 500 ms more.
        for (long end = System.currentTimeMillis() + 5000; !pushed.contains("ws-pushed line") && System.currentTimeMillis() < end; ) {
            String m = got.poll(500, TimeUnit.MILLISECONDS);
            pushed = m == null ? pushed : m;
        }
        assertTrue(pushed.contains("ws-pushed line"));
        // Ends the STOMP session; the client object is not stopped here.
        session.disconnect();
    }
}
