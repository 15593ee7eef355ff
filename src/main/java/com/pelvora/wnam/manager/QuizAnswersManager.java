/*
 * Reads stored quiz answers from MongoDB and summarizes them. findByTime and getQuizReport build
 * the same query through MongoOperations: an optional site filter, the quiz id and an inclusive
 * time window. getQuizReport then groups every answer by question id into QuestionInfo entries,
 * typed by the quiz's question blocks.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.quiz.Answer;
import com.pelvora.wnam.documents.quiz.QuestionBlock;
import com.pelvora.wnam.documents.quiz.Quiz;
import com.pelvora.wnam.documents.quiz.QuizAnswers;
import com.pelvora.wnam.reports.QuestionInfo;
import com.pelvora.wnam.reports.QuizAnswersInfo;
import com.pelvora.wnam.reports.QuizReport;
import com.pelvora.wnam.repository.QuizAnswersRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
@Scope
public class QuizAnswersManager extends BaseManager<QuizAnswers> {

	@Autowired
	private QuizAnswersRepository repository;
	
	@Autowired
	private MongoOperations mongoTemplate;

	@Override
	public QuizAnswersRepository getRepository() {
		return repository;
	}

	/**
	 * Passes a sort on time, newest first, along with the quiz id and MAC.
	 */
	public QuizAnswers findByCustomerMac(String quizId, String customerMac) {		
		return repository.findByCustomerMac(quizId, customerMac, Sort.by(Sort.Direction.DESC, "time"));
	}
	
	public List<QuizAnswers> findByTime(String quizId, long startTime, long endTime, Collection<String> sites) {
		Query query;
		// A null sites collection means no site restriction; an empty one matches nothing, as
		// MongoDB's $in with an empty list matches no document.
		if (sites == null) {
			query = new Query();		
		} else {
			query = new Query(new Criteria("siteId").in(sites));
		}
		query.addCriteria(Criteria.where("quizId").is(quizId));
		// Both bounds are inclusive and compared directly with the stored time field.
		query.addCriteria(new Criteria().andOperator(
				new Criteria("time").gte(startTime),
				new Criteria("time").lte(endTime)));
		
		return mongoTemplate.find(query, QuizAnswers.class);
	}

	public QuizAnswersInfo getQuizReport(Quiz quiz, QuizReport report, Collection<String> sites) {
		
		Query query;
		if (sites == null) {
			query = new Query();		
		} else {
			query = new Query(new Criteria("siteId").in(sites));
		}
		query.addCriteria(Criteria.where("quizId").is(report.getQuizId()));
		// Report dates are turned into epoch milliseconds for the same inclusive window.
		query.addCriteria(new Criteria().andOperator(
				new Criteria("time").gte(report.getStartDate().getTime()),
				new Criteria("time").lte(report.getEndDate().getTime())));		
		
		QuizAnswersInfo result = new QuizAnswersInfo();
		List<QuizAnswers> list = mongoTemplate.find(query, QuizAnswers.class);
		Map<String, QuestionInfo> qMap = new HashMap<>();
		
		// Shown and passed both equal the number of answer documents found.
		result.setShown(list.size());
		result.setPassed(list.size());
		
		for (QuizAnswers qa : list) {
			for (Answer a : qa.getAnswerList()) {
				QuestionInfo qi = qMap.get(a.getQuestion());
				if (qi == null) {
					// A QuestionInfo is made the first time a question id appears, taking its type
					// from the quiz; answers to ids the quiz no longer has are skipped.
					QuestionBlock qb = quiz.getQuestionBlock(a.getQuestion());
					if (qb == null) {
						continue;
					}
					qi = new QuestionInfo(a.getQuestion(), qb.getType());
					qMap.put(a.getQuestion(), qi);
				}
				qi.addAnswers(a.getAnswers());
			}
		}
		
		result.getQuestions().addAll(qMap.values());

		return result;
	}

	
}
