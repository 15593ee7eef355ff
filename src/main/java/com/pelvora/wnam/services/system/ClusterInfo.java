/*
 * Plain holder for one cluster snapshot that SystemService.getClusterInfo fills: one entry per
 * member, the total number of scheduled tasks across members, and the sizes of shared cluster
 * structures.
 */
package com.pelvora.wnam.services.system;

import java.util.List;

public class ClusterInfo {
	private List<NodeInfo> nodes;
	private int scheduledTasks;
	private List<CacheInfo> cache;

	public List<NodeInfo> getNodes() {
		return nodes;
	}

	public void setNodes(List<NodeInfo> nodes) {
		this.nodes = nodes;
	}

	public int getScheduledTasks() {
		return scheduledTasks;
	}

	public void setScheduledTasks(int scheduledTasks) {
		this.scheduledTasks = scheduledTasks;
	}

	public List<CacheInfo> getCache() {
		return cache;
	}

	public void setCache(List<CacheInfo> cache) {
		this.cache = cache;
	}
}
