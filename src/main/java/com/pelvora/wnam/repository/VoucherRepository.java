/*
 * Repository for Voucher documents grouped by groupId: listing, counting and deleting by group,
 * optionally filtered by status.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.documents.Voucher;

import java.util.List;

public interface VoucherRepository extends BaseRepository<Voucher>{

    List<Voucher> findByGroupId(String groupId);

    /**
     * Returns the number of vouchers deleted for the group.
     */
    Long deleteByGroupId(String groupId);

    Long countByGroupId(String groupId);

    Long countByGroupIdAndStatus(String groupId, Voucher.Status status);

    List<Voucher> findByGroupIdAndStatus(String groupId, Voucher.Status status);
}
