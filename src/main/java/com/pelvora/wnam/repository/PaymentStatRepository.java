/*
 * Repository for PaymentStat documents, adding a lookup of one record by invoiceId.
 */
package com.pelvora.wnam.repository;

import com.pelvora.wnam.PaymentStat;

public interface PaymentStatRepository extends BaseRepository<PaymentStat> {

    PaymentStat findByInvoiceId(String invoiceId);

}
