// A stand-in for the maker's Funnel JMX metrics publisher (not available): it queues the metrics it is given and a
// daemon thread appends each one as a JSON line to the file named by the system property funnelJMXPublisherFile.
package com.elverel.sfdc.monitoring.cloud.publisher;

import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FunnelJMXPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunnelJMXPublisher.class);
    private static final int QUEUE_CAPACITY = 10000;
    private static FunnelJMXPublisher s_instance;

    private final BlockingQueue<Map<String, Object>> m_queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private final ObjectMapper m_mapper = new ObjectMapper();
    private final Path m_file;

    private FunnelJMXPublisher(Path file) {
        m_file = file;
        Thread thread = new Thread(this::publish, "FunnelJMXPublisher");
        thread.setDaemon(true);
        thread.start();
    }

    /** The publisher, or null while sending to the Funnel is not switched on. */
    public static synchronized FunnelJMXPublisher getInstance() {
        if (s_instance == null && JMXPublisherConfiguration.getInstance().sendToFunnelEnabled()) {
            s_instance = new FunnelJMXPublisher(Paths.get(System.getProperty(JMXPublisherConfiguration.FUNNEL_FILE_PROPERTY)));
        }
        return s_instance;
    }

    /** Queues a copy of the metric, waiting while the queue is full. */
    public void addMetricToBlockingQueue(Map<String, Object> metric) throws InterruptedException {
        m_queue.put(new HashMap<>(metric));
    }

    private void publish() {
        while (true) {
            try {
                String line = m_mapper.writeValueAsString(m_queue.take()) + System.lineSeparator();
                Files.writeString(m_file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                LOGGER.error("Cannot publish a metric to {}: {}", m_file, e.getMessage());
            }
        }
    }
}
