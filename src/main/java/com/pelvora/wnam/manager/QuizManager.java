/*
 * Stores quizzes through BaseManager and adds lookups by owner. findNames and its per-owner form
 * delegate to repository queries that return Quiz objects, not plain strings.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.repository.QuizRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuizManager extends BaseManager<Quiz> {

	@Autowired
	private QuizRepository repository;

	@Override
	public QuizRepository getRepository() {
		return repository;
	}

	public List<Quiz> findNames() {
		return getRepository().findNames();
	}

	public List<Quiz> findNames(String user) {
		return getRepository().findNamesByOwner(user);
	}
	
	public List<Quiz> findByOwner(String user) {
		return getRepository().findByOwner(user);
	}
}
