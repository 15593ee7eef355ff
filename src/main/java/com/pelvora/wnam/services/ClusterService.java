/*
 * Runs a two-node primary/secondary role scheme through a shared ClusterState repository, but only
 * when the system property CLUSTER_ROLE is PRIMARY or SECONDARY. Each second a reporter saves this
 * node's heartbeat and uptime. A checker reads all rows, treats a row whose default role differs
 * from its own as the peer, and decides from the age of the peer's heartbeat whether this node
 * runs background tasks. A secondary whose primary has been silent for over 10 s checks the
 * licence, flushes every FlushedCache and takes over. It returns to standby when the primary's
 * heartbeat comes back. Other code reads isRunBackgroundTasks and getCurrentClusterRole.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.ClusterState;
import com.pelvora.wnam.manager.FlushedCache;
import com.pelvora.wnam.manager.licenses.LicenseManager;
import com.pelvora.wnam.repository.ClusterStateRepository;
import com.pelvora.wnam.utils.Utils;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Класс для управления двухузловым кластером (PRIMARY / SECONDARY).
 */
@Service
@DependsOn({ "statisticService" })
public class ClusterService {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private LicenseManager licenseManager;

	@Autowired
	private ClusterStateRepository clusterStateRepository;

	@Autowired
	private Collection<FlushedCache> caches;

	private static final String ROLE_PRIMARY = "PRIMARY";
	private static final String ROLE_PRIMARY_DEAD = "PRIMARY_DEAD";
	private static final String ROLE_SECONDARY = "SECONDARY";
	private static final String ROLE_SECONDARY_DEAD = "SECONDARY_DEAD";
	private static final String ROLE_SECONDARY_TAKEOVER = "SECONDARY_TAKEOVER";

	// Включается, если задано системное свойство CLUSTER_ROLE
	private boolean isRemoteClusterConfig = false;

	// Разрешено ли выполнять фоновые задачи на этом узле
	private volatile boolean runBackgroundTasks = true;

	private volatile ThreadPoolTaskScheduler scheduler;

	private long ts_start;
	private ClusterState state;
	private ClusterState remote_state;

	@PostConstruct
	public void init() {
		String defaultClusterRole = "UNKNOWN";
		String cr = System.getProperty("CLUSTER_ROLE");
		// Any other value, or no value, leaves the role UNKNOWN, starts no scheduler and keeps
		// background tasks on.
		if (Utils.isData(cr) && ("PRIMARY".equals(cr) || "SECONDARY".equals(cr))) {
			defaultClusterRole = cr;
			isRemoteClusterConfig = true;
			// A secondary starts with background tasks off and turns them on only after a
			// takeover.
			if("PRIMARY".equals(cr)) {
				// По умолчанию pr=true, sc=true
			} else {
				// По умолчанию pr=true, sc=false, будет переключено в true если
				// умрёт primary
				runBackgroundTasks = false;
			}
		}
		ts_start = System.currentTimeMillis();
		state = new ClusterState(defaultClusterRole);
		remote_state = new ClusterState("UNKNOWN");
		if (isRemoteClusterConfig) {
			// The scheduler goes into the volatile field only after both tasks are scheduled, so
			// destroy sees either nothing or a running scheduler.
			new Thread(() -> {
				ThreadPoolTaskScheduler exec = new ThreadPoolTaskScheduler();
				exec.setPoolSize(5);
				exec.setThreadNamePrefix("ClusterServiceTaskScheduler");
				exec.initialize();
				// The period is in milliseconds, so both the reporter and the checker run every
				// second.
				exec.scheduleAtFixedRate(new ClusterServiceReporter(), 1000);
				exec.scheduleAtFixedRate(new ClusterServiceChecker(), 1000);
				scheduler = exec;
				log.info("Remote clustering is enabled, default role: {}", state.getDefaultRole());
			}).start();

		}
	}

	@PreDestroy
	public void destroy() {
		ThreadPoolTaskScheduler exec = scheduler;
		if (exec != null) {
			exec.shutdown();
		}
	}

	// Uptime is in whole seconds since init; for example, 90500 ms gives 90.
	class ClusterServiceReporter implements Runnable {
		@Override
		public void run() {
			state.setHeartbeat(System.currentTimeMillis());
			state.setUptime((System.currentTimeMillis() - ts_start) / 1000);
			clusterStateRepository.save(state);
		}
	}

	class ClusterServiceChecker implements Runnable {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// Возьмём все записи из таблицы ClusterState
			List<ClusterState> cs = clusterStateRepository.findAll();
			for (ClusterState s : cs) {
				// Выберем запись, не относящуюся к нам
				if (!s.getDefaultRole().equals(state.getDefaultRole())) {
					remote_state = s;
					if (state.getDefaultRole().equals(ROLE_PRIMARY)) {
						// Мы Primary: проверим heartbeat вторичного узла
						if (Math.abs(now - remote_state.getHeartbeat()) > 10000) {
							// Role changes to the peer row live only in memory; the reporter saves
							// only this node's state.
							remote_state.setCurrentRole(ROLE_SECONDARY_DEAD);
						}
						// A primary runs background tasks whatever the peer's state is.
						runBackgroundTasks = true;
					} else if (state.getDefaultRole().equals(ROLE_SECONDARY)) {
						// Мы Secondary: проверим heartbeat первичного узла
						if (Math.abs(now - remote_state.getHeartbeat()) > 10000) {
							// Первичный узел не отвечает
							remote_state.setCurrentRole(ROLE_PRIMARY_DEAD);
							// При первом переключении проверим лицензию и сбросим кэши
							if ( state.getCurrentRole().equals(ROLE_SECONDARY)) { // если Secondary
								if(!licenseManager.isEnabled("cluster")) {
									log.error("Cluster switchover is requested, but clustering is not licensed; abort action");
									return;
								}
								takeoverRole();
							}
							state.setCurrentRole(ROLE_SECONDARY_TAKEOVER);
							runBackgroundTasks = true;
						} else {
							// Первичный узел снова жив, а мы переключались -
							// вернёмся в роль SECONDARY
							if ( state.getCurrentRole().equals(ROLE_SECONDARY_TAKEOVER)) {
								log.warn("Cluster role change: from {} to {}", ROLE_SECONDARY_TAKEOVER, ROLE_SECONDARY);
								state.setCurrentRole(ROLE_SECONDARY);
								remote_state.setCurrentRole(ROLE_PRIMARY);
								runBackgroundTasks = false;
							}
						}
					}
				}
			}
		}
	}


	// It only flushes caches and logs; it does not change any role itself.
	public void takeoverRole() {
		// Сбросим все кэши
		log.warn("Cluster role change: from {} to {}", ROLE_SECONDARY, ROLE_SECONDARY_TAKEOVER);
		for(FlushedCache c : caches) {
			long n = c.flushCache();
			log.debug("Cache {} flushed: {}", c.getName(), n);
		}
	}

	public boolean isRunBackgroundTasks() {
		return runBackgroundTasks;
	}

	public String getCurrentClusterRole() {
		return state.getCurrentRole();
	}
}
