/*
 * Repository for Page documents grouped by containerId; the external, internal and listing queries
 * leave out each page's content field.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.Page;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface PageRepository extends BaseRepository<Page> {
    List<Page> findByContainerId(String containerId);

    /**
     * Finds one page by container and name; the name field is matched against the systemName
     * argument.
     */
    Page findByContainerIdAndName(String containerId, String systemName);

    @Query(value = "{'containerId' : ?0, 'external' : true}", fields = "{'content' : 0}")
    List<Page> findExternal(String containerId);

    @Query(value = "{'containerId' : ?0, 'internal' : true}", fields = "{'content' : 0}")
    List<Page> findInternal(String containerId);

    /**
     * Returns every page of the container, without content.
     */
    @Query(value = "{'containerId' : ?0}", fields = "{'content' : 0}")
    List<Page> findAll(String containerId);
}
