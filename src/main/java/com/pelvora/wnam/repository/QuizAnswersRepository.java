/*
 * Repository for QuizAnswers documents, looked up by quiz id and customer mac.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.quiz.QuizAnswers;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.repository.Query;

public interface QuizAnswersRepository extends BaseRepository<QuizAnswers> {

    /**
     * answerList is left out of the returned record, and the Sort parameter applies ordering to
     * the query.
     */
    @Query(value = "{'quizId' : ?0, 'customerMac' : ?1}", fields = "{'answerList' : 0}")
    QuizAnswers findByCustomerMac(String quizId, String customerMac, Sort sort);

}
