/*
 * Repository for VoucherGroup documents, adding a listing of the groups for a userId.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.VoucherGroup;

import java.util.List;

public interface VoucherGroupRepository extends BaseRepository<VoucherGroup>{

    List<VoucherGroup> findByUserId(String userId);

}
