/*
 * Schedules a task through ScheduledService that deletes CmdServiceLog and Flow documents older
 * than the autoclean setting. The age is counted in 30-day periods, and a setting of zero turns
 * cleanup off.
 */
package com.pelvora.wnam.manager;

import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.CmdServiceLog;
import com.pelvora.wnam.Flow;
import com.pelvora.wnam.services.ScheduledService;
import com.pelvora.wnam.utils.Utils;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ExpirationManager {
    @Autowired
    private MongoOperations mongoTemplate;
    @Autowired
    private ScheduledService scheduledService;
    @Autowired
    private SettingsManager settingsManager;

    @PostConstruct
    void init() {
        scheduledService.scheduleTask("remove_old_task", new RemoveOldTask(), 60, 60 * 60);
    }

    @SpringAware
    private static class RemoveOldTask implements Serializable, Runnable {
        private static final long serialVersionUID = 6956214785555084896L;

        private transient ExpirationManager expirationManager;

        @Autowired
        public void setExpirationManager(ExpirationManager expirationManager) {
            this.expirationManager = expirationManager;
        }

        @Override
        public void run() {
            expirationManager.deleteOld();
        }
    }

    public void deleteOld() {
        if (scheduledService.isDenyRunTasks())
            return;
        // A value of zero skips cleanup.
        int j = Utils.parseInt(settingsManager.find().getAutoclean());
        if (j == 0)
            return;
        // The 30L keeps the arithmetic in long. Example: j = 2 gives 5184000000 ms, which is 60
        // days back.
        long lastEntry = System.currentTimeMillis() - j * 30L * 24 * 3600 * 1000;
        // CmdServiceLog time is compared as a Date, and Flow time as raw milliseconds.
        mongoTemplate.remove(new Query(new Criteria("time").lte(new Date(lastEntry))), CmdServiceLog.class);
        mongoTemplate.remove(new Query(new Criteria("time").lte(lastEntry)), Flow.class);
    }
}
