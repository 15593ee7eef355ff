/*
 * Holds the statement entries in a list created empty with the object; the getter returns that
 * same list, so callers add entries through it.
 */
package com.pelvora.wnam.web.api.payme.merchant;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of GetStatement: {"transactions": [...]}.
 */
public class GetStatement {
    private final List<Transaction> transactions = new ArrayList<>();

    public List<Transaction> getTransactions() {
        return transactions;
    }
}
