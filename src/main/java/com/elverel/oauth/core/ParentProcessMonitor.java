/*
 * Ends the JVM once the process with the given pid has exited.
 */
package com.elverel.oauth.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the parent process and ends this program when the parent ends.
 */
public class ParentProcessMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParentProcessMonitor.class);

    public ParentProcessMonitor(int pid) {
        LOGGER.info("Monitoring parent process {}.", pid);
        // An unknown pid exits at once. Otherwise exitProgram runs asynchronously when the exit
        // future completes, and the constructor returns immediately.
        ProcessHandle.of(pid).map(ProcessHandle::onExit).ifPresentOrElse(
                exit -> exit.thenRun(() -> exitProgram(pid)),
                () -> exitProgram(pid));
    }

    private static void exitProgram(int pid) {
        LOGGER.info("Parent process {} has ended, exiting.", pid);
        System.exit(0);
    }
}
