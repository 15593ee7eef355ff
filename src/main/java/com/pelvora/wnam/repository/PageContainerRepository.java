/*
 * Repository for PageContainer documents; most reads exclude the thumbnail field, so containers
 * come back without it, and two queries return counts instead of documents.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.documents.PageContainerType;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface PageContainerRepository extends BaseRepository<PageContainer> {
    @Query(value = "{'type' : ?0}", fields = "{'thumbnail' : 0}")
    List<PageContainer> findByType(PageContainerType type);

    /**
     * The empty filter matches every container, giving the full list without thumbnails.
     */
    @Query(value = "{}", fields = "{'thumbnail' : 0}")
    List<PageContainer> findAllWithoutThumbnail();


    /**
     * Finds the container of the given type whose def flag is true.
     */
    @Query(value = "{'type' : ?0, 'def' : true}", fields = "{'thumbnail' : 0}")
    PageContainer findDefault(PageContainerType type);


    @Query(value = "{'_id' : ?0}", fields = "{'thumbnail' : 0}")
    PageContainer findParameters(String containerId);


    /**
     * count = true makes the query return the number of matches instead of the documents.
     */
    @Query(value = "{'owner': ?0}", count = true)
    Long countByOwner(String accountId);

    @Query(value = "{'needModeration': true}", count = true)
    Long countNeedModeration();

}
