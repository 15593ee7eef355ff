/*
 * Gives cluster state documents the generic operations of BaseManager, backed by the injected
 * ClusterStateRepository.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.ClusterState;
import com.pelvora.wnam.repository.ClusterStateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusterStateManager extends BaseManager<ClusterState>
{
	@Autowired
	private ClusterStateRepository repository;

	public ClusterStateRepository getRepository()
	{
		return repository;
	}
}
