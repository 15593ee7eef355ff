/*
 * Repository for ConnectionInfo keyed by String ids, extending MongoRepository directly instead of
 * BaseRepository.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.services.connection.ConnectionInfo;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ConnectionInfoRepository extends MongoRepository<ConnectionInfo, String> {

}
