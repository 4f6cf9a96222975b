package com.elverel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API to read/write the contents of a {@link ServiceRegistryFileContent} to disk.
 * <p>
 * The file is named service_registry_info.json and lives either in the given directory,
 * in ${dataDir}/data/${configName}/services, or in the directory named by the system
 * property {@link com.elverel.config.ServiceRegistryInfoFile#SYSTEM_PROPERTY}.
 * <p>
 * This class provides a no-arg constructor so the {@link ServiceRegistryInfoFile}
 * instance may be injected as a spring bean.
 */
public class ServiceRegistryInfoFile {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceRegistryInfoFile.class);
    /**
     * Static, so every instance in this JVM is serialized. FileLock guards only between processes;
     * overlapping locks from one JVM throw OverlappingFileLockException.
     */
    private static final Object S_LOCK = new Object();
    // Milliseconds to wait for lock before bailing
    public final int LOCK_TIMEOUT_MILLIS = 10000;
    // Milliseconds to sleep before re-trying
    public final int LOCK_SLEEP_MILLIS = 20;
    /**
     * Property that will be checked for a parent directory.
     */
    public static final String SYSTEM_PROPERTY = "service.registry.directory";
    /**
     * Filename for service registry data.
     */
    public static final String S_SERVICE_REGISTRY_FILENAME = "service_registry_info.json";

    private static final ObjectMapper S_JSON_MAPPER = new ObjectMapper();

    private final Path m_path;

    /**
     * Per instance, but only started and read inside the S_LOCK block.
     */
    private final StopWatch m_stopWatch = new StopWatch();

    /**
     * Resolves the file under ${dataDir}/data/${configName}/services.
     */
    public ServiceRegistryInfoFile(final String dataDir,
                                   final String configName) {
        Preconditions.checkArgument(null != dataDir, "dataDir can't be null");
        Preconditions.checkArgument(null != configName, "configName can't be null");
        // For example, dataDir "/opt/app" and configName "main" give
        // /opt/app/data/main/services/service_registry_info.json.
        Path parentDir = Paths.get(dataDir).resolve("data").resolve(configName).resolve("services");
        m_path = parentDir.resolve(S_SERVICE_REGISTRY_FILENAME);
    }

    /**
     * @param parentDir - the directory where service_registry_info.json lives.
     */
    public ServiceRegistryInfoFile(final Path parentDir) {
        Preconditions.checkArgument(null != parentDir, "Service directory must not be null");
        m_path = parentDir.resolve(S_SERVICE_REGISTRY_FILENAME);
    }

    /**
     * Sets the parent directory based on the system property.
     */
    public ServiceRegistryInfoFile() {
        // The property must be set, or Paths.get(null) throws a NullPointerException.
        final Path parentDir = Paths.get( System.getProperty(SYSTEM_PROPERTY));
        m_path = parentDir.resolve(S_SERVICE_REGISTRY_FILENAME);
    }

    public Path getPath() {
        return m_path;
    }

    /**
     * Returns the directory where this file lives.
     */
    public Path getDirectory() {
        return m_path.getParent();
    }

    /**
     * Persists contents of the provided {@code ServiceRegistryFileContent} object to file.
     *
     * @param holder the bean object representing service registry information
     */
    public void write(final ServiceRegistryFileContent holder) throws FileLockTimeoutException {
        try {
            lockFileAndPerformAction(channel -> {
                try {
                    S_LOGGER.trace("Writing {} (to file {})", holder, m_path);
                    byte[] bytes = S_JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(holder);
                    final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                    // The file is rewritten in place under the lock. Truncating drops stale tail
                    // bytes: 300 new bytes over 500 old bytes leaves bytes 300 to 499 removed.
                    channel.write(byteBuffer, 0);
                    channel.truncate(bytes.length);
                    return holder;
                } catch (IOException e) {
                    S_LOGGER.error("Could not write to {}", m_path, e);
                    throw Throwables.propagate(e);
                }
            }, true);
        } catch (FileNotFoundException e) {
            S_LOGGER.error("File not found on write attempt; this makes no sense and should never happen. Fnord.");
        }
    }

    /**
     * Read contents of single file from provided parent directory if it exists.
     *
     * @return bean representing file contents
     * @throws FileNotFoundException when the file does not exist
     */
    public ServiceRegistryFileContent read() throws FileNotFoundException, FileLockTimeoutException {
        return lockFileAndPerformAction(channel -> {
            // Closing this stream also closes the channel and releases the lock. The outer
            // try-with-resources close is then a repeat call.
            try (final InputStream iStream = Channels.newInputStream(channel)) {
                S_LOGGER.trace("Reading from file {}", m_path);
                final ServiceRegistryFileContent holderCopy = S_JSON_MAPPER.readValue(iStream, ServiceRegistryFileContent.class);
                S_LOGGER.trace("Read: {} (from file {})", holderCopy, m_path);
                return holderCopy;
            } catch (IOException e) {
                S_LOGGER.error("Could not read from {}", m_path, e);
                throw Throwables.propagate(e);
            }
        }, false);
    }

    /**
     * Lock the file and perform a reading or writing function on it, based upon the given flag.
     * <p>
     * If the file is being opened for write, and there is no file, one will be created.
     *
     * @param callback The callback to apply that accepts the open channel.
     * @param write    Whether or not to acquire an exclusive (true) or shared (false) lock.
     * @param <T>      The type that will be returned.
     * @return The object returned from the callback.
     * @throws FileNotFoundException    Cannot access file
     * @throws FileLockTimeoutException Timeout
     */
    private <T> T lockFileAndPerformAction(
            final Function<FileChannel, T> callback, final boolean write) throws FileNotFoundException, FileLockTimeoutException {
        synchronized (S_LOCK) {
            final File file = m_path.toFile();
            // A read of a missing file fails at once instead of retrying until the timeout.
            if (!file.exists() && !write) {
                throw new FileNotFoundException("No service registry file found at " + m_path);
            }
            // The timer restarts for each call, so the 10000 ms budget is per operation.
            m_stopWatch.reset();
            m_stopWatch.start();
            int lockAttempts = 0;
            while (true) {
                try (final FileChannel channel = new RandomAccessFile(file, write ? "rw" : "r").getChannel()) {
                    // Reads take a shared lock, writes an exclusive one
                    FileLock fileLock = channel.tryLock(0, Long.MAX_VALUE, !write);
                    if (Objects.nonNull(fileLock)) {
                        S_LOGGER.trace("Got lock on {}, will now read", m_path);
                        return callback.apply(channel);
                    }
                    S_LOGGER.trace("Did not get lock on {}, will try to reacquire", m_path);
                } catch (IOException e) {
                    // Open failures are retried like lock contention until the timeout.
                    S_LOGGER.info("Could not open file channel for service registry file found at {}: {}", m_path, e.getMessage());
                }
                long delta = m_stopWatch.getTime();
                // Checked after each failed attempt. With 20 ms sleeps that is roughly 500
                // attempts before giving up.
                if (LOCK_TIMEOUT_MILLIS < delta) {
                    throw new FileLockTimeoutException("Could not get lock on file %s after %d milliseconds and %d attempts", m_path.toString(), delta, lockAttempts);
                }
                try {
                    Thread.sleep(LOCK_SLEEP_MILLIS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. propagate then aborts the wait with an
                    // unchecked exception.
                    Thread.currentThread().interrupt();
                    Throwables.propagate(new InterruptedException("ServiceRegistrationInfo lock interrupted " + e.getMessage()));
                }
                lockAttempts++;
            }
        }
    }

    /**
     * Always returns false on failure instead of throwing. Because write=true, a missing file is
     * first created by "rw", then deleted.
     */
    public boolean delete() {
        try {
            return lockFileAndPerformAction(channel -> {
                try {
                    // Closes the channel, releasing the exclusive lock, so the file isn't held
                    // open while it is deleted.
                    channel.close();
                    return m_path.toFile().delete();
                } catch (IOException e) {
                    S_LOGGER.error("Could not delete file {}", m_path, e);
                }
                return false;
            }, true);
        } catch (Exception e) {
            S_LOGGER.error("Error attempting to delete file {}", m_path, e);
            return false;
        }
    }

}
