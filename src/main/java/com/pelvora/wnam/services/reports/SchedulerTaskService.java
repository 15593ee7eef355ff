/*
 * Runs report tasks on cron schedules across a Hazelcast cluster. Tasks live as ReportTask entries
 * in a shared map. On each member a scheduler loop, serialized across the cluster by a lock,
 * checks every ten seconds which entries are due, stamps them and puts them on a shared bounded
 * queue. A runner loop takes tasks off the queue, runs them and writes their state back, and
 * running a task calls into sendReports, which hands activity-period reports to
 * ActivityTimeReport. loadTasks fills the map from storage once per cluster, and addTask and
 * deleteTask change it afterwards.
 */
package com.pelvora.wnam.services.reports;

import com.hazelcast.config.Config;
import com.hazelcast.config.QueueConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IMap;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.documents.SchedulerTask;
import com.pelvora.wnam.manager.SchedulerTaskManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Service;

@Service
public class SchedulerTaskService {
    
    private final static Logger log = LoggerFactory.getLogger(SchedulerTaskService.class);
    
    @Autowired
    private SchedulerTaskManager taskManager;
    @Autowired
    private ActivityTimeReport activityTimeReport;
    @Autowired 
    private Config config;
    @Qualifier ("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    /**
     * Shared across members; values are serialized copies, so a changed task must be put back
     * before others see the change.
     */
    private Map<String, ReportTask> tasks;
    /**
     * Per-member cache of parsed cron expressions, keyed by expression text and not shared through
     * Hazelcast.
     */
    private final Map<String, CronSequenceGenerator> cronSequences = new ConcurrentHashMap<>();
    private IMap<String,Integer> lockMap;
    /**
     * Distributed queue of due tasks, capped at 1000 entries by the config added in init.
     */
    private BlockingQueue<ReportTask> queue;

    @PostConstruct
    public void init() {
        lockMap = hazelcastInstance.getMap("lock_map");
        tasks = hazelcastInstance.getMap("schedulled_tasks_map");
        config.addQueueConfig(new QueueConfig("schedulled_tasks_queue").setMaxSize(1000));
        queue = hazelcastInstance.getQueue("schedulled_tasks_queue");
        // Work starts after a 30 second delay on a separate thread, and an interrupt only shortens
        // the wait. Tasks are loaded before the scheduler and runner threads start.
        new Thread(() -> {
            try {
                Thread.sleep(30_000l);
            } catch (InterruptedException ignored) {
            } 
            loadTasks();                 
            new Thread(this::scheduleTasks).start();        
            new Thread(this::runTasks).start();
            log.debug("SchedulerTaskService started");
        }).start();
    }
    
    private void loadTasks() {
        // Only one member loads: it holds the lock, and the value 1 stored under the same key
        // tells later members that loading has already happened. A member that fails tryLock skips
        // loading.
        if (lockMap.tryLock("schedulled_tasks_load")) {
            try { 
                final Integer load = lockMap.get("schedulled_tasks_load");
                if (load != null && load > 0) {
                    return;
                }
                for (SchedulerTask task: taskManager.findAll()) {
                    addSchedulerTask(task);
                }
                lockMap.put("schedulled_tasks_load", 1);
            } finally {
                lockMap.unlock("schedulled_tasks_load");
            } 
        }
    } 
    
    /**
     * Example: a daily 23:59 task last run at 10:00 has its next time at 23:59:00 that day, so it
     * is queued on the first pass at or after 23:59:00.
     */
    private void scheduleTasks() {
        boolean stop = false;
        while (!stop) {
            try {
                Thread.sleep(10_000);
                // The lock keeps two members from queuing the same due task in one pass; a member
                // that cannot lock waits for the next pass.
                if (lockMap.tryLock("schedulled_tasks_run")) {
                    try {
                        for (ReportTask task: tasks.values()) {
                            CronSequenceGenerator sequence = cronSequences.get(task.getCron());
                            if (sequence == null) {
                                sequence = new CronSequenceGenerator(task.getCron());
                                cronSequences.put(task.getCron(), sequence);
                            }                            
                            final Date now = new Date();
                            // A null last run counts from now, so such a task is not due in this
                            // pass.
                            Date date = task.getLastTimeRun();
                            if (date == null) {
                                date = now;
                            }
                            Date nextDate = sequence.next(date);
                            if (nextDate.compareTo(now) <= 0) {
                                // Stamping the last run before queuing moves the next time
                                // forward, so later passes do not queue the task again while it
                                // waits.
                                task.setLastTimeRun(now);
                                tasks.put(task.getId(), task); //update state to hazelcast                               
                                // add throws when the queue is full; the exception is caught below
                                // and logged, and the loop keeps going.
                                queue.add(task); 
                            }
                        }
                    } finally {
                        lockMap.unlock("schedulled_tasks_run");
                    } 
                }                 
            } catch (InterruptedException | HazelcastInstanceNotActiveException e) {
                // Interruption or a stopped Hazelcast instance ends the loop; other errors are
                // logged and the loop continues.
                log.error(e.toString());
                stop = true;
            } catch (Exception e) {
                log.error(e.toString());
            }            
        }
    }
    
    private void runTasks() {
        boolean stop = false;
        while (!stop) {
            try {
                // take blocks until a due task has been queued by any member.
                final ReportTask task = queue.take();  
                // run replaces lastTimeRun, so the stamp set by scheduleTasks is kept aside for
                // comparison with the stored entry.
                final Date queuedRun = task.getLastTimeRun();
                task.run();
                // Write back only if the entry still exists and is the one that was queued.
                tasks.computeIfPresent(task.getId(), (id, current) ->
                        Objects.equals(queuedRun, current.getLastTimeRun()) ? task : current); //update state to hazelcast 
            } catch (InterruptedException | HazelcastInstanceNotActiveException e) {
                log.error(e.toString());
                stop = true;
            } catch (Exception e) {
                log.error(e.toString());
            }  
        }
    }
    
    /**
     * Replaces any existing entry with the same id; the new entry's last run starts at now.
     */
    public void addTask(SchedulerTask task) {
        deleteTask(task.getId());
        addSchedulerTask(task);
    }
    
    /**
     * Only the map entry is removed; a copy already in the queue still runs, but its result is not
     * written back.
     */
    public void deleteTask(String taskId) {
        tasks.remove(taskId);
    }    
    
    private void addSchedulerTask(SchedulerTask task) {
        String cron = null;
        // Schedules map to six-field cron expressions (second, minute, hour, day, month, weekday),
        // all firing at 23:59:00 except CRON, which uses the task's own expression.
        switch (task.getSchedule()) {
            case CRON:
                cron = task.getCron();
                break;
            case DAY:
                cron = "0 59 23 * * ?";
                break;
            case WEEK:
                cron = "0 59 23 * * 7";
                break;
            case MONTH:
                // Fires on days 28 to 31; ReportTask.run then skips every day that is not the
                // month's last.
                cron = "0 59 23 28-31 * ?"; 
                break;
        }
        // A schedule with no matching case leaves cron null, and the task is not added.
        if (cron != null) {
            if (!cronSequences.containsKey(cron)) {
                cronSequences.put(cron, new CronSequenceGenerator(cron));
            }
            tasks.put(task.getId(), new ReportTask(task, cron));
        }
    }  
    
    public void sendReports(SchedulerTask task) {
        // Only activity-period reports are sent; other report types do nothing.
        if (task.getReportType() == SchedulerTask.ReportType.ACTIVITY_PERIOD) {
            activityTimeReport.sendReport(task);
        }
    }
    
    @SpringAware
    public static class ReportTask implements Runnable, Serializable {

        private final String cron;
        private final SchedulerTask task;
        private Date lastTimeRun;
        private transient SchedulerTaskService taskService;
        
        ReportTask(SchedulerTask task, String cron) {
            this.task = task;
            this.cron = cron;
            // The schedule counts from the time the task is added; a null last run never became due.
            this.lastTimeRun = new Date();
        }

        public String getCron() {
            return cron;
        }
        
        @Autowired
        public void setTaskService(SchedulerTaskService taskService) {
            this.taskService = taskService;
        }
        
        @Override
        public void run() {
            // Example: on 28 February in a non-leap year the actual maximum is 28, so the report
            // is sent; on 28 March it is 31, so the run returns without sending and lastTimeRun
            // keeps the stamp from scheduleTasks.
            if (task.getSchedule() == SchedulerTask.ScheduleType.MONTH) {
                final Calendar c = Calendar.getInstance();
                if (c.get(Calendar.DAY_OF_MONTH) != c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    return;
                }
            }
            log.info("Start report task {}", task.getReport());
            taskService.sendReports(task);
            // Set only after sendReports returns; if sending throws, the stamp from scheduleTasks
            // remains.
            lastTimeRun = new Date(); 
        }

        Date getLastTimeRun() {
            return lastTimeRun;
        }

        void setLastTimeRun(Date lastTimeRun) {
            this.lastTimeRun = lastTimeRun;
        }
    
        public String getId() {
            return task.getId();
        }
    }
}
