/*
 * Enforces a like or repost after social login. addForCheck records a client MAC with a deadline
 * in a Hazelcast map shared across the cluster. A scheduled task later verifies each expired entry
 * and stops that MAC's active session when verification fails. Entries are removed once checked,
 * whatever the result, and only FB entries are queried; other networks pass.
 */
package com.pelvora.wnam.services.socnet;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.Session;
import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.manager.sessions.SessionManager;
import com.pelvora.wnam.services.ScheduledService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SocnetRepostChecker {
    private final Logger   log = LoggerFactory.getLogger(getClass());
    
    private Map<String, Data> unprocessed;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private SocnetFactory socnetFactory;

    @Qualifier("hazelcastInstance")
	@Autowired
    private HazelcastInstance hazelcastInstance;
    
    @Autowired
    private ScheduledService scheduledService;

    @PostConstruct
    void init() {
        // init must run before addForCheck because it binds the distributed map. The task is
        // scheduled with an initial value of 0 and a period of 10, in the units scheduleTask uses.
        this.unprocessed =  hazelcastInstance.getMap("socnet_unprocessed_map");
        scheduledService.scheduleTask("socnet_check_repost_task", new CheckForRepostTask(), 0L, 10L);
    }

    public void addForCheck(String mac, Data userData) {
        log.debug("addForCheck MAC=" + mac + ", t=" +userData.getTime());
        // A later call for the same MAC replaces the pending entry and its deadline.
        unprocessed.put(mac, userData);
    }

    private void checkForRepost() {
        if(scheduledService.isDenyRunTasks()) return;
        if (unprocessed.isEmpty()) return;

        Data p;
        boolean v;
        Session s;
        long now = System.currentTimeMillis();
        Map<String, Data> remove = new HashMap<>();
        int i;
        for(String mac: unprocessed.keySet()){
            p = unprocessed.get(mac);
            i = 0;
            // Only entries past their deadline are handled; the rest wait for a later tick. i
            // stays 0 unless a session is stopped, and it is only logged.
            if(now > p.getTime()) {
                v = verifyReposting(p);
                if (!v) {
                    s = sessionManager.findActiveByMac(mac);
                    if (s != null)
                        i = sessionManager.stopSession("-",s,false);
                }
                remove.put(mac, p);
                log.debug("checkForRepost MAC=" + mac + ", verify=" + v+", action_result="+i+
                        ", t=" +p.getTime()+", now="+now);
            }
        }
        // Removals are collected first and done with remove(key, value), so an entry replaced by
        // addForCheck during the pass is kept for its own deadline.
        for (Map.Entry<String, Data> e : remove.entrySet())
            unprocessed.remove(e.getKey(), e.getValue());
    }

    private boolean verifyReposting(Data p) {
        SocnetService socnetService = socnetFactory.getSocnetService(p.getSocnetType());
        
        // Only FB is asked through its service; any other type counts as verified.
        if (p.getSocnetType() == SocnetType.FB)
            return socnetService.isLikedOrRepost(p.getToken(), p.getRepost());
        else 
            return true;
    }

    /**
     * Serializable because instances are stored in the Hazelcast map.
     */
    public static class Data implements Serializable {
		private static final long serialVersionUID = -5316135524445118185L;
        
		private final Token token;
        private final SocnetType socnetType;
        private final String repost;
        private final long time;


        public Data(Token token, SocnetType socnetType, String objectRepost, int allowedDelay) {
            this.token = token;
            this.socnetType = socnetType;
            this.repost = objectRepost;
            // Deadline in epoch milliseconds; the 1000L keeps the product a long. E.g.
            // allowedDelay 30 gives now + 30000.
            this.time = System.currentTimeMillis() + allowedDelay * 1000L;
        }

        public Token getToken() {
            return token;
        }

        SocnetType getSocnetType() {
            return socnetType;
        }

        public String getRepost() {
            return repost;
        }

        public long getTime() {
            return time;
        }

       }

    @SpringAware
    private static class CheckForRepostTask implements Runnable, Serializable {
		private static final long serialVersionUID = -4287337418004982689L;
		private transient SocnetRepostChecker socnetRepostChecker;


        @Override
        public void run() {
            socnetRepostChecker.checkForRepost();
        }

        @Autowired
        public void setSocnetRepostChecker(SocnetRepostChecker socnetRepostChecker) {
            this.socnetRepostChecker = socnetRepostChecker;
        }

    }

}
