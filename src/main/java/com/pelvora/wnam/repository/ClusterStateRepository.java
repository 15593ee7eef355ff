/*
 * Repository for ClusterState documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.ClusterState;

public interface ClusterStateRepository extends BaseRepository<ClusterState>{
}
