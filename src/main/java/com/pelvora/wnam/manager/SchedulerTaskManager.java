/*
 * Binds SchedulerTask persistence to BaseManager by handing it the injected
 * SchedulerTaskRepository; the class adds no methods of its own.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.SchedulerTask;
import com.pelvora.wnam.repository.SchedulerTaskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SchedulerTaskManager extends BaseManager<SchedulerTask>{

	@Autowired
	private SchedulerTaskRepository repository;

	@Override
	public SchedulerTaskRepository getRepository() {
		return repository;
	}

}
