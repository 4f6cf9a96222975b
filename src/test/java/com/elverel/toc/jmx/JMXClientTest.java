/*
 * Tests JMXClient by capturing what its Logback logger writes in a ListAppender, and polling for
 * lines that a collection pass writes asynchronously. System properties switch JSON logging, file
 * output, the custom config path and logging itself. setUp clears them and attaches the appender,
 * then each test sets its own properties before resetClient. resetClient replaces the memoized
 * client supplier through reflection, so the next getJMXClient call builds a client that reads the
 * properties again. tearDown detaches the appender and clears the properties, so no setting leaks
 * into the next test.
 */
package com.elverel.toc.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.instrumentation.Instrumented;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class JMXClientTest {

    /**
     * Lists every system property the tests set, so setUp and tearDown can clear each one.
     */
    private static final List<String> SETTINGS = List.of("instrumentationJMXLoggingEnabled",
        "instrumentationJMXJsonLoggingEnabled", "funnelJMXPublisherFile", "CustomJMXCollectionConfigPath",
        "instrumentationServiceName");
    /**
     * The cast to the Logback Logger allows attaching an appender, so it needs SLF4J to be bound
     * to Logback.
     */
    private static final Logger LOG = (Logger) LoggerFactory.getLogger(JMXClient.class);
    private final ListAppender<ILoggingEvent> m_log = new ListAppender<>();

    @BeforeEach
    void setUp() {
        SETTINGS.forEach(System::clearProperty);
        m_log.start();
        LOG.addAppender(m_log);
        // Setting INFO lets INFO-level events reach the appender whatever the configured level is.
        LOG.setLevel(Level.INFO);
    }

    @AfterEach
    void tearDown() {
        LOG.detachAppender(m_log);
        SETTINGS.forEach(System::clearProperty);
    }

    /**
     * The {name} placeholder takes the name argument, so a call with "collect" is counted under
     * jmxtest.collect.
     */
    @Instrumented("jmxtest.{name}")
    private String work(String name, boolean fail) {
        if (fail) {
            throw new IllegalStateException("failed");
        }
        return name;
    }

    @Test
    void collectionPassLogsConfiguredAttributesAndFlushesMethodCounters() throws Exception {
        // One successful call and one that throws give the counts of 2 invocations and 1 exception
        // asserted below.
        InstrumentationUtil.instrumented(getClass(), "work", () -> work("collect", false), "collect");
        assertThrows(IllegalStateException.class,
            () -> InstrumentationUtil.instrumented(getClass(), "work", () -> work("collect", true), "collect"));
        startCollection();

        String method = await(() -> logged("InstrumentedName=jmxtest.collect"));
        assertTrue(method.contains("InvocationCountInOneMinute=2"), method);
        assertTrue(method.contains("ExceptionCountInOneMinute=1"), method);
        // After the pass logs the counters, both per-minute counts read 0 again.
        assertEquals(0, InstrumentationUtil.getMethodMBean("jmxtest.collect").getInvocationCountInOneMinute());
        assertEquals(0, InstrumentationUtil.getMethodMBean("jmxtest.collect").getExceptionCountInOneMinute());
        String memory = await(() -> logged("Type=Memory"));
        // The composite HeapMemoryUsage value is logged as dotted keys.
        assertTrue(memory.contains("HeapMemoryUsage.used=") && memory.contains("hasCompositeData=true"), memory);
        String threading = await(() -> logged("Type=Threading"));
        assertTrue(threading.contains("PeakThreadCount="), threading);
        // DaemonThreadCount is not logged by default; the custom-config test below adds it.
        assertFalse(threading.contains("DaemonThreadCount="), threading);
    }

    @Test
    void jsonLoggingLogsEventsAsJson() throws Exception {
        System.setProperty("instrumentationJMXJsonLoggingEnabled", "true");
        startCollection();

        JsonNode memory = new ObjectMapper().readTree(await(() -> logged("\"Type\":\"Memory\"")));
        assertTrue(memory.get("HeapMemoryUsage.used").isNumber());
    }

    @Test
    void funnelStandInReceivesEventsWhenSwitchedOn(@TempDir Path dir) throws Exception {
        Path funnel = dir.resolve("funnel.jsonl");
        System.setProperty("funnelJMXPublisherFile", funnel.toString());
        startCollection();

        // Polls until the file exists and holds a line for the Memory type, which is then parsed
        // as JSON.
        JsonNode memory = new ObjectMapper().readTree(await(() -> Files.exists(funnel)
            ? Files.readAllLines(funnel).stream().filter(l -> l.contains("\"Type\":\"Memory\"")).findFirst().orElse(null)
            : null));
        assertTrue(memory.get("HeapMemoryUsage.max").isNumber());
        // With the file set, Memory events are written to the file and not to the log.
        assertNull(logged("Type=Memory"));
    }

    @Test
    void serviceConfigurationIsReadFromTheCustomPath(@TempDir Path dir) throws Exception {
        // The config is keyed by service name, and "svc" matches instrumentationServiceName below.
        Path config = Files.writeString(dir.resolve("jmx.json"),
            "{\"svc\": [{\"objectName\": \"java.lang:type=Threading\", \"attributes\": [\"DaemonThreadCount\"]}]}");
        System.setProperty("CustomJMXCollectionConfigPath", config.toString());
        System.setProperty("instrumentationServiceName", "svc");
        startCollection();

        assertTrue(await(() -> logged("Type=Threading")).contains("DaemonThreadCount="));
    }

    @Test
    void createEventLogsTheGivenEvent() throws Exception {
        // No collection is started; createEvent logs at once, so the assertions need no polling.
        resetClient();

        assertTrue(JMXClient.getJMXClient().createEvent(new HashMap<>(Map.of("logins", 3))));
        assertTrue(JMXClient.getJMXClient().createEvent("billing", new HashMap<>(Map.of("refunds", 1))));

        assertTrue(logged("logins=3").contains("Domain=com.elverel.instrumentation.custom"));
        // The first argument appears as appName.
        assertTrue(logged("refunds=1").contains("appName=billing"));
    }

    @Test
    void loggingSwitchedOffKeepsTheClientAndLogsNoEvent() throws Exception {
        System.setProperty("instrumentationJMXLoggingEnabled", "false");
        resetClient();

        assertNotNull(JMXClient.getJMXClient());
        // createEvent still returns true even though nothing is logged.
        assertTrue(JMXClient.getJMXClient().createEvent(new HashMap<>(Map.of("logins", 4))));
        assertNull(logged("logins=4"));
    }

    /** Makes getJMXClient() load a new client, which reads the settings again, and starts its collection. */
    private static void startCollection() throws Exception {
        resetClient();
        JMXClient.startJMXCollection();
    }

    private static void resetClient() throws Exception {
        // Gets the no-argument constructor of JMXClient's nested class named $1, whose instance is
        // used below as a Guava Supplier.
        Constructor<?> loader = Class.forName(JMXClient.class.getName() + "$1").getDeclaredConstructor();
        loader.setAccessible(true);
        Field supplier = JMXClient.class.getDeclaredField("cachedSupplier");
        supplier.setAccessible(true);
        // The field is static, so the receiver is null; memoize makes the new supplier run only
        // once, on the next getJMXClient call.
        supplier.set(null, Suppliers.memoize((Supplier<?>) loader.newInstance()));
    }

    private String logged(String part) {
        // Collection appends from another thread, so the list is read while holding the appender's
        // lock.
        synchronized (m_log) {
            return m_log.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains(part))
                .findFirst().orElse(null);
        }
    }

    private static String await(Callable<String> found) throws Exception {
        // 200 tries with a 50 ms sleep between them give roughly 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            String result = found.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        // fail always throws; its generic return type only lets this line compile as a return.
        return fail("not found in time");
    }
}
