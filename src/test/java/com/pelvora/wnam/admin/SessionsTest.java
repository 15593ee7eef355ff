/*
 * Exercises the session, incomplete-authorization, flow and cache screens over MockMvc, seeding
 * each through its manager or cache bean and reading the effect back the same way. A customer is
 * created first and a session is linked to it by customer id and MAC, because the session screens
 * report the owning customer with the session. The SMS request cache, the connection-info cache
 * and the caller-ID pool are shared beans, so each test puts in its own key and, for the pool,
 * puts the earlier number list back afterwards.
 */
package com.pelvora.wnam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pelvora.wnam.AccessMethod;
import com.pelvora.wnam.CallIDPoolItem;
import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Flow;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.SmsRequestItem;
import com.pelvora.wnam.SmsStat;
import com.pelvora.wnam.documents.SmsDirection;
import com.pelvora.wnam.manager.CustomerManager;
import com.pelvora.wnam.manager.FlowManager;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.CallerIDPoolService;
import com.pelvora.wnam.services.connection.ConnectionInfo;
import com.pelvora.wnam.services.connection.ConnectionInfoCache;
import com.pelvora.wnam.services.sms.SmsQCache;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/** Sessions, incomplete authorizations, flow sessions and the cache screens. */
class SessionsTest extends AdminTest {

    @Autowired
    private CustomerManager customers;
    @Autowired
    private SessionManager sessions;
    @Autowired
    private FlowManager flows;
    @Autowired
    private SmsQCache smsCache;
    @Autowired
    private ConnectionInfoCache connectionCache;
    @Autowired
    private CallerIDPoolService callerIdPool;

    /**
     * Stores a session linked to the customer by MAC and id, started one minute (60000 ms) ago so
     * its start time lies in the past; the flow test reuses that start time as the flow's time.
     */
    private Session session(Customer c, String ip) {
        Session s = new Session();
        s.setMac(c.getMac());
        s.setCustomerId(c.getId());
        s.setIp(ip);
        s.setStartTime(System.currentTimeMillis() - 60000);
        return sessions.create(s);
    }

    /**
     * Every customer from this helper has the phone 79990550201; tests tell them apart by MAC.
     */
    private Customer customer(String mac) {
        Customer c = new Customer();
        c.setMac(mac);
        c.setPhone("79990550201");
        return customers.create(c);
    }

    @Test
    void sessionsAreSearchedOpenedBlockedListedAndDeleted() throws Exception {
        Customer c = customer("AA:BB:CC:55:02:01");
        Session s = session(c, "10.55.2.1");
        MockHttpSession admin = admin();

        // Opening the sessions page by MAC fills both the customer and the sites model attributes.
        mvc.perform(get("/wnam/sessions").session(admin).param("mac", c.getMac())).andExpect(model().attributeExists("customer", "sites"));
        // Filtering by mac leaves only this customer's session, so its IP is in row 0; the next
        // request reaches the same row through the generic search by IP.
        mvc.perform(get("/wnam/sessions/page").session(admin).param("start", "0").param("length", "10").param("mac", c.getMac()))
                .andExpect(jsonPath("$.data[0].ip").value("10.55.2.1"));
        mvc.perform(get("/wnam/sessions/page").session(admin).param("start", "0").param("length", "10").param("search[value]", "10.55.2.1"))
                .andExpect(jsonPath("$.data[0].mac").value(c.getMac()));
        mvc.perform(get("/wnam/sessions/get").session(admin).param("id", s.getId())).andExpect(jsonPath("$.customer.phone").value("79990550201"));

        // sessionId carries the id followed by a space and a description, and the reply must echo
        // the bare id. isBlock=true also blocks the customer with until -1, read back next.
        mvc.perform(post("/wnam/sessions/stop").session(admin).param("sessionId", s.getId() + " описание").param("isBlock", "true"))
                .andExpect(jsonPath("$.id").value(s.getId()));
        assertEquals(-1, customers.find(c.getId()).getBlock().getUntil());
        mvc.perform(post("/wnam/sessions/flush").session(admin).param("mac", c.getMac())).andExpect(content().string("0"));
        // to_list WHITE marks the customer with smsCode WL, the same mark the CSV white-list
        // upload gives, and replies true; a MAC with no customer replies false.
        mvc.perform(post("/wnam/sessions/to_list").session(admin).param("mac", c.getMac()).param("list", "WHITE"))
                .andExpect(content().string("true"));
        assertEquals("WL", customers.find(c.getId()).getSmsCode());
        mvc.perform(post("/wnam/sessions/to_list").session(admin).param("mac", "AA:BB:CC:55:02:99").param("list", "WHITE"))
                .andExpect(content().string("false"));

        // Delete by MAC removes the session, so find by its id returns null.
        mvc.perform(post("/wnam/sessions/delete").session(admin).param("mac", c.getMac())).andExpect(status().isOk());
        assertNull(sessions.find(s.getId()));
    }

