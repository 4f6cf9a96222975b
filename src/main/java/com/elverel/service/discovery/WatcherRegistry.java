package com.elverel.service.discovery;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal registry of watchers that all receive the same data. A watcher is notified when it is
 * stale: newly registered, or forced because the data changed, or its last notification failed.
 *
 * @param <W> the watcher type
 * @param <D> the data type
 */
abstract class WatcherRegistry<W, D> {

    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    // watcher -> stale
    private final Map<W, Boolean> m_watchers = new HashMap<>();

    /**
     * Registers the watcher to receive updates.
     *
     * @param watcher The watcher to receive updates.
     */
    public synchronized void register(W watcher) {
        Preconditions.checkArgument(null != watcher, "watcher is null");
        if (null == m_watchers.putIfAbsent(watcher, true)) {
            m_logger.info("registered {}", watcher);
        }
    }

    /**
     * Removes the watcher from receiving updates.
     *
     * @param watcher The watcher to remove.
     */
    public synchronized void unregister(W watcher) {
        Preconditions.checkArgument(null != watcher, "watcher is null");
        if (null != m_watchers.remove(watcher)) {
            m_logger.info("unregistered {}", watcher);
        }
    }

    /**
     * Notifies any stale watchers, or all of them if forced, with the current data.
     *
     * @param data The current data.
     * @param forceUpdate Whether to notify all watchers.
     */
    public synchronized void refresh(D data, boolean forceUpdate) {
        Preconditions.checkArgument(null != data, "data is null");

        for (Map.Entry<W, Boolean> entry : m_watchers.entrySet()) {
            if (!forceUpdate && !entry.getValue()) {
                continue;
            }
            m_logger.trace("refreshing {}", entry.getKey());
            try {
                update(entry.getKey(), data);
                entry.setValue(false);
            } catch (Exception e) {
                entry.setValue(true);
                m_logger.warn("refresh of {} failed", entry.getKey(), e);
            }
        }
    }

    /**
     * Passes the data to the watcher.
     */
    protected abstract void update(W watcher, D data);
}
