// A stand-in for the maker's monitoring pipeline configuration (not available): sending JMX metrics to the
// Funnel is switched on by the system property funnelJMXPublisherFile, naming the file FunnelJMXPublisher writes.
package com.elverel.sfdc.monitoring.cloud.common;

public final class JMXPublisherConfiguration {

    /** System property naming the file the metrics are written to; sending to the Funnel is on when it is set. */
    public static final String FUNNEL_FILE_PROPERTY = "funnelJMXPublisherFile";
    private static final JMXPublisherConfiguration SINGLETON = new JMXPublisherConfiguration();

    private JMXPublisherConfiguration() {
    }

    public static JMXPublisherConfiguration getInstance() {
        return SINGLETON;
    }

    public boolean sendToFunnelEnabled() {
        String file = System.getProperty(FUNNEL_FILE_PROPERTY);
        return file != null && !file.isBlank();
    }
}