    @Test
    void incompleteAuthIsShownAndRemoved() throws Exception {
        // Puts an unfinished SMS authorization into the cache, keyed by phone, with code 1234 and
        // a send direction; the incomplete screen lists these cache entries.
        smsCache.put("79990550202", new SmsRequestItem(new SmsStat("10.55.2.2", "AA:BB:CC:55:02:02", "79990550202",
                System.currentTimeMillis(), null, "1234", AccessMethod.SMS, SmsDirection.SEND)));
        MockHttpSession admin = admin();
        // The data model attribute is cast to the list of cached items; the stream check finds
        // this entry among any others already cached.
        List<SmsRequestItem> shown = (List<SmsRequestItem>) mvc.perform(get("/wnam/incomplete").session(admin))
                .andReturn().getModelAndView().getModel().get("data");
        assertTrue(shown.stream().anyMatch(i -> "79990550202".equals(i.getSmsStat().getPhone())));
        // id[] is the array form of the parameter; posting the phone removes that cache entry, so
        // get returns null.
        mvc.perform(post("/wnam/incomplete").session(admin).param("id[]", "79990550202")).andExpect(status().isOk());
        assertNull(smsCache.get("79990550202"));
    }

    @Test
    void flowsOfASessionAreListed() throws Exception {
        Session s = session(customer("AA:BB:CC:55:02:03"), "10.55.2.3");
        // One flow of 1500 octets is linked to the session by id, timed at the session's start.
        Flow f = new Flow();
        f.setSessionId(s.getId());
        f.setUrl("sample.example");
        f.setTime(s.getStartTime());
        f.setOctets(1500);
        flows.create(f);
        MockHttpSession admin = admin();
        mvc.perform(get("/wnam/flows").session(admin).param("sessionId", s.getId())).andExpect(model().attributeExists("session", "customer"));
        // The flow page is a POST, unlike the other page requests; recordsTotal 1 shows only this
        // session's flow is counted.
        mvc.perform(post("/wnam/flows/page").session(admin).param("sessionId", s.getId()).param("start", "0").param("length", "10"))
                .andExpect(jsonPath("$.data[0].url").value("sample.example")).andExpect(jsonPath("$.recordsTotal").value(1));
    }

    @Test
    void connectionCacheEntryIsShownAndReset() throws Exception {
        // Caches an entry by MAC with a null second argument, a loopback address and a port name;
        // the key the cache assigns is read back because the reset endpoint takes the key, not the
        // MAC.
        connectionCache.cacheEntryMac("AA:BB:CC:55:02:04", null, "127.0.0.55", "sampleport");
        String key = connectionCache.getByMac("AA:BB:CC:55:02:04").getKey();
        MockHttpSession admin = admin();
        List<ConnectionInfo> shown = (List<ConnectionInfo>) mvc.perform(get("/wnam/cache_ci").session(admin))
                .andReturn().getModelAndView().getModel().get("ci");
        assertTrue(shown.stream().anyMatch(ci -> key.equals(ci.getKey())));
        // The first reset reports the deleted key; the second, for a key that is gone, returns the
        // failure text.
        mvc.perform(post("/wnam/cache_ci/reset").session(admin).param("ctype", "ci").param("key", key))
                .andExpect(content().string("Cache entry '" + key + "' is deleted"));
        mvc.perform(post("/wnam/cache_ci/reset").session(admin).param("ctype", "ci").param("key", key))
                .andExpect(content().string("Cache entry deletion failed"));

        // Saves the pool's current numbers and adds one more, so the pool screen can be checked
        // without losing existing entries.
        List<String> numbers = callerIdPool.getCache().stream().map(CallIDPoolItem::getPhone).collect(Collectors.toList());
        List<String> withMine = new ArrayList<>(numbers);
        withMine.add("74950550205");
        callerIdPool.updatePool(withMine);
        List<CallIDPoolItem> pool = (List<CallIDPoolItem>) mvc.perform(get("/wnam/cache_pool").session(admin))
                .andReturn().getModelAndView().getModel().get("pool");
        // The pool is put back before the assertion, so a failing check still leaves the shared
        // pool as it was.
        callerIdPool.updatePool(numbers);
        assertTrue(pool.stream().anyMatch(p -> "74950550205".equals(p.getPhone())));
    }
}
