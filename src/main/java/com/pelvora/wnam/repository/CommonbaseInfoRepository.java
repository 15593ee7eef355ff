/*
 * Repository for CommonbaseInfo documents, inheriting everything from BaseRepository without
 * additions.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.CommonbaseInfo;

public interface CommonbaseInfoRepository extends BaseRepository<CommonbaseInfo>{
}
