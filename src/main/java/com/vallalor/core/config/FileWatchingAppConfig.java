/*
 * Serves configuration properties merged from a list of properties files and keeps them current
 * while the files change on disk. init loads the files once, registers each distinct parent
 * directory with a WatchService, and starts a daemon thread that reloads on create, modify or
 * delete events for those files. getProperty reads whichever snapshot load last published in the
 * AtomicReference, so readers never see a half-built map. close ends the watcher thread by closing
 * the watch service.
 */
package com.vallalor.core.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IAppConfig} over properties files (later files override earlier ones).
 * {@link #init()} loads them and starts watching them; on a change they are reloaded and the reload
 * listener is called. Missing files count as empty until they appear.
 */
public class FileWatchingAppConfig implements IAppConfig, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileWatchingAppConfig.class);
    // Events arriving within this time of each other are handled as one change
    private static final long SETTLE_MILLIS = 100L;

    private final List<Path> m_paths;
    /**
     * Starts empty, so getProperty before init returns empty Optionals instead of failing.
     */
    private final AtomicReference<IAppConfig> m_config =
            new AtomicReference<>(new AppConfigMapAdapter(Collections.emptyMap()));
    /**
     * Volatile because callers set it while the watcher thread reads it; the no-op default lets
     * reloads call it without a null check.
     */
    private volatile Consumer<IAppConfig> m_reloadListener = config -> { };
    private WatchService m_watchService;

    public FileWatchingAppConfig(List<String> locations) {
        Preconditions.checkArgument(null != locations && !locations.isEmpty(), "locations is empty or null");
        // Absolute, normalized paths let concernsOurFiles match them against
        // directory.resolve(context); e.g. "conf/../app.properties" run from /srv becomes
        // /srv/app.properties.
        m_paths = locations.stream().map(FileWatchingAppConfig::toPath).collect(Collectors.toList());
    }

    /**
     * Sets the listener called with this configuration after each reload.
     */
    public void setReloadListener(Consumer<IAppConfig> reloadListener) {
        Preconditions.checkArgument(null != reloadListener, "reloadListener is null");
        m_reloadListener = reloadListener;
    }

    /**
     * Loads the files and starts watching their directories.
     *
     * @throws IOException if a directory can't be watched
     */
    public synchronized void init() throws IOException {
        load();
        WatchService watchService = FileSystems.getDefault().newWatchService();
        Set<Path> directories = m_paths.stream().map(Path::getParent).collect(Collectors.toSet());
        try {
            for (Path directory : directories) {
                directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            }
        } catch (IOException e) {
            // The service is not yet stored in m_watchService, so close() could not reach it; it
            // is closed here before rethrowing.
            watchService.close();
            throw e;
        }
        m_watchService = watchService;
        Thread thread = new Thread(() -> watch(watchService), "config-watcher");
        thread.setDaemon(true);
        thread.start();
        LOGGER.info("watching {}", m_paths);
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        return m_config.get().getProperty(key, type);
    }

    /**
     * Stops watching the files.
     */
    @Override
    public synchronized void close() throws IOException {
        if (null != m_watchService) {
            m_watchService.close();
        }
    }

    private void watch(WatchService watchService) {
        try {
            while (true) {
                // take blocks until the first key arrives; polling then drains further keys that
                // come within SETTLE_MILLIS, so a burst of events yields one reload.
                WatchKey key = watchService.take();
                boolean changed = false;
                while (null != key) {
                    changed |= concernsOurFiles(key);
                    // Without reset the key stops being queued and no further events for that
                    // directory arrive.
                    key.reset();
                    key = watchService.poll(SETTLE_MILLIS, TimeUnit.MILLISECONDS);
                }
                if (changed) {
                    try {
                        load();
                        m_reloadListener.accept(this);
                    } catch (RuntimeException e) {
                        LOGGER.warn("reload of {} failed", m_paths, e);
                    }
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // close() makes take or poll throw ClosedWatchServiceException, which ends this
            // thread.
            LOGGER.info("stopped watching {}", m_paths);
        }
    }

    private boolean concernsOurFiles(WatchKey key) {
        Path directory = (Path) key.watchable();
        boolean concerned = false;
        for (WatchEvent<?> event : key.pollEvents()) {
            // OVERFLOW means events were lost, so it counts as a change; other events count only
            // for one of m_paths, not for unrelated files in the same directory.
            concerned |= StandardWatchEventKinds.OVERFLOW == event.kind()
                    || m_paths.contains(directory.resolve((Path) event.context()));
        }
        return concerned;
    }

    private void load() {
        Properties properties = new Properties();
        for (Path path : m_paths) {
            // A missing file adds nothing; its later creation triggers a reload through
            // ENTRY_CREATE.
            if (!Files.isRegularFile(path)) {
                LOGGER.debug("{} not found", path);
                continue;
            }
            try (InputStream stream = Files.newInputStream(path)) {
                // Loading every file into one Properties lets later paths override earlier keys:
                // port=1 in the first and port=2 in the second gives port=2.
                properties.load(stream);
            } catch (IOException e) {
                LOGGER.warn("could not read {}", path, e);
            }
        }
        // The full map is built first and published in one step.
        m_config.set(new AppConfigMapAdapter(Maps.fromProperties(properties)));
        LOGGER.debug("loaded {}", m_paths);
    }

    private static Path toPath(String location) {
        return Paths.get(location).toAbsolutePath().normalize();
    }
}
