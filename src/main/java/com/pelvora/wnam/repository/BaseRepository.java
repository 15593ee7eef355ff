package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.BaseDocument;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base of the Mongo repositories; documents are keyed by their string id.
 */
@NoRepositoryBean
public interface BaseRepository<T extends BaseDocument> extends MongoRepository<T, String> {

    /**
     * All documents with only their id loaded.
     */
    @Query(value = "{}", fields = "{'_id' : 1}")
    List<T> getIds();
}
