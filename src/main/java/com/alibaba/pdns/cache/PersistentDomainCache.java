/*
 * Keeps a process-wide table of host/address pairs held in the persistent cache, each paired with
 * a scheduled expiry task. cacheDomain admits a record only if its host is in
 * DNSResolver.mPersistentCacheDomains, then, under a lock on the table, schedules an ExpireTask
 * and stores the entry. isCached treats a pair as cached while its entry exists and holds a task;
 * when the task runs, the pair can be cached again.
 */
package com.alibaba.pdns.cache;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.executor.TaskExecutors;
import com.alibaba.pdns.log.Logger;
import com.alibaba.pdns.model.DomainRecord;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent Cache 机制
 */
public final class PersistentDomainCache {

    /**
     * 记录缓存超时
     */
    static class CacheEntry {
        /**
         * 缓存条目失效任务
         */
        public Runnable expiryTask;

        private CacheEntry() {
        }
    }

    /**
     * Share of the record's TTL after which the entry expires.
     */
    private static final float EXPIRE_RATIO = 0.75f;

    /**
     * 缓存条目表，key 为 host_ip
     */
    static final Map<String, CacheEntry> entries = new ConcurrentHashMap<String, CacheEntry>();

    /**
     * 确认缓存中是否存在该条目
     *
     * @param record record
     * @return true if cached
     */
    public static boolean isCached(DomainRecord record) {
        if (record == null) {
            return false;
        }

        String cacheKey = record.host + "_" + record.ip;
        PersistentDomainCache.CacheEntry cacheEntry = PersistentDomainCache.entries.get(cacheKey);
        // An entry whose task has been cleared counts as not cached.
        return (cacheEntry != null)
                && (cacheEntry.expiryTask != null);
    }

    /**
     * 生成缓存并调度失效任务
     *
     * @param record record
     */
    public void cacheDomain(DomainRecord record) {
        if (record == null) {
            return;
        }

        try {
            String host = record.host;
            String ip = record.ip;
            int ttl = record.ttl;

            String cacheKey = host + "_" + ip;

            Set<String> mPersistentCacheDomains = DNSResolver.mPersistentCacheDomains;
            // A null or empty configured set caches nothing, and hosts outside it are ignored.
            if (mPersistentCacheDomains == null
                    || mPersistentCacheDomains.size() <= 0
                    || !mPersistentCacheDomains.contains(host)) {
                return;
            }

            // One lock over the whole map, so two threads caching the same host and address
            // create one entry and schedule one expiry.
            synchronized (PersistentDomainCache.entries) {
                CacheEntry oldEntry = PersistentDomainCache.entries.get(cacheKey);
                // 已有调度中的失效任务则跳过
                if (oldEntry != null) {
                    // A pending expiry means the pair is already cached, so a repeat call does not
                    // restart or lengthen its lifetime.
                    if (oldEntry.expiryTask != null) {
                        return;
                    }
                } else {
                    // 缓存中没有该条目，新建
                    oldEntry = new CacheEntry();
                }
                oldEntry.expiryTask = new ExpireTask(this, host, ip, oldEntry);

                // 调度缓存超时任务
                TaskExecutors.scheduler.schedule(oldEntry.expiryTask,
                        (long) (ttl * EXPIRE_RATIO * 1000));

                // 如果缓存表中无记录，插入
                if (!PersistentDomainCache.entries.containsKey(cacheKey)) {
                    PersistentDomainCache.entries.put(cacheKey, oldEntry);
                }
            }
        } catch (Exception e) {
            // Any Exception or Error is swallowed and printed only in debug mode, so a failed call
            // just leaves the record uncached.
            if (Logger.IS_DEBUG) {
                e.printStackTrace();
            }
        } catch (Error e) {
            if (Logger.IS_DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
