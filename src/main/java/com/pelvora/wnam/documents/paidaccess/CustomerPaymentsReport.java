/*
 * Adds a customer id to the period report so the report covers one customer's payments.
 */
package com.pelvora.wnam.documents.paidaccess;

import com.pelvora.wnam.reports.PeriodReport;

/**
 * Period report over one customer's payments.
 */
public class CustomerPaymentsReport extends PeriodReport {
    private String customerId;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
