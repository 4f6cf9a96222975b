package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.IServiceClusterWatcher;
import com.vallalor.service.discovery.IServiceDiscoveryClient;
import com.vallalor.service.discovery.IServiceFilter;
import com.vallalor.service.discovery.IServiceHostWatcher;
import com.vallalor.service.discovery.IServiceInstanceFilter;
import com.vallalor.service.discovery.IServiceInstanceWatcher;
import com.vallalor.service.discovery.IServiceWatcher;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade implementation that delegates to actual {@link ServiceRegistry} implementations and offers
 * information about services registered and their endpoints. Supports refreshing service discovery information at regular intervals and
 * filtering content before update. Notifies registered watchers on changes in service discovery information.
 */
@SuppressWarnings("WeakerAccess")
public final class ServiceDiscoveryClient implements IServiceDiscoveryClient
{
  private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceDiscoveryClient.class);

  private final ServiceWatcherRegistry m_serviceWatchers = new ServiceWatcherRegistry();
  private final ServiceInstanceWatcherRegistry m_instanceWatchers = new ServiceInstanceWatcherRegistry();
  private final ServiceClusterWatcherRegistry m_clusterWatchers = new ServiceClusterWatcherRegistry();
  private final ServiceHostWatcherRegistry m_hostWatchers = new ServiceHostWatcherRegistry();

  private final ServiceInfoCache m_cache = new ServiceInfoCache();

  private final AtomicReference<ListMultimap<ServiceInfo, ServiceInstanceInfo>> m_data = new AtomicReference<>();
  private final AtomicReference<Set<ServiceInfo>> m_serviceData = new AtomicReference<>();
  private final AtomicReference<ListMultimap<String, ServiceInstanceInfo>> m_instanceData = new AtomicReference<>();
  private final AtomicReference<Set<String>> m_hostData = new AtomicReference<>();

  private final AtomicBoolean m_running = new AtomicBoolean(false);

  private final ScheduledExecutorService m_executor;

  private IServiceFilter m_filter;

  private long m_initialDelay = 1000L;
  private long m_delay = 500L;

  public ServiceDiscoveryClient()
  {
    // All views start empty, so the finders return empty collections, not null, before the first
    // refresh. It also means a first fetch that returns nothing counts as unchanged.
    m_data.set(ArrayListMultimap.create());
    m_serviceData.set(new HashSet<>());
    m_instanceData.set(ArrayListMultimap.create());
    m_hostData.set(new HashSet<>());
    m_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
      private final AtomicInteger m_count = new AtomicInteger(0);

      @Override
      public Thread newThread(Runnable r)
      {
        final Thread thread = new Thread(r);
        thread.setName("discovery-" + m_count.incrementAndGet());
        // Daemon thread, so the refresh loop never keeps the JVM alive on its own.
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  /**
   * Allows setting the initial delay, between start() and the first refresh, to something other than the default.
   *
   * @param initialDelay
   *          Delay in milliseconds
   */
  public void setInitialDelay(final long initialDelay)
  {
    m_initialDelay = initialDelay;
  }

  /**
   * Allows setting the delay between refreshes. After the first refresh {@link #setInitialDelay(long) initialDelay} configurable
   * will also wait according to {@link #setDelay(long) delay} configurable.
   *
   * @param delay
   *          Dela in milliseconds
   */
  public void setDelay(final long delay)
  {
    m_delay = delay;
  }

  @Override
  public void register(IServiceWatcher watcher)
  {
    m_serviceWatchers.register(watcher);
  }

  @Override
  public void unregister(IServiceWatcher watcher)
  {
    m_serviceWatchers.unregister(watcher);
  }

  @Override
  public void register(IServiceInstanceWatcher watcher, String service)
  {
    m_instanceWatchers.register(watcher, service);
  }

  @Override
  public void unregister(IServiceInstanceWatcher watcher, String service)
  {
    m_instanceWatchers.unregister(watcher, service);
  }

  @Override
  public void register(IServiceClusterWatcher watcher)
  {
    m_clusterWatchers.register(watcher);
  }

  @Override
  public void unregister(IServiceClusterWatcher watcher)
  {
    m_clusterWatchers.unregister(watcher);
  }

  @Override
  public void register(IServiceHostWatcher watcher)
  {
    m_hostWatchers.register(watcher);
  }

  @Override
  public void unregister(IServiceHostWatcher watcher)
  {
    m_hostWatchers.unregister(watcher);
  }

  /**
   * Registers <code>registry</code> to fetch service info from when it's available for the specified service
   * <code>name</code>.
   *
   * @param registry
   *          Service registry
   * @param name
   *          Name of the service to fetch data for
   */
  public void register(ServiceRegistry registry, String name)
  {
    m_cache.register(registry, name);
  }

  /**
   * Registers <code>registry</code> to fetch service info from when it's available for the specified <code>names</code>.
   *
   * @param registry
   *          Service registry
   * @param names
   *          Names of the services to fetch data for
   */
  public void registerAll(ServiceRegistry registry, Set<String> names)
  {
    m_cache.registerAll(registry, names);
  }

  /**
   * Unregisters <code>registry</code> from fetching service info for the specified service <code>name</code>.
   *
   * @param registry
   *          Service registry
   * @param name
   *          Name of the service being fetched data for
   */
  public void unregister(ServiceRegistry registry, String name)
  {
    m_cache.unregister(registry, name);
  }

  @Override
  public Set<ServiceInfo> findServices()
  {
    return m_serviceData.get();
  }

  @Override
  public List<ServiceInstanceInfo> findInstances(String service)
  {
    Preconditions.checkArgument(StringUtils.isNotBlank(service), "service is blank");
    final List<ServiceInstanceInfo> instances = m_instanceData.get().get(service);
    return null != instances ? instances : Collections.emptyList();
  }

  public List<ServiceInstanceInfo> findInstances(String service, IServiceInstanceFilter serviceInstanceFilter)
  {
    final List<ServiceInstanceInfo> instances = findInstances(service);
    return serviceInstanceFilter.filter(instances);
  }

  public ListMultimap<ServiceInfo, ServiceInstanceInfo> findCluster()
  {
    return m_data.get();
  }

  public Set<String> findHosts()
  {
    return m_hostData.get();
  }

  /**
   * Sets <code>ServiceFilter</code> in case some service info data should be excluded before it's being used by this client.
   *
   * @param filter
   *          Filter to be set
   */
  public void setFilter(IServiceFilter filter)
  {
    Preconditions.checkArgument(null != filter, "filter is null");
    IServiceFilter oldFilter = m_filter;
    // A new filter takes effect from the next refresh; a refresh already running keeps the filter
    // it read.
    m_filter = filter;
    if (null != oldFilter)
    {
      S_LOGGER.info("set filter to {}; oldFilter:{}", filter, oldFilter);
    }
    else
    {
      S_LOGGER.info("set filter to {}", filter);
    }
  }

  public void unsetFilter()
  {
    if (null != m_filter)
    {
      m_filter = null;
      S_LOGGER.info("cleared filter");
    }
  }

  @PostConstruct
  public void start()
  {
    S_LOGGER.info("ServiceDiscoveryClient has started");

    // Only the first call schedules the refresh task; repeated calls, for example @PostConstruct
    // plus a manual start, return here.
    if (!m_running.compareAndSet(false, true))
    {
      return;
    }

    S_LOGGER.info("starting in {} ms with {} ms delay...", m_initialDelay, m_delay);
    // Delays are read once, here, so setters called after start() do not change the schedule. With
    // fixed delay, each run starts m_delay ms after the previous refresh ends, so runs never
    // overlap. The defaults give the first refresh 1000 ms after start, then 500 ms after each one
    // finishes. An exception escaping refresh suppresses all later runs of this task.
    m_executor.scheduleWithFixedDelay(() -> {
      // A run already queued when stop() clears the flag does nothing.
      if (!m_running.get())
      {
        return;
      }
      this.refresh(false);
    }, m_initialDelay, m_delay, TimeUnit.MILLISECONDS);
  }

  @PreDestroy
  public void stop()
  {
    // Only the call that flips the flag from true to false shuts down. The executor is final and
    // rejects new tasks once shut down, so start() after stop() cannot schedule again.
    if (!m_running.compareAndSet(true, false))
    {
      return;
    }

    S_LOGGER.info("stopping...");
    try
    {
      m_executor.shutdown();
      // Waits at most one second for an in-progress refresh before interrupting it.
      if (!m_executor.awaitTermination(1L, TimeUnit.SECONDS))
      {
        S_LOGGER.warn("graceful shutdown of executor failed; force terminating");
        m_executor.shutdownNow();
      }
    }
    catch (Exception e)
    {
      S_LOGGER.warn("error while shutting down executor", e);
    }
  }

  /**
   * Refreshes local cache for data fetched from each registered {@link ServiceRegistry} instance and <code>ServiceFilter</code> filters
   * out data that should be ignored by this client implementation.
   *
   * @param forceUpdate
   *          If true data from all known registries is fetched as update data without comparison
   */
  public synchronized void refresh(final boolean forceUpdate)
  {
    S_LOGGER.trace("Calling refresh with forceUpdate: {}", forceUpdate);

    // Synchronized so scheduled and manual refreshes never interleave their read, compare and
    // publish steps.
    final ListMultimap<ServiceInfo, ServiceInstanceInfo> current = m_data.get();
    ListMultimap<ServiceInfo, ServiceInstanceInfo> updated = m_cache.fetch(forceUpdate);

    boolean forceUpdateServices = false;
    // Null means no per-service instance change, and it is passed to instance watchers as null.
    // Forced refreshes replace it with the names of all current services plus any that just
    // vanished.
    Set<String> forceUpdateInstances = null;
    boolean forceUpdateClusters = false;
    boolean forceUpdateHosts = false;

    // The filter is read once so a concurrent setFilter or unsetFilter cannot change it between
    // the null check and its use.
    IServiceFilter filter = m_filter;

    if (null != filter)
    {
      S_LOGGER.trace("filtering cluster data; pre-filtered:{}", updated);

      try
      {
        updated = filter.filter(updated);
      }
      catch (Exception e)
      {
        S_LOGGER.warn("filtering via {} failed; stopping refresh", filter, e);
        // A failing filter aborts the whole refresh. Cached data is kept, and watchers are not
        // called until a later refresh succeeds.
        return;
      }
    }

    // ListMultimap equality compares each key's value list in order. A reordering of instances
    // within one service therefore counts as a change.
    if (!Objects.equals(current, updated))
    {
      S_LOGGER.trace("data from registries has changed");

      // m_data is published before the derived views are rebuilt, so unsynchronized readers can
      // briefly see new cluster data alongside the old services, instances or hosts.
      m_data.set(updated);

      forceUpdateServices = updateServiceData(updated);
      forceUpdateInstances = updateInstanceData(updated);
      forceUpdateHosts = updateHostData(updated);

      // Cluster watchers are flagged on any change, while the others are flagged only when their
      // own view differs.
      forceUpdateClusters = true;
    }

    if (forceUpdate)
    {
      forceUpdateServices = true;
      forceUpdateHosts = true;
      forceUpdateClusters = true;

      if (null == forceUpdateInstances)
      {
        forceUpdateInstances = new HashSet<>();
      }
      forceUpdateInstances.addAll(m_instanceData.get().keySet());
    }

    // Every watcher registry is called on every refresh; the flag or name set says whether to
    // treat the data as changed.
    m_serviceWatchers.refresh(m_serviceData.get(), forceUpdateServices);
    m_instanceWatchers.refresh(m_instanceData.get(), forceUpdateInstances);
    m_clusterWatchers.refresh(m_data.get(), forceUpdateClusters);
    m_hostWatchers.refresh(m_hostData.get(), forceUpdateHosts);
  }

  private boolean updateServiceData(ListMultimap<ServiceInfo, ServiceInstanceInfo> updated)
  {
    // Sorted by ServiceInfo's natural ordering and wrapped unmodifiable, so findServices callers
    // cannot alter the cached set.
    final Set<ServiceInfo> newServiceData = Collections.unmodifiableSet(new TreeSet<>(updated.keySet()));
    final Set<ServiceInfo> oldServiceData = m_serviceData.get();

    m_serviceData.set(newServiceData);
    boolean dataChanged = !Objects.equals(oldServiceData, newServiceData);

    if (dataChanged)
    {
      S_LOGGER.debug("updated services: {}", newServiceData);
    }

    return dataChanged;
  }

  // Returns all services whose instances changed
  private Set<String> updateInstanceData(ListMultimap<ServiceInfo, ServiceInstanceInfo> updated)
  {
    Set<String> forceUpdates = new HashSet<>();

    ListMultimap<String, ServiceInstanceInfo> oldInstanceData = m_instanceData.get();
    ListMultimap<String, ServiceInstanceInfo> newInstanceData = ArrayListMultimap.create();

    for (ServiceInfo serviceInfo : updated.keySet())
    {
      // Instance data is keyed by the service name string, so ServiceInfo keys sharing a name are
      // merged into one list.
      List<ServiceInstanceInfo> oldInstances = oldInstanceData.get(serviceInfo.getName());
      List<ServiceInstanceInfo> newInstances = updated.get(serviceInfo);

      newInstanceData.putAll(serviceInfo.getName(),
                             newInstances);

      if (!Objects.equals(oldInstances, newInstances))
      {
        forceUpdates.add(serviceInfo.getName());
        S_LOGGER.debug("updated '{}' instances: {}", serviceInfo.getName(), newInstances);
      }
    }

    // Services that disappeared entirely are reported too, so their watchers learn the list is now
    // empty.
    oldInstanceData.keySet().forEach(s -> {
      if (!newInstanceData.keySet().contains(s))
      {
        forceUpdates.add(s);
        S_LOGGER.debug("updated '{}' instances: none", s);
      }
    });

    // Published as an immutable copy, so lists handed out by findInstances cannot be modified by
    // callers.
    m_instanceData.set(ImmutableListMultimap.copyOf(newInstanceData));

    return forceUpdates;
  }

  private boolean updateHostData(ListMultimap<ServiceInfo, ServiceInstanceInfo> updated)
  {
    final Set<String> newHostData = new TreeSet<>();
    final Set<String> oldHostData = m_hostData.get();

    for (ServiceInfo service : updated.keySet())
    {
      final List<ServiceInstanceInfo> instances = updated.get(service);
      // The TreeSet deduplicates and sorts hosts: a host with three instances across two services
      // appears once.
      instances.forEach(instance -> newHostData.add(instance.getHost()));
    }
    m_hostData.set(Collections.unmodifiableSet(newHostData));

    boolean dataChanged = !Objects.equals(oldHostData, newHostData);

    if (dataChanged)
    {
      S_LOGGER.debug("updated hosts: {}", newHostData);
    }

    return dataChanged;
  }
}
