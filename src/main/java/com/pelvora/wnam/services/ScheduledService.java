/*
 * Starts named periodic tasks on the Hazelcast cluster's scheduled executor so that each task name
 * is scheduled once per cluster. A background thread waits for the cluster to become ACTIVE. It
 * then takes a per-name lock in a shared map and schedules the task only when no earlier member
 * has marked that name as scheduled.
 */
package com.pelvora.wnam.services;

import com.hazelcast.cluster.ClusterState;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.hazelcast.scheduledexecutor.TaskUtils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScheduledService {

  private final Logger log = LoggerFactory.getLogger(getClass());
  @Qualifier("hazelcastInstance")
  @Autowired
  private HazelcastInstance hazelcastInstance;
  @Autowired
  private ClusterService clusterService;

  public void scheduleTask(String taskName, Runnable command, long initialDelay, long period) {
    // Polls the cluster state every 3 seconds. An interrupted sleep is ignored and polling goes
    // on.
    new Thread(() -> {
      while (hazelcastInstance.getCluster().getClusterState() != ClusterState.ACTIVE) {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
      }
      executeTask(taskName, command, initialDelay, period);
    }).start();
  }

  private void executeTask(String taskName, Runnable command, long initialDelay, long period) {
    IMap<String, Integer> lockMap = hazelcastInstance.getMap("lock_map");
    // tryLock does not wait. If another member holds the lock for this name, this member skips
    // scheduling entirely.
    if (lockMap.tryLock(taskName)) {
      try {
        Integer count = lockMap.get(taskName);
        // A count above zero means some member already scheduled this name.
        if (count != null && count > 0) {
          return;
        }
        IScheduledExecutorService executorService = hazelcastInstance.getScheduledExecutorService("wnam_scheduller");
        // initialDelay and period are in seconds. The task is wrapped with its name, so the
        // executor knows it by taskName.
        executorService.scheduleAtFixedRate(TaskUtils.named(taskName, command), initialDelay, period,
                TimeUnit.SECONDS);
        // The marker is written only after scheduling succeeds, so later callers with the same
        // name return early.
        lockMap.put(taskName, 1);
        log.debug("Start task " + taskName);
      } catch (Exception e) {
        // A scheduling failure is logged as an error. The lock is still released in finally.
        log.error("Failed to schedule task " + taskName, e);
      } finally {
        lockMap.unlock(taskName);
      }
    }
  }

  public boolean isDenyRunTasks() {
    // True when the cluster service reports that background tasks should not run here.
    return !clusterService.isRunBackgroundTasks();
  }
}
