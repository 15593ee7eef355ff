/*
 * Repository for AdvBlockPage documents, with a lookup by name and a batch fetch by ids.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.AdvBlockPage;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface AdvBlockPageRepository extends BaseRepository<AdvBlockPage> {

    AdvBlockPage findByName(String name);

    /**
     * Excludes the content field, so the returned pages come back without their content.
     */
    @Query(value = "{'_id' : { $in: ?0}}", fields = "{'content' : 0}")
    List<AdvBlockPage> findNames(Iterable<String> ids);


}
