/*
 * Stores Flow records through FlowManager via the flow helper and reads them back in two ways. One
 * is the admin's paged JSON endpoint for a single session; the other is getFlows, which merges a
 * customer's flows by URL path within a time window. Session and customer ids are specific to each
 * test, so results only see the records created here.
 */
package com.pelvora.wnam.network;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.pelvora.wnam.Flow;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.WnamContextTest;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.manager.sessions.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Flow records of a session: stored through FlowManager and shown by FlowSessionController. */
class FlowTest extends WnamContextTest {

    @Autowired
    private FlowManager flows;
    @Autowired
    private SessionManager sessions;

    /**
     * Builds a one-frame flow with the given fields and returns the stored copy from create.
     */
    private Flow flow(String sessionId, String customerId, long time, String url, long octets) {
        Flow f = new Flow();
        f.setSessionId(sessionId);
        f.setCustomerId(customerId);
        f.setTime(time);
        f.setUrl(url);
        f.setFrames(1);
        f.setOctets(octets);
        return flows.create(f);
    }

    @Test
    void storedFlowOfASessionIsShown() throws Exception {
        Session s = new Session();
        // The nanoTime suffix keeps the session id unique, so the page for it holds exactly this
        // one flow.
        s.setId("netflow-" + System.nanoTime());
        s.setIp("10.12.1.1");
        s.setStartTime(System.currentTimeMillis());
        s.setCustomerId("net-flow-cust");
        sessions.create(s);
        flow(s.getId(), "net-flow-cust", s.getStartTime(), "http://net.example/page", 1500);

        // start and length are the paging offset and size; rows come back under data.
        mvc.perform(post("/wnam/flows/page").session(login("admin", "admin"))
                .param("sessionId", s.getId()).param("start", "0").param("length", "10"))
                .andExpect(jsonPath("$.data", hasSize(1)))
                .andExpect(jsonPath("$.data[0].url").value("http://net.example/page"))
                .andExpect(jsonPath("$.data[0].octets").value(1500));
    }

    @Test
    void flowsOfACustomerAreMergedByPathWithinThePeriod() {
        // A fixed instant in the past, with offsets of 0 s, 1 s, 2 s and 10 s for the four flows.
        long t = 1_600_000_000_000L;
        flow("net-merge", "net-merge-cust", t, "http://net.example/a?x=1", 100);
        flow("net-merge", "net-merge-cust", t + 1000, "http://net.example/a?y=2", 20);
        flow("net-merge", "net-merge-cust", t + 2000, "http://net.example/b", 3);
        // This flow falls at t + 10 s, past the window's end at t + 2000 ms, so its 5000 octets
        // are not counted.
        flow("net-merge", "net-merge-cust", t + 10_000, "http://net.example/a", 5000);

        // Within [t, t + 2000] and the path "net.example/a", the two /a flows differing only by
        // query merge into one, and /b does not match the path. The result is a single record with
        // the query-free URL, 100 + 20 = 120 octets and 1 + 1 = 2 frames.
        List<Flow> merged = new ArrayList<>(flows.getFlows("net-merge-cust", new Date(t), new Date(t + 2000),
                Collections.singletonList("net.example/a")));
        assertEquals(1, merged.size());
        assertEquals("http://net.example/a", merged.get(0).getUrl());
        assertEquals(120, merged.get(0).getOctets());
        assertEquals(2, merged.get(0).getFrames());
    }
}
