/*
 * Stores RoscongressAuth records through BaseManager, adding a bulk save.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.roscongress.RoscongressAuth;
import com.pelvora.wnam.repository.RoscongressAuthRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoscongressAuthManager extends BaseManager<RoscongressAuth> {

	@Autowired
	private RoscongressAuthRepository repository;

	@Override
	public RoscongressAuthRepository getRepository() {
		return repository;
	}

	/**
	 * Saves the whole list in one saveAll call rather than one save per record.
	 */
	public void save(List<RoscongressAuth> result) {
		repository.saveAll(result);
	}

}
