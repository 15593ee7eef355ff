/*
 * Repository for AdvBlock documents, queried by owning users or by a contained page.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdvBlock;

import java.util.Collection;

import org.springframework.data.mongodb.repository.Query;

public interface AdvBlockRepository extends BaseRepository<AdvBlock> {


    /**
     * Matches blocks whose user equals any entry in the collection; an empty collection matches
     * none.
     */
    @Query("{'user' :  { $in: ?0}}")
    Collection<AdvBlock> findByUsers(Collection<String> users);

    AdvBlock findByPages(String pageId);
}
