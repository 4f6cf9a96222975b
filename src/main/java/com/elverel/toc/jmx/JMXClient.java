/*
 * Periodically reads MBean attributes from the platform MBeanServer and emits each MBean's values,
 * plus pod, worker and domain tags, as one flat attribute map. A single lazily built instance
 * loads a JSON list of object-name patterns and wanted attributes for the configured service at
 * construction time. start() launches a daemon thread that, once per delay, runs collect for each
 * pattern; collect calls writeAttributes to fill the shared m_eventAttributes map, then
 * sendMetrics ships it and the map is cleared. sendMetrics picks the FunnelJMXPublisher queue when
 * publishing is enabled, otherwise it writes a log line as JSON or key=value text, governed by
 * system-property flags. Callers can also push ad hoc maps through createEvent.
 */
package com.elverel.toc.jmx;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.instrumentation.SamplingLogger;
import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherConfiguration;
import com.elverel.sfdc.monitoring.cloud.publisher.FunnelJMXPublisher;
import com.elverel.toc.jmx.model.JMXMBeanObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeDataSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXClient {

    /**
     * Each identity tag comes from a system property and becomes the literal string "null" when
     * the property is unset, so emitted maps never carry a real null here.
     */
    private String m_podName = Optional.ofNullable(System.getProperty("podName")).orElse("null");
    private String m_workerName = Optional.ofNullable(System.getProperty("workerName")).orElse("null");
    private String m_appName = Optional.ofNullable(System.getProperty("appName")).orElse("null");
    private String m_instrumentationEventName = Optional.ofNullable(System.getProperty("instrumentationEventName")).orElse("null");
    /**
     * Kept as the raw property text: "false" suppresses file logging, null or "true" enables it,
     * and any other value logs nothing.
     */
    private String m_instrumentationMetricsLoggingFlag;
    private boolean m_instrumentationMetricsJsonLoggingFlag;
    /**
     * Built once in the constructor from the JSON config and read on every pass of the collection
     * thread.
     */
    private ArrayList<JMXMBeanObj> m_mbeanDomain_list;
    /**
     * Pause in milliseconds after each full pass, so passes start about 60 s plus collection time
     * apart.
     */
    private int m_delayTime = 60000;
    private Map<String, Object> m_eventAttributes;
    private Thread m_thread;
    private static MBeanServer m_mBeanServer;
    /**
     * Result of the most recent queryMBeans call; it is static and is overwritten by each collect
     * call.
     */
    static private Set<ObjectInstance> instances;
    private static final Logger LOG = LoggerFactory.getLogger(JMXClient.class);
    private final SamplingLogger samplingLogger = new SamplingLogger(JMXClient.class, 600000L);

    // Initialize lazily
    private static Supplier<JMXClient> cachedSupplier = Suppliers.memoize(new Supplier<JMXClient>() {
        @Override
        public JMXClient get() {
            // A constructor failure is logged and becomes null, so callers of getJMXClient and
            // startJMXCollection must be ready for null.
            try {
                return new JMXClient();
            } catch (Exception e) {
                LOG.error("Exception while loading: {}", e.getMessage());
                return null;
            }
        }
    });
    private Thread.UncaughtExceptionHandler m_handler;
    private ObjectMapper mapper = new ObjectMapper();
    private ObjectReader reader = mapper.readerFor(new TypeReference<List<String>>() {});

    /**
     * The memoized supplier runs the constructor at most once, so repeated calls reuse the same
     * client and start() only launches a thread that is not already alive.
     */
    public static void startJMXCollection() {
        //Initialize the JMXClient at the beginning
        if (cachedSupplier.get() != null) {
            LOG.info("JMX Collection ready to start!");
            cachedSupplier.get().start();
        } else {
            LOG.error("CachedSupplier is empty.");
        }
    }

    /**
     * May return null when construction failed; see the supplier above.
     */
    public static JMXClient getJMXClient() {
        return cachedSupplier.get();
    }

    //Private constructor for the JMXClient
    private JMXClient() {
        /*
         * Read in flag "instrumentationJMXLoggingEnabled" which defines whether or not to log instrumentation metrics.
         */
        m_instrumentationMetricsLoggingFlag = getInstrumentationMetricsLoggingFlag();

        /*
          Read in flag "instrumentationJMXJsonLoggingEnabled" which defines whether or not to use json format when logging instrumentation metrics.
         */
        m_instrumentationMetricsJsonLoggingFlag = getInstrumentationMetricsJsonLoggingFlag();

        //If the flag "instrumentationJMXLoggingEnabled" is explicitly set to false, shutdown JMX logging. Otherweise, continue JMX logging. (Default to true)
        if (m_instrumentationMetricsLoggingFlag != null && m_instrumentationMetricsLoggingFlag.equals("false")) {
            LOG.info("JMX Logging are NOT enabled. JMXClient thread interruptted.");
            if (m_thread != null) m_thread.interrupt();
        }

        //Map of the attributes collected for the current MBean
        m_eventAttributes = new HashMap<String, Object>();

        //List of all the MBeanDomain
        m_mbeanDomain_list = getDomainList();

        //initialize the MBeanServer
        m_mBeanServer = ManagementFactory.getPlatformMBeanServer();

        // In case anything Happened
        m_handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable ex) {
                // Logs whatever ends the collection thread; the run loop itself only catches
                // InterruptedException.
                LOG.error("JMXClient Uncaught exception: " + ex);
            }
        };


    }

    /**
     * Adds the tags to the caller's own map, so a read-only map makes put throw, which is caught
     * and reported as false. Here appName is taken from the instrumentationEventName property.
     */
    public boolean createEvent(Map<String, Object> attributes) {
        try {
            attributes.put("pod_name", m_podName);
            attributes.put("Worker", m_workerName);
            attributes.put("Domain", "com.elverel.instrumentation.custom");
            attributes.put("appName", m_instrumentationEventName);

            sendMetrics(attributes);
            return true;
        } catch(Exception e) {
            LOG.error("Exception in method createEvent: "+e.getMessage());
            return false;
        }
    }

    /**
     * Same as the other overload, except appName comes from the argument rather than from
     * instrumentationEventName.
     */
    public boolean createEvent(String appName, Map<String, Object> attributes) {
        try {
            attributes.put("pod_name", m_podName);
            attributes.put("Worker", m_workerName);
            attributes.put("Domain", "com.elverel.instrumentation.custom");
            attributes.put("appName", appName);

            sendMetrics(attributes);
            return true;
        } catch(Exception e) {
            LOG.error("Exception in method createEvent: "+e.getMessage());
            return false;
        }
    }


    /**
     * The pattern string may be a wildcard name such as "domain:*", so one entry can match many
     * MBeans; a string that does not parse as an ObjectName is logged and skipped.
     */
    private void collect(JMXMBeanObj jmxmBeanObj) {
        ObjectName on = null;
        String domainName = jmxmBeanObj.getObjectName();
        try {
            on = new ObjectName(domainName);
        } catch (MalformedObjectNameException e1) {
            LOG.info("Domain " + domainName + " Not Existed, Skipped !");
            return;
        }

        try {
            // A failed query fetches the platform server again and retries once; if the retry
            // throws, the exception leaves collect and reaches the run loop.
            instances = m_mBeanServer.queryMBeans(on, null);
        } catch (Exception e) {
            // On any exception, reinitialize the MBeanServer and query again.
            m_mBeanServer = ManagementFactory.getPlatformMBeanServer();
            instances = m_mBeanServer.queryMBeans(on, null);
        }

        Iterator<ObjectInstance> iterator = instances.iterator();

        // Names are dropped when they contain type=MemoryPool in any case, start with
        // java.lang:type=Runtime, or name either G1 collector; for example
        // java.lang:type=Threading passes and java.lang:name=Metaspace,type=MemoryPool does not.
        while (iterator.hasNext()) {
            ObjectInstance instance = iterator.next();
            try {
                String curObjectName = instance.getObjectName().toString();
                // Skip memory pool, runtime and G1 garbage collector MBeans
                if (!curObjectName.toLowerCase().contains("type=MemoryPool".toLowerCase())
                    && !curObjectName.startsWith("java.lang:type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:type=Runtime")
                    && !curObjectName.startsWith("java.lang:name=G1 Survivor Space,type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:name=G1 Eden Space,type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:name=CodeHeap 'non-profiled nmethods',type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:name=CodeHeap 'non-nmethods',type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:name=Compressed Class Space,type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:name=Metaspace,type=MemoryPool")
                    && !curObjectName.startsWith("java.lang:name=G1 Young Generation,type=GarbageCollector")
                    && !curObjectName.startsWith("java.lang:name=G1 Old Generation,type=GarbageCollector")
                ) {
                    // writeAttributes fills m_eventAttributes, sendMetrics ships it, and clear
                    // readies the map for the next MBean, so these three steps must stay in this
                    // order.
                    writeAttributes(instance.getObjectName(), jmxmBeanObj);
                    sendMetrics(m_eventAttributes);
                    m_eventAttributes.clear();
                }
            } catch (RuntimeMBeanException | InstanceNotFoundException | IntrospectionException
                | AttributeNotFoundException | ReflectionException | MBeanException | InterruptedException e) {
                // Only these checked and MBean exceptions are caught per instance, so one failing
                // MBean is logged and the loop moves on to the next.
                LOG.error("Exceptions on collecting MBean (Instrumentation Library Version 3.0.1)-" + instance.getObjectName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Produces text like {a=1, b=2}; the key order follows the map's iteration order, which a
     * HashMap does not define.
     */
    public String convertMapToString(Map<String, Object> map) {
        return map.keySet().stream()
            .map(key -> key + "=" + map.get(key))
            .collect(Collectors.joining(", ", "{", "}"));
    }

    public String convertMapToJsonString(Map<String, Object> map) {
        String json = "";
        try {
            json = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // When Jackson cannot serialize a value, the same map falls back to the key=value
            // form, so a log line is still written.
            json = convertMapToString(map);
        }
        return json;
    }

    /**
     * Adds the wanted attributes of one MBean, then its tags, to m_eventAttributes; the tags are
     * added last and so replace any attribute with the same key, such as Type.
     */
    private void writeAttributes(ObjectName objectName, JMXMBeanObj jmxmBeanObj)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, AttributeNotFoundException, MBeanException {
        MBeanInfo info = m_mBeanServer.getMBeanInfo(objectName);
        MBeanAttributeInfo[] attrInfo = info.getAttributes();
        String mbeanName = objectName.getKeyProperty("name");
        String mbeanType = objectName.getKeyProperty("type");
        String mbeanDomainName = objectName.getDomain();
        boolean hasCompositeData = false;
        String instrumentedName = null;

        // InstrumentedName is only read for MBeanDomain=com.elverel.instrumentation
        if (mbeanDomainName.equals("com.elverel.instrumentation")) {
            // Only MBeans in this domain expose InstrumentedName; it names the method MBean whose
            // per-minute counters get reset below.
            instrumentedName = (String) m_mBeanServer.getAttribute(objectName, "InstrumentedName");
        }

        // Set the MBeanName to empty if undefined
        if (mbeanName == null) {
            mbeanName = "";
        }

        // Set the MbeanType to empty if undefined
        if (mbeanType == null) {
            mbeanType = "";
        }

        // Drop Memory Attributes
        if (mbeanType == null || mbeanType.equalsIgnoreCase("MemoryPool")) {
            // Stops before any attribute is read, so no tags are added to the map for this MBean.
            return;
        }

        // Collect MBean Attributes
        for (MBeanAttributeInfo attr : attrInfo) {
            String attribute = attr.getName();
            if (jmxmBeanObj.hasAttribute(attribute)) {
                try {
                    // An attribute named Password is never read, even when the pattern lists it.
                    if (!attribute.equals("Password")) {
                        Object value = m_mBeanServer.getAttribute(objectName, attribute);
                        // The check compares the exact class name, so only CompositeDataSupport
                        // values are flattened; any other non-null value is stored whole.
                        if (value != null && (value.getClass().getName().equals("javax.management.openmbean.CompositeDataSupport"))) {
                            CompositeDataSupport cds = (CompositeDataSupport) value;
                            hasCompositeData = true;
                            for (String s: cds.getCompositeType().keySet()) {
                                // Each composite key becomes its own entry; for example
                                // HeapMemoryUsage with keys used and max yields
                                // HeapMemoryUsage.used and HeapMemoryUsage.max.
                                String ns = attribute + "." + s;
                                // For vizqlservice and dataserver, exclude P10, P25, P75 and P90 percentile stats
                                if (!((mbeanName.equals("vizqlservice") || mbeanName.equals("dataserver")) && (ns.endsWith("P10") || ns.endsWith("P75") || ns.endsWith("P25") || ns.endsWith("P90")))) {
                                    // For MBeans named vizqlservice or dataserver, keys ending in
                                    // P10, P25, P75 or P90 are skipped; for example Latency.P90 is
                                    // dropped while Latency.P50 is kept.
                                    m_eventAttributes.put(ns, cds.get(s));
                                }
                            }
                        } else if (value != null) {
                            m_eventAttributes.put(attribute, value);

                            // Reset InvocationCountInOneMinute and ExceptionCountInOneMinute after collection.
                            if (instrumentedName != null && (attribute.equals("InvocationCountInOneMinute") || attribute.equals("ExceptionCountInOneMinute"))) {
                                // The counter is flushed only after its value is in the map, so
                                // each emitted count covers the interval since the last read.
                                resetCounter(instrumentedName, attribute);
                            }
                        }
                    }
                } catch(Exception e) {
                    // Per-attribute failures are logged and skipped, so the remaining attributes
                    // of the same MBean are still collected.
                    LOG.error(e.getMessage());
                }
            }
        }

        m_eventAttributes.put("pod_name", m_podName);
        m_eventAttributes.put("Worker", m_workerName);
        m_eventAttributes.put("Domain", mbeanDomainName);
        m_eventAttributes.put("Type", mbeanType);
        m_eventAttributes.put("MBeanName", mbeanName);
        // The ObjectName object itself is stored; the string and JSON formatters render it when
        // the map is written.
        m_eventAttributes.put("ObjectName", objectName);
        m_eventAttributes.put("hasCompositeData", hasCompositeData);
    }

    public void start() {
        LOG.info("Instrumentation: Starting the jmx client collection thread!!");
        // The Runnable is built only once, so later calls reuse the same thread object.
        if (m_thread == null) {
            m_thread = new Thread(new Runnable() {
                public void run() {
                    // The loop has no exit: an interrupt during the sleep is logged and the next
                    // pass begins right away.
                    while(true) {
                        try {
                            for (JMXMBeanObj jmxmBeanObj : m_mbeanDomain_list) {
                                collect(jmxmBeanObj);
                            }
                            Thread.sleep(m_delayTime);
                        } catch (InterruptedException e) {
                            LOG.error(e.getMessage());
                        }
                    }

                }
            });
        }
        // The isAlive check keeps a second call from starting a running thread again.
        if (m_thread != null && !m_thread.isAlive()){
            // Daemon status keeps this thread from holding the JVM open at shutdown.
            m_thread.setDaemon(true);
            m_thread.setUncaughtExceptionHandler(m_handler);
            m_thread.setName("JMXClientThread"+m_appName);
            m_thread.start();
        }
    }

    /**
     * Looks up the method MBean by its instrumented name and flushes the named counter on it.
     */
    private void resetCounter(String instrumentedName, String counter) {
        InstrumentationUtil.getMethodMBean(instrumentedName).flushCounter(counter);
    }

    /**
     * Expects the config to be a JSON object keyed by service name, each holding an array of
     * {objectName, attributes}, where attributes is a list of strings.
     */
    private ArrayList<JMXMBeanObj> getDomainList() {
        ArrayList<JMXMBeanObj> domainPatternArr = new ArrayList<>();
        try {
            JsonNode configJsonNode = getJMXCollectionConfig();

            String instrumentationServiceName = System.getProperty("instrumentationServiceName");
            // An unset property or an unknown service name falls back to the "generic" entry; the
            // warning then prints the name, or "null" when it is unset.
            if (instrumentationServiceName == null || configJsonNode.get(instrumentationServiceName) == null) {
                LOG.warn(String.format("ServicName %s cannot be found in JMXMetricsConfiguration.json file, Will use default generic domain patterns.", instrumentationServiceName));
                instrumentationServiceName = "generic";
            }
            for (JsonNode domainPattern: configJsonNode.get(instrumentationServiceName)) {
                // Entries are added one by one, so a bad entry keeps those before it and drops the
                // rest; any exception leaves a partial or empty list, and the thread then has
                // nothing to collect.
                JMXMBeanObj jmxmBeanObj = new JMXMBeanObj(domainPattern.get("objectName").textValue(), reader.readValue(domainPattern.get("attributes")));
                domainPatternArr.add(jmxmBeanObj);
            }
        } catch (Exception e) {
            LOG.error(String.format("Get domain list error: %s .", e.getMessage()));
        }
        return domainPatternArr;
    }

    /**
     * With no CustomJMXCollectionConfigPath the file is read from the classpath; any read or parse
     * failure goes up to getDomainList, which logs it.
     */
    private JsonNode getJMXCollectionConfig() throws IOException {
        String customJMXCollectionConfigPath = System.getProperty("CustomJMXCollectionConfigPath");
        InputStream in;
        if (customJMXCollectionConfigPath == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("JMXMetricsConfiguration.json");
        } else {
            in = new FileInputStream(new File(customJMXCollectionConfigPath));
        }
        return mapper.readValue(in, JsonNode.class);
    }

    /**
     * Returns the property as is, so null means unset; the initial "false" survives only if
     * getProperty throws.
     */
    private String getInstrumentationMetricsLoggingFlag() {
        String instrumentationMetricsLoggingFlag = "false";
        try {
            instrumentationMetricsLoggingFlag = System.getProperty("instrumentationJMXLoggingEnabled");
        } catch (Exception e) {
            LOG.error(String.format("Get instrumentationJMXLoggingEnabled flag error: %s .", e.getMessage()));
        }
        return instrumentationMetricsLoggingFlag;
    }

    private boolean getInstrumentationMetricsJsonLoggingFlag() {
        boolean instrumentationJsonMetricsLoggingFlag = false; // Set instrumentationMetricsJsonLoggingFlag to false by default
        try {
            String isJsonMetricsLoggingEnabled = System.getProperty("instrumentationJMXJsonLoggingEnabled");
            // Only the exact lowercase "true" turns on JSON output; "TRUE" or an unset property
            // gives the key=value format.
            instrumentationJsonMetricsLoggingFlag = "true".equals(isJsonMetricsLoggingEnabled);
        } catch (Exception e) {
            LOG.error(String.format("Get instrumentationJMXJsonLoggingEnabled flag error: %s .", e.getMessage()));
        }
        return instrumentationJsonMetricsLoggingFlag;
    }

    private void logInstrumentationMetricsToFile(Map<String, Object> attributes) {
        if (m_instrumentationMetricsLoggingFlag != null && m_instrumentationMetricsLoggingFlag.equals("false")) {
            return;
        }

        // With the flag set to "TRUE" or "yes", neither branch matches and nothing is logged.
        if (m_instrumentationMetricsLoggingFlag == null || m_instrumentationMetricsLoggingFlag.equals("true")) {
            if (m_instrumentationMetricsJsonLoggingFlag) {
                LOG.info(convertMapToJsonString(attributes));
            } else {
                LOG.info(convertMapToString(attributes));
            }
        }
    }

    /**
     * When getInstance returns null, the map is dropped without a log line; adding to the queue
     * may block and can raise InterruptedException.
     */
    private void sendInstrumentationMetricsToFunnel(Map<String, Object> attributes) throws InterruptedException {
        FunnelJMXPublisher funnelJMXPublisher = FunnelJMXPublisher.getInstance();
        if (funnelJMXPublisher != null) {
            funnelJMXPublisher.addMetricToBlockingQueue(attributes);
        }
    }

    /**
     * Funnel publishing wins whenever a publisher configuration exists and enables it; in every
     * other case the map goes to the file log, subject to the logging flags.
     */
    private void sendMetrics(Map<String, Object> metricsMap) throws InterruptedException {
        if (JMXPublisherConfiguration.getInstance() != null && JMXPublisherConfiguration.getInstance().sendToFunnelEnabled()) {
            sendInstrumentationMetricsToFunnel(metricsMap);
            samplingLogger.log("sendInstrumentationMetricsToFunnel!");
        } else {
            logInstrumentationMetricsToFile(metricsMap);
            samplingLogger.log("logInstrumentationMetricsToFile!");
        }
    }

}
