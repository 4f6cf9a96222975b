package com.elverel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File API that creates a single ServiceRegistrationFile.
 *
 * The caller is responsible for generating a path to this file and using it to initialize this class.
 *
 * @see ServiceRegistrationInfo
 */
public final class ServiceRegistrationInfoFile {

    /**
     * Property that will be checked for a parent directory.
     */
    public static final String SYSTEM_PROPERTY = "service.registration.directory";
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceRegistrationInfoFile.class);
    private static final String S_SERVICE_REGINFO_FILENAME = "service_registration_info.json";
    private static final ObjectMapper S_JSON_MAPPER = new ObjectMapper();

    private final Path m_path;

    public ServiceRegistrationInfoFile(final Path directoryPath) {
        // The file name is fixed. Each directory holds at most one registration file.
        m_path = directoryPath.resolve(S_SERVICE_REGINFO_FILENAME);
    }

    public ServiceRegistrationInfoFile(final String directory) {
        this(Paths.get(directory));
    }

    public ServiceRegistrationInfoFile() {
        // The property must be set. A null directory fails in Paths.get with a
        // NullPointerException.
        this(System.getProperty(SYSTEM_PROPERTY));
    }

    /**
     * Persists contents of the provided ServiceRegistrationInfo object to file.
     *
     * @param registrationInfo the object to persist
     */
    public void write(final ServiceRegistrationInfo registrationInfo) {
        Preconditions.checkArgument(null != registrationInfo, "Registration info cannot be null.");
        try {
            // No locking here. The whole file is overwritten, and any I/O or serialization error
            // is rethrown unchecked.
            S_JSON_MAPPER.writeValue(m_path.toFile(), registrationInfo);
            S_LOGGER.info("Wrote: {} (to file {})", registrationInfo, m_path);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Read contents of single file from provided parent directory if it exists.
     *
     * @return a Service instance if one exists
     */
    public ServiceRegistrationInfo read() {
        final File file = m_path.toFile();
        // A missing file yields null rather than an exception. Callers must handle null.
        if (!file.exists()) {
            S_LOGGER.info("No registration file found at {}", m_path);
            return null;
        }

        try {
            final ServiceRegistrationInfo regInfo = S_JSON_MAPPER.readValue(file, ServiceRegistrationInfo.class);
            S_LOGGER.info("Read: {} (from file {})", regInfo, m_path);
            return regInfo;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the directory path
     *
     * @return the parent directory
     */
    public String getDirectory() {
        // Returns a String, unlike ServiceRegistryInfoFile.getDirectory, which returns a Path.
        return m_path.getParent().toString();
    }
}
