/*
 * Repository for BClient documents arranged as a tree through their parent field.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.BClient;

import java.util.List;

import org.springframework.data.mongodb.repository.Query;

public interface BClientRepository extends BaseRepository<BClient> {

    /**
     * Roots are clients whose parent is missing or explicitly null.
     */
    @Query("{ $or: [  { parent: { $exists: false}}, {'parent' : null}] }")
    List<BClient> getRootClients();

    List<BClient> findByParent(String parent);


}
