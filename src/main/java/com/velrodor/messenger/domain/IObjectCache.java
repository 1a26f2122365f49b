/*
 * Keyed cache of T values whose transactions are started and committed by domain name.
 */
package com.velrodor.messenger.domain;

public interface IObjectCache<T> {

    void startTransaction(String domainName);

    boolean isTransactionInProgress();

    void put(String key, T value);

    T get(String key);

    void remove(String key);

    void clear();

    void commitTransaction(String domainName);
}
