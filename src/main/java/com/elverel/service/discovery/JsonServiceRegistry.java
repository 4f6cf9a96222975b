package com.elverel.service.discovery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a JSON string with a serialized array of ServiceInstanceInfo objects and deserializes it to return and populated the
 * internal serviceInstance data.
 *
 * <p> The JSON string takes the form of:
 * <code>
 * [
 *   {"id": "uidOfServiceInstance", "service": "Service Name", host:"someHostname.example", "ports": {"port": 1234, "status": 1235}},
 *   {...},
 * ]
 * </code>
 *
 * Just like the ServiceInstanceInfo object, only the 'port' type is required for each service.
 *
 */
public class JsonServiceRegistry extends ServiceRegistry
{

  /**
   * Logger
   */
  private static final Logger S_LOGGER = LoggerFactory.getLogger(JsonServiceRegistry.class);
  /**
   * The JSON registry as a string. This is to be compared against any new
   * values to see if an 'update' is needed.
   */
  private String m_jsonServiceRegistry;
  /**
   * Registry containing services info
   */
  protected ListMultimap<ServiceInfo, ServiceInstanceInfo> m_serviceRegistry;
  /**
   * Used to deserialize JSON
   */
  protected ObjectMapper m_mapper = new ObjectMapper();
  /**
   * Default empty value for the content of the service registry.
   */
  public static final String S_EMPTY_JSONSERVICEREGISTRY = "[]";

  /**
   * Load the JSON definitions for the services into an internal structure
   * so that the service discovery client can use them during registration
   *
   * @param appConfig
   *          IAppConfig instance to load config values from
   * @param jsonServiceRegistryName
   *          key name to get the value to load from the appConfig.
   */
  public JsonServiceRegistry(final IAppConfig appConfig, final String jsonServiceRegistryName)
  {
    Preconditions.checkNotNull(appConfig, "appConfig must not be null");
    Preconditions.checkNotNull(jsonServiceRegistryName, "jsonServiceRegistryName must not be null");
    m_jsonServiceRegistry = appConfig.getString(jsonServiceRegistryName);
    // A missing key falls back to "[]", so the registry starts empty instead of failing to parse.
    if (null == m_jsonServiceRegistry)
    {
      S_LOGGER.warn("Registry key {} is empty", jsonServiceRegistryName);
      m_jsonServiceRegistry = S_EMPTY_JSONSERVICEREGISTRY;
    }

    m_serviceRegistry = convertJsonRegistry(m_jsonServiceRegistry);
  }

  /**
   * Load the JSON definitons for the services into an internal structure
   * so that the service discovery client can use them during registration
   *
   * @param jsonRegistry
   *          A string with the service registry in JSON format.
   */
  public JsonServiceRegistry(final String jsonRegistry)
  {
    // The text is parsed as given, with no "[]" fallback. A parse failure makes construction fail.
    m_jsonServiceRegistry = jsonRegistry;
    m_serviceRegistry = convertJsonRegistry(m_jsonServiceRegistry);
  }

  @Override
  protected synchronized Set<String> getServiceNames()
  {
    // Synchronized so the multimap is read under the same lock that setJsonServiceRegistry holds
    // while replacing it.
    return getServiceNames(m_serviceRegistry);
  }

  /**
   * Sets the internal JSON string containing the service registry.
   *
   * @param jsonServiceRegistry
   *          a JSON string with the service registry. A null or empty value resets it to an empty registry.
   */
  public synchronized void setJsonServiceRegistry(String jsonServiceRegistry)
  {
    // Null and "" are both normalized to "[]". This makes them equal to an empty registry's text,
    // and they never reach the parser as blank input.
    if (Strings.isNullOrEmpty(jsonServiceRegistry))
    {
      jsonServiceRegistry = S_EMPTY_JSONSERVICEREGISTRY;
    }

    // This compares the raw text, not the parsed content. Any textual difference, such as
    // whitespace or field order, triggers a reparse. Identical text skips parsing and keeps the
    // current multimap instance.
    if (0 != m_jsonServiceRegistry.compareTo(jsonServiceRegistry))
    {
      S_LOGGER.info("JSON Configuration Service Registry update detected: {}", jsonServiceRegistry);
      m_jsonServiceRegistry = jsonServiceRegistry;
      m_serviceRegistry = convertJsonRegistry(m_jsonServiceRegistry);
      S_LOGGER.info("JSON config ServiceRegistry loaded = {} .", m_jsonServiceRegistry);
    }
    else
    {
      S_LOGGER.info("JSON Configuration Service Registry not updated, values are equal.");
    }
  }

  @Override
  protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch()
  {
    // Each successful update swaps in a newly built multimap rather than mutating this one, so a
    // returned instance is not changed by later updates.
    return m_serviceRegistry;
  }

  /**
   * Converts a JSON string with services in it to save for later.
   *
   * <p>
   * This function takes a JSON string and turns it into Service Info for all the
   * services that are included. If it fails to parse, it will throw a runtime exception.
   * </p>
   *
   * @param serviceRegistryJson
   *          The JSON String used to describe the service registry
   * @return A list of service instances parsed from the input.
   */
  private static ListMultimap<ServiceInfo, ServiceInstanceInfo> convertJsonRegistry(final String serviceRegistryJson)
  {
    ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistry = ArrayListMultimap.create();
    try
    {
      ObjectMapper mapper = new ObjectMapper();
      ServiceInstanceInfo[] serviceInstancesInfo = mapper.readValue(serviceRegistryJson, ServiceInstanceInfo[].class);
      for (ServiceInstanceInfo svcInstanceInfo : serviceInstancesInfo)
      {
        // Each parsed instance is rebuilt with needsStatusCheck forced to false, overriding
        // whatever the JSON carried.
        final ServiceInstanceInfo finalInstanceInfo = new ServiceInstanceInfo.Builder(svcInstanceInfo).setNeedsStatusCheck(false).build();
        // Instances are grouped under a ServiceInfo built from their service name.
        // ArrayListMultimap keeps duplicates and the JSON array order within each service.
        serviceRegistry.put(new ServiceInfo(svcInstanceInfo.getService()), finalInstanceInfo);
      }

      return serviceRegistry;
    }
    catch (Exception e)
    {
      S_LOGGER.error("Error while Loading JSON ServiceRegistry from Configuration. {}", e.getMessage());
      // Every parse or mapping failure becomes an unchecked exception, so both constructors and
      // setJsonServiceRegistry propagate it to their caller. Only the message is logged here, not
      // the stack trace.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean shouldCheckServiceMappingsUpdate()
  {
    // Returns true unconditionally, because the content can be replaced at any time through
    // setJsonServiceRegistry.
    return true;
  }

  @Override
  protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo serviceRegistrationInfo)
  {
    // This registry is read-only: registration always throws.
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  protected void doUnregister(ServiceRegistrationId serviceRegistrationID)
  {
    throw new UnsupportedOperationException("Not implemented");
  }
}
