/*
 * Repository for RoscongressAuth documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.roscongress.RoscongressAuth;

public interface RoscongressAuthRepository extends BaseRepository<RoscongressAuth> {

}
