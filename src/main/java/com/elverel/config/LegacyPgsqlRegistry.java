package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.core.config.FileWatchingAppConfig;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Legacy implementation that reads value from <em>connections.properties</em> for determining the instance information
 */
public class LegacyPgsqlRegistry extends ServiceRegistry
{
    /** Our service name/identifier */
    private final static String SERVICE_NAME = "pgsql";

    private final AtomicBoolean m_running;
    private final FileWatchingAppConfig m_dynamicProperties;
    private final LegacyServiceHelper m_staticHelper;


    /**
     * Creates our instance with the specified service properties and location of the dynamic properties file
     *
     * @param app the static/core properties for this service
     * @param dynamicPropertiesLocation location of the dynamic properties within the file system; may be
     *                                  <code>null</code>
     */
    public LegacyPgsqlRegistry(IAppConfig app, String dynamicPropertiesLocation)
    {
        Preconditions.checkArgument(null != app, "app is null");

        m_running = new AtomicBoolean(false);

        if(Strings.isNullOrEmpty(dynamicPropertiesLocation)) dynamicPropertiesLocation = "connections.properties";
        m_dynamicProperties = new FileWatchingAppConfig(Collections.singletonList(dynamicPropertiesLocation));
        // Each reload of the watched file re-runs fetch. Only the master host and port come from
        // this file; the instance hosts and ports come from the static helper.
        m_dynamicProperties.setReloadListener(f -> fetch());

        m_staticHelper = new LegacyServiceHelper(app, getLogger());
    }

    /**
     * Creates our instance with the specified service properties
     *
     * @param app the static/core properties for this service
     */
    public LegacyPgsqlRegistry(IAppConfig app)
    {
        this(app, null);
    }


    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch()
    {
        // Since we have up to 2 instances, we'll gather them and then do a complete set of ServiceInstanceInfo
        List<ServiceInstanceInfo.Builder> candidates = new ArrayList<>();

        // 1. try to read from the `pgsql<N>` -- if unable, then fallback to `pgsql` and stop
        ServiceInstanceInfo.Builder pgsql0 = readInstance("pgsql0", "routingWorkgroup1");

        // pgsql1 is read only when pgsql0 exists. Otherwise the single unnumbered `pgsql` entry is
        // used. readInstance can return null, so candidates may hold nulls, which the loop skips.
        if (null == pgsql0)
        {
            candidates.add(readInstance("pgsql", "routingWorkgroup"));
        }
        else
        {
            candidates.add(pgsql0);
            candidates.add(readInstance("pgsql1", "routingWorkgroup2"));
        }

        // 2. read the host and port that denotes which port of the multicluster is considered "master"
        //    (note: these can be empty or null!)
        String masterHost = m_dynamicProperties.getProperty("pgsql.host", String.class).orElse(null);
        Integer masterPort = m_dynamicProperties.getProperty("pgsql.port", Integer.class).orElse(null);

        //    TODO Lock?
        if (Strings.isNullOrEmpty(masterHost) && null == masterPort)
        {
            // The static values are used only when both dynamic values are missing. If just one is
            // set dynamically, the other stays null and no candidate can match.
            masterHost = m_staticHelper.getStringProperty("pgsql.host");
            masterPort = m_staticHelper.getIntegerProperty("pgsql.port");
        }

        // 3. mark the candidate as `master` -- if it exists
        boolean masterFound = false;
        // Every instance is stored under this one key, so the result has a single key with at most
        // two values.
        ServiceInfo service = new ServiceInfo(SERVICE_NAME);

        // if the instance has a status port that matches master port and master host we consider it `master`

        // 4. apply each instance to the master service info
        ListMultimap<ServiceInfo, ServiceInstanceInfo> result = ArrayListMultimap.create();

        for (ServiceInstanceInfo.Builder candidate : candidates)
        {
            // skip if its null -- we don't allow nulls in our final payload
            if (null == candidate) continue;

            // readInstance never returns a candidate with an empty host, so a null masterHost
            // matches nothing. With no master configured anywhere, no candidate is marked and the
            // warning below is logged.
            if (Objects.equals(masterHost, candidate.host()) && Objects.equals(masterPort, candidate.port(StandardPort.STATUS)))
            {
                if (masterFound)
                {
                    // we already found a `master` which implies this one is not master
                    getLogger().warn("more than one instance matched master; host:{}, port:{}", masterHost, masterPort);
                }
                else
                {
                    // Only the first match gets a PRIMARY port, copied from its STATUS port
                    // (STATUS 5432 gives PRIMARY 5432). Later matches are still added, but without
                    // PRIMARY.
                    candidate.port(StandardPort.PRIMARY, candidate.port(StandardPort.STATUS));
                    masterFound = true;
                }
            }

            // add each instance independently -- we do not merge them
            result.put(service, candidate.build());
        }

        // warn if we didn't find master
        if (!masterFound)
        {
            getLogger().warn("no instance found that matched master; host:{}, port:{}", masterHost, masterPort);
        }

        // allow debugging to see what they have been loaded as
        getLogger().debug("service information: {}", result);

        return result;
    }

