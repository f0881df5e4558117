/*
 * Value object for one account choice whose identity is only its id. Name and coordinates do not
 * affect equals or hashCode, so two entries with the same id but different names are equal and
 * collide in a set or map. toString returns the name, which an adapter shows as the row text.
 */
package com.renvatro.android.vigicontrol.model;

/**
 * An account (objective) from CuentaByDealerAwcc. Two objectives are equal when their account ids
 * are equal, and the spinner shows the name.
 */
public class AccountObjective {

    private String accountId;
    private String accountName;
    private String cuecLatLng;

    public AccountObjective(String accountId, String accountName, String cuecLatLng) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.cuecLatLng = cuecLatLng;
    }

    public AccountObjective(String accountId, String accountName) {
        this(accountId, accountName, null);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCuecLatLng() {
        return cuecLatLng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountObjective)) return false;
        AccountObjective other = (AccountObjective) o;
        // Two objectives with null ids are equal to each other.
        return accountId != null ? accountId.equals(other.accountId) : other.accountId == null;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null id, so it stays consistent with equals treating null ids as equal.
        return accountId != null ? accountId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return accountName;
    }
}
