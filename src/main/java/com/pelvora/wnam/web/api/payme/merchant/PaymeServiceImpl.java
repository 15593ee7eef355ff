/*
 * Handles Payme merchant requests. Each method first checks its required parameters and throws
 * FieldNotFoundException naming the missing one. It then loads a PaymentTransaction through
 * TariffManager, changes its state and returns a response object. checkPerformTransaction and
 * createTransaction look the transaction up by the account's customer_id. The other methods look
 * it up by the transaction id that createTransaction stores on it. The state is 1 after create and
 * 2 after perform, and cancel makes it negative. getStatement merges stored transactions with
 * PaymentStat records.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import com.pelvora.wnam.PaymentStat;
import com.pelvora.wnam.documents.paidaccess.PaymentTransaction;
import com.pelvora.wnam.documents.paidaccess.Tariff;
import com.pelvora.wnam.manager.PaymentStatManager;
import com.pelvora.wnam.manager.TariffManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service

public class PaymeServiceImpl {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private TariffManager tariffManager;

    @Autowired
    private PaymentStatManager paymentStatManager;

    /**
     * Read-only check of the customer's pending transaction. The request amount is in hundredths
     * of the stored amount, so a stored 12.5 must arrive as 1250.
     */
    public Allow checkPerformTransaction(Integer amount, Map<String, String> account) throws PaycomException {
        log.debug("CheckPerformTransaction amount: {}, account: {}", amount, account);
        if (account == null) {
            throw new FieldNotFoundException("params.account");
        }
        if (amount == null) {
            throw new FieldNotFoundException("params.amount");
        }

        PaymentTransaction tr = tariffManager.getByCustomer(account.get("customer_id"));
        if (tr == null) {
            throw new PaycomException(-31050)
                    .addMessage("ru", "Пользователь не найден")
                    .addMessage("en", "Customer not found")
                    .addMessage("uz", "Customer not found");
        } else if ((int) Math.round(tr.getAmount() * 100) != amount) {
            // Reached when the stored amount times 100, rounded, differs from the request, for
            // example a stored 12.5 (giving 1250) against an amount of 1249.
            throw new PaycomException(-31001)
                    .addMessage("ru", "Неверная сумма")
                    .addMessage("en", "Incorrect ammount")
                    .addMessage("uz", "Incorrect ammount");
        }
        return new Allow();
    }

    /**
     * Can be repeated with the same id. A different id on a transaction that already holds one is
     * rejected with -31051.
     */
    public CreateTransaction createTransaction(String id, Long time, Integer amount, Map<String, String> account) throws PaycomException {
        log.debug("CreateTransaction id: {}, time: {}, amount: {}, account: {}", id, time, amount, account);
        if (id == null) {
            throw new FieldNotFoundException("params.id");
        } else if (time == null) {
            throw new FieldNotFoundException("params.time");
        } else if (account == null) {
            throw new FieldNotFoundException("params.account");
        } else if (amount == null) {
            throw new FieldNotFoundException("params.amount");
        }

        String custId = account.get("customer_id");
        PaymentTransaction tr = tariffManager.getByCustomer(custId);

        if (tr == null) {
            throw new PaycomException(-31050)
                    .addMessage("ru", "Пользователь не найден")
                    .addMessage("en", "Customer not found")
                    .addMessage("uz", "Customer not found");
        } else if ((int) Math.round(tr.getAmount() * 100) != amount) {
            throw new PaycomException(-31001)
                    .addMessage("ru", "Неверная сумма")
                    .addMessage("en", "Incorrect ammount")
                    .addMessage("uz", "Incorrect ammount");
        } else if (tr.getTransactionId() != null && !id.equals(tr.getTransactionId())) {
            throw new PaycomException(-31051)
                    .addMessage("ru", "Транзакция уже обработана")
                    .addMessage("en", "Transaction is prosessed")
                    .addMessage("uz", "Transaction is prosessed");
        }
        // A transaction with no id yet is reset to CHECK and state 1. A repeat call with the same
        // id keeps whatever state the transaction has already reached.
        if (!id.equals(tr.getTransactionId())) {
            tr.setStatus(PaymentTransaction.Status.CHECK);
            tr.setState(1);
        }
        // A createTime of 0 means unset, so only the first call stamps it and repeat calls report
        // the same time.
        if (tr.getCreateTime() == 0) {
            tr.setCreateTime(System.currentTimeMillis());
        }
        tr.setTransactionId(id);
        // The updated transaction is written back under the customer id, together with the
        // transaction id set just above.
        tariffManager.addTransaction(custId, tr);

        CreateTransaction transaction = new CreateTransaction();
        transaction.setCreateTime(tr.getCreateTime());
        transaction.setState(tr.getState());
        // The response's transaction field carries the order id, not the id Payme sent.
        transaction.setTransaction(tr.getOrderId());
        return transaction;
    }

    /**
     * Only a transaction with a non-negative state that is not yet CONFIRM is moved to state 2. A
     * cancelled or already performed transaction is returned unchanged, so repeat calls give the
     * same perform time.
     */
    public PerformTransaction performTransaction(String id) throws PaycomException {
        log.debug("PerformTransaction id: {}", id);
        if (id == null) {
            throw new FieldNotFoundException("params.id");
        }

        PaymentTransaction tr = tariffManager.getByTransactionId(id);

        if (tr == null) {
            throw new PaycomException(-31003)
                    .addMessage("ru", "Транзакция не найдена")
                    .addMessage("en", "Transaction not found")
                    .addMessage("uz", "Transaction not found");
        } else if (tr.getState() >= 0 && tr.getStatus() != PaymentTransaction.Status.CONFIRM) {
            tr.setStatus(PaymentTransaction.Status.CONFIRM);
            tr.setState(2);
            tr.setPerformTime(System.currentTimeMillis());

            // Runs only on the first successful perform.
            tariffManager.performTransaction(tr);
        }
        return new PerformTransaction(tr.getOrderId(), tr.getPerformTime(), tr.getState());
    }

    /**
     * Cancelling works from any state: 1 becomes -1, 2 becomes -2, and -1 stays -1, so repeat
     * calls give the same result. The reason is stored as an Integer, and the cancel time is
     * stamped only once.
     */
    public CancelTransaction cancelTransaction(String id, Object reason) throws PaycomException {
        log.debug("CancelTransaction id: {}, reason: {}", id, reason);
        if (id == null) {
            throw new FieldNotFoundException("params.id");
        } else if (reason == null) {
            throw new FieldNotFoundException("params.reason");
        }

        PaymentTransaction tr = tariffManager.getByTransactionId(id);

        if (tr == null) {
            throw new PaycomException(-31003)
                    .addMessage("ru", "Транзакция не найдена")
                    .addMessage("en", "Transaction not found")
                    .addMessage("uz", "Transaction not found");
        } else {
            tr.setState(Math.abs(tr.getState()) * -1);
            tr.setCancelReason((Integer) reason);
            if (tr.getCancelTime() == 0) {
                tr.setCancelTime(System.currentTimeMillis());
            }
            // The map holds copies, so the cancelled state is put back under the customer's MAC.
            if (tr.getMac() != null) {
                tariffManager.addTransaction(tr.getMac(), tr);
            }
        }
        return new CancelTransaction(tr.getOrderId(), tr.getCancelTime(), tr.getState());
    }

    /**
     * Read-only. Times that were never set are returned as stored.
     */
    public CheckTransaction checkTransaction(String id) throws PaycomException {
        log.debug("CheckTransaction id: {}", id);
        if (id == null) {
            throw new FieldNotFoundException("params.id");
        }

        PaymentTransaction tr = tariffManager.getByTransactionId(id);

        if (tr == null) {
            throw new PaycomException(-31003)
                    .addMessage("ru", "Транзакция не найдена")
                    .addMessage("en", "Transaction not found")
                    .addMessage("uz", "Transaction not found");
        }

        log.debug("CheckTransaction id: {}, PaymentTransaction: {}", id, tr);

        return new CheckTransaction(tr.getOrderId(), tr.getState(), tr.getCreateTime(), tr.getPerformTime(), tr.getCancelTime(), tr.getCancelReason());
    }

    /**
     * Builds the statement for the range [from, to] from two sources. The listed set keeps each id
     * once, so a transaction found in both sources appears only with its first entry. Created
     * transactions that have no transaction id are skipped.
     */
    public GetStatement getStatement(Long from, Long to) throws PaycomException {
        log.debug("GetStatement from: {}, to: {}", from, to);
        if (from == null) {
            throw new FieldNotFoundException("params.from");
        } else if (to == null) {
            throw new FieldNotFoundException("params.to");
        }
        GetStatement statement = new GetStatement();
        Set<String> listed = new HashSet<>();
        // Transactions still kept as unprocessed, by creation time; then the performed ones that are
        // only kept as payments of a Payme tariff, by payment time.
        for (PaymentTransaction tr : tariffManager.findCreated(from, to)) {
            if (tr.getTransactionId() != null && listed.add(tr.getTransactionId())) {
                statement.getTransactions().add(new Transaction(tr.getTransactionId(), tr.getCreateTime(), tr.getState()));
            }
        }
        // Collects the ids of tariffs whose payment gateway vendor is PAYME. Payment records for
        // tariffs of any other vendor are left out below.
        Set<String> paymeTariffs = new HashSet<>();
        for (Tariff tar : tariffManager.findAll()) {
            if (tar.getPaymentGatewayVendor() == Tariff.PaymentGatewayVendor.PAYME) {
                paymeTariffs.add(tar.getId());
            }
        }
        for (PaymentStat ps : paymentStatManager.findByTime(from, to)) {
            if (paymeTariffs.contains(ps.getTariffId()) && listed.add(ps.getInvoiceId())) {
                // Payment records are reported with a fixed state of 2, using the invoice id as
                // the transaction id and the payment time as the time.
                statement.getTransactions().add(new Transaction(ps.getInvoiceId(), ps.getTime(), 2));
            }
        }
        return statement;
    }

    /**
     * Only checks that a password was sent, then reports success.
     */
    public Success changePassword(String password) throws PaycomException {
        log.debug("ChangePassword");
        if (password == null) {
            throw new FieldNotFoundException("params.password");
        }
        return new Success(true);
    }

}