    /**
     * Initializes our service
     */
    @PostConstruct
    public void start()
    {
        // Only the first call initializes; repeated calls return at once.
        if(!m_running.compareAndSet(false, true)) return; // already running

        getLogger().info("starting...");

        try
        {
            m_dynamicProperties.init();

            // Force an initial fetch of the connection information in the background
            // TODO Avoid the subtle ways that service registry would need to take a caching parameter in constructor to avoid this initial overhead?
            getLogger().info("Forcing initial fetch of connection information");
            // shutdown right after execute still lets the queued fetch run but accepts no more
            // tasks, so the thread ends once the fetch finishes. start returns before the fetch
            // completes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::fetch);
            executor.shutdown();
        }
        catch(Exception e)
        {
            // m_running is already true here, so after an init failure a later start() returns
            // without retrying.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Stops our service
     */
    @PreDestroy
    public void stop()
    {
        // Acts only after a start() that set the flag. A close failure is logged rather than
        // rethrown so shutdown continues.
        if(!m_running.compareAndSet(true, false)) return; // not running

        getLogger().info("stopping...");

        try
        {
            m_dynamicProperties.close();
        }
        catch(Exception e)
        {
            getLogger().warn("failed to close config", e);
        }
    }

    /**
     * Primary <em>do</em> method for a service registration
     * <p/>
     * <p>We are read-only.</p>
     *
     * @throws RuntimeException since new registrations are not supported
     */
    @Override
    protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo)
    {
        // This registry is read-only and only fetches.
        throw new RuntimeException("registration is unsupported");
    }

    /**
     * Primary <em>do</em> method for a service un-registration
     * <p/>
     * <p>We are read-only.</p>
     *
     * @throws RuntimeException since new registrations are not supported
     */
    @Override
    protected void doUnregister(ServiceRegistrationId registrationId)
    {
        throw new RuntimeException("registration is unsupported");
    }

    // Main helper method that attempts to read an instance info to determine its existence
    private ServiceInstanceInfo.Builder readInstance(String prefix, String id)
    {
        String host = m_staticHelper.getStringProperty(prefix + ".host");
        // A missing host means the instance is absent, so it is skipped without logging; a missing
        // port is logged at debug.
        if (Strings.isNullOrEmpty(host)) return null;

        Integer port = m_staticHelper.getIntegerProperty(prefix + ".port");
        if (null == port)
        {
            getLogger().debug("unable to read '{}' due to missing 'port' information", prefix);
            return null;
        }

        // Returns the builder unbuilt so doFetch can still add the PRIMARY port before building.
        return (new ServiceInstanceInfo.Builder())
            .service(SERVICE_NAME)
            .id(id)
            .host(host)
            .port(StandardPort.STATUS, port);
    }
}
