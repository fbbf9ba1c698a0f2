/*
 * Wraps a list of account strings as a Serializable value; hasAccounts is false for both a null
 * list and an empty one.
 */
package com.netease.nimlib.rts;

import java.io.Serializable;
import java.util.List;

public class AccountList implements Serializable {

    private List<String> accounts;

    public AccountList(List<String> accounts) {
        this.accounts = accounts;
    }

    public boolean hasAccounts() {
        return accounts != null && accounts.size() > 0;
    }

    public List<String> getAccounts() {
        return accounts;
    }
}
