/*
 * Repository for Quiz documents, with listings that omit questionBlocks and a full fetch by owner.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.quiz.Quiz;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface QuizRepository extends BaseRepository<Quiz> {


    /**
     * The empty filter returns every quiz, each without its questionBlocks.
     */
    @Query(value = "{}", fields = "{'questionBlocks' : 0}")
    List<Quiz> findNames();

    @Query(value = "{'owner' : ?0}", fields = "{'questionBlocks' : 0}")
    List<Quiz> findNamesByOwner(String accountId);

    List<Quiz> findByOwner(String accountId);
}
