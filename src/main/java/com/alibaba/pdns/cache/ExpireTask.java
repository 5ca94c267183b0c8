/*
 * Runs when a persistent-cache entry's time is up and undoes what cacheDomain set up. It drops the
 * host_ip entry from the shared table and clears the entry's task, after which isCached reports
 * false for that pair.
 */
package com.alibaba.pdns.cache;

import com.alibaba.pdns.executor.TaskExecutors;

class ExpireTask implements Runnable {

    final PersistentDomainCache cache;
    final String host;
    final String ip;
    final PersistentDomainCache.CacheEntry entry;

    ExpireTask(PersistentDomainCache cache, String host, String ip, PersistentDomainCache.CacheEntry entry) {
        this.cache = cache;
        this.host = host;
        this.ip = ip;
        this.entry = entry;
    }

    @Override
    public void run() {
        TaskExecutors.executor.execute(new Removal(this));
        TaskExecutors.scheduler.remove(this);
        // The key must be built exactly as cacheDomain and isCached build it, host + "_" + ip, or
        // the entry would stay in the table.
        PersistentDomainCache.entries.remove(this.host + "_" + this.ip);
        this.entry.expiryTask = null;
    }

    static class Removal implements Runnable {
        Removal(ExpireTask task) {
            this.task = task;
        }

        @Override
        public void run() {
        }
        private final ExpireTask task;
    }
}
