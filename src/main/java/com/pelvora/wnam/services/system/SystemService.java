/*
 * Reports the health of the Hazelcast cluster and of each member's host. getClusterInfo sends a
 * SystemInfoTask to every member through the distributed executor. On each member, Spring injects
 * that member's own SystemService, so getSystemInfo measures that member's RAM, CPU and disk. The
 * results are joined with member metadata, a count of scheduled tasks and the sizes of a fixed set
 * of named structures. mongodb_path is set once in init and chooses the filesystem whose disk
 * usage is reported, so init must have run before any task arrives.
 */
package com.pelvora.wnam.services.system;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.hazelcast.scheduledexecutor.IScheduledExecutorService;
import com.hazelcast.scheduledexecutor.IScheduledFuture;
import com.hazelcast.spring.context.SpringAware;
import com.pelvora.wnam.manager.AppParameterManager;
import com.pelvora.wnam.services.LinuxResourceCalculatorPlugin;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SystemService {
	private final Logger log = LoggerFactory.getLogger(getClass());
	@Autowired private AppParameterManager environment;
	@Qualifier("hazelcastInstance")
	@Autowired private HazelcastInstance hazelcastInstance;
	/**
	 * Directory whose filesystem is measured for disk usage; init sets it to "." (the process
	 * working directory) when the property is missing or empty.
	 */
	private String mongodb_path;
	
	@PostConstruct
	void init() {
		this.mongodb_path = environment.getProperty("mongodb_path");
		if (this.mongodb_path == null || this.mongodb_path.length() == 0)
			this.mongodb_path = ".";
	}

	public ClusterInfo getClusterInfo() {
		IExecutorService executorService = hazelcastInstance.getExecutorService("wnam_executor");
		// Holds one future per member present at submit time; each member runs the task on its own
		// host, so the results describe different machines.
		Map<Member, Future<SystemInfo>> futures = executorService.submitToAllMembers(new SystemInfoTask());
		ClusterInfo clusterInfo = new ClusterInfo();
		List<NodeInfo> nodes = new ArrayList<>();
		// Members are read from the current cluster view, so a member that joined after the submit
		// has no future and is reported without system info.
		for (Member member : hazelcastInstance.getCluster().getMembers()) {
			NodeInfo nodeInfo = new NodeInfo();
			nodeInfo.setUuid(member.getUuid());
			nodeInfo.setAddress(member.getAddress().toString());
			nodeInfo.setLiteMember(member.isLiteMember());
			nodeInfo.setVersion(member.getVersion().toString());
			try {
				// get() waits without a timeout, so this method lasts until the slowest member
				// answers; a failed or interrupted task is only logged, and the node is still
				// added without system info.
				Future<SystemInfo> future = futures.get(member);
				if (future != null)
					nodeInfo.setSystemInfo(future.get());
			} catch (InterruptedException | ExecutionException e) {
				log.error(e.toString());
			}
			nodes.add(nodeInfo);
		}
		clusterInfo.setNodes(nodes);
		IScheduledExecutorService scheduledExecutorService = hazelcastInstance.getScheduledExecutorService("wnam_scheduller");
		// Futures are grouped by owning member, and the total sums every list: lists of 2 and 3
		// give 5.
		Map<Member, List<IScheduledFuture<Object>>> scheduled = scheduledExecutorService.getAllScheduledFutures();
		int futuresCount = 0;
		for (List<IScheduledFuture<Object>> scheduledFutures : scheduled.values()) {
			futuresCount += scheduledFutures.size();
		}
		clusterInfo.setScheduledTasks(futuresCount);
		clusterInfo.setCache(getCacheSize());
		return clusterInfo;
	}

	/**
	 * Reads the current size of a fixed list of named structures: ordinary maps, replicated maps
	 * (access_point_map, sms_map, settings_map, parameters_map) and queues (sms_task_queue,
	 * controller_api_task_queue, schedulled_tasks_queue). Names are looked up exactly as written,
	 * so they must match the names used by the code that fills these structures.
	 */
	private List<CacheInfo> getCacheSize() {
		List<CacheInfo> cache = new ArrayList<>();
		cache.add(new CacheInfo("access_server_map", hazelcastInstance.getMap("access_server_map").size()));
		cache.add(new CacheInfo("site_map", hazelcastInstance.getMap("site_map").size()));
		cache.add(new CacheInfo("notification_map", hazelcastInstance.getMap("notification_map").size()));
		cache.add(new CacheInfo("notification_target_map", hazelcastInstance.getMap("notification_target_map").size()));
		cache.add(new CacheInfo("smpp_provider_map", hazelcastInstance.getMap("smpp_provider_map").size()));
		cache.add(new CacheInfo("access_point_map", hazelcastInstance.getReplicatedMap("access_point_map").size()));
		cache.add(new CacheInfo("active_access_point_map", hazelcastInstance.getMap("active_access_point_map").size()));
		cache.add(new CacheInfo("active_customers_map", hazelcastInstance.getMap("active_customers_map").size()));
		cache.add(new CacheInfo("dhcp_map", hazelcastInstance.getMap("dhcp_map").size()));
		cache.add(new CacheInfo("active_info_map", hazelcastInstance.getMap("active_info_map").size()));
		cache.add(new CacheInfo("sms_map", hazelcastInstance.getReplicatedMap("sms_map").size()));
		cache.add(new CacheInfo("sms_task_queue", hazelcastInstance.getQueue("sms_task_queue").size()));
		cache.add(new CacheInfo("ip_attempts_map", hazelcastInstance.getMap("ip_attempts_map").size()));
		cache.add(new CacheInfo("common_customers_map", hazelcastInstance.getMap("common_customers_map").size()));
		cache.add(new CacheInfo("connection_info_map", hazelcastInstance.getMap("connection_info_map").size()));
		cache.add(new CacheInfo("settings_map", hazelcastInstance.getReplicatedMap("settings_map").size()));
		cache.add(new CacheInfo("parameters_map", hazelcastInstance.getReplicatedMap("parameters_map").size()));
		cache.add(new CacheInfo("unprocessed_payment_transaction_map",
				hazelcastInstance.getMap("unprocessed_payment_transaction_map").size()));
		cache.add(new CacheInfo("controller_api_task_queue", hazelcastInstance.getQueue("controller_api_task_queue").size()));
		cache.add(new CacheInfo("controller_api_response_map", hazelcastInstance.getMap("controller_api_response_map").size()));
		cache.add(new CacheInfo("controller_api_sites_map", hazelcastInstance.getMap("controller_api_sites_map").size()));
		cache.add(new CacheInfo("caller_id_pool_map", hazelcastInstance.getMap("caller_id_pool_map").size()));
		cache.add(new CacheInfo("schedulled_tasks_map", hazelcastInstance.getMap("schedulled_tasks_map").size()));
		cache.add(new CacheInfo("schedulled_tasks_queue", hazelcastInstance.getQueue("schedulled_tasks_queue").size()));
		cache.add(new CacheInfo("counter_map", hazelcastInstance.getMap("counter_map").size()));
		cache.add(new CacheInfo("counter_5m_map", hazelcastInstance.getMap("counter_5m_map").size()));
		cache.add(new CacheInfo("socnet_unprocessed_map", hazelcastInstance.getMap("socnet_unprocessed_map").size()));
		cache.add(new CacheInfo("radius_stat_map", hazelcastInstance.getMap("radius_stat_map").size()));
		cache.add(new CacheInfo("mobileid_sessions_map", hazelcastInstance.getMap("mobileid_sessions_map").size()));
		cache.add(new CacheInfo("keys_map", hazelcastInstance.getMap("keys_map").size()));
		return cache;
	}

	public SystemInfo getSystemInfo() {
		// Both values start at 1, so on a system that is neither Windows nor Linux the RAM formula
		// gives (1-1)*100/1 = 0 rather than dividing by zero.
		long freeMemory = 1;
		long allMemory = 1;
		OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
		if (SystemUtils.IS_OS_WINDOWS) {
			freeMemory = osBean.getFreePhysicalMemorySize();
			allMemory = osBean.getTotalPhysicalMemorySize();
		} else if (SystemUtils.IS_OS_LINUX) {
			// On Linux, the available and total sizes come from the plugin instead of the MXBean.
			LinuxResourceCalculatorPlugin plugin = new LinuxResourceCalculatorPlugin();
			freeMemory = plugin.getAvailablePhysicalMemorySize();
			allMemory = plugin.getPhysicalMemorySize();
		}
		SystemInfo systemInfo = new SystemInfo();
		// Used RAM as a rounded percentage: a total of 8000 with 2000 free gives 6000*100.0/8000 =
		// 75.
		systemInfo.setRam((int) Math.round(((allMemory - freeMemory) * 100.0 / allMemory)));
		// getSystemCpuLoad gives a fraction from 0.0 to 1.0, so 0.37 becomes 37; when the load is
		// not available it returns a negative value, which stays negative here.
		systemInfo.setCpu((int) Math.round(osBean.getSystemCpuLoad() * 100));
		// Disk usage is that of the filesystem holding mongodb_path and is computed like RAM: a
		// total of 500 with 100 free gives 80.
		long diskSize = new File(this.mongodb_path).getTotalSpace();
		long diskFreeSize = new File(this.mongodb_path).getFreeSpace();
		systemInfo.setHdd((int) Math.round(((diskSize - diskFreeSize) * 100.0 / diskSize)));
		return systemInfo;
	}

	@SpringAware
	private static class SystemInfoTask implements Callable<SystemInfo>, Serializable {
		private static final long serialVersionUID = -7637850918009421725L;
		private transient SystemService systemService;
		@Autowired public void setSystemService(SystemService systemService) { this.systemService = systemService; }

		/**
		 * Runs on the receiving member, so the returned figures describe that member's host.
		 */
		@Override public SystemInfo call() {
			return systemService.getSystemInfo();
		}
	}
}
